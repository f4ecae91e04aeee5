package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
* Clase que automatiza la consulta de historial (microcentral -> peticion)
 * Wrapper que recibe un xml que cumple el xsd consultaHistorial_1.2.xsd
 * Version 1.2
 * Version nodo 2
	 */
public class GestorConsultaHistorial1_2 extends GestorConsultaHistorial  {

	/**
	 * Only the versions are set here. The operation comes from
	 * GestorConsultaHistorial.preProcessXml, which this class does not override.
	 */
	public GestorConsultaHistorial1_2() {
		super();
		this.FichXsdVersion = "1.2";
		this.versionNCD = "2";
	}

	/**
	 * Establecemos el objeto que contiene los datos necesarios para ejecutar una
	 * accion con el SM
	 */
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug(" GestorConsultaHistorial1_2 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		// Runs after the request is stored because esLecturaBanda takes no argument and can only
		// act on the stored request.
		this.esLecturaBanda();
	}
	
	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaHistorial";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaHistorial/v1_2";
		// The v1_2 namespace and the 1.2 schema file must change together with FichXsdVersion.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaHistorial_1.2.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaHistorial1_2";
	}

}
