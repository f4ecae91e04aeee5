package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.puestaapunto.CertLogic;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * HIlo para la instalación del certificado siempre y cuando se encuentre el token de actualización en el directorio. 
 *
 */
public class CertThread extends Thread {
	private String idPeticionCert = null;
	static Logger logger = Logger.getLogger(CertThread.class); 
	private static long RANGO_TEMPORAL_ESPERA = 60000; //1minuto

	/**
	 * Instanciación del hilo. 
	 * @param idPeticionCert id del certificado
	 */
	public CertThread(String idPeticionCert) {
		this.idPeticionCert = idPeticionCert;
	} 

	/**
	 * Instalación del certificado
	 */
	public void run() {
		// The request is retried every minute for as long as descargaEInstalaCertEquipo returns
		// true, and the thread ends on the first false.
		while(CertLogic.descargaEInstalaCertEquipo(idPeticionCert)){
			try {
				sleep(RANGO_TEMPORAL_ESPERA);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the loop goes on with the next attempt.
				logger.warn(e);
			}
		}
	}
	
	/**
	 * Inicializa el hilo de instalación del certificado
	 */
	public static void activar() {
		logger.debug("CertThread.activar(). INICIO");
		String idReq = null;

		// Solamente se activa el hilo si existe el fichero.
		if ((idReq = existeFicheroActualizacion()) != null) {
			logger.debug("CertThread.activar(). Existe token de actualizacion de certificado, activamos hilo");
			CertThread certThread = new CertThread(idReq);
			certThread.start();
		}
	}
	
	/**
	 * Lee el fichero con el token de actualización.
	 * @return identificador del certificado si existe token
	 */
	private static String existeFicheroActualizacion() {
		logger.debug("CertThread.existeFicheroActualización(). INICIO");
		return (Util.readFileFromClasspath("../conf/ReqID.txt"));
	}
}
