package es.seltedor.cofag.api.gestores.farmacia.sns;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.gestores.farmacia.GestorConFirmaFarmaceutico;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 * Gestor para la anulacion de dispensaciones SNS, version 1.0. La propia API
 * construye el documento interno, lo firma con la tarjeta del farmaceutico y
 * realiza la peticion firmada al PDS. Si el PDS acepta la anulacion se envia
 * la confirmacion al NCD.
 */
public class GestorAnularDispensacionSNS1_0 extends
	GestorConFirmaFarmaceutico {

    static Logger logger = Logger
	    .getLogger(GestorAnularDispensacionSNS1_0.class);

    /**
     * Contiene el xml de peticion original que viene del AGF
     */
    protected String xmlOriginal;

    /**
     * Set once per request in preProcessXml and embedded in both the signed internal document and
     * the PDS request, so both carry the same annulment date.
     */
    protected String fechaAnulacion;

    public GestorAnularDispensacionSNS1_0() {
	super();
	this.operation = "anularDispensacionSNS";
    }

    @Override
    public void setXmlVO(XMLDataVO xmlVO) throws APIException {
	this.xmlVO = xmlVO;
	logger
		.debug("GestorAnularDispensacionSNS1_0.setXmlVO. XML identificacionFuenteDatosQ4: "
			+ Util.prettyPrint(this.xmlVO.getXml()));
    }

    /**
     * Order matters: the date and xmlOriginal must be set before the XML builders run, and the PIN
     * is requested before createXMLPeticion signs. Returns null, with nothing built, when a remote
     * card was chosen instead.
     */
    public Object preProcessXml() throws APIException {

	String fabricanteNombre, fabricanteVersion, esquema;
	logger.debug("GestorAnularDispensacion.preProcessXml()");

	infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO
		.getCodigoProvincialFarmacia());

	fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
		"//Software/FabricanteProducto", false);
	fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
		"//Software/Version", false);
	esquema = xmlVO.getEsquema();

	// These are static fields, so each request overwrites the values seen by every other user of
	// them.
	APIServerSocket.fabricanteAGF = fabricanteNombre;
	APIServerSocket.versionAGF = fabricanteVersion;

	// Se almacenan estos datos en el objeto infoPeticionVO para cuando se
	// registre la info de la peticion al procesarla
	infoPeticionVO.setNombreAGF(fabricanteNombre);
	infoPeticionVO.setVersionAGF(fabricanteVersion);
	infoPeticionVO.setEsquemaAGF(esquema);
	// Left unset when the request has no schema version; createXMLConfirmacionNCD then omits the
	// version element.
	if (xmlVO.getVersion() != null) {
	    infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
	}

	// se solicita el pin de la tarjeta del farmaceutico
	solicitarPin();
	// si el usuario ha cancelado el pin y ha seleccionado una tarjeta
	// remota, salimos
	if (remoteDataSelectedCard != null) {
	    logger
		    .warn("El usuario ha cancelado la solicitud de pin y seleccionado una tarjeta remota, salimos");
	    // Returning here leaves fechaAnulacion and xmlOriginal unset for this request.
	    return null;
	}

	// se obtiene la fecha actual para la anulacion
	fechaAnulacion = Util.getFechaFormatada(Conf
		.getProperty("pds.formato.fecha"));

	// la peticion del agf es la que se formatea para enviar al pds:
	xmlOriginal = xmlVO.getXml();
	// From here on xmlOriginal is the only copy of the AGF request. createXMLInterno,
	// createXMLPeticion and createXMLConfirmacionNCD all read their fields from it, and xmlVO is
	// overwritten below.
	logger
		.debug("GestorAnularDispensacion.preProcessXml() XMLORIGINAL = "
			+ Util.prettyPrint(xmlOriginal));

	// Generamos el xml en formato interno:
	String xmlInterno = createXMLInterno();
	logger
		.debug("GestorAnularDispensacion.preProcessXml() XML interno DocFirmaAnularDispensacion.xml = "
			+ Util.prettyPrint(xmlInterno));

	// Construimos la peticion para enviar al PDS con xmlInterno en el
	// mismo:
	String xmlPeticion = createXMLPeticion(xmlInterno);
	// createXMLPeticion has already signed xmlInterno, so changing the internal document after
	// this point would not be reflected in the signature.
	logger
		.debug("GestorAnularDispensacion.preProcessXml() XML peticion PeticionAnularDispensacion.xml = "
			+ Util.prettyPrint(xmlPeticion));

	// el original ya esta guardado en xmlOriginal, asi que se
	// sustituye con la peticion firmada:
	xmlVO.setXml(xmlPeticion);

	// se anaden las cabeceras de la peticion al XML
	String xmlPeticionConCabecera = addNCDHeader();
	logger
		.debug("GestorAnularDispensacion.preProcessXml() XML de envio al NCD con cabecera"
			+ Util.prettyPrint(xmlPeticionConCabecera));

	// Antes de enviar el xml he de eliminar el DniFarmaceutico que se
	// incluye en la cabecera de la peticion (es un dato informativo que
	// incluye la API para el registro de la peticion, no se debe enviar al
	// NCD)
	xmlPeticionConCabecera = UtilXML.eliminaNodo(
		"/Cabecera/DniFarmaceutico", xmlPeticionConCabecera,
		"DniFarmaceutico");

	// Hay que reconvertir el namespace del xml de API a PDS para enviarlo
	// al PDS
	String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);

	logger
		.debug("GestorAnularDispensacion.preProcessXml() XML de envio al NCD con namespaces"
			+ Util.prettyPrint(xmlPeticionConNamespace));

	// se valida el xml con la cabecera que debe ir al NCD respecto el
	// esquema de mensajes internos:
	llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");

	// This validated string, with the DniFarmaceutico header removed and PDS namespaces, is what
	// leaves the API.
	return xmlPeticionConNamespace;
    }//preprocess

    /**
     * En postproces cambiaremos los namespaces antes de enviarlo al AGF
     * 
     */
    public Object postProcessXml(Object xml) throws APIException {

	// The argument is cast to String, so callers must pass the PDS reply as a String.
	logger.debug("GestorAnularDispensacion.postProcessXml().");

	// obtenemos el xml descifrado por el PDS y le cambiamos el namespace

	String xmlNamespaceModificado = this.cambiarNamespacePDStoAPI((String) xml);

	logger
		.debug("GestorAnularDispensacion.postProcessXml() :"
			+ "XML de envio al AGF con el namespace modificado: "
			+ Util.prettyPrint(xmlNamespaceModificado));

	return xmlNamespaceModificado;

    }

    /**
     * Comprueba la respuesta del PDS y, si es OK, envia la confirmacion al
     * NCD, reintentando el envio hasta el numero de reintentos configurado.
     * 
     */
    public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException {

	// Outcomes: a non-OK PDS code returns the reply untouched with nothing sent. A confirmed send
	// returns the reply unchanged. Exhausted retries return the reply rewritten with 9990402, or
	// throw 9990402 if the rewrite fails.
	logger.debug("GestorAnularDispensacion.confirmacionAlNodo()");
	String msg, codigo, descrip;
	byte[] bytesxmlRecibido;
	int maxReintentos, reintentos;

	// llamamos a validar con el mensaje que vamos a enviar al agf
	logger
		.debug("GestorAnularDispensacion.confirmacionAlNodo() :llamada a validar");

	// validacion del mensaje
	logger
		.debug("GestorAnularDispensacion.confirmacionAlNodo() xml de entrada: "
			+ (String) xmlDescifrado);
	String xmlRespuesta = (String) xmlDescifrado;
	llamaValidator(xmlRespuesta, "validacion.interno.api");

	// comprobamos si el PDS reconoce la anulacion:
	// recuperamos la raiz del xml
	String rootElement = UtilXML.getRootElementName(xmlRespuesta);
	String xmlPath = rootElement + "/RespuestaOperacion/CodigoRespuesta";
	String codRespuesta = UtilXML.recuperaDatoXPath(xmlRespuesta, xmlPath);

	logger
		.debug("GestorAnularDispensacion.confirmacionAlNodo() CodigoRespuesta en el XML del PDS = "
			+ codRespuesta);
	// The code is compared as text against the configured PDS.OKCODE value.
	if (!codRespuesta.equals(Conf.getProperty("PDS.OKCODE"))) {
	    // si el PDS no ha aceptado la anulacion se devuelve la respuesta
	    // tal cual
	    return xmlDescifrado;
	}

	logger
		.debug("GestorAnularDispensacion.confirmacionAlNodo() Se ha anulado la dispensacion en el PDS. "
			+ "Se va a proceder a realizar el proceso de confirmacion al NCD. \n\n");

	// Built once outside the loop, so every retry resends exactly the same confirmation.
	String confirmacionNCD = createXMLConfirmacionNCD((String) xmlDescifrado);

	// Si no se puede enviar la confirmacion se modifica la respuesta al
	// AGF:

	maxReintentos = 0;
	reintentos = 0;
	bytesxmlRecibido = null;
	codigo = "";
	descrip = null;

	// este while intenta la confirmacion; si falla, se reintenta hasta
	// agotar los reintentos configurados. Si va bien se devuelve la
	// respuesta inicial del PDS.
	while (true) {
	    logger.debug("GestorAnularDispensacion.confirmacionAlNodo() "
		    + "Envio de confirmacion al NCD. Reintento n\u00famero "
		    + reintentos);
	    try {
		// The retry limit is re-read from configuration on every attempt, so the latest value is
		// the one checked after each failure.
		maxReintentos = Integer.parseInt(Conf.getProperty(
			"api.confirmacion.reintentos", true));
		bytesxmlRecibido = new SenderNoSergas().send(confirmacionNCD
			.getBytes(), false);

		// recupero el num hoja
		String xmlRecibido = new String(bytesxmlRecibido);
		logger
			.debug("GestorAnularDispensacion.confirmacionAlNodo() :xmlRecibido:\n"
				+ Util.prettyPrint(xmlRecibido));

		String nroHoja = UtilXML.recuperaDatoXPath(xmlRecibido,
			"//NumeroHoja", false);

		// si va bien salimos
		if (nroHoja != null && !nroHoja.equals("")) {
		    this
			    .numHojaDisp("El n\u00famero de hoja asociado es el: "
				    + nroHoja);
		}
		return xmlDescifrado;

	    } catch (APIException apie) {
		// registramos el error y reintentamos

		msg = "GestorAnularDispensacion.confirmacionAlNodo() Se ha producido un error en la comunicacion "
			+ "con el NCD " + apie.getCodigo() + " "
			+ apie.getDescripcion();

		logger.error(msg);
		codigo = apie.getCodigo();
		descrip = apie.getDescripcion();

		// Total sends are the limit plus one. For example, with api.confirmacion.reintentos = 2,
		// failures raise reintentos to 1, 2 and 3, and only the third exceeds 2. Only APIException
		// is retried, with no pause between attempts.
		if (++reintentos > maxReintentos) {

		    // si se ha superado el numero de reintentos modificamos
		    // el XML con el codigo 9990402 API para que el AGF sepa
		    // que la anulacion se ha efectuado en el PDS, pero no se
		    // ha podido persistir en el NCD

		    String xmlModificado = null;
		    try {
			xmlModificado = this.modificaXMLErrorConfirmacion(
				(String) xmlDescifrado, "9990402", "API");

			return xmlModificado;

		    } catch (Exception e) {
			// si no se puede modificar la respuesta se lanza una
			// excepcion generica al AGF:
			msg = "Se ha producido un error al intentar modificar el XML de respuesta del "
				+ "PDS. La anulaci\u00f3n se ha realizado correctamente en el PDS. "
				+ "xml  pero no se ha podido actualizar en el NCD"
				+ " codigo error: " + codigo + "\n descripcion: "
				+ descrip;

			logger.warn(msg + "\n Error: "
				+ Util.stack2string(e) + " \n "
				+ Util.prettyPrint((String) xmlDescifrado));

			// The same code as the rewritten reply, so the AGF sees 9990402 whether or not the
			// rewrite succeeded.
			throw new APIException("9990402", msg, "API");
		    }
		}

	    }

	} // while
    }

    /**
     * Construye el xml de confirmacion de la anulacion que se envia al NCD.
     * 
     * @param xmlRespuestaPDS
     *            respuesta del PDS
     * @return xml de confirmacion
     * @throws APIException
     */
    public String createXMLConfirmacionNCD(String xmlRespuestaPDS)
	    throws APIException {
	// Needs xmlOriginal, infoPeticionVO and farmaceutico to be filled by preProcessXml first.
	// Values are concatenated into the markup as they are.
	logger.debug("GestorAnularDispensacion4_0.createXMLConfirmacionNCD()");

	String xml = "";
	try {

	    String pathToRootElementPeticionAGF = UtilXML
		    .getRootElementName(xmlOriginal);
	    // construimos el xml de peticion
	    UtilXML.getRootElementName(xmlRespuestaPDS);
	    xml = "<?xml version=\"1.0\"?>"
		    + "<tns:AnulacionDispensacionNCD "
		    + "xmlns:tns=\"http://NCD/eReceita/request/NCD_AnulacionDispensacionSNS/v1_0\" "
		    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
		    + "xsi:schemaLocation=\"NCD_AnulacionDispensacionSNS_v1.0.xsd\"> "
		    + "<infopeticion>"
		    + "    <idTransaccion>"
		    + infoPeticionVO.getIdTransaccion()
		    + "</idTransaccion>"
		    + "   <datosAGF>"
		    + "       <nombre>"
		    + infoPeticionVO.getNombreAGF()
		    + "</nombre>"
		    + "       <version>"
		    + infoPeticionVO.getVersionAGF()
		    + "</version>"
		    + "       <sistemaOperativo>"
		    + Util.getSystemInfo()
		    + "</sistemaOperativo>"
		    + "      <esquemaAGF>"
		    + "        <nombre>"
		    + infoPeticionVO.getEsquemaAGF()
		    + "</nombre>";
	    // Matches preProcessXml, which only stores a schema version when the request carries one.
	    if (infoPeticionVO.getVersionEsquemaAGF() != null) {
		xml += "        <version>"
			+ infoPeticionVO.getVersionEsquemaAGF() + "</version>";
	    }
	    // CodDispensacion is taken with false, like the optional FuenteDatos, CAPrestacion and
	    // PIN, while IdTransaccionRegistroSNS is taken with true.
	    xml += "      </esquemaAGF>"
		    + "   </datosAGF>"
		    + "   <versionAPI>"
		    + infoPeticionVO.getVersionAPI()
		    + "</versionAPI>"
		    + " </infopeticion>"
		    + // debe venir el codigo de la dispensacion, no el ca:
		    UtilXML
			    .construyeElemento(
				    "CodDispensacion",
				    xmlOriginal,
				    pathToRootElementPeticionAGF
					    + "/CodigoDispensacion", false)
		    + UtilXML
			    .construyeElemento(
				    "IdTransaccionRegistroSNS",
				    xmlOriginal,
				    pathToRootElementPeticionAGF
					    + "/IdTransaccionRegistroSNS",
				    true) + "<FarmaceuticoAnulador>"
		    + farmaceutico.getNumeroColegiado() + "</FarmaceuticoAnulador>"
		    + "</tns:AnulacionDispensacionNCD>";

	} catch (APIException e) {
	    // The caught exception is re-coded to 9990113 and rethrown as the same object, so its
	    // description is kept.
	    e.setCodigo("9990113", "API");
	    throw e;
	}
	logger
		.info("GestorAnularDispensacion4_0.createXMLConfirmacionNCD() XML CONFIRMACION AL NCD = "
			+ Util.prettyPrint(xml));
	return xml;

    }

    /**
     * Construye el xml interno directamente a partir de la peticion del AGF,
     * sin pasar por objetos VO intermedios.
     **/

    public String createXMLInterno() throws APIException {
	// Several source elements are renamed: CodigoDispensacion becomes IdDispensacion, Documento
	// becomes IdentificacionPaciente, and CodigoNacionalProductoDispensado becomes
	// CodigoProductoDispensado. FechaAnulacion, the annulling pharmacist and pharmacy come from
	// the API, not the AGF request.
	logger.debug("GestorAnularDispensacion4_0.createXMLInterno()");

	String pathToRootElement = null;
	String xml = "";

	try {

	    // paso 1: extraigo el nodo raiz de la peticion xml
	    pathToRootElement = UtilXML.getRootElementName(this.xmlOriginal);
	    logger
		    .debug("GestorAnularDispensacion.createXMLInterno() Inicia construccion del xml interno");
	    // paso 2: construyo el xml interno directamente con los elementos
	    // rescatados:
	    xml = "<?xml version=\"1.0\"?>"
		    + "<tns:DocFirmaAnularDispensacionSNS "
		    + "xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" "
		    + "xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "
		    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
		    + "xsi:schemaLocation=\"E_DocFirmaAnularDispensacionSNS.xsd\">"

		    // Datos del paciente tomados de IdentificacionPaciente de
		    // la peticion del agf (CAPrestacion y FuenteDatos no
		    // necesarios)

		    // TipoDocumentoPaciente:
		    + UtilXML
			    .construyeElemento(
				    "TipoDocumentoPaciente",
				    this.xmlOriginal,
				    pathToRootElement
					    + "/IdentificacionPaciente/TipoDocumento",
				    true)

		    // DOCUMENTO del paciente
		    + UtilXML
			    .construyeElemento(
				    "IdentificacionPaciente",
				    this.xmlOriginal,
				    pathToRootElement
					    + "/IdentificacionPaciente/Documento",
				    true)

		    // CA
		    + UtilXML.construyeElemento("CAPrescripcion",
			    this.xmlOriginal, pathToRootElement
				    + "/CAPrescripcion", true)

		    // codigo dispensacion IdDispensacion
		    + UtilXML.construyeElemento("IdDispensacion",
			    this.xmlOriginal, pathToRootElement
				    + "/CodigoDispensacion", true)

		    + "<FarmaceuticoDispensador>"

		    // numero colegiado
		    + UtilXML
			    .construyeElemento(
				    "NumeroColegiado",
				    this.xmlOriginal,
				    pathToRootElement
					    + "/FarmaceuticoDispensador/NumeroColegiado",
				    true)

		    // nombre farmaceutico
		    + UtilXML
			    .construyeElemento(
				    "NombreFarmaceutico",
				    this.xmlOriginal,
				    pathToRootElement
					    + "/FarmaceuticoDispensador/NombreFarmaceutico",
				    true)

		    // apellidos farmaceutico
		    + UtilXML.construyeElemento("Apellidos",
			    this.xmlOriginal, pathToRootElement
				    + "/FarmaceuticoDispensador/Apellidos", true)
		    + "</FarmaceuticoDispensador>"

		    // CodigoFarmaciaDispensadora
		    + UtilXML.construyeElemento("CodigoFarmaciaDispensadora",
			    this.xmlOriginal, pathToRootElement
				    + "/CodigoFarmaciaDispensadora", true)
		    +

		    // Fecha dispensacion
		    UtilXML.construyeElemento("FechaDispensacion",
			    this.xmlOriginal, pathToRootElement
				    + "/FechaDispensacion", true)
		    +

		    // codigo producto dispensado
		    UtilXML.construyeElemento("CodigoProductoDispensado",
			    this.xmlOriginal, pathToRootElement
				    + "/CodigoNacionalProductoDispensado", true)
		    +

		    // Descripcion producto dispensado
		    UtilXML.construyeElemento("DescripcionProductoDispensado",
			    this.xmlOriginal, pathToRootElement
				    + "/DescripcionProductoDispensado", true)

		    // numero envases dispensados
		    + UtilXML
			    .construyeElemento(
				    "NumeroEnvasesDispensados",
				    this.xmlOriginal,
				    pathToRootElement
					    + "/NumeroEnvasesDispensados",
				    true)

		    // precio real de dispensacion
		    + UtilXML.construyeElemento("PVPReal", this.xmlOriginal,
			    pathToRootElement + "/PVPReal", true)

		    // PVPAportacionPaciente
		    + UtilXML.construyeElemento("PVPAportacionPaciente",
			    this.xmlOriginal, pathToRootElement
				    + "/PVPAportacionPaciente", true)

		    // valores adicionales generados por la api

		    + "<FechaAnulacion>"
		    + fechaAnulacion
		    + "</FechaAnulacion>"
		    + "<CodigoFarmaceuticoAnulador>"
		    + farmaceutico.getNumeroColegiado()
		    + "</CodigoFarmaceuticoAnulador>"
		    + "<CodigoFarmaciaAnuladora>"
		    + Gestor.equipoVO.getCodigoProvincialFarmacia()
		    + "</CodigoFarmaciaAnuladora>"

		    // TipoReceta y AportacionTotalReceta
		    + "<TipoAportacion>"
		    + UtilXML.construyeElemento("TipoReceta", this.xmlOriginal,
			    pathToRootElement + "/TipoAportacion/TipoReceta",
			    true)
		    + UtilXML
			    .construyeElemento(
				    "AportacionTotalReceta",
				    this.xmlOriginal,
				    pathToRootElement
					    + "/TipoAportacion/AportacionTotalReceta",
				    true)
		    + "</TipoAportacion>"

		    // identificadores unicos de envase
		    + UtilXML.recuperaSubXMLArr(xmlOriginal,
			    pathToRootElement + "", "IdentificadorUnicoEnvase",
			    false)
		    + "</tns:DocFirmaAnularDispensacionSNS>";

	} catch (APIException e) {
	    // The same code as createXMLPeticion, so a failure building either document reports
	    // 9990111.
	    e.setCodigo("9990111", "API");
	    throw e;
	}

	return xml;
    }

    public String createXMLPeticion(String xmlInterno)
	    throws APIException {
	// The signature covers the UTF-16 canonical form of xmlInterno. The signed bytes travel
	// Base64-encoded inside DocumentoFirmado.
	logger.debug("GestorAnularDispensacionSNS1_0.createXMLPeticion()");
	String xml = "";
	String pathToRootElement;
	try {

	    // firma farmaceutico
	    byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML
		    .canonizayConvierteUTF16(xmlInterno));
	    // Base64 keeps the signed binary as plain text inside the XML element.
	    String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));

	    // paso 1: extraigo el nodo raiz de la peticion xml
	    pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

	    // Se construye el XML teniendo en cuenta que no hay version en el
	    // namespace para la API
	    xml = "<?xml version=\"1.0\"?>"
		    + "<tns:tipoPeticionAnularDispensacionSNS "
		    + "xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" "
		    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
		    + "xsi:schemaLocation=\"PeticionAnularDispensacionSNS_1.0.xsd\">"

		    + "<Cabecera><Software>"
		    + UtilXML.construyeElemento("FabricanteProducto",
			    xmlOriginal, pathToRootElement
				    + "/Cabecera/Software/FabricanteProducto",
			    true)
		    + UtilXML.construyeElemento("Version", xmlOriginal,
			    pathToRootElement + "/Cabecera/Software/Version",
			    true) + "</Software></Cabecera>"

		    + " <FechaAnulacion>" + fechaAnulacion + "</FechaAnulacion>";

	    // el nodo IdentificacionPaciente siempre se incluye; FuenteDatos,
	    // CAPrestacion y PIN son opcionales

	    xml += "<IdentificacionPaciente>"
		    + UtilXML
			    .construyeElemento(
				    "TipoDocumento",
				    this.xmlOriginal,
				    pathToRootElement
					    + "/IdentificacionPaciente/TipoDocumento",
				    true)
		    + UtilXML.construyeElemento("Documento", this.xmlOriginal,
			    pathToRootElement + "/IdentificacionPaciente/Documento",
			    true)
		    + UtilXML
			    .construyeElemento(
				    "FuenteDatos",
				    this.xmlOriginal,
				    pathToRootElement
					    + "/IdentificacionPaciente/FuenteDatos",
				    false)
		    + UtilXML
			    .construyeElemento(
				    "CAPrestacion",
				    this.xmlOriginal,
				    pathToRootElement
					    + "/IdentificacionPaciente/CAPrestacion",
				    false)
		    + UtilXML.construyeElemento("PIN", this.xmlOriginal,
			    pathToRootElement + "/IdentificacionPaciente/PIN",
			    false)
		    + "</IdentificacionPaciente>"

		    // resto de campos a nivel Padre:
		    + UtilXML.construyeElemento("IdDispensacion", xmlOriginal,
			    pathToRootElement + "/CodigoDispensacion", true)
		    +
		    // documento interno firmado en base64
		    "<FirmaAnulacion><DocumentoFirmado>"
		    + xmlInternoBase64 + "</DocumentoFirmado> "
		    + "</FirmaAnulacion>" +

		    // identificadores unicos de envase
		    UtilXML.recuperaSubXMLArr(this.xmlOriginal, pathToRootElement
			    + "", "IdentificadorUnicoEnvase", false)
		    + "</tns:tipoPeticionAnularDispensacionSNS>";

	} catch (APIException e) {
	    // Any failure, including signing or a missing field, is re-coded to 9990111 and rethrown
	    // as the same exception.
	    e.setCodigo("9990111", "API");
	    throw e;
	}

	return xml;
    }

    /**
     * Error replies use the SNS annulment response element and namespace, so the AGF receives
     * errors in the same shape as a normal answer.
     */
    public String getXMLError(APIException e) {
	return e
		.getXmlError(
			"tipoRespuestaAnularDispensacionSNS",
			"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnularDispensacionSNS/v1_0",
			this
				.getSchemaLocationDeRespuesta("RespuestaAnularDispensacionSNS_1.0.xsd"));
    }

    public String getName() {
	return "GestorAnularDispensacionNCD1_0";
    }
}
