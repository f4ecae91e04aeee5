/*
 * Handles the SNS query for dispensations that can still be cancelled: preProcessXml sets the
 * operation name and then hands request processing to the base class, and getXMLError shapes
 * failures as a listing response.
 */
package es.seltedor.cofag.api.gestores.farmacia.sns;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.farmacia.GestorSinFirmaFarmaceutico;

import org.apache.log4j.Logger;

/**
 *
 * Gestor para la version 1.0 del protocolo de NCD de Consulta.
 *
 */
public class GestorConsultaDispensacionesAnulablesSNS1_0 extends
	GestorSinFirmaFarmaceutico {

    static Logger logger = Logger
	    .getLogger(GestorConsultaDispensacionesAnulablesSNS1_0.class);

    public Object preProcessXml() throws APIException {
	// The operation name is set here rather than in a constructor, so it only takes effect once
	// preProcessXml runs.
	this.operation = "consultaDispensacionesAnulablesSNS";
	return super.preProcessXml();
    }

    public String getXMLError(APIException e) {
	// Errors use the listing response's root element, namespace and 1.0 schema location.
	return e
		.getXmlError(
			"tipoRespuestaListadoDispensacionesAnulablesSNS",
			"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaListadoDispensacionesAnulablesSNS/v1_0",
			this
				.getSchemaLocationDeRespuesta("RespuestaListadoDispensacionesAnulablesSNS_1.0.xsd"));
    }

    public String getName() {
	return "GestorConsultaDispensacionesAnulablesSNS1_0";
    }

}
