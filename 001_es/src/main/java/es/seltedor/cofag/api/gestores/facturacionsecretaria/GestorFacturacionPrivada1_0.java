package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

/**
 * Gestiona el envio de peticiones de facturacion privada a la secretaria
 * @see GestorFacturacion
 */
public class GestorFacturacionPrivada1_0 extends GestorFacturacion
{
	/**
	 * @return String con el nombre del gestor
	 */
	public String getName()
	{
		return "GestorFacturacionPrivada1_0";
	}
		
	/**
	 * Realiza el tratamiento del error ajustandolo al XML de salida 
	 * @param e excepcion con el error que debe ser formateado al XML de salida
	 * @return String con el XML de error. 
	 */
	public String getXMLError(APIException e)
	{
		// This class declares no logger, so this is the one visible from GestorFacturacion. It
		// runs before setCodigo to log the original code.
		logger.error("Error en facturacion privada " + e.getCodigo() + " " + e.getDescripcion() + "\n" + Util.stack2string(e));
		// Whatever code the exception held, the private billing error reply always carries 203 and
		// "API".
		e.setCodigo("203","API");
		return e.getXmlError("RespuestaPeticionFacturacionPrivada",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionFacturacionPrivada/v1_0",
						getSchemaLocationDeRespuesta("RespuestaPeticionFacturacionPrivada_1.0.xsd"));
	}

}
