/*
 * Describes an update or installation task: origin and target versions, an update date, a type,
 * the installer name, FTP location and credentials, and an error code with its description. The
 * date arrives as text, and setFechaActualizacionStr parses it into the Date field with one
 * formatter shared by all instances. toString lists the text fields and shows the date only in its
 * string form.
 */
package es.seltedor.cofag.api.vo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class InstalacionVO {

	String versionOrigen=null;
	String versionDestino=null;
	Date fechaActualizacion=null;
	String fechaActualizacionStr=null;
	String tipo=null;
	String nombreInstalador=null;
	String ftp_ip=null;
	String ftp_carpeta=null;
	String ftp_usr=null;
	String ftp_pwd=null;
	String errorCodigo=null;
	String errorDescr=null;
	
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance takes a lock on
	 * it. The pattern expects a date, a literal T, then a time to the second, with no zone or
	 * milliseconds.
	 */
	private static SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	static Logger logger=Logger.getLogger(InstalacionVO.class);
	
	@Override
	public String toString(){
		return "Version origen: "+versionOrigen+" \n"+
		"Version Destino: "+versionDestino+" \n"+
		"Fecha Actualizaci\u00f3n Str: "+fechaActualizacionStr+" \n"+
		"Tipo: "+tipo+" \n"+
		"Nombre Instalador: "+nombreInstalador+" \n"+
		"Ftp ip: "+ftp_ip+" \n"+
		"Ftp carpeta: "+ftp_carpeta+" \n"+
		"Ftp usr: "+ftp_usr+" \n"+
		"Ftp pwd: "+ftp_pwd+" \n"+
		"Error Codigo: "+errorCodigo+" \n"+
		"Error Descr: "+errorDescr+" \n";
	}
	
	/**
	 * True only when tipo is the string "3". tipo must be set first, because a null tipo makes
	 * equals throw NullPointerException.
	 */
	public boolean esActBBDDMedicamentos(){
		if(tipo.equals("3")) return true;
		return false;
	}

	public String getVersionOrigen() {
		return versionOrigen;
	}

	public void setVersionOrigen(String versionOrigen) {
		this.versionOrigen = versionOrigen;
	}

	public String getVersionDestino() {
		return versionDestino;
	}

	public void setVersionDestino(String versionDestino) {
		this.versionDestino = versionDestino;
	}

	public Date getFechaActualizacion() {
		return fechaActualizacion;
	}

	public void setFechaActualizacion(Date fechaActualizacion) {
		this.fechaActualizacion = fechaActualizacion;
	}

	public String getFechaActualizacionStr() {
		return fechaActualizacionStr;
	}

	public void setFechaActualizacionStr(String fechaActualizacionStr) {
		// The string is stored before parsing, so it is kept even when parsing fails.
		this.fechaActualizacionStr = fechaActualizacionStr;
		
		try {
			synchronized (sdf) {
				setFechaActualizacion(sdf.parse(fechaActualizacionStr));
			}
		} catch (ParseException e) {
			logger.error("Error recuprando la fecha de la cadena "+fechaActualizacionStr,e);
		}
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getFtp_ip() {
		return ftp_ip;
	}

	public void setFtp_ip(String ftp_ip) {
		this.ftp_ip = ftp_ip;
	}

	public String getFtp_carpeta() {
		return ftp_carpeta;
	}

	public void setFtp_carpeta(String ftp_carpeta) {
		this.ftp_carpeta = ftp_carpeta;
	}

	public String getFtp_usr() {
		return ftp_usr;
	}

	public void setFtp_usr(String ftp_usr) {
		this.ftp_usr = ftp_usr;
	}

	public String getFtp_pwd() {
		return ftp_pwd;
	}

	public void setFtp_pwd(String ftp_pwd) {
		this.ftp_pwd = ftp_pwd;
	}

	public String getErrorCodigo() {
		return errorCodigo;
	}

	public void setErrorCodigo(String errorCodigo) {
		this.errorCodigo = errorCodigo;
	}

	public String getErrorDescr() {
		return errorDescr;
	}

	public void setErrorDescr(String errorDescr) {
		this.errorDescr = errorDescr;
	}

	public String getNombreInstalador() {
		return nombreInstalador;
	}

	public void setNombreInstalador(String nombreInstalador) {
		this.nombreInstalador = nombreInstalador;
	}
	
}
