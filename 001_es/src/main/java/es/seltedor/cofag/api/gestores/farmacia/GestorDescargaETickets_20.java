/*
 * Wraps cached ticket XML in a version 2.0 RespuestaPeticionDispensacionesOffLine success reply
 * and strips two fields from the tickets before returning them.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

/**
 * Construye el XML de respuesta a la peticion de dispensaciones offline a partir de los tickets en cache.
 */
public class GestorDescargaETickets_20 extends GestorDescargaETickets{

	@Override
	protected String buildXMLTicketsToAGF(String tickets) throws APIException {
		
		// The reply always reports NE0000 with the current time. The tickets string is spliced
		// into ListaEtickets unchanged, so an empty string gives an empty list.
		String xml = "<?xml version=\"1.0\"?>" +
	    "    <tns:RespuestaPeticionDispensacionesOffLine" +
	    " xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v2_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaPeticionDispensacionesOffLine_2.0.xsd\">" +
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
		
	// Unlike the 1.1 and 1.2 builders, camino is left as received; only TipoMotivoAnulacion and
	// DescripcionTipoMotivoAnulacion are removed. A failure is rethrown as code 9990100 from API.
	try {
			xml = UtilXML.eliminaNodo("ListaEtickets/Eticket/TipoMotivoAnulacion", xml, "TipoMotivoAnulacion");
			xml = UtilXML.eliminaNodo("ListaEtickets/Eticket/DescripcionTipoMotivoAnulacion", xml, "DescripcionTipoMotivoAnulacion");
		}
		catch (APIException e) {
			e.setCodigo("9990100", "API");
			throw e;
		}
		return xml;
	}
		
	public String getXMLError(APIException e) {
		// Errors use the v2_0 namespace and schema of the success reply.
		return e.getXmlError("RespuestaPeticionDispensacionesOffLine","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v2_0","RespuestaPeticionDispensacionesOffLine_2.0.xsd");
	}
}
