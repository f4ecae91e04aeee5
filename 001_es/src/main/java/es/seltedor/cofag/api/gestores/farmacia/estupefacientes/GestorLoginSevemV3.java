/*
 * Gets a SEVEM security token through the NCD and hands it back as a RespuestaTokenSevem XML
 * document. exec() prepares card reading once per process, encrypts the fixed text "sevem" for
 * cer_sergas and signs it, then Base64-wraps it in a PeticionTokenSevem request together with the
 * user and password taken from the incoming XML. It sends the request with optional phrase-driven
 * retries and turns the reply into the response document in postProcessXml. preProcessXml must run
 * before construyeXmlPeticionNCD, because it fills usuario, clave and the transaction id that the
 * request embeds. Failures leave as APIException with a code and normally start a MailThread, held
 * in mt so that later mail logic does not send a second one.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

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
import org.bouncycastle.util.encoders.Base64;

/**
 * 
 *	Gestor login sevem v 3.0
 * Obtiene el token de seguridad SEVEM a traves del NCD
 */
public class GestorLoginSevemV3 extends Gestor {

	static Logger logger = Logger.getLogger(GestorLoginSevemV3.class);

	protected static final int NO_CARDS_INSERTED = 0;
	protected static final int ONE_CARD_INSERTED = 1;

	protected static final int OPERATION_CANCELED = -1;
	protected static final int OPERATION_ABORTED = -2;
	protected static final int OPERATION_OKBTNPRESSED = 0;

	/**
	 * Holds the transaction id and AGF data that preProcessXml fills and construyeXmlPeticionNCD
	 * writes into the infopeticion block.
	 */
	protected InfoPeticionVO	infoPeticionVO		= null;
	/**
	 * Set to the code of the last APIException that triggered a retry, and passed to the
	 * MailThread built in hayQueEnviarCorreo.
	 */
	protected String			codigoErrorReintentos	= null;
	/**
	 * Passed to every sender.send call; checkCompresion sets it before the first send.
	 */
	protected Boolean 				comprimido						= false;
	/**
	 * Written into the Version node that construyeCabecera inserts.
	 */
	protected String FichXsdVersion = "2.0";

	protected boolean forzarSelector = false;
	protected String			idSlotSeleccionado				= null;

	/** Certificado X509 del Farmaceutico. */
	protected java.security.cert.X509Certificate certificadoFarmaceuticoX509 = null;

	/**
	* Numero de colegiado del farmac&eacute; que va a enviar la pre&eacute;s.
	*/
	protected String numeroColegiado = null;

	/**
	 * Propiedad que guarda las propiedades del farmaceutico, su numero de colegiado y su nombre como poco 
	 */
	protected FarmaceuticoVO farmaceutico = null;

	/** Numero de envios realizados al nodo */
	protected int contador = 0;

	public void setVersion(){
	}

	public GestorLoginSevemV3() {
		infoPeticionVO = new InfoPeticionVO();
	}
	 
