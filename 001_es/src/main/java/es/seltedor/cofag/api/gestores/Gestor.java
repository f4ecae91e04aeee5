/*
 * Abstract base for the request handlers. Subclasses supply the request cycle through exec,
 * preProcessXml, postProcessXml, confirmacionAlNodo and getXMLError. The base class rebuilds
 * request and response XML so that the root element carries the namespaces and schemaLocation that
 * each side expects. It asks the user for input either through a Swing dialog or, when a
 * clientSocket is set, through a framed text exchange with the remote client. Key material is read
 * once from the configured keystore into static fields shared by every instance.
 * leerKeystoreYCerts must run before sendSimpleEMail, which relies on the equipoVO it fills, and
 * setXmlVO must run before initLogTiempos, which reads that request.
 */
package es.seltedor.cofag.api.gestores;

import es.seltedor.cofag.api.crypto.util.CryptoUtil;
import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.gui.ActualizeApiGUIModal;
import es.seltedor.cofag.api.model.gui.EscojaCertificadoGUIModal;
import es.seltedor.cofag.api.model.gui.InserteNroHojaGUIModal;
import es.seltedor.cofag.api.model.gui.InsertePinGUIModal;
import es.seltedor.cofag.api.model.gui.InserteTarjetaGUIModal;
import es.seltedor.cofag.api.model.gui.LastTryWarningGUIModal;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.model.xml.Validator;
import es.seltedor.cofag.api.threads.CacheThread;
import es.seltedor.cofag.api.threads.MailThread;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.EquipoVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.tree.DefaultAttribute;

public abstract class Gestor
{
	

    static Logger logger = Logger.getLogger(Gestor.class);

    /**
     * nro.pings: the pings made before retrying a request the node did not answer. 4 when it is
     * absent or not a number.
     */
    protected static int nroPings() throws APIException {
        String strpings = Conf.getProperty("nro.pings", false);
        try {
            return strpings == null ? 4 : Integer.parseInt(strpings);
        } catch (NumberFormatException nfe) {
            logger.error("exec() Error parseando a entero la variable nro.pings = " + strpings + ". Se le da el valor 4 por defecto");
            return 4;
        }
    }

    public String operation = null;

    /**
     * Static, so a value stored here is seen by every handler instance in the JVM.
     */
    protected static String provinciaFarmacia = null;

    /**
     * Filled only by leerKeystoreYCerts from the configured equipment alias, together with the
     * three fields below it, and shared by all instances.
     */
    protected static RSAPrivateKey prkequipo = null;
    protected static Certificate[] cadenaCertificados = null;
    protected static X509Certificate cer_sergas = null;
    /**
     * Also works as the "already loaded" flag for leerKeystoreYCerts: once it is non-null, later
     * calls return at once.
     */
    protected static KeyStore keystore = null;

    /**
     * Public static, so other classes can read the equipment certificate after leerKeystoreYCerts
     * has run; it stays null until then.
     */
    public static X509Certificate cer_equipo = null;
    /**
     * Built by fillEquipoVO from the subject DN of cer_equipo; sendSimpleEMail reads the province
     * fields from it.
     */
    protected static EquipoVO equipoVO = null;

    /**
     * The current request, set through setXmlVO; initLogTiempos reads its schema name, so it must
     * be set first.
     */
    protected XMLDataVO xmlVO = null;
    
    /**
     * When true, modoTS returns false even if the TS system property is on, so the request is
     * treated as local.
     */
    protected boolean peticionLocalForzada = false;

    /**
     * Empty until cambiarNamespacePDStoAPI or cambiarNamespacePDStoAPI2 stores the response
     * schema; getSchemaLocationDeRespuesta falls back to a default while it is empty.
     */
    public String schemaLocationDeRespuesta = "";
	
	/**
	 * Chooses how every prompt method talks to the user: null shows a Swing dialog on this
	 * machine, non-null sends a framed message over this socket and waits for the reply.
	 */
	protected Socket clientSocket = null;
	
	/**
	 * One shared thread for the whole class, created and started by the static block below.
	 */
	public static CacheThread cache;
	
	protected boolean comprobarCorreoPorErrorPDS = true;
	
	/**
	 * Marcadores de tiempos. Para estudiar los tiempos en la API.
	 */
	
	protected MailThread mt = null;
	/**
	 * Captures the root logger level as text once, when the instance is created.
	 */
	public String pl = Logger.getRootLogger().getLevel().toString();
	/**
	 * Overwritten with the current time by initLogTiempos; the selector timestamps stay 0 until
	 * something else sets them.
	 */
	public long timeInit = 1;
	public long timePreSelector = 0;
	public long timePostSelector = 0;
	
	
	/**
	 * Runs once, when the class is first loaded, so the cache thread starts before any handler is
	 * built and is never started a second time by this class.
	 */
	static
	{
		logger.debug("Gestor.<static> Activando cache certificados");
		cache=new CacheThread();
		cache.start();
	}
    /**
     * Marks the start of a request in the timing log and stamps timeInit; getXmlVO() must already
     * return a request, or getEsquema fails.
     */
    protected void initLogTiempos(){
    	timeInit=System.currentTimeMillis();
		Server.tLogger.info("");
		Server.tLogger.info("");
		Server.tLogger.info("COMIENZO DEL EVENTO.");
		Server.tLogger.info("Peticion: "+getXmlVO().getEsquema());
	}
	
	public abstract Object exec() throws APIException;
	public abstract String getName();
	public abstract String getXMLError(APIException tee);
	public abstract Object preProcessXml() throws APIException;
	public abstract Object postProcessXml(Object respuesta) throws APIException;

    /**
     * TS mode requires the JVM property ereceita.acceso.ts to equal "true" exactly, and requires
     * that the request is not forced local; an absent property counts as false.
     */
    public boolean modoTS()
    {
        boolean modoTs = (System.getProperty("ereceita.acceso.ts") !=null
        		 && System.getProperty("ereceita.acceso.ts").equals("true"));
        
        return modoTs && !peticionLocalForzada;
    }

	
	public abstract Object confirmacionAlNodo(Object respuesta) throws APIException;
    
