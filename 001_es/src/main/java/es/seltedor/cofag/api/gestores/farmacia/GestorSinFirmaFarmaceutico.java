package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.crypto.CardMaster3;
import es.seltedor.cofag.api.crypto.Cifrador;
import es.seltedor.cofag.api.crypto.Firmador;
import es.seltedor.cofag.api.crypto.util.CryptoUtil;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.threads.MailThread;
import es.seltedor.cofag.api.transport.SenderFarmacia;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Monitor;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.FarmaceuticoVO;
import es.seltedor.cofag.api.vo.InfoPeticionVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Abstract, so it is only used through subclasses; the protected fields below carry data from one
 * step of exec to the next within a single instance.
 */
public abstract class GestorSinFirmaFarmaceutico extends Gestor
{
	static Logger logger = Logger.getLogger(GestorSinFirmaFarmaceutico.class);

	/**
	 * Set to true just before each send; the finally block of exec logs total and net durations
	 * only when it is true, so failures before any send (for example a cancelled card prompt) skip
	 * those lines.
	 */
	public boolean intentoDeEnvioActivo;

    /**
     * Compared with cardMaster.getAvailableCards() and with the value returned by inserteTarjeta()
     * in iniciarSesionConTarjeta.
     */
    protected static final int NO_CARDS_INSERTED = 0;
    protected static final int ONE_CARD_INSERTED = 1;

    /**
     * A return of -1 from inserteTarjeta() becomes an APIException with code 9990701, which exec
     * treats as a user cancellation and does not mail.
     */
    protected static final int OPERATION_CANCELED = -1;
    protected static final int OPERATION_ABORTED = -2;

    /**
     * Shares the value 0 with NO_CARDS_INSERTED, so the switch in iniciarSesionConTarjeta handles
     * both results through the same case.
     */
    protected static final int OPERATION_OKBTNPRESSED = 0;

    /**
     * Filled in preProcessXml (transaction id and AGF software data) and read only when
     * construyeXmlPeticionNCD writes the infopeticion block.
     */
    protected InfoPeticionVO infoPeticionVO = null;

	//reintentar: codigo del ultimo error por el que se reintento la operacion
	protected String codigoErrorReintentos=null;
    
    /**
     * One card handle per instance; its session is opened in iniciarSesionConTarjeta and closed
     * both after the certificate is read and again in the finally block of exec.
     */
    protected CardMaster3 cardMaster = null;
    
    //Indica si el documento sera comprimido antes en envio a traves del socket
    protected Boolean comprimido = false;

    /**
     * When non-null, its value is written into a validarFarmaceutico element of the NCD envelope;
     * when null the element is omitted.
     */
    protected String validarFarmaceutico = null;

    /**
     * Written into the <Version> element that construyeCabecera inserts under //Software.
     */
    protected String FichXsdVersion = "1.0"; //version de la peticion

    /**
     * When true, a single inserted card still goes through the certificate selector instead of
     * being used directly.
     */
    protected boolean forzarSelector = false;

    /**
     * Patient Documento (or CIP) value found by hayDatosDeCache; it is the cache key used to store
     * the card certificate and to remove it again when exec fails.
     */
    protected String documentoQ4 = null;

    /**
     * Slot id chosen in the selector; stays null when exactly one card is inserted and the
     * selector is not forced, and is then passed as null to initCardSession.
     */
    protected String idSlotSeleccionado = null;

    /**
     * Comes from the cache in hayDatosDeCache or from the card in getCertificadoFarmaceutico; a
     * null value is what makes getCertificadoFarmaceutico read the card.
     */
    protected X509Certificate certificadoFarmaceuticoX509 = null;

    /**
     * Holds the SERIALNUMBER attribute of the certificate subject, set by fillFarmaceuticoVO.
     */
    protected String  numeroColegiado = null;

    protected FarmaceuticoVO farmaceutico = null;

    /**
     * Set by esLecturaBanda or identificacionFuenteDatosQ4; when true the envelope gets a
     * <lecturaBanda>true</lecturaBanda> element.
     */
    protected boolean isLecturaBanda = false;

    /**
     * Raw LecturaBanda text from the request, kept before the CIP is extracted from it.
     */
    protected String lecturaBanda = null;

    /**
     * Inserted into the PeticionNCD namespace and schema location; with the default "1" they read
     * v1_1 and NCD_Peticion_v1.1.xsd.
     */
    protected String versionNCD = "1";

    /**
     * Compiled once for all instances; Pattern objects are immutable, and each call to
     * esLecturaBanda makes its own Matcher.
     */
    protected static Pattern LBPattern = null;

    /**
     * Six digits, four letters (Ñ, ñ and $ included), four digits, then any trailing blanks or
     * tabs. The blanks are part of the match and are trimmed before the CIP element is written.
     */
    protected static String regExpr =  "[\\d]{6}[a-zA-Z\u00F1\u00D1$]{4}[\\d]{4}(\\s*|\\t*)*";
    
    /**
     * Runs once when the class is loaded, before any instance can call esLecturaBanda.
     */
    static
    {

      LBPattern = Pattern.compile(regExpr);

    }

    public void setVersion()
   {
    }

    /**
     * Counts send attempts made by exec, one per call to sender.send; it is passed to the error
     * mails and is never reset inside exec.
     */
    protected int contador=0;

    /**
     * Each instance gets its own card handle and request info, and starts with no active send
     * attempt.
     */
    public GestorSinFirmaFarmaceutico(){

        cardMaster = new CardMaster3();

        infoPeticionVO = new InfoPeticionVO();

        intentoDeEnvioActivo=false;
    }

