/*
 * Handles version 1.0 of the active prescriptions query for a pharmacy with no signing step. The
 * operation is named before the inherited preprocessing runs. The inherited response then goes
 * through a MarcaDispensabilidad rewrite before it is returned.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;

public class GestorConsultaPrescripcionesActivas1_0 extends GestorSinFirmaFarmaceutico{
	
	@Override
	public Object preProcessXml() throws APIException {
		operation = "consultaPrescripcionesActivas";
		return super.preProcessXml();
	}
	
	@Override
	public Object postProcessXml(Object xml) throws APIException {

		Object aux = super.postProcessXml(xml);
		// The cast needs super.postProcessXml to return a String; any other type throws
		// ClassCastException here. The rewrite gets the //MarcaDispensabilidad path and the values
		// "N" and "E", and its result replaces aux.
		aux = UtilXML.modificaNodo("//MarcaDispensabilidad", (String)aux, "N", "E");

		return aux;
	}
	
	@Override
	public String getXMLError(APIException e) {	
		return e.getXmlError("tipoRespuestaConsultaPrescripcionesActivas", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaPrescripcionesActivas/v1_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaPrescripcionesActivas_1.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaPrescripcionesActivas";
	}

}
