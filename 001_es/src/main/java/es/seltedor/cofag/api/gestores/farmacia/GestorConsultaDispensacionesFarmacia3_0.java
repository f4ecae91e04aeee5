package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaDispensacionesFarmacia3_0 extends GestorConsultaDispensacionesFarmacia {
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		this.xmlVO = xmlVO;		
		// From 3.0 on, identificacionFuenteDatosQ4() replaces esLecturaBanda(), and the incoming
		// request is not logged.
		identificacionFuenteDatosQ4();
	}
	
	/**
	 * Schema version 3.0, with versionNCD fixed to "2".
	 */
	public GestorConsultaDispensacionesFarmacia3_0(){		
		this.FichXsdVersion = "3.0";
		versionNCD="2";
	}
	
	/** 
	 * Metodo con el que se genera el xml de la respuesta en caso de error.
	 * @param e la excepcion producida
	 * @return el xml de la respuesta de error
	 */
	@Override
	public String getXMLError(APIException e) {
		// Error responses follow the v3_0 namespace and schema.
		return e.getXmlError("tipoRespuestaConsultaDispensacionesRealizadasFarmacia",
				"http://NCD/eReceita/request/peticionesyrespuestas/" +
				"RespuestaConsultaDispensacionesRealizadasFarmacia/v3_0", 
				getSchemaLocationDeRespuesta(
						"RespuestaConsultaDispensacionesRealizadasFarmacia_3.0.xsd"));
	}
	
	@Override
	public String getName(){
		return "GestorConsultaDispensacionesFarmacia3_0";
	}

}
