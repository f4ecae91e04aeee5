/*
 * Sends a billing request to the FacadeACGF service. The request string is Base64-encoded as it
 * is, with no API_NCD envelope or validation. The Base64 reply is decoded, checked with
 * verificacionErrorNCDSecretariaFacturacion and returned. No timeout is set on the stub, and the
 * Boolean argument is ignored.
 */
package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import ncd.eReceita.services.FacadeACGFLocator;
import ncd.eReceita.services.FacadeACGFSoapStub;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class SenderFacturacion extends Sender {
	static Logger logger = Logger.getLogger(SenderFacturacion.class);

	public SenderFacturacion() {
		super();
	}

	@Override
	public byte[] send(Object obj,Boolean bool) throws APIException {
		logger.debug("SenderFacturacion.send() :inicio");
		// obj must be a String; the platform default charset is used to encode it.
		String xmlPeticion = (String)obj;
		FacadeACGFSoapStub stub = null;
		try {
			FacadeACGFLocator facade = new FacadeACGFLocator();
			stub = (FacadeACGFSoapStub) facade.getFacadeACGFSoap();
			facade.getFacadeACGFSoap();
		} catch (ServiceException e) {
			String msg = "SenderFacturacion.send() :Ha habido error de servicio al definir el servicio ."+ e;
			logger.error(msg);
			throw new APIException("9990200", msg,"API");
		}
		// pasamos el xmlpeticion en base64 como un string
		String stringbase64 = new String(Base64.encode(xmlPeticion.getBytes()));
		String xmlDevuelto = null;
		try {
			logger.debug("SenderFacturacion.send() :llamando a sendRequest");
			xmlDevuelto = stub.sendRequest(stringbase64);
		} catch (RemoteException e) {
			String msg = "SenderFacturacion.send() :Ha habido error remoto al llamar al servicio ."+ e;
			logger.error(msg);
			throw new APIException("9990200", msg,
				"API");
		}
		// Decoding sits outside any try, so a runtime exception from a null or malformed reply
		// propagates unwrapped.
		byte[] stringbyte = Base64.decode(xmlDevuelto.getBytes());
		logger.debug("SenderFacturacion.send() :XML recibido del nodo:\n" + new String(stringbyte));
		
		// When the code matches, the decoded bytes are returned unchanged.
		verificacionErrorNCDSecretariaFacturacion(new String(stringbyte));
		
		logger.debug("SenderFacturacion.send() :Fin");
	
		return stringbyte;
	}

}
