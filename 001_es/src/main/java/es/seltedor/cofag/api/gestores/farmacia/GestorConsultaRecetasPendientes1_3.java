/*
 * Handles the pending prescriptions query at XSD version 1.3. The constructor fixes the operation
 * and versions. setXmlVO logs the incoming request, stores it and calls esLecturaBanda. Errors are
 * reported against the 1.3 response schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaRecetasPendientes1_3 extends GestorSinFirmaFarmaceutico {

	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		// The request is read for this log line before it is stored, so a null argument throws
		// here and leaves this.xmlVO unchanged.
		logger.debug(" GestorConsultaRecetasPendientes1_3 Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		// Called after the assignment, so it sees the new request.
		esLecturaBanda();
	}

	public GestorConsultaRecetasPendientes1_3() {
		operation = "consultaRecetasPendiente";
		FichXsdVersion = "1.3";
		versionNCD = "2";
	}

	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaConsultaRecetasPendientes", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaRecetasPendientes/v1_3",
				getSchemaLocationDeRespuesta("RespuestaConsultaRecetasPendientes_1.3.xsd"));
	}


	@Override
	public String getName() {
		return "GestorConsultaRecetasPendientes1_3";
	}

}
