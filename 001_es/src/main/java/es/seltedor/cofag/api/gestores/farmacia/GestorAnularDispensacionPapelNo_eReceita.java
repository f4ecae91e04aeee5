/*
 * Turns a pharmacist's request to cancel a paper dispensation into a signed PDS request, and after
 * a successful cancellation confirms it to the NCD. preProcessXml saves the incoming AGF XML and a
 * cancellation date in fields and records the software and schema data in infoPeticionVO. It then
 * builds an internal document, signs it and embeds it in Base64 inside the request, adds the NCD
 * header, switches namespaces and validates the result. postProcessXml switches the response
 * namespace back. confirmacionAlNodo validates the response and, only on the OK code, sends a
 * confirmation built from the saved request and response, retrying on failure. The builders read
 * the state that preProcessXml sets, so preProcessXml must run first.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 *
 * Esta clase complementa la funcionalidad de la superclase GestorConFirmaFarmaceutico
 * para la implementacion de las particularidades que tiene esta operacion
 * relacionadas con los xml de peticion al PDS y al NCD y su tratamiento.
 *
 */
public class GestorAnularDispensacionPapelNo_eReceita extends GestorConFirmaFarmaceutico {

	static Logger logger = Logger.getLogger(GestorAnularDispensacionPapelNo_eReceita.class);

    /**
     * The AGF request exactly as received. It is saved before xmlVO's XML is replaced by the PDS
     * request, and every builder below takes its source values from it through XPath.
     */
    protected String xmlOriginal;

    /**
     * Computed once in preProcessXml, so the signed internal document and the PDS request carry
     * the same date string.
     */
    protected String fechaAnulacion;

    /**
     * Constructor
     */
    public GestorAnularDispensacionPapelNo_eReceita() {
        // Inherited fields that name this operation and its schema and NCD versions for this
        // handler.
        this.operation = "anulacionDispensacionPapel";
        this.FichXsdVersion = "2.0";
        versionNCD = "2";
    }
    
    /**
     * @throws APIException 
     */
    @Override
    public Object preProcessXml() throws APIException {
    	logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml()");
    	
    	// The transaction id is derived from the pharmacy's provincial code here, before the XML
    	// is built. createXMLConfirmacionNCD later reads it back from infoPeticionVO.
    	this.infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
    	
        // obtengo los datos del AGF y del esquema
        String fabricanteNombre = UtilXML.recuperaDatoXPath(this.xmlVO.getXml(), "//Software/FabricanteProducto", false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(this.xmlVO.getXml(), "//Software/Version", false);
        String esquema = this.xmlVO.getEsquema();
        
        // se guardan para que se pueda informar en el FICHERO LOG
        APIServerSocket.fabricanteAGF = fabricanteNombre;
		// These fields are static on APIServerSocket, so each request overwrites the values left
		// by the previous one.
		APIServerSocket.versionAGF = fabricanteVersion;

        this.infoPeticionVO.setNombreAGF(fabricanteNombre);
        this.infoPeticionVO.setVersionAGF(fabricanteVersion);
        this.infoPeticionVO.setEsquemaAGF(esquema);
        // The schema version is stored only when present. createXMLConfirmacionNCD checks the same
        // value for null and then omits the version element inside esquemaAGF.
        if (this.xmlVO.getVersion() != null){
        	this.infoPeticionVO.setVersionEsquemaAGF(this.xmlVO.getVersion());
        }
        
        // Obtengo el PIN del farmaceutico 
        solicitarPin(); 
        // Obtengo la fecha de anulacion        
        fechaAnulacion = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
        
        // 1- Obtengo y guardo el XML que me envia el AGF para poder luego obtener su datos relativos
        this.xmlOriginal= this.xmlVO.getXml();        
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XMLORIGINAL = "+ Util.prettyPrint(this.xmlOriginal));
        
        // 2- crear xml interno
        String xmlInterno = createXMLInterno();
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XML interno DocFirmaAnularDispensacion.xml = "+ Util.prettyPrint(xmlInterno));
                        
        // 3- crear  xml de peticion PeticionAnularDispensacion.xml
        String xmlPeticion = createXMLPeticion(xmlInterno);
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XML peticion PeticionAnularDispensacion.xml = "+ Util.prettyPrint(xmlPeticion));
                        
        // guardo el xml de peticion para que pueda ser validado
        this.xmlVO.setXml(xmlPeticion);
        
        // 4- Añado la cabecera eReceta
        String xmlPeticionConCabecera = addNCDHeader();
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlPeticionConCabecera));

