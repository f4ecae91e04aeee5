/*
 * Requests a token from a remote node and returns it inside a fixed success response. exec
 * initialises the card reader once per process and reads the keystore. preProcessXml fills
 * infoPeticionVO and takes usuario and clave from the incoming XML. exec then encrypts and signs
 * the fixed bytes of "sevem", embeds them in Base64 with the credentials in a request XML, sends
 * it with configurable retries, and hands the reply to postProcessXml, which extracts Token and
 * ValidoHasta. Failures become an APIException and usually start a MailThread. The finally block
 * logs timings, may start a Monitor, and may start a mail through hayQueEnviarCorreo.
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
 * Holds per-request state, so one instance serves one exec call; contador, mt and the credentials
 * stay set after it returns.
 */
public class GestorLoginSevem extends Gestor {

	static Logger logger = Logger.getLogger(GestorLoginSevem.class);
	protected static final int NO_CARDS_INSERTED = 0;//cuando no hay ninguna tarjeta insertada.
	protected static final int ONE_CARD_INSERTED = 1;//cuando hay insertada una sola tarjeta.
	protected static final int OPERATION_CANCELED = -1;//cuando el boton cancelar de la pantalla de seleccion de certificado ha sido pulsado.
	protected static final int OPERATION_ABORTED = -2;//cuando el boton cancelar de la pantalla de introduccion del pin ha sido pulsado.
	/**
	 * Shares the value 0 with NO_CARDS_INSERTED, so the two cannot be told apart by value alone.
	 */
	protected static final int OPERATION_OKBTNPRESSED = 0;
	protected InfoPeticionVO infoPeticionVO = null;
	/**
	 * Code of the last APIException that triggered a retry; hayQueEnviarCorreo passes it to the
	 * MailThread it creates.
	 */
	protected String codigoErrorReintentos = null;

	/**
	 * Set to true by checkCompresion and passed to every sender.send call.
	 */
	protected Boolean comprimido = false;

	/**
	 * Written into the Version node by construyeCabecera.
	 */
	protected String FichXsdVersion = "1.0";
	protected boolean forzarSelector = false;//variable que nos permite fijar como cierta la obligatoriedad de utilizar siempre un selector de certificado. Por defecto el valor es false.
	protected String idSlotSeleccionado = null;
	protected X509Certificate certificadoFarmaceuticoX509 = null;
	protected String numeroColegiado=null;
	protected FarmaceuticoVO farmaceutico=null;
	/**
	 * Counts send attempts across retries; compared with the retry limit and passed to the mail
	 * threads. It is not reset within exec.
	 */
	protected int contador=0;
	/**
	 * Filled by preProcessXml; construyeXmlPeticionNCD calls toLowerCase on it, so it must be
	 * non-null by then.
	 */
	private String usuario;
	/**
	 * Filled by preProcessXml; String.valueOf in construyeXmlPeticionNCD turns a null value into
	 * the text "null".
	 */
	private String clave;


	public void setVersion() {
	}

	public GestorLoginSevem() {

		// Created here so preProcessXml can fill it before construyeXmlPeticionNCD reads it.
		infoPeticionVO = new InfoPeticionVO();

	}

