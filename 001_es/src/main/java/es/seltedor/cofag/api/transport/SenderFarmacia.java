/*
 * Main transport to the NCD node. send wraps the request XML in a ComunicacionAPI_NCD envelope
 * whose xmlAdjunto holds it in Base64, gzipped first when requested. It validates the envelope,
 * Base64-encodes it whole and posts it to FacadeAGF. The reply goes back through
 * trataRespuestaNCD, which validates it, checks its response code, unwraps xmlAdjunto and
 * Base64-decodes the inner MensajePDS. Instance fields keep per-sender state across calls: the
 * last raw reply, the last monitorizacion value and the compression charset.
 */
package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.rpc.ServiceException;

import ncd.eReceita.services.FacadeAGFLocator;
import ncd.eReceita.services.FacadeAGFSoapStub;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.tree.DefaultAttribute;

public class SenderFarmacia extends Sender {
	static Logger logger = Logger.getLogger(SenderFarmacia.class);
	/**
	 * Set by send to the decoded reply before it is validated and replaced on each call; null
	 * until the first reply.
	 */
	public String xmlDelNodo = null;
	/**
	 * Milliseconds for the stub timeout, shared by every instance and subclass; the static block
	 * below may replace it.
	 */
	public static int TIMEOUT_NCD =300000;//5 min
	/**
	 * Written only by desencapsularxml. A non-empty //monitorizacion replaces it, an empty or
	 * absent one leaves the previous value, and a lookup failure resets it to null.
	 */
	private String monitorizacion = null;
	/**
	 * Charset con el que se comprime el xml interno; se informa al NCD en el sobre para que lo
	 * descomprima con el. Null: cada caracter se escribe como un byte.
	 */
	public String charsetDecompresion = null;
	static{
		// A null or blank property keeps the 300000 default. A non-numeric value such as "5min"
		// fails parseInt and also lands on 300000, while "60000" gives one minute.
		String tiempoStr = Conf.getProperty("ncd.socket.timeout");
		if (tiempoStr != null && !tiempoStr.trim().equals("")){
			try{
				TIMEOUT_NCD = Integer.parseInt(tiempoStr);
			}catch(Exception e){
				TIMEOUT_NCD =300000;
			}
		}
	}


	public SenderFarmacia() {
		super();
	}

