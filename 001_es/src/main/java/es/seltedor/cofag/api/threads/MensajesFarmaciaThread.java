package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.farmacia.GestorDescargaMensajesFarmacia;
import es.seltedor.cofag.api.gestores.farmacia.GestorDescargaMensajesFarmacia1_1;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Thread encargado de realizar peticiones recurrentes al NCD solicitando una
 * descarga de mensajes de farmacia. Los mensajes recuperados se guardan en
 * un fichero del directorio de caché.
 */
public class MensajesFarmaciaThread extends Thread {

	//INICIO de Constantes----------------------------------------------------------

	private static Logger logger = Logger.getLogger(MensajesFarmaciaThread.class);

	/**
	 * Defaults; the static block overwrites them with values from Conf when those are present.
	 */
	private static String FORMATO_DATETIME = "yyyy-MM-dd'T'HH:mm:ss";
	public static String DIRECTORIO_CACHE = "../caches/mensajesFarmacia/";
	/**
	 * Milliseconds, since it is passed to sleep(): 1800000 ms is 30 minutes.
	 */
	private static long RANGO_TEMPORAL_ESPERA = 1800000; // Media hora.


	private static final String XPATH_MENSAJES =
			"/RespuestaMensaje/ListaMensajes/Mensaje";

	private static final String XPATH_CODIGO_RESPUESTA =
		"/tipoRespuestaConsultaMensajesFarmacia/RespuestaOperacion/CodigoRespuesta";


	//FIN de Constantes-----------------------------------------------------------


	//INICIO del Bloque inicializador-----------------------------------------------

	static {

		String formatoDateTime = Conf.getProperty("pds.formato.fecha");

		if (formatoDateTime != null) FORMATO_DATETIME = formatoDateTime;


		// A missing or blank value keeps the default; a non-numeric one resets it to 1800000 and
		// logs an error.
		String tiempoStr = Conf.getProperty("consulta.mensajes.tiempo.espera");

		if (tiempoStr != null && !tiempoStr.trim().equals("")) {
				try {
					RANGO_TEMPORAL_ESPERA = Long.parseLong(tiempoStr);
				} catch (Exception e) {
					RANGO_TEMPORAL_ESPERA = 1800000;
					logger.error("<MensajesFarmaciaThread.static> Error asociado al formato de la variable " +
						"'consulta.mensajes.tiempo.espera' del fichero de configuracion. Se inicializa a " +
						"valor por defecto de 30 min. Este formato DEBE ser un numero entero. \n" + e);
				}
		}


		// A missing key keeps the default directory. The directory is created at class load,
		// before any thread runs.
		String dirCache = Conf.getProperty("consulta.mensajes.directorio.cache");

		if (dirCache != null) {
				DIRECTORIO_CACHE = dirCache;
		} else {
				logger.error("La propiedad 'consulta.mensajes.directorio.cache' " +
								"no se ha encontrado en el fichero de configuración del sistema. config.xml");
		}

		//Creamos el directorio en caso de que no exista.

		Util.existeDirectorio(DIRECTORIO_CACHE, true);

	} //Fin bloque inicializador



	//FIN del Bloque inicializador--------------------------------------------------

