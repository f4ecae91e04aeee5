package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
 * Clase que automatiza la consulta de un mensaje del paciente
 * Wrapper que recibe un xml que cumple el xsd consultaMensajePaciente_1.2.xsd, y genera
 * el xml con formato microcentral correspondiente
	 */
public class GestorConsultaMensajePaciente1_2 extends GestorSinFirmaFarmaceutico {

	/**
	 * This class extends GestorSinFirmaFarmaceutico directly, not GestorConsultaMensajePaciente,
	 * so the operation must be set here. It is set after super() so it replaces any base default.
	 */
	public GestorConsultaMensajePaciente1_2() {
		super();
		operation="consultaMensajePaciente";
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
		logger.debug(" GestorConsultaMensajePaciente1_2 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		// Called after storing because esLecturaBanda takes no argument and acts on this.xmlVO.
		this.esLecturaBanda();
	}
	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaMensajePaciente";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaMensajePaciente/v1_2";
		// The v1_2 namespace and the 1.2 schema file must change together with FichXsdVersion.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaMensajePaciente_1.2.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaMensajePaciente1_2";
	}
	
}
