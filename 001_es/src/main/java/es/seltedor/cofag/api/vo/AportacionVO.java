/*
 * Holds a prescription type paired with a total contribution, both as plain strings; nothing is
 * parsed or checked, so any value, null included, passes through unchanged.
 */
package es.seltedor.cofag.api.vo;

public class AportacionVO {
	String tipoReceta;
	String aportacionTotal;
	public AportacionVO(String tipoReceta,String aportacion) {
		super();
		this.tipoReceta = tipoReceta;
		this.aportacionTotal=aportacion;
	}
	public String getTipoReceta() {
		return tipoReceta;
	}
	public void setTipoReceta(String tipoReceta) {
		this.tipoReceta = tipoReceta;
	}
	public String getAportacionTotal() {
		return aportacionTotal;
	}
	public void setAportacionTotal(String aportacionTotal) {
		this.aportacionTotal = aportacionTotal;
	}

}
