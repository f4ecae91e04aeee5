package es.seltedor.cofag.api.model.core;

import es.seltedor.cofag.api.exceptions.SystemException;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.security.Security;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Clase principal encargada de lanzar la ejecucion del servidor de comunicaciones.
 * 
 */
public class Server {
	
	private static Logger logger = Logger.getLogger(Server.class);
	public final static Logger tLogger = Logger.getLogger("tiemposLogger");
	
	////////////////////////////////////
	// TIPOS DE API
	// AQUI HAY QUE IR INCORPORANDO LOS TIPOS DE LA API 
	////////////////////////////////////
	public final static int API_STD = 1;
	public final static int API_TS_ADM = 2;
	public final static int API_TS_AUX = 3;
	public final static int API_CS_ADM = 4;
	public final static int API_CS_CLI = 5;
	
	/**
	 * Stays API_STD until main() sets it from descubreTipoInstalacion(); APIServerSocket.exec()
	 * branches on it.
	 */
	public static int API = API_STD;
	
  public static boolean lectura_tarjetas_inicializadas = false;
  
  public static boolean isLinuxUTF = false;

	/**
	 * Unknown values are logged as their number, e.g. 7 becomes "7".
	 */
	private static String getTipoAPIStr(int tipo) {
		switch (tipo) {
			case API_STD : 		 return "API ESTANDAR";
			case API_TS_ADM : 	 return "API TS ADMINISTRADOR";
			case API_TS_AUX : 	 return "API TS AUXILIAR";
			case API_CS_ADM : 	 return "API CS ADMINISTRADOR";
			case API_CS_CLI : 	 return "API CS CLIENTE";
			default : return String.valueOf(tipo);
		}
	}
	
	// datos de sistema para trazas del server o uso posterior
	public static String OS_NAME = "";
	
	public static String OS_VERSION = "";
	
	
	/**
	 * Método para la detección del tipo de instalación de la API.
	 * A incluir futuros tipos de instalación.
	 * 
	 */
	private static int descubreTipoInstalacion() {
		
		// si existe el token cliente servidor, se trata como instalacion estandar
		File token = new File("../conf/tokenClienteServidor.txt");
		// The first match wins, so the order of checks is the precedence. The token file forces
		// API_STD even under TS or client-server settings.
		if (token.exists()) {
			return API_STD;
		}
		
		// Any value of the system property counts, even an empty one; only this branch splits TS
		// admin from client.
		boolean cliente_servidor = System.getProperty("ereceita.cliente.servidor") != null;
		if (cliente_servidor) {
			// si entorno cliente servidor, bifurcamos entre admin y cliente
			return (Util.entornoTS() ? API_CS_ADM : API_CS_CLI);
		} 
		
		String xml_cs_cli = Conf.getProperty("ereceita.cliente.servidor");
		// The configured value must be non-empty, and it yields API_CS_CLI without any TS check.
		if (xml_cs_cli != null && !xml_cs_cli.equals("")) {
			return API_CS_CLI;
		}
		
		// SI NO ES CLIENTE SERVIDOR, INDAGAMOS SI ES UN TS
		if (Util.entornoTS())
			return API_TS_ADM;
				
		// Reached only outside TS. The same property that sets the port in main() marks an
		// auxiliary instance, so passing it on a non-TS host yields API_TS_AUX.
		boolean lanzada_como_aux = System.getProperty("ereceita.server.port") != null;
		if (lanzada_como_aux)
			return API_TS_AUX;

		
		return API_STD;
	}

	
	
	public static void main(String args[]) {
		
		// Inicializamos la clase de lectura de la configuracion
		try {
			// Forces Conf's static setup to run first; any failure is ignored here.
			Class.forName("es.seltedor.cofag.api.util.Conf");
		}
		catch(Exception e) {
		}
    
    // ckeck copia seguridad keystore
    Util.ckeckCopiaSeguridadKeystore();
		
		// Security Provider. Necesario para Bouncycastle
		Security.addProvider(new BouncyCastleProvider());
		
		// Obtenemos las propiedades para log4j de la configuracion y las volcamos a las trazas.
		Properties props2 = Conf.getLog4jProperties();
		
		StringBuffer strb = new StringBuffer();
		Iterator it = props2.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			String value = props2.getProperty(key);
			strb.append("[" + key + "] [" + value + "]\n" );
		}
		
		logger.warn(strb);
		
		logger.warn("Server.main(). Sistema de trazas LOG4J activado. nivel de trazas: " + logger.getRootLogger().getLevel().toString());

