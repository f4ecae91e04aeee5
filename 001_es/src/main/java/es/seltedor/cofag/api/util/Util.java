/*
 * Static helpers for the rest of the API: reading and writing text and binary files, copying,
 * zipping and unzipping, date arithmetic and formatting, masking and pretty-printing XML for logs,
 * building and patching confirmation XML with dom4j, and keeping a .bk backup of the configured
 * keystore. Shared static state is the logger, one date format and one number format, and the hm
 * digit-to-letter table read by validacionGTIN13. The keystore methods work as a cycle:
 * saveAPIKeystore writes the backup, and ckeckCopiaSeguridadKeystore inspects the live store and
 * calls recuperarCopiaKeystore to put the backup back. Many methods log errors and return null, an
 * empty string, false or an empty list instead of throwing.
 */
package es.seltedor.cofag.api.util;

import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.mail.EMailBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

public class Util {
	static Logger logger = Logger.getLogger(Util.class);
	/**
	 * Shared by every caller. SimpleDateFormat keeps mutable parse state and is not synchronized,
	 * so concurrent use of this one instance needs outside locking. The date helpers below build a
	 * fresh SimpleDateFormat on each call instead.
	 */
	public static final SimpleDateFormat FormatoFechaXSD = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * No grouping and at most three fraction digits, with trailing zeros dropped: 12.34567 formats
	 * as 12.346 and 3.0 as 3. The decimal separator follows the default locale, and this shared
	 * instance is not synchronized.
	 */
	public static NumberFormat formatter = new DecimalFormat("###.###");
	/**
	 * Maps check positions 0 to 9 to single letters. It is filled once in the static block below
	 * and is read only by validacionGTIN13, where a position outside 0..9 yields null.
	 */
	private static HashMap<Integer, String> hm = new HashMap<Integer, String>();
	
	static{
		hm.put(0, "A");hm.put(1, "B");hm.put(2, "C");hm.put(3, "D");hm.put(4, "E");hm.put(5, "F");hm.put(6, "G");
		hm.put(7, "H");hm.put(8, "K");hm.put(9, "M");
	}

	/**
	 * Deletes everything under dir, depth first, but leaves dir itself in place. dir must be an
	 * existing directory: listFiles returns null otherwise, and the loop then throws
	 * NullPointerException. Failed deletions go unnoticed because the boolean from delete is
	 * discarded.
	 */
	public static void purgeDirectory(File dir) {
		for (File file : dir.listFiles()) {
			// A subdirectory is emptied before its own delete call below, because File.delete
			// removes a directory only when it has no entries.
			if (file.isDirectory())
				purgeDirectory(file);
			file.delete();
		}
	}

	/**
	 * Files.copy without options refuses to replace an existing dest and throws
	 * FileAlreadyExistsException. Contrast copyFile, which truncates and overwrites the target.
	 */
	public static void copyFileUsingJava7Files(File source, File dest)
			throws IOException {
		Files.copy(source.toPath(), dest.toPath());
	}

	/**
	 * Byte copy in 1 KiB chunks that creates out or truncates it. Any failure propagates to the
	 * caller. Both streams are closed in the finally block whether the copy finished or not.
	 */
	public static void copyFile(File in, File out) throws Exception {
		FileInputStream fis = new FileInputStream(in);
		FileOutputStream fos;
		// If out cannot be opened, the input stream that is already open is closed here before
		// rethrowing, since the finally below covers only the copy loop.
		try {
			fos = new FileOutputStream(out);
		} catch (IOException e) {
			fis.close();
			throw e;
		}
		try {
			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Returns the whole file as one string with line breaks removed, so lines a and b give ab.
	 * Decoding uses the platform default charset. A missing or unreadable file is logged and
	 * yields an empty string, the same as an empty file does, so callers cannot tell these cases
	 * apart.
	 */
	public static String readFromFile(String fichero) {
		try {
			logger.debug("Ruta de Entrada: " + fichero);
			FileReader input = new FileReader(fichero);
			BufferedReader bufRead = new BufferedReader(input);
			String line;
			StringBuffer strb = new StringBuffer();
			while ((line = bufRead.readLine()) != null) {
				strb.append(line);
			}
			bufRead.close();
			if (strb.length() == 0) {
				return "";
			}
			return strb.toString();
		} catch (Exception e) {
			logger.error("Util.readFromFile(). Error durante la recuperacion del fichero: "
					+ fichero + "\n" + stack2string(e));
			return "";
		}

	}

	/**
	 * Same as readFromFile, but a newline follows every line read. This turns CRLF into LF and
	 * adds a final newline even when the file has none: "a\r\nb" becomes "a\nb\n".
	 */
	public static String readFromFile2(String fichero) {
		try {
			logger.debug("Ruta de Entrada: " + fichero);
			FileReader input = new FileReader(fichero);
			BufferedReader bufRead = new BufferedReader(input);
			String line;
			StringBuffer strb = new StringBuffer();
			while ((line = bufRead.readLine()) != null) {
				strb.append(line + "\n");
			}
			bufRead.close();
			if (strb.length() == 0) {
				return "";
			}
			return strb.toString();
		} catch (Exception e) {
			logger.error("Util.readFromFile2(). Error durante la recuperacion del fichero: "
					+ fichero + "\n" + stack2string(e));
			return "";
		}
	}

	/**
	 * Returns a raw list of String lines without separators. A missing file returns an empty list
	 * before any reading and without logging. An I/O error partway through is logged, and the
	 * lines read so far are returned.
	 */
	public static ArrayList readFileLineByLine(String fichero) {
		String line;
		ArrayList arr = new ArrayList();
		try {
			if (!existeFichero(fichero)) {
				return arr;
			}
			logger.debug("Ruta de Entrada: " + fichero);
			FileReader input = new FileReader(fichero);
			BufferedReader bufRead = new BufferedReader(input);
			StringBuffer strb = new StringBuffer();
			while ((line = bufRead.readLine()) != null) {
				arr.add(line);
			}
			bufRead.close();
		} catch (Exception e) {
			logger.error("Util.readFileLineByLine(). Error durante la recuperacion del fichero: "
					+ fichero + "\n" + stack2string(e));
		}
		return arr;
	}

	/**
	 * Overrides the root logger and threshold in the properties obtained from Conf, then reapplies
	 * them through log4j. For traceLevel DEBUG and appender A1, the root logger becomes "DEBUG,
	 * A1". Other entries stay as Conf returned them.
	 */
	public static void changeLogFile(String appender, String traceLevel) {
		Properties props = Conf.getLog4jProperties();
		props.setProperty("log4j.rootLogger", traceLevel + ", " + appender);
		props.setProperty("log4j.threshold", traceLevel);
		PropertyConfigurator.configure(props);
	}

	/**
	 * Appending variant: contents go to the end of an existing file, and the file is created if it
	 * is absent.
	 */
	public static void saveContentsToAFile(String contents, String path)
			throws APIException {
		saveContentsToAFile(contents, path, true);
	}

	/**
	 * FileWriter encodes with the platform default charset, and append false truncates the file
	 * first. Any failure, such as a missing parent directory, is logged and rethrown as an
	 * APIException that carries the path.
	 */
	public static void saveContentsToAFile(String contents, String path,
			boolean append) throws APIException {
		logger.debug("Guardando en " + path);
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(path, append));
			out.write(contents);
			out.close();
			return;
		} catch (Exception e) {
			String msg = "util.saveContentsToAFile(). Error durante escritura en "
					+ path + "\n" + e;
			logger.error(msg);
			throw new APIException(msg);
		}

	}
	
	
	/**
	 * Creates or truncates path and writes the whole array. An IOException is only logged, so the
	 * method returns normally even when nothing was written, and this body raises no APIException.
	 */
	public static void saveBinaryContentsToAFile(byte[] content, String path) throws APIException{
		try {
			FileOutputStream fis = new FileOutputStream(path);
			fis.write(content);
			fis.flush();
			fis.close();
		}catch(IOException ioe){
			logger.error(stack2string(ioe));
		}
	}

