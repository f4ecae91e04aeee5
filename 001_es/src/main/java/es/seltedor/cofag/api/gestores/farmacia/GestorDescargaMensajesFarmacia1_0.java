/*
 * Builds the v1.0 message-list response. It puts the given messages into a fixed envelope with the
 * current timestamp and the caller's description, then removes the Urgente elements at
 * ListaMensajes/Mensaje/Urgente. Error replies use the same root element, the v1_0 namespace and
 * the 1.0 schema file.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * Clase gestora de la descarga de mensajes en las farmacias conectadas, concretamente
 * sobre la versión 1.0 del esquema; se elimina el campo Urgente de los mensajes.
 *
 */
public class GestorDescargaMensajesFarmacia1_0  extends GestorDescargaMensajesFarmacia{
	static Logger logger = Logger.getLogger(GestorDescargaMensajesFarmacia1_0.class);

	/*
	 * @see es.seltedor.cofag.api.gestores.farmacia.GestorDescargaMensajesFarmacia#buildXMLMensajesToAGF(java.lang.String, java.lang.String)
	 */
	protected String buildXMLMensajesToAGF(String mensajes,String descripcion) throws APIException{
		// messages and descripcion are inserted as raw markup, not escaped, so messages must
		// already be XML elements. With an empty messages string, ListaMensajes holds only
		// whitespace.
		String xml =  "<?xml version=\"1.0\" ?>"
				+"    <tns:tipoRespuestaConsultaMensajesFarmacia xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaMensajesFarmacia/v1_0\""
				+"                                                xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\""
				+"                                                xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaConsultaMensajesFarmacia_1.0.xsd\">"
				+"        <RespuestaOperacion>"
				+"         <FechaHora>"+Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss")+"</FechaHora>"
				+"         <CodigoRespuesta>NE0000</CodigoRespuesta>"
				+"         <DescripcionCorta>Operación realizada con exito</DescripcionCorta>"
				+"         <Descripcion>"+descripcion+"</Descripcion>"
				+"       </RespuestaOperacion>"
				+"      <ListaMensajes>"+mensajes
				+"      </ListaMensajes>"
				+"    </tns:tipoRespuestaConsultaMensajesFarmacia>";

		try{
			// The removal works on the serialised string, so the whole envelope, including the
			// inserted messages, must parse as XML for this step to succeed.
			xml = UtilXML.eliminaNodo("ListaMensajes/Mensaje/Urgente",xml,"Urgente");
		}catch(APIException e){
			logger.error("GestorDescargaMensajesFarmacia1_0. Error en eliminacion de la entrada urgente de los mensajes:\n "+e);
			// A removal failure is rethrown with its code reset through
			// setCodigo("9990100","API"), so callers see that code instead of the original one.
			e.setCodigo("9990100","API");
			throw e;
		}
		return xml;
	}


	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#getXMLError(es.seltedor.cofag.api.exceptions.APIException)
	 */
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaConsultaMensajesFarmacia","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaMensajesFarmacia/v1_0","RespuestaConsultaMensajesFarmacia_1.0.xsd");
	}
}
