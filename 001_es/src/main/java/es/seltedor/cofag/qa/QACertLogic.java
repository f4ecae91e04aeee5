/*
 * Fetches this machine's certificate from a certification server and imports it into the local
 * keystore. descargaEInstalaCertEquipo first calls recuperarIPCertSrv, which reads the server IP
 * from the parameters file into the shared static ipCertSrv and checks it with validaIP. It then
 * POSTs a check for the request and downloads the Base64 certificate by GET. Finally it runs
 * keytool to import the certificate and deletes the auxiliary files. All paths are relative to the
 * process working directory.
 */
package es.seltedor.cofag.qa;

import es.seltedor.cofag.api.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * Clase encargada de descargar del portal de certificacion el certificado del equipo
 * e importarlo en la keystore del equipo.
 */
public class QACertLogic {
	

	static Logger logger=Logger.getLogger(QACertLogic.class);
	/** ip del portal de certificacion donde se solicitar el certificado del equipo */
	private static String ipCertSrv=null;
	/** Ruta al fichero con el ReqID recibido en la solicitud del certificado */
	public static final String RUTA_FICHERO_REQID="../conf/ReqID.txt";
	/** Ruta al fichero con el certificado del equipo descargado */
	public static final String RUTA_CERT_EQUIPO="../conf/equipo.cer";
	/** Ruta al fichero con el certificado del equipo en formato PKCS12 */
	public static final String RUTA_CERT_EQUIPO_P12="../keystore/pkcs12keystore.p12";
	/** Ruta al fichero con la IP del servidor de certificacion donde se debe pedir el certificado  del equipo */
	public static final String RUTA_FICH_PARAMETROS="../conf/parametros.txt";

	
	
