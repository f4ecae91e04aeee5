/*
 * Sends origin-patient requests against schema version 1.2. The constructor selects XSD "1.2" and
 * NCD version "2". setXmlVO logs the incoming request, stores it and only then calls
 * esLecturaBanda. Error replies use the v1_2 response namespace and schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorEnvioOrigenPaciente1_2 extends GestorEnvioOrigenPaciente {

	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug(" GestorEnvioOrigenPaciente1_2 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		esLecturaBanda();
	}

	public GestorEnvioOrigenPaciente1_2() {
		super();
		FichXsdVersion = "1.2";
		versionNCD = "2";
	}

	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaEnvioOrigenPaciente",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaEnvioOrigenPaciente/v1_2",
				getSchemaLocationDeRespuesta("RespuestaEnvioOrigenPaciente_1.2.xsd"));
	}

	@Override
	public String getName() {
		return "GestorEnvioOrigenPaciente1_2";
	}

}
