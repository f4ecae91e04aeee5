/*
 * Runs GestorActualizacion in an endless loop, with no precondition, and sleeps between runs. The
 * sleep time is read once from consulta.actualizaciones.tiempo.espera, in milliseconds, and falls
 * back to 30 minutes. An interrupt during the sleep is only logged, so the thread keeps looping.
 */
package es.seltedor.cofag.api.threads.actualizacion;

import es.seltedor.cofag.api.gestores.GestorActualizacion;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

public class ActualizadorThreadByGestor extends Thread {

    private static Logger logger = Logger.getLogger(ActualizadorThreadByGestor.class);
    /**
     * The default is 30 * 60 * 1000 = 1,800,000 ms. This value is kept when the property is
     * missing or blank.
     */
    private static long RANGO_TEMPORAL_ESPERA = 30 * 60 * 1000;

    static {


	String tiempoStr=Conf.getProperty("consulta.actualizaciones.tiempo.espera");
        if(tiempoStr!=null && !tiempoStr.trim().equals("")) {
	    try {
		  logger.info("ActualizadorThreadByGestor. recuperamos el valor consulta.actualizaciones.tiempo.espera del config: "+tiempoStr);
		  // Long.parseLong does not trim, so surrounding spaces make the parse fail and restore
		  // the default.
		  RANGO_TEMPORAL_ESPERA=Long.parseLong(tiempoStr);
	    } catch(Exception e){
		 RANGO_TEMPORAL_ESPERA = 30 * 60 * 1000;
		  logger.error("ActualizadorThreadByGestor. modificamos el valor RANGO_TEMPORAL_ESPERA a "+RANGO_TEMPORAL_ESPERA);
		  logger.error("<ActualizadorThreadByGestor.static> Error asociado al formato de la variable 'consulta.actualizaciones.tiempo.espera' del fichero de configuracion. Se inicializa a valor por defecto de 30 min. " +
			"Este formato DEBE ser un numero entero. \n" + e);
	    }
        }
    }

    public void run() {
        
        logger.debug("ActualizadorThreadByGestor.run()");

        while (true) {

		// A new manager is built each cycle, and any exception is logged so the loop survives a
		// failed run.
		try {
        	    (new GestorActualizacion()).exec();
		} catch(Exception e) {
		    logger.error("ActualizadorThreadByGestor.run():\n"+Util.stack2string(e));
		}


            try {
            	logger.info("ActualizadorThreadByGestor. entra en estado PASIVO durante: "+RANGO_TEMPORAL_ESPERA+" milisegundos");
                sleep(RANGO_TEMPORAL_ESPERA);
            	logger.info("ActualizadorThreadByGestor. entra en estado ACTIVO");
            } catch (InterruptedException e) {
                logger.warn(e);
            }
        }
    }
    
}
