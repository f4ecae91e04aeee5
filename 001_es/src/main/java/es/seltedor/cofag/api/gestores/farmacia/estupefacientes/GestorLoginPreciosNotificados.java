/*
 * Obtains a notified-prices security token by sending the user name and password from the incoming
 * request, together with an encrypted and signed fixed payload, to a remote node, and returns a
 * success XML carrying the token and its expiry. exec drives the whole flow in order: a one-time
 * card-reader initialisation, compression setup, key and certificate loading, preProcessXml to
 * read the credentials, encryption, signing, construyeXmlPeticionNCD, sending with optional
 * phrase-based retries, and finally postProcessXml. Failures are normalised to APIException and
 * reported through a MailThread. The finally block logs timings, may start monitoring and may send
 * a deferred error mail.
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
import es.seltedor.cofag.api.util.ApiLogger;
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

public class GestorLoginPreciosNotificados extends Gestor {
	
	static Logger logger = Logger.getLogger(GestorLoginPreciosNotificados.class);
	
	protected static final int NO_CARDS_INSERTED = 0;
	protected static final int ONE_CARD_INSERTED = 1;
	
	protected static final int OPERATION_CANCELED = -1;
	protected static final int OPERATION_ABORTED = -2;
	protected static final int OPERATION_OKBTNPRESSED = 0;
	
	
	protected InfoPeticionVO infoPeticionVO = null;
	protected String codigoErrorReintentos = null;
	
	protected Boolean comprimido= false;
	
	protected String FichXsdVersion = "1.0";
	protected boolean forzarSelector = false;
	

	protected String idSlotSeleccionado=null;
	protected java.security.cert.X509Certificate certificadoFarmaceuticoX509 = null;
	
	protected String numeroColegiado = null;
	protected FarmaceuticoVO farmaceutico = null;		// farmac utico asociado a la transacci n
	
	//Para el lanzamiento del proceso de reintentos
	protected int contador=0;
	
	private String usuario;
	private String clave;
		
	public void setVersion() {
	}

	public GestorLoginPreciosNotificados() {
		this.infoPeticionVO=new InfoPeticionVO();
	}
	
	/**
	 * Funci n ejecutora de la transacci n. 
	 * @return Un String con la respuesta de la transacci n.
	 */
	@Override
	public Object exec() throws APIException {
		// Retry settings default to 4 attempts and 500 ms; an empty or non-numeric property keeps
		// the default, so "abc" for api.reintentar.veces still gives 4.
		initLogTiempos();
		String xml_api_ncd=null;
		SenderNoSergas sender=new SenderNoSergas();
		
		logger.info("exec() Inicializando tarjeta criptografica." );
		try {
			// The class load runs only for API values 1, 2 or 4, but the shared flag is set for
			// any value, so later calls skip this block.
			if(!Server.lectura_tarjetas_inicializadas ){
				//Only once is needed to init the card reader
			    int api=Server.API;
			    //En el caso de que haya que crear un cardmaster nuevo se creara en este punto
			    if (api==1 || api==2 || api==4) {
			    	// Class.forName initialises the class, running its static initialiser; nothing
			    	// else is done with the returned Class.
			    	Class.forName("es.seltedor.cofag.api.crypto.CardMaster3");
				}
				Server.lectura_tarjetas_inicializadas=true;
				logger.info("exec() Tarjeta criptografica inicializada." );
			}
			
			checkCompresion();
			// Must run before cifra and firma, which read cer_sergas, prkequipo and
			// cadenaCertificados; preProcessXml must also run before construyeXmlPeticionNCD,
			// which reads usuario and clave.
			leerKeystoreYCerts();
			preProcessXml();
			//Cifraci n y firma del mensaje 
			byte[] xmlCifrado=null;
			byte[] xmlFirmado=null;
			// The encrypted payload is the fixed literal "sevem", not the request XML; on this
			// platform it is encoded as Windows-1252, otherwise with the platform default charset.
			if(Server.isLinuxUTF) {
				xmlCifrado=cifra("sevem".getBytes("Windows-1252"),cer_sergas);
			}
			else{
				xmlCifrado=cifra("sevem".getBytes(),cer_sergas);
			}

			xmlFirmado=firma(xmlCifrado, prkequipo, cadenaCertificados);
			  			
			xml_api_ncd=construyeXmlPeticionNCD(xmlFirmado);
			
			logger.info("<PRECIOS_NOTIFICADOS> exec() XML API -> NCD: \n"+Util.removeSensibleData(xml_api_ncd));
			logger.info("<transaction>"+timeInit+".Comienzo llamada NCD.</transaction>");
			Server.tLogger.info("Nro bytes ida: "+xml_api_ncd.getBytes().length);
			long beginNodo = System.currentTimeMillis();
			byte[] bytesxmlRespuesta = null;
			String frases=Conf.getProperty("api.reintentar.frases", false);
			String nroVeces=Conf.getProperty("api.reintentar.veces", false);
			int nroVecesInt=4;
			String tiempoSleep=Conf.getProperty("api.reintentar.tiempo.sleep", false);
			int tiempoSleepInt=500;
			if(nroVeces!=null && !nroVeces.equals("")) {
				//compruebo que el valor es entero
				try {
					nroVecesInt=Integer.parseInt(nroVeces);
				}catch(Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.veces = "+nroVeces+". Se le da el valor 4 por defecto");
					nroVecesInt=4;
				}
			}
			if(tiempoSleep!=null && !tiempoSleep.equals("")) {
				//compruebo que el valor es entero
				try {
					tiempoSleepInt=Integer.parseInt(tiempoSleep);
				}catch(Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = "+tiempoSleep+". Se le da el valor 500 por defecto");
					tiempoSleepInt=500;
				}
			}
			
			if(frases!=null && !frases.trim().equals("")) {
				//Vamos a entrar en el bloque del criterio de bloque de reintento
				String [] frasesReintento=frases.split("\\,");
				
				for (String str: frasesReintento) {
					logger.debug("exec() Frase de criterio de reintento ["+str+"]");
				}
				boolean repetir=true;
				// Each pass counts one attempt. Only an APIException whose description,
				// upper-cased, contains a configured phrase is retried; the last matching phrase
				// is kept. With 4 allowed attempts the fourth matching failure leaves contador at
				// 4 and is rethrown, so at most 4 sends happen.
				while (repetir) {
					contador++;
					repetir=false;
					try {
						bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);
					}catch(APIException apie) {
						String desc=apie.getDescripcion();
						String found=null;
						// With no description there is nothing to match, so the error propagates
						// at once.
						if(desc==null) {
							throw apie;
						}
						for (String str: frasesReintento) {
							if(desc.toUpperCase().indexOf(str)!=-1) {
								found=str;
							}
						}
						if(found!=null) {
							codigoErrorReintentos=apie.getCodigo();
							logger.warn("exec() "+found+" localizado. Realizamos ping y repetimos operacion");
							logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");
							// This mail thread is assigned to mt, so hayQueEnviarCorreo in the
							// finally block will not start a second one.
							mt = new MailThread(equipoVO.getProvincia(),
									equipoVO.getCodigoProvincialFarmacia(),
									xmlVO.getXml(), xml_api_ncd,
									"LoginPrecNotif", xml_api_ncd, sender.xmlDelNodo,
									"9990909",
									"Error de conexion al NCD",
									apie.getDescripcion(), 0);
							mt.start();
							int pings = nroPings();
							for(int i=0;i<pings;i++) {
								Util.ping();
							}
							logger.warn("exec() "+found+". Se ha realizado "+pings+" pings");
							
							// The ping and the pause happen before the limit check, so even the
							// last failing attempt waits before its error is rethrown.
							Thread.sleep(tiempoSleepInt);
							
							// se agota el numero de reintentos configurado
							if(contador>=nroVecesInt) {
								throw apie;
							} else {
								repetir=true;
							}
						}else {
							throw apie;
						}
					}
				}
			} else {
				//no se carga la variable con las frases de reintento en properties
				contador++;
				bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);
			}
			long end = System.currentTimeMillis();
			double inicio = beginNodo;
			double fin = end;
			// Milliseconds become seconds; the formatter may use a locale comma, hence the
			// replacement with a dot in the log lines.
			double segundos = (fin-inicio) / (double)1000;
			String duration = Util.formatter.format(segundos);
			Server.tLogger.info("Tiempo Comunicaciones: "+duration.replace(',', '.')+" sg");
			logger.info("<transaction> exec() "+timeInit+".  Fin llamada NCD Duracion:  "+duration.replace(',', '.')+" sg</transaction>");
			String xmlResSafe =  Util.removeSensibleData(new String(bytesxmlRespuesta));
			logger.info("<PRECIOS_NOTIFICADOS>. Respuesta del nodo = \n ->"+xmlResSafe+"<-");
		
			return postProcessXml(bytesxmlRespuesta);
			
		}catch (Exception ex) {
			logger.error("exec() Capturada excepcion: "+Util.stack2string(ex));
			APIException apie=null;
			// Any non-API exception is wrapped with code 9990000 and the full stack trace as its
			// description, so callers always receive an APIException.
			if (!(ex instanceof APIException)) {
				String msg="GestorSinFirmaFarmaceutico.exec(). Error no esperado:\n"+Util.stack2string(ex);
				logger.error(msg);
				apie=new APIException("9990000",msg,"API");
			}else {
				apie=(APIException)ex;
				logger.error("exec() tipo de excepcion capturada: apiexception "+apie.toString());
			}
			logger.warn("exec() Error API, CODIGO "+apie.getCodigo());
			// For these three codes no mail thread is started here, and clearing the flag also
			// stops the finally block from sending one.
			if (apie.getCodigo() != null && (
										   apie.getCodigo().equals("9990702")
										|| apie.getCodigo().equals("9990701")
										|| apie.getCodigo().equals("9990504")
										)) {
				//Si el error es cancelaci n del usuario, no enviamos correo
				logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");
				comprobarCorreoPorErrorPDS=false;
				throw apie;
				
			}
			
			// se envia el correo de notificacion del error
			mt = new MailThread(equipoVO.getProvincia(),
								equipoVO.getCodigoProvincialFarmacia(),
								xmlVO.getXml(), xml_api_ncd,
								"sevem", xml_api_ncd, sender.xmlDelNodo,
								apie.getCodigo(),
								apie.getDescripcionCorta(),
								apie.getDescripcion(), contador);
			mt.start();
			// Clearing the flag makes the finally block skip hayQueEnviarCorreo, because this path
			// has already started its own mail thread.
			comprobarCorreoPorErrorPDS=false;
			throw apie;
		}finally {
			long end = System.currentTimeMillis();
			double ttot = (end - timeInit) / (double)1000;
			// Net time subtracts the interval between the two selector timestamps held in Gestor;
			// a 3.5 s total with 1.2 s in the selector logs 2.3 s net.
			double tselector = (timePostSelector - timePreSelector) / (double)1000;
			
			String duration = Util.formatter.format(ttot);
			String durationNeto = Util.formatter.format(ttot - tselector);
			logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion Total: "+duration.replace(',', '.')+" sg </transaction>");
			logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion neta: "+durationNeto.replace(',', '.')+" sg </transaction>");
			Server.tLogger.info("Tiempo Total: "+durationNeto.replace(',', '.')+" sg");
			Server.tLogger.info("FIN DEL EVENTO");
			logger.debug("MultiServerThread.run() logica espera: \n");
				
			//a continuaci n tratamiento para lanza monitorizacion
			try {
				// Monitoring starts only when the sender returned a monitoring order; errors here
				// are logged and swallowed so they cannot replace the result or exception of the
				// try block.
				String monitor=sender.getMonitorizacion();
				if(monitor!=null) {
					// si no esta a null se lanza la monitorizacion
					logger.warn("<MONITORIZACION> exec() orden de monitorizacion activada: "+monitor);
					new Monitor(equipoVO.getCodigoProvincialFarmacia(),monitor).start();
				}
				
			}catch(Exception e) {
				logger.error("exec() Error en logica de monitorizacion. "+Util.stack2string(e));
			}
			
			logger.debug("exec() Bloque Finally para cerrar la sesion PKCS#7 contra la tarjeta criptogr\u00ef\u00bf\u00bdfica");
			try {
				// Only reached with the flag still set, which both catch paths clear; the send
				// itself does nothing if mt already exists.
				if (this.comprobarCorreoPorErrorPDS){
					hayQueEnviarCorreo(xmlVO.getXml(), xml_api_ncd,
								"sevem", xml_api_ncd, sender.xmlDelNodo);
				}
			}catch (Exception e) {
				logger.error("exec() Error no esperado en logica de envio de error "+Util.stack2string(e));
			}
		}
	}
	
	/**
	 * Envia el correo de error si todavia no se ha lanzado ningun hilo de correo.
	 * @throws APIException
	 */
	protected void hayQueEnviarCorreo(String agf_api_xml,String api_ncd_xml, String api_pds_xml, String pds_api_xml, String ncd_api_xml) throws APIException {
		
		logger.debug("hayQueEnviarCorreo() Inicio");
		// mt is the shared mail thread reference; a non-null value means a report was already
		// started in this transaction, so at most one is started here.
		if(mt==null) {
			mt=new MailThread(equipoVO.getProvincia(),
								equipoVO.getCodigoProvincialFarmacia(),
								agf_api_xml, api_ncd_xml,
								api_pds_xml, pds_api_xml, ncd_api_xml, this.contador,this.codigoErrorReintentos);
			mt.start();
		}
	}
	
	/**
	 * comprimido ends up true whatever the compresion property contains; the property is read but
	 * does not change the outcome.
	 */
	protected void checkCompresion() throws APIException{
		String isDataToBeCompressed = Conf.getProperty("compresion", false);
		
		if (isDataToBeCompressed != null) {
			if ("true".equalsIgnoreCase(isDataToBeCompressed)) {
			}
		}
		// la compresion se activa siempre, con independencia de la propiedad
		comprimido= true;
	}
	
	
	protected byte[] cifra(byte[] xml,X509Certificate cer_sergas)
		throws APIException {
			logger.debug("cifra() Inicio");
			return Cifrador.cifra(xml, cer_sergas);
	}
	
	protected byte[] firma(byte[] xmlCifrado,RSAPrivateKey prkequipo,
			Certificate[] cadenaCertificados
	) throws APIException {
		logger.debug("firma() Inicio");
		try{
			return Firmador.firma(xmlCifrado,prkequipo,cadenaCertificados);
		}catch(APIException e){
			// Any signing failure, whether an APIException or another exception, leaves with code
			// 9990303; a non-API exception keeps only its toString as the description.
			e.setCodigo("9990303", "API");
			throw e;
		}catch (Exception e) {
			APIException apie=new APIException();
			apie.setCodigo("9990303", "API");
			apie.setDescripcion(e.toString());
			throw apie;
		}
	}
	@Override
	public Object postProcessXml(Object xml) throws APIException {
		String xmlStr=new String((byte[])xml);
				
		logger.info("<PRECIOS_NOTIFICADOS> XML recibido del nodo "+Util.removeSensibleData(xmlStr));

		String tokenPath = "//Token";
		// The token and its expiry are read by XPath from the node reply; the token is masked in
		// the log, and both values are XML-escaped before being put into the fixed NE0000 success
		// response.
		String token = UtilXML.recuperaDatoXPath(xmlStr, tokenPath, true);
		String datePath = "//ValidoHasta";
		String date = UtilXML.recuperaDatoXPath(xmlStr, datePath , true);
		
		logger.info("<PRECIOS_NOTIFICADOS> token recibido del nodo "+(token != null ? "***" : null));
		logger.info("<PRECIOS_NOTIFICADOS> fecha de validez recibida del nodo "+date);
		
		return
		"<?xml version=\"1.0\" encoding=\"utf-8\"?> "+
		"<tns:RespuestaTokenPreciosNotificados "+
		"xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaTokenPreciosNotificados/v1_0\" "+
		"xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "+
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
		"xsi:schemaLocation=\"RespuestaLoginPreciosNotificados_1.0.xsd\">"+
		"<RespuestaOperacion>  "+ 
		"<FechaHora>"+Util.getFechaFormatada(null)+"</FechaHora>  <CodigoRespuesta>NE0000</CodigoRespuesta> "+
		"<DescripcionCorta>Operaci\u00f3n realizada correctamente</DescripcionCorta> <Descripcion>Operaci\u00f3n de recuperacion de token seguridad Precios Notificados ejecutado con exito</Descripcion> "+
		"</RespuestaOperacion> <TokenPreciosNotificados> <Token>"+escaparXml(token)+"</Token> <ValidoHasta>"+escaparXml(date)+"</ValidoHasta> </TokenPreciosNotificados> "+
		"</tns:RespuestaTokenPreciosNotificados>";	
		
	}
	
	/**
	 * Verifica si existe erros no PDS no xml de resposta do nodo
	 * @param xml String con el xml a verificar
	 */
	public void verificacionErrorPDS(String xml) throws APIException{
		
		String xpathCodigo="//RespuestaOperacion/CodigoRespuesta";
		String xpathDescCorta="//RespuestaOperacion/DescripcionCorta";
		String xpathDesc="//RespuestaOperacion/Descripcion";
		String codigo=null;
		String descCorta=null;
		String desc=null;
		try {
			// Any failure to read the three fields is reported as 9990106.
			codigo=UtilXML.recuperaDatoXPath(xml,xpathCodigo);
			descCorta=UtilXML.recuperaDatoXPath(xml,xpathDescCorta, false);
			desc=UtilXML.recuperaDatoXPath(xml,xpathDesc, false);
			
		}catch (APIException e) {
			//No se localiza el error en el xml de respuesta del nodo
			e.setCodigo("9990106", "API");
			throw e;
		}
		
		// A code different from the configured PDS.OKCODE becomes an APIException with the node's
		// code, its long description and source "PDS".
		if(!Conf.getProperty("PDS.OKCODE").equals(codigo)) {
			logger.error("GestorSinFirmaFarmaceutico.verificacionErrorNCD() Incidencia detectada. Entorno: PDS:\n\t"+codigo+"\n\t"+descCorta+"\n\t"+desc);
			throw new APIException(codigo,desc,"PDS");
		}
	}
	

	@Override
	public String getName() {
		return "GestorLoginPreciosNotificados";
	}	
	
	/**
	 * Wraps construyeCabecera for the current request, recoding any failure as 9990111.
	 */
	public String addNCDHeader() throws APIException{
		try{
			return construyeCabecera(xmlVO);
		}catch (APIException e) {
			e.setCodigo("9990111", "API");
			throw e;
		}
	}
	/**
	 * Método que construye la cabecera del XML que se le enviará al NCD.
	 * @return Un String con la cabecera del XML.
	 * @throws APIException Si se produce algún error en la construcción.
	 */
	public String construyeCabecera(XMLDataVO xmlDataVO) throws APIException{	

		logger.debug("construyeCabecera() Construyendo la cabecera de la peticion, version asociada: "
			+ FichXsdVersion
		);
		// Each fragment is inserted relative to the //Software node in this order: Version, Idioma
		// only if the original request has none, IdFarmacia, IdFarmaceutico, FechaHora.
		// farmaceutico must be set before this call, since its getters are used directly.
		String laVersion = "<Version>" + FichXsdVersion + "</Version>";
		String laFecha = "<FechaHora>" + Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha")) + "</FechaHora>";
		String elIdFarmaceutico = "<IdFarmaceutico>" +               
		        "<NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>" +
		        "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>" +
		        "<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos>" +
		   "</IdFarmaceutico>";
		String elIdFarmacia = "<IdFarmacia>"+
		        "<CodigoNacionalFarmacia>" + equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia>" +
		    "</IdFarmacia>";
		String xpath = "//Software";
		String aux1 = "";

		String xmlpeticion = xmlDataVO.getXml();	
			
			aux1=UtilXML.insertaNodo(xpath, laVersion, xmlpeticion, 0);
			String xpathidioma="//Idioma";
			// The Idioma check looks at the original request XML, not at aux1, which already holds
			// the inserted Version.
			if(!UtilXML.existeElemento(xmlpeticion, xpathidioma)) {
				String elIdioma="<Idioma>GA</Idioma>";
				aux1=UtilXML.insertaNodo(xpath, elIdioma, aux1, 1);
			}
			
		
		String aux2 = UtilXML.insertaNodo(xpath, elIdFarmacia, aux1, 1);
		String aux3 = UtilXML.insertaNodo(xpath, elIdFarmaceutico, aux2, 1);
		return UtilXML.insertaNodo(xpath, laFecha, aux3, 1);		
	}	
	
	
	public String construyeXmlPeticionNCD(byte[] datosPreciosNotificados) throws APIException{
			// The signed bytes are Base64-encoded so that binary data can travel as element text.
			String petInternaPreciosNotificados=new String(Base64.encode(datosPreciosNotificados));
			// The password goes inside CDATA and so needs only the "]]>" split; the user name is
			// lower-cased and entity-escaped.
			String claveCData=escaparCData(clave);
			logger.debug("petInternaPreciosNotificados :"+petInternaPreciosNotificados);
			
			logger.debug("construyeXmlPeticionNCD() Construyendo mensaje");
			String xmlNcdPreciosNotificados = "<?xml version=\"1.0\"?> "+
			"<tns:PeticionTokenPreciosNotificados "+
			"xmlns:tns=\"http://NCD/eReceita/request/NCD_Peticion_Token_PreciosNotificados/v1_0\" "+
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
			"xsi:schemaLocation=\"NCD_Peticion_Token_PreciosNotificados_v1.0.xsd\"> "+
			 " <infopeticion> "+
			 "   <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion> "+
			 "  <datosAGF> "+
			 "      <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre> "+
			 "      <version>"+infoPeticionVO.getVersionAGF()+"</version> "+
			 "      <sistemaOperativo>"+Util.getSystemInfo()+"</sistemaOperativo> "+ // Version SO con las propiedades del sistema
			 "     <esquemaAGF> "+
			 "       <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre> "+
			 "     </esquemaAGF> "+
			 "  </datosAGF> "+
			 "  <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>"+
			 "   <lecturaBanda>false</lecturaBanda>  "+
			 "  </infopeticion>"+
				 "<operation>-</operation> "+
				 "<MensajePreciosNotificados>"+petInternaPreciosNotificados+"</MensajePreciosNotificados> "+
				 "<Usuario>"+escaparXml(usuario.toLowerCase())+"</Usuario> "+
				 "<Clave><![CDATA["+claveCData+"]]></Clave> "+
			 "";
				
			xmlNcdPreciosNotificados +="</tns:PeticionTokenPreciosNotificados>";
		
			// la clave no se escribe en el log
			logger.debug("construyeXmlPeticionNCD() Mensaje xml SRV_PRECIOS_NOTIFICADOS construido \n "+Util.removeBase64Stuff(
					xmlNcdPreciosNotificados.replace("<Clave><![CDATA["+claveCData+"]]></Clave>", "<Clave><![CDATA[****]]></Clave>")));
			
			return xmlNcdPreciosNotificados;
		}
	
	/**
	 * Returns null for null input, otherwise replaces the five XML special characters; for example
	 * a<b&"c becomes a&lt;b&amp;&quot;c.
	 */
	private static String escaparXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
	
	private static String escaparCData(String s) {
		if (s == null) {
			return null;
		}
		// Ends the CDATA section just before ">" and opens a new one, so "a]]>b" becomes
		// "a]]]]><![CDATA[>b" and a parser reads it back as "a]]>b".
		return s.replace("]]>", "]]]]><![CDATA[>");
	}
	
	@Override
	public String getXMLError(APIException e) {
		ApiLogger.trace("GestorLoginPreciosNotificados - getXMLError",
				ApiLogger.T_1860);
		return e.getXmlError("RespuestaTokenPreciosNotificados",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaTokenPreciosNotificados/v1_0",
				getSchemaLocationDeRespuesta("RespuestaLoginPreciosNotificados_1.0.xsd"));
	}


	@Override
	public Object preProcessXml() throws APIException {
		// identificador de la transaccion a partir de la farmacia
		infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());
				
		String fabricanteNombre="";
		String fabricanteVersion="";
		// These are static fields on APIServerSocket, so setting them to empty strings affects
		// everything that reads them, not just this transaction.
		APIServerSocket.fabricanteAGF = fabricanteNombre;
		APIServerSocket.versionAGF = fabricanteVersion;
		String esquema=xmlVO.getEsquema();

		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);
		if (xmlVO.getVersion()!=null)infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
		
		// credenciales de acceso enviadas en la peticion
		usuario=UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Usuario", true);
		clave=UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Clave", true);
		
		return null;
	}


	@Override
	public Object confirmacionAlNodo(Object xml) throws APIException {
		// This transaction sends no confirmation to the node, so this method returns null.
		return null;
	}	
	
	
}