    /**
	 * @param xml, el xml sobre el que se cambiar&aacute; el namespace
	 * @return devuelve el xml con el namespace modificado
	 */
	public String cambiarNamespaceAPItoPDSEstup(String xml) throws APIException
	{
		
		// Rebuilds the document around a new root with a fixed set of namespaces. The
		// schemaLocation is copied from the input without the prefix that cambiarNamespaceAPItoPDS
		// adds.
		Document original = null;
		if(Util.isGentoo())
		{
			original = UtilXML.getXmlDocumentForzandoAnsi(xml);
		} else 
			original = UtilXML.getXmlDocument(xml);

		Element elementoRaizOriginal = original.getRootElement();
		
		String nombreraiz = elementoRaizOriginal.getName();
		
		logger.debug("GestorSinFirmaFarmaceutico.cambiarNamespaceAPItoPDS() nombre del elemento raiz = " + nombreraiz);
	
		// The new document starts empty; its root is added below and only the element children of
		// the old root are carried over.
		Document newDoc = DocumentFactory.getInstance().createDocument("");

		// Copies the declared encoding so that asXML writes the same encoding in the XML
		// declaration as the input had.
		newDoc.setXMLEncoding(original.getXMLEncoding());
		
		
		// Generamos los namespaces necesarios
		Namespace q1 = new Namespace(elementoRaizOriginal.getNamespacePrefix(), "http://www.sergas.es/estupefacientes/esquema");
		Namespace q2 = new Namespace("tnsa", "http://www.sergas.es/estupefacientes/esquema/ComunOperaciones\"");
		Namespace q3 = new Namespace("tnsb", "http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes\"");
		Namespace q4 = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		// The element is created with the plain name and renamed just below, so that the final
		// name depends on whether the original root had a prefix.
		Element root = newDoc.addElement(nombreraiz);
		
		logger.debug("Gestor.cambiarNamespaceAPItoPDS() PREFIX = " + elementoRaizOriginal.getNamespacePrefix());
		// With no prefix, the first four characters are cut, which expects the name to begin with
		// "tipo": "tipoPeticion" becomes "Peticion". With prefix "tns", "tipoPeticion" becomes
		// "tns:Peticion" and "Peticion" stays "tns:Peticion".
		if(elementoRaizOriginal.getNamespacePrefix().equals(""))
		{
			root.setName(elementoRaizOriginal.getName().substring("tipo".length()));
		}else
		{
			// Quitamos el tipo del xml
			if(elementoRaizOriginal.getName().startsWith("tipo")){
				
				root.setName(elementoRaizOriginal.getNamespacePrefix() + ":" + elementoRaizOriginal.getName().substring("tipo".length()));
			}else{
				
				root.setName(elementoRaizOriginal.getNamespacePrefix() + ":" + elementoRaizOriginal.getName());
			}
		}

		// Anadimos todos los namespaces
		root.add(q1);
		// The root keeps the original prefix but q1 binds it to the new URI, so the renamed root
		// and its prefix resolve to the target namespace.
		root.add(q2);
		root.add(q3);
		root.add(q4);

		// The XSD reference is read from the raw input text and written back unchanged as
		// xsi:schemaLocation.
		String xsd = UtilXML.recuperaXsd(xml);
		
		// Anadimos el schemaLocation
		root.add(new DefaultAttribute("xsi:schemaLocation", xsd));

		// Only Element children are copied; text, comments and processing instructions directly
		// under the old root, and the old root's own attributes, are not carried over. Each child
		// is cloned because it still belongs to the original tree.
		for (int i=0; i<elementoRaizOriginal.nodeCount(); i++)
		{
			Node node = elementoRaizOriginal.node(i);
			if (node instanceof org.dom4j.Element)
			{	
				root.add((org.dom4j.Element)node.clone());
			}
		}

		return newDoc.asXML();
	}
    
    /**
	 * Devuelve el xml con el namespace cambiado para que sea compatible con el PDS.
	 * 
	 * Acepta un xml con un namespace distinto al de la API. El xsi:schemaLocation
	 * se toma de la entrada y se le antepone el prefijo de los esquemas
	 * internos del PDS.
	 * 
	 * @param xml xml que se quiere compatibilizar. 
	 */
	public String cambiarNamespaceAPItoPDS(String xml) throws APIException
	{
		
		// Same rebuild as cambiarNamespaceAPItoPDSEstup, but with the PDS namespace set and a
		// schemaLocation that gets the internal schema prefix added in front.
		Document original = null;
		if(Util.isGentoo())
		{
			original = UtilXML.getXmlDocumentForzandoAnsi(xml);
		} else 
			original = UtilXML.getXmlDocument(xml);

		Element elementoRaizOriginal = original.getRootElement();
		
		String nombreraiz = elementoRaizOriginal.getName();
		
		logger.debug("GestorSinFirmaFarmaceutico.cambiarNamespaceAPItoPDS() nombre del elemento raiz = " + nombreraiz);
	
		Document newDoc = DocumentFactory.getInstance().createDocument("");

		newDoc.setXMLEncoding(original.getXMLEncoding());
		
		
		// Generamos los namespaces necesarios
		Namespace q1 = new Namespace(elementoRaizOriginal.getNamespacePrefix(), "http://disel/esquemas/peticionesyrespuestas");
		Namespace q2 = new Namespace("tnsa", "http://disel/esquemas/E_Comun_Farmacia");
		Namespace q3 = new Namespace("tnsb", "http://disel/esquemas/E_Comun");
		Namespace q4 = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		Element root = newDoc.addElement(nombreraiz);
		
		logger.debug("Gestor.cambiarNamespaceAPItoPDS() PREFIX = " + elementoRaizOriginal.getNamespacePrefix());
		// Same rule as in the Estup variant: an unprefixed "tipoX" root becomes "X", and a
		// prefixed one becomes "prefix:X", dropping a leading "tipo" only when it is there.
		if(elementoRaizOriginal.getNamespacePrefix().equals(""))
		{
			root.setName(elementoRaizOriginal.getName().substring("tipo".length()));
		}else
		{
			// Quitamos el tipo del xml
			if(elementoRaizOriginal.getName().startsWith("tipo")){
				
				root.setName(elementoRaizOriginal.getNamespacePrefix() + ":" + elementoRaizOriginal.getName().substring("tipo".length()));
			}else{
				
				root.setName(elementoRaizOriginal.getNamespacePrefix() + ":" + elementoRaizOriginal.getName());
			}
		}

		// Anadimos todos los namespaces
		root.add(q1);
		root.add(q2);
		root.add(q3);
		root.add(q4);

		// The "E_" default is overwritten straight away by the property value, and it is put back
		// only when the property is missing.
		String prefijoEsquemasPds = "E_";
		prefijoEsquemasPds = Conf.getProperty("prefijo.esquemas.interno");
		if (prefijoEsquemasPds == null){
			prefijoEsquemasPds = "E_";
			logger.warn("cambiarNamespaceAPItoPDS.gestorSinFirmaFarmacia()  No se ha encontrado la propiedad prefijo.esquemas.interno en el fichero de configuracion del sistema\n Se utilizara el prefijo por defecto 'E_'");
		}
		
		// Example: prefix "E_" and a recovered "Receta.xsd" give "E_Receta.xsd".
		// cambiarNamespacePDStoAPI later strips the same prefix length from the response.
		String xsd = prefijoEsquemasPds+UtilXML.recuperaXsd(xml);
		logger.debug("Gestor.cambiarNamespaceAPItoPDS() Prefijo esquema = "+ prefijoEsquemasPds);
		// The log strips the prefix again, so it shows the XSD name as it came in.
		logger.debug("Gestor.cambiarNamespaceAPItoPDS() XSD recuperado = " + xsd.substring(prefijoEsquemasPds.length()));
		
		// Anadimos el schemaLocation
		root.add(new DefaultAttribute("xsi:schemaLocation", xsd));

		for (int i=0; i<elementoRaizOriginal.nodeCount(); i++)
		{
			Node node = elementoRaizOriginal.node(i);
			if (node instanceof org.dom4j.Element)
			{	
				root.add((org.dom4j.Element)node.clone());
			}
		}

		return newDoc.asXML();
	}

