/*
 * Sends the request XML held in xmlVO to the billing transport and returns the post-processed
 * reply, for version 1.1 of the dispensation information exchange. exec runs the parent's exec
 * first, then sends the XML through a new SenderFacturacion, decodes the returned bytes and passes
 * the text to postProcessXml. getXMLError builds the error reply under the 1.1 namespace and its
 * 1.1 schema.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.SenderFacturacion;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

public class PeticionInformacionDispensaciones1_1 extends GestorSecretariaFacturacionPadre {
	static Logger logger = Logger.getLogger(PeticionInformacionDispensaciones1_1.class);
	@Override
	public Object exec() throws APIException {
		super.exec();
		logger.debug("PeticionInformacionDispensaciones1_1.exec() Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));

		byte[] bytesxmlRecibido = new SenderFacturacion().send(xmlVO.getXml(),null);
		// No charset is given, so the reply bytes are decoded with the platform default charset.
		String xmlRecibido = new String(bytesxmlRecibido);
		logger.debug("PeticionInformacionDispensaciones1_1.exec() :xmlRecibido:\n "+Util.prettyPrint(xmlRecibido));
		
        return postProcessXml(xmlRecibido);
	}

	@Override
	public String getName() {
		return "PeticionInformacionDispensaciones1_1";
	}

	@Override
	public String getXMLError(APIException e) {
		logger.error("Error en facturacion" + e.getCodigo() + " " + e.getDescripcion() + "\n" + Util.stack2string(e));
		// The incoming code and description are logged first, because this call overwrites them
		// with 203 and "API" before the error XML is built.
		e.setCodigo("203", "API");
		return e.getXmlError("RespuestaPeticionInformacionDispensaciones", "http://NCD/eReceita/request/PeticionInformacionDispensaciones/v1_1",getSchemaLocationDeRespuesta("RespuestaPeticionInformacionDispensaciones_1.1.xsd"));
	}
	
}
