/*
 * Sends a secretaria action request to the secretaria service and returns the response as a
 * string. Unlike the query and billing handlers, getXMLError keeps the exception's own code
 * instead of forcing 203. GestorMensajesSecretaria extends this class and inherits this exec.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.SenderSecretaria;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * Realiza una petición al servidor de Secretaria<br>
 * petición xml:peticionAccion1_0<br>
 * respuesta xml:RespuestaAccion1_0
 */
public class GestorSecretaria extends GestorSecretariaFacturacionPadre {

	static Logger logger = Logger.getLogger(GestorSecretaria.class);

	@Override
	public Object exec() throws APIException {

		// The parent exec returns null, and that result is ignored here.
		super.exec();

		logger.debug("GestorSecretaria.exec() Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));


		byte[] bytesxmlRecibido = new SenderSecretaria().send(xmlVO.getXml(), null);

		// The response is decoded with the platform default charset.
		String  xmlRecibido = new String(bytesxmlRecibido);

		logger.debug("GestorSecretaria.exec() :xmlRecibido:\n"+Util.prettyPrint(xmlRecibido));

		return xmlRecibido;
	}


	@Override
	public String getName() {
		return "GestorSecretaria";
	}

	@Override
	public String getXMLError(APIException e) {
	   return e.getXmlError("RespuestaAccion","http://NCD/eReceita/request/RespuestaAccion/v1_0",getSchemaLocationDeRespuesta("RespuestaAccion_1.0.xsd"));
	}

}
