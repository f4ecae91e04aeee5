/*
 * Sends a request to the FacadeACGS service. The request string is Base64-encoded directly, with
 * no envelope, validation or timeout. The Base64 reply is decoded, checked with
 * verificacionErrorNCDSecretariaFacturacion, and the decoded bytes are returned. The Boolean
 * argument is ignored.
 */
package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import ncd.eReceita.services.FacadeACGSLocator;
import ncd.eReceita.services.FacadeACGSSoapStub;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class SenderSecretaria extends Sender {
	/**
	 * Private, so it hides Sender.logger only within this class.
	 */
	private static Logger logger = Logger.getLogger(SenderSecretaria.class);

	public SenderSecretaria() {
		super();
	}

	@Override
	public byte[] send(Object obj,Boolean bool) throws APIException {

		logger.debug("SenderSecretaria.send() :inicio");
		// obj must be a String.
		String xmlPeticion = (String)obj;
		FacadeACGSSoapStub stub = null;
		try {
			FacadeACGSLocator facade = new FacadeACGSLocator();
			stub = (FacadeACGSSoapStub) facade.getFacadeACGSSoap();
			facade.getFacadeACGSSoap();
		} catch (ServiceException e) {
			String msg = "SenderSecretaria.send() :Ha habido error de servicio al definir el servicio ."+ e;
			logger.error(msg);
			throw new APIException("9990200", msg,"API");
		}
		
		byte[] bytebase64 = Base64.encode(xmlPeticion.getBytes());
		String stringbase64 = new String(bytebase64);

		String xmlDevuelto = null;
		try {
			logger.debug("SenderSecretaria.send() :llamando a sendRequest");
			xmlDevuelto = stub.sendRequest(stringbase64);
		} catch (RemoteException e) {
			String msg = "SenderSecretaria.send() :Ha habido error remoto al llamar al servicio ."+ e;
			logger.error(msg);
			throw new APIException("9990200", msg,
					"API");
		}

		// There is no try here, so a null or malformed reply raises a runtime exception rather
		// than an APIException.
		byte[] stringbyte = Base64.decode(xmlDevuelto.getBytes());

		// A missing configuration entry throws 9990109, an unreadable code 9990107, and a
		// mismatched code the node's own code.
		verificacionErrorNCDSecretariaFacturacion(new String(stringbyte));
		
		logger.debug("SenderSecretaria.send() :Fin");
		
		return stringbyte;
	}

}// SenderSecretaria
