/*
 * Forwards the request XML held in the inherited xmlVO to the remote node through SenderNoSergas
 * and returns the raw reply decoded as a String. exec runs the steps in the order preProcessXml,
 * send, postProcessXml, so xmlVO must be set before exec is called.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.transport.SenderNoSergas;

import org.apache.log4j.Logger;

public class GestorDescargaInfoETicket2_0 extends Gestor {

	static Logger logger = Logger.getLogger(GestorDescargaInfoETicket2_0.class);
	
	public GestorDescargaInfoETicket2_0() {
		super();
	}

	/**
	 * exec
	 * 
	 * @throws APIException
	 */
	public Object exec() throws APIException {

		String xmlPreProcesado = ((String) preProcessXml());

		logger.debug("GestorDescargaInfoETicket 2 .exec(). Peticion a realizar al NCD:\n" + xmlPreProcesado);
		SenderNoSergas sender = new SenderNoSergas();
		// getBytes here and new String in postProcessXml both use the JVM default charset, so the
		// encoding of the request and the reply depends on it.
		byte[] obj = sender.send(xmlPreProcesado.getBytes(), false);
		logger.debug("GestorDescargaInfoETicket 2 .exec(). Respuest recibida:\n" + new String(obj));
		return postProcessXml(obj);
	}
	
	/**
	 * getXMLError
	 * 
	 */
	public String getXMLError(APIException e) {

		return e.getXmlError("RespuestaInfoETicket",
				"http://NCD/eReceita/request/peticionesyrespuestas/PeticionInfoETicket/v2_0",
				"RespuestaInfoETicket_2.0.xsd");
	}

	/**
	 * confirmacionAlNodo
	 * 
	 * @see es.seltedor.cofag.api.gestores.Gestor#confirmacionAlNodo(java.lang.Object)
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException {
		
		// Returning null means no confirmation is sent back to the node after the reply.
		return null;
	}

	/**
	 * getName
	 */
	public String getName() {
		return "GestorDescargaInfoETicket";
	}

	/**
	 * postProcessXml
	 */
	public Object postProcessXml(Object xml) throws APIException {

		// The argument must be the byte[] returned by the sender; any other type throws
		// ClassCastException.
		return new String((byte[]) xml);
	}

	/**
	 * preProcesXml
	 */
	public Object preProcessXml() throws APIException {
		return xmlVO.getXml();
	}
}
