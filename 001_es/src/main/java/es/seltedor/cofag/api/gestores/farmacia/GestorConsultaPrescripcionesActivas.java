/*
 * Answers the pending prescription query consultaPrescripcionesActivas for a pharmacy with no
 * signing step. It names the operation just before the inherited request processing runs, and it
 * reports failures against the 1.0 response schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

public class GestorConsultaPrescripcionesActivas extends GestorSinFirmaFarmaceutico {

	@Override
	public Object preProcessXml() throws APIException {
		operation = "consultaPrescripcionesActivas";
		return super.preProcessXml();
	}

	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaPrescripcionesActivas", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaPrescripcionesActivas/v1_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaPrescripcionesActivas_1.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaPrescripcionesActivas";
	}

}
