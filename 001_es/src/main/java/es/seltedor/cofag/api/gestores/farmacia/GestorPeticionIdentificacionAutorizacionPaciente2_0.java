/*
 * Turns a version 2.0 patient identification and authorisation request from the pharmacy software
 * into the outgoing request, and passes the reply back. setXmlVO must run first, because it stores
 * the received XML that preProcessXml and the three builders read. preProcessXml reads the
 * paper-pharmacy flag and picks the data source. Only when that source is manual does it ask for
 * the PIN and build a justification note, which the builders sign and embed in Base64.
 * postProcessXml only swaps the namespace on the reply with cambiarNamespacePDStoAPI.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 * 
 * Gestiona la peticion de autorizacion y datos del paciente en la version 2.0,
 * indicando si la petición es de una identificacion en farmacia papel o no.
 */
public class GestorPeticionIdentificacionAutorizacionPaciente2_0 extends GestorConFirmaFarmaceutico
{

	static Logger logger = Logger.getLogger(GestorPeticionIdentificacionAutorizacionPaciente2_0.class);

	/**
	 * Request XML as received, set in setXmlVO and again in preProcessXml before xmlVO's content
	 * is replaced, so every builder reads the pharmacy's input and not the rebuilt request.
	 */
	protected String xmlOriginal;
	/**
	 * Access date for the justification note, formatted with the pds.formato.fecha property; it is
	 * null until preProcessXml sets it.
	 */
	protected String fechaActual;
	/**
	 * Default data source, replaced in preProcessXml by getTipoFuenteDatos or
	 * getTipoFuenteDatosPapel; the value "manual", in any case, triggers the PIN request and the
	 * signed note.
	 */
	private String fuenteDatos = "lectura_TIS";
	/**
	 * Chooses between the two request builders and the input element the note's patient data is
	 * read from.
	 */
	private boolean esPapel = false;



