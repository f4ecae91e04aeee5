package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaDispensacionesFarmacia2_0 extends GestorConsultaDispensacionesFarmacia {
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug(" GestorConsultaDispensacionesFarmacia2_0 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		// The field is set before esLecturaBanda() runs, so the check works on this request.
		this.xmlVO = xmlVO;		
		esLecturaBanda();
	}
	
	
	/**
	 * Schema version 2.0, with versionNCD fixed to "2".
	 */
	public GestorConsultaDispensacionesFarmacia2_0(){		
		this.FichXsdVersion = "2.0";
		versionNCD="2";
	}
	
	/** 
	 * Metodo con el que se genera el xml de la respuesta en caso de error.
	 * @param e la excepcion producida
	 * @return el xml de la respuesta de error
	 */
	@Override
	public String getXMLError(APIException e) {
		// Error responses follow the v2_0 namespace and the 2.0 schema file.
		return e.getXmlError("tipoRespuestaConsultaDispensacionesRealizadasFarmacia",
				"http://NCD/eReceita/request/peticionesyrespuestas/" +
				"RespuestaConsultaDispensacionesRealizadasFarmacia/v2_0", 
				getSchemaLocationDeRespuesta(
						"RespuestaConsultaDispensacionesRealizadasFarmacia_2.0.xsd"));
	}
	
	@Override
	public String getName(){
		return "GestorConsultaDispensacionesFarmacia2_0";
	}

}
