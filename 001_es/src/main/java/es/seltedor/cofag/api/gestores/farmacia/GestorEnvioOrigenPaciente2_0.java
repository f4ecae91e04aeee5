/*
 * Sends origin-patient requests against schema version 2.0, with NCD version "2". setXmlVO stores
 * the request without logging it, then calls identificacionFuenteDatosQ4. Error replies use the
 * v2_0 response namespace and schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorEnvioOrigenPaciente2_0 extends GestorEnvioOrigenPaciente {
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		this.xmlVO = xmlVO;
		identificacionFuenteDatosQ4();
	}

	public GestorEnvioOrigenPaciente2_0() {
		super();
		FichXsdVersion = "2.0";
		versionNCD = "2";
	}

	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaEnvioOrigenPaciente",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaEnvioOrigenPaciente/v2_0",
				getSchemaLocationDeRespuesta("RespuestaEnvioOrigenPaciente_2.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorEnvioOrigenPaciente2_0";
	}
}
