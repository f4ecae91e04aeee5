/*
 * Builds the v1.1 message-list response as a single string: the current timestamp, the caller's
 * description and the messages go into a fixed envelope. The messages are kept as given, Urgente
 * included. Error replies use the same root element with the v1_1 namespace and schema file.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * Clase gestora de la descarga de mensajes en las farmacias conectadas, concretamente
 * sobre la versión 1.1 del esquema.
 *
 */
public class GestorDescargaMensajesFarmacia1_1  extends GestorDescargaMensajesFarmacia{
	static Logger logger = Logger.getLogger(GestorDescargaMensajesFarmacia1_1.class);

	/*
	 * @see es.seltedor.cofag.api.gestores.farmacia.GestorDescargaMensajesFarmacia#buildXMLMensajesToAGF(java.lang.String, java.lang.String)
	 */
	protected String buildXMLMensajesToAGF(String mensajes,String descripcion) throws APIException{
		// Nothing is parsed or escaped here. messages and descripcion go into the document as
		// written, and an empty messages string yields a ListaMensajes with only whitespace.
		return "<?xml version=\"1.0\" ?>"
				+"    <tns:tipoRespuestaConsultaMensajesFarmacia xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaMensajesFarmacia/v1_1\""
				+" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\""
				+" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaConsultaMensajesFarmacia_1.1.xsd\">"
				+"        <RespuestaOperacion>"
				+"         <FechaHora>"+Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss")+"</FechaHora>"
				+"         <CodigoRespuesta>NE0000</CodigoRespuesta>"
				+"         <DescripcionCorta>Operación realizada con exito</DescripcionCorta>"
				+"         <Descripcion>"+descripcion+"</Descripcion>"
				+"       </RespuestaOperacion>"
				+"      <ListaMensajes>"+mensajes
				+"      </ListaMensajes>"
				+"    </tns:tipoRespuestaConsultaMensajesFarmacia>";
	}


	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#getXMLError(es.seltedor.cofag.api.exceptions.APIException)
	 */
	public String getXMLError(APIException e) {
		// Uses the same root element, namespace and schema file as buildXMLMensajesToAGF, so
		// success and error replies share one format.
		return e.getXmlError("tipoRespuestaConsultaMensajesFarmacia","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaMensajesFarmacia/v1_1","RespuestaConsultaMensajesFarmacia_1.1.xsd");
	}
}
