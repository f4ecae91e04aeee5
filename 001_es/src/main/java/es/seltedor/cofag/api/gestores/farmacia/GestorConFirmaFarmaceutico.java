/*
 * Runs one signed request from a pharmacy to a remote node for a pharmacist who identifies with a
 * crypto card. The flow is fixed: cardInit gets the pharmacist certificate and card session,
 * preProcessXml builds the payload, cifra encrypts it for cer_sergas, firma signs it with the
 * equipment key, and construyeXmlPeticionNCD wraps it. The wrapped request is then validated, sent
 * with optional retries, and the reply is verified, decoded, decrypted and passed through
 * confirmacionAlNodo and postProcessXml. The certificate, PIN and slot for a patient document live
 * in the shared Gestor.cache, so one request can reuse what an earlier one read from the card. The
 * timing fields are filled during the run and read in exec's finally block to log gross and net
 * durations.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.crypto.CardMaster3;
import es.seltedor.cofag.api.crypto.Firmador;
import es.seltedor.cofag.api.crypto.util.CryptoUtil;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.threads.MailThread;
import es.seltedor.cofag.api.transport.SenderFarmacia;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Monitor;
import es.seltedor.cofag.api.util.Util;

import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 * Abstract base that adds card login, PIN entry and cached card data to the unsigned flow;
 * subclasses provide the XML hooks used by exec.
 */
public abstract class GestorConFirmaFarmaceutico extends GestorSinFirmaFarmaceutico {

	static Logger logger = Logger.getLogger(GestorConFirmaFarmaceutico.class);

	/**
	 * Null means no PIN has been obtained yet. solicitarPin prompts only while it is null, and
	 * hayDatosDeCache can fill it from the cache instead.
	 */
	protected String pin=null;
	/** Datos de la tarjeta remota elegida por el usuario; null si la tarjeta es local. */
	protected Object remoteDataSelectedCard = null;
	/**
	 * Set at the start and end of solicitarPin. If no PIN is requested both stay 0, so the PIN
	 * time subtracted in exec's finally block is 0.
	 */
	public long timePrePin = 0;
	public long timePostPin = 0;
	/**
	 * Milliseconds spent in the last firmaFarmaceutico call; each call overwrites it.
	 */
	public long timeFirma = 0;
	
	

	/**
	 * Encrypted and signed payload from the latest exec, kept public after the call returns.
	 */
	public byte[] xmlFirmado = null;

