/*
 * Billing handler for the 1_2 format: it inherits exec from GestorFacturacion and changes only the
 * name and the error response's namespace and schema file.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

/**
 * Realiza una petición de facturación<br>
 * petición xml:PeticionPlataformaFacturacion1_2<br>
 * respuesta xml:RespuestaPeticionFacturacion1_2
 */
public class GestorFacturacion1_2 extends GestorFacturacion {

	@Override
	public String getName() {
		return "GestorFacturacion1_2";
	}
	
	@Override
	public String getXMLError(APIException e) {
		// Uses the parent's static logger; any incoming code is replaced by 203 with origin API,
		// as in the parent.
		logger.error("Error en facturacion"+e.getCodigo()+" "+e.getDescripcion()+"\n"+Util.stack2string(e));
		e.setCodigo("203", "API");
		return e.getXmlError("RespuestaPeticionFacturacion","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionFacturacion/v1_2",getSchemaLocationDeRespuesta("RespuestaPeticionFacturacion_1.2.xsd"));
	}
}