        // 5- Se cambia el namespace de ...\api\... a ... pds\...
    	String xmlPeticionConNamespace = this.cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
    	logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XML de envio al NCD con namespaces"+ Util.prettyPrint(xmlPeticionConNamespace));

    	// 6- Validamos el xml que vamos a enviar a NCD
    	llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");

    	// The caller gets the namespaced, validated message with the NCD header, not the bare
    	// request left in xmlVO.
    	return xmlPeticionConNamespace;
    }

    /**
     * Cambia el namespace del XML de respuesta del PDS al del API
     * @throws APIException 
     */
    @Override
    public Object postProcessXml(Object xml) throws APIException {
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.postProcessXml().");

        // The cast assumes the caller passes the decrypted response as a String. This is the
        // reverse of the API-to-PDS switch done in preProcessXml.
        String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String) xml);
    	logger.debug("GestorAnularDispensacionPapelNo_eReceita.postProcessXml() :XML de envio al AGF con el namespace modificado: " + Util.prettyPrint(xmlNamespaceModificado));
        
        return xmlNamespaceModificado;
    }
    
    @Override
    public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException{
    	logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo()");
    	// Counts send attempts to the NCD. It is reset again before the loop, so only the loop
    	// uses it.
    	int reintentos = 0;
		String xmlRecibido = "";
		String xmlRespuesta = (String)xmlDescifrado;

		logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() :llamada a validar");
		logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() xml de entrada: "+ xmlRespuesta);

		/* 2.- validamos xml respuesta */
		llamaValidator(xmlRespuesta, "validacion.interno.api");

		/* 3 - Comprobamos si se ha anulado correctamente */
		String pathToRoot = UtilXML.getRootElementName(xmlRespuesta);
        // The response code is looked up under whatever root element the PDS response has, so the
        // path works whichever name that root carries.
        String path = pathToRoot + "/RespuestaOperacion/CodigoRespuesta";
        String codRespuesta = UtilXML.recuperaDatoXPath(xmlRespuesta, path);
    	logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() CodigoRespuesta en el XML del PDS = " + codRespuesta);

		// Only the configured OK code triggers the NCD confirmation. Any other code skips the
		// whole block, and the response is returned untouched.
		if(codRespuesta.equals(Conf.getProperty("PDS.OKCODE"))){
    		logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() Se ha anulado la dispensacion en el PDS. Se va a proceder a realizar el proceso de confirmacion al NCD. \n\n");

    		// The confirmation is built once, outside the loop, so every retry resends the same
    		// message.
    		String confirmacionNCD = createXMLConfirmacionNCD((String) xmlDescifrado);
    		logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() Mensaje XML de confirmacion = " + Util.prettyPrint(confirmacionNCD));

    		int maxReintentos = 0;
    		reintentos = 0;
    		byte[] bytesxmlRecibido = null;
    		String codigo = "";
    		String descrip = null;
    		do{
    			logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() Envio de confirmacion al NCD. Reintento número " + (reintentos));

    			try {
    				// The retry limit is read inside the try on every pass. The loop runs while
    				// reintentos <= maxReintentos, so a value of 2 gives attempts 0, 1 and 2,
    				// which is three sends. If this read throws an APIException on the first pass,
    				// maxReintentos stays 0 and the loop stops after that single attempt.
    				maxReintentos = Integer.parseInt(Conf.getProperty("api.confirmacion.reintentos", true));
    				// The request is encoded and the reply decoded with the platform default
    				// charset. A failed send arrives as an APIException, which the catch below
    				// records.
    				bytesxmlRecibido = new SenderNoSergas().send(confirmacionNCD.getBytes(), false);
    				xmlRecibido = new String(bytesxmlRecibido);

    				//no se chequea el resultado, si falla salta una excepcion. No nos vale saltar otra.
    				/* 4 - Se comprueba si ha habido incidencias en la anulacion */
    				logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() :xmlRecibido:\n"+ Util.prettyPrint(xmlRecibido));

    				// NumeroHoja is optional in the NCD reply. The sheet number is reported only
    				// when the element is found and non-empty.
    				String nroHoja = UtilXML.recuperaDatoXPath(xmlRecibido, "//NumeroHoja", false);

    				/** Si no se lanza excepcion salimos del bucle porque el XML de vuelta es correcto */
    				if (nroHoja!=null && !nroHoja.equals("")){
    					numHojaDisp("El número de hoja asociado es el: " + nroHoja);
    				}

    				// On success the method returns the decrypted PDS response, not the NCD reply.
    				return (String)xmlDescifrado;

    			} catch (APIException apie) {
    				String msg = "GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() Se ha producido un error en la comunicacion con el NCD " + apie.getCodigo() + " " + apie.getDescripcion();
    				logger.error(msg);
    				// Only the last failure's code and description are kept. They appear in the
    				// message thrown if rewriting the response also fails.
    				codigo = apie.getCodigo();
    				descrip = apie.getDescripcion();
    			}
    			reintentos ++;
    		}while (reintentos <= maxReintentos);

    		// Here every attempt has failed while the PDS cancellation has already been made. The
    		// PDS response is rewritten with the error code so the AGF is not given a plain OK.
    		String xmlModificado = null;
    		try{
    			xmlModificado = modificaXMLErrorConfirmacion((String)xmlDescifrado, "9990402", "API");
    		} catch (Exception e) {
    			String msg = "Se ha producido un error al intentar modificar el XML de respuesta del PDS. La anulación se ha realizado correctamente en el PDS. xml  pero no se ha podido actualizar en el NCD codigo error: " + codigo + "\n descripcion: " + descrip;
    			logger.warn(msg + "\n Error: " + Util.stack2string(e) + " \n " +Util.prettyPrint((String) xmlDescifrado));
    			// If the rewrite itself fails, the method throws instead of returning, and the
    			// message includes the last NCD error code and description.
    			throw new APIException("9990402", msg, "API");
    		}

    		return xmlModificado;
    	}else{
    		return xmlDescifrado;
    	}
    }

    /**
     * Builds the NCD confirmation by string concatenation. CodDispensacion comes from the PDS
     * response's Confirmacion element, and the reason fields come from the saved AGF request, so
     * it needs both xmlOriginal and the response passed in.
     */
    public String createXMLConfirmacionNCD(String xmlRespuestaPDS) throws APIException{
    	logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLConfirmacionNCD()");

    	String xml = "";
    	try {
    		//Se guarda el pathToRoot de los ficheros XML
    		String pathToRootElementPeticionAGF = UtilXML.getRootElementName(this.xmlOriginal);
    		String pathToRootElementRespuestaPDS = UtilXML.getRootElementName(xmlRespuestaPDS);

    		xml = "<?xml version=\"1.0\"?>";
    		xml += "<tns:AnulacionDispensacionNCD " +
    				"xmlns:tns=\"http://NCD/eReceita/request/NCD_AnulacionDispensacion/v1_2\" " +
    				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    				"xsi:schemaLocation=\"NCD_AnulacionDispensacion_1.2.xsd\"> ";
    		// The idTransaccion here is the one calculated at the start of preProcessXml.
    		xml += "<infopeticion>" +
    				"    <idTransaccion>"+ this.infoPeticionVO.getIdTransaccion() + "</idTransaccion>";

    		//Datos del AGF
    		xml += "   <datosAGF>"+
    				"       <nombre>"+ this.infoPeticionVO.getNombreAGF() + "</nombre>"+
    				"       <version>" + this.infoPeticionVO.getVersionAGF() + "</version>"+
    				"       <esquemaAGF>"+
    				"        <nombre>" + this.infoPeticionVO.getEsquemaAGF() + "</nombre>";
    		//Si no está presente la version del esquema del AGF no se enviará esta etiqueta
    		if (this.infoPeticionVO.getVersionEsquemaAGF() != null){
    			xml +=  "        <version>" + this.infoPeticionVO.getVersionEsquemaAGF() + "</version>";
    		}
    		xml += 	"      </esquemaAGF>"+
    				"   </datosAGF>";
    		
    		// versionAPI is read from infoPeticionVO, which this class does not set.
    		xml += "   <versionAPI>" + this.infoPeticionVO.getVersionAPI() + "</versionAPI> "+
    				"</infopeticion>";

    		// pathToRootElementRespuestaPDS and pathToRootElementPeticionAGF are different roots.
    		// Each element is read from the document it names, not from a single source.
    		xml += UtilXML.construyeElemento("CodDispensacion", xmlRespuestaPDS, pathToRootElementRespuestaPDS + "/Confirmacion", true);
    		xml += UtilXML.construyeElemento("DescripcionMotivo", xmlOriginal, pathToRootElementPeticionAGF + "/Motivo", true);
    		xml += UtilXML.construyeElemento("TipoMotivoAnulacion", xmlOriginal, pathToRootElementPeticionAGF + "/TipoMotivoAnulacion", false);   
			xml += UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", xmlOriginal, pathToRootElementPeticionAGF + "/DescripcionTipoMotivoAnulacion", false);
			
    		// The cancelling pharmacist is the current farmaceutico, not the dispensing pharmacist
    		// named in the request.
    		xml += "<FarmaceuticoAnulador>" + this.farmaceutico.getNumeroColegiado() +
    				"</FarmaceuticoAnulador>"+

    				"</tns:AnulacionDispensacionNCD>";

    	} catch (APIException e) {
    		// Any APIException from the XPath helpers is re-coded on the same exception object
    		// before it is rethrown.
    		e.setCodigo("9990113", "API");
    		throw e;
    	}
    	logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLConfirmacionNCD() XML CONFIRMACION AL NCD = "+ Util.prettyPrint(xml));

    	return xml;
    }
    
    /**
     * Builds the document the pharmacist signs. It copies the dispensation data from the request
     * and adds the cancellation date, the cancelling pharmacist and the pharmacy. The elements are
     * appended in a fixed order, so changing that order changes the bytes that get signed.
     */
    public String createXMLInterno() throws APIException {
    	logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLInterno()");

    	String pathToRootElement = null;
        String xml = "";

        try {
        	// Obtenemos el nombre del elemento raiz del XML para usarlo en el Xpaths
        	pathToRootElement = UtilXML.getRootElementName(this.xmlOriginal);

        	logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLInterno() Inicia construccion del xml interno");
        	xml = "<?xml version=\"1.0\"?><tns:DocFirmaAnularDispensacionPapelNoEreceita xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaAnularDispensacionPapelNoEreceita_3.0.xsd\">";
        	
	        xml += UtilXML.construyeElemento("TipoDocumentoPaciente", this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento", true);
	        xml += UtilXML.construyeElemento("IdentificacionPaciente", this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento", true);

	        // The request's CodigoDispensacion is emitted under the name IdDispensacion, the same
	        // mapping createXMLPeticion uses.
	        xml += UtilXML.construyeElemento("IdDispensacion", this.xmlOriginal, pathToRootElement + "/CodigoDispensacion", true);
	        xml += UtilXML.construyeElemento("FechaDispensacion", this.xmlOriginal, pathToRootElement + "/FechaDispensacion", true);

	        xml += "<FarmaceuticoDispensador>";
	            xml += UtilXML.construyeElemento("NumeroColegiado", this.xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/NumeroColegiado", true);
	            xml += UtilXML.construyeElemento("NombreFarmaceutico", this.xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/NombreFarmaceutico", true);
	            xml += UtilXML.construyeElemento("Apellidos", this.xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/Apellidos", true);
	        xml += "</FarmaceuticoDispensador>";

            xml += UtilXML.construyeElemento("CodigoFarmaciaDispensadora", this.xmlOriginal, pathToRootElement + "/CodigoFarmaciaDispensadora", true);
       
            xml += UtilXML.construyeElemento("TipoReceta", this.xmlOriginal, pathToRootElement + "/TipoReceta", true);

            xml += "<ExpedicionReceta>";
	            // The children of the request's DatosExpedicion are regrouped under an
	            // ExpedicionReceta wrapper.
	            xml += UtilXML.construyeElemento("Es_eReceita", this.xmlOriginal, pathToRootElement + "/DatosExpedicion/Es_eReceita", true);
	            xml += UtilXML.construyeElemento("EsImpresa", this.xmlOriginal, pathToRootElement + "/DatosExpedicion/EsImpresa", true);
            xml += "</ExpedicionReceta>";
			
            xml += UtilXML.construyeElemento("CodigoNacionalProductoDispensado", this.xmlOriginal, pathToRootElement + "/CodigoNacionalProductoDispensado", true);
            xml += UtilXML.construyeElemento("DescripcionProductoDispensado", this.xmlOriginal, pathToRootElement + "/DescripcionProductoDispensado", true);
            xml += UtilXML.construyeElemento("NumeroEnvasesDispensados", this.xmlOriginal, pathToRootElement + "/NumeroEnvasesDispensados", true);
            xml += UtilXML.construyeElemento("PVPReal", this.xmlOriginal, pathToRootElement + "/PVPReal", true);
            xml += UtilXML.construyeElemento("PVPAportacionPaciente", this.xmlOriginal, pathToRootElement + "/PVPAportacionPaciente", true);

			// This is the same fechaAnulacion string that createXMLPeticion writes into the
			// request.
			xml += "<FechaAnulacion>" + fechaAnulacion + "</FechaAnulacion>";

			// In this document Motivo holds the request's Motivo value, the same one the PDS
			// request takes from /Motivo.
			xml += UtilXML.construyeElemento("Motivo", this.xmlOriginal, pathToRootElement + "/Motivo", true);

			xml += "<CodigoFarmaceuticoAnulador>" + this.farmaceutico.getNumeroColegiado() + "</CodigoFarmaceuticoAnulador>";
			// The cancelling pharmacy is the provincial code of this equipment, the same code used
			// for the transaction id.
			xml += "<CodigoFarmaciaAnuladora>" + Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoFarmaciaAnuladora>";
			
	        xml += "<TipoAportacion>";
            	// TipoReceta appears twice in this document. The top-level one comes from
            	// /TipoReceta and this nested one from /TipoAportacion/TipoReceta.
            	xml += UtilXML.construyeElemento("TipoReceta", this.xmlOriginal, pathToRootElement + "/TipoAportacion/TipoReceta", true);
				xml += UtilXML.construyeElemento("AportacionTotalReceta", this.xmlOriginal, pathToRootElement + "/TipoAportacion/AportacionTotalReceta", true);
	        xml += "</TipoAportacion>";
	           	        
	        xml += UtilXML.construyeElemento("TipoMotivoAnulacion", this.xmlOriginal, pathToRootElement + "/TipoMotivoAnulacion", false);   
			xml += UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", this.xmlOriginal, pathToRootElement + "/DescripcionTipoMotivoAnulacion", false);
	            
            xml += "</tns:DocFirmaAnularDispensacionPapelNoEreceita>";

        }
        catch(APIException e) {
        	// This is the same error code that createXMLPeticion uses, so the code alone does not
        	// say which builder failed.
        	e.setCodigo("9990111", "API");
        	throw e;
        }

        return xml;
    }

    // xmlInterno va firmado y transformado a Base64
    public String createXMLPeticion(String xmlInterno) throws APIException {
    	logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLPeticion()");
        String xml = "";

        // pre, canonizo y la convierto a UTF16
        byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
        try {
        	// The signed bytes are Base64-encoded here and embedded as text in DocumentoFirmado
        	// below. A signing failure raised above this try keeps its own code.
        	String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));

            String pathToRootElement = UtilXML.getRootElementName(this.xmlOriginal);

    		xml = "<?xml version=\"1.0\"?><tipoPeticionAnularDispensacionPapelNo_eReceita xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionAnularDispensacionPapelNo_eReceita_2.0.xsd\">";            

            // abro cabecera
            xml += "<Cabecera><Software>";
            	// The software data is read again from the request's Cabecera path for the request
            	// header, separately from the //Software lookup in preProcessXml.
            	xml += UtilXML.construyeElemento("FabricanteProducto", this.xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto", true);
            	xml += UtilXML.construyeElemento("Version", this.xmlOriginal, pathToRootElement + "/Cabecera/Software/Version", true);
            xml += "</Software>";
            xml += "</Cabecera>";           

            // This is the same date that was placed in the signed internal document.
            xml += " <FechaAnulacion>" + this.fechaAnulacion + "</FechaAnulacion>";
                       
            //Obtencion de la fuente de datos del paciente
            String tipoFuenteDatos = getTipoFuenteDatos2(this.xmlOriginal);
            xml += "<IdentificacionPaciente>";
            	xml += UtilXML.construyeElemento("TipoDocumento",this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento", true);
	        	xml += UtilXML.construyeElemento("Documento",this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento", true);
    			// FuenteDatos is not copied from any path. It comes from getTipoFuenteDatos2 and
    			// is placed between Documento and the optional name elements.
    			xml =  xml + "<FuenteDatos>" + tipoFuenteDatos + "</FuenteDatos>";
    			xml += UtilXML.construyeElemento("Nombre",this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Nombre", false);
    			xml += UtilXML.construyeElemento("Apellido1",this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Apellido1", false);
    			xml += UtilXML.construyeElemento("Apellido2",this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Apellido2", false);
            xml += "</IdentificacionPaciente>";
            
            xml += UtilXML.construyeElemento("IdDispensacion", this.xmlOriginal, pathToRootElement + "/CodigoDispensacion", true);


    		xml += UtilXML.construyeElemento("Motivo", this.xmlOriginal, pathToRootElement + "/Motivo", true);

            // The signed internal document travels as Base64 text, so the request carries the
            // exact bytes that were signed.
            xml += "<FirmaAnulacion><DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado> </FirmaAnulacion>";
            xml += UtilXML.construyeElemento("TipoMotivoAnulacion", this.xmlOriginal, pathToRootElement + "/TipoMotivoAnulacion", false);   
			xml += UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", this.xmlOriginal, pathToRootElement + "/DescripcionTipoMotivoAnulacion", false);

            xml += "</tipoPeticionAnularDispensacionPapelNo_eReceita>";

        }
        catch(APIException e) {
        	// Lookup failures while building the request are re-coded with the same code as
        	// createXMLInterno.
        	e.setCodigo("9990111", "API");
        	throw e;
        }

        return xml;
    }

    /**
     * Indica el elemento root y el schemaLocation que tendra el XML de error
     * @return xml de respuesta de error
     */
    @Override
    public String getXMLError(APIException e) {
        // Error responses get this operation's response root element, namespace and schema file,
        // so the AGF receives errors in the same response type as a normal reply.
        return e.getXmlError("tipoRespuestaAnularDispensacionPapelNo_eReceita",
            "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnularDispensacionPapelNo_eReceita/v2_0",
            getSchemaLocationDeRespuesta("RespuestaAnularDispensacionPapelNo_eReceita_2.0.xsd"));
    }

    /**
     * Getter del nombre
     * @return String con el nombre
     */
    @Override
    public String getName() {
        // The literal is the class name, and renaming the class leaves it unchanged.
        return "GestorAnularDispensacionPapelNo_eReceita";
    }
}