	@Override
	public Object exec() throws APIException
	{
		initLogTiempos();

		logger.info("exec() Inicializando tarjeta criptografica.");

		// Runs once per process through a static flag. Class.forName also runs CardMaster3's
		// static initialiser, but only for API values 1, 2 and 4; the flag is set either way.
		if (! Server.lectura_tarjetas_inicializadas )
		{
			if (Server.API==1 || Server.API==2 || Server.API == 4) {
				try {
					Class.forName("es.seltedor.cofag.api.crypto.CardMaster3");
				} catch (ClassNotFoundException e1) {
					logger.error(Util.stack2string(e1));
				}
			}
			Server.lectura_tarjetas_inicializadas = true;
			logger.info("exec() Tarjeta criptografica inicializada.");
		}

		logger.debug("exec() Inicio procesamiento peticion: \n"+ Util.prettyPrint(xmlVO.getXml()));
		String xml_api_pds=null;
		String xml_api_ncd=null;
		String xml_pds_api=null;
		byte[] xmlCifrado;
		SenderFarmacia sender=new SenderFarmacia();

		Logger.getRootLogger().getLevel().toString();

		try{
			checkCompresion();
			setVersion();
			leerKeystoreYCerts();
			// Time spent in cardInit, which includes card selection, is measured here so the
			// finally block can subtract it from the total.
			timePreSelector = System.currentTimeMillis();
			cardInit(); //Iniciamos la tarjeta
			timePostSelector = System.currentTimeMillis();
			if (certificadoFarmaceuticoX509 == null ){
				throw new APIException("9990000", "No se ha podido recuperar el certificado del farmaceutico", "API");
			}
			logger.info("exec() CERTIFICADO FARMACEUTICO: "+ certificadoFarmaceuticoX509.toString());

			// Invocamos al preprocessXml
			xml_api_pds = (String)preProcessXml();
			
			// The card session is closed once preProcessXml is done; the encryption and signing
			// below use cer_sergas and prkequipo rather than the card.
			cardMaster.closeSession();

			logger.info("XML API PDS " + xml_api_pds);

			// On a Linux UTF host the payload is encoded as Windows-1252 explicitly; elsewhere
			// getBytes() uses the platform default charset.
			if (Server.isLinuxUTF) {
				xmlCifrado = cifra(xml_api_pds.getBytes("Windows-1252"), cer_sergas);
								
			}else{
				xmlCifrado = cifra(xml_api_pds.getBytes(), cer_sergas);
			}
			
			logger.info("FORZADO DE UTF 2");
			
			xmlFirmado = firma(xmlCifrado, prkequipo, cadenaCertificados);

			xml_api_ncd = construyeXmlPeticionNCD(xmlFirmado,certificadoFarmaceuticoX509);
			logger.debug("exec(). XML PETICION AL NCD = \n" + Util.prettyPrint(xml_api_ncd));

			llamaValidator(xml_api_ncd, "validacion.api.ncd");

			// At debug level both messages are logged with base64 content stripped. Otherwise they
			// are logged at info with sensitive data removed, except the two narcotics register
			// operations, which are not logged at all.
			if (logger.isDebugEnabled()) {
				logger.debug("exec() XML API -> NCD: \n" + Util.removeBase64Stuff(xml_api_ncd));
				logger.debug("exec() XML API -> PDS: \n" + Util.removeBase64Stuff(xml_api_pds));
			}else
				if (operation.equals("estupefacientes_RegistrarLibro") || operation.equals("estupefacientes_RegistrarDeclaracion")) {
					//No se muestran las peticiones de estupefacientes
				} else {
				logger.info("exec() XML API -> NCD: \n" + Util.removeSensibleData(xml_api_ncd));
				logger.info("exec() XML API -> PDS: \n" + Util.removeSensibleData(xml_api_pds));
			}

			logger.info("exec() <transaction>"+timeInit +". Comienzo llamada NCD.</transaction>");

			//Begin transaction time
			Server.tLogger.info("Nro bytes ida: "+xml_api_ncd.getBytes().length);

			long begin = System.currentTimeMillis();

			byte[] bytesxmlRespuesta = null;

			String frases=Conf.getProperty("api.reintentar.frases",false);
			String nroVeces= Conf.getProperty("api.reintentar.veces",false);
			// Defaults apply when a property is missing, empty or not an integer: 4 attempts and
			// 500 ms between them.
			int nroVecesInt=4; /*Este es el valor por defecto para el numero de veces que se*/
							   /* va a tratar de reintentar el envio del formulario en caso*/
							   /* de error */
			String tiempoSleep= Conf.getProperty("api.reintentar.tiempo.sleep",false);
			/*Define el tiempo que se espera entre un reintento y otro en el caso de error */
			int tiempoSleepInt=500;

			//comprobacion de que el valor leido es un entero
			if (nroVeces!=null && !nroVeces.equals("")){
				try {
					nroVecesInt = Integer.parseInt(nroVeces);
				} catch (Exception e){
					logger.error("exec() Error parseando a entero la "+
						"variable api.reintentar.veces = "+nroVeces + ". Se le da el valor 4 por defecto");
					nroVecesInt=4;
				}
			}

			//comprobacion de que el valor leido es un entero
			if (tiempoSleep!=null && !tiempoSleep.equals("")){
				try {
					tiempoSleepInt = Integer.parseInt(tiempoSleep);
				} catch (Exception e){
					logger.error("exec() Error parseando a entero la "+
						"variable api.reintentar.tiempo.sleep = "+tiempoSleep + ". Se le da el valor 500 por defecto");
					tiempoSleepInt=500;
				}
			}

			// Retries happen only when retry phrases are configured; with none, the single send in
			// the else branch is the only attempt.
			if (frases!=null && !frases.trim().equals("")){
				String[] listaFrases =frases.split("\\,");
				for (String frase : listaFrases) {
					logger.debug("exec() Frase de criterio de reintento ["+frase+"]");
				}
				boolean repetir=true;
				// contador is a field that counts every send attempt across the loop, and the
				// error mail reports it.
				while (repetir) {
					contador++;
					repetir = false;

					try {


						// Set before sending so the finally block logs timings only when a send
						// was actually attempted.
						intentoDeEnvioActivo = true;
						bytesxmlRespuesta=sender.send(xml_api_ncd.getBytes(),comprimido);

					} catch (APIException apie) {
						String desc=apie.getDescripcion();
						String found = null;
						if (desc==null) throw apie;
						for (String frase : listaFrases) {
							// Only the description is upper-cased, so a phrase matches only if it
							// is written in upper case. Phrases are not trimmed, so "A, B" yields
							// " B" with a leading space. If several phrases match, the last one
							// wins.
							if (desc.toUpperCase().indexOf(frase) != -1) {
								found=frase;
							}
						}
						if (found != null) {
							logger.warn("exec() "+found+"localizado. Realizamos ping y repetimos operacion");
							logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");

							// A notification mail with code 9990909 is sent on every matched
							// failure, including the last one.
							mt = new MailThread(Gestor.equipoVO.getProvincia(),
								Gestor.equipoVO.getCodigoProvincialFarmacia(),
								xmlVO.getXml(), xml_api_ncd, xml_api_pds, xml_pds_api,
								sender.xmlDelNodo, "9990909", "Error de conexión al NCD",
								apie.getDescripcion(), 0);

							mt.start();

							codigoErrorReintentos=apie.getCodigo();

							String strpings=Conf.getProperty("nro.pings",false);
							int pings=4;
							if (strpings != null) {
								pings=Integer.parseInt(strpings);
							}
							for (int i = 0; i < pings; i++) {
								Util.ping();
							}
							logger.warn("exec() "+found+". Se ha realizado "+pings+" pings");
							Thread.sleep(tiempoSleepInt);

							// Example with nroVecesInt 4: attempts 1 to 3 that fail on a matched
							// phrase ping, sleep and retry. On the fourth, contador reaches 4 and
							// the exception is rethrown after its pings and sleep. That makes at
							// most four sends.
							if (contador>=nroVecesInt) {
								repetir=false;
								throw apie;
							} else {
								repetir=true;
							}
						} else {
							throw apie;
						}
					}

				}
			}else{
				contador++;
				intentoDeEnvioActivo = true;
				bytesxmlRespuesta=sender.send(xml_api_ncd.getBytes(),comprimido);
			}

			long end = System.currentTimeMillis();

			// Example: begin 1000 and end 3500 give 2.5 s. The formatter may use a decimal comma,
			// which is replaced by a dot for the log.
			double tInicio = begin;
			double tFin = end;
			double segundos = (tFin-tInicio)/1000;
			String duration = Util.formatter.format(segundos);
			Server.tLogger.info("Nro bytes vuelta: "+bytesxmlRespuesta.length);
			Server.tLogger.info("Tiempo Comunicaciones: "+duration.replace(',','.')+" sg");
			logger.info("<transaction> exec() "+timeInit+".  Fin llamada NCD. Duracion:" +
								"  "+duration.replace(',','.')+" sg</transaction>");

			// Comprobamos que la firma del nodo es correcta.
			bytesxmlRespuesta = Firmador.verificarFirma(bytesxmlRespuesta, cer_sergas);

			// Base 64 Decoding
			bytesxmlRespuesta = Base64.decode(bytesxmlRespuesta);

			byte[] xmlDescifrado = descifra(bytesxmlRespuesta);

			// The reply for the four narcotics operations is decoded as UTF-8; every other reply
			// is decoded as Windows-1252.
			if (operation != null && (operation.equals("estupefacientes_DescargaEtickets") || 
					operation.equals("estupefacientes_RegistrarDeclaracion")|| 
					operation.equals("estupefacientes_RegistrarLibro")  ||
					operation.equals("estupefacientes_RegistrarMovimiento"))) {
				logger.debug("Entorno LINUX");
				xml_pds_api=new String(xmlDescifrado,"UTF-8");
			}else{
				xml_pds_api=new String(xmlDescifrado,"WINDOWS-1252");	
			}

			logger.debug("exec() XML PDS -> API: \n"+Util.removeBase64Stuff(xml_pds_api));

			if (logger.isDebugEnabled()) {
				logger.debug("exec() XML PDS -> API: \n"+Util.removeBase64Stuff(xml_pds_api));
			}else{
				logger.info("exec() XML PDS -> API: \n"+Util.removeSensibleData(xml_pds_api));
			}

			String xmlPosConfirmacion = null;
			xmlPosConfirmacion = (String)confirmacionAlNodo(xml_pds_api);
			
			// The confirmed XML is re-encoded and decoded with the platform default charset before
			// postProcessXml gets it.
			return postProcessXml(new String(xmlPosConfirmacion.getBytes()));
			
		}catch(Exception ex){

			logger.error("exec() Capturada excepcion: "+Util.stack2string(ex));
			
			// documentoQ4 is set by hayDatosDeCache. On failure the cached certificate and card
			// data for that document are dropped so the next request reads the card again. Code
			// 9990701, a PIN cancellation, keeps them. The cached PIN is not removed here.
			if (documentoQ4!=null) {
				try{
					logger.debug("exec()  intentando borrar el documento "+documentoQ4+" de la cache");
					boolean borrarCache=true;
					if (ex instanceof APIException) {
						APIException apie=(APIException) ex;
						if (apie.getCodigo().equals("9990701")) {
							borrarCache = false;
						}
					}
					if (borrarCache) {
						Gestor.cache.HcertCache.remove(documentoQ4);
						Gestor.cache.HcertCardData.remove(documentoQ4);
					}
					
				} catch(Exception e) {
					logger.error("exec() Error intentando borrar el Documento " +
							documentoQ4+ " de la cache. "+Util.stack2string(e));
				}
			}
			
			APIException apie = null;

			// Any exception other than APIException is wrapped as code 9990000, with its stack
			// trace as the description.
			if (!(ex instanceof APIException)){
				String msg="GestorConFirmaFarmaceutico.exec(). Error no esperado:\n"+Util.stack2string(ex);
				logger.error(msg);
				apie= new APIException("9990000", msg,
							"API");
			}else{
				apie =(APIException) ex;
				logger.error("exec()  "+apie+". "+apie.getDescripcion());
			}
			logger.warn("exec() Error API, CODIGO "+apie.getCodigo());
			
			//Si codigo 9990701 el error es por cancelación de pin
			if (apie.getCodigo()!=null && 
				(apie.getCodigo().equals("9990702") || apie.getCodigo().equals("9990701") || 
				apie.getCodigo().equals("9990504"))) {
				logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");
				comprobarCorreoPorErrorPDS = false;
				throw apie;
			}

			// Every other failure mails the request, both payloads, any reply and the attempt
			// count before rethrowing.
			mt = new MailThread(Gestor.equipoVO.getProvincia(),
							Gestor.equipoVO.getCodigoProvincialFarmacia(),
							xmlVO.getXml(), xml_api_ncd, xml_api_pds, xml_pds_api,
							sender.xmlDelNodo, apie.getCodigo(),
							apie.getDescripcionCorta(), apie.getDescripcion(), contador);

			mt.start();			
			
			throw apie;

		} finally {
			if (intentoDeEnvioActivo) {
				long end   = System.currentTimeMillis();
				
				// Net time removes card selection and PIN entry from the total. Example: 10 s
				// total, 3 s selector and 2 s PIN give 5 s net. Note that the "Tiempo Total" line
				// below logs the net value.
				double ttot = (end - timeInit)/1000.0;
				double tselector = (timePostSelector - timePreSelector)/1000.0;
				double tpin = (timePostPin - timePrePin)/1000.0;
				String duration = Util.formatter.format(ttot);
				String durationNeto = Util.formatter.format(ttot - tselector - tpin);

				String tiempoFirma = Util.formatter.format(timeFirma/1000.0);

				logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion Total: "+duration.replace(',','.')+" sg </transaction>");
				logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion neta: "+durationNeto.replace(',','.')+" sg </transaction>");

				Server.tLogger.info("Tiempo Firma: "+tiempoFirma.replace(',','.')+" sg");
				Server.tLogger.info("Tiempo Total: "+durationNeto.replace(',','.')+" sg");
			}
			Server.tLogger.info("FIN DEL EVENTO");
			try {
				// The sender can return a monitoring order; if it does, a Monitor thread is
				// started for this pharmacy. Failures here are only logged.
				String monitor = sender.getMonitorizacion();

				if (monitor != null) {
					logger.warn("exec() <MONITORIZACION> orden de monitorizacion activada: "+ monitor);
					new Monitor(Gestor.equipoVO.getCodigoProvincialFarmacia(), monitor).start();
				}
			} catch(Exception e) {
				logger.error("exec() Error en logica de monitorizacion. "+Util.stack2string(e));
			}

			logger.debug("GestorConFirmaFarmaceutico.exec() Bloque Finally para cerrar la sesion PKCS#7 contra la tarjeta criptográfica");
			
			try{
				// Stays true unless the cancellation branch above cleared it, so the node reply is
				// checked for a mail even after a successful exec.
				if(comprobarCorreoPorErrorPDS){
					hayQueEnviarCorreo(xmlVO.getXml(), xml_api_ncd, xml_api_pds, xml_pds_api, sender.xmlDelNodo);
				}
			}catch(Exception e){
				logger.error("exec() Error no esperado en logica de envio de error "+Util.stack2string(e));
			}
			
			// Closes the card session on every path; on success this is a second close after the
			// one that follows preProcessXml.
			cardMaster.closeSession();
		}
	}


