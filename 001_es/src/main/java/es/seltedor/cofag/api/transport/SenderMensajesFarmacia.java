/*
 * Processes the node reply in three ordered steps: validation under the "validacion.ncd.api" key,
 * a check for a node-reported error, and unwrapping into the returned bytes.
 */
package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;

public class SenderMensajesFarmacia extends SenderFarmacia {


	@Override
	protected byte[] trataRespuestaNCD(String stringxmlrecibidoencapsulado)
			throws APIException {

		try {
			logger.debug("SenderMensajesFarmacia.trataRespuestaNCD() :Validar el xml de salida");
			llamaValidator(stringxmlrecibidoencapsulado, "validacion.ncd.api");
		} catch (APIException e) {
			String msg = "SenderMensajesFarmacia.trataRespuestaNCD() :Ha habido error al validar el xml de respuesta del ncd: \n"
					+ e;
			logger.error(msg);
			throw new APIException("9990104", msg, "API");
		}

	    
		// This line is reached only when validation passed; exceptions from this check and from
		// unwrapping are not wrapped and reach the caller as thrown.
		verificacionErrorNCDFarmacia(stringxmlrecibidoencapsulado);
	    logger.debug("SenderCertConfig.trataRespuestaNCD() :Llamada al metodo desencapsular");
		return desencapsularxml(stringxmlrecibidoencapsulado);

	}
	
}
