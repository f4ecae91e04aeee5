/*
 * Fetches the machine certificate and the updated cofg CA certificates from a certificate server
 * over plain HTTP, saves them under ../conf and imports them into the API JKS keystore. The
 * imports run the keytool found under the ERECEITA_JRE environment variable. The server address
 * comes from configuration with a built-in default, and the static initializer can replace it
 * after a host-name lookup. descargaEInstalaCertEquipo drives the whole flow: it confirms the
 * pending request, downloads the machine certificate, lets descargaCertCofgActualizadoprev fetch
 * every cofg version the keystore lacks through descargaCertCofgActualizado, imports the machine
 * certificate and, on Windows, runs two batch scripts before showing a dialog. All paths are
 * relative, so they resolve against the process working directory.
 */
package es.seltedor.cofag.api.puestaapunto;

import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.gui.NuevoCertificadoEquipoGUIModal;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class CertLogic {

	static Logger logger = Logger.getLogger(CertLogic.class);
	/**
	 * File holding the pending request ID; in this class it is only deleted, once an install has
	 * gone through.
	 */
	public static final String RUTA_FICHERO_REQID = "../conf/ReqID.txt";
	/**
	 * Where the downloaded machine certificate is written before keytool imports it; it is deleted
	 * at the end of a successful install.
	 */
	public static final String RUTA_CERT_EQUIPO = "../conf/equipo.cer";
	/**
	 * Target keystore for every keytool import and delete in this class, always opened with
	 * RenovadorCertificado.CLAVE_KEYSTORE.
	 */
	public static final String RUTA_APIKEYSTORE = "../keystore/APIkeystore.keystore";
	/**
	 * PKCS#12 file that is deleted just before the Windows export script runs.
	 */
	public static final String RUTA_CERT_EQUIPO_P12 = "../keystore/pkcs12keystore.p12";
	
	// ip.servidor.certificados (config.xml) sustituye a la IP de produccion, p. ej. 127.0.0.1 en pruebas
	private static String IP_CERT_SERV = java.util.Objects.requireNonNullElse(Conf.getProperty("ip.servidor.certificados"), "10.200.1.11");
	
	static{
			// Runs once at class load. It resolves the web-service host name, and if the result is
			// one of the two recognised addresses, IP_CERT_SERV is set to that same address.
			// Otherwise the configured or default value stays. A failed lookup is only logged and
			// leaves the value unchanged.
			try {
				InetAddress address = InetAddress.getByName("ws.servicio-recetas.example");
				if("10.200.1.111".equals(address.getHostAddress())){
					IP_CERT_SERV = "10.200.1.111";
					logger.info("Se usera la IP Servidor Certificados de PRE: "+IP_CERT_SERV);
				}else if("10.200.0.110".equals(address.getHostAddress())){
					IP_CERT_SERV = "10.200.0.110";
					logger.info("Se usera la IP Servidor Certificados de DES: "+IP_CERT_SERV);
				}else{
					logger.info("Se usera la IP Servidor Certificados de PRO: "+IP_CERT_SERV);
				}
				
			} catch (Exception e) {
				logger.error("Error durante la recuperacion de la IP ws.servicio-recetas.example: "+e);
				e.printStackTrace();
				
			} 
	}


	/**
	 * Returns, as strings, every index from 0 up to and including candidates whose alias cofg<i>
	 * is absent from the API keystore. Example: candidates 2 with only cofg1 present gives
	 * ["0","2"], and a negative candidates gives an empty list. Before reading, it deletes the
	 * plain alias cofg with keytool so that the newest version can be imported under that name
	 * again. A failed delete is only logged.
	 */
	public static ArrayList<String> getAcceptedCertVersions(int candidates) throws Exception {
		
		
		String[] cmd = new String[]{System.getenv().get("ERECEITA_JRE") + "/bin/keytool","-delete","-alias","cofg","-keystore",RUTA_APIKEYSTORE,"-storepass",RenovadorCertificado.CLAVE_KEYSTORE,"-noprompt"};
		

		try{
			// waitFor must come before exitValue, which throws if the process is still running.
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			if (p.exitValue() != 0) {
				logger.info("descargaCertCofgActualizado(). Ejecucion borrado keytool con error: cofg");
			}
			
		}catch(Exception e){
			logger.info("descargaCertCofgActualizado(). Ejecucion borrado keytool con error: cofg "+ e);
		}
		
		// The keystore is loaded only after keytool has exited, so it already reflects the
		// deletion of cofg.
		KeyStore keystore = UtilKeyStore.getKeyStore(RUTA_APIKEYSTORE, "JKS",
				RenovadorCertificado.CLAVE_KEYSTORE);
		
		ArrayList<String> arr = new ArrayList<String>();
		// The <= makes the range inclusive, so candidates + 1 aliases are checked.
		for(int i=0; i<=candidates;i++){
			X509Certificate cofg = (X509Certificate) keystore.getCertificate("cofg"+i);
			if (cofg == null) {
				logger.debug("Cert cofg"+i+" no existe en el repositorio. Valido para importar");
				arr.add(String.valueOf(i));
			}
		}
		
		return arr;
	}
	
	public static void descargaCertCofgActualizadoprev(){
		
		// Asks the renewal page for the newest cofg version, expected as a bare integer in the
		// body, then downloads each version missing from the keystore in ascending order. Any
		// HTTP, read or parse failure is logged and the method returns without throwing.
		String url = "http://"+IP_CERT_SERV+"/certsrv/renovacionCertificadoServ.asp";
		HttpClient client = new HttpClient();

		PostMethod method = new PostMethod(url);
		int statusCode = 0; 

		try {
			statusCode = client.executeMethod(method);
			logger.debug("CertLogic.descargaCertCofgActualizadoPrev(). DescargaCertCofgActualizado statusCODE = "+statusCode);
            if (statusCode != HttpStatus.SC_OK) {
            	logger.error("CertLogic.descargaCertCofgActualizadoPrev(). DescargaCertCofgActualizado Error: "+method.getStatusLine());
            	method.releaseConnection();
            	return;
            }
		} catch (Exception e) {
			logger.error(e);
			method.releaseConnection();
			return;
		} 
		
		if(statusCode != -1) {
			
			String contents = null;
			try {
				contents = method.getResponseBodyAsString();
			} catch (IOException e1) {
				logger.error("CertLogic.descargaCertCofgActualizado(). descargaCertCofgActualizado IOEx in getResponseBodyAsString()");
				method.releaseConnection();
				return;
			}

			if (method != null) {
				method.releaseConnection();
			} 
			
			logger.debug(contents);
			try {
				// Integer.valueOf rejects a non-numeric body with NumberFormatException. A null
				// body fails at trim and falls into the generic catch.
				ArrayList<String> arr = getAcceptedCertVersions(Integer.valueOf(contents.trim()));
				int i=0;
				// Only the final element gets last=true. Example: the server answers 3 and the
				// keystore holds cofg0 and cofg1, so the list is ["2","3"]. Version 2 is imported
				// as cofg2 and version 3 as plain cofg.
				for(String str: arr){
					logger.debug("Invocando descarga cogag version "+ str);
					 
					if(i==(arr.size()-1))	descargaCertCofgActualizado(str, true);
					else descargaCertCofgActualizado(str, false);
					
					i++;
				}
				
			}catch(NumberFormatException e){
				logger.error("descargaCertCofgActualizadoprev. error formato");
	            return;
			}catch(Exception e){
				logger.error("descargaCertCofgActualizadoprev. Error "+ e);
	            return;
			}
			
		}
		
	}
	
	//Si el parametro last es true el certificado se denomina como COFG
	public static void descargaCertCofgActualizado(String version, boolean last ){
		
		// Requests CA certificate renewal number version in base64, stores the body as
		// ../conf/cofg<version>.cer and imports it with keytool. Every failure is logged and the
		// method returns normally, so callers cannot tell whether the import happened.
		String url = "http://"+IP_CERT_SERV+"/certsrv/certnew.cer?ReqID=CACert&Renewal="+version+"&Enc=b64";
		logger.debug("CertLogic.descargaCertCofgActualizado(). URL de descarga cert cofg "+ url);
		HttpClient client = new HttpClient();

		PostMethod method = new PostMethod(url);
		int statusCode = 0; 

		try {
			statusCode = client.executeMethod(method);
			logger.debug("CertLogic.descargaCertCofgActualizado()."
					+ "descargaCertCofgActualizado statusCODE = "
					+ statusCode);
            if (statusCode != HttpStatus.SC_OK) {
            	logger.error("CertLogic.descargaCertCofgActualizado()."
            			+ "descargaCertCofgActualizado Error: "+method.getStatusLine());
            	method.releaseConnection();
            	return;
            }
		} catch (Exception e) {
			logger.error(e);
			method.releaseConnection();
			return;
		} 

		if(statusCode != -1) {
			
			String contents = null;
			try {
				contents = method.getResponseBodyAsString();
			} catch (IOException e1) {
				logger.error("CertLogic.descargaCertCofgActualizado(). descargaCertCofgActualizado IOEx in getResponseBodyAsString()");
				method.releaseConnection();
				return;
			}

			if (method != null) {
				method.releaseConnection();
			} 
			
			logger.debug(contents);
			try {
				// keytool imports from a file path, so the certificate has to be on disk before
				// the command is built.
				Util.saveContentsToAFile(
						contents,
						"../conf/cofg"+version+".cer",
						false);
			} catch (APIException e) {
				logger.error("CertLogic.descargaCertCofgActualizado(). Error guardando cert cofg file: ../conf/cofg"+version+".cer. " +  e.getDescripcion());
				e.printStackTrace();
				return;
			}
			
			String rutakeytool = System.getenv().get("ERECEITA_JRE") + "/bin/keytool";

			//Si es el último se denomina COFG
			String alias = (last)? "cofg": "cofg"+version;
			// keytool refuses to import under an alias that already exists, which is why
			// getAcceptedCertVersions deletes cofg before any of these imports.
			String[] cmd = new String[]{rutakeytool,"-import","-trustcacerts","-file","../conf/cofg"+version+".cer","-alias", alias ,"-keystore",RUTA_APIKEYSTORE,"-storepass",RenovadorCertificado.CLAVE_KEYSTORE,"-noprompt"};
			try{
				Process p = Runtime.getRuntime().exec(cmd);
				p.waitFor();
				logger.info("descargaCertCofgActualizado(): resultado de la importacion del certificado cofg"+version +": " + p.exitValue());

				// Only standard output is logged on a nonzero exit; the error stream is not read.
				if (p.exitValue() != 0) {
					logger.info("descargaCertCofgActualizado(). Ejecucion keytool con error: cofg"+version+"\n"+ Util.stringFromStream(p.getInputStream()));
				}
				
			}catch(Exception e){
				logger.error("descargaCertCofgActualizado(). Ejecucion keytool con error: cofg"+version+"\n"+ Util.stack2string(e));
			}
			
		}
		
	}
	
	
	/**
	 * Comprueba en el servidor el estado de la peticion con el ReqID dado y, si el certificado
	 * ya ha sido emitido, lo descarga, lo importa en el keystore del API y lo instala en el navegador.
	 * Devuelve true si el proceso no ha podido completarse y false si ha finalizado correctamente.
	 */
	public static boolean descargaEInstalaCertEquipo(String ReqID) {
		
		// Runs before any network traffic, so it happens even when the request turns out to be
		// still pending.
		Util.saveAPIKeystore();
		
		//CONECTAR CON EL SERVIDOR Y COMPROBAR EL ESTADO DE LA PETICIÓN
		logger.debug("CerLogic.descargaEInstalaCertEquipo(). INICIO");
		HttpClient client = new HttpClient();

		String url = "http://"+IP_CERT_SERV+"/certsrv/certfnsh.asp"; 
		logger.info("CertLogic.descargaEInstalaCertEquipo(). URL acceso a la CONSULTA: "+url);
		PostMethod method = new PostMethod(url);
		method.addRequestHeader("Accept-encoding", "gzip, deflate");
		method.addRequestHeader("Connection","Keep-Alive");
		// These four form fields make up the status query for the given ReqID; the server's answer
		// is judged only from the page text below.
		NameValuePair nvp1 = new NameValuePair("Mode", "chkpnd");
		NameValuePair nvp2 = new NameValuePair("ReqID", ReqID);
		NameValuePair nvp3 = new NameValuePair("TargetStoreFlags", "0");
		NameValuePair nvp4 = new NameValuePair("SaveCert", "yes");
		method.setRequestBody(new NameValuePair[]{nvp1, nvp2, nvp3, nvp4});
		int statusCode = 0; 
		// Every early exit in this method releases the open connection and returns true, meaning
		// the install did not complete.
		try {
			statusCode = client.executeMethod(method);
			logger.info("CertLogic.descargaEInstalaCertEquipo(). POST ejecutado, status code "+ statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n "+ method.getStatusLine());
				method.releaseConnection();
				return true;
			}
		} catch (Exception e) {
			logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n"+ Util.stack2string(e));
			method.releaseConnection();
			return true;
		} 
		// A request that was never sent is treated like a failed one, even though no exception was
		// thrown.
		if (!method.isRequestSent()) {
			logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n No se ha enviado la peticion");
			method.releaseConnection();
			return true;
		}

		String contents = null;
		try {
			contents = method.getResponseBodyAsString();

			logger.info("CertLogic.descargaEInstalaCertEquipo(). Respuesta servidor: "+contents);
			
			if(contents==null){
				logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion certificado:\n El contenido de la respuesta asociada a la peticion de estado del certificado es nulo");
				method.releaseConnection();
				return true;
			}

			// Issuance is recognised only by this exact HTML-escaped Spanish sentence. Any other
			// page, including an error page served with status 200, counts as not issued yet.
			if(contents.contains("Se emiti&oacute; el certificado que ha solicitado.")){
				//emitido
			}else{
				logger.info("CertLogic.descargaEInstalaCertEquipo(). El certificado aún no ha sido emitido.");
				method.releaseConnection();
				return true;
			}

		} catch (Exception e) {
			logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n"+Util.stack2string(e));
			method.releaseConnection();
			return true;
		} 

		// The POST connection is released before the same client is reused for the GET download.
		method.releaseConnection();

		//DESCARGAR EL CERTIFICADO
		//INVOCAR CON UN GET
		url = "http://"+IP_CERT_SERV+"/certsrv/certnew.cer?ReqID="+ReqID+"&Enc=b64";
		
		logger.info("CertLogic.descargaEInstalaCertEquipo(). URL acceso a la PETICION descarga: "+url);
		GetMethod getmethod = new GetMethod(url);
		statusCode = 0;
		try {
			statusCode = client.executeMethod(getmethod);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n "+ getmethod.getStatusLine());
				getmethod.releaseConnection();
				return true;
			}

			contents = getmethod.getResponseBodyAsString();
			
			// keytool below reads the literal ../conf/equipo.cer, which must stay equal to
			// RUTA_CERT_EQUIPO for the downloaded file to be the one imported.
			Util.saveContentsToAFile(contents, RUTA_CERT_EQUIPO, false);
			
			getmethod.releaseConnection();
			
		} catch (Exception e) {
			logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n"+Util.stack2string(e));
			getmethod.releaseConnection();
			return true;
		}
		
		// Lists every environment variable at debug level; the value of ERECEITA_JRE, which builds
		// the keytool path, appears in this output.
		Map<String, String> env = System.getenv();
		logger.debug("_____________________________________________");
		for (String envName : env.keySet()) {
			logger.debug(envName + " : " +env.get(envName));
		}
		logger.debug("_____________________________________________");
		
		//GUARDAR EL CERTIFICADO COMO KEYSTORE
		String rutakeytool = System.getenv().get("ERECEITA_JRE") + "/bin/keytool";
		logger.info("CertLogic.descargaEInstalaCertEquipo(). ruta herramienta keytool:  "+rutakeytool);

		logger.info("Procedemos a descargar el Cofg");
		// Descargar la versión más reciente de Cofg
		descargaCertCofgActualizadoprev();
		logger.info("Cofg instalado");
		
		// Unlike the cofg imports, a nonzero exit here returns true before the cleanup steps, so
		// the ReqID file and equipo.cer stay on disk.
		String[] cmd = new String[]{rutakeytool,"-import","-trustcacerts","-file","../conf/equipo.cer","-alias","equipo","-keystore",RUTA_APIKEYSTORE,"-storepass",RenovadorCertificado.CLAVE_KEYSTORE,"-v"};
		try{
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			logger.debug("CertLogic.descargaEInstalaCertEquipo(): resultado de la importacion del certificado: " + p.exitValue());

			if (p.exitValue() != 0) {
				logger.error("CertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n"+ Util.stringFromStream(p.getInputStream()));
				return true;
			}
		}catch(Exception e){
			logger.error("CertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n"+ Util.stack2string(e));
			return true;
		}


		
		// The PKCS#12 file is deleted on every platform, but the scripts that follow run only when
		// Util.getEnv() returns "windows".
		Util.deleteFile(RUTA_CERT_EQUIPO_P12);
		try {
			if(Util.getEnv().equals("windows")){
				Process p = Runtime.getRuntime().exec("exportacionCert.bat");
				int exitvalue = p.waitFor();
				logger.info("CertLogic.descargaEInstalaCertEquipo(). Exportacion del certificado, Resultado"+exitvalue);
				
				 p = Runtime.getRuntime().exec("instalarIE.bat");
				// Reading standard output to its end before waitFor stops the script from stalling
				// on a full output pipe.
				BufferedReader reader=new BufferedReader(new InputStreamReader(p.getInputStream())); 
			             String str = "";
			             while((str=reader.readLine())!= null){
			            	logger.info(str);
			             }
			    int res = p.waitFor();			
				reader.close();
				p.getErrorStream().close();
				p.getOutputStream().close();
				logger.info("CertLogic.descargaEInstalaCertEquipo(): Fin de la importacion en el IEplorer. Res: "+res);

			}
			
		} catch (Exception e) {
			// Export or browser-install failures are logged but leave the result at false.
			logger.error("CertLogic.descargaEInstalaCertEquipo(). Exportacion/Importacion en navegador del certificado equipo, Ejecucion keytool con error:\n"+ Util.stack2string(e));
		}
		
		// finalmente, borramos también los dos ficheros utilizados
		Util.deleteFile(RUTA_FICHERO_REQID);
		Util.deleteFile(RUTA_CERT_EQUIPO);


		// The dialog gets a temporary owner frame. For a modal dialog, setVisible blocks until the
		// user closes it, so setAlwaysOnTop and dispose run only afterwards. For a non-modal one,
		// they run at once.
		JFrame frame = new JFrame();
		NuevoCertificadoEquipoGUIModal dialogoModal = new NuevoCertificadoEquipoGUIModal(frame);
		dialogoModal.setVisible(true);
		dialogoModal.setAlwaysOnTop(true);
		frame.dispose();
	
		// false signals that the whole download and install finished.
		return false;
	}
	
	private static Boolean validaIP(String sIp) {

		String two_five_five = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";

		Pattern IPPattern = Pattern.compile("^(?:" + two_five_five +
				"\\.){3}" + two_five_five + "$"); 

		return IPPattern.matcher(sIp).matches();
	}
	
	/**
	 * Repeats the keytool import of ../conf/equipo.cer and then runs exportacionCert.bat, printing
	 * each exit value to standard output instead of the logger. Nothing is downloaded, and
	 * ERECEITA_JRE must be set for the keytool path to resolve.
	 */
	public static void main(String[] args) {
		
		String rutakeytool = System.getenv().get("ERECEITA_JRE") + "/bin/keytool";
		logger.debug("CertLogic.descargaEInstalaCertEquipo(). ruta herramienta keytool:  "+rutakeytool);
		String[] cmd = new String[]{rutakeytool,"-import","-trustcacerts","-file","../conf/equipo.cer","-alias","equipo","-keystore",RUTA_APIKEYSTORE,"-storepass",RenovadorCertificado.CLAVE_KEYSTORE,"-v"};
		try{
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			System.out.println("CertLogic.descargaEInstalaCertEquipo(): resultado de la importacion del certificado: " + p.exitValue());

			if (p.exitValue() != 0) {
				System.out.println("CertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n"+ Util.stringFromStream(p.getInputStream()));
			}
		}catch(Exception e){
			System.out.println("CertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n"+ Util.stack2string(e));
		}
		
		
		// Runs the batch file on any platform. A nonzero exit prints the script's standard output.
		try {
				Process p = Runtime.getRuntime().exec("exportacionCert.bat");
				p.waitFor();
				System.out.println("CertLogic.descargaEInstalaCertEquipo(): resultado de la importacion del certificado: " + p.exitValue());

				if (p.exitValue() != 0) {
					System.out.println("CertLogic.descargaEInstalaCertEquipo(). Exportacion del certificado, ejecucion keytool con error:\n"+ Util.stringFromStream(p.getInputStream()));
				}
			
		} catch (Exception e) {
			System.out.println("CertLogic.descargaEInstalaCertEquipo(). Exportacion del certificado, Ejecucion keytool con error:\n"+ Util.stack2string(e));
		}
		
		
	}
	

}
