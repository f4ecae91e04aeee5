package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

/**
 * Gestiona el envio de peticiones de facturacion a la secretaria
 * @see GestorFacturacion
 */
public class GestorFacturacion1_8 extends GestorFacturacion
{
	/**
	 * @return String con el nombre del gestor
	 */
	public String getName()
	{
		return "GestorFacturacion1_8";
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
		logger.error("Error en facturacion" + e.getCodigo() + " " + e.getDescripcion() + "\n" + Util.stack2string(e));
		// Whatever code the exception held, the error reply always carries 203 and "API".
		e.setCodigo("203","API");
		return e.getXmlError("RespuestaPeticionFacturacion",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionFacturacion/v1_8",
						getSchemaLocationDeRespuesta("RespuestaPeticionFacturacion_1.8.xsd"));
	}

}
