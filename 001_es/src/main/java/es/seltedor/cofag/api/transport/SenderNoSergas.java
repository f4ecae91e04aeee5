/*
 * Farmacia transport whose response handling stops at the envelope. The reply is validated,
 * code-checked and unwrapped, and the inner xmlAdjunto bytes are returned without extracting
 * MensajePDS.
 */
package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;

public class SenderNoSergas extends SenderFarmacia {

	public SenderNoSergas() {
		super();
	}

	@Override
	protected byte[] trataRespuestaNCD(String stringxmlrecibidoencapsulado)
	throws APIException {
		try {
			logger.debug("SenderNoSergas.trataRespuestaNCD() :Validar el xml de salida");
			llamaValidator(stringxmlrecibidoencapsulado,"validacion.ncd.api");
		} catch (APIException e) {
			String msg = "SenderNoSergas.trataRespuestaNCD() :"+ "Ha habido error al validar el xml de respuesta del ncd ."+ e;
			logger.error(msg);
			// Unlike the base class, a validation failure is reported as a new 9990104 exception.
			throw new APIException("9990104",msg, "API");
		}
		
		verificacionErrorNCDFarmacia(stringxmlrecibidoencapsulado);
		logger.debug("SenderNoSergas.trataRespuestaNCD() :Llamada al metodo desencapsular");
		
		return desencapsularxml(stringxmlrecibidoencapsulado);
	}

}// SenderNoSergas
