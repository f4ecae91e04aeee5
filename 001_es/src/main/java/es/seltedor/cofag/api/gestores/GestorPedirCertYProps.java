package es.seltedor.cofag.api.gestores;

import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.security.KeyStore;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 * <li>Envia el xml de peticion de certificado al NCD</li>
 * <li>Recibe y salva el certificado</li>
 * <li>Recibe y actualiza el fichero de propiedades</li>
 */
public class GestorPedirCertYProps extends Gestor  {

	static Logger logger = Logger.getLogger(GestorPedirCertYProps.class);

	/**
	 * Requests are sent uncompressed.
	 */
	private Boolean comprimido= false; //COmprimir la petiticion

	/**
	 * Envia el xml de peticion de certificado al NCD
	 * Recibe y salva el certificado
	 * Recibe y actualiza el fichero de propiedades
	 */
	@Override
	public String exec()  throws APIException
	{
		String xmlPeticion=null;
		String stringbase64cert=null;
		String xmlRecibido=null;
		byte[] bytesxmlRecibido=null;
		byte[] confByte=null;
		byte[] stringbytecert=null;
		String tipokeystore=null;
		String passkeystore=null;
		KeyStore ks=null;
		String rutarelativakeystore=null;
		String ficheroConfiguracion=null;
		String okCode=null;


		// The order matters: the NCD answer is checked before anything is stored, and the
		// certificate is saved before the configuration is loaded. A failure in a later step does
		// not undo the earlier ones.
		logger.debug("GestorPedirCertYProps.exec() :Inicio procesamiento peticion: \n");
		//Crea el xml de peticion de certificado
		xmlPeticion=createXmlPeticionCertificado("true");
		logger.debug("GestorPedirCertYProps.exec(). fichero peticion certificado:\n"+Util.prettyPrint(xmlPeticion));

		//Llama a SenderNoSergas.send para enviar la peticion certificado al NCD y recibir la respuesta del NCD
		logger.debug("GestorPedirCertYProps.exec() :Llamada al metodo send de Sender");
		// The request bytes and the response string both use the platform default charset.
		bytesxmlRecibido=new SenderNoSergas().send(xmlPeticion.getBytes(), comprimido);

		xmlRecibido=new String(bytesxmlRecibido);
		logger.debug("GestorPedirCertYProps.exec() :xmlRecibido:\n"+xmlRecibido);

		// Obtengo el codigo de respuesta del nodo
		String codigo = UtilXML.recuperaDatoXPath(xmlRecibido, "//RespuestaOperacion/CodigoRespuesta");

		// si no es un OK mandamos una excepción
		try {
			okCode = Conf.getProperty("NCD.OKCODE",true);
		} catch (APIException e1) {
			e1.setCodigo("9990109","API");
			throw e1;
		}
		// A missing CodigoRespuesta also fails this check, because the OK code is then compared
		// against null.
		if (!okCode.equals(codigo)) {
			String descripcion = UtilXML.recuperaDatoXPath(xmlRecibido, "//RespuestaOperacion/Descripcion");
			String descripcionCorta = UtilXML.recuperaDatoXPath(xmlRecibido, "//RespuestaOperacion/DescripcionCorta");
			logger.error("GestorPedirCertYProps.exec(). Messaje de Error recibido del NCD:\n"+xmlRecibido);
			// The NCD's own code is kept and the origin is set to NCD, so callers can tell remote
			// rejections from local failures.
			throw new APIException(codigo, descripcion + " : " + descripcionCorta,"NCD");
		}


		//recupera el certificado en formato base64 del xml de respuesta
		stringbase64cert=UtilXML.recuperaDatoXPath(xmlRecibido,"//certificadoPDS");
		//decodifica el certificado de uno en formato base64
		stringbytecert= Base64.decode(stringbase64cert);

		logger.debug("GestorPedirCertYProps.exec() :certificado DECODIFICADO");
		// Runs before the keystore is loaded and changed; keep it ahead of the keystore steps.
		Util.saveAPIKeystore();

		try {
			//recupera las propiedades de los certificados a manejar de fichero de propiedades
			tipokeystore=Conf.getProperty("certificados.keystore.type",true);
			passkeystore=Conf.getProperty("certificados.keystore.pass",true);
			rutarelativakeystore=Conf.getProperty("certificados.keystore.file",true);
			// A missing keystore property or a failure while loading the keystore is reported as
			// 9990601.
			ks= UtilKeyStore.getKeyStore(rutarelativakeystore, tipokeystore, passkeystore);
		}catch (APIException e1) {
			e1.setCodigo("9990601","API");
			throw e1;
		}

		logger.debug("GestorPedirCertYProps.exec() : keystore cargado en memoria");
		// guardo el certificado en el keystore
		try {
			String alias= Conf.getProperty("certificados.alias.sergas");
			// The alias comes from certificados.alias.sergas; a failure while saving is reported
			// as 9990603.
			UtilKeyStore.saveCertificate(ks, stringbytecert, passkeystore, rutarelativakeystore, alias);
		} catch (APIException e1) {
			e1.setCodigo("9990603","API");
			throw e1;
		}

		logger.debug("GestorPedirCertYProps.exec() : keystore actualizado");
		//recupera el fichero de configuracion del xml de respuesta
		//cargo el fichero de configuacion de la aplicacion
		try {
			ficheroConfiguracion=UtilXML.recuperaDatoXPath(xmlRecibido,"//FicheroConfiguracion");
			confByte= Base64.decode(ficheroConfiguracion);
			logger.debug("GestorPedirCertYProps.exec(). Fichero de configuración recibido:\n "+new String(confByte));
			// If this step fails, the certificate is already stored. An APIException keeps its own
			// code; any other exception becomes 9990801.
			Conf.load(new String(confByte));
		} catch (Exception e) {
			APIException apie=null;
			if (e instanceof APIException){
				apie = (APIException) e;
			} else{
				apie=new APIException();
				apie.setCodigo("9990801","API");
				apie.setDescripcion(e.toString());
			}
			throw apie;
		}


		// Success has no payload, so the caller gets null.
		return null;
	}

