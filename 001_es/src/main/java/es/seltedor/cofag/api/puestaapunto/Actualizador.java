/*
 * Starts the background update thread unless the configuration property
 * recuperacion.automat.nuevas.versiones equals exactly "false". If the property is missing or has
 * any other value, the thread starts.
 */
package es.seltedor.cofag.api.puestaapunto;

import es.seltedor.cofag.api.threads.actualizacion.ActualizadorThreadByGestor;
import es.seltedor.cofag.api.util.Conf;

import org.apache.log4j.Logger;

public class Actualizador {

	private static Logger logger = Logger.getLogger(Actualizador.class);

	public static void exec (){

		logger.debug("ACTUALIZADOR: activando hilo");
		// Null is tested first so that equals is never called on a missing property.
		if(Conf.getProperty("recuperacion.automat.nuevas.versiones")!=null && Conf.getProperty("recuperacion.automat.nuevas.versiones").equals("false"))
			return;
		
		logger.debug("Actualizador.exec(). Entorno standalone. SI Activamos hilo actualizacion");
		
		new ActualizadorThreadByGestor().start();
	}
	
}
