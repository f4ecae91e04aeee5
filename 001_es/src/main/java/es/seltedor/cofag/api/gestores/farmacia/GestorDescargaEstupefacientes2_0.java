package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

/**
 * Clase gestora de la funcionalidad de comunicación con el nodo de descarga de estupefacientes,
 * concretamente sobre la versión 2.0 del esquema de entrada
 *
 */
public class GestorDescargaEstupefacientes2_0 extends GestorSinFirmaFarmaceutico {



	/**
	 * This differs from GestorDescargaEstupefacientes only in request schema version "2.0" and the
	 * v2_0 error namespace. versionNCD stays "2".
	 */
	public GestorDescargaEstupefacientes2_0(){
		FichXsdVersion = "2.0";
		versionNCD = "2";

	}

	public Object preProcessXml() throws APIException{
		operation = "descargaEstupefacientes";
		return super.preProcessXml();
	}

	/** Obtenemos el xml con el elemento de error devuelto desde el API
	* @param e Excepcion
	* @return El XML de salida
	*/
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaDescargaEstupefacientes","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaDescargaEstupefacientes/v2_0",getSchemaLocationDeRespuesta("RespuestaDescargaEstupefacientes_1.0.xsd"));
	}

	/**
	 * This name is the same one the 1.0 handler returns.
	 */
	public String getName() {
		return "GestorDescargaEstupefacientes";
	}
}
