/*
 * Handles the pending paper prescription query at XSD version 2.0. On attach, it logs and stores
 * the request. It asks getTipoFuenteDatos2 for a data source type and sets isLecturaBanda when
 * that type is lectura_TIS. It then writes the type into IdentificacionPaciente/FuenteDatos,
 * creating that element when it is absent. Errors use the 2.0 response schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaRecetasPendientesPapelNo_eReceita2_0 extends GestorSinFirmaFarmaceutico{
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug(" GestorConsultaRecetasPendientesPapelNo_eReceita2_0 Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		// xmlOriginal keeps the unmodified request text, so both the type lookup and the existence
		// test below see the request as received.
		String xmlOriginal = this.xmlVO.getXml() ;
		String tipoFuenteDatos =getTipoFuenteDatos2(xmlOriginal);
		// The comparison ignores case, so a returned "LECTURA_TIS" also sets the flag. Any other
		// value leaves isLecturaBanda as it was and does not reset it. A null type throws
		// NullPointerException here.
		if (tipoFuenteDatos.equalsIgnoreCase("lectura_TIS"))
			isLecturaBanda=true;

		// Se modifica el campo fuente de datos
		if (UtilXML.existeElemento(xmlOriginal, "//IdentificacionPaciente/FuenteDatos")){
			// The node receives the value exactly as getTipoFuenteDatos2 returned it, so a
			// returned "LECTURA_TIS" is written with that case.
			String xsml = UtilXML.modificaNodo("//IdentificacionPaciente/FuenteDatos", this.xmlVO.getXml(), tipoFuenteDatos);
			this.xmlVO.setXml(xsml);
		}else{
			// Si no venia FuenteDatos, se inserta tras el Documento
			this.xmlVO.setXml(UtilXML.insertaNodo("//IdentificacionPaciente/Documento", "<FuenteDatos>"+tipoFuenteDatos+"</FuenteDatos>", this.xmlVO.getXml(), 1));
		}
		// Logs the request after the FuenteDatos change, so the two debug lines show the request
		// before and after.
		logger.debug("XML PAPEL modificado lectura banda : \n"+this.xmlVO.getXml());
	}

	public GestorConsultaRecetasPendientesPapelNo_eReceita2_0() {
		operation = "consultaRecetasPendientesPapelNo_eReceita";
		FichXsdVersion = "2.0";
		versionNCD = "2";
	}
	
	
	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaRecetasPendientesPapelNo_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaRecetasPendientesPapelNo_eReceita/v2_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaRecetasPendientesPapelNo_eReceita_2.0.xsd"));
	}

	@Override
	public String getName() {
		// The name lacks the 2_0 suffix and is the same string the 1.0 handler returns.
		return "GestorConsultaRecetasPendientesPapelNo_eReceita";
	}

}
