package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

/**
 * Implementación de la Operación Registrar Movimiento de Estupefacientes (PeticionRegistrarMovimiento) del Webservice de Estupefacientes
 */

public class GestorRegistrarMovimiento extends GestorEstupefacientesGenerico {

	static Logger logger = Logger.getLogger(GestorRegistrarMovimiento.class);

	public GestorRegistrarMovimiento() {
		super();
		operation = "estupefacientes_RegistrarMovimiento";
	}

	@Override
	public String getName() {
		return "GestorRegistrarMovimiento";
	}

	// Contrasta el codigo nacional de farmacia de entrada con el del certificado del equipo
	public void validaCodigoNacionalFarmacia() throws APIException {
		String cnfCert = Gestor.equipoVO.getCodigoNacionalFarmacia();
		logger.info("Codigo Nacional Certificado equipo: " + cnfCert);
		String cnfagf = UtilXML.recuperaDatoXPath(xmlOriginal, "/PeticionRegistrarMovimiento/Cabecera/CodigoNacionalFarmacia",
				true);
		logger.info("Codigo Nacional enviado por el AGF: " + cnfagf);

		if ((cnfCert != null) && (cnfCert.length() > 0)) {
			logger.info("El certificado contiene un codigo nacional " + cnfCert + ", procedemos a contrastarlo con el de entrada.");
			if (!cnfCert.toLowerCase().equals(cnfagf.toLowerCase())) {

				String error = "El codigo nacional farmacia de entrada no coincide con el codigo del equipo. Se aborta la peticion. codigo entrada: "
						+ cnfagf + ", codigo certificado equipo: " + cnfCert;
				logger.error(error);

				throw new APIException("9990509", error, "API");
			}
			codigoTemporalFarmacia = cnfCert.toUpperCase();
		} else {
			codigoTemporalFarmacia = cnfagf.toUpperCase();
			logger.warn("El certificado no contiene el dato de codigo nacional farmacia, no validamos el dato de entrada del agf");
		}
	}

	/**
	 * Construye el preprocesado necesario que debe tener el XML de entrada antes de llamar al PDS
	 */
	@Override
	public Object preProcessXml() throws APIException {
		init();
		validaCodigoNacionalFarmacia();
		solicitarPin();

		String xmlPds = "<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?> "
				+ "<tns:PeticionRegistrarMovimiento"
				+ " xmlns:tns=\""
				+ "http://www.sergas.es/estupefacientes/esquema/OperacionRegistrarMovimiento\""
				+ " xmlns:tnsa=\""
				+ "http://www.sergas.es/estupefacientes/esquema/ComunOperaciones\""
				+ " xmlns:tnsb=\""
				+ "http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes\""
				+ " xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"" + "OperacionRegistrarMovimiento.xsd\"" + "> " +

				// La Cabecera
				construyeCabeceraXMLEstupefacientes("tns:");

		String pathMovimientos = "/PeticionRegistrarMovimiento/Movimiento";
		List listaRegistrosOriginal = UtilXML.selectElementsByName(pathMovimientos, xmlOriginal);

		// Se construye un MovimientoFirmado por cada Movimiento del XML Original
		for (Iterator it = listaRegistrosOriginal.iterator(); it.hasNext();) {
			Node node = (Node) it.next();

			xmlPds += "<tns:MovimientoFirmado>" + "<DocumentoFirmado>" + createXMLInterno(node) + "</DocumentoFirmado>"
					+ "</tns:MovimientoFirmado>";
		}

		// Cerramos el tag principal del xml
		xmlPds = xmlPds + "</tns:PeticionRegistrarMovimiento>";

		return xmlPds;
	}
	
	public static String bytesToHex(byte[] in) {
	    StringBuilder builder = new StringBuilder();
	    for(byte b : in) {
	        builder.append(String.format("%02x", b));
	    }
	    return builder.toString();
	}

	/**
	 * Construye el xml interno de entrada al PDS y se firma para el PDS
	 * 
	 * @param node movimiento del xml original
	 * @return el xml interno firmado, en Base64
	 * @throws APIException
	 */
	protected String createXMLInterno(Node node) throws APIException {

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?> "
				+ "<tns:DocFirmaMovimientoEstupefaciente"
				+ " xmlns:tns=\"" + "http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes\""
				+ " xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"" + "LibroContabilidadEstupefacientes.xsd\"" + "> "

				+ construyeMovimiento(node.asXML())
				+ "</tns:DocFirmaMovimientoEstupefaciente>";

		logger.debug("GestorRegistrarMovimiento.createXMLInterno() XML Interno = \n" + Util.prettyPrint(xml));

		// Canonizamos el XML y lo pasamos a UTF-8
		byte[] b1 = UtilXML.canonizayConvierteUTF8(xml);

		// Firmamos con el certificado del farmaceutico
		byte[] b2 = firmaFarmaceutico(b1);
		return (new String(Base64.encode(b2)));
	}

