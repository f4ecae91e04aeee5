package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.threads.MailThread;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.InfoPeticionVO;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Node;

/**
 *
 * <b>Clase:</b> GestorMutuaPrivada. <br>
 * <b>Description:</b> env&iacute;a al NCD las dispensaciones de mutuas privadas<br>
 *
 */

public class GestorMutuaPrivada extends Gestor {
	

	static Logger logger = Logger.getLogger(GestorMutuaPrivada.class);

	/**
	 * Clase auxiliar que contiene los campos utilizados en el mail
	 */
	protected InfoPeticionVO infoPeticionVO = null;

	/**
	 * Creado para simplificar el envio de correo
	 */
	protected String codigoErrorReintentos = null;

	/**
	 * Atributo que indica si se van a comprimir el mensaje de salida con GZIP
	 * para enviarselo al NODO
	 */
	protected Boolean comprimido = false;

	/**
	 * Contador para el numero de veces que se repite el env&iacute;o por
	 * un error controlado
	 */
	protected int contador = 0;
	
	public GestorMutuaPrivada(){
		this.infoPeticionVO = new InfoPeticionVO();	
	}
	
	/**
	 * Construimos una parte del XML
	 * 
	 * @param xml
	 * @param codigoProvStr
	 * @return
	 * @throws APIException
	 */
	public String construyeDispensacion(String xml,String codigoProvStr) throws APIException {
		
		
		//Valores validos para provincia
		/*
		 *  - 1 -> pontevedra
			- 2 -> coruña
			- 3 ->lugo
			- 4 -> ourense
		 */
		
		int codigoProvincial = 0;
		// The checks run in this order and the first substring found wins, so a code containing
		// "co" always maps to 2 even if it also holds "po" or "ag". If nothing matches, Provincia
		// stays 0.
		if ( codigoProvStr.toLowerCase().contains("co")){
			codigoProvincial = 2;
		}else if ( codigoProvStr.toLowerCase().contains("po")) {
			codigoProvincial = 1;
		}else if ( codigoProvStr.toLowerCase().contains("ou")) {
			codigoProvincial = 4;
		}else if ( codigoProvStr.toLowerCase().contains("lu")) {
			codigoProvincial = 3;
		}else if ( codigoProvStr.toLowerCase().contains("ag")) {
			//AGF, tambien es pontevedra
			codigoProvincial = 1;
		}
		
		String pathToRootElement = "/Dispensacion";
		
		// Paths are rooted at /Dispensacion because each call receives one Dispensacion element
		// serialized on its own as the root.
		String disp = "<Dispensacion>" + "<Provincia>"+codigoProvincial+"</Provincia> "
		
			+ (
					UtilXML
					.construyeElemento("MesFacturacion", xml, pathToRootElement
							+ "/MesFacturacion", false))
			+ (
					UtilXML
					.construyeElemento("AnhoFacturacion", xml, pathToRootElement
							+ "/AnhoFacturacion", false))
			+ (
					UtilXML
					.construyeElemento("DiaDispensacion", xml, pathToRootElement
							+ "/DiaDispensacion", false))

			+ (
					UtilXML
					.construyeElemento("CodigoMedicamento", xml, pathToRootElement
							+ "/CodigoMedicamento", false))

			+ (
					UtilXML
					.construyeElemento("PVP", xml, pathToRootElement
							+ "/PVP", false))
							
			+ (
					UtilXML
					.construyeElemento("TipoIVA", xml, pathToRootElement
							+ "/TipoIVA", false))
			+ (
					UtilXML
					.construyeElemento("Organismo", xml, pathToRootElement
							+ "/Organismo", false))
					
			+ "</Dispensacion>";

		return disp;
	}