	/**
	 *      Metodo exec de la clase GestorLoginSevemV3
	 */
	public Object exec( ) throws APIException {  
		// timeInit from this call is used as the transaction tag in the logs and as the start time
		// for the totals in the finally block.
		initLogTiempos();
		String xml_api_ncd = null; 
		byte[] bytesxmlRespuesta;
		SenderNoSergas sender = new SenderNoSergas();
		logger.info("exec() Inicializando tarjeta criptografica.");

		try {

			// The static flag is shared by all instances, so the card class is loaded at most once
			// per process. The flag is set even when Server.API is not 1, 2 or 4, so later calls
			// skip the check in that case too.
			if ( !Server.lectura_tarjetas_inicializadas ) {
				 
				if (Server.API == 1 || Server.API == 2
					|| Server.API == 4) {
					
					// Class.forName runs the class's static initialiser, which is the only effect
					// wanted here; the Class object is discarded.
					Class.forName("es.seltedor.cofag.api.crypto.CardMaster3");

				}
				 
				Server.lectura_tarjetas_inicializadas = true;
			
				logger.info( "exec() Tarjeta criptografica inicializada." );
			}
 
			//Comprobamos si la compresion esta activada
			checkCompresion();					

			//leemos el keystore y los certificados.
			leerKeystoreYCerts();
			// Must run before construyeXmlPeticionNCD, since it sets usuario, clave and the
			// transaction id that the request uses.
			preProcessXml();
			// Only the literal "sevem" is encrypted, not the incoming XML. When Server.isLinuxUTF
			// is set its bytes are taken in Windows-1252; otherwise the platform default charset
			// is used.
			byte[] xmlCifrado = Server.isLinuxUTF? cifra("sevem".getBytes("Windows-1252"), cer_sergas):cifra("sevem".getBytes(), cer_sergas);
			/**
			 *      prkequipo: clave privada del equipo
			 *      cadenaCertificados: cadena con la jerarquia de certificados que
			 *                                              firman el certificado del equipo
			 */
			byte[] xmlFirmado = firma( xmlCifrado, prkequipo, cadenaCertificados );  
			// The signed envelope becomes the Base64 MensajeSevem element of the NCD request.
			xml_api_ncd = construyeXmlPeticionNCD( xmlFirmado );
			
			logger.info("<SEVEM> exec() XML API -> NCD: \n" + Util.removeSensibleData(xml_api_ncd));
			
			logger.info("<transaction>" + timeInit + ".Comienzo llamada NCD.</transaction>");
			// Counts bytes in the platform default charset, the same encoding used for the bytes
			// that are sent.
			Server.tLogger.info("Nro bytes ida: " + xml_api_ncd.getBytes().length);

			long beginNodo = System.currentTimeMillis();

			bytesxmlRespuesta = null;
			//Opciones de reintentarEnvio
			
			String frases		= Conf.getProperty("api.reintentar.frases",false);
			String nroVeces		= Conf.getProperty("api.reintentar.veces",false);
			// Defaults used when the property is missing, empty or not an integer: at most 4 sends
			// and 500 ms of sleep between them.
			int    nroVecesInt	= 4;
			String tiempoSleep	= Conf.getProperty("api.reintentar.tiempo.sleep",false);
			int	   tiempoSleepInt = 500;			
			if(nroVeces!=null && !nroVeces.equals("")) {
				try {
					nroVecesInt = Integer.parseInt(nroVeces);
				} catch (Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.veces = "+nroVeces+". Se le da el valor 4 por defecto");
					nroVecesInt = 4;
				}
			}
			if(tiempoSleep!=null && !tiempoSleep.equals("")) {
				try {
					tiempoSleepInt = Integer.parseInt(tiempoSleep);
				} catch (Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = "+tiempoSleep+". Se le da el valor 500 por defecto");
					tiempoSleepInt = 500;
				}
			}
			// With no retry phrases configured there is a single attempt, and any exception goes
			// straight to the outer catch.
			if(frases==null || frases.trim().equals("")) {
				// Sin comprobacion de errores
				contador++;
				bytesxmlRespuesta = sender.send( xml_api_ncd.getBytes(), comprimido);				
			} else {
				// Con chequeo de errores y reintentos
				String[]  fr = frases.split("\\,");
				for(String str : fr) {
					logger.debug("exec() Frase de criterio de reintento ["+str+"]");
				}
				boolean repetir = true;
				// contador grows by one per attempt. A failure whose description contains a phrase
				// pings, sleeps and retries until contador reaches nroVecesInt. With the default
				// 4, the fourth matching failure is rethrown after its sleep.
				while(repetir){	
					contador++;
					repetir = false;
					try{
						bytesxmlRespuesta = sender.send( xml_api_ncd.getBytes(), comprimido);				
					}catch(APIException apie){
						String desc = apie.getDescripcion();
						String found = null;
						// With no description there is nothing to match against, so the exception
						// leaves at once.
						if(desc==null) {
							throw apie;  // No chequeamos
						}
						for(String str : fr) {
							// The description is upper-cased before the search, so phrases match
							// only if they are written in upper case. If several phrases match,
							// the last one in the list is kept.
							if(desc.toUpperCase().indexOf(str)!=-1) {
								found = str;
							}
						}
						if(found!=null) {
							codigoErrorReintentos=apie.getCodigo();
							logger.warn("exec() "+found+" localizado. Realizamos ping y repetimos operacion");
							//Notificamos envio correo
							logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");
							// One notification mail is started for each retryable failure, with
							// the fixed code 9990909. Assigning mt also keeps hayQueEnviarCorreo
							// from starting another mail later.
							mt = new MailThread(equipoVO.getProvincia(),equipoVO.getCodigoProvincialFarmacia(), xmlVO.getXml(), xml_api_ncd, 
												"sevem", xml_api_ncd, sender.xmlDelNodo, "9990909", "Error de conexi\u00ef\u00bf\u00bdn al NCD", apie.getDescripcion(), 0);
							mt.start();
							
							// The number of pings comes from nroPings() and can be zero, in which
							// case the loop does nothing.
							int pings = nroPings();
							for(int i=0;i<pings;i++) {
								Util.ping();
							}
							logger.warn("exec() "+found+". Se ha realizado "+pings+" pings");

							Thread.sleep(tiempoSleepInt);
							if(contador>=nroVecesInt) {
								throw apie;
							}
							repetir=true;	
						} else {
							throw apie;
						}
					}
				}
			} // Fin else
			
			// Guardamos el tiempo de comunicaciones para saber cuanto tarda el nodo en el procesamiento de la peticion
			long end = System.currentTimeMillis();
			// Converted to double so the division keeps fractions; for example 1000 ms to 3500 ms
			// gives 2.5 seconds.
			double inicio = beginNodo;
			double fin = end;
			double segundos = (fin-inicio)/1000;
			// The formatter may produce a decimal comma, which is why each logged duration
			// replaces ',' with '.'.
			String duration = Util.formatter.format(segundos);
			Server.tLogger.info("Tiempo Comunicaciones: " + duration.replace(',', '.') + " sg");
			
			logger.info("<transaction> exec() " + timeInit + ".  Fin llamada NCD Duracion:  " +
						duration.replace(',', '.') + " sg" + "</transaction>");
			
			// Builds the String with the platform default charset; the raw bytes are still passed
			// to postProcessXml.
			logger.info("<SEVEM>. Respuesta del nodo = \n ->" + Util.removeSensibleData(new String (bytesxmlRespuesta)) + "<-");

			return this.postProcessXml(bytesxmlRespuesta);
		} catch (Exception ex) {
			logger.error("exec() Capturada excepcion: " + Util.stack2string(ex));
	 
			APIException apie = null;
			// Exceptions that are not APIException are wrapped with code 9990000 and the full
			// stack trace as the description, so callers only ever see APIException.
			if (!(ex instanceof APIException)) {
				String msg = "GestorSinFirmaFarmaceutico.exec(). Error no esperado:\n"
						+ Util.stack2string(ex);
				logger.error(msg);
				apie = new APIException("9990000", msg, "API");
			} else {
				apie = (APIException) ex;
				logger.error("exec() tipo de excepcion capturada: apiexception " + apie.toString());
			}

			logger.warn("exec() Error API, CODIGO " + apie.getCodigo());

			// Operacion cancelada: se sale con el error sin enviar correo
			if (apie.getCodigo() != null &&
				(apie.getCodigo().equals("9990702") ||
				 apie.getCodigo().equals("9990701") ||
				 apie.getCodigo().equals("9990504"))) {
				logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");
				comprobarCorreoPorErrorPDS = false;
				throw apie;
			}
			
			// contador is passed on, so the mail reports how many sends were attempted before the
			// failure.
			mt = new MailThread(equipoVO.getProvincia(),equipoVO.getCodigoProvincialFarmacia(), xmlVO.getXml(), xml_api_ncd, 
								"sevem", xml_api_ncd, sender.xmlDelNodo, apie.getCodigo(), apie.getDescripcionCorta(), apie.getDescripcion(), contador);
			mt.start();


			// Both failure exits clear this flag, so the mail check in the finally block only runs
			// when no exception was thrown.
			comprobarCorreoPorErrorPDS = false;
			throw apie;
		} finally {
			// Guardamos el tiempo de la operacion para saber cuanto tarda el programa
		    long end = System.currentTimeMillis();
		    double ttot = (end-timeInit)/1000.;
		    // Net time subtracts the interval between timePreSelector and timePostSelector; for
		    // example 5.0 s total with a 2.0 s selector gives 3.0 s net.
		    double tselector = (timePostSelector - timePreSelector)/1000.;
			String duration = Util.formatter.format(ttot);
			String durationNeto = Util.formatter.format(ttot-tselector);
			
			logger.info("<transaction>" + timeInit + ". FIN DEL EVENTO duracion Total: " + duration.replace(',', '.') + " sg </transaction>");
			logger.info("<transaction>" + timeInit + ". FIN DEL EVENTO duracion neta: " + durationNeto.replace(',', '.') + " sg </transaction>");
			Server.tLogger.info("Tiempo Total: " + durationNeto.replace(',', '.') + " sg");		
			Server.tLogger.info("FIN DEL EVENTO");
			
			logger.debug( "MultiServerThread.run() logica espera: \n" );

			// Wrapped in its own try, so a monitoring failure only logs and never replaces the
			// result or the exception of the method.
			try {
				String monitor = sender.getMonitorizacion();

				if (monitor != null) {
					logger.warn("<MONITORIZACION> exec() orden de monitorizacion activada: " + monitor);
					new Monitor(equipoVO.getCodigoProvincialFarmacia(), monitor).start();
				}

			} catch (Exception e) {
				logger.error("exec() Error en logica de monitorizacion. " + Util.stack2string(e));
			}

			logger.debug( "exec() Bloque Finally para cerrar la sesion PKCS#7 contra la tarjeta criptogr\u00ef\u00bf\u00bdfica" );
			
			// This is also guarded so that an error in the mail logic is only logged while the
			// finally block completes.
			try {
				if (comprobarCorreoPorErrorPDS) {
					hayQueEnviarCorreo(xmlVO.getXml(), xml_api_ncd, "sevem", xml_api_ncd, sender.xmlDelNodo);
				}
			} catch (Exception e) {
				logger.error("exec() Error no esperado en logica de envio de error " + Util.stack2string(e));
			}		
		}
	}