    /**
     * Steps must stay in this order: the certificate must be known before preProcessXml, because
     * the header is built from its subject; encryption comes before signing, and the reply is
     * verified before it is decoded and decrypted.
     */
    @Override
    public Object exec() throws APIException
	{

        initLogTiempos();

        String xml_api_pds = null;
        String xml_api_ncd = null;
        String xml_pds_api = null;

        SenderFarmacia sender = new SenderFarmacia();

        logger.info("exec() Inicializando tarjeta criptografica.");

        /* Si no tenemos inicializados los drivers del lector los inicializamos */

        try
        {   
            
            // Server.lectura_tarjetas_inicializadas is a static flag, so this block runs only once
            // per process; it is set to true whatever the value of Server.API.
            if (!Server.lectura_tarjetas_inicializadas)
            {
            	// Class.forName loads and initialises the CardMaster3 class, which happens only
            	// for Server.API values 1, 2 and 4.
            	if(Server.API == 1 || 
            			Server.API == 2 || 
            			Server.API == 4)
            	{
            		Class.forName("es.seltedor.cofag.api.crypto.CardMaster3");         	
                }                 
                                                    
                Server.lectura_tarjetas_inicializadas = true;

                logger.info("exec() Tarjeta criptografica inicializada.");
            }

             // Must run before sending because comprimido is passed to every sender.send call
             // below.
             checkCompresion();


             // The time spent between these two marks, which includes any card prompt or selector
             // dialog, is subtracted later to give the net event duration.
             timePreSelector = System.currentTimeMillis();

             // A cached certificate for the patient document lets exec skip the card session
             // entirely; the later certificate lookup then finds the field already set.
             if( !hayDatosDeCache() ){

               iniciarSesionConTarjeta();

              }

             timePostSelector = System.currentTimeMillis();

             /* Obtenemos el certificado del farmaceutico */
             try{

               // Reads from the card only when no cached certificate was found, and stores the
               // card certificate in the cache under documentoQ4.
               getCertificadoFarmaceutico();

             } catch(Exception e){

               // la sesion contra la tarjeta criptografica se cierra en el finally
               logger.info("exec() Error en el inicio de sesión con la tarjeta: " + Util.stack2string(e));
               throw e;
             }

            // The card is needed only to obtain the certificate, so its session is closed before
            // keystore loading and encryption.
            cardMaster.closeSession();

            // Runs before encryption and signing, which read the inherited fields cer_sergas,
            // prkequipo and cadenaCertificados.
            leerKeystoreYCerts();

           /* preprocesado general del XML de entrada */
            xml_api_pds = (String) preProcessXml();

           /* ciframos el XML con el certificado del PDS */
            byte[] xmlCifrado = null;
            
            // With Server.isLinuxUTF the request bytes are produced as Windows-1252, the same
            // charset used to decode the reply; otherwise the platform default charset is used.
            if(Server.isLinuxUTF)
               xmlCifrado =cifra(xml_api_pds.getBytes("Windows-1252") , cer_sergas);
            else
                xmlCifrado = cifra( xml_api_pds.getBytes() , cer_sergas);
            /* firmamos el XML cifrado */
            byte[] xmlFirmado = firma(xmlCifrado, prkequipo, cadenaCertificados);

            // The encrypted and signed bytes go into MensajePDS, next to the pharmacist
            // certificate, in the PeticionNCD envelope.
            xml_api_ncd = construyeXmlPeticionNCD(xmlFirmado, certificadoFarmaceuticoX509);

            // At debug level the full XML is logged; otherwise only the output of
            // Util.removeSensibleData is logged.
            if (logger.isDebugEnabled()) {
                logger.debug("exec() XML API -> NCD: \n" + xml_api_ncd);
                logger.debug("exec() XML API -> PDS: \n" + xml_api_pds);
            } else {
                logger.info("exec() XML API -> NCD: \n" + Util.removeSensibleData(xml_api_ncd));
                logger.info("exec() XML API -> PDS: \n" + Util.removeSensibleData(xml_api_pds));
            }

            /* Validar petición */
            
            llamaValidator( xml_api_ncd, "validacion.api.ncd"  );

            /* Enviamos la información al NCD */

            logger.info("<transaction>" + timeInit + ".Comienzo llamada NCD.</transaction>");

        	// Byte count uses the default charset, the same getBytes() call that produces the
        	// bytes sent below.
        	Server.tLogger.info("Nro bytes ida: " + xml_api_ncd.getBytes().length);

            // Measures only the communication time, from just before the first send to the end of
            // the last one, retries and pings included.
            long beginNodo = System.currentTimeMillis();

            // Assigned only by a successful send; every failed path leaves the loop by throwing.
            byte[] bytesxmlRespuesta = null;

          //REINTENTAR
            
            //logica para reintentar si se obtiene alguna de estas frases en descripcion
            String frases=Conf.getProperty("api.reintentar.frases",false);
        // Retry settings: api.reintentar.veces is the attempt limit (default 4) and
        // api.reintentar.tiempo.sleep is the pause in milliseconds (default 500); a missing or
        // empty property keeps the default.
        String nroVeces=Conf.getProperty("api.reintentar.veces",false);
        int nroVecesInt = 4;
        
        //tiempo de espera entre intentos
       String tiempoSleep=Conf.getProperty("api.reintentar.tiempo.sleep",false);
        int tiempoSleepInt = 500;
        
        
        // A value that does not parse as an int is logged and replaced by 4 rather than stopping
        // the request.
        if (nroVeces!=null && !nroVeces.equals(""))
        {
        	 try
             {
                 nroVecesInt = Integer.parseInt(nroVeces);
             }
             catch(Exception e)
             {
                 logger.error("exec() Error parseando a entero la variable api.reintentar.veces = " + nroVeces
                		 + ". Se le da el valor 4 por defecto");
                 
                 nroVecesInt = 4;
             }
        }
        
        // A value that does not parse as an int is logged and replaced by 500 milliseconds.
        if (tiempoSleep!=null && !tiempoSleep.equals(""))
        {
        	 try
             {
        		 tiempoSleepInt = Integer.parseInt(tiempoSleep);
             }
             catch(Exception e)
             {
                 logger.error("exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = " + tiempoSleep
                		 + ". Se le da el valor 500 por defecto");
                 
                 tiempoSleepInt = 500;
             }
        }
        //si la propiedad no existe no reintentamos
     if(frases!=null && !frases.trim().equals("")){
         // Phrases are split on commas and not trimmed, so "TIMEOUT, RESET" yields "TIMEOUT" and "
         // RESET" with its leading space.
         String[] fr=frases.split("\\,");
         
         for (String str:fr){
         	 
             logger.debug("exec() Frase de criterio de reintento ["+str+"]");
         }
         
         // Each pass sends once; a failure whose description contains a configured phrase sets
         // repetir again, and any other failure leaves the loop by rethrowing.
         boolean repetir= true;
         
         while(repetir){
         //contador intentos comunicacion
           contador++;
           // Cleared before each attempt so that a successful send ends the loop.
           repetir=false;
           try {
               //indica si se registra en el transaction del log que hay un intento de comunicacion activo
           	intentoDeEnvioActivo=true;
             // Only APIException is caught here; any other exception from the send goes straight
             // to the outer catch and is wrapped with code 9990000.
             bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);//Comunicación
             
              }catch(APIException apie){
               //si se emite excepción hemos de ver si hay que hacer ping al NCD.
               String desc=apie.getDescripcion();
               String found=null;
               
               // A failure without a description cannot be matched against the phrases, so it is
               // rethrown at once.
               if (desc==null)
                	throw apie;
               
               //comprobamos si coincide con alguna frase
               for (String str:fr){
            		   
                 // The description is upper-cased before the search, so a phrase can only match
                 // when it is configured in upper case; when several phrases match, the last one
                 // in the list is reported.
                 if (desc.toUpperCase().indexOf(str)!=-1){
                     found=str;
                 }
               }
             //si no se encuentra no se repite
             if (found==null){
                 throw apie;
               } else {
            	   //se guarda el codigo del ultimo error por el que se reintenta
            	   codigoErrorReintentos=apie.getCodigo();
                   // The reported phrase is the one found in the description; the error code
                   // itself is kept in codigoErrorReintentos for the final mail.
                   logger.warn("exec() "+found+" localizado. Realizamos ping y repetimos operacion");
                   logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");
                   
            		   // A notification mail is sent for every retried failure with the fixed code
            		   // 9990909 and count 0. Setting mt here also stops hayQueEnviarCorreo from
            		   // creating a second mail later.
            		   mt = new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), xmlVO.getXml(), xml_api_ncd, xml_api_pds, xml_pds_api,
	                              sender.xmlDelNodo, "9990909", "Error de conexión al NCD", apie.getDescripcion(), 0);
                   
                   
                 mt.start();
                 
                   // nro.pings defaults to 4; a non-numeric value makes Integer.parseInt throw,
                   // which ends the request through the outer catch with code 9990000.
                   String strpings = Conf.getProperty("nro.pings", false);//Número de pings al NCD si hay condición.
                   int pings = 4;

                   if(strpings != null)
                   {
                       pings = Integer.parseInt(strpings);
                   }

                 // Pings run one after another on this thread before the pause and the next
                 // attempt.
                 for(int i = 0; i <pings ; i++)
                 {
                     Util.ping();
                 }
                     logger.warn("exec() "+found+". Se ha realizado " + pings + " pings");
                     // An interruption during the pause ends the request through the outer catch
                     // as an unexpected error.
                     Thread.sleep(tiempoSleepInt);
                     
                 // With the default limit of 4, attempts 1 to 3 are retried and the fourth failure
                 // is rethrown, so at most four sends are made.
                 if (contador>=nroVecesInt){
                     throw apie;
                 }
                 //repetimos bucle
                 repetir= true;
               }
              }
         }
         
     } else {
          // sin logica de reenvio
          contador++;
          intentoDeEnvioActivo=true;
         // Without retry phrases there is exactly one attempt, and any failure goes to the outer
         // catch.
         bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);//Comunicación
     }

            long end = System.currentTimeMillis();

            double inicio = beginNodo;
            double fin = end;
            // Milliseconds become seconds as a double; for example 1530 ms gives 1.53.
            double segundos = (fin - inicio) / 1000.0;

            String duration = Util.formatter.format(segundos);

            Server.tLogger.info("Nro bytes vuelta: " + bytesxmlRespuesta.length);
            // A comma in the formatted number is replaced by a dot so that transaction logs always
            // use a dot as the decimal separator.
            Server.tLogger.info("Tiempo Comunicaciones: " + duration.replace(',', '.') + " sg");
            logger.info("<transaction> exec() " + timeInit + ".  Fin llamada NCD Duracion:  " + duration.replace(',', '.') + " sg</transaction>");

            /* verificamos la firma */

            bytesxmlRespuesta = Firmador.verificarFirma(bytesxmlRespuesta, cer_sergas);

            // The signature check returns the signed content, which is still Base64 text; it must
            // be decoded before decryption.
            bytesxmlRespuesta = org.bouncycastle.util.encoders.Base64.decode(bytesxmlRespuesta);

            /* desciframos la respuesta */

            byte[] xmlDescifrado = descifra(bytesxmlRespuesta);

            /* pasamos a String */
            xml_pds_api = new String(xmlDescifrado, "WINDOWS-1252");

            if (logger.isDebugEnabled()) {
                logger.info("exec() XML PDS -> API: \n" + xml_pds_api);
            } else {
                logger.info("exec() XML PDS -> API: \n" + Util.removeSensibleData(xml_pds_api));
            }

            /* preprocesado general del XML de salida */
            return postProcessXml(xml_pds_api);

     }catch (Exception ex) {
          

            /* Enviamos el mail */
    	 String msg;
    	 
         // Every failure from card, keystore, crypto, validation, sending or reply checking ends
         // up here.
         logger.error("exec() Capturada excepcion: " + Util.stack2string(ex));

          // se eliminan datos del documento de cache
             if (documentoQ4 != null) {
                 try {
                     logger.debug("exec()  intentando borrar el documento " + documentoQ4 + " de la cache");

                     // Removing the cached certificate makes the next request for the same
                     // document read the card again instead of reusing data from a failed run.
                     this.cache.HcertCache.remove(documentoQ4);

                 }catch(Exception e) {
                     logger.error("exec() Error intentando borrar el Documento " + documentoQ4 + " de la cache. " + Util.stack2string(e));
                 }

             }

        APIException apie = null;

        // Non-API exceptions are wrapped with code 9990000 and agent "API"; APIException instances
        // keep their own code and agent.
        if (!(ex instanceof APIException)) {
           //creamos una nueva APIException con codigo de agente API
           msg = "GestorSinFirmaFarmaceutico.exec()" + ". Error no esperado:\n" + Util.stack2string(ex);

            logger.error(msg);
            
             apie = new APIException("9990000",msg, "API");


        } else { // Otro error de otro módulo.

        	apie =(APIException)ex;
        	logger.error("exec() tipo de excepcion capturada: apiexception " + apie.toString());
        }

        logger.warn("exec() Error API, CODIGO " + apie.getCodigo());

        // These three codes come from user cancellation (9990701) or from all cards being in use
        // (9990504) among others; no error mail is sent and the mail check in finally is switched
        // off.
        if (apie.getCodigo() != null && (apie.getCodigo().equals("9990702") || apie.getCodigo().equals("9990701") || apie.getCodigo().equals("9990504"))) {

            // Operacion cancelada por el usuario donde se pidio el PIN
            // O se elevo alguna excepcion debido a todas las tarjetas estan actualmente en uso.

            logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");

            // Si el usuario pulsa cancelar o hay todas las tarjetas en uso no es necesario mandar el correo de error.
             comprobarCorreoPorErrorPDS = false;

            throw apie;
        }


    // CORREO con INFO de ERROR contra PDS
    
        mt = new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), xmlVO.getXml(), xml_api_ncd, xml_api_pds, xml_pds_api,
                              sender.xmlDelNodo, apie.getCodigo(), apie.getDescripcionCorta(), apie.getDescripcion(), contador );
                   
                   
        // The mail carries all XML stages available at the time of failure, some of which may
        // still be null, together with the attempt count.
        mt.start();

        // El correo de error ya se ha enviado; no se comprueba de nuevo en el finally
        comprobarCorreoPorErrorPDS = false;

          throw apie;

     } finally {

     	// Net duration is the total time minus the card prompt and selector time.
     	if (intentoDeEnvioActivo)
     	{
         long end = System.currentTimeMillis();

         // For example, a total of 12.4 s with 9.0 s spent in the selector logs a net duration of
         // 3.4 s.
         double ttot =(end - timeInit)/1000.0;
         double tselector = (timePostSelector - timePreSelector)/1000.0;

         String duration = Util.formatter.format(ttot);
         String durationNeto = Util.formatter.format(ttot - tselector);

         logger.info("<transaction>" + timeInit + ". FIN DEL EVENTO duracion Total: " + duration.replace(',', '.') + " sg </transaction>");
         logger.info("<transaction>" + timeInit + ". FIN DEL EVENTO duracion neta: " + durationNeto.replace(',', '.') + " sg </transaction>");
         Server.tLogger.info("Tiempo Total: " + durationNeto.replace(',', '.') + " sg");
     	}
         Server.tLogger.info("FIN DEL EVENTO");

         /* Lógica para transmitir información para la monitorización */
         logger.debug("MultiServerThread.run() logica espera: \n");

         // Failures in the monitoring step are logged and swallowed so they cannot replace the
         // result or the exception of exec.
         try {
             // vemos si hay alguna orden de monitorización activa
             String monitor = sender.getMonitorizacion();
             if (monitor != null) {
                 logger.warn("<MONITORIZACION> exec() orden de monitorizacion activada: " + monitor);
                 new Monitor(equipoVO.getCodigoProvincialFarmacia(), monitor).start();
             }
         }catch(Exception e) {
             logger.error("exec() Error en logica de monitorizacion. " + Util.stack2string(e));
         }


        logger.debug("exec() Bloque Finally para cerrar la sesion PKCS#7 contra la tarjeta criptográfica");

        try {
        /* Comprobamos si necesitamos enviar email de error */
         if (comprobarCorreoPorErrorPDS) {
               // Reached only when neither catch branch cleared comprobarCorreoPorErrorPDS; the
               // XML coming back from the node is passed as the last argument.
               hayQueEnviarCorreo(xmlVO.getXml(), xml_api_ncd,  xml_api_pds,  xml_pds_api,
                          sender.xmlDelNodo);
         }
        }catch(Exception e) {
	       logger.error("exec() Error no esperado en logica de envio de error " + Util.stack2string(e) );
	    }
        
     // Runs on every path, including failures before the earlier close, so the card session never
     // stays open after exec.
     cardMaster.closeSession();
   }
  }

    /**
     * Sends the final mail only when no mail thread exists yet on this instance; after a retried
     * failure mt is already set, so a later success sends nothing more from here.
     */
    protected void hayQueEnviarCorreo(String agf_api_xml, String api_ncd_xml, String api_pds_xml, String pds_api_xml,
                                      String ncd_api_xml) throws APIException {

         logger.debug("hayQueEnviarCorreo() Inicio");

         // The mail carries the attempt count and the code of the last retried error, which is
         // null when no retry happened.
         if (mt==null){
        	 mt = new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), agf_api_xml, api_ncd_xml, api_pds_xml
                   , pds_api_xml, ncd_api_xml, contador, codigoErrorReintentos);

         	mt.start();
         }
   }


    protected void checkCompresion() throws APIException
	{
        //La compresion se activa siempre, independientemente de la propiedad "compresion".
        String isDataToBeCompressed = Conf.getProperty("compresion", false);
		
        if (isDataToBeCompressed != null && (isDataToBeCompressed).equalsIgnoreCase("true"))
		{
		}
		// comprimido is passed to every sender.send call in exec.
		comprimido = Boolean.TRUE;
	}

    /**
     * Reads the card only when the field is still null. A certificate found in the cache is
     * therefore never replaced here, and the card is read at most once per instance.
     */
    protected void getCertificadoFarmaceutico() throws APIException
	{
        logger.info("getCertificadoDeFarmacia() Inicio");

        if (certificadoFarmaceuticoX509 == null)
        {          
          certificadoFarmaceuticoX509 = cardMaster.getCertificadoFarmaceutico();

          // The certificate is cached under the patient document together with the slot id it came
          // from; without a document nothing is cached.
          if (this.documentoQ4 != null) {
                logger.info("getCertificadoDeFarmacia() to insert in cache");
                cache.addCert(this.documentoQ4, certificadoFarmaceuticoX509, cardMaster.idSlot);
                logger.info("getCertificadoDeFarmacia() inserted in cache");
            }

        }

        logger.info("getCertificadoDeFarmacia() Fin");
    }

    /**
     * The request is encrypted for the certificate passed in, which exec takes from cer_sergas.
     */
    protected byte[] cifra(byte[] xml, X509Certificate cer_sergas) throws APIException
	{
        logger.debug("cifra() Inicio");
        return Cifrador.cifra(xml, cer_sergas);
    }
    
    /**
     * Decrypts the reply with the equipment private key through the Bouncy Castle provider ("BC");
     * this is the counterpart of encryption with cer_sergas on the way out.
     */
    protected byte[] descifra(byte[] xml) throws APIException
	{
        logger.debug("descifra() Inicio");
        return Cifrador.descifra(xml, prkequipo, "BC");
    }
    
    /**
     * Signs the already encrypted bytes with the equipment key and certificate chain, so the
     * envelope carries a signature over the ciphertext.
     */
    protected byte[] firma(byte[] xmlCifrado, RSAPrivateKey prkequipo, Certificate[] cadenaCertificados) throws APIException
	{
        logger.debug("firma() Inicio");

        try
		{
            return Firmador.firma(xmlCifrado, prkequipo, cadenaCertificados);
        }
		catch (APIException e)
		{
            // Signing errors always leave with code 9990303 and agent "API": an APIException keeps
            // its description but has its code replaced.
            e.setCodigo("9990303", "API");
            throw e;
        }
		catch (Exception e)
		{
            // Any other exception becomes a new APIException whose description is the exception's
            // toString().
            APIException apie = new APIException();
            apie.setCodigo("9990303", "API");
            apie.setDescripcion(e.toString());
            throw apie;
        }
    }

    /**
     * Returns true only when a certificate is cached for the patient's document and the cached
     * operation is peticionIdentificacionAutorizacionPaciente or absent. On true, the certificate
     * field is already set.
     */
    protected boolean hayDatosDeCache() throws APIException
	{
        // Documento takes priority; the CIP is looked up only when Documento is empty.
        String doc = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//IdentificacionPaciente/Documento", false);

        //si no hay <Documento> viene <CIP>
        if (doc.equals(""))
        {
        	 doc = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//IdentificacionPaciente/CIP");
        }
        
        // Without a document or CIP there is no cache key, so documentoQ4 stays null and nothing
        // is later cached or removed.
        if(doc == null || doc.trim().equals(""))
        {
            logger.debug("hayDatosDeCache() No se ha encontrado el elemento <Documento> en la peticion. No se realiza busqueda en caché.");
            return false;
        }

        logger.debug("hayDatosDeCache(). Documento: " + doc);

        //guardamos el valor de documento de identidad para usarlo mas adelante en borrado de datos de la cache si no se puede leer tarjeta.
        documentoQ4 = doc;

        //certificado X509 cacheado para el documento
        Object objCert = cache.getCert(doc);

        //operacion asociada al documento en la cache
        String cachedoperation = cache.getOperation(doc);

        //si la operacion cacheada no es la de identificacion-autorizacion se borran los datos del documento
        if (cachedoperation != null && !cachedoperation.equals("peticionIdentificacionAutorizacionPaciente"))
        {
            logger.info("<CACHE> hayDatosDeCache() Se cumple criterio de borrado para el documento " + doc);

            // A cached entry from any other operation is removed from all three cache maps, so the
            // card is read and this request re-caches the certificate.
            cache.HcertCache.remove(doc);
            cache.HcertCardData.remove(doc);
            cache.HcertPin.remove(doc);
            return false;
        }

        // documentoQ4 is set even when no certificate is cached, so the certificate read from the
        // card is stored under this key.
        if (objCert != null)
		{
            logger.debug("hayDatosDeCache(). Origen del cert del paciente: CACHE");
            this.certificadoFarmaceuticoX509 = (X509Certificate) objCert;
            return true;
        }

        logger.debug("hayDatosDeCache(). Origen del cert del paciente: TARJETA");
        return false;
    }

    /**
     * Loops until one card or slot is chosen, then opens a card session for it. Prompts and
     * selector dialogs run inside the loop; a cancelled prompt or selection throws 9990701, and
     * having no free slot throws 9990504.
     */
    protected void iniciarSesionConTarjeta() throws APIException
	{
        logger.info("iniciarSesionConTarjeta() Inicio");

        boolean procesa = true;

        while (procesa) {

            /*Comprobamos el número de tarjetas insertadas en el lector
             * nroAvailableCards : número total de tarjetas insertadas en el lector
             */
        	int nroAvailableCards=cardMaster.getAvailableCards();
        	
        	int tarjetasDisponibles=0;
        	
            // Free slots are checked only when at least one card is inserted; if every card is in
            // use the request stops with 9990504.
            if(nroAvailableCards>0){
            
            //comprobamos el número de tarjetas disponibles (no en uso)
            tarjetasDisponibles=cardMaster.getAvailableSlots();
            
            if(tarjetasDisponibles == 0)
            {
                String msg = "GestorSinFirmaFarmaceutico.iniciarSesionConTarjeta()" + ". todas las tarjetas estan en uso";
                APIException apie = new APIException(msg);
                apie.setCodigo("9990504", "API");
                throw apie;
            }    

           } 
            
            logger.debug("iniciarSesionConTarjeta() Numero tarjetas disponibles: " + nroAvailableCards);

            /*Si no hay tarjetas insertadas, mostramos una ventana emergente pidiendo que se inserte la tarjeta.*/

            if (nroAvailableCards == NO_CARDS_INSERTED) {
                // A return of 0 loops and recounts the cards. Any return other than -1 or 0 falls
                // through to the checks below with the count still 0, which leads to the selector
                // branch.
                switch (inserteTarjeta()) {
                case OPERATION_CANCELED:
                    throw new APIException("9990701",
                        "GestorSinFirmaFarmaceutico.exec() El usuario ha cancelado la petición", "API");

                case NO_CARDS_INSERTED:
                    continue;
                }

            }

            // A single card needs no choice, so a null slot id is passed to initCardSession.
            if (nroAvailableCards == ONE_CARD_INSERTED && forzarSelector == false) {

                /*Si hay una tarjeta insertada no tenemos que escoger ninguna*/

                logger.debug("iniciarSesionConTarjeta() Tenemos 1 tarjeta insertada.");

                this.idSlotSeleccionado = null;
                procesa = false;
                continue;

            }
            else {

                /* Si tenemos mas de 1 tarjeta mostramos el dialogo del selector para escoger un certificado*/

                logger.debug("iniciarSesionConTarjeta() Tenemos mas de 1 tarjeta insertada.");

                //recuperamos nombres de certificados que llevan las tarjetas puestas en el lector.

                ArrayList<String> infos = this.cardMaster.getCertificatesInfo();


                // The selector receives the certificate descriptions sorted, while the log line
                // below shows them in the order the card handle returned them.
                String strArray[] = new String[infos.size()];
                infos.toArray(strArray);
                //SE ordenan alfabeticamente para que se muestre el mismo orden siempre.
                Arrays.sort(strArray);

                logger.info("iniciarSesionConTarjeta() datos del selector: " + infos);

                //selector con los datos de certificados correspondientes a las tarjetas.
                this.idSlotSeleccionado = escojaCertificado(strArray);

                // Both a null result and "-1" from the selector count as a cancellation.
                if (idSlotSeleccionado == null ||
                    (idSlotSeleccionado != null && idSlotSeleccionado.trim().equals("-1"))) {
                    throw new APIException("9990701",
                                           "GestorSinFirmaFarmaceutico.exec() El usuario ha cancelado la petición durante la seleccion de certificados",
                                           "API");
                }

                logger.info("iniciarSesionConTarjeta() El usuario ha seleccionado la tarjeta: " +
                            idSlotSeleccionado + "");
                procesa = false;
                continue;
            }
        }
        logger.debug("iniciarSesionConTarjeta() ID Slot Tarjeta seleccionada (nulo si una unica tarjeta en lector): " +
                     this.idSlotSeleccionado);

        // se inicia la sesion con la tarjeta del slot seleccionado
        cardMaster.initCardSession(this.idSlotSeleccionado);

    }

    /**
     * fillFarmaceuticoVO must come first, because addNCDHeader writes the pharmacist's number,
     * name and surname taken from the certificate.
     */
    @Override
    public Object preProcessXml() throws APIException
	{
        logger.debug("preProcessXml() Inicio");

        //recuperamos los datos del farmaceutico a partir de su certificado
        fillFarmaceuticoVO();

        //Realizamos el calculo del id de transaccion
        infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());

        //Recuperamos Version y Nombre del Fabricante (Software de AGF) de la peticion original
        String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/FabricanteProducto",false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/Version",false);
        // These are static fields of APIServerSocket, so the last request processed sets the
        // values for every reader in the process.
        APIServerSocket.fabricanteAGF = fabricanteNombre;

        APIServerSocket.versionAGF = fabricanteVersion;

        String esquema = xmlVO.getEsquema();

        infoPeticionVO.setNombreAGF(fabricanteNombre);
        infoPeticionVO.setVersionAGF(fabricanteVersion);
        infoPeticionVO.setEsquemaAGF(esquema);
        
        if (xmlVO.getVersion() != null)
        	infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());

        //añadimos cabecera al XML recibido AGF
        logger.debug("preProcessXml() Cabecera NCD ");

        // Any error while building the header leaves addNCDHeader with code 9990111.
        String xmlConCabecera = addNCDHeader();
        logger.debug("preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlConCabecera));

        // cambiamos el namespace de la peticion del de la API al del PDS
        String xmlNamespaceModificado = cambiarNamespaceAPItoPDS(xmlConCabecera);

        logger.debug("preProcessXml() XML de envio al NCD con namespace modificado " + Util.prettyPrint(xmlNamespaceModificado));

        /* Validar petición */

        llamaValidator( xmlNamespaceModificado, "validacion.api.interno" );

        logger.debug("preProcessXml() fin llamada validar" );

        // The returned string is the body that exec encrypts; it has already passed the
        // validacion.api.interno check.
        return xmlNamespaceModificado;
    }

    /**
     * Validates the reply as received, checks its result code, and returns it converted to the API
     * namespace.
     */
    @Override
    public Object postProcessXml(Object xml) throws APIException
	{

        logger.debug("postProcessXml() xml recibido=" + Util.removeBase64Stuff((String) xml));

        /* Validar respuesta */
        logger.debug("postProcessXml() llamada a validar" );

        // The reply is validated before any change, while it still uses the PDS namespace.
        llamaValidator( (String)xml, "validacion.interno.api" );

        logger.debug("postProcessXml() fin llamada validar" );

        // cambiamos el namespace de la respuesta del del PDS al de la API
        String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String)xml);

        logger.debug("postProcessXml() Verificacion de Error en PDS" );

        // The check reads the original reply, not the namespace-converted copy; a non-OK code
        // throws, so no reply is returned in that case.
        verificacionErrorPDS((String)xml);
        
        logger.info("postProcessXml() XML de envio al AGF con el namespace modificado: " + Util.prettyPrint(xmlNamespaceModificado));

        return xmlNamespaceModificado;

    }
    

    /**
     * Throws when CodigoRespuesta differs from the configured PDS.OKCODE. The thrown exception
     * carries the PDS code and Descripcion, with agent "PDS".
     */
    public void verificacionErrorPDS(String xml) throws APIException
    {

        String xpathCodigo = "//RespuestaOperacion/CodigoRespuesta";
        String xpathDescCorta = "//RespuestaOperacion/DescripcionCorta";
        String xpathDesc = "//RespuestaOperacion/Descripcion";

        String codigo = null;
        String descCorta = null;
        String desc = null;

        try {

            codigo = UtilXML.recuperaDatoXPath(xml, xpathCodigo);
            descCorta = UtilXML.recuperaDatoXPath(xml, xpathDescCorta, false);
            desc = UtilXML.recuperaDatoXPath(xml, xpathDesc, false);
        }
        catch (APIException e) {
            // A reply whose fields cannot be read is reported with code 9990106 and agent "API".
            e.setCodigo("9990106", "API");
            throw e;
        }

        //si el codigo no es el codigo de OK configurado se lanza el error del PDS
        if (!Conf.getProperty("PDS.OKCODE").equals(codigo)) {
            logger.error("GestorSinFirmaFarmaceutico.verificacionErrorNCD() Incidencia detectada. Entorno: PDS:\n\t" +
                    codigo + "\n\t" +
                    descCorta + "\n\t" +
                    desc);
            // The PDS error code is passed on unchanged, so the caller sees the PDS code rather
            // than an API code.
            throw new APIException(codigo, desc, "PDS");
        }
    }

    @Override
    public String getName(){

        return "GestorSinFirmaFarmaceutico";

    }

    /**
     * Returns the reply unchanged; the cast means a non-String argument throws ClassCastException.
     */
    @Override
    public Object confirmacionAlNodo(Object xml) throws APIException
	{

        // se devuelve la respuesta sin confirmacion adicional
        return (String) xml;

    }

    /**
     * Builds a new FarmaceuticoVO from the subject of certificadoFarmaceuticoX509, so the
     * certificate must already be set by the cache or the card.
     */
    public void fillFarmaceuticoVO() throws APIException{

        farmaceutico = new FarmaceuticoVO();

        // Both the long and the short attribute names are passed, since a certificate subject may
        // use either form.
        String[] apellidos= {"SURNAME", "SN"};
        String apel = CryptoUtil.getInfoFromSubjectsDN(certificadoFarmaceuticoX509, apellidos);
        farmaceutico.setApellidos(apel);

        String[] nombre ={"GIVENNAME", "G"};
        String nombreColegiado = CryptoUtil.getInfoFromSubjectsDN(certificadoFarmaceuticoX509, nombre);
        farmaceutico.setNombreFarmaceutico(nombreColegiado);

        String[] nroColegiado= {"SERIALNUMBER"};
        this.numeroColegiado = CryptoUtil.getInfoFromSubjectsDN(certificadoFarmaceuticoX509, nroColegiado);
        farmaceutico.setNumeroColegiado(this.numeroColegiado);
        logger.info("getDatosFarmacia() Fin");

    }

    /**
     * Any error while building the header leaves with code 9990111 and agent "API".
     */
    public String addNCDHeader() throws APIException {
        try {
            return construyeCabecera(xmlVO);
        }
        catch (APIException e) {
            e.setCodigo("9990111", "API");
            throw e;
        }
    }

    /**
     * Adds the Version, the default Idioma when none exists, the pharmacy, the pharmacist and the
     * timestamp around the //Software node. It returns the edited XML string and does not change
     * xmlDataVO.
     */
    public String construyeCabecera(XMLDataVO xmlDataVO) throws APIException {

    	logger.debug("construyeCabecera() Construyendo la cabecera de la peticion, version asociada: " + this.FichXsdVersion);
    	
    	// Version is inserted with mode 0, while every later element uses mode 1 relative to the
    	// same //Software node.
    	String laVersion = "<Version>" + this.FichXsdVersion + "</Version>";

    	// The timestamp format comes from the pds.formato.fecha property.
    	String laFecha = "<FechaHora>" + Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha")) + "</FechaHora>";

    	String elIdFarmaceutico = "<IdFarmaceutico><NumeroColegiado>" + farmaceutico.getNumeroColegiado()
    	          + "</NumeroColegiado>" +
    			  "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() +
    			  "</NombreFarmaceutico>" +
    	          "<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos></IdFarmaceutico>";

    	String elIdFarmacia = "<IdFarmacia><CodigoNacionalFarmacia>" + equipoVO.getCodigoProvincialFarmacia() +
    	          "</CodigoNacionalFarmacia></IdFarmacia>";

    	String xpath = "//Software";
    	String xmlpeticion = xmlDataVO.getXml();

    	//incluimos la version en el bloque software
    	xmlpeticion = UtilXML.insertaNodo(xpath, laVersion , xmlpeticion, 0);
    	//si no hay idioma se incluye GA por defecto
    	String xpathidioma = "//Idioma";
    	// //Idioma is searched in the whole request, so an Idioma element anywhere prevents the
    	// default GA from being added.
    	if (!UtilXML.existeElemento(xmlpeticion, xpathidioma))
    	{
    		String elIdioma = "<Idioma>GA</Idioma>";
    		xmlpeticion = UtilXML.insertaNodo(xpath, elIdioma, xmlpeticion, 1);
    	}
    	
    	// Insertions are applied one after another on the returned string, so each one sees the
    	// result of the previous one.
    	xmlpeticion = UtilXML.insertaNodo(xpath, elIdFarmacia, xmlpeticion, 1);
    	xmlpeticion = UtilXML.insertaNodo(xpath, elIdFarmaceutico, xmlpeticion, 1);
    	xmlpeticion = UtilXML.insertaNodo(xpath, laFecha, xmlpeticion, 1);

    	return xmlpeticion;

      }

    /**
     * Base64-encodes the signed payload and the DER-encoded certificate, then builds the
     * PeticionNCD envelope as a string. Optional elements are added only when their values are
     * set.
     */
    public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException{

          byte[] certificadoFarmaceutico = null;

          try {
          // getEncoded returns the DER form of the certificate; if encoding fails the request
          // stops with code 9990301.
          certificadoFarmaceutico = farmCert.getEncoded();
          }
          catch( CertificateEncodingException e ){
             String msg = "GestorSinFirmaFarmaceutico.construyeXmlPeticionNCD()" +
                ". Error conviertiendo en un byte[] el certificado del farmaceutico:\n"+e;
                logger.error(msg);
             throw new APIException("9990301",msg, "API");
          }
           // The signed bytes are Base64-encoded so the binary payload can be placed as text
           // inside MensajePDS.
           byte[] stringbase64 = org.bouncycastle.util.encoders.Base64.encode(DatosPDS);
           byte[] stringbase64cert =org.bouncycastle.util.encoders.Base64.encode(certificadoFarmaceutico);

           logger.debug("stringbase64cert:"+new String(stringbase64cert));


          logger.debug("construyeXmlPeticionNCD() Construyendo mensaje");

          // The AGF name, version and schema are escaped because they come from the incoming
          // request; the transaction id and API version are inserted as they are.
          String xmlDevuelto = "<?xml version=\"1.0\"?> " +
          "<tns:PeticionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_Peticion/v1_"+this.versionNCD+"\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"NCD_Peticion_v1."+this.versionNCD+".xsd\">" + 
          "  <infopeticion>" +
          "    <idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion>" +
          "   <datosAGF>" +
          "       <nombre>" + escapaXml(infoPeticionVO.getNombreAGF()) + "</nombre>" +
          "       <version>" + escapaXml(infoPeticionVO.getVersionAGF()) + "</version>" +
          "       <esquemaAGF>" +
          "        <nombre>" + escapaXml(infoPeticionVO.getEsquemaAGF()) + "</nombre>";
          
          // The schema version element is written only when the request carried a version.
          if (infoPeticionVO.getVersionEsquemaAGF() != null)
          {
        	  xmlDevuelto = xmlDevuelto + "        <version>" + infoPeticionVO.getVersionEsquemaAGF() + "</version>";
          }
          xmlDevuelto += "      </esquemaAGF>" +
          "   </datosAGF>" +
          "   <versionAPI>" + infoPeticionVO.getVersionAPI() + "</versionAPI>";
          
          //incluimos opcionalmente esto
          
          if (this.isLecturaBanda)
        	  xmlDevuelto= xmlDevuelto +	"<lecturaBanda>true</lecturaBanda>";
          
           // operation is inherited. validarFarmaceutico is added only when non-null, and the
           // certificate goes last inside the envelope.
           xmlDevuelto = xmlDevuelto + " </infopeticion>" +
          "<operation>" + operation + "</operation> " +
          ((validarFarmaceutico != null) ? "<validarFarmaceutico>" + validarFarmaceutico + "</validarFarmaceutico> " : "") +
          "<MensajePDS>" + new String(stringbase64) + "</MensajePDS> " +
          "<CertificadoFarmaceutico>" + new String(stringbase64cert) + "</CertificadoFarmaceutico> ";

          xmlDevuelto = xmlDevuelto + "</tns:PeticionNCD>";

          logger.debug("construyeXmlPeticionNCD() Mensaje xml construido \n "+ Util.removeBase64Stuff(xmlDevuelto));

          return xmlDevuelto;

      }

    /**
     * The ampersand is replaced first, so entities produced by the later replacements are not
     * escaped twice: "A<B" gives "A&lt;B", not "A&amp;lt;B". A null input returns null, which
     * string concatenation writes as "null".
     */
    private static String escapaXml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

  
  /**
   * Rewrites an error reply so its RespuestaOperacion carries codigoError and the short text
   * configured under sistema + ".ERRORCODE." + codigoError. The original PDS code and short
   * description are kept in Descripcion; a new RespuestaOperacion is created when none exists.
   */
  public static String modificaXMLErrorConfirmacion(String xmlRespuestaPDS, String codigoError,String sistema) throws APIException {


      logger.debug("modificaXMLErrorConfirmacion() Inicio");
      Document document = null;

      try {
        // Unparseable input throws an APIException with a message and no code.
        document = DocumentHelper.parseText(xmlRespuestaPDS);
      } catch (DocumentException e) {
        String msg = "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()" + " Se ha producido un error al parsear la respuesta del PDS.";
        logger.error(msg);
        throw new APIException( msg );
      }

      Element root = document.getRootElement();

      logger.debug("modificaXMLErrorConfirmacion() NOMBRE ORIGINAL="+root.getName());

      String nombreraiz= document.getRootElement().getName();

      logger.debug("modificaXMLErrorConfirmacion() NOMBRERAIZ="+ nombreraiz);

      logger.debug("modificaXMLErrorConfirmacion() PREFIX="+root.getNamespacePrefix());

      Element rootElement = document.getRootElement();

      // The root is addressed as "//" plus its own name; for a root named Respuesta the path is
      // "//Respuesta", and selectSingleNode returns the root itself because it comes first in
      // document order.
      String pathToRoot = "//" + document.getRootElement().getName();

      logger.debug("modificaXMLErrorConfirmacion() Path del nodo padre = " + pathToRoot );

      Element element = (Element) document.selectSingleNode( pathToRoot );

      element.elements();

      // The presence check runs on the original string, while the changes below are made on the
      // parsed document.
      if (UtilXML.existeElemento(xmlRespuestaPDS, pathToRoot + "/RespuestaOperacion")) {

          logger.debug("modificaXMLErrorConfirmacion() HAY ELEMENTO RAIZ DE PRIMER NIVEL");
          /* Se modifica */

          logger.debug("modificaXMLErrorConfirmacion() Se modifica el RespuestaOperacion que viene en la respuesta del PDS");

          /* CodigoRespuesta */
          logger.debug("modificaXMLErrorConfirmacion() XMLxmlRespuestaPDS = " + xmlRespuestaPDS);
          Element ele1 = (Element) document.selectSingleNode(pathToRoot + "/RespuestaOperacion/CodigoRespuesta");
          String cod = ele1.getText();

          // The original code is read before it is overwritten, so it can be repeated in the new
          // Descripcion.
          ele1.setText(codigoError);

          logger.debug("modificaXMLErrorConfirmacion() CAMBIADO CodigoRespuesta");

          /* DescripcionCorta */
          Element ele2 = (Element) document.selectSingleNode(pathToRoot + "/RespuestaOperacion/DescripcionCorta");
          String desc = ele2.getText();

          // With sistema "NCD" and codigoError "X", the short description is read from the
          // property NCD.ERRORCODE.X.
          ele2.setText(Conf.getProperty(sistema+".ERRORCODE." + codigoError));
          logger.debug("modificaXMLErrorConfirmacion() CAMBIADO DescripcionCorta");

          /* Descripcion  */
          Element ele3 = (Element) document.selectSingleNode(pathToRoot + "/RespuestaOperacion/Descripcion");

          String descripcion = "CodigoRespuestaPDS: " + cod + " DescripcionCortaPDS: " + desc + " La operacion se realizo correctamente contra el PDS pero no se ha podido confirmar en el NCD.";

          // An existing Descripcion is overwritten; otherwise a new one is parsed from a string
          // and appended to RespuestaOperacion.
          if (ele3 != null) {
              ele3.setText(descripcion);
              logger.debug("modificaXMLErrorConfirmacion() CAMBIADO descripcion");

          }
          else {

              String eledescripcion = "<Descripcion>CodigoRespuestaPDS: " + cod + " DescripcionCortaPDS: " + desc + " .La operaci\u00f3n se realiz\u00f3 correctamente contra el PDS pero no se ha podido confirmar en el NCD.</Descripcion>";
              Element newElement = null;

              try {
                  newElement = DocumentHelper.parseText(eledescripcion).getRootElement();

                  Element ele = (Element) document.selectSingleNode(pathToRoot + "/RespuestaOperacion");
                  ele.add(newElement);
                  logger.debug("modificaXMLErrorConfirmacion() AÑADIDO descripcion");

              }
              catch (DocumentException e) {
                  String msg = "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion()" + " Se ha producido un error al insertar la descripcion en RespuestaOperacion";
                  logger.debug(msg);
                  throw new APIException( msg );
              }

          }

          logger.debug("modificaXMLErrorConfirmacion() " +
                      " xmlRespuestaPDS = \n" +Util.prettyPrint(xmlRespuestaPDS));
      }
      else {

          /* NO HAY RespuestaOperacion hay que crearlo */
          Node newElement = null;

          // The new RespuestaOperacion gets the current time in yyyy-MM-dd'T'HH:mm:ss format
          // together with the given code and its configured short text.
          String nod =
              "<RespuestaOperacion> <FechaHora>"+Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss") +
              "</FechaHora> <CodigoRespuesta>" + codigoError + "</CodigoRespuesta><DescripcionCorta>"+
              Conf.getProperty(sistema+".ERRORCODE." + codigoError) + "</DescripcionCorta><Descripcion>La operaci\u00f3n se realiz\u00f3 correctamente contra el PDS pero no se ha podido confirmar en el NCD.</Descripcion></RespuestaOperacion>";

          try {
              newElement = DocumentHelper.parseText(nod).getRootElement();


              // content() is the element's live content list, so adding at index 0 makes the new
              // node the first child of the root.
              List ll = rootElement.content();

              //añadimos el nodo como primer hijo de la raiz
              ll.add(0, newElement);
          } catch(Exception e) {

            String msg = "GestorSinFirmaFarmaceutico.modificaXMLErrorConfirmacion() :\n" + Util.stack2string(e);
            logger.error(msg);
            throw new APIException(msg);

          }

      }

      logger.debug("modificaXMLErrorConfirmacion() XML MODIFICADO=" + Util.prettyPrint(document.asXML()));
      logger.debug("modificaXMLErrorConfirmacion() XML modificado por error en confirmacion = \n" +
                  Util.prettyPrint(document.asXML()));
      return document.asXML();
  }

    public void testCache(){
    }

    /**
     * If the request carries LecturaBanda, extracts the CIP from it and writes it into the
     * request, and sets FuenteDatos to "lectura_TIS"; otherwise it sets FuenteDatos to "manual".
     * Each change replaces the XML in xmlVO.
     */
    public void esLecturaBanda()
	 throws APIException {

    	String xmlOriginal = xmlVO.getXml();
    	
    	//Valor por defecto de la fuente de datos.
    	String tipoFuenteDatos = "manual";

        // The lookup is made on the XML as it was when the method started, and an empty result
        // means there is no stripe reading.
        String lb = UtilXML.recuperaDatoXPath( xmlOriginal, "//IdentificacionPaciente/LecturaBanda", false);

        logger.debug("esLecturaBanda() Valor de elemento LecturaBanda: " + lb);

      if (!lb.equals("")) {
        lecturaBanda = lb;
        isLecturaBanda = true;
        
        //si existe lectura de banda entonces la fuente de datos solo puede ser "lectura_TIS"
        tipoFuenteDatos = "lectura_TIS";

        String nuevoCip = null;
        try {
              // When nothing matches, matcher.group() throws IllegalStateException, which the
              // catch below turns into code 9990503.
              Matcher matcher = LBPattern.matcher(lecturaBanda);

              matcher.find();
              nuevoCip = matcher.group();
              // A '$' in the letter part is stored as 'Ñ'; for example "123456ABC$7890 " becomes
              // "123456ABCÑ7890 ", and it is trimmed to "123456ABCÑ7890" when written.
              nuevoCip = nuevoCip.replace('$', 'Ñ');

          }
          catch (Exception e) {
              String msg = "GestorSinFirmaFarmaceutico.esLecturaBanda() Error recuperando el cip de la lectura de banda = [" +
                           lecturaBanda + "]  con la expr. regular " + regExpr + ". Error : " + Util.stack2string(e);
              APIException apie = new APIException("9990503", msg,
                      "API");
              throw apie;
          }

          logger.debug("esLecturaBanda() CIP recuperado de lectura banda : " + nuevoCip);

          // An existing CIP is overwritten with the CIP taken from the stripe; otherwise a new CIP
          // element is inserted relative to LecturaBanda.
          String cip = UtilXML.recuperaDatoXPath(xmlOriginal, "//IdentificacionPaciente/CIP", false);

          if (nuevoCip == null || (nuevoCip.equals("") && (cip == null || cip.equals("")))) {
              String msg = "GestorSinFirmaFarmaceutico.esLecturaBanda() Existe lectura de banda = [" + lecturaBanda +
               "] Pero el cip recuperado con la expr. regular " + regExpr + "es nulo o esta vacio, tampoco existe el dato //IdentificacionPaciente/CIP";
                APIException apie = new APIException("9990503", msg,
                  "API");
                throw apie;
           }

            //enviamos cip.
            if (!cip.equals("")) {
            	logger.debug("esLecturaBanda() Nos llega tanto lectura de banda como cip, sobreescribimos el cip con el dato recuperado de " +
                           " lecturabanda: " + nuevoCip);

            	//si nos manda CIP y LecturaBanda, usamos el valor obtenido de la LB
                xmlVO.setXml(UtilXML.modificaNodo("//IdentificacionPaciente/CIP", xmlOriginal, nuevoCip.trim()));
            
            } else {
            	   String laVersion = "<Version>" + FichXsdVersion + "</Version>";

                // Insertion uses mode 0 relative to the LecturaBanda node of the original XML.
                xmlVO.setXml( UtilXML.insertaNodo("//IdentificacionPaciente/LecturaBanda", "<CIP>" + nuevoCip.trim() + "</CIP>", xmlOriginal, 0) );
                   

            }

       } else
          isLecturaBanda = false;

       //se actualiza o se incluye la fuente de datos
        if ( UtilXML.existeElemento(xmlOriginal, "//IdentificacionPaciente/FuenteDatos"))
            {
              // The FuenteDatos existence check uses the original XML, but the change is applied
              // to the already updated xmlVO content so the CIP edit is kept.
              String xsml = UtilXML.modificaNodo("//IdentificacionPaciente/FuenteDatos", xmlVO.getXml(), tipoFuenteDatos);
                xmlVO.setXml( xsml );
             }
            else {

               // When FuenteDatos is missing it is added inside IdentificacionPaciente.
               xmlVO.setXml( UtilXML.insertaNodoIn("//IdentificacionPaciente",
                     "<FuenteDatos>" + tipoFuenteDatos + "</FuenteDatos>", xmlVO.getXml()) );
            }

     logger.debug("esLecturaBanda() XML resultante : \n" +Util.removeBase64Stuff(xmlVO.getXml()));
}


