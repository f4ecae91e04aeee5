/*
 * Builds, signs, encrypts and sends a request to cancel a dispensation, then unwraps and checks
 * the reply. setXmlVO first adjusts the incoming XML: it takes the CIP from a stripe reading and
 * sets FuenteDatos. exec then loads the equipment, server and pharmacist keys and certificates,
 * and preProcessXml builds an inner document signed with the pharmacist key and wraps it in an
 * outer request with header and PDS namespace. That request is encrypted for the server
 * certificate, signed with the equipment key and placed in a PeticionNCD envelope, which is sent
 * with optional phrase-based retries. The reply's signature is verified, it is decrypted with the
 * equipment key, and postProcessXml validates it, converts its namespace and throws if its code is
 * not the configured OK code. State passes between steps through instance fields, filled in that
 * order; modificaXMLErrorConfirmacion separately rewrites a reply to carry a confirmation error.
 */
package es.seltedor.cofag.qa;

import es.seltedor.cofag.api.crypto.Cifrador;
import es.seltedor.cofag.api.crypto.Firmador;
import es.seltedor.cofag.api.crypto.util.CryptoUtil;
import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderFarmacia;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.FarmaceuticoVO;
import es.seltedor.cofag.api.vo.InfoPeticionVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <b>Description:</b><br>
 * Gesti&oacute;n de la anulaci&oacute;n de dispensaci&oacute;n.
 */
public class QAGestorAnulacion extends Gestor {

	static Logger logger = Logger.getLogger(QAGestorAnulacion.class);
	
	// XML de peticion original
	protected String xmlOriginal;
	/**
	 * Formatted once per preProcessXml call and written into both the inner signed document and
	 * the outer request, so both carry the same cancellation date.
	 */
	protected String fechaAnulacion;

	protected static final int NO_CARDS_INSERTED = 0;
	protected static final int ONE_CARD_INSERTED = 1;
	protected static final int OPERATION_CANCELED = -1;
	protected static final int OPERATION_OKBTNPRESSED = 0;	

	/**
	 * Created in the constructor; preProcessXml fills the transaction id and AGF data, and
	 * construyeXmlPeticionNCD copies them into the infopeticion block.
	 */
	protected InfoPeticionVO infoPeticionVO = null;
	/**
	 * Passed to every sender.send call, so checkCompresion must run before sending.
	 */
	protected Boolean comprimido = false;
	protected String validarFarmaceutico = null;
	/**
	 * Defaults to 1.0 but the constructor sets 1.2; construyeCabecera writes this value as the
	 * header Version element.
	 */
	protected String FichXsdVersion="1.0";
	/**
	 * Opened with dapin as its password by leerKeystoreYCertss; it is the source of farmCert,
	 * rsaPrivateKey and certchain.
	 */
	KeyStore farmaceuticoKeystore = null;
	
	/**
	 * Written into the operation element of the NCD envelope; the constructor and preProcessXml
	 * both set it to the same value.
	 */
	String operation=null;
	
	
	protected String CIP = null;
	
	protected String chosenCardData = null;
	
	/**
	 * Pharmacist certificate: getDatosFarmacia reads name and number from its subject DN and
	 * construyeXmlPeticionNCD embeds its encoding, so it must be loaded before either runs.
	 */
	protected X509Certificate farmCert = null;
	/**
	 * Pharmacist signing key used by firmaFarmaceutico; it is read from the keystore with dapin as
	 * the key password.
	 */
	protected RSAPrivateKey rsaPrivateKey = null;

	/**
	 * Pharmacist chain re-parsed into X509Certificate objects; it is passed with rsaPrivateKey to
	 * Firmador.firmaFarmaceutico.
	 */
	protected X509Certificate certchain[] = null;

	/**
	 * Taken from the SERIALNUMBER attribute of the pharmacist subject DN by getDatosFarmacia.
	 */
	protected String numeroColegiado = null;
	
	/**
	 * Built by getDatosFarmacia; createXMLInterno and construyeCabecera dereference it, so
	 * preProcessXml calls getDatosFarmacia before either of them.
	 */
	protected FarmaceuticoVO farmaceutico = null;
	
	/**
	 * Set by esLecturaBanda when the request carries a non-empty LecturaBanda; when true, the
	 * envelope gets a lecturaBanda true element.
	 */
	protected boolean isLecturaBanda = false;
	protected  String lecturaBanda = null;
	
	/**
	 * Spliced into the PeticionNCD namespace and schema location; the constructor value 2 gives
	 * the namespace suffix v1_2 and the schema NCD_Peticion_v1.2.xsd.
	 */
	protected String versionNCD ="1";
	
	/**
	 * Used both as the pharmacist keystore password and as the password of the pharmacist private
	 * key.
	 */
	protected String dapin = null;
	
	protected static Pattern LBPattern = null;
	
	/**
	 * Matches six digits, four letters (ñ and Ñ included), four digits and any spaces or tabs
	 * after them; the match is trimmed before it is used as the CIP.
	 */
	protected static String regExpr = "[\\d]{6}[a-zA-Z\u00F1\u00D1]{4}[\\d]{4}(\\s*|\\t*)*"; 

	static {
		 // Compiled once when the class loads, so assigning a new regExpr later does not change
		 // LBPattern.
		 LBPattern =  Pattern.compile(regExpr);
	}	

	/**
	 * Instance field incremented once per send attempt, in both the retry branch and the
	 * single-send branch; the retry limit is compared against it.
	 */
	protected int contador = 0;

	/**
	 * Metodo para setear la version.
	 */
	public void setVersion() {
		
	}

	/**
	 * Stores the request and then runs esLecturaBanda at once, so the XML that exec later reads
	 * already has its CIP and FuenteDatos adjusted; errors from that step reach the caller.
	 */
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		this.xmlVO = xmlVO;
		esLecturaBanda();
		
