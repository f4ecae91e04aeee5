/*
 * Handles the consultaPrescripcionesActivasCompleta request at XSD version 3.0. The constructor
 * fixes the operation and versions. On attach, the request is stored without logging and
 * identificacionFuenteDatosQ4 is called. Errors use the 3.0 response schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaPrescripcionesActivasCompleta3_0 extends GestorSinFirmaFarmaceutico {
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		this.xmlVO = xmlVO;
		// Called after the field is set, so it sees the request just attached.
		identificacionFuenteDatosQ4();
	}

	public GestorConsultaPrescripcionesActivasCompleta3_0() {
		operation = "consultaPrescripcionesActivasCompleta";
		FichXsdVersion = "3.0";
		versionNCD = "2";
	}
	
	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaPrescripcionesActivasCompleta", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaPrescripcionesActivas/v3_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaPrescripcionesActivas_3.0.xsd"));
	}


	@Override
	public String getName() {
		return "GestorConsultaPrescripcionesActivasCompleta3_0";
	}

}
