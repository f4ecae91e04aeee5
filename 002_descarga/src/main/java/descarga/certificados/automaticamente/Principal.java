/*
 * Drives keytool and a certificate server over HTTP to obtain a certificate for a key pair it
 * creates, taking the server IP from the first line of a parameter file. Option -s generates the
 * key pair from a dname built from the remaining lines, imports each reported version of the
 * college CA certificate, posts a CSR and saves the returned request id. Option -d later polls
 * that id, downloads the issued certificate and imports it onto the key alias. Option -c rebuilds
 * the keystore with only the college certificate. procesaParametrosPrivateKey must set ipCertSrv
 * before any HTTP call, and main must set rutaKT before keytool runs.
 */
package descarga.certificados.automaticamente;

import descarga.util.Conf;
import descarga.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Principal {
	
	/**
	 * Shared by every method; main configures log4j from Conf before the first message is written,
	 * so trace output follows those properties.
	 */
	static Logger logger = Logger.getLogger(Principal.class);
	
	private static String ipCertSrv = null;
	/**
	 * Full path of the keytool binary of the running JVM, assigned in main and used as the first
	 * element of each keytool command array except the one in descargaCertCofgActualizado.
	 */
	private static String rutaKT = null;
	
	/*
	 * Comprueba que la direccion ip tiene el formato correcto,
	 * entre otras cosas evita caracteres en blanco que pudieran colarse.
	 */
	static Boolean validaIP (String sIp)
	{
	  Pattern IPPattern = null;
	  //Rango [0-255] del digito IP
	  String two_five_five = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";
	  IPPattern = Pattern.compile("^(?:"+two_five_five+"\\.){3}"+two_five_five+"$");
	  return IPPattern.matcher(sIp).matches();
	}

	/*
	 * Lee el fichero de parametros: la primera linea es la IP del CertSrv y
	 * las siguientes los campos del dname (CN, OU, O, L, S y SERIALNUMBER).
	 */
	static String procesaParametrosPrivateKey(String []args){
		String CN =null;
		String OU=null;
		String O=null;
		String L=null;
		String S=null;
		String IP = null;
		
		String hilo = null;
		// Count of lines read so far; it picks the field the current line fills, so the file's
		// line order is fixed: server IP, CN, OU, O, L, S, then the serial-number IP.
		char i = 0;
		BufferedReader bf = null;;
	
		try {
			// args[1] is the parameter file path; main has already required at least two
			// arguments.
			bf = new BufferedReader (new FileReader(args[1]));
		} catch (FileNotFoundException e) {
			logger.error("El fichero de parametros "+args[1]+" no se ha encontrado.");
			return null;
		}
		
		
		try {
			// Reads until end of file. A file with fewer than seven lines leaves the missing
			// fields null, and string concatenation later renders them as the text null. Lines
			// after the seventh advance the counter without matching any case.
			while((hilo = bf.readLine())!=null) {
				switch(i){
				case 0: //IP del CertSrv
					// The first line must be a bare IPv4 address because it is pasted directly
					// into every request URL.
					if (! validaIP(hilo)){
						logger.error("La IP del CertSrv no tiene un formato válido");
						return null;
					}
					// Stored in the shared field before the option check, so the -d and -c callers
					// rely on this side effect even though they only test the return value for
					// null.
					ipCertSrv = hilo;
					logger.debug("IpCertSrv="+ipCertSrv);
					//En las opciones -d y -c solo hace falta la IP del CertSrv
					if (args[0].trim().equalsIgnoreCase("-d")) return ipCertSrv;
					// For -d and -c only the server address matters, so the method returns it
					// after the first line and the dname fields are never read. For -s, reading
					// continues.
					if (args[0].trim().equalsIgnoreCase("-c")) return ipCertSrv;
					break;
				case 1://CN
					CN = hilo;
					logger.debug("CN="+CN);
					break;
				case 2:
					OU=hilo;
					logger.debug("OU="+OU);
					break;
				case 3:
					O=hilo;
					logger.debug("O="+O);
					break;
				case 4:
					L=hilo;
					logger.debug("L="+L);
					break;
				case 5:
					S=hilo;
					logger.debug("S="+S);
					break;
				case 6: 
					// The seventh line goes into SERIALNUMBER and must also pass the IPv4 check,
					// for example 10.0.0.5.
					if (! validaIP(hilo)){
						logger.error("La IP del campo SERIALNUMBER no tiene un formato válido");
						return null;
					}
					IP= hilo;
					logger.debug("SERIAL NUMBER="+IP);
					break;
				}			
				i++;
			}
		} catch (IOException e) {
			logger.error("Ha habido una IOException en el fichero de parametros "+args[1]);
			return null;
		} finally {
			try {
				bf.close();
			} catch (IOException ex) {
				logger.error("No se ha podido cerrar el fichero de parametros "+args[1]);
			}
		}

		logger.debug("opcion -s llamo a construye");
		// Reached only when the first argument is neither -d nor -c. The resulting string is
		// passed to keytool -genkey as a single argv element.
		return ConstruyeDname(CN, OU, O, L, S, IP);
	}	
	static String ConstruyeDname(String CN,String OU,String O,String L,String S,String SERIALNUMBER){
		
		String cadena ="";
		
		cadena += "CN="+CN+",OU="+OU+",O=Colegio Oficial de Farmaceuticos de "+O+",L="+L+",S="+S+",C=ES"+",SERIALNUMBER="+SERIALNUMBER+"";
		
		logger.debug("cadena construida -dname="+cadena);
		return cadena;
		
	}
	/*
	 * Crea el keystore con un par de claves nuevo y despues descarga e importa en el los certificados del colegio
	 */
	static Boolean SolicitaGuardaCertificadodCofg(HttpClient client,String[] args){
		
		
		// First stage of -s. It reads the parameters, deletes any old keystore, runs keytool
		// -genkey and then fetches the college certificates. Each failure returns false and skips
		// the later steps.
		String dir  = Conf.getProperty("directorio.carpetacertificados");		
		String nombre = Conf.getProperty("nombre.keystore");
		logger.debug("dir="+dir+" nombre="+nombre);
		
		String path = dir +"/"+nombre ;

		//PARAMETROS DEL FICHERO DE PARAMETROS
		String lineakeytool = procesaParametrosPrivateKey(args);
		// A null result means an unreadable or invalid parameter file; nothing on disk has been
		// changed yet at this point.
		if (lineakeytool == null){
			logger.error("Ha habido error al procesar los parametros");
			return false;
		}

		// An existing keystore is removed so -genkey starts with an empty store instead of finding
		// the alias already present.
		if(Util.existeFichero(dir, nombre)){
			logger.debug("COMO YA EXISTE EL KEYSTORE: "+path+ " PROCEDEMOS A BORRARLO");
			if (!Util.deleteFile(path)){
				logger.error("EL KEYSTORE: "+path + " YA EXISTE Y NO HEMOS PODIDO BORRARLO");
				return false;
			}	
		}
		//HACEMOS UN KEYTOOL PARA CREAR EL KEYSTORE CON EL CERTIFICADO AUTOFIRMADO
		
		String nombredelkeystore = Conf.getProperty("nombre.keystore");
		String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados") +"/"+ nombredelkeystore;
		logger.debug("RUTA KEYSTORE="+rutadelkeystore);

		logger.debug("primer paso");    

		try{
			
			// -genkey creates the keystore file and a 2048-bit RSA key pair under the equipo
			// alias, with a self-signed certificate valid for 365 days. Store and key share one
			// password, and the later -certreq and -import calls rely on that because they pass
			// only -storepass.
			String[] cmd ={rutaKT,
					"-genkey", 
					"-alias",Conf.getProperty("certificados.alias.equipo"),
					"-dname", lineakeytool,
					"-keyalg","RSA",
					"-keysize","2048", 
					"-validity","365",
					"-keystore",rutadelkeystore, 
					"-storepass",Conf.getProperty("certificados.keystore.pass"),
					"-keypass",Conf.getProperty("certificados.keystore.pass"),
					"-v"
					
			};
			logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++"); 
			// Logs the command one token per line and prints asterisks for any token that follows
			// -storepass or -keypass. For example, when cmd[i-1] is -storepass, cmd[i] is shown as
			// ********.
			for (int i=0;i<cmd.length;i++){
				//las contraseñas no se escriben en la traza
				if (i>0 && ("-storepass".equals(cmd[i-1]) || "-keypass".equals(cmd[i-1]))){
					logger.debug("********");
				}else{
					logger.debug(cmd[i]);
				}
			}
			logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
			// The argv form passes the dname, spaces included, as one argument with no shell
			// parsing.
			Process p = Runtime.getRuntime().exec(cmd);
			// waitFor blocks until keytool exits, which makes exitValue() below defined.
			p.waitFor();
			logger.debug("resultado de la ejecucion del segundo paso="+p.exitValue());
			// A non-zero exit means keytool failed; its standard output is logged for diagnosis
			// and the college certificates are not fetched.
			if (p.exitValue()!=0){
				logger.error("EJECUCION DEL KEYTOOL INCORRECTA...");
				logger.error("ENTRADA="+Util.stringFromStream(p.getInputStream()));
				return false;
			}
		}catch (Exception e){
			logger.error("Ha habido una excepcion al ejecutar keytool:\n"+e);
			return false;
		}
		
		//DESPUES DE CREAR EL KEYSTORE HAY QUE DESCARGAR LOS CERT DE COFG Y GUARDARLOS
		return descargaCertificadosColegio();
	}
	
	/*
	 * Crea la peticion (CSR) del certificado de equipo a partir del keystore y la envia al CertSrv
	 */
	
	static Boolean CrearPeticionSolicitaCertificadoEquipo(HttpClient client,String[] args){
		String JH = null;
		
		logger.debug("RUTA KEYTOOL = " +rutaKT);
	
		//RUTA KEYSTORE
		String nombredelkeystore = Conf.getProperty("nombre.keystore");
		String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados") +"/"+ nombredelkeystore;
		logger.debug("RUTA KEYSTORE="+rutadelkeystore);
		//RUTA FICHERO CSR
		String nombredelcsr = Conf.getProperty("nombre.peticion.certificado");
		String rutadelcsr = Conf.getProperty("directorio.carpetacertificados")+ "/" +nombredelcsr;
		logger.debug("RUTA CSR="+rutadelcsr);
		
		// -certreq signs a CSR with the private key under the alias that -genkey created and
		// writes it to <directorio.carpetacertificados>/<nombre.peticion.certificado>. The
		// keystore must already exist, so this runs only after SolicitaGuardaCertificadodCofg has
		// succeeded.
		String[] cmd3 = {rutaKT, 
				"-certreq", 
				"-alias",
				Conf.getProperty("certificados.alias.equipo"),
				"-sigalg","sha1withrsa",
				"-file", rutadelcsr,
				"-storepass",Conf.getProperty("certificados.keystore.pass"),
				"-storetype",Conf.getProperty("certificados.keystore.type"),
				"-keystore", rutadelkeystore,
				"-storepass",Conf.getProperty("certificados.keystore.pass"),
				"-v"
		};
		logger.debug("cuarto paso");
		try{
			Process p = Runtime.getRuntime().exec(cmd3);
			p.waitFor(); //no pasa al siguiente comando hasta que no termine de ejecutarse el comando
			logger.debug("resultado de la ejecucion del cuarto paso="+p.exitValue());
			if (p.exitValue()!=0){
				logger.error("EJECUCION DEL KEYTOOL INCORRECTA...");
				logger.error("ENTRADA="+Util.stringFromStream(p.getInputStream()));
				return false;
			}

		}catch (Exception e){
			logger.error("Ha habido una excepcion al ejecutar keytool : "+e);
			return false;

		}

		// 5. SOLICITAR CERTIFICADO EQUIPO
		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++"); 
		logger.debug("- Llamada a solicitar CertificadoEquipo");
		

		// Posts the CSR and records the request id. The certificate is not issued in this run; a
		// later -d run fetches it.
		if(!solicitaCertificadoEquipo(client)){
			return false;
		}
		logger.debug("- Ya se ha solicitado certificado equipo");
		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

		return true;
	}
	/*
	 * Comprueba si el certificado de equipo ya esta emitido, lo descarga y lo importa en el keystore existente
	 */
	static Boolean ConsultarDescargarCertificadoPendiente(HttpClient client){
		//Existe el keystore?
		
		String dir  = Conf.getProperty("directorio.carpetacertificados");		
		String nombre = Conf.getProperty("nombre.keystore");
		// Option -d works on the keystore left by an earlier -s run; without it there is no key
		// pair to attach the issued certificate to.
		if(!Util.existeFichero(dir, nombre)){
			logger.error("NO EXISTE EL KEYSTORE: "+dir+"/"+nombre);
			return false;
		}
		
		/**
		 * PASO 6.
		 * CONSULTA SOLICITUDES PENDIENTES!!
		 */
		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++"); 
		logger.debug("- Llamada a consulta solicitudes pendientes");		
		// Returns false both on errors and when the server has not issued the certificate yet. A
		// pending request therefore also ends this run as a failure, and -d must be run again
		// later.
		Boolean seguir = consultacertificadospendientes(client);

		logger.debug("- Fin llamada a consulta solicitudes pendientes");
		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

		if (!seguir){
			logger.error("ERROR AL CONSULTAR SOLICITUD PENDIENTE DE CERTIFICADO");
			return false;
		}

		/**
		 * PASO 7.
		 * IMPORTAMOS EN EL KEYSTORE EL CERTIFICADO DE EQUIPO EMITIDO
		 */

		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++"); 
		logger.debug("- Llamada a guardar certificado de equipo en el keystore");
		logger.debug("RUTA KEYTOOL="+rutaKT); 
		//RUTA DEL KEYSTORE
		String nombredelkeystore = Conf.getProperty("nombre.keystore");
		String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados") +"/"+ nombredelkeystore;
		logger.debug("RUTA KEYSTORE="+rutadelkeystore);
				
			// Importing the downloaded certificate under the same alias as the key pair replaces
			// its self-signed certificate with the issued one. The file path is the one where
			// consultacertificadospendientes saved the certificate.
			String[] cmd4 = {rutaKT, 
					"-import",
					"-trustcacerts",
					"-file",Conf.getProperty("dir.guardar.certificado.equipo"),
					"-alias",Conf.getProperty("certificados.alias.equipo"),
					"-keystore", rutadelkeystore,
					"-storepass",Conf.getProperty("certificados.keystore.pass"),  
					"-v"
			};

			logger.debug("septimo paso");
			try{
				Process p = Runtime.getRuntime().exec(cmd4);
				p.waitFor();
				logger.debug("resultado de la ejecucion del septimo paso="+p.exitValue());
				if (p.exitValue()!=0){
					logger.error("EJECUCION DEL KEYTOOL INCORRECTA...");
					logger.error("ENTRADA="+Util.stringFromStream(p.getInputStream()));
					return false;
				}
				
			}catch (Exception e){
				logger.error("Ha habido una excepcion al ejecutar keytool");
				return false;
			}
			
			logger.debug("- Guardado certificado de equipo en el keystore");
			logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

			return true;
	}
		/**
		 * Option -s: the two stages run in order and the second is skipped if the first fails, so
		 * a CSR is only made from a freshly generated key pair.
		 */
		static Boolean SolicitarCertificadosCrearKeystore(HttpClient client,String[] args){
			
			
			//1. CREAR EL KEYSTORE Y DESCARGAR LOS CERT DEL COLEGIO
			if(!SolicitaGuardaCertificadodCofg(client, args)){
				return false;
			}			
			//2. CREAR LA PETICION DE CERTIFICADO Y ENVIARLA AL CERTSRV
			if(!CrearPeticionSolicitaCertificadoEquipo(client,args)){
				return false;
			}
			return true;
		}
		
		/**
		 * Used by option -c. It posts with no form fields to the configured path on the server and
		 * writes the response body to dir.guardar.certificado.cofg. A non-200 status or an I/O
		 * error releases the connection and returns false.
		 */
		static Boolean descargaCertificadoCofg(HttpClient client){
		
		
		String dirIPcertsrv = "http://"+ipCertSrv+"/certsrv";
		String url  = dirIPcertsrv +"/"+Conf.getProperty("dirIP.certsrv.descarga.certificado.cofg");
		
		PostMethod method2 = new PostMethod(url);
		PostMethod method3 = null;
		 int statusCode = 0 ;
		 
		try{
			
			statusCode = client.executeMethod(method2);
			logger.debug("CODIGO = "+statusCode);
			if (statusCode != HttpStatus.SC_OK) { 
				logger.error("Method failed: " + method2.getStatusLine());
				method2.releaseConnection();
				return false;
			}
		} catch (HttpException e) {
			logger.error("Ha habido una HttpExcepcion al ejecutar el metodo");
			method2.releaseConnection();
			return false;
		} catch (IOException e) {
			logger.error("Ha habido una IOExcepcion al ejecutar el metodo");
			method2.releaseConnection();
			return false;
		}

		if (statusCode != -1 ) {
			String contents=null;
			try {
				contents = method2.getResponseBodyAsString();
			} catch (IOException e) {
				logger.error("Ha habido una IOExcepcion al obtener la respuesta del metodo");
				method2.releaseConnection();
				return false;
			}

			// The body is already held in a string, so the connection can be released before the
			// file is written.
			if (method2!=null){ method2.releaseConnection(); }
			logger.debug("descarga: \n"+contents);
			
			//HEMOS OBTENIDO EL CERTIFICADO Y AHORA LO GUARDAMOS EN UN PATH DEL CONFIGURADOR
			Util.saveContentsToAFileDeletingOrAppendingFile(contents,Conf.getProperty("dir.guardar.certificado.cofg"), false);
			return true;
		}

		return false;
	}
	/*
	 * Consulta si el certificado de equipo ya esta emitido y, si lo esta,
	 * lo descarga y lo guarda en el fichero configurado
	 */
	static Boolean consultacertificadospendientes(HttpClient client){

		//obtengo el identificador de la peticion que se guardo en el metodo solicitaCertificadoEquipo
		String dir  = Conf.getProperty("directorio.carpetacertificados");		
		String nombre = Conf.getProperty("nombre.ficheroReqID");
		// The request-id file written by solicitaCertificadoEquipo must exist; without an id there
		// is nothing to poll.
		if(!Util.existeFichero(dir,nombre)){
			logger.error("NO EXISTE EL FICHERO CON EL IDENTIFICADOR DE LA PETICION(IDReq) : " + dir+"/"+nombre);
			return false;
		}
		// Reads the id from dir.guardar.ReqID, the same path solicitaCertificadoEquipo writes to.
		String ReqID = Util.readFromFile(Conf.getProperty("dir.guardar.ReqID"));

		String dirIPcertsrv = "http://"+ipCertSrv+"/certsrv";
		String url  = dirIPcertsrv +"/"+Conf.getProperty("otra.dirIP.certsrv.descarga.certificado.equipo");
		Boolean seguir = false;//Hay que esperar primero a que se emita el certificado para irlo a descargar
		
		PostMethod method3 = new PostMethod(url);
		method3.addRequestHeader("Accept-encoding","gzip, deflate");
		method3.addRequestHeader("Connection","Keep-Alive");
		
		Header[] cabeceras2=null;
		cabeceras2 = method3.getRequestHeaders();
		for(int i = 0 ;i<cabeceras2.length;i++){
			logger.debug("REQUEST cabeceras["+i+"]="+cabeceras2[i].toExternalForm());

		}

		// Form fields for the pending-request check: Mode chkpnd together with the saved id, for
		// example ReqID=42. They are sent url-encoded as the POST body.
		NameValuePair nvp1 = new NameValuePair("Mode","chkpnd");//pendientes
		NameValuePair nvp2 = new NameValuePair("ReqID",ReqID);
		NameValuePair nvp3 = new NameValuePair("TargetStoreFlags","0");
		NameValuePair nvp4 = new NameValuePair("SaveCert", "yes");
		
		method3.setRequestBody(new NameValuePair[] { nvp1, nvp2, nvp3,nvp4 });
		// validate() only selects the log line; the request is sent either way.
		if (method3.validate()){
			logger.debug("SI ESTA PREPARADO PARA EJECUTARSE!!");
		}else{
			logger.debug("NO ESTA PREPARADO PARA EJECUTARSE!");
		}

		int statusCode = 0 ;
		try{
			statusCode = client.executeMethod(method3);
			logger.debug("....statusCODE="+statusCode);

			if (statusCode != HttpStatus.SC_OK) { 
				logger.error("Method failed: " + method3.getStatusLine());
				return false;
			}
			logger.debug("Status Text>>>"+HttpStatus.getStatusText(statusCode));
					
			logger.debug("statusLine>>>"+method3.getStatusLine());
			//Obtenemos informacion de las cookies
			HttpState state=client.getState();
			// Cookies are logged for tracing only. The client's state keeps them, and later
			// requests through the same client send them back.
			for (Cookie c : state.getCookies()){
				logger.debug("Cookie: "+c.getName()+", Value: "+ 
						c.getValue()+", IsPersistent?: "+c.isPersistent()+", Expiry Date: "+c.getExpiryDate()+
						", Comment: "+c.getComment()); 
			}


		} catch (HttpException e) {
			logger.error("Ha habido una HttpExcepcion al ejecutar el metodo");
			return false;
		} catch (IOException e) {
			logger.error("Ha habido una IOExcepcion al ejecutar el metodo");
			return false;
		}
		if (statusCode != -1 ) {

			if (! method3.isRequestSent()){
				logger.debug("NO se ha enviado la peticion!!");
				return false;
			}else{
				logger.debug("SI se ha enviado la peticion!!");
			}
			cabeceras2=null;
			cabeceras2 = method3.getResponseHeaders();

			for(int i = 0 ;i<cabeceras2.length;i++){
				logger.debug("RESPONSE cabeceras["+i+"]="+cabeceras2[i].toExternalForm());


			}
			String contents=null;
			try {
				
				contents = method3.getResponseBodyAsString();
				// Issuance is detected only by this HTML-entity-encoded sentence in the returned
				// page. Any other wording is treated as still pending.
				if (contents.contains("Se emiti&oacute; el certificado que ha solicitado.")){
					seguir = true;
				}
				logger.debug("++++++++++++++++++++++++++++++++++++++++++++++");
				logger.debug("HTML DE LA PAGINA DE CERTIFICADOS EMITIDO");
				logger.debug("++++++++++++++++++++++++++++++++++++++++++++++\n"+contents);
				logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++"); 
			} catch (IOException e) {
				logger.error("Ha habido una IOExcepcion al obtener la respuesta del metodo");
				return false;
			}
			method3.releaseConnection(); 		
			
		}
		
		// A pending request is reported as false, the same as an error, so the caller stops before
		// the keytool import.
		if (!seguir){
			logger.debug("NO SE HA EMITIDO TODAVIA EL CERTIFICADO. TIENE QUE ESPERAR");
			return false;
		}
		
	
		//DESCARGAMOS EL CERTIFICADO YA EMITIDO
		url = dirIPcertsrv +"/"+Conf.getProperty("dirIP.certsrv.descarga.certificado.equipo.primeraparte")+
				ReqID +Conf.getProperty("dirIP.certsrv.descarga.certificado.equipo.segundaparte");
		
		
		// The download URL is the configured first part, then the request id, then the configured
		// second part, so id 42 sits between the two settings. A GET fetches the issued
		// certificate.
		GetMethod method5 = new GetMethod(url);
		statusCode = 0;
		try{
			statusCode = client.executeMethod(method5);
			logger.debug("....statusCODE="+statusCode);
			if (statusCode != HttpStatus.SC_OK) { 
				logger.error("Method failed: " + method5.getStatusLine());
				method5.releaseConnection();
				return false;
			}

			logger.debug("Status Text>>>"+HttpStatus.getStatusText(statusCode));
					
			logger.debug("statusLine>>>"+method5.getStatusLine());
			//Obtenemos informacion de las cookies
			HttpState state=client.getState();
			for (Cookie c : state.getCookies()){
				logger.debug("Cookie: "+c.getName()+", Value: "+ 
						c.getValue()+", IsPersistent?: "+c.isPersistent()+", Expiry Date: "+c.getExpiryDate()+
						", Comment: "+c.getComment()); 
			}

			if (statusCode != -1 ) {
				if (! method5.isRequestSent() ){
					logger.debug("NO se ha enviado la peticion!!");
					return false;
				}else{
					logger.debug("SI se ha enviado la peticion!!");
				}
				cabeceras2 = method5.getResponseHeaders();

				for(int i = 0 ;i<cabeceras2.length;i++){
					logger.debug("RESPONSE cabeceras["+i+"]="+cabeceras2[i].toExternalForm());


				}
				// The body is written unchanged to dir.guardar.certificado.equipo, the file that
				// ConsultarDescargarCertificadoPendiente then imports.
				String contents = null;
				contents = method5.getResponseBodyAsString();
		
				//GUARDAMOS EL CERTIFICADO DE EQUIPO EMITIDO
				Util.saveContentsToAFileDeletingOrAppendingFile(contents,Conf.getProperty("dir.guardar.certificado.equipo"), false);
				
				logger.debug("++++++++++++++++++++++++++++++++++++++++++++++");
				logger.debug("CERTIFICADO EMITIDO");
				logger.debug("++++++++++++++++++++++++++++++++++++++++++++++\n"+contents);
				logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++"); 
				
			}
			method5.releaseConnection(); 		
			
			// Returns true once the certificate file has been written; whether its content is a
			// valid certificate is only checked by the later keytool import.
			return true;
		}catch(IOException e){
			logger.error("Ha habido una IOExcepcion al ejecutar el metodo");
			return false;
		}
	}
	//5. SOLICITAR CERTIFICADO EQUIPO (ENVIANDO EL CONTENIDO DEL FICHERO CSR AL SERVER EN UN POST)
	static Boolean solicitaCertificadoEquipo(HttpClient client){
		//PETICION de solicitud del certificado
	
		String dirIPcertsrv = "http://"+ipCertSrv+"/certsrv";
		// Same server path as the pending check in consultacertificadospendientes; the Mode field
		// separates a new request (newreq) from a status query (chkpnd).
		String url  = dirIPcertsrv+"/"+Conf.getProperty("otra.dirIP.certsrv.descarga.certificado.equipo");
		
		PostMethod method2 = new PostMethod(url);
		String dir = Conf.getProperty("directorio.carpetacertificados");
		String nombre = Conf.getProperty("nombre.peticion.certificado");
		// The CSR file must have been produced by keytool -certreq in
		// CrearPeticionSolicitaCertificadoEquipo.
		if(!Util.existeFichero( dir, nombre)){
			logger.error("NO EXISTE EL FICHERO DE PETICION DE CERTIFICADO: "+dir+"/"+nombre);
			return false;
		}
		
		String fileName = Conf.getProperty("dir.certreq.csr");
		// The whole CSR file content is sent as the CertRequest form field.
		String ficheroCsr = Util.readFromFile(fileName);
		NameValuePair nvp1 = new NameValuePair("CertRequest",ficheroCsr);
		NameValuePair nvp2 = new NameValuePair("Mode", "newreq");
		method2.setRequestBody(new NameValuePair[] { nvp1, nvp2 });
		if (method2.validate()){
			logger.debug("SI ESTA PREPARADO PARA EJECUTARSE!!");
		}else{
			logger.debug("NO ESTA PREPARADO PARA EJECUTARSE!");
		}
		Header[] cabeceras2=null;
		cabeceras2 = method2.getRequestHeaders();
		for(int i = 0 ;i<cabeceras2.length;i++){
			logger.debug("REQUEST cabeceras["+i+"]="+cabeceras2[i].toExternalForm());

		}

		int statusCode = 0 ;
		try{

			statusCode = client.executeMethod(method2);
			logger.debug("......statusCODE="+statusCode);

			if (statusCode != HttpStatus.SC_OK) { 
				logger.error("Method failed: " + method2.getStatusLine());
				return false;
			}
			logger.debug("Status Text>>>"+HttpStatus.getStatusText(statusCode));
					
			logger.debug("statusLine>>>"+method2.getStatusLine());
			//Obtenemos informacion de las cookies
			HttpState state=client.getState();
			for (Cookie c : state.getCookies()){
				logger.debug("Cookie: "+c.getName()+", Value: "+ 
						c.getValue()+", IsPersistent?: "+c.isPersistent()+", Expiry Date: "+c.getExpiryDate()+
						", Comment: "+c.getComment()); 
			}

		} catch (HttpException e) {
			logger.error("Ha habido una HttpExcepcion al ejecutar el metodo");
			return false;
		} catch (IOException e) {
			logger.error("Ha habido una IOExcepcion al ejecutar el metodo");
			return false;
		}

		if (statusCode != -1 ) {

			String contents = null;
			
			try {
				if (! method2.isRequestSent() ){
					logger.debug("NO se ha enviado la peticion!!");
					return false;
				}else{
					logger.debug("SI se ha enviado la peticion!!");
				}
				cabeceras2=null;
				cabeceras2 = method2.getResponseHeaders();

				for(int i = 0 ;i<cabeceras2.length;i++){
					logger.debug("RESPONSE cabeceras["+i+"]="+cabeceras2[i].toExternalForm());
				}
				cabeceras2=null;

				contents = method2.getResponseBodyAsString();
				logger.debug("++++++++++++++++++++++++++++++++++++++++++++++");
				logger.debug("HTML DE LA PAGINA2 DE SOLICITUD DE CERTIFICADO");
				logger.debug("++++++++++++++++++++++++++++++++++++++++++++++\n"+contents);
				// An error page is recognised by this phrase; otherwise the request id is parsed
				// out of the returned HTML.
				if(contents.contains("Error en su solicitud")){
					logger.error("HA HABIDO ERROR EN LA SOLICITUD DEL CERTIFICADO EQUIPO!!");
					return false;
				}else{
					String cadena="El Id de su solicitud es ";
					if (contents.indexOf(cadena) < 0){
						logger.error("NO SE HA ENCONTRADO EL ID DE LA SOLICITUD EN LA RESPUESTA");
						method2.releaseConnection();
						return false;
					}
					// Cuts the page so it starts at the marker phrase. The id runs from just after
					// the phrase to the first period. For example, "...El Id de su solicitud es
					// 42. ..." yields 42.
					contents = contents.substring(contents.indexOf(cadena));
					//El identificador va desde el final de la cadena hasta el primer punto
					String ReqId = contents.substring(cadena.length(),contents.indexOf("."));
					logger.debug("num solicitud="+ReqId);
					//guardo este numero de peticion para poder consultar luego si el certificado ya se ha emitido
					logger.debug("guardando "+ReqId+" en "+Conf.getProperty("dir.guardar.ReqID"));
					// Saved so that a later -d run can poll this id in
					// consultacertificadospendientes.
					Util.saveContentsToAFileDeletingOrAppendingFile(ReqId,Conf.getProperty("dir.guardar.ReqID"), false);
				}

			} catch (IOException e) {
				logger.error("Ha habido una IOExcepcion al ejecutar el metodo");
				return false;
			}

			method2.releaseConnection(); 
			return true;
		}
		return false;
	}
    public static void main (String [] args){
		// Uses the keytool binary of the JVM that runs this program.
		rutaKT = new String(System.getProperty("java.home") + "/bin/keytool");
		// Logging is configured before the first message, so earlier debug calls are not lost to
		// an unconfigured logger.
		PropertyConfigurator.configure(Conf.getLog4jProperties());
		logger.debug("Sistema de trazas activado");

		logger.debug("rutaKTool "+rutaKT);

		// This client is passed to the -s and -d steps, so cookie state carries across their
		// requests. descargaCertificadosColegio and descargaCertCofgActualizado create their own
		// clients.
		HttpClient client = new HttpClient();

		String menu1 = "Para 'Solicitar Certificados' escriba la opcion: -s ";
		String menu2 = "Para 'Descargar Certificados' escriba la opcion: -d "; 
		String menu3 = "Para 'Descargar Certificado Cofg' escriba la opcion: -c ";
		String parametros = " nombre del fichero de parametros";
		
		menu1+=parametros;
		menu2+=parametros;
		menu3+=parametros;
		
		String menu = menu1+"\n"+menu2+"\n"+menu3;
		for(int i=0;i < args.length ; i++)
		{
			logger.debug("PARAMETRO "+i+" ["+args[i]+"]");
		}
		
		//Compruebo que el numero de parametros es el correcto
		if ((args.length != 2) && (args.length != 3) ){
			if (Util.existeFichero(".", "error.txt")){			
				Util.deleteFile("./error.txt");
			}
			
			logger.debug("Introduzca opcion correcta:\n"+menu);
			return;
		}
		
		// error.txt in the working directory marks the outcome: a failed option writes it, and a
		// successful -s or -c deletes it.
		String Opcion = args[0];
		Boolean resultado = false;
		String error = "EJECUCION INCORRECTA de LA OPCION ";
		//Opcion -s: solicitud de certificados
		if (Opcion.trim().equalsIgnoreCase("-s")) {
			resultado =SolicitarCertificadosCrearKeystore(client,args);
			if (resultado) {
				if (Util.existeFichero(".", "error.txt")){			
					Util.deleteFile("./error.txt");
				}
				logger.debug("EJECUCION CORRECTA de LA OPCION -s ...");
				return;
			}
			else{
				String msg = error +"-s ...";
				Util.saveContentsToAFileDeletingOrAppendingFile(msg,"error.txt", false);
				logger.debug(msg);
				return;
			}
		}
		
		if (Opcion.trim().equalsIgnoreCase("-d")) {
			
			// For -d and -c the parameter file is read only to set ipCertSrv; the return value is
			// either the IP or null.
			if (procesaParametrosPrivateKey(args)==null) {
				String msg = error +"-d ...";
				Util.saveContentsToAFileDeletingOrAppendingFile(msg,"error.txt", false);
				logger.debug(msg);
				return;
			}
			
			resultado = ConsultarDescargarCertificadoPendiente(client);
			if (resultado)
			{
				logger.debug("EJECUCION CORRECTA de LA OPCION -d ...");
				return;
				
			}else{
				String msg = error +"-d ...";
				Util.saveContentsToAFileDeletingOrAppendingFile(msg,"error.txt", false);
				logger.debug(msg);
				return;
			}
		}
		
		if (Opcion.trim().equalsIgnoreCase("-c")) {
			if (procesaParametrosPrivateKey(args)==null) {
				String msg = error +"-c ...";
				Util.saveContentsToAFileDeletingOrAppendingFile(msg,"error.txt", false);
				logger.debug(msg);
				return;
			}
			
			resultado = solicitaydescargaCertificadoCofg(client);
			if (resultado)
			{
				if (Util.existeFichero(".", "error.txt")){			
					Util.deleteFile("./error.txt");
				}
				logger.debug("EJECUCION CORRECTA de LA OPCION -c ...");
				return;
			}else {
				String msg = error +"-c ...";
				Util.saveContentsToAFileDeletingOrAppendingFile(msg,"error.txt", false);
				logger.debug(msg);
			return;
			}
		}
}
/**
 * Option -c. It deletes any existing keystore, downloads the college certificate, checks that the
 * file is present and imports it under the cofg alias; keytool creates a new keystore file on this
 * import. Because of the delete, the key pair and equipo certificate from -s do not survive a -c
 * run.
 */
static boolean solicitaydescargaCertificadoCofg(HttpClient client){

	
	//ANTES DE SOLICITAR Y DESCARGAR SI EXISTE EL KEYSTORE LO BORRAMOS
	String nombredelkeystore  = Conf.getProperty("nombre.keystore");		
	String dir  = Conf.getProperty("directorio.carpetacertificados");		
	String rutadelkeystore = dir +"/"+nombredelkeystore;

	if(Util.existeFichero(dir, nombredelkeystore)){
		logger.debug("COMO YA EXISTE EL KEYSTORE: "+rutadelkeystore+ " PROCEDEMOS A BORRARLO");
		if (!Util.deleteFile(rutadelkeystore)){
			logger.error("EL KEYSTORE: "+rutadelkeystore + " YA EXISTE Y NO HEMOS PODIDO BORRARLO");
			return false;
		}	
	}
	
	if (!descargaCertificadoCofg(client)){
		logger.error("HA HABIDO ERROR AL DESCARGAR EL CERTIFICADO DE COFG");
		return false;
	}
	
	String nombre = Conf.getProperty("nombre.certificado.cofg");
	logger.debug("dir="+dir+" nombre="+nombre);
	// The download writes to dir.guardar.certificado.cofg while the import reads the directory
	// plus nombre.certificado.cofg, so both settings must name the same file.
	if(!Util.existeFichero( dir,nombre)){
		logger.error("NO EXISTE EL CERTIFICADO: "+dir+"/"+nombre);
		return false;
	}

	
	String rutadelcertcofg= Conf.getProperty("directorio.carpetacertificados") +"/"+ nombre;
	logger.debug("RUTA CERT COFG="+rutadelcertcofg);
	logger.debug("RUTA KEYTOOL="+rutaKT);
	logger.debug("paso IMPORTAR CERT COFG EN EL KEYSTORE"); 
		//Ahora importamos el certificado del cofg en el keystore
			String[] cmd2 = {rutaKT, 
					"-import", 
					"-trustcacerts",
					"-file",rutadelcertcofg,
					"-alias",Conf.getProperty("certificados.alias.cofg"),
					"-keystore", rutadelkeystore,
					"-storepass",Conf.getProperty("certificados.keystore.pass"),
					"-noprompt"
			};
			// -noprompt stops keytool from asking whether to trust the certificate, which would
			// otherwise wait for console input while waitFor blocks.
			try{
				Process p = Runtime.getRuntime().exec(cmd2);
				p.waitFor();
				logger.debug("resultado de la ejecucion del paso="+p.exitValue());
				if (p.exitValue()==0){
					return true;
				}else{
					logger.error("EJECUCION DEL KEYTOOL INCORRECTA...");
					logger.error("ENTRADA="+Util.stringFromStream(p.getInputStream()));
					return false;
				}
			}catch (Exception e){
				logger.error("Ha habido una excepcion al ejecutar keytool");
				return false;
			}
}
/*
 * Consulta al CertSrv cuantas versiones hay del certificado del colegio y descarga e importa cada una
 */
public static boolean descargaCertificadosColegio() {
	
	// The server answers this page with a plain integer: the number of CA certificate versions to
	// download.
	String url = "http://" + ipCertSrv + "/certsrv/renovacionCertificadoServ.asp";

	HttpClient client = new HttpClient();
	
	PostMethod method2 = new PostMethod(url);
	int statusCode = 0 ;
	try{
		statusCode = client.executeMethod(method2);
		logger.debug("CertLogic.descargaCertCofgActualizadoPrev(). " +
				"DescargaCertCofgActualizado statusCODE = "+statusCode);
		if (statusCode != HttpStatus.SC_OK) { 
			logger.error("CertLogic.descargaCertCofgActualizadoPrev(). " +
					"DescargaCertCofgActualizado Error: "+ method2.getStatusLine());
			return false;
		}
	}
	catch (Exception e){
		logger.error(e);
		return false;
	}
	if (statusCode != -1 ) {
		String contents = null;

		try {
			contents = method2.getResponseBodyAsString();

		} catch (IOException e) {
			logger.error("CertLogic.descargaCertCofgActualizado(). " +
					"descargaCertCofgActualizado" +
					" IOEx in getResponseBodyAsString()");
			return false;
		}

		if (method2!=null){ method2.releaseConnection(); }
		logger.debug(contents);
		try{
			// Example: a body of 3 (whitespace trimmed) fetches versions 0, 1 and 2 into cofg0.cer
			// to cofg2.cer under aliases cofg0 to cofg2. A body of 0 imports nothing and returns
			// true. Non-numeric text raises NumberFormatException and returns false.
			int versiones = Integer.valueOf(contents.trim()).intValue();
			for (int i=0; i<versiones; i++ ){
				logger.debug("Invocando descarga cogag version "+i);   
				// An exception thrown for any version stops the loop and the method returns false.
				// A keytool import with a non-zero exit is only logged, and the loop continues.
				descargaCertCofgActualizado(String.valueOf(i));
			}
		}
		catch (NumberFormatException e){
			logger.error("descargaCertCofgActualizadoprev. error formato");
			return false;
		}
		catch (Exception e){
			logger.error("descargaCertCofgActualizadoprev. Error "+e);
			return false;
		}
	}
	// Returns true once every version has been processed; per-version keytool failures do not
	// change the result.
	return true;
}
/**
 * Downloads one CA certificate version in base64 and imports it under the alias cofg<version>.
 * HTTP, read and file-write failures are logged and rethrown to descargaCertificadosColegio.
 */
public static void descargaCertCofgActualizado(String version) throws Exception{
	String nombredelkeystore = Conf.getProperty("nombre.keystore");
	String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados") +"/" + nombredelkeystore;
	String pwdkeystore = Conf.getProperty("certificados.keystore.pass");
	String TypeDelKeystore =Conf.getProperty("certificados.keystore.type");

	String directorioTrabajo =Conf.getProperty("directorio.carpetacertificados");


	String url = "http://" + ipCertSrv + "/certsrv/certnew.cer?ReqID=CACert&Renewal="+version+"&Enc=b64";

	logger.debug("CertLogic.descargaCertCofgActualizado(). " +
			"URL de descarga cert cofg "+url);


	HttpClient client = new HttpClient();
	PostMethod method2 = new PostMethod(url);
	int statusCode = 0 ;
	try{
		statusCode = client.executeMethod(method2);
		logger.debug("CertLogic.descargaCertCofgActualizado().descargaCertCofgActualizado" +
				" statusCODE = "+statusCode);
		if (statusCode != HttpStatus.SC_OK) { 
			logger.error("CertLogic.descargaCertCofgActualizado().descargaCertCofgActualizado" +
					" Error: "+ method2.getStatusLine());
			throw new Exception("CertLogic.descargaCertCofgActualizado()." +
					"descargaCertCofgActualizado Error: "
					+ method2.getStatusLine());
		}
	}
	catch (Exception e){
		logger.error(e);
		throw e;
	}

	if (statusCode != -1 ) {
		String contents = null;
		try {
			contents = method2.getResponseBodyAsString();

		} catch (IOException e) {
			logger.error("CertLogic.descargaCertCofgActualizado()." +
					" descargaCertCofgActualizado" +
					" IOEx in getResponseBodyAsString()");
			throw e;
		}
		if (method2!=null){ method2.releaseConnection(); }

		logger.debug(contents);

		//Guardamos el fichero cert cofg descargado en la ruta 
		try{
			
			// Each version gets its own file, for example cofg2.cer in the certificates directory,
			// which the import below reads back.
			Util.saveContentsToAFileDeletingOrAppendingFile(contents,directorioTrabajo+"/cofg"+version+".cer", false);
		}
		catch (Exception e){
			logger.error("CertLogic.descargaCertCofgActualizado()." +
					" Error guardando cert cofg file:"
					+ " ../conf/cofg"+version+".cer. : " +  e);
			throw e;
		}


		//importamos en el keystore el certificado descargado con el alias cofg<version>
		String rutakeytool = new String(System.getProperty("java.home") + "/bin/keytool");
		

		// Builds the keytool path from java.home itself instead of using rutaKT. Distinct aliases
		// let every version sit side by side in the keystore.
		String[] cmd = {rutakeytool,
				"-import",
				"-trustcacerts",
				"-file",directorioTrabajo+"/cofg"+version+".cer",
				"-alias","cofg"+version,
				"-keystore",rutadelkeystore,
				"-storepass",pwdkeystore,
				"-noprompt"
			};

			try{
				Process p = Runtime.getRuntime().exec(cmd);
				p.waitFor();

				logger.info("descargaCertCofgActualizado(): resultado de la importacion del certificado " +
						"cofg"+version+": "+p.exitValue());

				// A non-zero exit is logged at info level and not thrown, so one rejected import
				// does not stop the remaining versions.
				if (p.exitValue()!=0){
					logger.info("descargaCertCofgActualizado()." +
							" Ejecucion keytool con error: cofg"+version+"\n"+Util.stringFromStream(p.getInputStream()));
				}


			}catch (Exception e){
				logger.error("descargaCertCofgActualizado()." +
						" Ejecucion keytool con error: cofg"+version+"\n"+ 
						e);
				throw e;
			}


		}
	}
}