	protected void hayQueEnviarCorreo(String agf_api_xml, String api_ncd_xml, String api_pds_xml, String pds_api_xml, String ncd_api_xml) throws APIException {
		logger.debug("hayQueEnviarCorreo() Inicio");

		// Starts a mail only if exec has not already assigned mt in a retry or an error path. This
		// mail carries contador and codigoErrorReintentos.
		if (mt == null) {
			mt = new MailThread(equipoVO.getProvincia(),equipoVO.getCodigoProvincialFarmacia(), agf_api_xml, api_ncd_xml, 
								api_pds_xml, pds_api_xml, ncd_api_xml, contador, codigoErrorReintentos);
			mt.start();
		}
	}

	/**
	 * Se obtiene de un fichero de configuracion si los datos se deben comprimir o no
	 * @throws APIException 
	 */
	protected void checkCompresion() throws APIException{	
		String isDataToBeCompressed = Conf.getProperty("compresion",false);
		// The configured value is read, but the branch is empty. comprimido ends as true whatever
		// the property says.
		if (isDataToBeCompressed != null && "true".equalsIgnoreCase(isDataToBeCompressed)) {
		}
		//variable forzada a true, independientemente del fichero de conf
		comprimido = true;
	}

	protected byte[] cifra( byte[] xml, java.security.cert.X509Certificate cer_sergas ) throws APIException{
		logger.debug("cifra() Inicio");
		// Delegates to Cifrador; any APIException passes up unchanged to exec's catch.
		byte[] sobreCifrado = Cifrador.cifra(xml, cer_sergas); 
		return sobreCifrado;
	}


