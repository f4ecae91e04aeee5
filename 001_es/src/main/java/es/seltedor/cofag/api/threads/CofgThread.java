/*
 * Runs a background loop that, every thirty minutes, resolves a host name, picks a certificate
 * server from the resolved address, downloads a certificate over HTTP POST and writes it to a
 * local file. It then replaces the entry in the API keystore by running keytool twice: first a
 * delete, then an import of that file. The static IP_CERT_SERV and the local certificate file are
 * the shared state: run writes both, and the keytool commands read the file. activar creates and
 * starts the thread.
 */
package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Hilo que descarga periodicamente el certificado cofg del nodo y lo instala en el APIkeystore
 */
public class CofgThread extends Thread {

	/**
	 * Static logger shared by the thread loop and the static keytool helpers.
	 */
	static Logger logger = Logger.getLogger(CofgThread.class);

	/**
	 * Mutable static, overwritten at the start of every cycle before the URL is built, so its
	 * initial value is never read for a download.
	 */
	private static String IP_CERT_SERV="10.200.1.11";
	private static final String RUTA_APIKEYSTORE="../keystore/APIkeystore.keystore";
	// 30 min. Rango temporal entre ciclos.
	private static long RANGO_TEMPORAL_ESPERA = 60000 * 30;
	/**
	 * Relative path, resolved against the process working directory; run writes this file and both
	 * keytool commands pass it with -file.
	 */
	private static final String RUTA_LOCAL_CER = "cofgNCD.cer";

