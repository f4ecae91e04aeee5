/*
 * Sends a billing request to the billing service through SenderFacturacion and returns the
 * response passed through postProcessXml, which the parent returns unchanged. The versioned
 * subclasses 1_1 to 1_5 reuse this exec and change only the name and the error namespace and
 * schema.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.SenderFacturacion;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * Realiza una petición de facturación<br>
 * petición xml:PeticionPlataformaFacturacion1_0<br>
 * respuesta xml:RespuestaPeticionFacturacion1_0
 */
public class GestorFacturacion  extends GestorSecretariaFacturacionPadre {

	static Logger logger = Logger.getLogger(GestorFacturacion.class);

	@Override
	public Object exec() throws APIException {

		super.exec();

		logger.debug("GestorFacturacion.exec() Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));

		//Llama a SenderFacturacion.send para enviar la peticion a la facturación y recibir la respuesta de la facturación
		String xmlRecibido= null;
		try {
			byte[] bytesxmlRecibido = new SenderFacturacion().send(xmlVO.getXml(), null);
			xmlRecibido= new String(bytesxmlRecibido);
			logger.debug("GestorFacturacion.exec() :xmlRecibido:\n "+Util.prettyPrint(xmlRecibido));
		} catch (Exception e) {
			APIException apie;
			if(!(e instanceof APIException)){
				String msg = "GestorFacturacion.exec(). Error no esperado:\n"+Util.stack2string(e);
				logger.error(msg);
				apie= new APIException("9990111", msg,"API");
			}else{
				apie = (APIException) e;
			}
			throw apie;
		}

		// Going through postProcessXml lets a subclass alter the response; none of the shown
		// subclasses overrides it.
		return postProcessXml(xmlRecibido);
	}

	@Override
	public String getName() {
		return "GestorFacturacion";
	}

	@Override
	public String getXMLError(APIException e) {
		logger.error("Error en facturacion"+e.getCodigo()+" "+e.getDescripcion()+"\n"+Util.stack2string(e));
		// Whatever code the exception carried is replaced by 203 with origin API, so the caller
		// sees only 203 and the detail stays in the log.
		e.setCodigo("203", "API");
		return e.getXmlError("RespuestaPeticionFacturacion","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionFacturacion/v1_0",getSchemaLocationDeRespuesta("RespuestaPeticionFacturacion_1.0.xsd"));
	}

}