	protected byte[] firma(byte[] xmlCifrado, RSAPrivateKey prkequipo, Certificate[] cadenaCertificados) throws APIException {
	
		logger.debug("firma() Inicio");

		byte[] sobreFirmado = null;

		// Every signing failure leaves with code 9990303. An APIException keeps its own
		// description; any other exception gets its toString as the description.
		try {
			sobreFirmado = Firmador.firma(xmlCifrado, prkequipo, cadenaCertificados);
		} catch (APIException e) {
			e.setCodigo("9990303","API");
			throw e;
		} catch (Exception e) {
			APIException apie=new APIException();
			apie.setCodigo("9990303","API");
			apie.setDescripcion(e.toString());
			throw apie;
		}            
		return sobreFirmado;
	}   

 
	public Object postProcessXml( Object xml ) throws APIException {
		// Expects the raw byte[] from sender.send and decodes it with the platform default
		// charset.
		String xmlStr = new String((byte[])xml);
 
		logger.info("<SEVEN> XML recibido del nodo " + Util.removeSensibleData(xmlStr));

		String tokenPath = "//Token";
		// Both values are read with XPath from anywhere in the reply, and the token is logged only
		// as *** or null.
		String token = UtilXML.recuperaDatoXPath(xmlStr, tokenPath, true);
 
		String datePath = "//ValidoHasta";
		String date = UtilXML.recuperaDatoXPath(xmlStr,datePath,true);

		logger.info("<SEVEN> token recibido del nodo " + (token != null ? "***" : null));
		logger.info("<SEVEN> fecha de validez recibida del nodo " + date);

		// Always builds a success response with code NE0000 and the current time, inserting the
		// token and the validity date exactly as extracted.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?> " + 
		"<tns:RespuestaTokenSevem xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaTokenSevem/v2_0\" " +
		"xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" " +
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		"xsi:schemaLocation=\"RespuestaLoginSevem_2.0.xsd\">" +
		"<RespuestaOperacion>  " +
		"<FechaHora>" + Util.getFechaFormatada(null)+ "</FechaHora>  " +
		"<CodigoRespuesta>NE0000</CodigoRespuesta> "+
		"<DescripcionCorta>Operaci\u00ef\u00bf\u00bdn realizada correctamente</DescripcionCorta> " +
		"<Descripcion>Operaci\u00ef\u00bf\u00bdn de recuperacion de token seguridad SEVEM ejecutado con exito</Descripcion> " +
		"</RespuestaOperacion> " +
		"<TokenSevem> <Token>" + token + "</Token> " +
		"<ValidoHasta>" + date + "</ValidoHasta> </TokenSevem> </tns:RespuestaTokenSevem>";		
	}
  
