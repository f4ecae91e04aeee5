package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

import org.apache.log4j.Logger;

/**
* Clase que automatiza la consulta de plan de dispensacion para el farmaceutico
 * Wrapper que recibe un xml que cumple el xsd consultaPlanDispensacion_1.0.xsd, y genera
 * el xml con formato microcentral correspondiente
	 */
public class GestorConsultaPlanDispensacion extends GestorSinFirmaFarmaceutico {

	public GestorConsultaPlanDispensacion() {
		super();
	}

	/**
	 * Static and declared in this class, so when GestorConsultaPlanDispensacion1_2 and 2_0 refer
	 * to logger, they log through this one.
	 */
	static Logger logger = Logger.getLogger(GestorConsultaPlanDispensacion.class);
		
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#confirmacionAlNodo(Object)
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException {
		// En este caso no hacemos nada
		return xml;
	}

	public String getXMLError(APIException e){
		String root = "tipoRespuestaConsultaPlanDispensacion";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaConsultaPlanDispensacion/v1_0";
		String cabecera = getSchemaLocationDeRespuesta("RespuestaConsultaPlanDispensacion_1.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * The operation name is consultaProximasDispensaciones, not the class name. The 1_2 subclass
	 * inherits it from here, and the 2_0 subclass reaches it through super.preProcessXml().
	 */
	public Object preProcessXml() throws APIException
	{
		// Aqui se diferencia la clase para decidir que servicio
		// se usara
		operation="consultaProximasDispensaciones";
		return super.preProcessXml();
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaPlanDispensacion";
	}

}
