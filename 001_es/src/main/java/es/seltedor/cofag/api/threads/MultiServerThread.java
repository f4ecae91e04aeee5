package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.FactoriaGestores;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.Validator;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Esta clase permite a la API atender a varios clientes a la vez de manera concurrente
 */
public class MultiServerThread extends Thread {
	
    private Socket clientSocket = null;
    
    /**
     * El logger de la clase
     */
    static Logger logger = Logger.getLogger(MultiServerThread.class);
    
    /**
     * Valor que simboliza el final del flujo
     */
    static final int EOF_VALUE = -1;
    
    public static int permitirPeticionesEntrantes=0;
    
    /**
     * Constructor de la clase.
     * @param socket socket cliente
     */
    public MultiServerThread(Socket socket) {
        super("MultiServerThread - "+System.currentTimeMillis());
        this.clientSocket = socket;
    }
    
    /**
     * 	El timeout por defecto es de 15min y se cambia si se especifica en la configuracion
     */
    public static int TIMEOUT_API = 900000;
    
    static
    {
    	String tiempoStr = Conf.getProperty("cliente.socket.timeout");
    	if(tiempoStr!=null && !tiempoStr.trim().equals(""))
    	{
    		try
    		{
    			TIMEOUT_API = Integer.parseInt(tiempoStr);
    		}
    		catch (Exception e) 
    		{
				TIMEOUT_API =  15*60*1000; 
			}
    	}
    }

    /**
     * Test para ver si se solicita peticion entre cliente 
     * servidor en el mismo equipo
     *  
     * @return true si la peticion es local en un entorno cliente servidor
     */
    public boolean checkeaEntornoCLienteServidorPetLocal()
    {
    	// Si no estamos en Cliente Servidor no controlamos este hecho
    	boolean clienteServidor=System.getProperty("ereceita.cliente.servidor")!=null? true : false;
        
        // Si el servidor no esta instalado en Terminal Server no controlamos este hecho
    	boolean isServidorEnClienteServidor=clienteServidor && Util.entornoTS();
    	
        if(isServidorEnClienteServidor)
        {
        	// Revisar si la peticion viene del propio equipo
        	// (IP de loopback o la direccion local del servidor)
        	InetAddress addr = clientSocket.getInetAddress();
    		logger.debug("MultiServerThread.checkeaEntornoCLienteServidorPetLocal():\n"+
    		" InetAddress del cliente es loopback : "+addr.isLoopbackAddress()+
    		"\n address servidor : "+APIServerSocket.localAddressStr+
    		"\n address cliente "+addr.getHostAddress());
    		
    		if(addr.isLoopbackAddress() ||
       		( APIServerSocket.localAddressStr!=null && APIServerSocket.localAddressStr.equals(addr.getHostAddress())) )
    		{
    			return true;
    		}
        }
        return false;
    }
    
