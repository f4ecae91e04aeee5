/*
 * Synchronization handler for the 1_1 format: exec comes from GestorSincronizacion, and only the
 * name and the error response's namespace and schema file change.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;

import org.apache.log4j.Logger;

/**
 * Gestor de la operación de Sincronización <br>
 * petición xml:PeticionSincronizacion1_1<br>
 * respuesta xml:RespuestaSincronizacion1_1
 */
public class GestorSincronizacion1_1 extends GestorSincronizacion {

	/**
	 * The inherited exec logs through GestorSincronizacion's own static logger, not this one.
	 */
	static Logger logger = Logger.getLogger(GestorSincronizacion1_1.class);
	
	@Override
	public String getName() {
		return "GestorSincronizacion1_1";
	}

	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaSincronizacion","http://NCD/eReceita/request/RespuestaSincronizacion/v1_1",getSchemaLocationDeRespuesta("RespuestaSincronizacion_1.1.xsd"));
	}

}