	/**
	 *  Busca en el xml de respuesta (xml) la etiqueta con codigo del nodo y lo chequea
	 *  @param xml de respuesta
	 *  @throws APIException
	 */
	public void verificacionErrorPDS(String xml) throws APIException {

		String xpathCodigo = "//RespuestaOperacion/CodigoRespuesta";
		String xpathDescCorta = "//RespuestaOperacion/DescripcionCorta";
		String xpathDesc = "//RespuestaOperacion/Descripcion";

		String codigo = null;
		String descCorta = null;
		String desc = null;
   
		// Any failure while reading the three values is re-coded as 9990106.
		try {
			codigo = UtilXML.recuperaDatoXPath( xml, xpathCodigo );
			descCorta = UtilXML.recuperaDatoXPath( xml, xpathDescCorta, false );
			desc = UtilXML.recuperaDatoXPath( xml, xpathDesc, false );
		} catch (APIException e) {
			e.setCodigo("9990106", "API");
			throw e;
		}
		
		// Anything other than the configured PDS.OKCODE is rethrown as an APIException from PDS,
		// carrying the node's own code and long description.
		if( !Conf.getProperty("PDS.OKCODE").equals(codigo) ) {
			logger.error( "GestorSinFirmaFarmaceutico.verificacionErrorNCD() Incidencia detectada. Entorno: PDS:\n\t" +
						  codigo + "\n\t" + descCorta + "\n\t" + desc);

			throw new APIException(codigo, desc, "PDS");
		}
	}

	public String getName(){
		return "GestorLoginSevem";
	}


