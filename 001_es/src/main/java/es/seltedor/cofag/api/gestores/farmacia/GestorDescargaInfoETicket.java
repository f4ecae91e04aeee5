/*
 * Passes an e-ticket info request to the node unchanged with SenderNoSergas and returns the node's
 * reply as a String. confirmacionAlNodo is a separate step that takes such a reply, collects the
 * CodigoDispensacion of each Eticket element and sends the node one confirmation request listing
 * them. preProcessXml and postProcessXml do no transformation, so exec sends exactly the XML held
 * in xmlVO and returns exactly what the node answers.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Util;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Node;

/**
 * Clase gestora de la funcionalidad de la comunicación de la descarga de información de los e-ticket
 *
 */
public class GestorDescargaInfoETicket extends Gestor {
	
	static Logger logger = Logger.getLogger(GestorDescargaInfoETicket.class);
	private boolean isThreadRequest = false;

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#confirmacionAlNodo(java.lang.Object)
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException{
		logger.debug("GestorDescargaETikets.confirmacionAlNodo(): xml de entrada:" + Util.prettyPrint((String)xml));
		
		// "//Eticket" is an absolute XPath, so Eticket elements at any depth of the reply are
		// picked up. The cast requires a String, such as the value exec returns.
		List listaDispensaciones = UtilXML.selectElementsByName("//Eticket",(String)xml);
		
		logger.debug("GestorDescargaETikets.confirmacionAlNodo(): Nro de dispensaciones: " + listaDispensaciones.size());
		// With no Eticket elements nothing is sent to the node. The method returns null in both
		// cases.
		if(listaDispensaciones.size() > 0){
			StringBuffer peticionConfirmacion = new StringBuffer();
			peticionConfirmacion.append("<?xml version=\"1.0\"?>");
			peticionConfirmacion.append("<tns:PeticionConfirmacionDispensacionesOffLine xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionConfirmacionDispensacionesOffLine/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionConfirmacionDispensacionesOffLine_1.0.xsd\">");
			Iterator it = listaDispensaciones.iterator();
			while (it.hasNext()) {
				Node node = (Node)it.next();
				// node.asXML() serialises only this Eticket, so the "//" search runs inside that
				// fragment and finds this ticket's own code, not the first code of the whole
				// reply.
				String codigoDispensacion = UtilXML.recuperaDatoXPath(node.asXML(), "//CodigoDispensacion", true);
				peticionConfirmacion.append("<codigoDispensacion>" + codigoDispensacion + "</codigoDispensacion>");
			}
			peticionConfirmacion.append("</tns:PeticionConfirmacionDispensacionesOffLine>");
			logger.debug("GestorDescargaInfoETicket.exec(). Peticion de conformación a realizar al NCD:\n" + peticionConfirmacion.toString());
			SenderNoSergas sender = new SenderNoSergas();
			// The node's reply to the confirmation is only logged and is not checked.
			byte [] obj = sender.send(peticionConfirmacion.toString().getBytes(),false);
			logger.debug("GestorDescargaETikets.confirmacionAlNodo(): XML respuesta de la confirmacion:\n " + new String(obj));
		}
		return null;
	}
	
	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#exec()
	 */
	public Object exec() throws APIException{
		logger.debug("GestorDescargaInfoETicket.exec()");
		String fileName = null;
		String xmlPreProcesado =(String) preProcessXml();
		
		logger.debug("GestorDescargaInfoETicket.exec(). Peticion a realizar al NCD:\n"+xmlPreProcesado);
			
		SenderNoSergas sender = new SenderNoSergas();
		// The request goes out as bytes in the platform default charset, and the reply bytes are
		// handed to postProcessXml as received.
		byte [] obj = sender.send(xmlPreProcesado.getBytes(),false);			
		return postProcessXml(obj);				
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#getXMLError(es.seltedor.cofag.api.exceptions.APIException)
	 */
	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaInfoETicket","http://NCD/eReceita/request/peticionesyrespuestas/PeticionInfoETicket/v1_0","RespuestaInfoETicket_1.0.xsd");
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorDescargaInfoETicket";
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#postProcessXml(java.lang.Object)
	 */
	public Object postProcessXml(Object xml) throws APIException {

		// Decodes with the platform default charset; the reply is not changed or validated.
		return new String((byte []) xml);		
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#preProcessXml()
	 */
	public Object preProcessXml() throws APIException {
		return xmlVO.getXml();
	}
	
	
}
