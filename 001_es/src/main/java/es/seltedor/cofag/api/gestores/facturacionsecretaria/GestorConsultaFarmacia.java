/*
 * Forwards a pharmacy query XML unchanged to the secretaria service through SenderSecretaria and
 * returns the response as a string. exec calls the parent exec first, which returns null. On
 * error, getXMLError logs the code, description and stack trace, then rewrites the code to 203
 * before building the error response.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.SenderSecretaria;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * Realiza una petición de  una consulta de Farmacia<br>
 * petición xml:ConsultaFarmacia1_0<br>
 * respuesta xml:ConsultaFarmacia1_0
 */
public class GestorConsultaFarmacia extends GestorSecretariaFacturacionPadre {

	/**
	 * Built with GestorSecretaria.class, so this handler's log lines appear under that category.
	 */
	static Logger logger = Logger.getLogger(GestorSecretaria.class);

	@Override
	public Object exec() throws APIException {

		super.exec();

		logger.debug("GestorConsultaFarmacia.exec() Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));

		byte[] bytesxmlRecibido = new SenderSecretaria().send(xmlVO.getXml(), null);

		// The response bytes are decoded with the platform default charset.
		String  xmlRecibido = new String(bytesxmlRecibido);

		logger.debug("GestorConsultaFarmacia.exec() :xmlRecibido:\n"+Util.prettyPrint(xmlRecibido));

		return xmlRecibido;
	}


	@Override
	public String getName() {
		return "GestorConsultaFarmacia";
	}

	@Override
	public String getXMLError(APIException e) {
		logger.error("Error en secretaria "+e.getCodigo()+" "+e.getDescripcion()+"\n"+Util.stack2string(e));

		//En este caso queremos que los errores en secretaria o facturacion nos lleven al error 203
		e.setCodigo("203", "API");
		return e.getXmlError("RespConsultaFarmacia","http://NCD/eReceita/request/RespConsultaFarmacia/v1_0",getSchemaLocationDeRespuesta("RespConsultaFarmacia_1.0.xsd"));
	}

}