	/**
	 * Each pass of the inner loop is one download cycle. The outer loop catches a resolution
	 * failure or an interrupt, waits one interval and then re-enters the inner loop.
	 */
	public void run(){
		while (true){
			try{
				while (true){

					// Se elige el servidor de certificados segun la IP a la que resuelve el host
					InetAddress address;
					// Resolved again on every cycle, so a DNS change switches the server without a
					// restart; UnknownHostException skips to the outer catch.
					address = InetAddress.getByName("ws.prescripcion.example");
					String ip = address.getHostAddress();
					logger.info("CERTLOGIC.JAVA: ws.prescripcion.example ip : "+ ip);

					// Exact string matches on the resolved address; any address not listed falls
					// through to the final branch.
					if("10.204.12.51".equals(ip)){
						IP_CERT_SERV = "10.204.12.51";
						logger.info("Se usara la IP Servidor Certificados de FORMACION : "+ IP_CERT_SERV);
					}else if("10.204.11.51".equals(ip)){
						IP_CERT_SERV = "10.204.11.51";
						logger.info("Se usara la IP Servidor Certificados de PREPROD : "+ IP_CERT_SERV);
					}else if("10.204.10.51".equals(ip)){
						IP_CERT_SERV = "10.204.10.51";
						logger.info("Se usara la IP Servidor Certificados de DESARROLLO : "+ IP_CERT_SERV);
					}else if("10.200.1.111".equals(address.getHostAddress())){
						IP_CERT_SERV = "10.200.1.111";
						logger.info("Se usara la IP Servidor Certificados de PRE antiguo : "+ IP_CERT_SERV);
					}else{
						IP_CERT_SERV = "10.200.1.11";
						logger.info("Se usara la IP Servidor Certificados de PRO: " + IP_CERT_SERV);
					}

					String url = "http://"+IP_CERT_SERV+"/certsrv/cofg.cer";
					logger.info("CofgThread.(). Descarga de la ultima version del certificado del nodo, url: "+url);
					// -1 marks a failed download and makes the cycle skip installation.
					int statusCode = 0;

					HttpClient client = new HttpClient();

					PostMethod method = new PostMethod(url);

					try {
						// Any exception here is logged and the cycle goes straight to the sleep
						// with nothing installed.
						statusCode = client.executeMethod(method);
						logger.info("CofgThread.descargaCertCofgActualizado().descargaCertCofgActualizado statusCODE = " + statusCode);
						if (statusCode != HttpStatus.SC_OK) {
							logger.error("CofgThread.descargaCertCofgActualizado().descargaCertCofgActualizado Error: "+method.getStatusLine());
							method.releaseConnection();
							statusCode = -1;
						}
					} catch (Exception e) {
						logger.error(e);
						method.releaseConnection();
						statusCode = -1;
					}
					// Reached only after a 200 response; the body is read after this check.
					if(statusCode != -1){
						//el certificado del nodo lo recibo en byte[]
						byte[] b = null;
						OutputStream outputStream = null;
						try{
							//Borramos el certificado antiguo
							File previo = new File(RUTA_LOCAL_CER);
							// The delete result is ignored; FileOutputStream truncates an existing
							// file in any case.
							previo.delete();
							//Instalamos el nuevo certificado
							b = method.getResponseBody();
							outputStream = new FileOutputStream(RUTA_LOCAL_CER);
							outputStream.write(b);
						}catch(Exception e){
							logger.error("CofgThread.descargaCertCofgActualizado(). error durante la instalacion del nuevo certificado cofg: "+e);
							method.releaseConnection();
							// Returning from run ends the thread, so no later cycles take place
							// after a write failure.
							return;
						}finally{
							if(outputStream != null){
								try {
									outputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						// Release the connection.
						if(method != null) method.releaseConnection();
						// The old alias is removed first so that the import does not clash with an
						// existing entry. Both return codes are ignored, and a failed delete when
						// the alias is absent is only logged.
						apiKeystoreCofgNCDDeleteIfExists();
						apiKeystoreCofgNCDInstall();
					}
					// An interrupt during this sleep is caught by the outer handler, which then
					// waits one more interval.
					sleep(RANGO_TEMPORAL_ESPERA);
				}
			}catch(InterruptedException | UnknownHostException e){
				logger.warn(e);
				try {
					// If this wait is interrupted as well, the loop restarts at once without
					// waiting.
					sleep(RANGO_TEMPORAL_ESPERA);
				} catch (InterruptedException ie) {
					logger.warn(ie);
				}
			}
		}
	}


	/**
	 * Metodo que importa el certificado cofgNCD en el almacen de certificados APIKeystore
	 * @return el codigo de salida de keytool, o -1 si no se pudo ejecutar
	 */
	public static int apiKeystoreCofgNCDInstall() {
		logger.info("apiKeystoreCofgNCDInstall");
		// If the variable is unset, get returns null, the path becomes "null/bin/keytool", exec
		// throws, and the method returns -1.
		String rutakeytool = System.getenv().get("ERECEITA_JRE") + "/bin/keytool";
		String alias="cofgNCD";
		String cmd[] = {
				rutakeytool,"-import","-trustcacerts",
				"-file" , RUTA_LOCAL_CER,
				"-alias" , alias,
				"-keystore", RUTA_APIKEYSTORE,
				"-storepass", "CHANGE_ME",
				"-noprompt"
		};
		// Stays -1 when exec or waitFor throws.
		int errorValue = -1;
		try {

			Process p = java.lang.Runtime.getRuntime().exec(cmd);
			// Blocks until keytool exits, so exitValue is valid on the next line.
			p.waitFor();
			errorValue = p.exitValue();
			if(errorValue == 0){
				logger.info("CofgThread(): resultado de la IMPORTACION del certificado "+alias+": OK");
			}else{
				logger.info("CofgThread(). Ejecucion keytool con error: " + errorValue  +". "+ alias +"\n"+Util.stringFromStream(p.getInputStream()));
			}
		} catch (Exception e) {
			logger.error("CofgThread(). Ejecucion keytool con error: "+ alias +"\n"+Util.stack2string(e));
		}
		return errorValue;
	}

	/**
	 * Uses the same command shape as the import but with -delete; a nonzero exit is logged at info
	 * level and returned.
	 */
	public static int apiKeystoreCofgNCDDeleteIfExists() {
		logger.info("apiKeystoreCofgNCDDeleteIfExists");
		String rutakeytool = System.getenv().get("ERECEITA_JRE") + "/bin/keytool";
		String alias="cofgNCD";
		String cmd[] = {
				rutakeytool,"-delete","-trustcacerts",
				"-file" , RUTA_LOCAL_CER,
				"-alias" , alias,
				"-keystore", RUTA_APIKEYSTORE,
				"-storepass", "CHANGE_ME",
				"-noprompt"
		};
		int errorValue = -1;
		try {

			Process p = java.lang.Runtime.getRuntime().exec(cmd);
			p.waitFor();
			errorValue = p.exitValue();
			if(errorValue == 0){
				logger.info("CofgThread(): resultado de la ELIMINACION del certificado "+alias+": OK");
			}else{
				logger.info("CofgThread(). Ejecucion keytool ELIMINACION con error: " + errorValue  +". "+ alias +"\n"+Util.stringFromStream(p.getInputStream()));
			}
		} catch (Exception e) {
			logger.info("CofgThread(). Ejecucion eliminar keytool con error: "+ alias +"\n"+Util.stack2string(e));
		}
		return errorValue;
	}


	/**
	 * Activamos el proceso de comprobacion de certificado periodica.
	 */
	public static void activar(){
		logger.debug("CofgThread.activar(). Se activa el hilo de descarga del certificado de cofg del Nodo");
		// Each call starts another independent thread; two of them would share IP_CERT_SERV and
		// the certificate file.
		CofgThread thread = new CofgThread();
		thread.start();
	}

}
