/*
 * Starts the AGF update thread with the download directory read from configuration. If that
 * property is missing or empty, no thread is created.
 */
package es.seltedor.cofag.api.puestaapunto;

import es.seltedor.cofag.api.threads.actualizacion.ActualizadorAGFThreadByGestor;
import es.seltedor.cofag.api.util.Conf;

import org.apache.log4j.Logger;

public class ActualizadorAGF {

	private static Logger logger = Logger.getLogger(ActualizadorAGF.class);

	public static void exec() {
		//Si no ha vnido definido el url al dir de actualizaciones
		String dirAct = Conf.getProperty("directorio.descarga.actualizaciones.agf");
		// Null is tested before equals, so a missing property returns here rather than throwing.
		if(dirAct==null || dirAct.equals("")){
			logger.debug("ActualizadorAGF.exec(). NO Activamos hilo actualizacion");
			return;
		}
			

		logger.info("ActualizadorAGF.exec(). Proceso de actualizacion activado");
		new ActualizadorAGFThreadByGestor(dirAct).start();
		
	}
}
