package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
 * Clase que automatiza la consulta de un mensaje del paciente
 * Wrapper que recibe un xml que cumple el xsd consultaMensajePaciente_2.0.xsd, y genera
 * el xml con formato microcentral correspondiente
	 */
public class GestorConsultaMensajePaciente2_0 extends GestorSinFirmaFarmaceutico {

	/**
	 * This class extends GestorSinFirmaFarmaceutico directly, not GestorConsultaMensajePaciente,
	 * so the operation must be set here, after super().
	 */
	public GestorConsultaMensajePaciente2_0() {
		super();
		operation="consultaMensajePaciente";
		this.FichXsdVersion = "2.0";
		this.versionNCD = "2";
	}

	/**
	 * Establecemos el objeto que contiene los datos necesarios para ejecutar una
	 * accion con el SM
	 */
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		// The request is logged before it is stored, so a null xmlVO fails here and leaves the
		// stored request unchanged.
		logger.debug(" GestorConsultaMensajePaciente2_0 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		// Must follow the assignment above because identificacionFuenteDatosQ4 takes no argument
		// and acts on this.xmlVO.
		this.identificacionFuenteDatosQ4();
	}
	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaMensajePaciente";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaMensajePaciente/v2_0";
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaMensajePaciente_2.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
		
		
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaMensajePaciente2_0";
	}
	
}
