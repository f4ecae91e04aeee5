package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;

public class SenderActualizador extends SenderFarmacia {

	/**
	 * El xml de respuesta del nodo NO tiene un MensajePDS sino que tiene un
	 * xmlAdjunto con los datos.
	 * 
	 */
	@Override
	protected byte[] trataRespuestaNCD(String stringxmlrecibidoencapsulado)
			throws APIException {

	    // Validamos el xml publico/global de respuesta del NCD
	    llamaValidator(stringxmlrecibidoencapsulado, "validacion.ncd.api");	    
		
	    verificacionErrorNCDFarmacia(stringxmlrecibidoencapsulado);
		logger.debug("SenderFarmacia.send() :Llamada al metodo desencapsular");
		// Unlike the base class, the unwrapped xmlAdjunto bytes are returned as they are, with no
		// //RespuestaNCD/MensajePDS lookup and no second Base64 decode.
		return desencapsularxml(stringxmlrecibidoencapsulado);
	}
	
}
