/*
 * Turns a client request to register dispensations of paper prescriptions into the XML sent to the
 * PDS, and then into the NCD envelope that carries it. setXmlVO stores the request. preProcessXml
 * then calls createXMLPeticion, which fills the shared fields: the original XML, one request date,
 * the patient document and one DispensacionVO per RegistroDispensacion. When the request asks for
 * it, each dispensation is also signed through the inherited pharmacist-signature helpers.
 * construyeXmlPeticionNCD reads that shared state, so it is only meaningful after preProcessXml
 * has run. postProcessXml and confirmacionAlNodo handle the response on its way back.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.AportacionVO;
import es.seltedor.cofag.api.vo.DispensacionVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

/**
 * Relies on members not declared here, such as xmlVO, infoPeticionVO, operation, farmaceutico,
 * isLecturaBanda, validarFarmaceutico, solicitarPin and firmaFarmaceutico, so these must be
 * inherited through GestorConFirmaFarmaceutico.
 */
public class GestorRegistroDispensacionPapelNo_eReceita extends GestorConFirmaFarmaceutico {

	/**
	 * Patient document type and value are read once in createXMLPeticion and passed through
	 * checkEntity. createXMLInterno then copies them into every signed dispensation document, so
	 * they must be set before any dispensation is built.
	 */
	private String tipoDocPaciente;
	private String datoDocPaciente;

	static Logger logger = Logger.getLogger(GestorRegistroDispensacionPapelNo_eReceita.class);

	/**
	 * Holds the client XML as received, because preProcessXml later overwrites xmlVO with the PDS
	 * request. Every XPath read in this class, including the TipoFarmacia lookup in
	 * construyeXmlPeticionNCD, goes against this copy.
	 */
	protected String xmlOriginal;
	/**
	 * Taken once per request, so every dispensation's VO and signed document carry the same
	 * FechaDispensacion.
	 */
	protected String fechaActual;

	/**
	 * Has one entry per RegistroDispensacion, in document order. It stays null until
	 * createXMLPeticion runs, and construyeXmlPeticionNCD iterates it to build
	 * ListaDispensaciones.
	 */
	protected DispensacionVO [] dispensacionesVO = null;


	/**
	 * Must be called before preProcessXml, which reads xmlVO. The full request is pretty-printed
	 * into the debug log before it is stored.
	 */
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug( " GestorRegistroDispensacionPapelNo_eReceita Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml() ));
		this.xmlVO = xmlVO;
		//Compruebo si es lectura de banda
		esLecturaBanda();	
	}

	public GestorRegistroDispensacionPapelNo_eReceita(){
		// This operation name is written into the <operation> element of the NCD envelope.
		operation = "registroDispensacionPapelNo_eReceita";
	}	

	
	public Object preProcessXml() throws APIException {
		logger.debug("GestorRegistroDispensacionPapelNo_eReceita.preProcessXml()");

		// The transaction id is derived from the pharmacy's provincial code.
		// construyeXmlPeticionNCD later emits it as idTransaccion.
		infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
		String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/FabricanteProducto", false);
		String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/Version", false);
		String esquema = xmlVO.getEsquema();
		// These are static fields of APIServerSocket, so each request overwrites a value that is
		// shared across the whole process.
		APIServerSocket.fabricanteAGF = fabricanteNombre;
		APIServerSocket.versionAGF = fabricanteVersion;
		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);
		// The schema version is recorded only when the request carries one. With no version,
		// construyeXmlPeticionNCD leaves the <version> element out of esquemaAGF.
		if(xmlVO.getVersion() != null){
			infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
		}
		
		// The date format comes from the configuration property pds.formato.fecha.
		fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
		// The original must be captured before createXMLPeticion runs, since every path that
		// method reads starts from xmlOriginal.
		xmlOriginal = xmlVO.getXml();

		//genera el xml que se envia al PDS a partir del xml original
		String xmlPeticion = createXMLPeticion();

