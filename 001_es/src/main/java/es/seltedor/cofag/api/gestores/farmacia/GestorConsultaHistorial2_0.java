package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
* Clase que automatiza la consulta de historial (microcentral -> peticion)
 * Wrapper que recibe un xml que cumple el xsd consultaHistorial_2.0.xsd
 * Version XSD 2.0
 * Version nodo 2 
	 */
public class GestorConsultaHistorial2_0 extends GestorConsultaHistorial  {

	/**
	 * Only the versions are set here. The operation is inherited from
	 * GestorConsultaHistorial.preProcessXml.
	 */
	public GestorConsultaHistorial2_0() {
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
		// Logged after the call, so the output shows this.xmlVO as it stands once
		// identificacionFuenteDatosQ4 has run.
		logger.debug("GestorConsultaHistorial2_0.setXmlVO. XML identificacionFuenteDatosQ4: " + Util.prettyPrint(this.xmlVO.getXml()));
		
	}
	
	
	
	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaHistorial";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaHistorial/v2_0";
		// The v2_0 namespace and the 2.0 schema file must match FichXsdVersion.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaHistorial_2.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaHistorial2_0";
	}

}
