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

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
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
 * Gestor de pruebas que atiende peticiones de consulta de recetas pendientes.
 */
public class QAGestorConsulta extends Gestor {

	
	static Logger logger = Logger.getLogger(QAGestorConsulta.class);
	public String elcodigodelafarmacia="";

	protected static final int NO_CARDS_INSERTED = 0;
	protected static final int ONE_CARD_INSERTED = 1;
	protected static final int OPERATION_CANCELED = -1;
	protected static final int OPERATION_OKBTNPRESSED = 0;
	
	protected InfoPeticionVO infoPeticionVO=null;
	protected Boolean comprimido=false;
	protected String validarFarmaceutico=null;
	protected String FichXsdVersion="1.0";
	String operation=null;
	protected String CIP=null;
	
	protected String chosenCardData=null;
	
	protected X509Certificate farmCert=null;
	protected String numeroColegiado=null;
	protected FarmaceuticoVO farmaceutico=null;
	
	protected boolean isLecturaBanda=false;
	protected String lecturaBanda=null;
	
	protected String versionNCD="1";
	
    protected static Pattern LBPattern = null;
	/**
	 * The pattern is six digits, four letters (ñ and Ñ allowed), four digits, then any run of
	 * whitespace. For a stripe "X123456ABCD1234  Y", find() yields "123456ABCD1234  " with the
	 * trailing spaces, which is why the inserted CIP is trimmed.
	 */
	protected static String regExpr =  "[\\d]{6}[a-zA-Z\u00f1\u00d1]{4}[\\d]{4}(\\s*|\\t*)*";
	
	KeyStore farmaceuticoKeystore = null;
	/**
	 * Counts send attempts across calls to exec; nothing in this class resets it.
	 */
	protected int contador = 0;

	
	public void setVersion(){
	}

	
	static {
	    LBPattern = Pattern.compile(regExpr);
	}
	

	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug(" QAGestorConsulta Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
		// This runs on every new request body, so CIP and FuenteDatos are rewritten and
		// isLecturaBanda is set before exec builds the NCD envelope.
		esLecturaBanda();
	}

	/**
	 * Constructor de la clase. Instancia el VO con la informacion de la peticion y
	 * pone la operacion por defecto como consultaRecetasPendiente
	 */

	public QAGestorConsulta() {

		  //infoPeticionVO para tener los datos
		  infoPeticionVO = new InfoPeticionVO();
	
		operation = "consultaRecetasPendiente";
		// These override the field defaults. FichXsdVersion goes into the Version header node and
		// should stay in step with the 1.3 reply namespace used in getXMLError.
		this.FichXsdVersion="1.3";
		
		// This selects the envelope namespace and schema. With "2" the namespace ends in v1_2 and
		// the schema location is NCD_Peticion_v1.2.xsd.
		this.versionNCD="2";
	
	}

	/**
	 * Retorna el bloque XML que representa el mensaje de error con que se
	 * responde al cliente con la informacion acerca del fallo producido.
	 * 
	 * @param e
	 *            Excepcion que causa el error.
	 * @return XML con el error.
	 */
	public String getXMLError(APIException e) {

		// The namespace and schema file are those of version 1.3 of the reply, matching
		// FichXsdVersion.
		return e.getXmlError(
				"tipoRespuestaConsultaRecetasPendientes",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaRecetasPendientes/v1_3",

				this.getSchemaLocationDeRespuesta("RespuestaConsultaRecetasPendientes_1.3.xsd"));
	}

	/**
	 * Devuelve el nombre de este gestor de operaciones.
	 * 
	 * @return Nombre del Gestor de Operaciones.
	 */
	public String getName() {
		return "QAGestorConsulta";
	}

	/**

	 * @return XML respuesta del servicio web
	 * @throws APIException
	 *             Excepcion si se produce algun error en la ejecución de la
	 *             peticion.
	 */

