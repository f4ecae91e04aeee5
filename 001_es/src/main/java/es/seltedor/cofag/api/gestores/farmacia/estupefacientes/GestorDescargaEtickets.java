/*
 * Forwards an eticket download request and reshapes the reply. preProcessXml validates the
 * pharmacy code and builds the outbound PeticionDescargaEtickets from the shared header plus the
 * FechaDesde and FechaHasta of the original request. postProcessXml passes the reply to
 * trataXMLDescargaETickets, which copies RespuestaOperacion. For each returned Eticket it extracts
 * the signed bytes, reads them as UTF-16LE XML, flattens the pharmacy identifier and keeps only
 * DocFirmaEticketMovimiento.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.crypto.Firmador;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

public class GestorDescargaEtickets extends GestorEstupefacientesGenerico{
	static Logger logger = Logger.getLogger(GestorDescargaEtickets.class);
	
	public GestorDescargaEtickets() {
		this.operation="estupefacientes_DescargaEtickets";
	}
	
	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#preProcessXml()
	 */
	@Override
	public Object preProcessXml() throws APIException {
		
		// Inherited setup and the check of the pharmacy code at this request path run before any
		// XML is built.
		init();
		validaCodigoNacionalFarmacia(
				"/PeticionDescargaEtickets/Cabecera/CodigoNacionalFarmacia");
		
		// The outbound request declares WINDOWS-1252, while the reply built later declares utf-8;
		// the header comes from construyeCabeceraXMLEstupefacientes with an empty argument.
		String xmlPds = "<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?> "
				+ "<tns:PeticionDescargaEtickets   xmlns:tns=\"http://www.sergas.es/estupefacientes/esquema/OperacionDescargaEtickets\" "
				+ "xmlns:tnsa=\"http://www.sergas.es/estupefacientes/esquema/ComunOperaciones\" "
				+ "xmlns:tnsb=\"http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:schemaLocation=\"OperacionDescargaEtickets\"> "
				+ construyeCabeceraXMLEstupefacientes("");
				
		// Elementos siguientes a construir
		xmlPds = xmlPds
				+ UtilXML
						.construyeElemento("FechaDesde", xmlOriginal,
								"/PeticionDescargaEtickets/FechaDesde", true)
				+ UtilXML
						.construyeElemento("FechaHasta", xmlOriginal,
								"/PeticionDescargaEtickets/FechaHasta", true)
				// provisionalmente pongo esto
				+ "<IdentificacionFarmacia> <CodigoNacionalFarmacia>"
				+ codigoTemporalFarmacia
				+ "</CodigoNacionalFarmacia></IdentificacionFarmacia></tns:PeticionDescargaEtickets>";
								
		return xmlPds;
	}

	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#postProcessXml(java.lang.Object)
	 */
	@Override
	public Object postProcessXml(Object xml) throws APIException {
		logger.debug("postProcessXml() xml recibido="+(String)xml);
		
		String rec = trataXMLDescargaETickets((String) xml);

		logger.debug("postProcessXml() XML de envio al AGF: "
				+ Util.prettyPrint(rec));
				return rec;
	}

	/**
	 * Rewrites <Farmacia><CodigoNacionalFarmacia>123</CodigoNacionalFarmacia></Farmacia> under
	 * IdentificadorAgenteOrigen into <Farmacia>123</Farmacia>; when no such Farmacia exists, the
	 * document is re-serialized and returned with no other change.
	 */
	public String trataNodoIdentificacionAgenteOrigen(String xml)	throws Exception {
		Document document = null;
		document = DocumentHelper.parseText(xml);
		Node n = document.selectSingleNode("//IdentificadorAgenteOrigen/Farmacia");
		if (n != null){
			Node n2 = n.selectSingleNode("CodigoNacionalFarmacia");
			// A Farmacia without a CodigoNacionalFarmacia child leaves n2 null, and this call then
			// throws, which trataXMLDescargaETickets turns into an APIException.
			String strv=n2.getStringValue();
			// Detaching the child before setText leaves Farmacia holding only the code as its
			// text.
			n2.detach();
			n.setText(strv);
		}
		return document.asXML();
	}
	
	public String trataXMLDescargaETickets(String xml) throws APIException{
		logger.debug("trataXMLDescargaETickets inicio");
		String respuesta="<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
					"<tns:RespuestaDescargaEtickets xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaDescargaEtickets/v1_0\""+
					" xmlns:tnsa=\"http://NCD/eReceita/request/API_ComunEstupefacientes\""+
					" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					 " xsi:schemaLocation=\"RespuestaDescargaEtickets_1.0.xsd\">";

		try
		{
			//recuperamos RespuestaOperacion.
			respuesta += "<RespuestaOperacion>"+UtilXML.recuperaSubXML(xml,"//RespuestaOperacion",true)+"</RespuestaOperacion>";

			//recuperamos etickets del xml
			
			List<String> ticketscrudos = UtilXML.recuperaNodos(xml, "//Eticket");
			
			// ListaEtickets is written only when at least one Eticket was found; otherwise the
			// reply holds just RespuestaOperacion and the closing tag.
			if (ticketscrudos !=null && ticketscrudos.size()>0){
				
				respuesta += " <ListaEtickets>";
				
				for(String ticketbase64:ticketscrudos){
				
					//desbase64
					byte[] defirm = Firmador.extraerDatos(ticketbase64);
					// The bytes that Firmador.extraerDatos returns for each Base64 ticket are read
					// as UTF-16LE text before being parsed as XML.
					String xmlTicket =	new String(defirm,"UTF_16LE");
					//tratamos el nodo IdentificadorAgenteOrigen 
					xmlTicket=trataNodoIdentificacionAgenteOrigen(xmlTicket);
					//sacamos DocFirmaEticketMovimiento y etiquetamos el ticket
					respuesta += "<Eticket>"+UtilXML.recuperaSubXML(xmlTicket,"//DocFirmaEticketMovimiento",true)+"</Eticket>";
	
				}
				
				respuesta += "</ListaEtickets>";
				
			}
			respuesta+= "</tns:RespuestaDescargaEtickets>";
			
			return respuesta;
			
		} catch (Exception e){
			logger.error("Error en tratamiento de etickets internos estupefacientes "+Util.stack2string(e));
			// A failure in any one ticket aborts the whole reply: the cause is logged and a single
			// APIException with code 9990000 is thrown, so no partial list is returned.
			throw new APIException("9990000","Error xml recuperando los etickets estupefacientes","API");
		}
		
	}
	
	@Override
	public String getXMLError(APIException e) {
		// Error replies use the same root element and namespace as the success response, plus the
		// common namespace and the response schema location.
		return e
				.getXmlError(
						"RespuestaDescargaEtickets",
						"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaDescargaEtickets/v1_0",
						"http://NCD/eReceita/request/API_ComunEstupefacientes",
						getSchemaLocationDeRespuesta("RespuestaDescargaEtickets_1.0.xsd"));

	}

}
