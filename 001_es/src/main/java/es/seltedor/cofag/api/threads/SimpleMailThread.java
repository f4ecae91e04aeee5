/*
 * Sends one e-mail on its own thread by passing the sender, subject and body, with the fixed first
 * argument "pontevedra", to EMailConnector.sendCofgEmail. An EmailException is only logged, so the
 * thread that started it never learns that sending failed.
 */
package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.transport.mail.EMailConnector;

import org.apache.commons.mail.EmailException;
import org.apache.log4j.Logger;

public class SimpleMailThread extends Thread{
	
	String remitente;
	String subject;
	String message;
	
	private static Logger logger = Logger.getLogger(SimpleMailThread.class);
	
	public SimpleMailThread(String remitente, String message, String subject){
		this.remitente = remitente;
		this.message = message;
		this.subject = subject;
	}
	
	public void run(){
		try {
			EMailConnector.sendCofgEmail("pontevedra", remitente, subject, message);
		} catch (EmailException e) {
			logger.error("Error enviando correo a"+remitente + " con el texto "+message);
		}
	}

}