	public Object exec() throws APIException {
		String xml_api_pds = null;
		String xml_api_ncd = null;
		String xml_pds_api = null;
		// cliente por socket

		SenderFarmacia sender = new SenderFarmacia();
		
		try {
			// intento compresion
			checkCompresion();
			
			this.leerKeystoreYCerts();
			this.leerKeystoreYCertss();
	
			// farmCert must be set by this point, since this line and getDatosFarmacia dereference
			// it.
			logger.debug("QAGestorConsulta.exec() CERTIFICADO FARMACEUTICO: " + farmCert.toString());
			xml_api_pds = (String) preProcessXml();
			

			// The request is encrypted for the Sergas certificate first, then the ciphertext is
			// signed with the equipo key and chain.
			byte[] xmlCifrado = cifra(xml_api_pds.getBytes(), cer_sergas);
			byte[] xmlFirmado = firma(xmlCifrado, prkequipo, cadenaCertificados);
			
			xml_api_ncd = construyeXmlPeticionNCD(xmlFirmado, farmCert);
			logger.debug("XML API -> NCD: \n" + xml_api_ncd);
			logger.debug("XML API -> PDS: \n" + xml_api_pds);
			
			// XML de envio al NCD y su validacion
			llamaValidator(xml_api_ncd, "validacion.api.ncd");
		
			// envio transaccional
			logger.info("<transaction>" + timeInit + ". COMIENZO LLAMADA NCD. </transaction>");
			logger.info("    COMIENZO LLAMADA NCD.");
			logger.info("    NRO BYTES IDA: " + xml_api_ncd.getBytes().length);
			long begin = System.currentTimeMillis();
			byte[] bytesxmlRespuesta = null;
			
			
			String frases = Conf.getProperty("api.reintentar.frases", false);
			String nroVeces = Conf.getProperty("api.reintentar.veces", false);
			int nroVecesInt = 4;
			
			String tiempoSleep = Conf.getProperty("api.reintentar.tiempo.sleep", false);
			int tiempoSleepInt = 500;
			
			// procesamos el nro veces
			if (nroVeces != null && !nroVeces.equals("")) {
				try {
					nroVecesInt = Integer.parseInt(nroVeces);
				} catch (Exception e) {
					logger.error("QAGestorConsulta.exec() Error parseando a entero la variable api.reintentar.veces = " + nroVeces + ". Se le da el valor 4 por defecto");
					nroVecesInt = 4;				
				}
			}
			// procesamos el tiempo sleep
			if (tiempoSleep != null && !tiempoSleep.equals("")) {
				try {
					tiempoSleepInt = Integer.parseInt(tiempoSleep);
				} catch (Exception e) {
					logger.error("QAGestorConsulta.exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = " + tiempoSleep + ". Se le da el valor 500 por defecto");
					tiempoSleepInt = 500;				
				}
			}
			
			// procesamos la lista de frases
			if (frases == null || frases.trim().equals("")) {
				contador++;
				bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);
				
			} else {
				// ESTRATEGIA: Se envia la peticion contra el ncd; si salta alguna excepcion se compara con las frases
				// indicadas en el properties; si existe se hacen los pings pertinentes y se vuelve a intentar
				
				// inserto las frases en la lista
				String[] listaFrases = frases.split("\\,");
				
				if (logger.isDebugEnabled()) {
					for(String frase:listaFrases) {
						logger.debug("QAGestorConsulta. FRASE ["+frase+"]");
					}
				}
				
				boolean repetir=true;
				while(repetir) {
					contador++;
					repetir=false;
					try {
						bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), comprimido);
					} catch (APIException apie) {
						String desc = apie.getDescripcion();
						String found = null;
						// A failure without a description is never retried.
						if (desc == null) {
							throw apie;
						}
						// revisamos si la excepcion cumple algunas de las frases permitidas
						for(String frase:listaFrases) {
							// Only the description is upper-cased, so phrases in
							// api.reintentar.frases match only when written in upper case. They
							// are not trimmed either, so a space after a comma becomes part of the
							// phrase.
							if (desc.toUpperCase().indexOf(frase) != -1) {
								found = frase;
							}
						}
						
						// When several phrases match, the last one in the list is the one logged.
						if (found != null) {
							// se hacen los pings y se vuelve a reintentar
							logger.warn(found+" localizado. Realizamos ping y repetimos operacion");
							String strpings =  Conf.getProperty("nro.pings", false);
							int pings = 4;
							// nro.pings has no parse guard, so a non-numeric value ends the
							// request with 9990000 through the outer catch.
							if (strpings != null) {
								pings = Integer.parseInt(strpings);
							}
						
							for(int i=0; i<pings ; i++) 
								Util.ping();
							logger.warn(found+". "+pings+" realizados");
							// An interrupt here lands in the outer catch and is reported as
							// 9990000.
							Thread.sleep(tiempoSleepInt);
							// contador counts every send made by this instance. With the default
							// of 4 and contador starting at 0, at most four sends are made, and
							// the fourth matching failure is rethrown instead of retried.
							if (contador >= nroVecesInt)  // alcanzado el maximo de reintentos
								throw apie;
							
							repetir=true;						
						} else {
							// quiere decir que no estaba la frase del error y no repetimos
							throw apie;
						}
					} // fin catchs
					
				}
				
			} // else if frases 
			
			// Only the timing lines go to TRANSACTIONS. The log is switched back to R afterwards
			// and again in the catch, so a failed send also leaves logging on R.
			Util.changeLogFile("TRANSACTIONS", pl);
			long end = System.currentTimeMillis();
			double inicio = begin;
			double fin = end;
			// Example: begin 1000 ms and end 3500 ms give 2.5 s. The comma is swapped for a dot in
			// case the formatter writes a decimal comma.
			double duracionSegundos = (fin - inicio) / 1000;
			String duration = Util.formatter.format(duracionSegundos);
			logger.info("    NRO BYTES VUELTA: " + bytesxmlRespuesta.length);
			logger.info("    FIN LLAMADA NCD. Duracion: " + duration.replace(',', '.') + " sg");

			Util.changeLogFile("R", pl);
			logger.info("<transaction>" + timeInit + ".  FIN LLAMADA NCD Duracion:  " + duration.replace(',', '.') + " sg</transaction>");
			
			// recuperamos los datos de PDS
		
			bytesxmlRespuesta = Firmador.verificarFirma(bytesxmlRespuesta, cer_sergas);

			// Descodifica datos que se reciben en Base64 
			bytesxmlRespuesta = Base64.decode(bytesxmlRespuesta);

			byte[] xmlDescifrado = descifra(bytesxmlRespuesta);
			xml_pds_api = new String(xmlDescifrado, "WINDOWS-1252");

			
			// Both branches log at info level. Only with debug enabled is the reply logged without
			// removeSensibleData.
			if(logger.isDebugEnabled())
			{
				logger.info("XML PDS -> API: \n" + xml_pds_api );

			}else {
				logger.info("XML PDS -> API: \n" + Util.removeSensibleData(xml_pds_api));
	
			}
			// Se llama a postprocessXML de esta clase
			return postProcessXml(xml_pds_api);

		} catch (Exception ex) {
			Util.changeLogFile("R", pl);

			APIException apie = null;
			// An APIException keeps its own code; anything else becomes 9990000 with the stack
			// trace in the message.
			if (!(ex instanceof APIException)) {
				String msg = "QAGestorConsulta.exec(). Error no esperado:\n"
						+ Util.stack2string(ex);
				logger.error(msg);
				apie = new APIException("9990000", msg, "API");
			} else {
				apie = (APIException) ex;
			}
			throw apie;
		}
	}

	/**
	 * Lee el keystore y salva en variables de la clase datos correspondientes
	 * al certificado del equipo y al certificado del Sergas.
	 * @throws APIException 
	 *             Excepcion al abrir el keystore o al obtener el certificado del
	 *             equipo o del Sergas.
	 */
	protected void leerKeystoreYCertss() throws APIException {
		logger.debug("GestorSinFirmaFarmaceutico.leerKeystoreYCerts()");

		String certsKeystoreFile = null;
		String certsKeystoreType = null;
		String certsKeystorePass = null;

		String farmcertsKeystoreFile = null;
		String farmcertsKeystoreType = null;
		String farmcertsKeystorePass = null;

		String certsAliasEquip = null;
		String certsAliasFarmaceutico = null;

		String certsAliasSergas = null;

		try {
			
			certsKeystoreFile = "../keystore/APIkeystore.keystore";
			certsKeystoreType ="JKS";
			certsKeystorePass = Conf.getProperty("certificados.keystore.pass", true);

			farmcertsKeystoreFile= "../keystore/farmaceutico.keystore";
			farmcertsKeystoreType = "JKS";
			farmcertsKeystorePass = "1111";

			certsAliasEquip ="equipo";
			certsAliasSergas = "sergas";
			certsAliasFarmaceutico ="nombre apellido1 apellido2 / num:2222";
			
			this.keystore = UtilKeyStore.getKeyStore(certsKeystoreFile, certsKeystoreType, certsKeystorePass);
			
			farmaceuticoKeystore = UtilKeyStore.getKeyStore(farmcertsKeystoreFile, farmcertsKeystoreType, farmcertsKeystorePass);

		} catch (APIException e) {
			// Any failure opening either keystore is reported as 9990601.
			e.setCodigo("9990601", "API");
			throw e;
		}

		try {
			// The equipo key entry must use the same password as the keystore itself.
			prkequipo = (RSAPrivateKey) keystore.getKey(certsAliasEquip, certsKeystorePass.toCharArray());
			cadenaCertificados = keystore.getCertificateChain(certsAliasEquip);

			cer_sergas = (X509Certificate) keystore.getCertificate(certsAliasSergas);
			cer_equipo = (X509Certificate) keystore.getCertificate(certsAliasEquip);

			// cogemos el del farmaceutico
			farmCert = (X509Certificate) farmaceuticoKeystore.getCertificate(certsAliasFarmaceutico);	
			
		} catch (Exception e) {
			String msg = "GestorSinFirmaFarmaceutico.leerKeystoreYCerts(). Error al acceder al Keystore: " + e;
			logger.error(msg);
			throw new APIException("9990601", msg, "API");
		}

		// ninguno de ellos puede ser nulo
		if (cer_sergas == null) {
			throw new APIException("9990602", "El certificado del sergas NO puede ser nulo.", "API");
		} 
		else if (cer_equipo == null) {
			throw new APIException("9990602", "El certificado del equipo NO puede ser nulo, vuelva a generarlo.", "API");
		} 
		else if (prkequipo == null) {
			throw new APIException("9990602", "La clave privada del equipo NO puede ser nula, vuelva a generar el certificado de equipo.", "API");
		} 
		else if (cadenaCertificados == null) {
			throw new APIException("9990602", "La cadena de certificados del certificado de equipo NO puede ser nula, vuelva a generar el certificado del equipo.", "API");
		}
	}

	/**
	 * Marca el XML de peticion para ser comprimido en la comunicacion con el 
	 * NCD. Se lee la propiedad "compresion" del fichero de propiedades, pero
	 * la compresion se activa siempre, sea cual sea su valor.
	 * 
	 * @throws APIException Excepcion cuando la propiedad no se puede leer.
	 */
	protected void checkCompresion() throws APIException {
		String isDataToBeCompressed = Conf.getProperty("compresion", false);
		if (isDataToBeCompressed != null && "true".equalsIgnoreCase(isDataToBeCompressed)) {
		}
		comprimido=true;
	}

	/**
	 * Cifra que es codificar para que resulte ilegible la informacion enviada,
	 * de manera que solamente quien disponga de la clave pueda leerlo. El cifrado 
	 * se realizará unicamente contra el certificado del sergas.
	 *
	 * @param xml XML a cifrar.
	 * @param cer_sergas Certificado del SERGAS.
	 * @return XML codificado.
	 * @throws APIException
	 */
	protected byte[] cifra(byte[] xml, X509Certificate cer_sergas)
		throws APIException {
		logger.debug("QAGestorConsulta.cifra() ");

		return Cifrador.cifra(xml, cer_sergas);

	}

	/**
	 * Descifrar es la operacion inversa a cifrar.
	 *
	 * @param xml Bytes del XML a decifrar.
	 * @return Bytes del XML ya decifrado.
	 * @throws APIException Excepcion en la decodificacion del XML.
	 */
	protected byte[] descifra(byte[] xml)
		throws APIException {
		logger.debug("QAGestorConsulta.descifra() ");
		// Decryption goes through the BC provider with the equipo private key.
		return Cifrador.descifra(xml, prkequipo, "BC");
	}

	/**
	 * Firmar es generar una firma manejando la privada con el programa adecuado,
	 * se puede comprobar que se firmó con esa clave (pública de dicha privada).
	 *
	 * @param xmlCifrado XML cifrado.
	 * @param prkequipo Clave privada del equipo.
	 * @param cadenaCertificados Cadena de certificados del equipo.
	 * @return XML cifrado y firmado.
	 * @throws APIException Excepcion al firmar el XML cifrado.
	 */
	protected byte[] firma(byte[] xmlCifrado,
			RSAPrivateKey prkequipo,
			Certificate[] cadenaCertificados) throws APIException {
		logger.debug("QAGestorConsulta.firma()");

		try {
			return Firmador.firma(xmlCifrado, prkequipo, cadenaCertificados);
		} catch (APIException e) {
			// Every signing failure leaves as 9990303. Other exceptions keep only their toString
			// as the description.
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
	 * Construye a partir de la peticion original del AGF una nueva peticion
	 * con la info necesaria para el NCD:
	 * nroTransaccion+FechaHora+IdFarmaceutico+IdFarmacia
	 */
	
	public Object preProcessXml() throws APIException {
	    
	   getDatosFarmacia();
	 
	   infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
	    
	    String fabricanteNombre =  UtilXML.recuperaDatoXPath(this.xmlVO.getXml(),
				"//Software/FabricanteProducto", false);
	    String fabricanteVersion = UtilXML.recuperaDatoXPath(this.xmlVO.getXml(),
				"//Software/Version", false);  
	    
	    // These fields are static, so each request overwrites the AGF maker and version seen by
	    // all others.
	    APIServerSocket.fabricanteAGF = fabricanteNombre;
	   	APIServerSocket.versionAGF = fabricanteVersion;
	    
	     String esquema = xmlVO.getEsquema();
	     
	     this.infoPeticionVO.setNombreAGF(fabricanteNombre);
	     this.infoPeticionVO.setVersionAGF(fabricanteVersion);
	     this.infoPeticionVO.setEsquemaAGF(esquema);
	     if (xmlVO.getVersion() != null){     
	    	 this.infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
	     }
	     infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
	     
	      
	    logger.debug("QAGestorConsulta.preProcessXml() ");
		
		// The header is added first, then the namespace is changed, and the validator checks the
		// final request against validacion.api.interno.
		String xmlConCabecera = addNCDHeader();// construyo la peticion
		
	    logger.debug("QAGestorConsulta.preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlConCabecera));
		
	    String xmlNamespaceModificado = cambiarNamespaceAPItoPDS(xmlConCabecera);
	  
	    //XML de envio al NCD y su validacion
	    logger.debug("QAGestorConsulta.preProcessXml() XML de envio al NCD con namespace modificado " +
		Util.prettyPrint(xmlNamespaceModificado));
	    
	    llamaValidator(xmlNamespaceModificado, 
			    "validacion.api.interno");
		    logger.debug("QAGestorConsulta.preProcessXml() :fin llamada validar");

		return xmlNamespaceModificado;
	}

	public Object postProcessXml(Object xml) throws APIException {
		logger.debug("QAGestorConsulta.postProcessXml() : xml recibido=" + (String) xml);
	    
    logger.debug("QAGestorConsulta.postProcessXml() : llamada a validar");
    // The reply is validated before its PDS code is checked, so a reply that fails validation
    // never reaches verificacionErrorPDS.
    llamaValidator((String)xml, "validacion.interno.api");
    logger.debug("QAGestorConsulta.postProcessXml() : fin llamada validar");

    String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String)xml);
    
	 logger.debug("QAGestorConsulta.postProcessXml() : Verificacion de Error en PDS");
	    // The PDS code is read from the reply as received, before the namespace change.
	    this.verificacionErrorPDS((String)xml);
	    
    // XML de envio al AGF
    logger.debug("QAGestorConsulta.postProcessXml() : XML de envio al AGF con el namespace modificado: " +
	Util.prettyPrint(xmlNamespaceModificado));
    
		return xmlNamespaceModificado;
	}
	
		 /**
			 * Comprueba que no haya errores en la respuesta del PDS
			 * 
			 * **/
	private void verificacionErrorPDS(String xml) throws APIException{
		    String xpathCodigo="//RespuestaOperacion/CodigoRespuesta";
		    String xpathDescCorta="//RespuestaOperacion/DescripcionCorta";
		    String xpathDesc="//RespuestaOperacion/Descripcion";
		    
		    String codigo=null;
			String descCorta=null;
			String desc=null;
			
				try {		
					// Failures reading these nodes are recoded as 9990106.
					codigo=UtilXML.recuperaDatoXPath(xml,xpathCodigo);
					descCorta=UtilXML.recuperaDatoXPath(xml, xpathDescCorta,false);
					desc=UtilXML.recuperaDatoXPath(xml,xpathDesc,false);
				} catch (APIException e) {
					e.setCodigo("9990106", "API");
					throw e;
				}
					
					
			 // Any code other than PDS.OKCODE aborts with the PDS code and long description, under
			 // system PDS.
			 if (!Conf.getProperty("PDS.OKCODE").equals(codigo)){
					logger.error("QAGestorConsulta.verificacionErrorNCD() Incidencia detectada. Entorno: PDS:\n\t" +
							codigo + "\n\t" +
							descCorta + "\n\t" +
							desc);
		 	throw new APIException(codigo,desc,"PDS");
			}
		}
		
		  public Object confirmacionAlNodo(Object xml) throws APIException {
			  // The reply passes through unchanged, and a non-String argument fails the cast.
			  return (String)xml;
		  }
		
		  /**
		 * Rellena los datos del farmaceutico a partir de su certificado y guarda
		 * el codigo de la farmacia.
		 * @throws APIException Excepcion al obtener los datos del certificado.
		 */

		public void getDatosFarmacia() throws APIException {
			logger.info("getDatosFarmacia: DN farmaceutico: "
					 + farmCert.getSubjectDN().toString());
			//Datos del farmaceutico
			this.farmaceutico = new FarmaceuticoVO();

			//Obtencion de los datos del farmaceutico
			String[] apellidos = new String[2];
			apellidos[0] = "SURNAME";
			apellidos[1] = "SN";
			
			// SURNAME and SN are both tried for the surname, and GIVENNAME and G for the given
			// name.
			String apel = CryptoUtil.getInfoFromSubjectsDN(farmCert,apellidos);
			logger.info("apellidos : " + apel);
			// The surname, given name and registration number all come from the certificate.
			farmaceutico.setApellidos(apel);
			
			
			String[] nombre = new String[2];
			nombre[0] = "GIVENNAME";
			nombre[1] = "G";
			String name = CryptoUtil.getInfoFromSubjectsDN(farmCert, nombre);

			logger.info("name: " + name);
			farmaceutico.setNombreFarmaceutico(name);
			
			String[] nroColegiado = new String[1];
			nroColegiado[0] = "SERIALNUMBER";
			numeroColegiado = CryptoUtil.getInfoFromSubjectsDN(farmCert, nroColegiado);
			logger.info("nro colegiado: " + numeroColegiado);
			farmaceutico.setNumeroColegiado(numeroColegiado);

			// The pharmacy code is copied from equipoVO, not from the certificate.
			this.elcodigodelafarmacia = Gestor.equipoVO.getCodigoProvincialFarmacia();

		}

		  
		public String addNCDHeader() throws APIException {
			try {
				return construyeCabecera(xmlVO);
			} catch (APIException e) {
				// Header failures are recoded as 9990111.
				e.setCodigo("9990111", "API");
				throw e;
			}

		}

		/**
		 * Construye una cabecera que cumpla con el esquema del NCD para este tipo de
		 * operacion.
		 *
		 * @param xmlDataVO Datos de la peticion.
		 * @return Cabecera para el XML de la peticion.
		 * @throws APIException Excepcion si la cabecera no cumple el esquema.
		 */

		public String construyeCabecera(XMLDataVO xmlDataVO) throws APIException {

			// This needs getDatosFarmacia to have run first, since it reads farmaceutico.
			logger.info(getClass().getName()+".construyeCabecera(). Construyendo la cabecera de la peticion, version asociada: "+FichXsdVersion);
			String laVersion="<Version>"+FichXsdVersion+"</Version>";
			String laFecha="<FechaHora>"+Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"))+"</FechaHora>";
			String elIdFarmaceutico="<IdFarmaceutico><NumeroColegiado>"+
					farmaceutico.getNumeroColegiado()+"</NumeroColegiado><NombreFarmaceutico>"+
					farmaceutico.getNombreFarmaceutico()+"</NombreFarmaceutico><Apellidos>"+
					farmaceutico.getApellidos()+"</Apellidos></IdFarmaceutico>";
			String elIdFarmacia="<IdFarmacia><CodigoNacionalFarmacia>"+Gestor.equipoVO.getCodigoProvincialFarmacia()+"</CodigoNacionalFarmacia></IdFarmacia>";

			String xpath = "//Software";
			String xmlpeticion = xmlDataVO.getXml();
			// All header nodes go under //Software, and each insert works on the previous result.
			// Version uses position 0 and the rest use position 1, so reordering these calls
			// changes the element order in the request.
			String aux1 = UtilXML.insertaNodo(xpath, laVersion, xmlpeticion, 0);


			String xpathidioma = "//Idioma";
			// Idioma is checked on the incoming XML and defaults to GA only when absent.
			if (!UtilXML.existeElemento(xmlpeticion, xpathidioma)){
				String elIdioma="<Idioma>GA</Idioma>";
				aux1 = UtilXML.insertaNodo(xpath, elIdioma, aux1, 1);
			}

			String aux2 = UtilXML.insertaNodo(xpath, elIdFarmacia, aux1, 1);
			String aux3 = UtilXML.insertaNodo(xpath, elIdFarmaceutico, aux2, 1);
			String xmlpeticionConCabecera = UtilXML.insertaNodo(xpath, laFecha, aux3, 1);

			return xmlpeticionConCabecera;
		}

		/**
		 * La finalidad de este metodo es pasar toda la informacion necesaria para
		 * realizar una operacion de consulta de recetas al NCD y que sea traducida en al
		 * operacion correspondiente contra en el PDS.
		 * 
		 * @param DatosPDS
		 *            XML de la peticion al NCD con el contenido oportuno.
		 * @param farmCert
		 *            Certificado electronico del farmaceutico.
		 * @return Documento con el XML correspondiente a la peticion.
		 * @throws APIException
		 */
		public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException {
			
			byte[] certificadoFarmaceutico = null;
			try {
				// getEncoded gives the DER form of the certificate, which is Base64-encoded into
				// CertificadoFarmaceutico.
				certificadoFarmaceutico = farmCert.getEncoded();
			} catch (CertificateEncodingException e) {
				String msg ="QAGestorConsulta.construyeXmlPeticionNCD(). Error conviertiendo en un byte[] el certificado del farmaceutico:\n" + e; 
				logger.error(msg);
				throw new APIException("9990301", msg, "API");
			}
			
			  byte[] stringbase64 = Base64.encode(DatosPDS);
			  byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);

			logger.debug("QAGestorConsulta.construyeXmlPeticionNCD() ");

			String xmlDevuelto = "<?xml version=\"1.0\"?>"+
					" <tns:PeticionNCD "
					+ "xmlns:tns=\"http://NCD/eReceita/request/NCD_Peticion/v1_"+versionNCD+"\" "
					+ "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "
					+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xsi:schemaLocation=\"NCD_Peticion_v1."+versionNCD+".xsd\">"+
					"  <infopeticion>"+
					"    <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion>"+
					"   <datosAGF>"+
					"       <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre>"+
					"       <version>"+infoPeticionVO.getVersionAGF()+"</version>"+
					"       <esquemaAGF>"+
					"        <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";
						// The schema version element is emitted only when the AGF sent one.
						if (infoPeticionVO.getVersionEsquemaAGF()!=null)xmlDevuelto+=
							"        <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";
						
					xmlDevuelto+="      </esquemaAGF>"+
	            "   </datosAGF>"+
	            "   <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>";
			// lecturaBanda is written only when true, so its absence means no stripe was read.
			if (isLecturaBanda)	xmlDevuelto+="<lecturaBanda>true</lecturaBanda>";		
	            xmlDevuelto+=" </infopeticion>"+
	            		"<operation>"+operation +"</operation> "+
	            		(validarFarmaceutico!=null?("<validarFarmaceutico>"+validarFarmaceutico+"</validarFarmaceutico> "):"")+
					"<MensajePDS>" +
					new String(stringbase64) +
					"</MensajePDS> " +
					"<CertificadoFarmaceutico>" +
					new String(stringbase64cert) + 
					"</CertificadoFarmaceutico> ";

			xmlDevuelto+="</tns:PeticionNCD>"; 
	      logger.debug("QAGestorConsulta.construyeXmlPeticionNCD() :xml= \n "+xmlDevuelto);
	      logger.debug("QAGestorConsulta.construyeXmlPeticionNCD() :FIN");

			return xmlDevuelto;
		}
		
		
		 /**
		 * Modifica el XML de respuesta del PDS cambiando el CodigoRespuesta por el mensaje de error.
		 * 
		 * @param xmlRespuestaPDS xmlRespuesta PDS
		 * @param codigoError codigo de error originado
		 * @param sistema Identificador del sistema al que corresponde los errores (NCD, PDS, API)
		 * @return String xmlError
		 * @throws APIException Error al parsear la respuesta o al insertar la descripcion.
		 */
		public String modificaXMLErrorConfirmacion(String xmlRespuestaPDS, String codigoError, String sistema) throws APIException{
			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion()");
			Document document=null;
			try {
				document = DocumentHelper.parseText(xmlRespuestaPDS);
			} catch (DocumentException e) {
				String msg ="QAGestorConsulta.modificaXMLErrorConfirmacion() Se ha producido un error al parsear la respuesta del PDS.";
				logger.error(msg);
				throw new APIException(msg);
			}
			Element root = document.getRootElement();
			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() NOMBRE ORIGINAL="+root.getName());
			String nombreraiz = document.getRootElement().getName();
			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() NOMBRERAIZ="+nombreraiz);
			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() PREFIX="+root.getNamespacePrefix());
			Element rootElement = document.getRootElement();
			String pathToRoot = "//"+document.getRootElement().getName();
			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() path del nodo padre = " + pathToRoot);
			// path ends up naming the last child of the root that is not RespuestaOperacion, and
			// RespuestaOperacion is then looked for under that child.
			Element element = (Element) document.selectSingleNode(pathToRoot);
			List elementList = element.elements();
			String path=null;
			Iterator it = elementList.iterator();
			while (it.hasNext()) {
				Element el = (Element)it.next();
				System.out.println("Encontrado elemento '" + el.getName() + "'.");
				if (!el.getName().equals("RespuestaOperacion"))
					path=pathToRoot+"/"+el.getName();
			}
			if (UtilXML.existeElemento(xmlRespuestaPDS, path + "/RespuestaOperacion")) {
				
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() HAY ELEMENTO RAIZ DE PRIMER NIVEL");
			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() Se modifica el RespuestaOperacion que viene en la respuesta del PDS");
			logger.debug("XMLxmlRespuestaPDS = "+xmlRespuestaPDS);
			//Modificamos CodigoRespuesta
				Element ele1 = (Element) document.selectSingleNode(path + "/RespuestaOperacion/CodigoRespuesta");
				String cod = ele1.getText();
			ele1.setText(codigoError);
			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() CAMBIADO CodigoRespuesta");
			//Modificamos DescripcionCorta
				Element ele2 = (Element) document.selectSingleNode(path + "/RespuestaOperacion/DescripcionCorta");
				String desc = ele2.getText();
			// The short description comes from the property sistema.ERRORCODE.codigoError; for
			// example, sistema NCD and code 123 read NCD.ERRORCODE.123.
			ele2.setText(Conf.getProperty(sistema + ".ERRORCODE." + codigoError));
			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() CAMBIADO DescripcionCorta");
			//Modificamos Descripcion
				Element ele3 = (Element) document.selectSingleNode(path + "/RespuestaOperacion/Descripcion");
				// This keeps the PDS code and short description that were read before being
				// overwritten.
				String descripcion = "CodigoRespuestaPDS: " + cod + " DescripcionCortaPDS: "
						+ desc + " La operacion se realizo correctamente contra el PDS pero no se ha podido confirmar en el NCD.";
			// A missing Descripcion is added as a new element instead of failing.
			if (ele3!=null){
				ele3.setText(descripcion);
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() CAMBIADO descripcion");
			}else{
				String eledescripcion = "<descripcion>CodigoRespuestaPDS: " + cod + " DescripcionCortaPDS: "
					+ desc + " .La operación se realizó correctamente contra el PDS pero no se ha podido confirmar en el NCD.</descripcion>";
				try {
					Element newElement = DocumentHelper.parseText(eledescripcion).getRootElement();
					Element ele = (Element) document.selectSingleNode(path + "/RespuestaOperacion");
					ele.add(newElement);
					logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() AÑADIDO descripcion");
				} catch (DocumentException e) {
					String msg ="QAGestorConsulta.modificaXMLErrorConfirmacion() Se ha producido un error al insertar la descripcion en RespuestaOperacion";
					logger.debug(msg);
					throw new APIException(msg);
				}
			}
			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion()  xmlRespuestaPDS = \n" + Util.prettyPrint(xmlRespuestaPDS));
			}else {
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() NO HAY ELEMENTO RAIZ DE PRIMER NIVEL");
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() Se crea RespuestaOperacion");
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() XMLxmlRespuestaPDS="+xmlRespuestaPDS);
				// In this branch a new RespuestaOperacion, holding a FechaHora timestamp in
				// yyyy-MM-dd'T'HH:mm:ss form, is appended to the root.
				Element nuevaRespuesta = rootElement.addElement("RespuestaOperacion");
				nuevaRespuesta.addElement("FechaHora").setText(Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss"));
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() AÑADIDO FECHA-HORA");
				logger.debug("pathToRoot:" + pathToRoot);
				Element ele1 = nuevaRespuesta;
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() codigoError="+codigoError);
				logger.debug("XML MODIFICADO="+Util.prettyPrint((document.asXML()).toString()));
				logger.debug("ele1:" + ele1);
				Element ele2 = ele1.addElement("CodigoRespuesta");
				logger.debug("ele2:" + ele2);
				ele2.setText(codigoError);
				logger.debug("Paso el añadido del codigo de error");
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() AÑADIDO CODIGO ERROR");
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() Se añade codigoerror\n DESCR=" + codigoError+".ERRORCODE."+sistema);
				ele1.addElement("DescripcionCorta").setText(Conf.getProperty(sistema + ".ERRORCODE." + codigoError));
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() AÑADIDO descripcioncorta");
				ele1.addElement("Descripcion").setText("La operación se realizó correctamente contra el PDS pero no se ha podido confirmar en el NCD.");
				logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() AÑADIDO descripcion");
			}
			logger.debug("XML MODIFICADO="+Util.prettyPrint((document.asXML()).toString()));

			logger.debug("QAGestorConsulta.modificaXMLErrorConfirmacion() XML modificado por error en confirmacion = \n" + Util.prettyPrint((document.asXML()).toString()));
			return document.asXML();
		}
		
		/**
		 * Comprueba si la peticion trae lectura de banda; en ese caso obtiene el CIP
		 * de ella y lo pone en la peticion. Ajusta FuenteDatos segun el origen del dato.
		 */
		
		public void esLecturaBanda() throws APIException {
					
			String xmlOriginal = this.xmlVO.getXml();
			String tipoFuenteDatos = "manual";
					
			String lb =  UtilXML.recuperaDatoXPath(	xmlOriginal, "//IdentificacionPaciente/LecturaBanda", false);
			
			logger.debug("LECTURABANDA " + lb);
			
			// Only a non-empty LecturaBanda switches FuenteDatos to lectura_TIS; otherwise it
			// stays manual.
			if (!lb.equals("")) {
				
				this.lecturaBanda = lb;				
				this.isLecturaBanda = true;
				tipoFuenteDatos = "lectura_TIS"; 
				String nuevoCip = null;
				
				// si la lectura de banda no cumple el patron se lanza una excepcion
		    	try {
			    	Matcher matcher = LBPattern.matcher(this.lecturaBanda);
			        // The result of find() is not checked. When the stripe has no match, group()
			        // throws and the request is rejected with 9990503.
			        matcher.find(); 
			        nuevoCip = 	matcher.group();		   		    
		    	} catch(Exception e) {
					String msg ="Error recuperando el cip de la lectura de banda = [" + 
							this.lecturaBanda + "] " 
							+ " con la expr. regular " + regExpr
							+ ". Error : " + Util.stack2string(e);
					APIException apie = new APIException("9990503",msg,"API");
					throw apie;					
		    	}
		    	logger.debug("CIP recuperado de lectura banda : " + nuevoCip);
				
			
				// Si recuperamos CIP y ademas lo recibimos, lo sobreescribimos
				String cip = UtilXML.recuperaDatoXPath(xmlOriginal,"//IdentificacionPaciente/CIP",false);
				
				// si el cip devuelto es null
				if (nuevoCip == null || (nuevoCip.equals("") && (cip==null || cip.equals("")))) {
					String msg = "Existe lectura de banda = [" + this.lecturaBanda 
							+ "] Pero el cip recuperado con la expr. regular " + regExpr + "es nulo o esta vacio, tampoco existe el dato //IdentificacionPaciente/CIP";
					APIException apie = new APIException("9990503",msg,"API");
					throw apie;
				}
				
				// si existe un cip se sobreescribe con el leido por lectura de banda
				if (!cip.equals(""))  {
					logger.debug("Nos llega tanto lectura de banda como cip, sobreescribimos el cip con el dato recuperado de  lecturabanda: " + nuevoCip);
					this.xmlVO.setXml(UtilXML.modificaNodo("//IdentificacionPaciente/CIP", xmlOriginal, nuevoCip.trim()));
				} else { // si no, se inserta el CIP junto a la lectura de banda
					String laVersion="<Version>"+FichXsdVersion+"</Version>";
					this.xmlVO.setXml(UtilXML.insertaNodo("//IdentificacionPaciente/LecturaBanda", "<CIP>"+ nuevoCip.trim()+"</CIP>",xmlOriginal, 0));
				}
					
			} else {
				this.isLecturaBanda = false;
			}
			
			//Modificamos FuenteDatos dependiendo del tipo
			// si se envia CIP completo es siempre manual
			
			if (UtilXML.existeElemento(xmlOriginal,"//IdentificacionPaciente/FuenteDatos")) {
				String xsml = UtilXML.modificaNodo("//IdentificacionPaciente/FuenteDatos", this.xmlVO.getXml(), tipoFuenteDatos);
				this.xmlVO.setXml(xsml);
			} else {
				this.xmlVO.setXml(UtilXML.insertaNodoIn("//IdentificacionPaciente", "<FuenteDatos>"+tipoFuenteDatos+"</FuenteDatos>", this.xmlVO.getXml()));
			}
			logger.debug("XML modificado lectura banda : \n" + this.xmlVO.getXml());
			
		}
}
