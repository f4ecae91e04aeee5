/*
 * Sends the stored request XML through SenderNoSergas and returns the node's reply as a String,
 * while confirmation passes its input through unchanged and preprocessing yields null.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.transport.SenderNoSergas;

import org.apache.log4j.Logger;

public class GestorPrivadasMuface extends Gestor {
	static Logger logger = Logger.getLogger(GestorPrivadasMuface.class);
	@Override
	public Object confirmacionAlNodo(Object xml) throws APIException {
		return xml;
	}
	@Override
	public Object exec() throws APIException {
		String xml = this.xmlVO.getXml();

		// Encoding and the later decoding both use the platform default charset, so they match
		// only on the same JVM settings.
		byte[] obj = new SenderNoSergas().send(xml.getBytes(), false);

		logger.debug("GestorPrivadasMuface.exec(). Respuesta del nodo = \n "
				+ new String(obj));
		return postProcessXml(obj);
	}

	@Override
	public String getName() {
		return "GestorPrivadasMuface";
	}

	@Override
	public String getXMLError(APIException e) {
		// Errors are wrapped as a RespuestaDispensaciones document in this namespace.
		return e.getXmlError("RespuestaDispensaciones",
				"http://NCD/eReceita/request/peticionesyrespuestas/NCD_RespuestaDispensacionesFarmaciaNodofarma/v1_0",getSchemaLocationDeRespuesta("DispensacionesFarmaciaNodofarma_v1.0.xsd"));
	}

	@Override
	public Object postProcessXml(Object xml) throws APIException {
		// Expects the raw byte[] reply from exec; any other type throws ClassCastException.
		return new String((byte[])xml);
	}

	@Override
	public Object preProcessXml() throws APIException {
		return null;
	}

}
