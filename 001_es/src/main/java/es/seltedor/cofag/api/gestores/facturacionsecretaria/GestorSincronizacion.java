/*
 * Sends a synchronization request unchanged to the secretaria service and returns the response as
 * a string. GestorSincronizacion1_1 inherits this exec. getXMLError keeps the exception's code
 * rather than forcing 203, and builds the error in the v1_0 namespace.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.SenderSecretaria;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * Realiza una petición de sincronización<br>
 * petición xml:PeticionSincronizacion1_0<br>
 * respuesta xml:RespuestaSincronizacion1_0
 */
public class GestorSincronizacion extends GestorSecretariaFacturacionPadre {

	static Logger logger = Logger.getLogger(GestorSincronizacion.class);

	@Override
	public Object exec() throws APIException {

		// The parent exec returns null, and that result is ignored.
		super.exec();

		logger.debug("GestorSincronizacion.exec() Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));


		byte[] bytesxmlRecibido = new SenderSecretaria().send(xmlVO.getXml(), null);

		// The bytes are decoded with the platform default charset.
		String  xmlRecibido = new String(bytesxmlRecibido);

		logger.debug("GestorSincronizacion.exec() :xmlRecibido:\n"+Util.prettyPrint(xmlRecibido));

		return xmlRecibido;
	}

	@Override
	public String getName() {
		return "GestorSincronizacion";
	}

	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaSincronizacion","http://NCD/eReceita/request/RespuestaSincronizacion/v1_0",getSchemaLocationDeRespuesta("RespuestaSincronizacion_1.0.xsd"));
	}

}