	@Override
	public byte[] send(Object obj,Boolean comprimido) throws APIException {
		// obj must be a byte[], turned into text with the platform default charset.
		byte[] peticion = (byte[])obj;
		String xmlPeticion = new String(peticion);
		FacadeAGFSoapStub stub = null;
		String xmlEnviadoEncapsulado = null;
		try {
			FacadeAGFLocator facade = new FacadeAGFLocator();
			stub = (FacadeAGFSoapStub) facade.getFacadeAGFSoap();
			stub.setTimeout(TIMEOUT_NCD);
			facade.getFacadeAGFSoap();
		} catch (ServiceException e) {
			String msg = "SenderFarmacia.send(): Ha habido error de servicio al definir el servicio ."+ e;
			logger.error(msg);
			throw new APIException("9990200", msg,
					"API");
		}
		
		try {
			// A non-null charsetDecompresion selects the byte encoding used when compressing and
			// adds a charsetDecompresion element to the envelope.
			xmlEnviadoEncapsulado = encapsularxml(xmlPeticion,comprimido,charsetDecompresion);
		} catch (APIException e) {
			String msg = "SenderFarmacia.send() :Ha habido error al encapsular el xml de entrada al ncd ."+ e;
			logger.error(msg);
			throw new APIException("9990111", msg,
					"API");

		}
		// Outgoing envelopes are checked against validacion.api.ncd; replies are checked later
		// against validacion.ncd.api.
		llamaValidator(xmlEnviadoEncapsulado,"validacion.api.ncd");
		// The whole envelope is Base64-encoded again, so xmlAdjunto ends up Base64 inside Base64.
		byte[] bytebase64 = Base64.encode(xmlEnviadoEncapsulado.getBytes());
		String xmlDEnvio = new String(bytebase64);
		
		byte[] stringbyte = null;
		String xmlRecibidoEncapsulado = null;
		try {
			logger.debug("SenderFarmacia.send() :llamando a sendRequest ");
			long begin = System.currentTimeMillis();
			xmlRecibidoEncapsulado = stub.sendRequest(xmlDEnvio);
			logger.debug("SenderFarmacia.send().Respuesta del NODO:->"+xmlRecibidoEncapsulado+"<-");
			long end = System.currentTimeMillis();
			double inicio = begin;
			double fin = end;
			// Elapsed time covers only the remote call: begin 1000 and end 3500 give 2.5 seconds.
			// It is logged only when the call returns.
			double segundos =(fin-inicio)/1000;
			String duration = Util.formatter.format(segundos);
			logger.info("SenderFarmacia.send(). tiempo conexion: "+duration + " sg.");
		} catch (RemoteException e) {
			String msg = "SenderFarmacia.send(): Ha habido error remoto al llamar al servicio. "+
			"Detalle de la excepcion: " + e + ". "+ e.getMessage();
			// Detail and cause are appended when present, so the single 9990200 message keeps all
			// three.
			if(e.detail != null){
				msg = msg + e.detail.toString();
			}
			if(e.getCause() != null){
				msg = msg + e.getCause().toString();
			}
			logger.error(msg);
			throw new APIException("9990200", msg,
					"API");
		} catch (Exception e) {
			String msg = "SenderFarmacia.send() :Ha habido error generico al llamar al servicio ."+ e;
			logger.error(msg);
			throw new APIException("9990200", msg,"API");
		}
		try{
			// A null reply throws NullPointerException here, which is caught and reported as
			// 9990109 like a malformed one.
			stringbyte = Base64.decode(xmlRecibidoEncapsulado.getBytes());
		}catch(Exception e){
			String msg = "SenderFarmacia.send()" + ". " +
					"Ha ocurrido un error decodificando el mensaje inicial en base64 enviado por el NCD:\n"+ e ;
			throw new APIException("9990109", msg, "API");
		}
		logger.debug("SenderFarmacia.send() :xml recibido:\n "+ Util.removeBase64Stuff(new String(stringbyte)));
		this.xmlDelNodo = new String(stringbyte);
		
		// Overridable: SenderNoSergas returns the unwrapped inner xml instead of decoding its
		// MensajePDS.
		return trataRespuestaNCD(new String(stringbyte)); //xml recibido en bruto (recibido directamente del NCD) 	
	}
	
	/**
	 * Devuelve el xml correspondiente a MensajePDS desencapsulado, validado y tratado si es de farmacia, 
	 * secretaria o facturacion.
	 * @param stringxmlrecibidoencapsulado xml recibido en bruto (recibido directamente del NCD)
	 * @return xml que se responde a la aplicacion
	 */
	protected byte[] trataRespuestaNCD(String stringxmlrecibidoencapsulado) throws APIException{
		// Order matters: validation runs first, then the code check, so the unwrapping below only
		// sees replies that passed both. A failure in either step propagates unchanged.
		logger.debug("SenderFarmacia.trataRespuestaNCD() :entrada metodo:   " + stringxmlrecibidoencapsulado);
		
		//La API valida el XML que le devuelve el NCD
		llamaValidator(stringxmlrecibidoencapsulado,"validacion.ncd.api");
		verificacionErrorNCDFarmacia(stringxmlrecibidoencapsulado);
		logger.debug("SenderFarmacia.send() :Llamada al metodo desencapsular");

		// Returns the inner xml, gunzipped when flagged, and may update monitorizacion as a side
		// effect.
		byte[] arraybytes = desencapsularxml(stringxmlrecibidoencapsulado);
		logger.debug("SenderFarmacia.trataRespuestaNCD() :Mensaje arraybytes " + new String(arraybytes));
		String mensajepds = null;
		try {
			mensajepds = UtilXML.recuperaDatoXPath(new String(arraybytes),"//RespuestaNCD/MensajePDS");
			logger.debug("SenderFarmacia.trataRespuestaNCD() :Mensaje PDS en crudo " + mensajepds);
			logger.debug("SenderFarmacia.trataRespuestaNCD() :Mensaje PDS "
							+ Util.removeBase64Stuff(new String(mensajepds)));
		} catch (APIException e) {
			// A missing RespuestaNCD/MensajePDS node re-tags the same exception 9990109.
			e.setCodigo("9990109","API");
			throw e;
		}
		// MensajePDS is itself Base64, so a reply is decoded three times: the whole reply,
		// xmlAdjunto and this node.
		byte[] stringmsjpdsbyte = Base64.decode(mensajepds.getBytes());
		logger.debug("SenderFarmacia.send() :Fin ");

		return stringmsjpdsbyte; //XML recibido desencapsulado, pero no tratado

	}

