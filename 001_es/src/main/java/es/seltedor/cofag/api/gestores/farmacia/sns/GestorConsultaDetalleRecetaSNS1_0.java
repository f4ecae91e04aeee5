/*
 * Adapts the inherited pharmacist request handling to the consultaDetalleRecetaSNS operation by
 * fixing its operation name, its error response format and its reported name.
 */
package es.seltedor.cofag.api.gestores.farmacia.sns;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.farmacia.GestorSinFirmaFarmaceutico;

public class GestorConsultaDetalleRecetaSNS1_0 extends  GestorSinFirmaFarmaceutico {


    @Override
    public Object preProcessXml() throws APIException {
        // The field is assigned before delegating, so the operation name is already set when the
        // inherited preProcessXml runs.
        this.operation = "consultaDetalleRecetaSNS";
        return super.preProcessXml();
    }

    @Override
    public String getXMLError(APIException e) {
        return e.getXmlError("tipoRespuestaConsultaDetalleRecetaSNS", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaDetalleRecetaSNS/v1_0",
                getSchemaLocationDeRespuesta("RespuestaConsultaDetalleRecetaSNS_1.0.xsd"));
    }

    @Override
    public String getName() {
        return"GestorConsultaDetalleRecetaSNS";
    }

}
