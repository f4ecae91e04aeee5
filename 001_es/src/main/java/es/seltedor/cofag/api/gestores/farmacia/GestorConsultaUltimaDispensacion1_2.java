/*
 * Extends the base last dispensation handler for XSD version 1.2. The operation name is still set
 * in the inherited preProcessXml. The constructor sets only the versions. setXmlVO logs the
 * request, stores it and calls esLecturaBanda. Errors use the 1.2 response schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaUltimaDispensacion1_2 extends GestorConsultaUltimaDispensacion {
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		// xmlVO is dereferenced before it is stored, so a null request throws here with no state
		// changed.
		logger.debug(" GestorConsultaUltimaDispensacion1_2 Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		esLecturaBanda();
	}

	public GestorConsultaUltimaDispensacion1_2() {
		// operation is not set here; it stays unset until the inherited preProcessXml runs.
		FichXsdVersion = "1.2";
		versionNCD = "2";
	}
	
	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaUltimaDispensacion", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaUltimaDispensacion/v1_2",
				getSchemaLocationDeRespuesta("RespuestaConsultaUltimaDispensacion_1.2.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaUltimaDispensacion1_2";
	}

}