	/**
	 * Devuelve el xml con el namespace cambiado para que sea compatible con la API.
	 * @param xml xml que se quiere compatibilizar
	 */
	public String cambiarNamespacePDStoAPI(String xml) throws APIException
	{

		// Reverses the PDS rebuild for responses. The root gets "tipo" put back in front and the
		// "tns" prefix, a versioned namespace built from the schemaLocation, and the response
		// schemaLocation without the internal prefix.
		Document original = null;
		if(Util.isGentoo())
		{
			original = UtilXML.getXmlDocumentForzandoAnsi(xml);
		} else 
			original = UtilXML.getXmlDocument(xml);

		Element elementoRaizOriginal = original.getRootElement();
		String nombreraiz = elementoRaizOriginal.getName();
		logger.debug("Gestor.cambiarNamespacePDStoAPI() nombre del elemento raiz = " + nombreraiz);

		// Unlike the API-to-PDS methods, the original encoding is not copied here, so asXML writes
		// dom4j's default declaration.
		Document newDoc = DocumentFactory.getInstance().createDocument();

		// Example: a PDS root "Respuesta" becomes "tipoRespuesta", and the element is then named
		// "tns:tipoRespuesta".
		nombreraiz="tipo"+nombreraiz;
		
		
		Element root = newDoc.addElement(nombreraiz);
		root.setName("tns:"+nombreraiz);


		String prefijoEsquemasPds = "E_";
		// If Conf.getProperty throws, the assignment never happens and the variable keeps "E_", so
		// the default applies in both the missing and the failing case.
		try
		{
			prefijoEsquemasPds = Conf.getProperty("prefijo.esquemas.interno");
			if (prefijoEsquemasPds == null)
			{
				logger.warn("Gestor.cambiarNamespacePDStoAPI().  No se ha encontrado la propiedad prefijo.esquemas.interno en el fichero de configuracion del sistema\n Se utilizara el prefijo por defecto 'E_'");
				prefijoEsquemasPds = "E_";
			}
			
		}
		catch (Exception e)
		{
			logger.warn("Gestor.cambiarNamespacePDStoAPI() CambiarNamespaceAPItoPDS.gestorSinFirmaFarmacia() Error recuperando prefijo esquemas PDS:\n" +e + "\n Se utilizara el prefijo por defecto 'E_'");
		}
		
		// Strips as many leading characters as the prefix is long, without checking that they
		// match it: "E_Receta.xsd" with "E_" gives "Receta.xsd". The result is stored in the field
		// for getSchemaLocationDeRespuesta and written as this root's schemaLocation.
		schemaLocationDeRespuesta=UtilXML.recuperaXsd(xml).substring(prefijoEsquemasPds.length());
		
		logger.debug("Gestor.cambiarNamespacePDStoAPI() nombreraiz = " + nombreraiz);
		
		/*
		 * La version se obtiene del atributo schemaLocation
		 */
		String  schemalocation = null;
		String version = null;
		// dom4j's getName returns the local name, so the "schemaLocation" test matches
		// xsi:schemaLocation. If several attributes match, the last one wins. The root must carry
		// one, because the version below is taken from it.
		Iterator it = elementoRaizOriginal.attributes().iterator();
		while (it.hasNext())
		{
			Attribute attr = (Attribute)it.next();
			String name = attr.getName();
			if (name.equals("xsi:schemaLocation") || name.equals("schemaLocation")) {
				schemalocation = attr.getStringValue();
			}
		}
		// nos quedamos con lo que esta despues del ultimo "_"
		int indice = schemalocation.lastIndexOf("_");
		Namespace q1 = null;
		
		// Worked example: schemaLocation "E_Receta_1.2.xsd" gives lastIndexOf("_") before
		// "1.2.xsd". Dots become underscores ("1_2_xsd"), and "_xsd" is removed ("1_2"). The
		// namespace built next, for root "tipoRespuesta", is
		// ".../peticionesyrespuestas/Respuesta/v1_2".
		version = schemalocation.substring(indice+1);
		version =version.replace(".", "_");
		version =version.replace("_xsd", "");
		// Generamos los namespaces necesarios
		q1 = new Namespace("tns", "http://NCD/eReceita/request/peticionesyrespuestas/"+nombreraiz.substring("tipo".length())+"/v"+version);
		// The tnsa and xsi namespaces are fixed. Only tns changes with the root name and the
		// version.
		Namespace q2 = new Namespace("tnsa", "http://NCD/eReceita/request/API_Comun");
		Namespace q3 = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		root.add(q1);
		root.add(q2);
		root.add(q3);
		
		// Anadimos el schemaLocation
		root.add(new DefaultAttribute("xsi:schemaLocation", schemaLocationDeRespuesta));

		for (int i=0; i<elementoRaizOriginal.nodeCount(); i++)
		{
			Node node = elementoRaizOriginal.node(i);
			if (node instanceof org.dom4j.Element)
			{	
				root.add((org.dom4j.Element)node.clone());
			}
		}

		return newDoc.asXML();
	}
	