		logger.debug("GestorAnularDispensacion1_2.setXmlVO. XML post eslectutabanda: "+Util.prettyPrint(this.xmlVO.getXml()));
	}
	
	
	/**
	 * The constructor values replace the field defaults: header version 1.2, NCD envelope version
	 * 2 and the cancellation operation name.
	 */
	public QAGestorAnulacion(String dapin) {
		this.dapin = dapin;
		
		infoPeticionVO = new InfoPeticionVO();
		FichXsdVersion="1.2";
		versionNCD = "2";
		operation="consultaAnularDispensacion";
		
		
	}

	/**
	 * Order matters: keys are loaded before preProcessXml because getDatosFarmacia reads farmCert
	 * and createXMLPeticion signs with rsaPrivateKey. The PDS payload is encrypted first and the
	 * ciphertext is then signed, and the reply is undone in reverse order.
	 */
	@Override
	public Object exec() throws APIException {
		logger.debug("QAGestorAnulacion.exec() Inicio procesamiento peticion: \n"
				+ Util.prettyPrint(xmlVO.getXml()));
		String xml_api_pds = null;
		String xml_api_ncd = null;
		String xml_pds_api = null;
		
		SenderFarmacia sender = new SenderFarmacia();		
		// The current root level is captured so that Util.changeLogFile gets the same argument
		// before the send and again on the error path.
		String nivelLog = Logger.getRootLogger().getLevel().toString ();
		
		try {

			checkCompresion();

			setVersion();

			// The inherited loader runs first; leerKeystoreYCertss then reassigns the equipment
			// and server fields from fixed keystore paths and adds the pharmacist key, certificate
			// and chain.
			leerKeystoreYCerts();			
			leerKeystoreYCertss();
			
			logger.debug("QAGestorAnulacion.exec() CERTIFICADO FARMACEUTICO: "+farmCert.toString());

			// Returns the request with header and PDS namespace, already validated against
			// validacion.api.interno; as a side effect xmlVO now holds the generated request
			// instead of the caller's XML.
			xml_api_pds = (String) preProcessXml();

			// Se encripta, firma y se convierte en xml-encryptado el xml a enviar al PDS
			byte[] xmlCifrado = cifra(xml_api_pds.getBytes(), cer_sergas);
			// The ciphertext, not the plaintext, is signed with the equipment key and chain; the
			// reply path likewise checks a signature with cer_sergas before decrypting.
			byte[] xmlFirmado = firma(xmlCifrado, prkequipo, cadenaCertificados);

			// Base64-encodes the signed bytes and the pharmacist certificate into the PeticionNCD
			// envelope.
			xml_api_ncd = construyeXmlPeticionNCD(xmlFirmado, farmCert);

			logger.debug("QAGestorAnulacion.exec(). XML PETICION AL NCD = \n"+Util.prettyPrint(xml_api_ncd));
			
			
			// Se valida antes de enviar
			llamaValidator(xml_api_ncd, "validacion.api.ncd");
			// Full request texts are logged only at debug level; otherwise the output of
			// Util.removeSensibleData is logged.
			if(logger.isDebugEnabled()) {
				logger.debug("XML API -> NCD: \n" + xml_api_ncd);
				logger.debug("XML API -> PDS: \n" + xml_api_pds);
			} else {
				logger.info("XML API -> NCD: \n" 
						+ Util.removeSensibleData(xml_api_ncd));
				logger.info("XML API -> PDS: \n" 
						+ Util.removeSensibleData(xml_api_pds));
			}

			// Se envia mensaje al servidor NCD
			logger.info("<transaction>" + timeInit
					+ ". COMIENZO LLAMADA NCD.</transaction>");
			logger.info("    COMIENZO LLAMADA NCD.");
			logger.info("    Nro bytes ida: " + xml_api_ncd.getBytes().length);
			
			//Cambiamos el log a ficheros
			Util.changeLogFile ("R", nivelLog);
			
			long begin = System.currentTimeMillis();
			
			byte[] bytesxmlRespuesta  = null;
			
			//recuperamos las frases de reintento
			String frases = Conf.getProperty("api.reintentar.frases",false);
			
			//recuperamos el numero de veces a reintentar
			String nroVeces = Conf.getProperty("api.reintentar.veces",false);
			// The default of 4 attempts applies when the property is absent, empty or not an
			// integer.
			int nroVecesInt = 4;
			
			//recuperamos el tiempo de espera entre reintentos
			String tiempoSleep = Conf.getProperty("api.reintentar.tiempo.sleep",false);
			// Milliseconds passed to Thread.sleep between attempts; it defaults to 500 on the same
			// conditions as the attempt count.
			int tiempoSleepInt = 500;			
			
			
			//parseamos el nroveces
			if (nroVeces!=null && !nroVeces.equals("")){
				try{
					nroVecesInt =  Integer.parseInt(nroVeces);
				}catch (Exception e){
					logger.error("GestorSinFirmaFarmaceutico.exec() Error parseando a entero la variable api.reintentar.veces = "+
							nroVeces+". Se le da el valor 4 por defecto");
					nroVecesInt = 4;
				}
			}

			//parseamos el tiempo de espera para el reintento
			if (tiempoSleep!=null && !tiempoSleep.equals("")){
				try{
					tiempoSleepInt =  Integer.parseInt(tiempoSleep);
				}catch (Exception e){
					logger.error("GestorSinFirmaFarmaceutico.exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = "+
							tiempoSleep+". Se le da el valor 500 por defecto");
					tiempoSleepInt = 500;
				}
			}			
			
			
			//si nos llegan las frases...
			if (frases!=null && !frases.trim().equals("")){
			
			
				//lo dividimos por comas...
				String [] listaFrases = frases.split("\\,");
				
				// Phrases are split on commas and are neither trimmed nor upper-cased, while the
				// error description is upper-cased before matching, so only upper-case phrases
				// written exactly as in the property can match.
				for (String frase :listaFrases){
					logger.debug("GestorSinFirmaFarmaceutico. FRASE ["+frase+"]");
				}
				
				boolean repetir = true;
				// Example with api.reintentar.veces=3 and every failure matching a phrase:
				// attempts 1 and 2 ping, sleep and retry; attempt 3 pings, sleeps, finds contador
				// 3 >= 3 and rethrows, so at most three sends happen.
				while (repetir){
					
					//siempre mete uno mas
					contador++;					
					
					// Cleared before each attempt; only a matching failure below the limit sets it
					// again, so a successful send ends the loop.
					repetir = false;
					try{
						//realizamos el envio
						bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(),comprimido);
					}catch(APIException apie){
						
						// An exception without a description, or one that matches no phrase, is
						// rethrown at once with no retry.
						String desc = apie.getDescripcion();
						String found = null;
						
						//si no contiene una descripcion no lo miramos
						if (desc==null)
							throw apie;
						else{
							//miramos si contiene alguna de las frases...
							for (String frase :listaFrases){
								// Every phrase is checked, so when several match, found holds the
								// last matching one.
								if (desc.toUpperCase().indexOf(frase)!=-1)
									found = frase;
							}
							
							//si se ha encontrado una frase...
							if (found!=null ){
								
								logger.warn(found+" localizado. Realizamos ping y repetimos operacion");
								//hacemos ping...
								
								String strpings = Conf.getProperty("nro.pings",false);
								int pings = 4;//por defecto
								
								// Only an absent nro.pings falls back to 4; a non-numeric value
								// raises NumberFormatException, which the outer catch wraps as
								// code 9990000.
								if (strpings!=null)
									pings = Integer.parseInt(strpings);
								
								for (int i=0;i<pings;i++){
									Util.ping();
								}
								logger.warn(found+". "+pings+" realizados");
								
								// Pings and the sleep run before the limit check, so the final
								// failed attempt also waits before its error is rethrown.
								Thread.sleep(tiempoSleepInt);
								
								//llegado al limite de reintentos devolveremos el error..
								if (contador>=nroVecesInt)
									throw apie;
									
								
								
								//si ha encontrado la frase volvemos a repetir el bucle
								repetir = true;
								
							}else
								//si no coincide con ninguna lanzo el error
								throw apie;
						}
					}
				
				}//fin while
			}else{
				//si no nos hemos definido las frases llamamos al envio y no intentamos
				//mas nada
				contador++;
				// Without configured phrases there is exactly one send, and any failure goes
				// unchanged to the outer catch.
				bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(),comprimido);
			}
			
			
			
			// Se captura el tiempo de respuesta del NDC,PDS
			long end = System.currentTimeMillis();
						
			
			double beginValue = begin;
			double endValue = end;
			// Elapsed milliseconds converted to seconds, e.g. a 1250 ms call gives 1.25 before
			// Util.formatter formats it.
			double segundos = (endValue - beginValue) / 1000;			
			
			// Any comma in the formatted text is replaced with a dot in the log lines below.
			String duration = Util.formatter.format(segundos);
			
			logger.info("    Nro bytes vuelta: "+ bytesxmlRespuesta.length);
			logger.info("    FIN LLAMADA NCD. Duracion:  "
					+ duration.replace (',', '.') + " sg");
			logger.info("<transaction>" + timeInit
					+ ".  FIN LLAMADA NCD Duracion:  "
					+ duration.replace (',', '.') + " sg</transaction>");			
			

			// Se verifica la firma, se desencripta y se convierte en xml el mensaje devuelto por el PDS
			bytesxmlRespuesta = Firmador.verificarFirma(bytesxmlRespuesta, cer_sergas);
			// The verified content is Base64 text; decoding it yields the raw ciphertext for
			// descifra.
			bytesxmlRespuesta = Base64.decode(bytesxmlRespuesta);

			byte[] xmlDescifrado = descifra(bytesxmlRespuesta);
			// The decrypted reply bytes are read as WINDOWS-1252 text.
			xml_pds_api = new String(xmlDescifrado,"WINDOWS-1252");
			if(logger.isDebugEnabled()) {
                logger.debug("XML PDS -> API: \n" + xml_pds_api);
            } else {
            	logger.info("XML PDS -> API: \n" + Util.prettyPrint(xml_pds_api));
            }

			UtilXML.recuperaDatoXPath(xml_pds_api, "//CodigoRespuesta", false);

			String xmlPosConfirmacion = null;
			xmlPosConfirmacion = (String) confirmacionAlNodo(xml_pds_api);
			
			logger.debug("QAGestorAnulacion.exec(). xmlPosConfirmacion no limpio= \n"+ xmlPosConfirmacion);

			// The String is rebuilt through the platform default charset before postProcessXml
			// validates and converts it.
			return postProcessXml(new String(xmlPosConfirmacion.getBytes()));

		} catch (Exception ex) {
			
			// The log file switch is repeated on the error path with the same arguments used
			// before the send.
			Util.changeLogFile ("R", nivelLog);
			
			APIException apie = null;

			// Unexpected exceptions become code 9990000 with the full stack trace as description;
			// an APIException is rethrown as it is after logging.
			if (!(ex instanceof APIException)) {
				String msg = "GestorSinFirmaFarmaceutico.exec(). Error no esperado:\n"
						+ Util.stack2string(ex);
				logger.error(msg);
				apie = new APIException("9990000", msg, "API");
			} else{
				apie = (APIException) ex;
				logger.error(apie + ". " + apie.getDescripcion());
			}
			throw apie;
		}
	}	
	
	/**
	 * Opens two JKS keystores from fixed relative paths: the API one with the configured password
	 * and the pharmacist one with dapin. Load failures keep their exception but get code 9990601,
	 * entry read failures are wrapped as 9990601, and absent equipment or server entries then
	 * raise 9990602.
	 */
	protected void leerKeystoreYCertss() throws APIException {
		logger.debug("GestorSinFirmaFarmaceutico.leerKeystoreYCerts()");
		
		String certsKeystoreFile = null, certsKeystoreType = null, certsKeystorePass = null,
			farmcertsKeystoreFile = null, farmcertsKeystoreType = null, farmcertsKeystorePass = null;

		
		String certsAliasEquip = null, certsAliasFarmaceutico = null, certsAliasSergas = null;

		try {

			certsKeystoreFile = "../keystore/APIkeystore.keystore";
			certsKeystoreType =  "JKS";
			certsKeystorePass = Conf.getProperty("certificados.keystore.pass", true);

			farmcertsKeystoreFile = "../keystore/farmaceutico.keystore";
			farmcertsKeystoreType =  "JKS";
			farmcertsKeystorePass = dapin;			
			

			certsAliasEquip = "equipo";
			certsAliasSergas = "sergas";
			// Fixed alias under which both the pharmacist key and certificate are looked up.
			certsAliasFarmaceutico = "nombre apellido1 apellido2 / num:2222";


			keystore = UtilKeyStore.getKeyStore(certsKeystoreFile, 
					certsKeystoreType, certsKeystorePass);

			farmaceuticoKeystore = UtilKeyStore.getKeyStore(farmcertsKeystoreFile,
					farmcertsKeystoreType, farmcertsKeystorePass);
			
			
		} catch (APIException e) {
			e.setCodigo("9990601", "API");
			throw e;
		}

		try {

			// Recuperamos clave y cadena de certificados de equipo
			prkequipo = (RSAPrivateKey) keystore.getKey(certsAliasEquip, certsKeystorePass.toCharArray());
			cadenaCertificados = keystore.getCertificateChain(certsAliasEquip);

			// Recuperamos el certificado del servidor
			cer_sergas = (X509Certificate) keystore.getCertificate(certsAliasSergas);
		    
			//recuperamos certificado de equipo
			cer_equipo = (X509Certificate) keystore.getCertificate(certsAliasEquip);			
			
			//recuperamos certificado de farmaceutico
			farmCert = (X509Certificate) farmaceuticoKeystore.getCertificate(certsAliasFarmaceutico);			
			
			
			//recuperamos la clave privada de firma de farmaceutico...
			rsaPrivateKey = UtilKeyStore.getPrivateKey(certsAliasFarmaceutico, dapin,
					farmaceuticoKeystore);

			//obtenemos la cadena de certificados...	
			Certificate[] cers=farmaceuticoKeystore.getCertificateChain(certsAliasFarmaceutico);
			// Each chain entry is re-parsed from its DER encoding so certchain holds
			// X509Certificate objects; a null chain for the alias fails on cers.length and is
			// reported as 9990601.
			X509Certificate [] certsmod = new X509Certificate[cers.length]; 
			
			for (int i=0;i<cers.length;i++){
			
			    CertificateFactory factory = CertificateFactory.getInstance("X.509");
	
			    InputStream certificateInputStream = new ByteArrayInputStream(cers[i].getEncoded());
			    //obtenemos el certificado como X509Certificate
			    X509Certificate certificado = (X509Certificate) factory.generateCertificate(certificateInputStream);
			    certsmod[i] = certificado;
				
				
			}
			
			this.certchain = certsmod;
			
			
		} catch (Exception e) {
			String msg = "GestorSinFirmaFarmaceutico.leerKeystoreYCerts(). Error al acceder al Keystore: " + e;
			logger.error(msg);
			throw new APIException("9990601", msg, "API");
		}

		// These checks cover the equipment and server entries; the pharmacist entries are used
		// later by getDatosFarmacia and firmaFarmaceutico.
		if (cer_sergas == null) {
			throw new APIException("9990602", "El certificado del sergas NO puede ser nulo.", "API");
		}
		if (cer_equipo == null) {
			throw new APIException("9990602", "El certificado del equipo NO puede ser nulo, vuelva a generarlo.", "API");
		}
		if (prkequipo == null) {
			throw new APIException("9990602", "La clave privada del equipo NO puede ser nula, vuelva a generar el certificado de equipo.", "API");
		}
		if (cadenaCertificados == null) {
			throw new APIException("9990602", "La cadena de certificados del certificado de equipo NO puede ser nula, " +
					"vuelva a generar el certificado del equipo.", "API");
		}
	}

	protected void checkCompresion() throws APIException {
		
		// Se comprueba si se debe comprimir o no
		String isDataToBeCompressed = null;
		isDataToBeCompressed = Conf.getProperty("compresion",false);
		if (isDataToBeCompressed != null && "true".equalsIgnoreCase(isDataToBeCompressed)) {
		}
		comprimido=true;
	}

	protected byte[] cifra(byte[] xml, X509Certificate cer_sergas) throws APIException {
		logger.debug("QAGestorAnulacion.cifra() ");
			// Encrypts with the given server certificate; errors from Cifrador keep their own
			// code.
			return Cifrador.cifra(xml, cer_sergas);
	}

	/**
	 * Decrypts the reply with the equipment private key through the BC provider, so prkequipo must
	 * already be loaded.
	 */
	protected byte[] descifra(byte[] xml) throws APIException {
		logger.debug("QAGestorAnulacion.descifra() ");
		return Cifrador.descifra(xml, prkequipo, "BC");
	}

	/**
	 * Any failure, checked or not, leaves with code 9990303; a non-API exception keeps only its
	 * toString as the description.
	 */
	protected byte[] firma(byte[] xmlCifrado, RSAPrivateKey prkequipo,
			Certificate[] cadenaCertificados) throws APIException {
		logger.debug("QAGestorAnulacion.firma()");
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
	
	/**
	 * getDatosFarmacia runs first because createXMLInterno and construyeCabecera read the
	 * pharmacist data it sets, and xmlOriginal is saved before createXMLInterno, which reads the
	 * request values from it.
	 */
	@Override
	public Object preProcessXml() throws APIException {
		logger.debug("GestorAnularDispensacion.preProcessXml()");
		
		this.getDatosFarmacia();
		
		// Calcular id transaccion
		infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());
		
		// Se consulta por XPath nombre y version del fabricante y la version del esquema del xml de entrada
        String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
        		"//Software/FabricanteProducto", false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
        		"//Software/Version", false);
        String esquema = xmlVO.getEsquema();
        // Relleno de atributos staticos
        APIServerSocket.fabricanteAGF = fabricanteNombre;
        // These are static fields, so each request overwrites the AGF name and version seen by
        // every other user of APIServerSocket.
        APIServerSocket.versionAGF = fabricanteVersion;
        // Relleno del objeto infopeticion
        infoPeticionVO.setNombreAGF(fabricanteNombre);
        infoPeticionVO.setVersionAGF(fabricanteVersion);
        infoPeticionVO.setEsquemaAGF(esquema);
        // The schema version is copied only when present; construyeXmlPeticionNCD emits
        // esquemaAGF/version only in that case.
        if (xmlVO.getVersion() != null) {
            infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
        }
               
		operation="consultaAnularDispensacion";
		String xmlPeticion;
		
		// Fecha de anulacion
		fechaAnulacion = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));

		// Se guarda xml original de la peticion
		String xmlInterno;
		// Saved before setXml below replaces the request, because both document builders read the
		// caller's values from this copy.
		xmlOriginal = xmlVO.getXml();
		logger.debug("GestorAnularDispensacion.preProcessXml() XMLORIGINAL = "+Util.prettyPrint(xmlOriginal));
		// Se genera el xml interno
		xmlInterno = createXMLInterno();
		logger.debug("GestorAnularDispensacion.preProcessXml() XML interno DocFirmaAnularDispensacion.xml = "+Util.prettyPrint(xmlInterno));		
						// Se genera el xml peticion
		xmlPeticion = createXMLPeticion(xmlInterno);
		logger.debug("GestorAnularDispensacion.preProcessXml() XML peticion PeticionAnularDispensacion.xml = "+Util.prettyPrint(xmlPeticion));
		// Se sustituye el xml que llega por el generado
		xmlVO.setXml(xmlPeticion);

		// Se añade la cabecera
		String xmlPeticionConCabecera = addNCDHeader();
		logger.debug("GestorAnularDispensacion.preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlPeticionConCabecera));
		
		// Se cambia el namespace del api por el pds
		String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
		logger.debug("GestorAnularDispensacion.preProcessXml() XML de envio al NCD con namespaces" + Util.prettyPrint(xmlPeticionConNamespace));
		
		// Se valida
		llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");
		
		return xmlPeticionConNamespace;
	}
	
	
	/**
	 * Firma el xml pasado como parametro con la clave del farmaceutico.
	 * 
	 * @param mensaje
	 *            byte[] xml que se quiere firmar
	 * 
	 * @return byte[] xml firmado
	 * 
	 * @throws APIException
	 */
	protected byte [] firmaFarmaceutico(byte[] mensaje)
			throws APIException {
	
		
		
		// Delegates with farmCert and dapin; the signature itself is made with the rsaPrivateKey
		// and certchain fields.
		return this.firmaFarmaceutico(mensaje,farmCert,dapin);
	}	
	
	@Override
	public String getXMLError(APIException e) {
		// Error replies are built with the v1_2 cancellation response type, namespace and schema.
		return e.getXmlError("tipoRespuestaAnulacionDispensacion",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnulacionDispensacion/v1_2",
				getSchemaLocationDeRespuesta("RespuestaAnularDispensacion_1.2.xsd"));
	}

	/**
	 * Obtiene el nombre de la clase para logear.
	 * 
	 * @return String nombre de la clase
	 */
	@Override
	public String getName() {
		// Fixed label used in logs; it does not come from the class name.
		return "GestorAnularDispensacion1_2";
	}
	
	
	/**
	 * Signs through the BC provider with the rsaPrivateKey and certchain fields, so
	 * leerKeystoreYCertss must have run first; every failure leaves with code 9990302.
	 */
	public byte [] firmaFarmaceutico(byte[] mensaje, X509Certificate farmCert,
		String pin) throws APIException {
	logger.debug("GestorConFirmaFarmaceutico.firmaFarmaceutico(mensaje,farmCert, pin)");
	byte [] datosMasFirma = null;
	try {
		

		datosMasFirma = Firmador.firmaFarmaceutico(mensaje,rsaPrivateKey, certchain,"BC");	
	
		
		
		return datosMasFirma;
	} catch (APIException e) {
		e.setCodigo("9990302", "API");
		throw e;
	} catch (Exception e) {
		String msg = "GestorConFirmaFarmaceutico.firmaFarmaceutico() Error en el proceso de firma con la tarjeta.\n "
				+ Util.stack2string(e);
		logger.error(msg);
		throw new APIException("9990302", msg, "API");
	}		
	
	}	
	
	/**
	 * The inner document is canonicalised and converted to UTF-16 before signing, and the signed
	 * bytes are embedded in Base64 as DocumentoFirmado, so any change to the inner document
	 * changes the embedded signature. XML failures are recoded 9990111.
	 */
	public String createXMLPeticion(String xmlInterno) throws APIException {
		logger.debug("GestorAnularDispensacion.createXMLPeticion()");
		// Declaracion de variables
		String xml = "";
		byte[] xmlInternoFirmado = null;
		String xmlInternoBase64 = null;
		String pathToRootElement = null;

		try {

			// Firmado Base64 del xml interno
			xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
			xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
			// Every lookup below is prefixed with this value taken from xmlOriginal, so the
			// request values are found under the caller's own root element.
			pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

			// Construccion del xml de peticion
			xml = "<?xml version=\"1.0\"?>" 
				+ "<tns:tipoPeticionAnularDispensacion"
				+ " xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"PeticionAnularDispensacion_1.2.xsd\">"
				+ "<Cabecera>"
				+ "<Software>"
				+ UtilXML.construyeElemento("FabricanteProducto", xmlOriginal,
					pathToRootElement + "/Cabecera/Software/FabricanteProducto", true)
				+ UtilXML.construyeElemento("Version", xmlOriginal, 
					pathToRootElement + "/Cabecera/Software/Version", true)
				+ "</Software>"
				+ "</Cabecera>"				
				+ " <FechaAnulacion>" + fechaAnulacion	+ "</FechaAnulacion>"
				;
			
			// The patient block is emitted only when the original has IdentificacionPaciente, with
			// CIP first and LecturaBanda, PIN and FuenteDatos after it.
			if (UtilXML.existeElemento(xmlOriginal,pathToRootElement + "/IdentificacionPaciente")) {
				xml += "<IdentificacionPaciente>"
					+ UtilXML.construyeElemento("CIP",xmlOriginal,pathToRootElement + "/IdentificacionPaciente/CIP", true)
					+ UtilXML.construyeElemento("LecturaBanda", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/LecturaBanda", false)
					+ UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/PIN", false)
					+ UtilXML.construyeElemento("FuenteDatos", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/FuenteDatos", false)
					+ "</IdentificacionPaciente>";
		
			}			
				// The original CodigoDispensacion value is emitted under the name IdDispensacion.
				xml += 
				  UtilXML.construyeElemento("IdDispensacion", xmlOriginal, pathToRootElement + "/CodigoDispensacion", true)
				+ UtilXML.construyeElemento("Motivo",xmlOriginal, pathToRootElement + "/Motivo", true)
				+ "<FirmaAnulacion>"
				+ "<DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado> "
				+ "</FirmaAnulacion>"
				+ "</tns:tipoPeticionAnularDispensacion>";

		} catch (APIException e) {
			e.setCodigo("9990111", "API");
			throw e;
		}

		return xml;
	}

	/**
	 * The schema location embeds xmlVO.getVersion(), and the cancelling pharmacist and pharmacy
	 * come from farmaceutico and equipoVO rather than from the request, so getDatosFarmacia must
	 * have run. XML failures are recoded 9990111.
	 */
	public String createXMLInterno() throws APIException {
		logger.debug("GestorAnularDispensacion.createXMLInterno()");
		// Declaracion de variables
		String pathToRootElement = null;
		String xml = "";

		try {
			
			// Xpath de elemento raiz
			pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
			logger.debug("GestorAnularDispensacion.createXMLInterno() Inicia construccion del xml interno");
			// Construccion del xml interno
			xml = "<?xml version=\"1.0\"?>"
				+ "<tns:DocFirmaAnularDispensacion"
				+ " xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\""
				+ " xmlns:tnsa=\"http://disel/esquemas/E_Comun\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"E_DocFirmaAnularDispensacion_"
				+ xmlVO.getVersion()
				+ ".xsd\">"
				+ UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/CIP", true)
				+ UtilXML.construyeElemento("IdDispensacion", xmlOriginal, 	pathToRootElement + "/CodigoDispensacion", true)
				+ "<FarmaceuticoDispensador>"
				+ UtilXML.construyeElemento("NumeroColegiado", xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/NumeroColegiado", true)
				+ UtilXML.construyeElemento("NombreFarmaceutico", xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/NombreFarmaceutico", true)
				+ UtilXML.construyeElemento("Apellidos", xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/Apellidos", true)
				+ "</FarmaceuticoDispensador>"
				+ UtilXML.construyeElemento("CodigoFarmaciaDispensadora", xmlOriginal,pathToRootElement + "/CodigoFarmaciaDispensadora",true)
				+ UtilXML.construyeElemento("FechaDispensacion", xmlOriginal,pathToRootElement + "/FechaDispensacion", true)
				+ UtilXML.construyeElemento("TipoReceta", xmlOriginal,pathToRootElement + "/TipoReceta", true)
				+ "<ExpedicionReceta>"
				+ UtilXML.construyeElemento("Es_eReceita", xmlOriginal,pathToRootElement + "/DatosExpedicion/Es_eReceita", true)
				+ UtilXML.construyeElemento("EsImpresa", xmlOriginal,pathToRootElement + "/DatosExpedicion/EsImpresa", true)
                + "</ExpedicionReceta>"
                + UtilXML.construyeElemento("CodigoNacionalProductoDispensado",xmlOriginal, pathToRootElement + "/CodigoNacionalProductoDispensado", true)
                + UtilXML.construyeElemento("DescripcionProductoDispensado", xmlOriginal,pathToRootElement + "/DescripcionProductoDispensado", true)
                + UtilXML.construyeElemento("NumeroEnvasesDispensados", xmlOriginal,pathToRootElement + "/NumeroEnvasesDispensados", true)
                + UtilXML.construyeElemento("PVPReal", xmlOriginal,pathToRootElement + "/PVPReal", true)
                + UtilXML.construyeElemento("PVPAportacionPaciente", xmlOriginal,pathToRootElement + "/PVPAportacionPaciente", true)
                + "<FechaAnulacion>" + fechaAnulacion + "</FechaAnulacion>"
                + UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement + "/Motivo", true)
                + "<CodigoFarmaceuticoAnulador>"
                + farmaceutico.getNumeroColegiado()
                + "</CodigoFarmaceuticoAnulador>"
                + "<CodigoFarmaciaAnuladora>"
                + equipoVO.getCodigoProvincialFarmacia() 
                + "</CodigoFarmaciaAnuladora>"              		
                + "</tns:DocFirmaAnularDispensacion>";

		} catch (APIException e) {
			e.setCodigo("9990111", "API");
			throw e;
		}

		return xml;
	}

	/**
	 * Validation and the PDS code check both use the unconverted text; only the returned string
	 * carries the API namespace. A response code other than PDS.OKCODE aborts with the PDS code.
	 */
	@Override
	public Object postProcessXml(Object xml) throws APIException {
		logger.debug("QAGestorAnulacion.postProcessXml() : xml recibido="+(String)xml);
		// Valida xml de respuesta del PDS
		logger.debug("QAGestorAnulacion.postProcessXml() : llamada a validar");
		llamaValidator((String)xml, "validacion.interno.api");
		logger.debug("QAGestorAnulacion.postProcessXml() : fin llamada validar");
		// Se cambia el namespace de pds a api
		String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String)xml);
		
		
		//comprobación del error devuelto por el PDS
		logger.debug("QAGestorAnulacion.postProcessXml() : Verificacion de Error en PDS");
		verificacionErrorPDS((String)xml);

		logger.debug("QAGestorAnulacion.postProcessXml() : XML de envio al AGF con el namespace modificado: "+ 
				Util.prettyPrint(xmlNamespaceModificado));
			
		return xmlNamespaceModificado;
	}
	
	/**
	 * A failed XPath lookup is recoded 9990106; a non-OK code becomes an APIException carrying
	 * that code, the long description and the system name PDS.
	 */
	private void verificacionErrorPDS(String xml) throws APIException {
		String xpathCodigo = "//RespuestaOperacion/CodigoRespuesta";
		String xpathDescCorta = "//RespuestaOperacion/DescripcionCorta";
		String xpathDesc = "//RespuestaOperacion/Descripcion";
		String codigo = null, descCorta = null, desc = null;
		try {
			codigo = UtilXML.recuperaDatoXPath(xml, xpathCodigo);
			descCorta = UtilXML.recuperaDatoXPath(xml, xpathDescCorta, false);
			desc = UtilXML.recuperaDatoXPath(xml, xpathDesc, false);
		} catch (APIException e) {
			e.setCodigo("9990106", "API");
			throw e;
		}
		if (!Conf.getProperty("PDS.OKCODE").equals(codigo)) {
			logger.error("QAGestorAnulacion.verificacionErrorNCD() Incidencia detectada. Entorno: " + 
				 "PDS" + ":"  + "\n\t" + codigo + "\n\t" + descCorta + "\n\t" + desc);
			throw new APIException(codigo, desc, "PDS");
		}
	}	
	
	/**
	 * Returns the decrypted reply as it is, so exec passes the PDS text straight to
	 * postProcessXml.
	 */
	@Override
	public Object confirmacionAlNodo(Object xml) throws APIException {
		return (String)xml;
	}
	
	
	/**
	 * Names are looked up under alternative DN attribute names (SURNAME or SN, GIVENNAME or G),
	 * while the pharmacist number uses only SERIALNUMBER and is also kept in numeroColegiado.
	 * farmCert must be loaded first, or reading its subject DN fails.
	 */
	public void getDatosFarmacia() throws APIException {
		

		logger.info("getDatosFarmacia: DN farmaceutico: "+farmCert.getSubjectDN().toString());
		
		farmaceutico = new FarmaceuticoVO();
		
		String [] apellidos = {"SURNAME","SN"};
		String apel = CryptoUtil.getInfoFromSubjectsDN(farmCert , apellidos); 
		logger.info("apellidos : "+apel);
		farmaceutico.setApellidos(apel);
		String [] nombre = {"GIVENNAME","G"};
		String name = CryptoUtil.getInfoFromSubjectsDN(farmCert , nombre); 
		logger.info("name: "+name);
		farmaceutico.setNombreFarmaceutico(name);
		String [] nroColegiado = {"SERIALNUMBER"};
		numeroColegiado = CryptoUtil.getInfoFromSubjectsDN(farmCert , nroColegiado); 
		logger.info("nro colegiado: "+numeroColegiado);
		farmaceutico.setNumeroColegiado(numeroColegiado);
	}
	
	/**
	 * Wraps construyeCabecera so that header-building failures carry code 9990111.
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
	 * Modifica el xml insertando el nodo de la cabecera con el xpath que se le
	 * pasa de referencia
	 * 
	 * @param xmlDataVO
	 *            es un DTO que contiene los datos del xml de peticion del api
	 *            atributos necesarios:
	 *            <ul>
	 *            <li>-xmlPeticion xml de peticion del api
	 *            </ul>
	 * @return String xml de peticion con la cabecera insertada
	 * 
	 * @exception APIException
	 *                se produce una excepcion si los campos no estan bien
	 *                introducidos o existe problemas con el lenguaje de acceso
	 *                al xml
	 * @see APIException#getCodigo()
	 * @see APIException#getDescripcion()
	 */
	public String construyeCabecera(XMLDataVO xmlDataVO) throws APIException{
		logger.info(getClass().getName()+ ".construyeCabecera(). Construyendo la cabecera de la peticion, version asociada: "
				+ FichXsdVersion);
		
		String laVersion = "<" + "Version" + ">" + FichXsdVersion + "</" + "Version" + ">";
		// FechaHora uses the same configured date format as fechaAnulacion but is formatted in its
		// own call.
		String laFecha = "<" + "FechaHora" + ">" + Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha")) + "</" + "FechaHora" + ">";		
		String elIdFarmaceutico = "<" + "IdFarmaceutico" + ">"
					+ "<" + "NumeroColegiado" + ">" + farmaceutico.getNumeroColegiado() + "</" + "NumeroColegiado" + ">"
					+ "<" + "NombreFarmaceutico" + ">" + farmaceutico.getNombreFarmaceutico() + "</" + "NombreFarmaceutico" + ">"
					+ "<" + "Apellidos" + ">" + farmaceutico.getApellidos() + "</" + "Apellidos" + ">"
				+ "</" + "IdFarmaceutico" + ">";
		
		// The CodigoNacionalFarmacia element is filled with the equipment's provincial pharmacy
		// code.
		String elIdFarmacia = "<" + "IdFarmacia" + ">" + "<" + "CodigoNacionalFarmacia" + ">" + equipoVO.getCodigoProvincialFarmacia() + "</" + "CodigoNacionalFarmacia" + ">" + "</" + "IdFarmacia" + ">";
		// Every element is inserted relative to the Software element, and each call works on the
		// previous result, so later insertions see the earlier ones.
		String xpath = "//Software";		

		
		String xmlpeticion = xmlDataVO.getXml();
		String aux1 = UtilXML.insertaNodo(xpath, laVersion, xmlpeticion, 0);
		
		//comprobamos si nos llega el idioma o no...
		String xpathidioma = "//Idioma";
		// The Idioma check looks at the unmodified input; when Idioma is absent, GA is inserted as
		// the default language.
		if (!UtilXML.existeElemento(xmlpeticion, xpathidioma)){
			String elIdioma = "<" + "Idioma" + ">" + "GA" + "</" + "Idioma" + ">";
			//metemos por defecto el gallego
			aux1 = UtilXML.insertaNodo(xpath, elIdioma, aux1, 1);
		}
		String aux2 = UtilXML.insertaNodo(xpath, elIdFarmacia, aux1, 1);
		String aux3 = UtilXML.insertaNodo(xpath, elIdFarmaceutico, aux2, 1);
		
		return UtilXML.insertaNodo(xpath, laFecha, aux3, 1);

	}
	
	/**
	 * Construye un xml que sera enviado al NCD
	 * 
	 * @param DatosPDS mensaje cifrado y firmado para el PDS
	 * @param farmCert certificado del farmaceutico
	 * @return String xml segun esquema peticionNCD
	 * @throws APIException
	 */
	public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException {
		
		byte [] certificadoFarmaceutico = null;
		try {
			// A certificate encoding failure becomes code 9990301 before anything is built.
			certificadoFarmaceutico = farmCert.getEncoded();
		} catch (CertificateEncodingException e) {
			
			String msg = "QAGestorAnulacion.construyeXmlPeticionNCD(). Error conviertiendo en un byte[] el certificado del farmaceutico:\n"+e;
			logger.error(msg);
			throw new APIException("9990301",msg,"API");
		}		
		
		// Both the PDS payload and the DER certificate are Base64-encoded so they can be embedded
		// as element text.
		byte [] stringbase64 = Base64.encode(DatosPDS);
		byte [] stringbase64cert = 	Base64.encode(certificadoFarmaceutico);		
		logger.debug("QAGestorAnulacion.construyeXmlPeticionNCD() ");
		

		// Se construye el xml de peticion
		String xmlDevuelto = "<?xml version=\"1.0\"?> "
			+ "<tns:PeticionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_Peticion/v1_"+versionNCD+"\" "
			+ "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xsi:schemaLocation=\"NCD_Peticion_v1." + versionNCD + ".xsd\">  " 
			+ "<infopeticion>    " 
			+ "<idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion>   "	
			// Datos del AGF 
			+ "<datosAGF>       " 
			+ "<nombre>" + escaparXml(infoPeticionVO.getNombreAGF()) + "</nombre>       " 
			+ "<version>" + escaparXml(infoPeticionVO.getVersionAGF()) + "</version>       " 
			+ "<esquemaAGF>        " 
			+ "<nombre>" + escaparXml(infoPeticionVO.getEsquemaAGF()) + "</nombre>";
			// The esquemaAGF version element appears only when preProcessXml copied a schema
			// version.
			if (infoPeticionVO.getVersionEsquemaAGF() != null) {
				xmlDevuelto += "        <version>" + escaparXml(infoPeticionVO.getVersionEsquemaAGF()) + "</version>";
			}			
			
			// Agregamos datos
			xmlDevuelto +=  "      </esquemaAGF>   " + "</datosAGF>   "
			// Version de la API
			+ "<versionAPI>" + infoPeticionVO.getVersionAPI() + "</versionAPI>";
			
			
			// Lectura de banda
			if (isLecturaBanda) {
				// Only a stripe-read request marks the envelope; otherwise the lecturaBanda
				// element is left out.
				xmlDevuelto += "<lecturaBanda>true</lecturaBanda>";				
			}
		
			
		// validarFarmaceutico is emitted only when non-null; operation, idTransaccion and
		// versionAPI go in unescaped, while the AGF texts pass through escaparXml.
		xmlDevuelto +=  " </infopeticion>"
		+"<operation>"+operation+"</operation> "		
		+ ((validarFarmaceutico != null) ? "<validarFarmaceutico>" + validarFarmaceutico + "</validarFarmaceutico> " : "")	
		// Datos a enviar
		+ "<MensajePDS>" + new String(stringbase64) + "</MensajePDS> "
		+ "<CertificadoFarmaceutico>" + new String(stringbase64cert) + "</CertificadoFarmaceutico> ";
		
		xmlDevuelto += "</tns:PeticionNCD>";
		logger.debug("QAGestorAnulacion.construyeXmlPeticionNCD() :xml= \n "+xmlDevuelto);
		logger.debug("QAGestorAnulacion.construyeXmlPeticionNCD() :FIN");
		return xmlDevuelto;

	}

	/**
	 * String.valueOf turns null into the text "null". Example: "A&B" becomes "A&amp;B".
	 */
	private static String escaparXml(Object valor) {
		String texto = String.valueOf(valor);
		StringBuilder sb = new StringBuilder(texto.length());
		// One pass over the characters: only the five XML special characters are replaced, and
		// everything else is copied as it is.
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
		
	/**
	 * Replaces the PDS outcome with a confirmation error, reading the short description from the
	 * key sistema.ERRORCODE.codigoError; e.g. sistema NCD and code 123 give NCD.ERRORCODE.123. A
	 * parse failure raises an APIException that carries only a message.
	 */
	public String modificaXMLErrorConfirmacion(String xmlRespuestaPDS, String codigoError, String sistema) throws APIException{
	    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion()");
	    Document document = null;
	    try {
		    	document = DocumentHelper.parseText(xmlRespuestaPDS);
	    } catch (DocumentException e) {
	    	String msg = "QAGestorAnulacion.modificaXMLErrorConfirmacion() Se ha producido un error al parsear la respuesta del PDS.";
	    	logger.error(msg);
	    	throw new APIException(msg);
	    }
	    Element root = document.getRootElement();
	    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() NOMBRE ORIGINAL="+root.getName());
	    String nombreraiz = document.getRootElement().getName();
	    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() NOMBRERAIZ="+nombreraiz);
	    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() PREFIX="+root.getNamespacePrefix());
			
	    //Nodo raiz del XML
	    Element rootElement = document.getRootElement();
	    //Path del raiz del XML
	    String pathToRoot = "//" + document.getRootElement().getName();
	    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() path del nodo padre = "+pathToRoot);
		    
	    Element element = (Element)document.selectSingleNode(pathToRoot);
	    List elementList = element.elements(); //Hijos del raiz del XML
	    String path = null;
		Iterator it = elementList.iterator();
        // The last root child not named RespuestaOperacion decides the path, so with several such
        // children only the final one is searched.
        while (it.hasNext()){
        	Element el = (Element)it.next();						
			if (!el.getName().equals("RespuestaOperacion")){
				path = pathToRoot + "/" + el.getName();
			}
        }

				
		// When that child already holds a RespuestaOperacion, its fields are overwritten, and the
		// old code and short description are kept inside the new Descripcion text.
		if(UtilXML.existeElemento(xmlRespuestaPDS, path + "/RespuestaOperacion")){
		    	
		    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() HAY ELEMENTO RAIZ DE PRIMER NIVEL");
		    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() Se modifica el RespuestaOperacion que viene en la respuesta del PDS");
		    logger.debug("XMLxmlRespuestaPDS = "+xmlRespuestaPDS);
		    	
			Element ele1 = (Element)document.selectSingleNode(path + "/RespuestaOperacion/CodigoRespuesta"); //Elemento
			String cod = ele1.getText();
		    ele1.setText(codigoError);
			logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() CAMBIADO CodigoRespuesta");
		    	
		    Element ele2 = (Element)document.selectSingleNode(path + "/RespuestaOperacion/DescripcionCorta"); //Elemento
		    String desc = ele2.getText();
	    	ele2.setText(Conf.getProperty(sistema + ".ERRORCODE."+codigoError));
	    	logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() CAMBIADO DescripcionCorta");
		    	
		    Element ele3 = (Element)document.selectSingleNode(path + "/RespuestaOperacion/Descripcion"); //Elemento
		    String descripcion = "CodigoRespuestaPDS: "+ cod + " DescripcionCortaPDS: " + desc + 
		    		" La operacion se realizo correctamente contra el PDS pero no se ha podido confirmar en el NCD.";
		    // A Descripcion that is not there is parsed from text and appended as a lower-case
		    // descripcion element at the end of RespuestaOperacion.
		    if(ele3 != null){
			    ele3.setText(descripcion);
				logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() CAMBIADO descripcion");
		    }
		    else{
		    	String eledescripcion = "<descripcion>CodigoRespuestaPDS: "+cod+" DescripcionCortaPDS: "+desc+
				" .La operación se realizó correctamente contra el PDS pero no se ha podido confirmar en el NCD.</descripcion>";
		    	Element newElement = null;
		    	try{
		    		newElement = DocumentHelper.parseText(eledescripcion).getRootElement(); //Convertir String a nodo
		    	} catch (DocumentException e) {
		    		String msg = "QAGestorAnulacion.modificaXMLErrorConfirmacion() Se ha producido un error al insertar la descripcion en RespuestaOperacion";
				    logger.debug(msg);
				    throw new APIException(msg);
			    }
		    	Element ele = (Element)document.selectSingleNode(path + "/RespuestaOperacion");
		    	ele.add(newElement); //Añadir elemento al final de RespuestaOperacion
		    	logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() AÑADIDO descripcion");
		    }
		    // Logs the input string, not the modified document.
		    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion()  xmlRespuestaPDS = \n"+ Util.prettyPrint(xmlRespuestaPDS));
		}
		else{
	    	logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() NO HAY ELEMENTO RAIZ DE PRIMER NIVEL");
	    	logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() Se crea RespuestaOperacion");
	    	logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() XMLxmlRespuestaPDS="+ xmlRespuestaPDS); 
	    	// Otherwise a new RespuestaOperacion is appended under the root with a timestamp, then
	    	// found again with last() so that any earlier one at root level is not picked.
	    	rootElement.addElement("RespuestaOperacion").addElement("FechaHora").setText(Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss"));
	    	logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() AÑADIDO FECHA-HORA");
		    	
	    	logger.debug("pathToRoot:"+pathToRoot);
		    Element ele1 = (Element)document.selectSingleNode(pathToRoot + "/RespuestaOperacion[last()]"); //Elemento
		    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() codigoError="+codigoError);
		    logger.debug("XML MODIFICADO="+ Util.prettyPrint(document.asXML()));
			logger.debug("ele1:"+ele1);
		    Element ele2 = ele1.addElement("CodigoRespuesta");
		    logger.debug("ele2:"+ele2);
		    ele2.setText(codigoError);
			logger.debug("Paso el añadido del codigo de error");
		    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() AÑADIDO CODIGO ERROR");
		    logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() Se añade codigoerror\n DESCR="+ codigoError+".ERRORCODE."+sistema);
			// Same configuration key scheme as the other branch: sistema, then .ERRORCODE., then
			// the code.
			ele1.addElement("DescripcionCorta").setText(Conf.getProperty(sistema + ".ERRORCODE."+codigoError));
			logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() AÑADIDO descripcioncorta");
							
			ele1.addElement("Descripcion").setText("La operación se realizó correctamente contra el PDS pero no se ha podido confirmar en el NCD.");
			logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() AÑADIDO descripcion");
	    }
		logger.debug("XML MODIFICADO="+ Util.prettyPrint(document.asXML()));
		logger.debug("QAGestorAnulacion.modificaXMLErrorConfirmacion() XML modificado por error en confirmacion = " + "\n"+Util.prettyPrint(document.asXML()));
	    // The changes exist only in the dom4j document, so its serialisation is returned rather
	    // than the input string.
	    return document.asXML();
	}	
		
	
	/**
	 * Adjusts the patient block. When a stripe reading is present, the CIP taken from it
	 * overwrites or supplies the CIP element and FuenteDatos becomes lectura_TIS; otherwise
	 * FuenteDatos is manual. An empty LecturaBanda value counts as no reading.
	 */
	public void esLecturaBanda() throws APIException{
		String xmlOriginal = xmlVO.getXml();
		
		String tipoFuenteDatos = "manual";
		
		String lb = UtilXML.recuperaDatoXPath(xmlOriginal, "//IdentificacionPaciente/LecturaBanda", false);
		logger.debug("LECTURABANDA "+lb);
		if (!lb.equals("")){
				lecturaBanda = lb;
				isLecturaBanda = true;
				
				tipoFuenteDatos = "lectura_TIS";

				
				//utilizamos las expr regulares para sacar el CIP...
				String nuevoCip = null; 
				try{
					// If the reading has no match, find returns false and group throws, which is
					// reported as code 9990503 with the reading and the pattern in the message;
					// e.g. for %123456ABCD1234 x the match is 123456ABCD1234 plus one space.
					Matcher matcher = LBPattern.matcher(lecturaBanda);
					matcher.find();
					nuevoCip = matcher.group();
				}catch (Exception e){
					String msg = "Error recuperando el cip de la lectura de banda = [" + lecturaBanda + "]  con la expr. regular "+regExpr+
					". Error : "+Util.stack2string(e);
					APIException apie = new APIException("9990503",msg,"API");
					throw apie;
				}
				
				logger.debug("CIP recuperado de lectura banda : "+ nuevoCip);
				
					
					String cip = UtilXML.recuperaDatoXPath(xmlOriginal, "//IdentificacionPaciente/CIP", false);
					
					if (nuevoCip==null || nuevoCip.equals("") &&
							(cip==null || cip.equals(""))){
						String msg = "Existe lectura de banda = [" + lecturaBanda + "] Pero el cip recuperado con la expr. regular "+regExpr+
						"es nulo o esta vacio, tampoco existe el dato //IdentificacionPaciente/CIP";
						APIException apie = new APIException("9990503",msg,"API");
						throw apie;
					}					
					
					
					
					//si NO esta vacio el nodo CIP sobreescribimos con el nuevo que sacamos de la lb
					if (!cip.equals("")){
						logger.debug("Nos llega tanto lectura de banda como cip, sobreescribimos el cip con el dato recuperado de  lecturabanda: "+nuevoCip);
						
						xmlVO.setXml(UtilXML.modificaNodo("//IdentificacionPaciente/CIP" , xmlOriginal, nuevoCip.trim()));
					}else  {					//si el nodo CIP esta vacío lo insertamos...
					//Campo version
					String laVersion = "<" + "Version" + ">" + FichXsdVersion + "</" + "Version" + ">";
					// With an empty CIP, a CIP element holding the trimmed stripe value is
					// inserted relative to LecturaBanda at position 0.
					xmlVO.setXml(UtilXML.insertaNodo( "//IdentificacionPaciente/LecturaBanda" , "<CIP>"+nuevoCip.trim()+"</CIP>" , xmlOriginal,0)); 
				}
				
				
		}else{
			isLecturaBanda = false;
		
		}
		
		
		//comprobamos si existe el FuenteDatos en el XML que nos llega
		//y en el caso de no existir lo añadimos
		
		if (UtilXML.existeElemento(xmlOriginal, "//IdentificacionPaciente/FuenteDatos")){
			//si existe el elemento//IdentificacionPaciente/FuenteDatos//
			String xsml = UtilXML.modificaNodo("//IdentificacionPaciente/FuenteDatos" , xmlVO.getXml(), tipoFuenteDatos);
			// Existence is checked on the string read at entry, while the edit is applied to the
			// current XML, so the CIP change above is kept.
			xmlVO.setXml(xsml);
			
		}else{
			//metemos el FuenteDatos como hijo//
			xmlVO.setXml(UtilXML.insertaNodoIn("//IdentificacionPaciente" , "<FuenteDatos>"+tipoFuenteDatos+"</FuenteDatos>", xmlVO.getXml()));
		}		
		
		logger.debug("XML modificado lectura banda : \n"+xmlVO.getXml());
	}

}