	/**
	 * Descarga el certificado del equipo del portal de la CA y lo importa con keytool en el fichero
	 * <b><pre>keystore/APIkeystore.keystore</pre></b>. Si todo va bien borra los ficheros auxiliares.
	 * @param ReqID El identificador que el servicio de la CA ha devuelto al hacerle la solicitud del certificado.
	 * @return  true si ha habido un fallo false si no lo ha habido.
	 */
	public static boolean descargaEInstalaCertEquipo(String ReqID){
		logger.debug("CerLogic.descargaEInstalaCertEquipo(). INICIO");
		
		
		// The IP must be loaded first, because every URL below is built from ipCertSrv and only
		// recuperarIPCertSrv sets it.
		if(recuperarIPCertSrv()){
			return true;
		}
		HttpClient client = new HttpClient();
		// The POST carries the ReqID with three fixed form fields. The method goes on to the
		// download only on a 200 reply, a request actually sent, and a body containing the
		// issued-certificate sentence.
		String url="http://"+ipCertSrv+"/certsrv/certfnsh.asp";
	    logger.debug("QACertLogic.descargaEInstalaCertEquipo(). URL acceso a la CONSULTA: "+url);
		PostMethod  method=new PostMethod(url);
		method.addRequestHeader("Accept-encoding","gzip, deflate");
		method.addRequestHeader("Connection","Keep-Alive");
		NameValuePair nvp1= new NameValuePair("Mode","chkpnd");
		NameValuePair nvp2= new NameValuePair("ReqID",ReqID);
		NameValuePair nvp3= new NameValuePair("TargetStoreFlags","0");
		NameValuePair nvp4= new NameValuePair("SaveCert","yes");
		method.setRequestBody(new NameValuePair[]{nvp1,nvp2,nvp3,nvp4});	
		int statusCode=0;
		String contents=null;
		// The outer try exists for its finally, so the POST connection is released on every return
		// inside either inner block as well as when both succeed.
		try{
		try{	
			statusCode = client.executeMethod(method);
		    logger.debug("QACertLogic.descargaEInstalaCertEquipo(). POST ejecutado, status code "+statusCode);
				  
			if(statusCode != HttpStatus.SC_OK){
				logger.error("QACertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n "+method.getStatusLine());
				return true;
			}
		}
		catch (Exception e) {
			logger.error("QACertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n"+Util.stack2string(e));
			return true;
		}
		if(!method.isRequestSent()){
			logger.error("QACertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n No se ha enviado la peticion");
			return true;
		}
		try{	
			contents=method.getResponseBodyAsString();
		    logger.debug("QACertLogic.descargaEInstalaCertEquipo(). Respuesta servidor: "+contents);
				  
			if(contents==null){
				logger.error("QACertLogic.descargaEInstalaCertEquipo(). Fallo en peticion certificado:\n El contenido de la respuesta asociada a la peticion de estado del certificado es nulo");
				return true;
			}
			// Any body lacking this exact sentence, written with its HTML-escaped accent, is
			// treated as not yet issued and returns true, logged only at info level.
			if(!contents.contains("Se emiti&oacute; el certificado que ha solicitado.")){
				logger.info("QACertLogic.descargaEInstalaCertEquipo(). El certificado aún no ha sido emitido.");
				return true;
			}
		}
		catch (Exception e) {
			logger.error("QACertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n"+Util.stack2string(e));
			return true;
		}
		} finally {
			method.releaseConnection();
		}
		// The same HttpClient is reused for the download; for ReqID 1234 the path becomes
		// /certsrv/certnew.cer?ReqID=1234&Enc=b64.
		url="http://"+ipCertSrv+"/certsrv/certnew.cer?ReqID="+ReqID+"&Enc=b64";
	    logger.debug("QACertLogic.descargaEInstalaCertEquipo(). URL acceso a la PETICION descarga: "+url);
	    GetMethod getmethod=new GetMethod(url);
	    statusCode=0;
		try{	
			statusCode = client.executeMethod(getmethod);
			if(statusCode != HttpStatus.SC_OK){
				logger.error("QACertLogic.descargaEInstalaCertEquipo(). Fallo en descarga cerrtificado:\n "+getmethod.getStatusLine());
				// This block has no finally, so each of its exits releases the GET connection
				// itself.
				getmethod.releaseConnection();
				return true;
			}
			contents=getmethod.getResponseBodyAsString();
			// The body is written to RUTA_CERT_EQUIPO, the file keytool is told to import next.
			Util.saveContentsToAFile(contents, RUTA_CERT_EQUIPO, false);
			getmethod.releaseConnection();
		}
		catch (Exception e) {
	    	logger.error("QACertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n"+Util.stack2string(e));
	    	getmethod.releaseConnection();
	    	return true;
		}
		
		/** Introducimos el nuevo certificado en la keystore */
		Map<String,String> env = System.getenv();
	    logger.debug("_____________________________________________");
		// Logs every environment variable at debug level, which shows whether ERECEITA_JRE is set
		// on this machine.
		for (String envName : env.keySet()) {
		    logger.debug(envName + " : "+ env.get(envName));
		}
	    logger.debug("_____________________________________________");
		// keytool is located under ERECEITA_JRE with a backslash separator; if the variable is not
		// set, the path starts with the text null.
		String rutakeytool=System.getenv().get("ERECEITA_JRE")+"\\bin\\keytool";
		
		// Imports the downloaded file under alias equipo into ../keystore/APIkeystore.keystore as
		// a trusted certificate.
		String alt=rutakeytool+" -import -trustcacerts -file "+ RUTA_CERT_EQUIPO+" -alias equipo -keystore ../keystore/APIkeystore.keystore -storepass CHANGE_ME -v";
		// Masks the store password before logging: the regex replaces the token after -storepass,
		// so "-storepass abc -v" is logged as "-storepass **** -v".
		logger.debug("QACertLogic.descargaEInstalaCertEquipo(). orden importacion :  "+alt.replaceAll("-storepass \\S+", "-storepass ****"));
	    try {
		    Process p = Runtime.getRuntime().exec(alt);
		    // waitFor blocks until keytool ends so exitValue can be read; a non-zero exit logs
		    // keytool's standard output and returns true.
		    p.waitFor();
		    logger.debug("QACertLogic.descargaEInstalaCertEquipo(): resultado de la importacion del certificado: "+p.exitValue());
			if(p.exitValue()!=0){
		    	logger.error("QACertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n"+Util.stringFromStream(p.getInputStream()));
		    	return true;
		    }

	    } catch (Exception e) {
	    	logger.error("QACertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n"+Util.stack2string(e));
	    	return true;
	    }
	    // Reached only after a zero keytool exit. Because the parameters and ReqID files are
	    // deleted here, a later call stops at recuperarIPCertSrv until the parameters file is
	    // written again.
	    Util.deleteFile(RUTA_CERT_EQUIPO_P12);
		Util.deleteFile(RUTA_FICHERO_REQID);
		Util.deleteFile(RUTA_CERT_EQUIPO);
		Util.deleteFile(RUTA_FICH_PARAMETROS);
		return false;
	}
	
	
	
