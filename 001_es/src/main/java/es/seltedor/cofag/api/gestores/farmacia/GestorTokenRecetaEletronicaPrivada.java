/*
 * Requests a security token for private electronic prescriptions from a remote node, then returns
 * it to the caller wrapped in a fixed success XML. exec runs the steps in order: checkCompresion,
 * leerKeystoreYCerts, and preProcessXml, which reads the user and password from the incoming XML.
 * It then encrypts and signs a payload, builds the request with construyeXmlPeticionNCD, and sends
 * it through SenderNoSergas, retrying on configured error phrases. postProcessXml pulls Token and
 * ValidoHasta out of the reply. Any failure becomes an APIException, and a MailThread is started
 * to send a notification unless the user cancelled; the shared mt field and the
 * comprobarCorreoPorErrorPDS flag keep that to one notification.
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
import org.bouncycastle.util.encoders.Base64;

/**
 * Handler for a single request; its fields hold per-request state, so an instance must not be
 * shared between concurrent requests.
 */
public class GestorTokenRecetaEletronicaPrivada extends Gestor  {

	static Logger logger = Logger.getLogger(GestorTokenRecetaEletronicaPrivada.class);
	
	//Constantes utiles para la gestion de la tarjeta
	protected static final int NO_CARDS_INSERTED   = 0;
	protected static final int ONE_CARD_INSERTED   = 1;
	protected static final int OPERATION_CANCELED  = -1;	//Usuario non desexa operar coa tarxeta; de padexar ternas, cancela
	protected static final int OPERATION_ABORTED   = -2;	//Erro do sistema
	protected static final int OPERATION_OKBTNPRESSED = 0;


	/**
	 * Created empty in the constructor, filled by preProcessXml and read by
	 * construyeXmlPeticionNCD when it writes the infopeticion block.
	 */
	protected InfoPeticionVO infoPeticionVO=null;

	/**
	 * Code of the last error whose description matched a retry phrase; hayQueEnviarCorreo passes
	 * it to the notification mail.
	 */
	protected String codigoErrorReintentos=null;
	protected Boolean comprimido = false;
	/**
	 * Written verbatim into the Version node that construyeCabecera inserts.
	 */
	protected String FichXsdVersion = "1.0";

	protected boolean forzarSelector=false;

	protected String idSlotSeleccionado=null;
	protected X509Certificate certificadoFarmaceuticoX509=null;

	protected String numeroColegiado=null;
	protected FarmaceuticoVO farmaceutico=null;
	/**
	 * Counts every send attempt, including retries; it is reported in error mails, so a failure on
	 * the third try reports 3.
	 */
	protected int contador=0;

	/**
	 * usuario and clave are copied from the incoming XML by preProcessXml; usuario must be
	 * non-null before construyeXmlPeticionNCD calls toLowerCase on it.
	 */
	private String usuario;
	private String clave;


	public void setVersion(){}

	public GestorTokenRecetaEletronicaPrivada() {
		infoPeticionVO=new InfoPeticionVO();
	}


