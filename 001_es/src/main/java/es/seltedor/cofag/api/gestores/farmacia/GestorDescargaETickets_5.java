/*
 * Wraps a caller-supplied fragment of e-ticket XML in a v5.0 offline-dispensation response
 * envelope that carries a fixed success code and the current timestamp. It then runs the whole
 * document through UtilXML.eliminaNodo for the IdentificadorUnicoEnvase element before returning
 * it. Error replies are built against the same namespace and schema as the success envelope.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

public class GestorDescargaETickets_5 extends GestorDescargaETickets {

	public GestorDescargaETickets_5() {

		super();
	}

	/**
	 * buildXMLTicketsToAGF
	 * 
	 * @param tickets
	 * @return
	 */
	protected String buildXMLTicketsToAGF(String tickets) throws APIException {

		// The tickets string is concatenated as is, so it must already be well-formed XML
		// elements. The timestamp pattern gives local time with no zone offset.
		String ret = 
			"<?xml version=\"1.0\"?>" + 
		    "    <tns:RespuestaPeticionDispensacionesOffLine xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v5_0\" " +
		    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
		    "xsi:schemaLocation=\"RespuestaPeticionDispensacionesOffLine_5.0.xsd\">" + 
		    "       <RespuestaOperacion>" + 
		    "         <FechaHora>" + Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss") +  "</FechaHora>" + 
		    "         <CodigoRespuesta>NE0000</CodigoRespuesta>" + 
		    "         <DescripcionCorta>Operación realizada con exito</DescripcionCorta>" + 
		    "         <Descripcion>Operación realizada con exito</Descripcion>" + 
		    "       </RespuestaOperacion>" + 
		    "      <ListaEtickets>" +  tickets + 
		    "      </ListaEtickets>" + 
		    "    </tns:RespuestaPeticionDispensacionesOffLine>";
		
		// If node removal throws, the error is only logged and the unmodified envelope is
		// returned, so the download still answers with NE0000.
		try {
			ret = UtilXML.eliminaNodo("/IdentificadorUnicoEnvase", 
					ret, "IdentificadorUnicoEnvase");
		} catch (Exception e) {
			logger.error("error eliminando IU en la descarga de etickets " ,e);
		}

		return ret;
	}

	/**
	 * getXMLError
	 * 
	 */
	public String getXMLError(APIException e) {

		return e.getXmlError("RespuestaPeticionDispensacionesOffLine",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionDispensacionesOffLine/v5_0",
				"RespuestaPeticionDispensacionesOffLine_5.0.xsd");
	}
}
