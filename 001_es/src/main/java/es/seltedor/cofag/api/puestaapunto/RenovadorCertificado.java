/*
 * Renews the device certificate kept under alias "equipo" in a JKS keystore, in two phases. The
 * "peticion" phase gets pharmacy data from an HTTPS query service and builds a distinguished name
 * from it. It then runs the JRE keytool to write a certificate signing request, posts that request
 * to a certificate server's web form and saves the request id parsed from the reply HTML. The
 * "descarga" phase reads the saved id, checks that the certificate was issued, downloads it,
 * imports it with keytool, runs an exporter on Windows and deletes the temporary files. Paths and
 * pharmacy identifiers sit in public static fields that every method reads, so init() or the map
 * constructor must fill them first.
 */
package es.seltedor.cofag.api.puestaapunto;

import es.seltedor.cofag.api.crypto.util.CryptoUtil;
import es.seltedor.cofag.api.util.Conf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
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
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class RenovadorCertificado  {
	
/**
 * Built as RUTA_ERECEITA plus a configured relative path; the download step overwrites this file
 * with the issued certificate and deletes it once installation ends.
 */
public static String RUTA_CERT_EQUIPO = null; //certificado del equipo descargado del servidor

/**
 * Keystore that keytool imports the issued certificate into; the map constructor also generates
 * its signing request from it.
 */
public static String RUTA_KEYSTORE = null; //keystore en el que keytool importa el certificado

/**
 * Run as a single command line, and only on Windows, after a successful import.
 */
public static String RUTA_EXPORTADOR = null; //exportador del certificado al fichero p12

/**
 * Deleted before the exporter runs, so no earlier export remains if the exporter fails.
 */
public static String RUTA_CERT_EQUIPO_P12 = null;//certificado p12

/**
 * Sent as the ip query parameter and written as the SERIALNUMBER attribute of the new name; it
 * comes from the map constructor or from the current certificate.
 */
public static String IP_FARMACIA = null;
public static String CODIGO_FARMACIA = null;

/**
 * Written by keytool -certreq and read back by solicitaCertificadoEquipo, so it must exist before
 * submission.
 */
public static String RUTA_FICHERO_PETICION = null; //fichero de peticion de firma del certificado generado con keytool

/**
 * Base directory of the installation; ReqID.txt is kept in its conf subfolder.
 */
public static String RUTA_ERECEITA = null;

/**
 * Resolved against the process working directory, as is the log4j file below.
 */
public static String CONF_FILE ="./conf/props.properties";
public static String LOG4J_FILE ="./conf/log.properties";

/** La clave del almacen de la API: certificados.keystore.pass de config.xml. */
public static final String CLAVE_KEYSTORE= Conf.getProperty("certificados.keystore.pass");

/**
 * Created lazily by setAcceptAllVerifier and reused for later HTTPS connections.
 */
private static SSLSocketFactory sslSocketFactory = null;

private static Logger logger = Logger.getLogger(RenovadorCertificado.class);


/**
 * Phrases that precede the request id in the server's HTML; solicitaCertificadoEquipo uses the
 * first one, in list order, that appears in the page.
 */
private static ArrayList<String> textosId = new ArrayList<String>();

static {
	textosId.add("El Id de su solicitud es ");
	textosId.add("El id. de su solicitud es ");
}


	/**
	* Se recibe un inputStream al fichero de texto
	* @param fileName
	* @return InputStream al fichero de entrada, o null si no existe
	*/
	public InputStream getInputStreamfromFile(String fileName) {
		String vacio = "";
		FileInputStream stream = null;
		try {
			// The caller owns the stream and must close it.
			stream = new FileInputStream(fileName);
			return stream;
		} catch (FileNotFoundException e) {
			// A missing file is reported as null; init converts that into a FileNotFoundException.
			return null;
		}		
	}
	
	
		/**
		 * Configures log4j, then loads the main properties and derives every path field from them;
		 * the String[] constructor calls it before anything else.
		 */
		public void init() {
		try {
			Properties log4jpropiedades = new Properties();
			try {
				InputStream log4jInput = getInputStreamfromFile(LOG4J_FILE);
				if (log4jInput == null) {
					throw new FileNotFoundException(LOG4J_FILE);
				}
				log4jpropiedades.load(log4jInput);
				log4jInput.close();

			} catch (IOException e) {
				// Only a failure to read the log file is tolerated: log4j is then configured from
				// an empty property set.
				logger.info("Error en la carga del fichero log: " + e);
			}
			PropertyConfigurator.configure(log4jpropiedades);
			Properties props = new Properties();
			InputStream inpt = getInputStreamfromFile(CONF_FILE);
			if (inpt == null) {
				// A missing main configuration falls into the outer catch, which ends the process.
				throw new FileNotFoundException(CONF_FILE);
			}
			props.load(inpt);
			inpt.close();
			// Canonical parent of the working directory; a process started in /x/bin gets /x.
			RUTA_ERECEITA = new File("..").getCanonicalPath();
			// The concatenations come before the checks below; a missing key leaves the text
			// "null" at the end of the path.
			RUTA_CERT_EQUIPO = RUTA_ERECEITA + props.getProperty("ruta.cert.equipo");
			RUTA_KEYSTORE =RUTA_ERECEITA + props.getProperty("ruta.keystore");
			RUTA_EXPORTADOR = RUTA_ERECEITA + props.getProperty("ruta.exportador");
			RUTA_CERT_EQUIPO_P12 = RUTA_ERECEITA + props.getProperty("ruta.fichero.p12");
			RUTA_FICHERO_PETICION = RUTA_ERECEITA + props.getProperty("ruta.fichero.peticion");

			// Each required key that is missing ends the JVM with status 1 instead of throwing to
			// the caller.
			if (props.getProperty("ruta.cert.equipo") == null) {
				logger.fatal("No ser ha podido cargar la variable del fichero de propiedades.");
				System.exit(1);
			}
			
			if (props.getProperty("ruta.keystore") == null) {
				logger.fatal("No ser ha podido cargar la variable del fichero de propiedades.");
				System.exit(1);
			}
			
			if (props.getProperty("ruta.exportador") == null) {
				logger.fatal("No ser ha podido cargar la variable del fichero de propiedades.");
				System.exit(1);
			}	

			if (props.getProperty("ruta.fichero.p12") == null) {
				
				logger.fatal("No ser ha podido cargar la variable del fichero de propiedades.");
				System.exit(1);
			}	
			
			if (RUTA_ERECEITA   == null) {
				
				logger.fatal("No ser ha podido cargar la variable del fichero de propiedades.");
				System.exit(1);
			}	
			

		} catch (IOException e) {
			// Any I/O failure while reading the configuration also ends the process with status 1.
			logger.fatal("Error en lectura fichero de propiedades." + e);
			System.exit(1);
		}

	}


	/**
	 * args[0] chooses the phase, "peticion" or "descarga", and the constructor does all the work.
	 */
	public static void main(String[] args) {
		new RenovadorCertificado(args);
	}

	
	/**
	 * Request phase for embedding callers: fills the static fields from the map, without init(),
	 * then queries pharmacy data, builds the name, runs keytool and submits the request. The
	 * returned id goes to RUTA_ERECEITA/conf/ReqID.txt. Invalid server data throws, but keytool
	 * failures exit the JVM.
	 */
	public RenovadorCertificado(HashMap<String, String> attrs) throws Exception {
		RUTA_ERECEITA = attrs.get("ruta.ereceita");
		RUTA_CERT_EQUIPO = RUTA_ERECEITA + attrs.get("ruta.cert.equipo");
		RUTA_KEYSTORE =RUTA_ERECEITA + attrs.get("ruta.keystore");
		RUTA_EXPORTADOR = RUTA_ERECEITA + attrs.get("ruta.exportador");
		RUTA_CERT_EQUIPO_P12 = RUTA_ERECEITA  + attrs.get("ruta.fichero.p12");
		RUTA_FICHERO_PETICION = RUTA_ERECEITA + attrs.get("ruta.fichero.peticion");
		IP_FARMACIA = attrs.get("ip.farmacia");
		CODIGO_FARMACIA = attrs.get("codigo.farmacia");
		HashMap<String, String> datos = new HashMap<String, String>();


			logger.info("Realizamos la peticion al servidor para recuperar el codigo nacional y el resto de datos de la farmacia");
				// Network or TLS errors from the query propagate to the caller.
				String datosFarmacia = requestFarmInfo(IP_FARMACIA, CODIGO_FARMACIA);
				logger.info("El servidor devuelve: " + datosFarmacia);
				// The service reports failures inside the body, so a reply containing
				// ExcepcionNoControlada is rejected like a null one.
				if (datosFarmacia != null && datosFarmacia.indexOf("ExcepcionNoControlada") == -1) {
					
				// respuesta con pares clave:valor separados por ';'
				if (datosFarmacia != null) {
					// "Codigo:12;Municipio:Vigo;" gives {Codigo=12, Municipio=Vigo}; segments
					// without exactly one colon, such as "a:b:c" or the empty tail, are skipped,
					// and a repeated key keeps its last value.
					String re[] = datosFarmacia.split(";");
					for (String str : re) {
						String rei[] = str.split(":");
						if (rei.length == 2) {
							datos.put(rei[0], rei[1]);
						}
					}
				}
				// Only Codigo is required; missing Municipio or Provincia reach construyeDname as
				// null.
				if (datos.get("Codigo") != null && !datos.get("Codigo").trim().isEmpty()) {
					String dname = RenovadorCertificado.construyeDname(datos.get("Codigo"), datos.get("Municipio"),
							datos.get("Provincia"), IP_FARMACIA, datos.get("CNF"));
			// generar fichero de peticion de firma del certificado con keytool
			String rutakeytool = new String(System.getenv().get("ERECEITA_JRE") + "/bin/keytool");
			

			// Generates a SHA1withRSA signing request for the existing "equipo" key pair, carrying
			// the new distinguished name.
			String[] cmd3 = { rutakeytool, "-certreq", "-alias", "equipo", "-dname", dname, "-sigalg",
					"sha1withrsa", "-file", RUTA_FICHERO_PETICION, "-storepass", CLAVE_KEYSTORE, "-storetype", "jks", "-keystore",
					RUTA_KEYSTORE, "-storepass", CLAVE_KEYSTORE, "-v" };

			String reqId = null;

			try {
				Process p = Runtime.getRuntime().exec(cmd3);
				// waitFor must finish before exitValue, which throws while the process is still
				// running.
				p.waitFor();
				logger.info("resultado de la ejecucion del cuarto paso=" + p.exitValue());
				if (p.exitValue() != 0) {
					logger.error("EJECUCION DEL KEYTOOL INCORRECTA...ruta fichero peticion : "
							+ RUTA_FICHERO_PETICION + " ruta keystore " + RUTA_KEYSTORE);
					// A keytool failure ends the JVM rather than throwing, even though this
					// constructor declares Exception.
					System.exit(1);
				}
			} catch (Exception e) {
				logger.error("Ha habido una excepcion al ejecutar keytool: " + e);
				System.exit(1);
			}
			
			reqId = solicitaCertificadoEquipo();
			
			// append=false replaces any earlier id, so only the latest request is tracked.
			saveContentsToAFileDeletingOrAppendingFile(reqId,RUTA_ERECEITA + "/conf/ReqID.txt",false);
		
		} else {
			throw new Exception("Datos no validos devueltos por el servidor durante la renovacion de certificados " + datosFarmacia);
		}
				} else {
					logger.error("Datos no validos devueltos por el servidor durante la renovacion de certificados" + datosFarmacia);
					// Reached when the reply is null or carries the exception marker; the inner
					// else covers a missing Codigo.
					throw new Exception("Datos no validos devueltos por el servidor durante la renovacion de certificados " + datosFarmacia);
				}

	}
	
	
	/**
	 * Command-line entry: init() sets the paths, and args[0] is read before the try, so an empty
	 * array fails with ArrayIndexOutOfBoundsException.
	 */
	public RenovadorCertificado(String[] args) {
		init();
		String opcion = args[0];
		logger.info("variable java.home: " + System.getProperty("java.home"));
		logger.info("variable ERECEITA_JRE: " + System.getenv().get("ERECEITA_JRE"));
		String rutakeytool = new String(System.getenv().get("ERECEITA_JRE") + "/bin/keytool");
		logger.info("ruta keytool: " + rutakeytool);
		try {
		// Here the name comes from the installed certificate, and keytool uses fixed paths
		// relative to the working directory instead of the configured ones.
		if (opcion.equals("peticion")) {
		// generar fichero de peticion de firma del certificado con keytool
		String dname = getDNWithCertInfo();
		String[] cmd3 = { rutakeytool, "-certreq", "-alias", "equipo", "-dname", dname, "-sigalg",
				"sha1withrsa", "-file", "../keystore/peticion.cer", "-storepass", CLAVE_KEYSTORE, "-storetype", "jks", "-keystore",
				"../keystore/APIkeystore.keystore", "-storepass", CLAVE_KEYSTORE, "-v" };

		String reqId = null;

		try {
			logger.info("orden keytool " + cmd3);
			Process p = Runtime.getRuntime().exec(cmd3);
			p.waitFor();
			logger.info("resultado de la ejecucion del cuarto paso=" + p.exitValue());
			if (p.exitValue() != 0) {
				logger.error("EJECUCION DEL KEYTOOL INCORRECTA...ruta fichero peticion : "
						+ RUTA_FICHERO_PETICION + " ruta keystore " + RUTA_KEYSTORE);
				System.exit(1);
			}
		} catch (Exception e) {
			logger.error("Ha habido una excepcion al ejecutar keytool: " + e);
			System.exit(1);
		}
		
		reqId = solicitaCertificadoEquipo();
		logger.info("ReqId generado por el servidor: " + reqId );
		// The id is saved twice; the "descarga" branch reads the ./conf copy, while the install
		// step deletes only the RUTA_ERECEITA copy.
		saveContentsToAFileDeletingOrAppendingFile(reqId,RUTA_ERECEITA + "/conf/ReqID.txt",false);
		saveContentsToAFileDeletingOrAppendingFile(reqId,"./conf/ReqID.txt",false);

		} else {
			
			// Any other option does nothing and the process ends normally.
			if (opcion.equals("descarga")) {
				String reqId = readFromFile("./conf/ReqID.txt");
				descargaEInstalaCertEquipo(reqId);
				
			}
		}
		} catch (Exception e) {
			// Every exception in either phase is printed to standard error and ends the process
			// with status 1.
			System.err.println(e);
			System.exit(1);
		}
	}

	/**
	 * Takes the pharmacy IP and code from the current "equipo" certificate, overwriting the static
	 * fields, then queries the service and parses the reply the same way as the map constructor. A
	 * keystore error is rethrown, while a query error exits the JVM.
	 */
	private static String getDNWithCertInfo() throws Exception {
		String dname = null;
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			InputStream stream = new FileInputStream("../keystore/APIkeystore.keystore");
			ks.load(stream, CLAVE_KEYSTORE.toCharArray());
			stream.close();
			X509Certificate certEquipo = (X509Certificate) ks.getCertificate("equipo");
			String nroColegiado[] = {"SERIALNUMBER"};
			// The SERIALNUMBER attribute of the old certificate supplies the IP, and the common
			// name below supplies the provincial code.
			IP_FARMACIA =  CryptoUtil.getInfoFromSubjectsDN(certEquipo, nroColegiado);
			logger.info("IP de la farmacia recuperada del certificado actual: " + IP_FARMACIA);
			String commonName[] = {"COMMONNAME","CN"};
			String cn =  CryptoUtil.getInfoFromSubjectsDN(certEquipo, commonName );
			logger.info("Gestor.fillEquipoVO()  CODIGO PROVINCIAL FARMACIA DEL CERTIFICADO ACTUAL = " + cn);

			CODIGO_FARMACIA =  cn;
		} catch (Exception e1) {

			logger.error("Error recuperando la IP del certifado actual del keystore: " + e1);
			e1.printStackTrace();
			throw e1;
		}
		String datosFarmacia = null;
		logger.info("Realizamos la peticion al servidor para recuperar el codigo nacional y el resto de datos de la farmacia");
		try {
			datosFarmacia = requestFarmInfo(IP_FARMACIA, CODIGO_FARMACIA);

		} catch (Exception e) {
			logger.error("Ha habido una exception recuperando los datos de la farmacia del servidor: " + e);
			e.printStackTrace();
			// Unlike the map constructor, a failed query terminates the process instead of
			// propagating.
			System.exit(1);
		}
		logger.info("El servidor devuelve: " + datosFarmacia);
		if (datosFarmacia != null && datosFarmacia.indexOf("ExcepcionNoControlada") == -1) {
			
		// respuesta con pares clave:valor separados por ';'
			HashMap<String, String> datos = new HashMap<String, String>();
		if (datosFarmacia != null) {
			String re[] = datosFarmacia.split(";");
			for (String str : re) {
				String rei[] = str.split(":");
				if (rei.length == 2) {
					datos.put(rei[0], rei[1]);
				}
			}
		}
		if (datos.get("Codigo") != null && !datos.get("Codigo").trim().isEmpty()) {
			dname = RenovadorCertificado.construyeDname(datos.get("Codigo"), datos.get("Municipio"),
					datos.get("Provincia"), IP_FARMACIA, datos.get("CNF"));
} else {
			throw new Exception("Datos no validos devueltos por el servidor durante la renovacion de certificados " + datosFarmacia);
}
			
		} else {
			logger.error("Datos no validos devueltos por el servidor durante la renovacion de certificados" + datosFarmacia);
			throw new Exception("Datos no validos devueltos por el servidor durante la renovacion de certificados " + datosFarmacia);
		}
		return dname;
	}