	/**
	 * Inicia la ejecución del Thread. En cada ciclo se realiza una petición
	 * al NCD solicitando los mensajes de farmacia; seguidamente
	 * se recuperan los mensajes del arbol y se vuelcan a disco duro.
	 * El nombre del archivo volcado será la fecha hasta la que se piden los
	 * mensajes. Cada petición recurrente cogerá los mensajes desde la fecha del
	 * ultimo fichero existente en el directorio. Finalmente, se espera un
	 * periodo de tiempo especificado en la configuración antes de repetir el
	 * ciclo.
	 */
	public void run() {

		String fechaDesde = null;
		String fechaHasta = null;
		String fileName = null;
		String xmlRespuestaNCD = null;
		String fileNameAnterior = null;

		// Each cycle asks for fechaDesde to fechaHasta. The cache file's name holds the end of the
		// previous cycle and becomes the start of the next.
		while (true) {

			// fechaHasta is computed from half the wait, 900000 with the default of 1800000.
			try {

				//INICIO Recogemos el periodo de tiempo desde el cual buscaremos
				// los mensajes.

					//Esta es la fecha limite hasta donde llegaremos. (Formato fichero)
					fechaHasta = Util.restaMlSgDelaFecha(RANGO_TEMPORAL_ESPERA / 2,
							FORMATO_DATETIME);

					//Comprobamos si existe algun fichero en el directorio de cache.
					//En caso afirmativo, cogemos de la ultima fecha existente.
					fileName = Util.ifFileExistsInThisDirReturnName(DIRECTORIO_CACHE);
					fileNameAnterior = fileName;

					if (fileName == null) { //No existe ningun fichero en la cache
						fechaDesde = Util.getFecha1DiaMes(Calendar.getInstance(),
											FORMATO_DATETIME);
						// ':' is stored as '_' in file names and turned back when read, so
						// FORMATO_DATETIME must not itself produce '_'. Cache files also need an
						// extension, because the date is cut at the last '.'.
						fileName =  fechaHasta.replace(':', '_') + ".txt";

					} else {
						//Recuperamos del nombre del fichero la fecha del ultimo fichero
						//introducido en el directorio:
						fechaDesde = fileName.substring(0, fileName.lastIndexOf(".")).
															replace('_', ':');

						//Cambiamos el nombre del fichero a la fecha limite hasta donde
						//cogeremos los mensajes (formato fichero).
						fileName = Util.changeFileName(MensajesFarmaciaThread.DIRECTORIO_CACHE,
									fileName, fechaHasta.replace(':', '_') + ".txt");

						// The rename happens before the request; if the request below fails
						// the previous name is restored so the window is asked for again.
						if (fileName == null) {
							logger.error("MensajesFarmaciaThread.run(). " +
								"Error durante el proceso de refresco del fichero. " +
								"No ha sido posible cambiarle el nombre. Ciclo abortado");
							// continue skips the sleep below, so the wait is done here first.
							try {
								sleep(RANGO_TEMPORAL_ESPERA);
							} catch (InterruptedException e) {
								logger.warn(e);
							}
							continue; // Saltamos iteración. Esto es un error serio.
						}
					}


				//FIN Recogemos el periodo de tiempo desde el cual buscaremos los mensajes

				logger.debug("MensajesFarmaciaThread.run() fechaDesde : " + fechaDesde);
				logger.debug("MensajesFarmaciaThread.run() fechaHasta : " + fechaHasta);

				// Version "1" yields the namespace suffix v1_1 and the schema
				// PeticionConsultaMensajesFarmacia_1.1.xsd.
				XMLDataVO xmlDataVO = construirXmlDataVO(fechaDesde, fechaHasta,
																"1");
				GestorDescargaMensajesFarmacia gestor = new
							GestorDescargaMensajesFarmacia1_1();
				gestor.setGotoCache(false);
				gestor.setXmlVO(xmlDataVO);

				//Pedimos los mensajes al NCD.
				xmlRespuestaNCD = (String) gestor.exec();

				logger.debug("MensajesFarmaciaThread.run() respuesta del nodo:\n" +
												xmlRespuestaNCD);

				String mensajes = getMensajes(xmlRespuestaNCD);

				logger.info("MensajesFarmaciaThread.run() Mensajes recuperados:\n" +
												mensajes);

				// An empty list writes nothing; the renamed file still marks where the next cycle
				// starts.
				if (!mensajes.trim().equals("")) {
					Util.saveContentsToAFile(mensajes, DIRECTORIO_CACHE + fileName);
				}


			} catch (APIException eapi) {

				// Only APIException is caught, so any other exception ends the loop and the
				// thread. A "no pending messages" description is an expected outcome and is logged
				// at debug only.
				String desc = eapi.getDescripcion();

				//Si no hay mensajes pendientes solo se registra en debug.
				//El trabajo no debe terminar.
				if (desc != null &&
						desc.indexOf("no tiene mensajes pendientes") != -1) {
					logger.debug("MensajesFarmaciaThread.run() No hay mensajes pendientes");
				} else{

					logger.error("MensajesFarmaciaThread.run() error durante la comunicación " +
						"con el NCD durante llamada descarga Mensajes Farmacia: \n" + eapi);
					if (fileNameAnterior != null && fileName != null) {
						Util.changeFileName(DIRECTORIO_CACHE, fileName, fileNameAnterior);
					}
				}

			}


			try {
				// An interrupt only cuts this wait short; it is logged and the loop continues.
				sleep(RANGO_TEMPORAL_ESPERA);
			} catch (InterruptedException e) {
				logger.warn(e);
			}

		} // Fin while
	}




