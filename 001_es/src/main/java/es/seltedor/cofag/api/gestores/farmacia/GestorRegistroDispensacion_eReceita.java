/*
 * Turns a pharmacy software's dispensation-registration XML into a request for the PDS, and wraps
 * that request for the node. preProcessXml runs first. It can ask for and validate a sheet number,
 * stores the software data in infoPeticionVO, sets fechaActual and xmlOriginal, and calls
 * createXMLPeticion. createXMLPeticion walks every RegistroDispensacion node: it appends one PDS
 * element per node, which is signed when the input asks for signing, and fills dispensacionesVO
 * with a matching record. construyeXmlPeticionNCD later reads those records together with
 * infoPeticionVO. postProcessXml and createXMLConfirmacionNCD handle the reply, so every builder
 * here depends on the state that preProcessXml sets first.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.threads.MailThread;
import es.seltedor.cofag.api.transport.SenderValidacionNroHoja;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.AportacionVO;
import es.seltedor.cofag.api.vo.DispensacionVO;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

public class GestorRegistroDispensacion_eReceita extends GestorConFirmaFarmaceutico {
	static Logger logger = Logger.getLogger(GestorRegistroDispensacion_eReceita.class);
	/**
	 * The incoming request exactly as received, saved before xmlVO's XML is replaced by the PDS
	 * request; createXMLPeticion reads every value from it.
	 */
	protected String xmlOriginal;
	/**
	 * Formatted once in preProcessXml, so every dispensation, signed internal document and
	 * DispensacionVO in one request carries the same date.
	 */
	protected String fechaActual;
	protected boolean coupon = false; // si esta activo el cupon precinto el valor de esta variable pasa a true
	/**
	 * Sheet number typed by the user; the value "-1" means the user cancelled and aborts
	 * preProcessXml.
	 */
	protected String nroHoja = "";
	/**
	 * Set by createDispensacionVO when a dispensation's Es_eReceita is neither "true" nor "1";
	 * postProcessXml then sends a notification mail.
	 */
	protected boolean es_ereceita_false_detectada = false;
	/**
	 * One record per RegistroDispensacion node, in document order, built by createXMLPeticion and
	 * read by construyeXmlPeticionNCD.
	 */
	protected DispensacionVO[] dispensacionesVO = null;

	public GestorRegistroDispensacion_eReceita() {
		// This value is written into the <operation> element of the request built by
		// construyeXmlPeticionNCD.
		operation = "registroDispensacionEreceita";
	}

	@Override
	public Object preProcessXml() throws APIException {
		logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml()");
		// Both settings are read with the flag false. The sheet check below runs only when the
		// first setting equals "true", ignoring case.
		String cuponPrecinto = Conf.getProperty("cupon.precinto.activado", false);
		String nroCasillas = Conf.getProperty("cupon.precinto.nro.casillas", false);
		int intNroCasillas = -1;
		if (cuponPrecinto != null && cuponPrecinto.equalsIgnoreCase("true")) {
			coupon = true;
			try {
				// Integer.valueOf throws on a missing or non-numeric setting; the catch reports it
				// as a configuration error before any prompt is shown.
				intNroCasillas = Integer.valueOf(nroCasillas);
			} catch (Exception e) {
				String msg = "Error de configuración de la API:\nCupon Precinto: El numero de casillas maximo definido en el fichero de configuración de la API no es numérico.\n"
						+ e;
				logger.error(msg);
				throw new APIException("9990111", msg, "API");
			}
			// Total packages across the whole request, compared with the sheet's box count; e.g. 7
			// packages against 6 boxes fails, while 6 against 6 passes.
			int nroEnvases = UtilXML.recuperaNroEnvasesTotalesDispensacion(xmlVO.getXml());

			if (nroEnvases > intNroCasillas) { // cuando el número de envases es mayor al máximo permitido
				String msg = "El número total de envases (" + nroEnvases
						+ ") supera el máximo permitido por la hoja (" + intNroCasillas + ")\n";
				logger.error(msg);
				alerta("<html>" + msg + "</html>");
				comprobarCorreoPorErrorPDS = false;

				throw new APIException("9990703", msg, "API");
			}
			// Loops until a sheet number passes both the local check and remote validation. It
			// ends early if the user cancels or the remote side returns an error outside the retry
			// codes.
			boolean repetir = true;
			while (repetir) {
				repetir = false;

				// The prompt receives the package total as text.
				nroHoja = inserteNroHoja(String.valueOf(nroEnvases));
				logger.info("NH: <" + nroHoja + ">");
				if (nroHoja.equalsIgnoreCase("-1")) {
					throw new APIException("9990701",
							"GestorRegistroDispensacion_eReceita.exec() El usuario ha cancelado la petición", "API");
				}

				// The local GTIN-13 check applies only on linux with a client socket; otherwise
				// the number goes straight to remote validation.
				if (Util.getEnv().equals("linux") && clientSocket != null && !Util.validacionGTIN13(nroHoja)) {
					repetir = true;
					alerta("<html>El número de hoja no es válido</html>");
					continue;
				}
				// The sheet number comes from the user, so it is escaped before being placed in
				// XML; nroEnvases is an int and needs no escaping.
				String xmlpetValidacionHoja = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						+ "<tns:PeticionValidacionHoja xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionValidacionHoja/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
						+ "xsi:schemaLocation=\"http://NCD/eReceita/request/NCD_PeticionValidacionHoja/v1_0\"> "
						+ "<envases>" + nroEnvases + "</envases> " + "<numeroHoja>" + escapeXml(nroHoja) + "</numeroHoja> "
						+ "</tns:PeticionValidacionHoja>";

				try {
					// A send that returns normally leaves repetir false, so the loop ends and
					// processing continues.
					new SenderValidacionNroHoja().send(xmlpetValidacionHoja.getBytes(), false);
				} catch (APIException apie) {
					String codigo = apie.getCodigo();
					// Codes 600, 601 and 602 show the description, mail it and prompt again. Any
					// other code is rethrown and aborts the request.
					if (codigo.equalsIgnoreCase("600") || codigo.equalsIgnoreCase("601")
							|| codigo.equalsIgnoreCase("602")) {
						String alerta = apie.getDescripcion() + "<br> Vuelva a insertar el nro de hoja";
						alerta("<html>" + alerta + "</html>");
						// si el error es de hoja, se envía un email al servicio técnico
						MailThread mt = new MailThread(Gestor.equipoVO.getProvincia(),
								Gestor.equipoVO.getCodigoProvincialFarmacia(), "-", xmlpetValidacionHoja, "-",
								"-", "-", codigo, "-", apie.getDescripcion(), 1);
						// The mail goes out on its own thread, so the prompt reappears without
						// waiting for it.
						mt.start();
						repetir = true;
					} else {
						throw apie;
					}
				} // catch
			} // while
		}

		// The transaction id is computed from the pharmacy code and later written into both the
		// NCD request and the confirmation.
		infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
		// Software name and version come from the incoming XML. They are also stored in static
		// fields of APIServerSocket, which postProcessXml reads for its mail.
		String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/FabricanteProducto", false);
		String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/Version", false);
		String esquema = xmlVO.getEsquema();
		APIServerSocket.fabricanteAGF = fabricanteNombre;
		APIServerSocket.versionAGF = fabricanteVersion;
		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);
		// The schema version is stored only when present; both NCD builders emit <version> only
		// when it is non-null.
		if (xmlVO.getVersion() != null)
			infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());

		// Must be set before createXMLPeticion, because createRegistroDispensacion,
		// createXMLInterno and createDispensacionVO all read fechaActual.
		fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
		// Captured before the setXml call below overwrites xmlVO's XML with the PDS request.
		xmlOriginal = xmlVO.getXml();

		String xmlPeticion = createXMLPeticion();
		// Debug level logs the raw request; otherwise the info log goes through removeSensibleData
		// first.
		if (logger.isDebugEnabled())
			logger.debug("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = " + xmlPeticion);
		else
			logger.info("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = \n"
					+ Util.prettyPrint(Util.removeSensibleData(xmlPeticion)));

		// From here on xmlVO holds the PDS request, and construyeXmlPeticionNCD reads TipoFarmacia
		// from it.
		xmlVO.setXml(xmlPeticion);

		// The header is added first, then the namespace is changed, then the result is validated
		// with the "validacion.api.interno" key; the validated string is the return value.
		String xmlPeticionConCabecera = addNCDHeader();
		String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
		llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");
		return xmlPeticionConNamespace;
	}

	@Override
	public Object postProcessXml(Object xml) throws APIException {
		// The flag was set while building the request, so the mail goes out once per reply even if
		// several dispensations had it.
		if (es_ereceita_false_detectada) {
			logger.info(
					"GestorRegistroDispensacion_eReceita.postProcessXml(). logica de  es_ereceita_false activada");
			sendSimpleEMail("9990666", "El atributo es_ereceita tiene valor negativo",
					" Fabricante: " + APIServerSocket.fabricanteAGF + "Version: " + APIServerSocket.versionAGF, "");
		}

		logger.debug("GestorRegistroDispensacion_eReceita.postProcessXml().");

		// The reply must be a String; the cast fails otherwise.
		String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String) xml);
		logger.debug(
				"GestorRegistroDispensacion_eReceita.postProcessXml() :XML de envio al AGF con el namespace modificado: "
						+ Util.prettyPrint(xmlNamespaceModificado));

		return xmlNamespaceModificado;

	}

	@Override
	public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException {
		logger.debug("GestorRegistroDispensacion_eReceita.confirmacionAlNodo()");
		logger.debug("GestorRegistroDispensacion_eReceita.confirmacionAlNodo():llamada a validar");
		String xmlRespuesta = (String) xmlDescifrado;

		// The decrypted reply is validated with the "validacion.interno.api" key and returned
		// unchanged.
		llamaValidator(xmlRespuesta, "validacion.interno.api");

		return xmlRespuesta;
	}

	protected String createXMLConfirmacionNCD(String xmlRespuesta) throws APIException {
		// Selects every ConfirmacionRegistroDispensacion directly under the reply's root and joins
		// one DatosConfirmacion fragment for each.
		String pathToRoot = UtilXML.getRootElementName(xmlRespuesta);
		String path = pathToRoot + "/ConfirmacionRegistroDispensacion";
		List listaConfirmaciones = UtilXML.selectElementsByName(path, xmlRespuesta);
		String aux = "";
		String xmlaux = "";
		Iterator i = listaConfirmaciones.iterator();
		while (i.hasNext()) {
			Node node = (Node) i.next();

			aux = createDatosConfirmacion(node);
			if (aux != "")
				xmlaux = xmlaux + aux;
		}
		// With no confirmation elements in the reply, xmlaux keeps its initial value and the
		// method returns null, meaning nothing is sent.
		if (xmlaux != "") {
			String xml = "<?xml version=\"1.0\"?>"
					+ "<tns:ConfirmacionDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_ConfirmacionDispensacion/v1_1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"NCD_ConfirmacionDispensacion_1.1.xsd\"> "
					+ "<infopeticion>"
					+ "    <idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion>"
					+ "   <datosAGF>" + "       <nombre>" + escapeXml(infoPeticionVO.getNombreAGF()) + "</nombre>"
					+ "       <version>" + escapeXml(infoPeticionVO.getVersionAGF()) + "</version>" + "       <esquemaAGF>"
					+ "        <nombre>" + escapeXml(infoPeticionVO.getEsquemaAGF()) + "</nombre>";
			// Same optional schema version rule as in construyeXmlPeticionNCD.
			if (infoPeticionVO.getVersionEsquemaAGF() != null)
				xml += " <version>" + escapeXml(infoPeticionVO.getVersionEsquemaAGF()) + "</version>";
			xml += " </esquemaAGF>" + "   </datosAGF>" + "   <versionAPI>" + infoPeticionVO.getVersionAPI()
					+ "</versionAPI>" + " </infopeticion>"
					+ "<ListaConfirmaciones>" + xmlaux + "</ListaConfirmaciones>"
					+ "</tns:ConfirmacionDispensacionNCD>";

			logger.debug(
					"GestorRegistroDispensacion_eReceita.createXMLConfirmacionNCD()  xml de confirmacion = \n"
							+ Util.prettyPrint(xml));
			return xml;
		} else {
			logger.debug(
					"GestorRegistroDispensacion_eReceita.createXMLConfirmacionNCD()  NO HAY QUE ENVIAR EL xml de confirmacion");
			return null;
		}
	}

	protected String createDatosConfirmacion(Node node) throws APIException {
		// Serializing the node alone makes ConfirmacionRegistroDispensacion the document root,
		// which is why the XPaths below start at /ConfirmacionRegistroDispensacion.
		String elxml = node.asXML();

		logger.debug("GestorRegistroDispensacion_eReceita.createDatosConfirmacion()");
		String pathToRootElement = "/ConfirmacionRegistroDispensacion";

		logger.debug("GestorRegistroDispensacion_eReceita.createDatosConfirmacion() CodigoRespuesta CORRECTO!. Construyo DatosConfirmacion");
		String xml = "<DatosConfirmacion>";
		// CodDispensacion is copied only when CodigoRespuesta equals the configured PDS.OKCODE; a
		// rejected dispensation gets only IdReceta and any validation data.
		if (UtilXML.recuperaDatoXPath(elxml, pathToRootElement + "/RespuestaOperacion/CodigoRespuesta")
				.equals(Conf.getProperty("PDS.OKCODE"))) {
			xml += UtilXML.construyeElemento("CodDispensacion", elxml,
					pathToRootElement + "/IdDispensacion", false);
		}
		xml += UtilXML.construyeElemento("IdReceta", elxml,
				pathToRootElement + "/IdReceta", true);

		String pathValidacionErronea = pathToRootElement + "/ValidacionErronea";
		// The Validacion block is emitted only when a ValidacionErronea element exists. Each
		// nested ValidacionErronea inside it becomes one Validaciones entry.
		if (UtilXML.existeElemento(elxml, pathValidacionErronea)) {
			xml += "<Validacion>";
			xml += UtilXML.construyeElemento("ValidadaDispensacion", elxml,
					pathValidacionErronea + "/ValidadoSatisfactorio", true);
			xml += UtilXML.construyeElemento("Fecha", elxml,
					pathValidacionErronea + "/Fecha", true);
			logger.debug(
					"GestorRegistroDispensacion_eReceita.createDatosConfirmacion() xml provisional 1 = "
							+ Util.prettyPrint(xml));


			String pathvalidacionErronea2 = pathValidacionErronea + "/ValidacionErronea";
			List listaValidacionErronea2 = UtilXML.selectElementsByName(pathvalidacionErronea2, elxml);
			if (listaValidacionErronea2 != null && listaValidacionErronea2.size() != 0) {
				logger.debug(
						"GestorRegistroDispensacion_eReceita.createDatosConfirmacion() xml provisional 2 = "
								+ Util.prettyPrint(xml));

				Iterator j = listaValidacionErronea2.iterator();

				while (j.hasNext()) {
					xml += "<Validaciones>";
					// Each nested node is serialized on its own, so its XPaths are rooted at
					// /ValidacionErronea rather than at the outer path.
					String pathRoot2 = "/ValidacionErronea";
					logger.debug(
							"GestorRegistroDispensacion_eReceita.createDatosConfirmacion() entra en segundo while");
					Node n = (Node) j.next();

					xml += UtilXML.construyeElemento("DescripcionMotivo", n.asXML(),
							pathRoot2 + "/DescripcionMotivo", false);
					xml += UtilXML.construyeElemento("Resultado", n.asXML(),
							pathRoot2 + "/Resultado", true);
					xml += UtilXML.construyeElemento("TipoValidacion", n.asXML(),
							pathRoot2 + "/TipoValidacion", true);
					xml += "</Validaciones>";
				}
			}
			xml += "</Validacion>";
		}
		xml += "</DatosConfirmacion>";
		logger.debug(
				"GestorRegistroDispensacion_eReceita.createXMLConfirmacionNCD()  xml de DatosConfirmacion = \n"
						+ Util.prettyPrint(xml));
		return xml;
	}

	public String createXMLPeticion() throws APIException {
		logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml()");
		String pathToRootElement = "";
		String xml = "";

		try {
			// The header and patient data are copied field by field from the incoming XML under
			// its own root name; the schema file name uses xmlVO's version.
			pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
			xml = "<?xml version=\"1.0\"?>"
					+ "<tns:tipoPeticionRegistroDispensacion_eReceita xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionRegistroDispensacion_eReceita_"
					+ xmlVO.getVersion() + ".xsd\">"
					+ "<Cabecera>"
					+ "<Software>"
					+ UtilXML.construyeElemento("FabricanteProducto", xmlOriginal,
							pathToRootElement + "/Cabecera/Software/FabricanteProducto", true)
					+ UtilXML.construyeElemento("Version", xmlOriginal,
							pathToRootElement + "/Cabecera/Software/Version", true)
					+ "</Software>"
					+ UtilXML.construyeElemento("Idioma", xmlOriginal, pathToRootElement + "/Cabecera/Idioma", false)
					+ "</Cabecera>"
					+ "<IdentificacionPaciente>"
					+ UtilXML.construyeElemento("CIP", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/CIP", true)
					+ UtilXML.construyeElemento("NIF", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/NIF", false)
					+ "<InformacionTIS>"
					+ UtilXML.construyeElemento("Nombre", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/InformacionTIS/Nombre", false)
					+ UtilXML.construyeElemento("Apellido1", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/InformacionTIS/Apellido1", false)
					+ UtilXML.construyeElemento("Apellido2", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/InformacionTIS/Apellido2", false)
					+ UtilXML.construyeElemento("NumeroSeguridadSocial", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/InformacionTIS/NumeroSeguridadSocial", false)
					+ UtilXML.construyeElemento("TipoFarmacia", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/InformacionTIS/TipoFarmacia", false)
					+ UtilXML.construyeElemento("NumeroEmision", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/InformacionTIS/NumeroEmision", false)
					+ "</InformacionTIS>"
					+ UtilXML.construyeElemento("PIN", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/PIN", false)
					+ UtilXML.construyeElemento("FuenteDatos", xmlOriginal,
							pathToRootElement + "/IdentificacionPaciente/FuenteDatos", false)
					+ "</IdentificacionPaciente>";

		} catch (APIException e) {
			// Failures while building the header keep their exception but get code 9990111; any
			// other exception becomes a new APIException with that code.
			e.setCodigo("9990111", "API");
			throw e;
		} catch (Exception e) {
			String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util.stack2string(e);
			logger.debug(msg);
			throw new APIException("9990111", msg, "API");
		}

		// "true" or "1" turns on signing. solicitarPin runs before any dispensation is built, so
		// the PIN is requested once per request, before the first signature.
		String hayquefirmar = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement + "/Firmar");
		Boolean firmar = false;
		if (hayquefirmar.equals("true") || hayquefirmar.equals("1")) {
			solicitarPin();
			firmar = true;
		}
		try {

			String pathRegistroDispensacion = pathToRootElement + "/RegistroDispensacion";
			List listaRegistrosOriginal = UtilXML.selectElementsByName(pathRegistroDispensacion, xmlOriginal);

			// The array is sized to the node count. cont keeps record i aligned with node i, which
			// fixes the order of the list in construyeXmlPeticionNCD.
			dispensacionesVO = new DispensacionVO[listaRegistrosOriginal.size()];
			int cont = 0;
			Server.tLogger.info("Nro dispensaciones " + listaRegistrosOriginal.size());
			for (Iterator it = listaRegistrosOriginal.iterator();it.hasNext();){
				Node node = (Node) it.next();
				// Each node yields both a PDS element and a record; both receive the same firmar
				// flag.
				xml = xml + createRegistroDispensacion(node, firmar);
				dispensacionesVO[cont] = createDispensacionVO(node, firmar);
				cont++;
			}

			xml = xml + "</tns:tipoPeticionRegistroDispensacion_eReceita>";
		} catch (APIException e) {
			// Same code mapping as the header block, applied to failures while building
			// dispensations, including signing errors.
			e.setCodigo("9990111", "API");
			throw e;
		} catch (Exception e) {
			String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util.stack2string(e);
			logger.debug(msg);
			throw new APIException("9990111", msg, "API");
		}
		return xml;
	}

	protected DispensacionVO createDispensacionVO(Node node, Boolean firmar) throws APIException {
		// Builds the flat record for one dispensation that construyeXmlPeticionNCD later writes
		// out.
		DispensacionVO dispensacionVO = null;
		try {
			String pathToRootElement = "/RegistroDispensacion";
			String idPrescripcion = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/IdPrescripcion", false);
			String idReceta = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/IdReceta", true);
			// The dispensation date is the shared fechaActual, not a value from the node.
			String fechaDispensacion = fechaActual;
			String tipoReceta = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/TipoReceta", true);
			String campanaSanitaria = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/CampanaSanitaria", true);
			String firmaHomologador = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/FirmaHomologador", false);
			String producto = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional", true);
			String nombreProducto = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true);
			// Escaped here, so construyeXmlPeticionNCD writes NombreProducto without escaping it
			// again. Escaping twice would double the entities, e.g. "A&B" would become
			// "A&amp;amp;B".
			nombreProducto = escapeXml(nombreProducto);
			String numeroEnvases = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados", true);
			String PVP = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal", true);
			String PVPNomenclator = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator", true);
			String aportacion = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente", true);
			// The record stores the signing decision as the text "true" or "false".
			String firmada = "false";
			if (firmar)
				firmada = "true";
			String claseReceta = "eReceita";

			String Es_eReceita = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita", true);
			String EsImpresa = UtilXML.recuperaDatoXPath(node.asXML(),
					pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa", true);

			// la clase de receta depende de Es_eReceita y EsImpresa
			if (!Es_eReceita.equals("true") && !Es_eReceita.equals("1")) {
				// Examples: Es_eReceita "0" gives "tradicional" and sets the flag; "1" with
				// EsImpresa "0" gives "eReceita"; both "1" gives "eReceita_impresa".
				es_ereceita_false_detectada = true;
				claseReceta = "tradicional";
			} else if (!EsImpresa.equals("true") && !EsImpresa.equals("1"))
				claseReceta = "eReceita";
			else
				claseReceta = "eReceita_impresa";

			// Starts null and is set through setDiligencia only when the node has a Diligencia
			// element.
			DispensacionVO.DiligenciaVO diligenciaVO = null;

			dispensacionVO = new DispensacionVO(idPrescripcion, idReceta, fechaDispensacion, tipoReceta,
					campanaSanitaria, producto, nombreProducto, numeroEnvases, PVP, PVPNomenclator, aportacion,
					firmada, claseReceta, diligenciaVO, firmaHomologador);

			// Si hay TipoAportacion se guarda en la dispensacion
			if (UtilXML.existeElemento(node.asXML(),
					pathToRootElement + "/DatosDispensacion/TipoAportacion")) {
				String tReceta = UtilXML.recuperaDatoXPath(node.asXML(),
						pathToRootElement + "/DatosDispensacion/TipoAportacion/TipoReceta", true);
				String aportaciontotal = UtilXML.recuperaDatoXPath(node.asXML(),
						pathToRootElement + "/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true);

				dispensacionVO.setAportacionvo(new AportacionVO(tReceta, aportaciontotal));
			}

			// A description longer than 1000 characters is rejected: 1000 characters pass, 1001
			// throw.
			if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia")) {
				String tipoDiligencia = UtilXML.recuperaDatoXPath(node.asXML(),
						pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia", true);
				String motivo = UtilXML.recuperaDatoXPath(node.asXML(),
						pathToRootElement + "/DatosDispensacion/Diligencia/Motivo", false);
				String descripcion = UtilXML.recuperaDatoXPath(node.asXML(),
						pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion", false);

				// la descripcion no puede ser mayor de 1000 caracteres

				logger.info("descripcion tamano: " + descripcion.length());

				if (descripcion != null && descripcion.length() > 1000) {
					String msg = "La descripcion siguiente sobrepasa el limite de 1000 caracteres permitidos:\n"
							+ descripcion;
					logger.error(msg);
					throw new APIException("9990101", msg, "API");
				}

				String detalleMotivo = UtilXML.recuperaDatoXPath(node.asXML(),
						pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo", false);
				dispensacionVO.setDiligencia(tipoDiligencia, motivo, descripcion, detalleMotivo);
			}
		} catch (APIException e) {
			// Every APIException raised while building the record, including the length check,
			// leaves with code 9990100.
			e.setCodigo("9990100", "API");
			throw e;
		}
		return dispensacionVO;
	}

	protected String createRegistroDispensacion(Node node, Boolean firmar) throws APIException {
		// Builds one RegistroDispensacion element for the PDS request from one incoming node. When
		// signing, the signed internal document is embedded in base64.
		String pathToRootElement = "/RegistroDispensacion";

		String xmlInterno = null;
		byte[] xmlInternoFirmado = null;
		String xmlInternoBase64 = null;
		if (firmar) {
			xmlInterno = createXMLInterno(node);
			logger
					.info("GestorRegistroDispensacion_eReceita.createRegistroDispensacion(). xml interno generado: \n"
							+ Util.removeSensibleData(xmlInterno));
			// The internal document is canonicalized and converted to UTF-16 before signing, so
			// the signature covers that exact byte form.
			xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
			xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
		}
		// FechaDispensacion is written from fechaActual rather than copied, matching the signed
		// document and the record.
		String xml = "<RegistroDispensacion>"
				+ "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>"
				+ UtilXML.construyeElemento("IdPrescripcion", node.asXML(), pathToRootElement + "/IdPrescripcion",
						true)
				+ UtilXML.construyeElemento("IdReceta", node.asXML(), pathToRootElement + "/IdReceta", true);
		xml = xml
				+ "<ProductoDispensado>"
				+ UtilXML.construyeElemento("CodigoNacional", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional", true)
				+ UtilXML.construyeElemento("Prezomenor", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/Prezomenor", true)
				+ UtilXML.construyeElemento("NombreProducto", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true)
				+ UtilXML.construyeElemento("TipoProducto", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto", true)
				+ UtilXML.construyeElemento("EsPsicotropo", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true)
				+ UtilXML.construyeElemento("EsEstupefaciente", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true)
				+ UtilXML.construyeElemento("DispensableEn", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/DispensableEn", true)
				+ UtilXML.construyeElemento("PVPNomenclator", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator", true)
				+ UtilXML.construyeElemento("PVPReal", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal", true)
				+ UtilXML.construyeElemento("AportacionPaciente", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente", true)
				+ "</ProductoDispensado>"
				+ UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(),
						pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados", true);
		// Diligencia is copied only when the incoming dispensation has one.
		if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia")) {
			xml += "<Diligencia>"
					+ UtilXML.construyeElemento("TipoDiligencia", node.asXML(),
							pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia", true)
					+ UtilXML.construyeElemento("Motivo", node.asXML(),
							pathToRootElement + "/DatosDispensacion/Diligencia/Motivo", true)
					+ UtilXML.construyeElemento("DetalleMotivo", node.asXML(),
							pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo", false)
					+ UtilXML.construyeElemento("Descripcion", node.asXML(),
							pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion", false)
					+ "</Diligencia>";
		}

		// LocalizacionCupon is always written with empty children.
		xml +=
		UtilXML.construyeElemento("DispensacionForzada", node.asXML(),
				pathToRootElement + "/DatosDispensacion/DispensacionForzada", true)
				+ "<LocalizacionCupon><NumeroPlantilla></NumeroPlantilla><CoordenadaX></CoordenadaX><CoordenadaY></CoordenadaY></LocalizacionCupon>";

		// The true variant of the last construyeElemento argument is chosen when EsPsicotropo or
		// EsEstupefaciente is "true" or "1". For example, EsPsicotropo "0" with EsEstupefaciente
		// "1" still chooses it.
		String valor = UtilXML.recuperaDatoXPath(node.asXML(),
				pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
		String valor2 = UtilXML.recuperaDatoXPath(node.asXML(),
				pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);
		// el NIF_RecogeDispensacion debe existir si el producto es psicotropo o estupefaciente
		if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1"))
			xml += UtilXML.construyeElemento("NIF_RecogeDispensacion", node.asXML(),
					pathToRootElement + "/DatosDispensacion/NIF_RecogeDispensacion", true);
		else
			xml += UtilXML.construyeElemento("NIF_RecogeDispensacion", node.asXML(),
					pathToRootElement + "/DatosDispensacion/NIF_RecogeDispensacion", false);

		// xmlInternoBase64 is only set when signing, so FirmaDispensacion is guarded by the same
		// flag.
		if (firmar)
			xml += "<FirmaDispensacion>" +
					"<DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado>" +
					"</FirmaDispensacion>";
		xml = xml + "</RegistroDispensacion>";
		return xml;
	}



	protected String createXMLInterno(Node node) throws APIException {
		String pathToRootElement = "/RegistroDispensacion";
		// Builds the document the pharmacist signs for one dispensation. It combines data from the
		// node with the pharmacist's identity and the pharmacy code, and the pharmacist fields are
		// concatenated as returned.
		String xml = "<?xml version=\"1.0\"?>"
				+ "<tns:DocFirmaDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacion_"
				+ xmlVO.getVersion() + ".xsd\">"
				+ UtilXML.construyeElemento("DocFirmaReceta", node.asXML(), pathToRootElement + "/DocFirmaReceta",
						true)
				+ UtilXML.construyeElemento("FirmaFacultativoEmisor", node.asXML(),
						pathToRootElement + "/FirmaFacultativoEmisor", true)
				+ UtilXML.construyeElemento("FirmaHomologador", node.asXML(),
						pathToRootElement + "/FirmaHomologador", false)
				+ "<DatosPropiosDispensacion>"
				+ "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>"
				+ "<IdentificacionFarmaceuticoDispensador>"
				+ "<NumeroColegiado>"
				+ farmaceutico.getNumeroColegiado()
				+ "</NumeroColegiado>"
				+ "<NombreFarmaceutico>"
				+ farmaceutico.getNombreFarmaceutico()
				+ "</NombreFarmaceutico>"
				+ "<Apellidos>"
				+ farmaceutico.getApellidos()
				+ "</Apellidos>"
				+ "</IdentificacionFarmaceuticoDispensador>"
				+ UtilXML.construyeElemento("CampanaSanitaria", node.asXML(),
						pathToRootElement + "/CampanaSanitaria", true);
		// Same NIF_RecogeDispensacion rule as in createRegistroDispensacion.
		String valor = UtilXML.recuperaDatoXPath(node.asXML(),
				pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
		String valor2 = UtilXML.recuperaDatoXPath(node.asXML(),
				pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);
		// el NIF_RecogeDispensacion debe existir si el producto es psicotropo o estupefaciente
		if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1"))
			xml += UtilXML.construyeElemento("NIF_RecogeDispensacion", node.asXML(),
					pathToRootElement + "/DatosDispensacion/NIF_RecogeDispensacion", true);
		else
			xml += UtilXML.construyeElemento("NIF_RecogeDispensacion", node.asXML(),
					pathToRootElement + "/DatosDispensacion/NIF_RecogeDispensacion", false);

		// The pharmacy element is filled from the equipo's provincial pharmacy code.
		xml += "<IdentificacionFarmacia>"
				+ "<CodigoNacionalFarmacia>"
				+ Gestor.equipoVO.getCodigoProvincialFarmacia()
				+ "</CodigoNacionalFarmacia>"
				+ "</IdentificacionFarmacia>" + "<ProductoDispensado>"
				+ UtilXML.construyeElemento("CodigoNacional", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional", true)
				+ UtilXML.construyeElemento("NombreProducto", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true)
				+ UtilXML.construyeElemento("TipoProducto", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto", true)
				+ UtilXML.construyeElemento("EsPsicotropo", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true)
				+ UtilXML.construyeElemento("EsEstupefaciente", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true)
				+ UtilXML.construyeElemento("PVPNomenclator", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator", true)
				+ UtilXML.construyeElemento("PVPReal", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal", true)
				+ UtilXML.construyeElemento("AportacionPaciente", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente", true)
				+ "</ProductoDispensado>"
				+ UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(),
						pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados", true)
				+ "<ExpedicionReceta>"
				+ UtilXML.construyeElemento("Es_eReceita", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita", true)
				+ UtilXML.construyeElemento("EsImpresa", node.asXML(),
						pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa", true)
				+ "</ExpedicionReceta>";

		if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia")) {
			xml += "<Diligencia>"
					+ UtilXML.construyeElemento("TipoDiligencia", node.asXML(),
							pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia", true)
					+ UtilXML.construyeElemento("Motivo", node.asXML(),
							pathToRootElement + "/DatosDispensacion/Diligencia/Motivo", true)
					+ UtilXML.construyeElemento("DetalleMotivo", node.asXML(),
							pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo", false)
					+ UtilXML.construyeElemento("Descripcion", node.asXML(),
							pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion", false)
					+ "</Diligencia>";
		}
		// DispensacionForzada is the last data element before both open elements are closed.
		xml += UtilXML.construyeElemento("DispensacionForzada", node.asXML(),
				pathToRootElement + "/DatosDispensacion/DispensacionForzada", true)
				+ "</DatosPropiosDispensacion>" + "</tns:DocFirmaDispensacion>";
		logger.debug("GestorRegistroDispensacion.createXMLInterno() XML Interno = \n"
				+ Util.prettyPrint(xml));
		return xml;
	}

	@Override
	public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException {
		byte[] certificadoFarmaceutico = null;
		try {
			// A certificate that cannot be encoded aborts with code 9990301 before any XML is
			// built.
			certificadoFarmaceutico = farmCert.getEncoded();
		} catch (CertificateEncodingException e) {
			String msg = "GestorRegistroDispensacion_eReceita.construyeXmlPeticionNCD(). Error conviertiendo en un byte[] el certificado del farmaceutico:\n"
					+ e;
			logger.error(msg);
			throw new APIException("9990301", msg, "API");
		}
		// The PDS request bytes and the certificate travel base64-encoded in MensajePDS and
		// CertificadoFarmaceutico.
		byte[] stringbase64 = Base64.encode(DatosPDS);
		byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);
		String xmlDevuelto = "<?xml version=\"1.0\"?> "
				+ "<tns:PeticionDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDispensacion/v1_2\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"NCD_PeticionDispensacion_v1.2.xsd\">"
				+ "  <infopeticion>"
				+ "    <idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion>"
				+ "   <datosAGF>"
				+ "       <nombre>" + escapeXml(infoPeticionVO.getNombreAGF()) + "</nombre>"
				+ "       <version>" + escapeXml(infoPeticionVO.getVersionAGF()) + "</version>"
				+ "       <esquemaAGF>"
				+ "        <nombre>" + escapeXml(infoPeticionVO.getEsquemaAGF()) + "</nombre>";
		if (infoPeticionVO.getVersionEsquemaAGF() != null)
			xmlDevuelto += " <version>" + escapeXml(infoPeticionVO.getVersionEsquemaAGF()) + "</version>";
		xmlDevuelto += " </esquemaAGF>"
				+ "   </datosAGF>"
				+ "   <versionAPI>" + infoPeticionVO.getVersionAPI() + "</versionAPI>"
				+ " </infopeticion>"
				+ "<operation>" + operation + "</operation> "
				+ (validarFarmaceutico != null ? "<validarFarmaceutico>" + validarFarmaceutico
						+ "</validarFarmaceutico> " : "")
				+ "<MensajePDS>" + (new String(stringbase64)) + "</MensajePDS> "
				+ "<CertificadoFarmaceutico>" + (new String(stringbase64cert)) + "</CertificadoFarmaceutico> ";
		xmlDevuelto += "<ListaDispensaciones>";
		xmlDevuelto += "<FarmaceuticoFirmador>" + farmaceutico.getNumeroColegiado() + "</FarmaceuticoFirmador>";
		String tipoFarmacia = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
				"//IdentificacionPaciente/InformacionTIS/TipoFarmacia",
				false);
		tipoFarmacia.equalsIgnoreCase("T");

		// recorre la lista de dispensaciones
		for (int cont = 0; cont < dispensacionesVO.length; cont++) {
			DispensacionVO auxDispensacionVO = dispensacionesVO[cont];
			xmlDevuelto += "<DatosDispensacion>";
			// IdPrescripcion is omitted when it is null or empty; Descripcion and DetalleMotivo
			// follow the same rule.
			if (auxDispensacionVO.getIdPrescripcion() != null &&
					!auxDispensacionVO.getIdPrescripcion().equals(""))
				xmlDevuelto += "<IdPrescripcion>" + escapeXml(auxDispensacionVO.getIdPrescripcion()) + "</IdPrescripcion> ";
			xmlDevuelto += "<IdReceta>" + escapeXml(auxDispensacionVO.getIdReceta()) + "</IdReceta>" +
					"<FechaDispensacion>" + escapeXml(auxDispensacionVO.getFechaDispensacion()) + "</FechaDispensacion>" +
					"<TipoReceta>" + escapeXml(auxDispensacionVO.getTipoReceta()) + "</TipoReceta>" +
					"<CampanaSanitaria>" + escapeXml(auxDispensacionVO.getCampanaSanitaria()) + "</CampanaSanitaria>" +
					"<Producto>" + escapeXml(auxDispensacionVO.getProducto()) + "</Producto>" +
					"<NombreProducto>" + auxDispensacionVO.getNombreProducto() + "</NombreProducto>" +
					"<NumeroEnvases>" + escapeXml(auxDispensacionVO.getNumeroEnvases()) + "</NumeroEnvases>" +
					"<PVP>" + escapeXml(auxDispensacionVO.getPVP()) + "</PVP>" +
					"<PVPNomenclator>" + escapeXml(auxDispensacionVO.getPVPNomenclator()) + "</PVPNomenclator>" +
					"<Aportacion>" + escapeXml(auxDispensacionVO.getAportacion()) + "</Aportacion>" +
					"<Firmada>" + escapeXml(auxDispensacionVO.getFirmada()) + "</Firmada>" +
					"<ClaseReceta>" + escapeXml(auxDispensacionVO.getClaseReceta()) + "</ClaseReceta>";
			// A Diligencia block is written only for records that had one in the incoming XML.
			if (auxDispensacionVO.getDiligencia() != null) {
				xmlDevuelto += "<Diligencia>" +
						"<TipoDiligencia>" + escapeXml(auxDispensacionVO.getDiligencia().getTipoDiligencia()) +
						"</TipoDiligencia>" +
						"<Motivo>" + escapeXml(auxDispensacionVO.getDiligencia().getMotivo()) + "</Motivo>";
				if (auxDispensacionVO.getDiligencia().getDescripcion() != null &&
						!auxDispensacionVO.getDiligencia().getDescripcion().equals(""))
					xmlDevuelto += "<Descripcion>" + escapeXml(auxDispensacionVO.getDiligencia().getDescripcion()) +
							"</Descripcion>";
				if (auxDispensacionVO.getDiligencia().getDetalleMotivo() != null &&
						!auxDispensacionVO.getDiligencia().getDetalleMotivo().equals(""))
					xmlDevuelto += "<DetalleMotivo>" + escapeXml(auxDispensacionVO.getDiligencia().getDetalleMotivo()) +
							"</DetalleMotivo>";
				xmlDevuelto += "</Diligencia>";
			}
			xmlDevuelto += "</DatosDispensacion>";
		}
		xmlDevuelto += "</ListaDispensaciones>";
		xmlDevuelto += "</tns:PeticionDispensacionNCD>";
		logger.debug(
				"GestorRegistroDispensacion_eReceita.construyeXmlPeticionNCD() :xml= \n " + xmlDevuelto);
		logger.debug("GestorRegistroDispensacion_eReceita.construyeXmlPeticionNCD() :FIN");

		return xmlDevuelto;
	}

	@Override
	public String getXMLError(APIException e) {
		// Error replies use this operation's response element name, its namespace and its schema
		// location.
		return e
				.getXmlError(
						"tipoRespuestaRegistroDispensacion_eReceita",
						"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacion_eReceita/v1_0",
						getSchemaLocationDeRespuesta("RespuestaRegistroDispensacion_eReceita_1.0.xsd"));
	}


	/**
	 * Null passes through as null. The "&" is replaced first so the entities added by the later
	 * replacements are not escaped again, e.g. "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String escapeXml(String valor) {
		if (valor == null)
			return null;
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public String getName() {
		return "GestorRegistroDispensacion_eReceita";
	}


}
