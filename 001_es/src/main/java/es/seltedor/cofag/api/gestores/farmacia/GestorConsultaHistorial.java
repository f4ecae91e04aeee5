package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

/**
	 * Clase que automatiza la consulta de historial (microcentral -> peticion)
	 * Wrapper que recibe un xml que cumple el xsd consultaHistorial_1.0.xsd, y genera
	 * el xml con formato nodo 2 correspondiente
	 */
public class GestorConsultaHistorial extends GestorSinFirmaFarmaceutico {

	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaHistorial";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaHistorial/v1_0";
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaHistorial_1.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}

	public Object preProcessXml() throws APIException
	{
		// Set here rather than in a constructor, so the 1_2 and 2_0 subclasses get it without
		// setting it themselves. It is assigned before delegating so it is already in place for
		// the shared processing.
		operation="consultaHistorial";
		return super.preProcessXml();
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaHistorial";
	}

}
