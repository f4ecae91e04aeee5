package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.SenderSecretaria;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * Gestiona la consulta a mutua de la secretaria
 * @see GestorSecretariaFacturacionPadre
 */
public class GestorConsultaMutua extends GestorSecretariaFacturacionPadre
{
	/**
	 * Hides any logger field of the parent, so these messages are logged under this class.
	 */
	static Logger logger=Logger.getLogger(GestorConsultaMutua.class);
	/**
	 * Se procesa la peticion y se devuelve la respuesta
	 * @return objeto con la respuesta a la peticion
	 */
	public Object exec() throws APIException
	{
		// The parent's exec runs before the request XML is read and sent; keep that order.
		super.exec();
		logger.debug("GestorConsultaMutua.exec() Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		
		byte[] bytesxmlRecibido = new SenderSecretaria().send(xmlVO.getXml(),null);
       	// No charset is given, so the bytes are decoded with the platform default charset.
       	String xmlRecibido=new String(bytesxmlRecibido);
        logger.debug("GestorConsultaMutua.exec() :xmlRecibido:\n" +  Util.prettyPrint(xmlRecibido));

		// The reply is returned as received, with no post-processing.
		return xmlRecibido;
	}
	
	/**
	 * @return String con el nombre del gestor
	 */
	public String getName()
	{
		return "GestorConsultaMutua";
	}
		
	/**
	 * Realiza el tratamiento del error ajustandolo al XML de salida 
	 * @param e excepcion con el error que debe ser formateado al XML de salida
	 * @return String con el XML de error. 
	 */
    public String getXMLError(APIException e)
	{
		// Logged before setCodigo, so the log keeps the code and description the exception arrived
		// with.
		logger.error("Error en secretaria " + e.getCodigo() + " " + e.getDescripcion() + "\n" + Util.stack2string(e));
		e.setCodigo("203","API");
		return e.getXmlError("RespuestaConsultaMutua",
				"http://NCD/eReceita/request/RespuestaConsultaMutua/v1_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaMutua_1.0.xsd"));
	}
}
