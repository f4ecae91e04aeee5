/*
 * Extends the 2.0 handler for version 3.0. It keeps the inherited operation name and the
 * MarcaDispensabilidad rewrite, sets the XSD and NCD versions at construction, and runs
 * identificacionFuenteDatosQ4 as soon as a request is attached.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaPrescripcionesActivas3_0 extends GestorConsultaPrescripcionesActivas2_0 {
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		this.xmlVO = xmlVO;
		// The request is stored first, so anything identificacionFuenteDatosQ4 reads from
		// this.xmlVO is the new request.
		identificacionFuenteDatosQ4();
	}
	
	public GestorConsultaPrescripcionesActivas3_0(){
		// The inherited preProcessXml sets only operation, so these values stay as set here.
		FichXsdVersion = "3.0";
		versionNCD = "2";
	}

	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaPrescripcionesActivas", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaPrescripcionesActivas/v3_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaPrescripcionesActivas_3.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaPrescripcionesActivas";
	}

}
