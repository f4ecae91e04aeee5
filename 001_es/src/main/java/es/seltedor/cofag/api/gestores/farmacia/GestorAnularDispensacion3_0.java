/*
 * Builds the version 3.0 documents for cancelling a dispensation, plus a confirmation document for
 * NCD. The internal document and the request both read xmlOriginal, and the request embeds a
 * Base64 signature over the canonical UTF-16 form of the internal XML it receives. Compared with
 * 2.0, the patient block carries Documento and TipoDocumento instead of CIP and LecturaBanda, and
 * TipoMotivoAnulacion and DescripcionTipoMotivoAnulacion are added to the request and the signed
 * document. createXMLConfirmacionNCD combines xmlOriginal, a PDS response string and the inherited
 * infoPeticionVO. The signing builders relabel APIException with 9990111 and the confirmation
 * builder with 9990113.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import org.bouncycastle.util.encoders.Base64;

public class GestorAnularDispensacion3_0 extends GestorAnularDispensacion {	
       
	
	/**
	 * The document is stored before identificacionFuenteDatosQ4 runs, and the debug output is
	 * taken after that call, so the log shows the XML as that step left it.
	 */
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException{
		this.xmlVO = xmlVO;
		
		identificacionFuenteDatosQ4();
		logger.debug("GestorAnularDispensacion3_0.setXmlVO. XML identificacionFuenteDatosQ4: " + Util.prettyPrint(this.xmlVO.getXml()));
	}


	/**
	 * The parent constructor runs first, then the schema version is set to 3.0. versionNCD stays
	 * 2, the same value the 2.0 class sets.
	 */
	public GestorAnularDispensacion3_0() {
		super();
		this.FichXsdVersion = "3.0";      
		this.versionNCD = "2";
	}

	@Override
	public String createXMLPeticion(String xmlInterno) throws APIException {
		logger.debug("GestorAnularDispensacion3_0.createXMLPeticion()");
		String xml="";
		try{
			// The caller's XML is canonicalized to UTF-16 before firmaFarmaceutico signs it. The
			// Base64 text is ASCII, so the default-charset String conversion leaves it unchanged.
			byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
			String xmlInternoBase64 =  new String(Base64.encode(xmlInternoFirmado)); 

	 		String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
			
			xml = xml + "<?xml version=\"1.0\"?>" +
				"<tns:tipoPeticionAnularDispensacion " +
					"xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"PeticionAnularDispensacion_3.0.xsd\">" +
					"<Cabecera>" +
						"<Software>" + 
							UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement+"/Cabecera/Software/FabricanteProducto", true) +	  
							UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement+"/Cabecera/Software/Version", true) + 
						"</Software>" +
					"</Cabecera> " + 
					"<FechaAnulacion>" + this.fechaAnulacion + "</FechaAnulacion>";
					
			// The patient block is written only when the original has IdentificacionPaciente.
			// Inside it, PIN and FuenteDatos are built with the flag false and Documento and
			// TipoDocumento with true.
			if (UtilXML.existeElemento(xmlOriginal, pathToRootElement + "/IdentificacionPaciente")){
		 		xml = xml +"<IdentificacionPaciente>" + 
							UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/PIN", false) + 
							UtilXML.construyeElemento("FuenteDatos", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/FuenteDatos", false) + 
							UtilXML.construyeElemento("Documento", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/Documento", true) + 
							UtilXML.construyeElemento("TipoDocumento", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/TipoDocumento", true) +		
						"</IdentificacionPaciente>";
			}
			
			// IdDispensacion is read from the original's CodigoDispensacion. The two motive-type
			// elements are built with the flag false and come after FirmaAnulacion.
			xml = xml +	UtilXML.construyeElemento("IdDispensacion", xmlOriginal, pathToRootElement+"/CodigoDispensacion", true) +	 	
					UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement+"/Motivo", true) +
					"<FirmaAnulacion>" +
						"<DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado> " +
					"</FirmaAnulacion>" +
					UtilXML.construyeElemento("TipoMotivoAnulacion", xmlOriginal, pathToRootElement+"/TipoMotivoAnulacion", false) +	 	
					UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", xmlOriginal, pathToRootElement+"/DescripcionTipoMotivoAnulacion", false) +
				"</tns:tipoPeticionAnularDispensacion>";	
		}catch (APIException e) {
			// Only APIException is caught; its code is overwritten with 9990111 under API and the
			// same object is rethrown.
			e.setCodigo("9990111", "API");
			throw e;
		}

		return xml;
	}

	@Override
	public String createXMLConfirmacionNCD(String xmlRespuestaPDS) throws APIException {
		logger.debug("GestorAnularDispensacion3_0.createXMLConfirmacionNCD()");
		String xml = "";

		try {
			// Two root names are needed because values are read from two documents: the original
			// request for the motive fields and the PDS response for the dispensation code.
			String pathToRootElementPeticionAGF = UtilXML.getRootElementName(xmlOriginal);
			String pathToRootElementRespuestaPDS = UtilXML.getRootElementName(xmlRespuestaPDS);

			// The transaction id and the AGF name, version and schema are copied from
			// infoPeticionVO. The whitespace inside the literals becomes text between elements.
			xml = xml + "<?xml version=\"1.0\"?>" +
					"<tns:AnulacionDispensacionNCD " +
					"xmlns:tns=\"http://NCD/eReceita/request/NCD_AnulacionDispensacion/v1_2\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"NCD_AnulacionDispensacion_1.2.xsd\">" +
					" <infopeticion>" +
					"    <idTransaccion>" + this.infoPeticionVO.getIdTransaccion() + "</idTransaccion>" +
					"   <datosAGF>" +
					"       <nombre>" + this.infoPeticionVO.getNombreAGF() + "</nombre>" +
					"       <version>" + this.infoPeticionVO.getVersionAGF() + "</version>" +
					"       <esquemaAGF>" +
					"        <nombre>" + this.infoPeticionVO.getEsquemaAGF() + "</nombre>";
			// The schema version element is written only when it is non-null, so a null value
			// leaves esquemaAGF holding only its name instead of emitting a literal "null".
			if (this.infoPeticionVO.getVersionEsquemaAGF() != null)
				xml += "        <version>" + this.infoPeticionVO.getVersionEsquemaAGF() + "</version>";

			// CodDispensacion takes its value from the PDS response's Confirmacion element, and
			// the original's Motivo is renamed DescripcionMotivo. FarmaceuticoAnulador comes from
			// farmaceutico, not from either XML.
			xml += "      </esquemaAGF>" +
					"   </datosAGF>" +
					"   <versionAPI>" + this.infoPeticionVO.getVersionAPI() + "</versionAPI>" +
					" </infopeticion>" +
					UtilXML.construyeElemento("CodDispensacion", xmlRespuestaPDS, pathToRootElementRespuestaPDS + "/Confirmacion", true) +
					UtilXML.construyeElemento("DescripcionMotivo", xmlOriginal, pathToRootElementPeticionAGF + "/Motivo", true) +
					UtilXML.construyeElemento("TipoMotivoAnulacion", xmlOriginal, pathToRootElementPeticionAGF + "/TipoMotivoAnulacion", false) +
					UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", xmlOriginal, pathToRootElementPeticionAGF + "/DescripcionTipoMotivoAnulacion", false) +
					"<FarmaceuticoAnulador>" + this.farmaceutico.getNumeroColegiado() + "</FarmaceuticoAnulador>" +
					"</tns:AnulacionDispensacionNCD>";

		} catch (APIException e) {
			// This builder uses its own code, 9990113, so a failed confirmation can be told apart
			// from a failed request or signed document, which use 9990111.
			e.setCodigo("9990113", "API");
			throw e;
		}
		// The log is written only on success; when an exception is thrown it is skipped.
		logger.debug("GestorAnularDispensacion3_0.createXMLConfirmacionNCD() XML CONFIRMACION AL NCD = " + Util.prettyPrint(xml));
		return xml;
	}


	@Override
	public String createXMLInterno() throws APIException {
		logger.debug("GestorAnularDispensacion3_0.createXMLInterno()");		

		String pathToRootElement = null;
		String xml = "";
		try {
			pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
			logger.debug(
					"GestorAnularDispensacion.createXMLInterno() Inicia construccion del xml interno");		
			
		    // This matches the 2.0 signed document except for the 3.0 schema location and the two
		    // trailing motive-type elements. Those elements are therefore part of the signed
		    // content as well as the request. CIP is still read from IdentificacionPaciente/CIP,
		    // even though the 3.0 request no longer copies it.
		    xml = "<?xml version=\"1.0\"?>" +
				"<tns:DocFirmaAnularDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" " +
					"xmlns:tnsa=\"http://disel/esquemas/E_Comun\" " +
		            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		            "xsi:schemaLocation=\"E_DocFirmaAnularDispensacion_3.0.xsd\">" +
					UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/CIP", true) +
					UtilXML.construyeElemento("IdDispensacion", xmlOriginal, pathToRootElement+"/CodigoDispensacion", true) +
					"<FarmaceuticoDispensador>" +
						UtilXML.construyeElemento("NumeroColegiado", xmlOriginal, pathToRootElement+"/FarmaceuticoDispensador/NumeroColegiado", true) + 
						UtilXML.construyeElemento("NombreFarmaceutico", xmlOriginal, pathToRootElement+"/FarmaceuticoDispensador/NombreFarmaceutico", true) + 
						UtilXML.construyeElemento("Apellidos", xmlOriginal, pathToRootElement+"/FarmaceuticoDispensador/Apellidos", true) +
					"</FarmaceuticoDispensador>" +
					UtilXML.construyeElemento("CodigoFarmaciaDispensadora", xmlOriginal, pathToRootElement+"/CodigoFarmaciaDispensadora", true) +
					UtilXML.construyeElemento("FechaDispensacion", xmlOriginal, pathToRootElement+"/FechaDispensacion", true) +
					UtilXML.construyeElemento("TipoReceta", xmlOriginal, pathToRootElement+"/TipoReceta", true) +
					"<ExpedicionReceta>" +
						UtilXML.construyeElemento("Es_eReceita", xmlOriginal, pathToRootElement+"/DatosExpedicion/Es_eReceita", true) +
						UtilXML.construyeElemento("EsImpresa", xmlOriginal, pathToRootElement+"/DatosExpedicion/EsImpresa", true) +
					"</ExpedicionReceta>" +
					UtilXML.construyeElemento("CodigoNacionalProductoDispensado", xmlOriginal, pathToRootElement+"/CodigoNacionalProductoDispensado", true) +
					UtilXML.construyeElemento("DescripcionProductoDispensado", xmlOriginal, pathToRootElement+"/DescripcionProductoDispensado", true) +
					UtilXML.construyeElemento("NumeroEnvasesDispensados", xmlOriginal, pathToRootElement+"/NumeroEnvasesDispensados", true) +
					UtilXML.construyeElemento("PVPReal", xmlOriginal, pathToRootElement+"/PVPReal", true) +
					UtilXML.construyeElemento("PVPAportacionPaciente", xmlOriginal, pathToRootElement+"/PVPAportacionPaciente", true) +
					"<FechaAnulacion>" + this.fechaAnulacion + "</FechaAnulacion>" +
					UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement+"/Motivo", true) +
					"<CodigoFarmaceuticoAnulador>" + this.farmaceutico.getNumeroColegiado() + "</CodigoFarmaceuticoAnulador>" +
					"<CodigoFarmaciaAnuladora>" + Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoFarmaciaAnuladora>" +
					"<TipoAportacion>" +
						UtilXML.construyeElemento("TipoReceta", xmlOriginal, pathToRootElement+"/TipoAportacion/TipoReceta", true) +
						UtilXML.construyeElemento("AportacionTotalReceta", xmlOriginal, pathToRootElement+"/TipoAportacion/AportacionTotalReceta", true) +
				 	"</TipoAportacion>" +
					UtilXML.construyeElemento("TipoMotivoAnulacion", xmlOriginal, pathToRootElement+"/TipoMotivoAnulacion", false) +
					UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", xmlOriginal, pathToRootElement+"/DescripcionTipoMotivoAnulacion", false) +
				"</tns:DocFirmaAnularDispensacion>";	
		}catch (APIException e) {
			// The same relabelling as in createXMLPeticion: the code becomes 9990111 under API
			// before the exception is rethrown.
			e.setCodigo("9990111", "API");
			throw e;
		}	

		return xml;
	}
	
	
	/**
	 * Same as the 2.0 version except for the v3_0 response namespace and the 3.0 schema file
	 * passed to getSchemaLocationDeRespuesta.
	 */
	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaAnulacionDispensacion", 
					"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnulacionDispensacion/v3_0",
					getSchemaLocationDeRespuesta("RespuestaAnularDispensacion_3.0.xsd"));
	}
	
	/**
	 * Returns a fixed literal that matches the class's simple name.
	 */
	@Override
	public String getName() {
		return "GestorAnularDispensacion3_0";
	}

}