	@Override
	/**
	 * Realiza procesado posterior de la respuesta obtenida desde el PDS
	 */
	public Object postProcessXml(Object xml) throws APIException {
		logger.debug("postProcessXml() xml recibido=" + (String) xml);

		// Validamos el xml recibido
		llamaValidator((String) xml, "validacion.interno.api");
		
		String code = UtilXML.recuperaDatoXPath((String) xml, "//CodigoRespuesta", false);
		logger.info("Codigo respuesta del Sergas: " + code);
		
		String strXmlPds = null;
		String strCertFarm = null;
		
		// Si el codigo de respuesta no es NE0000 se recuperan en Base64 el xml firmado y el certificado del farmaceutico
		if ((code != null) && !(code.equals("NE0000"))) {
			try {
				byte[] stringbase64 = Base64.encode(xmlFirmado);
				strXmlPds= new String(stringbase64);
				
				byte[] certificadoFarmaceutico=null;
				certificadoFarmaceutico = certificadoFarmaceuticoX509.getEncoded();
				
				byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);
				strCertFarm = new String(stringbase64cert);
				
			} catch (Exception e) {
				logger.error("Error en la recuperacion de las variables strXmlPds y strCertFarm: " + e);
			}
		}
		
		// Cambiamos el namespace del xml devuelto
		String xmlNamespaceModificado = cambiarNamespacePDStoAPIEstupefacientes((String) xml,
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistrarMovimiento/v1_0",
				"RespuestaRegistrarMovimiento_1.0.xsd");

		logger.debug("postProcessXml() Verificacion de Error en PDS");

		// Eliminamos la declaracion del namespace ns2
		xmlNamespaceModificado = xmlNamespaceModificado.replaceAll("xmlns:ns2=\"http://www.sergas.es/estupefacientes/esquema/OperacionRegistrarMovimiento\"", "");

		logger.debug("postProcessXml() XML de envio al AGF: " + Util.prettyPrint(xmlNamespaceModificado));

		String ret= xmlNamespaceModificado;
		// Se añaden el xml firmado y el certificado si se han podido recuperar
		if(strXmlPds != null && strCertFarm != null)
		{
				ret = UtilXML.insertaNodoIn("/RespuestaRegistrarMovimiento", "<xmlPds>" + strXmlPds+ "</xmlPds>", 
					xmlNamespaceModificado);
				ret = UtilXML.insertaNodoIn("/RespuestaRegistrarMovimiento", "<certificadoFarmaceutico>" + strCertFarm+ "</certificadoFarmaceutico>", 
					ret);
		}

		logger.info("postProcessXml() XML de envio al AGF: " + Util.prettyPrint(ret));
		return ret;
	}

	/**
	 * Preparamos el xml en formato string de error segun proceda
	 */
	@Override
	public String getXMLError(APIException e) {

		String xmlErr = e.getXmlError("RespuestaRegistrarMovimiento",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistrarMovimiento/v1_0",
				"http://NCD/eReceita/request/API_ComunEstupefacientes", getSchemaLocationDeRespuesta("RespuestaRegistrarMovimiento_1.0.xsd"));

		String strXmlPds = null;
		String strCertFarm = null;
		String ret = xmlErr;
		
		try
		{
				byte[] stringbase64 = Base64.encode(xmlFirmado);
				strXmlPds= new String(stringbase64);
				
				byte[] certificadoFarmaceutico=null;
				certificadoFarmaceutico = certificadoFarmaceuticoX509.getEncoded();
				
				byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);
				strCertFarm = new String(stringbase64cert);
				
				if(strXmlPds != null && strCertFarm != null)
				{
						ret = UtilXML.insertaNodoIn("/RespuestaRegistrarMovimiento", "<xmlPds>" + strXmlPds+ "</xmlPds>", 
							xmlErr);
						ret = UtilXML.insertaNodoIn("/RespuestaRegistrarMovimiento", "<certificadoFarmaceutico>" + strCertFarm+ "</certificadoFarmaceutico>", 
							ret);
				}
				
		}
		catch(Exception ex)
		{
			logger.error("Error en la recuperacion de las variables strXmlPds y strCertFarm: " + ex);
		}

		logger.info("postProcessXml() XML de Error envio al AGF: " + Util.prettyPrint(ret));
		return ret;
	}

}
