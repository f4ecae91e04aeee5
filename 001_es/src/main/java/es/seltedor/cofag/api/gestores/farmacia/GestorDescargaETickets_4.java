package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

/**
 * Clase gestora de la funcionalidad de comunicación con el nodo de descarga de e-Tickets,
 * concretamente sobre la versión 4.0 del esquema
 *
 */
public class GestorDescargaETickets_4 extends GestorDescargaETickets {
	/**
	 * Construimos la salida en el formato del esquema v4.0
	 * @param tickets Los tickets encontrados.
	 * @return La salida en el formato adecuado.
	 */
	protected String buildXMLTicketsToAGF(String tickets) throws APIException{

		// The tickets string is inserted verbatim inside ListaEtickets, so it must already be
		// well-formed XML; an empty string gives an empty list. CodigoRespuesta is always NE0000,
		// so failures have to be reported through getXMLError instead.
		String respuesta = "<?xml version=\"1.0\"?>"
		    + "    <tns:RespuestaPeticionDispensacionesOffLine xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v4_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaPeticionDispensacionesOffLine_4.0.xsd\">"
		    + "       <RespuestaOperacion>"
		    + "         <FechaHora>"	+ Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss")	+ "</FechaHora>"
		    + "         <CodigoRespuesta>NE0000</CodigoRespuesta>"
		    + "         <DescripcionCorta>Operación realizada con exito</DescripcionCorta>"
		    + "         <Descripcion>Operación realizada con exito</Descripcion>"
		    + "       </RespuestaOperacion>"
		    + "      <ListaEtickets>" + tickets
		    + "      </ListaEtickets>"
		    + "    </tns:RespuestaPeticionDispensacionesOffLine>";
		return respuesta;
	}

	/** Devolvemos el mensaje de error en el formato del esquema adecuado.
	* @param e Excepcion
	* @return El XML de salida
	* @see es.seltedor.cofag.api.gestores.farmacia.GestorDescargaETickets#getXMLError(es.seltedor.cofag.api.exceptions.APIException)
	*/
	public String getXMLError(APIException e) {
		// Root name, v4_0 namespace and schema file match the success reply built above, so error
		// and success replies share one schema.
		return e.getXmlError("RespuestaPeticionDispensacionesOffLine","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v4_0","RespuestaPeticionDispensacionesOffLine_4.0.xsd");
	}

}
