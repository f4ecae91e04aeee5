/*
 * Adapts the inherited pharmacist request handling to the identificacionAutorizacionPacienteSNS
 * operation by setting its operation name, its error response format and its reported name.
 */
package es.seltedor.cofag.api.gestores.farmacia.sns;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.farmacia.GestorSinFirmaFarmaceutico;

public class GestorIdentificacionAutorizacionPacienteSNS1_0 extends  GestorSinFirmaFarmaceutico {


    @Override
    public Object preProcessXml() throws APIException {
        // The operation name is set first, so it is already in place when the inherited
        // preProcessXml runs.
        this.operation = "identificacionAutorizacionPacienteSNS";
        return super.preProcessXml();
    }

    @Override
    public String getXMLError(APIException e) {
        // The error response is built by the exception using this operation's response type,
        // namespace and schema location, so its format matches this operation's response.
        return e.getXmlError("tipoRespuestaIdentificacionAutorizacionPacienteSNS", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaIdentificacionAutorizacionPacienteSNS/v1_0",
                getSchemaLocationDeRespuesta("RespuestaIdentificacionAutorizacionPacienteSNS_1.0.xsd"));
    }

    @Override
    public String getName() {
        // The reported name leaves out the 1_0 version suffix that the class name carries.
        return"GestorIdentificacionAutorizacionPacienteSNS";
    }

}