	/**
	 * Wraps construyeCabecera on xmlVO and re-codes its failures as 9990111.
	 */
	public String addNCDHeader( )  throws APIException{
		try{
		return construyeCabecera( xmlVO);
		}catch (APIException e) {
			e.setCodigo("9990111","API");
			throw e;
		}
	}

	/**
	 *	Construye la cabecera de un xml
	 */
	public String construyeCabecera( XMLDataVO xmlDataVO ) throws APIException{
	
		// construyeCabecera builds the Version, FechaHora, IdFarmaceutico and IdFarmacia fragments
		// and inserts them around the Software node. It relies on farmaceutico and equipoVO being
		// set, and it adds Idioma GA only when the request has none.
		logger.debug("construyeCabecera() Construyendo la cabecera de la peticion, version asociada: " +
					 FichXsdVersion);
 
		 
		// Construimos la version 
		String laVersion = "<Version>" + FichXsdVersion + "</Version>";

		// Construimos la fecha
		String laFecha = "<FechaHora>" + 
				Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha")) + 
				"</FechaHora>"; 

		//Construimos el id del farmaceutico
		String elIdFarmaceutico = "<IdFarmaceutico>" +
			"<NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>" +
			"<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() +
				"</NombreFarmaceutico>" +
			"<Apellidos>" + farmaceutico.getApellidos() +
				"</Apellidos></IdFarmaceutico>";

		//Construimos el id de la farmacia
		String elIdFarmacia = "<IdFarmacia>" + 
		 		      "<CodigoNacionalFarmacia>" + 
				         equipoVO.getCodigoProvincialFarmacia() + 
		 		      "</CodigoNacionalFarmacia>" + 
				   "</IdFarmacia>";
 
		// Every insertion uses Software as its anchor. Version is inserted with position 0 and the
		// rest with position 1, and each call works on the previous result.
		String xpath = "//Software";

		//Recuperamos los datos xml de la peticion
		String xmlpeticion = xmlDataVO.getXml();
 
		//Insertamos laVersion en el "bash" de nuestra cabecera
		String aux1 = UtilXML.insertaNodo(xpath, laVersion, xmlpeticion , 0 );
 
		//Insertamos el IDIOMA si no viene en el XML de idioma por defecto ="GA"
		String xpathidioma ="//Idioma";
		// Checked on the original request, not on aux1, which only adds Version and cannot add an
		// Idioma.
		boolean isPresentIdioma = UtilXML.existeElemento(xmlpeticion, xpathidioma);

		if (!isPresentIdioma) {
			String elIdioma = "<Idioma>GA</Idioma>";
			aux1 = UtilXML.insertaNodo(xpath, elIdioma, aux1 , 1 );
		}

		//Insertamos la farmacia en el "bash" de nuestra cabecera vacia.
		String aux2 = UtilXML.insertaNodo(xpath, elIdFarmacia, aux1, 1 );

		//Insertamos en el "bash" de nuestra cabecera lo que tenga 
		String aux3 = UtilXML.insertaNodo(xpath, elIdFarmaceutico, aux2, 1 );

		//Insertamos la fecha en el "bash" de nuestra cabecera 
		String aux4 = UtilXML.insertaNodo(xpath, laFecha, aux3, 1 );
			
		// Returns the request with all its header nodes inserted; the input XMLDataVO is not
		// modified.
		return aux4;
	}
 
