/*
 * Runs a background loop that updates AGF for the directory given to the constructor, then waits a
 * configured time before checking again. Each cycle checks the static maker and version fields of
 * APIServerSocket. Only when both are non-null and non-empty does it build a new
 * GestorActualizacionAGF and run it. The wait time is read once, when the class loads. An
 * interrupt during the wait ends the thread.
 */
package es.seltedor.cofag.api.threads.actualizacion;

import es.seltedor.cofag.api.gestores.GestorActualizacionAGF;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

public class ActualizadorAGFThreadByGestor extends Thread {
    private String dirAct=null;

    public ActualizadorAGFThreadByGestor(String dirAct) {
        this.dirAct=dirAct;
    }

    private static Logger logger = Logger.getLogger(ActualizadorAGFThreadByGestor.class);
    /**
     * The default is 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    private static long RANGO_TEMPORAL_ESPERA = 30 * 60 * 1000;

    static {


	String tiempoStr=Conf.getProperty("consulta.actualizaciones.tiempo.espera");
        if(tiempoStr!=null && !tiempoStr.trim().equals("")) {
	    try {
		  logger.info("ActualizadorAGFThreadByGestor. recuperamos el valor consulta.actualizaciones.tiempo.espera del config: "+tiempoStr);
		  // The value is taken as milliseconds, so "60000" gives one minute. The blank check trims
		  // the text but the parse does not, so " 60000" fails to parse and falls back to 30
		  // minutes.
		  RANGO_TEMPORAL_ESPERA=Long.parseLong(tiempoStr);
	    } catch(Exception e){
		 RANGO_TEMPORAL_ESPERA = 30 * 60 * 1000;
		  logger.error("ActualizadorAGFThreadByGestor. modificamos el valor RANGO_TEMPORAL_ESPERA a "+RANGO_TEMPORAL_ESPERA);
		  logger.error("<ActualizadorAGFThreadByGestor.static> Error asociado al formato de la variable 'consulta.actualizaciones.tiempo.espera' del fichero de configuracion. Se inicializa a valor por defecto de 30 min. " +
			"Este formato DEBE ser un numero entero. \n" + e);
	    }
        } else {
		RANGO_TEMPORAL_ESPERA = 30 * 60 * 1000;
	}
    }

    public void run() {
        
        logger.debug("ActualizadorAGFThreadByGestor.run()");

        while (true) {

            // If either field is unset, the update is skipped for this cycle. The thread still
            // sleeps and checks again on the next pass.
            if(APIServerSocket.fabricanteAGF!=null && 
        	APIServerSocket.versionAGF!=null &&
        	!APIServerSocket.fabricanteAGF.equals("") &&
		!APIServerSocket.versionAGF.equals("")) {

		try {
        	    (new GestorActualizacionAGF(dirAct)).exec();
		} catch(Exception e) {
		    logger.error("ActualizadorAGFThreadByGestor.run():\n"+Util.stack2string(e));
		}
	    } 


            try {
            	logger.info("ActualizadorAGFThreadByGestor. entra en estado PASIVO durante: "+RANGO_TEMPORAL_ESPERA+" milisegundos");
                sleep(RANGO_TEMPORAL_ESPERA);
            	logger.info("ActualizadorAGFThreadByGestor. entra en estado ACTIVO");
            } catch (InterruptedException e) {
                logger.warn(e);
                // Restores the interrupt flag before returning, so code that checks the thread's
                // state still sees that it was interrupted.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
    
}