	/**
	 * The buffer is sized from Content-Length when present. Returns null on zero length or on an IOException.
	 */
	public static byte[] getBytesFromURLConnection(String rutaWebFichero)  {
		// Descarga el contenido binario de la URL especificada
		URL url = null;
		URLConnection urlc = null;
		InputStream is = null; 
		try {
			url = new URL(rutaWebFichero);
			urlc = url.openConnection();
			int length = urlc.getContentLength();
			is = urlc.getInputStream();
			if (length == 0){
				logger.error("Util.getBytesFromURLConnection(). Error no hay datos en el servidor");
				return null;
			}
			// A negative length means the server sent no Content-Length. The body is then buffered
			// in 1 KiB chunks until end of stream instead of going into a fixed-size array.
			if (length < 0){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = is.read(buf)) != -1) {
					baos.write(buf, 0, n);
				}
				return baos.toByteArray();
			}
			// With a known length, the array is sized exactly from the header and filled one byte
			// at a time.
			byte deita[] = new byte[length];
			is = urlc.getInputStream();
			int i = 0, ch;
			while ((ch = is.read()) != -1) {
				deita[i++] = (byte) ch;
			}
			return deita;
		}catch (IOException ioe ){
			logger.error("Util.getBytesFromURLConnection(). Error IO :\n "+ stack2string(ioe));
			return null;
		} finally {
			try {
				if (is != null){
					is.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads a resource through the system class loader and joins its lines with no separator.
	 * Unlike readFromFile, every failure returns null rather than an empty string: resource not
	 * found, empty resource, or read error.
	 */
	public static String readFileFromClasspath(String fileName)
	{
		try{
			logger.debug("Util.readFileFromClasspath() fichero: "+fileName);
			InputStream stream=null;
			try{
				stream = getInputStreamFromRelativeFilePathName(fileName);	
			}catch(Exception e){
				logger.warn("Util.readFileFromClasspath(): "+ e);
				return null;
			}
			if (stream == null){
				logger.debug("Util.readFileFromClasspath(): el fichero "+ fileName+ " no se ha podido cargar del classpath del API");
				return null;
			}
			else{
				BufferedReader bufRead = new BufferedReader(new InputStreamReader(stream));
				String line;
				StringBuffer strb = new StringBuffer();
				while ((line = bufRead.readLine()) != null)
				{
					strb.append(line);
				}
				bufRead.close();

				if (strb.length() == 0){
					return null;
				}
				return strb.toString();
			}
		}catch (Exception e){
			logger.warn("Util.readFileFromClasspath(): Error cargando fichero "+fileName+" del classpath del API:\n"+stack2string(e));
			return null;
		}
	}

	/**
	 * in must not be null: the null branch only logs, and in.read then throws
	 * NullPointerException. Each chunk of up to 1024 bytes is decoded with the platform default
	 * charset. The stream is not closed here.
	 */
	public static String stringFromStream(InputStream in) throws IOException{
		if( in != null ){
			logger.debug( "in no nulo" );
		}
		else{		
			logger.debug( "in  nulo" );
		}
		StringBuffer out = new StringBuffer();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) != -1;) {
			out.append(new String(b, 0, n));
		}
		return out.toString();
	}

	/**
	 * The name is resolved against the system class path roots and takes no leading slash. A
	 * missing resource gives null rather than an exception.
	 */
	public static InputStream getInputStreamFromRelativeFilePathName(String filePathName)	{
		return ClassLoader.getSystemResourceAsStream(filePathName);
	}

	/**
	 * Encodes with the platform default charset, so non-ASCII text reads back correctly only when
	 * decoded with that same charset.
	 */
	public static InputStream streamfromString(String str){
		return new ByteArrayInputStream(str.getBytes());
	}

	/**
	 * Wraps the text in a character reader for SAX parsing, so no byte conversion or charset is
	 * involved.
	 */
	public static InputSource inputSourceFromString(String str){
		return new InputSource(new StringReader(str));
	}

	/**
	 * Produces a log-friendly copy of xml by masking first and indenting second. With debug off,
	 * removeSensibleData runs and returns an empty string for the four request types it matches.
	 * That empty text then fails to parse, and the catch returns it, so such requests print as
	 * empty. On any parse failure the masked text is returned unindented, not the input.
	 */
	public static String prettyPrint(String xml) {
		if (!logger.isDebugEnabled()) {
			xml = Util.removeSensibleData(xml);
		}
		xml = Util.removeBase64Stuff(xml);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// No se resuelven entidades externas del XML recibido
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// The SAXReader wraps the configured XMLReader, so the entity features set above also
			// apply when dom4j reads the text.
			SAXReader reader = new SAXReader(parser.getXMLReader());
			Document doc = reader.read(inputSourceFromString(xml.trim()));
			// createPrettyPrint puts each element on its own indented line and trims text content.
			OutputFormat format = OutputFormat.createPrettyPrint();
			StringWriter str = new StringWriter();
			XMLWriter writer = new XMLWriter(str, format);
			writer.write(doc);
			String rtn = str.getBuffer().toString();
			writer.close();
			return rtn;
		} catch (Exception e) {
			return xml;
		}
	}

	/**
	 * Formats the current moment in the default time zone. A null pattern falls back to the same
	 * yyyy-MM-dd'T'HH:mm:ss pattern as FormatoFechaXSD. With HH:mm at five past nine, the result
	 * is 09:05. An invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
	 */
	public static String getFechaFormatada(String formato)
	{
		if(formato==null)
		{
			logger.debug("Util.getFechaFormatada(). El formato de la fecha es nulo. Se utilizar\u00e1 el valor por defecto: yyyy-MM-dd'T'HH:mm:ss");
			formato="yyyy-MM-dd'T'HH:mm:ss";
		}
		//Recupero la fecha actual del sistema
		Calendar calendario= Calendar.getInstance();

		Date fecha= calendario.getTime();
		SimpleDateFormat formatoDeFecha= new SimpleDateFormat(formato);
		return formatoDeFecha.format(fecha);		
	}   


	/**
	 * No null default here: a null pattern makes the SimpleDateFormat constructor throw
	 * NullPointerException. The date is formatted in the default time zone.
	 */
	public static String getFechaFormatada(String formato, java.util.Date fecha)
	{		
		SimpleDateFormat formatoDeFecha= new SimpleDateFormat(formato);
		return formatoDeFecha.format(fecha);		
	}

	/**
	 * Keeps the .bk backup of the configured keystore up to date. The live store must hold a
	 * private key, a certificate chain and a certificate under the certificados.alias.equipo
	 * alias, plus a certificate under the other configured alias; only then is it copied. The copy
	 * runs when the backup is missing or empty, or when the backup's equipo certificate differs
	 * from the live one. Every failure is logged and not rethrown.
	 */
	public static void saveAPIKeystore() {
		X509Certificate cer_equipo = null;
		X509Certificate cer_sergas = null;
		KeyStore ks = null;
		RSAPrivateKey prkequipo = null;
		Certificate cadenaCertificados[] = null;
		try {
			String tipokeystore = Conf
					.getProperty("certificados.keystore.type", true);
			String passkeystore = Conf.getProperty("certificados.keystore.pass",
					true);
			String rutarelativakeystore = Conf.getProperty(
					"certificados.keystore.file", true);
			ks = UtilKeyStore.getKeyStore(rutarelativakeystore, tipokeystore,
					passkeystore);
			String certsAliasEquip = Conf.getProperty("certificados.alias.equipo",
					true);
			String certsAliasSergas = Conf.getProperty("certificados.alias.sergas",
					true);
			prkequipo = (RSAPrivateKey) ks.getKey(certsAliasEquip,
					passkeystore.toCharArray());
			cadenaCertificados = ks.getCertificateChain(certsAliasEquip);
			cer_sergas = (X509Certificate) ks.getCertificate(certsAliasSergas);
			cer_equipo = (X509Certificate) ks.getCertificate(certsAliasEquip);
			File backUpFile = new File(
					Conf.getProperty("certificados.keystore.file") + ".bk");
			boolean realizarCopia = false;
			if (!backUpFile.exists() || backUpFile.length() == 0) {
				// El backup esta vacio es copiar y porsiacaso
				realizarCopia = true;
			}
			// This check runs before any copy, so a keystore missing one of these entries never
			// overwrites an existing backup. The exception thrown here ends in the catch below.
			if ((cer_sergas == null) || (cer_equipo == null)
					|| (prkequipo == null) || (cadenaCertificados == null)) {
				throw new Exception(
						"Uno de los certificados obligatorios del keystore no esta presente");
			}
			if (realizarCopia) {
				// Hago un backUp sabiendo que esta ok
				Util.copyFile(new File(rutarelativakeystore), new File(
						rutarelativakeystore + ".bk"));
			} else {
				// El backup ya existe
				KeyStore ksbk = null;
				X509Certificate cer_equipobk = null;
				// The backup is opened with the same type and password as the live store. If it
				// has no certificate under the equipo alias, the equals call below throws
				// NullPointerException; the catch logs it and no copy is made.
				ksbk = UtilKeyStore.getKeyStore(
						Conf.getProperty("certificados.keystore.file", true)
								+ ".bk", tipokeystore, passkeystore);
				cer_equipobk = (X509Certificate) ksbk
						.getCertificate(certsAliasEquip);
				// Es posible que se deba realizar un backUp porque hubo cambios
				// de certificados
				if (!cer_equipobk.equals(cer_equipo)) {
					logger.info("Condiciones para el copiado del repositorio de claves superado. Se procede a realizar la copia");
					Util.copyFile(new File(rutarelativakeystore), new File(
							rutarelativakeystore + ".bk"));
					logger.info("Copia realizada con exito");
				}
			}
		} catch (Exception e) {
			logger.error("El evento de copiado de seguridad del keystore no ha podido realizarse. Razon: "+e+"\n"+Util.stack2string(e));
		}
	}

	/**
	 * Restores the live keystore from its .bk copy. A missing or zero-length backup returns false
	 * and touches nothing. Otherwise the live file is deleted first and the backup is then copied
	 * over it. If copyFile throws, the method logs and returns false, with the live file already
	 * deleted.
	 */
	public static boolean recuperarCopiaKeystore() {
		File backUp = new File(Conf.getProperty("certificados.keystore.file")
				+ ".bk");
		if (!backUp.exists() || backUp.length() == 0) {
			logger.debug("WARN. Se ha intentado acceder a la copia de seguridad pero este fichero esta vacio o corrupto. Se aborta la copia");
			return false;
		}
		logger.debug("Conf.realizarCopiaConfig(). Fin");

		try {
			File origen = new File(
					Conf.getProperty("certificados.keystore.file", true));
			// Borro el repositorio fisico y copio encima la copia de seguridad
			origen.delete();
			origen = new File(
					Conf.getProperty("certificados.keystore.file", true));
			backUp.createNewFile();
			Util.copyFile(backUp, origen);
			return true;
		} catch (Exception e) {
			logger.error("Conf.recuperarCopiaKeystore(). No ha sido posible realizar copia del keystore:\n"
					+ stack2string(e));
			return false;
		}
	}

	/**
	 * True only when the system property ereceita.acceso.ts is exactly the lowercase string true.
	 * An unset property, TRUE, or any other value gives false.
	 */
	public static boolean entornoTS(){
		return (System.getProperty("ereceita.acceso.ts")!=null && System.getProperty("ereceita.acceso.ts").equals("true"));		
	}

	/**
	 * Logs both configured certificates at info level. A missing alias leaves a null certificate
	 * whose toString call throws. That, like any keystore error, is logged as an error and not
	 * rethrown.
	 */
	public static void pintaContenidoCertificados(){
		logger.debug("Util.pintaContenidoCertificados()");
		X509Certificate cer_sergas;
		X509Certificate cer_equipo;
		String certsKeystoreFile = null;
		String certsKeystoreType = null;
		String certsKeystorePass = null;
		String certsAliasEquip = null;
		String certsAliasSergas = null;
		try{
			certsKeystoreFile = Conf.getProperty("certificados.keystore.file",true);
			certsKeystoreType = Conf.getProperty("certificados.keystore.type",true);
			certsKeystorePass = Conf.getProperty("certificados.keystore.pass",true);
			certsAliasEquip = Conf.getProperty("certificados.alias.equipo",true);
			certsAliasSergas = Conf.getProperty("certificados.alias.sergas",true);
			KeyStore keystore = UtilKeyStore.getKeyStore(certsKeystoreFile, certsKeystoreType, certsKeystorePass);
			cer_sergas = (X509Certificate)keystore.getCertificate(certsAliasSergas);
			cer_equipo = (X509Certificate)keystore.getCertificate(certsAliasEquip);
			logger.info("Certificado Sergas:\n "+cer_sergas.toString());
			logger.info("Certificado Equipo:\n "+cer_equipo.toString());
		}catch(Exception e){
			logger.error("Util.pintaContenidoCertificados(). Error al acceder al Keystore: "+e);
		}
	}

	/**
	 * Blanks the body of every element named in EMailBuilder.XPATH_SENSIBLES_5CHARS, so
	 * <X>abc\ndef</X> becomes <X>-</X>. The lazy [\s\S]*? spans line breaks and stops at the first
	 * closing tag of that name. Only tags written exactly as <name>, without attributes or a
	 * namespace prefix, match, and each name is used as regex text. Null or empty input is
	 * returned unchanged.
	 */
	public static String removeBase64Stuff(String xml) {

		if (xml == null || xml.length() == 0) {
			return xml;
		}
		try {
			for (int i = 0; i < EMailBuilder.XPATH_SENSIBLES_5CHARS.length; i++) {
				String rep = EMailBuilder.XPATH_SENSIBLES_5CHARS[i];
				xml = xml.replaceAll("<" + rep + ">[\\s\\S]*?<\\/" + rep + ">",
						"<" + rep + ">-</" + rep + ">");
			}
			return xml;
		} catch (Exception e) {
			logger.warn("removeBase64Stuff Error eliminando info sensible en trazas "
					+ xml, e);
		}
		return xml;

	}

	/**
	 * xml must not be null, because the indexOf calls run outside the try. If the text contains
	 * any of the four request names tested here, the whole message becomes an empty string.
	 * Otherwise elements listed in EMailBuilder.XPATH_SENSIBLES are blanked as in
	 * removeBase64Stuff, and removeBase64Stuff is then applied too. A regex failure returns the
	 * text masked as far as it got.
	 */
	public static String removeSensibleData(String xml) {

		if (	xml.indexOf("PeticionRegistrarLibroContabilidad") == -1 &&
				xml.indexOf("PeticionGenerarPDFLibro")          == -1 &&
				xml.indexOf("PeticionGenerarPDFDeclaracion")          == -1 &&
				xml.indexOf("PeticionRegistrarDeclaracion")     == -1){
		try {
			for (int i = 0; i < EMailBuilder.XPATH_SENSIBLES.length; i++) {
				String rep = EMailBuilder.XPATH_SENSIBLES[i];
				xml = xml.replaceAll("<" + rep + ">[\\s\\S]*?<\\/" + rep + ">",
						"<" + rep + ">-</" + rep + ">");
			}

			return removeBase64Stuff(xml);
		} catch (Exception e) {
			logger.warn("Error eliminando info sensible en trazas " + xml, e);
			return xml;
		}
		}else{
			return "";
		}
	}
	
	
	/**
	 * Moves the caller's calendar in place to the first day of its month at 00:00:00 and formats
	 * it, so the caller sees the change. Day 17 at 14:25:09 goes back 16 days, then 14 hours, 25
	 * minutes and 9 seconds. The millisecond field is left as it was.
	 */
	public static String getFecha1DiaMes( java.util.Calendar calendar,String dateFormat)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		
		calendar.add(Calendar.DAY_OF_MONTH, -(calendar.get(Calendar.DAY_OF_MONTH)-1));
		calendar.add(Calendar.HOUR_OF_DAY, - calendar.get(Calendar.HOUR_OF_DAY));
		calendar.add(Calendar.MINUTE, - calendar.get(Calendar.MINUTE));
		calendar.add(Calendar.SECOND, - calendar.get(Calendar.SECOND));
		return sdf.format(calendar.getTime());
	}
	
	/**
	 * Formats the current time minus tiempoArestar milliseconds. At 10:00:00, with 90000 and
	 * pattern HH:mm:ss, the result is 09:58:30. A negative value moves forward in time.
	 */
	public static String restaMlSgDelaFecha(long tiempoArestar, String dateFormat) 
	{
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			Calendar calendar=Calendar.getInstance();
			long tot = calendar.getTimeInMillis() - tiempoArestar;
			calendar.setTimeInMillis(tot);
			return sdf.format(calendar.getTime());
	}
	

	/**
	 * Parses in the default time zone with lenient SimpleDateFormat rules, so out-of-range fields
	 * roll over instead of failing. DateFormat.parse reads from the start of the string and
	 * ignores trailing text. A parse failure is logged and rethrown as APIException.
	 */
	public static long getFechaEnMlsec(String date, String dateFormat)throws APIException 
	{
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			try {
				return sdf.parse(date) .getTime();
			} catch (ParseException e) {
				String msg="util.getFechaEnMlsec() error en parseo de fecha. \n"+e;
				logger.error(msg);
				throw new APIException(msg);
			}
	
	}


	/**
	 * Parses fechaInicial, adds tiempoASumar milliseconds and formats with the same pattern: 10:00
	 * with 1800000 and HH:mm gives 10:30. If parsing fails, the error is only logged and the
	 * calendar still holds the current time, so the result is now plus the offset.
	 */
	public static String sumaMlSgDelaFecha(String fechaInicial, long tiempoASumar, String dateFormat) 
	{
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		Calendar calendar=Calendar.getInstance();
		try {
			calendar.setTimeInMillis(sdf.parse(fechaInicial) .getTime());
		} catch (ParseException e) {
				logger.error("util.sumaMlSgDelaFecha() error en parseo de fecha. \n"+e);
		}
		
		long tot = calendar.getTimeInMillis() + tiempoASumar;
		calendar.setTimeInMillis(tot);

		return sdf.format(calendar.getTime());
		
		
	}
	

	/**
	 * Mira a ver si hay algun fichero en un directorio y devuelve su nombre
	 */
	public static String ifFileExistsInThisDirReturnName(String dir) {

		File directorio = new File(dir);

		File[] files = directorio.listFiles();

		if (files == null){
			return null;
		}else if (files.length > 0) {
			// listFiles gives no ordering guarantee, so with several entries the name returned
			// depends on the file system. Subdirectories count as entries too.
			return files[0].getName();
		}

		return null;
	}
	
	
	public static boolean existeFichero(String file){
		File f = new File(file);
		 return f.exists();
		 
	}
	
	/**
	 * Creates only the last path element, and only when crear is true. mkdir fails quietly if a
	 * parent is missing, and the method reports nothing either way.
	 */
	public static void existeDirectorio(String dir, boolean crear){
		File  directorio=new File(dir);
		if (!directorio.exists() && crear){
			directorio.mkdir();
		}
	}
	
	
	/**
	 * Zips every regular file in ./logs, relative to the working directory, whose name contains
	 * log, as flat entries named after each file; app.log.1 and catalog.txt both match. ./logs
	 * must exist: listFiles returns null otherwise, and files.length throws. IOExceptions during
	 * zipping are swallowed, so a partial archive may be left at fileName with no error reported.
	 */
	public static  void createZipFileWithLogs(String fileName) 
	{
	     File dir = new File("./logs");
	     List filtered = new ArrayList();
	     FileFilter fileFilter = new FileFilter() {
	      @Override
	      public boolean accept(File file) {
	       if (file.isFile() && file.getName().indexOf("log")!=-1) 
	       {
	        	return true;
	       }
	       return false;
	      }
	     };

	     File[] files  = dir.listFiles(fileFilter);
	     
	     byte[] buf = new byte[1024];
	        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fileName))) {
	            for (int i=0; i<files.length; i++) {
	                try (FileInputStream in = new FileInputStream(files[i])) {
	                out.putNextEntry(new ZipEntry(files[i].getName()));
	                int len;
	                // Copies the current file into the open entry in 1 KiB chunks. read returns -1
	                // at end of stream, which ends the loop.
	                while((len = in.read(buf)) > 0) {
	                    out.write(buf, 0, len);
	                }
	                out.closeEntry();
	                in.close();
	                }
	            }
	            out.close();
	        } catch (IOException e) {
	        }

	    }
	
	
	/**
	 * Returns the address that InetAddress resolves for the local host name, which may be a
	 * loopback address. A lookup failure returns a dash.
	 */
	public static String getLocalIp() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			return addr.getHostAddress();
		} catch (Exception e) {
			logger.warn("No se ha podido recueprar la IP del equipo: "+e);
			return "-";
		}
	}
	
	
	
	/**
	 * Extracts the archive dirDescarga/rutaFichero into dirDescarga and returns the path of the
	 * last file entry written, as dirDescarga/name. An archive with only directory entries returns
	 * an empty string. So does any IOException, including an entry rejected by
	 * destinoEnDirectorio, and files extracted before that failure stay on disk.
	 */
	public static String descomprimeFicheroZip(String dirDescarga, String rutaFichero)
	{
		String ret="";
		try (ZipFile zipFile = new ZipFile(dirDescarga+"/"+rutaFichero)) {
			Enumeration entries = zipFile.entries();
			ZipEntry entry = null;
			// Primero se crean los directorios y despues se extraen los ficheros
			while(entries.hasMoreElements())
			{
				entry = (ZipEntry)entries.nextElement();
				if(entry.isDirectory())
				{
					logger.debug("Util.descomrpimeFicheroZip().  Extrayendo directorio: "+dirDescarga+"/"+entry.getName());
					destinoEnDirectorio(dirDescarga, entry.getName()).mkdir();
				}
			}

			// The first pass consumed the enumeration, so a fresh one is taken for the file pass.
			entries = zipFile.entries();
			while(entries.hasMoreElements())
			{
				entry = (ZipEntry)entries.nextElement();
					if(!entry.isDirectory())
					{
						
						logger.debug("Util.descomrpimeFicheroZip(). Extrayendo fichero: "+dirDescarga+"/"+entry.getName());
						File destino = destinoEnDirectorio(dirDescarga, entry.getName());
						// Parent directories are also created here, because an archive need not
						// contain explicit directory entries.
						destino.getParentFile().mkdirs();
						ret = dirDescarga+"/"+entry.getName();
						// copyInputStream closes both the entry stream and the buffered output, so
						// each file handle is released before the next entry.
						copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(destino)));
					}
			}

			zipFile.close();		
			return ret;
		}catch (IOException ioe) {
			logger.error("Util.descomrpimeFicheroZip(). error en descompresion:\n  "+Util.stack2string(ioe));
			return "";
		}
	}
	
	
	/**
	 * Resolves nombre under dirDescarga and throws IOException unless its canonical path is the
	 * base itself or lies beneath it. Canonical paths resolve .. and symbolic links, so base
	 * /tmp/dl with ../x gives /tmp/x and is rejected. The separator appended to the prefix keeps
	 * /tmp/dl2/x from passing as inside /tmp/dl.
	 */
	static File destinoEnDirectorio(String dirDescarga, String nombre) throws IOException {
		String rutaBase = new File(dirDescarga + "/").getCanonicalPath();
		File destino = new File(dirDescarga + "/" + nombre);
		String rutaDestino = destino.getCanonicalPath();
		String prefijo = rutaBase.endsWith(File.separator) ? rutaBase : rutaBase + File.separator;
		if (!rutaDestino.equals(rutaBase) && !rutaDestino.startsWith(prefijo)) {
			throw new IOException("La entrada " + nombre + " queda fuera del directorio " + dirDescarga);
		}
		return destino;
	}
	
	/**
	 * Takes ownership of both streams and closes them in the finally block, whether copying ends
	 * normally or with an exception. It copies in 1 KiB chunks until read returns -1.
	 */
	public static final void copyInputStream(InputStream in, OutputStream out)
	  throws IOException	{
	    byte[] buffer = new byte[1024];
	    int len;

	    try {
	    while((len = in.read(buffer)) >= 0)
	     out.write(buffer, 0, len);
	    } finally {
	    in.close();
	    out.close();
	    }
	  }
	
	
	/**
	 * Renames a file within one directory. It returns newFileName on success and null when
	 * File.renameTo reports failure; the conditions for failure, such as an existing target,
	 * depend on the platform.
	 */
	public static String changeFileName(String dirName, String oldFileName, String newFileName){
		File oldFile = new File(dirName+"/"+oldFileName);
		File newFile = new File(dirName+"/"+newFileName);
		if (oldFile.renameTo(newFile))
			return newFileName;
		else
			return null;
		
	}
	/**
	 * Empties a file by deleting it and recreating it with length zero. A failure to create it is
	 * logged only.
	 */
	public static void clearFileContents(String filePath) {
		try{
			deleteFile(filePath);
			File f2 = new File(filePath);
			f2.createNewFile();
		}catch (IOException e){
				logger.error("CryptoUtil.clearFileContents(). No se ha podido limpiar el fichero: "+filePath+"\n"+e);
		}
	}
	
	void copy (File src, File dst) throws IOException {
		InputStream in = new FileInputStream (src);
		OutputStream out = new FileOutputStream (dst);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read (buf)) > 0) {
			out.write (buf, 0, len);
		}
		in.close ();
		out.close ();
	} 
	
	
	/**
	 * Picks the windows or linux prefix from os.name and reads the comma-separated list in
	 * <prefix>.pkcs.module.name.multi. Two entries return true, one returns false, and more than
	 * two throw APIException 9990500. String.split drops trailing empty items, so a.so,b.so gives
	 * true while a.so, gives false.
	 */
	public static boolean entornoTarjetaMultiDriver()throws APIException {
		String so = "linux";
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) {
			so = "windows";
		}
		
		String pkcsModuleName = Conf.getProperty(so+ ".pkcs.module.name.multi",true);
		
		String [] librerias = pkcsModuleName.split(",");
		if (librerias.length==2){
			return true;
		}else if (librerias.length>2){
			throw new APIException("9990500",
					"Se han detectado mas de 2 librerias de acceso. El API actualmente solo soporta 2 librerias",
					"API");
		}else {
			return false;
		}
		
	}

	

	/**
	 * Any os.name without WINDOWS, ignoring case, is reported as linux, including other systems. A
	 * missing os.name property makes toUpperCase throw, which becomes APIException 9990100.
	 */
	public static String getEnv() throws APIException {
		try {
			if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") == -1) {
				return "linux";
			} else {
				return "windows";
			}
		} catch (Exception e) {
			logger.error("No se ha podido identificar el Sist. Operativo. Verificar que existe la variable de entorno os.name.\n"
					+ e);
			throw new APIException("9990100",
					"No ha sido posible identificar el Sist. Operativo" + e,
					"API");
		}

	}

	/**
	 * Uses the default separator, so the trace is framed by dashed lines with CRLF endings.
	 */
	public static String stack2string(Exception e) {
		return stack2string(e, "------\r\n");
	}

	/**
	 * The separator is placed both before and after the printed trace. If printing fails, the
	 * plain toString of e is returned without separators.
	 */
	public static String stack2string(Exception e, String separator) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return separator + sw.toString() + separator;
		} catch (Exception e2) {
			return e.toString();
		}
	}

	/**
	 * True only when getEnv reports linux and the LANG environment variable is exactly es_ES, so
	 * es_ES.UTF-8 gives false. An unset LANG makes equals throw, and the catch turns that into
	 * false.
	 */
	static public boolean isGentoo() {
		try {
			if (!getEnv().equals("linux") || !System.getenv("LANG").equals("es_ES")) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Gestor.isGentoo. ERROR "+ Util.stack2string(e));
			return false;
		}
	}
	
	/**
	 * The boolean from delete is discarded, so a missing file or a failed delete passes without
	 * notice.
	 */
	public static void deleteFile(String filePath){
		File f = new File(filePath);	
		f.delete();
	}
	
	
	
	/**
	 * Deletes path and everything under it, returning only whether path itself was removed;
	 * results of nested deletions are ignored. path must be a directory or absent: for an existing
	 * plain file, listFiles returns null and the loop throws NullPointerException.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
	      File[] files = path.listFiles();
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
		}
		return(path.delete());
	}
	
	/**
	 * Checks the leading letter of str against the digits that follow it. From index 1, digits are
	 * weighted 1, 3, 1, 3 and summed. The check position is 10 minus the last digit of the sum, or
	 * 0 when that digit is 0, and hm maps the position to the expected letter, compared ignoring
	 * case. For 1234 the sum is 1+6+3+12=22, giving position 8 and letter K, so K1234 passes. A
	 * sum of 0 gives position 10, which has no letter; like a non-digit character, it ends in the
	 * catch with false.
	 */
	public static boolean validacionGTIN13( String str ){
		try {
			char [] c = str.toCharArray();
			
			boolean posPar=true;
			
			int total=0;
			for (int i=1;i<c.length;i++){
				int t = Integer.parseInt(String.valueOf(c[i]));
				total=posPar?total+t:total+(t*3);
				posPar=(!posPar);
			}
			
			int position=0;
			
			// For sums above 10, only the last two decimal digits matter: (t1+1)*10 minus that
			// two-digit value equals 10 minus the units digit.
			if (total>10){
				
				char [] c2 = String.valueOf(total).toCharArray();
				int t1 = Integer.parseInt(String.valueOf(c2[c2.length-2]));
				int t2 = Integer.parseInt(String.valueOf(c2[c2.length-1]));
				
				if (t2!=0){
					position=((t1+1)*10)-Integer.parseInt(String.valueOf(c2[c2.length-2])+String.valueOf(c2[c2.length-1]));	
				}
			}else{
				position=10-total;
			}
			
			String letraControlEsperada = hm.get(position);
			return (letraControlEsperada.equalsIgnoreCase(String.valueOf(c[0])));
			
		}catch (Exception e )  {
			String msg="Util.validacionGTIN13() Error durante la validacion del nro de hoja: "+str+"\n"+stack2string(e);
			logger.error(msg);
			return false;
		}
	}
		
	
	/**
	 * Returns the file with line breaks removed. A missing file gives an empty string, as does an
	 * empty file, while any other read error is logged and gives null. Decoding uses the platform
	 * default charset.
	 */
	public static String readFile(String fileName)
	{
		try{
			String vacio="";
			FileInputStream stream = null;
			try{
				stream = new FileInputStream(fileName);
			}catch(FileNotFoundException e){
				return vacio;
			}
			BufferedReader bufRead = new BufferedReader(new InputStreamReader(stream));
			String line;
			StringBuffer strb = new StringBuffer();
			while ((line = bufRead.readLine()) != null)
			{
				strb.append(line);
			}
			bufRead.close();

			if (strb.length() == 0){
				return vacio;
			}
			return strb.toString();
		}catch (Exception e){
			logger.error("Util.readFile() Error recuperando el fichero "+fileName);
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	
	
	/**
	 * Reads the whole file byte by byte into an array sized from available() on the freshly opened
	 * stream. Any exception is logged and yields null. The stream is closed by try-with-resources.
	 */
	public static byte[] readBinaryFile(String fileName)
	{
		try{
			
			try (FileInputStream stream = new FileInputStream(fileName)) {
			DataInputStream dis = new DataInputStream(stream);
			byte deita[] = new byte[dis.available()];
			int i = 0, ch;
			while ((ch = dis.read()) != -1) {
				deita[i++] = (byte) ch;
			}
			return deita;
			}
			}catch (Exception e){
			logger.error("readBinaryFile. Error  "+Util.stack2string(e));
		}
		return null;
	}
	
	
	/**
	 * Like readFile, but a newline follows every line, including the last.
	 */
	public static String readFile2(String fileName)
	{
		try{
			String vacio="";
			FileInputStream stream = null;
			try{
				stream = new FileInputStream(fileName);
			}catch(FileNotFoundException e){
				return vacio;
			}
			BufferedReader bufRead = new BufferedReader(new InputStreamReader(stream));
			String line;
			StringBuffer strb = new StringBuffer();
			while ((line = bufRead.readLine()) != null)
			{
				strb.append(line).append("\n");
			}
			bufRead.close();

			if (strb.length() == 0){
				return vacio;
			}
			return strb.toString();
		}catch (Exception e){
			logger.error("Error recuperando el fichero "+fileName);
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	
	/**
	 * Reachability check: runs the system ping once against the host of the URL in
	 * AGF.soap.address, using -n on windows and -c elsewhere. Exit code 0 means true. The process
	 * gets 5 seconds. After destroy, exitValue throws IllegalThreadStateException if the process
	 * has not ended yet, and that, like a bad URL, ends in false.
	 */
	public static boolean ping(){
		String addr = "";
		try{
			Runtime rt= Runtime.getRuntime();
			addr = Conf.getProperty("AGF.soap.address");
			URL durl = new URL(addr);
			String host = durl.getHost();
			String cuenta = getEnv().equals("windows") ? " -n 1" : " -c 1";
			Process ps = rt.exec("ping "+host+cuenta);
			if (!ps.waitFor(5*1000, TimeUnit.MILLISECONDS)) {
				ps.destroy();
			}
			if (ps.exitValue()!=0){
				return false;
			}
			return true;
		}catch (Exception e){
			logger.error("Error en Ping contra "+addr+"\n"+e);
			return false;
		}
	}
	
	
	
	/**
	 * Literal, non-regex replacement of every occurrence, scanning left to right without overlap:
	 * replace("aaa", "aa", "b") gives "ba". When from does not occur, target is returned as is.
	 * from must be non-empty: with length zero, indexOf keeps returning copyFrom and the loop
	 * never advances.
	 */
	public static String replace(String target, String from,String to) { 
		 int start = target.indexOf(from); 
		 if (start == -1) return target; 
		 int lf = from.length();
		 char [] targetChars = target.toCharArray(); 
		 StringBuffer buffer = new StringBuffer(); 
		 int copyFrom = 0; 
		while (start != -1) { 
		  buffer .append (targetChars, copyFrom, start-copyFrom) .append (to); 
		  copyFrom = start + lf; 
		  start = target.indexOf (from, copyFrom); 
		 } 
		buffer .append (targetChars, copyFrom, targetChars.length-copyFrom); 
		 
		return buffer.toString(); 
	} 
	
	
	/**
	 * Collects the ConfirmacionRegistroDispensacion elements directly under the response root and
	 * turns each into a DatosConfirmacion fragment with createDatosConfirmacion. It wraps the
	 * fragments in a ConfirmacionDispensacionNCD envelope whose header fields are left empty, and
	 * returns null when the list yields no fragments.
	 */
	protected static String createXMLConfirmacionNCD(String xmlRespuesta)throws APIException {

		String pathToRoot =UtilXML.getRootElementName(xmlRespuesta);
		
		String path = pathToRoot +"/ConfirmacionRegistroDispensacion";

		List listaConfirmaciones = UtilXML.selectElementsByName(path,xmlRespuesta);

		String aux="";
		String xmlaux="";
		Iterator it = listaConfirmaciones.iterator();
		while(it.hasNext()){
			org.dom4j.Node node = (org.dom4j.Node) it.next();
			aux=createDatosConfirmacion(node);
			if (aux!="")
				xmlaux=xmlaux+aux;
		}

		if (xmlaux!=""){
			// The envelope is assembled as plain text, so the fragments must already be
			// well-formed. The returned string is compact; prettyPrint shapes only the copy sent
			// to the log.
			String xml="<?xml version=\"1.0\"?>";
			xml+="<tns:ConfirmacionDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_ConfirmacionDispensacion/v1_1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
			xml+=" xsi:schemaLocation=\"NCD_ConfirmacionDispensacion_1.1.xsd\">";
			xml+=" <infopeticion>";
			xml+="    <idTransaccion></idTransaccion>";
			xml+="   <datosAGF>";
			xml+="       <nombre></nombre>";
			xml+="       <version></version>";
			xml+="       <esquemaAGF>";
			xml+="        <nombre></nombre>";
			xml+=" <version></version>";
			xml+=" </esquemaAGF>";
			xml+="   </datosAGF>";
			xml+="   <versionAPI></versionAPI>";
			xml+=" </infopeticion>";
			xml+="<ListaConfirmaciones>"+xmlaux+"</ListaConfirmaciones></tns:ConfirmacionDispensacionNCD>";			
			logger.debug( "GestorRegistroDispensacion_eReceita.createXMLConfirmacionNCD()  xml de confirmacion"
					+ " = \n" + Util.prettyPrint(xml) );
			return xml;
		}else{
			logger.debug( "GestorRegistroDispensacion_eReceita.createXMLConfirmacionNCD()  NO HAY QUE ENVIAR EL xml de confirmacion");
			return null;
		}
				
	}
	
	/**
	 * Builds one DatosConfirmacion fragment from node, which is serialised to text so the XPaths
	 * are rooted at /ConfirmacionRegistroDispensacion. IdReceta is always added; CodDispensacion
	 * is added only when CodigoRespuesta equals the PDS.OKCODE property. When a ValidacionErronea
	 * child exists, a Validacion block carries its fields plus one Validaciones element per nested
	 * ValidacionErronea.
	 */
	protected static String createDatosConfirmacion(org.dom4j.Node node) throws APIException {

		String xml = "";
		String elxml= node.asXML();

		logger.debug( "GestorRegistroDispensacion_eReceita.createDatosConfirmacion()");

		String pathToRootElement = "/ConfirmacionRegistroDispensacion"; 

		logger.debug( "GestorRegistroDispensacion_eReceita.createDatosConfirmacion()"
				+ " CodigoRespuesta CORRECTO!. Construyo DatosConfirmacion");

		xml = "<DatosConfirmacion>";
		String valor = UtilXML.recuperaDatoXPath(elxml, pathToRootElement
				+ "/RespuestaOperacion/CodigoRespuesta");
		if (valor.equals(Conf.getProperty("PDS.OKCODE"))){			
			xml += UtilXML.construyeElemento("CodDispensacion", elxml,
					pathToRootElement + "/IdDispensacion",false);
		}

		xml += UtilXML.construyeElemento("IdReceta", elxml, pathToRootElement
				+ "/IdReceta",true);

		String pathValidacionErronea = pathToRootElement
				+ "/ValidacionErronea";

		if (UtilXML.existeElemento(elxml, pathValidacionErronea)) {
			xml = xml + "<Validacion>";
			xml += UtilXML.construyeElemento("ValidadaDispensacion", elxml,
					pathValidacionErronea + "/ValidadoSatisfactorio",true);
			
			xml += UtilXML.construyeElemento("Fecha", elxml,
					pathValidacionErronea + "/Fecha",true);
			
			logger.debug( "GestorRegistroDispensacion_eReceita.createDatosConfirmacion()"
					+ " xml provisional 1 = " + Util.prettyPrint(xml));
			String pathvalidacionErronea2 = pathValidacionErronea + "/ValidacionErronea";
			
			List listaValidacionErronea2 = UtilXML.selectElementsByName(pathvalidacionErronea2,elxml);
			
			if (listaValidacionErronea2 != null
					&& listaValidacionErronea2.size() != 0) {

				logger.debug( "GestorRegistroDispensacion_eReceita.createDatosConfirmacion()"
						+ " xml provisional 2 = " + Util.prettyPrint(xml));

				
				Iterator it = listaValidacionErronea2.iterator();
				while(it.hasNext()){
					xml += "<Validaciones>";
					
					String pathRoot2 = "/ValidacionErronea";
					
					logger.debug( "GestorRegistroDispensacion_eReceita.createDatosConfirmacion()"
							+ " entra en segundo while");
					// Each nested node is serialised on its own, so its paths start at
					// /ValidacionErronea rather than at the outer root.
					Node n = (Node) it.next();
					
					
					xml += UtilXML.construyeElemento("DescripcionMotivo", n.asXML(),
							pathRoot2 + "/DescripcionMotivo",false);
					
					xml += UtilXML.construyeElemento("Resultado", n.asXML(),
							pathRoot2 + "/Resultado",true);
					xml += UtilXML.construyeElemento("TipoValidacion", n.asXML(),
							pathRoot2 + "/TipoValidacion",true);

					xml += "</Validaciones>";
					
				}
			}
			xml += "</Validacion>";
		}
		xml += "</DatosConfirmacion>";
		logger.debug( "GestorRegistroDispensacion_eReceita.createXMLConfirmacionNCD()  xml de DatosConfirmacion"
				+ " = \n" + Util.prettyPrint(xml) );
		return xml;
	}
	
	
	
	

	/**
	 * Rewrites ../conf/log4j.properties, relative to the working directory, replacing every
	 * occurrence of the current root level name with newLevel, then reloads log4j. replaceAll
	 * treats the level as a regex over the whole text: with root DEBUG and newLevel WARN, every
	 * DEBUG substring, in any key or comment, becomes WARN. Any failure is logged only.
	 */
	public static void changeTraceLevelPhisical( String newLevel) 
	{
		String str= Logger.getRootLogger().getLevel().toString();

		logger.warn( "nivel de log previo:\n"+ str);

		String file =readFile2("../conf/log4j.properties")  ;
		try{ 
			logger.warn ("["+ Logger.getRootLogger().getLevel().toString().toUpperCase()+"] ["+newLevel+"]" );

			Util.saveContentsToAFile (file.replaceAll (  Logger.getRootLogger().getLevel().toString().toUpperCase() ,newLevel)  , "../conf/log4j.properties", false);

			Properties log4jpropiedades = new Properties();
			InputStream log4jInput 		= Conf.class.getClassLoader().getResourceAsStream("../conf/log4j.properties");
			log4jpropiedades.load(log4jInput );
			log4jInput .close();
			PropertyConfigurator.configure(log4jpropiedades);

			logger.warn( "changeTraceLevelPhisical. LEVEL: "+ Logger.getRootLogger().getLevel()  );

		}catch (Exception e){
			logger.error( "changeTraceLevelPhisical. No se ha podido cambiar el nivel de las trazas: \n"+Util.stack2string(e)  );
		}
	}
	
	public static void maint(String[] args) {
		System.out.println(validacionGTIN13("C8412g34564891"));

	}	
	
	
	public static void main11(String[] args) {
		try{

			System.out.println("Configurando trazas : "+Conf.getLog4jProperties());

			PropertyConfigurator.configure(Conf.getLog4jProperties());

			System.out.println ("trazas Activadas");



			String str= Logger.getRootLogger().getLevel().toString();

			String file =readFile2("../conf/log4j.properties")  ;

			saveContentsToAFile (file.replaceAll (str ,"INFO")  , "../conf/log4j.properties", false);

			PropertyConfigurator.configure(Conf. getLog4jProperties());
			logger.debug ("trazas Activadas");

			System.out.println ("---------------------------------------------------------------------");
			System.out.println ("---------------------------------------------------------------------");
			System.out.println ("---------------------------------------------------------------------");
		}catch (Exception e){
			System.out.print (e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Left-pads to three characters with zeros: 7 becomes 007 and 42 becomes 042. Other lengths
	 * are returned unchanged.
	 */
	public static String rellenaTresCifras(String octeto){
		if (octeto.length()==2){
			return "0"+octeto;
		}else if (octeto.length()==1){
			return "00"+octeto;
		}
		return octeto;		
	}
	public static void main(String[] args)  {
	 
	    String xmlso="<a>1111&1111</a>";
	    
		String xmls="<?xml version=\"1.0\"?><tns:PeticionConsultaRecetasPendientes xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:tnsa=\"http://disel/esquemas/E_Comun_Farmacia\" xmlns:tnsb=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_PeticionConsultaRecetasPendientes_2.0.xsd\">  <Cabecera>         <Version>2.0</Version>     <Software>         <FabricanteProducto>Nixfarma</FabricanteProducto>        <Version>9.0.7.103</Version>      </Software>     <FechaHora>2014-10-03T09:15:14</FechaHora>     <IdFarmaceutico>        <NumeroColegiado>00000000T</NumeroColegiado>        <NombreFarmaceutico>NOMBRE EJEMPLO</NombreFarmaceutico>        <Apellidos>APELLIDO1 APELLIDO2</Apellidos>     </IdFarmaceutico>     <IdFarmacia>       <CodigoNacionalFarmacia>CO0000</CodigoNacionalFarmacia>     </IdFarmacia>     <Idioma>ES</Idioma>  </Cabecera>  <IdentificacionPaciente>     <CIP>000000XXXX0000  </CIP>     <LecturaBanda>000000XXXX0000  &amp;BBBBBBBBXX000000&amp;03&amp;APELLIDO1-APELLIDO2-NOMBRE                  _</LecturaBanda>     <FuenteDatos>lectura_TIS</FuenteDatos>  </IdentificacionPaciente>  <CriterioBusqueda>       <InfoCompleta>false</InfoCompleta>      <IncluirDenegadasHomologacion>false</IncluirDenegadasHomologacion>      <DetalleTodasRecetas>false</DetalleTodasRecetas>  </CriterioBusqueda></tns:PeticionConsultaRecetasPendientes>"; 
		
		try{
		if (xmlso.indexOf('&')!=-1)
		{
			System.out.println ("---->"+xmlso.indexOf('&'));
		}
		}catch (Exception e ){
			System.out.println (e);
		}
	}
	
	
	private static String encoderXML(String  xml, int pos )
	{
		
		
		return "";
	}
	
	

	/**
	 * Marks a PDS response as not confirmed on the NCD side. If the root has a RespuestaOperacion
	 * child, its CodigoRespuesta becomes codigoError and DescripcionCorta becomes .ERRORCODE. plus
	 * the code. Descripcion is set to a text citing the old values, or a new lowercase descripcion
	 * element is appended when Descripcion is absent. Otherwise a complete RespuestaOperacion with
	 * the current time is inserted as the root's first child. Parse failures throw APIException.
	 */
	public static String modificaXMLErrorConfirmacion(String xmlRespuestaPDS, String codigoError, String sistema)
            throws APIException {

        logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()" );

        Document document = null;
        try{
            document = DocumentHelper.parseText(xmlRespuestaPDS);
        }catch(DocumentException e){
            String msg = "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                    + " Se ha producido un error al parsear la respuesta del PDS.";
            logger.error( msg );
            throw new APIException(msg);
        }
        Element root = document.getRootElement();

        logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                + " NOMBRE ORIGINAL=" + root.getName() );

        String nombreraiz = document.getRootElement().getName();

        logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                + " NOMBRERAIZ=" + nombreraiz );

        logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                + " PREFIX=" + root.getNamespacePrefix() );

        Element rootElement = document.getRootElement();

        String pathToRoot = "//"+document.getRootElement().getName();

        logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                + " path del nodo padre = " + pathToRoot );

        Element element =   (Element)document.selectSingleNode(pathToRoot);
        List elementList =  element.elements();

        String path = null;
        Iterator it = elementList.iterator();
        while(it.hasNext()){
            Element el = (Element) it.next();
            logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                    + " Encontrado elemento '" + el.getName() + "'." );

            if(!el.getName().equals("RespuestaOperacion"))
                path = pathToRoot+"/"+el.getName();
        }


        System.out.println("--->"+path);
        
        
        if(UtilXML.existeElemento(xmlRespuestaPDS,pathToRoot+"/RespuestaOperacion")){
            logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                    + " HAY ELEMENTO RAIZ DE PRIMER NIVEL" );
            logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                    + " Se modifica el RespuestaOperacion que viene en la respuesta del PDS" );
            logger.debug( "XMLxmlRespuestaPDS = " + xmlRespuestaPDS );

            // An existing RespuestaOperacion must contain CodigoRespuesta and DescripcionCorta:
            // selectSingleNode returns null otherwise, and getText throws NullPointerException.
            Element ele1 = (Element)document.selectSingleNode(pathToRoot+"/RespuestaOperacion/CodigoRespuesta");
            String cod = ele1.getText();
            ele1.setText(codigoError);
            logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                    + " CAMBIADO CodigoRespuesta" );

            Element ele2 = (Element)document.selectSingleNode(pathToRoot+"/RespuestaOperacion/DescripcionCorta");
            String desc = ele2.getText();
            ele2.setText(".ERRORCODE."+codigoError);
            logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                    + " CAMBIADO DescripcionCorta" );

            Element ele3 = (Element)document.selectSingleNode(pathToRoot+"/RespuestaOperacion/Descripcion");
            String descripcion = "CodigoRespuestaPDS: "+cod+" DescripcionCortaPDS: "+desc+" La operacion se realizo correctamente"
                    + " contra el PDS pero no se ha podido confirmar en el NCD.";
            if(ele3!=null){
                ele3.setText(descripcion);
                logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                        + " CAMBIADO descripcion" );

            }
            else{
                String eledescripcion = "<descripcion>CodigoRespuestaPDS: "+cod+" DescripcionCortaPDS: "+desc+" .La operaci\u00f3n"
                        + " se realiz\u00f3 correctamente contra el PDS pero no se ha podido confirmar en el NCD.</descripcion>";

                try{
                    Element newElement = DocumentHelper.parseText(eledescripcion).getRootElement();
                    Element ele = (Element) document.selectSingleNode(pathToRoot + "/RespuestaOperacion");
                    ele.add(newElement);
                    logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                            + " A\u00d1ADIDO descripcion" );
                }
                catch(DocumentException e){
                    String msg = "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                            + " Se ha producido un error al insertar la descripcion en RespuestaOperacion";
                    logger.debug( msg );
                    throw new APIException(msg);
                }
            }
            logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                    + "  xmlRespuestaPDS = " + "\n" + Util.prettyPrint(xmlRespuestaPDS) );
        }
        else{
            String nod = "<RespuestaOperacion> <FechaHora>"+Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss")+"</FechaHora> <CodigoRespuesta>"
                    + codigoError+"</CodigoRespuesta><DescripcionCorta>.ERRORCODE."+codigoError+"</DescripcionCorta>"
                    + "<Descripcion>La operaci\u00f3n se realiz\u00f3 correctamente contra el PDS pero no se ha podido confirmar en el NCD.</Descripcion>"
                    + "</RespuestaOperacion>";
            try{
                Node newElement = DocumentHelper.parseText(nod).getRootElement();

                List list = rootElement.content();
                // In dom4j, content() is the element's live backing list, so inserting at index 0
                // makes the new node the root's first child in the document.
                list.add(0,newElement);
            }catch(Exception e){
                String msg = "UtilXML.insertaNodo:\n" + Util.stack2string(e);
                logger.error(msg);
                throw new APIException(msg);
            }
        }

        logger.debug("XML MODIFICADO="+Util.prettyPrint(document.asXML()));
        logger.debug( "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()"
                + " XML modificado por error en confirmacion = "
                + "\n" + Util.prettyPrint(document.asXML()));
        // The modified document is serialised again here; the xmlRespuestaPDS string itself is
        // unchanged.
        return document.asXML();
    }



	/**
	 * Validates the live keystore and restores it from the .bk copy when needed. A missing or
	 * empty file is restored, Gestor.leerKeystoreYCerts and Gestor.sendSimpleEMail with code
	 * 9990311 are called with the outcome, and false is returned. Otherwise the store must open
	 * and yield the equipo private key and both configured certificates; the first failure
	 * restores the backup and returns false without reloading. Only a fully readable store returns
	 * true.
	 */
	public static boolean ckeckCopiaSeguridadKeystore (){
		
		String filename = Conf.getProperty("certificados.keystore.file");

		logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). Fichero "+filename);

		File origen = new File (filename );

		//Si el repositorio de claves esta vacio se recupera la copia de seguridad
		if (origen==null || origen.length()==0){

			logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). EL REPOSITORIO DE CLAVES "+filename+" ESTA VACIO");
			logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). EL REPOSITORIO DE CLAVES DE LA API ESTA VACIO. SE PROCEDE A RECUPERAR LA COPIA DE SEGURIDAD" );
			
			boolean resultadoRecuperacion = recuperarCopiaKeystore();
			
			// Errors from these two calls are logged. False is returned whatever
			// recuperarCopiaKeystore reported.
			try{
				Gestor.leerKeystoreYCerts();
				Gestor. sendSimpleEMail("9990311"	, "Se activa el proceso de recuperacion del keystore",
				"El keystore original no se ha encontrado. Resultado del proceso de recuperacion del keystore de la copia de seguridad: " +resultadoRecuperacion , " Intento de Recuperacion del keystore");
			}catch(APIException e){
				logger.error( "Error durante la recuperacion del keystore previo. "+Util.stack2string(e)  );
			}
			return false;
	
		}else{			
			
			String rtn="";
			String certificadosKeystoreType = Conf.getProperty("certificados.keystore.type");
			String certificadosKeystorePass = Conf.getProperty("certificados.keystore.pass");
			String certificadoAliasSergas = Conf.getProperty("certificados.alias.sergas");
			String certificadosAliasEquipo = Conf.getProperty("certificados.alias.equipo");
			String certificadosAliasCofg = "cofg";
			
			KeyStore ks=null;
			try{					
				// Any APIException while opening the store leads to a restore and a false result.
				ks = UtilKeyStore.getKeyStore(filename,certificadosKeystoreType,certificadosKeystorePass);
			}catch(APIException e){
				
				logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). NO HA SIDO POSIBLE ACCEDER AL REPOSITORIO "+filename+". ERROR: "+ Util.stack2string(e));
				logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). SE PROCEDE A RECUPERAR LA COPIA DE SEGURIDAD" );
				recuperarCopiaKeystore();
				return false;
			}
			
			RSAPrivateKey prkequipo =null;
			
			try{
				prkequipo  = (RSAPrivateKey)ks.getKey(certificadosAliasEquipo, certificadosKeystorePass.toCharArray());
				
				if (prkequipo==null ){
					
					logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). NO HA SIDO POSIBLE ACCEDER "
							+ " A LA CLAVE PRIVADA DEL EQUIPO. Repositorio "+filename);
					
					logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). SE PROCEDE"
							+ " A RECUPERAR LA COPIA DE SEGURIDAD" );
					recuperarCopiaKeystore();
					return false;
				}	
			}catch(Exception e){
				
				logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). NO HA SIDO POSIBLE ACCEDER "
						+ " A LA CLAVE PRIVADA DEL EQUIPO. Repositorio "+filename+" Error : "+ Util.stack2string(e));
				
				logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). SE PROCEDE"
						+ " A RECUPERAR LA COPIA DE SEGURIDAD" );
				recuperarCopiaKeystore();
				return false;
			}
			
			X509Certificate cer_sergas = null;
			
			try{
				cer_sergas = (X509Certificate)ks.getCertificate(certificadoAliasSergas);
			
				if (cer_sergas==null){
					
					logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). NO HA SIDO POSIBLE ACCEDER "
							+ " AL CERTIFICADO DEL SERGAS. Repositorio "+filename);
					
					logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). SE PROCEDE"
							+ " A RECUPERAR LA COPIA DE SEGURIDAD" );
					
					recuperarCopiaKeystore();
					return false;
				}	
			}catch(Exception e){
				
				logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). NO HA SIDO POSIBLE ACCEDER "
						+ " AL CERTIFICADO DEL SERGAS. Repositorio "+filename+" Error: "+ Util.stack2string(e));
				
				logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). SE PROCEDE"
						+ " A RECUPERAR LA COPIA DE SEGURIDAD" );
				
				recuperarCopiaKeystore();
				return false;
			}	
			X509Certificate cer_equipo = null;
			
			try{
				cer_equipo = (X509Certificate)ks.getCertificate(certificadosAliasEquipo);
				
				if (cer_equipo==null){
					
					logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). NO HA SIDO POSIBLE ACCEDER "
							+ " AL CERTIFICADO DEL EQUIPO. Repositorio "+filename);
					
					logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). SE PROCEDE"
							+ " A RECUPERAR LA COPIA DE SEGURIDAD" );
					
					recuperarCopiaKeystore();
					return false;
				}	
			}catch(Exception e){
				
				logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). NO HA SIDO POSIBLE ACCEDER "
						+ " AL CERTIFICADO DEL EQUIPO. Repositorio "+filename+" Error: "+ Util.stack2string(e));
				
				logger.warn( "Conf.ckeckCopiaSeguridadKeystore(). SE PROCEDE"
						+ " A RECUPERAR LA COPIA DE SEGURIDAD" );
				
				recuperarCopiaKeystore();
				return false;
			}	
			
			return true;
			
		}
		
		
	}

	/**
	 * Version del sistema operativo a partir de las propiedades del sistema.
	 */
	public static String getSystemInfo() {
		// Joins os.name, os.version and os.arch. An unset property appears as the text null.
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
	}

	/**
	 * Quita los caracteres que no son validos en XML 1.0.
	 */
	public static String stripNonValidXMLCharacters(String in) {
		// Keeps tab, LF, CR, 0x20 to 0xD7FF, 0xE000 to 0xFFFD and every surrogate char, so
		// supplementary characters pass as their UTF-16 pairs. Other control characters, 0xFFFE
		// and 0xFFFF are dropped. Null input returns null.
		if (in == null)
			return null;
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
					|| Character.isSurrogate(c))
				out.append(c);
		}
		return out.toString();
	}
}
