/*
 * Builds the XML document to be signed for one dispensation, using version 2.0 of the signature
 * layout. createXMLInterno reads a request node whose data sits under
 * /ListaInfoPeticionFirma/RegistroDispensacion and copies chosen elements out of it with UtilXML.
 * It mixes in the current date and the dispensing pharmacist from inherited fields, and the
 * pharmacy code from the static equipoVO held by Gestor. The returned string keeps its elements in
 * exactly the order of the appends. getXMLError and getName give this handler its error-response
 * format and its name.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;
import org.dom4j.Node;

public class GestorFirmaDispensaciones2_0 extends GestorFirmaDispensaciones {
	
	static Logger logger = Logger.getLogger(GestorFirmaDispensaciones2_0.class);
	
	/**
	 * The constructor sets only FichXsdVersion; "2.0" matches the E_DocFirmaDispensacion_2.0.xsd
	 * schema location written into the document header and the v2_0 namespace used in getXMLError.
	 */
	public GestorFirmaDispensaciones2_0() {
		this.FichXsdVersion = "2.0";
	}


		/**
		 * Each UtilXML call gets a fresh node.asXML() string and an absolute XPath starting at
		 * ListaInfoPeticionFirma. The last argument to construyeElemento is true for most fields.
		 * It is false for FirmaHomologador, for the Documento children of a product that is
		 * neither psychotropic nor narcotic, and for DetalleMotivo and Descripcion of a
		 * Diligencia; how the flag is handled lies in UtilXML.
		 */
		@Override
	protected String createXMLInterno(Node node) throws APIException {
		
		String pathToRootElement = "/ListaInfoPeticionFirma/RegistroDispensacion";
		
		String xml = "<?xml version=\"1.0\"?><tns:DocFirmaDispensacion "+
				"xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" "+
				"xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "+
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
				"xsi:schemaLocation=\"E_DocFirmaDispensacion_2.0.xsd\">";
		// The three signature elements are copied first and sit directly under the root, outside
		// DatosPropiosDispensacion.
		xml += UtilXML.construyeElemento("DocFirmaReceta", node.asXML(), pathToRootElement+"/DocFirmaReceta", true);
		xml += UtilXML.construyeElemento("FirmaFacultativoEmisor", node.asXML(), pathToRootElement+"/FirmaFacultativoEmisor", true);
		xml += UtilXML.construyeElemento("FirmaHomologador", node.asXML(), pathToRootElement+"/FirmaHomologador", false);
		xml += "<DatosPropiosDispensacion>";
		xml += "<FechaDispensacion>";
		// The date and the pharmacist identity below come from inherited fields, not from the
		// request, so fechaActual and farmaceutico must be set before this runs; a null
		// farmaceutico throws NullPointerException at the first getter.
		xml += fechaActual;
		xml += "</FechaDispensacion>";		
		xml += "<IdentificacionFarmaceuticoDispensador>";
		xml += "<NumeroColegiado>";
		xml += farmaceutico.getNumeroColegiado();
		xml += "</NumeroColegiado>";
		xml += "<NombreFarmaceutico>";
		xml += farmaceutico.getNombreFarmaceutico();
		xml += "</NombreFarmaceutico>";
		xml += "<Apellidos>";
		xml += farmaceutico.getApellidos();
		xml += "</Apellidos>";
		xml += "</IdentificacionFarmaceuticoDispensador>";
		// CampanaSanitaria is read at RegistroDispensacion level, not under DatosDispensacion like
		// the fields that follow.
		xml += UtilXML.construyeElemento("CampanaSanitaria", node.asXML(), pathToRootElement+"/CampanaSanitaria", true);
				
		// Psychotropic or narcotic products require the identification document
		String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
		String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);
		// Each flag counts only when its text is exactly "true" or "1". For example, EsPsicotropo
		// "0" with EsEstupefaciente "1" takes this branch and always writes Documento. A value of
		// "TRUE", or "false" for both flags, falls to the else branch.
		if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1"))
		{
			xml += "<Documento>"; 
			xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", true);		
			xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", true);		
			xml += "</Documento>"; 
		}	
		else 
		{
			// Only a Documento under DatosDispensacion is copied.
			if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/Documento")) {
				xml += "<Documento>"; 
				// Unlike the controlled-product branch, both children here are passed false.
				xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", false);
				xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", false);
				xml += "</Documento>"; 
			}
			
		}
		xml += "<IdentificacionFarmacia>";				
		xml += "<CodigoNacionalFarmacia>";				
		// The pharmacy code comes from the static Gestor.equipoVO shared across handlers, not from
		// the request; getCodigoProvincialFarmacia fills the CodigoNacionalFarmacia element.
		xml += Gestor.equipoVO.getCodigoProvincialFarmacia();
		xml += "</CodigoNacionalFarmacia>";				
		xml += "</IdentificacionFarmacia>";				
		// The product block echoes EsPsicotropo and EsEstupefaciente as stored in the request, so
		// the document carries the same flags that chose the Documento branch above.
		xml += "<ProductoDispensado>";				
		xml += UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/CodigoNacional", true);
		xml += UtilXML.construyeElemento("NombreProducto", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/NombreProducto", true);
		xml += UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/TipoProducto", true);
		xml += UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
		xml += UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);
		xml += UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPNomenclator", true);
		xml += UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPReal", true);
		xml += UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/AportacionPaciente", true);
		xml += "</ProductoDispensado>";
		xml += UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement+"/DatosDispensacion/NumeroEnvasesDispensados", true);
		xml += "<ExpedicionReceta>";
		xml += UtilXML.construyeElemento("Es_eReceita", node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/Es_eReceita", true);
		xml += UtilXML.construyeElemento("EsImpresa", node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/EsImpresa", true);
		xml += "</ExpedicionReceta>";
		// IdentificacionFarmaceuticoRemoto, Diligencia, DispensacionCDR and IdentificacionCDR are
		// each written only when present in the request. DispensacionForzada, which sits among
		// them, is passed to construyeElemento every time.
		if (UtilXML.existeElemento(node.asXML(),pathToRootElement+"/DatosDispensacion/IdentificacionFarmaceuticoRemoto"))
		{
		xml += "<IdentificacionFarmaceuticoRemoto>";
		
		xml += UtilXML.construyeElemento("NumeroColegiado", node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NumeroColegiado", true);
		xml += UtilXML.construyeElemento("NombreFarmaceutico", node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NombreFarmaceutico", true);
		xml += UtilXML.construyeElemento("Apellidos", node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionFarmaceuticoRemoto/Apellidos", true);
		
		xml += "</IdentificacionFarmaceuticoRemoto>";
		}
		if (UtilXML.existeElemento(node.asXML(),pathToRootElement+"/DatosDispensacion/Diligencia")) {
		xml += "<Diligencia>";
		xml += UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/TipoDiligencia", true);
		xml += UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Motivo", true);	
		xml += UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/DetalleMotivo", false);	
		xml += UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Descripcion", false);	
		xml += "</Diligencia>";
		}
		xml += UtilXML.construyeElemento("DispensacionForzada", node.asXML(), pathToRootElement+"/DatosDispensacion/DispensacionForzada", true);
		
		if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/DispensacionCDR"))
			xml += UtilXML.construyeElemento("DispensacionCDR", node.asXML(), pathToRootElement+"/DatosDispensacion/DispensacionCDR", true);		
		
		if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionCDR")) {
			xml += "<IdentificacionCDR>";				
			xml += UtilXML.construyeElemento("CodigoNacionalFarmacia", node.asXML(), pathToRootElement+"/DatosDispensacion/IdentificacionCDR/CodigoNacionalFarmacia", true);
			xml += "</IdentificacionCDR>";				
		}
		
		xml += "<TipoAportacionDispensacion>";				
		// The source element is TipoAportacion, but the output wraps its two children in
		// TipoAportacionDispensacion.
		xml += UtilXML.construyeElemento("TipoReceta", node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/TipoReceta", true);
		xml += UtilXML.construyeElemento("AportacionTotalReceta", node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true);
		xml += "</TipoAportacionDispensacion>";
		xml += "</DatosPropiosDispensacion>";
		xml += "</tns:DocFirmaDispensacion>";
		
		// Only the logged copy is pretty-printed; the returned string is the unformatted
		// concatenation.
		logger.debug("GestorFirmaDispensaciones2_0.createXMLInterno() XML Interno = \n"+Util.prettyPrint(xml));
		
		return xml;
	}


	@Override
	public String getXMLError(APIException e) {
		// Error responses use the root tipoRespuestaFirmaDispensaciones in the
		// RespuestaFirmaDispensaciones v2_0 namespace, with a schema location built from the 2.0
		// response XSD.
		return e.getXmlError("tipoRespuestaFirmaDispensaciones", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaFirmaDispensaciones/v2_0", this.getSchemaLocationDeRespuesta("RespuestaFirmaDispensaciones_2.0.xsd"));
	}
	public String getName() {
		return "GestorFirmaDispensaciones2_0";
	}


	

	

}
