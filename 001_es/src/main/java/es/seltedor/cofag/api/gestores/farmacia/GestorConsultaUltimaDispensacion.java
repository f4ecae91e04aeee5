/*
 * Handles the consultaUltimaDispensacion query, naming the operation at each preprocessing call
 * before delegating. Errors are reported with the 1.0 response schema. The 1.2 and 2.0 handlers
 * extend this class and get the operation name from it.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

public class GestorConsultaUltimaDispensacion extends GestorSinFirmaFarmaceutico {
	
	@Override
	public Object preProcessXml() throws APIException {
		// Subclasses set no operation of their own, so this assignment names the operation for
		// them too.
		operation = "consultaUltimaDispensacion";
		return super.preProcessXml();
	}

	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaUltimaDispensacion", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaUltimaDispensacion/v1_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaUltimaDispensacion_1.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaUltimaDispensacion";
	}

}
