/*
 * Adapts the inherited pharmacist request handling to the consultaMedicamentosDispensablesSNS
 * operation by setting its operation name, its error response format and its reported name.
 */
package es.seltedor.cofag.api.gestores.farmacia.sns;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.farmacia.GestorSinFirmaFarmaceutico;

public class GestorConsultaMedicamentosDispensablesSNS1_0 extends  GestorSinFirmaFarmaceutico {


    @Override
    public Object preProcessXml() throws APIException {
        // The assignment must come before the super call so that the inherited preprocessing runs
        // with this operation name already set.
        this.operation = "consultaMedicamentosDispensablesSNS";
        return super.preProcessXml();
    }

    @Override
    public String getXMLError(APIException e) {
        // The error XML is tagged with this operation's response type and v1_0 namespace, and its
        // schema location is resolved from the 1.0 response XSD file name.
        return e.getXmlError("tipoRespuestaConsultaMedicamentosDispensablesSNS", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaMedicamentosDispensablesSNS/v1_0",
                getSchemaLocationDeRespuesta("RespuestaConsultaMedicamentosDispensablesSNS_1.0.xsd"));
    }

    @Override
    public String getName() {
        return"GestorConsultaMedicamentosDispensablesSNS";
    }
}
