/*
 * Builds a pharmacy's dispensation registration request for prescriptions outside eReceita, sends
 * it on, and confirms the outcome to the NCD. preProcessXml keeps the client's XML in xmlOriginal,
 * then createXMLPeticion copies the header and patient data and appends one block per
 * RegistroDispensacion through createRegistroDispensacion. Each block carries a pharmacist-signed,
 * Base64-encoded document built by createXMLInterno. The request then gets the NCD header and the
 * PDS namespaces. Once the reply is deciphered, confirmacionAlNodo validates it, builds one
 * confirmation from its ConfirmacionRegistroDispensacion elements and sends it with retries.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.DispensacionVO;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

public class GestorRegistroDispensacionNo_eReceita extends GestorConFirmaFarmaceutico {
	
	static Logger logger = Logger.getLogger(GestorRegistroDispensacionNo_eReceita.class);
	/**
	 * The client's request as received. preProcessXml copies it here before xmlVO's XML is
	 * replaced with the built request, and both createXMLPeticion and createXMLInterno read
	 * patient and header fields from it, so it must be set before either runs.
	 */
	private String xmlOriginal;
	/**
	 * createXMLPeticion reallocates this on every call, sized to the number of
	 * RegistroDispensacion elements in xmlOriginal, e.g. three records give an array of length
	 * three.
	 */
	protected DispensacionVO[] dispensacionesVO=null; 
	
	public GestorRegistroDispensacionNo_eReceita() {
		// Set here, not in preProcessXml: cardInit's cache lookup compares it before preProcessXml runs.
		this.operation = "registroDispensacionNoEreceita";
	}

	/**
	 * Turns the client request into the message sent to the NCD in three stages: rebuild the body,
	 * add the header, rewrite namespaces. solicitarPin runs first, before any XML is touched.
	 */
	@Override
	public Object preProcessXml() throws APIException {
		logger.debug("GestorRegistroDispensacionNo_eReceita.preProcessXml()");
		solicitarPin();
		
		// Respetar el orden de invocacion

		this.xmlOriginal = xmlVO.getXml();

		// Must follow the copy into xmlOriginal, because createXMLPeticion and the
		// createXMLInterno calls it makes read only that field and not xmlVO.
		String xmlPeticion = createXMLPeticion(); // crear xml peticion
		logger.debug("GestorRegistroDispensacionNo_eReceita.preProcessXml() XML PETICION AL PDS = "+Util.prettyPrint(xmlPeticion));

		// addNCDHeader takes no argument, so the rebuilt request is stored in xmlVO before it
		// runs; skipping this would put the header on the client's original XML.
		xmlVO.setXml(xmlPeticion); 
		String xmlPeticionConCabecera = addNCDHeader(); // anadir la cabecera
		
		logger.debug("GestorRegistroDispensacionNo_eReceita.preProcessXml() XML de envio al NCD con cabecera"+Util.prettyPrint(xmlPeticionConCabecera));
			
		// Namespaces are rewritten last, on the XML that already carries the header.
		String xmlPeticionConNamespace = this.cambiarNamespaceAPItoPDS(xmlPeticionConCabecera); // cambiar los namespaces
		
		logger.debug("GestorRegistroDispensacionNo_eReceita.preProcessXml() XML de envio al NCD con namespaces"+Util.prettyPrint(xmlPeticionConNamespace));
			
		return xmlPeticionConNamespace;

	}

	/**
	 * Adds nothing to the inherited processing of the reply.
	 */
	@Override
	public Object postProcessXml(Object xml) throws APIException {
		return super.postProcessXml(xml);
	}

	/**
	 * Validates the deciphered reply against "validacion.interno.api", then sends the NCD a
	 * confirmation built from it. If any attempt gets the configured OK code, the reply is
	 * returned unchanged. If none does, the reply is returned rewritten with error 9990402. An
	 * exception is thrown only if that rewrite itself fails.
	 */
	@Override
	public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException{
		logger.debug("GestorRegistroDispensacionNo_eReceita.confirmacionAlNodo()");
				
		// llamada a validar
		logger.debug("GestorRegistroDispensacionNo_eReceita.confirmacionAlNodo() :llamada a validar");
		String xmlRespuesta = (String) xmlDescifrado;
		llamaValidator(xmlRespuesta, "validacion.interno.api");
		
		String xmlConfirmacionNCD= null;
		
		try {
			//crear el xml de confirmacion
			xmlConfirmacionNCD = creteXMLConfirmacionNCD(xmlRespuesta);
		}catch(APIException e){
			// Any failure while building the confirmation is re-coded 9990113 before it is
			// rethrown.
			e.setCodigo("9990113", "API");
			throw e;
		}
		
		logger.debug("GestorRegistroDispensacionNo_eReceita.confirmacionAlNodo() Mensaje XML de confirmacion = "+Util.prettyPrint(xmlConfirmacionNCD));
		// If the property can't be read, the exception is swallowed and maxReintentos stays 0, so
		// exactly one send is made.
		int maxReintentos = 0;
		try {
			maxReintentos = Integer.parseInt(Conf.getProperty("api.confirmacion.reintentos", true));
		} catch (APIException e) {
			e.setCodigo("", "API");
		}
		int reintentos=0;
		byte [] bytesxmlRecibido = null;
		String codigo="";
		// The first pass runs with reintentos 0, and the condition pre-increments, so the message
		// is sent maxReintentos + 1 times at most. For example, maxReintentos 2 gives sends
		// numbered 0, 1 and 2.
		do{
			logger.debug("GestorRegistroDispensacionNo_eReceita.confirmacionAlNodo() Envio de confirmacion al NCD. Reintento número "+reintentos);
			// A transport or XPath failure is only logged, and the loop moves on to the next
			// attempt. codigo keeps the previous attempt's value, which was already not the OK
			// code.
			try {
				bytesxmlRecibido = new SenderNoSergas().send(xmlConfirmacionNCD.getBytes(),false);
				String xmlRecibido = new String(bytesxmlRecibido);
				logger.debug("GestorRegistroDispensacionNo_eReceita.confirmacionAlNodo() :xmlRecibido:\n"+Util.prettyPrint(xmlRecibido));

				codigo = UtilXML.recuperaDatoXPath(xmlRecibido, "//RespuestaOperacion/CodigoRespuesta");

			} catch (Exception e) {
				String msg = "GestorRegistroDispensacionNo_eReceita.confirmacionAlNodo() Se ha producido un error en la comunicacion con el NCD "+e;
				logger.error(msg);
			}
			// A null or missing code never matches, so it counts as a failed attempt.
			if(codigo != null && codigo.equals(Conf.getProperty("NCD.OKCODE")))
				return xmlDescifrado;
		} while(++reintentos <= maxReintentos);

		// Reached only after every attempt failed to return the OK code.
		String xmlModificado=null;
		try {
			xmlModificado = modificaXMLErrorConfirmacion((String)xmlDescifrado, "9990402", "API"); // Fallo al enviar la confirmacion al NCD. 
			return xmlModificado;
		}
		catch (Exception e) { 
			String msg = "Se ha producido un error al intentar modificar el XML de respuesta del PDS. La anulación se ha realizado correctamente en el PDS pero no se ha podido actualizar en el NCD ";
			logger.debug(msg);
			throw new APIException("9990402", msg, "API");
		}
		
	}

	/**
	 * Crea un xml que se enviara al NCD con los datos necesarios para confirmar las operaciones
	 * 
	 * @param xmlRespuesta
	 * @return
	 * @throws APIException 
	 */
	private String creteXMLConfirmacionNCD(String xmlRespuesta) throws APIException {
		
		// Selects every ConfirmacionRegistroDispensacion under the reply's root and appends one
		// DatosConfirmacion per element. A reply with none yields an empty ListaConfirmaciones.
		String pathToRoot = UtilXML.getRootElementName(xmlRespuesta);
		String path = pathToRoot+"/ConfirmacionRegistroDispensacion"; 
		
		// The schemaLocation uses the request version verbatim, while the namespace stays fixed at
		// v1_0.
		String xml = "<?xml version=\"1.0\"?>" +
				"<tns:ConfirmacionDispensacionNCD " +
		    	"xmlns:tns=\"http://NCD/eReceita/request/NCD_ConfirmacionDispensacion/v1_0\" " +
		    	"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		    	"xsi:schemaLocation=\"NCD_ConfirmacionDispensacion_"+xmlVO.getVersion()+".xsd\"><ListaConfirmaciones>";

		
		
		List listaConfirmaciones = UtilXML.selectElementsByName(path, xmlRespuesta);

		for (Iterator it = listaConfirmaciones.iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			
			xml += createDatosConfirmacion(node);			
		}
			
		xml += "</ListaConfirmaciones></tns:ConfirmacionDispensacionNCD>";
	
		return xml;

	}

	/**
	 * Each node is serialized on its own with asXML, so its paths start at
	 * /ConfirmacionRegistroDispensacion rather than at the reply's root. IdDispensacion is renamed
	 * CodDispensacion in the output.
	 */
	private String createDatosConfirmacion(Node node) throws APIException {
		
		String xPathRoot = "/ConfirmacionRegistroDispensacion";
		String xml = "<DatosConfirmacion>"+
				UtilXML.construyeElemento("CodDispensacion", node.asXML(), xPathRoot+"/IdDispensacion",false)+
				UtilXML.construyeElemento("IdReceta", node.asXML(),xPathRoot+"/IdReceta", true);
		
		
		String pathvalidacionErronea = xPathRoot+"/ValidacionErronea";
		List listaValidacionErronea = UtilXML.selectElementsByName(pathvalidacionErronea, node.asXML());
		// The Validacion wrapper is written only when at least one ValidacionErronea exists. All
		// such elements share that single wrapper, each adding a ValidadaDispensacion entry.
		if(listaValidacionErronea.size() != 0){
			xml+="<Validacion>";
			for (Iterator it = listaValidacionErronea.iterator(); it.hasNext();) {
				Node n = (Node) it.next();
				
				xml+= UtilXML.construyeElemento("ValidadaDispensacion", n.asXML(), "/ValidacionErronea/ValidadoSatisfactorio", true);
				
				// Nested ValidacionErronea children each give a Categoria/Descripcion pair, taken
				// from Validacion and Descripcion. The Validaciones wrapper appears only when
				// there is at least one child.
				List listaValidacionErronea2 = UtilXML.selectElementsByName("/ValidacionErronea/ValidacionErronea", n.asXML());
				if(listaValidacionErronea2.size() != 0){
					xml+="<Validaciones>";
						for (Iterator it2 = listaValidacionErronea2.iterator(); it2.hasNext();) {
							Node n2 = (Node) it2.next();
							xml+= UtilXML.construyeElemento("Categoria", n2.asXML(), "/ValidacionErronea/Validacion", true);
							xml+= UtilXML.construyeElemento("Descripcion", n2.asXML(), "/ValidacionErronea/Descripcion", true);
						}
					xml+="</Validaciones>";
				}
			}
			
			
			xml+="</Validacion>";
		}
		
		xml+= "</DatosConfirmacion>";
		return xml;
	}

	/**
	 * Every field is read from xmlOriginal, so preProcessXml must have set it first. Each
	 * RegistroDispensacion is signed while it is built, so n records cost n signatures.
	 */
	public String createXMLPeticion() throws APIException {
		
		logger.debug("GestorRegistroDispensacionNo_eReceita.preProcessXml()");

		
		
		String pathToRootElement="";
		String xml="";
		try{
			pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

			// The namespace version drops the first two characters of the version and turns
			// underscores into dots. For example, "v_1_0" becomes "1_0" and then "1.0", giving
			// ".../v1.0". The schemaLocation keeps the full string. A version shorter than two
			// characters throws, and the generic catch turns that into 9990111.
			xml += 	"<?xml version=\"1.0\"?><tns:tipoPeticionRegistroDispensacionNo_eReceita "+
			"xmlns:tns=\"http://NCD/eReceita/request/PeticionRegistroDispensacionNo_eReceita/v"+xmlVO.getVersion().substring(2).replace("_", ".")+"\" "+
			"xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "+
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
			"xsi:schemaLocation=\"PeticionRegistroDispensacionNo_eReceita_"+xmlVO.getVersion()+".xsd\"><Cabecera>" +
			"<Software>" +
			UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement+"/Cabecera/Software/FabricanteProducto",true)+
			UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement+"/Cabecera/Software/Version",true)+
			"</Software>" +
			"</Cabecera>"+
			"<IdentificacionPaciente>" +
			UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/CIP",true) +
			UtilXML.construyeElemento("NIF", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/NIF",false) +
			"<InformacionTIS>" +
				UtilXML.construyeElemento("Nombre", xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/Nombre",false)+
				UtilXML.construyeElemento("Apellido1", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/InformacionTIS/Apellido1",false)+
				UtilXML.construyeElemento("Apellido2", xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/Apellido2",false)+
				UtilXML.construyeElemento("NumeroSeguridadSocial", xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/NumeroSeguridadSocial",false)+
				UtilXML.construyeElemento("TipoFarmacia", xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/TipoFarmacia",false)+
				UtilXML.construyeElemento("NumeroEmision", xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/NumeroEmision",false)+
			"</InformacionTIS>" +
			UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/PIN",false)+
			UtilXML.construyeElemento("FuenteDatos", xmlOriginal,pathToRootElement+"/IdentificacionPaciente/FuenteDatos",false)+
			"</IdentificacionPaciente>";

					
			// Records are emitted in document order, each through createRegistroDispensacion.
			String pathRegistroDispensacion = pathToRootElement+"/RegistroDispensacion";
			List listaRegistrosOriginal = UtilXML.selectElementsByName(pathRegistroDispensacion, xmlOriginal);
			dispensacionesVO = new DispensacionVO[listaRegistrosOriginal.size()];
			int cont = 0;
			Iterator it = listaRegistrosOriginal.iterator();
			Server.tLogger.info("Nro dispensaciones: "+listaRegistrosOriginal.size());
			while (it.hasNext()) {
				Node node = (Node) it.next();
				xml += createRegistroDispensacion(node);
				cont++;
			}
			
			xml+= "</tns:tipoPeticionRegistroDispensacionNo_eReceita>";
			
	
		}
		catch(APIException e){
			// Errors already raised as APIException keep their message but are re-coded 9990111.
			// Any other exception is wrapped with the same code.
			e.setCodigo("9990111", "API");
			throw e;
		}catch(Exception e){
			String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n"+e;
			logger.debug(msg);
			throw new APIException("9990111", msg, "API");
		}
		
		
		return xml;
	}


	/**
	 * Emits one RegistroDispensacion for the request. Its visible fields come from
	 * DatosDispensacion, while the signed document reads DatosDispensacionNoEreceita in the same
	 * node.
	 */
	private String createRegistroDispensacion(Node node) throws APIException {
		
		String xPathRoot = "/RegistroDispensacion";
		
		String xmlInterno = createXMLInterno(node);

		// The internal document is canonicalized and converted to UTF-16 before firmaFarmaceutico
		// signs it. The signed bytes are then Base64-encoded so they can sit as text inside
		// DocumentoFirmado.
		byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
		String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));

		String xml = "<RegistroDispensacion>"+ 
		UtilXML.construyeElemento("FechaDispensacion", node.asXML(), xPathRoot+"/DatosDispensacion/FechaDispensacion",true)+
		UtilXML.construyeElemento("IdPrescripcion", node.asXML(), xPathRoot+"/DatosPrescripcion/IdPrescripcion",true)+
		UtilXML.construyeElemento("CodigoNacionalProducto", node.asXML(), xPathRoot+"/DatosDispensacion/ProductoDispensado/CodigoNacional",true)+
		UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), xPathRoot+"/DatosDispensacion/NumeroEnvasesDispensados",true);
		
		// Diligencia (opcional):
		if(UtilXML.existeElemento(node.asXML(), xPathRoot+"/DatosDispensacion/Diligencia")){
			// Written only when the source record has a Diligencia, so records without one carry
			// no empty element.
			xml+=  "<Diligencia>"+
				UtilXML.construyeElemento("TipoDiligencia", node.asXML(), xPathRoot+"/DatosDispensacion/Diligencia/TipoDiligencia",true)+
				UtilXML.construyeElemento("Motivo", node.asXML(), xPathRoot+"/DatosDispensacion/Diligencia/Motivo",true)+
				UtilXML.construyeElemento("DetalleMotivo", node.asXML(), xPathRoot+"/DatosDispensacion/Diligencia/DetalleMotivo",false)+
				UtilXML.construyeElemento("Descripcion", node.asXML(), xPathRoot+"/DatosDispensacion/Diligencia/Descripcion",false)+
			   "</Diligencia>";
		}
		
						
		// Ultima parte
		xml+= 
		UtilXML.construyeElemento("DispensacionForzada", node.asXML(), xPathRoot+"/DatosDispensacion/DispensacionForzada",true)+
		// localizacion cupon
		"<LocalizacionCupon>"+
		UtilXML.construyeElemento("NumeroPlantilla", node.asXML(), xPathRoot+"/DatosDispensacion/LocalizacionCupon/NumeroPlantilla",false)+
		UtilXML.construyeElemento("CoordenadaX", node.asXML(), xPathRoot+"/DatosDispensacion/LocalizacionCupon/CoordenadaX",false)+
		UtilXML.construyeElemento("CoordenadaY", node.asXML(), xPathRoot+"/DatosDispensacion/LocalizacionCupon/CoordenadaY",false)+
		"</LocalizacionCupon>" +
		
		UtilXML.construyeElemento("NIF_RecogeDispensacion", node.asXML(), xPathRoot+"/DatosDispensacion/NIF_RecogeDispensacion",true) +
		"<FirmaDispensacion><DocumentoFirmado>" +
		xmlInternoBase64 +
		"</DocumentoFirmado></FirmaDispensacion>" +
		"</RegistroDispensacion>";
		

		return xml;
	}


	/**
	 * Construye el documento interno que firma el farmaceutico para una dispensacion
	 */
	private String createXMLInterno(Node node) throws APIException {
		// Builds the document the pharmacist signs for one record. CIP comes from the request's
		// patient data, the prescription and product fields from the node, and the pharmacist and
		// pharmacy data from farmaceutico and Gestor.equipoVO rather than from the request.
		String xml = "<?xml version=\"1.0\" ?>"+
			"<tns:DocFirmaDispensacionNoEreceita xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" "+
			"xmlns:tnsa=\"http://disel/esquemas/E_Comun\" " +
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xsi:schemaLocation=\"E_DocFirmaDispensacionNoEreceita_"+xmlVO.getVersion()+".xsd\">";


		// CIP is the only field read from xmlOriginal here, which is why createXMLInterno also
		// depends on preProcessXml having stored it.
		String pathToRootElement=UtilXML.getRootElementName(xmlOriginal);
		xml += UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/CIP",true);
		
		pathToRootElement="/RegistroDispensacion"; // the node is a RegistroDispensacion (createXMLPeticion)
		// The pharmacist fields are concatenated into the markup as returned by farmaceutico's
		// getters. The pharmacy code comes from the static Gestor.equipoVO shared by all gestores.
		xml+= UtilXML.construyeElemento("IdentificadorReceta", node.asXML(), pathToRootElement+"/IdentificadorReceta",true)+
		UtilXML.construyeElemento("TipoReceta", node.asXML(), pathToRootElement+"/TipoReceta ",true)+
		UtilXML.construyeElemento("FechaDispensacion", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/FechaDispensacion",true)+
			
		"<IdentificacionFarmaceuticoDispensador><NumeroColegiado>"+farmaceutico.getNumeroColegiado()+
		"</NumeroColegiado><NombreFarmaceutico>"+farmaceutico.getNombreFarmaceutico()+
		"</NombreFarmaceutico><Apellidos>"+ farmaceutico.getApellidos() +"</Apellidos>"+
		"</IdentificacionFarmaceuticoDispensador><IdentificacionFarmacia>"+
		"<CodigoNacionalFarmacia>"+Gestor.equipoVO.getCodigoProvincialFarmacia()+"</CodigoNacionalFarmacia>"+
		"</IdentificacionFarmacia>";
			
		// Campana sanitaria (opcional)
		if(UtilXML.existeElemento(node.asXML(), pathToRootElement+"/CampanaSanitaria"))
			xml += UtilXML.construyeElemento("CampanaSanitaria", node.asXML(), pathToRootElement+"/CampanaSanitaria",true);
		
		// NIF_RecogeDispensacion is added only when present; unlike the outer request, the signed
		// document has no placeholder for it.
		if(UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/NIF_RecogeDispensacion"))
			xml += UtilXML.construyeElemento("NIF_RecogeDispensacion", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/NIF_RecogeDispensacion",true);					
		
		
		// The product block, package count and ExpedicionReceta are always written. The Diligencia
		// below, like CampanaSanitaria above, appears only when the source has it.
		xml+= "<ProductoDispensado>"+
			UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ProductoDispensado/CodigoNacional",true)+
			UtilXML.construyeElemento("NombreProducto", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ProductoDispensado/NombreProducto",true)+
			UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ProductoDispensado/TipoProducto",true)+
			UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ProductoDispensado/EsPsicotropo",true)+
			UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ProductoDispensado/EsEstupefaciente",true)+
			UtilXML.construyeElemento("DispensableEn", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ProductoDispensado/DispensableEn",true)+
			UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ProductoDispensado/PVPNomenclator",true)+
			UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ProductoDispensado/PVPReal",true)+
			UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ProductoDispensado/AportacionPaciente",true)+
			"</ProductoDispensado>"+
			UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/NumeroEnvasesDispensados",true)+
			
			"<ExpedicionReceta>"+
			UtilXML.construyeElemento("Es_eReceita", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ExpedicionReceta/Es_eReceita",true)+
			UtilXML.construyeElemento("EsImpresa", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/ExpedicionReceta/EsImpresa",true)+
			"</ExpedicionReceta>";
		
			
		// Diligencia (opcional):
		if(UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/Diligencia")){
			xml+= 
			"<Diligencia>"+
			UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/Diligencia/TipoDiligencia",true)+
			UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/Diligencia/Motivo",true)+
			UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/Diligencia/DetalleMotivo",false)+
			UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement+"/DatosDispensacionNoEreceita/Diligencia/Descripcion",false)+
			"</Diligencia>";
		}
		
		// Closing the root here completes the document that createRegistroDispensacion
		// canonicalizes and signs.
		xml+="</tns:DocFirmaDispensacionNoEreceita>";

		
		return xml;
	}



	/**
	 * Error replies always use the v1_0 namespace and the 1.0 schema file, whatever version the
	 * request carried.
	 */
	@Override
	public String getXMLError(APIException e) {
		
		return e.getXmlError(
				"tipoRespuestaRegistroDispensacionNo_eReceita", 
				"http://NCD/eReceita/request/peticionesyrespuestas/tipoRespuestaRegistroDispensacionNo_eReceita/v1_0",
				getSchemaLocationDeRespuesta("RespuestaRegistroDispensacionNo_eReceita_1.0.xsd")
				);
	}
	
	/**
	 * Returns the fixed class name for this gestor.
	 */
	@Override
	public String getName() {
		return "GestorRegistroDispensacionNo_eReceita";
	}
}
