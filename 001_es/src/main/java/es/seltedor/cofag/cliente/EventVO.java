/*
 * Value object for one timed event read by the statistics code. Each number starts at -1 to mean
 * not set. isOkData accepts the event only when total and communication times are positive and a
 * type is present. toString formats the start date with StatsThread.sdf.
 */
package es.seltedor.cofag.cliente;

import java.util.Date;

public class EventVO {
	/**
	 * The fields are package-private, so code in this package can set them directly as well as
	 * through the setters.
	 */
	Date   fechaInicio = null;
	String tipo = null;
	int bytesIda = -1;
	int bytesVuelta = -1;
	int duracionLlamadaNodo = -1;
	int duracionLlamadaPds = -1;
	double tiempoTotal = -1;
	double tiempoFirma = -1;
	double tiempoComm = -1;
	int nroDispensaciones = -1;

	
	
	/**
	 * Both times must be strictly positive: a tiempoTotal of 0 or the default -1 rejects the event
	 * even when tipo is set. Byte counts and call durations are not checked.
	 */
	public boolean isOkData(){
		if (tiempoTotal>0 && tiempoComm>0 && tipo!=null) return true;
		else return false;
	}
	
	public int getNroDispensaciones() {
		return nroDispensaciones;
	}
	public void setNroDispensaciones(int nroDispensaciones) {
		this.nroDispensaciones = nroDispensaciones;
	}
	public double getTiempoTotal() {
		return tiempoTotal;
	}
	public void setTiempoTotal(double tiempoTotal) {
		this.tiempoTotal = tiempoTotal;
	}
	public double getTiempoFirma() {
		return tiempoFirma;
	}
	public void setTiempoFirma(double tiempoFirma) {
		this.tiempoFirma = tiempoFirma;
	}
	public double getTiempoComm() {
		return tiempoComm;
	}	
	public void setTiempoComm(double tiempoComm) {
		this.tiempoComm = tiempoComm;
	}
	public EventVO() {
		super();
	}
	public Date getFechaInicio() {
		return fechaInicio;
	}
	public void setFechaInicio(Date fechaInicio) {
		this.fechaInicio = fechaInicio;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public int getBytesIda() {
		return bytesIda;
	}
	public void setBytesIda(int bytesIda) {
		this.bytesIda = bytesIda;
	}
	public int getBytesVuelta() {
		return bytesVuelta;
	}
	public void setBytesVuelta(int bytesVuelta) {
		this.bytesVuelta = bytesVuelta;
	}
	public int getDuracionLlamadaNodo() {
		return duracionLlamadaNodo;
	}
	public void setDuracionLlamadaNodo(int duracionLlamadaNodo) {
		this.duracionLlamadaNodo = duracionLlamadaNodo;
	}
	public int getDuracionLlamadaPds() {
		return duracionLlamadaPds;
	}
	public void setDuracionLlamadaPds(int duracionLlamadaPds) {
		this.duracionLlamadaPds = duracionLlamadaPds;
	}
	
	
	
	/**
	 * The dispensaciones line is printed only when nroDispensaciones was set to something other
	 * than -1; the two call durations never appear in the text.
	 */
	public String toString(){
		String text 
		= "-------------------" +"\n";
		text+= "fechaInicio =    " + StatsThread.sdf.format(fechaInicio)+"\n";
		text+= "tipo =           " + tipo +"\n";
		if (this.nroDispensaciones!=-1) text+= "dispensaciones = " + this.nroDispensaciones +"\n";
		text+= "bytesIda =       " + bytesIda +"\n";
		text+= "bytesVuelta =    " + bytesVuelta  +"\n";
		text+= "Tiempo Total =       " + tiempoTotal  +"\n";
		text+= "Tiempo Firma =       " + tiempoFirma  +"\n";
		text+= "Tiempo Comm =       " + tiempoComm  +"\n";
		return text;
	}
	
	
}