	/**
	 * Recupera la IP del servidor de certificación del fichero de parametros.
	 * @return true si ha habido un fallo false si no lo ha habido.
	 */
	private static boolean recuperarIPCertSrv(){
	    logger.debug("QACertLogic.recuperarIPCertSrv(). INICIO");
		
		BufferedReader bf=null;
    	try{
    		bf=new BufferedReader(new FileReader(RUTA_FICH_PARAMETROS));
    	}
    	catch (FileNotFoundException e) {
    		logger.error("QACertLogic.recuperarIPCertSrv(). El fichero de parametros  conf/parametros.txt no se ha encontrado.");
			return true;
		}
    	try {
			// Only the first line is read, so the file must hold the IP alone on line one; an
			// empty file yields null, which is rejected below.
			ipCertSrv=bf.readLine();
		} catch (IOException e) {
    		logger.error("QACertLogic.recuperarIPCertSrv(). El fichero de parametros  conf/parametros.txt:\n"+Util.stack2string(e));
			return true;
		}
    	try{			    
    		// bf cannot be null here because the FileNotFoundException path already returned; a
    		// failure to close is only logged as a warning.
    		if(bf!=null){
    		bf.close();
    		}
    	}
    	catch(IOException e){
    		logger.warn("QACertLogic.recuperarIPCertSrv(). Error durante cierre canal comunicacion:\n"+Util.stack2string(e));
    	}
    	
    	// The anchored pattern also rejects surrounding spaces; ipCertSrv keeps the rejected value
    	// even though true is returned.
    	if(ipCertSrv==null || !validaIP(ipCertSrv)){
    		logger.error("QACertLogic.recuperarIPCertSrv(). La IP del CertSrv no tiene un formato válido");
			return true;
		}
    	return false;
	}
	
	private static Boolean validaIP(String sIp){
			String two_five_five = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";
		   Pattern IPPattern = Pattern.compile("^(?:"+two_five_five+"\\.){3}"+two_five_five+"$");
		   return IPPattern.matcher(sIp).matches();
	  }
	
	
	
	/**
	 * Runs only the keytool import against an already downloaded RUTA_CERT_EQUIPO and then
	 * exportacionCert.bat, reporting both on standard output. It returns nothing and deletes no
	 * files.
	 */
	public static void main2(String[] args){
	
		
		/** Introducimos el nuevo certificado en la keystore */
		String rutakeytool=System.getenv().get("ERECEITA_JRE")+"\\bin\\keytool";
		
		String alt=rutakeytool+" -import -trustcacerts -file "+ RUTA_CERT_EQUIPO+" -alias equipo -keystore ../keystore/APIkeystore.keystore -storepass CHANGE_ME -v";
		logger.debug("QACertLogic.descargaEInstalaCertEquipo(). orden importacion :  "+alt.replaceAll("-storepass \\S+", "-storepass ****"));
	    try {
		    Process p = Runtime.getRuntime().exec(alt);
		    p.waitFor();
		    System.out.println("QACertLogic.descargaEInstalaCertEquipo(): resultado de la importacion del certificado: "+p.exitValue());
			if(p.exitValue()!=0){
		    	System.out.println("QACertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n"+Util.stringFromStream(p.getInputStream()));
		    }

	    } catch (Exception e) {
	    	System.out.println("QACertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n"+Util.stack2string(e));
	    	
	    }
	    
	    try {
		    // Runs whatever the outcome of the import, since failures above are only printed.
		    Process p = Runtime.getRuntime().exec("exportacionCert.bat");
		    p.waitFor();
		    System.out.println("QACertLogic.descargaEInstalaCertEquipo(): resultado de la importacion del certificado: "+p.exitValue());
			if(p.exitValue()!=0){
		    	System.out.println("QACertLogic.descargaEInstalaCertEquipo(). Exportacion del certificado, ejecucion keytool con error:\n"+Util.stringFromStream(p.getInputStream()));
		    }

	    } catch (Exception e) {
	    	System.out.println("QACertLogic.descargaEInstalaCertEquipo(). Exportacion del certificado, Ejecucion keytool con error:\n"+Util.stack2string(e));
	    	
	    }
	}
	
	
	   /**
	    * Reads the ReqID through Util.readFileFromClasspath with the ReqID file path, then runs
	    * the full download and import; the returned failure flag is discarded.
	    */
	   public static void main(String[] args) {
		   String id=Util.readFileFromClasspath(RUTA_FICHERO_REQID);
		   QACertLogic.descargaEInstalaCertEquipo(id);
	   }
	
}