	/**
	 * Reuses cached card data when hayDatosDeCache accepts it; otherwise it starts a fresh card
	 * session. It then reads the certificate and fills the pharmacist data. An invalid PKCS#11
	 * session handle triggers a single CardMaster3.init() and one more read, and a failure in that
	 * retry propagates unchanged. Any other read error becomes 9990500.
	 */
	protected void cardInit() throws APIException
	{
		logger.info("cardInit() inicio");

		// 1 - Si hay datos en cache no es necesario el inicio de la tarjeta
		if (! hayDatosDeCache() )
		{
			// 2 - Inicio tarjeta
			iniciarSesionConTarjeta();
		}

		try {
			// 3 - Leer Certificado Farmaceutico
			getCertificadoFarmaceutico();
		} catch(Exception e) {
			logger.info("cardInit() Error en el inicio de sesión con la tarjeta");
			if (e.toString().indexOf("CKR_SESSION_HANDLE_INVALID") == -1) {
				logger.error("cardInit() Excepcion en inicio de sesion: "+Util.stack2string(e));
				throw new APIException("9990500", "GestorConFirmaFarmaceutico.exec() Error inesperado inciando la tarjeta", "API");
			} else {
				logger.info("cardInit() Se reintenta el inicio de sesion,");
				CardMaster3.init();
				getCertificadoFarmaceutico();
				logger.info("cardInit() Fin de reintento de inicio de sesion.");
			}
		}

		// 5 - Rellenar Datos farmaceutico.
		fillFarmaceuticoVO();

		logger.info("cardInit() fin");
	}