	/**
	 * El string (xml) debe ser convertido en tipo documento
	 * 
	 * @param xmlinterno
	 * @param comprimido
	 * @return
	 * @throws APIException
	 */

	public static String encapsularxml(String xmlinterno,Boolean comprimido)
			throws APIException {
		// Delegates with a null charset, so compression takes the per-character path.
		return encapsularxml(xmlinterno, comprimido, null);
	}

	/**
	 * Returns the envelope as XML text. Compressed input is gzipped and then Base64-encoded;
	 * otherwise the bytes in the platform default charset are Base64-encoded. The charset only
	 * shapes the compressed bytes, and its element is added whenever it is non-null, compressed or
	 * not.
	 */
	public static String encapsularxml(String xmlinterno,Boolean comprimido,String charset)
			throws APIException {
		Document doc = null;
		byte[] bytebase64 = null;
		// COMPRIMIR EL XML INTERNO EN GZIP
		if (comprimido) {
			logger.debug("SenderFarmacia.encapsularxml() : Compresion del xml interno -> SI");
			BufferedReader in = null;
			BufferedOutputStream out = null;
			try {
				ByteArrayOutputStream baas = new ByteArrayOutputStream();
				in = new BufferedReader(new StringReader(xmlinterno));
				out = new BufferedOutputStream(new GZIPOutputStream(baas));
				int caracter;
				// Without a charset each char is written as a single byte (its low 8 bits). Only
				// characters up to U+00FF keep their value; 'ó' (U+00F3) becomes byte 0xF3.
				if (charset != null)
					out.write(xmlinterno.getBytes(charset));
				else while ((caracter = in.read()) != -1) {
					out.write(caracter);
				}
				in.close();
				// Closing out finishes the gzip stream and writes its trailer; reading baas before
				// this would give an incomplete archive.
				out.close();
				byte[] zipbyte = baas.toByteArray();
				// BASE64
				bytebase64 = Base64.encode(zipbyte); 
			} catch (IOException e) {
				String msg = "SenderFarmacia.encapsularxml(): "
						+ "Error de IO al comprimir el xml interno:\n " + e;
				logger.error(msg);
				// The IO failure becomes an APIException built from the message alone. The send
				// methods of SenderFarmacia and SenderActualizacion replace it with 9990111.
				throw new APIException(msg);

			}
		} else {
			logger.debug("SenderFarmacia.encapsularxml() : Compresion del xml interno -> NO");
			bytebase64 = Base64.encode(xmlinterno.getBytes()); 
		}
		
		// comprimido is written as "true" or "false", the exact text desencapsularxml tests for.
		doc = createDocumentoAPItoNCD(new String(bytebase64), comprimido);
		if (charset != null)
			doc.getRootElement().addElement("charsetDecompresion").addText(charset);
		return doc.asXML();
	}// encapsularxml
	
	/**
	 * Encapsula el xml en base64 (codificado, si comprimido=true comprimido) en la
	 * etiqueta xmlAdjunto
	 * 
	 * @param xmlinternobase64
	 *            cadena en base64
	 * @param comprimido
	 *            indica si el xml esta comprimido
	 * @return
	 */
	public static Document createDocumentoAPItoNCD(String xmlinternobase64,Boolean comprimido) {
		// Children come out in the order added, comprimido before xmlAdjunto. The root also gets a
		// default namespace, an xsi namespace declaration and an xsi:schemaLocation attribute.
		Document document = null;
		document = DocumentFactory.getInstance().createDocument();
		Element root = document.addElement("ComunicacionAPI_NCD");
		root.addElement("comprimido").addText(
				comprimido.toString());
		root.addElement("xmlAdjunto").addText(xmlinternobase64);
		Namespace nsDefecto = new Namespace("",
				"http://NCD/eReceita/NCD_ComunicacionAPI_NCD/v1_0");
		Namespace nsXsi = new Namespace("xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		root.add(new DefaultAttribute("xsi:schemaLocation",
				"NCD_ComunicacionAPI_NCD_1.0.xsd"));
		root.add(nsDefecto);
		root.add(nsXsi);
		
