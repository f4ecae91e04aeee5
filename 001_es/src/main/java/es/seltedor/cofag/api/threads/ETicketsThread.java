package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.farmacia.GestorDescargaETickets;
import es.seltedor.cofag.api.gestores.farmacia.GestorDescargaETickets_20;
import es.seltedor.cofag.api.gestores.farmacia.GestorDescargaETickets_30;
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
 * Hilo de descarga de los etickets automatitzada cada X tiempo (30min por defecto)
 */
public class ETicketsThread extends Thread {
	private static Logger logger = Logger.getLogger(ETicketsThread.class);
	private static String FORMATO_DATETIME = "yyyy-MM-dd'T'HH:mm:ss";
	public static String DIRECTORIO_CACHE = "../caches/etickets/";
	private static long RANGO_TEMPORAL_ESPERA = 1800000; // 30 minutos
	private static final String XPATH_ETICKETS = "/RespuestaPeticionDispensacionesOffLine/ListaEtickets/Eticket"; 

	static {
	// This pattern also builds the cache file name, so changing it makes a file written under the
	// old pattern unreadable as a start date.
	String formatoDateTime=Conf.getProperty("pds.formato.fecha");
	if(formatoDateTime!=null)
		FORMATO_DATETIME=formatoDateTime;
	String tiempoStr = Conf.getProperty("consulta.etickets.tiempo.espera");
	if (tiempoStr != null && !tiempoStr.trim().equals("")) {
	  try {
	    RANGO_TEMPORAL_ESPERA = Long.parseLong(tiempoStr);
	    logger.info("ETicketsThread. Rango temporal de espera : " + RANGO_TEMPORAL_ESPERA);
	  } catch (Exception er) {
	    RANGO_TEMPORAL_ESPERA = 1800000;
	    logger.info("ETicketsThread. error Rango temporal de espera : " + RANGO_TEMPORAL_ESPERA);
	    logger.error("<ETicketsThread.static> Error asociado al formato de la variable 'consulta.etickets.tiempo.espera' "
	        + "del fichero de configuracion. Se inicializa a valor por defecto de 30 min. "
	        + "Este formato DEBE ser un numero entero. \n" + er);
	  }
	}
	String dirCache = Conf.getProperty("consulta.etickets.directorio.cache");
	if (dirCache != null){
		DIRECTORIO_CACHE = dirCache;
	}else{
		logger.error("La propiedad consulta.etickets.directorio.cache no se ha encontrado en el fichero de configuración del sistema config.xml");
	}
	
	// This runs once at class load, after DIRECTORIO_CACHE has been settled from the
	// configuration.
	Util.existeDirectorio(ETicketsThread.DIRECTORIO_CACHE, true);
	}
	



