package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

/**
 * Gestor de la consulta de dispensaciones de la farmacia para la version 1.2
 * del esquema.
 */
public class GestorConsultaDispensacionesFarmacia1_2 extends GestorConsultaDispensacionesFarmacia {

	/**
	 * Se recibe el xml y se comprueba si es lectura de banda o no.
	 * 
	 * @throws APIException
	 */
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug(" GestorConsultaDispensacionesFarmacia1_2 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		// The field is set before esLecturaBanda() runs, so the check works on this request.
		this.xmlVO = xmlVO;		
		esLecturaBanda();
	}
	
	/**
	 * Only the schema version differs from the parent, with versionNCD fixed to "2".
	 */
	public GestorConsultaDispensacionesFarmacia1_2(){		
		this.FichXsdVersion = "1.2";
		versionNCD="2";
	}
	/** 
	 * Metodo con el que se genera el xml de la respuesta en caso de error.
	 * @param e la excepcion producida
	 * @return el xml de la respuesta de error
	 */
	@Override
	public String getXMLError(APIException e) {
		// Error responses follow the v1_2 namespace and the 1.2 schema file.
		return e.getXmlError("tipoRespuestaConsultaDispensacionesRealizadasFarmacia",
				"http://NCD/eReceita/request/peticionesyrespuestas/" +
				"RespuestaConsultaDispensacionesRealizadasFarmacia/v1_2", 
				getSchemaLocationDeRespuesta(
						"RespuestaConsultaDispensacionesRealizadasFarmacia_1.2.xsd"));
	}
	
	@Override
	public String getName(){
		return "GestorConsultaDispensacionesFarmacia1_2";
	}

}
