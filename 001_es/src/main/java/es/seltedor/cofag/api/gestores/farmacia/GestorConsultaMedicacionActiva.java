package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

/**
* Clase que automatiza la consulta de medicacion activa (microcentral -> peticion)
 * Wrapper que recibe un xml que cumple el xsd consultaMedicacionActiva_1.0.xsd
 * Version nodo 2
 * Version xsd 1.0
	 */
public class GestorConsultaMedicacionActiva extends GestorSinFirmaFarmaceutico {

	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaMedicacionActiva";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaMedicacionActiva/v1_0";
		// Root, namespace suffix v1_0 and schema file must describe the same response version.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaMedicacionActiva_1.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * The 1_2 and 2_0 subclasses do not override this, so they get consultaMedicacionActiva from
	 * here. It is set before delegating so the shared processing already sees it.
	 */
	public Object preProcessXml() throws APIException
	{
		// Aqui se diferencia la clase para decidir que servicio
		// se usara
		operation="consultaMedicacionActiva";
		
		return super.preProcessXml();
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaMedicacionActiva";
	}

}