	/**
	 * Devuelve el xml con el namespace cambiado para que sea compatible con la API.
	 * @param xml xml que se quiere compatibilizar
	 * @param namespace namespace del xml de entrada
	 * @param esquema esquema que indica donde se recogen los xsd
	 */
	public String cambiarNamespacePDStoAPIEstupefacientes(String xml,String namespace, String esquema) throws APIException
	{

		// Unlike the other PDS-to-API methods, the caller supplies the tns namespace and the
		// schemaLocation, and the root name is kept as is with only "tns:" put in front.
		Document original = null;
		if(Util.isGentoo())
		{
			original = UtilXML.getXmlDocumentForzandoAnsi(xml);
		} else 
			original = UtilXML.getXmlDocument(xml);

		Element elementoRaizOriginal = original.getRootElement();
		String nombreraiz = elementoRaizOriginal.getName();
		logger.debug("Gestor.cambiarNamespacePDStoAPI() nombre del elemento raiz = " + nombreraiz);

		// No schema prefix handling here, and schemaLocationDeRespuesta is left untouched.
		Document newDoc = DocumentFactory.getInstance().createDocument();

		Element root = newDoc.addElement(nombreraiz);
		root.setName("tns:"+nombreraiz);

		// Generamos los namespaces necesarios
		Namespace q1 = new Namespace("tns", namespace);
		Namespace q2 = new Namespace("tnsa", "http://NCD/eReceita/request/API_ComunEstupefacientes");
		Namespace q3 = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		root.add(q1);
		root.add(q2);
		root.add(q3);
		
		// Anadimos el schemaLocation
		root.add(new DefaultAttribute("xsi:schemaLocation", esquema));

		for (int i=0; i<elementoRaizOriginal.nodeCount(); i++)
		{
			Node node = elementoRaizOriginal.node(i);
			if (node instanceof org.dom4j.Element)
			{	
				root.add((org.dom4j.Element)node.clone());
			}
		}

		// The ns2 removal below works on the serialized text, not on the tree, so it must follow
		// asXML.
		String ret = newDoc.asXML();
		
		/*
		 * Se sustituyen todos los nodos que sean de un prefijo ns2
		 */
		ret = ret.replaceAll("<ns2:", "<");
		ret = ret.replaceAll("</ns2:", "</");
		ret = ret.replaceAll("</ns2:", "</");
		
		return ret;
	}
	
	/**
	 * Devuelve el xml con el namespace cambiado para que sea compatible con la API,
	 * usando el nombre del elemento raiz en el namespace.
	 * @param xml xml que se quiere compatibilizar
	 */
	public String cambiarNamespacePDStoAPI2(String xml) throws APIException
	{

		// Same as cambiarNamespacePDStoAPI except for two points: the root name is not given the
		// "tipo" prefix, and the tns namespace ends with the root name and no version suffix.
		Document original = null;
		if(Util.isGentoo())
		{
			original = UtilXML.getXmlDocumentForzandoAnsi(xml);
		} else 
			original = UtilXML.getXmlDocument(xml);

		Element elementoRaizOriginal = original.getRootElement();
		String  nombreraiz = elementoRaizOriginal.getName();
		
		logger.debug("Gestor.cambiarNamespacePDStoAPI() nombre del elemento raiz = " + nombreraiz);
	
		Document newDoc = DocumentFactory.getInstance().createDocument();

		Element root = newDoc.addElement(nombreraiz);
		root.setName("tns:"+nombreraiz);


		String prefijoEsquemasPds = "E_";
		try
		{
			prefijoEsquemasPds = Conf.getProperty("prefijo.esquemas.interno");
			if (prefijoEsquemasPds == null)
			{
				logger.warn("Gestor.cambiarNamespacePDStoAPI().  No se ha encontrado la propiedad prefijo.esquemas.interno en el fichero de configuracion del sistema\n Se utilizara el prefijo por defecto 'E_'");
				prefijoEsquemasPds = "E_";
			}
			
		}
		catch (Exception e)
		{
			logger.warn("Gestor.cambiarNamespacePDStoAPI() CambiarNamespaceAPItoPDS.gestorSinFirmaFarmacia() Error recuperando prefijo esquemas PDS:\n" + e + "\n Se utilizara el prefijo por defecto 'E_'");
		}
		
		// Same prefix stripping as in cambiarNamespacePDStoAPI: "E_Receta.xsd" with "E_" gives
		// "Receta.xsd", stored for getSchemaLocationDeRespuesta.
		schemaLocationDeRespuesta =UtilXML.recuperaXsd(xml).substring(prefijoEsquemasPds.length());
		
		logger.debug("Gestor.cambiarNamespacePDStoAPI() nombreraiz = " + nombreraiz);
		
		/*
		 * La version se obtiene del atributo schemaLocation
		 */
		String  schemalocation = null;
		String version = null;
		Iterator it = elementoRaizOriginal.attributes().iterator();
		while (it.hasNext())
		{
			Attribute attr = (Attribute)it.next();
			String name = attr.getName();
			if (name.equals("xsi:schemaLocation") || name.equals("schemaLocation")) {
				schemalocation = attr.getStringValue();
			}
		}
		// nos quedamos con lo que esta despues del ultimo "_"
		int indice = schemalocation.lastIndexOf("_");
		Namespace q1 = null;
		
		// The version is computed the same way as in cambiarNamespacePDStoAPI, but the namespace
		// below does not use it. The schemaLocation attribute is still needed, because reading it
		// fails when it is absent.
		version = schemalocation.substring(indice+1);
		version =version.replace(".", "_");
		version =version.replace("_xsd", "");
		// Generamos los namespaces necesarios
		q1 = new Namespace("tns", "http://NCD/eReceita/request/peticionesyrespuestas/"+nombreraiz);
		Namespace q2 = new Namespace("tnsa", "http://NCD/eReceita/request/API_Comun");
		Namespace q3 = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		root.add(q1);
		root.add(q2);
		root.add(q3);
		
		// Anadimos el schemaLocation
		root.add(new DefaultAttribute("xsi:schemaLocation", schemaLocationDeRespuesta));

		for (int i=0; i<elementoRaizOriginal.nodeCount(); i++)
		{
			Node node = elementoRaizOriginal.node(i);
			if (node instanceof org.dom4j.Element)
			{	
				root.add((org.dom4j.Element)node.clone());
			}
		}

		return newDoc.asXML();
	}
	
	
	/**
	 * Devuelve el xml del Nodo con el prefijo tns en el elemento raiz.
	 * Si el xml ya tiene prefijo se devuelve sin cambios.
	 * @param xml xml que se quiere compatibilizar
	 * @return el xml con el namespace cambiado
	 * @throws APIException
	 */
	public String cambiarNamespaceNCDtoAPI(String xml) throws APIException
	{

		// For node XML in a default namespace, rebuilds the root so that the same namespace URI is
		// bound to "tns". XML whose root already has a prefix is returned as the original string,
		// not reparsed or reserialized.
		Document original = null;
		if(Util.isGentoo())
		{
			original = UtilXML.getXmlDocumentForzandoAnsi(xml);
		} else 
			original = UtilXML.getXmlDocument(xml);

		Element elementoRaizOriginal = original.getRootElement();
		String nombreraiz = elementoRaizOriginal.getName();
		logger.debug("Gestor.cambiarNamespaceNCDtoAPI() nombre del elemento raiz = " + nombreraiz);

		Document newDoc = DocumentFactory.getInstance().createDocument();

		// The early return happens after parsing, so malformed XML still fails even when it would
		// have been returned unchanged.
		if (elementoRaizOriginal.getNamespacePrefix()!= null && !elementoRaizOriginal.getNamespacePrefix().equals("")) {
			logger.debug("Gestor.cambiarNamespaceNCDtoAPI() El xml del Nodo tiene prefijos, se devuelve el xml tal cual");
			return xml;
		}
		Element root = newDoc.addElement(nombreraiz);
		root.setName("tns:"+nombreraiz);

		Namespace q2 = new Namespace("tnsa", "http://NCD/eReceita/request/API_Comun");
		Namespace q3 = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		// Reuses the original root's namespace URI, so only the binding moves from the default
		// namespace to the "tns" prefix and the URI itself does not change.
		root.add(new Namespace("tns", elementoRaizOriginal.getNamespace().getStringValue()));
		root.add(q2);
		root.add(q3);
		
		String xsd = UtilXML.recuperaXsd(xml);
		root.add(new DefaultAttribute("xsi:schemaLocation", xsd));

		for (int i=0; i<elementoRaizOriginal.nodeCount(); i++)
		{
			Node node = elementoRaizOriginal.node(i);
			if (node instanceof org.dom4j.Element)
			{	
				root.add((org.dom4j.Element)node.clone());
			}
		}

		return newDoc.asXML();
	}

	
	
