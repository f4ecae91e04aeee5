package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
* Clase que automatiza la descarga de estupefacientes ACCDR
 * Wrapper que recibe un xml que cumple el xsd descargaEstupefacientesACCDR_2.0.xsd
 * Version nodo 2
 * Version XSD 2.0
	 */
public class GestorConsultaEstupefacientesACCDR2_0 extends GestorSinFirmaFarmaceutico {

	/**
	 * Sets operation and both versions after super(), so these values replace any defaults from
	 * the base constructor. Requests here and their error replies both follow version 2.0.
	 */
	public GestorConsultaEstupefacientesACCDR2_0() {
		super();		
		operation="descargaEstupefacientesACCDR";
		this.FichXsdVersion = "2.0";
		this.versionNCD = "2";
	}

	/**
	 * Establecemos el objeto que contiene los datos necesarios para ejecutar una
	 * accion con el SM
	 */
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		// The request is logged before it is stored, so a null xmlVO fails here and the stored
		// request stays unchanged.
		logger.debug(" GestorConsultaEstupefacientesACCDR1_0 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
	}

	public String getXMLError(APIException e){
		String root = "tipoRespuestaDescargaEstupefacientesACCDR";
		String NS = "http://NCD/eReceita/request/" +
		"peticionesyrespuestas/RespuestaDescargaEstupefacientesACCDR/v2_0";
		// Root, namespace suffix v2_0 and schema file name must all refer to the same version.
		String cabecera = getSchemaLocationDeRespuesta("RespuestaDescargaEstupefacientesACCDR_2.0.xsd");
		return e.getXmlError(root,NS,cabecera);
	}
	
	/**
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorConsultaEstupefacientesACCDR2_0";
	}

}
