/*
 * Runs an external batch script once, located relative to the directory in the ERECEITA_JRE
 * environment variable, and logs the script's combined output; run then waits five minutes before
 * the thread ends.
 */
package es.seltedor.cofag.api.threads;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class FirewallThread extends Thread {
	// Logger
	static Logger logger = Logger.getLogger(FirewallThread.class);

	/**
	 * Wait after the single check, in milliseconds: 300000 ms is five minutes.
	 */
	private static long RANGO_TEMPORAL_ESPERA = 300000;

	@Override
	public void run() {
		try {
			exec();
			// There is no loop, so the thread ends once this wait finishes.
			sleep(RANGO_TEMPORAL_ESPERA);
		} catch (InterruptedException e) {
			logger.warn(e);
		}
	}

	private void exec() {
		String[] cmd = {System.getenv().get("ERECEITA_JRE") + "/../bin/frules.bat"};

		logger.info("comenzamos el checkeo del firewall teletraballo");

		try {
			// Merging stderr into stdout lets the single reader below capture both streams in
			// order.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		    StringBuilder output = new StringBuilder();
		    String line;
		    try {
		        while ((line = reader.readLine()) != null) {
		            output.append(line).append("\n");
		        }
		    } finally {
		        reader.close();
		        p.getOutputStream().close();
		    }


			logger.info("Resultado: " + output.toString());
			
		} catch (Exception e) {
			logger.error("Error comprobando reglas firewall teletraballo: " + e);
			e.printStackTrace();
		}

		logger.info("Comprobacion firewall teletraballo finalizada");
	}
}
