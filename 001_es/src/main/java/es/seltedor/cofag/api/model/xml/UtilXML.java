/*
 * Parses XML strings and reads or edits them, mostly with dom4j and XPath. Edits include
 * inserting, removing and rewriting nodes. Reads include single values, child-element fragments
 * and lists of node values. Other methods derive a schema file name, escape characters through two
 * entity maps, and canonicalize a document to bytes. Almost every dom4j method parses its input
 * afresh through parseText, which switches off external entities and DTD loading first, so calls
 * share no document state; the only shared state is the two static maps. Most failures are logged
 * and rethrown as APIException with the stack trace in the message, while the two dispensation
 * readers throw IllegalArgumentException instead.
 */
package es.seltedor.cofag.api.model.xml;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UtilXML {
	static Logger logger=Logger.getLogger(UtilXML.class);
	/**
	 * Character-to-entity map used by checkEntity when extendido is false; it has no ampersand
	 * key, so text that is already escaped, such as "&lt;", passes through unchanged, and the
	 * order in which keys are visited cannot change the result.
	 */
	public static HashMap <String,String> ENTITIES = new HashMap <String,String>() ;
	/**
	 * Insertion-ordered map for extended escaping, with the ampersand inserted first so it is
	 * replaced before the others create new ampersands: "a<b" becomes "a&lt;b", whereas replacing
	 * "<" first and "&" afterwards would give "a&amp;lt;b".
	 */
	public static HashMap <String,String> ENTITIES2 = new LinkedHashMap <String,String>() ;
    //inicializamos las entities
    static{
    	ENTITIES.put("'","&apos;");
    	ENTITIES.put("\"","&quot;");
    	ENTITIES.put("<","&lt;");
    	ENTITIES.put(">","&gt;");
    	ENTITIES2.put("&","&amp;");// esta entity no es activa por defecto necesita el flag extendido
    	ENTITIES2.put("'","&apos;");
    	ENTITIES2.put("\"","&quot;");
    	ENTITIES2.put("<","&lt;");
    	ENTITIES2.put(">","&gt;");
    }
	/**
	 * Inserta un nodo en una posicion indicada por el xpath
	 * @param path
	 * @param element
	 * @param xml
	 * @return xml
	 * @throws APIException
	 */
	public static String insertaNodo(String path,String element,String xml,int pos) throws APIException{
	    Document document = null;
	    String traza = "xmentrada = "+xml+"\npath = "+path+"\nelement = "+element+"\npos = "+pos;
	    try {
		    document = parseText(xml);

			// The fragment is parsed as a document of its own, and only its root element is
			// inserted.
			Node newElement=parseText(element).getRootElement();
			logger.debug("UtilXML.insertaNodo() element = " + element);
			Element ele=(Element)document.selectSingleNode(path);
			
			// The new node goes into the parent's content, so a match on the root element (no
			// parent) or no match at all ends in a NullPointerException, which is reported as
			// APIException.
			Element parent = ele.getParent();
			List content = parent.content();
			// content() is the parent's live list and also counts text and whitespace nodes. The
			// index is the match's position plus pos: with content [A, B, C] and B matched, pos 0
			// inserts before B and pos 1 gives [A, B, new, C].
			content.add(parent.indexOf(ele)+pos, newElement);
			
		} catch (Exception e) {
			String msg = "UtilXML.insertaNodo:\n" + Util.stack2string(e);
			logger.error(msg);
			throw new APIException(msg);
		}

		// The whole document is re-serialized, so the result is the edited XML rather than only
		// the changed part.
		return document.asXML();
	}
	
	/** Añade el elemento raiz de element como hijo del nodo indicado por el path */
	public static String insertaNodoIn(String path,String element,String xml) throws APIException{
	    Document document = null;
	    logger.debug("path "+path);
	    logger.debug("element "+element);
	    logger.debug("xml "+xml);
	    try {
		    document = parseText(xml);

			Node newElement=parseText(element).getRootElement();
			Element ele=(Element)document.selectSingleNode(path);
			// Appended as the last child of the first node the path selects; with no match, ele is
			// null and the call fails with APIException.
			ele.add(newElement);
			
		} catch (Exception e) {
			String msg = "UtilXML.insertaNodoIn:\n" + Util.stack2string(e);
			logger.error(msg);
			throw new APIException(msg);
		}
		return document.asXML();
	}	
	
	/**Elimina un Tipo de nodo del path que indiquemos (Retroceder + el path Para devolver a la raiz)*/
	public static String eliminaNodo(String path,String xml, String nombreNodo) throws APIException{
	    Document document = null;
	    Element root = null;
	    Node nodo;
		List lista;
	    try {
		    document = parseText(xml);
		    root = document.getRootElement();
		    // The path is made relative to the root: with root "Peticion" and path "Datos/Linea"
		    // the query is "/Peticion/Datos/Linea". An empty selection leaves the document as it
		    // was.
		    lista = document.selectNodes("/"+root.getName()+"/" + path);
		    if (lista.size()==0){
		    	logger.info("LISTA VACIA"); 
		    }
		    logger.info("LISTA NO VACIA");
		    for (int i=0;i<lista.size();i++) {
		    		nodo = (Node)lista.get(i);
		    		logger.info("NODO "+nodo.getName()); 
		    		// Only selected nodes whose name equals nombreNodo are detached; others
		    		// selected by the same path stay in place.
		    		if (nodo.getName().equals(nombreNodo)){
		    			logger.info("DETACHED "); 
		    			nodo.detach();
		    	}
		    
		    }
		} catch (Exception e) {
			String msg = "UtilXML.eliminaNodo():\n" + Util.stack2string(e);
			logger.error(msg);
			throw new APIException(msg);
		}
	   
	   return document.asXML();
	   
	}
	
	/**
	 * Sets the same text on every node the path selects, and the path is used as given rather than
	 * relative to the root. With no match, the XML is returned re-serialized but unchanged.
	 */
	public static String modificaNodo(String path,String xml, String nuevoValor) throws APIException{
	    Document document = null;
	    Element root = null;
	    Node nodo;
	    List lista;
	    
	    try {
		    document = parseText(xml);
		    root = document.getRootElement();
		    
		    lista = document.selectNodes(path);
		    for (int i=0;i<lista.size();i++) {
		    	nodo = (Node)lista.get(i);
		    	nodo.setText(nuevoValor); 
		    }
		} catch (Exception e) {
			 String msg = "UtilXML.eliminaNodo():\n" + Util.stack2string(e);
			 logger.error(msg);
			 throw new APIException(msg);
		}
	   return document.asXML();
	}
	
	
	public static String modificaNodoRespeta5chars(String path,String xml) throws APIException{
		logger.debug("modificaNodoRespeta5chars. verificando "+path);
	    Document document = null;
	    try {
		    document = parseText(xml);
		    document.getRootElement();
		    // Each selected node's text is cut to its first five characters followed by "...":
		    // "ABCDEFGH" becomes "ABCDE...", "ABCDE" becomes "ABCDE...", "AB" becomes "AB...", and
		    // a null text becomes "...".
		    List lista = document.selectNodes(path);
		    for (int i=0;i<lista.size();i++) {
		    	Node nodo = (Node)lista.get(i);
		    	String text=nodo.getText();
		    	String tmp="...";
		    	if (text!=null && text.length()>=5){
		    		tmp=text.substring(0,5)+tmp;
		    	}else if (text!=null){
		    		tmp=text+tmp;
		    	}
		    	nodo.setText(tmp);
		    }
		} catch (Exception e) {
			 String msg = "UtilXML.eliminaNodo():\n" + Util.stack2string(e);
			 logger.error(msg);
			 throw new APIException(msg);
		}
	   return document.asXML();
	}	
	
	//Reemplaza el valor el nodo en el path indicado, solo si coincide con el valor oldValue
	public static String modificaNodo(String path,String xml, String oldValue, String newValue) throws APIException{
	    Document document = null;
	    Element root = null;
	    Node nodo;
	    List lista;
	    
	    try {
		    document = parseText(xml);
		    root = document.getRootElement();
		    lista = document.selectNodes(path);
		    for (int i=0;i<lista.size();i++) {
		    	nodo = (Node)lista.get(i);

		    	// The comparison ignores case, so oldValue "si" also replaces a node holding "SI";
		    	// nodes with other text keep it.
		    	if ( nodo.getText().equalsIgnoreCase(oldValue) ){
		    		nodo.setText(newValue); 
		    	}
		    }
		} catch (Exception e) {
			 String msg = "UtilXML.eliminaNodo():\n" + Util.stack2string(e);
			 logger.error(msg);
			 throw new APIException(msg);
		}

	   return document.asXML();
	}
	
	/**recibe un xml respuesta de RegistroDispensacion y retorna un arreglo con los IDs de las recetas con codigo de respuesta correcto*/
	public static ArrayList<String> recuperaidsRecetayResultado(String xml){
		ArrayList<String> arr= new ArrayList<String>();
		Document document = null;
		try {
			document = parseText(xml);
			System.out.println(1);
			// Only confirmations directly under the root element named here are examined; any
			// other root yields an empty list.
			List<Node> lista = document.selectNodes("/RespuestaRegistroDispensacion_eReceita/ConfirmacionRegistroDispensacion");
			// The configured success code takes precedence, and the built-in default is used only
			// when the property is absent; trimming tolerates surrounding whitespace in the
			// configuration.
			String pdsOkCode = Conf.getProperty("PDS.OKCODE");
			if(pdsOkCode == null) {
				pdsOkCode = "NE0000";
			}
			pdsOkCode = pdsOkCode.trim();
			for(Node nodo:lista){
				// A confirmation lacking IdReceta or CodigoRespuesta throws a
				// NullPointerException, which is not caught here. A parse error throws an
				// IllegalArgumentException.
				String idReceta = nodo.selectSingleNode("IdReceta").getText();
				String codigoRespuesta = nodo.selectSingleNode("RespuestaOperacion/CodigoRespuesta").getText();
				
				// The match is exact and case-sensitive; ids are collected in document order, and
				// a response with no successful confirmation gives an empty list.
				if ( (codigoRespuesta != null) && (codigoRespuesta.equals(pdsOkCode)) ){
					arr.add(idReceta);
				}
	
			}
		} catch (DocumentException e) {
			logger.error("UtilXML.recuperaidsRecetayResultado(). Error recuperando los ids de receta del xml: " + xml);
			throw new IllegalArgumentException("UtilXML.recuperaidsRecetayResultado(). xml no valido: " + e.getMessage(), e);
		}
		return arr;
	}
	
	/**recibe un xml peticion de RegistroDispensacion y retorna la suma de los envases dispensados de todos sus registros*/
	public static int recuperaNroEnvasesTotalesDispensacion(String xml){
		ArrayList<String> arr= new ArrayList<String>();
		int nroEnvasestotales = 0;
		Document document = null;
		try {
			document = parseText(xml);
			// Every dispensation record under the request root is counted. A record without
			// NumeroEnvasesDispensados makes selectSingleNode return null and fails with an
			// uncaught NullPointerException, and a total above Integer.MAX_VALUE wraps to a
			// negative number without error.
			List<Node> lista = document.selectNodes("/tipoPeticionRegistroDispensacion_eReceita/RegistroDispensacion");
			for(Node nodo:lista){
				String nroEnvases = nodo.selectSingleNode("DatosDispensacion/NumeroEnvasesDispensados").getText();
				// The counts of all records are added, so 2 and 3 give 5. A non-numeric count
				// throws NumberFormatException. A parse error throws IllegalArgumentException.
				nroEnvasestotales += Integer.valueOf(nroEnvases).intValue();
			}
		} catch (DocumentException e) {
			logger.error("recuperaNroEnvasesTotalesDispensacion(). Error recuperando los ids de receta del xml: "+e);
			throw new IllegalArgumentException("UtilXML.recuperaNroEnvasesTotalesDispensacion(). xml no valido: " + e.getMessage(), e);
		}
		return nroEnvasestotales;
	}
	
	/**
	 * Reads a fixed local file and prints its total of dispensed packages; any exception is only
	 * printed.
	 */
	public static void main(String[] args)
	{
		try
		{
			String xmlStr = Util.readFile("E:\\workspace\\eReceitaDedalo\\bin\\peticionRegistroDispensacion_eReceita2.xml");
			
			System.out.println(UtilXML.recuperaNroEnvasesTotalesDispensacion(xmlStr));
		}
		catch (Exception e)
		{
			System.out.println(e);
		}

	}
	/**Elimina un Tipo de nodo del path que indiquemos (Retroceder + el path)*/
	public static String eliminaNodoRutaAbsoluta(String path,String xml, String nombreNodo) throws APIException{
	    Document document = null;
		List lista;
	    Node nodo;
	    try {
		    document = parseText(xml);
		    lista = document.selectNodes(path);
		    
		    for (int i=0;i<lista.size();i++) {
		    		nodo = (Node)lista.get(i);
		    		if (nodo.getName().equals(nombreNodo)){
		    			nodo.detach();
		    	}
		    
		    }
		} catch (Exception e) {
			String msg = "UtilXML.eliminaNodo():\n" + Util.stack2string(e);
			logger.error(msg);
			throw new APIException(msg);
		}
	   
	   return document.asXML();
	   
	}	
	
	/****** BUSCA EL XSD ASOCIADO EN EL MENSAJE XML*/
	public static String recuperaXsd(String xmlStr) throws APIException{
		 // Non-validating SAX is used here instead of parseText so the dom4j reader wraps the JDK
		 // parser. If the parser rejects a feature, only a warning is logged and parsing still
		 // goes ahead.
		 SAXParserFactory factory = SAXParserFactory.newInstance();
		 factory.setValidating(false);
		 //se desactivan las entidades externas
		 try {
			 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		 } catch (Exception e) {
			 logger.warn("UtilXML.recuperaXsd(). No se han podido desactivar las entidades externas: " + e);
		 }
		 String esquema =null;
		 try {				
			 SAXParser parser = factory.newSAXParser();
			 SAXReader reader = new SAXReader(parser.getXMLReader());
			 Document doc = reader.read( Util.inputSourceFromString(xmlStr) );
			 Element rootElement=doc.getRootElement();
			 Iterator it = rootElement.attributes().iterator();
			 //Si alguno de los atributos se llama schemaLocation sacamos el valor asociado
			 while (it.hasNext()){
				 Attribute attr=(Attribute)it.next();
				 String name=attr.getName();
				 // Both the prefixed and the bare attribute name are accepted, and the first match
				 // returns at once, skipping the namespace fallback below.
				 if (name.equals("xsi:schemaLocation") || name.equals("schemaLocation")){
					 String xsdName=attr.getStringValue();
					 // A schemaLocation holds "namespace location" pairs, so everything after the
					 // first space is kept: "urn:x/v1_0 receta_1.0.xsd" gives "receta_1.0.xsd"; a
					 // value without a space is returned whole.
					 int index=xsdName.indexOf(" ");
					 if (index !=-1){
						 xsdName=xsdName.substring(index+1);
					 }
					 logger.debug("UtilXML.recuperaXsd(). Esquema encontrado: " +xsdName);
					 return xsdName;
				 }
			 }
			 //Si no se encontro el esquema a partir del schemaLocation se procede a construirlo a partir del xmlns
			 String ns=rootElement.getNamespace().asXML();
			 String nombre=null;
			 // Tracing that example: aux runs from the second character to the first "/v", its
			 // last segment gives nombre "Receta", and the text after "/v" is "1_2" plus a quote,
			 // which becomes "1.2". The result is "Receta_1.2.xsd". A namespace without "/v" makes
			 // substring throw, and the last catch reports it as APIException.
			 String aux=ns.substring(1,ns.indexOf("/v"));
			 nombre=aux.substring(aux.lastIndexOf("/")+1);
			 int indice=ns.indexOf("/v");
			 String version=ns.substring(indice+2);
			 version=version.replace("_",".");
			 version=version.replace("\"","");
			 esquema=nombre+"_"+version+".xsd";
			 logger.debug("UtilXML.recuperaXsd(). Esquema asociado: " +esquema);
		} catch (ParserConfigurationException e) {
			String msg="UtilXML.recuperaXsd() Ha sido imposible parsear el xml: \n"+Util.stack2string(e);
			logger.error(msg);
			throw new APIException("9990100",msg,"API");
		} catch (SAXException e) {
			String msg="UtilXML.recuperaXsd() Ha sido imposible parsear el xml: \n"+Util.stack2string(e);
			logger.error(msg);
			throw new APIException("9990100",msg,"API");
		} catch (DocumentException e) {
			String msg="UtilXML.recuperaXsd() Ha sido imposible parsear el xml: \n"+Util.stack2string(e);
			logger.error(msg);
			throw new APIException("9990100",msg,"API");
		} catch (Exception e) {
			String msg="UtilXML.recuperaXsd() Error No se ha podido recuperar el XSD asociado: \n"+Util.stack2string(e);
			logger.error(msg);
			throw new APIException("9990100",msg,"API");
		}
		logger.debug("UtilXML.recuperaXsd(): fin, esquema = "+esquema);
		return esquema;	
	}
	
	/*****OBTIENE EL NOMBRE DEL XSD ASOCIADO AL XML. CASO ESPECIAL PARA FACTURA SECRETA *****/
	public static String recuperaXsdFacturSecret(String xmlStr){
		// Unlike recuperaXsd, schemaLocation is ignored and any failure is only logged, so the
		// caller receives null rather than an exception.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		 factory.setValidating(false);
		 //se desactivan las entidades externas
		 try {
			 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		 } catch (Exception e) {
			 logger.warn("UtilXML.recuperaXsdFacturSecret(). No se han podido desactivar las entidades externas: " + e);
		 }
		 String esquema=null;
			try {				
				SAXParser parser = factory.newSAXParser();
				SAXReader reader = new SAXReader(parser.getXMLReader());
		        Document doc = reader.read( Util.inputSourceFromString(xmlStr) );
		        Element rootElement=doc.getRootElement();
		        // The schema name comes from the root element name instead of a namespace segment:
		        // root "Factura" with a namespace ending in "/v2_0" gives "Factura_2.0.xsd".
		        String nombreraiz = rootElement.getName();
		        String ns=rootElement.getNamespace().asXML();
				int indice=ns.indexOf("/v");
				String version=ns.substring(indice+2);
				version=version.replace("_",".");
				version=version.replace("\"","");
				esquema=nombreraiz+"_"+version+".xsd";
				logger.debug("Validator.recuperaXsd().recuperaXsdFacturSecret() Esquema asociado: " +esquema);
			} catch (Exception e) {
				logger.warn("Validator.xsd().recuperaXsdFacturSecret() Error recuperando el nombre del esquema asociado al xml\n"+ Util.stack2string(e));
			} 
		return esquema;	
	}
	
	//comprueba si existe en el documento el elemento indicado por el xpath
	public static boolean existeElemento(String xml,String xpath) throws APIException {
		Document document= null; 
		Element root = null;
		Element ele = null;
		
		try{
			document = parseText(xml);
			root= document.getRootElement();
			// True only when the first selected node is an element; a path selecting an attribute
			// or text fails the cast and is reported as APIException rather than false.
			ele = (Element) document.selectSingleNode(xpath);
			if(ele == null){
				return false;
			}else{
				return true;
			}
			
		}catch (Exception e){
			String msg ="UtilXML.existeElemento() " +Util.stack2string(e);
			logger.error(msg);
			throw new APIException(msg);
		}
	}
	
	/**
	 * Escapes str with the plain or the extended map. With extendido true, "a&b<c" becomes
	 * "a&amp;b&lt;c"; with false, the ampersand is left as is. An empty string returns at once,
	 * and a null str throws NullPointerException from str.equals.
	 */
	public static String checkEntity(String str,boolean extendido){
		HashMap <String,String> hm= extendido?ENTITIES2:ENTITIES;
		if (str.equals("")) return "";
		logger.debug("ENTITIE "+str+", extendido "+extendido);
		Iterator it = hm.keySet().iterator();
		while( it.hasNext() ) {
			
		   String llave = (String) it.next(); 
		   // The indexOf test only skips the replacement call for characters that are absent.
		   if( str.indexOf(llave) != -1 ){
			   str = Util.replace(str, llave, hm.get(llave));
			   logger.debug("ENTITIE activado "+ str);
		   }
		}
		
		return str;
	}
	

	
	public static String construyeElemento(String nombre,String xmlOriginal,String xpath,boolean obligatorio) throws APIException{
		String elemento="";
		// The lookup escapes "<" and ">" and uses obligatorio as its required flag. A missing
		// required path therefore already throws there, and a missing optional one arrives here as
		// "".
		String valor =recuperaDatoXPath(xmlOriginal,  xpath,  obligatorio);
		
		// Signature elements are copied without escaping. Every other value has the lookup's
		// &lt; and &gt; undone and is then escaped with the extended map.
		if ( nombre.equals("DocFirmaReceta") 
				|| nombre.equals("FirmaFacultativoEmisor") 
				|| nombre.equals("FirmaHomologador")) {
  		//no se hace el checkEntity para las firmas
  	  }else if (nombre.equalsIgnoreCase("lecturabanda") || nombre.equalsIgnoreCase("documento")){
  			valor = checkEntity(valor.replace("&lt;", "<").replace("&gt;", ">"),true);
  	  }else{
  			valor =checkEntity(valor.replace("&lt;", "<").replace("&gt;", ">"),true);
  	  }
		
		// Optional values that come out empty produce no element at all. For example, nombre
		// "Dosis" with text "2<3" gives "<Dosis>2&lt;3</Dosis>", and text "a&b" gives
		// "<Dosis>a&amp;b</Dosis>".
		if (!obligatorio){
			if (valor.equals("")){
				return "";
			}
			elemento= "<"+nombre+">"+valor+"</"+nombre+">";
			return elemento;
			
		}else{
			if (valor.equals("")){
				String msg="UtilXML.construyeElemento() El elemento " +xpath + " es obligatorio pero no existe o es vac\u00edo en el xml original.";
				logger.error(msg);
				throw new APIException(msg);
			}
			elemento= "<"+nombre+">"+valor+"</"+nombre+">";
			return elemento;
		}
		
	}
	
	/*Facilita usar XPATH. <b> Por defecto  el dato recuperado es: requerido </b> */
	public static String recuperaDatoXPath(String xmlStr,String xpath) throws APIException{
		// Treats the value as required, so a parse or evaluation failure raises APIException
		// instead of returning "".
		return recuperaDatoXPath(xmlStr, xpath,true);
	}
	
	/*Facilita usar XPATH, se le indica si es requerido o no, si NO es requerido y falla, retorna String vacio, si es requerido, escala el error*/
	public static String recuperaDatoXPath(String xmlStr,String xpath,boolean requerido) throws APIException{
		try{
			// JDK DOM and javax.xml.xpath are used here rather than dom4j; the factory does not
			// validate and is not namespace-aware. If the external-entity features cannot be set,
			// only a warning is logged.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			factory.setValidating(false); 
			factory.setNamespaceAware(false); 
			factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema"); 
			//se desactivan las entidades externas
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				logger.warn("UtilXML.recuperaDatoXPath(). No se han podido desactivar las entidades externas: " + e);
			}
			DocumentBuilder builder = factory.newDocumentBuilder(); 
			org.w3c.dom.Document document = builder.parse(Util.inputSourceFromString(xmlStr)); 
			// Create XPathFactory object 
			XPathFactory xpathFactory = XPathFactory.newInstance(); 
			XPath xpath2 = xpathFactory.newXPath(); 
			XPathExpression expr = xpath2.compile(xpath);
			// With a STRING result the expression yields the string value of the first node it
			// selects, or "" when nothing matches, so a missing path comes back as an empty string
			// here.
			Object result=expr.evaluate(document, XPathConstants.STRING); 
			if (result==null){
				if (requerido){
					throw new APIException("UtilXML.recuperaDatoXPath(). La ruta " +xpath +" no existe en el xml procesado:\n"+xmlStr);
				}else{
					return "";
				}
			}else{
				String res = (String)result;
				// Only "<" and ">" are escaped, and ampersands are left alone: text "a<b" is
				// returned as "a&lt;b". construyeElemento undoes this before applying its own
				// escaping.
				return res.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			}
		}catch( Exception e) {
			// The APIException thrown inside the try is also caught here, so an optional lookup
			// never throws and a required one is rethrown with this generic message carrying the
			// xml and the path.
			if (!requerido)	return "";
			String msg ="UtilXML.recuperaDatoXPath() Error generico XML procesando el xml:\n" 
			+xmlStr+"\nBuscando el xPath:\n" +xpath+ "\n"+e;
			logger.error(msg);
			throw new APIException(msg);
		}
	
	}
	
    //RECUPERA EL VALOR INDICADO POR EL PATH. LA DIFERENCIA CON EL ANTERIOR METODO, ES QUE ESTE UTILIZA DOM4J Y EL PATH ES RELATIVO A LA RAIZ
	public static String recuperaDatoXPath2(String xmlStr,String xpath,boolean requerido) throws APIException{
		logger.debug(xpath + " requerido: "+requerido);
		try{
		       Document document = parseText(xmlStr);

			    Element root = document.getRootElement();
				// As in eliminaNodo, the path is made relative to the root element's name. A
				// selected attribute fails the Element cast and ends in the catch below.
				Object obj=document.selectSingleNode("/" + root.getName()+"/" + xpath);
				if (obj==null){
					if (requerido){
						throw new APIException("UtilXML.recuperaDatoXPath(). La ruta " +xpath +" no existe en el xml procesado:\n"+xmlStr);
					}else{
						return "";
					}
				}else{
					// getStringValue joins the text of the element and all its descendants; unlike
					// recuperaDatoXPath, the result is not escaped.
					Element ele=(Element)obj;
					String value=ele.getStringValue();
					if (value!=null){
						return value;
					}else{
						if (requerido){
							throw new APIException("UtilXML.recuperaDatoXPath(). La ruta " +xpath +" no existe en el xml procesado:\n"+xmlStr);
						}else{
							return "";
						}
					}
				}
		}catch( Exception e) {
			// The APIException thrown in the try is caught here as well and rewrapped, so an
			// optional lookup always yields "" on any failure.
			if (!requerido)	return "";
			String msg ="UtilXML.recuperaDatoXPath2() Error generico XML procesando el xml:\n" 
			+xmlStr+"\nBuscando el xPath:\n" +xpath+ "\n"+e;
			logger.error(msg);
			throw new APIException(msg);
		} 
	}

	/**
	 * Shared dom4j parser for most methods; each call builds its own SAXReader. Reading from a
	 * StringReader means the characters are already decoded, so the encoding declared in the XML
	 * is not used to decode them. A rejected feature only logs a warning and parsing continues.
	 */
	private static Document parseText(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		//se desactivan las entidades externas
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			logger.warn("UtilXML.parseText(). No se han podido desactivar las entidades externas: " + e);
		}
		return reader.read(new StringReader(text));
	}

	/**
	 * Serializes only the child elements, concatenated, without the element's own tag, attributes,
	 * or any text directly under it: <a>x<b/>y<c>1</c></a> gives "<b/><c>1</c>".
	 */
	private static String getContent(Element element) {
		   StringBuilder builder = new StringBuilder();
		    Iterator<Element> i=element.elementIterator();
			Element e;
		    while (i.hasNext()){
		    	e=i.next();
		    	builder.append(e.asXML());
		    }
		    return builder.toString();
	}
	
	/**
	 * Returns the child elements of the first selected element. With no match, getContent receives
	 * null and the resulting exception gives "" when not required, or APIException otherwise.
	 */
	public static String recuperaSubXML(String xmlStr, String xpath,boolean requerido) throws APIException{
		try{
			Document document = parseText(xmlStr);
			Element l= (Element)document.selectSingleNode(xpath);
		   return  getContent(l);
		}catch( Exception e) {
			if (!requerido)	return "";
			String msg ="UtilXML.recuperaSubXML() Error generico XML procesando el xml:\n" 
				+xmlStr+"\nBuscando el xPath:\n" +xpath+ "\n"+e;
			logger.error(msg);
			throw new APIException(msg);
		} 
	}
	
	/**
	 * Each element named element under xpath is rebuilt as a bare tag around its child elements,
	 * dropping its attributes and direct text. Two matches under "/R/Lineas" with element "Linea"
	 * give "<Linea>…</Linea><Linea>…</Linea>".
	 */
	public static String recuperaSubXMLArr(String xmlStr, String xpath,String element,boolean requerido) throws APIException{
		try{
			Document document = parseText(xmlStr);
			List<Element> list=null;
			
			list=document.selectNodes(xpath+"/"+element);
			String ret="";
			for (Element e:list) {
				ret+="<"+element+">"+getContent(e)+"</"+element+">";
			}
		    return  ret;
		}catch( Exception e) {
			if (!requerido)	return "";
			String msg ="UtilXML.recuperaSubXMLArr() Error generico XML procesando el xml:\n" 
			+xmlStr+"\nBuscando el xPath:\n" +xpath+ "\n"+e;
			logger.error(msg);
			throw new APIException(msg);
		} 
	}
	
	/**
	 * Collects the string value of every selected node in document order, skipping nulls; no match
	 * gives an empty list, and errors always throw because there is no optional flag.
	 */
	public static List<String> recuperaNodos(String xmlStr,String xpath) throws APIException{
		String msg;
		
		ArrayList<String> nodosStrList = new ArrayList<String>();
		try{
			Document document = parseText(xmlStr);
			List<Node> listnodes = document.selectNodes(xpath);
			for (Node nodo:listnodes){
				String val = nodo.getStringValue();
				if (val != null){
					nodosStrList.add(val);
				}
			}
			return nodosStrList;
		}catch( Exception e) {
			msg ="UtilXML.recuperaNodos() Error generico XML procesando el xml:\n" 
			+xmlStr+"\nBuscando el xPath:\n" +xpath+ "\n"+e;
			logger.error(msg);
			throw new APIException(msg);
		} 
	}
	
	//Metodo que recupera el nombre del elemento raiz del mensaje
	public static String getRootElementName(String xml) throws APIException{
		try {
			Document document = parseText(xml);
			// getName gives the local name, without any namespace prefix.
			return document.getRootElement().getName();
		} catch (Exception e) {
			String msg = "UtilXML.getRootElement() \n" + Util.stack2string(e);
			logger.error(msg);
			throw new APIException(msg);
		}
	}
	
	/**
	 * Returns the URI of the root element's namespace, not its prefix or declaration text.
	 */
	public static String getNamespaceValue(String xml) throws APIException{
		try {
			Document document = parseText(xml);
			return document.getRootElement().getNamespace().getStringValue();
		} catch (Exception e) {
			String msg = "UtilXML.getRootElement() \n" + Util.stack2string(e);
			logger.error(msg);
			throw new APIException(msg);
		}
	}	
	
	/**
	 * Serializes a W3C DOM node recursively by hand. For a document node, only the document
	 * element is written. Comments and node types not listed produce no output.
	 */
	public static String printDOM ( org.w3c.dom.Node node ) { 
		        int type = node.getNodeType(); 
		        StringBuffer strb = new StringBuffer(); 
		        switch ( type ) { 
			           case org.w3c.dom.Node.DOCUMENT_NODE: { 
			               strb.append(printDOM(((org.w3c.dom.Document)node).getDocumentElement())); 
		                break; 
		           } 
			           case org.w3c.dom.Node.ELEMENT_NODE: { 
			        	   strb.append("<"); 
			        	   // The namespace prefix is dropped from element names (everything up to
			        	   // the first colon), while attribute names, including xmlns
			        	   // declarations, are kept as they are.
			        	   strb.append(node.getNodeName().substring(node.getNodeName().indexOf(':') + 1)); 
			        	   NamedNodeMap attrs = node.getAttributes(); 
			        	   for ( int i = 0; i < attrs.getLength(); i++ ) { 
			        		   org.w3c.dom.Node attr = attrs.item(i); 
			        		   // Attribute values, like the text and CDATA below, are trimmed and
			        		   // written as the DOM holds them, without re-escaping: <ns:a x=" 1
			        		   // "> hi </ns:a> becomes <a x="1">hi</a>.
			        		   strb.append(" " + attr.getNodeName().trim() + 
		                                   "=\"" + 
		                                   attr.getNodeValue().trim() + 
		                                   "\""); 
		                } 
			        	   strb.append(">"); 
			        	   NodeList children = node.getChildNodes(); 
			        	   if ( children != null ) { 
			        		   int len = children.getLength(); 
			        		   for ( int i = 0; i < len; i++ ) 
			        			   strb.append(printDOM(children.item(i))); 
		                } 
		                break; 
		           } 
			           case org.w3c.dom.Node.ENTITY_REFERENCE_NODE: { 
		                strb.append("&"); 
		                strb.append(node.getNodeName().trim()); 
		                strb.append(";"); 
		                break; 
		           } 
			           case org.w3c.dom.Node.CDATA_SECTION_NODE: { 
		                strb.append("<![CDATA["); 
		                strb.append(node.getNodeValue().trim()); 
		                strb.append("]]>"); 
		                break; 
		           } 
			           case org.w3c.dom.Node.TEXT_NODE: { 
		                strb.append(node.getNodeValue().trim()); 
		                break; 
		           } 
			           case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE: { 
		                strb.append("<?"); 
		                String data = node.getNodeValue().trim();
		                strb.append(node.getNodeName()); 
		                strb.append(" "); 
		                strb.append(data); 
		                strb.append("?>"); 
		                break; 
		           }
			       } 
			        
			        // Every element gets an explicit closing tag, so empty elements are written as
			        // <a></a> rather than <a/>.
			        if ( type == org.w3c.dom.Node.ELEMENT_NODE ) { 
			        	strb.append("</"); 
			        	strb.append(node.getNodeName().trim().substring(node.getNodeName().indexOf(':') + 1)); 
			        	strb.append('>'); 
		    } 
			        return strb.toString();
		    }  
	
	/**
	 * 	Selecciona todos los elementos con el nombre indicado en el xpath
	 */
	public static List selectElementsByName(String xpath,String xml)throws APIException{
		Document document = null;
		List list =  null;
		
		try{
			document = parseText(xml);
			// Returns whatever the XPath selects, as live dom4j nodes of a freshly parsed
			// document; changing them does not alter the xml string that was passed in.
			list = document.selectNodes(xpath) ;
		}catch(Exception e){
			String msg = "UtilXML.selectElementsByName() \n" + Util.stack2string(e);
			logger.error(msg);
			throw new APIException(msg);
		}
		return list;
	}
	
	//Canonizamos el xml y lo convertimos a UTF-16LE o a UTF-8
	public static byte[] canonizayConvierte(String xml, boolean convierte) throws APIException{
		String xmlCanonizado= null;
		String xmlProcesado=null;
		try {
			// Init.init sets up the Apache XML Security library before the canonicalizer is
			// requested.
			Init.init();
		
			logger.debug("UtilXML.canoniza(). STRING xml a canonizar = " + xml);
		
			org.jdom.Document proc = CargarJDOM(xml);
			// The document is parsed with JDOM and only its root element is re-serialized, so
			// anything outside the root, such as the XML declaration or top-level comments, never
			// reaches canonicalization.
			xmlProcesado=toStringSignature(proc.getRootElement());
			
			// Inclusive canonical XML that keeps comments, applied to the UTF-8 bytes of the
			// re-serialized text and decoded back as UTF-8.
			Canonicalizer c14n = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			xmlCanonizado = new String(c14n.canonicalize(xmlProcesado.getBytes("UTF8")),"UTF8");
			
			byte[] bytes;
			// The canonical text is encoded as UTF-16 little endian without a byte-order mark when
			// convierte is true, and as UTF-8 otherwise.
			if (convierte){
				bytes = xmlCanonizado.getBytes("UTF_16LE");
			}else{
				bytes = xmlCanonizado.getBytes("UTF-8");
			}

			
		return bytes ;
		} catch (Exception e) {
			
			String msg = "UtilXML.canoniza(). Error en el proceso de canonizar el XML ."+
            Util.stack2string(e);
			logger.error(msg);
			throw new APIException("9990100",msg,"API");
		}
	}
	
	
	/**
	 * Canonical form encoded as UTF-16LE.
	 */
	public static byte[] canonizayConvierteUTF16(String xml) throws APIException{
		return canonizayConvierte(xml, true);
	}
	
	/**
	 * Canonical form encoded as UTF-8.
	 */
	public static byte[] canonizayConvierteUTF8(String xml) throws APIException{
		return canonizayConvierte(xml, false);
	}
	
	/**
	 * Builds a JDOM document with external general and parameter entities switched off. Parse and
	 * read errors are logged at debug level and rethrown as APIException.
	 */
	public static org.jdom.Document CargarJDOM(String xml) throws APIException {
		logger.debug("UtilXML.CargarJDOM(). inicio");
		org.jdom.Document resultDoc=null;
		
		// Cargamos un SAXBuilder
		SAXBuilder builder = new SAXBuilder();
		//se desactivan las entidades externas
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			resultDoc = builder.build(new StringReader(xml));
		} catch (JDOMException e) {
			String msg="UtilXML.CargarJDOM(). Error de JDOMException. "+Util.stack2string(e);
			logger.debug(msg);
			throw new APIException(msg);
		} catch (IOException e) {
			String msg="UtilXML.CargarJDOM(). Error de IOException. "+Util.stack2string(e);
			logger.debug(msg);
			throw new APIException(msg);
		}
		logger.debug("UtilXML.CargarJDOM(). fin");
		return resultDoc;
	}
	
	
	/**
	 * Whitespace-only text is dropped and the remaining text is trimmed, and empty elements are
	 * written with start and end tags: "<a> x </a><b/>" gives "<a>x</a><b></b>".
	 */
	public static String toStringSignature(org.jdom.Element el) {
		logger.debug("UtilXML.toStringSignature(). inicio");
		XMLOutputter salida = new XMLOutputter();
		salida.setTrimAllWhite(true);
		salida.setExpandEmptyElements(true);
		return salida.outputString(el);
	}
	
	/* BLOQUE PARA OBTENER DOCUMENT DEL XML.*/
	public static Document getXmlDocument(String xml) throws APIException{
		String enc="";
		// A non-blank "encoding" property wins. Otherwise Windows-1252 is used when Util.getEnv
		// reports "windows", and UTF-8 in every other case.
		if (Conf.getProperty("encoding")!=null && !Conf.getProperty("encoding").trim().equals("")){
			enc=Conf.getProperty("encoding");
		}else{
			if (Util.getEnv().equals("windows")){
				enc="Windows-1252";
			}else{
			 	enc="UTF-8";
			}
		}
		 try {
			 logger.debug("Encoding Usado : " +enc);
			 return getXmlDocument(xml, enc);
		} catch (DocumentException e) {
			String msg="UtilXML-getXmlDocument() :Ha habido error al parsear el xml. "+e;
			logger.error(msg);
			throw new APIException("9990111",msg,"API");
		}
	}
	/*Forzamos ANSI */
	public static Document getXmlDocumentForzandoAnsi(String xml) throws APIException{
		try {
			 // Windows-1252 is tried first. Because the same charset both encodes the string and
			 // tells the reader how to decode it, the UTF-8 retry only happens when that parse
			 // fails.
			 Document docAnsi = getXmlDocument(xml, "WINDOWS-1252");
			 logger.debug("getXmlDocumentForzando ANSI : " +docAnsi.asXML());
			 return docAnsi;
		} catch (DocumentException e) {
			
			// Only a DocumentException leads to the UTF-8 retry, and a second failure becomes
			// APIException.
			logger.error("UtilXML.Error parseando el xml en formato ansi. Lo intentamos en UTF");
			try {
				//si no hemos parseado con ANSI intentamos UTF8
				return getXmlDocument(xml, "UTF-8");
			} catch (DocumentException ex) {
				logger.error("UtilXML.getXmlDocumentForzandoAnsi(). Error parseando el xml en formato UTF. escalamos error");
				String msg="UtilXML.getXmlDocumentForzandoAnsi(). GestorSinFirmaFarmaceutico.cambiarNamespaceAPItoPDS() :Ha habido error al parsear el xml. "+ex;
				logger.error(msg);
				throw new APIException("9990111",msg,"API");
			}
		}
	}
	/*Parsea el xml indicando al lector el encoding recibido. */
	public static Document getXmlDocument(String xml,String enc) throws DocumentException{
		logger.debug("getXmlDocument encoding: "+enc);
		// An unknown encoding name makes Charset.forName throw an unchecked exception rather than
		// DocumentException, so it passes through both callers' catch blocks. Characters that the
		// charset cannot represent are replaced by getBytes before parsing.
		SAXReader saxReader = new SAXReader();
		saxReader.setEncoding(enc);
		saxReader.setValidation(false);
		//se desactivan las entidades externas
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			logger.warn("UtilXML.getXmlDocument(). No se han podido desactivar las entidades externas: " + e);
		}
		// The bytes are encoded with enc, which also tells the reader how to decode them.
		return saxReader.read(new ByteArrayInputStream(xml.getBytes(Charset.forName(enc))));
        
	}
	
}