		// The full PDS request is logged only at debug level. Otherwise it is logged at info level
		// after removeSensibleData.
		if (logger.isDebugEnabled())
			logger.debug("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = "+xmlPeticion);
		else
			logger.info("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = \n"+Util.removeSensibleData(xmlPeticion));

		// The PDS request replaces the client XML inside xmlVO. The header is then added, the
		// namespaces are switched and the result is validated against the validacion.api.interno
		// rules before it is returned for sending.
		xmlVO.setXml(xmlPeticion);
		String xmlPeticionConCabecera = addNCDHeader();
		String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);

		logger.debug("GestorRegistroDispensacionPapelNo_eReceita.preProcessXml() XML de envio al NCD con cabecera y namespaces modificado "+Util.prettyPrint(xmlPeticionConNamespace));
		llamaValidator(xmlPeticionConNamespace,"validacion.api.interno");

		return xmlPeticionConNamespace;
	}
	
	/**
	 * Reverses the namespace change on the response, so the client receives it in the API
	 * namespace.
	 */
	public Object postProcessXml(Object xml) throws APIException {
		logger.debug("GestorRegistroDispensacionPapelNo_eReceita.postProcessXml().");
		String xmlNamespaceModificado = cambiarNamespacePDStoAPI( (String) xml);
		logger.debug("GestorRegistroDispensacionPapelNo_eReceita.postProcessXml() :XML de envio al AGF con el namespace modificado: "+Util.prettyPrint(xmlNamespaceModificado));
		return xmlNamespaceModificado;
	}
	
	
	/**
	 * Validates the decrypted response against the validacion.interno.api rules and returns it
	 * unchanged; a validation failure surfaces as an APIException.
	 */
	public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException {
		logger.debug ("GestorRegistroDispensacionPapelNo_eReceita.confirmacionAlNodo()");
		logger.debug ("GestorRegistroDispensacionPapelNo_eReceita.confirmacionAlNodo():llamada a validar");
		String xmlRespuesta = (String) xmlDescifrado;
		llamaValidator(xmlRespuesta,"validacion.interno.api");
		return xmlRespuesta;
	}
	



	/**
	 * <p>Genera el xml de petición a partir del recibido
	 * @return XML de petición procesado correctamente
	 * @throws APIException En caso de que se produzca algún error o faltan elementos mínimos
	 */
	public String createXMLPeticion() throws APIException {


		logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml()");

		String pathToRootElement = "";
		String xml = "";
		try {
			// XPaths are built from the actual root element name, so they work whatever the
			// client's root element is called.
			pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
			
			
			// The patient document is read here without the flag for the signed document, then
			// again below with it. Per the file's own notes, true marks an element as mandatory.
			tipoDocPaciente=UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement+"/IdentificacionPaciente/TipoDocumento");
			tipoDocPaciente=UtilXML.checkEntity(tipoDocPaciente, true);
			datoDocPaciente=UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement+"/IdentificacionPaciente/Documento");
			datoDocPaciente=UtilXML.checkEntity(datoDocPaciente, true);

			
			// FuenteDatos defaults to manual. For example, a TipoDocumento of "LecturaBanda"
			// (compared ignoring case, before checkEntity) gives lectura_TIS, while "NIF" stays
			// manual.
			String fDatos="manual";
			String docum = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement+"/IdentificacionPaciente/Documento", true);
			String tipodoc = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement+"/IdentificacionPaciente/TipoDocumento", true);
			
			if(tipodoc.equalsIgnoreCase("LECTURABANDA"))
				fDatos="lectura_TIS";

			docum = UtilXML.checkEntity(docum, true);
			tipodoc = UtilXML.checkEntity(tipodoc, true);

			// The header and patient part are built by string concatenation. The Software elements
			// are mandatory, while Idioma, Nombre and the surnames are copied only if present.
			xml=	"<?xml version=\"1.0\"?>" +
			"<tns:tipoPeticionRegistroDispensacionPapelNo_eReceita " +
			"xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionRegistroDispensacionPapelNo_eReceita_1.0.xsd\">" + 
			"<Cabecera>" +
				"<Software>" +
					UtilXML.construyeElemento("FabricanteProducto",xmlOriginal, pathToRootElement+"/Cabecera/Software/FabricanteProducto",true) +
					UtilXML.construyeElemento("Version",xmlOriginal, pathToRootElement+"/Cabecera/Software/Version",true) +
				"</Software>" +
				UtilXML.construyeElemento("Idioma",xmlOriginal, pathToRootElement+"/Cabecera/Idioma",false) +
			"</Cabecera>" +
			"<IdentificacionPaciente>" +
				"<TipoDocumento>"+ tipodoc +"</TipoDocumento>"+
				"<Documento>"+ docum +"</Documento>"+
				"<FuenteDatos>"+ fDatos +"</FuenteDatos>"+
				UtilXML.construyeElemento("Nombre",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/Nombre", false) +
				UtilXML.construyeElemento("Apellido1",xmlOriginal, pathToRootElement+"/IdentificacionPaciente/Apellido1", false) +
				UtilXML.construyeElemento("Apellido2",xmlOriginal, pathToRootElement+"/IdentificacionPaciente/Apellido2", false) +
			"</IdentificacionPaciente>";
		}
		catch(APIException e){
			// XML read errors keep their APIException and get code 9990100. Any other failure is
			// wrapped as 9990111 with the stack trace.
			e.setCodigo("9990100", "API");
			throw e;
		}
		catch(Exception e){
			String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n"+Util.stack2string(e);
			logger.debug(msg);
			throw new APIException("9990111", msg, "API");
		}

		//Compruebo si hay que firmar
		String hayquefirmar = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement+"/Firmar");
		Boolean firmar = false;
		if(hayquefirmar.equals("true")||hayquefirmar.equals("1")){
			solicitarPin();
			firmar=true;
		}

		//Rellena la informacion de todas las dispensaciones del XML original
		List listaRegistrosOriginal = null;
		try {
			String pathRegistroDispensacion = pathToRootElement+"/RegistroDispensacion";
			// Selects every RegistroDispensacion directly under the root. Each one becomes one PDS
			// element and one VO.
			listaRegistrosOriginal =  UtilXML.selectElementsByName(pathRegistroDispensacion, xmlOriginal); 
		} catch (APIException e) {
			e.setCodigo("9990100", "API");
			throw e;
		}
		//construyendo un VO con la informacion de la dispensacion del XML original para pasarlo al GC.
		dispensacionesVO = new DispensacionVO[listaRegistrosOriginal.size()];
		int cont = 0;

		Iterator it = listaRegistrosOriginal.iterator();
		Server.tLogger.info("Nro dispensaciones "+listaRegistrosOriginal.size());

		try {
			while (it.hasNext()){
				//XML original
				Node node = (Node) it.next();


				//XML xmlInterno firmado
				xml+=createRegistroDispensacion(node, firmar);

				//VO
				dispensacionesVO[cont]=createDispensacionVO(node,firmar);
				cont++;
			}

			// The closing root tag is appended only after all dispensations succeed. A failure
			// part-way throws, and no partial XML is returned.
			xml+=	"</tns:tipoPeticionRegistroDispensacionPapelNo_eReceita>";

			return xml;
		}
		catch(Exception e){
			String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n"+Util.stack2string(e);
			logger.debug(msg);
			throw new APIException("9990111", msg, "API");
		}

	}




	/**
	 * Crea un objeto DispensacionVO con los datos de la dispensación (de la lista RegistroDispensacion) recibidos.
	 * @param node Node que contiene los datos (por defecto vienen del xml original)
	 * @param firmar indica si la dispensacion se firma
	 * @return VO con todos los datos
	 * @throws APIException En caso de que se produzca algún error o faltan elementos mínimos
	 */
	protected DispensacionVO createDispensacionVO(Node node,Boolean firmar) throws APIException{

		DispensacionVO dispensacionVO = null;

		try{
			// Paths are relative to the node serialised with asXML, whose root is the
			// RegistroDispensacion element itself.
			String pathToRootElement = "/RegistroDispensacion";

			String idPrescripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/IdPrescripcion", false);//NO obligatorio
			String idReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/IdReceta", true);//SI obligatorio y del xml de entrada
			// The dispensation date is never read from the input; it is the request-wide
			// fechaActual.
			String fechaDispensacion = fechaActual;
			String tipoReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/TipoReceta", true);//SI obligatorio			
			String campanaSanitaria = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/CampanaSanitaria", true);//SI obligatorio
			String firmaHomologador = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/FirmaHomologador", false);//NO obligatorio y del xml de entrada
			String producto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/CodigoNacional", true);//SI obligatorio
			String nombreProducto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/NombreProducto", true);//SI obligatorio
			String numeroEnvases = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/NumeroEnvasesDispensados", true);//SI obligatorio
			String PVP = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPReal", true);//SI obligatorio
			String PVPNomenclator = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPNomenclator", true);//SI obligatorio
			String aportacion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/AportacionPaciente", true);//SI obligatorio
			String homologacionRealizada = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/RecetaHomologada", true);// obligatorio del xml de entrada			
			
			//Escapo el &
			nombreProducto = nombreProducto.replaceAll("&", "&amp;");
			
			String firmada = "false";

			if (firmar)
				firmada = "true";

			// This initial value is always replaced. Es_eReceita and EsImpresa both "true"/"1"
			// give eReceita_impresa. Es_eReceita alone gives eReceita, and any other Es_eReceita
			// value gives tradicional.
			String claseReceta = "eReceita";//NO obligatorio

			String Es_eReceita = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/Es_eReceita", true);
			String EsImpresa = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/EsImpresa", true);		
			if(Es_eReceita.equals("true") || Es_eReceita.equals("1")){
				if(EsImpresa.equals("true") || EsImpresa.equals("1"))
					claseReceta="eReceita_impresa";
				else
					claseReceta="eReceita";
			}
			else{
				claseReceta="tradicional";
			}

			
			// The VO is created without a diligence; one is attached below only when a Diligencia
			// element exists.
			DispensacionVO.DiligenciaVO diligenciaVO = null;
			dispensacionVO = new DispensacionVO(idPrescripcion, idReceta, fechaDispensacion, 
					tipoReceta, campanaSanitaria, producto, nombreProducto, numeroEnvases, PVP, PVPNomenclator, 
					aportacion, firmada, claseReceta, diligenciaVO, firmaHomologador );
			dispensacionVO.setHomologacionRealizada(homologacionRealizada);


			//Tipo de aportación
			String tReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/TipoReceta", true);
			String aportaciontotal = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true);
			dispensacionVO.setAportacionvo(new AportacionVO(tReceta,aportaciontotal));

			//Miro si llega diligencia
			if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia")){

				// Only TipoDiligencia is mandatory here. A description of 1001 characters is
				// rejected, while one of exactly 1000 passes.
				String tipoDiligencia = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/TipoDiligencia", true);
				String motivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Motivo", false);
				//NO OBLIGATORIO
				String descripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Descripcion", false);
				logger.info("descripcion tamano: "+descripcion.length());
				if(descripcion!=null && descripcion.length()>1000){
					String msg= "La descripcion siguiente sobrepasa el limite de 1000 caracteres permitidos:\n"+descripcion;
					logger.error(msg);
					throw new APIException("9990101",msg,"API");
				}
				String detalleMotivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/DetalleMotivo", false);
				dispensacionVO.setDiligencia(tipoDiligencia, motivo, descripcion,detalleMotivo);

			}

			return dispensacionVO;
		}catch(APIException e){
			// Every APIException raised in this method, including the description-length one,
			// leaves with its code reset to 9990100.
			e.setCodigo("9990100", "API");
			throw e;
		}	
	}






	/**
	 * Crea el elemento RegistroDispensacion de una dispensacion
	 * @param node Node con los datos de la dispensacion
	 * @param firmar indica si hay que firmar el xml interno
	 * @return String con el elemento creado
	 * @throws APIException En caso de que se produzca algún error
	 */

	private String createRegistroDispensacion(Node node,Boolean firmar) throws APIException{

		String pathToRootElement = "/RegistroDispensacion";
		String xmlInterno = null;
		byte [] xmlInternoFirmado =  null;
		String xmlInternoBase64 = null;

		// SOLO SI SE FIRMA SE NECESITA EL XML INTERNO FIRMANDO Y EN BASE64
		if(firmar){
			xmlInterno = createXMLInterno(node);

			logger.debug("GestorRegistroDispensacionPapelNo_eReceita.createRegistroDispensacion(). xml interno generado: \n"+Util.removeSensibleData(xmlInterno));
			xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
			xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
		}
		String xml = null;
		try{
			// An unsigned dispensation contributes only its IdReceta. The FirmaDispensacion block
			// appears only when firmar is true.
			xml=
				"<RegistroDispensacion>" +
				UtilXML.construyeElemento("IdReceta",node.asXML(), pathToRootElement+"/IdReceta", true) +
				(firmar ? "<FirmaDispensacion>"+
				"<DocumentoFirmado>"+xmlInternoBase64+"</DocumentoFirmado>" +
				"</FirmaDispensacion>" : "") +				
				"</RegistroDispensacion>";

		}catch(APIException e){
			// Errors from copying IdReceta are rethrown with code 9990100.
			e.setCodigo("9990100", "API");
			throw e;
		}
		return  xml;
	}

	/**
	 * Crea el xml interno de una sola dispensacion para firmarlo
	 * @param node
	 * @return XML interno
	 * @throws APIException
	 */
	private String createXMLInterno(Node node) throws APIException{

		String pathToRootElement = "/RegistroDispensacion";

		// The signed document combines the request date, the pharmacist from farmaceutico, the
		// pharmacy code and the patient fields set in createXMLPeticion. It therefore depends on
		// that method having run first.
		String xml=	"<?xml version=\"1.0\"?>" +
				"<tns:DocFirmaDispensacionPapelNoEreceita xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacionPapelNoEreceita_1.0.xsd\">" +
				"<FechaDispensacion>"+fechaActual+"</FechaDispensacion>"+
				"<IdentificacionFarmaceuticoDispensador>" +
				"<NumeroColegiado>"+farmaceutico.getNumeroColegiado()+"</NumeroColegiado>" +
				"<NombreFarmaceutico>"+farmaceutico.getNombreFarmaceutico()+"</NombreFarmaceutico>" +
				"<Apellidos>"+farmaceutico.getApellidos()+"</Apellidos>" +
				"</IdentificacionFarmaceuticoDispensador>" +
				"<IdentificacionFarmacia>" +
				"<CodigoNacionalFarmacia>"+Gestor.equipoVO.getCodigoProvincialFarmacia()+"</CodigoNacionalFarmacia>" +
				"</IdentificacionFarmacia>"+ 
				"<TipoDocumentoPaciente>"+tipoDocPaciente+"</TipoDocumentoPaciente>"+
				"<IdentificacionPaciente>"+datoDocPaciente+"</IdentificacionPaciente>"+
				UtilXML.construyeElemento("Pais",node.asXML(), pathToRootElement+"/Pais", false) +
				UtilXML.construyeElemento("CCAA",node.asXML(), pathToRootElement+"/CCAA", false) +
				UtilXML.construyeElemento("IdReceta",node.asXML(), pathToRootElement+"/IdReceta", false) +
				UtilXML.construyeElemento("CampanaSanitaria",node.asXML(), pathToRootElement+"/CampanaSanitaria", true) +
				UtilXML.construyeElemento("RecetaHomologada",node.asXML(), pathToRootElement+"/RecetaHomologada", true);

		// If the product is psychotropic or narcotic ("true" or "1"), DocumentoRecogeDispensacion
		// is written with both children mandatory.
		String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
		String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);		

		if(valor.equals("true")|| valor.equals("1") || valor2.equals("true") || valor2.equals("1")){
			xml+=
				"<DocumentoRecogeDispensacion>"+
				UtilXML.construyeElemento("NumDocumento",node.asXML(), pathToRootElement+"/DatosDispensacion/TipoDocumento/NumDocumento", true)+
				UtilXML.construyeElemento("TipoDocumento",node.asXML(), pathToRootElement+"/DatosDispensacion/TipoDocumento/TipoDocumento", true)+
				"</DocumentoRecogeDispensacion>";
		}
		else{
			//Puede que lo incluya y que sea tipo con opcional			
			if (UtilXML.existeElemento(node.asXML(), "//TipoDocumento")){
				xml+=
					"<DocumentoRecogeDispensacion>"+
					UtilXML.construyeElemento("NumDocumento",node.asXML(), pathToRootElement+"/DatosDispensacion/TipoDocumento/NumDocumento", false)+
					UtilXML.construyeElemento("TipoDocumento",node.asXML(), pathToRootElement+"/DatosDispensacion/TipoDocumento/TipoDocumento", false)+
					"</DocumentoRecogeDispensacion>";	
			}			
		}
		// The product block is emitted in a fixed order with every child mandatory.
		// TipoRecetaDispensada is taken from RegistroDispensacion/TipoReceta and is optional.
		xml+=
			"<ProductoDispensado>"+
			UtilXML.construyeElemento("CodigoNacional",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/CodigoNacional", true)+
			UtilXML.construyeElemento("Prezomenor",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/Prezomenor", true)+
			UtilXML.construyeElemento("NombreProducto",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/NombreProducto", true)+
			UtilXML.construyeElemento("TipoProducto",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/TipoProducto", true)+
			UtilXML.construyeElemento("EsPsicotropo",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true)+
			UtilXML.construyeElemento("EsEstupefaciente",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true)+
			UtilXML.construyeElemento("DispensableEn",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/DispensableEn", true)+
			UtilXML.construyeElemento("PVPNomenclator",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPNomenclator", true)+
			UtilXML.construyeElemento("PVPReal",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPReal", true)+
			UtilXML.construyeElemento("AportacionPaciente",node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/AportacionPaciente", true)+
			"</ProductoDispensado>"+			
			UtilXML.construyeElemento("NumeroEnvasesDispensados",node.asXML(), pathToRootElement+"/DatosDispensacion/NumeroEnvasesDispensados", true)+
			UtilXML.construyeElemento("TipoRecetaDispensada",node.asXML(), pathToRootElement+"/TipoReceta", false)+
			"<AportacionDispensacion>"+//		OBLIGATORIO
			UtilXML.construyeElemento("TipoReceta",node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/TipoReceta", true)+
			UtilXML.construyeElemento("AportacionTotalReceta",node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true)+
			"</AportacionDispensacion>";



		// The remote pharmacist block is optional, but once present all three of its children are
		// mandatory.
		if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionFarmaceuticoRemoto")){				
			xml+=		"<IdentificacionFarmaceuticoRemoto>"+
			UtilXML.construyeElemento("NumeroColegiado",node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NumeroColegiado", true)+
			UtilXML.construyeElemento("NombreFarmaceutico",node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NombreFarmaceutico", true)+
			UtilXML.construyeElemento("Apellidos",node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionFarmaceuticoRemoto/Apellidos", true)+
			"</IdentificacionFarmaceuticoRemoto>";		
		}

		// The CDR block is optional, and its pharmacy code is mandatory when the block is present.
		if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionCDR")){

			xml+="<IdentificacionCDR>"+
			UtilXML.construyeElemento("CodigoNacionalFarmacia",node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionCDR/CodigoNacionalFarmacia", true)+
			"</IdentificacionCDR>";
		}
		// The prescriptor identification is the last optional element before the document is
		// closed.
		xml+=UtilXML.construyeElemento("IdentificacionPrescriptor",node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionPrescriptor", false)+
		"</tns:DocFirmaDispensacionPapelNoEreceita>";
		logger.debug("GestorRegistroDispensacionPapelNo_eReceita.createXMLInterno() XML Interno = \n"+Util.prettyPrint(xml));
		return xml;
	}




	/**
	 * Wraps the signed PDS bytes and the pharmacist certificate, both Base64-encoded, in the NCD
	 * envelope, together with one DatosDispensacion per entry in dispensacionesVO.
	 */
	public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException {

		//		convierte el certificado en binario en la cadena en bytes
		byte[] certificadoFarmaceutico = null;

		try {
			// getEncoded returns the certificate's DER encoding. Any failure is reported as
			// 9990301.
			certificadoFarmaceutico = farmCert.getEncoded();
		} catch (CertificateEncodingException e) {
			String msg= "GestorRegistroDispensacionPapelNo_eReceita.construyeXmlPeticionNCD(). Error convirtiendo en un byte[] el certificado del farmaceutico:\n"+e;
			logger.error(msg);
			throw new APIException("9990301", msg, "API");
		}

		//		 se BASE64 codifica el pds firmado
	
		byte[] stringbase64 = Base64.encode(DatosPDS); 

		//		se BASE64 codifica el certificado
		byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);

		logger.debug("GestorRegistroDispensacionPapelNo_eReceita.construyeXmlPeticionNCD() ");
		String xmlDevuelto=null;
		xmlDevuelto = "<?xml version=\"1.0\"?> "+
		"<tns:PeticionDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDispensacion/v1_4\" " +
		"xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" " +
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		"xsi:schemaLocation=\"NCD_PeticionDispensacion_v1.4.xsd\"> "+
		" <infopeticion>" +
		"    <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion> "+
		"  <datosAGF> "+
		"      <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre> "+
		"      <version>"+infoPeticionVO.getVersionAGF()+"</version> "+
		"      <esquemaAGF>" +
		"        <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";
		// Omits the esquemaAGF version when preProcessXml did not set one.
		if(infoPeticionVO.getVersionEsquemaAGF()!=null){
			xmlDevuelto+="        <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";
		}
		xmlDevuelto+="     </esquemaAGF>" +
		"   </datosAGF>"+
		"   <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>";
		// The lecturaBanda element is written only when the flag is set; it is never written as
		// false.
		if(isLecturaBanda)
			xmlDevuelto+="<lecturaBanda>"+"true"+"</lecturaBanda>";
		xmlDevuelto+=
		" </infopeticion>" +
		"<operation>"+operation+"</operation> "+
		(validarFarmaceutico!=null?("<validarFarmaceutico>"+validarFarmaceutico+"</validarFarmaceutico> ") : "")+
		"<MensajePDS>"+new String(stringbase64)+"</MensajePDS> " +
		"<CertificadoFarmaceutico>"+new String(stringbase64cert)+"</CertificadoFarmaceutico> " ;


		xmlDevuelto+="<ListaDispensaciones>";
		xmlDevuelto+="<FarmaceuticoFirmador>"+farmaceutico.getNumeroColegiado()+"</FarmaceuticoFirmador>";
	
		
		// TipoFarmacia is optional. A value of "T" or "t" marks every dispensation in this request
		// as SindromeToxico true, and a missing or different value gives false.
		String tipoFarmacia = UtilXML.recuperaDatoXPath(xmlOriginal, "//IdentificacionPaciente/TipoFarmacia", false);
		boolean esSindromeToxico = "T".equalsIgnoreCase(tipoFarmacia);
		
		// Walks the VOs in the same order as the RegistroDispensacion elements of the request.
		for (int cont = 0;cont<dispensacionesVO.length; cont++){

			DispensacionVO auxDispensacionVO =dispensacionesVO[cont];			
			
			
			xmlDevuelto+="<DatosDispensacion>";
			// IdPrescripcion is left out when it is null or empty, because it is optional in the
			// input.
			if(auxDispensacionVO.getIdPrescripcion()!=null && !auxDispensacionVO.getIdPrescripcion().equals("") ){
				xmlDevuelto+="<IdPrescripcion>"+auxDispensacionVO.getIdPrescripcion()+"</IdPrescripcion> ";
			}
			xmlDevuelto +=	"<IdReceta>"+auxDispensacionVO.getIdReceta()+"</IdReceta>"+	
			"<FechaDispensacion>"+auxDispensacionVO.getFechaDispensacion()+"</FechaDispensacion>"+
			"<TipoReceta>"+auxDispensacionVO.getTipoReceta()+"</TipoReceta>"+
			"<CampanaSanitaria>"+auxDispensacionVO.getCampanaSanitaria()+"</CampanaSanitaria>"+			
			"<Producto>"+auxDispensacionVO.getProducto()+"</Producto>"+
			"<NombreProducto>"+auxDispensacionVO.getNombreProducto()+"</NombreProducto>"+
			"<NumeroEnvases>"+auxDispensacionVO.getNumeroEnvases()+"</NumeroEnvases>"+			
			"<PVP>"+auxDispensacionVO.getPVP()+"</PVP>"+
			"<PVPNomenclator>"+auxDispensacionVO.getPVPNomenclator()+"</PVPNomenclator>"+			
			"<Aportacion>"+auxDispensacionVO.getAportacion()+"</Aportacion>"+			
			"<TipoAportacion><TipoReceta>"+auxDispensacionVO.getAportacionvo().getTipoReceta()+
			"</TipoReceta><AportacionTotalReceta>"+auxDispensacionVO.getAportacionvo().getAportacionTotal()+
			"</AportacionTotalReceta></TipoAportacion>"+			
			"<Firmada>"+auxDispensacionVO.getFirmada()+"</Firmada>"+
			"<ClaseReceta>"+auxDispensacionVO.getClaseReceta()+"</ClaseReceta>"+
			"<HomologacionRealizada>"+auxDispensacionVO.getHomologacionRealizada()+"</HomologacionRealizada>";
			
			// The same pharmacy-level flag is repeated inside each dispensation.
			xmlDevuelto+="<SindromeToxico>"+esSindromeToxico+"</SindromeToxico>";
			
			xmlDevuelto+="</DatosDispensacion>";
		}
		xmlDevuelto+="</ListaDispensaciones>";

		xmlDevuelto+="</tns:PeticionDispensacionNCD>";

		logger.debug("GestorRegistroDispensacionPapelNo_eReceita.construyeXmlPeticionNCD() :xml= \n "+xmlDevuelto);

		return xmlDevuelto;
	}



	


	/**
	 * Builds the error response with the root element, namespace and response schema location of
	 * this operation.
	 */
	public String getXMLError(APIException e){
		return e.getXmlError("tipoRespuestaRegistroDispensacionPapelNo_eReceita","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacionPapelNo_eReceita/v1_0",
				this.getSchemaLocationDeRespuesta("RespuestaRegistroDispensacionPapelNo_eReceita_1.0.xsd"));
	}


	/**
	 * Returns a fixed name rather than one derived from the class.
	 */
	public String getName() {
		return "GestorRegistroDispensacionPapelNo_eReceita";
	}

}
