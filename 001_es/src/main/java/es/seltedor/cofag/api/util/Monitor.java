package es.seltedor.cofag.api.util;

import es.seltedor.cofag.api.transport.mail.EMailConnector;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Thread que cambia el nivel de traza o envia los logs por correo.
 */
public class Monitor extends Thread {
	
	private String monitor=null;
	private String codigoNacionalFarmacia=null;
	private static Logger logger = Logger.getLogger(Monitor.class);
	
	/**
	 * monitor must not be null, because run calls equalsIgnoreCase on it. Values other than INFO,
	 * DEBUG or LOG do nothing.
	 */
	public Monitor(String codigoNacionalFarmacia,String monitor) {
		
		this.codigoNacionalFarmacia = codigoNacionalFarmacia;
		this.monitor = monitor;
	}
	
	/**
	 * metodo que ejecuta el envio de correo o el cambio de nivel de traza
	 */
	@Override
	public void run() {
	
		// info o debug
		if (monitor.equalsIgnoreCase("INFO") || monitor.equalsIgnoreCase("DEBUG")) {
			
			Util.changeTraceLevelPhisical(monitor);
			logger.warn("<MONITORIZACION> modificado a "+monitor);
		// log
		} else if (monitor.equalsIgnoreCase("LOG")) {

			logger.warn("<MONITORIZACION> envio de logs");
			// The zip is written to monitor.zip in the working directory and then read back whole
			// into memory.
			Util.createZipFileWithLogs("monitor.zip");
			byte[] raw = Util.readBinaryFile("monitor.zip");
			String TO_COFG = Conf.getProperty("mail.cofg.to");
			String[] dest = TO_COFG.split(",");        
			ArrayList<String> arrcor = new ArrayList<String>(Arrays.asList(dest));
			try {
				// The pharmacy code becomes the local part of the sender address.
				EMailConnector.sendEMAilWithAtachment(codigoNacionalFarmacia,arrcor, "monitorizacion",
				   "Logs de la farmacia " + codigoNacionalFarmacia,raw, "monitor.zip");
			} catch (Exception e) {
				logger.error("Monitor.run() ERROR: \n"+Util.stack2string(e));
			}
			// This is logged even when sending failed.
			logger.warn("<MONITORIZACION> enviado");
		}
	}
}
