/*
 * Handles the pending prescriptions query at version 1.2. Both the operation and the XSD version
 * are set inside preProcessXml just before the inherited processing runs. Errors use the 1.2
 * response schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

public class GestorConsultaRecetasPendientes1_2 extends GestorSinFirmaFarmaceutico {
	
	@Override
	public Object preProcessXml() throws APIException {
		// Assigned here rather than in a constructor, so until preProcessXml is first called the
		// field holds whatever the parent gave it.
		FichXsdVersion = "1.2";
		operation = "consultaRecetasPendiente";
		return super.preProcessXml();
	}
	
	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaRecetasPendientes", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaRecetasPendientes/v1_2",
				getSchemaLocationDeRespuesta("RespuestaConsultaRecetasPendientes_1.2.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaRecetasPendientes1_2";
	}

}
