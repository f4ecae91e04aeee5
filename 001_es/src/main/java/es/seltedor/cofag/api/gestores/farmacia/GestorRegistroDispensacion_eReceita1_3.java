/*
 * Subclass for eReceita version 1.3 that sets FichXsdVersion to 1.3 and answers errors with the
 * 1.3 response namespace and schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

public class GestorRegistroDispensacion_eReceita1_3 extends GestorRegistroDispensacion_eReceita1_2 {
	public Object preProcessXml() throws APIException {
		// Set before super.preProcessXml() so the value is already in place during that call.
		FichXsdVersion="1.3";
		return super.preProcessXml();
	}


	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaRegistroDispensacion_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacion_eReceita/v1_3", this.getSchemaLocationDeRespuesta("RespuestaRegistroDispensacion_eReceita_1.3.xsd"));
	}

}