	@Override
	public String getName() {
		return "GestorPedirCertYProps";
	}

	/**
	 * Crea xml de peticion del certificado y del fichero de configuracion
	 * @param peticion
	 * @return
	 */
	public static String createXmlPeticionCertificado(String peticion){

		// The argument is inserted as is, without escaping. For example, "true" yields
		// <PeticionDefaultProperties>true</PeticionDefaultProperties>.
		return
		"<?xml version=\"1.0\"?> "+
		"<tns:tipoPeticionDefaultProperties "
		+ "            xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDefaultProperties/v1_0\" "
		+"			xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
		+"			xsi:schemaLocation=\"NCD_PeticionDefaultProperties_v1.0.xsd\">  "
		+"<PeticionDefaultProperties>"
		+peticion+"</PeticionDefaultProperties>"
		+" </tns:tipoPeticionDefaultProperties> ";
	}

	/*
	 * (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#confirmacionAlNodo(java.lang.Object)
	 */
	public Object confirmacionAlNodo(Object xmlCompleto) throws APIException
	{ return null;}

	/*
	 * (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#preProcessXml()
	 */
	public Object preProcessXml()  throws APIException
	{ return null;}

	/*
	 * (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#postProcessXml(java.lang.Object)
	 */
	public Object postProcessXml(Object xmlCompleto)  throws APIException
	{
		// Ignores its argument and always returns null.
		return null;
		};

	/*
	 * (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#getXMLError()
	 */
	public String getXMLError(APIException e)
	{
		// Builds the error with placeholder names and an empty schema location.
		return e.getXmlError("no-definido","no-definido","");
	};

}