static boolean validaIP(final String sIp) {
	final String two_five_five = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";
	final Pattern IPPattern = Pattern.compile("^(?:" + two_five_five + "\\.){3}" + two_five_five + "$");
	return IPPattern.matcher(sIp).matches();
}
	
/**
 * append=false truncates the file first. Any failure is logged and rethrown unchecked, so callers
 * stop on a write error.
 */
public void saveContentsToAFileDeletingOrAppendingFile(String contents, String path, Boolean append) {

		try {

			BufferedWriter out = new BufferedWriter(new FileWriter(path, append));
			out.write(contents);
			logger.debug("escribiendo en el fichero " + path);
			out.close();
			logger.debug("cerrando el fichero");
		} catch (Exception e) {
				String msg = "util.saveContentsToAFileDeletingOrAppendingFile(). Error durante escritura en " + path +"\n"+ e;
				logger.error(msg);
				throw new RuntimeException(msg, e);
		}
	}

/**
 * Joins all lines with no separator, so a file with lines "A", "B", "C" yields "ABC". A missing or
 * unreadable file returns "", and callers must treat that as failure.
 */
public String readFromFile(String fichero) {
	String devolver = "";

	try {
		logger.info("Ruta de Entrada: " + fichero);
		// FileReader asume la codificacion por defecto
		FileReader input = new FileReader(fichero);
		BufferedReader bufRead = new BufferedReader(input);
		String line;
		StringBuffer strb = new StringBuffer();
		line = bufRead.readLine();
		// las lineas se concatenan sin separador
		while (line != null) {
			strb.append(line);
			line = bufRead.readLine();

		}
		bufRead.close();

		if (strb.length() == 0) {
			return "";
		}
		devolver = strb.toString();

		
	} catch (Exception e) {
		logger.error("Error leyendo el fichero " + fichero + "" + e);
		devolver = "";
	}
	return devolver;

}

