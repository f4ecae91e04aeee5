/*
 * Handles the pending paper prescription query, with the operation name consultaRecetasPendiente
 * set at each preprocessing call before delegating. Errors are reported with the 1.0 response
 * schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

public class GestorConsultaRecetasPendientes extends GestorSinFirmaFarmaceutico {
	
	@Override
	public Object preProcessXml() throws APIException {
		operation = "consultaRecetasPendiente";
		return super.preProcessXml();
	}
	
	@Override
	public String getXMLError(APIException e) {	
		// The namespace segment v1_0 and the schema file suffix 1.0 must stay in step.
		return e.getXmlError("tipoRespuestaConsultaRecetasPendientes", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaRecetasPendientes/v1_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaRecetasPendientes_1.0.xsd"));
	}


	@Override
	public String getName() {
		return "GestorConsultaRecetasPendientes";
	}

}