	/**
	 * Creates a new Validator for each call; a validation failure is reported through its
	 * APIException.
	 */
	public void llamaValidator(String xml, String tipovalidacion)	throws APIException {
	    Validator v = new Validator(xml);
		v.validaXml(tipovalidacion);

	}
	/**
	 * @return the schemaLocationDeRespuesta, o esquemaDef si esta vacio
	 */
	public String getSchemaLocationDeRespuesta(String esquemaDef) {
		// Only the empty string counts as unset, so a field set to null through the setter makes
		// this call throw.
		if (schemaLocationDeRespuesta.equals("")) 
			return esquemaDef;
		else
			return schemaLocationDeRespuesta;
	}

	/**
	 * @param schemaLocationDeRespuesta the schemaLocationDeRespuesta to set
	 */
	public void setSchemaLocationDeRespuesta(String schemaLocationDeRespuesta) {
		this.schemaLocationDeRespuesta = schemaLocationDeRespuesta;
	}


	/**
	 * @return the clientSocket
	 */
	public Socket getClientSocket() {
		return clientSocket;
	}

	/**
	 * @param clientSocket the clientSocket to set
	 */
	public void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}

	public String actualizeLaAPI() throws APIException {
		logger.debug("Gestor.actualizeLaAPI(). inicio");
		if (clientSocket == null) 
		{
			JFrame frame = new JFrame();
			ActualizeApiGUIModal dialogoModal = new ActualizeApiGUIModal(frame); 
			dialogoModal.setAlwaysOnTop(true);
			dialogoModal.setVisible(true);
			frame.dispose();
			System.out.println("actualizeLaAPI: retorno "+dialogoModal.getText());
			return dialogoModal.getText();
		}
		else
		{
			logger.info("Gestor.actualizeLaAPI(). Entorno servidor TS");
			// The socket streams are not closed, because closing a socket stream closes the
			// socket, and the other prompt methods use the same clientSocket.
			InputStream in = null;
			OutputStream out = null;
			InputStreamReader isr = null;
			try {
				out = clientSocket.getOutputStream();
				PrintStream ps = new PrintStream(out);
				// The update request carries no payload: just the code and the end marker.
				ps.print("|UP|\u00FF");
				in = clientSocket.getInputStream();
				isr = new InputStreamReader(in);

				StringBuffer buffer = new StringBuffer();
				char prev= ' ';
				logger.info("-------------------------------");
				while (true) 
				{				  
					// Blocks until the client sends a character. End of stream (-1) ends the reply
					// just like the 255 marker, so a client that disconnects yields whatever was
					// read so far, possibly an empty string.
					int nextCharacter = isr.read ();
					// Every received character code is logged at info level, once per character.
					logger.info("->"+nextCharacter+"<-");
					if (nextCharacter==-1 || nextCharacter==255)
					{
						break;
					}
					else
					{
						prev = (char)nextCharacter;
						buffer.append(prev);
					}
				}
				logger.info("-------------------------------");
				String xmlEntrada = buffer.toString();

				logger.debug("Gestor.actualizeLaAPI() Entrada de datos: "+xmlEntrada.trim());
				return xmlEntrada.trim();
			} catch (IOException e) {
				throw new APIException("Gestor(). Error en comunicacion TS: "+Util.stack2string(e));
			}
		}
	}

	/**
	 * Returns the dialog's integer result locally, or the client's reply parsed as an integer. A
	 * non-numeric reply throws NumberFormatException, which the IOException handler does not
	 * catch, so it reaches the caller unwrapped.
	 */
	public int inserteTarjeta() throws APIException {
		logger.debug("Gestor.inserteTarjeta(). inicio");
		if (clientSocket == null) 
		{
			JFrame frame = new JFrame();
			InserteTarjetaGUIModal dialogoModal = new InserteTarjetaGUIModal(frame); 
			dialogoModal.setAlwaysOnTop(true);
			dialogoModal.setVisible(true);
			frame.dispose();
			return dialogoModal.getResultado();
		}
		else
		{
			logger.info("Gestor.inserteTarjeta(). Entorno servidor TS");
			InputStream in = null;
			OutputStream out = null;
			InputStreamReader isr = null;
			try {
				out = clientSocket.getOutputStream();
				PrintStream ps = new PrintStream(out);
				// Like the update request, the card request sends only the code and the end
				// marker.
				ps.print("|IT|\u00FF");
				in = clientSocket.getInputStream();
				isr = new InputStreamReader(in);

				StringBuffer buffer = new StringBuffer();
				char prev= ' '; 
				while (true) 
				{				  
					int nextCharacter = isr.read ();
					logger.debug("IS ->"+nextCharacter+"<-");
					if (nextCharacter==-1 || nextCharacter==255)
					{
						break;
					}
					else
					{
						prev = (char)nextCharacter;
						buffer.append(prev);
					}
				}

				String xmlEntrada = buffer.toString();

				logger.debug("Gestor.inserteTarjeta() Entrada de datos: "+xmlEntrada.trim());
				return Integer.parseInt(xmlEntrada.trim());
			} catch (IOException e) {
				throw new APIException("Gestor(). Error en comunicacion TS: "+Util.stack2string(e));
			}
		}

	}

	/**
	 * @param lista 
	 * @return 
	 */
	public String escojaCertificado(String[] lista) throws APIException {
		logger.debug("Gestor.escojaCertificado(). inicio");
		if (clientSocket == null) 
		{
			JFrame frame = new JFrame();
			EscojaCertificadoGUIModal dialogoModal = new EscojaCertificadoGUIModal(frame,lista); 
			dialogoModal.setAlwaysOnTop(true);
			dialogoModal.setVisible(true);
			frame.dispose();
			return dialogoModal.getText();
		}
		else
		{
			logger.debug("Gestor.escojaCertificado(). Entorno servidor TS");
			InputStream in = null;
			OutputStream out = null;
			InputStreamReader isr = null;
			try {
				String dt ="";
				for (int i=0;i<lista.length;i++)
				{
					dt+=lista[i];
					if (i != lista.length-1)
						dt+=",";
				}
				out = clientSocket.getOutputStream();
				PrintStream ps = new PrintStream(out);
				String data = "|EC|"+dt+'\u00FF';
				ps.print(data);
				logger.debug("Gestor.escojaCertificado(). datos enviados al cliente : "+data );
				in = clientSocket.getInputStream();
				isr = new InputStreamReader(in);

				StringBuffer buffer = new StringBuffer();
				char prev= ' '; 
				while (true) 
				{				  
					int nextCharacter = isr.read ();
					logger.debug("EC ->"+nextCharacter+"<-");
					if (nextCharacter==-1 || nextCharacter==255)
					{
						break;
					}
					else
					{
						prev = (char)nextCharacter;
						buffer.append(prev);
					}
				}

				String xmlEntrada = buffer.toString();

				logger.debug("Gestor.escojaCertificado() Entrada de datos: "+xmlEntrada.trim());
				return xmlEntrada.trim();
			} catch (Exception e) {
				throw new APIException("Gestor(). Error en comunicacion TS: "+Util.stack2string(e));
			}
		}

	}

	/**
	 * Over the socket the message is "|IP|msg|farmaceutico|true" or "...|false" followed by the
	 * marker. The boolean is written through string concatenation.
	 */
	public String insertePin(String msg, String farmaceutico, boolean isAnEmergencyCard) throws APIException {
		logger.debug("insertePin(). inicio");
		if (clientSocket == null) 
		{
			logger.debug("<PIN> entorno no TS");
			JFrame frame = new JFrame();
			InsertePinGUIModal dialogoModal = new InsertePinGUIModal(frame,msg, farmaceutico, isAnEmergencyCard); 
			dialogoModal.setAlwaysOnTop(true);
			dialogoModal.setVisible(true);
			frame.dispose();
			return dialogoModal.getText();
		}
		else
		{
			logger.debug("<PIN> entorno TS");
			InputStream in = null;
			OutputStream out = null;
			InputStreamReader isr = null;
			try {
				out = clientSocket.getOutputStream();
				PrintStream ps = new PrintStream(out);
				String data = "|IP|"+msg+"|"+farmaceutico+"|"+isAnEmergencyCard+'\u00FF';
				ps.print(data);
				logger.debug("Gestor.insertePin(). datos enviados al cliente : "+data );
				in = clientSocket.getInputStream();
				isr = new InputStreamReader(in);

				StringBuffer buffer = new StringBuffer();
				char prev= ' '; 
				while (true) 
				{				  
					int nextCharacter = isr.read ();
					if (nextCharacter==-1 || nextCharacter==255)
					{
						break;
					}
					else
					{
						prev = (char)nextCharacter;
						buffer.append(prev);
					}
				}

				String xmlEntrada = buffer.toString();

				// El PIN recibido no se escribe en el log
				logger.debug("Gestor.insertePin() Entrada de datos recibida");
				return xmlEntrada.trim();
			} catch (Exception e) {
				throw new APIException("Gestor()insertePin(). Error en comunicacion TS: "+Util.stack2string(e));
			}
		}

	}
	/**
	 * Over the socket it sends "|UI|" with the name and expects an integer reply. Since the
	 * handler catches Exception, a non-numeric reply is wrapped in an APIException rather than
	 * escaping as NumberFormatException.
	 */
	public int lastTryWarning(String nombre) throws APIException {
		logger.debug("lastTryWarning(). inicio");
		if (clientSocket == null) 
		{
			logger.debug("<PIN> entorno no TS");
			JFrame frame = new JFrame();
			LastTryWarningGUIModal dialogoModal = new LastTryWarningGUIModal(frame,nombre); 
			dialogoModal.setAlwaysOnTop(true);
			dialogoModal.setVisible(true);
			frame.dispose();
			return dialogoModal.getResultado();
		}
		else
		{
			logger.debug("<PIN> entorno TS");
			InputStream in = null;
			OutputStream out = null;
			InputStreamReader isr = null;
			try {
				out = clientSocket.getOutputStream();
				PrintStream ps = new PrintStream(out);
				String data = "|UI|"+nombre+'\u00FF';
				ps.print(data);
				logger.debug("Gestor.lastTryWarning(). datos enviados al cliente : "+data );
				in = clientSocket.getInputStream();
				isr = new InputStreamReader(in);

				StringBuffer buffer = new StringBuffer();
				char prev= ' '; 
				while (true) 
				{				  
					int nextCharacter = isr.read ();
					if (nextCharacter==-1 || nextCharacter==255)
					{
						break;
					}
					else
					{
						prev = (char)nextCharacter;
						buffer.append(prev);
					}
				}

				String xmlEntrada = buffer.toString();

				logger.debug("Gestor.lastTryWarning() Entrada de datos: "+xmlEntrada.trim());
				return Integer.parseInt(xmlEntrada.trim());
			} catch (Exception e) {
				throw new APIException("Gestor()lastTryWarning(). Error en comunicacion TS: "+Util.stack2string(e));
			}
		}

	}

	
	/**
	 * Locally it shows an error dialog and always returns 1, whatever the user does. Over the
	 * socket it returns the client's reply parsed as an integer.
	 */
	public int alerta(String msg) throws APIException {
		logger.debug("Gestor.alerta(). inicio");
		if (clientSocket == null) 
		{
			JOptionPane.showMessageDialog(null, msg, "Mensaje NCD",
											JOptionPane.ERROR_MESSAGE);
			return 1;
		}
		else
		{
			logger.info("Gestor.alerta(). Entorno servidor TS");
			InputStream in = null;
			OutputStream out = null;
			InputStreamReader isr = null;
			try {
				out = clientSocket.getOutputStream();
				PrintStream ps = new PrintStream(out);
				ps.print("|AL|"+msg + '\u00FF');
				in = clientSocket.getInputStream();
				isr = new InputStreamReader(in);

				StringBuffer buffer = new StringBuffer();
				char prev= ' '; 
				while (true) 
				{				  
					int nextCharacter = isr.read ();
					logger.debug("AL ->"+nextCharacter+"<-");
					if (nextCharacter==-1 || nextCharacter==255)
					{
						break;
					}
					else
					{
						prev = (char)nextCharacter;
						buffer.append(prev);
					}
				}

				String xmlEntrada = buffer.toString();

				logger.debug("Gestor.inserteTarjeta() Entrada de datos: "+xmlEntrada.trim());
				return Integer.parseInt(xmlEntrada.trim());
			} catch (IOException e) {
				throw new APIException("Gestor(). Error en comunicacion TS: "+Util.stack2string(e));
			}
		}
		
	}
	
	/**
	 * Mirrors alerta with message code "AN" and an information dialog. The local path always
	 * returns 1.
	 */
	public int numHojaDisp(String msg) throws APIException {
		logger.debug("Gestor.inserteTarjeta(). inicio");
		if (clientSocket == null) 
		{
			
			JOptionPane.showMessageDialog(null, msg, "Mensaje NCD",
					JOptionPane.INFORMATION_MESSAGE);
			return 1;
		}
		else
		{
			logger.info("Gestor.alerta(). Entorno servidor TS");
			InputStream in = null;
			OutputStream out = null;
			InputStreamReader isr = null;
			try {
				out = clientSocket.getOutputStream();
				PrintStream ps = new PrintStream(out);
				ps.print("|AN|"+msg + '\u00FF');
				in = clientSocket.getInputStream();
				isr = new InputStreamReader(in);

				StringBuffer buffer = new StringBuffer();
				char prev= ' '; 
				while (true) 
				{				  
					int nextCharacter = isr.read ();
					logger.debug("AN ->"+nextCharacter+"<-");
					if (nextCharacter==-1 || nextCharacter==255)
					{
						break;
					}
					else
					{
						prev = (char)nextCharacter;
						buffer.append(prev);
					}
				}

				String xmlEntrada = buffer.toString();

				logger.debug("Gestor.numHojaDisp() Entrada de datos: "+xmlEntrada.trim());
				return Integer.parseInt(xmlEntrada.trim());
			} catch (IOException e) {
				throw new APIException("Gestor().numHojaDisp() Error en comunicacion TS: "+Util.stack2string(e));
			}
		}
		
	}
	

	/**
	 * Over the socket it sends "|NH|" with the coupon count and returns the trimmed reply as text,
	 * with no numeric parsing.
	 */
	public String inserteNroHoja(String nroCupones) throws APIException
	{
		logger.debug("inserteNroHoja(). inicio");
		if (clientSocket == null) 
		{
			logger.debug("<CUPON> entorno no TS");
			JFrame frame = new JFrame();
			InserteNroHojaGUIModal dialogoModal = new InserteNroHojaGUIModal(frame,nroCupones); 
			dialogoModal.setAlwaysOnTop(true);
			dialogoModal.setVisible(true);
			frame.dispose();
			return dialogoModal.getText();
		}
		else
		{
			
			InputStream in = null;
			OutputStream out = null;
			InputStreamReader isr = null;
			try {
				out = clientSocket.getOutputStream();
				PrintStream ps = new PrintStream(out);
				String data = "|NH|"+nroCupones+'\u00FF';
				ps.print(data);
				
				in = clientSocket.getInputStream();
				isr = new InputStreamReader(in);

				StringBuffer buffer = new StringBuffer();
				char prev= ' '; 
				while (true) 
				{				  
					int nextCharacter = isr.read ();
					if (nextCharacter==-1 || nextCharacter==255)
					{
						break;
					}
					else
					{
						prev = (char)nextCharacter;
						buffer.append(prev);
					}
				}

				String xmlEntrada = buffer.toString();

				logger.debug("Gestor.inserteNroHoja() Entrada de datos: "+xmlEntrada.trim());
				return xmlEntrada.trim();
			} catch (Exception e) {
				throw new APIException("Gestor()inserteNroHoja(). Error en comunicacion TS: "+Util.stack2string(e));
			}
		}

	}

