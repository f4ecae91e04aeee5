/*
 * Handles a retried narcotics movement registration: it builds a request for the NCD from the
 * incoming XML, sends it, verifies and decodes the reply, and turns it into the client's response.
 * exec drives the whole path and fills infoPeticionVO before construyeXmlPeticionNCD reads it,
 * then hands the decrypted reply to confirmacionAlNodo and postProcessXml. Send failures whose
 * description holds a configured phrase are retried after pings and a pause, up to a configured
 * count. Any failure becomes an APIException that may trigger a notification mail, and the finally
 * block always logs timings and closes the card session.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.crypto.Firmador;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.threads.MailThread;
import es.seltedor.cofag.api.transport.SenderFarmacia;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Monitor;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class GestorReintentoRegistrarMovimiento extends GestorEstupefacientesGenerico {
	
	static Logger logger = Logger.getLogger(GestorReintentoRegistrarMovimiento.class);
	
	
	/**
	 * Fixes the operation name that is written into the NCD request and that later picks the
	 * reply's character set.
	 */
	public GestorReintentoRegistrarMovimiento() {
		super();
		operation = "estupefacientes_RegistrarMovimiento";
	}	
	
	/**
	 * The finally block runs on both success and failure, so the card session is closed and the
	 * timings are logged even when an exception is rethrown.
	 */
	@Override
	public Object exec() throws APIException {
		initLogTiempos();
		
		String xml_api_pds = null;
		String xml_api_ncd = null;
		String xml_pds_api = null;
		
		SenderFarmacia sender = new SenderFarmacia();
		
		// Obtener el nivel del log4j
		Logger.getRootLogger().getLevel().toString();
		
		byte[] xmlDescifrado = null;
		
		try {
			
			checkCompresion();
			
			setVersion();
			
			logger.debug("preProcessXml() Inicio");
			
			// Obtengo certificado y Keystore
			Gestor.leerKeystoreYCerts();
			
			//IdTransaccion
			infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
			
			//Cliente
			String fabricanteNombre=UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//Cabecera/Cliente/Software", false);
			String fabricanteVersion=UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//Cabecera/Cliente/Version", false);
			infoPeticionVO.setNombreAGF(fabricanteNombre);
			infoPeticionVO.setVersionAGF(fabricanteVersion);
			infoPeticionVO.setEsquemaAGF("PeticionRegistrarMovimiento");
			// The schema version is only set when the incoming XML has one, so
			// construyeXmlPeticionNCD can leave out its version element.
			if (xmlVO.getVersion()!=null)
				infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
			
			// LAMADA AL NCD
			// 1
			
			xml_api_ncd=construyeXmlPeticionNCD();
			logger.debug("exec(). XML PETICION AL NCD = \n" + Util.prettyPrint(xml_api_ncd));
			//2
			llamaValidator(xml_api_ncd, "validacion.api.ncd");
			
			logger.info("exec() <transaction>" + timeInit + ". Comienzo llamada NCD.</transaction>");
			Server.tLogger.info("Nro bytes ida: " + xml_api_ncd.getBytes().length);
			long begin = System.currentTimeMillis();
			
			
			//3
			byte[] bytesxmlRespuesta = null;
			
			//Parámetros para el reintento de conexión a NCD
			String frases = Conf.getProperty("api.reintentar.frases",false);
			String nroVeces = Conf.getProperty("api.reintentar.veces",false);
			// Defaults of 4 attempts and 500 ms are kept when the property is missing or empty,
			// and are restored when the text does not parse as an integer.
			int nroVecesInt = 4;
			String tiempoSleep = Conf.getProperty("api.reintentar.tiempo.sleep",false);
			int tiempoSleepInt = 500;
			
			if(nroVeces != null && !nroVeces.equals("")) {
				try {
					nroVecesInt = Integer.parseInt(nroVeces);
				} catch(Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.veces = "+nroVeces+". Se le da el valor "+nroVecesInt+" por defecto");
					nroVecesInt = 4;
				}
			}
			if(tiempoSleep != null && !tiempoSleep.equals("")) {
				try {
					tiempoSleepInt = Integer.parseInt(tiempoSleep);
				} catch(Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = "+tiempoSleep+". Se le da el valor "+tiempoSleepInt+" por defecto");
					tiempoSleepInt = 500;
				}
			}
			
			// Retrying is only enabled when api.reintentar.frases holds text; otherwise the
			// request is sent once and any failure goes straight to the outer catch.
			if(frases!=null && (!frases.trim().equals(""))) {
				// Phrases are split on commas without trimming, and each is matched against the
				// upper-cased error description, so a phrase must be written in upper case and
				// with any spaces that should count.
				String[] fr = frases.split("\\,");
				for(String str:fr)
					logger.debug("exec() Frase de criterio de reintento ["+str+"]");
				
				boolean repetir = true;
				while(repetir) {
					// contador counts every attempt, and its value is passed to the failure mail.
					// If it starts at 0 with nroVecesInt 4, the first three matching failures are
					// retried and the fourth is rethrown after its pings and pause.
					contador++;
					repetir=false;
					try { 
						bytesxmlRespuesta = sender.send( xml_api_ncd.getBytes(), comprimido);
					}
					catch(APIException apie) {
						String desc = apie.getDescripcion();
						String found = null;
				
						// A failure with no description cannot be matched against the phrases, so
						// it is rethrown without a retry.
						if (desc==null) throw apie;
						
						for(String str:fr) {
							if(desc.toUpperCase().indexOf(str)!=-1)
								found = str;
						}
				
						if(found!= null) {
							logger.warn("exec() "+found+"localizado. Realizamos ping y repetimos operacion");
							
							//ENVIO CORREO CONECTIVIDAD
							{
								logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");
								// A connectivity mail goes out for every matching failure, retried
								// or not, with code 9990909 and an attempt count of 0.
								mt = new MailThread(Gestor.equipoVO.getProvincia(),Gestor.equipoVO.getCodigoProvincialFarmacia(),xmlVO.getXml(), xml_api_ncd,xml_api_pds,xml_pds_api,sender.xmlDelNodo,"9990909","Error de conexi\u00f3n al NCD",apie.getDescripcion(),0);
								mt.start();
							}
							
							//Se guarda el codigo del ultimo error de la peticion
							codigoErrorReintentos = apie.getCodigo();
							
							int pings = nroPings();
							
							for(int i=0;i<pings;i++) {
								Util.ping();
							}
							
							logger.warn("exec() "+found+". Se ha realizado "+pings+" pings");
							Thread.sleep(tiempoSleepInt);
							
							// The wait has already happened by this point. The failure whose count
							// reaches nroVecesInt is rethrown unchanged to the outer catch.
							if(contador>=nroVecesInt) throw apie;
							
							repetir=true;
						} else throw apie;
					}
				}
			} else {
				contador++;
				bytesxmlRespuesta = sender.send( xml_api_ncd.getBytes(), comprimido);
			}
			
			
			//5. DESCIFRAR
			long end = System.currentTimeMillis();
            // Elapsed time is converted to seconds, for example 1500 ms gives 1.5. Commas are
            // replaced with dots in the logged text so the formatter's decimal separator does not
            // change the output.
            double tBegin = begin;
            double tEnd = end;
            double tSeg = (tEnd-tBegin)/1000.;
            
            String duration = Util.formatter.format(tSeg);
            
            // Gestion de Tiempos (Comunicaciones)  (inicio)
            Server.tLogger.info("Nro bytes vuelta: " + bytesxmlRespuesta.length);
            Server.tLogger.info("Tiempo Comunicaciones: "  + duration.replace(',', '.')+" sg");
            // Gestion de Tiempos (Comunicaciones) (fin)
            logger.info("<transaction> exec() "+timeInit+".  Fin llamada NCD. Duracion:  "+ duration.replace(',', '.') +" sg</transaction>");
			
			// Verificar firma digital
			bytesxmlRespuesta=Firmador.verificarFirma(bytesxmlRespuesta, cer_sergas);
			
			//DECODIFICAMOS LA RESPUESTA en BASE64
			
			bytesxmlRespuesta = Base64.decode(bytesxmlRespuesta);
			
			/* DESCIFRAR */
			xmlDescifrado=descifra(bytesxmlRespuesta);
			
			// The reply bytes are decoded with the platform default charset when Server.isLinuxUTF
			// is set and the operation is one of the four listed. Otherwise they are read as
			// Windows-1252.
			if ( Server.isLinuxUTF && operation!=null && 
					(operation.equals("estupefacientes_DescargaEtickets") ||
					operation.equals("estupefacientes_RegistrarDeclaracion") ||
	    			operation.equals("estupefacientes_RegistrarLibro") ||
					operation.equals("estupefacientes_RegistrarMovimiento")
				)
			) {
				logger.debug("Entorno LINUX");
				xml_pds_api =  new String(xmlDescifrado);
			} else {
				xml_pds_api =  new String(xmlDescifrado,"WINDOWS-1252");
			}
			
			logger.debug("exec() XML PDS -> API: \n" + Util.removeBase64Stuff(xml_pds_api) );
			if (logger.isDebugEnabled()) 
				logger.debug("exec() XML PDS -> API: \n" + Util.removeBase64Stuff(xml_pds_api) );
			else
				logger.info( "exec() XML PDS -> API: \n" + Util.prettyPrint(xml_pds_api) );
			
			UtilXML.recuperaDatoXPath(xml_pds_api, "//CodigoRespuesta", false);
			
			String xmlPosConfirmacion=null;
			
			// The decrypted reply goes through confirmacionAlNodo, and its result, not the raw
			// reply, is what postProcessXml turns into the client response.
			xmlPosConfirmacion = (String)confirmacionAlNodo(xml_pds_api);
			
			return postProcessXml(new String(xmlPosConfirmacion.getBytes()));
		}
		
		catch(Exception ex) {
			
			logger.error("exec() Capturada excepcion: " + Util.stack2string(ex));
			APIException apie = null;
			
			// Anything that is not an APIException is wrapped as code 9990000 with its stack
			// trace, so callers only ever see APIException.
			if (! (ex instanceof APIException)) {
				String msg = "GestorConFirmaFarmaceutico.exec(). Error no esperado:\n" + Util.stack2string(ex);
				logger.error(msg);
				apie = new APIException("9990000", msg, "API");
			}
			else {
				apie = (APIException)ex;
				String codigo = apie.getCodigo();
				// Casuisticas especiales de codigos de error y su traduccion
				if ("310".equals(codigo) || "311".equals(codigo) || "304".equals(codigo) ){
					// Tienen el mismo mensaje de error
					logger.warn("GestorReintentoRegistrarMovimiento. codigo " + codigo + ". se traduce a 9990605");
					apie.setCodigo("9990605", "API");
					if (codigo.equals("310")) {
						apie.setDescripcion("Error Nodo. Certificado de equipo Caducado");
					}
					if (codigo.equals("311")) {
						apie.setDescripcion("Error Nodo. Certificado de equipo Revocado");
					}
					if (codigo.equals("304")) {
						apie.setDescripcion("Error Nodo. La IP de la petici\u00f3n no coincide con la IP del certificado");
					}
				}
				
				logger.error("exec()  " + apie + ". " + apie.getDescripcion());
			}
			
			logger.warn("exec() Error API, CODIGO " + apie.getCodigo());
			// For these three codes no failure mail is started. Clearing
			// comprobarCorreoPorErrorPDS also stops the finally block from calling
			// hayQueEnviarCorreo.
			if (apie.getCodigo()!=null && (apie.getCodigo().equals("9990702") || apie.getCodigo().equals("9990701") || apie.getCodigo().equals("9990504"))) {
				logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");
				comprobarCorreoPorErrorPDS=false;
				throw apie;
			}
			
			
			// The failure mail carries every XML gathered so far, and entries that were never
			// filled are still null.
			mt = new MailThread(Gestor.equipoVO.getProvincia(),Gestor.equipoVO.getCodigoProvincialFarmacia(),xmlVO.getXml(), xml_api_ncd,xml_api_pds,xml_pds_api,sender.xmlDelNodo,apie.getCodigo(),apie.getDescripcionCorta(),apie.getDescripcion(),contador);
			mt.start();
			
			throw apie;
		} 
		
		finally {
			// GESTION DE TIEMPOS
			long end = System.currentTimeMillis();
            // Net duration subtracts the selector and PIN intervals from the total. For example,
            // 10 s total with 2 s selector and 1 s PIN gives 7 s net.
            double ttot = (end-timeInit)/1000.;
            double tselector = (timePostSelector-timePreSelector)/1000.;
            double tpin = (timePostPin-timePrePin)/1000.;
            String duration        = Util.formatter.format(ttot);
            String durationNeto = Util.formatter.format(ttot-tselector-tpin);
            String tiempoFirma  = Util.formatter.format(timeFirma/1000.);
            logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion Total: " + duration.replace(',', '.')  + " sg </transaction>");
            logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion neta: " + durationNeto.replace(',', '.')  + " sg </transaction>");
            // Gestion de Tiempos (tiempo Firma)
            Server.tLogger.info("Tiempo Firma: " + tiempoFirma.replace(',', '.') + " sg");
            // Gestion de Tiempos (tiempo total de la transacción)
            Server.tLogger.info("Tiempo Total: " + durationNeto.replace(',', '.') + " sg");
            Server.tLogger.info("FIN DEL EVENTO");
            
            // Monitorizacion
            try {
                // A monitoring order in the sender's reply starts a Monitor thread. Its errors are
                // logged and swallowed so the session is still closed.
                String monitor = sender.getMonitorizacion();
                if (monitor != null) {
                    logger.warn("exec() <MONITORIZACION> orden de monitorizacion activada: " + monitor);
                    new Monitor(Gestor.equipoVO.getCodigoProvincialFarmacia(), monitor).start();
                }
            } catch (Exception e) { logger.error("exec() Error en logica de monitorizacion. " + Util.stack2string(e));}
                        
            // CERRAR LA SESION CONTRA LA TARJETA CRIPTOGRAFICA
            logger.debug("GestorConFirmaFarmaceutico.exec() Bloque Finally para cerrar la sesion PKCS#7 contra la tarjeta criptogr\u00e1fica");
            
            try {
            	if (comprobarCorreoPorErrorPDS) {
	        			hayQueEnviarCorreo(xmlVO.getXml(), xml_api_ncd, xml_api_pds, xml_pds_api, sender.xmlDelNodo);
                }
            } catch (Exception e) { logger.error("exec() Error no esperado en logica de envio de error " + Util.stack2string(e));}
            
            // Runs last in every path, after the mail check, so the card session is always
            // released.
            cardMaster.closeSession(); 
		}
		
		
	}
	
	@Override
	/*************************************************************************************************************************
	 *          Metodo postProcessXml: construye el XML de salida para el AGF              								 *
	 *                                                                                                                       *
	 *          Parametros: String XML Salida                                                                                *
	 * 		   Excepciones: APIException                                                                                 *
	 **************************************************************************************************************************/
	public Object postProcessXml(Object obj) throws APIException  {
		// The reply is checked against the internal schema before the namespace is rewritten.
		String xml = (String) obj;
		logger.debug("postProcessXml() xml recibido="+xml);
		//This is a good place to validate the XML againt XML schema
		llamaValidator(xml, "validacion.interno.api");
		String xmlNamespaceModificado = cambiarNamespacePDStoAPIEstupefacientes(xml, "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaReintentoRegistrarMovimiento/v1_0", "RespuestaReintentoRegistrarMovimiento_1.0.xsd");
		
		logger.debug("postProcessXml() Verificacion de Error en PDS");
		
		// After the namespace swap, the ns2 declaration is dropped and every
		// RespuestaRegistrarMovimiento name becomes RespuestaReintentoRegistrarMovimiento, so the
		// client receives the retry response type.
		xmlNamespaceModificado=xmlNamespaceModificado.replaceAll("xmlns:ns2=\"http://www.sergas.es/estupefacientes/esquema/OperacionRegistrarMovimiento\"", "");
		xmlNamespaceModificado=xmlNamespaceModificado.replaceAll("RespuestaRegistrarMovimiento", "RespuestaReintentoRegistrarMovimiento");
		
		logger.debug("postProcessXml() XML de envio al AGF: " + Util.prettyPrint(xmlNamespaceModificado));
		
		return (Object) xmlNamespaceModificado;
	}
	
	public String construyeXmlPeticionNCD() throws APIException {
		
		// The PDS message and the pharmacist certificate are copied from the incoming XML into the
		// request text without escaping.
		String xmlPds=UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//xmlPds", true);
		String farmCert=UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//certificadoFarmaceutico", true);
		logger.debug("GestorEstupefacientesGenerico.onstruyeXmlPeticionNCD() Construyendo mensaje para peticion estupefacientes");
		
		String ns="http://NCD/eReceita/request/NCD_PeticionServicioEstupefacientes/v1_0";
		String xmlDevuelto="<?xml version=\"1.0\"?> " +
				"<tns:PeticionServicioEstupefacientesNCD  xmlns:tns=\""+ns+"\"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"NCD_PeticionServicioEstupefacientes_v1.0.xsd\">"+
				" <infopeticion> " +
				"  <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion> " + 
				"	<datosAGF>" +
				"      <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre> " +
				"      <version>"+infoPeticionVO.getVersionAGF()+"</version> " +
				"      <esquemaAGF>" +
				"        <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";
		
		// Optional elements appear only when present: the schema version when it is non-null,
		// lecturaBanda when isLecturaBanda is set, and validarFarmaceutico when it is non-null.
		if(infoPeticionVO.getVersionEsquemaAGF()!=null)
			xmlDevuelto+="        <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";
		
		xmlDevuelto+="      </esquemaAGF>" +
				"   </datosAGF>" +
				"   <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>";
		
		if(isLecturaBanda)
			xmlDevuelto+="<lecturaBanda>true</lecturaBanda>";
		xmlDevuelto+=" </infopeticion>" +
				"<operation>" + operation + "</operation> "+
				((validarFarmaceutico!=null) ? 
						"<validarFarmaceutico>"+validarFarmaceutico+"</validarFarmaceutico> " : "") +
				"<MensajePDS>"+xmlPds+"</MensajePDS> " +
				"<CertificadoFarmaceutico>"+farmCert+"</CertificadoFarmaceutico> ";
		xmlDevuelto+="</tns:PeticionServicioEstupefacientesNCD>";
		
		return xmlDevuelto;
		
	}
	
	@Override 
	public String getXMLError(APIException e) {
	    
		// Builds error replies under the same root name and namespace that postProcessXml uses for
		// successful replies.
		return e.getXmlError("RespuestaReintentoRegistrarMovimiento", 
		        "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaReintentoRegistrarMovimiento/v1_0", 
		        "http://NCD/eReceita/request/API_ComunEstupefacientes", 
		        getSchemaLocationDeRespuesta("RespuestaReintentoRegistrarMovimiento_1.0.xsd" ));
	}
	
	@Override
	public String getName() {
		return "GestorReintentoRegistrarMovimiento";
	}
	
}
