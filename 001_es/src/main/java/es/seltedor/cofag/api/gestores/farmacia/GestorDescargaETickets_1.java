/*
 * Wraps cached ticket XML in a version 1.1 RespuestaPeticionDispensacionesOffLine success reply,
 * then edits the tickets before returning them.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

/**
 * Construye el XML de respuesta a la peticion de dispensaciones offline a partir de los tickets en cache.
 */
public class GestorDescargaETickets_1 extends GestorDescargaETickets{

	@Override
	protected String buildXMLTicketsToAGF(String tickets) throws APIException {
		
		// The reply always reports NE0000 with the current time as year-month-day, a literal T,
		// then 24-hour time to the second. The tickets string is spliced in verbatim, so an empty
		// string gives an empty ListaEtickets.
		String xml = "<?xml version=\"1.0\"?>" +
	    "    <tns:RespuestaPeticionDispensacionesOffLine" +
	    " xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v1_1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaPeticionDispensacionesOffLine_1.1.xsd\">" +
	    "       <RespuestaOperacion>" +
	    "         <FechaHora>" + Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss") + "</FechaHora>" +
	    "         <CodigoRespuesta>NE0000</CodigoRespuesta>" +
	    "         <DescripcionCorta>Operación realizada con exito</DescripcionCorta>" +
	    "         <Descripcion>Operación realizada con exito</Descripcion>" +
	    "       </RespuestaOperacion>" +
	    "      <ListaEtickets>" +
		tickets +
		"      </ListaEtickets>" +
	    "    </tns:RespuestaPeticionDispensacionesOffLine>"
		;
		// The camino edit is given aplicacion_dispensacion_remota and aplicacion_contingencia, and
		// CodigoReceta is removed from the tickets. A failing edit is rethrown with code 9990100
		// and source API.
		try {
			xml = UtilXML.modificaNodo("//camino", xml, "aplicacion_dispensacion_remota", "aplicacion_contingencia"); // modificamos el campo camino
			xml = UtilXML.eliminaNodo("ListaEtickets/Eticket/CodigoReceta", xml, "CodigoReceta");
			xml = UtilXML.modificaNodo("//camino", xml, "aplicacion_dispensacion_remota", "aplicacion_contingencia"); // modificamos el campo camino
		}
		catch (APIException e) {
			e.setCodigo("9990100", "API");
			throw e;
		}
		return xml;
	}

	@Override
	public String getXMLError(APIException e) {
		// Errors use the same root, v1_1 namespace and schema as the success reply.
		return e.getXmlError("RespuestaPeticionDispensacionesOffLine","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v1_1","RespuestaPeticionDispensacionesOffLine_1.1.xsd");
	}
}