	public String construyeXmlPeticionNCD(byte[] datosSevem) throws APIException {
		
		// The signed envelope is Base64 text, so it can be placed inside MensajeSevem without
		// escaping.
		String petInternaSevem = new String(Base64.encode(datosSevem));
		
		logger.debug( "petInternaSevem :" + petInternaSevem );

		logger.debug( "construyeXmlPeticionNCD() Construyendo mensaje" );
		
		// Each "]]>" in the password is split across two CDATA sections so it cannot close the
		// section early; for example "a]]>b" becomes "a]]]]><![CDATA[>b". A null clave is
		// concatenated as the text "null".
		String claveCdata = (clave == null) ? null : clave.replace("]]>", "]]]]><![CDATA[>");
		
		String xmlNcdSevem = "<?xml version=\"1.0\"?> " +
						"<tns:PeticionTokenSevem xmlns:tns=\"http://NCD/eReceita/request/NCD_Peticion_Token_Sevem/v2_0\" " +
						"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
						"xsi:schemaLocation=\"NCD_Peticion_Token_Sevem_v2.0.xsd\">" +
		 				"  <infopeticion>" +
		 				"    <idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion>" +
		 				"   <datosAGF>" +
		 				"       <nombre>" + infoPeticionVO.getNombreAGF() + "</nombre>" +
						"       <version>" + infoPeticionVO.getVersionAGF() +"</version>" +
						"       <sistemaOperativo>" + Util.getSystemInfo() + "</sistemaOperativo>" +
						"      <esquemaAGF>" +
						"        <nombre>" + infoPeticionVO.getEsquemaAGF() + "</nombre>" +
		 				"      </esquemaAGF>" +
					    "   </datosAGF>" +
		 				 "   <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>" +
						"   <lecturaBanda>false</lecturaBanda>" +
		 				"    </infopeticion>" +
		 				"<operation>-</operation> "+
		 				"<MensajeSevem>" + petInternaSevem + "</MensajeSevem> " +
		 				"<Usuario>" + escapaTextoXml(usuario.toLowerCase()) + "</Usuario> " +
						"<Clave><![CDATA[" + claveCdata + "]]></Clave> " ;
						
		xmlNcdSevem += "</tns:PeticionTokenSevem>";
					
		// La clave no se escribe en el log
		String xmlLog = xmlNcdSevem.replace("<![CDATA[" + claveCdata + "]]>", "<![CDATA[***]]>");
		logger.debug( "construyeXmlPeticionNCD() Mensaje xml SEVEN construido \n " + Util.removeBase64Stuff(xmlLog) );
		
		return xmlNcdSevem;
	}

	/**
	 * Escapes the five XML special characters in a single pass, so an "&" that is already escaped
	 * gets escaped again. For example, "a&b<" becomes "a&amp;b&lt;". A null input throws.
	 */
	private static String escapaTextoXml(String texto) {
		// Sized to the input length, since the output is at least that long.
		StringBuilder sb = new StringBuilder(texto.length());
		for (int i = 0; i < texto.length(); i++) {
			char c = texto.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
 

	public String getXMLError(APIException e) {		
		// Error replies use the same root element and namespace as the success document from
		// postProcessXml.
		return e.getXmlError("RespuestaTokenSevem", 
							 "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaTokenSevem/v2_0", 
							 getSchemaLocationDeRespuesta("RespuestaLoginSevem_2.0.xsd")
							 );
	}
 
 
	/**
	 * Set by preProcessXml from the Usuario and Clave nodes of the incoming XML, and read only
	 * when the NCD request is built.
	 */
	private String usuario;
	private String clave;

	public Object preProcessXml( ) throws APIException{
		
		//La llamada a esta funcion es necesaria para el calculo del idTransaccion
		infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());
  		// Comprobacion de nombre del AGF y XMLS
		String fabricanteNombre = "";
		// Both AGF values are empty strings here; they still overwrite the static fields of
		// APIServerSocket and are stored in infoPeticionVO.
		String fabricanteVersion= "";

		APIServerSocket.fabricanteAGF=fabricanteNombre;
		APIServerSocket.versionAGF=fabricanteVersion;
 
		String esquema = xmlVO.getEsquema();

		//Guardamos todos los datos en los VO
 
		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);
		// The schema version is copied only when one is present, so any earlier value in
		// infoPeticionVO is kept otherwise.
		if(xmlVO.getVersion()!=null) {
			infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
		}
		// The credentials are read with XPath from anywhere in the request, so the first matching
		// Usuario and Clave nodes are used wherever they appear.
		usuario   = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Usuario",true);
		clave     = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Clave",true); 
		 
		// Este metodo no devuelve nada
		return null; 
	}

	/**
	 * Sends no confirmation to the node; it always returns null.
	 */
	public Object confirmacionAlNodo(Object xml ) throws APIException{
		return null;
	}
	 
}