/**
 * Sets FuenteDatos from getTipoFuenteDatos and marks the request as a stripe reading when that
 * type is "lectura_TIS", ignoring case. The flag is only ever set to true here, never cleared.
 */
public void identificacionFuenteDatosQ4() throws APIException {
     String xmlOriginal = xmlVO.getXml();

     String tipoFuenteDatos = getTipoFuenteDatos(xmlOriginal);

     if (tipoFuenteDatos.equalsIgnoreCase("lectura_TIS")) isLecturaBanda = true;

        // An existing FuenteDatos is overwritten; otherwise the element is inserted with mode 0
        // relative to the Documento node, unlike esLecturaBanda, which inserts inside
        // IdentificacionPaciente.
        if ( UtilXML.existeElemento(xmlOriginal, "//IdentificacionPaciente/FuenteDatos"))
            {
              String xsml = UtilXML.modificaNodo("//IdentificacionPaciente/FuenteDatos", xmlVO.getXml(), tipoFuenteDatos);
              xmlVO.setXml( xsml );
             }
            else {

               logger.debug("identificacionFuenteDatosQ4() Incluido el elemento <FuenteDatos>");

               xmlVO.setXml( UtilXML.insertaNodo("//IdentificacionPaciente/Documento",
                     "<FuenteDatos>" + tipoFuenteDatos + "</FuenteDatos>", xmlVO.getXml(), 0) );
            }

     logger.debug("identificacionFuenteDatosQ4() XML resultante : \n" +Util.removeBase64Stuff(xmlVO.getXml()));
}

}
