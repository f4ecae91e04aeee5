/*
 * Turns an XSD schema name into a handler: Conf.getGestor gives the class name, and a fresh
 * instance is built by reflection on each call.
 */
package es.seltedor.cofag.api.gestores;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Conf;

import org.apache.log4j.Logger;

public class FactoriaGestores {

	static Logger logger = Logger.getLogger(FactoriaGestores.class);

	public static Gestor getGestor(String ncdXsd ) throws APIException
	{
		logger.info("XSD entrante " + ncdXsd);
		String gestorStr = Conf.getGestor(ncdXsd);
		
		if (gestorStr == null)
		{
			String msg = "FactoriaGestores.getGestor() No hay gestor asociado al esquema "+ ncdXsd; 
			logger.error(msg);
			throw new APIException(msg); 
		}		
		logger.info("Gestor " + gestorStr);

		try
		{
			// Any reflection failure, including a class that is not a Gestor, becomes an
			// APIException.
			return (Gestor) Class.forName(gestorStr).newInstance();
		}
		catch (Exception ex)
		{
			String msg =  "FactoriaGestores.getGestor(). No se ha podido recuperar el gestor asociado al esquema "+ ncdXsd+"\n" + ex;
			logger.error(msg);
			throw new APIException(msg);
		}
	}
}