	@Override
	protected boolean hayDatosDeCache() throws APIException {

		// The patient key is looked up in this order: Documento, then CIP, then Documento of a
		// paper prescription. A blank result means no cache lookup is done.
		String doc = UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//IdentificacionPaciente/Documento",false);
	
		if (doc.equals("")) {
			doc = UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//IdentificacionPaciente/CIP");
			if (doc == null || doc.equals("")) {
				doc = UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//IdentificacionPacienteEnFarmaciaPapel/Documento",false);
			}
		} 

		if (doc != null && ! doc.trim().equals("") ) {
			logger.debug("hayDatosDeCache(). Documento: "+doc);
		}else{
			logger.info("hayDatosDeCache() No se ha encontrado el elemento <Documento> en la peticion. No se realiza busqueda en caché.");
			return false;
		}

		// Stored even when nothing is cached, so the PIN and slot chosen later are cached under
		// this key, and failures in exec clear it.
		documentoQ4 = doc;
		
		Object objCert = Gestor.cache.getCert(doc);
		Object objPin = Gestor.cache.getPin(doc);
		Object objCardData = Gestor.cache.getCardData(doc);
		
		//Se obtiene el objeto operation de la caché para comprobar que
		//para esta operación puedan utilizarse pins o certificados guardados previamente
		//en provisiones, peticiones de identificacion etc.
		
		String cachedoperation = Gestor.cache.getOperation(doc);
		
		//Cuando no es peticion de identificacion y la operacion en caché es distinta a la operación para la que
		//vamos a usar el certificado o el pin, este se borra de la caché, para obligar a la relectura
		//de la tarjeta y la petición de pin
		if (cachedoperation!=null && !cachedoperation.equals("peticionIdentificacionAutorizacionPaciente") && !operation.equalsIgnoreCase(cachedoperation)) {
			// Data cached by a different operation, other than an identification request, is
			// discarded so the card is read and the PIN asked again.
			logger.info("<CACHE> hayDatosDeCache() Se cumple criterio de borrado para el documento " + doc);
			Gestor.cache.HcertCache.remove(doc);
			Gestor.cache.HcertCardData.remove(doc);
			Gestor.cache.HcertPin.remove(doc);
			return false;
		}else if (objCert != null && cachedoperation != null && cachedoperation.equals("peticionIdentificacionAutorizacionPaciente")) {
			// After an identification request only the certificate and slot are reused and no PIN
			// is validated. Without a slot the entry is dropped and the card is read again.
			logger.info("hayDatosDeCache() Origen del cert/pin del paciente: CACHE. Pet previa peticionIdentificacionAutorizacionPaciente");
			certificadoFarmaceuticoX509 = (X509Certificate) objCert;
			if (objCardData != null) {
				idSlotSeleccionado = (String)objCardData;
			}
			logger.info("hayDatosDeCache() id SLOT "+ idSlotSeleccionado); 
			if (idSlotSeleccionado==null){ //Si es nulo forzamos la relectura de la tarjeta
				logger.info("hayDatosDeCache() id SLOT nulo forzamos la relectura ");
				Gestor.cache.HcertCache.remove(doc);
				Gestor.cache.HcertCardData.remove(doc);
				Gestor.cache.HcertPin.remove(doc);
				return false;
			}
			// Opens the card session on the cached slot and skips iniciarSesionConTarjeta.
			cardMaster.initCardSession(idSlotSeleccionado);
			return true;
		} else if ((objCert != null) && (objPin != null)) {
			// With both certificate and PIN cached, the session is reopened on the cached slot and
			// the PIN is sent to the card again.
			logger.info("hayDatosDeCache() Origen del cert/pin del paciente: CACHE");
			certificadoFarmaceuticoX509 = (X509Certificate) objCert;
			pin = (String) objPin; 	

			if (objCardData != null) {
				idSlotSeleccionado = (String)objCardData;
			}

			cardMaster.initCardSession(idSlotSeleccionado);
			cardMaster.validatePin(pin, 0);
			return true;
		} else {
			// No usable cache entry was found, so the method returns false and cardInit falls back
			// to the card.
			logger.info("hayDatosDeCache() Origen del cert/pin del paciente: TARJETA");
		}		
		return false;
	}


