package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

/**
* Clase que automatiza la consulta de identificacion del facultativo
 * Wrapper que recibe un xml que cumple el xsd consultaIdentificacionFacultativo_1.0.xsd
 * Version Microcentral (Peticion)= 2
	 */
public class GestorConsultaIdentificacionFacultativo extends GestorSinFirmaFarmaceutico {

	/**
	 * Unlike the historial classes, operation is fixed in the constructor, so it holds from
	 * creation without any preProcessXml override.
	 */
	public GestorConsultaIdentificacionFacultativo() {
		super();
		
		operation="consultaIdentificacionFacultativo";
		this.FichXsdVersion = "1.0";
		this.versionNCD = "2";
	}

	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaIdentificacionFacultativo";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaIdentificacionFacultativo/v1_0";
		// Root, namespace suffix v1_0 and schema file must describe the same response version as
		// FichXsdVersion.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaIdentificacionFacultativo_1.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaIdentificacionFacultativo";
	}

}
