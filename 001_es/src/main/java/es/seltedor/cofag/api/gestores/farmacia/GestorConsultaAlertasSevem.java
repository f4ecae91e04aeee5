/*
 * Sends an XML request for SEVEM alert consultation to a node and returns the node's reply as
 * text. exec takes the XML from the inherited xmlVO, logs it after Util.removeSensibleData, sends
 * its bytes through SenderNoSergas, logs the reply and turns it into a String with postProcessXml.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;


public class GestorConsultaAlertasSevem extends Gestor {
	
	static Logger logger = Logger.getLogger(GestorConsultaAlertasSevem.class);
	
	@Override
	public Object confirmacionAlNodo(Object xml) throws APIException {
		//No encontramos ningún elemento que solicite confirmación al NCD
		return xml;
	}

	@Override
	public Object exec() throws APIException {
		String xml = xmlVO.getXml();
		logger.info("Gestor Consulta Alertas sevem. Xml enviado al nodo = \n " + Util.removeSensibleData(xml));
		
		SenderNoSergas senderNoSergas = new SenderNoSergas();
		// Both this encoding and the decoding in postProcessXml use the platform default charset.
		byte [] xmlsalidaNodo =  senderNoSergas.send(xml.getBytes(),false);
		
    	logger.info("Gestor Consulta Alertas Sevem. Respuesta del nodo = \n " + new String(xmlsalidaNodo));
    	
    	return postProcessXml(xmlsalidaNodo);
	}
	
	@Override
	public String getName() {

		return "GestorConsultaAlertasSevem";
	}

	@Override
	public String getXMLError(APIException e) {
		return e
				.getXmlError(
						"RespuestaConsultaAlertasSevem",
						"http://NCD/eReceita/request/RespuestaConsultaAlertasSevem/v1_0",
						this.getSchemaLocationDeRespuesta("RespuestaConsultaAlertasSevem.xsd"));
	}

	@Override
	public Object postProcessXml(Object xml) throws APIException {
	
		// The cast expects the byte array that exec passes; any other type throws
		// ClassCastException.
		return new String((byte[])xml);
	}

	@Override
	public Object preProcessXml() throws APIException {
		return null;
	}

}