	/**
	 * M&eacute;todo invocado desde la clase PDS que realiza las siguientes acciones: <br>
	 * <br>
	 * - Invoca el m&eacute;todo preProcessXml() <br>
	 * - Construye el XML de petici&oacute;n a partir de las dispensaciones recibidas <br>
	 * - Env&iacute;a el XML obtenido al NODO, reintentando si el error contiene
	 * alguna de las frases configuradas <br>
	 * - Invoca al m&eacute;todo postProcessXml() el cual tranforma el OBJECT
	 * recibido, en un String, debido a que este ser&aacute; devuelto como
	 * parte del m&eacute;todo run() de la clase PDS a la CPF. <br>
	 * - Si se ha producido un error se env&iacute;a un correo de notificaci&oacute;n
	 * 
	 * @return - java.lang.Object
	 * @throws - Objeto
	 *             de tipo APIException con el c&oacute;digo,
	 *             la descripci&oacute;n y el tipo de la excepci&oacute;n. *
	 */
	public Object exec() throws APIException {
		
		initLogTiempos();

		//xml final que se envia al NCD
		String xml_api_ncd = null;

		// Clase comun a los dos tipos de gestores
		// sea con CERTIFICADO SERGAS o sin CERTIFICADO SERGAS
		SenderNoSergas sender = new SenderNoSergas();

		sender.charsetDecompresion = "UTF-8";

		try {
			// equipoVO comes from the keystore; read it here, not only after another request did.
			leerKeystoreYCerts();
			String codigoFarmacia = equipoVO.getCodigoProvincialFarmacia();

			this.preProcessXml();

			//recupero el contenido del xml
			String xmlEntrada = xmlVO.getXml();
			
			/*
			 * 
			 <tns:Datos xmlns:tns="http://NCD/eReceita/request/peticionesyrespuestas/PeticionMutuaPrivada/v1_0" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="PeticionMutuaPrivada_1.0.xsd">
				<Dispensaciones>
					<Dispensacion>
						<MesFacturacion>..</MesFacturacion>
						<AnhoFacturacion>..</AnhoFacturacion>
						<DiaDispensacion>..</DiaDispensacion>
						<CodigoMedicamento>..</CodigoMedicamento>
						<PVP>..</PVP>
						<TipoIVA>..</TipoIVA>
						<Organismo>..</Organismo>
					</Dispensacion>
					(1..N Dispensacion)
					
					...
				</Dispensaciones>
				<FechaEnvio>..</FechaEnvio>
				<CodigoFarmacia>..</CodigoFarmacia>
				</tns:Datos>
			 * 
			 */

			xml_api_ncd = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

			xml_api_ncd += " <tns:Datos xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionMutuaPrivada/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionMutuaPrivada_1.0.xsd\">";
			xml_api_ncd += " <Dispensaciones>";

			// "//" selects Dispensacion elements at any depth. If there are none, the
			// Dispensaciones element is sent empty.
			List disp = UtilXML.selectElementsByName("//Dispensacion", xmlEntrada);


			Iterator it = disp.iterator();
			
			StringBuffer strb = new StringBuffer();

			while (it.hasNext()) {
				org.dom4j.Node node = (Node) it.next();
				// The pharmacy's provincial code is the only input used to derive the Provincia
				// value of every dispensation.
				strb.append(this.construyeDispensacion(node.asXML(), codigoFarmacia));

			}
			
			xml_api_ncd += strb.toString();
			
			xml_api_ncd += "</Dispensaciones>";
			
			xml_api_ncd += "<FechaEnvio>"+Util.getFechaFormatada(null)+"</FechaEnvio><CodigoFarmacia>"
			+ equipoVO.getCodigoProvincialFarmacia()+"</CodigoFarmacia>";
			
			xml_api_ncd += "</tns:Datos>";

			logger.info("<MutuaPrivada> exec() XML API -> NCD: \n" + Util.removeSensibleData(xml_api_ncd));

			logger.info("<transaction>"+timeInit+".Comienzo llamada NCD.</transaction>");
			Server.tLogger.info("Nro bytes ida: "+xml_api_ncd.getBytes().length);

			//para calcular tiempo
			long beginNodo = System.currentTimeMillis();
			
			byte[] bytesxmlRespuesta = null;

			/*
			 * Condiciones de manejo de error
			 */

			//Si existe la propiedad api.reintentar.frases se repite el env&iacute;o mientras el error contenga alguna de las frases
			String frases = Conf.getProperty("api.reintentar.frases",false);
			// Each of these settings falls back to its default when it is missing, empty or not an
			// integer.
			String nroVeces = Conf.getProperty("api.reintentar.veces",false);
			int nroVecesInt = 4; //Valor por defecto
			String tiempoSleep = Conf.getProperty("api.reintentar.tiempo.sleep",false);
			int tiempoSleepInt = 500; //Valor por defecto
			
			if(nroVeces!=null && !nroVeces.equals("")){
				try {
					nroVecesInt = Integer.parseInt(nroVeces);
				} catch (Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.veces = "+nroVeces+". Se le da el valor 4 por defecto");
					nroVecesInt = 4;
				}
			}
			
			if(tiempoSleep!=null && !tiempoSleep.equals("")){
				try {
					tiempoSleepInt = Integer.parseInt(tiempoSleep);
				} catch (Exception e) {
					logger.error("exec() Error parseando a entero la variable api.reintentar.tiempo.sleep = "+tiempoSleep+". Se le da el valor 500 por defecto");
					tiempoSleepInt = 500;
				}
			}

			if(frases!=null && !frases.trim().equals("")){

				// Phrases are split on commas without trimming, and the error description is
				// upper-cased before matching. A phrase therefore matches only if it is configured
				// in upper case, and spaces around commas become part of it.
				String []fr = frases.split("\\,");

				for (String str : fr) {
					logger.debug("exec() Frase de criterio de reintento ["+str+"]");
				}

				boolean repetir = true;

				while (repetir) {

					// contador counts every attempt and is later passed to the error mail. A
					// retried error is rethrown once contador reaches nroVecesInt. With 4, the send
					// is tried at most 4 times, and with 0 or less it is not retried.
					contador++;
					repetir = false;
					try {
						// getBytes() uses the platform default charset, so the byte count logged
						// before the send matches what is sent.
						bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), this.comprimido);
					} catch (APIException apie) {
						String desc = apie.getDescripcion();
						String found = null;

						// Without a description there is nothing to match, so the error is
						// rethrown without retrying.
						if(desc == null){
							throw apie;
						}
						// There is no break, so the last matching phrase is the one logged.
						for (String str : fr) {
							if(desc.toUpperCase().indexOf(str) != -1){
								found = str;
							}
						}
						if(found != null){
							
							//Se establece el codigo de error
							this.codigoErrorReintentos = apie.getCodigo();

							logger.warn("exec() "+found+" localizado. Realizamos ping y repetimos operacion");

							logger.warn("Enviamos correo de notificacion relacionado con el error en la comunicacion");
							// A notification mail is sent on every retried attempt. Assigning mt
							// also stops hayQueEnviarCorreo from sending another one.
							mt =  new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), xmlVO.getXml(), xml_api_ncd,
									"vales", xml_api_ncd ,
									sender.xmlDelNodo, "9990909", "Error de conexi\u00f3n al NCD" , apie.getDescripcion(), 0);
							mt.start();

							//realizamos los ping necesarios
							String strpings = Conf.getProperty("nro.pings",false);
							int pings = 4;
							if(strpings != null){
								// This parse sits outside any inner try. A non-numeric or empty
								// nro.pings reaches the outer catch and becomes error 9990000.
								pings = Integer.parseInt(strpings);
							}

							for (int i = 0; i < pings; i++) {
								Util.ping();
							}
							logger.warn("exec() "+found+". Se ha realizado "+ pings +" pings");

							// An interruption during this sleep also ends in the outer catch as an
							// unexpected error.
							Thread.sleep(tiempoSleepInt);

							if(contador >= nroVecesInt){
								throw apie;
							}
							repetir = true;
						}else{
							throw apie;
						}
					}
				}
			}else{
				contador++;
				bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(), this.comprimido);
			}

			// para calcular tiempo
			long end = System.currentTimeMillis();
			double a = beginNodo;
			double b = end;
			// Milliseconds are converted to seconds, e.g. 1234 ms gives 1.234. The replace below
			// turns a locale decimal comma into a dot.
			double c = (b - a)/1000.0;
			String duration = Util.formatter.format(c);
			Server.tLogger.info("Tiempo Comunicaciones: "+duration.replace(',', '.')+" sg");

			logger.info("<transaction> exec() "+timeInit+".  Fin llamada NCD Duracion:  "+duration.replace(',', '.')+" sg</transaction>");
			return this.postProcessXml(bytesxmlRespuesta);
		} catch (Exception ex) {
			
			logger.error("exec() Capturada excepcion: "+ Util.stack2string(ex));
			
			APIException apie = null;

			// Any non-API exception, such as parse or interruption errors, is wrapped with code
			// 9990000 so callers only ever see APIException.
			if (!(ex instanceof APIException)) {
					String msg = "GestorSinFirmaFarmaceutico.exec(). Error no esperado:\n" + Util.stack2string(ex);
					logger.error(msg);
					apie = new APIException("9990000", msg, "API");//Error inesperado
			} else {
				apie = (APIException) ex;
				logger.error("exec() tipo de excepcion capturada: apiexception " + apie.toString());
			}
			logger.warn("exec() Error API, CODIGO "+ apie.getCodigo());
			//Excepciones relacionadas con el usuario para las que no se enviara correo
			if(apie.getCodigo() != null && (apie.getCodigo().equals("9990702") || apie.getCodigo().equals("9990701")||apie.getCodigo().equals("9990504")) ){
				logger.warn("exec() Operacion cancelada por el usuario. No enviamos mail de error");
				// Disabling this flag keeps a mail from being sent later at the end of the PDS
				// processing.
				this.comprobarCorreoPorErrorPDS = false;
				throw apie;
			}

			// This failure mail carries the final attempt count. When the error was retried, it
			// comes on top of the per-attempt mails.
			mt =  new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), 
					xmlVO.getXml(), xml_api_ncd, "vales", 
					xml_api_ncd, sender.xmlDelNodo, apie.getCodigo(), apie.getDescripcionCorta(),
					apie.getDescripcion(), this.contador);
			mt.start();
			//al enviar nosotros el correo, no se debe comprobar si hay que enviarlo al finalizar el metodo
			this.comprobarCorreoPorErrorPDS = false;
			throw apie;

		} finally {
			// This runs on both success and failure. The net time subtracts the interval between
			// timePreSelector and timePostSelector from the total.
			long end = System.currentTimeMillis();
			double ttot = (end-timeInit)/1000.0;
			double tselector = (timePostSelector-timePreSelector)/1000.0;
			String duration = Util.formatter.format(ttot);
			String durationNeto = Util.formatter.format(ttot-tselector);
			logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion Total: "+duration.replace(',', '.')+" sg </transaction>");
			logger.info("<transaction>"+timeInit+". FIN DEL EVENTO duracion neta: "+durationNeto.replace(',', '.')+" sg </transaction>");
			Server.tLogger.info("Tiempo Total: "+durationNeto.replace(',', '.')+" sg");
			Server.tLogger.info("FIN DEL EVENTO");
		}
	}
	/**
	 * Env&iacute;a el correo de notificaci&oacute;n si no se ha enviado
	 * ya uno durante la ejecuci&oacute;n
	 * 
	 * @param agf_api_xml
	 * @param api_ncd_xml
	 * @param api_pds_xml
	 * @param pds_api_xml
	 * @param ncd_api_xml
	 */
	protected void hayQueEnviarCorreo(String agf_api_xml,
			String api_ncd_xml,
			String api_pds_xml,
			String pds_api_xml,
			String ncd_api_xml) throws APIException {

		logger.debug("hayQueEnviarCorreo() Inicio");


		// A mail is sent only if none was started during exec(), either by the retry path or by
		// the catch block.
		if (mt == null) {
			mt =  new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(), 
					agf_api_xml, api_ncd_xml, api_pds_xml,
					pds_api_xml, ncd_api_xml, this.contador, this.codigoErrorReintentos);
			mt.start();
		}
	}
	/**
	 * Transforma el array de bytes recibido del NODO a un String, para poder ser
	 * recogido por la clase PDS.
	 * 
	 * @return - <code>java.lang.Object</code>.<br>
	 * 
	 * @param - <code>java.lang.Object</code>.<br>
	 */
	public Object postProcessXml(Object xml) throws APIException {
		
		//Obtenemos los bytes del objeto xml, SIEMPRE se devuelve un byte array
		String xmlStr = new String((byte[]) xml);

		// The cast assumes the sender always returns byte[]. The bytes are decoded with the
		// platform default charset.
		return xmlStr;
	}

	/**
	 * No realiza ninguna confirmaci&oacute;n al nodo.
	 * 
	 * @return null
	 * 
	 * @param - <code>java.lang.Object</code>.<br>
	 * @throws <code>APIException</code>.<br>
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException {
		return null;
	}
	/**
	 * Nombre de la clase. <br>
	 * 
	 * @return nome da clase. <br>
	 */
	public String getName() {
		return ("GestorMutuaPrivada");
	}
	/**
	 * Crea la estructura de xml de error teniendo en cuenta el root
	 * RespuestaMutuaPrivada. <br>
	 * 
	 * @param e
	 * @return String
	 */
	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaMutuaPrivada",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaMutuaPrivada/v1_0",
				getSchemaLocationDeRespuesta("RespuestaMutuaPrivada_1.0.xsd"));
	}

	/**
	 * No realiza pre procesamiento del xml; devuelve null.
	 */
	public Object preProcessXml() throws APIException {
		return null;
	}
}
