/*
 * Sends the data of an error by mail on its own thread, together with the exchanged XML, to COFAG
 * or to SERGAS. Every field is filled in a constructor, so the caller builds the object and then
 * starts it. run() collects environment data into a map and passes it to EMailBuilder. The
 * nine-argument constructor also calls build(), which may take the code, the descriptions and the
 * destination from the response in pds_api_xml.
 */
package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.mail.EMailBuilder;
import es.seltedor.cofag.api.util.Util;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Hilo que envía por correo los datos de un error, junto con los XML
 * intercambiados, al COFAG o al SERGAS. Los códigos registrados como
 * errores sin envío no generan correo.
 */
public class MailThread extends Thread {

	private static Logger logger = Logger.getLogger(MailThread.class);

	private String agf_api_xml = null;
	private String api_ncd_xml = null;
	private String api_pds_xml = null;
	private String pds_api_xml = null;
	private String ncd_api_xml = null;
	private String codigo = null;
	private String shortDesc = null;
	private String desc = null;
	private String destino = null;
	private int intentos = -1;
	private String provincia = null;
	private String asunto = "";
	private String remitente = null;

	public MailThread(String provincia, String remitente,
			String agf_api_xml, String api_ncd_xml, String api_pds_xml, String pds_api_xml, String ncd_api_xml,
			String codigo, String shortDesc, String desc, int intentos) {
		this(provincia, remitente, agf_api_xml, api_ncd_xml, api_pds_xml, pds_api_xml, ncd_api_xml, codigo, shortDesc, desc, intentos, "");
	}

	public MailThread(String provincia, String remitente,
			String agf_api_xml, String api_ncd_xml, String api_pds_xml, String pds_api_xml, String ncd_api_xml,
			String codigo, String shortDesc, String desc, int intentos, String asunto) {

		// Null sender and province are stored as "-" so that the mail always carries some value.
		this.remitente = remitente != null ? remitente : "-";
		this.agf_api_xml = agf_api_xml;
		this.api_ncd_xml = api_ncd_xml;
		this.api_pds_xml = api_pds_xml;
		this.pds_api_xml = pds_api_xml;
		this.ncd_api_xml = ncd_api_xml;
		this.codigo = codigo;
		this.asunto = asunto;

		this.shortDesc = shortDesc;
		this.desc = desc;

		if (this.shortDesc != null) {
			// Each description is passed through three patterns in turn, and any match is replaced
			// by fourteen X characters: six digits, four letters (ñ/Ñ allowed) and four digits
			// with any trailing whitespace; X, Y or Z followed by seven digits and an uppercase
			// letter; and eight digits, an optional hyphen and an uppercase letter.
			this.shortDesc = this.shortDesc.replaceAll("[\\d]{6}[a-zA-ZñÑ]{4}[\\d]{4}(\\s*|\\t*)*", "XXXXXXXXXXXXXX");
			this.shortDesc = this.shortDesc.replaceAll("[XYZ][0-9]{7}[A-Z]",                "XXXXXXXXXXXXXX");
			this.shortDesc = this.shortDesc.replaceAll("(\\d{8})([-]?)([A-Z]{1})",          "XXXXXXXXXXXXXX");
		}

		if (this.desc != null) {
			this.desc = this.desc.replaceAll("[\\d]{6}[a-zA-ZñÑ]{4}[\\d]{4}(\\s*|\\t*)*",  "XXXXXXXXXXXXXX");
			this.desc = this.desc.replaceAll("[XYZ][0-9]{7}[A-Z]",                          "XXXXXXXXXXXXXX");
			this.desc = this.desc.replaceAll("(\\d{8})([-]?)([A-Z]{1})",                    "XXXXXXXXXXXXXX");
		}

		this.intentos = intentos;
		this.provincia = provincia != null ? provincia : "-";
		// COFG is the default destination, and only build() can change it, to SERGAS.
		this.destino = "COFG";

		// For example, code "123" with intentos 2 becomes "823". With intentos 0 or 1 the code is
		// kept as given.
		if (intentos > 1 && this.codigo != null) {
			// Con más de un intento se cambia el primer carácter del código por un 8
			this.codigo = "8" + this.codigo.substring(1);
		}


	} // MailThread



