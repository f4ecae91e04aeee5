package descarga.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description:Clase que contiene las preferencias del usuario.
 * </p>
 */
public class Conf {
	/** lista de propiedades del fichero de configuracion */
	private static Properties propiedadesIP = null;

	private static Properties log4jpropiedades = null;

	/** Ruta del fichero de configuracion por defecto */
	public static final String propiedadesIP_FILE = "./properties/configIP.properties";

	public static final String LOG4J_FILE = "./properties/log4j.properties";

	/**
	 * Clase logger para impresi&oacute;n en el fichero especificado en el
	 * fichero log4j.properties
	 */
	private static Logger logger = null;

	static {
		// The logger is created first so that a load failure can still be reported.
		logger = Logger.getLogger(Conf.class);
		propiedadesIP = new Properties();
		try {
			FileInputStream is = new FileInputStream(propiedadesIP_FILE);
			try {
				propiedadesIP.load(is);
			} finally {
				is.close();
			}
			// Only reached if configIP loaded; otherwise this stays null and getLog4jProperties
			// returns null.
			log4jpropiedades = new Properties();
			FileInputStream log4jInput = new FileInputStream(LOG4J_FILE);
			try {
				log4jpropiedades.load(log4jInput);
			} finally {
				log4jInput.close();
			}
		} catch (IOException ioe) {
			String msg = "Conf.<static>. No ha sido posible cargar los parametros de configuración del sistema.";
			// Failures are logged, not thrown, so the class still initializes and getProperty
			// returns null for every name.
			logger.fatal(msg, ioe);
		}

	}

	// ///Lista de metodos/////////////////

	/**
	 * Metodo para obtener el valor de una propiedad del fichero de
	 * configuracion.
	 * 
	 * @param nombre
	 *            el nombre de la propiedad
	 * @return el valor de la propiedad pedida
	 */
	public static String getProperty(String nombre) {
		return propiedadesIP.getProperty(nombre);
	}

	/**
	 * Metodo para modificar el valor de una propiedad del fichero de
	 * configuracion.
	 * 
	 * @param nombre
	 *            el nombre de la propiedad
	 * @param valor
	 *            el nuevo valor que se asigna a la propiedad
	 */
	public static synchronized void setProperty(String nombre, String valor) {
		propiedadesIP.setProperty(nombre, valor);
	}

	/**
	 * Metodo para obtener una referencia a las propiedades de configuracion
	 * 
	 * @return La coleccion de propiedades configuracionles
	 */
	public static Properties getProperties() {
		// This is the shared instance, so changes made through it or setProperty are seen by every
		// caller.
		return propiedadesIP;
	}

	public static Properties getLog4jProperties() {
		return log4jpropiedades;
	}
}
