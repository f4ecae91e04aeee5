package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
 * Clase que automatiza la consulta de medicacion activa (microcentral -> peticion)
 * Wrapper que recibe un xml que cumple el xsd consultaMedicacionActiva_1.2.xsd
 * Version 1.2
 * Version nodo 2
 */
public class GestorConsultaMedicacionActiva1_2 extends GestorConsultaMedicacionActiva {

	/**
	 * Only the versions are set here. The operation is inherited from
	 * GestorConsultaMedicacionActiva.preProcessXml.
	 */
	public GestorConsultaMedicacionActiva1_2() {
		super();
		this.FichXsdVersion = "1.2";
		this.versionNCD = "2";
	}

	/**
	 * Establecemos el objeto que contiene los datos necesarios para ejecutar una
	 * accion con el SM
	 */
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		// The request is logged before it is stored, so a null xmlVO fails here and leaves the
		// stored request unchanged.
		logger.debug(" GestorConsultaMedicacionActiva1_2 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		// Called after storing because esLecturaBanda takes no argument and acts on this.xmlVO.
		this.esLecturaBanda();
	}
	
	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaMedicacionActiva";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaMedicacionActiva/v1_2";
		// The v1_2 namespace and the 1.2 schema file must change together with FichXsdVersion.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaMedicacionActiva_1.2.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaMedicacionActiva1_2";
	}

}
