package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.SenderSecretaria;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * Realiza una petición de una consulta de Colegiado <br>
 * petición xml:ConsultaColegiado1_0<br>
 * respuesta xml:ConsultaColegiado1_0
 */
public class GestorConsultaColegiado extends GestorSecretariaFacturacionPadre {

	static Logger logger = Logger.getLogger(GestorSecretaria.class);

	@Override
	public Object exec() throws APIException {

		// The parent exec does nothing and its null result is ignored; the call keeps any logic
		// added there running before the send.
		super.exec();

		logger.debug("GestorConsultaColegiado.exec() Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));


		byte[] bytesxmlRecibido = new SenderSecretaria().send(xmlVO.getXml(), null);

		String  xmlRecibido = new String(bytesxmlRecibido);

		logger.debug("GestorConsultaColegiado.exec() :xmlRecibido:\n"+Util.prettyPrint(xmlRecibido));

		// The response is returned as received, without checking its result code.
		return xmlRecibido;
	}


	@Override
	public String getName() {
		return "GestorConsultaColegiado";
	}

	@Override
	public String getXMLError(APIException e) {
		// The error is logged before its code is overwritten, so the original code and stack trace
		// survive only in the log.
		logger.error("Error en secretaria "+e.getCodigo()+" "+e.getDescripcion()+"\n"+Util.stack2string(e));

		//En este caso queremos que los errores en secretaria o facturacion nos lleven al error 203
		e.setCodigo("203", "API");
		return e.getXmlError("RespConsultaColegiado","http://NCD/eReceita/request/RespConsultaColegiado/v1_0",getSchemaLocationDeRespuesta("RespConsultaColegiado_1.0.xsd"));
	}

}