/**
 * Loads the keystore once and fills the shared key fields. The five properties are read with the
 * second argument true, and any APIException from reading them or opening the store is re-coded as
 * 9990601 and rethrown.
 */
public static void leerKeystoreYCerts() throws APIException
{
  logger.debug("GestorSinFirmaFarmaceutico.leerKeystoreYCerts()");
  // Returns at once if the store is already loaded, so repeated calls do not reread the file or
  // the certificates.
  if (keystore != null)
  {
    logger.debug("EL keystore ya esta inicializado.");
    return;
  }

  String certsKeystoreFile = null;
  String certsKeystoreType = null;
  String certsKeystorePass = null;
  String certsAliasEquip   = null;
  String certsAliasSergas  = null;
  try
    {
      certsKeystoreFile = Conf.getProperty("certificados.keystore.file",true);
      certsKeystoreType = Conf.getProperty("certificados.keystore.type",true);
      certsKeystorePass = Conf.getProperty("certificados.keystore.pass",true);
      certsAliasEquip   = Conf.getProperty("certificados.alias.equipo",true);
      certsAliasSergas  = Conf.getProperty("certificados.alias.sergas",true);
      keystore = UtilKeyStore.getKeyStore(certsKeystoreFile,certsKeystoreType,certsKeystorePass);
    }
  catch (APIException e)
    {
	  e.setCodigo("9990601","API");
      throw e;
    }


  try
    {
      // The keystore password also unlocks the private key under the equipment alias, and the cast
      // requires that key to be RSA; any failure in this block becomes APIException 9990601.
      prkequipo = (RSAPrivateKey)keystore.getKey(certsAliasEquip, certsKeystorePass.toCharArray());
      cadenaCertificados = keystore.getCertificateChain(certsAliasEquip);
      cer_sergas   = ((X509Certificate)keystore.getCertificate(certsAliasSergas));
      cer_equipo = ((X509Certificate)keystore.getCertificate(certsAliasEquip));
      
      // Reads the serial number straight from cer_equipo, so a missing equipment alias fails here,
      // inside this try.
      BigInteger bd = cer_equipo.getSerialNumber();
      logger.info("leerKeystoreYCerts()  Serial Number del certificado de equipo (decimal): " + bd);
      logger.info("leerKeystoreYCerts() Serial Number del certificado de equipo (hex): " + bd.toString(16));
      // Must come after cer_equipo is assigned, because fillEquipoVO reads the subject DN from it.
      fillEquipoVO();

    }
  catch (Exception e)
    {
      String msg =  "GestorSinFirmaFarmaceutico.leerKeystoreYCerts(). Error al acceder al Keystore: "+e;
      logger.error(msg);
      throw new APIException("9990601",msg,"API");
    }

  // getCertificate, getKey and getCertificateChain return null for an alias they do not find;
  // these checks turn each such null into APIException 9990602.
  if (cer_sergas == null)
    {
      throw new APIException("9990602","El certificado del sergas NO puede ser nulo.","API");
    }
  if (cer_equipo == null)
    {
      throw new APIException("9990602","El certificado del equipo NO puede ser nulo, vuelva a generarlo.","API");
    }
  if (prkequipo == null)
    {
      throw new APIException("9990602","La clave privada del equipo NO puede ser nula, vuelva a generar el certificado de equipo.","API");
    }
  if (cadenaCertificados == null)
    {
      throw new APIException("9990602","La cadena de certificados del certificado de equipo NO puede ser nula, vuelva a generar el certificado del equipo.","API");
    }

}
/**
* metodo obtener el tipo de receta electronica, utilizando el xml original de entrada, 
* leyendo el valor del elemento TipoDocumento
* 
* @param xmlOriginal hay que enviarle el xml completo que se recupera del ws
* 
*/
public String getTipoFuenteDatos(String xmlOriginal) throws APIException{
	
	
	// Defaults to "lectura_TIS" and returns "manual" only when TipoDocumento equals "CIP",
	// ignoring case. Any other value, including an empty one, keeps the default.
	String tipoFuenteDatos = "lectura_TIS";
	
	String tipoDoc = UtilXML.recuperaDatoXPath(xmlOriginal,"//IdentificacionPaciente/TipoDocumento");
	
	if(tipoDoc.equalsIgnoreCase("CIP")){
		tipoFuenteDatos = "manual";
	}
	
	return tipoFuenteDatos;
}