    //vaciamos el fichero stderr en caso de que alcance un tamaño elevado en windows
    try{
     logger.debug("Server.main(). SO. " + Util.getEnv());
      // Any failure in this block, including getEnv() returning null, is logged and startup
      // continues.
      if(Util.getEnv().equalsIgnoreCase("windows")){
        File err = new File("../logs/stderr.txt");
        long length = err.length();
        // Bytes to MiB: 15728640 bytes gives 15.0, above the limit. A missing file has length 0
        // and is left alone.
        float mb = length / (1024F * 1024F);
        logger.info("tamaño fichero stderr: " + mb);
        //si el fichero tiene un tamaño superior a 10Mb vaciamos su contenido
        if(mb > 10){
          logger.info("El contenido supera los 10 MB, borramos el contenido del fichero stderr.txt");
          // Opening without append truncates the file to zero bytes.
          FileWriter fstream = new FileWriter(err, false);
          fstream.write("");
          fstream.close();
          logger.info("Contenido fichero stderr.txt borrado");
        }
      }
    } catch (Exception e1){
      logger.error(e1);
    }


    if (Util.isGentoo()) {
			logger.debug("Server.main(). Entorno Linux Centos.");
		}
    
    logger.info("LANG: " + System.getenv("LANG"));
    
    // Matches "utf" anywhere, ignoring case, so es_ES.UTF-8 and en_US.utf8 both set isLinuxUTF.
    if (System.getenv("LANG") != null && System.getenv("LANG").toLowerCase().indexOf("utf") != -1) {
      logger.info("Linux UTF descubierto. Se forzara el encoding a cp1252 en los xmls de envio al sergas");
      isLinuxUTF = true;
    }
    
		
		 // Informacion de entorno...
		try {		
			Properties sprops = System.getProperties();
			logger.info("FREE MEMORY " + Runtime.getRuntime().freeMemory());
			logger.info("MAX MEMORY " + Runtime.getRuntime().maxMemory());
			if (sprops.containsKey("os.name"))
				OS_NAME = sprops.getProperty("os.name");
			if (sprops.containsKey("os.version"))
				OS_VERSION = sprops.getProperty("os.version");
			
			// A non-String key would throw ClassCastException, which ends both dumps and logs only
			// the warning below.
			for (Object key : sprops.keySet()) {
				String val = sprops.getProperty((String)key);
				logger.info("[" + key + "] [" + val + "]");
			}
				
			Map smap = System.getenv();
			logger.info("-------------------------------");
			for (Object key : smap.keySet()) {
				String val = (String)smap.get((String)key);
				logger.info("{" + key + "} {" + val + "}");
			}
		}
		catch (Exception e) {
			logger.warn("Server. inicio. No se han podido recuperar las variables de entorno");
		}
		
		
		// arranque del servidor de peticiones
		String puerto = System.getProperty("ereceita.server.port");
		// si no se ha definido propiedad de arranque del server.port, se intentara con el del xml
		if (puerto != null) {
			logger.info("SERVER: puerto escucha: " + puerto);
			
			// log4j personalizado
			Properties props = Conf.getLog4jProperties();
			// Each port gets its own log file, e.g. port 4445 writes ./logs/api_4445.log, so
			// several instances on one host keep separate logs.
			props.setProperty("log4j.appender.R.File", "./logs/api_" + puerto + ".log");
			PropertyConfigurator.configure(Conf.getLog4jProperties());
		}
		else {
			// Used only when the system property is absent; 4444 is the last fallback.
			puerto = Conf.getProperty("server.port");
			if (puerto == null) {
				String msg ="SERVER: No se ha definido la variable server.port en el fichero de configuracion. Se utilizara el valor por defecto <4444>";
				logger.error(msg);
				puerto = "4444";
			}
		}
		
		// Se distingue el tipo de API a desplegar, dependiendo de si es TS y/o ADMIN
		API = descubreTipoInstalacion();
		logger.info("TIPO de API: " + getTipoAPIStr(API));
		
		// Server.API is set just above, before exec() reads it. exec() blocks for the server's
		// lifetime. Only SystemException, raised on a bind failure, ends with status 1; a
		// non-numeric port throws NumberFormatException out of main().
		try {						
			APIServerSocket servidor = new APIServerSocket(Integer.parseInt(puerto));
			servidor.exec();
		} 
		catch(SystemException e){
			logger.error("SERVER: Error I/O al instanciar el socket servidor:\n " + e);
			System.exit(1);
		}
	}
}