	/**
	 * Fixed name of this handler.
	 */
	@Override
	public String getName() {
		return "GestorConFirmaFarmaceutico";
	}

	/**
	 * Asks for the PIN only while pin is null, looping until the card accepts it or the user
	 * cancels. It then caches the PIN and slot under the patient document.
	 */
	protected void solicitarPin() throws APIException{

		timePrePin=System.currentTimeMillis();

		try {
			logger.info("solicitarPin() Inicio");
			if (pin==null) {
				String inpin="";
				// If the card needs no PIN, inpin stays empty and that empty string becomes the
				// PIN.
				if (cardMaster.isPinMandatory()) {
					String msg =" ";
					boolean isAnEmergencyCard=false;
					// Emergency-card detection: the subject DN attribute named by the first
					// property is compared with each comma-separated value of the second. Example:
					// a value list "X,Y" gives two candidates. The flag only changes the PIN
					// dialog.
					String cite=Conf.getProperty("criterio.identificacion.tarjeta.emergencia",false);
					String vite=Conf.getProperty("valor.identificacion.tarjeta.emergencia",false);
					String []despieze=(vite!=null) ? vite.split(",") : new String[0];


					if (cite!=null && !cite.trim().equals("") &&
						vite!=null && !vite.trim().equals("") ) {
						String[] citeArr=new String[]{cite};
						for (int i = 0; i < despieze.length; i++) {
							if (CryptoUtil.getInfoFromSubjectsDN(certificadoFarmaceuticoX509,
								citeArr).equals(despieze[i])) {
								isAnEmergencyCard=true;
							}
						}
					}

					while (true){
						logger.debug("<PIN> solicitarPin() Comprobamos si la tarjeta esta bloqueda");
						// A blocked card restarts card selection through resetSession before the
						// prompt is shown.
						if (cardMaster.isCardBloqued()) {
							logger.info("<PIN> solicitarPin() La tarjeta esta bloqueada.");
							resetSession();
						}

						logger.debug("<PIN> solicitarPin() Comprobamos si es el ultimo intento.");
						// Each cancel on the last-try warning resets the session, and the warning
						// repeats while the newly selected card is still on its last try.
						while (cardMaster.isLastTry()) {
							//Mostramos ventana de aviso de ultimo intento.
							int dev = lastTryWarning(farmaceutico.getNombreFarmaceutico()+" "+farmaceutico.getApellidos());
							if (dev == -1){
								logger.info("<PIN> solicitarPin() Cancelacion en ultimo intento.");
								resetSession();
							} else {
								break;
							}
						}


						logger.info("solicitarPin() farmaceutico: "+farmaceutico.getNombreFarmaceutico()+" "+farmaceutico.getApellidos());
						inpin = insertePin(msg,farmaceutico.getNombreFarmaceutico()+" "+farmaceutico.getApellidos(),isAnEmergencyCard);
	
						logger.debug("<PIN> solicitarPin() Solicitud de Pin superada.");

						// The dialog returns -2 for abort and -1 for cancel, as strings. Abort
						// always ends the request with the cancellation code 9990701.
						if (inpin.equals(String.valueOf(-2))) {
							logger.warn("<PIN> Abort (-2) en ventana de pin. -> enviamos al AGF error de cancelacion");
							throw new APIException("9990701","GestorConFirmaFarmaceutico.exec() El usuario ha cancelado la petición","API");
						}

						// Cancel ends the request when no slot is free or at most one card is
						// available; otherwise the session is reset so another card can be chosen.
						if (inpin.equals(String.valueOf(-1))){
							
							//verificamos si se cumple la condicion para habilitar el slot
							if (cardMaster.getAvailableSlots() == 0) {
								logger.warn("<PIN> Cancelacion en ventana de pin. Situacion de todas las tarjetas "+
										"en uso -> enviamos al AGF error de cancelacion");
								throw new APIException("9990701","GestorConFirmaFarmaceutico.exec() El usuario ha cancelado la petición","API");
							}

							if (cardMaster.getAvailableCards() <= 1) {
								logger.warn("<PIN> Cancelacion en ventana de pin. "+
								"Tarjetas disponibles 1 o menos -> enviamos al AGF error de cancelacion");
								throw new APIException("9990701","GestorConFirmaFarmaceutico.exec() El usuario ha cancelado la petición","API");
							}

							resetSession();
							msg="";
						} else {							
							// Set before validation so any re-prompt shows the error. A result of
							// 1 accepts the PIN, -3 means the card became blocked and triggers a
							// reset, and any other result prompts again.
							msg="Pin incorrecto";
							int res =cardMaster.validatePin(inpin, 0);
							if (res == 1) {
								logger.debug("<PIN> solicitarPin() Pin correcto.");
								break;
							} else if (res == -3) {
								logger.warn("<PIN> solicitarPin() La tarjeta ha sido bloqueada.");
								resetSession();
							}
						}
					}
				}
				pin = String.valueOf(inpin);

				if (documentoQ4!=null) {
					// The PIN is cached with the operation so hayDatosDeCache can refuse it for a
					// different operation. When no slot was chosen, the active slot is used, and
					// -1 means none.
					Gestor.cache.addPin(documentoQ4,pin,operation,cardMaster.idSlot);
					if (idSlotSeleccionado == null){
						long r = cardMaster.getActiveSlotID();
						if (r != -1){
							idSlotSeleccionado = Long.toString(r);
						}
						logger.debug(" ACTIVE TOKEN " + idSlotSeleccionado);
					}
					if (idSlotSeleccionado!=null){
						Gestor.cache.addCardData(documentoQ4,idSlotSeleccionado,cardMaster.idSlot);
					}
				}
			}else{
				logger.info("<PIN> solicitarPin() El pin no se solicita, ha sido recuperado de la cache.");
			}
		}finally {
			// Runs even when the user cancels, so the PIN wait is always measured.
			timePostPin=System.currentTimeMillis();
		}

	}