 /* Descarga periódica de los ETickets del NCD y escritura en disco.
	 * El fichero de cache se renombra con la fecha hasta la que se ha consultado.
	 * */
	public void run() {
		while (true) {
		  logger.info("ETicketsThread. bucle Rango temporal de espera : " + RANGO_TEMPORAL_ESPERA);
			String fechaDesde = null;
			String fechaHasta = null;
			String fileName = null;
			try {
				// The end of the queried range is taken from half the wait period, for example
				// 900000 ms with the default 1800000.
				fechaHasta = Util.restaMlSgDelaFecha(RANGO_TEMPORAL_ESPERA/2, FORMATO_DATETIME);
				fileName = Util.ifFileExistsInThisDirReturnName(DIRECTORIO_CACHE);
				if (fileName == null) {
					logger.debug("fichero nulo : ");
					fechaDesde = Util.getFecha1DiaMes(Calendar.getInstance(),FORMATO_DATETIME);
					// The end date is kept in the file name with ':' turned into '_', since ':' is
					// not allowed in Windows file names. The next cycle reads it back as its start
					// date.
					fileName = fechaHasta.replace(':', '_') + ".txt";
				} else {
					logger.info("Nombre del fichero encontrado: ->" + fileName + "<-");
					// This reverses the name encoding, so it only works while FORMATO_DATETIME
					// itself produces no '_'.
					fechaDesde = fileName.substring(0, fileName.lastIndexOf(".")).replace('_', ':');
					// The rename happens before the NCD request, so if the request fails, the next
					// cycle starts from the new date.
					fileName = Util.changeFileName(DIRECTORIO_CACHE, fileName,fechaHasta.replace(':', '_') + ".txt");
					if (fileName == null) {
						logger.error("ETicketsThread.run(). Error durante el proceso de refresco del fichero. No ha sido posible cambiarle el nombre. Ciclo abortado");
						// continue skips the sleep below, so the wait is done here first.
						try {
							sleep(RANGO_TEMPORAL_ESPERA);
						} catch (InterruptedException e) {
							logger.warn(e);
						}
						continue;
					}
				}
				logger.debug("ETicketsThread.run() fechaDesde : " + fechaDesde);
				logger.debug("ETicketsThread.run() fechaHasta : " + fechaHasta);
				XMLDataVO xmlDataVO = null;
				GestorDescargaETickets gestor = null;
				// Version del NCD: Q3 o Q4
				logger.info("Valor de la variable version.NCD en el fichero de configuracion "
				    + Conf.getProperty("version.NCD"));
				// Any value other than Q3, including a missing property, selects the 3.0 request.
				if (Conf.getProperty("version.NCD") != null
				    && Conf.getProperty("version.NCD").equalsIgnoreCase("Q3")) {
				  logger.info("peticion Q3 activa para la descarga automática de etickets");
				  xmlDataVO = construirXmlDataVO("2_0", "2.0");
				  gestor = new GestorDescargaETickets_20();
				} else {
				  logger.info("peticion Q4 activa para la descarga automática de etickets");
				  xmlDataVO = construirXmlDataVO("3_0", "3.0");
				  gestor = new GestorDescargaETickets_30();
				}
				// Petición al NCD
				gestor.setXmlVO(xmlDataVO);
				gestor.setThreadRequest(true);
				// Se prepara Xml respuesta del NCD
				Object xmlRespuestaNCD = gestor.exec();
				// Se parsea el xml respuesta filtrando los etickets y dándoles formato de fichero
				String tickets = getETickets((String) xmlRespuestaNCD);
				logger.debug("ETicketsThread.run() Tickets recuperados:\n" + tickets);
				// Se borra el fichero de etickets existente
				Util.clearFileContents(DIRECTORIO_CACHE + fileName);
				// Se actualiza el contenido del fichero a escribir
				Util.saveContentsToAFile(tickets, DIRECTORIO_CACHE + fileName);
			} catch(APIException eapi){
				logger.error("ETicketsThread.run() error durante la comunicación con el NCD durante llamada descarga ETickets: \n" + eapi);
			} catch (Exception e) {
				logger.error("ETicketsThread.run() error Generico durante la comunicación con el NCD durante llamada descarga ETickets: \n" + Util.stack2string(e));
			}
			//CADA X UNIDAD de tiempo se realiza el proceso descrito.
			try {
				logger.info("ETicketsThread. bucle. Pasivando proceso");
				// An interrupt only cuts the current wait short; the loop keeps running.
				sleep(RANGO_TEMPORAL_ESPERA);
				logger.info("ETicketsThread. bucle. Activando proceso");
			} catch (InterruptedException e) {
				logger.warn(e);
			}
		}
	}




/**
 * Construye la petición de descarga de etickets para la versión indicada.
 * @param id1 versión usada en el namespace
 * @param id2 versión usada en el nombre del esquema
 * @return XMLDataVO con el xml de la petición
 */
private XMLDataVO construirXmlDataVO(String id1, String id2) {
  XMLDataVO xmlDataVo = new XMLDataVO();
  // Se prepara la cadena del Xml entrada NCD
  String xml = "<?xml version=\"1.0\"?>" + " <tns:tipoPeticionDescargaEtickets xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionDispensacionesOffLine/v"
      + id1
      + "\"                                   xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\"                                   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"                                  xsi:schemaLocation=\"PeticionDispensacionesOffLine_"
      + id2 + ".xsd\">" + " </tns:tipoPeticionDescargaEtickets> ";
  xmlDataVo.setXml(xml);
  xmlDataVo.setVersion("");
  return xmlDataVo;
}

	/**
	 * Recupera la lista de etickets (filtrando por xpath sobre el xml) y se los da el formato 
	 * para poder almancenar en fichero, uno tras otro.
	 * @param xmlRespuestaNCD
	 * @return etickets concatenados
	 * @throws APIException
	 */
	private String getETickets(String xmlRespuestaNCD) throws APIException{
		StringBuffer strb = new StringBuffer();
		try {
			logger.debug("ETicketsThread.getETickets(). Xml respuesta del NCD de entrada: \n" + xmlRespuestaNCD);
			DocumentBuilderFactory factori = DocumentBuilderFactory.newInstance();
			factori.setValidating(false);
			// The parse is namespace-unaware so that XPATH_ETICKETS matches element names without
			// prefixes.
			factori.setNamespaceAware(false);
			// No se resuelven entidades externas
			factori.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factori.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factori.setExpandEntityReferences(false);
			factori.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
			DocumentBuilder builder = factori.newDocumentBuilder();
			Document document = builder.parse(Util.inputSourceFromString(xmlRespuestaNCD));
			// Create a XPathFactory
			XPathFactory factory2 = XPathFactory.newInstance();
			// Create a XPath object
			XPath xpath2 = factory2.newXPath();
			// Compile the XPathExpression
			XPathExpression expr = xpath2.compile(XPATH_ETICKETS);
			// Run the query and get a nodeset
			Object result = expr.evaluate(document, XPathConstants.NODESET);
			// Cast the result to a DOM NodeList
			NodeList nodeList = (NodeList) result;// Nodos Eticket de ListaEtickets.
			// Etickets are appended back to back with no separator, in document order.
			for (int i = 0; i < nodeList.getLength(); i++) {// Se recorren los etickets
				strb.append(UtilXML.printDOM(nodeList.item(i)));
			}
			return (strb.toString());// Se retornan los distintos Etickets en un XML
		} catch (Exception e) {
			// Any parse or XPath failure is reported as an APIException that includes the whole
			// input XML.
			throw new APIException( 
			    "ETicketsThread.getETickets()." +
					" Error leyendo el arbol DOM utilizando el filtro de busqueda: "
							+ XPATH_ETICKETS + "\n XML de entrada:\n" + xmlRespuestaNCD + "\n Excepcion:\n" + e.toString());
		}
	}
	
}
