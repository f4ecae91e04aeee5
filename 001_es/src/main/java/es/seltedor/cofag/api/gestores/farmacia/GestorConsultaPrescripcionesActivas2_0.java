/*
 * Handles version 2.0 of the active prescriptions query through the same steps as 1.0: it names
 * the operation, delegates, then rewrites MarcaDispensabilidad in the response. Only the error
 * namespace and schema differ. GestorConsultaPrescripcionesActivas3_0 extends this class, so it
 * inherits the operation name and the rewrite.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;

public class GestorConsultaPrescripcionesActivas2_0 extends GestorSinFirmaFarmaceutico{
	
	@Override
	public Object preProcessXml() throws APIException {
		operation = "consultaPrescripcionesActivas";
		return super.preProcessXml();
	}
	
	@Override
	public Object postProcessXml(Object xml) throws APIException {
		
		  Object aux = super.postProcessXml(xml);
		// The inherited result is cast to String, so a non-String response fails here with
		// ClassCastException before the rewrite.
		aux = UtilXML.modificaNodo("//MarcaDispensabilidad", (String)aux, "N", "E");
		return aux;
	}
	
	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaPrescripcionesActivas", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaPrescripcionesActivas/v2_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaPrescripcionesActivas_2.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaPrescripcionesActivas";
	}

}
