package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaDispensacionesFarmacia4_0 extends GestorConsultaDispensacionesFarmacia {
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		this.xmlVO = xmlVO;		
		// Same source check as 3.0, run after the field is set to this request.
		identificacionFuenteDatosQ4();
	}
	
	/**
	 * Schema version 4.0, with versionNCD fixed to "2".
	 */
	public GestorConsultaDispensacionesFarmacia4_0(){		
		this.FichXsdVersion = "4.0";
		versionNCD="2";
	}
	
	/** 
	 * Metodo con el que se genera el xml de la respuesta en caso de error.
	 * @param e la excepcion producida
	 * @return el xml de la respuesta de error
	 */
	@Override
	public String getXMLError(APIException e) {
		// Error responses follow the v4_0 namespace and schema.
		return e.getXmlError("tipoRespuestaConsultaDispensacionesRealizadasFarmacia",
				"http://NCD/eReceita/request/peticionesyrespuestas/" +
				"RespuestaConsultaDispensacionesRealizadasFarmacia/v4_0", 
				getSchemaLocationDeRespuesta(
						"RespuestaConsultaDispensacionesRealizadasFarmacia_4.0.xsd"));
	}
	
	@Override
	public String getName(){
		return "GestorConsultaDispensacionesFarmacia4_0";
	}

}
