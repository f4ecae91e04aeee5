/*
 * Sends a pharmacy's dispensing records to the node after filling in identifiers. Each
 * DispensacionFarmacia with no CodigoDispensacion element, or a blank one, gets a code built from
 * the pharmacy's provincial code and the record's IdReceta, and CodigoFarmacia is set to the
 * provincial code. The rewritten XML is stored back into xmlVO before sending, so the error mail
 * carries whatever was stored there last. Any failure becomes an APIException, is mailed with the
 * request XML on a MailThread and is rethrown.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.threads.MailThread;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Util;

import java.io.StringReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Clase gestora del envío al nodo de las dispensaciones de recetas en las farmacias
 *
 */
public class GestorDispensacionesFarmacia  extends Gestor{
	static Logger logger = Logger.getLogger(GestorDispensacionesFarmacia.class);

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#confirmacionAlNodo(java.lang.Object)
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException {

		return xml;
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#exec()
	 */
	public Object exec() throws APIException{
		byte [] obj = null;
		try{
			logger.debug("GestorDispensacionesFarmacia.exec(). Xml de entrada : " + xmlVO.getXml());

			// Called before the pharmacy code is read from equipoVO below.
			leerKeystoreYCerts();
			
			// Example: for provincial code 123 the prefix is "NCD-123", so a record with IdReceta
			// R1 gets the CodigoDispensacion "NCD-123-R1".
			String codigo = "NCD-"+equipoVO.getCodigoProvincialFarmacia();
			
			String res = modificaNodoConValoreNulos(
					"//DispensacionFarmacia",
					"CodigoDispensacion",
					xmlVO.getXml(),
					codigo);
	      	xmlVO.setXml(res);
			
			// Runs on the XML that already carries the generated codes, so both changes reach the
			// node.
			xmlVO.setXml(UtilXML.modificaNodo("//CodigoFarmacia",xmlVO.getXml(),equipoVO.getCodigoProvincialFarmacia()));
			
			logger.debug("GestorDispensacionesFarmacia.exec(). Xml de envio : " + xmlVO.getXml());
		
			SenderNoSergas sender = new SenderNoSergas();
			// Sent as bytes in the platform default charset.
			obj = sender.send(xmlVO.getXml().getBytes(),false);
		
			logger.debug("GestorDispensacionesFarmacia.exec(). Respuesta del nodo = \n "+ new String (obj));
			return postProcessXml(obj);
		}catch(Exception ex){
			APIException apie = null;
			// Exceptions that are not APIException, such as parse errors or runtime faults, are
			// wrapped with code 9990000 and the full stack trace as the message.
			if (!(ex instanceof APIException)){//sino nos la han mandado nosotros
				String msg = "GestorDispensacionesFarmacia.exec(). Error no esperado:\n"+Util.stack2string(ex);
				logger.error(msg);
				apie = new APIException("9990000",msg,"API");
			}else{
				apie = (APIException)ex;
			}
		//si falla se envía un mail con el error
		mt = new MailThread(equipoVO.getProvincia(),equipoVO.getCodigoProvincialFarmacia(),
				xmlVO.getXml(),"-","-","-","",apie.getCodigo(),
				apie.getDescripcionCorta(),apie.getDescripcion(),1);
		// The mail thread is started and not awaited, so the exception reaches the caller without
		// waiting for the mail. mt is shared instance state and holds the last mail thread started
		// by this object.
		mt.start();
		throw apie;
	}
}

	// 	modifica un nodo
	public static String modificaNodoConValoreNulos(String path, String variable,String xml,String newValue)throws APIException{
		Document document = null;
		try{
			SAXReader reader = new SAXReader();
			// These three features stop the parser from loading external general entities,
			// external parameter entities and external DTDs while reading the request.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(new StringReader(xml));
			document.getRootElement();
			// "//DispensacionFarmacia" matches such elements at any depth. If none are found, the
			// document only goes through parsing and re-serialisation.
			List lista = document.selectNodes(path);
			for (int i = 0; i<lista.size();i++){
				Element ele = (Element)lista.get(i);
				Node nd = ele.selectSingleNode("CodigoDispensacion");
				Node idreceta = ele.selectSingleNode("IdReceta");
				
				// A missing code element is created and inserted; a present but blank one (empty
				// or whitespace only) is filled; a non-blank code is kept. Both filling paths read
				// the text of the record's IdReceta child.
				if (nd == null) {
					Node newElement = DocumentHelper.createElement("CodigoDispensacion"); 
					newElement.setText(newValue+"-"+idreceta.getText());
					// content() is the element's live node list, text nodes included, so adding to
					// it changes the document directly.
					List list = ele.content();
					// Example: with child elements A, B and C separated by whitespace, content is
					// [ws, A, ws, B, ws, C, ws]. B is at index 3, so the code is inserted at 4,
					// right after B. With a single child element the code is appended at the end.
					List hijos = ele.elements();
					// The new element goes after the second child element; whitespace text
					// nodes are not counted.
					if (hijos.size() >= 2) list.add(list.indexOf(hijos.get(1)) + 1, newElement);
					else list.add(newElement);
					
				}else if (nd.getText()== null || nd.getText().trim().equals("")){
						nd.setText(newValue+"-"+idreceta.getText());
				}
			}
		}catch(Exception e){
			String msg = "UtilXML.eliminaNodo():\n"+Util.stack2string(e);
			logger.error(msg);
			throw new APIException(msg);
		}
		
		// The result is re-serialised from the parsed tree, so its formatting may differ from the
		// input.
		return document.asXML();
	}
	
	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#getXMLError(es.seltedor.cofag.api.exceptions.APIException)
	 */
	public String getXMLError(APIException e) {
		// Errors use the RespuestaAccion v1_0 format, with the schema location resolved through
		// getSchemaLocationDeRespuesta.
		return e.getXmlError("RespuestaAccion","http://NCD/eReceita/request/RespuestaAccion/v1_0", getSchemaLocationDeRespuesta("RespuestaAccion_1.0.xsd"));
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorDispensacionesFarmacia";
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#postProcessXml(java.lang.Object)
	 */
	public Object postProcessXml(Object xml) throws APIException {

		// Decodes the node's reply with the platform default charset and returns it unchanged.
		return new String((byte []) xml);

	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#preProcessXml()
	 */
	public Object preProcessXml() throws APIException {
		return xmlVO.getXml();
	}

}