		return document;
	}

	/**
	 * 
	 * @param xmlexterno
	 * @throws APIException
	 * @return byte[] , xml interno, desencapsulado.
	 * 
	 */

	public byte[] desencapsularxml(String xmlexterno) throws APIException {
		// Si en el xml esta la etiqueta monitorizacion se guarda su valor
		
		String xmlinterno = null;
		String elemento = "//xmlAdjunto";
		try{
			// A failure here only logs and clears monitorizacion; unwrapping continues.
			String monitorizacion = UtilXML.recuperaDatoXPath(xmlexterno,"//monitorizacion",false);
			if(monitorizacion!= null && !monitorizacion.equals("")){
				this.setMonitorizacion(monitorizacion);
			}
		}catch(APIException e){
			logger.error("Eror en el proceso de monitorizaci\u00f3n de la API:\n " + 
					Util.stack2string(e));
			this.setMonitorizacion(null);
		}
		//xmlinterno
		try{
			// xmlAdjunto and comprimido are required: a failed lookup re-tags the exception
			// 9990109 and stops the method.
			xmlinterno = UtilXML.recuperaDatoXPath(xmlexterno,elemento);
		}catch(APIException e){
			e.setCodigo("9990109", "API");
			throw e;
		}
		String comprimido = null;
		elemento = "//comprimido";
		try{
			comprimido = UtilXML.recuperaDatoXPath(xmlexterno,elemento);
		}catch(APIException e){
			e.setCodigo("9990109", "API");
			throw e;
		}
		
		byte[] stringbyte = Base64.decode(xmlinterno.getBytes());

		// Only the exact string "true" triggers gunzip; "TRUE" or "1" returns the decoded bytes
		// unchanged.
		if (comprimido.equals("true")) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(stringbyte);
				GZIPInputStream gzis = new GZIPInputStream(bais);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int caracter;

				// Bytes are copied as they are, with no charset conversion; the caller decides how
				// to read them.
				while ((caracter = gzis.read()) != -1) {
					baos.write(caracter);
				}// while
				gzis.close();
				return baos.toByteArray();
			} catch (IOException e) {
				String msg = "SenderFarmacia.desencapsularxml() :"+ "Ha habido error de I/O al comprimir el xml interno.\n" + e;
				logger.error(msg);
				// A decompression failure, such as bytes that are not gzip, is reported as
				// 9990107.
				throw new APIException("9990107", msg,"API");
			}
		} else {
			return stringbyte;
		}
	}// desencapsularxml

	/**
	 * Round-trips a sample string through the per-character gzip, then Base64 and back, printing
	 * the encoded text and the result.
	 */
	public static void main(String[] args) {
		try {
			BufferedReader in = null;
			BufferedOutputStream out = null;
			ByteArrayOutputStream baas = new ByteArrayOutputStream();
			in = new BufferedReader(new StringReader("hóla"));
			out = new BufferedOutputStream(new GZIPOutputStream(baas));
			int caracter;
			while ((caracter = in.read()) != -1) {
				out.write(caracter);
			}
			in.close();
			out.close();

			byte[] zipbyte = baas.toByteArray();
			byte[] bytebase64 = Base64.encode(zipbyte);
			String codificado = new String(bytebase64);
			System.out.println(codificado);
			byte[] stringbyte = Base64.decode(codificado.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(stringbyte);
			GZIPInputStream gzis = new GZIPInputStream(bais);
			// The decompressed bytes are read back through the platform default charset, and each
			// resulting char is written as one byte.
			InputStreamReader isred = new InputStreamReader(gzis);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int i;

			while ((i = isred.read()) != -1) {
				baos.write(i);
			}
			byte[] resultado = baos.toByteArray();
			System.out.println(new String(resultado));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the monitorizacion value from the latest reply that carried a non-empty one, or null
	 * after a failed lookup.
	 */
	public String getMonitorizacion() {
		return monitorizacion;
	}

	public void setMonitorizacion(String monitorizacion) {
		this.monitorizacion = monitorizacion;
	}

}// SenderFarmacia
