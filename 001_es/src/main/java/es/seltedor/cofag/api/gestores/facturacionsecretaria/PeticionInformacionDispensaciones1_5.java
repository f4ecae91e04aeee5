package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.SenderFacturacion;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * @see GestorSecretariaFacturacionPadre
 */
public class PeticionInformacionDispensaciones1_5 extends GestorSecretariaFacturacionPadre
{
	/**
	 * Hides any logger field of the parent, so these messages are logged under this class.
	 */
	static Logger logger=Logger.getLogger(PeticionInformacionDispensaciones1_5.class);
	
	/**
	 * Ejecuta el gestor
	 * @throws APIException si ocurre cualquier error
	 */
	public Object exec() throws APIException
	{
		
		// The parent's exec runs before the request XML is read and sent; keep that order.
		super.exec();
		logger.debug("PeticionInformacionDispensaciones1_5.exec() Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		
		byte[] bytesxmlRecibido = new SenderFacturacion().send(xmlVO.getXml(),null);
        // No charset is given, so the bytes are decoded with the platform default charset.
        String xmlRecibido=new String(bytesxmlRecibido);
        logger.debug("PeticionInformacionDispensaciones1_2.exec() :xmlRecibido:\n " +  Util.prettyPrint(xmlRecibido));

        // Unlike GestorConsultaMutua, the reply goes through postProcessXml before it is returned.
        return postProcessXml(xmlRecibido);
	}
		
	/**
	 * @return String con el nombre del gestor
	 */
	public String getName()
	{
		
		return "PeticionInformacionDispensaciones1_5";
	}
		
	/**
	 * Realiza el tratamiento del error ajustandolo al XML de salida 
	 * @param e excepcion con el error que debe ser formateado al XML de salida
	 * @return String con el XML de error. 
	 */
	public String getXMLError(APIException e)
	{
		
		// Logged before setCodigo, so the log keeps the code the exception arrived with.
		logger.error("Error en facturacion" + e.getCodigo() + " " + e.getDescripcion() + "\n" + Util.stack2string(e));
		// The error reply always carries 203 and "API", whatever the original code.
		e.setCodigo("203","API");
		return e.getXmlError("RespuestaPeticionInformacionDispensaciones",
				"http://NCD/eReceita/request/PeticionInformacionDispensaciones/v1_5",
				getSchemaLocationDeRespuesta("RespuestaPeticionInformacionDispensaciones_1.5.xsd"));
	}
}