	/**
	 * Recupera los mensajes del arbol DOM que hay debajo de la raiz de la
	 * que cuelguen todos los mensajes.
	 *
	 * @param xmlRespuestaNCD con el mensaje devuelto por el NCD.
	 *
	 * @return String con los mensajes concatenados en formato xml.
	 *
	 * @throws APIException si durante el proceso se genera alga error por
	 * el cual la operacion no se pueda completar.
	 */
	private  String getMensajes(String xmlRespuestaNCD) throws APIException{

		StringBuffer strb = new StringBuffer();

		try{

			logger.debug("MensajesFarmaciaThread.getMensajes()." +
				" Xml respuesta del NCD de entrada: \n" + xmlRespuestaNCD);

			// Namespace awareness is off, so the XPath below matches element names as written,
			// without prefixes.
			DocumentBuilderFactory factori = DocumentBuilderFactory.newInstance();
			factori.setValidating(false); // Validación no requerida
			factori.setNamespaceAware(false);		// Soporte a Namespace no requerido
			factori.setAttribute(
							"http://java.sun.com/xml/jaxp/properties/schemaLanguage",
							"http://www.w3.org/2001/XMLSchema");
			// Sin entidades externas
			factori.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factori.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factori.setXIncludeAware(false);
			factori.setExpandEntityReferences(false);

			// DOM Parse
			DocumentBuilder builder = factori.newDocumentBuilder();
			Document document = builder.parse(Util.inputSourceFromString(xmlRespuestaNCD));

			// Objeto XPath
			XPathFactory factory2 = XPathFactory.newInstance();
			XPath xpath2 = factory2.newXPath();

			// Zero matches give an empty string. Matches are concatenated with no enclosing root,
			// so two or more do not form a single XML document.
			XPathExpression expr = xpath2.compile(XPATH_MENSAJES);
			Object result = expr.evaluate(document, XPathConstants.NODESET);
			NodeList nodeList = (NodeList) result;

			for (int i=0; i<nodeList.getLength(); i++)
				strb.append(UtilXML.printDOM(nodeList.item(i)));


		} catch(Exception e) {
			// Any parse or XPath failure becomes an APIException that carries the whole input,
			// which run() logs at error level.
			throw new APIException("MensajesFarmaciaThread.getMensajes()." +
				" Error leyendo el arbol DOM utilizando el filtro de busqueda: " +
				XPATH_MENSAJES + "\n XML de entrada:\n" + xmlRespuestaNCD + "\n Excepcion:\n" + e.toString());

		}

		return strb.toString();

	} // getMensajes


	private XMLDataVO construirXmlDataVO(String fechaDesde, String fechaHasta,
							String version){

			XMLDataVO xmlDataVo = new XMLDataVO();

			// The dates are inserted unescaped, so they must not contain markup characters.
			String xml =
			    "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
					"<tns:tipoPeticionConsultamensajesFarmacia " +
					"xmlns:tns=\"http://NCD/eReceita/request/PeticionConsultamensajesFarmacia/v1_" + version +"\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"PeticionConsultaMensajesFarmacia_1."+ version+".xsd\"> " +
					"<Fecha_desde>" + fechaDesde + "</Fecha_desde> " +
					"<Fecha_hasta>" + fechaHasta + "</Fecha_hasta>" +
					"</tns:tipoPeticionConsultamensajesFarmacia> ";

			xmlDataVo.setXml(xml);
			xmlDataVo.setVersion("");

			return xmlDataVo;

	}

}