	@Override
	public Object exec() throws APIException {
		
		// Sets the start time that the finally block measures total duration from.
		initLogTiempos();
		
		String xml_api_ncd=null;
		
		SenderNoSergas sender = new SenderNoSergas();


		logger.info("exec() Inicializando tarjeta criptografica.");
		try {

			//SOLO INICIALIZAMOS LA LIBRERIA UNA VEZ
			if (!Server.lectura_tarjetas_inicializadas) {


				// si usamos CardMaster 3 cargamos esta clase
				if (Server.API==1  || Server.API==2 || Server.API==4 ) {
					// Class.forName loads and initialises the class, so its static setup runs
					// here, but only for API values 1, 2 and 4.
					Class.forName("es.seltedor.cofag.api.crypto.CardMaster3");
				}


				// The flag is set whatever the API value, so this block runs at most once while
				// the flag stays true.
				Server.lectura_tarjetas_inicializadas=true;
				logger.info("exec() Tarjeta criptografica inicializada.");
			}


			//Verificamos si hay que comprimir
			checkCompresion();

			// Leemos el almacen con los datos de equipo.
			leerKeystoreYCerts();

			// Preparamos los datos de la peticion a partir del xml de la farmacia (agf-api)
			preProcessXml();

			// Ciframos los datos de la peticion con el certificado del sergas
			byte[] xmlCifrado= Server.isLinuxUTF?cifra("recetaprivada".getBytes("Windows-1252"), cer_sergas):cifra("recetaprivada".getBytes(), cer_sergas);

			// Firmamos los datos cifrados con el certificado de equipo
			byte[] xmlFirmado=firma(xmlCifrado, prkequipo, cadenaCertificados);

			//Construimos el xml para mandsarselo al nodo con la receta cifrada y firmada
			xml_api_ncd = construyeXmlPeticionNCD(xmlFirmado);
			// The full request carries the user and password, so it is passed through
			// removeSensibleData before logging.
			logger.info("<RECETAPRIVADA> exec() XML API -> NCD: \n" + Util.removeSensibleData(xml_api_ncd));

			logger.info("<transaction>" + timeInit + ".Comienzo llamada NCD.</transaction>" );


			// Counted with the platform default charset, which is the same encoding used for the
			// bytes sent below.
			Server.tLogger.info("Nro bytes ida: " + xml_api_ncd.getBytes().length);		
			long beginNodo = System.currentTimeMillis();

			byte[] bytesxmlRespuesta = null;

			// Properties read with false, then validated: a missing, empty or non-numeric value
			// falls back to 4 attempts and 500 ms between them.
			String frases =Conf.getProperty("api.reintentar.frases",false);
			String nroVeces =Conf.getProperty("api.reintentar.veces",false);
			
			int nroVecesInt=4;		//Por defecto 4 intentos si no se informa correctamente la variable
			
			String tiempoSleep =Conf.getProperty("api.reintentar.tiempo.sleep",false);
			int tiempoSleepInt=500;		//En milisegundos
			if (nroVeces!=null && !nroVeces.equals("")){
				try{
					nroVecesInt=Integer.parseInt(nroVeces);
				}catch(Exception e){
					logger.error("exec() Error parseando a entero la variable api.reintentar.veces = " + nroVeces + ". Se le da el valor 4 por defecto");
					nroVecesInt=4;
				}
			}
			
			if (tiempoSleep!=null && !tiempoSleep.equals("")){
				try{
					tiempoSleepInt=Integer.parseInt(tiempoSleep);
				}catch(Exception e){
					logger.error("exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = " + tiempoSleep + ". Se le da el valor 500 por defecto");
					tiempoSleepInt=500;
				}
			}

			// Without configured phrases there is exactly one attempt, with no retry and no
			// per-attempt mail.
			if (frases !=null && !frases.trim().equals("")){

				// The phrase list is comma separated; spaces around a phrase are kept and take
				// part in the match.
				String[] fr = frases.split("\\,");

				for (String str : fr) {
					logger.debug("exec() Frase de criterio de reintento [" + str + "]");
				}

				boolean repetir=true;
				while (repetir){
					contador++;
					repetir=false;
					try{
						// Each attempt resends the same request bytes; a success ends the loop
						// because repetir was reset to false before the call.
						bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(),  comprimido);
					}catch (APIException e){

						String desc = e.getDescripcion();
						String found=null;

						if (desc != null){
							// The description is upper-cased but the phrase is not, so only
							// phrases written in upper case can match; if several match, the last
							// one wins.
							for (String str : fr)
								if (desc.toUpperCase().indexOf(str)!=-1) found=str;
						}else

							throw e;


						// A matching error triggers, in order, a mail, the pings, the sleep and
						// then the limit check. With veces=3, attempts one and two retry, and the
						// third failure is rethrown after its own mail and sleep.
						if (found!=null){
							
							//Guardamos en global de la clase el ultimo codigo de error
							codigoErrorReintentos=e.getCodigo();
							
							logger.warn("exec() " + found + " localizado. Realizamos ping y repetimos operacion");

							//Enviamos correo avisando
							logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");


							// Assigning mt here also makes hayQueEnviarCorreo skip its mail later,
							// because it only sends when mt is null.
							mt = new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(),
									xmlVO.getXml(),xml_api_ncd, "recetaprivada",
									xml_api_ncd,
									sender.xmlDelNodo, "9990909", "Error de conexión al NCD", e.getDescripcion(),0);
							mt.start();


							int pings = nroPings();

							for (int i=0;i<pings;i++)
								Util.ping();

							logger.warn("exec() " + found + ". Se ha realizado " + pings + " pings");

							//Dormimos
							Thread.sleep(tiempoSleepInt);

							//Si hemos llegado a nroVecesInt lo hemos intentado suficiente y propagamos el error
							if (contador>=nroVecesInt)
								throw e;
							else repetir=true;


						}else
							throw e;
					}
				}

			}else{
				//Un unico intento
				contador++;
				bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(),  comprimido);

			}
			
			long tiempoFin = System.currentTimeMillis(); 
			double tiempoInicio = (double) beginNodo;
			double tiempoFinSeg = (double) tiempoFin;
			// Elapsed node time in seconds, e.g. begin 1000 ms and end 3500 ms gives 2.5. The
			// comma-to-dot replace keeps the log readable when the formatter uses a decimal comma.
			double segundos = (tiempoFinSeg - tiempoInicio)/1000;
			String duration = Util.formatter.format(segundos);
			Server.tLogger.info("Tiempo Comunicaciones: " + duration.replace(',', '.')  + " sg");
			logger.info("<transaction> exec() " + timeInit + ".  Fin llamada NCD Duracion:  " + duration.replace(',', '.') + " sg</transaction>");
			
			logger.debug("<RECETAPRIVADA>. Respuesta del nodo = \n " + new String(bytesxmlRespuesta));

			// The return value is computed before the finally block runs its logging, monitoring
			// and mail steps.
			return postProcessXml(bytesxmlRespuesta);
		}catch (Exception ex){

			logger.error("exec() Capturada excepcion: " + Util.stack2string(ex));

			APIException apie =null;
			// Unexpected exceptions are wrapped with code 9990000 and origin API, so every path
			// leaves this method as an APIException.
			if (!(ex instanceof APIException)) {
				String msg = "GestorSinFirmaFarmaceutico.exec(). Error no esperado:\n" + Util.stack2string(ex);
				logger.error(msg);
				apie=new APIException("9990000",msg, "API");
			}else{
				apie = (APIException)ex;
				logger.error("exec() tipo de excepcion capturada: apiexception " + apie.toString());

			}
			
			logger.warn("exec() Error API, CODIGO " + apie.getCodigo() );
			//No enviamos correo si el usuario ha cancelado la operacion
			if ((apie.getCodigo() !=null) &&((apie.getCodigo().equals("9990702")||apie.getCodigo().equals("9990701") || apie.getCodigo().equals("9990504")))){
				logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");
				//Deshabilitamos el correo en este caso
				comprobarCorreoPorErrorPDS=false;
				throw apie;
			}else{
				mt = new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(),
						xmlVO.getXml(),xml_api_ncd, "recetaprivada",
						xml_api_ncd,
						sender.xmlDelNodo, apie.getCodigo(), apie.getDescripcionCorta(), apie.getDescripcion(),contador);
				mt.start();
			}

			//El correo de error ya se ha enviado
			comprobarCorreoPorErrorPDS=false;
			throw apie;
		}

		finally {
			long end = System.currentTimeMillis();			
			double ttot = (double) (end-timeInit)/1000;
			// Net duration subtracts the time spent between the selector timestamps from the
			// total.
			double tselector = (double) (timePostSelector-timePreSelector) /1000;
			String duration = Util.formatter.format(ttot);
			String durationNeto = Util.formatter.format(ttot - tselector);
			logger.info("<transaction>" + timeInit + ". FIN DEL EVENTO duracion Total: " + duration.replace(',', '.')  + " sg </transaction>");
			logger.info("<transaction>" + timeInit + ". FIN DEL EVENTO duracion neta: " + durationNeto.replace(',', '.')  + " sg </transaction>");
			Server.tLogger.info("Tiempo Total: " + durationNeto.replace(',', '.')  + " sg");			
			Server.tLogger.info("FIN DEL EVENTO");
			logger.debug("MultiServerThread.run() logica espera: \n");

			// Failures here are only logged, so monitoring cannot replace the result or the
			// exception that exec is returning.
			try {
				//Ponemos la logica de monitorizacion
				String monitor=sender.getMonitorizacion();

				if (monitor!=null){
					logger.warn("<MONITORIZACION> exec() orden de monitorizacion activada: " + monitor);
					(new Monitor(equipoVO.getCodigoProvincialFarmacia(),monitor)).start();
				}

			}catch (Exception ee){
				logger.error("exec() Error en logica de monitorizacion. " + Util.stack2string(ee));
			}

			logger.debug("exec() Bloque Finally para cerrar la sesion PKCS#7 contra la tarjeta criptográfica");


			try{
				//Enviamos correo si es necesario
				if (comprobarCorreoPorErrorPDS){				

					hayQueEnviarCorreo(xmlVO.getXml(),xml_api_ncd, 
							"recetaprivada", xml_api_ncd,sender.xmlDelNodo);					
				}
			}catch (Exception e){
				logger.error("exec() Error no esperado en logica de envio de error " + Util.stack2string(e));
			}

		}

	}

	

	/**
	 * Starts at most one notification per handler, since it does nothing once mt has been set.
	 */
	protected void hayQueEnviarCorreo(String agf_api_xml, String api_ncd_xml, 
			String api_pds_xml,String pds_api_xml, String ncd_api_xml) throws APIException{
		logger.debug("hayQueEnviarCorreo() Inicio");
		if (mt==null){
			mt = new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), agf_api_xml,api_ncd_xml,api_pds_xml,pds_api_xml,ncd_api_xml, contador,codigoErrorReintentos);
			mt.start();
		}		
	}

	/**
	 * Sets the compression flag that exec passes to every send call; the flag ends up true
	 * whatever the compresion property holds.
	 */
	protected void checkCompresion() throws APIException {
		String isDataToBeCompressed = Conf.getProperty("compresion",false);
		if (isDataToBeCompressed!=null && "true".equalsIgnoreCase(isDataToBeCompressed)) {
		}
		
		//Siempre se comprime, independientemente de la configuracion
		comprimido = true;
	}

	protected byte[] cifra(byte[] xml, X509Certificate cer_sergas) throws APIException {
		logger.debug("cifra() Inicio");
		return Cifrador.cifra(xml,cer_sergas);
	}


	/**
	 * Any signing failure leaves as code 9990303 with origin API. An APIException keeps its own
	 * description, while other exceptions get their toString as the description.
	 */
	protected byte[] firma(byte[] xmlCifrado, RSAPrivateKey prkequipo, Certificate[] cadenaCertificados) throws APIException {
		logger.debug("firma() Inicio");
		try {
			return Firmador.firma(xmlCifrado, prkequipo, cadenaCertificados);
		} catch (APIException e){
			e.setCodigo("9990303","API");
			throw e;
		}catch (Exception e){
			APIException apie=new APIException();
			apie.setCodigo("9990303","API");
			apie.setDescripcion(e.toString());
			throw apie;
		}
	}

	@Override
	public Object postProcessXml(Object xml) throws APIException {

		// The reply bytes are decoded with the platform default charset.
		String xmlStr = new String((byte[])xml);

		logger.info("<RECETAPRIVADA> XML recibido del nodo " + Util.prettyPrint(xmlStr));

		String strtoken = "//Token";
		String tokenPath = strtoken;
		String token_11 = UtilXML.recuperaDatoXPath(xmlStr,tokenPath, true);

		String dateP = "//ValidoHasta";
		String dateXpath = dateP;
		String date_11 = UtilXML.recuperaDatoXPath(xmlStr,dateXpath, true);

		logger.info("<RECETAPRIVADA> token recibido del nodo " + token_11);
		logger.info("<RECETAPRIVADA> fecha de validez recibida del nodo " + date_11);


		// The response is always the success form with code NE0000 and the current time; the
		// extracted token and date are inserted as text without further checks.
		return  "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                "<tns:RespuestaTokenRecetaElectronicaPrivada xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaTokenRecetaElectronicaPrivada/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaTokenRecetaElectronicaPrivada_1.0.xsd\">" + 
	               "<RespuestaOperacion>" + 
	               "  <FechaHora>"+ Util.getFechaFormatada(null) + "</FechaHora>" + 
	               "  <CodigoRespuesta>NE0000</CodigoRespuesta> " + 
	               "<DescripcionCorta>Operación realizada correctamente</DescripcionCorta> " + 
	               "<Descripcion>Operación de recuperacion de token seguridad para la receta electrónica privada ejecutado con exito</Descripcion> " + 
	               "</RespuestaOperacion> " + 
	               "<TokenRecetaElectronicaPrivada> " + 
	               "<Token>" + token_11 + "</Token> " + 
	               "<ValidoHasta>" + date_11 + "</ValidoHasta> " + 
	               "</TokenRecetaElectronicaPrivada> " + 
                "</tns:RespuestaTokenRecetaElectronicaPrivada>";       

	}

	public void verificacionErrorPDS(String xml) throws APIException  {

		String xpathCodigo = "//RespuestaOperacion/CodigoRespuesta";
		String xpathDescCorta = "//RespuestaOperacion/DescripcionCorta";
		String xpathDesc = "//RespuestaOperacion/Descripcion";

		String codigo=null;
		String descCorta=null;
		String desc=null;

		try{
			// The code is read with the two-argument lookup and the descriptions with false; any
			// extraction failure is recoded as 9990106.
			codigo= UtilXML.recuperaDatoXPath(xml,xpathCodigo);
			descCorta = UtilXML.recuperaDatoXPath(xml,xpathDescCorta, false);
			desc = UtilXML.recuperaDatoXPath(xml,xpathDesc, false);
		} catch (APIException e){
			e.setCodigo("9990106","API");
			throw e;
		}

		// Any code other than the configured PDS.OKCODE is raised as an APIException with origin
		// PDS, carrying the node's code and long description.
		if (!Conf.getProperty("PDS.OKCODE").equals(codigo)){
			logger.error("GestorSinFirmaFarmaceutico.verificacionErrorNCD() Incidencia detectada. Entorno: PDS:" +
					"\n\t" + codigo + "\n\t" +  descCorta + "\n\t" + desc);
			throw new APIException(codigo, desc, "PDS");
		}

	}

	@Override
	public String getName(){
		return "GestorTokenRecetaEletronicaPrivada";
	}



	/**
	 * Inserta en el xml de la peticion los nodos de cabecera
	 */
	public String addNCDHeader() throws APIException{

		try{
			// Failures while building the header are recoded as 9990111.
			return construyeCabecera(xmlVO);
		} catch (APIException e){
			e.setCodigo("9990111","API");
			throw e;
		}

	}
	/**
	 * farmaceutico must be set before this is called, since its getters are used unguarded.
	 */
	public String construyeCabecera(XMLDataVO xmlDataVO) throws APIException {

		logger.debug("construyeCabecera() Construyendo la cabecera de la peticion, version asociada: " + FichXsdVersion);

		// Construimos los String de cada nodo, y los vamos insertando en orden
		//Version
		String laVersion="<Version>" + FichXsdVersion + "</Version>";
		//FechaHora
		String laFecha="<FechaHora>" + Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha")) + "</FechaHora>";

		//NumeroColegiado, NombreFarmaceutico, Apellidos
		String elIdFarmaceutico="<IdFarmaceutico><NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>" +
		"<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>" +
		"<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos></IdFarmaceutico>";

		//CodigoNacionalFarmacia
		String elIdFarmacia="<IdFarmacia><CodigoNacionalFarmacia>" + equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia></IdFarmacia>";				

		String xpath="//Software";
		String xmlpeticion = xmlDataVO.getXml();

		// Each insertion works on the result of the previous one, so the new nodes are added under
		// Software in a fixed order: Version, Idioma if absent, IdFarmacia, IdFarmaceutico,
		// FechaHora.
		String aux1=UtilXML.insertaNodo(xpath, laVersion, xmlpeticion,0);
		String xpathidioma="//Idioma";
		// The check runs on the original request; a caller-supplied Idioma is kept, otherwise GA
		// is added.
		if (!UtilXML.existeElemento(xmlpeticion, xpathidioma)) {
			String elIdioma="<Idioma>GA</Idioma>";
			aux1=UtilXML.insertaNodo(xpath, elIdioma, aux1,1);
		}
		String aux2=UtilXML.insertaNodo(xpath, elIdFarmacia, aux1,1);
		String aux3=UtilXML.insertaNodo(xpath, elIdFarmaceutico, aux2,1);
		String aux4=UtilXML.insertaNodo(xpath, laFecha, aux3,1);

		return aux4;


	}

	public String construyeXmlPeticionNCD(byte[] datosRecetaPrivada) 
	throws APIException {
		// The signed and encrypted bytes are carried as Base64 text inside
		// MensajeRecetaElectronicaPrivada.
		String pet_privada = new String(Base64.encode(datosRecetaPrivada));
		logger.debug("pet_privada :" + pet_privada);
		String xmlNcdPrivada = "<?xml version=\"1.0\"?> " +
		"<tns:PeticionTokenRecetaElectronicaPrivada xmlns:tns=\"http://NCD/eReceita/request/NCD_Peticion_Token_RecetaElectronicaPrivada/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"NCD_Peticion_Token_RecetaElectronicaPrivada_v1.0.xsd\">" + 
		"  <infopeticion>" +
		"    <idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion> " +
		"  <datosAGF> " +
		"      <nombre>" + infoPeticionVO.getNombreAGF() + "</nombre> " +
		"      <version>" + infoPeticionVO.getVersionAGF() + "</version> " +
		"      <sistemaOperativo>" + Util.getSystemInfo() + "</sistemaOperativo> " +
		"     <esquemaAGF> " +
		"       <nombre>" + infoPeticionVO.getEsquemaAGF() + "</nombre> " +
		"     </esquemaAGF> " +
		"  </datosAGF> " +
		"  <versionAPI>" + infoPeticionVO.getVersionAPI() + "</versionAPI> " +
		"  <lecturaBanda>false</lecturaBanda> " +
		"   </infopeticion>" + 
		"<operation>-</operation> " + 
		"<MensajeRecetaElectronicaPrivada>" + pet_privada + "</MensajeRecetaElectronicaPrivada> " +
		"<Usuario>" + usuario.toLowerCase() + "</Usuario> " + 
		"<Clave><![CDATA[" + clave + "]]></Clave> "; 
		
		xmlNcdPrivada +="</tns:PeticionTokenRecetaElectronicaPrivada>";
		
		//La clave no se escribe en el log
		String xmlSinBase64 = Util.removeBase64Stuff(xmlNcdPrivada.replace("<![CDATA[" + clave + "]]>", "***"));
		logger.debug("construyeXmlPeticionNCD() Mensaje xml Recuperacion Token receta electronica privada construido \n " + xmlSinBase64);
		return xmlNcdPrivada;
	}


	@Override
	public String getXMLError(APIException e) {
		// Errors use the same root element and namespace as the success response, so the caller
		// always receives one document type.
		return e.getXmlError("RespuestaTokenRecetaElectronicaPrivada",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaTokenRecetaElectronicaPrivada/v1_0",
				getSchemaLocationDeRespuesta("RespuestaTokenRecetaElectronicaPrivada_1.0.xsd"));
	}
	
	
	
	@Override

	public Object preProcessXml() throws APIException {
		//Para que sea u idtransaccion único 
		infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());

		//Obtenemos los datos del agf
		//guardamos el fabricante
		String fabricanteNombre = "";
		String fabricanteVersion = "";

		// These are static fields on APIServerSocket, so the empty vendor name and version are
		// visible to any other code reading them.
		APIServerSocket.fabricanteAGF=fabricanteNombre;
		APIServerSocket.versionAGF   =fabricanteVersion;			
		String esquema = xmlVO.getEsquema();

		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);
		
		//Si la version es distinta de null la setemaos
		if (xmlVO.getVersion() != null)  infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
		
		
		//Recuperamos usuario y clave del xml
		usuario = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Usuario", true);
		// Both values are required by construyeXmlPeticionNCD; exec calls preProcessXml before
		// building the request, and the return value is ignored there.
		clave = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Clave", true);
		
		
		return null;
		
	}

	@Override
	public Object confirmacionAlNodo(Object xml) throws APIException {
		// No confirmation is sent to the node for this operation.
		return null;
	}

}
