/*
 * Handles the pending prescriptions query at XSD version 2.0 through the same steps as 1.3. The
 * constructor fixes the operation and versions. setXmlVO logs, stores the request and calls
 * esLecturaBanda. Errors use the 2.0 response schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaRecetasPendientes2_0 extends GestorSinFirmaFarmaceutico {

	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		// A null xmlVO fails here, before the field is assigned.
		logger.debug(" GestorConsultaRecetasPendientes2_0 Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		esLecturaBanda();
	}

	public GestorConsultaRecetasPendientes2_0() {
		operation = "consultaRecetasPendiente";
		FichXsdVersion = "2.0";
		// Fixed at construction, so each instance has its versions set before any request is
		// attached.
		versionNCD = "2";
	}

	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaConsultaRecetasPendientes", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaRecetasPendientes/v2_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaRecetasPendientes_2.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaRecetasPendientes2_0";
	}

}
