/*
 * Abstract transport base: each subclass sends a request to the NCD node through send, and the
 * static helpers here check what comes back. llamaValidator checks an XML string against a named
 * validation set. The two verificacion methods compare the reply's CodigoRespuesta with the
 * configured NCD.OKCODE and throw an APIException carrying the node's code and its Descripcion
 * when they differ. They differ only in how a failed configuration or code lookup is handled.
 */
package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.model.xml.Validator;
import es.seltedor.cofag.api.util.Conf;

import org.apache.log4j.Logger;

public abstract class Sender {
	/**
	 * SenderFarmacia and SenderFacturacion declare their own static logger, which hides this one
	 * inside their code.
	 */
	static Logger logger = Logger.getLogger(Sender.class);

	public Sender() {
	}

	/**
	 * Subclasses cast obj to their own type: byte[] in SenderFarmacia and its subclasses, String
	 * in SenderSecretaria and SenderFacturacion. Only the byte[] family reads comprimido.
	 */
	public abstract byte[] send(Object obj,Boolean comprimido) throws APIException;
	
	public static void llamaValidator(String xml,String tipovalidacion) throws APIException{
		new Validator(xml).validaXml(tipovalidacion);
	}

	/**
	 * Lanza una excepcion si el codigo de respuesta del NCD no es el codigo correcto.
	 * 
	 * @throws APIException
	 */
	protected void verificacionErrorNCDFarmacia(String xml) throws APIException {
		logger.debug("Sender.verificacionErrorNCDFarmacia() :INICIO");
		String okCode = null;
		try {
			okCode = Conf.getProperty("NCD.OKCODE",true);
		}catch(APIException e){
			// Falls back to "0" when the configuration lookup throws, so okCode is never null at
			// the equals call below.
			okCode = "0";
		}
		String xpathCodigo = "//CodigoRespuesta";
		String codigo = UtilXML.recuperaDatoXPath(xml, xpathCodigo);
		logger.debug("Sender.verificacionErrorNCDFarmacia() codigo = " + codigo);
		if (!okCode.equals(codigo)) {
			String xpathDesc = "//Descripcion";
			String desc = UtilXML.recuperaDatoXPath(xml, xpathDesc,false);
			String msg = "Sender.verificacionErrorNCDFarmacia() Incidencia detectada. Entorno: NCD";
			logger.error("Sender.verificacionErrorNCDFarmacia() Incidencia detectada. Entorno: NCD:\n\t" + codigo + "\n\t"+ desc);
			throw new APIException(codigo, msg + ". " + desc, "NCD");
		}

		logger.debug("Sender.verificacionErrorNCDFarmacia() :FIN");

	}// verificacionErrorNCDFarmacia

	/**
	 * 
	 * @param xml
	 * @throws APIException
	 */
	protected static void verificacionErrorNCDSecretariaFacturacion(String xml) throws APIException {
		logger.debug("Sender.verificacionErrorNCDSecretariaFacturacion() :INICIO");
		
		String codigo = null;
		String okCode = null;
		try {
			okCode = Conf.getProperty("NCD.OKCODE",true);
		}
		catch(APIException e){
			// Unlike the farmacia check there is no default: a failed lookup aborts with the same
			// exception re-tagged 9990109.
			e.setCodigo("9990109","API");
			throw e;
		}
		try {
			String xpathCodigo = "//CodigoRespuesta";
			codigo = UtilXML.recuperaDatoXPath(xml, xpathCodigo);
			logger.debug("Sender.verificacionErrorNCDSecretariaFacturacion() codigo = "+ codigo);
		}
		catch(APIException e){
			// A failure reading CodigoRespuesta is re-tagged 9990107 and rethrown.
			e.setCodigo("9990107","API");
			throw e;
		}

		if (!okCode.equals(codigo)) {
			String xpathDesc = "//Descripcion";
			String desc = UtilXML.recuperaDatoXPath(xml, xpathDesc,false);
			String msg = "Sender.verificacionErrorNCDSecretariaFacturacion() Incidencia detectada. Entorno: NCD";
			logger.error("Sender.verificacionErrorNCDSecretariaFacturacion() Incidencia detectada. Entorno: NCD:\n\t"+ codigo + "\n\t" + desc);
			throw new APIException(codigo, msg + "." + desc, "NCD");
		}

		logger.debug("Sender.verificacionErrorNCDSecretariaFacturacion() :FIN");

	}// verificacionErrorNCDSecretariaFacturacion
}