	/**
	 * Clears every cached entry for the document, closes the session and runs cardInit again with
	 * forzarSelector set. It is used after blocked cards, cancellations and last-try cancels, and
	 * the pin field is left unchanged.
	 */
	private void resetSession() throws APIException{
		forzarSelector = true;
		logger.info("<PIN> resetSession() Operacion cancelada por usuario en el aviso de ultimo intento.");
		try {
			Gestor.cache.HcertCache.remove(documentoQ4);
			Gestor.cache.HcertCardData.remove(documentoQ4);
			Gestor.cache.HcertPin.remove(documentoQ4);
		} catch(Exception e) {
			logger.error("resetSession() Error intentando borrar el Documento "+documentoQ4+ " de la cache. "+Util.stack2string(e));
		}
		cardMaster.closeSession();
		certificadoFarmaceuticoX509=null;
		cardInit();
	}

	/**
	 * Delegates signing to the card session and records the elapsed time in timeFirma even when
	 * signing fails.
	 */
	protected byte[] firmaFarmaceutico(byte[] mensaje) throws APIException {
		long inicio = System.currentTimeMillis();
		
		try {
			return cardMaster.firmaFarmaceutico(mensaje, 0);
		} finally {
			long fin = System.currentTimeMillis();
			timeFirma = fin-inicio;
		}
	}

}
