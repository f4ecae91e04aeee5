/*
 * Handles the consultaPrescripcionesActivasCompleta request at XSD version 1.2. The constructor
 * fixes the operation and versions. setXmlVO logs the incoming request, stores it and calls
 * esLecturaBanda. Errors are reported against the 1.2 response schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaPrescripcionesActivasCompleta extends GestorSinFirmaFarmaceutico {
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		// xmlVO is dereferenced for logging before it is stored, so a null request throws
		// NullPointerException before any state changes.
		logger.debug(" GestorConsultaPrescripcionesActivasCompleta Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		esLecturaBanda();
	}

	public GestorConsultaPrescripcionesActivasCompleta() {
		// Set at construction rather than in preProcessXml, so these values are in place before
		// the first call.
		operation = "consultaPrescripcionesActivasCompleta";
		FichXsdVersion = "1.2";
		versionNCD = "2";
	}
	
	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaPrescripcionesActivasCompleta", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaPrescripcionesActivas/v1_2",
				getSchemaLocationDeRespuesta("RespuestaConsultaPrescripcionesActivas_1.2.xsd"));
	}


	@Override
	public String getName() {
		return "GestorConsultaPrescripcionesActivasCompleta";
	}

}
