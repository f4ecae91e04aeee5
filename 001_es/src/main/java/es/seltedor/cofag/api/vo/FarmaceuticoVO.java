/*
 * Mutable value object holding a pharmacist's name, surnames, membership number and the pharmacy's
 * national code as strings, filled by the four-argument constructor or by setters after the empty
 * one.
 */
package es.seltedor.cofag.api.vo;

/**
 * 
 * Clase con los datos de un farmaceutico/farmacia
 *
 */

public class FarmaceuticoVO {

	/**
	 * The four fields start as null and nothing here validates them, so any getter may return
	 * null.
	 */
	private String nombreFarmaceutico = null;
	private String numeroColegiado = null;
	private String apellidos = null;
	private String codigoNacionalFarmacia = null;
	
	/**
	 * Argument order is name, membership number, surnames, pharmacy code; all are Strings, so a
	 * swapped pair still compiles.
	 */
	public FarmaceuticoVO(String nombreFarmaceutico, String numeroColegiado,
			String apellidoss, String codigoNacionalFarmacia) {
		super();
		this.nombreFarmaceutico = nombreFarmaceutico;
		this.numeroColegiado = numeroColegiado;
		this.apellidos = apellidoss;
		this.codigoNacionalFarmacia = codigoNacionalFarmacia;
	}
	
	
	/**
	 * Leaves every field null until setters run.
	 */
	public FarmaceuticoVO() {
	}


	public String getNombreFarmaceutico() {
		return nombreFarmaceutico;
	}
	public void setNombreFarmaceutico(String nombreFarmaceutico) {
		this.nombreFarmaceutico = nombreFarmaceutico;
	}
	public String getNumeroColegiado() {
		return numeroColegiado;
	}
	public void setNumeroColegiado(String numeroColegiado) {
		this.numeroColegiado = numeroColegiado;
	}
	public String getApellidos() {
		return apellidos;
	}
	public void setApellidos(String apellidos) {
		this.apellidos = apellidos;
	}
	public String getCodigoNacionalFarmacia() {
		return codigoNacionalFarmacia;
	}
	public void setCodigoNacionalFarmacia(String codigoNacionalFarmacia) {
		this.codigoNacionalFarmacia = codigoNacionalFarmacia;
	}
	
}
