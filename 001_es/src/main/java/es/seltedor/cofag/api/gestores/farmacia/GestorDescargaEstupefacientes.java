package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

/**
 * Clase gestora de la funcionalidad de comunicación con el nodo de descarga de estupefacientes,
 * concretamente sobre la versión 1.0 del esquema de entrada
 *
 */
public class GestorDescargaEstupefacientes extends GestorSinFirmaFarmaceutico {


	
	/**
	 * These inherited fields are set in the constructor, so they already hold when preProcessXml
	 * runs.
	 */
	public GestorDescargaEstupefacientes(){
		FichXsdVersion = "1.0";
		versionNCD = "2";

	}
	
	public Object preProcessXml() throws APIException{	
		// operation is assigned before the call to super.preProcessXml(), so the parent call sees
		// it.
		operation = "descargaEstupefacientes";				
		return super.preProcessXml();		
	}	

	/** Obtenemos el xml con el elemento de error devuelto desde el API
	* @param e Excepcion
	* @return El XML de salida
	*/
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaDescargaEstupefacientes","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaDescargaEstupefacientes/v1_0",getSchemaLocationDeRespuesta("RespuestaDescargaEstupefacientes_1.0.xsd"));
	}
	
	/**
	 * GestorDescargaEstupefacientes2_0 returns this same name.
	 */
	public String getName() {
		return "GestorDescargaEstupefacientes";
	}
}
