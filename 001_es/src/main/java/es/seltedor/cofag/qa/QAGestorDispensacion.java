/*
 * Handles a dispensation registration request from the pharmacy application, from the incoming XML
 * to the answer returned to it. setXmlVO stores the request and rewrites its patient
 * identification before exec runs. exec then loads the keys and certificates and builds the PDS
 * request in preProcessXml, which encrypts it for the cer_sergas certificate, signs it with the
 * equipment key and wraps it in an NCD envelope. It sends the envelope with optional retries, then
 * verifies, decodes and decrypts the reply. The reply is validated and checked against the
 * configured PDS OK code. Instance fields set by earlier steps, such as farmCert, farmaceutico,
 * fechaActual and dispensacionesVO, are read by later ones, so the order of calls in exec matters.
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
import es.seltedor.cofag.api.vo.DispensacionVO;
import es.seltedor.cofag.api.vo.FarmaceuticoVO;
import es.seltedor.cofag.api.vo.InfoPeticionVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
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
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class QAGestorDispensacion extends Gestor {
	static Logger logger = Logger.getLogger(QAGestorDispensacion.class);
	/**
	 * Copy of the request XML taken in preProcessXml before xmlVO is overwritten with the built
	 * PDS request; createXMLPeticion reads every source value from it.
	 */
	protected String xmlOriginal;
	/**
	 * Formatted date taken once in preProcessXml and reused as FechaDispensacion in the
	 * registration, in the signed internal document and in each DispensacionVO, so all three carry
	 * the same value.
	 */
	protected String fechaActual;
	protected static final int NO_CARDS_INSERTED = 0;
	protected static final int ONE_CARD_INSERTED = 1;

	protected static final int OPERATION_CANCELED = -1;
	protected static final int OPERATION_OKBTNPRESSED = 0;

	protected InfoPeticionVO infoPeticionVO = null;
	/**
	 * Passed as the compression argument to every SenderFarmacia.send call in exec.
	 */
	protected Boolean comprimido = false;
	protected String validarFarmaceutico = null;
	protected String FichXsdVersion = "1.0";
	/**
	 * PIN given to the constructor; used both as the password of the pharmacist keystore and as
	 * the pin when reading its private key.
	 */
	protected String dapin = null;
	/**
	 * Written into the <operation> element of the NCD envelope; preProcessXml replaces the
	 * constructor's value before the envelope is built.
	 */
	String operation = null;
	protected String CIP=null;
	protected String chosenCardData=null;
	
	/**
	 * Pharmacist certificate loaded by leerKeystoreYCertss; getDatosFarmacia reads the
	 * pharmacist's name and registration number from its subject DN, and construyeXmlPeticionNCD
	 * embeds it Base64-encoded.
	 */
	protected X509Certificate farmCert=null;
	protected RSAPrivateKey rsaPrivateKey=null;
	/**
	 * Pharmacist certificate chain, rebuilt as X509Certificate objects, passed with rsaPrivateKey
	 * to Firmador.firmaFarmaceutico.
	 */
	protected X509Certificate[]  certchain=null;
	protected String numeroColegiado=null;
	protected FarmaceuticoVO farmaceutico=null;
	
	/**
	 * Set by esLecturaBanda when the request carries a magnetic-band reading;
	 * construyeXmlPeticionNCD then adds <lecturaBanda>true</lecturaBanda> to the envelope.
	 */
	protected boolean isLecturaBanda=false;
	protected String lecturaBanda = null;
	/**
	 * Hook that exec calls before any keys are loaded; it does nothing in this class.
	 */
	public 	void setVersion() {}
	
	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug(" QAGestorDispensacion Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));		
		this.xmlVO = xmlVO;		
		esLecturaBanda();		
	}
	
	
		
	protected String versionNCD="1";
	protected static Pattern LBPattern=null;
	/**
	 * Six digits, four letters (ñ and Ñ included), four digits, then trailing spaces or tabs,
	 * which is why the match is trimmed before use. Example: inside "%123456ABCD1234  ?" find()
	 * matches "123456ABCD1234  ".
	 */
	protected static String regExpr = "[\\d]{6}[a-zA-Z\u00f1\u00d1]{4}[\\d]{4}(\\s*|\\t*)*";
	static{
		// Compiled once in a static initializer and shared by all instances, because only the
		// pattern is kept and matchers are created per call.
		LBPattern=Pattern.compile(regExpr);
	}
	
	/**
	 * Counts send attempts in exec; the retry loop compares it with api.reintentar.veces to decide
	 * when to stop.
	 */
	protected int contador=0;
	KeyStore farmaceuticoKeystore = null;
	
	/**
	 * Fixes the request type for this handler: FichXsdVersion 1.3 becomes the <Version> inserted
	 * by construyeCabecera, and versionNCD is set to 2.
	 */
	public QAGestorDispensacion(String dapin) {
		this.dapin = dapin;
		infoPeticionVO=new InfoPeticionVO();
		operation="consultaRecetasPendiente";
		FichXsdVersion = "1.3";
		
		
		versionNCD = "2";
	}

	public String getXMLError(APIException e) {
		// Builds the error reply from the exception as a tipoRespuestaConsultaRecetasPendientes
		// document, pointing at the RespuestaConsultaRecetasPendientes_1.3.xsd schema location.
		return e.getXmlError(
                "tipoRespuestaConsultaRecetasPendientes",
                "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaRecetasPendientes/v1_3",
                getSchemaLocationDeRespuesta("RespuestaConsultaRecetasPendientes_1.3.xsd"));
	}

	public String getName() {
		return "QAGestorDispensacion";
	}

	protected DispensacionVO[] dispensacionesVO=null;
	
	
	/**
	 * Runs the full exchange: load keys, build the PDS XML, encrypt it, sign it, wrap it for the
	 * NCD, validate, send, verify and decrypt the reply, then validate and check it. Any failure
	 * leaves as an APIException; unexpected exceptions are wrapped with code 9990000.
	 */
	public Object exec() throws APIException {
		logger.debug("QAGestorDispensacion.exec() Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
		
		String xml_api_pds = null;
		String xml_api_ncd = null;
		String xml_pds_api = null;
		 SenderFarmacia sender = new SenderFarmacia();
		// Root logger level captured so Util.changeLogFile receives it on both the success path
		// and the error path.
		String pl = Logger.getRootLogger().getLevel().toString();

		try {
			checkCompresion();
			
			setVersion();
			// The keystores must be loaded before preProcessXml, because getDatosFarmacia reads
			// farmCert and the encryption and signing steps use cer_sergas, prkequipo and
			// cadenaCertificados.
			leerKeystoreYCerts();
			leerKeystoreYCertss();
			logger.debug("QAGestorDispensacion.exec() CERTIFICADO FARMACEUTICO: "+farmCert.toString());
			// 1- VALIDACION / MODIFICACION DEL NAMESPACE
			xml_api_pds = (String) preProcessXml();
			
			// 2- CIFRADO
			byte[] xmlCifrado = cifra(xml_api_pds.getBytes(), cer_sergas);
			
			// 3- FIRMADO DEL XML CIFRADO
			byte[] xmlFirmado = firma(xmlCifrado, prkequipo, cadenaCertificados);
			
			//4- CONSTRUYE EL XML DE PETICION AL NCD
			xml_api_ncd = construyeXmlPeticionNCD(xmlFirmado,farmCert);
			
			logger.debug("QAGestorDispensacion.exec(). XML PETICION AL NCD = \n"
					+ Util.prettyPrint(xml_api_ncd)); 

			// 5- VALIDACION XML ENVIO AL NCD
			llamaValidator(xml_api_ncd, "validacion.api.ncd");

			if (logger.isDebugEnabled()) {
				logger.debug("XML API -> NCD: \n" + xml_api_ncd);
				logger.debug("XML API -> PDS: \n" + xml_api_pds);
			} else {
				logger.info("XML API -> NCD: \n" + Util.removeSensibleData(xml_api_ncd));
				logger.info("XML API -> PDS: \n"+ Util.removeSensibleData(xml_api_pds));
			}
			logger.info("<transaction>"+timeInit+". COMIENZO LLAMADA NCD."+"</transaction>");
			logger.info("    COMIENZO LLAMADA NCD.");
			logger.info("    Nro bytes ida: "+xml_api_ncd.getBytes().length);
			Util.changeLogFile("R", pl);
			long begin=System.currentTimeMillis();
			 byte[] bytesxmlRespuesta=null;
			 
			 // Retry settings are all optional: with no api.reintentar.frases there is a single
			 // send; veces defaults to 4 and the sleep to 500 ms, and unparsable numbers fall back
			 // to those defaults after logging an error.
			 String frases=Conf.getProperty("api.reintentar.frases",false);  
			 String nroVeces=Conf.getProperty("api.reintentar.veces",false);  
			 int nroVecesInt = 4;
			 String tiempoSleep=Conf.getProperty("api.reintentar.tiempo.sleep",false);
			 int tiempoSleepInt=500;
			 if(nroVeces==null || nroVeces.equals("")) {
				 //valor por defecto
			 }else{
				 try {
					 nroVecesInt = Integer.parseInt(nroVeces);
				 } catch (Exception e) {
					 logger.error("GestorSinFirmaFarmaceutico.exec() Error parseando a entero la variable api.reintentar.veces = "+nroVeces+". Se le da el valor 4 por defecto");
					 nroVecesInt=4;
				}		 
			 }
			 if(tiempoSleep==null || tiempoSleep.equals("")) {
				 //valor por defecto
			 }else{
				 try {
					 tiempoSleepInt = Integer.parseInt(tiempoSleep);
				 } catch (Exception e) {
					 logger.error("GestorSinFirmaFarmaceutico.exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = "+tiempoSleep+". Se le da el valor 500 por defecto");
					 tiempoSleepInt=500;
				}		 
			 }
			 
			 
			 if(frases==null || frases.trim().equals("")) {
				 ////////6- ENVIO AL NCD
					 contador++;
					 // Without configured phrases there is no retry: any APIException from send
					 // goes directly to the outer catch.
					 bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(),comprimido);
			 }else {
				 // Phrases are split on commas and not trimmed. Because each one is searched for
				 // in the upper-cased description, a phrase matches only if it is written in upper
				 // case with no stray spaces.
				 String[] fr= frases.split("\\,");
				 for(String str:fr) {
					 logger.debug("GestorSinFirmaFarmaceutico. FRASE ["+str+"]");
				 }
			 boolean repetir=true;
			
			 while(repetir) {
				 // The counter rises before each attempt, so with veces=4 and a matching error
				 // every time there are four sends: attempts 1 to 3 ping, sleep and repeat, and
				 // attempt 4 sleeps and then rethrows.
				 contador++;
				 repetir=false;
				
				 try {
					 bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(),comprimido);
				 }catch(APIException apie) {
					
					 String desc = apie.getDescripcion();
					 String found=null;
					 // An APIException without a description cannot be checked against the
					 // phrases, so it is rethrown at once.
					 if(desc==null) {
						 throw apie;
					 }
					 for(String str:fr) {
						 // The last matching phrase in the list wins; it is used only for logging,
						 // since any match leads to a retry.
						 if(desc.toUpperCase().indexOf(str) != -1 ) {
						 	found=str;
						 }
					 }
					 if(found!=null) {
						 logger.warn(found+" localizado. Realizamos ping y repetimos operacion");
						 String strpings = Conf.getProperty("nro.pings",false);
						 int pings=4;
						 if(strpings!=null) {
							 // nro.pings defaults to 4 when missing; a non-numeric value throws
							 // NumberFormatException, which the outer catch turns into error
							 // 9990000.
							 pings = Integer.parseInt(strpings);
						 }
						 for(int i=0;i<pings;i++) {
							 Util.ping();
						 }
						 logger.warn(found+". "+pings+" realizados");
						 Thread.sleep(tiempoSleepInt);
						 if(contador >= nroVecesInt) {
							 //lanzamos excepcion al alcanzar el numero maximo de intentos
							 throw apie;
						 }
						 repetir=true;
					 }else {
						 throw apie;
					 }
				 }
				 
			 }//while
			 }//else
			long end=System.currentTimeMillis();
			double a=begin;
			double b=end;
			// Elapsed milliseconds converted to seconds as a double. Example: begin 1000, end 2530
			// gives 1.53, and the comma-to-dot replace turns a locale output of "1,53" into
			// "1.53".
			double c=(b-a)/(double)1000;
			String duration=Util.formatter.format(c);
			logger.info("    Nro bytes vuelta: "+bytesxmlRespuesta.length);
			logger.info("    FIN LLAMADA NCD. Duracion:  "+duration.replace(',', '.')+" sg");
			logger.info("<transaction>"+timeInit+".  FIN LLAMADA NCD Duracion:  "+duration.replace(',', '.')+" sg"+"</transaction>");
			
			 // Reverses the send path in opposite order: check the signature against cer_sergas,
			 // Base64-decode the signed content, then decrypt with the equipment private key.
			 bytesxmlRespuesta = Firmador.verificarFirma(bytesxmlRespuesta, cer_sergas);
									 
			bytesxmlRespuesta = Base64.decode(bytesxmlRespuesta); 
  			
			// 9- DESCIFRADO XML 

			byte[] xmlDescifrado = descifra(bytesxmlRespuesta);

			// The decrypted reply bytes are read as WINDOWS-1252 text.
			xml_pds_api = new String(xmlDescifrado,"WINDOWS-1252");
			
			if (logger.isDebugEnabled())
				logger.debug("XML PDS -> API: \n" + xml_pds_api);
			else
				logger.info("XML PDS -> API: \n" + Util.prettyPrint(xml_pds_api));

			// LECTURA DEL CODIGO DE LA RESPUESTA
			UtilXML.recuperaDatoXPath(xml_pds_api,
					"//CodigoRespuesta", false);

			String xmlPosConfirmacion = null;
			// CONFIRMACION AL NODO
			
			xmlPosConfirmacion = (String) confirmacionAlNodo(xml_pds_api);
			logger.debug("QAGestorDispensacion.exec(). xmlPosConfirmacion no limpio= \n"+xmlPosConfirmacion);
			return postProcessXml(new String(xmlPosConfirmacion.getBytes()));
		}

		catch (Exception ex) {
			// Log-file switch repeated here so it also happens when the exchange fails.
			Util.changeLogFile("R", pl);
			APIException apie = null;
			// APIExceptions keep their own code and description; anything else becomes code
			// 9990000 with the stack trace in the message.
			if (!(ex instanceof APIException)) {
				String msg = "GestorSinFirmaFarmaceutico.exec(). Error no esperado:\n"+ Util.stack2string(ex);
				logger.error(msg);
				apie = new APIException("9990000", msg, "API");
			} else {
				apie = (APIException) ex;
				logger.error(apie + ". " + apie.getDescripcion());
			}
			throw apie;
		}	
	}
	
	
	/**
	 * Loads the equipment keystore (password from certificados.keystore.pass) and the pharmacist
	 * keystore (password dapin) from fixed relative paths. It then fills the equipment key, chain
	 * and certificates plus the pharmacist certificate, key and chain. Load failures get code
	 * 9990601; missing equipment items get 9990602.
	 */
	protected void leerKeystoreYCertss() throws APIException {
		logger.debug("GestorSinFirmaFarmaceutico.leerKeystoreYCerts()");
		
		String certsKeystoreFile=null;
		String certsKeystoreType=null;
		String certsKeystorePass=null;
		
		String farmcertsKeystoreFile=null;
		String farmcertsKeystoreType=null;
		String farmcertsKeystorePass=null;
		
		String certsAliasEquip=null;
		String certsAliasFarmaceutico=null;
		String certsAliasSergas=null;
		
		try {
			// Certificados SIN FIRMA DEL FARMACEUTICO para el dialogo y el
			// cifrado
			certsKeystoreFile = "../keystore/APIkeystore.keystore";
			certsKeystoreType = "JKS";
			certsKeystorePass = Conf.getProperty("certificados.keystore.pass", true);
		
			farmcertsKeystoreFile = "../keystore/farmaceutico.keystore";
			farmcertsKeystoreType = "JKS";
			farmcertsKeystorePass = dapin;

			certsAliasEquip = "equipo";
			certsAliasSergas = "sergas";
			certsAliasFarmaceutico ="nombre apellido1 apellido2 / num:2222";
			

			keystore = UtilKeyStore.getKeyStore(certsKeystoreFile,
					certsKeystoreType, certsKeystorePass);
			
			
			
			farmaceuticoKeystore =  UtilKeyStore.getKeyStore(farmcertsKeystoreFile,
					farmcertsKeystoreType, farmcertsKeystorePass);
			
			
		} catch (APIException e) {
			// Load errors from UtilKeyStore keep their message but are recoded to 9990601.
			e.setCodigo("9990601", "API");
			throw e;
		}

		try {
			prkequipo = (RSAPrivateKey) keystore.getKey(certsAliasEquip,
					certsKeystorePass.toCharArray());
			cadenaCertificados = keystore.getCertificateChain(certsAliasEquip);
			cer_sergas = (X509Certificate) keystore.getCertificate(certsAliasSergas);
			
			cer_equipo =(X509Certificate) keystore.getCertificate(certsAliasEquip);
			
			
			//Certificados del farmaceutico
			
			
			farmCert =  (X509Certificate) farmaceuticoKeystore.getCertificate(certsAliasFarmaceutico);	
			
			// The pharmacist key is read with dapin as its pin, so a wrong PIN ends as error
			// 9990601 from the catch below.
			rsaPrivateKey= UtilKeyStore.getPrivateKey(certsAliasFarmaceutico, dapin, farmaceuticoKeystore);
			Certificate[] cers = farmaceuticoKeystore.getCertificateChain(certsAliasFarmaceutico);
			// getCertificateChain returns plain Certificate objects, so each one is re-encoded and
			// parsed by an X.509 CertificateFactory to get the X509Certificate[] that certchain
			// holds; the order of the chain is kept.
			X509Certificate[] certsmod = new X509Certificate[cers.length];
			for(int i=0; i<cers.length;i++) {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				logger.debug("rr");
				 InputStream certificateInputStream = new ByteArrayInputStream(cers[i].getEncoded());
			       X509Certificate cdf = (X509Certificate)factory.generateCertificate(certificateInputStream);
			       certsmod[i] = cdf;
			}
			
			this.certchain = certsmod;
		} catch (Exception e) {
			String msg = "GestorSinFirmaFarmaceutico.leerKeystoreYCerts(). Error al acceder al Keystore: " + e;
			logger.error(msg);
			throw new APIException("9990601", msg, "API");
		}

		// COMPROBACION DE LOS CERTIFICADOS Y DE LAS CLAVES
		if (cer_sergas == null)
			throw new APIException("9990602",
					"El certificado del sergas NO puede ser nulo.", "API");
		if (cer_equipo == null)
			throw new APIException(
					"9990602",
					"El certificado del equipo NO puede ser nulo, vuelva a generarlo.",
					"API");
		if (prkequipo == null)
			throw new APIException(
					"9990602",
					"La clave privada del equipo NO puede ser nula, vuelva a generar el certificado de equipo.",
					"API");
		if (cadenaCertificados == null)
			throw new APIException(
					"9990602",
					"La cadena de certificados del certificado de equipo NO puede ser nula, vuelva a generar el certificado del equipo.",
					"API");


	}
	
	
		
	// ####################################
	// METODOS GENERICOS
	// ####################################
	protected void checkCompresion() throws APIException {
		// Recupero el dato de compresion
		String isDataToBeCompressed = Conf.getProperty("compresion", false);
		// Comprobar si se quiere comprimir o no
		if (isDataToBeCompressed != null
				&& "true".equalsIgnoreCase(isDataToBeCompressed)) {
		}
		// Sets the comprimido flag that exec passes to each SenderFarmacia.send call.
		comprimido = true;
	}

	/**
	 * 
	 * Cifra el XML generado que depende de la operacion
	 * 
	 * @param xml
	 *            xml generado dependiendo de la operacion
	 * @param cer_sergas
	 *            certificado del sergas
	 * @return mensaje cifrado
	 * @throws APIException
	 */
	protected byte[] cifra(byte[] xml, X509Certificate cer_sergas)throws APIException {
		logger.debug("QAGestorDispensacion.cifra() ");
		return Cifrador.cifra(xml, cer_sergas);
	}
	/**
	 * 
	 * Descifra el XML devuelto por el PDS
	 * 
	 * @param xml
	 *            xml del PDS
	 * @return mensaje descifrado
	 * @throws APIException
	 */
	protected byte[] descifra(byte[] xml) throws APIException {
		logger.debug("QAGestorDispensacion.descifra() ");
		// Decrypts with the equipment private key through the BC provider, so the reply must be
		// encrypted for the equipment certificate.
		return Cifrador.descifra(xml, prkequipo, "BC");
	}

	/**
	 * 
	 * Firma del mensaje cifrado con la clave privada del equipo devolviendo la
	 * firma en byte[]
	 * 
	 * @param xmlCifrado
	 *            XML cifrado
	 * @param prkequipo
	 *            clave privada del equipo
	 * @param cadenaCertificados
	 *            cadena de certificados del certificado del cliente
	 * @return firma
	 * @throws APIException
	 */
	protected byte[] firma(byte[] xmlCifrado, RSAPrivateKey prkequipo,
			Certificate[] cadenaCertificados) throws APIException {
		logger.debug("QAGestorDispensacion.firma()");
		try {
			// Signs the already encrypted bytes; the result is what construyeXmlPeticionNCD
			// Base64-encodes into <MensajePDS>. Every failure is reported as 9990303, and non-API
			// errors keep only their toString text.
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
	 * Builds the PDS request text in a fixed order: pharmacist data from the certificate,
	 * transaction id, AGF details, current date, request body, NCD header, namespace change and
	 * internal validation. It overwrites xmlVO with the built request, so later reads of xmlVO see
	 * the new document rather than the caller's.
	 */
	public Object preProcessXml() throws APIException {

		logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml()");
		
		// Overrides the constructor's operation name; this value goes into the <operation> element
		// of the NCD envelope.
		operation="registroDispensacionEreceita";
			// * OBTENER LOS DATOS DEL FARMACEUTICO
		getDatosFarmacia();

		infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());

		String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
				"//Software/FabricanteProducto", false);
		String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
				"//Software/Version", false);
		String esquema = xmlVO.getEsquema();

		// AGF name and version are stored in static APIServerSocket fields shared across requests,
		// and also in infoPeticionVO, where construyeXmlPeticionNCD reads them.
		APIServerSocket.fabricanteAGF = fabricanteNombre;
		APIServerSocket.versionAGF = fabricanteVersion;
		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);
		if (xmlVO.getVersion() != null)
			infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
		
		
		// Taken before createXMLPeticion because createRegistroDispensacion, createDispensacionVO
		// and createXMLInterno all read fechaActual.
		fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));

		xmlOriginal = xmlVO.getXml();
		String xmlPeticion = createXMLPeticion();
		
		if (logger.isDebugEnabled())
			logger.debug("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = "
					+ xmlPeticion);
		else
			logger.info("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = \n"
					+ Util.prettyPrint(xmlPeticion));

		//Metemos nosotros la cabecera:
		xmlVO.setXml(xmlPeticion);
		String xmlPeticionConCabecera = addNCDHeader();
		
		logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlPeticionConCabecera));
				 
		//Se cambia el namespace...
		String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
		
		
		logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml() XML de envio al NCD con cabecera y namespaces modificado " + Util.prettyPrint(xmlPeticionConNamespace));
		
	
				llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");
		return xmlPeticionConNamespace;
	}

	/**
	 * Validates the reply, changes its namespace from PDS to API, and checks the response code on
	 * the text before the namespace change; only the changed text is returned.
	 */
	public Object postProcessXml(Object xml) throws APIException {
		logger.debug("QAGestorDispensacion.postProcessXml() : xml recibido="+(String)xml);

		// 1- VALIDACION / MODIFICACION DEL NAMESPACE
		logger.debug("QAGestorDispensacion.postProcessXml() : llamada a validar");
		llamaValidator((String) xml, "validacion.interno.api");
		logger.debug("QAGestorDispensacion.postProcessXml() : fin llamada validar");
				
			String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String) xml);
			logger.debug("QAGestorDispensacion.postProcessXml() : Verificacion de Error en PDS");
			verificacionErrorPDS((String)xml);	
			logger.debug("QAGestorDispensacion.postProcessXml() : XML de envio al AGF con el namespace modificado: " + Util.prettyPrint(xmlNamespaceModificado));
			
			return xmlNamespaceModificado;
							
	}
	/**
	 * Throws when RespuestaOperacion/CodigoRespuesta differs from the PDS.OKCODE property. The
	 * exception carries the PDS code and Descripcion with system PDS, so the caller sees the PDS
	 * error and not an API one. XPath read failures are recoded to 9990106.
	 */
	private void verificacionErrorPDS(String xml) throws APIException {
		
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
			logger.error("QAGestorDispensacion.verificacionErrorNCD() Incidencia detectada. Entorno: PDS:\n\t"
					+ codigo + "\n\t" + descCorta + "\n\t" + desc);
			throw new APIException(codigo, desc, "PDS");
		}
		
	}


	/**
	 * VALIDA LA RESPUESTA DEL PDS Y LA DEVUELVE
	 */
	public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException {

		logger.debug("GestorRegistroDispensacion_eReceita.confirmacionAlNodo()");
		logger.debug("GestorRegistroDispensacion_eReceita.confirmacionAlNodo() :llamada a validar");
		String xmlRespuesta=(String) xmlDescifrado;
		llamaValidator(xmlRespuesta, "validacion.interno.api");
			
		return xmlRespuesta;
	}
	
	
		/**
		 * Builds the tipoPeticionRegistroDispensacion_eReceita document from xmlOriginal. The
		 * header and patient part come first, then one RegistroDispensacion per input record,
		 * filling dispensacionesVO in the same order. Every error, including XPath failures,
		 * leaves with code 9990111.
		 */
		public String createXMLPeticion() throws APIException {
			
			logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml()");
			String pathToRootElement = "";
			String xml = "";
			try {
				// Paths are built from the actual root name of the incoming request, so the input
				// may use any root element as long as it has the expected children.
				pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
				// The schemaLocation includes xmlVO.getVersion(). The boolean flag of
				// construyeElemento is true for FabricanteProducto, Version and CIP and false for
				// the other header and patient fields.
				xml = "<?xml version=\"1.0\"?><tns:tipoPeticionRegistroDispensacion_eReceita xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionRegistroDispensacion_eReceita_"+xmlVO.getVersion()+".xsd\">"
				+"<Cabecera><Software>"
				+UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement+"/Cabecera/Software/FabricanteProducto", true)
				+UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement+"/Cabecera/Software/Version", true)
				+"</Software>"
				+UtilXML.construyeElemento("Idioma", xmlOriginal, pathToRootElement+"/Cabecera/Idioma", false)			
				+"</Cabecera>"
				+"<IdentificacionPaciente>"
					+UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/CIP", true)
					+UtilXML.construyeElemento("NIF", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/NIF", false)
					+"<InformacionTIS>"
						+UtilXML.construyeElemento("Nombre", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/InformacionTIS/Nombre", false)
						+UtilXML.construyeElemento("Apellido1", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/InformacionTIS/Apellido1", false)
						+UtilXML.construyeElemento("Apellido2", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/InformacionTIS/Apellido2", false)
						+UtilXML.construyeElemento("NumeroSeguridadSocial", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/InformacionTIS/NumeroSeguridadSocial", false)
						+UtilXML.construyeElemento("TipoFarmacia", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/InformacionTIS/TipoFarmacia", false)
						+UtilXML.construyeElemento("NumeroEmision", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/InformacionTIS/NumeroEmision", false)
					+"</InformacionTIS>"
					+UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/PIN", false)
					+UtilXML.construyeElemento("FuenteDatos", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/FuenteDatos", false)
				+"</IdentificacionPaciente>";
			} catch (APIException e) {
				e.setCodigo("9990111", "API");
				throw e;				
			} catch (Exception e) {
				String msg = "Se ha producido un error al tratar el xml de petici\u00f3n al PDS: \n" + Util.stack2string(e);
				logger.debug(msg);
				throw new APIException("9990111", msg, "API");
			}

			// Firmar counts as set only for the exact text "true" or "1"; anything else, such as
			// "TRUE", leaves the records unsigned.
			String hayquefirmar = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement+"/Firmar");
			Boolean firmar = false;
			if (hayquefirmar.equals("true") || hayquefirmar.equals("1"))
				firmar = true;
				// Only the assignment above is conditional; this block runs for every request,
				// signed or not.
				try {
					String pathRegistroDispensacion = pathToRootElement+"/RegistroDispensacion";
					List listaRegistrosOriginal = UtilXML.selectElementsByName(pathRegistroDispensacion, xmlOriginal);
					// Sized to the number of input records, so an input with no
					// RegistroDispensacion gives an empty array and a request without
					// registrations.
					dispensacionesVO = new DispensacionVO[listaRegistrosOriginal.size()];
					
					
					//Guardamos en dispensacionesVO la informacion de cada registro dispensacion para construir despues el xml de peticion al NCD
					int cont = 0;
					logger.info("    NRO DISPENSACIONES " + listaRegistrosOriginal.size());
					Util.changeLogFile("R", pl);
					for (Iterator it = listaRegistrosOriginal.iterator(); it.hasNext();) {

						Node node = (Node) it.next();
						// The XML fragment and the DispensacionVO come from the same node on each
						// pass, so index i of dispensacionesVO always matches the i-th
						// registration in the request.
						xml = xml + createRegistroDispensacion(node, firmar);
						dispensacionesVO[cont] = createDispensacionVO(node, firmar);
						cont = cont +1;
					}
					xml = xml+"</tns:tipoPeticionRegistroDispensacion_eReceita>";
			} catch (APIException e) {
				e.setCodigo("9990111", "API");
				throw e;				
			} catch (Exception e) {
				String msg = "Se ha producido un error al tratar el xml de petici\u00f3n al PDS: \n" + Util.stack2string(e);
				logger.debug(msg);
				throw new APIException("9990111", msg, "API");
			}	
			return xml;
		}//createXML
		
		
		/**
		 * Turns one ConfirmacionRegistroDispensacion node into a DatosConfirmacion fragment.
		 * CodDispensacion is added only when its response code equals PDS.OKCODE; IdReceta is
		 * always added. A Validacion block appears only when ValidacionErronea exists, holding one
		 * Validaciones entry per nested ValidacionErronea element.
		 */
		protected String createDatosConfirmacion(Node node) throws APIException {

			String elxml = node.asXML();
			logger.debug("GestorRegistroDispensacion_eReceita.createDatosConfirmacion()");
			// XPaths are run on the node's own serialized XML, so they start at the node's name
			// and not at the document root.
			String pathToRootElement = "/ConfirmacionRegistroDispensacion";
					
			String xml;
					
			logger.debug("GestorRegistroDispensacion_eReceita.createDatosConfirmacion() CodigoRespuesta CORRECTO!. Construyo DatosConfirmacion");
			xml="<DatosConfirmacion>";
			if (UtilXML.recuperaDatoXPath(elxml, pathToRootElement+"/RespuestaOperacion/CodigoRespuesta").equals(Conf.getProperty("PDS.OKCODE"))) {
				xml+=UtilXML.construyeElemento("CodDispensacion", elxml, pathToRootElement+"/IdDispensacion", false);
			}
				xml+=UtilXML.construyeElemento("IdReceta", elxml, pathToRootElement+"/IdReceta",	true);
			
			String pathValidacionErronea = pathToRootElement+"/ValidacionErronea"; 
			if (UtilXML.existeElemento(elxml, pathValidacionErronea))	{				
				// The output name ValidadaDispensacion is filled from the input element
				// ValidadoSatisfactorio.
				xml+="<Validacion>"+UtilXML.construyeElemento("ValidadaDispensacion", elxml, pathValidacionErronea+"/ValidadoSatisfactorio", true)
					+UtilXML.construyeElemento("Fecha", elxml, pathValidacionErronea+"/Fecha", true);
				logger.debug("GestorRegistroDispensacion_eReceita.createDatosConfirmacion() xml provisional 1 = "+ Util.prettyPrint(xml));
				String pathvalidacionErronea2 = pathValidacionErronea+"/ValidacionErronea"; 
				List listaValidacionErronea2 = UtilXML.selectElementsByName(pathvalidacionErronea2, elxml);
				if(listaValidacionErronea2!=null && listaValidacionErronea2.size()!=0){
					logger.debug("GestorRegistroDispensacion_eReceita.createDatosConfirmacion() xml provisional 2 = "+ Util.prettyPrint(xml));
					for(Iterator it=listaValidacionErronea2.iterator(); it.hasNext(); ) {
							xml+="<Validaciones>";
							String pathRoot2 = "/ValidacionErronea";
							logger.debug("GestorRegistroDispensacion_eReceita.createDatosConfirmacion() entra en segundo while");
							Node n = (Node) it.next();							
							// Each nested node is serialized alone, so its paths start again at
							// /ValidacionErronea.
							xml+= UtilXML.construyeElemento("DescripcionMotivo", n.asXML(), pathRoot2+"/DescripcionMotivo", false);
							xml+= UtilXML.construyeElemento("Resultado", n.asXML(), pathRoot2+"/Resultado", true);
							xml+= UtilXML.construyeElemento("TipoValidacion", n.asXML(), pathRoot2+"/TipoValidacion", true);
							xml+= "</Validaciones>";
						}				
					}
					xml+="</Validacion>";
			}
			xml+="</DatosConfirmacion>";
			logger.debug("GestorRegistroDispensacion_eReceita.createXMLConfirmacionNCD()  "+ "xml de DatosConfirmacion = \n"+ Util.prettyPrint(xml));
				return xml;
			}
		/**
		 * Builds one RegistroDispensacion for the PDS request, in the element order of the appends
		 * below. When firmar is set, a separate internal document is built, canonicalized to
		 * UTF-16, signed with the pharmacist key and embedded Base64-encoded in FirmaDispensacion.
		 */
		protected String createRegistroDispensacion(Node node, Boolean firmar) throws APIException {		
			String pathToRootElement = "/RegistroDispensacion";
			String xmlInterno=null;
			byte[] xmlInternoFirmado=null;
			String xmlInternoBase64=null;
			if (firmar) {
				xmlInterno = createXMLInterno(node);
				logger.debug("GestorRegistroDispensacion_eReceita1_2.createRegistroDispensacion(). xml interno generado: \n"+Util.removeSensibleData(xmlInterno));
				
				xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
				xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
			}
			// FechaDispensacion is the handler's fechaActual and not a value from the input
			// record.
			String xml = "<RegistroDispensacion><FechaDispensacion>"+ fechaActual + "</FechaDispensacion>"+ 
					     UtilXML.construyeElemento("IdPrescripcion", node.asXML(), pathToRootElement+"/IdPrescripcion", true)+
					     UtilXML.construyeElemento("IdReceta", node.asXML(), pathToRootElement+"/IdReceta", true);
			xml+="<ProductoDispensado>"
					+UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/CodigoNacional", true)
					+UtilXML.construyeElemento("Prezomenor", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/Prezomenor", true)
					+UtilXML.construyeElemento("NombreProducto", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/NombreProducto", true)
					+UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/TipoProducto", true)
					+UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true)
					+UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true)
					+UtilXML.construyeElemento("DispensableEn", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/DispensableEn", true)
					+UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPNomenclator", true)
					+UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPReal", true)
					+UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/AportacionPaciente", true)
					+"</ProductoDispensado>"
					+UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement+"/DatosDispensacion/NumeroEnvasesDispensados", true);
					
					// The Diligencia block is copied only if the input has one.
					if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia")) {						
						xml+="<Diligencia>"
							+UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/TipoDiligencia", true)
							+UtilXML.construyeElemento("MotivoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/MotivoDiligencia", false)
							+UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Motivo", false)
							+UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/DetalleMotivo", false)
							+UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Descripcion", false)								
								+"</Diligencia>";
					}
					String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+ "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
					String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+ "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);					
					xml+=UtilXML.construyeElemento("DispensacionForzada", node.asXML(), pathToRootElement+"/DatosDispensacion/DispensacionForzada", true);
					// LocalizacionCupon is always sent with empty NumeroPlantilla and coordinates.
					xml+="<LocalizacionCupon><NumeroPlantilla></NumeroPlantilla><CoordenadaX></CoordenadaX><CoordenadaY></CoordenadaY></LocalizacionCupon>";	
					// A psychotropic or narcotic product ("true" or "1" in either flag) makes the
					// Documento fields mandatory. Otherwise Documento is copied with optional
					// fields only if a Documento element exists anywhere in the node, since the
					// "//Documento" test is not limited to DatosDispensacion.
					if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1") ) {
						xml+="<Documento>"
							+UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", true)
							+UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", true)
							+"</Documento>";
						
					} else {
						if (UtilXML.existeElemento(node.asXML(), "//Documento")) {
								xml+="<Documento>"+UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", false)								
									+UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", false)
									+"</Documento>";
						}
					}
					
					// xmlInternoBase64 is only filled when firmar is true, so the signature
					// element is added under the same condition.
					if (firmar) {
						xml+="<FirmaDispensacion><DocumentoFirmado>"+xmlInternoBase64+"</DocumentoFirmado></FirmaDispensacion>";
					}
					
					xml+="</RegistroDispensacion>";
				
					return xml;
			}
		
		
		/**
		 * Collects the record fields that construyeXmlPeticionNCD later writes into
		 * DatosDispensacion, using the same fechaActual as the PDS registration.
		 */
		protected DispensacionVO createDispensacionVO(Node node, Boolean firmar) throws APIException {					
			DispensacionVO dispensacionVO = null;
			String pathToRootElement = "/RegistroDispensacion";
			String idPrescripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/IdPrescripcion", false);
			String idReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/IdReceta", true);
			String fechaDispensacion = fechaActual;
			String tipoReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/TipoReceta", true);
			String campanaSanitaria = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/CampanaSanitaria", true);
			String firmaHomologador = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/FirmaHomologador", false);	
			String producto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/CodigoNacional", true);
			String nombreProducto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/NombreProducto", true);
			String numeroEnvases = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/NumeroEnvasesDispensados", true);
			String PVP = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPReal", true);
			String PVPNomenclator = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPNomenclator", true);
			String aportacion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/AportacionPaciente", true);
			String firmada = "false";
			if (firmar) {
				firmada = "true";
			}
			//clase de receta
			String claseReceta = "eReceita";
			String Es_eReceita = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/Es_eReceita", true);
			String EsImpresa = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/EsImpresa", true);
			// Example: Es_eReceita "1" and EsImpresa "true" give eReceita_impresa. Es_eReceita "1"
			// with EsImpresa "0" gives eReceita. Es_eReceita "false" gives tradicional whatever
			// EsImpresa holds.
			if (!Es_eReceita.equals("true") && !Es_eReceita.equals("1")) {
				claseReceta="tradicional";
			} else {
				if (!EsImpresa.equals("true") && !EsImpresa.equals("1")) {
					claseReceta = "eReceita";
				} else {
					claseReceta="eReceita_impresa";
				} 
			}
			// The VO is created without a diligence; setDiligencia fills it below only when the
			// input has a Diligencia block.
			DispensacionVO.DiligenciaVO diligenciaVO = null;
			dispensacionVO = new DispensacionVO(idPrescripcion, idReceta, fechaDispensacion, tipoReceta, 
			campanaSanitaria, producto, nombreProducto, 
			numeroEnvases, PVP, PVPNomenclator, aportacion, 
			firmada, claseReceta, diligenciaVO, firmaHomologador);
			
			if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia")) {
				
				String tipoDiligencia = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/TipoDiligencia", true);
				String motivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Motivo", false);
				String descripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Descripcion", false);
				logger.info("descripcion tamano: " + descripcion.length());
				if(descripcion != null){
					// A Diligencia description longer than 1000 characters stops the whole request
					// with error 9990101; exactly 1000 is accepted.
					if(descripcion.length() > 1000){
						String msg = "La descripcion siguiente sobrepasa el limite de 1000 caracteres permitidos:\n"+ descripcion ;
						logger.error(msg);
						throw new APIException("9990101", msg,"API");
					}
				}
				String detalleMotivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/DetalleMotivo", false);	
				dispensacionVO.setDiligencia(tipoDiligencia, motivo, descripcion, detalleMotivo);				
			}
			return dispensacionVO;
			
		}
		/**
		 * Reads surname (SURNAME or SN), given name (GIVENNAME or G) and SERIALNUMBER from the
		 * subject DN of farmCert into a new FarmaceuticoVO. The serial number is also kept in
		 * numeroColegiado. farmCert must already be loaded.
		 */
		public void getDatosFarmacia() throws APIException {

			logger.info("getDatosFarmacia: DN farmaceutico: "+ farmCert.getSubjectDN().toString());
			
			farmaceutico = new FarmaceuticoVO();
			
			String[] apellidos={"SURNAME","SN"};
			String apel = CryptoUtil.getInfoFromSubjectsDN(farmCert, apellidos); 
			logger.info("apellidos : "+apel);
			farmaceutico.setApellidos(apel);
			
			String[] nombre={"GIVENNAME","G"};
			String name = CryptoUtil.getInfoFromSubjectsDN(farmCert, nombre); 
			logger.info("name: "+name);
			farmaceutico.setNombreFarmaceutico(name);
			
			String[] nroColegiado={"SERIALNUMBER"};
			numeroColegiado = CryptoUtil.getInfoFromSubjectsDN(farmCert, nroColegiado);	
			logger.info("nro colegiado: "+numeroColegiado);
			farmaceutico.setNumeroColegiado(numeroColegiado);
	
		}
		
		
		/**
		 * Adds the NCD header fields to the request held in xmlVO; construyeCabecera failures are
		 * recoded to 9990111.
		 */
		public String addNCDHeader() throws APIException {
			
			String respuesta=null;
			try {
				respuesta = construyeCabecera(xmlVO);
			} catch (es.seltedor.cofag.api.exceptions.APIException e) {		
				e.setCodigo("9990111", "API");
				throw e;
			}
			return respuesta;
		}

		
		
		/**
		 * Inserts, relative to the //Software node, the Version taken from FichXsdVersion, an
		 * Idioma of GA when the request has none, the pharmacy id, the pharmacist id from
		 * getDatosFarmacia and a new FechaHora. Version uses insert position 0 and the others use
		 * position 1. The values are concatenated into the markup without escaping.
		 */
		public String construyeCabecera(XMLDataVO xmlDataVO) throws APIException {

			logger.info(getClass().getName()+".construyeCabecera(). Construyendo la cabecera de la peticion, version asociada: "+ FichXsdVersion);
			
			
			
			String laVersion = "<Version>"+FichXsdVersion+"</Version>";
			// Formatted again at call time with pds.formato.fecha, separately from fechaActual, so
			// FechaHora can differ from FechaDispensacion.
			String laFecha = "<FechaHora>"+Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"))+"</FechaHora>";
			String elIdFarmaceutico = "<IdFarmaceutico>"
					+ "<NumeroColegiado>"+farmaceutico.getNumeroColegiado()+"</NumeroColegiado>"
					+ "<NombreFarmaceutico>"+farmaceutico.getNombreFarmaceutico()+"</NombreFarmaceutico>"
					+ "<Apellidos>"+farmaceutico.getApellidos()+"</Apellidos>"
					+"</IdFarmaceutico>";
			String elIdFarmacia = "<IdFarmacia><CodigoNacionalFarmacia>"+Gestor.equipoVO.getCodigoProvincialFarmacia()+"</CodigoNacionalFarmacia></IdFarmacia>";

			String xpath = "//Software";
			String xmlpeticion = xmlDataVO.getXml();

			//insertar Version en la peticion. Por que en la XSD es requerida.
			String aux1 = UtilXML.insertaNodo(xpath, laVersion, xmlpeticion, 0);
			//Insertar <Idioma>GA</Idioma>
			String xpathidioma = "//Idioma";
			// Presence is checked on the request as received, before Version was inserted into
			// aux1.
			if (!UtilXML.existeElemento(xmlpeticion, xpathidioma)){
				String elIdioma= "<Idioma>GA</Idioma>";
				aux1 = UtilXML.insertaNodo(xpath, elIdioma, aux1, 1);
			}	

			String aux2 = UtilXML.insertaNodo(xpath, elIdFarmacia, aux1, 1);
			//Insertar IdFarmaceutico
				
			
			String aux3 = UtilXML.insertaNodo(xpath, elIdFarmaceutico, aux2, 1);
		
			String resultado = UtilXML.insertaNodo(xpath, laFecha, aux3, 1);
			

			return resultado;
		}

		/**
		 * Marks a PDS reply as failed at the NCD step by setting CodigoRespuesta to codigoError
		 * and DescripcionCorta to the property sistema + ".ERRORCODE." + codigoError. The
		 * Descripcion says the PDS operation succeeded but could not be confirmed. Example:
		 * sistema NCD with code C reads property NCD.ERRORCODE.C. Returns the modified document as
		 * text.
		 */
		public String modificaXMLErrorConfirmacion(String xmlRespuestaPDS, String codigoError, String sistema) throws APIException {

			logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion()");
			Document document = null;
			try {
				SAXReader reader = new SAXReader();
				// Parsing rejects any document that declares a DOCTYPE; parse failures become an
				// APIException with only a fixed message.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				document = reader.read(new StringReader(xmlRespuestaPDS));
			} catch (DocumentException e) {
				String msg = "QAGestorDispensacion.modificaXMLErrorConfirmacion() Se ha producido un error al parsear la respuesta del PDS.";
				logger.error(msg);
				throw new APIException(msg);
			} catch (SAXException e) {
				String msg = "QAGestorDispensacion.modificaXMLErrorConfirmacion() Se ha producido un error al parsear la respuesta del PDS.";
				logger.error(msg);
				throw new APIException(msg);
			}

			Element root = document.getRootElement();

			logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() NOMBRE ORIGINAL="	+ root.getName());

			String nombreraiz = document.getRootElement().getName();
			logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() NOMBRERAIZ="+ nombreraiz);
			logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() PREFIX="	+ root.getNamespacePrefix());
			
			
			Element rootElement = document.getRootElement();
			// SOLO TRATAMOS RESPUESTAS DE DOMINIO ROOT

			String pathToRoot = "//" + document.getRootElement().getName();
			logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() path del nodo padre = "+ pathToRoot);
			Element element = (Element) document.selectSingleNode(pathToRoot);
			List elementList = element.elements();
			String path = null;
			// path ends as the last child of the root not named RespuestaOperacion; that child
			// decides which layout is used below.
			for (Iterator it = elementList.iterator(); it.hasNext();) {
				Element el = (Element) it.next();
				if (!el.getName().equals("RespuestaOperacion"))
					path = pathToRoot + "/" + el.getName();
			}
			// CASO NUEVO PDS
			if (UtilXML.existeElemento(xmlRespuestaPDS, path + "/RespuestaOperacion")) {
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() HAY ELEMENTO RAIZ DE PRIMER NIVEL");
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() Se modifica el RespuestaOperacion que viene en la respuesta del PDS");
				logger.debug("XMLxmlRespuestaPDS = " + xmlRespuestaPDS);
				Element ele1 = (Element) document.selectSingleNode(path+ "/RespuestaOperacion/CodigoRespuesta");
				String cod = ele1.getText();
				ele1.setText(codigoError);
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() CAMBIADO CodigoRespuesta");
				Element ele2 = (Element) document.selectSingleNode(path+ "/RespuestaOperacion/DescripcionCorta");
				String desc = ele2.getText();
			
				
				
				ele2.setText(Conf.getProperty(sistema+ ".ERRORCODE." + codigoError));
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() CAMBIADO DescripcionCorta");
				Element ele3 = (Element) document.selectSingleNode(path+ "/RespuestaOperacion/Descripcion");
				String descripcion = "CodigoRespuestaPDS: " + cod+ " DescripcionCortaPDS: "+desc+" La operacion se realizo correctamente contra el PDS pero no se ha podido confirmar en el NCD.";
				// When the reply has no Descripcion, a lower-case descripcion element is appended
				// to RespuestaOperacion instead.
				if (ele3 != null) {
					ele3.setText(descripcion);
					logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() CAMBIADO descripcion");
				} else {
					// XML DE RESPUESTA SIN ERROR NO TIENEN ETIQUETA
					String eledescripcion = "<descripcion>"+ "CodigoRespuestaPDS: " + cod+ " DescripcionCortaPDS: "+desc+" ."+"La operaci\u00f3n se realiz\u00f3 correctamente contra el PDS pero no se ha podido confirmar en el NCD.</descripcion>";
					try {
						Element newElement = DocumentHelper.parseText(eledescripcion).getRootElement();
						Element ele = (Element) document.selectSingleNode(path+ "/RespuestaOperacion");
						ele.add(newElement);
						logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() A\u00d1ADIDO descripcion");
					} catch (DocumentException e) {
						String msg = "QAGestorDispensacion.modificaXMLErrorConfirmacion() Se ha producido un error al insertar la descripcion en RespuestaOperacion";
						logger.debug(msg);
						throw new APIException(msg);
					}
	
				}
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion()  xmlRespuestaPDS = \n"	+ Util.prettyPrint(xmlRespuestaPDS));
			} else {
				// CASO ANTIGUO PDS
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() NO HAY ELEMENTO RAIZ DE PRIMER NIVEL");
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() Se crea RespuestaOperacion");
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() XMLxmlRespuestaPDS="+ xmlRespuestaPDS);
				// Old layout: a new RespuestaOperacion is appended to the root with its own
				// FechaHora; [last()] below selects this new element even if the root already had
				// one.
				rootElement.addElement("RespuestaOperacion").addElement(
						"FechaHora")
						.setText(Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss"));
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() A\u00d1ADIDO FECHA-HORA");
				logger.debug("pathToRoot:" + pathToRoot);
				Element ele1 = (Element) document.selectSingleNode(pathToRoot+ "/RespuestaOperacion[last()]");
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() codigoError="	+ codigoError);
				logger.debug("XML MODIFICADO=" + Util.prettyPrint(document.asXML()));
				logger.debug("ele1:" + ele1);
				Element ele2 = ele1.addElement("CodigoRespuesta");
				logger.debug("ele2:" + ele2);
				ele2.setText(codigoError);
				logger.debug("Paso el a\u00f1adido del codigo de error");
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() A\u00d1ADIDO CODIGO ERROR");

				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() Se a\u00f1ade codigoerror"+ "\n DESCR=" + codigoError + ".ERRORCODE."+ sistema);
				
				   ele1.addElement("DescripcionCorta").setText(
						Conf.getProperty(sistema + ".ERRORCODE." + codigoError));
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() A\u00d1ADIDO descripcioncorta");

				ele1.addElement("Descripcion")
						.setText("La operaci\u00f3n se realiz\u00f3 correctamente contra el PDS pero no se ha podido confirmar en el NCD.");
				logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() A\u00d1ADIDO descripcion");
			}
			logger.debug("XML MODIFICADO=" + Util.prettyPrint(document.asXML()));
			logger.debug("QAGestorDispensacion.modificaXMLErrorConfirmacion() XML modificado por error en confirmacion = \n"
					+ Util.prettyPrint(document.asXML()));
			return document.asXML();
		}

		/**
		 * Runs from setXmlVO. When //IdentificacionPaciente/LecturaBanda is non-empty, it pulls
		 * the CIP from the band text with LBPattern and replaces or inserts the CIP element with
		 * it. FuenteDatos is then set to lectura_TIS, or to manual when there is no band reading.
		 */
		public void esLecturaBanda() throws APIException {
			String xmlOriginal = xmlVO.getXml();
			String tipoFuenteDatos = "manual";
			// Compared with "" right after, so an absent LecturaBanda must come back as an empty
			// string for the manual path to be taken.
			String lb = UtilXML.recuperaDatoXPath(xmlOriginal,	"//IdentificacionPaciente/LecturaBanda", false);
			String nuevoCip=null;
			logger.debug("LECTURABANDA "+ lb);
			
			if (!(lb.equals(""))) {
				
				
				this.lecturaBanda=lb;
				
				isLecturaBanda=true;
				tipoFuenteDatos="lectura_TIS";
				try{
					
					Matcher matcher = LBPattern.matcher(lecturaBanda);
					// When find() fails, group() throws IllegalStateException, which the catch
					// turns into error 9990503 with the band text and the pattern.
					matcher.find();
					nuevoCip = matcher.group();
				}catch(Exception e){
					String msg = "Error recuperando el cip de la lectura de banda = ["+lecturaBanda+"]  con la expr. regular "+regExpr+". Error : "+Util.stack2string(e);
					APIException apie = new APIException("9990503",msg,"API");
					throw apie;
				}
				logger.debug("CIP recuperado de lectura banda : "+nuevoCip);
				
				String cip = UtilXML.recuperaDatoXPath(xmlOriginal,	"//IdentificacionPaciente/CIP", false);
				
				if(nuevoCip==null || (nuevoCip.equals("")) && (cip==null || cip.equals(""))) {
					String msg = "Existe lectura de banda = ["+lecturaBanda+"] Pero el cip recuperado " +
							"con la expr. regular "+regExpr+"es nulo o esta vacio," +
							" tampoco existe el dato //IdentificacionPaciente/CIP";
					APIException apie = new APIException("9990503",msg,"API");
					throw apie;
				}
				
				// Without a CIP in the request, a CIP element with the trimmed match is inserted
				// at position 0 of LecturaBanda. Otherwise the existing CIP is overwritten, so the
				// band reading wins over a typed CIP.
				if(cip.equals("")) {
					String laVersion = "<Version>"+FichXsdVersion+"</Version>";
					xmlVO.setXml(UtilXML.insertaNodo("//IdentificacionPaciente/LecturaBanda", "<CIP>"+nuevoCip.trim()+"</CIP>", xmlOriginal, 0));	
				} else {
					
					logger.debug("Nos llega tanto lectura de banda como cip, sobreescribimos " +
							"el cip con el dato recuperado de  lecturabanda: "+nuevoCip);
					xmlVO.setXml(UtilXML.modificaNodo("//IdentificacionPaciente/CIP", xmlOriginal, nuevoCip.trim()));
				}
				
			}
			else {
				isLecturaBanda = false;
			}
			
			
			//se fija la fuente de datos segun sea lectura banda o no
			if (UtilXML.existeElemento(xmlOriginal, "//IdentificacionPaciente/FuenteDatos")) {
				String xsml=UtilXML.modificaNodo("//IdentificacionPaciente/FuenteDatos", xmlVO.getXml(), tipoFuenteDatos);
				
				xmlVO.setXml(xsml);
			} else {
				xmlVO.setXml(UtilXML.insertaNodoIn("//IdentificacionPaciente", "<FuenteDatos>"+tipoFuenteDatos+"</FuenteDatos>", xmlVO.getXml()));
			}
			
			logger.debug("XML modificado lectura banda : \n"+xmlVO.getXml());
			
		}
		
		

		/**
		 * Wraps the signed PDS bytes for the NCD. It adds transaction and AGF data from
		 * infoPeticionVO, the operation, the Base64 signed message and the Base64 pharmacist
		 * certificate, then one DatosDispensacion per entry of dispensacionesVO. preProcessXml
		 * must already have run, since it fills infoPeticionVO, farmaceutico and dispensacionesVO.
		 */
		public String construyeXmlPeticionNCD(byte[] DatosPDS,X509Certificate farmCert) throws APIException{
			
			byte[] certificadoFarmaceutico=null;
			try {
				certificadoFarmaceutico=farmCert.getEncoded();
			} catch (CertificateEncodingException e) {
				String msg="GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD(). Error conviertiendo en un byte[] el certificado del farmaceutico:\n"+e;
				logger.error(msg);
				// A certificate that cannot be encoded stops the request with code 9990301.
				throw new APIException("9990301", msg, "API");
			}
			
			byte[] stringbase64 =Base64.encode(DatosPDS);
			byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);
			
			logger.debug("GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD() ");
			String xmlDevuelto = null;
			xmlDevuelto = "<?xml version=\"1.0\"?> <tns:PeticionDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDispensacion/v1_3\" "
					+ "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "
					+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xsi:schemaLocation=\"NCD_PeticionDispensacion_v1.3.xsd\">"
					+"  <infopeticion>"
					+ "    <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion>"
					+ "   <datosAGF>"
					+ "       <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre>"
					+ "       <version>"+infoPeticionVO.getVersionAGF()+"</version>"
					+ "       <esquemaAGF> "
					+ "       <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";
			// The AGF schema version and the lecturaBanda flag are written only when present or
			// set.
			if (infoPeticionVO.getVersionEsquemaAGF()!=null) {
				xmlDevuelto += 
					"        <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";
			}
			xmlDevuelto += 
			"     </esquemaAGF>"
			+ "   </datosAGF>"
			+ "   <versionAPI>"+ infoPeticionVO.getVersionAPI()+ "</versionAPI>";			
				if(isLecturaBanda) {		
					xmlDevuelto+="<lecturaBanda>true</lecturaBanda>";
				}
			xmlDevuelto +=
			" </infopeticion>"
			+"<operation>"+ operation+"</operation> "    
			+(validarFarmaceutico!=null ? 
					"<validarFarmaceutico>"+ validarFarmaceutico+ "</validarFarmaceutico> " : "")
			+"<MensajePDS>"+new String(stringbase64)+ "</MensajePDS> "
			+"<CertificadoFarmaceutico>"+ new String(stringbase64cert)+ "</CertificadoFarmaceutico> ";
			xmlDevuelto+="<ListaDispensaciones>";
			xmlDevuelto+="<FarmaceuticoFirmador>" + farmaceutico.getNumeroColegiado()+ "</FarmaceuticoFirmador>";

			// Read from xmlVO, which preProcessXml has already replaced with the built PDS
			// request, so this is the TipoFarmacia copied there from InformacionTIS. Example: "t"
			// or "T" makes SindromeToxico true for every dispensation in the list.
			String tipoFarmacia = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//IdentificacionPaciente/TipoFarmacia", false);
			boolean esSindromeToxico = (tipoFarmacia.equalsIgnoreCase("T")) ? true : false;
			
			for(int cont=0; cont < dispensacionesVO.length; cont++) {
				DispensacionVO auxDispensacionVO = dispensacionesVO[cont];
				xmlDevuelto+="<DatosDispensacion>";
				// IdPrescripcion is optional and is left out when null or empty. Values passed
				// through escapaXml get bare ampersands escaped; the other values are inserted as
				// they were read.
				if(auxDispensacionVO.getIdPrescripcion() != null && !auxDispensacionVO.getIdPrescripcion().equals(""))
					xmlDevuelto+=  "<IdPrescripcion>"+auxDispensacionVO.getIdPrescripcion()+"</IdPrescripcion> ";
				xmlDevuelto+=  "<IdReceta>"+escapaXml(auxDispensacionVO.getIdReceta())+"</IdReceta>"+
						"<FechaDispensacion>"+auxDispensacionVO.getFechaDispensacion()+"</FechaDispensacion>"+
				        "<TipoReceta>"+auxDispensacionVO.getTipoReceta()+"</TipoReceta>"+                                                
				        "<CampanaSanitaria>"+escapaXml(auxDispensacionVO.getCampanaSanitaria())+"</CampanaSanitaria>"+
				        "<Producto>"+escapaXml(auxDispensacionVO.getProducto())+"</Producto>"+
				        "<NombreProducto>"+escapaXml(auxDispensacionVO.getNombreProducto())+"</NombreProducto>"+
				        "<NumeroEnvases>"+escapaXml(auxDispensacionVO.getNumeroEnvases())+"</NumeroEnvases>"+
				        "<PVP>"+escapaXml(auxDispensacionVO.getPVP())+"</PVP>"+
				        "<PVPNomenclator>"+escapaXml(auxDispensacionVO.getPVPNomenclator())+"</PVPNomenclator>"+
				        "<Aportacion>"+escapaXml(auxDispensacionVO.getAportacion())+"</Aportacion>"+
				        "<Firmada>"+auxDispensacionVO.getFirmada()+"</Firmada>"+
				        "<ClaseReceta>"+auxDispensacionVO.getClaseReceta()+"</ClaseReceta>";
				// HomologacionRealizada is true only when the record had a non-empty
				// FirmaHomologador.
				if(auxDispensacionVO.getFirmaHomologador() != null && !auxDispensacionVO.getFirmaHomologador().equals("") ) {
					xmlDevuelto+="<HomologacionRealizada>true</HomologacionRealizada>"; 
				} else {
					xmlDevuelto+="<HomologacionRealizada>false</HomologacionRealizada>";
				}
				xmlDevuelto+="<SindromeToxico>"+esSindromeToxico+"</SindromeToxico>";				
				xmlDevuelto+="</DatosDispensacion>";
				
				
			}
			xmlDevuelto+="</ListaDispensaciones>";
			xmlDevuelto+="</tns:PeticionDispensacionNCD>";
			logger.debug("GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD() :xml= \n "+xmlDevuelto);
			logger.debug("GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD() :FIN");
			return xmlDevuelto;

		}
		
		
		private static String escapaXml(String valor) {
			if (valor == null) {
				return null;
			}
			// recuperaDatoXPath already gives < and > as &lt; and &gt;, so only a bare & is escaped.
			return valor.replaceAll("&(?!lt;|gt;)", "&amp;");
		}

		/**
		 * Builds the DocFirmaDispensacion document that the pharmacist signs for one record. It
		 * uses the same fechaActual and pharmacist identity as the registration, then the product,
		 * prescription-type and diligence data copied from the node. The Documento rule matches
		 * createRegistroDispensacion, so the signed content and the sent registration agree.
		 */
		protected String createXMLInterno(Node node) throws APIException {
			
			String pathToRootElement = "/RegistroDispensacion";
					
			String xml = "<?xml version=\"1.0\"?>"+
						 "<tns:DocFirmaDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" "+
						 "xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "+								    
						 "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacion_1.3.xsd\">";								     
							xml+=UtilXML.construyeElemento("DocFirmaReceta", node.asXML(), pathToRootElement+"/DocFirmaReceta", true) 
						  +UtilXML.construyeElemento("FirmaFacultativoEmisor", node.asXML(), pathToRootElement+"/FirmaFacultativoEmisor", true)
						  +UtilXML.construyeElemento("FirmaHomologador", node.asXML(), pathToRootElement+"/FirmaHomologador", false)						  
						  +"<DatosPropiosDispensacion>"
						  + "<FechaDispensacion>"+ fechaActual+"</FechaDispensacion>"
						  + "<IdentificacionFarmaceuticoDispensador>"
						  + "<NumeroColegiado>"+ farmaceutico.getNumeroColegiado()+ "</NumeroColegiado>"
						  + "<NombreFarmaceutico>"+ farmaceutico.getNombreFarmaceutico()+ "</NombreFarmaceutico>"
						  + "<Apellidos>" + farmaceutico.getApellidos()+ "</Apellidos>" 
						  + "</IdentificacionFarmaceuticoDispensador>"
						  +UtilXML.construyeElemento("CampanaSanitaria", node.asXML(), pathToRootElement+"/CampanaSanitaria", true);
		
					String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+ "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
					String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement+ "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);
					//Si es psicotropo o estupefaciente el documento es obligatorio
					if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1") ) {
						xml+="<Documento>"
							+UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", true)
							+UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", true)
							+"</Documento>";
						
					} else {
						if (UtilXML.existeElemento(node.asXML(), "//Documento")) {
								xml+="<Documento>"
									+UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/NumDocumento", false)								
									+UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement+"/DatosDispensacion/Documento/TipoDocumento", false)
									+"</Documento>";
						}
					}
					
					
				xml += "<IdentificacionFarmacia>"
						 + "<CodigoNacionalFarmacia>"+ Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia>"
						 + "</IdentificacionFarmacia>"
						 + "<ProductoDispensado>"
						 + UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/CodigoNacional", true)
						 + UtilXML.construyeElemento("NombreProducto", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/NombreProducto", true)
						 + UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/TipoProducto", true)
						 + UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsPsicotropo", true)
						 + UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true)
						 + UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPNomenclator", true)
						 + UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/PVPReal", true)
						 + UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement+"/DatosDispensacion/ProductoDispensado/AportacionPaciente", true)
						 + "</ProductoDispensado>"
						 + UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement+"/DatosDispensacion/NumeroEnvasesDispensados", true)
						 + "<ExpedicionReceta>"
						 + UtilXML.construyeElemento("Es_eReceita", node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/Es_eReceita", true)
						 + UtilXML.construyeElemento("EsImpresa", node.asXML(), pathToRootElement+"/DatosDispensacion/ExpedicionReceta/EsImpresa", true)
						 + "</ExpedicionReceta>";						
						 if (UtilXML.existeElemento(node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia")) {						
							 xml+="<Diligencia>"
							 + UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/TipoDiligencia", true)
							 + UtilXML.construyeElemento("MotivoDiligencia", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/MotivoDiligencia", false)
							 + UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Motivo", false)
							 + UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/DetalleMotivo", false)
							 + UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement+"/DatosDispensacion/Diligencia/Descripcion", false)
							 + "</Diligencia>";
						 }
						 xml+=UtilXML.construyeElemento("DispensacionForzada", node.asXML(), pathToRootElement+"/DatosDispensacion/DispensacionForzada", true);
						 // TipoRecetaDispensada is filled from the record's TipoReceta element.
						 xml+=UtilXML.construyeElemento("TipoRecetaDispensada", node.asXML(), pathToRootElement+"/TipoReceta", false)
				 +"</DatosPropiosDispensacion>"
				 +"</tns:DocFirmaDispensacion>";
	         
							logger.debug("GestorRegistroDispensacion_eReceita1_2.createXMLInterno() XML Interno = \n"+ Util.prettyPrint(xml));
							return xml;
			}
		
		
		/**
		 * firmaFarmaceutico
		 * 
		 * @param mensaje
		 * @return byte firma
		 * @throws APIException
		 */
		protected byte[] firmaFarmaceutico(byte[] mensaje) throws APIException {
		
			// Signs with the pharmacist key and chain loaded by leerKeystoreYCertss, so that
			// method must have run before any record is signed.
			return qaFirmaFarmaceutico(mensaje, farmCert, dapin);
		}
		public byte[] qaFirmaFarmaceutico(byte[] mensaje, X509Certificate farmCert, String pin) throws APIException {

			logger.debug("GestorConFirmaFarmaceutico.firmaFarmaceutico(mensaje,farmCert, pin)");
			byte[] datosMasFirma = null;
			
			try {
				// Returns what Firmador.firmaFarmaceutico produces with the BC provider;
				// createRegistroDispensacion Base64-encodes it into DocumentoFirmado. All failures
				// are reported as 9990302, and non-API errors carry the stack trace in the
				// message.
				datosMasFirma = Firmador.firmaFarmaceutico(mensaje,rsaPrivateKey, certchain, "BC");
				return datosMasFirma;
				
			} catch (APIException e) {
				e.setCodigo("9990302", "API");
				throw e;
			}catch (Exception  e) {
				String msg = "GestorConFirmaFarmaceutico.firmaFarmaceutico() Error en el proceso de firma con la tarjeta.\n "+Util.stack2string(e);
				logger.error(msg);
				throw new APIException("9990302", msg, "API");			
			}	
			
		}
	
}