    public void run() {
    	
    	/**
    	 * Indica que es un servidor de peticiones locales redirigidas desde un servidor 
    	 * de propiedades en un equipo cliente
    	 */
    	boolean entornoCSPetLocal=checkeaEntornoCLienteServidorPetLocal();
    	
    	InputStream is= null;
    	
    	PrintStream os =null;
    	
    	String xmlEntrada=null;
    	
    	Gestor gestor = null;
    	
    	Logger.getRootLogger().getLevel().toString(); 
    	
    	try {
			
	    
	    	clientSocket.setSoTimeout(TIMEOUT_API);
		
			os = new PrintStream(clientSocket.getOutputStream());
		
			is = clientSocket.getInputStream();
				    
		    InputStreamReader isr = new InputStreamReader(is);
		    StringBuffer buffer=new StringBuffer();
		    int nextCharacter;
		    logger.debug("MultiServerThread.run(). Encoding de entrada: "+isr.getEncoding());
		   	char prevChar;
		   	prevChar=' ';
		    while (true) 
		    {
		    	nextCharacter = isr.read();
		    	if(nextCharacter==EOF_VALUE)
		    		throw new IOException("Fin de flujo inesperado");
		     	if(prevChar=='>' && (nextCharacter==(int)'\r' || nextCharacter==(int)'\n' 
		     			|| nextCharacter==255) ) //end of xml
		     	{
		     		xmlEntrada=buffer.toString();

		     		if (xmlEntrada.trim().equals("<diagnosis>"))
		     		{
		     			logger.debug("<diagnosis>");
		     			os.println("ok");
		     			os.flush();
		     			return;
		     		}
		     		
		     		if (xmlEntrada.trim().equals("<chokeyourselfprivatepile>"))
		     		{
		     			// Solo se para a peticion de esta maquina (monitor, instalador).
		     			if (!clientSocket.getInetAddress().isLoopbackAddress())
		     				return;
		     			logger.warn("Se ejecuta la orden de Parada...");
		     			System.exit(0);
		     		}
		     		
		     		break;
		     	}
		     		
		    	buffer.append((char) nextCharacter);
		     	prevChar=(char) nextCharacter;
		     	
		    } //fin del while
    		
		    logger.debug("MultiServerThread.run(). Timeout : "+TIMEOUT_API);
		    
		    	if(logger.isDebugEnabled())
			    	logger.debug("XML AGF -> API =\n"+xmlEntrada);
			    else
			    	logger.info("XML AGF -> API =\n"+Util.prettyPrint(xmlEntrada));
		    
		    Validator validator = new Validator(xmlEntrada);
		    String xsd = validator.getXsd();
		    validator.validaXml("validacion.agf.api");
		    
		    if (xsd!=null){
				String version = getVersionFromXSD(xsd);
				// recuperar el gestor correspondiente
				logger.debug("MultiServerThread.run() Recuperando Gestor");
				gestor = FactoriaGestores.getGestor(xsd);
				validator.validaXml("validacion.cliente.api");

					logger.debug("MultiServerThread.run() Activando gestor "+gestor.getName());
				if (Util.entornoTS() && (!entornoCSPetLocal)){
					logger.debug("MultiServerThread.run(). (cs local: "+entornoCSPetLocal+").  Entorno TS -> true");
					gestor.setClientSocket(clientSocket);
					
				}else{
					logger.debug("MultiServerThread.run(). Entorno no TS peticion local. socket:"+clientSocket);
				}
				
				gestor.setPeticionLocalForzada(entornoCSPetLocal);
				
				gestor.setXmlVO(new XMLDataVO(xmlEntrada, version, xsd));
				// ejecuta las acciones pertinentes y devuelve el xml de respuesta
				Object xmlRespuesta = gestor.exec();

				// Validar el xml de respuesta de la API con el xsd que
				// proceda
				
				Validator validatorRespuesta = new Validator((String) xmlRespuesta);
				
				validatorRespuesta.validaXml("validacion.api.cliente");
				
					logger.info("MultiServerThread.run() XML API -> AGF: \n"+Util.removeSensibleData(xmlRespuesta.toString()));

				os.println(xmlRespuesta);
				
				logger.info("MultiServerThread.run()  FIN ENVIO");
				
				if (Util.entornoTS() && (!entornoCSPetLocal)){
					os.print((char)255);
				}
				
		    }
		    else{
		    	String msg="MultiServerThread.run(). Error No se ha podido recuperar el XSD asociado";
		    	logger.error(msg);
		    	throw new APIException("9990101",msg,"API");
		    }
		} catch (APIException e) 
		{
			Util.stack2string(e);
			String xmlRespuestaError=null;
			if (gestor != null) 
			{
				xmlRespuestaError=gestor.getXMLError(e);
			}
			else
			{
				xmlRespuestaError=e.getXmlErrorGenerico();
			}
			
			logger.warn("MultiServerThread.run() Respuesta al cliente:\n "+ xmlRespuestaError);
			os.println(xmlRespuestaError);
						
			
		}
		catch (Exception e) {
			logger.error("MultiServerThread.run(). Error:\n"+Util.stack2string(e));
			String error = "<?xml version=\"1.0\"?>" +
			"<tns:tipoRespuestaApiError " +
			"xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaApiError/v1_0\" " +
			"xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xsi:schemaLocation=\"RespuestaApiError_1.0.xsd\"> " +
			"    <RespuestaOperacion>" +
			"        <FechaHora>"+Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss")+"</FechaHora>" +
			"        <CodigoRespuesta>9990901</CodigoRespuesta>" +
			"        <DescripcionCorta>No disponible</DescripcionCorta> " +
			"       <Descripcion><![CDATA["+Util.stack2string(e)+"]]></Descripcion>" +
			"      </RespuestaOperacion>" +
			"  </tns:tipoRespuestaApiError>";
			if(os!=null)
				os.println(error);
			
		}finally{
	    	int espera=0;
	    	while(!clientSocket.isClosed())
	    	{
	    		try
	    		{
	    		Thread.sleep(100);
	    		}
	    		catch(InterruptedException ie){
	    			ie.printStackTrace();
	    		}
	    		espera+=100;
	    		if(espera>=1000)
	    			break;
	    	}
	    	try{
				if(os!=null)
					os.close();

				if(is!=null)
					is.close();
				
			} catch (IOException e) {
				logger.warn(e);
			}		    	
	    		
	    }
		
		
    }
    
    private String getVersionFromXSD(String xsd)
    {
    	try {
    		return xsd.substring(xsd.lastIndexOf('_')+1,xsd.lastIndexOf('.'));
    	} catch (Exception e) {
    		logger.warn("MultiServerThread.getVersionFromXSD(). Error durante el proceso de recuperacion de la version.\n"+e);
    		return null;
    	}
    }
  
}
