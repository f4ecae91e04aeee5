package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

/**
* Clase que automatiza la consulta de la lista de mensajes del paciente
 * Wrapper que recibe un xml que cumple el xsd consultaListaMensajesPaciente_1.0.xsd, y genera
 * el xml con formato microcentral correspondiente
	 */
public class GestorConsultaListaMensajesPaciente extends GestorSinFirmaFarmaceutico {

	/**
	 * Sets no operation and no versions. The operation is assigned in preProcessXml and the
	 * versions by the subclasses.
	 */
	public GestorConsultaListaMensajesPaciente() {
		super();
	}

	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaListaMensajesPaciente";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaListaMensajesPaciente/v1_0";
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaListaMensajesPaciente_1.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	public Object preProcessXml() throws APIException
	{
		// Assigned before delegating so it is in place for the shared processing, and inherited by
		// the 1_2 and 2_0 subclasses.
		operation="consultaListaMensajesPaciente";
		return super.preProcessXml();
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaListaMensajesPaciente";
	}

}