	public void run(){

		final HashMap<String,String> hm = new HashMap<String,String>();
		hm.put("CODIGO", codigo);
		hm.put("DESCRIPCION CORTA", shortDesc);
		hm.put("DESCRIPCION DETALLADA", desc);

		if (APIServerSocket.versionAPI != null) {
			hm.put("Versión API",APIServerSocket.versionAPI);
		} else {
			hm.put("Versión API","Desconocida");
		}

		// If Util.getEnv() throws, the exception is swallowed and so stays "", so "Entorno" then
		// holds only the mode suffix or an empty string.
		String so = "";
		try {
			so = Util.getEnv();
			if (so.toLowerCase().equals("windows")) {
				so = Server.OS_NAME + ", " + Server.OS_VERSION;
			}
		} catch (Exception e) {}

		boolean clienteServidor = System.getProperty("ereceita.cliente.servidor") != null;
		if (Util.entornoTS()) {
			if (clienteServidor) {
				hm.put("Entorno", so + ", Cliente/Servidor");
			} else {
				hm.put("Entorno", so + ", Terminal/Server");
			}
		} else {
			hm.put("Entorno", so);
		}

		String vjava = (System.getProperty("java.version") != null)?
		   System.getProperty("java.version") : "-";

		String namejava = (System.getProperty("java.vm.name") != null)?
		   System.getProperty("java.vm.name") : "-";

		hm.put("JAVA",vjava + ", " + namejava);
		hm.put("INTENTOS",String.valueOf(intentos));
		hm.put("IP local", Util.getLocalIp());

		// No mail is sent when codigo is null or is registered in hm_errores_sin_envio. Otherwise
		// destino chooses between the two senders, and only the COFAG sender receives asunto.
		if (codigo != null &&
				!EMailBuilder.hm_errores_sin_envio.containsKey(codigo)){
			if (destino.equals("COFG")) {
				EMailBuilder.mailToCofag(provincia, remitente, agf_api_xml, api_ncd_xml, api_pds_xml, pds_api_xml, ncd_api_xml, hm, asunto);
			} else {
				EMailBuilder.mailToSergas(provincia, remitente, agf_api_xml, api_ncd_xml, api_pds_xml, pds_api_xml, ncd_api_xml, hm);
			}
		}

	} // run

	/**
	 * This constructor sets both descriptions to "-" through the eleven-argument constructor, and
	 * the intentos rule there is applied before build() runs. build() may then overwrite the code
	 * and the descriptions from the response XML.
	 */
	public MailThread(String provincia, String remitente,
			String agf_api_xml, String api_ncd_xml, String api_pds_xml, String pds_api_xml, String ncd_api_xml,
			int intentos, String codigo) {

		this(provincia, remitente, agf_api_xml, api_ncd_xml, api_pds_xml, pds_api_xml, ncd_api_xml, codigo, "-", "-", intentos);

		build();

	}


	/**
	 * Reads CodigoRespuesta from pds_api_xml. A code in hm_errores_pds sets destino to SERGAS. A
	 * code in hm_errores_cofg or hm_errores_ncd sets it to COFG. In both cases codigo, shortDesc
	 * and desc are replaced with the XML values, and those values are not masked like the
	 * constructor's. An empty or unregistered code leaves every field as it was.
	 */
	private void build() {

		logger.debug("MailThread.build() INICIO");

		try {

			String code=UtilXML.recuperaDatoXPath(this.pds_api_xml,"//CodigoRespuesta", false);
			logger.debug("MailThread.build() Codigo: " + code);
			if (!code.equals("")){

				if (EMailBuilder.hm_errores_pds.containsKey(code)){
					logger.debug("MailThread.build() error sergas");
					this.codigo=code;
					this.shortDesc=UtilXML.recuperaDatoXPath(this.pds_api_xml,"//DescripcionCorta", false);
					this.desc=UtilXML.recuperaDatoXPath(this.pds_api_xml,"//Descripcion", false);
					destino = "SERGAS";


				} else if (EMailBuilder.hm_errores_cofg.containsKey(code)
						|| EMailBuilder.hm_errores_ncd.containsKey(code)){

					logger.debug("MailThread.build() error cofag");
					this.codigo=code;
					this.shortDesc=UtilXML.recuperaDatoXPath(this.pds_api_xml,"//DescripcionCorta", false);
					this.desc=UtilXML.recuperaDatoXPath(this.pds_api_xml,"//Descripcion", false);
					destino = "COFG";

				}
			}

		} catch(APIException e) {
			// Any failure is only logged as a warning, so the thread keeps the constructor's
			// values.
			logger.warn("MailThread.enviarError(). Error:\n " + Util.stack2string(e));
		} catch(Exception e) {
			logger.warn("MailThread.enviarError(). Error:\n " + Util.stack2string(e));
		}

	} // build

} // class MailThread