/**
 * Envia el fichero de peticion al servidor de certificados y devuelve el "ReqID"
 * extraido del html de respuesta.
 */
public String solicitaCertificadoEquipo() throws Exception {
	PostMethod method2=null;
	try {

	HttpClient client = new HttpClient();

	 String urlConnection =
	 "http://"+IP_CERT_SERV+"/certsrv/certfnsh.asp";

	 logger.info("solicitud nuevo certificado. URL " + urlConnection);
	
	method2 = new PostMethod(urlConnection);

		String firmaCSR = readFromFile(RUTA_FICHERO_PETICION);
	logger.info("Fichero Solicitud: "+ firmaCSR);
	// An empty result covers both an empty file and a read error, since readFromFile returns ""
	// for each.
	if (firmaCSR.isEmpty()) {
		throw new Exception("No se ha podido leer el fichero de peticion " + RUTA_FICHERO_PETICION);
	}

	NameValuePair nvp1 = new NameValuePair("CertRequest", firmaCSR);
	NameValuePair nvp2 = new NameValuePair("Mode", "newreq");

	method2.setRequestBody(new NameValuePair[] { nvp1, nvp2 });
	
	// validate() only decides which message is logged; the request is sent either way.
	if (method2.validate()){
	logger.info("SI ESTA PREPARADO PARA EJECUTARSE!");
	} else {
	logger.info("NO ESTA PREPARADO PARA EJECUTARSE!");
	}
	
	Header[] cabeceras2 = null;
	cabeceras2=method2.getRequestHeaders();
	for(int i=0;i<cabeceras2.length;i++){
		logger.info("REQUEST cabeceras["+ i + "]=" +cabeceras2[i].toExternalForm());
	}
	int statusCode = 0;

		statusCode = client.executeMethod(method2);

	logger.info("......statusCODE=" + statusCode);

	// Anything but 200 aborts before the body is read.
	if (statusCode != HttpStatus.SC_OK) {
	throw new Exception("Method failed: " + method2.getStatusLine());
	}

	logger.info("Status Text>>>" + HttpStatus.getStatusText(statusCode));
	logger.info("statusLine>>>" + method2.getStatusLine());
	HttpState state = client.getState();

	Cookie[] c = state.getCookies();
	

	for (Cookie t: c){
	logger.info("Cookie: " + t.getName()+ ", Value: " +t.getValue() + ", IsPersistent?: " +t.isPersistent()+ ", Expiry Date: " + t.getExpiryDate()+", Comment: "+ t.getComment());
	}
	if (statusCode == -1) {
	throw new Exception(
			"Error en la comunicacion con el servidor. Codigo respuesta. "
					+ statusCode);

		}

	if (!(method2.isRequestSent()))
	throw new Exception(
			"NO se ha enviado la peticion!!");

	String contents = method2.getResponseBodyAsString();
	logger.info("++++++++++++++++++++++++++++++++++++++++++++++");
	logger.info("HTML DE LA PAGINA2 DE SOLICITUD DE CERTIFICADO");
	logger.info("++++++++++++++++++++++++++++++++++++++++++++++\n" + contents);
	// A 200 response can still carry the server's error page, so the HTML is checked for its error
	// phrase.
	if (contents.contains("Error en su solicitud")) {
		throw new Exception(
				"HA HABIDO ERROR EN LA SOLICITUD DEL CERTIFICADO EQUIPO!!:\n " + contents);
	}
	// compruebo que posicion tiene la cadena identificativa

	Optional<String> res = textosId.stream().filter(s -> (contents.indexOf(s)!= -1)).findFirst();
	
	if (res.isPresent()) {
		 String coinc=res.get();
		logger.info("coincidencia =" + coinc);
		// For "... El Id de su solicitud es 57. ..." the text after the phrase is " 57. ...", the
		// cut at the first '.' gives " 57", and trim returns "57"; with no '.' after the phrase,
		// substring throws StringIndexOutOfBoundsException.
		String sv = contents.substring(contents.indexOf(coinc)+coinc.length());
		String sv2 = sv.substring(0, sv.indexOf('.'));
	return sv2.trim();
	
	} else {
			throw new Exception("Error solicitando el certificado. No hay coincidencias para ninguna de las siguientes cadenas en el html devuelto por el servidor. \n" +textosId+":\n HTML:\n"+contents);
	}
	
	} finally {
	if (method2 != null) {
	method2.releaseConnection();
	}
	}

}

