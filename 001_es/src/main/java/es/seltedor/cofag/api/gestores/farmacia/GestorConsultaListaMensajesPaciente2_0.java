package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
* Clase que automatiza la consulta de la lista de mensajes del paciente
 * Wrapper que recibe un xml que cumple el xsd consultaListaMensajesPaciente_2.0.xsd
 *  Version microCentral = 2
 *  Version xsd =  2.0
	 */
public class GestorConsultaListaMensajesPaciente2_0 extends GestorConsultaListaMensajesPaciente {

	/**
	 * Only the versions are set here. The operation is inherited from
	 * GestorConsultaListaMensajesPaciente.preProcessXml.
	 */
	public GestorConsultaListaMensajesPaciente2_0() {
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
		// and acts on the stored request.
		identificacionFuenteDatosQ4();
	}

	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaListaMensajesPaciente";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaListaMensajesPaciente/v2_0";
		// The v2_0 namespace and the 2.0 schema file must match FichXsdVersion.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaListaMensajesPaciente_2.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaListaMensajesPaciente2_0";
	}

}
