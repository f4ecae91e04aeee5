/*
 * Handles the consultaPrescripcionesActivasCompleta request at XSD version 2.0. The constructor
 * fixes the operation and versions. setXmlVO logs the request, stores it and calls esLecturaBanda.
 * Errors use the 2.0 response schema under the Completa response type.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaPrescripcionesActivasCompleta2_0 extends GestorSinFirmaFarmaceutico {
	
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		// A null xmlVO fails on this log line, before the field or any flag is touched.
		logger.debug(" GestorConsultaPrescripcionesActivasCompleta2_0 Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		// Runs after the assignment, so it works on this request and not on a previous one.
		esLecturaBanda();
	}

	public GestorConsultaPrescripcionesActivasCompleta2_0() {
		operation = "consultaPrescripcionesActivasCompleta";
		FichXsdVersion = "2.0";
		versionNCD = "2";
	}
	
	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaPrescripcionesActivasCompleta", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaPrescripcionesActivas/v2_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaPrescripcionesActivas_2.0.xsd"));
	}


	@Override
	public String getName() {
		// Unlike the 1.2 handler, the returned name carries the version suffix.
		return "GestorConsultaPrescripcionesActivasCompleta2_0";
	}

}
