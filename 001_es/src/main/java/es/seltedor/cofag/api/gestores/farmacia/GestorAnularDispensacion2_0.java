/*
 * Builds the version 2.0 documents for cancelling a dispensation from the inherited xmlOriginal,
 * adding the inherited fechaAnulacion and farmaceutico and the static Gestor.equipoVO.
 * createXMLInterno builds a DocFirmaAnularDispensacion document. createXMLPeticion canonicalizes
 * whatever internal XML it is given to UTF-16, signs it with firmaFarmaceutico, and embeds the
 * Base64 result in a tipoPeticionAnularDispensacion request next to copied header, patient and
 * motive fields. Both builders relabel any APIException with code 9990111 before rethrowing it.
 * getXMLError wraps failures in a response declared against the v2_0 namespace.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import org.bouncycastle.util.encoders.Base64;

public class GestorAnularDispensacion2_0 extends GestorAnularDispensacion {	
       
	
	/**
	 * The document is stored before esLecturaBanda runs, and the debug output is taken after that
	 * call, so the log shows the XML as that step left it.
	 */
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException{
		this.xmlVO = xmlVO;

		esLecturaBanda();
 		logger.debug("GestorAnularDispensacion2_0.setXmlVO. XML post eslectutabanda: " + Util.prettyPrint(this.xmlVO.getXml()));
	}


	/**
	 * The parent constructor runs first, then the schema version is set to 2.0 and versionNCD to
	 * 2. The schema file names in the builders below are hard-coded separately, so a version
	 * change must update both places.
	 */
	public GestorAnularDispensacion2_0() {
		super();
		this.FichXsdVersion = "2.0";      
		this.versionNCD = "2";
	}

	@Override
	public String createXMLPeticion(String xmlInterno) throws APIException {
		logger.debug("GestorAnularDispensacion2_0.createXMLPeticion()");
		String xml="";
		try{
			// The caller's XML is canonicalized and converted to UTF-16 before signing, so the
			// signed bytes are those of the canonical form and not of the string as passed in.
			byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
			// Base64 output is pure ASCII, so building the String with the platform charset leaves
			// it unchanged.
			String xmlInternoBase64 =  new String(Base64.encode(xmlInternoFirmado)); 

	 		// Every path below starts with the original document's root element name; for a root
	 		// named R, the software version is read from R/Cabecera/Software/Version.
	 		String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
			
			xml = xml + "<?xml version=\"1.0\"?>" +
				"<tns:tipoPeticionAnularDispensacion " +
					"xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"PeticionAnularDispensacion_2.0.xsd\">" +
					"<Cabecera>" +
						"<Software>" + 
							UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement+"/Cabecera/Software/FabricanteProducto", true) +	  
							UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement+"/Cabecera/Software/Version", true) + 
						"</Software>" +
					"</Cabecera> " + 
					"<FechaAnulacion>" + this.fechaAnulacion + "</FechaAnulacion>";
					
			// The patient block is written only when the original has an IdentificacionPaciente
			// element; otherwise FechaAnulacion is followed directly by IdDispensacion. Inside the
			// block, CIP is built with the flag true and the other three children with false.
			if (UtilXML.existeElemento(xmlOriginal, pathToRootElement + "/IdentificacionPaciente")){
		 		xml = xml +"<IdentificacionPaciente>" + 
							UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/CIP", true) + 
							UtilXML.construyeElemento("LecturaBanda", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/LecturaBanda", false) + 
							UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/PIN", false) + 
							UtilXML.construyeElemento("FuenteDatos", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/FuenteDatos", false) + 							
						"</IdentificacionPaciente>";
			}
			
			// The request's IdDispensacion takes its value from the original's CodigoDispensacion
			// element, and the signature is placed after Motivo.
			xml = xml +	UtilXML.construyeElemento("IdDispensacion", xmlOriginal, pathToRootElement+"/CodigoDispensacion", true) +	 	
					UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement+"/Motivo", true) +
					"<FirmaAnulacion>" +
						"<DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado> " +
					"</FirmaAnulacion>" +
				"</tns:tipoPeticionAnularDispensacion>";	
		}catch (APIException e) {
			// Only APIException is caught here. Its code is overwritten with 9990111 under API and
			// the same object is rethrown, so any code it already carried is lost; other exception
			// types pass through unchanged.
			e.setCodigo("9990111", "API");
			throw e;
		}

		return xml;
	}


	@Override
	public String createXMLInterno() throws APIException {
		logger.debug("GestorAnularDispensacion2_0.createXMLInterno()");		

		String pathToRootElement = null;
		String xml = "";
		try {
			pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
			logger.debug(
					"GestorAnularDispensacion.createXMLInterno() Inicia construccion del xml interno");		
			
		    // CIP is read from IdentificacionPaciente without checking that the element exists,
		    // unlike in the request builder. ExpedicionReceta is filled from the source's
		    // DatosExpedicion, and TipoReceta is read twice, once from the root and once from
		    // inside TipoAportacion. The annulling pharmacist and pharmacy codes come from
		    // farmaceutico and the static Gestor.equipoVO, not from the source XML.
		    xml = "<?xml version=\"1.0\"?>" +
				"<tns:DocFirmaAnularDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" " +
					"xmlns:tnsa=\"http://disel/esquemas/E_Comun\" " +
		            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		            "xsi:schemaLocation=\"E_DocFirmaAnularDispensacion_2.0.xsd\">" +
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
				"</tns:DocFirmaAnularDispensacion>";	
		}catch (APIException e) {
			e.setCodigo("9990111", "API");
			throw e;
		}	

		return xml;
	}
	
	
	/**
	 * Uses root tipoRespuestaAnulacionDispensacion, the v2_0 response namespace, and a schema
	 * location that the inherited getSchemaLocationDeRespuesta resolves for the 2.0 file.
	 */
	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaAnulacionDispensacion", 
					"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnulacionDispensacion/v2_0",
					getSchemaLocationDeRespuesta("RespuestaAnularDispensacion_2.0.xsd"));
	}
	
	/**
	 * Returns a fixed literal that matches the class's simple name.
	 */
	@Override
	public String getName() {
		return "GestorAnularDispensacion2_0";
	}

}