/**
* metodo obtener el tipo de receta electronica, utilizando el xml original de entrada, 
* leyendo el valor del elemento TipoDocumento
* 
* @param xmlOriginal hay que enviarle el xml completo que se recupera del ws
* 
*/
public String getTipoFuenteDatos2(String xmlOriginal) throws APIException
{
	
	
	// Reverse default from getTipoFuenteDatos: "manual" unless TipoDocumento equals "idTIS",
	// ignoring case. So a value that is neither CIP nor idTIS gives different answers in the two
	// methods.
	String tipoFuenteDatos = "manual";
	
	String tipoDoc = UtilXML.recuperaDatoXPath(xmlOriginal,"//IdentificacionPaciente/TipoDocumento");
	
	if(tipoDoc.equalsIgnoreCase("idTIS")){
		tipoFuenteDatos = "lectura_TIS";
	}
	
	return tipoFuenteDatos;
}

public String getTipoFuenteDatosPapel(String xmlOriginal) throws APIException
{
	
	
	// Same rule as getTipoFuenteDatos, read from the paper-prescription identification element
	// instead.
	String tipoFuenteDatos = "lectura_TIS";
	
	String tipoDoc = UtilXML.recuperaDatoXPath(xmlOriginal,"//IdentificacionPacienteEnFarmaciaPapel/TipoDocumento");
	
	if(tipoDoc.equalsIgnoreCase("CIP")){
		tipoFuenteDatos = "manual";
	}
	
	return tipoFuenteDatos;
}
public static void fillEquipoVO() throws APIException {

	// Each lookup gives CryptoUtil both the long and the short attribute name, so a DN that uses
	// either form is found.
	String[] domainComponent = {"DOMAINCOMPONENT", "DC"};
    String dc = CryptoUtil.getInfoFromSubjectsDN(cer_equipo, domainComponent);
    logger.info("Gestor.fillEquipoVO()  DC = " + dc);
    String[] commonName = {"COMMONNAME", "CN"};
    String cn = CryptoUtil.getInfoFromSubjectsDN(cer_equipo, commonName);
    logger.info("Gestor.fillEquipoVO()  CN = " + cn);
    String[] provincia = {"STATENAME", "ST"};
    String st = CryptoUtil.getInfoFromSubjectsDN(cer_equipo, provincia);
    logger.info("Gestor.fillEquipoVO()  ST = " + st);
    String[] lugar = {"LOCALITY", "L"};
    String l = CryptoUtil.getInfoFromSubjectsDN(cer_equipo, lugar);
    logger.info("Gestor.fillEquipoVO()  ST = " + l);
    // Constructor order is state, locality, domain component, common name. This replaces the
    // shared equipoVO on every call.
    equipoVO = new EquipoVO(st,l,dc,cn);
}

