package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.transport.SenderNoSergas;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * Clase que automatiza la consulta de una lista de valores en funcion de su codigo de lista
 */
public class GestorConsultaListaValores extends Gestor {

	static Logger logger = Logger.getLogger(GestorConsultaListaValores.class);
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#confirmacionAlNodo(Object)
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException {
		// La confirmacion la hace el propio nodo
		return xml;
	}

	/** Enviamos la peticion al nodo y convertimos la respuesta a WINDOWS-1252 */
	public Object exec() throws APIException {
		logger.debug("GestorConsultaListaValores.exec(). Xml de entrada : "+ xmlVO.getXml() );
		SenderNoSergas sender = new SenderNoSergas();
		String convertido = null;
		
		// getBytes() with no charset encodes the request using the platform default charset.
		byte[] respuesta = sender.send(xmlVO.getXml().getBytes(),false);
		logger.debug("GestorConsultaListaValores.exec(). Respuesta del nodo = \n " + new String(respuesta));
		try {
			logger.info("GestorConsultaListaValores.exec(). CONVERTIDO");
			// Decodes the reply as Windows-1252 whatever the platform default is. For example,
			// byte 0xE9 becomes é.
			convertido = new String(respuesta,"WINDOWS-1252");
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
			e.printStackTrace();
		}
		// The text is re-encoded with the platform default and postProcessXml decodes it with that
		// same default. The returned String therefore keeps the Windows-1252 reading wherever the
		// default charset can represent those characters.
		return postProcessXml(convertido.getBytes());

	}

	/**
	 * En este caso solo convertimos los bytes recibidos a String
	 */
	public Object postProcessXml(Object xml) throws APIException {
		// Decodes using the platform default charset, matching the getBytes() call in exec.
		return new String((byte[])xml);
	}

	
	/**
	 * En este caso no hacemos nada
	 */
	public Object preProcessXml() throws APIException {
		// Returns the request exactly as received.
		return xmlVO.getXml();
	}

	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getXMLError(es.seltedor.cofag.api.exceptions.APIException)
	 */
	public String getXMLError(APIException e) {
		String root = "RespuestaAccion";
		// The namespace is built from root, so it ends in /RespuestaAccion/v1_0.
		String NS =  "http://NCD/eReceita/request/" + root +"/v1_0";
		String cabecera = getSchemaLocationDeRespuesta("RespuestaAccion_1.0.xsd");
		
		return e.getXmlError(root,NS,cabecera);
	}

	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaListaValores";
	}

}
