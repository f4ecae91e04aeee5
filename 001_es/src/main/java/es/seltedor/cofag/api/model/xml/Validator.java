package es.seltedor.cofag.api.model.xml;

import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

/**
 * Valida un xml contra el esquema que el propio xml nombra (schemaLocation o namespace),
 * buscado en el classpath, cuando el interruptor validacion.* indicado vale true.
 */
public class Validator {
	static Logger logger = Logger.getLogger(Validator.class);
	private String xml;

	public Validator(String xml) {
		this.xml = xml;
	}

	/** Nombre del esquema del xml: clave de gestores.properties. */
	public String getXsd() throws APIException {
		return UtilXML.recuperaXsd(xml);
	}

	public void validaXml(String tipoValidacion) throws APIException {
		if (!"true".equalsIgnoreCase(Conf.getProperty(tipoValidacion)))
			return;
		String xsd = getXsd();
		URL esquema = xsd == null ? null : Validator.class.getClassLoader().getResource(xsd);
		if (esquema == null) {
			String msg = "Validator.validaXml(" + tipoValidacion + "). No se encuentra el esquema " + xsd;
			logger.error(msg);
			throw new APIException("9990102", msg, "API");
		}
		try {
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(esquema)
					.newValidator().validate(new StreamSource(new StringReader(xml)));
			logger.debug("Validator.validaXml(" + tipoValidacion + "). Xml valido segun " + xsd);
		} catch (Exception e) {
			String msg = "Validator.validaXml(" + tipoValidacion + "). El xml no cumple el esquema " + xsd + ":\n" + Util.stack2string(e);
			logger.error(msg);
			throw new APIException("9990102", msg, "API");
		}
	}
}
