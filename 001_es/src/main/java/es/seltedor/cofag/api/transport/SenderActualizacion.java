/*
 * Sends an update query through the ConsultaActualizacionSW SOAP service, reusing SenderFarmacia's
 * envelope and response handling. The request bytes become a string and are wrapped with the
 * two-argument encapsularxml, so the charsetDecompresion field plays no part. The envelope is then
 * validated, Base64-encoded and sent. The reply is Base64-decoded, kept in xmlDelNodo and passed
 * to trataRespuestaNCD, whose result is returned.
 */
package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import ncd.eReceita.services.ConsultaActualizacionSWLocator;
import ncd.eReceita.services.ConsultaActualizacionSWSoapStub;

import org.bouncycastle.util.encoders.Base64;

public class SenderActualizacion extends SenderFarmacia {

	public SenderActualizacion() {
		super();
	}

	@Override
	public byte[] send(Object obj,Boolean comprimido) throws APIException {
		byte[] peticion = (byte[])obj;
		// obj must be a byte[]; it is decoded with the platform default charset.
		String xmlPeticion = new String(peticion);
		logger.debug("SenderActualizacion.send() :inicio, datos a enviar:\n" + Util.prettyPrint(xmlPeticion));
		ConsultaActualizacionSWSoapStub stub = null;
		String xmlEnviadoEncapsulado = null;
		try {
			ConsultaActualizacionSWLocator facade = new ConsultaActualizacionSWLocator();
			stub = (ConsultaActualizacionSWSoapStub) facade.getConsultaActualizacionSWSoap();
			// TIMEOUT_NCD comes from SenderFarmacia's static initializer: 300000 unless
			// ncd.socket.timeout holds a valid integer.
			stub.setTimeout(TIMEOUT_NCD);
			facade.getConsultaActualizacionSWSoap();
		} catch (ServiceException e) {
			String msg = "SenderActualizacion.send() :Ha habido error de servicio al definir el servicio ."+ e;
			logger.error(msg);
			throw new APIException("9990200", msg,
					"API");
		}
		try {
			xmlEnviadoEncapsulado = encapsularxml(xmlPeticion,comprimido);
			
		} catch (APIException e) {
			String msg = "SenderActualizacion.send() :Ha habido error al encapsular el xml de entrada al ncd ."+ e;
			logger.error(msg);
			// The encapsulation failure is replaced by a new exception coded 9990111 that keeps
			// only its text.
			throw new APIException("9990111", msg,"API");
		}
		// A validation failure propagates as thrown, without being re-tagged.
		llamaValidator(xmlEnviadoEncapsulado,"validacion.api.ncd");
		logger.debug("SenderActualizacion.send() XML de envio final, PRE base64:\n" + xmlEnviadoEncapsulado);
		byte[] bytebase64 = Base64.encode(xmlEnviadoEncapsulado.getBytes());
		String xmlDEnvio = new String(bytebase64);
		logger.debug("SenderActualizacion.send() XML de envio final, POST base64:\n" + xmlDEnvio);
		byte[] stringbyte = null;
		String xmlRecibidoEncapsulado = null;
		try {
			logger.debug("SenderActualizacion.send() :llamando a sendRequest ");
			
			xmlRecibidoEncapsulado = stub.consultaActualizacion(xmlDEnvio);
			logger.debug("recibido del nodo:->" + xmlRecibidoEncapsulado + "<-");
		} catch (RemoteException e) {
			// The exception, its detail and its cause are all folded into one 9990200 message.
			String msg = "SenderActualizacion.send(): Ha habido error remoto al llamar al servicio. "+ "Detalle de la excepcion: " + e + ". "+ e.getMessage();
			if(e.detail != null){
				msg = msg + e.detail.toString();
			}
			if(e.getCause() != null){
				msg = msg + e.getCause().toString();
			}
			logger.error(msg);
			throw new APIException("9990200", msg,
					"API");
		} catch (Exception e) {
			// Any other failure from the stub is also reported as 9990200.
			String msg = "SenderActualizacion.send() :Ha habido error generico al llamar al servicio ."+ e;
			logger.error(msg);
			throw new APIException("9990200", msg,"API");
		}
		try{
			// A null reply also fails here: the NullPointerException is caught and reported as
			// 9990109.
			stringbyte = Base64.decode(xmlRecibidoEncapsulado.getBytes());
		}catch(Exception e){
			String msg = "SenderActualizacion.send()" + ". " +
					"Ha ocurrido un error decodificando el mensaje inicial en base64 enviado por el NCD:\n"+ e ;
			throw new APIException("9990109", msg, "API");
		}
		logger.debug("SenderActualizacion.send() :xml recibido:\n "+ new String(stringbyte));
		
		// Stored before trataRespuestaNCD runs, so callers can read the raw reply even when its
		// processing throws.
		this.xmlDelNodo = new String(stringbyte);
		
		return trataRespuestaNCD(new String(stringbyte));
	}

}
