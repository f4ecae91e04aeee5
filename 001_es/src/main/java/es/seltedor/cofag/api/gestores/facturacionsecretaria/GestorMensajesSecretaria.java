/*
 * Lists secretaria messages. The exec overload sends the XML of the XMLDataVO it is given to the
 * secretaria service and returns the decoded response. Because it takes a parameter, it does not
 * override the no-argument exec, so a call to exec() runs GestorSecretaria.exec instead.
 * getXMLError is inherited.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.SenderSecretaria;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import org.apache.log4j.Logger;

/**
 * Gestor de la operación de Mostrar lista de mensajes de Secretaria <br>
 * petición xml:ListaMensajes1_0<br>
 * respuesta xml:ListaMensajesSec1_0
 */
public class GestorMensajesSecretaria extends GestorSecretaria {

	static Logger logger = Logger.getLogger(GestorSecretaria.class);

	/**
	 * The parameter shadows the inherited xmlVO field, and unlike its siblings this method does
	 * not call super.exec().
	 */
	public Object exec(XMLDataVO xmlVO) throws APIException {

		logger.debug("GestorMensajesSecretaria.exec() Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));


		byte[] bytesxmlRecibido = new SenderSecretaria().send(xmlVO.getXml(), null);

		String  xmlRecibido = new String(bytesxmlRecibido);

		logger.debug("GestorMensajesSecretaria.exec() :xmlRecibido:\n"+Util.prettyPrint(xmlRecibido));

		return xmlRecibido;
	}

	@Override
	public String getName() {
		return "GestorMensajesSecretaria";
	}
}
