/*
 * Handles the consultaRecetasPendientesPapelNo_eReceita query at XSD version 1.0. The constructor
 * fixes the operation and versions. Attaching a request logs it, stores it and calls
 * esLecturaBanda. Errors are reported under the PapelNo_eReceita 1.0 response type, namespace and
 * schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaRecetasPendientesPapelNo_eReceita extends GestorSinFirmaFarmaceutico {
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		// xmlVO is read for logging before it is stored, so a null argument throws
		// NullPointerException here.
		logger.debug(" GestorConsultaRecetasPendientesPapelNo_eReceita Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		// Called only after the assignment, so it sees this request.
		esLecturaBanda();		
	}
	
	public GestorConsultaRecetasPendientesPapelNo_eReceita() {
		operation = "consultaRecetasPendientesPapelNo_eReceita";
		FichXsdVersion = "1.0";
		versionNCD = "2";
	}
	
	
	@Override
	public String getXMLError(APIException e) {	
		// The response type, namespace and schema file all carry the PapelNo_eReceita name and
		// version 1.0, and they must change together.
		return e.getXmlError("tipoRespuestaConsultaRecetasPendientesPapelNo_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaRecetasPendientesPapelNo_eReceita/v1_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaRecetasPendientesPapelNo_eReceita_1.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaRecetasPendientesPapelNo_eReceita";
	}

}
