package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

/**
* Clase que automatiza la consulta de un mensaje del paciente
 * Wrapper que recibe un xml que cumple el xsd consultaMensajePaciente_1.0.xsd, y genera
 * el xml con formato microcentral correspondiente
	 */
public class GestorConsultaMensajePaciente extends GestorSinFirmaFarmaceutico {

	/**
	 * Sets no operation and no versions. The operation is assigned in preProcessXml, just before
	 * delegating.
	 */
	public GestorConsultaMensajePaciente() {
		super();
	}

	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaMensajePaciente";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaMensajePaciente/v1_0";
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaMensajePaciente_1.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	public Object preProcessXml() throws APIException
	{
		// Assigned before delegating so the shared processing already sees it. Subclasses that do
		// not override this method inherit it.
		operation="consultaMensajePaciente";
		return super.preProcessXml();
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaMensajePaciente";
	}

}