	/**
	 * 
	 * Guarda el XML recibido y conserva una copia del original.
	 * 
     * @param xmlVO
     * @throws APIException
     * @see es.seltedor.cofag.api.gestores.Gestor#setXmlVO(es.seltedor.cofag.api.vo.XMLDataVO)
     */
    @Override
    public void setXmlVO(XMLDataVO xmlVO) throws APIException {
    	logger.debug(" GestorPeticionIdentificacionAutorizacionPaciente2_0 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
    	this.xmlVO = xmlVO;
    	xmlOriginal = xmlVO.getXml();
    }
	
	
	/**
	 * Fixes the operation name, the NCD major version and the XSD version this handler works with.
	 */
	public GestorPeticionIdentificacionAutorizacionPaciente2_0()
	{
		operation = "peticionIdentificacionAutorizacionPaciente";
		versionNCD = "2";  //solo la parte mayor de la version del ncd.
		FichXsdVersion = "2.0";
	}


	/**
	 * Returns the request with header and changed namespace; it needs setXmlVO to have run, and it
	 * sets esPapel, fuenteDatos and fechaActual before calling the builders that read them.
	 */
	@Override
	public Object preProcessXml()
			throws APIException
	{

		logger.debug("peticionIdentificacionAutorizacionPaciente.preProcessXml()");

		//Recupero si es o no de papel.
		String espapel = UtilXML.recuperaDatoXPath(xmlOriginal, "//EsIdentificacionPacienteEnFarmaciaPapel", false);		
		logger.debug("ESPAPEL "+ espapel);
		// Only "true" or "1", in any case, count as paper; any other value leaves esPapel as it
		// is.
		if(espapel.equalsIgnoreCase("true") || espapel.equalsIgnoreCase("1")) esPapel = true;
		
		//recojo tarjeta timo o no timo
		if(esPapel)
			fuenteDatos = getTipoFuenteDatosPapel(xmlOriginal);
		else
			fuenteDatos = getTipoFuenteDatos(xmlOriginal);

		infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());
     
		/* Obtego el nombre y version del software del AGF para guardarlo en el infoPeticionVO */
		String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/FabricanteProducto", false);
		String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/Version", false);
		String esquema = xmlVO.getEsquema();

		// These are static fields of APIServerSocket, so they are shared process-wide and hold the
		// values of the last request processed.
		APIServerSocket.fabricanteAGF = fabricanteNombre;
		APIServerSocket.versionAGF = fabricanteVersion;

		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);
		// The schema version is copied only when present, so a null keeps whatever infoPeticionVO
		// already holds.
		if(xmlVO.getVersion()!=null)
			infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());

		// Must be set before createXMLInterno runs, because the note's FechaAcceso is taken from
		// this field.
		fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
		
		// Captured again before setXml below replaces the content of xmlVO, so the builders keep
		// reading the original request.
		xmlOriginal = xmlVO.getXml();

		String xmlInterno = null;

		/* 
		 * IMPORTANTE: PEDIR EL PIN
		 * Si la fuente de datos es manual, se lo tengo que pedir al farmaceutico.
		 */
		if(fuenteDatos.equalsIgnoreCase("manual"))
		{
			// Manual source: the PIN comes from the pharmacist and the note is built, so
			// xmlInterno becomes non-null and the builders add the FirmaNotaJustificativa block.
			logger.info("peticionIdentificacionAutorizacionPaciente.preProcessXml(). La peticion de identificacion del paciente es via cip. se le pide pin al farmaceutico");
			isLecturaBanda = false;
			solicitarPin();

			xmlInterno = createXMLInterno();

		}
		else
		{
			// Card-read path: an empty PIN is cached under documentoQ4 for this operation and
			// slot, card data is cached only when a slot was selected, and xmlInterno stays null,
			// so no signature block is added.
			logger.debug("this.documentoQ4: " + documentoQ4 + ", operation: " + operation + " idSlot: " + cardMaster.idSlot);
			Gestor.cache.addPin(documentoQ4, "", operation ,cardMaster.idSlot); //lo meto
			if(idSlotSeleccionado != null)
			{
				Gestor.cache.addCardData(documentoQ4, idSlotSeleccionado, cardMaster.idSlot);
			}
			isLecturaBanda = true;
		}
		
		// Example: EsIdentificacionPacienteEnFarmaciaPapel of "1" goes to createXMLPeticionPapel,
		// which writes the flag as true; "false" or "0" goes to createXMLPeticion, which writes it
		// as false.
		String xmlPeticion = esPapel?createXMLPeticionPapel(xmlInterno):createXMLPeticion(xmlInterno);
	
		// xmlVO is updated first because addNCDHeader takes no argument and works from the
		// handler's state; the namespace is then changed and the result passed to llamaValidator
		// with the validacion.api.interno setting.
		xmlVO.setXml(xmlPeticion);

		String xmlPeticionConCabecera = addNCDHeader();
		String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera); 
		llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");

		return  xmlPeticionConNamespace;
	}

	/**
	 * Interfaz PDS-API, en el postProcessXml, cambio el namespace de PDS al de la API
	 */
	@Override
    public Object postProcessXml(Object xml) throws APIException
	{

		logger.debug("peticionIdentificacionAutorizacionPaciente.postProcessXml().");
		
		// The reply must be a String; any other type fails the cast with ClassCastException.
		String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String)xml); 
		
		logger.debug("peticionIdentificacionAutorizacionPaciente.postProcessXml() :XML de envio al AGF con el namespace modificado: " + Util.prettyPrint(xmlNamespaceModificado));

		return xmlNamespaceModificado;
	}


	/**
	 * Construye el xml que se le pasa al servidor de PDS.
	 * Formato: el especificado por PDS
	 * 
	 * xmlInterno es el xml que se firma; si es null no se incluye la firma
	 * 
	 * @return xml de la peticion
	 * @throws APIException 
	 */

	public String createXMLPeticion(String xmlInterno)
			throws APIException
	{

		logger.debug("peticionIdentificacionAutorizacionPaciente.createXMLPeticion()");
		// Element paths are built from the received root element name, e.g. a root R gives
		// R/IdentificacionPaciente/CIP.
		String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
		String xml = "";
		
		
		// Patient fields are copied from the input, but FuenteDatos comes from the field chosen in
		// preProcessXml, and the paper flag is written as a literal false.
		xml = "<?xml version=\"1.0\"?>"
			+ "<tns:tipoPeticionIdentificacionAutorizacionPaciente "
			+ "xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionIdentificacionAutorizacionPaciente/v2_0\" "
			+ "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xsi:schemaLocation=\"PeticionIdentificacionAutorizacionPaciente_2.0.xsd\"> "
			+ "<Cabecera>"
			+ "<Software>"
			+ UtilXML.construyeElemento("FabricanteProducto",xmlOriginal,pathToRootElement+"/Cabecera/Software/FabricanteProducto",true)
			+ UtilXML.construyeElemento("Version",xmlOriginal,pathToRootElement+"/Cabecera/Software/Version",true)
			+ "</Software></Cabecera>"
			+ "<IdentificacionPaciente>"
			+ UtilXML.construyeElemento("CIP",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/CIP",false)
			+ UtilXML.construyeElemento("LecturaBanda",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/LecturaBanda",false)
			+ UtilXML.construyeElemento("PIN",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/PIN",false)
			+ "<FuenteDatos>" + fuenteDatos + "</FuenteDatos>"	
			+ UtilXML.construyeElemento("Documento",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/Documento",false)
			+ UtilXML.construyeElemento("TipoDocumento",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/TipoDocumento",false)
			+ "</IdentificacionPaciente>"
			+ "<EsIdentificacionPacienteEnFarmaciaPapel>false</EsIdentificacionPacienteEnFarmaciaPapel>";
			

		// The signature block follows the paper flag: the note goes through
		// UtilXML.canonizayConvierteUTF16 and firmaFarmaceutico, and the returned bytes are
		// Base64-encoded as text.
		if(xmlInterno != null)
		{
			byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
			String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
			xml += "<FirmaNotaJustificativa>"
				+ "<DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado>"
				+ "</FirmaNotaJustificativa>";
			
		}
		
		xml += "</tns:tipoPeticionIdentificacionAutorizacionPaciente>";

		return xml;
	}
	

	/**
	 * Construye el xml que se le pasa al servidor de PDS, cuando se identifica en farmacia papel
	 * Formato: el especificado por PDS
	 * 
	 * xmlInterno es el xml que se firma; si es null no se incluye la firma
	 * 
	 * @return xml de la peticion
	 * @throws APIException 
	 */

	public String createXMLPeticionPapel(String xmlInterno)
			throws APIException
	{

		logger.debug("peticionIdentificacionAutorizacionPaciente.createXMLPeticion()");
		String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
		String xml = "";
		
		try{
		
			// In this layout the paper flag and the optional signature block come before the
			// patient data, the reverse of createXMLPeticion, where the signature block closes the
			// document.
			xml = "<?xml version=\"1.0\"?>"
				+ "<tns:tipoPeticionIdentificacionAutorizacionPaciente "
				+ "xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionIdentificacionAutorizacionPaciente/v2_0\" "
				+ "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:schemaLocation=\"PeticionIdentificacionAutorizacionPaciente_2.0.xsd\"> "
				+ "<Cabecera>"
				+ "<Software>"
				+ UtilXML.construyeElemento("FabricanteProducto",xmlOriginal,pathToRootElement+"/Cabecera/Software/FabricanteProducto",true)
				+ UtilXML.construyeElemento("Version",xmlOriginal,pathToRootElement+"/Cabecera/Software/Version",true)
				+ "</Software></Cabecera>"
				+ "<EsIdentificacionPacienteEnFarmaciaPapel>true</EsIdentificacionPacienteEnFarmaciaPapel>";
				
			if(xmlInterno != null)
			{
				byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
				String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
				xml += "<FirmaNotaJustificativa>"
					+ "<DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado>"
					+ "</FirmaNotaJustificativa>";
				
			}
			
			// Patient data is read from IdentificacionPacienteEnFarmaciaPapel in the input;
			// FuenteDatos again comes from the field, not from the input.
			xml += "<IdentificacionPacienteEnFarmaciaPapel>"
				+ UtilXML.construyeElemento("TipoDocumento",xmlOriginal,pathToRootElement+"/IdentificacionPacienteEnFarmaciaPapel/TipoDocumento",true)
				+ UtilXML.construyeElemento("Documento",xmlOriginal,pathToRootElement+"/IdentificacionPacienteEnFarmaciaPapel/Documento",true)
				+ "<FuenteDatos>" + fuenteDatos + "</FuenteDatos>"
				+ UtilXML.construyeElemento("Nombre",xmlOriginal,pathToRootElement+"/IdentificacionPacienteEnFarmaciaPapel/Nombre",false)
				+ UtilXML.construyeElemento("Apellido1",xmlOriginal,pathToRootElement+"/IdentificacionPacienteEnFarmaciaPapel/Apellido1",false)
				+ UtilXML.construyeElemento("Apellido2",xmlOriginal,pathToRootElement+"/IdentificacionPacienteEnFarmaciaPapel/Apellido2",false)			
				+ "</IdentificacionPacienteEnFarmaciaPapel>";
			
			xml += "</tns:tipoPeticionIdentificacionAutorizacionPaciente>";

			return xml;
		}
		catch(APIException e)
		{
     
			// Any APIException raised while building gets code 9990111 with "API" as second
			// argument before being rethrown; createXMLPeticion has no such handler, so its errors
			// keep their own code.
			e.setCodigo("9990111", "API");
			throw e;
		}
	}
	
	
	/**
	 * Construye un xml que se firmara
	 * 
	 * Formato: DocNotaJustificativa.xsd
	 * 
	 * @return xml de la nota justificativa
	 * @throws APIException 
	 */

	public String createXMLInterno()
			throws APIException
	{

		logger.debug("GestorPeticionIdentificacionAutorizacionPaciente2_0.createXMLInterno()");
		String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
		// Example: with esPapel true and root R, TipoDocumento is read from
		// R/IdentificacionPacienteEnFarmaciaPapel/TipoDocumento; otherwise from
		// R/IdentificacionPaciente/TipoDocumento.
		String ruta =  (esPapel?"IdentificacionPacienteEnFarmaciaPapel":"IdentificacionPaciente");
		String xml = "";

		logger.debug("GestorPeticionIdentificacionAutorizacionPaciente2_0.createXMLInterno() Inicia construccion del xml interno");
		
		try{
		
			// Pharmacist fields are concatenated as the getters return them; unlike the request
			// builders, FuenteDatos is copied from the input, and MotivoAcceso,
			// DescripcionMotivoAcceso and Justificacion are read directly under the root.
			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<tns:DocNotaJustificativa xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" "
				+ "xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  "
				+ "xsi:schemaLocation=\"E_DocFirmaNotaJustificativa_1.0.xsd\">"
				+ "<IdentificacionFarmaceutico>"
				+ "<NumeroColegiado>"+ farmaceutico.getNumeroColegiado()+"</NumeroColegiado>"
				+ "<NombreFarmaceutico>"+ farmaceutico.getNombreFarmaceutico()+"</NombreFarmaceutico>"
				+ "<Apellidos>"+ farmaceutico.getApellidos()+"</Apellidos>"
				+ "</IdentificacionFarmaceutico>"
				+ "<IdentificacionPaciente>"				
				+ UtilXML.construyeElemento("TipoDocumento",xmlOriginal,pathToRootElement+"/"+ruta+"/TipoDocumento",true)
				+ UtilXML.construyeElemento("Documento",xmlOriginal,pathToRootElement+"/"+ruta+"/Documento",true)
				+ UtilXML.construyeElemento("FuenteDatos",xmlOriginal,pathToRootElement+"/"+ruta+"/FuenteDatos",true)
				+ UtilXML.construyeElemento("Nombre",xmlOriginal,pathToRootElement+"/"+ruta+"/Nombre",false)
				+ UtilXML.construyeElemento("Apellido1",xmlOriginal,pathToRootElement+"/"+ruta+"/Apellido1",false)
				+ UtilXML.construyeElemento("Apellido2",xmlOriginal,pathToRootElement+"/"+ruta+"/Apellido2",false)
				+ "</IdentificacionPaciente>"
				+ "<FechaAcceso>"+fechaActual+"</FechaAcceso>"
				+ UtilXML.construyeElemento("MotivoAcceso",xmlOriginal,pathToRootElement+"/MotivoAcceso",true)
				+ UtilXML.construyeElemento("DescripcionMotivoAcceso",xmlOriginal,pathToRootElement+"/DescripcionMotivoAcceso",true)
				+ UtilXML.construyeElemento("Justificacion",xmlOriginal,pathToRootElement+"/Justificacion",false)
				+ "</tns:DocNotaJustificativa>";
		   }
			catch(APIException e){
				  // Same code, 9990111, as in createXMLPeticionPapel, so failures building the
				  // note and the paper request report one code.
				  e.setCodigo("9990111", "API");
				  throw e;
			 }

			 logger.debug("GestorPeticionIdentificacionAutorizacionPaciente2_0.createXMLInterno() fin construccion del xml interno");
			 
			 return xml;

	}
	




	@Override
	public String getXMLError(APIException e)
	{
		// Error replies use the version 2.0 response type, namespace and schema, matching the XSD
		// version set in the constructor.
		return e.getXmlError("tipoRespuestaIdentificacionAutorizacionPaciente", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaIdentificacionAutorizacionPaciente/v2_0", getSchemaLocationDeRespuesta("RespuestaIdentificacionAutorizacionPaciente_2.0.xsd"));
	}

	@Override
	public String getName()
	{
		// Returned as a fixed literal, so renaming the class does not change it.
		return "GestorPeticionIdentificacionAutorizacionPaciente2_0";
	}


}
