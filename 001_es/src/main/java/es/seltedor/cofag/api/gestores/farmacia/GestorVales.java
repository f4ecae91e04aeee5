/*
 * Sends a "vales" request from the pharmacy software to the NCD node and turns the node's reply
 * into a RespuestaVales document. exec drives the flow: it initialises card reading once per
 * process, enables compression and loads key material, then fills the request metadata
 * (preProcessXml). Next it extracts Operacion and Mensaje from the incoming XML, wraps them in a
 * PeticionVales envelope, sends it and wraps the reply (postProcessXml). Sending can be retried
 * when the error text matches configured phrases. Failures and retries start MailThread
 * notifications, and the finally block logs timings and may start monitoring or a last
 * notification mail.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.crypto.Cifrador;
import es.seltedor.cofag.api.crypto.Firmador;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.threads.MailThread;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Monitor;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.FarmaceuticoVO;
import es.seltedor.cofag.api.vo.InfoPeticionVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.apache.log4j.Logger;

public class GestorVales extends Gestor
{

  static Logger logger = Logger.getLogger(GestorVales.class);


  protected static  final int NO_CARDS_INSERTED   = 0;
  protected static  final int ONE_CARD_INSERTED   = 1;
  
  protected static  final int OPERATION_CANCELED = -1;
  protected static  final int OPERATION_ABORTED  = -2;
  protected static  final int OPERATION_OKBTNPRESSED  = 0;
  
  /**
   * Created by the constructor and filled by preProcessXml; construyeXmlPeticionNCD reads its
   * transaction id and AGF data, so preProcessXml must run before the request is built.
   */
  protected InfoPeticionVO infoPeticionVO = null;
  /**
   * Holds the code of the last exception that triggered a retry; hayQueEnviarCorreo passes it to
   * its MailThread.
   */
  protected String codigoErrorReintentos = null;
  // Indica si el XML se envia comprimido
  protected java.lang.Boolean comprimido = false;

  protected   String                         FichXsdVersion                = "1.0";
  protected   boolean                        forzarSelector                = false;
  protected   String                         idSlotSeleccionado            = null;
 
  protected   X509Certificate                certificadoFarmaceuticoX509   = null;

  protected   String                         numeroColegiado       	   	 = null;
  protected   FarmaceuticoVO                 farmaceutico                  = null;
  /**
   * Counts send attempts: it is incremented before each call to sender.send and compared with the
   * retry limit, and it is passed to the notification mails.
   */
  protected   int							 contador					   = 0; 

  private String usuario;
  private String clave; 
  

  public void setVersion()
  {
    
  }

  public GestorVales ()
  {
    super ();
    
    infoPeticionVO = new InfoPeticionVO();
    
  }

  /**
   * Runs one complete request: setup, building the node XML, sending with optional retries, then
   * wrapping the reply. Any exception leaves as an APIException, and before it is rethrown a
   * notification mail is started unless the code is one of the three cancellation codes.
   */
  public Object exec () throws APIException  
  {
	String frases = null;
	String nroVeces = null;
	String tiempoSleep = null;
	
    initLogTiempos();
    String xml_api_ncd = null;

    // Construyo el objeto enviador
    SenderNoSergas sender = new SenderNoSergas();

    // Para informar al NCD de que debe decomprimir, se le indica el charset a utilizar en la compresion con el campo charsetDecompresion de SenderNoSergas
    sender.charsetDecompresion = "UTF-8";
    
    try 
    {
      // The static flag makes this block run once per process. Loading CardMaster3 by name runs
      // its static initialisation only for API modes 1, 2 and 4, and the flag is set even in the
      // other modes so the check is not repeated.
      if (!Server.lectura_tarjetas_inicializadas)
      {
        if (Server.API == 1 || Server.API == 2 || Server.API == 4)
          Class.forName("es.seltedor.cofag.api.crypto.CardMaster3");
        Server.lectura_tarjetas_inicializadas = true;
        logger.info("exec() Tarjeta criptografica inicializada.");
      }

      // The order matters: compression is settled before sending, and preProcessXml fills
      // infoPeticionVO before construyeXmlPeticionNCD reads it.
      checkCompresion ();

      leerKeystoreYCerts();

      preProcessXml();
      
      // Extraer el tipo de operacion 
      String operacion = UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//Operacion",true);

	  // Extraer el mensaje
	  String mensaje = UtilXML.recuperaDatoXPath2(xmlVO.getXml(),"/Mensaje",true);
	  
      // Operacion is taken from anywhere in the input with //Operacion and Mensaje from the root
      // /Mensaje; the first is XML-escaped and the second goes into a CDATA section.
      xml_api_ncd = construyeXmlPeticionNCD (operacion, mensaje);
      logger.info ("<VALES> exec() XML API -> NCD: \n" + Util.removeSensibleData(xml_api_ncd));

      logger.info("<transaction>"+timeInit+".Comienzo llamada NCD.</transaction>");

      // getBytes() uses the platform default charset, which is the same conversion that send
      // receives below, so the logged size matches the bytes sent.
      Server.tLogger.info("Nro bytes ida: "+xml_api_ncd.getBytes().length);
      
      long beginNodo = java.lang.System.currentTimeMillis ();
      byte bytesxmlRespuesta[]=null;

      
      // The retry settings are optional: without them the limit is 4 attempts and the pause is 500
      // ms, and with no phrase list there is exactly one attempt.
      frases 		= Conf.getProperty ("api.reintentar.frases", false);
      nroVeces 		= Conf.getProperty ("api.reintentar.veces", false);
      int nroVecesInt = 4;
      String [] fr;
      tiempoSleep = Conf.getProperty ("api.reintentar.tiempo.sleep", false);
      int tiempoSleepInt = 500;
      // A non-numeric value is logged and replaced by the default instead of aborting the request;
      // for example "abc" leaves the limit at 4.
      if (nroVeces!=null && !nroVeces.equals("")) {
      	try {
      		nroVecesInt = Integer.parseInt(nroVeces);
        } catch (Exception e) {
        	logger.error("exec() Error parseando a entero la variable api.reintentar.veces = "+nroVeces+". Se le da el valor 4 por defecto");
        	nroVecesInt = 4;
        }
      }
      
      if (tiempoSleep!=null && !tiempoSleep.equals("")) {
        	try {
        		tiempoSleepInt = Integer.parseInt(tiempoSleep);
          } catch (Exception e) {
          	logger.error("exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = "+tiempoSleep+". Se le da el valor 500 por defecto");
          	tiempoSleepInt = 500;
          }
      }
      
      // Retries are possible only when api.reintentar.frases holds a non-blank comma-separated
      // list; otherwise control goes to the single send in the else branch.
      if (frases!=null && !frases.trim().equals(""))
      {
    	  fr 	= frases.split("\\,");
          String found = null;
          for (String str: fr)
         	   logger.debug("exec() Frase de criterio de reintento ["+str+"]" );
          boolean repetir = true;
          // Each pass clears repetir, so the loop ends after a successful send unless the catch
          // block sets it again for a matching error.
          while(repetir)
        {
         	  	contador++;
              	repetir = false;
				try
				{
					bytesxmlRespuesta = sender.send (xml_api_ncd.getBytes (), comprimido);
				}
				catch (APIException apie)
				{
					// An exception without a description is rethrown at once, because it cannot be
					// matched. Otherwise each phrase is checked, and found keeps the last phrase
					// that occurs in the text.
					String desc = apie.getDescripcion();
					found = null;
					if (desc == null) throw apie;
					for (String str: fr)
					{
					     // Only the description is upper-cased, not the phrases, so only
					     // upper-case phrases can match. For example, phrase "TIMEOUT" matches
					     // "Read timeout" but phrase "timeout" never matches.
					     if (desc.toUpperCase().indexOf (str) != -1)
					     {
					    	 found = str;
					     }
					}
					if (found != null)
					{
						// This mail is started on every matching failure, with reintentos 0. It
						// also assigns mt, so hayQueEnviarCorreo will not start a second mail
						// later in this request.
						codigoErrorReintentos = apie.getCodigo();
						logger.warn("exec() "+found+" localizado. Realizamos ping y repetimos operacion");
						logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");
						// Enviar aqui el correo informando
			            mt = new MailThread(
								        		equipoVO.getProvincia(), 
								        		equipoVO.getCodigoProvincialFarmacia(), 
								        		xmlVO.getXml(), 
								        		xml_api_ncd, 
								        		"vales",
								        		xml_api_ncd, //api_ncd_xml,
								        		sender.xmlDelNodo, //ncd_api_xml
								        		"9990909", //codigo error
								        		"Error de conexión al NCD", //descCorta
								        		apie.getDescripcion(), //descLarga
								                0 // reintentos
								        		);
			            mt.start();

						// nro.pings defaults to 4. A non-numeric value makes parseInt throw a
						// NumberFormatException, which the outer catch wraps as an unexpected
						// error (9990000).
						String strpings = Conf.getProperty("nro.pings",false);
						int pings = 4;
						if (strpings != null) pings = Integer.parseInt(strpings);
						
						for (int i = 0;  i < pings; i++)
						{
						    Util.ping();
						}
						logger.warn("exec() "+found+". Se ha realizado "+pings+" pings");
						Thread.sleep(tiempoSleepInt);
						// contador is checked after the pause. With a limit of 4, attempts 1 to 3
						// that fail with a matching phrase loop again, and a fourth matching
						// failure rethrows the exception.
						if (contador >= nroVecesInt) throw apie; else repetir = true;
					}
					else throw apie;
				}
       	}
      }
      else 
      {
    	 // Without a phrase list the request is sent once and any exception goes straight to the
    	 // outer catch.
    	 contador++;
      	 bytesxmlRespuesta = sender.send (xml_api_ncd.getBytes (), comprimido);
      }
	      
      long end = java.lang.System.currentTimeMillis ();
      // The elapsed time counts only the send loop, including pings and sleeps; for example 1500
      // ms gives 1.5 seconds. Commas from the formatter are replaced by dots in the log.
      double startMillis = (double)beginNodo;
      double endMillis = (double)end;
      double seconds = (endMillis - startMillis) / 1000.0;
      String duration = Util.formatter.format(seconds);
      Server.tLogger.info("Tiempo Comunicaciones: "+duration.replace(',','.')+" sg");
      
      logger.info("<transaction> exec() "+timeInit+".  Fin llamada NCD Duracion:  "+duration.replace(',','.')+" sg</transaction>");

      // Reached only after a send returns bytes; those bytes are the raw node reply that
      // postProcessXml decodes and wraps.
      return postProcessXml (bytesxmlRespuesta);
    }
    catch (Exception ex)
    {
      logger.error ("exec() Capturada excepcion: " + Util.stack2string(ex));

      APIException apie = null;
      // Checked exceptions such as InterruptedException from the sleep, and runtime exceptions,
      // are wrapped as code 9990000 with the stack trace as description, so callers only ever see
      // APIException.
      if (!(ex instanceof APIException)){
        String msg = "GestorSinFirmaFarmaceutico.exec(). Error no esperado:\n"+Util.stack2string(ex);
        logger.error (msg);
        apie = new APIException("9990000", msg, "API");
      }
      else
      {
        apie = (APIException) ex;
        logger.error("exec() tipo de excepcion capturada: apiexception " + apie.toString());
      }

      logger.warn("exec() Error API, CODIGO "+apie.getCodigo());

      // As the log message states, these three codes are treated as a cancellation by the user:
      // the exception is rethrown without a mail, and the PDS mail flag is cleared.
      if (apie.getCodigo()!=null && (apie.getCodigo().equals("9990702") || apie.getCodigo().equals("9990701")
          || apie.getCodigo().equals("9990504")))
      {
        logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");
        comprobarCorreoPorErrorPDS = false;
        throw apie;
      }

      // Enviar aqui el correo informando
      mt = new MailThread(
        equipoVO.getProvincia(), 
        equipoVO.getCodigoProvincialFarmacia(), 
        xmlVO.getXml(), 
        xml_api_ncd, 
        "vales",
        xml_api_ncd,
        sender.xmlDelNodo, //ncd_api_xml
        apie.getCodigo(), //codigo error
        apie.getDescripcionCorta(),
        apie.getDescripcion(),
        contador
      );
      // Unlike the retry mail, this one carries the real error code and descriptions and the
      // number of attempts made; clearing the flag afterwards stops the finally block from sending
      // a second mail.
      mt.start();
      
      comprobarCorreoPorErrorPDS = false;
      throw apie;
    }
    finally
    {
       long end = java.lang.System.currentTimeMillis ();
       // The net time subtracts the time between timePreSelector and timePostSelector from the
       // total since timeInit.
       double ttot = (double)(end-timeInit)/(double)1000;
       double tselector = (double)(timePostSelector-timePreSelector)/(double)1000;
       String duration = Util.formatter.format(ttot);
       String durationNeto = Util.formatter.format((ttot-tselector));

       logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion Total: "+duration.replace(',','.')+" sg </transaction>");
       logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion neta: "+durationNeto.replace(',','.')+" sg </transaction>");
       Server.tLogger.info("Tiempo Total: "+durationNeto.replace(',','.')+" sg");
       Server.tLogger.info("FIN DEL EVENTO");
      try
      {
        logger.debug ("MultiServerThread.run() logica espera: \n");

        // The finally block runs after success and after failure, and the node reply can ask for
        // monitoring. Errors here are only logged so they cannot replace the result or the
        // exception of exec.
        String monitor = sender.getMonitorizacion();
        if (monitor != null)
        {
          logger.warn("<MONITORIZACION> exec() orden de monitorizacion activada: "+monitor);
          (new Monitor (equipoVO.getCodigoProvincialFarmacia(), monitor)).start();
        }
      }
      catch (Exception e)
      {
        logger.error ("exec() Error en logica de monitorizacion. " + Util.stack2string(e));
      }

      logger.debug("exec() Bloque Finally para cerrar la sesion PKCS#7 contra la tarjeta criptográfica");
      try {
    	  // Both catch branches clear this flag, so after a failure this step does nothing. The
    	  // flag's state on success is taken as it stands.
    	  if (comprobarCorreoPorErrorPDS)
    		  hayQueEnviarCorreo(
    	        			xmlVO.getXml(),
    	        			xml_api_ncd,
    	        			"vales",
    	        			xml_api_ncd, //api_ncd_xml,
    	        			sender.xmlDelNodo //ncd_api_xml
    	    		);
      }
      catch (Exception e){
        logger.error ("exec() Error no esperado en logica de envio de error " + Util.stack2string(e));
      }
      
    }
  }

  /**
   Starts a notification mail thread unless one has already been started for this interaction */
  protected void hayQueEnviarCorreo(String agf_api_xml, String api_ncd_xml, String api_pds_xml, String pds_api_xml, String ncd_api_xml) throws APIException
  {
    // mt is not null when a retry or the catch block in exec has already started a mail, so at
    // most one notification comes from this path per request.
    logger.debug("hayQueEnviarCorreo() Inicio");

    if (mt == null) 
    {
      mt = new MailThread(equipoVO.getProvincia(), 
                          equipoVO.getCodigoProvincialFarmacia (),
                          agf_api_xml,
                          api_ncd_xml,
                          api_pds_xml,
                          pds_api_xml,
                          ncd_api_xml,
                          contador,
                          codigoErrorReintentos
                          );
      mt.start();
    }

  }

 /**
   Reads the property indicating whether data gets compressed
  */
  protected void  checkCompresion () throws APIException
  {
    // The final assignment sets comprimido to true whatever the compresion property holds, so the
    // node always receives compressed data.
    String isDataToBeCompressed = Conf.getProperty ("compresion", false);
    if (isDataToBeCompressed != null && "true".equalsIgnoreCase (isDataToBeCompressed))
      comprimido = true;
    comprimido = true; //Metemos compresion automaticamente
  }

  /**
   Encrypts the supplied XML data with the given certificate.
  */
  protected  byte[]   cifra (byte[] xml, X509Certificate cer_sergas) throws APIException
  {
    logger.debug("cifra() Inicio");
    // Hands the work to Cifrador with no further processing; exceptions from it pass through
    // unchanged.
    return Cifrador.cifra (xml, cer_sergas);
  }
  /**
    returns a PKCS7 (SignedData) signed representation of the supplied XML data
   */
  protected  byte[] firma (byte[] xmlCifrado, RSAPrivateKey prkequipo, Certificate[] cadenaCertificados)
    throws APIException
  {
	   logger.debug("firma() Inicio");
	   
       // Any failure, including an APIException with its own code, leaves with code 9990303. Other
       // exceptions keep only their toString() as the description.
       try{
    	   return Firmador.firma(xmlCifrado, prkequipo, cadenaCertificados);
       }
       catch(APIException e){
          e.setCodigo("9990303","API");
          throw e;
       }
       catch(Exception e){
          APIException apie = new APIException();
          apie.setCodigo("9990303","API");
          apie.setDescripcion(e.toString());
          throw apie;
       }
}

  public Object postProcessXml (Object xml) throws APIException
  {
    // The reply bytes are decoded with the platform default charset, and characters not allowed in
    // XML are removed before the XPath lookup.
    String xmlStr = new String ((byte[])xml);
    xmlStr=Util.stripNonValidXMLCharacters(xmlStr);
    logger.info("<VALES> XML recibido del NODO "+Util.prettyPrint(xmlStr));
    
    String respuestaPath = "/respuesta";
    // Only the text of the root /respuesta element is kept from the node reply.
    String respuesta = UtilXML.recuperaDatoXPath2(xmlStr,respuestaPath,true);

    // Builds a success envelope with code NE0000 and the current time, with the node reply wrapped
    // in CDATA. If /respuesta yields null, the Respuesta element contains the text "null".
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?> "
        +"<tns:RespuestaVales xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaVales/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" 
        +" xsi:schemaLocation=\"RespuestaVales_1.0.xsd\">" 
        +"<RespuestaOperacion>"
        +"  <FechaHora>"+ Util.getFechaFormatada(null)+"</FechaHora>"
        +"  <CodigoRespuesta>NE0000</CodigoRespuesta>" 
        +" <DescripcionCorta>Operación realizada correctamente</DescripcionCorta>" 
        +" <Descripcion>Operación de vales ejecutada con exito</Descripcion>" 
        +" </RespuestaOperacion>" 
        +" <Respuesta><![CDATA["+contenidoCData(respuesta)+"]]></Respuesta>" 
        +" </tns:RespuestaVales>";
  }

  public String getName ()
  {
    return "GestorVales";
  }


  public String addNCDHeader() throws APIException
  {
    try
    {
      // Any APIException from building the header is given code 9990111, which the inline comment
      // marks as a header-building error.
      return construyeCabecera(xmlVO);
    }
    catch (APIException e)
    {
      e.setCodigo("9990111" ,"API"); //error construyendo cabecera.
      throw e;
    }
  }

  public String construyeCabecera(XMLDataVO xmlDataVO)throws APIException
  {
    // Adds header elements under //Software in the client XML: Version at index 0, then Idioma
    // (only when missing), IdFarmacia, IdFarmaceutico and FechaHora at index 1.
    logger.debug("construyeCabecera() Construyendo la cabecera de la peticion, version asociada: " + FichXsdVersion);

    String laVersion = "<Version>"+FichXsdVersion+"</Version>";

    String laFecha = "<FechaHora>"+Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"))+"</FechaHora>";

    // farmaceutico must be set before this call, or the getter calls throw a NullPointerException.
    // The names are inserted unescaped.
    String elIdFarmaceutico = "<IdFarmaceutico><NumeroColegiado>"+farmaceutico.getNumeroColegiado()+"</NumeroColegiado>"+
                              "<NombreFarmaceutico>"+farmaceutico.getNombreFarmaceutico()+"</NombreFarmaceutico>"+
                              "<Apellidos>"+farmaceutico.getApellidos()+"</Apellidos></IdFarmaceutico>";


    String elIdFarmacia =      "<IdFarmacia><CodigoNacionalFarmacia>"+equipoVO.getCodigoProvincialFarmacia()+"</CodigoNacionalFarmacia>"+
                               "</IdFarmacia>";


    String xpath = "//Software";
    String xmlpeticion = xmlDataVO.getXml();
    String aux1 = UtilXML.insertaNodo(xpath, laVersion,xmlpeticion,0);

    String xpathidioma = "//Idioma";
    // The Idioma check reads the original request, not aux1, and the default language is GA.
    if (!UtilXML.existeElemento(xmlpeticion,xpathidioma)){
      String elIdioma = "<Idioma>GA</Idioma>";
      aux1 = UtilXML.insertaNodo(xpath, elIdioma,aux1,1);
    }

    String aux2 = UtilXML.insertaNodo(xpath, elIdFarmacia,aux1,1);
    String aux3 = UtilXML.insertaNodo(xpath, elIdFarmaceutico,aux2,1);
    return UtilXML.insertaNodo(xpath, laFecha,aux3,1);
   }

  public String construyeXmlPeticionNCD (String operacion, String mensaje)
    throws APIException
  {
    // Builds the node request from infoPeticionVO and the two values taken from the input.
    // lecturaBanda is always false, operacion is escaped as element text and mensaje is placed in
    // CDATA.
    String xmlValesNodo = "<?xml version=\"1.0\"?> <tns:PeticionVales xmlns:tns=\"http://NCD/eReceita/request/NCD_Peticion_Vales/v1_0\" " +
    		                                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    		                                    "xsi:schemaLocation=\"NCD_Peticion_Vales_v1.0.xsd\">" +
                                                "  <infopeticion>" +
                                                "    <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion>" +
                                                "   <datosAGF>" +
                                                "       <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre>" +
                                                "       <version>"+infoPeticionVO.getVersionAGF()+"</version>" +
                                                "       <sistemaOperativo>"+Util.getSystemInfo()+"</sistemaOperativo>" +
                                                "      <esquemaAGF>" +
                                                "        <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>" +
                                                "      </esquemaAGF>" +
                                                "   </datosAGF>" +
                                                "   <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>" +
                                                "   <lecturaBanda>false</lecturaBanda>" +
                                                "    </infopeticion>" + 
                                                "<operacion>"+escapaTexto(operacion)+"</operacion> <Mensaje><![CDATA["+contenidoCData(mensaje)+"]]></Mensaje> ";

    xmlValesNodo = xmlValesNodo + "</tns:PeticionVales>";

    logger.debug("construyeXmlPeticionNCD() Mensaje xml vales para el nodo \n "+Util.removeBase64Stuff(xmlValesNodo));   
    return xmlValesNodo;
  }

  public String getXMLError (APIException e)
  {
    // Error replies use the same root element, namespace and schema file as the success envelope
    // in postProcessXml.
    return e.getXmlError("RespuestaVales", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaVales/v1_0",
      this.getSchemaLocationDeRespuesta("RespuestaVales_1.0.xsd"));
  }

  public Object preProcessXml ( )throws APIException
  {
    // Computes a transaction id from the pharmacy code and copies the schema name and version into
    // infoPeticionVO; the version is copied only when present. It also reads Usuario and Clave
    // from the input, and it always returns null.
    infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());
    String fabricanteNombre = "";
    String fabricanteVersion = "";
    APIServerSocket.fabricanteAGF = fabricanteNombre;
    APIServerSocket.versionAGF = fabricanteVersion;
    String esquema          = xmlVO.getEsquema();
    infoPeticionVO.setNombreAGF(fabricanteNombre);
    infoPeticionVO.setVersionAGF(fabricanteVersion);
    infoPeticionVO.setEsquemaAGF(esquema);
    if(xmlVO.getVersion()!=null)
      infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());

    usuario = UtilXML.recuperaDatoXPath( xmlVO.getXml(), "//Usuario", true);
    clave   = UtilXML.recuperaDatoXPath( xmlVO.getXml(), "//Clave",   true);
	
    return null;
  }

	public Object confirmacionAlNodo(Object xml) throws APIException
	{
		return null;
	}

  /**
   * Replaces the five characters that XML reserves in text, e.g. "A&B<1" becomes "A&amp;B&lt;1". A
   * null input returns null, which the caller's concatenation turns into the text "null".
   */
  private static String escapaTexto(String texto)
  {
    if (texto == null) return null;
    StringBuilder sb = new StringBuilder(texto.length());
    for (int i = 0; i < texto.length(); i++)
    {
      char c = texto.charAt(i);
      switch (c)
      {
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String contenidoCData(String texto)
  {
    if (texto == null) return null;
    // A literal "]]>" would end the CDATA section early, so it is split across two sections:
    // "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
    return texto.replace("]]>", "]]]]><![CDATA[>");
  }




}