/**
 * Sends the notification on a new MailThread and returns without waiting. Every exception,
 * including a null equipoVO before leerKeystoreYCerts has run, is caught and only logged, so
 * callers never see a mail failure.
 */
public static void sendSimpleEMail(String codigo,String shortDesc, String longDesc, String asunto)
{
	/***************
	 * Envio de correo
	 */

	logger.info("GestorRegistroDispensacion_eReceita.postProcessXml(). logica de  es_ereceita_false activada");

	MailThread mt;
	try
	{
		// Only the province fields come from equipoVO; the five empty strings and the 0 are passed
		// as fixed values.
		mt = new MailThread(equipoVO.getProvincia(),equipoVO.getCodigoProvincialFarmacia(),"","","","","",codigo,shortDesc,longDesc,0,asunto);
		mt.start();
	}
	catch (Exception e)
	{
		logger.error("Gestor.sendSimpleEMail Error en envio de correo de notificacion es_ereceita a false: "+Util.stack2string(e));
	}
	
}

public XMLDataVO getXmlVO() {
	return xmlVO;
}

public void setXmlVO(XMLDataVO xmlVO) throws APIException {
	// Pretty-prints the incoming XML before storing it, so a null argument throws and the previous
	// request stays in place.
	logger.debug("Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
	this.xmlVO = xmlVO;
}

public boolean isPeticionLocalForzada() {
	return peticionLocalForzada;
}

/**
 * Set this before calling modoTS, since modoTS reads the flag on every call.
 */
public void setPeticionLocalForzada(boolean peticionLocalForzada) {
	this.peticionLocalForzada = peticionLocalForzada;
}
}
