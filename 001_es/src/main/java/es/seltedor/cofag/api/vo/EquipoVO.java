/*
 * Identifies a pharmacy installation by province and by its national and provincial pharmacy
 * codes, all held as unchecked strings.
 */
package es.seltedor.cofag.api.vo;

public class EquipoVO {
	private String codigoNacionalFarmacia=null;
	private String codigoProvincialFarmacia=null;
	private String provincia=null;
	
	/**
	 * Argument order is provincia, localidad, national code, provincial code, and localidad has no
	 * field here. Swapping the two code arguments would go unnoticed, since both are plain
	 * strings.
	 */
	public EquipoVO(String provincia,String localidad, String codigoNacionalFarmacia,
			String codigoProvincialFarmacia) {
		super();
		this.codigoNacionalFarmacia = codigoNacionalFarmacia;
		this.codigoProvincialFarmacia = codigoProvincialFarmacia;
		this.provincia=provincia;
	}

	public String getCodigoNacionalFarmacia() {
		return codigoNacionalFarmacia;
	}

	public void setCodigoNacionalFarmacia(String codigoNacionalFarmacia) {
		this.codigoNacionalFarmacia = codigoNacionalFarmacia;
	}

	public String getCodigoProvincialFarmacia() {
		return codigoProvincialFarmacia;
	}

	public void setCodigoProvincialFarmacia(String codigoProvincialFarmacia) {
		this.codigoProvincialFarmacia = codigoProvincialFarmacia;
	}
	
	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}


}
