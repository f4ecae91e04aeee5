/*
 * Automates obtaining a pharmacy's certificates from a certificate server by running the JDK
 * keytool as a child process and talking to the server over HTTP with commons-httpclient. main
 * picks one of three flows from the first argument. The -s flow builds a subject name from a
 * parameter file and a remote lookup, creates a fresh keystore with a new key pair, imports the
 * college CA certificates and submits a signing request whose id it saves to a file. The -d flow
 * uses that saved id to fetch the issued certificate and import it over the key entry. The -c flow
 * rebuilds the keystore holding only the college certificate. The flows share the keytool path set
 * in main, the server IP resolved at class load, and file paths read from Conf.
 */
package descarga.certificados.automaticamente;

import descarga.util.Conf;
import descarga.util.IpEreceitaDescarga;
import descarga.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
	 * Built lazily by setAcceptAllVerifier on its first call and then reused for every later HTTPS
	 * connection made by requestFarmInfo.
	 */
	private static SSLSocketFactory sslSocketFactory = null;
	static Logger logger;
	/**
	 * Alternative phrases that introduce the request id in the server's reply page;
	 * solicitaCertificadoEquipo uses the first phrase that appears, so one entry covers each
	 * spelling the server may use.
	 */
	private static ArrayList<String> textosId;
	private static String IP_CERT_SERV; 
	
	//ruta keytool
	private static String rutaKT;
	
    static {
    	// Runs before main, so these messages are logged before main applies the log4j
    	// configuration file.
    	textosId = new ArrayList<String>();
    	textosId.add("El Id de su solicitud es ");
    	textosId.add("El id. de su solicitud es ");
    	IP_CERT_SERV = IpEreceitaDescarga.guessIpCertServ();
		logger = Logger.getLogger(Principal.class);
    	logger.info("VERSION 2025-03-26 (1.8.4.3+) 1 (descarga principal.java)");
		logger.info("DESCARGA-PRINCIPAL: Se usara la IP Servidor Certificados: " + IP_CERT_SERV);
		// Stays null until main builds it, so the keytool-based methods must only run after main
		// has set it.
		rutaKT = null;
    }
    
    /**
     * Valida si una cadena contiene un formato valido de IP o no
     * @param sIp
     * @return Boolean. True si valido, False si no
     */
    static boolean validaIP(String sIp) {
    	// Matches one decimal octet from 0 to 255 with no leading zeros: 7, 42, 199, 249 and 255
    	// match, while 256 fails the 25[0-5] branch and 07 fails because only a single digit may
    	// begin with 0.
    	String two_five_five = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";
    	Pattern IPPattern = Pattern.compile("^(?:" + two_five_five + "\\.){3}" + two_five_five + "$");
    	return IPPattern.matcher(sIp).matches();
    }


    /**
     * Lee el fichero de parametros (IP y, opcionalmente, codigo de la farmacia),
     * recupera los datos de la farmacia del servidor y construye el dname
     * 
     * @param args
     *            parametro de configuracion(nombre fichero con los parametros)
     * @return dname construido o null si hay error
     */
    static String procesaParametrosPrivateKey(String []args) {
		String ipFarm = null;
		String codigoFarm = null;
		
		// Reads args[1] without checking the length; main only calls this with two or three
		// arguments, so the index exists.
		logger.info("Fichero de parametros: " + args[1]);
    	BufferedReader bf = null;
    	try {
    		bf = new BufferedReader(new FileReader(args[1]));
    	} catch (FileNotFoundException e) {
    		logger.error("El fichero de parametros " + args[1] + " no se ha encontrado.");
    		return null;
    	}
	    	
    	try {
    		ArrayList<String> arrS = new ArrayList<String>();
    		String line = bf.readLine();
    		while (line != null) {
    			arrS.add(line);
    			line = bf.readLine();
    		}
    		// An empty file gives no IP to validate or send, so the method stops here before any
    		// network call.
    		if(arrS.isEmpty()) {
    			logger.error("no se ha encontrado informacion de la IP de la farmacia en el fichero");
    			return null;
    		}
    		logger.info("Lineas leidas del fichero de parametros : " + arrS);
    		// 1 solo o 2 lineas (ip y farmacia)
    		if(arrS.size()==1) {
    			ipFarm = arrS.get(0);
    		} else {
    			ipFarm = arrS.get(0);
    			codigoFarm = arrS.get(1);
    		}
    		// Comprobamos que el formato de la IP es correcto
    		if(!validaIP(ipFarm)) {
				logger.error("El formato de la IP de la farmacia no es valido " + ipFarm);
    			return null;
    		}
    		
		} catch (IOException e) {
			logger.error("Ha habido una IOException en el fichero de parametros " + args[1]);
			return null;
		} finally {
			try {
				bf.close();
			} catch (IOException e) {
				logger.error("No se ha podido cerrar el fichero de parametros " + args[1]);
			}
		} 
		
		logger.info("Procedemos a recuperar los datos de la farmacia del Servicio");
		
		// Realizamos la peticion para recuperar el codigo de la farmacia
		logger.info("Realizamos la peticion al servidor para recuperar el codigo nacional y el resto de datos de la farmacia");
		String datosFarmacia = null;
		// Any failure of the HTTPS lookup, including connection or certificate errors, ends the
		// method with null, so callers see the same result as for a bad file.
		try {
			datosFarmacia = requestFarmInfo(ipFarm, codigoFarm);
		} catch (Exception e) {
    		logger.error("Ha ocurrido un error recuperando los datos de la farmacia del NCD: " + e);
    		e.printStackTrace();
			return null;
		}
		logger.info("Datos de la farmacia devueltos por el servidor: " + datosFarmacia);

		// Parses a reply such as "Municipio:Vigo;Provincia:Pontevedra;Codigo:123;CNF:456" into
		// four map entries; a null reply leaves the map empty and fails the check below.
		HashMap<String, String> datos = new HashMap<String, String>();
		if(datosFarmacia!=null) {
			String re [] = datosFarmacia.split(";");
			for(String str : re) {
				String [] rei = str.split(":");
				// A pair that does not split into exactly two parts is dropped, for example
				// "Hora:10:30" (three parts) or "Codigo" with no colon.
				if(rei.length==2)
					datos.put(rei[0], rei[1]);
			}
		}

		// Municipality and province must always come back; the code must come from either the file
		// or the server, so a code in the file makes a missing server code acceptable.
		if( datos.get("Municipio")==null || datos.get("Provincia")==null || (codigoFarm==null && datos.get("Codigo")==null) ) {
    		logger.error("ERROR. Datos de la farmacia devueltos por el servidor insuficientes");
    		return null;
		} else {
    		// A code read from the file takes precedence over the server's Codigo value; CNF may
    		// be null, which construyeDname handles by leaving out DC.
    		String dname = construyeDname(codigoFarm!=null?codigoFarm:datos.get("Codigo"), datos.get("Municipio"), datos.get("Provincia"), ipFarm, datos.get("CNF"));
    		logger.info("DN construido = " + dname);
    		return dname;
		}
    }
    
    static String construyeDname(String codigoProvincialFarmacia, String municipio, String provincia, String IPFarmacia, String codigoNacionalFarmacia) {
    	String cadena = "";
    	cadena += "CN=" + codigoProvincialFarmacia + ",OU=Farmacia,O=Colegio Oficial de Farmaceuticos de " + escapaDn(provincia) +
    			",L=" + escapaDn(municipio) + ",S=" + escapaDn(provincia) + ",C=ES," + "SERIALNUMBER=" + IPFarmacia;
    	// DC is added only for a non-null, non-empty national code; otherwise the name ends at
    	// SERIALNUMBER.
    	if(codigoNacionalFarmacia!=null && codigoNacionalFarmacia.length()>0)
    		cadena += ",DC=" + codigoNacionalFarmacia;
    	logger.info("cadena construida dname {" + cadena + "}");
    	return cadena;
    }

    /**
     * Backslashes are doubled before commas are escaped; in the reverse order the backslash added
     * before each comma would be doubled too. Example: "a,b\c" becomes "a\,b\\c". Null passes
     * through as null.
     */
    private static String escapaDn(String valor) {
    	if (valor == null) {
    		return null;
    	}
    	return valor.replace("\\", "\\\\").replace(",", "\\,");
    }
    
    /**
     * Starts the -s flow: builds the subject name, replaces any keystore with a fresh one holding
     * a new key pair under the device alias, then imports the college CA certificates. Returns
     * false at the first failing step.
     */
    static Boolean SolicitaGuardaCertificadodCofg(HttpClient client, String [] args) {
    	// borramos el keystore si existe
		String dir = Conf.getProperty("directorio.carpetacertificados");
		String nombre = Conf.getProperty("nombre.keystore");
		logger.debug("dir="+dir+" nombre="+nombre);
		String path = dir+"/"+nombre;

		//PARAMETROS DE LLAVE PRIVADA
    	String lineakeytool = procesaParametrosPrivateKey(args);
    	if(lineakeytool==null) {
    		logger.error("Ha habido error al procesar los parametros");
    		return false;
    	}

		// The keystore is deleted first so that -genkey below writes a new store instead of adding
		// to an old one; if deletion fails the flow stops.
		if (Util.existeFichero(dir, nombre)) {
			logger.debug("COMO YA EXISTE EL KEYSTORE: " +path+ " PROCEDEMOS A BORRARLO");
			if (!Util.deleteFile(path)) {
				logger.error("EL KEYSTORE: " +path+ " YA EXISTE Y NO HEMOS PODIDO BORRARLO");
				return false;
			} 
		}
		
		//PRIMER PASO
		//INSERTAR EN EL KEYSTORE LA PRIVATE KEY Y CERTIFICADO DEL EQUIPO
		// RUTA KEYSTORE
		String nombredelkeystore = Conf.getProperty("nombre.keystore");
		String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados")+"/"+nombredelkeystore;
		logger.debug("RUTA KEYSTORE="+rutadelkeystore);
		
		 logger.debug("primer paso");
		 
		try {
			// Creates the keystore with a 2048-bit RSA key pair valid for 365 days under the
			// configured device alias; the store and the key use the same configured password.
			String [] cmd = {rutaKT, "-genkey",
				            "-alias", Conf.getProperty("certificados.alias.equipo"),    		
				            "-dname", lineakeytool, 		 		
				            "-keyalg", "RSA", 
				            "-keysize", "2048",
				            "-validity", "365",
				            "-keystore", rutadelkeystore, 
				            "-storepass", Conf.getProperty("certificados.keystore.pass"),
				            "-keypass", Conf.getProperty("certificados.keystore.pass"),
				            "-v"
			               };
			logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		    // Logs the command one element per line, replacing the element that follows -storepass
		    // or -keypass with asterisks, so passwords never reach the log.
		    for (int i = 0; i < cmd.length; i++){
		    	// las contraseñas no se trazan
		    	boolean esPass = i > 0 && ("-storepass".equals(cmd[i - 1]) || "-keypass".equals(cmd[i - 1]));
		    	logger.debug(esPass ? "****" : cmd[i]);
		    }
		    logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		    
			// waitFor is needed before exitValue, which throws IllegalThreadStateException while
			// the process is still running.
			Process p = Runtime.getRuntime ().exec(cmd);
			p.waitFor();
			logger.debug("resultado de la ejecucion del segundo paso="+p.exitValue());
			// A non-zero exit counts as failure; the process's standard output is logged to show
			// what keytool reported.
			if (p.exitValue() != 0) {
			   logger.error("EJECUCION DEL KEYTOOL INCORRECTA...");
			   logger.error("ENTRADA="+Util.stringFromStream(p.getInputStream())) ;
			   return false;
			}
		} catch (Exception e) {
			logger.error("Ha habido una excepcion al ejecutar keytool:\n" + e);
			return false;
		}
		
		// The -s flow succeeds at this stage only if the CA certificate count query and every
		// version download in descargaCertificadosColegio succeed.
		return descargaCertificadosColegio();
    }
    
    
    /**
     * Second half of -s: exports a signing request for the device key from the keystore made
     * earlier, then submits it to the server, which records the returned request id in a file for
     * the -d flow.
     */
    static Boolean CrearPeticionSolicitaCertificadoEquipo(HttpClient client, String [] args) {

    	String JH = null;
		 
		 ///////////////////////
		 //CUARTO PASO
		 //GENERAR CSR
		 
		logger.debug("RUTA KEYTOOL = "+rutaKT);
		// RUTA KEYSTORE
		String nombredelkeystore = Conf.getProperty("nombre.keystore");
		String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados")+"/"+nombredelkeystore;
		logger.debug("RUTA KEYSTORE="+rutadelkeystore);
		//RUTA DEL CSR
		String nombredelcsr = Conf.getProperty("nombre.peticion.certificado");
		String rutadelcsr = Conf.getProperty("directorio.carpetacertificados")+"/"+nombredelcsr;
		logger.debug("RUTA CSR="+rutadelcsr);

		// Writes the certificate request for the device alias to the configured CSR file, signed
		// with SHA1withRSA, reading the keystore with the configured type and password.
		String [] cmd3 = {
			rutaKT, "-certreq", 
			"-alias", Conf.getProperty("certificados.alias.equipo"),
			"-sigalg", "sha1withrsa",
			"-file", rutadelcsr, "-storepass", Conf.getProperty("certificados.keystore.pass"), 
			"-storetype", Conf.getProperty("certificados.keystore.type"), 
			"-keystore",rutadelkeystore,"-storepass", Conf.getProperty("certificados.keystore.pass"), "-v"
		 };

		logger.debug("cuarto paso");

		try {
			// Same exit handling as key generation: keytool must finish with code 0 or the flow
			// stops before anything is sent to the server.
			Process p = Runtime.getRuntime().exec(cmd3);
			p.waitFor();
			logger.debug("resultado de la ejecucion del cuarto paso="+p.exitValue());
			if (p.exitValue() != 0) {
			   logger.error("EJECUCION DEL KEYTOOL INCORRECTA...");
			   logger.error("ENTRADA="+Util.stringFromStream(p.getInputStream())) ;
			   return false;
			}
        } catch (Exception e) {
        	logger.error("Ha habido una excepcion al ejecutar keytool : " + e);
			return false;
		}
		
 		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
 		logger.debug("- Llamada a solicitar CertificadoEquipo");
 		// Enviar la peticion de firma (CSR): Id de la solicitud.(pagina2).
 		// tambien genera el archivo con los id de la solicitud
 		if (!solicitaCertificadoEquipo(client)) {
 			return false;
 		}
 		logger.debug("- Ya se ha solicitado certificado equipo");
 		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		return true;
    }
    
    
    /**
     * Runs the -d flow: needs the keystore from -s, asks the server whether the saved request was
     * issued, downloads the certificate, imports any missing CA versions, and finally imports the
     * device certificate.
     */
    static Boolean ConsultarDescargarCertificadoPendiente(HttpClient client) {
    	 // CONSULTAR PENDIENTE
		 // consultar las solicitudes pendientes
		 // saber si esta emitido el certificado y descargarlo ya
		 
		// comprobamos que existe el keystore
		String dir = Conf.getProperty("directorio.carpetacertificados");
		String nombre = Conf.getProperty("nombre.keystore");
		
		// Without the keystore there is no key entry for the issued certificate to attach to, so
		// the flow stops before contacting the server.
		if (!Util.existeFichero(dir,nombre)) {
			logger.error("NO EXISTE EL KEYSTORE: " +dir+"/"+nombre);
			return false;
		}
	
 		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
 		logger.debug("- Llamada a consulta solicitudes pendientes");
 		// Returns false both on HTTP errors and when the certificate is simply not issued yet, so
 		// both cases end as an -d failure.
 		Boolean seguir = consultacertificadospendientes(client);
 		logger.debug("- Fin llamada a consulta solicitudes pendientes");
 		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
 		if (!seguir) {
 			logger.error("ERROR AL CONSULTAR SOLICITUD PENDIENTE DE CERTIFICADO");
 			return false;
 		}
 		
		 logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		 logger.debug("- Llamada a guardar certificado de equipo en el keystore");
		 
		 logger.debug("RUTA KEYTOOL="+rutaKT);
		 // RUTA KEYSTORE
		 String nombredelkeystore = Conf.getProperty("nombre.keystore");
		 String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados")+"/"+nombredelkeystore;
		 logger.debug("RUTA KEYSTORE="+rutadelkeystore);

		// importa en el keystore los certificados del colegio que falten
		descargaCertCofgActualizadoprev();
 		
 		// Importing under the alias that already holds the private key makes keytool treat the
 		// file as a certificate reply and replace that key's self-signed certificate; the file is
 		// the one consultacertificadospendientes saved.
 		String [] cmd4 = {
 			rutaKT, "-import", "-trustcacerts", "-file", Conf.getProperty("dir.guardar.certificado.equipo"),
 			"-alias", Conf.getProperty("certificados.alias.equipo"), 
 			"-keystore", rutadelkeystore, "-storepass", Conf.getProperty("certificados.keystore.pass"), "-v"
 		};
 		
 		logger.debug("septimo paso");
 		try {
 			Process p = Runtime.getRuntime().exec(cmd4);
 			p.waitFor();
 			logger.debug("resultado de la ejecucion del septimo paso="+p.exitValue());
 			if (p.exitValue() != 0) {
 				logger.error("EJECUCION DEL KEYTOOL INCORRECTA...");
 				logger.error("ENTRADA="+Util.stringFromStream(p.getInputStream())) ;
 				return false;
 			}
 		} catch (Exception e) {
			logger.error("Ha habido una excepcion al ejecutar keytool");
			return false;
 		}
 		
 		logger.debug("- Guardado certificado de equipo en el keystore");
 		logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
 		return true;
    }

    
    /**
     * 
     * @param args
     *            parametro de configuracion(nombre fichero con los parametros)
     */
    static Boolean SolicitarCertificadosCrearKeystore(HttpClient client, String [] args) {
 		// guarda el certificado del cofg en el keystore
 		if (!SolicitaGuardaCertificadodCofg(client, args)) {
 			return false;
 		}
 		
 		if (!CrearPeticionSolicitaCertificadoEquipo(client, args)) {
 			return false;
 		}
 		
    	return true;
    }
    
   /**
    * Fetches the college certificate with a POST to the configured certsrv path and writes the
    * response body to the configured file; returns false on non-200 status or read errors.
    */
   static Boolean descargaCertificadoCofg(HttpClient client){
	        
		// Plain HTTP to the certificate server resolved at class load.
		String dirIPcertsrv = "http://" + IP_CERT_SERV + "/certsrv";
					           
		String url = dirIPcertsrv + "/" + Conf.getProperty("dirIP.certsrv.descarga.certificado.cofg"); 
       	PostMethod method2 = new PostMethod(url); 
		PostMethod method3 = null;
              
		int statusCode = 0;
		try {
			statusCode = client.executeMethod(method2);
			logger.debug("CODIGO = "+statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Method failed: "+ method2.getStatusLine());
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
		// The status is already known to be 200 here, so this branch runs on every path that
		// reaches it.
		if (statusCode != -1) {
			String contents = null;
			try {
				contents = method2.getResponseBodyAsString();
            } catch (IOException e) {
				logger.error("Ha habido una IOExcepcion al obtener la respuesta del metodo");
				method2.releaseConnection();
				return false;
			}
			if (method2 != null) {
				method2.releaseConnection();
			}
			logger.debug("descarga: \n"+contents);
	
            // uso la clase Util para crear lo fichero a partir de la String
            Util.saveContentsToAFileDeletingOrAppendingFile(contents, Conf.getProperty("dir.guardar.certificado.cofg"), false);
            
            return true;
		}
        return false;
    }
    
	/**
	 * Asks the server whether the request whose id -s saved has been issued; if the reply says so,
	 * downloads the certificate with a GET and saves it to dir.guardar.certificado.equipo. Returns
	 * false when nothing is issued yet or any request fails.
	 */
	static Boolean consultacertificadospendientes(HttpClient client){

		String dir = Conf.getProperty("directorio.carpetacertificados");
		String nombre = Conf.getProperty("nombre.ficheroReqID");
		
		// Existence is checked with nombre.ficheroReqID in the certificates folder, while the id
		// is read from dir.guardar.ReqID; the configuration must point both at the file
		// solicitaCertificadoEquipo writes.
		if (!Util.existeFichero(dir,nombre)) {
			logger.error("NO EXISTE EL FICHERO CON EL IDENTIFICADOR DE LA PETICION(IDReq) : " +dir+"/"+nombre);
			return false;
		}
		
		String ReqID = Util.readFromFile(Conf.getProperty("dir.guardar.ReqID"));
            
		String dirIPcertsrv = "http://" + IP_CERT_SERV + "/certsrv";
		String url = dirIPcertsrv + "/" + Conf.getProperty("otra.dirIP.certsrv.descarga.certificado.equipo"); 
            
		Boolean seguir = false;
     	PostMethod method3 = new PostMethod(url);
    	method3.addRequestHeader("Accept-encoding", "gzip, deflate");
    	method3.addRequestHeader("Connection", "Keep-Alive");
		NameValuePair nvp1;
		NameValuePair nvp2;
		NameValuePair nvp3;
		NameValuePair nvp4;
     	Header cabeceras2[]=null;
     	cabeceras2 = method3.getRequestHeaders();
    	for(int i=0; i<cabeceras2.length; i++)
    		logger.debug("REQUEST cabeceras["+i+"]="+cabeceras2[i].toExternalForm());
    	
		// Form fields for a pending check: Mode=chkpnd with the saved ReqID, plus
		// TargetStoreFlags=0 and SaveCert=yes.
		nvp1 = new NameValuePair("Mode", "chkpnd");
		nvp2 = new NameValuePair("ReqID", ReqID);
		nvp3 = new NameValuePair("TargetStoreFlags", "0");
		nvp4 = new NameValuePair("SaveCert", "yes");
		
		method3.setRequestBody(new NameValuePair[] {nvp1, nvp2, nvp3, nvp4 });
     	// validate() is only logged; the request is executed whatever it returns.
     	if(method3.validate()==true)
    		logger.debug("SI ESTA PREPARADO PARA EJECUTARSE!!");
    	else
    		logger.debug("NO ESTA PREPARADO PARA EJECUTARSE!");
        
		int i=0;
		int statusCode=0;
		try {
			statusCode = client.executeMethod(method3);
			logger.debug("....statusCODE="+statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Method failed: "+ method3.getStatusLine());
				return false;
			}

			logger.debug("Status Text>>>"+HttpStatus.getStatusText(statusCode));
			logger.debug("statusLine>>>"+method3.getStatusLine());
			// Cookies live in the client's shared HttpState, so any the server sets here are sent
			// again with the download GET below.
			HttpState state = client.getState();  
			Cookie[] cookies = state.getCookies();  
			for (Cookie c : cookies) {  
				logger.debug("Cookie: " + c.getName() + ", Value: " + c.getValue() + ", IsPersistent?: " + c.isPersistent() + ", Expiry Date: " + c.getExpiryDate() + ", Comment: " + c.getComment());  
			}  
		} catch (HttpException e) {
			logger.error("Ha habido una HttpExcepcion al ejecutar el metodo");
			return false;
		} catch (IOException e) {
			logger.error("Ha habido una IOExcepcion al ejecutar el metodo");
			return false;
		}
					    
		if (statusCode != -1) {
			if(method3.isRequestSent()==false) {
				logger.debug("NO se ha enviado la peticion!!");
				return false;
			} else {
				logger.debug("SI se ha enviado la peticion!!");
				cabeceras2 = method3.getResponseHeaders();
				for( i=0; i<cabeceras2.length; i++)
					logger.debug("RESPONSE cabeceras["+i+"]="+cabeceras2[i].toExternalForm());
				
				String contents = null;
				try {
					contents = method3.getResponseBodyAsString();
					// Issuance is detected only by this exact sentence in the HTML, with the
					// accented letter written as the &oacute; entity; a reply with other wording
					// or encoding is treated as not issued.
					if (contents.contains("Se emiti&oacute; el certificado que ha solicitado.")) {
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
		}
		
		// False here means the check ran but the certificate is not out yet; running -d again
		// later repeats the check.
		if (!seguir) {
			logger.debug("NO SE HA EMITIDO TODAVIA EL CERTIFICADO. TIENE QUE ESPERAR");
			return false;
		} else{
			// descarga del certificado emitido para la peticion ReqID
			url = dirIPcertsrv + "/" + Conf.getProperty("dirIP.certsrv.descarga.certificado.equipo.primeraparte") + ReqID
					+ Conf.getProperty("dirIP.certsrv.descarga.certificado.equipo.segundaparte"); 
			GetMethod method5 = new GetMethod(url);
			statusCode = 0;
			try {
				statusCode = client.executeMethod(method5);
				logger.debug("....statusCODE="+statusCode);
				if (statusCode != HttpStatus.SC_OK) {
					logger.error("Method failed: "+ method5.getStatusLine());
					method5.releaseConnection();
					return false;
				}
				
				logger.debug("Status Text>>>"+HttpStatus.getStatusText(statusCode));
				logger.debug("statusLine>>>"+method5.getStatusLine());
				HttpState state = client.getState();  
				Cookie[] cookies = state.getCookies();  
				for (Cookie c : cookies) {  
					logger.debug("Cookie: " + c.getName() + ", Value: " + c.getValue() + ", IsPersistent?: "
							+ c.isPersistent() + ", Expiry Date: " + c.getExpiryDate() + ", Comment: " + c.getComment());  
				}

				if (statusCode != -1) {
					if(method5.isRequestSent()==false) {
						logger.debug("NO se ha enviado la peticion!!");
						return false;
					} else {
						logger.debug("SI se ha enviado la peticion!!");
						cabeceras2 = method5.getResponseHeaders();
						for( i=0; i<cabeceras2.length; i++)
							logger.debug("RESPONSE cabeceras["+i+"]="+cabeceras2[i].toExternalForm());
						
			            String contents = null;
						contents = method5.getResponseBodyAsString();
						//CERTIFICADO GENERADO
                        Util.saveContentsToAFileDeletingOrAppendingFile(contents, Conf.getProperty("dir.guardar.certificado.equipo"), false);
						logger.debug("++++++++++++++++++++++++++++++++++++++++++++++");
						logger.debug("CERTIFICADO EMITIDO");                    
						logger.debug("++++++++++++++++++++++++++++++++++++++++++++++\n"+contents);
						logger.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					}
				}
				method5.releaseConnection();
            } catch (IOException e) {
				logger.error("Ha habido una IOExcepcion al ejecutar el metodo");
				return false;
			}
			// Reached after the GET returned 200, including the rare case where isRequestSent is
			// false and nothing was saved.
			return true;
		}
	}
	
	/**
	 * Submits the CSR with Mode=newreq, parses the request id out of the reply page and saves it
	 * for the -d flow; returns false on HTTP failure, an error page, or a page with no known id
	 * phrase.
	 */
	static Boolean solicitaCertificadoEquipo(HttpClient client){
		String dirIPcertsrv = "http://" + IP_CERT_SERV + "/certsrv";
		String url=dirIPcertsrv + "/" +  Conf.getProperty("otra.dirIP.certsrv.descarga.certificado.equipo");
		PostMethod method2 = new PostMethod(url);
		NameValuePair nvp1;
		NameValuePair nvp2;
		String dir = Conf.getProperty("directorio.carpetacertificados");
		String nombre = Conf.getProperty("nombre.peticion.certificado");
		
		// Existence is checked on directorio plus nombre.peticion.certificado, the file keytool
		// wrote, but the contents are read from dir.certreq.csr; configuration must make these the
		// same file.
		if (!Util.existeFichero(dir,nombre)) {
			logger.error("NO EXISTE EL FICHERO DE PETICION DE CERTIFICADO: " +dir+"/"+nombre);
			return false;
		}
		
		//CONTENIDO DE SALIDA.CSR
		String fileName = Conf.getProperty("dir.certreq.csr");
		String ficheroCsr = Util.readFromFile(fileName);
		
		// The whole CSR text, header lines included, is sent as the CertRequest form field.
		nvp1 = new NameValuePair("CertRequest", ficheroCsr);
		nvp2 = new NameValuePair("Mode", "newreq");
		method2.setRequestBody(new NameValuePair[] {nvp1,nvp2});
            
		if(method2.validate()==true)
			logger.debug("SI ESTA PREPARADO PARA EJECUTARSE!!");
		else
			logger.debug("NO ESTA PREPARADO PARA EJECUTARSE!");
     
		Header cabeceras2[]=null;
        cabeceras2 = method2.getRequestHeaders();
        for(int i=0; i<cabeceras2.length; i++)
        	logger.debug("REQUEST cabeceras["+i+"]="+cabeceras2[i].toExternalForm());
        
		int statusCode = 0;
		try {
			statusCode = client.executeMethod(method2);
			logger.debug("......statusCODE="+statusCode);
            if (statusCode != HttpStatus.SC_OK) {
            	logger.error("Method failed: " + method2.getStatusLine());
            	return false;
            }
			logger.debug("Status Text>>>"+HttpStatus.getStatusText(statusCode));
			logger.debug("statusLine>>>"+method2.getStatusLine());
			HttpState state = client.getState();  
			Cookie[] cookies = state.getCookies();  
			for (Cookie c : cookies) {  
				logger.debug("Cookie: " + c.getName() + ", Value: " + c.getValue() + ", IsPersistent?: "
						+ c.isPersistent() + ", Expiry Date: " + c.getExpiryDate() + ", Comment: " + c.getComment());  
			}
		} catch (HttpException e) {
			logger.error("Ha habido una HttpExcepcion al ejecutar el metodo");
			return false;
		} catch (IOException e) {
			logger.error("Ha habido una IOExcepcion al ejecutar el metodo");
			return false;
		}

		if (statusCode != -1) {
			try {
				if(method2.isRequestSent()==false) {
					logger.debug("NO se ha enviado la peticion!!");
					return false;
				} else {
					String sv;
					String sv2;
					logger.debug("SI se ha enviado la peticion!!");
					cabeceras2 = method2.getResponseHeaders();
					for( int i=0; i<cabeceras2.length; i++)
						logger.debug("RESPONSE cabeceras["+i+"]="+cabeceras2[i].toExternalForm());
					
                    String contents = method2.getResponseBodyAsString();
    			    logger.debug("++++++++++++++++++++++++++++++++++++++++++++++");
    			    logger.debug("HTML DE LA PAGINA2 DE SOLICITUD DE CERTIFICADO");                    
                    logger.debug("++++++++++++++++++++++++++++++++++++++++++++++\n"+contents);
                    
                    logger.info("Nuevo Modelo");
                    // The server's error page is recognised by this phrase and checked before any
                    // id search.
                    if (contents.contains("Error en su solicitud")) {
            			logger.error("HA HABIDO ERROR EN LA SOLICITUD DEL CERTIFICADO EQUIPO!!");
                    	return false;
                    }
                    
                    // Picks the first phrase in textosId order that occurs anywhere in the page;
                    // with neither present no id can be extracted.
                    Optional<String> res = textosId.stream().filter(s -> contents.indexOf(s)!=-1).findFirst();  
                    if (!res.isPresent()) {
                        logger.error("HA HABIDO ERROR EN LA SOLICITUD DEL CERTIFICADO EQUIPO. no hay coincidencias!!");
                    	return false;
                    }
                    else {
                    	String coinc = res.get();
                    	logger.info("coincidencia ="+coinc);
                    	// Takes the text after the phrase up to the next dot and trims it: "...El
                    	// Id de su solicitud es 42. Recuerde..." yields "42".
                    	sv = contents.substring(contents.indexOf(coinc)+coinc.length());
                    	sv2 = sv.substring(0, sv.indexOf('.'));
                    	logger.debug("num solicitud="+sv2.trim());
                    	logger.debug("guardando " + sv2.trim() +  " en " + Conf.getProperty("dir.guardar.ReqID"));
                        // This id is what consultacertificadospendientes later reads and sends as
                        // ReqID.
                        Util.saveContentsToAFileDeletingOrAppendingFile(sv2.trim(), Conf.getProperty("dir.guardar.ReqID"), false);
                    }
				}
			} catch (IOException e) {
				logger.error("Ha habido una IOExcepcion al ejecutar el metodo");
				return false;
			}

            method2.releaseConnection();
  		} else {
            return false;
		}
		return true;
	}
	

    
	/**
	 * Entry point: expects an option (-s, -d or -c) and the parameter file name. A failed option
	 * writes a message to error.txt in the working directory; a successful -s or -c deletes that
	 * file.
	 */
	public static void main(String[] args) {
    	// RUTA KEYTOOL
    	rutaKT = System.getenv().get("ERECEITA_JRE");
    	rutaKT = rutaKT + "/bin/keytool";

		// Fuerza la carga del fichero de inicializacion de log4j
		PropertyConfigurator.configure(Conf.getLog4jProperties());
		logger.debug("Sistema de trazas activado");
		logger.debug("rutaKTool "+rutaKT);
		
		// One client is passed to every HTTP step of a flow, so the cookies and state from one
		// request carry into the next.
		HttpClient client = new HttpClient();
		String menu1 = "Para 'Solicitar Certificados' escriba la opcion: -s ";
		String menu2 = "Para 'Descargar Certificados' escriba la opcion: -d ";
		String menu3 = "Para 'Descargar Certificado Cofg' escriba la opcion: -c ";
		String parametros = " nombre del fichero de parametros";
		menu1 += parametros;
		menu2 += parametros;
		menu3 += parametros;
		String menu = menu1+"\n"+menu2+"\n"+menu3;
		
		for(int i = 0; i < args.length; i++)
			logger.debug("PARAMETRO "+i+" ["+args[i]+"]");
		
    	// With the wrong number of arguments the menu is only logged at debug level and any
    	// earlier error.txt is removed.
    	if (args.length !=2 && args.length !=3) {
    		if (Util.existeFichero(".","error.txt"))
    			 Util.deleteFile("./error.txt");
 			logger.debug("Introduzca opcion correcta:\n"+menu);
    		return;
    	}
		String Opcion = args[0];

		String error = "EJECUCION INCORRECTA de LA OPCION ";
 		// The option is matched after trimming and ignoring case, so " -S" selects -s; an unknown
 		// option with a valid count does nothing.
 		if (Opcion.trim().equalsIgnoreCase("-s")) {
 			if (SolicitarCertificadosCrearKeystore(client, args)) {
 				if (Util.existeFichero(".","error.txt"))
	       			 Util.deleteFile("./error.txt");
 				logger.debug("EJECUCION CORRECTA de LA OPCION -s ...");
 			} else {
				String msg = error +"-s ...";
                Util.saveContentsToAFileDeletingOrAppendingFile(msg, "error.txt", false);
				logger.debug(msg);
 			}
 		} else if (Opcion.trim().equalsIgnoreCase("-d")) {
 			// A successful -d does not remove an error.txt left by an earlier run, unlike -s and
 			// -c.
 			if (ConsultarDescargarCertificadoPendiente(client)) {
 				logger.debug("EJECUCION CORRECTA de LA OPCION -d ...");
 			}
 			else {
			   String msg = error +"-d ...";
               Util.saveContentsToAFileDeletingOrAppendingFile(msg, "error.txt", false);
			   logger.debug(msg);
 			}
 		} else if (Opcion.trim().equalsIgnoreCase("-c")) {
 			// For -c the subject name is not used; the call only checks that the parameter file is
 			// valid and the remote lookup returns enough data before the keystore is replaced.
 			if (procesaParametrosPrivateKey(args) == null) {
				String msg = error +"-c ...";
				Util.saveContentsToAFileDeletingOrAppendingFile(msg, "error.txt", false);
				logger.debug(msg);
 				return;
 			}
 			// Same error.txt handling as -s: written on failure, removed on success.
 			if (solicitaydescargaCertificadoCofg(client)) {
 				if (Util.existeFichero(".","error.txt"))
	       			 Util.deleteFile("./error.txt");
 				logger.debug("EJECUCION CORRECTA de LA OPCION -c ...");
 			}
 			else {
			   String msg = error +"-c ...";
               Util.saveContentsToAFileDeletingOrAppendingFile(msg, "error.txt", false);
				logger.debug(msg);
 			}
 		}
	}
	
	/**
	 * Runs the -c flow: deletes the keystore, downloads the college certificate and imports it
	 * under the configured college alias, letting keytool create a new keystore that holds only
	 * that certificate.
	 */
	static boolean solicitaydescargaCertificadoCofg(HttpClient client) {	       
		// RUTA KEYSTORE
		String nombredelkeystore = Conf.getProperty("nombre.keystore");
		String dir = Conf.getProperty("directorio.carpetacertificados");
		String rutadelkeystore = dir+"/"+nombredelkeystore;

		// borramos el keystore si existe
		if (Util.existeFichero(dir,nombredelkeystore)) {
			logger.debug("COMO YA EXISTE EL KEYSTORE: " +rutadelkeystore+ " PROCEDEMOS A BORRARLO");
			if (!Util.deleteFile(rutadelkeystore)) {
				logger.error("EL KEYSTORE: " +rutadelkeystore+ " YA EXISTE Y NO HEMOS PODIDO BORRARLO");
				return false;
			} 
		}
	       
	
		// Uses the client from main, so this download shares its cookie state.
		if (!descargaCertificadoCofg(client)) {
			logger.error("HA HABIDO ERROR AL DESCARGAR EL CERTIFICADO DE COFG");
			return false;
		}
		
		String nombre = Conf.getProperty("nombre.certificado.cofg");
		logger.debug("dir="+dir+" nombre="+nombre);
		// The file checked and imported here must be the one descargaCertificadoCofg wrote.
		if (!Util.existeFichero(dir,nombre)) {
			logger.error("NO EXISTE EL CERTIFICADO: " +dir+"/"+nombre);
			return false;
		}
		//-----------
		// INSERTAR EN EL KEYSTORE EL CERTIFICADO DEL COFG
		
		// RUTA CERTIFICADO COFG
		String rutadelcertcofg = Conf.getProperty("directorio.carpetacertificados")+"/"+nombre;

		logger.debug("RUTA CERT COFG="+rutadelcertcofg);
		logger.debug("RUTA KEYTOOL="+rutaKT);
		// -noprompt with -trustcacerts stops keytool from asking for confirmation, which a child
		// process without console input could not answer.
		String [] cmd2 = {
			rutaKT, "-import", "-trustcacerts", 
			"-file", rutadelcertcofg, "-alias",Conf.getProperty("certificados.alias.cofg"), 
			"-keystore",rutadelkeystore,"-storepass", Conf.getProperty("certificados.keystore.pass"),
			"-noprompt"
		};
		logger.debug("paso IMPORTAR CERT COFG EN EL KEYSTORE");
		try {
			Process p = Runtime.getRuntime().exec(cmd2);
			p.waitFor();
			logger.debug("resultado de la ejecucion del paso="+p.exitValue());
			if (p.exitValue() != 0) {
			   logger.error("EJECUCION DEL KEYTOOL INCORRECTA...");
			   logger.error("ENTRADA="+Util.stringFromStream(p.getInputStream())) ;
			   return false;
			}
        } catch (Exception e) {
			logger.error("Ha habido una excepcion al ejecutar keytool");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Asks the renewal page how many CA certificate versions exist, then downloads and imports
	 * versions 0 to n-1 into the keystore; returns false on HTTP errors, a non-numeric reply, or
	 * any failure in a version download.
	 */
	public static boolean descargaCertificadosColegio() {
		// Consulta del numero de versiones del certificado raiz Cofg
		String url = "http://" + IP_CERT_SERV + "/certsrv/renovacionCertificadoServ.asp";
		// Uses its own HttpClient, so no cookies are shared with the client created in main.
		HttpClient client = new HttpClient();
		PostMethod method2 = new PostMethod(url);
		int statusCode = 0;

		try {
			statusCode = client.executeMethod(method2);
			logger.debug("descargaCertificadosColegio(). DescargaCertCofgActualizado statusCODE = "+statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("descargaCertificadosColegio(). DescargaCertCofgActualizado Error: "+ method2.getStatusLine());
				return false;
			}
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		if (statusCode != -1) {
			String contents = null;
			try {
				contents = method2.getResponseBodyAsString();
			} catch (IOException e) {
				logger.error("descargaCertificadosColegio(). descargaCertCofgActualizado IOEx in getResponseBodyAsString()");
				return false;
			} 
			if (method2 != null) method2.releaseConnection();

			logger.debug(contents);
	
			try {
				// The body must be a bare integer after trimming: " 3\n" gives 3 and versions "0",
				// "1" and "2" (aliases cofg0 to cofg2); anything else raises
				// NumberFormatException.
				int versiones = Integer.valueOf(contents.trim());
				for (int i = 0; i < versiones; i++) {
					logger.debug("Invocando descarga cogag version "+i);
					// This overload throws on failures, so the first failing version stops the
					// loop and the method returns false.
					descargaCertCofgActualizado(String.valueOf(i)); 
				}
			} catch (NumberFormatException e) {
				logger.error("descargaCertificadosColegio. error formato");
				return false;
			} catch (Exception e) {
				logger.error("descargaCertificadosColegio. Error "+e);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Descarga el certificado actualizado del cofg
	 * @param version 
	 */
	public static void descargaCertCofgActualizado(String version) throws Exception {
		// Nombre y Localizacion del nuevo Repositorio
		String nombredelkeystore = Conf.getProperty("nombre.keystore");
		// Downloads one CA certificate version in base64 and imports it under alias cofg plus the
		// version, saving it as cofg<version>.cer in the certificates folder first. HTTP, read and
		// save errors are thrown to the caller; a non-zero keytool exit is only logged.
		String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados") + "/" + nombredelkeystore;
		String pwdkeystore = Conf.getProperty("certificados.keystore.pass");
		String tipovault = Conf.getProperty("certificados.keystore.type");

		String directorioTrabajo = Conf.getProperty("directorio.carpetacertificados");

		//Descarga del Nuevo Certificado Raiz Cofg
		String url = "http://" + IP_CERT_SERV + "/certsrv/certnew.cer?ReqID=CACert&Renewal="+version+"&Enc=b64";
		logger.debug("Principal.descargaCertCofgActualizado(). URL de descarga cert cofg "+url);
		HttpClient client = new HttpClient();
		PostMethod method2 = new PostMethod(url);
		int statusCode = 0;

		try {
			statusCode = client.executeMethod(method2);
			logger.debug("CertLogic.descargaCertCofgActualizado().descargaCertCofgActualizado statusCODE = "+statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("CertLogic.descargaCertCofgActualizado().descargaCertCofgActualizado Error: "+ method2.getStatusLine());
				throw new Exception("CertLogic.descargaCertCofgActualizado().descargaCertCofgActualizado Error: "+ method2.getStatusLine());
			}
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
		if (statusCode != -1) {
			String contents = null;
			try {
				contents = method2.getResponseBodyAsString();
			} catch (IOException e) {
				logger.error("CertLogic.descargaCertCofgActualizado(). descargaCertCofgActualizado IOEx in getResponseBodyAsString()");
				throw e;
			} 
			if (method2 != null) method2.releaseConnection();

			logger.debug(contents);

			try {
				// The file name is built the same way as in the import command below, so the
				// import reads exactly the file just written.
				Util.saveContentsToAFileDeletingOrAppendingFile(contents, directorioTrabajo + "/" + "cofg" + version + ".cer", false);
			} catch (Exception e) {
				logger.error("CertLogic.descargaCertCofgActualizado(). Error guardando cert cofg file: ../conf/cofg"+version+".cer. : "+e);
				throw e;
			}

			// Importar en el keystore
            String rutakeytool = System.getenv().get("ERECEITA_JRE");
			rutakeytool = rutakeytool + "/bin/keytool";
		    // Builds the keytool path from the environment again instead of using rutaKT, so it
		    // works even when called without main having set that field.
		    String [] cmd = {rutakeytool,
		    		         "-import", "-trustcacerts",
		    		         "-file",  directorioTrabajo + "/" + "cofg" + version + ".cer", 
		    				 "-alias", "cofg" + version,
		    				 "-keystore", rutadelkeystore, "-storepass", pwdkeystore,
		    				 "-noprompt"};
			
			try {
			    Process p = Runtime.getRuntime ().exec(cmd);
			    p.waitFor();
				logger.info("descargaCertCofgActualizado(): resultado de la importacion del certificado cofg"+version+": "+p.exitValue());
			    // A failed import, for example when the alias already exists, is logged at info
			    // level and not thrown, so descargaCertificadosColegio goes on to the next
			    // version.
			    if (p.exitValue() != 0) {
			    	logger.info("descargaCertCofgActualizado(). Ejecucion keytool con error: cofg"+version + "\n" + Util.stringFromStream(p.getInputStream()));
                 }
			} catch (Exception e) {
				logger.error("descargaCertCofgActualizado(). Ejecucion keytool con error: cofg"+version + "\n" + e);
				throw e; 
			}
		}		
	}
	

	/**
	 * Used by the -d flow before the device certificate is imported: reads the version count n,
	 * asks getAcceptedCertVersions which cofg aliases are missing, and downloads and imports each
	 * one. Every failure is logged and ends the method without any result reported to the caller.
	 */
	public static void descargaCertCofgActualizadoprev() {
		// Consulta del numero de versiones del certificado raiz Cofg
		String url = "http://" + IP_CERT_SERV + "/certsrv/renovacionCertificadoServ.asp";
		
		HttpClient client = new HttpClient();
		PostMethod method2 = new PostMethod(url);
		int statusCode = 0;
		logger.info("Principal.descargaCertCofgActualizadoPrev(). URL = "+url);
				
		try {
			statusCode = client.executeMethod(method2);
			logger.debug("Principal.descargaCertCofgActualizadoPrev(). DescargaCertCofgActualizado statusCODE = "+statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("Principal.descargaCertCofgActualizadoPrev(). DescargaCertCofgActualizado Error: "+ method2.getStatusLine());
				return;
			}
		} catch (Exception e) {
			logger.error(e);
			return;
		}

		if (statusCode != -1) {
			String contents = null;
			try {
				contents = method2.getResponseBodyAsString();
			} catch (IOException e) {
				logger.error("Principal.descargaCertCofgActualizado(). descargaCertCofgActualizado IOEx in getResponseBodyAsString()");
				return;
			} 
			if (method2 != null) method2.releaseConnection();
			logger.debug(contents);

			try {
				// Example: with n = 2 and cofg0 already in the keystore, the list is ["1", "2"]; a
				// non-numeric body is caught as NumberFormatException.
				ArrayList<String> arr = getAcceptedCertVersions(Integer.valueOf(contents.trim()));
				int i = 0;
				// The loop passes true only for the last element of the list; the call itself is
				// the same for all elements.
				for (String str: arr) {
					logger.debug("Invocando descarga cofag version "+str); 
					if(i==(arr.size()-1))
						descargaCertCofgActualizado(str, true);
					else
						descargaCertCofgActualizado(str, false);
					i++;
				}
			} catch (NumberFormatException e) {
				logger.error("descargaCertCofgActualizadoprev. error formato");
				return;
			} catch (Exception e) {
				logger.error("descargaCertCofgActualizadoprev. Error "+e);
				return;
			}
		}
	}
	
	
	/**
	 * Downloads and imports one CA version like the one-argument overload, but never throws: each
	 * failure is logged and, except when saving the file, ends the method.
	 */
	public static void descargaCertCofgActualizado(String version, boolean last) {
		
		// Nombre y Localizacion del nuevo Repositorio
		String nombredelkeystore = Conf.getProperty("nombre.keystore");
		String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados")+"/"+nombredelkeystore;

		//Descarga del Nuevo Certificado Raiz Cofg
		String url = "http://" + IP_CERT_SERV + "/certsrv/certnew.cer?ReqID=CACert&Renewal="+version+"&Enc=b64";
		logger.debug("CertLogic.descargaCertCofgActualizado()2. URL de descarga cert cofg "+url);

		
        HttpClient client = new HttpClient();
        PostMethod method2 = new PostMethod(url);
		int statusCode = 0;

		try {
			statusCode = client.executeMethod(method2);
			logger.debug("CertLogic.descargaCertCofgActualizado()2.descargaCertCofgActualizado statusCODE = "+statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("CertLogic.descargaCertCofgActualizado()2.descargaCertCofgActualizado Error: "+ method2.getStatusLine());
				return;
			}

		} catch (Exception e) {
			logger.error(e);
			return;
		}
		if (statusCode != -1) {
			String contents = null;
			try {
				contents = method2.getResponseBodyAsString();
	        } catch (IOException e) {
				logger.error("CertLogic.descargaCertCofgActualizado()2. descargaCertCofgActualizado IOEx in getResponseBodyAsString()");
				return;
			} 
			if (method2 != null) method2.releaseConnection();

			logger.debug(contents);

			try {
				// This path is relative, so the file lands in the process's working directory, not
				// the certificates folder used by the one-argument overload.
				Util.saveContentsToAFileDeletingOrAppendingFile(contents, "cofg" + version + ".cer", false);
			} catch (Exception e) {
				logger.error("CertLogic.descargaCertCofgActualizado()2. Error guardando cert cofg file: cofg"+version+".cer "+e);
                e.printStackTrace();
			}

			// Importar en el keystore
            String rutakeytool = System.getenv().get("ERECEITA_JRE");
			rutakeytool = rutakeytool + "/bin/keytool";
			String alias = "cofg" + version;
		    // Imports from the same relative file name it just saved, under alias cofg plus
		    // version, into the configured keystore.
		    String [] cmd = {rutakeytool,
		    		         "-import", "-trustcacerts",
		    		         "-file",  "cofg" + version + ".cer", 
		    				 "-alias", alias,
		    				 "-keystore", rutadelkeystore, "-storepass", "administrador",
		    				 "-noprompt"};
			try {
			    Process p = Runtime.getRuntime ().exec(cmd);
			    p.waitFor();
				logger.info("descargaCertCofgActualizado()2: resultado de la importacion del certificado cofg"+version+": "+p.exitValue());
			    // As in the other overload, a non-zero exit is only logged, so a duplicate alias
			    // does not stop the caller's loop.
			    if (p.exitValue() != 0) {
			    	logger.info("descargaCertCofgActualizado()2. Ejecucion keytool con error: cofg"+version + "\n" + Util.stringFromStream(p.getInputStream()));
			    }
			} catch (Exception e) {
				logger.error("descargaCertCofgActualizado()2. Ejecucion keytool con error: cofg"+version + "\n" + e);
			}
		}		
	}
	
	/**
	 * Returns, as strings, the indices 0 to candidates whose alias cofg<i> is not in the keystore,
	 * after first trying to delete the unnumbered cofg alias. Throws if the keystore cannot be
	 * loaded.
	 */
	public static ArrayList<String> getAcceptedCertVersions(int candidates) throws Exception {
		//Borrar previamente el cofg si existe
		// Nombre y Localizacion del Repositorio
		String nombredelkeystore = Conf.getProperty("nombre.keystore");
		String rutadelkeystore = Conf.getProperty("directorio.carpetacertificados") + "/" + nombredelkeystore;
		
        // Borrar el Certificado Raiz Cofg antiguo si existe
        String rutakeytool = System.getenv().get("ERECEITA_JRE");
		rutakeytool = rutakeytool + "/bin/keytool";
		// Removes an entry with the bare alias cofg; when none exists keytool exits non-zero,
		// which is only logged, so the method goes on.
		String [] cmd = {rutakeytool,
						 "-delete", "-alias",
						 "cofg",
						 "-keystore", rutadelkeystore, "-storepass", "administrador",
						 "-noprompt"};
		
		try {		
			Process p = Runtime.getRuntime ().exec(cmd);
			p.waitFor();
		    if (p.exitValue() != 0) {
		    	logger.info("descargaCertCofgActualizado(). Ejecucion borrado keytool con error: cofg");
			}
		} catch (Exception e) {
			logger.info("descargaCertCofgActualizado(). Ejecucion borrado keytool con error: cofg "+ e);
		}
		
		// Loads the keystore after the delete so that the lookups below see its current contents.
		KeyStore keystore = getKeyStore(rutadelkeystore, "JKS", "administrador");
		
		ArrayList arr = new ArrayList();
		// The bound is inclusive, so candidates = 2 checks cofg0, cofg1 and cofg2, one more alias
		// than the 0 to n-1 range descargaCertificadosColegio downloads.
		for (int i = 0; i <= candidates; i++) {
	        X509Certificate certCofg = (X509Certificate) keystore.getCertificate("cofg"+i);  
	        if (certCofg == null) {  
	            logger.debug("Cert cofg"+i+" no existe en el repositorio. Valido para importar");
	            arr.add(String.valueOf(i));
	        }
		}
		
		return arr;
	}
	
    /**
     * Opens the file and loads it as a keystore of the given type; a missing file throws
     * FileNotFoundException and a wrong password makes KeyStore.load throw an IOException.
     */
    public static KeyStore getKeyStore(String file, String type, String pass) throws Exception {
        logger.debug("UtilKeyStore.getKeyStore() file : "+file);
    	KeyStore ks= null;
        ks=KeyStore.getInstance(type);
        InputStream stream= null;
        stream = new FileInputStream(file);
        // The finally block closes the stream whether or not load succeeds.
        try {
            ks.load(stream,pass.toCharArray());
        } finally {
            stream.close();
        }
        return ks;
    }
	
    /**
     * Realiza una peticion web siguiendo el formato:
     * Ej: https://ws.ereceita.es/ConsultaDatosFarmacia.aspx?ip=<ip>&cnf=<codigo>
     * @param ipFarmacia
     * @param codigoFarmacia
     * @return datos en formato clave:valor separados por un punto y coma
     * @throws Exception 
     */
    public static String requestFarmInfo(String ipFarmacia, String codigoFarmacia) throws Exception {
		// Adds the cnf parameter only when a code was read from the file; the IP and code are
		// appended to the query as given.
		String urlStr = "https://ws.ereceita.es/ConsultaDatosFarmacia.aspx?ip="+ipFarmacia;
		if(codigoFarmacia!=null)
			urlStr = "https://ws.ereceita.es/ConsultaDatosFarmacia.aspx?ip="+ipFarmacia+"&cnf="+codigoFarmacia;

		URL url = new URL(urlStr);

		logger.info("Solicitud de datos de farmacia al Nodo: URL: " + urlStr);

		String ret = null;
		BufferedReader reader = null;
		// The cast succeeds because the URL is always https; the same connection is configured
		// below before it is used.
		HttpURLConnection httpConnection = (HttpsURLConnection) url.openConnection();
		setAcceptAllVerifier((HttpsURLConnection) httpConnection);
		try {
	    	// Reads the whole body as UTF-8 in chunks of up to 1024 chars until read returns -1,
	    	// so replies of any length are joined into one string.
	    	reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"), 1);
	    	char[] buf = new char[1024];
			StringBuilder sb = new StringBuilder();
			int count = 0;
			while ((-1 < (count = reader.read(buf)))) {
				sb.append(buf, 0, count);
			}
			ret = sb.toString();
		} finally {
			// The reader is null when getInputStream threw, for example on an HTTP error status;
			// disconnect still runs in that case.
			if (reader != null)
				reader.close();
			httpConnection.disconnect();
		}
		return ret;
    }

    /**
     * Despite the name, installs the default SSLContext's socket factory and the default hostname
     * verifier on the connection, so normal certificate and host name checks apply.
     */
    protected static void setAcceptAllVerifier(HttpsURLConnection connection) 
        throws NoSuchAlgorithmException, KeyManagementException {
 
        // Crea el SSLSocketFactory una sola vez
        if (null == sslSocketFactory) {
            // SSLContext.getDefault gives the JVM's default context; its factory is built on the
            // first call only and reused after that.
            final SSLContext sc = SSLContext.getDefault();
            sslSocketFactory = sc.getSocketFactory();
        }
 
        // Both settings must be made before the connection opens, which requestFarmInfo ensures by
        // calling this before getInputStream.
        connection.setSSLSocketFactory(sslSocketFactory);
        connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
