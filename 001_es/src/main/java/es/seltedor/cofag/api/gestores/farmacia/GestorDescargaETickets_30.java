/*
 * Wraps cached ticket XML in a version 3.0 RespuestaPeticionDispensacionesOffLine success reply
 * and returns it without editing the tickets.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

/**
 * Construye el XML de respuesta a la peticion de dispensaciones offline a partir de los tickets en cache.
 */
public class GestorDescargaETickets_30 extends GestorDescargaETickets{

	@Override
	protected String buildXMLTicketsToAGF(String tickets) throws APIException {
		
		// The reply always reports NE0000 with the current time. The tickets string is inserted
		// verbatim, so every field the cache holds is kept; an empty string gives an empty
		// ListaEtickets, and by Java string concatenation a null tickets value becomes the text
		// null.
		String xml = "<?xml version=\"1.0\"?>" +
	    "    <tns:RespuestaPeticionDispensacionesOffLine" +
	    " xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v3_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaPeticionDispensacionesOffLine_3.0.xsd\">" +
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
		
		// No node edits are made, so this builder never sets code 9990100 itself.
		return xml;
	}
		
	public String getXMLError(APIException e) {
		// Errors use the v3_0 namespace and schema of the success reply.
		return e.getXmlError("RespuestaPeticionDispensacionesOffLine","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v3_0","RespuestaPeticionDispensacionesOffLine_3.0.xsd");
	}
}
