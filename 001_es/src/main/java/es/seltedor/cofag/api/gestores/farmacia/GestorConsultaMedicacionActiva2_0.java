package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
* Clase que automatiza la consulta de medicacion activa (microcentral -> peticion)
 * Wrapper que recibe un xml que cumple el xsd consultaMedicacionActiva_2.0.xsd
 * Version nodo 2
 * Version 2.0
	 */
public class GestorConsultaMedicacionActiva2_0 extends GestorConsultaMedicacionActiva {

	/**
	 * Only the versions are set here. The operation is inherited from
	 * GestorConsultaMedicacionActiva.preProcessXml.
	 */
	public GestorConsultaMedicacionActiva2_0() {
		super();
		this.FichXsdVersion = "2.0";
		this.versionNCD = "2";
	}

	/**
	 * Establecemos el objeto que contiene los datos necesarios para ejecutar una
	 * accion con el SM
	 */
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {

		// Stored first because identificacionFuenteDatosQ4 takes no argument and acts on the
		// stored request.
		this.xmlVO = xmlVO;
		
		identificacionFuenteDatosQ4();
		
	}
	
	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaMedicacionActiva";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaMedicacionActiva/v2_0";
		// The v2_0 namespace and the 2.0 schema file must match FichXsdVersion.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaMedicacionActiva_2.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaMedicacionActiva2_0";
	}

}
