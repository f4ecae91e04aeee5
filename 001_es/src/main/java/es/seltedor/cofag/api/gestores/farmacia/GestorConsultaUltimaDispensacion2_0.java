/*
 * Extends the base last dispensation handler for XSD version 2.0. It keeps the inherited operation
 * naming in preProcessXml and sets the versions at construction. On attach, it stores the request
 * without logging and calls identificacionFuenteDatosQ4.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaUltimaDispensacion2_0 extends GestorConsultaUltimaDispensacion {
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		this.xmlVO = xmlVO;
		// Runs after the assignment, so it works on the request just attached.
		identificacionFuenteDatosQ4();
	}

	public GestorConsultaUltimaDispensacion2_0() {
		// operation is left to the inherited preProcessXml, which assigns it at each call.
		FichXsdVersion = "2.0";
		versionNCD = "2";
	}
	
	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaUltimaDispensacion", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaUltimaDispensacion/v2_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaUltimaDispensacion_2.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaUltimaDispensacion2_0";
	}

}
