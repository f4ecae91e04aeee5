package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
 * Clase que automatiza la consulta de plan de dispensacion para el farmaceutico
 * Wrapper que recibe un xml que cumple el xsd consultaPlanDispensacion_2.0.xsd, y genera
 * el xml con formato microcentral correspondiente
 */
public class GestorConsultaPlanDispensacion2_0 extends GestorConsultaPlanDispensacion {

	/**
	 * Only the versions are set here. The operation comes from
	 * GestorConsultaPlanDispensacion.preProcessXml, reached through super at the end of the
	 * override below.
	 */
	public GestorConsultaPlanDispensacion2_0() {
		super();
		this.FichXsdVersion = "2.0";
		this.versionNCD = "2";
	}

	/**
	 * Establecemos el objeto que contiene los datos necesarios para ejecutar una
	 * accion con el SM
	 */
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		this.xmlVO = xmlVO;
		// Must follow the assignment above because identificacionFuenteDatosQ4 takes no argument
		// and acts on this.xmlVO.
		identificacionFuenteDatosQ4();
	}
	
	/**
	 * Consulta del plan de dispensacion.
	 * Solo se admiten pacientes gallegos, identificados con tipo de documento CIP o IdTIS.
	 * Con cualquier otro tipo de documento se devuelve al punto de dispensacion el error:
	 * "La consulta de plan dispensacion no esta disponible para pacientes no gallegos. \n El identificador <tipo de documento> no es valido".
	 */
	public Object preProcessXml() throws APIException {
		// The root element name is read from the request itself, so the XPath below works whatever
		// the root is called.
		String pathToRootElement = UtilXML.getRootElementName(xmlVO.getXml());
		String tipodoc = UtilXML.recuperaDatoXPath(xmlVO.getXml(), pathToRootElement + "/IdentificacionPaciente/TipoDocumento");
		UtilXML.recuperaDatoXPath(xmlVO.getXml(), pathToRootElement + "/IdentificacionPaciente/TipoDocumento");
		logger.info("Consulta Plan Dispensacion. Tipo DOC "+ tipodoc);
		// The comparison ignores case, so "cip" and "IDTIS" pass. Any other value throws before
		// super.preProcessXml(), so a rejected request never reaches the inherited step that sets
		// the operation.
		if (!(tipodoc.equalsIgnoreCase("CIP") || tipodoc.equalsIgnoreCase("IdTIS"))){
			String msg = "GestorConsultaPlanDispensacion.preProcessXml(). Error. La consulta de plan dispensacion no esta disponible para pacientes no gallegos. \n El identificador " + tipodoc + " no es valido";
			// Code 9990120. The long message includes the rejected tipodoc, while the third
			// argument gives the shorter text without it.
			throw new APIException("9990120", msg, "La consulta de plan dispensacion no esta disponible para pacientes no gallegos","API");
		}
		return super.preProcessXml();
	}

	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaPlanDispensacion";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaPlanDispensacion/v2_0";
		// The v2_0 namespace and the 2.0 schema file must match FichXsdVersion.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaPlanDispensacion_2.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaPlanDispensacion2_0";
	}

}
