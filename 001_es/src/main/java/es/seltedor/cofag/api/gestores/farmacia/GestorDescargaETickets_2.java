/*
 * Wraps cached ticket XML in a version 1.2 RespuestaPeticionDispensacionesOffLine success reply,
 * then edits the tickets before returning them.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

/**
 * Construye el XML de respuesta a la peticion de dispensaciones offline a partir de los tickets en cache.
 */
public class GestorDescargaETickets_2 extends GestorDescargaETickets{

	@Override
	protected String buildXMLTicketsToAGF(String tickets) throws APIException {
		
		// The reply always reports NE0000 with the current time. The tickets string goes into
		// ListaEtickets unchanged, and an empty string leaves the list empty.
		String xml = "<?xml version=\"1.0\"?>" +
	    "    <tns:RespuestaPeticionDispensacionesOffLine" +
	    " xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v1_2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaPeticionDispensacionesOffLine_1.2.xsd\">" +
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
		
	// Besides the camino edit, TipoMotivoAnulacion and DescripcionTipoMotivoAnulacion are removed
	// from the tickets, while CodigoReceta is kept. Any edit failure is rethrown as code 9990100
	// from API.
	try {
			xml = UtilXML.modificaNodo("//camino", xml, "aplicacion_dispensacion_remota", "aplicacion_contingencia"); // modificamos el campo camino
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
		// Errors are wrapped with the v1_2 namespace and schema of the success reply.
		return e.getXmlError("RespuestaPeticionDispensacionesOffLine","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v1_2","RespuestaPeticionDispensacionesOffLine_1.2.xsd");
	}
}