	@Override
	public Object exec() throws APIException {
		initLogTiempos();
		String xml_api_ncd = null;
		byte[] xmlCifrado = null;
		// Created outside the try so the catch and finally blocks can read sender.xmlDelNodo and
		// getMonitorizacion even after a failure.
		SenderNoSergas sender = new SenderNoSergas();

		logger.info("exec() Inicializando tarjeta criptografica.");

		try {
			//inicializacion de la tarjeta criptografica si no esta hecho todavia (solo 1 vez).
			if (!Server.lectura_tarjetas_inicializadas) {
				// Class.forName loads and statically initialises the card class only for API modes
				// 1, 2 and 4. The flag below is set for every mode, so later calls skip this
				// block.
				if (Server.API == 1 || Server.API == 2 || Server.API == 4) {
					Class.forName("es.seltedor.cofag.api.crypto.CardMaster3");
				}
				Server.lectura_tarjetas_inicializadas = true;
				logger.info("exec() Tarjeta criptografica inicializada.");
			}

			checkCompresion();

			leerKeystoreYCerts();
			// Must run before construyeXmlPeticionNCD, which reads the transaction id, the AGF
			// data, usuario and clave that it sets.
			preProcessXml();//genera el idTransaccion de la peticion.

			// Uses Windows-1252 bytes when Server.isLinuxUTF is set and the platform default
			// charset otherwise. The result is signed with prkequipo and the certificate chain
			// before it is embedded in Base64.
			xmlCifrado = (Server.isLinuxUTF) ? cifra(("sevem").getBytes("Windows-1252"), cer_sergas) : cifra(("sevem").getBytes(), cer_sergas);
			byte[] xmlFirmado = firma(xmlCifrado, prkequipo, this.cadenaCertificados);
			xml_api_ncd = construyeXmlPeticionNCD(xmlFirmado);

			logger.info("<SEVEM> exec() XML API -> NCD: \n" + Util.removeSensibleData(xml_api_ncd));
			logger.info("<transaction>" + this.timeInit + ".Comienzo llamada NCD.</transaction>");
			Server.tLogger.info("Nro bytes ida: " + xml_api_ncd.getBytes().length);
			long beginNodo = System.currentTimeMillis();
			byte[] bytesxmlRespuesta = null;
			//Se reintenta la operacion cuando el error contiene alguna de las frases configuradas.
			String frases = Conf.getProperty("api.reintentar.frases", false);
			String nroVeces = Conf.getProperty("api.reintentar.veces", false);
			// Defaults are 4 attempts and 500 ms between them; an unparsable property falls back
			// to the same defaults.
			int nroVecesInt = 4;//Por defecto cuatro intentos.
			String tiempoSleep = Conf.getProperty("api.reintentar.tiempo.sleep", false);
			int tiempoSleepInt = 500;//medio segundo de espera en el caso de reintentos
			if (nroVeces != null && !nroVeces.equals("")) {
				try {
					nroVecesInt = Integer.parseInt(nroVeces);
				} catch (Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.veces = " + nroVeces + ". Se le da el valor 4 por defecto");
					nroVecesInt = 4;
				}
			}
			if (tiempoSleep != null && !tiempoSleep.equals("")) {
				try {
					tiempoSleepInt = Integer.parseInt(tiempoSleep);
				} catch (Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = " + tiempoSleep + ". Se le da el valor 500 por defecto");
					tiempoSleepInt = 500;
				}
			}
			// With no phrases configured, one attempt is made and any exception goes straight to
			// the catch below.
			if (frases == null || frases.trim().equals("")) {
				contador++;
				bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);
			} else {//en caso de que tengamos frases para reintentar.
				// Phrases are split on commas and not trimmed, so a leading space after a comma
				// becomes part of the phrase.
				String[] listaFrases = frases.split("\\,");
				for (String frase : listaFrases) {
					logger.debug("exec() Frase de criterio de reintento [" + frase + "]");
				}
				boolean repetir = true;
				// Each pass counts one attempt. An exception with a null description, or one
				// containing none of the phrases, is rethrown at once.
				while (repetir) {
					contador++;
					repetir = false;
					try {
						bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);
					} catch (APIException apie) {
						String desc = apie.getDescripcion();
						String found = null;
						if (desc == null) {
							throw apie;
						}
						for (String frase : listaFrases) {
							// The description is upper-cased but the phrase is not, so only
							// phrases written in upper case can match. If several match, the last
							// one is kept.
							if (desc.toUpperCase().indexOf(frase) != -1) {
								found = frase;
							}
						}
						if (found == null) {
							throw apie;
						} else {//realizar varios ping al equipo para ver si se recupera la red y enviar notificacion por correo del fallo de conexion.
							this.codigoErrorReintentos = apie.getCodigo();
							logger.warn("exec() " + found + " localizado. Realizamos ping y repetimos operacion");
							logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");
							// Starts a mail with the fixed code 9990909 on every matching failure.
							// mt is then non-null, so hayQueEnviarCorreo will not start another.
							mt = new MailThread(Gestor.equipoVO.getProvincia(), Gestor.equipoVO.getCodigoProvincialFarmacia(), xmlVO.getXml(), xml_api_ncd, ("sevem"), xml_api_ncd, sender.xmlDelNodo, "9990909", "Error de conexión al NCD", apie.getDescripcion(), 0);
							mt.start();
							int pings = nroPings();
							for (int i = 0; i < pings; i++) {
								Util.ping();
							}
							logger.warn("exec() " + found + ". Se ha realizado " + pings + " pings");
							Thread.sleep(tiempoSleepInt);
							// The limit is checked after the mail, pings and sleep. With the
							// default of 4, attempts 1 to 3 retry and a fourth failure is
							// rethrown; a limit of 0 or 1 allows only one attempt.
							if (contador >= nroVecesInt) {
								throw apie;
							}
							repetir = true;
						}//fin del else de caso de encontrar la frase de error y hacer pings a la red
					}//fin del catch de la captura de error.
				}//fin del while
			}//fin del else de caso de encontrar frases
			long end = System.currentTimeMillis();
			double inicio = beginNodo;
			double fin = end;
			// Example: 1234 ms gives 1.234 s. The replace below turns a comma decimal separator
			// into a dot.
			double segundos = (fin - inicio) / 1000;
			String duration = Util.formatter.format(segundos);
			Server.tLogger.info("Tiempo Comunicaciones: " + duration.replace(',', '.') + " sg");
			logger.info("<transaction> exec() " + this.timeInit + ".  Fin llamada NCD Duracion:  " + duration.replace(',', '.') + " sg</transaction>");

