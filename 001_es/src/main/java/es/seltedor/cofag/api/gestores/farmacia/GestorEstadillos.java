package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.crypto.Cifrador;
import es.seltedor.cofag.api.crypto.Firmador;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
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

/**
 * Gestor para el envio de estadillos al NCD.
 */
public class GestorEstadillos extends Gestor {
	
	
	
	static Logger	logger	= Logger.getLogger(GestorEstadillos.class);
	
	
	
	
	
	public void setVersion() {}
	
	
	
	
	protected static final int	NO_CARDS_INSERTED		= 0;
	protected static final int	ONE_CARD_INSERTED		= 1;
	protected static final int	OPERATION_CANCELED		= -1;
	protected static final int	OPERATION_ABORTED		= -2;
	protected static final int	OPERATION_OKBTNPRESSED	= 0;
	
	
	
	
	/** Valores a rellenar en preprocesado del XML */
	protected InfoPeticionVO	infoPeticionVO				= null;
	
	
	
	
	
	/**
	 * 
	 * Codigo de error que hace saltar el criterio de reintento. Se usara en
	 * el mensaje de error al agente facturador.
	 */
	protected String	codigoErrorReintentos	= null;
	
	/** Comprimir el xml antes de enviarlo */
	protected Boolean	comprimido				= false;
	
	/** Version del fich. XSD de la peticion, usado en la cabecera */
	protected String	FichXsdVersion			= "1.0";
	
	/** Para forzar la presentacion del selector de tarjeta por pantalla */
	protected boolean	forzarSelector			= false;
	
	/**
	 * Para mantener informacion del ultimo id seleccionado, por si hay que
	 * firmar mas de una vez
	 */
	protected String	idSlotSeleccionado		= null;
	
	protected X509Certificate	certificadoFarmaceuticoX509	= null;
	
	protected String			numeroColegiado;
	protected FarmaceuticoVO	farmaceutico;
	
	/** Numero de intentos de envio realizados */
	protected int				contador	= 0;
	
	private String				usuario;
	private String				clave;
	
	
	
