/*
 * Asks a remote node whether a newer API version exists and, if so, downloads and launches its
 * installer. exec reads the local version, sends a PeticionVersion XML through SenderNoSergas, and
 * reads Actualizable, Version and Ruta from the reply by XPath. When actualizeLaAPI returns "1",
 * it downloads the file from Ruta and picks instalacionWIndows or instalacionLinux by its
 * extension. Errors are logged, not thrown, and the reply to the caller is a fixed placeholder.
 */
package es.seltedor.cofag.api.gestores;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Unzip;
import es.seltedor.cofag.api.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class GestorActualizacion extends Gestor 
{
	static Logger logger = Logger.getLogger(GestorActualizacion.class);
	/**
	 * Relative path, so it resolves against the process working directory; being public and
	 * non-final, a value set before exec changes where installers are written.
	 */
	public static String DIRECTORIO_ACTUALIZACIONES="../actualizaciones";
	/**
	 * Shared by every instance; exec clears it before downloading and sets it back to true after
	 * the attempt or in the catch, so while it is false other exec calls skip the install branch.
	 */
	private static boolean actualizacionTSHabilitada = true;

	@Override
	public String getName() 
	{
		return "GestorActualizacion";
	}

	/**
	 * Runs once at class load, before any exec, so the updates directory has been checked before
	 * the install methods write under it.
	 */
	static
	{
		Util.existeDirectorio(DIRECTORIO_ACTUALIZACIONES, true);
	}

	public String exec() throws APIException
	{
		String versionLocal=null;
		// The text read here is placed as-is inside the Version element of the request.
		versionLocal=Util.readFileFromClasspath("../conf/API_VERSION.TXT");
		
		logger.info("GestorActualizacion.exec(): versión local: "+versionLocal);
		try
		{
			
			String xmlEnvio = "<?xml version=\"1.0\"?>"+
			" <tns:PeticionVersion"+
			" xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionVersion/v1_1\""+
			"                       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
			"                       xsi:schemaLocation=\"NCD_PeticionVersion_v1.1.xsd\">"+
			"       <Version>"+versionLocal+"</Version>"+
			" <SO>"+Util.getEnv().toUpperCase()+ "</SO>"+
			" </tns:PeticionVersion>"; 
			logger.debug("GestorActualizacion.exec(): xml de peticion de actualizacion: "+xmlEnvio);
			

			byte[] xmlRecibidoByte = new SenderNoSergas().send(xmlEnvio.getBytes(),false);
			String xmlRecibido=new String(xmlRecibidoByte);
					
			
			// Ya hemos enviado. Ahora tenemos que caturlo el xml recibido del
			// nodo y procesar la respuesta
			logger.info(
					"GestorActualizacion.exec(). Xml recibido del nodo:\n " + xmlRecibido);
	
			// Recuperamos el campo Actualizable:
			String actualizable = UtilXML.recuperaDatoXPath(xmlRecibido, "/RespuestaVersion/DatosVersion/Actualizable",false);
			
			// Only the exact text "true" after trimming counts; a missing element, "TRUE" or "1"
			// leaves the flag untouched and logs that there is no update.
			if (actualizacionTSHabilitada && actualizable!=null && actualizable.trim().equals("true"))
			{
				actualizacionTSHabilitada=false;
				logger.debug("GestorActualizacion.exec(): Existe una versión para actualizar.");

				String v = UtilXML.recuperaDatoXPath(xmlRecibido, "/RespuestaVersion/DatosVersion/Version", false);
				String rutaFichero = UtilXML.recuperaDatoXPath(xmlRecibido, "/RespuestaVersion/DatosVersion/Ruta", false);
				
				logger.debug("GestorActualizacion.exec(): version remota: "+v);
				logger.debug("GestorActualizacion.exec(): ruta de acceso: "+rutaFichero);
				String res=actualizeLaAPI();
				
				// Only "1" from actualizeLaAPI leads to a download; any other result skips it but
				// still restores the flag below.
				if (res.equals("1"))
				{
					logger.debug("GestorActualizacion.exec(): se ha decidido SI instalar la actualizacion");
					byte[] fichero;
					
					fichero = Util.getBytesFromURLConnection(rutaFichero);
					if(fichero==null)
					{
						logger.error("GestorActualizacion.exec(): El Nodo informa que existe la actualización "+v+" para la versión local "+versionLocal+" pero la url de descarga "+rutaFichero+" no devuelve datos o ha habido error durante la descarga");
					}
					else 
					{
						// Chosen by the suffix of the download URL, ignoring case: a Ruta ending
						// in "EXE" goes to the Windows path, and any other value is treated as a
						// zip for Linux.
						if (rutaFichero.toUpperCase().endsWith("EXE"))
						{
							instalacionWIndows(fichero,v);
						}
						else
						{
							instalacionLinux(fichero,v);
						}
					}
				}
				actualizacionTSHabilitada=true;
			}
			else
			{
				logger.debug("GestorActualizacion.exec(): No hay actualización para la versión "+versionLocal);
			}	
		}
		catch (Exception e)
		{
			// Restores the flag so that a failure inside the update branch does not leave later
			// calls blocked.
			actualizacionTSHabilitada=true;
			logger.error("GestorActualizacion.exec() :\n" + Util.stack2string(e));

		}
		// Fixed apart from the timestamp: it reports neither whether an update was found nor
		// whether it was installed.
		String xmlRequest="<?xml version=\"1.0\" encoding=\"utf-8\"?><tns:tipoRespuestaPeticionActualizacion xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionActualizacion/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaPeticionActualizacion_1.0.xsd\"><FechaHora>"+ Util.getFechaFormatada(null) + "</FechaHora><CodigoRespuesta>no code</CodigoRespuesta><DescripcionCorta>no desc</DescripcionCorta><Descripcion>no desc</Descripcion></tns:tipoRespuestaPeticionActualizacion>";
		return xmlRequest;
	}



	/**
	 * Guarda el zip de la actualización en el directorio de la versión,
	 * lo descomprime y ejecuta el script actualiza.sh que contiene.
	 * @param fichero
	 * @param version
	 * @throws Exception
	 */
	private void instalacionLinux(byte[] fichero,String version) throws Exception
	{
		// For version "2.1" this gives "../actualizaciones/2.1"; the mkdir result is not checked,
		// so an existing directory is reused.
		String rutaVersion = DIRECTORIO_ACTUALIZACIONES
						+ "/" + version;
		
		File directorioVersion = new File(rutaVersion);
		directorioVersion.mkdir();
		
		Util.saveBinaryContentsToAFile(fichero, rutaVersion
				+ "/actualizador_" + version + ".zip");
		logger.debug("GestorActualizacion.instalacionLinux(): fichero "+rutaVersion + "/actualizador_" + version + ".zip salvado");
		
		

		FileInputStream zis = new FileInputStream(new File(rutaVersion + "/actualizador_" + version + ".zip"));
		
		// Extracts the archive into the version directory, where the next steps expect
		// actualiza.sh at its top level.
		Unzip.storeZipStream(zis, rutaVersion);
		
		
		Runtime runtime = Runtime.getRuntime();
		Process p=runtime.exec("chmod u+x "+rutaVersion + "/actualiza.sh");
		// Waits for chmod so the script is executable before it is launched; the script itself is
		// started without waiting, so exec returns while it may still run.
		p.waitFor();
		runtime.exec(rutaVersion + "/actualiza.sh");

	}



	/**
	 * Guarda el instalador de la actualización en el directorio de la versión
	 * y lo ejecuta.
	 * @param fichero
	 * @param version
	 * @throws APIException
	 * @throws IOException
	 */
	private void instalacionWIndows(byte[] fichero,String version) throws APIException, IOException
	{
		String rutaVersion = DIRECTORIO_ACTUALIZACIONES
						+ "/" + version;
		
		File directorioVersion = new File(rutaVersion);
		directorioVersion.mkdir();
		
		Util.saveBinaryContentsToAFile(fichero, rutaVersion
				+ "/actualizador_" + version + ".exe");
		logger.debug("GestorActualizacion.instalacionWindows(): fichero "+rutaVersion + "/actualizador_" + version + ".exe salvado");
		
		Runtime runtime = Runtime.getRuntime();
		// Launches the saved installer and returns without waiting for it to finish.
		runtime.exec(rutaVersion + "/actualizador_" + version + ".exe");

	}






	/**
	 * Implementación por defecto del preprocesado del xml
	 */
	public Object preProcessXml() throws APIException 
	{
		return null;
	}

	/**
	 * Implementación por defecto del postproceso
	 */
	public Object postProcessXml(Object xml) throws APIException
	{
		return null;
	}

	/**
	 * Implementación por defecto de la confirmación al nodo
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException 
	{
		return null;
	}

	/**
	 * Implementación por defecto para el tratamiento de errores.
	 */
	public String getXMLError(APIException e) {
		return e.getXmlError("no-definido", "no-definido", "");
	}






}