			logger.debug("<SEVEM>. Respuesta del nodo = \n " + new String(bytesxmlRespuesta));

			return postProcessXml(bytesxmlRespuesta);
		} catch (Exception ex) {
			logger.error("exec() Capturada excepcion: " + Util.stack2string(ex));
			APIException apie = null;
			// Exceptions that are not APIException are wrapped with code 9990000, and the stack
			// trace becomes the description.
			if (!(ex instanceof APIException)) {
				String msg = "GestorSinFirmaFarmaceutico.exec(). Error no esperado:\n" + Util.stack2string(ex);
				logger.error(msg);
				apie = new APIException("9990000", msg, "API");
			} else {
				apie = (APIException) ex;
				logger.error("exec() tipo de excepcion capturada: apiexception " + apie.toString());
			}

			//aqui no definir comprobarCorreoPorErrorPDS = true.
			logger.warn("exec() Error API, CODIGO " + apie.getCodigo());
			// For these three codes no mail is started. The flag is cleared so the finally block
			// does not start one either.
			if (apie.getCodigo() != null && (apie.getCodigo().equals("9990702") || apie.getCodigo().equals("9990701") || apie.getCodigo().equals("9990504"))) {//cancelada operacion por el usuario o bien abortada y no se envia correo.
				logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");
				this.comprobarCorreoPorErrorPDS = false;
				throw apie;
			}
			//Notificacion por correo si no se ha cancelado la operacion por el usuario
			mt = new MailThread(Gestor.equipoVO.getProvincia(), Gestor.equipoVO.getCodigoProvincialFarmacia(), xmlVO.getXml(), xml_api_ncd, ("sevem"), xml_api_ncd, sender.xmlDelNodo, apie.getCodigo(), apie.getDescripcionCorta(), apie.getDescripcion(), this.contador);
			mt.start();
			this.comprobarCorreoPorErrorPDS = false;
			throw apie;
		} finally {
			// Runs on both success and failure. The net time subtracts the selector window; for
			// example, a total of 5.0 s with a 2.0 s selector gives 3.0 s, and that net value is
			// what Tiempo Total logs.
			long end = System.currentTimeMillis();
			double ttot = (end - timeInit) / 1000.0;
			double tselector = (this.timePostSelector - this.timePreSelector) / 1000.0;
			String duration = Util.formatter.format(ttot);
			String durationNeto = Util.formatter.format(ttot - tselector);
			logger.info("<transaction>" + this.timeInit + ". FIN DEL EVENTO duracion Total: " + duration.replace(',', '.') + " sg </transaction>");
			logger.info("<transaction>" + this.timeInit + ". FIN DEL EVENTO duracion neta: " + durationNeto.replace(',', '.') + " sg </transaction>");
			Server.tLogger.info("Tiempo Total: " + durationNeto.replace(',', '.') + " sg");
			Server.tLogger.info("FIN DEL EVENTO");

			logger.debug("MultiServerThread.run() logica espera: \n");
			try {
				// Errors here are logged and swallowed so they do not replace the result or
				// exception of exec.
				String monitor = sender.getMonitorizacion();
				if (monitor != null) {
					logger.warn("<MONITORIZACION> exec() orden de monitorizacion activada: " + monitor);
					new Monitor(Gestor.equipoVO.getCodigoProvincialFarmacia(), monitor).start();
				}
			} catch (Exception e) {
				logger.error("exec() Error en logica de monitorizacion. " + Util.stack2string(e));
				//continuamos la ejecucion
			}
			logger.debug("exec() Bloque Finally para cerrar la sesion PKCS#7 contra la tarjeta criptográfica");
			try {
				// Both catch paths clear this flag, so a mail is attempted here only when no
				// exception reached the catch.
				if (this.comprobarCorreoPorErrorPDS) {
					hayQueEnviarCorreo(xmlVO.getXml(), xml_api_ncd, "sevem", xml_api_ncd, sender.xmlDelNodo);
				}
			} catch (Exception e) {
				logger.error("exec() Error no esperado en logica de envio de error " + Util.stack2string(e));
			}
		}
	}

	protected void hayQueEnviarCorreo(String agf_api_xml, String api_ncd_xml, String api_pds_xml, String pds_api_xml, String ncd_api_xml) throws APIException {
		logger.debug("hayQueEnviarCorreo() Inicio");

		// mt is non-null once this object has started a mail, so this method adds one only if none
		// was started. It passes contador and codigoErrorReintentos, which can record retries that
		// preceded a success.
		if (mt == null) {
			mt = new MailThread(Gestor.equipoVO.getProvincia(), Gestor.equipoVO.getCodigoProvincialFarmacia(), agf_api_xml, api_ncd_xml, api_pds_xml, pds_api_xml, ncd_api_xml, contador,this.codigoErrorReintentos);
			mt.start();
		}
	}

	protected void checkCompresion() throws APIException {
		String isDataToBeCompressed = Conf.getProperty("compresion", false);
		if (isDataToBeCompressed != null && "true".equalsIgnoreCase(isDataToBeCompressed)) {
		}
		//la compresion se activa siempre, independientemente de la configuracion
		this.comprimido = true;
	}

	/**
	 * Cifra un XML.
	 */
	protected byte[] cifra(byte[] xml, X509Certificate cer_sergas) throws APIException {
		logger.debug("cifra() Inicio");
		return Cifrador.cifra(xml, cer_sergas);
	}

	/**
	 * Any failure from Firmador is rethrown with code 9990303; an APIException keeps its
	 * description, and other exceptions get e.toString() as theirs.
	 */
	protected byte[] firma(byte[] xmlCifrado, RSAPrivateKey prkequipo, Certificate[] cadenaCertificados) throws APIException {
		logger.debug("firma() Inicio");
		try {
			return Firmador.firma(xmlCifrado, prkequipo, cadenaCertificados);
		} catch (APIException e) {
			e.setCodigo("9990303", "API");
			throw e;
		} catch (Exception e) {
			APIException apie = new APIException();
			apie.setCodigo("9990303", "API");
			apie.setDescripcion(e.toString());
			throw apie;
		}
	}

	@Override
	public Object postProcessXml(Object xml) throws APIException {

		// The reply bytes are decoded with the platform default charset. Only the token's presence
		// is logged, never its value.
		String xmlStr = new String((byte[]) xml);
		logger.info("<SEVEN> XML recibido del nodo "+Util.removeSensibleData(xmlStr));
		String tokenPath = "//Token";
		String token = UtilXML.recuperaDatoXPath(xmlStr,tokenPath, true);
		String datePath = "//ValidoHasta";
		String date = UtilXML.recuperaDatoXPath(xmlStr,datePath, true);
		logger.info("<SEVEN> token recibido del nodo " + (token != null ? "***" : null));
		logger.info("<SEVEN> fecha de validez recibida del nodo " +date);
		// Token and date are concatenated into a fixed response with code NE0000 and the current
		// timestamp, without XML escaping; a null value becomes the text "null".
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?> <tns:RespuestaTokenSevem xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaTokenSevem/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaLoginSevem_1.0.xsd\"><RespuestaOperacion>  <FechaHora>"+Util.getFechaFormatada(null)+"</FechaHora>  <CodigoRespuesta>NE0000</CodigoRespuesta> <DescripcionCorta>Operación realizada correctamente</DescripcionCorta> <Descripcion>Operación de recuperacion de token seguridad SEVEM ejecutado con exito</Descripcion> </RespuestaOperacion> <TokenSevem> <Token>"+token+"</Token> <ValidoHasta>"+date+"</ValidoHasta> </TokenSevem> </tns:RespuestaTokenSevem>";
	}

	@Override
	public Object confirmacionAlNodo(Object xml) throws APIException {
		// No confirmation message is sent for this request.
		return null;
	}

	/**
	 * The response code is read with the two-argument lookup, and both descriptions with the flag
	 * false. A lookup failure is recoded 9990106. A code different from PDS.OKCODE is thrown with
	 * the returned code and long description, marked as coming from PDS.
	 */
	public void verificacionErrorPDS(String xml) throws APIException {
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
		} catch (APIException e) {
			e.setCodigo("9990106", "API");
			throw e;
		}

		if (!Conf.getProperty("PDS.OKCODE").equals(codigo)) {
			logger.error("GestorSinFirmaFarmaceutico.verificacionErrorNCD() Incidencia detectada. Entorno: PDS:\n\t" + codigo + "\n\t" + descCorta + "\n\t" + desc);
			throw new APIException(codigo, desc, "PDS");
		}
	}

	@Override
	public String getName() {
		return "GestorLoginSevem";
	}

	/**
	 * Wraps construyeCabecera and recodes its failures to 9990111.
	 */
	public String addNCDHeader() throws APIException {
		try {
			return construyeCabecera(xmlVO);
		} catch (APIException e) {
			e.setCodigo("9990111", "API");
			throw e;
		}
	}

	/**
	 * farmaceutico must be set before the call. Each insertaNodo call works on the previous
	 * result, so Version goes in at position 0 relative to //Software and the later nodes at
	 * position 1. Values are inserted without escaping.
	 */
	public String construyeCabecera(XMLDataVO xmlDataVO) throws APIException {
		logger.debug("construyeCabecera() Construyendo la cabecera de la peticion, version asociada: " + this.FichXsdVersion);

		String laVersion = "<Version>" + this.FichXsdVersion + "</Version>";
		String laFecha = "<FechaHora>" + Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha")) + "</FechaHora>";
		String elIdFarmaceutico = "<IdFarmaceutico>"
				+ "<NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>"
				+ "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>"
				+ "<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos>"
				+ "</IdFarmaceutico>";
		String elIdFarmacia = "<IdFarmacia>"
				+ "<CodigoNacionalFarmacia>" + Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia>"
				+ "</IdFarmacia>";
		String xpath = null;

		xpath = "//Software";

		String xmlpeticion = xmlDataVO.getXml();

		// Version
		String aux1 = UtilXML.insertaNodo(xpath, laVersion, xmlpeticion, 0);

		//Idioma
		String xpathidioma = "//Idioma";
		// Checked against the original request rather than aux1, so GA is added only when the
		// caller sent no Idioma.
		if (!UtilXML.existeElemento(xmlpeticion, xpathidioma)) {
			String elIdioma = "<Idioma>GA</Idioma>";
			aux1 = UtilXML.insertaNodo(xpath, elIdioma, aux1, 1);
		}

		// Idfarmacia
		String aux2 = UtilXML.insertaNodo(xpath, elIdFarmacia, aux1, 1);

		// Idfarmaceutico
		String aux3 = UtilXML.insertaNodo(xpath, elIdFarmaceutico, aux2, 1);

		//Fecha
		String xmlFinal = UtilXML.insertaNodo(xpath, laFecha, aux3, 1);

		return xmlFinal;

	}

	public String construyeXmlPeticionNCD(byte[] datosSevem) throws APIException {
		// Base64 of the signed bytes becomes the MensajeSevem text.
		String petInternaSevem = new String(Base64.encode(datosSevem));//contenido seriado del sevem codificado en base 64.
		logger.debug("petInternaSevem :" + petInternaSevem);
		logger.debug("construyeXmlPeticionNCD() Construyendo mensaje");

		// The password goes in CDATA, with each "]]>" split across two sections. For example,
		// "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which parses back to "a]]>b". The user
		// name is lower-cased and escaped.
		String xmlNcdSevem = "<?xml version=\"1.0\"?> "
				+ "<tns:PeticionTokenSevem xmlns:tns=\"http://NCD/eReceita/request/NCD_Peticion_Token_Sevem/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"NCD_Peticion_Token_Sevem_v1.0.xsd\">"
				+ "  <infopeticion>"
				+ "    <idTransaccion>" + this.infoPeticionVO.getIdTransaccion() + "</idTransaccion>"
				+ "   <datosAGF>"
				+ "       <nombre>" + this.infoPeticionVO.getNombreAGF() + "</nombre>"
				+ "       <version>" + this.infoPeticionVO.getVersionAGF() + "</version>"
				+ "       <esquemaAGF>"
				+ "        <nombre>" + this.infoPeticionVO.getEsquemaAGF() + "</nombre>"
				+ "      </esquemaAGF>"
				+ "   </datosAGF>"
				+ "   <versionAPI>" + this.infoPeticionVO.getVersionAPI() + "</versionAPI>"
				+ "   <lecturaBanda>false</lecturaBanda>"
				+ "    </infopeticion>"
				+ "<operation>-</operation> "
				+ "<MensajeSevem>" + petInternaSevem + "</MensajeSevem> <Usuario>" + escaparTextoXml(this.usuario.toLowerCase()) + "</Usuario> <Clave><![CDATA[" + String.valueOf(this.clave).replace("]]>", "]]]]><![CDATA[>") + "]]></Clave> ";


		xmlNcdSevem = xmlNcdSevem + "</tns:PeticionTokenSevem>";
		// (?s) lets the mask span line breaks, and the greedy match runs from the first <Clave> to
		// the last </Clave>.
		logger.debug("construyeXmlPeticionNCD() Mensaje xml SEVEN construido \n " + Util.removeBase64Stuff(xmlNcdSevem.replaceAll("(?s)<Clave>.*</Clave>", "<Clave>****</Clave>")));
		return xmlNcdSevem;
	}

	/**
	 * Escapes the five XML special characters, so "a&b" becomes "a&amp;b". The text must not be
	 * null.
	 */
	private static String escaparTextoXml(String texto) {
		StringBuilder sb = new StringBuilder(texto.length());
		// Each character is handled on its own, so an existing entity is escaped again: "&amp;"
		// becomes "&amp;amp;".
		for (char c : texto.toCharArray()) {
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

	@Override
	public String getXMLError(APIException e) {
		// Uses the same root element and namespace as the success response built in
		// postProcessXml.
		return e.getXmlError("RespuestaTokenSevem", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaTokenSevem/v1_0", getSchemaLocationDeRespuesta("RespuestaLoginSevem_1.0.xsd"));
	}

	@Override
	public Object preProcessXml() throws APIException {
		// The transaction id is derived from the provincial pharmacy code.
		this.infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());

		String fabricanteNombre = "AGF";
		String fabricanteVersion = "-";
		// These are static fields, so the fixed name "AGF" and version "-" are visible to every
		// user of APIServerSocket.
		APIServerSocket.fabricanteAGF = fabricanteNombre;
		APIServerSocket.versionAGF = fabricanteVersion; //se establece la version del AGF a un valor especial.
		String esquema = xmlVO.getEsquema();

		this.infoPeticionVO.setNombreAGF(fabricanteNombre);
		this.infoPeticionVO.setVersionAGF(fabricanteVersion);
		this.infoPeticionVO.setEsquemaAGF(esquema);
		// The schema version is set only when the incoming request carries one.
		if (xmlVO.getVersion() != null) {
			this.infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
		}
		// Both values come from the incoming request XML; only the user name is logged in clear.
		this.usuario=UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Usuario", true);
		 this.clave=UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Clave", true);
		 logger.info("<-SEVEM-> usuario: "+this.usuario);
		 logger.debug("<-SEVEM-> Clave: ****");

		// Returns null; callers rely only on the state set above.
		return null;
	}
}