/**
 * Frames the trace with "------" lines and CRLF breaks, so multi-line traces stand out in the log.
 */
public String stack2string(Exception e) {
	try {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return "------\r\n" + sw.toString() + "------\r\n";

	} catch (Exception e2) {
		return e.toString();

	}
}
	/**
	 * Comprueba si el certificado con el ReqID indicado ya ha sido emitido, lo
	 * descarga y lo importa en el keystore.
	 * 
	 * @param ReqID
	 * @return true si ha habido algun error o el certificado aun no se ha emitido,
	 *         false si se ha instalado
	 */
	 public boolean descargaEInstalaCertEquipo(String ReqID) {

			logger.info("CerLogic.descargaEInstalaCertEquipo(). INICIO");
			
			
			// A single client serves both the status POST and the later download GET.
			HttpClient client = new HttpClient();

			String url = "http://" + IP_CERT_SERV + "/certsrv/certfnsh.asp";
			logger.info("CertLogic.descargaEInstalaCertEquipo(). URL acceso a la CONSULTA: " + url); 
			
			PostMethod method = new PostMethod(url);

			method.addRequestHeader("Accept-encoding", "gzip, deflate");
			method.addRequestHeader("Connection", "Keep-Alive");

			// Mode=chkpnd asks the server for the status of a pending request instead of
			// submitting a new one.
			NameValuePair nvp1 = new NameValuePair("Mode", "chkpnd");
			NameValuePair nvp2 = new NameValuePair("ReqID", ReqID);
			NameValuePair nvp3 = new NameValuePair("TargetStoreFlags", "0");
			NameValuePair nvp4 = new NameValuePair("SaveCert", "yes");

			method.setRequestBody(new NameValuePair[] { nvp1, nvp2, nvp3, nvp4 });

			int statusCode = 0;

			try {
				statusCode = client.executeMethod(method);
				logger.info("CertLogic.descargaEInstalaCertEquipo(). POST ejecutado, status code " + statusCode);
				if (statusCode != HttpStatus.SC_OK) {
					logger.error(
							"CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n " + method.getStatusLine());
					method.releaseConnection();
					return true;
				}
			} catch (Exception e) {
				logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n" + stack2string(e));
				method.releaseConnection();
				return true;
			}

			if (!(method.isRequestSent())){
				logger.error(
						"CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n No se ha enviado la peticion");
				method.releaseConnection();
				return true;
			}
			
			String contents = null;

			// dentro del contenido debe aparecer la cadena
			String valida = "Se emiti&oacute; el certificado que ha solicitado.";
			
			try {
				contents = method.getResponseBodyAsString();

				logger.info("CertLogic.descargaEInstalaCertEquipo(). Respuesta servidor: " + contents);  

				if (contents == null) {
					logger.info(
							"CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion certificado:\n El contenido de la respuesta asociada a la peticion de estado del certificado es nulo");
					method.releaseConnection();
					return true;

				}
				
				if (!(contents.contains(valida))) {
					logger.info("CertLogic.descargaEInstalaCertEquipo(). El certificado aún no ha sido emitido.");
					method.releaseConnection();
					return true;

				}
				

			} catch (Exception e) {
				logger.error( "CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n"+ stack2string(e));
				method.releaseConnection();
				return true;
			}

			// cierro conexion metodo anterior
			method.releaseConnection();
			

			// descargar certificado

			url = "http://" + IP_CERT_SERV + "/certsrv/certnew.cer" + "?ReqID=" + ReqID + "&Enc=b64";

			logger.info("CertLogic.descargaEInstalaCertEquipo(). URL acceso a la PETICION descarga: " + url);

			GetMethod getmethod = new GetMethod(url);

			statusCode = 0;

			try {

				statusCode = client.executeMethod(getmethod);
				if (statusCode != HttpStatus.SC_OK) {
					logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en descarga certificado:\n " + getmethod.getStatusLine());
					getmethod.releaseConnection();
					return true;
				}
				contents = getmethod.getResponseBodyAsString();
				// Overwrites any earlier download at RUTA_CERT_EQUIPO.
				saveContentsToAFileDeletingOrAppendingFile(contents, RenovadorCertificado.RUTA_CERT_EQUIPO, false);
				getmethod.releaseConnection();
			} catch (Exception e1) {
				
					logger.error("CertLogic.descargaEInstalaCertEquipo(). Fallo en peticion cerrtificado:\n"+ stack2string(e1));
					getmethod.releaseConnection();
					return true;

			}

			Map<String, String> env= System.getenv();
			logger.info("_____________________________________________");
			// Logs only the environment variable names, not their values.
			for (String envName : env.keySet()) {
				logger.info(envName);
			}
			logger.info("_____________________________________________");
			String rutakeytool = System.getenv().get("ERECEITA_JRE") + "/bin/keytool";
			logger.info("CertLogic.descargaEInstalaCertEquipo(). ruta herramienta keytool:  " + rutakeytool);    
			// Imports the downloaded certificate under alias "equipo", the alias whose key
			// produced the signing request.
			String[] cmd = { rutakeytool, "-importcert", "-trustcacerts", "-file", RenovadorCertificado.RUTA_CERT_EQUIPO, "-alias",
					"equipo", "-keystore", RenovadorCertificado.RUTA_KEYSTORE, "-storepass", CLAVE_KEYSTORE, "-v" };

			
			try {

				Process p = Runtime.getRuntime().exec(cmd);

				p.waitFor();
				logger.info( "CertLogic.descargaEInstalaCertEquipo(): resultado de la importacion del certificado: " + p.exitValue());
				if (p.exitValue() != 0) {
					// keytool reports its error text on standard output, so that stream is read.
					logger.info("CertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n" + stringFromStream(p.getInputStream()));
					return true;
				}

			} catch (Exception e) {
				logger.error("CertLogic.descargaEInstalaCertEquipo(). Ejecucion keytool con error:\n" + stack2string(e));
				return true;
			}

			// borrar certificado .p12 existente
			deleteFile(RUTA_CERT_EQUIPO_P12);
			
			
			// ejecutar el exportador (solo en windows)
			try {

				// The exporter runs only when os.name contains "WINDOWS"; its failures are only
				// logged and do not change the result.
				boolean windows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1;
				if (windows) {
					Process p = Runtime.getRuntime().exec(RUTA_EXPORTADOR );
					p.waitFor();
					logger.info("CertLogic.descargaEInstalaCertEquipo(): resultado de la exportacion del certificado: " + p.exitValue());
					if (p.exitValue() != 0) {
						logger.info("CertLogic.descargaEInstalaCertEquipo(). Exportacion del certificado, ejecucion keytool con error:\n" + stringFromStream(p.getInputStream()));						
					}
				}

			} catch (Exception e) {
				logger.error("CertLogic.descargaEInstalaCertEquipo(). Exportacion del certificado, Ejecucion keytool con error:\n" + stack2string(e));
			}
			
			// borrar el certificado descargado y el fichero del ReqID
			logger.info("Borrando fichero " + RUTA_CERT_EQUIPO);
			// These files are removed only after a successful import; the early returns keep them.
			deleteFile(RUTA_CERT_EQUIPO);
			logger.info("Borrando fichero " + RUTA_ERECEITA + "/conf/ReqID.txt");
			deleteFile(RUTA_ERECEITA + "/conf/ReqID.txt");
			
			
			return false;
	}


	        /**
	         * The boolean result of File.delete is ignored, so a missing or locked file goes
	         * unreported.
	         */
	        public void deleteFile(String filePath) {          
	                File f = new File(filePath);
	                f.delete();
	        }

		/**
		 * Reads in 1024-byte chunks and decodes each one with the platform default charset; a null
		 * stream is logged and then fails at the first read.
		 */
		public String stringFromStream(InputStream in) throws IOException {
		if (in != null){
			logger.debug("in no nulo");	
		} else {logger.debug("in  nulo");	
		}
		
		StringBuffer out = new StringBuffer();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) != -1;) {
			out.append(new String(b, 0, n));
		}
		return out.toString();
		}

	/**
	 * Util to get String response for given URL
	 * 
	 * @param i_url
	 * @param enableCertCheck
	 * @return
	 */
	public static String request(String i_url, boolean enableCertCheck) throws Exception {
		URL url = new URL(i_url);
		String ret = null;
		BufferedReader reader = null;
		HttpURLConnection httpConnection = (HttpsURLConnection) url.openConnection();

		if (!enableCertCheck) {
			setAcceptAllVerifier((HttpsURLConnection) httpConnection);
		}
		reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()), 1);
		char[] buf = new char[1024];
		StringBuilder sb = new StringBuilder();
		int count = 0;
		while (-1 < (count = reader.read(buf))) {
			sb.append(buf, 0, count);
		}
		ret = sb.toString();
		reader.close();

		return ret;
	}

	/**
	 * Monta la cadena de texto del distinguished name (que permite diferenciar un
	 * certificado de otro).
	 * 
	 * CN=codigo provincial farmacia, OU=Farmacia, O=Colegio Oficial de
	 * Farmaceuticos de (nombre provincia), L=municipio de la farmacia,
	 * S=provincia, C=ES, SERIALNUMBER=IP de la farmacia[, DC=codigo nacional]
	 *
	 */
	static String construyeDname(String codigoProvincialFarmacia, String municipio, String provincia, String IPFarmacia,
			String codigoNacionalFarmacia) {
		String cadena = "";
		cadena = cadena + "CN=" + codigoProvincialFarmacia + ",OU=Farmacia,O=Colegio Oficial de Farmaceuticos de "
				+ escapaDn(provincia) + ",L=" + escapaDn(municipio) + ",S=" + escapaDn(provincia) + ",C=ES,SERIALNUMBER=" + IPFarmacia;
		// The DC attribute is left out when the national code is null or empty.
		if ((codigoNacionalFarmacia != null) && (codigoNacionalFarmacia.length() > 0))
			cadena = cadena + ",DC=" + codigoNacionalFarmacia;
		logger.info("cadena construida dname {" + cadena + "}");

		return cadena;
	}

	/**
	 * Backslashes are doubled before commas are escaped, so the added escapes are not doubled
	 * again: a\b,c becomes a\\b\,c. Null is returned unchanged.
	 */
	private static String escapaDn(String valor) {
		if (valor == null) {
			return null;
		}
		return valor.replace("\\", "\\\\").replace(",", "\\,");
	}

	/**
	 * Consulta al servicio web los datos de la farmacia. Se le pasa la IP (y el
	 * codigo si se conoce) y devuelve una cadena del tipo
	 * Codigo:...;Farmacia:...;Provincia:...;Municipio:...;CNF:...;
	 * 
	 * @param ipFarmacia
	 * @param codigoFarmacia
	 * @return
	 */
	public static String requestFarmInfo(String ipFarmacia, String codigoFarmacia) throws Exception {
		// Adds the cnf parameter only when a code is known. The reply is decoded as UTF-8, the
		// connection keeps the default certificate checks, and every exception reaches the caller.
		String urlStr = "https://ws.consultas.example/ConsultaDatosFarmacia.aspx?ip=" + ipFarmacia;
		if (codigoFarmacia != null) {
			urlStr = "https://ws.consultas.example/ConsultaDatosFarmacia.aspx?ip=" + ipFarmacia + "&cnf=" + codigoFarmacia;
		}
		logger.info("Solicitud de datos de farmacia al Nodo. URL: " + urlStr);

		URL url = new URL(urlStr);
		String ret = null;
		BufferedReader reader = null;
		HttpURLConnection httpConnection = (HttpsURLConnection) url.openConnection();

		reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"), 1);
		char[] buf = new char[1024];
		StringBuilder sb = new StringBuilder();
		int count = 0;
		while (-1 < (count = reader.read(buf))) {
			sb.append(buf, 0, count);
		}
		ret = sb.toString();
		reader.close();

		return ret;
	}

	/**
	 * Passing null key and trust managers to SSLContext.init selects the JSSE defaults. The
	 * hostname verifier set here is the platform default.
	 */
	protected static void setAcceptAllVerifier(HttpsURLConnection connection)
			throws NoSuchAlgorithmException, KeyManagementException {

		// Create the socket factory.
		// Reusing the same socket factory allows sockets to be
		// reused, supporting persistent connections.
		if (null == sslSocketFactory) {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			sslSocketFactory = sc.getSocketFactory();
		}

		// Install the platform's default host verifier
		connection.setSSLSocketFactory(sslSocketFactory);
		connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	}

	/**
	 * IP Servidor Certificados de Pro, salvo que config.xml traiga ip.servidor.certificados
	 */
	private static String IP_CERT_SERV = java.util.Objects.requireNonNullElse(Conf.getProperty("ip.servidor.certificados"), "10.200.1.11");

	static {
		// Runs after the field above in textual order, so the address that the query host resolves
		// to overrides even a configured server: one of two fixed addresses selects the matching
		// server, and any other result keeps the current value.
		try {
			// el entorno se deduce de la IP a la que resuelve el servicio web
			InetAddress address = InetAddress.getByName("ws.consultas.example");
			if ("10.200.1.111".equals(address.getHostAddress())){
				IP_CERT_SERV = "10.200.1.111";
				logger.info("Se usara la IP Servidor Certificados de PRE: " + IP_CERT_SERV);
			} else {
				if ("10.200.0.110".equals(address.getHostAddress())){
					IP_CERT_SERV = "10.200.0.110";
					logger.info("Se usara la IP Servidor Certificados de DES: " + IP_CERT_SERV);
				} else {
				logger.info("Se usara la IP Servidor Certificados de PRO: " + IP_CERT_SERV);
				}
					
			}
		} catch (Exception e) {
			// A resolution failure is only logged and leaves IP_CERT_SERV unchanged.
			logger.error("Error durante la recuperacion de la IP ws.consultas.example: " + e);
			e.printStackTrace();
		}
	}

}
