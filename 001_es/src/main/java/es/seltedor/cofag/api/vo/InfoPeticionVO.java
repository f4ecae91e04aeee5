/*
 * Holds the header of a request: transaction id, API version, and the name, version, schema and
 * schema version of the calling program. The no-argument constructor stamps the API version from
 * APIServerSocket, while the full constructor takes every value as given. calcularIdTransaccion
 * builds the id from the pharmacy code, the local host address and the current time; until it runs
 * or setIdTransaccion is called, the id stays null.
 */
package es.seltedor.cofag.api.vo;

import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.util.Util;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class InfoPeticionVO {

	private String idTransaccion=null;
	private String versionAPI=null;
	private String nombreAGF=null;
	private String versionAGF=null;
	private String esquemaAGF=null;
	private String versionEsquemaAGF=null;
	
	static Logger logger=Logger.getLogger(InfoPeticionVO.class);
	
	/**
	 * Copies the static APIServerSocket.versionAPI reference at construction, so a later
	 * reassignment of it does not reach objects already built.
	 */
	public InfoPeticionVO() {
		setVersionAPI(APIServerSocket.versionAPI);
	}
	
	public InfoPeticionVO(String idTransaccion, String versionAPI,
			String nombreAGF, String versionAGF, String esquemaAGF,String versionEsquemaAGF) {
		super();
		this.idTransaccion = idTransaccion;
		this.versionAPI = versionAPI;
		this.nombreAGF = nombreAGF;
		this.versionAGF = versionAGF;
		this.esquemaAGF = esquemaAGF;
		this.versionEsquemaAGF=versionEsquemaAGF;
	}





	public String getIdTransaccion() {
		return idTransaccion;
	}

	public void setIdTransaccion(String idTransaccion) {
		this.idTransaccion = idTransaccion;
	}

	public String getVersionAPI() {
		return versionAPI;
	}

	public void setVersionAPI(String versionAPI) {
		this.versionAPI = versionAPI;
	}

	public String getNombreAGF() {
		return nombreAGF;
	}

	public void setNombreAGF(String nombreAGF) {
		this.nombreAGF = nombreAGF;
	}

	public String getVersionAGF() {
		return versionAGF;
	}

	public void setVersionAGF(String versionAGF) {
		this.versionAGF = versionAGF;
	}

	public String getEsquemaAGF() {
		return esquemaAGF;
	}

	public void setEsquemaAGF(String esquemaAGF) {
		this.esquemaAGF = esquemaAGF;
	}
	
	// Identificador: codigo de farmacia + ultimo octeto de la IP local + fecha con milisegundos
	public void calcularIdTransaccion(String codigoFarmacia) {
		String octeto=null;
		try{
			InetAddress address = InetAddress.getLocalHost();
			String ip= address.getHostAddress();
			// Takes the fourth dot-separated part, so an address ending in .25 gives 25. An
			// address without four dot-separated parts throws here and falls to the catch.
			octeto=ip.split("\\.")[3];
		}catch(Exception e){
			// Fallback literal that lets the id still be built when the host address cannot be
			// read or split; the failure is only logged as a warning.
			octeto="octeto";
			logger.warn("InfoPeticionVO.calcularIdTransaccion() Error recuperando la IP del equipo. "+e);
		}
		// Seventeen-digit timestamp down to the millisecond, so ids from one machine differ unless
		// two calls fall in the same millisecond.
		String fechaMilisegundos=Util.getFechaFormatada("yyyyMMddHHmmssSSS");
		setIdTransaccion(codigoFarmacia+Util.rellenaTresCifras(octeto)+fechaMilisegundos);
	}

	public String getVersionEsquemaAGF() {
		return versionEsquemaAGF;
	}

	public void setVersionEsquemaAGF(String versionEsquemaAGF) {
		this.versionEsquemaAGF = versionEsquemaAGF;
	}
}
