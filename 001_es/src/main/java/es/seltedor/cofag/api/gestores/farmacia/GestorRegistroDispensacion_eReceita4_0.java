/*
 * Produces the version 4.0 per-record blocks of the dispensation registration request, reusing the
 * request flow inherited from the 3.0 class. For each RegistroDispensacion node,
 * createRegistroDispensacion builds the outgoing block. When signing is on, it first calls
 * createXMLInterno to build a DocFirmaDispensacion document from the same node, signs it with
 * firmaFarmaceutico and embeds it Base64-encoded. Both documents read fechaActual, so the signed
 * date and the registered date are the same value. The constructor's FichXsdVersion and
 * getXMLError switch the request schema and the error response to 4.0.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

public class GestorRegistroDispensacion_eReceita4_0 extends GestorRegistroDispensacion_eReceita3_0 {

	public GestorRegistroDispensacion_eReceita4_0() {
		super();
		// Runs after the 3.0 constructor has set "3.0", so the inherited createXMLPeticion writes
		// PeticionRegistroDispensacion_eReceita_4.0.xsd.
		FichXsdVersion = "4.0";
	}

	/**
	 * Genera el documento interno DocFirmaDispensacion que firma el farmacéutico que dispensa la receta.
	 * 
	 * @param node: one instance of /RegistroDispensacion node
	 * @return el XML interno sin firmar
	 * @throws APIException
	 */
	protected String createXMLInterno(Node node) throws APIException {


			// XPaths are evaluated against node.asXML(), the single record serialized on its own,
			// so they start at /RegistroDispensacion rather than at the request root.
			String pathToRootElement = "/RegistroDispensacion";

			// DocFirmaReceta and FirmaFacultativoEmisor are copied as required and
			// FirmaHomologador as optional. The pharmacist data comes from the farmaceutico field,
			// not from the record, and the date comes from fechaActual.
			String xml  =  "<?xml version=\"1.0\"?>"+
					"<tns:DocFirmaDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacion_4.0.xsd\">"+UtilXML.construyeElemento("DocFirmaReceta", node.asXML(), pathToRootElement+"/DocFirmaReceta", true)+UtilXML.construyeElemento("FirmaFacultativoEmisor", node.asXML(), pathToRootElement+"/FirmaFacultativoEmisor", true)+UtilXML.construyeElemento("FirmaHomologador", node.asXML(), pathToRootElement+"/FirmaHomologador", false)+"<DatosPropiosDispensacion><FechaDispensacion>"+fechaActual+"</FechaDispensacion>"+"<IdentificacionFarmaceuticoDispensador><NumeroColegiado>"+farmaceutico.getNumeroColegiado()+"</NumeroColegiado>"+"<NombreFarmaceutico>"+farmaceutico.getNombreFarmaceutico()+"</NombreFarmaceutico>"+"<Apellidos>"+farmaceutico.getApellidos()+"</Apellidos>"+"</IdentificacionFarmaceuticoDispensador>"+UtilXML.construyeElemento("CampanaSanitaria", node.asXML(), pathToRootElement+"/CampanaSanitaria", true);

			// Only the exact strings "true" or "1" count as set; with EsPsicotropo "0" and
			// EsEstupefaciente "1" the Documento block becomes mandatory.
			String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
			String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);

			// Para psicotropos y estupefacientes el documento es obligatorio
			if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1")) {
				// In the mandatory case both NumDocumento and TipoDocumento are required.
				xml += "<Documento>";

				xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", true);

				xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", true);

				xml += "</Documento>";
			} else {
				// Only a Documento under DatosDispensacion is copied, and both of its children
				// are optional here.
				if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/Documento")) {
					xml += "<Documento>";
					xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", false);
					xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", false);
					xml += "</Documento>";
				}
			}

			// The code written into CodigoNacionalFarmacia is taken from the static
			// Gestor.equipoVO through getCodigoProvincialFarmacia, not from the record.
			xml += "<IdentificacionFarmacia>"+"<CodigoNacionalFarmacia>"+Gestor.equipoVO.getCodigoProvincialFarmacia()+"</CodigoNacionalFarmacia>"+"</IdentificacionFarmacia>"+"<ProductoDispensado>"+UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/CodigoNacional", true);

			// NombreProducto is not copied with construyeElemento; its raw value goes through
			// UtilXML.checkEntity and is wrapped by hand, the same way createRegistroDispensacion
			// handles it.
			String nProd = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/NombreProducto", true);
			xml += "<NombreProducto>"+UtilXML.checkEntity(nProd, true)+"</NombreProducto>"+UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/TipoProducto", true)+UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true)+UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true)+
			UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPNomenclator", true)+UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPReal", true)+UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/AportacionPaciente", true)+
			"</ProductoDispensado>"+UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement+"/DatosDispensacion/NumeroEnvasesDispensados", true)+"<ExpedicionReceta>"+
			UtilXML.construyeElemento("Es_eReceita", node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/Es_eReceita", true)+UtilXML.construyeElemento("EsImpresa", node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/EsImpresa", true)+
			"</ExpedicionReceta>";

			// Diligencia is optional as a whole; when present, TipoDiligencia is required and its
			// four other children are optional.
			if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia"))
				xml += "<Diligencia>"+UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/TipoDiligencia", true)+UtilXML.construyeElemento("MotivoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/MotivoDiligencia", false)+UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Motivo", false)+UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/DetalleMotivo", false)+UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Descripcion", false)+"</Diligencia>";

			xml += UtilXML.construyeElemento("DispensacionForzada", node.asXML(), pathToRootElement+"/DatosDispensacion/DispensacionForzada", true);

			// TipoRecetaDispensada takes the record-level TipoReceta, while the TipoReceta inside
			// TipoAportacionDispensacion below comes from DatosDispensacion/TipoAportacion, a
			// different source path.
			xml += UtilXML.construyeElemento("TipoRecetaDispensada", node.asXML(), pathToRootElement+"/TipoReceta", false);

			xml += "<TipoAportacionDispensacion>";

			xml += UtilXML.construyeElemento("TipoReceta", node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/TipoReceta", true);

			xml += UtilXML.construyeElemento("AportacionTotalReceta", node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true);

			xml += "</TipoAportacionDispensacion>";

			// The IdentificadorUnicoEnvase data under DatosDispensacion is appended by
			// recuperaSubXMLArr as the last part of DatosPropiosDispensacion.
			xml += UtilXML.recuperaSubXMLArr(node.asXML(), pathToRootElement+"/DatosDispensacion", "IdentificadorUnicoEnvase", false);

			xml +=   "</DatosPropiosDispensacion> "+"</tns:DocFirmaDispensacion>";

			// Only the output of Util.removeSensibleData is logged; the returned string is the
			// full document.
			logger.info("GestorRegistroDispensacion_eReceita4_0.createXMLInterno() XML Interno = \n"+Util.removeSensibleData(xml));

			return xml;
	}

	/**
	 * Bloque RegistroDispensacion de una petición para el servicio de Registro de Dispensación
	 * 
	 * @param node: one instance of /peticionRegistroDispensacion_eReceita/RegistroDispensacion node
	 * @return el bloque RegistroDispensacion generado
	 * @throws APIException
	 */
	protected String createRegistroDispensacion(Node node, Boolean firmar)
			throws APIException {

		// These are the same record-relative paths as in createXMLInterno.
		String pathToRootElement = "/RegistroDispensacion";

		// Si hay que firmar, genero el documento interno y lo firmo
		String xmlInterno = null;
		byte[] xmlInternoFirmado = null;
		String xmlInternoBase64 = null;
		// Signing happens outside the try below, so an APIException from createXMLInterno or
		// firmaFarmaceutico keeps its own code and is not reset to 9990100.
		if (firmar) {
			xmlInterno = createXMLInterno(node);
			logger.debug("GestorRegistroDispensacion_eReceita4_0.createRegistroDispensacion(). xml interno generado: \n"+Util.removeSensibleData(xmlInterno));

			// The internal document passes through UtilXML.canonizayConvierteUTF16 before
			// firmaFarmaceutico signs it.
			xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));

			// The signed bytes become Base64 text so they can sit inside DocumentoFirmado. When
			// firmar is false all three values stay null, and xmlInternoBase64 is read only under
			// the same flag.
			xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
		}

		String xml = null;

		try {
			// FechaDispensacion uses the same fechaActual as the internal document, so a signed
			// record's date matches the signed content.
			xml = "<RegistroDispensacion>"+"<FechaDispensacion>"+fechaActual+"</FechaDispensacion>"+UtilXML.construyeElemento("IdPrescripcion", node.asXML() , pathToRootElement+"/IdPrescripcion", true)+UtilXML.construyeElemento("IdReceta", node.asXML(), pathToRootElement+"/IdReceta", true);

			// Prezomenor is required here, and so is DispensableEn below; the signed
			// ProductoDispensado contains neither.
			xml += "<ProductoDispensado>"+UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/CodigoNacional", true)+UtilXML.construyeElemento("Prezomenor", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/Prezomenor", true);

			String nProd = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/NombreProducto", true);
			xml += "<NombreProducto>"+UtilXML.checkEntity(nProd, true)+"</NombreProducto>"+UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/TipoProducto", true)+UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true)+UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true)+UtilXML.construyeElemento("DispensableEn", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/DispensableEn", true)+UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPNomenclator", true)+UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPReal", true)+UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/AportacionPaciente", true)+"</ProductoDispensado>"+UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement+"/DatosDispensacion/NumeroEnvasesDispensados", true);

			if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia"))
				xml += "<Diligencia>"+UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/TipoDiligencia", true)+UtilXML.construyeElemento("MotivoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/MotivoDiligencia", false)+UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Motivo", false)+UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/DetalleMotivo", false)+UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Descripcion", false)+"</Diligencia>";

			// These flags are read here but tested only after DispensacionForzada and
			// LocalizacionCupon, because the output's element order follows the order of the
			// appends.
			String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
			String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);

			xml += UtilXML.construyeElemento("DispensacionForzada", node.asXML(), pathToRootElement+"/DatosDispensacion/DispensacionForzada", true);

			// NumeroPlantilla comes from nroHoja, and both coordinates are always sent as empty
			// elements.
			xml += "<LocalizacionCupon>"+"<NumeroPlantilla>"+nroHoja+"</NumeroPlantilla>"+"<CoordenadaX></CoordenadaX>"+"<CoordenadaY></CoordenadaY>"+"</LocalizacionCupon>";

			// Para psicotropos y estupefacientes el documento es obligatorio
			if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1")) {
				xml += "<Documento>";

				xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", true);

				xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", true);

				xml += "</Documento>";
			} else {
				// This follows the same rule as createXMLInterno: Documento is added only when the
				// record has one, with both children optional.
				if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/Documento")) {
					xml += "<Documento>";
					xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", false);
					xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", false);
					xml += "</Documento>";
				}
			}

			if (firmar) {
				// The signature block sits between Documento and TipoAportacion and appears only
				// when the request's Firmar flag was "true" or "1".
				xml +=  "<FirmaDispensacion>"+"<DocumentoFirmado>"+xmlInternoBase64+"</DocumentoFirmado>"+"</FirmaDispensacion>";
			}

			xml += "<TipoAportacion>";

			xml += UtilXML.construyeElemento("TipoReceta", node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/TipoReceta", true);

			xml += UtilXML.construyeElemento("AportacionTotalReceta", node.asXML(), pathToRootElement+"/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true);

			xml += "</TipoAportacion>";

			xml += UtilXML.recuperaSubXMLArr(node.asXML(), pathToRootElement+"/DatosDispensacion", "IdentificadorUnicoEnvase", false);

			xml += "</RegistroDispensacion>";
	} catch (APIException e) {
		// Any APIException raised while building the block is rethrown with code 9990100.
		e.setCodigo("9990100", "API");
		throw e;
	}
	return xml;
}
	
public String getXMLError(APIException e) {
	// This is the same error response as in 3.0, except for the v4_0 namespace and the 4.0 schema
	// file.
	return e.getXmlError("tipoRespuestaRegistroDispensacion_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacion_eReceita/v4_0", getSchemaLocationDeRespuesta("RespuestaRegistroDispensacion_eReceita_4.0.xsd"));
}

}
