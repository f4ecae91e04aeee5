package es.seltedor.cofag.api.util;

import es.seltedor.cofag.api.exceptions.APIException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Conf {

	// properties
	public static final String PROPERTIES_FILE = "config.xml";
	public static final String LOG4J_FILE = "../conf/log4j.properties";
	public static final String GESTORES_FILE = "gestores.properties";	
	private static Properties propiedades;	
	private static Properties log4jpropiedades;
	private static Properties gestorespropiedades;

	private static Logger logger = null;
	
	static {
		try {
			logger = Logger.getLogger(Conf.class);
			
			// Inicialización de log4j
			log4jpropiedades = new Properties();
			// A missing classpath resource gives a null stream, and load then throws
			// NullPointerException, which this catch does not handle.
			InputStream log4jInput = Conf.class.getClassLoader().getResourceAsStream(LOG4J_FILE);
			log4jpropiedades.load(log4jInput);
			log4jInput.close();
			PropertyConfigurator.configure(log4jpropiedades);			
			
			// comprobamos el config.xml y, si es incorrecto, lo recuperamos de la copia de seguridad
			checkArranque_disponibilidadFicheroConf();
			
			// inicializamos el resto de los properties
			propiedades = new Properties();
			InputStream propsInput = Conf.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE);
			try {
				propiedades.loadFromXML(propsInput);
			} finally {
				propsInput.close();
			}
			
			gestorespropiedades = new Properties();
			InputStream gestorespropsInput = Conf.class.getClassLoader().getResourceAsStream(GESTORES_FILE);
			gestorespropiedades.load(gestorespropsInput);
			gestorespropsInput.close();
		} catch (IOException e) {
			String msg = "Conf.<static>. No ha sido posible cargar los parametros de configuraci\u00f3n del sistema.";
			logger.fatal(msg,e);
		}
	}
	
	/**
	 * Only config.xml is reloaded; the log4j and gestores properties keep their startup values.
	 */
	public static void reload() {
		try {
			// inicializamos el resto de los properties
			Properties nuevas = new Properties();
			InputStream propsInput = Conf.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE);
			try {
				nuevas.loadFromXML(propsInput);
			} finally {
				propsInput.close();
			}
			propiedades = nuevas;
		} catch (IOException e) {
			String msg = "Conf.<static>. No ha sido posible recargar los parametros de configuraci\u00f3n del sistema.";
			logger.fatal(msg,e);
		}
	}
	
	public static Properties getLog4jProperties() {
		return log4jpropiedades;
	}
	
	/**
	 * Obtiene el valor de la propiedad que se pide por nombre
	 * 
	 * @param nombre Nombre de la propiedad de la que se desea recuperar su valor.
	 * @return Si existe, el valor de la propiedad de configuración. Null en caso contrario
	 */
    public static String getProperty(String nombre) {
 		// With obligatorio false no APIException is thrown, so this returns the raw value or null.
 		String valor=null;
		try {
			valor = getProperty(nombre, false);
		} catch (APIException e) {
			logger.warn("Conf.getProperty(). Error: \n" + e.getDescripcion());
		}
		return valor;
    }
    public static String getProperty(String nombre, boolean obligatorio) throws APIException {
    	
    	if (nombre==null)
    		return null;
    	
    	String rtn = propiedades.getProperty(nombre);
    	
    	// A value that is empty or only whitespace counts as missing when the property is
    	// required.
    	if (obligatorio && (rtn==null || rtn.trim().equals("")))
    		throw new APIException("Conf.getProperty(). No se ha encontrado la propiedad "+nombre+" en el fichero de configuraci\u00f3n");
    	
    	return rtn;
    }
    
    public static String getGestor(String ncdXsd) {
    	
    	if (ncdXsd==null)
    		return null;
    	
    	return gestorespropiedades.getProperty(ncdXsd);
    }
    
    /**
     * Modifica el valor de una propiedad que figure en el fichero de propiedades.
     * 
     * @param nombre	Nombre de la propiedad a modificar.
     * @param valor		Nuevo valor de la propiedad 
     */
    public static synchronized void setProperty(String nombre,String valor) {
    	// Changes only the in-memory value; the file is written only by load.
    	propiedades.setProperty(nombre, valor);
    }
    
    /**
     * Creamos una copia de seguridad del config.xml actual
     * @return true si se ha realizado la copia
     */
    public static boolean realizarCopiaConfig()
    {
        File origen = new File("../conf/config.xml");
        File backUp = new File("../conf/config.xml.bk");

        boolean ret=false;
        // A backup is made only from a config that loads, so a broken file never replaces a good
        // backup.
        if (!configActualOK()){
        	logger.warn("El fichero de configuracion actual no se puede cargar por lo que no se realiza la copia de seguridad");
        	return ret;
        }
        
        if (backUp.exists())
        {
        	backUp.delete();
        	backUp = new File("../conf/config.xml.bk");
        }
        try {
			backUp.createNewFile();
			Util.copyFile(origen, backUp);
			ret = true;
		} catch (Exception e) {
			logger.error("Conf.realizarCopiaConfig(). No ha sido posible realizar copia del config:\n"+Util.stack2string(e));
		}

        return ret;
    }

    /**
     * Metodo que se ejecuta en el arranque para comprobar que el config.xml es correcto y en caso contrario lo recupero del backup
     */
    public static void checkArranque_disponibilidadFicheroConf(){
    	// Runs during class initialisation, before config.xml is loaded.
    	if (!configActualOK()){
    		logger.info("El fichero config actual es incorrecto. Vamos a regenerarlo de la copia de seguridad");
    		recuperarCopiaConfig();
    	}
    }
    
    public static boolean configActualOK(){
    	try{
    		File origen = new File("../conf/config.xml");
    		// File.length returns 0 for a file that does not exist, so a missing file is treated
    		// as empty.
    		if (origen == null || origen.length()==0){
    			logger.error("Conf.configActualOK(). fichero properties vacio:\n");
    			return false;
    		}
    		// miro de cargarme las props a ver si van bien
			InputStream propsInput = Conf.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE);
			Properties tempprops = new Properties();			
			try {
				tempprops.loadFromXML(propsInput);
			} finally {
				propsInput.close();
			}
    	}catch(Exception e){
    		logger.error("Conf.configActualOK(). Error durante la carga del properties.:\n"+Util.stack2string(e));
    		return false;
    	}
    	return true;
    }
    public static boolean recuperarCopiaConfig(){
        logger.debug("Conf.realizarCopiaConfig(). Iniciamos recuperacion");
        File origen = new File("../conf/config.xml");
        File backUp = new File("../conf/config.xml.bk");
        boolean ret = false;
        
    	// The current file is deleted before copying. If the copy fails, ret stays false.
    	origen.delete();
    	origen = new File("../conf/config.xml");

    	try {
			// createNewFile leaves an existing backup untouched and creates an empty one if none
			// exists.
			backUp.createNewFile();
			Util.copyFile(backUp, origen);
			ret = true;
		} catch (Exception e) {
			logger.error("Conf.realizarCopiaConfig(). No ha sido posible realizar copia del config:\n"+Util.stack2string(e));
		}
		return ret;
    }
    
    public static void load(String xml) throws APIException {
    	try {
    		// loadFromXML adds to and overwrites the existing entries without clearing them. The
    		// merged set is then written to the path in config.relative.path, encoded as
    		// ISO-8859-1.
    		propiedades.loadFromXML(Util.streamfromString(xml));
    		FileOutputStream out = new FileOutputStream(Conf.getProperty("config.relative.path"));
    		try {
    			propiedades.storeToXML(out, "Fichero configuracion API", "ISO-8859-1");
    		} finally {
    			out.close();
    		}
		} catch (InvalidPropertiesFormatException e) {
			String msg = "Conf.load(). Error en el formato del fichero a actualizar:\n" + e;
			logger.error(msg);
			throw new APIException(msg);
		} catch (IOException e) {
			String msg = "Conf.load(). Error I/O al actualizar el fichero de configuracion:\n" + e;
			logger.error(msg);
			throw new APIException(msg);
		}
    }
}