	/**
	 * infoPeticionVO is never null after construction.
	 */
	public GestorEstadillos() {
		infoPeticionVO = new InfoPeticionVO();
	}
	
	
	/**
	 * 
	 * Metodo que provoca la ejecucion de la logica de negocio: envia el
	 * estadillo al NCD, con reintentos si procede
	 * 
	 * @throws APIException
	 */
	@Override
	public Object exec() throws APIException {
		
		// inicializamos la variable donde se pone el tiempo de inicio
		initLogTiempos();
		
		// Para guardar el xml tal y como se envia al NCD, se envia para las
		// estadisticas
		String xml_api_ncd = null;
		
		// Created before the try so that the catch and finally blocks can still read xmlDelNodo
		// and the monitoring order after a failed send.
		SenderNoSergas sender = new SenderNoSergas();
		
		sender.charsetDecompresion = "UTF-8";
		
		try {
			// equipoVO comes from the keystore; read it here, not only after another request did.
			leerKeystoreYCerts();
			preProcessXml();
			
			// preProcessXml returns null in this class, so the XML to send is always taken from
			// xmlVO.
			xml_api_ncd = xmlVO.getXml();
			
			{// rellenamos el campo CodigoFarmacia, si no lo trae
				// Added only when absent, so a value supplied by the caller is kept.
				if (!UtilXML.existeElemento(xml_api_ncd, "//CodigoFarmacia")) {
					String codigo = "<CodigoFarmacia>" + equipoVO.getCodigoProvincialFarmacia() + "</CodigoFarmacia>";
					xml_api_ncd = UtilXML.insertaNodo("//NumeroPaquete", codigo, xml_api_ncd, 0);
				}
			}
			{// rellenamos el campo FechaEnvio, si no lo trae
				// Added only when absent, so a date supplied by the caller is kept.
				if (!UtilXML.existeElemento(xml_api_ncd, "//FechaEnvio")) {
					String fecha = "<FechaEnvio>" + Util.getFechaFormatada("dd-MM-yyyy") + "</FechaEnvio>";
					xml_api_ncd = UtilXML.insertaNodoIn("/DatosEstadillo", fecha, xml_api_ncd);
				}
			}
			
			
			
			logger.info("<Estadillo> exec() XML API -> NCD: \n" + Util.removeSensibleData(xml_api_ncd));
			logger.info("<transaction>" + timeInit + ".Comienzo llamada NCD.</transaction>");
			Server.tLogger.info("Nro bytes ida: " + xml_api_ncd.getBytes().length);
			long beginNodo = System.currentTimeMillis();
			
			byte[] bytesxmlRespuesta = null;
			
			// Missing, empty or unparsable settings fall back to 4 attempts and 500 ms.
			String frases = Conf.getProperty("api.reintentar.frases", false);
			String nroVeces = Conf.getProperty("api.reintentar.veces", false);
			int nroVecesInt = 4;
			String tiempoSleep = Conf.getProperty("api.reintentar.tiempo.sleep", false);
			int tiempoSleepInt = 500;
			
			if (nroVeces != null && !nroVeces.equals("")) {
				try {
					nroVecesInt = Integer.parseInt(nroVeces);
				}
				catch (Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.veces = " + nroVeces + ". Se le da el valor 4 por defecto");
					nroVecesInt = 4;
				}
			}
			
			if (tiempoSleep != null && !tiempoSleep.equals("")) {
				try {
					tiempoSleepInt = Integer.parseInt(tiempoSleep);
				}
				catch (Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = " + tiempoSleep + ". Se le da el valor 500 por defecto");
					tiempoSleepInt = 500;
				}
			}
			
			// With no phrases configured, the XML is sent exactly once and any failure goes
			// straight to the catch.
			if (frases != null && !frases.trim().equals("")) {
				// enviamos y reintentamos si el error contiene alguna de las frases
				String[] fr = frases.split("\\,");
				for (String frase : fr) {
					logger.debug("exec() Frase de criterio de reintento [" + frase + "]");
				}
				
				boolean repetir = true;
				while (repetir) {
					
					contador++;
					
					repetir = false;
					
					try {
						bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);
					}
					catch (APIException apie) {
						String desc = apie.getDescripcion();
						String found = null;
						if (desc != null) {
							
							for (String frase : fr) {
								// Only the description is upper-cased, and phrases are split on
								// commas without trimming, so phrases must be configured in upper
								// case with no spaces around the commas to match.
								if (desc.toUpperCase().indexOf(frase) != -1) {
									found = frase;
								}
							}
							
							// REINTENTAR
							if (found != null) {
								
								// Recuperamos el codigo de error para pasarlo
								// al MailThread posteriormente si es necesario.
								codigoErrorReintentos = apie.getCodigo();
								
								logger.warn("exec() " + found + " localizado. Realizamos ping y repetimos operacion");
								logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");
								
								// A mail with code 9990909 goes out on every retryable failure.
								// Because mt is then set, hayQueEnviarCorreo in the finally block
								// will not start another mail.
								mt = new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), xmlVO.getXml(), xml_api_ncd, "vales", xml_api_ncd, sender.xmlDelNodo, "9990909", "Error de conexión al NCD", apie.getDescripcion(), 0);
								mt.start();
								
								String strpings = Conf.getProperty("nro.pings", false);
								int pings = 4;
								if (strpings != null) {
									// A non-numeric nro.pings throws NumberFormatException, which
									// the outer catch wraps as 9990000.
									pings = Integer.parseInt(strpings);
								}
								
								for (int i = 0; i < pings; i++) {
									Util.ping();
								}
								
								logger.warn("exec() " + found + ". Se ha realizado " + pings + " pings");
								
								// The pause is in milliseconds. An interruption here also ends up
								// wrapped as 9990000.
								Thread.sleep(tiempoSleepInt);
								
								// contador counts every send, including the first. With the
								// default of 4, there are at most 4 sends, and the last failure is
								// rethrown unchanged.
								if (contador >= nroVecesInt) {
									
									throw apie;
								}
								
								repetir = true;
							}
							else {
								// A description that matches no phrase, or a null description,
								// fails at once with no retry.
								throw apie;
							}
						}
						else {
							throw apie;
						}
					}
				}
			}
			else {// no hay frases
				contador++;
				bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);
			}
			
			long end = System.currentTimeMillis();
			
			// Elapsed milliseconds are turned into seconds, so 1500 ms is logged as 1.5 sg.
			double tiempoInicio = (double) beginNodo;
			double tiempoFin = (double) end;
			double duracionSg = (tiempoFin - tiempoInicio) / 1000.;
			
			String duration = Util.formatter.format(duracionSg);
			// The formatter may write a decimal comma, so it is turned into a point to keep the
			// logged figure uniform.
			Server.tLogger.info("Tiempo Comunicaciones: " + duration.replace(',', '.') + " sg");
			logger.info("<transaction> exec() " + timeInit + ".  Fin llamada NCD Duracion:  " + duration.replace(',', '.') + " sg</transaction>");
			
			return postProcessXml(bytesxmlRespuesta);
			
		}
		catch (Exception ex) {
			logger.error("exec() Capturada excepcion: " + Util.stack2string(ex));
			
			APIException apie = null;
			
			// si no es una apiexception, queremos regeneralo como tal
			if (!(ex instanceof APIException)) {
				String msg = "GestorSinFirmaFarmaceutico.exec(). Error no esperado:\n" + Util.stack2string(ex);
				logger.error(msg);
				// crear una apiexception
				apie = new APIException("9990000", msg, "API");
			}
			else {
				apie = (APIException) ex;
				logger.error("exec() tipo de excepcion capturada: apiexception " + apie.toString());
			}
			
			logger.warn("exec() Error API, CODIGO " + apie.getCodigo());
			
			// Operaciones canceladas por el usuario: no se envia correo
			if (apie.getCodigo() != null && (apie.getCodigo().equals("9990702") || apie.getCodigo().equals("9990701") || apie.getCodigo().equals("9990504"))) {
				logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");
				comprobarCorreoPorErrorPDS = false;
				throw apie;
			}
			
			
			// contador tells the mail how many sends were attempted before giving up.
			mt = new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), xmlVO.getXml(), xml_api_ncd, "vales", xml_api_ncd, sender.xmlDelNodo, apie.getCodigo(), apie.getDescripcionCorta(), apie.getDescripcion(), contador);
			
			mt.start();
			
			// Cleared so that the finally block does not send a second mail for the same error.
			comprobarCorreoPorErrorPDS = false;
			
			
			
			throw apie;
			
			
		}
		
		finally {
			long end = System.currentTimeMillis();
			
			double ttot = (double) (end - timeInit) / 1000;
			// The net time leaves out the time spent in the card selector. For example, 10 s in
			// total with 3 s in the selector logs 7 s net.
			double tselector = (double) (timePostSelector - timePreSelector) / 1000;
			String duration = Util.formatter.format(ttot);
			
			String durationNeto = Util.formatter.format(ttot - tselector);
			logger.info("<transaction>" + timeInit + ". FIN DEL EVENTO duracion Total: " + duration.replace(',', '.') + " sg </transaction>");
			logger.info("<transaction>" + timeInit + ". FIN DEL EVENTO duracion neta: " + durationNeto.replace(',', '.') + " sg </transaction>");
			Server.tLogger.info("Tiempo Total: " + durationNeto.replace(',', '.') + " sg");
			
			Server.tLogger.info("FIN DEL EVENTO");
			
			logger.debug("MultiServerThread.run() logica espera: \n");
			
			// Logica de monitorizacion
			try {
				String monitor = sender.getMonitorizacion();
				
				if (monitor != null) {
					logger.warn("<MONITORIZACION> exec() orden de monitorizacion activada: " + monitor);
					new Monitor(equipoVO.getCodigoProvincialFarmacia(), monitor).start();
				}
			}
			catch (Exception e) {
				logger.error("exec() Error en logica de monitorizacion. " + Util.stack2string(e));
			}
			
			logger.debug("exec() Bloque Finally para cerrar la sesion PKCS#7 contra la tarjeta criptográfica");
			
			try {
				// Still true only when neither error path in the catch cleared it.
				// hayQueEnviarCorreo then sends only if no mail thread was started during this
				// call.
				if (comprobarCorreoPorErrorPDS) {
					
					hayQueEnviarCorreo(xmlVO.getXml(), xml_api_ncd, "vales", xml_api_ncd, sender.xmlDelNodo);
				}
			}
			catch (Exception e) {
				logger.error("exec() Error no esperado en logica de envio de error " + Util.stack2string(e));
			}
		}
	}
	
	/**
	 * Funcion para probar si hay que enviar un e-mail informativo
	 * 
	 * @param agf_api_xml
	 * @param api_ncd_xml
	 * @param api_pds_xml
	 * @param pds_api_xml
	 * @param ncd_api_xml
	 * @throws APIException
	 */
	protected void hayQueEnviarCorreo(String agf_api_xml, String api_ncd_xml, String api_pds_xml, String pds_api_xml, String ncd_api_xml) throws APIException {
		logger.debug("hayQueEnviarCorreo() Inicio");
		
		// A non-null mt means a mail was already started in this execution, so at most one is
		// started here.
		if (mt == null) {
			mt = new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), agf_api_xml, api_ncd_xml, api_pds_xml, pds_api_xml, ncd_api_xml, contador, codigoErrorReintentos);
			mt.start();
		}
	}
	
	/**
	 * Encapsula el cifrado
	 * 
	 * @param xml
	 * @param cer_sergas
	 * @return
	 * @throws APIException
	 */
	protected byte[] cifra(byte[] xml, X509Certificate cer_sergas) throws APIException {
		logger.debug("cifra() Inicio");
		
		return Cifrador.cifra(xml, cer_sergas);
	}
	
	
	/**
	 * @param xmlCifrado
	 * @return
	 * @throws APIException
	 */
	protected byte[] firma(byte[] xmlCifrado, RSAPrivateKey prkequipo, Certificate[] cadenaCertificados) throws APIException {
		logger.debug("firma() Inicio");
		
		try {
			return Firmador.firma(xmlCifrado, prkequipo, cadenaCertificados);
		}
		catch (APIException e) {
			// Every signing failure is reported with code 9990303. Non-API exceptions are wrapped,
			// using their toString as the description.
			e.setCodigo("9990303", "API");
			throw e;
		}
		catch (Exception e) {
			APIException apie = new APIException();
			apie.setCodigo("9990303", "API");
			apie.setDescripcion(e.toString());
			throw apie;
		}
		
	}
	
	
	
	/**
	 * Postprocesado del XML
	 */
	@Override
	public Object postProcessXml(Object xml) throws APIException {
		
		// Decoded with the platform default charset.
		String xmlStr = new String((byte[]) xml);
		
		return xmlStr;
	}
	
	
	
	
	
	/**
	 * Devolver Nombre concreto de la clase. Por ejemplo: GestorConFirma,
	 * GestorSinFirma.
	 */
	@Override
	public String getName() {
		return "GestorEstadillos";
	}
	
	
	
	/**
	 * Inserta la cabecera del NCD con los valores por defecto definidos
	 * 
	 * @return
	 * @throws APIException
	 */
	public String addNCDHeader() throws APIException {
		try {
			
			return construyeCabecera(xmlVO);
			
		}
		catch (APIException e) {
			// Any header failure is reported as 9990111, replacing the code set by
			// construyeCabecera.
			e.setCodigo("9990111", "API");
			throw e;
		}
	}
	
	
	/**
	 * Intenta construir la cabecera, y devuelve el xml resultando
	 * 
	 * @param xmlDataVO
	 * @return
	 */
	public String construyeCabecera(XMLDataVO xmlDataVO) throws APIException {
		
		// farmaceutico must be set before this call, because its getters are read without a null
		// check.
		logger.debug("construyeCabecera() Construyendo la cabecera de la peticion, version asociada: " + FichXsdVersion);
		
		// Elementos comunes
		// Version. Siempre viene el atributo xml
		String laVersion = "<Version>" + FichXsdVersion + "</Version>";
		// FechaHora.-Fecha y hora.
		String laFecha = "<FechaHora>" + Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha")) + "</FechaHora>";
		// IDFarmaceutico.- Identificativo del
		// farmacéutico
		String elIdFarmaceutico = "<IdFarmaceutico><NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado><NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico><Apellidos>" + farmaceutico.getApellidos() + "</Apellidos></IdFarmaceutico>";
		// IdFarmacia: Identificativo de la farmacia
		// IdFarmacia.CodigoFarmacia
		String elIdFarmacia = "<IdFarmacia><CodigoNacionalFarmacia>" + equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia></IdFarmacia>";
		
		String xpath = "//Software";
		// Insertamos Versión delante de Software
		String xmlpeticion = xmlDataVO.getXml();
		String aux1 = UtilXML.insertaNodo(xpath, laVersion, xmlpeticion, 0);
		
		String xpathidioma = "//Idioma";
		// The check runs on the incoming XML. If Idioma is missing, GA is used.
		if (!UtilXML.existeElemento(xmlpeticion, xpathidioma)) {
			String elIdioma = "<Idioma>GA</Idioma>";
			aux1 = UtilXML.insertaNodo(xpath, elIdioma, aux1, 1);
		}
		
		String aux2 = UtilXML.insertaNodo(xpath, elIdFarmacia, aux1, 1);
		String aux3 = UtilXML.insertaNodo(xpath, elIdFarmaceutico, aux2, 1);
		String aux4 = UtilXML.insertaNodo(xpath, laFecha, aux3, 1);
		
		return aux4;
	}
	
	
	/**
	 * Método para generar la respuesta de error para el virtual farmacéutico.
	 * El método definido en la clase padre/abstracta lo sobreescribe para
	 * indicar el proceso y envolver el contenido.
	 */
	@Override
	public String getXMLError(APIException e) {
		
		// ***************************************************************************
		// PRECONDITION: En e estan seteados tanto codigo como descripcion
		// ***************************************************************************
		return e.getXmlError("RespuestaEstadillos", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaEstadillosFacturacion/v1_0", getSchemaLocationDeRespuesta("RespuestaEstadillosFacturacion_1.0.xsd"));
		
	}
	
	
	@Override
	public Object preProcessXml() throws APIException {
		return null;
	}
	
	@Override
	public Object confirmacionAlNodo(Object xml) throws APIException {
		return null;
	}
	
	
	
}
