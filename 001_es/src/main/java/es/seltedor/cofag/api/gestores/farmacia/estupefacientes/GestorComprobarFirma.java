/*
 * Answers a signature-check request. exec pulls xmlInterno and recibi from the incoming XML and
 * asks CheckFirma.comprobarFirma to verify every CMS signer against its embedded certificate. It
 * also compares the signed content with the Base64 SHA-1 digest of xmlInterno, then wraps the
 * outcome in a RespuestaComprobarFirma document. The other processing hooks return null, so all
 * the work for this operation happens in exec.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

public class GestorComprobarFirma extends Gestor {
	
	static Logger logger = Logger.getLogger(GestorComprobarFirma.class);
	
	private String xmlInterno = "";
	private String xmlInternoFirmado = "";
	
	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#getXMLError(es.seltedor.cofag.api.exceptions.APIException)
	 */
	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError(
				"RespuestaComprobarFirma",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaComprobarFirma/v1_0",
				getSchemaLocationDeRespuesta("RespuestaComprobarFirma_1.0.xsd"));
	}

	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	@Override
	public String getName() {
		
		return "GestorComprobarFirma";
	}

	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#exec()
	 */
	@Override
	public Object exec() throws APIException {
		// The result starts as OK and can only be downgraded: KO with one text when the check
		// returns false, and KO with another when anything throws.
		String codigo =  "OK";
		String descripcion = "La firma es valida";
		
		try
		{
			// The text is hashed as sent, so it is read unescaped (recuperaDatoXPath escapes < and >).
			String xmlInterno = UtilXML.recuperaNodos(xmlVO.getXml(), "//xmlInterno").get(0);
			// recibi must hold the Base64-encoded CMS signed data, which comprobarFirma decodes
			// and whose embedded content must equal the digest of xmlInterno.
			String recibi = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//recibi");
			if (!CheckFirma.comprobarFirma(xmlInterno, recibi)) {
				codigo =  "KO";
				descripcion = "La firma no es valida";
			}
		}catch (Exception e){
			// Errors such as bad Base64 or malformed CMS data never reach the caller; they are
			// logged with the stack trace and reported as KO inside a normal response.
			codigo =  "KO";
			descripcion = "Ha ocurrido un error durante el proceso de validacion de firma";
			logger.error("GestorComprobarFirma.exec() :\n"+Util.stack2string(e));
		}
		
		// DescripcionCorta and Descripcion carry the same text, and FechaHora comes from
		// Util.getFechaFormatada(null).
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
		       "<tns:RespuestaComprobarFirma xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaComprobarFirma/v1_0\" " +
		 	  "      xmlns:tnsa=\"http://NCD/eReceita/request/API_ComunEstupefacientes\"" +
		 	  "\t   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
		 	  "\t   xsi:schemaLocation=\"RespuestaComprobarFirma_1.0.xsd\">"
				+ "<RespuestaOperacion> <FechaHora>"
				+ Util.getFechaFormatada(null)
				+ "</FechaHora>"
				+ "<CodigoRespuesta>"
				+ codigo
				+ "</CodigoRespuesta>"
				+ "<DescripcionCorta>"
				+ descripcion
				+ "</DescripcionCorta>"
				+ "<Descripcion>"
				+ descripcion
				+ "</Descripcion></RespuestaOperacion></tns:RespuestaComprobarFirma>";
	}

	
	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.gestores.Gestor#preProcessXml()
	 */
	@Override
	public Object preProcessXml() throws APIException {
		// Nothing is prepared before exec; this hook and the two below return null.
		return null;
	}

	@Override
	public Object postProcessXml(Object xml) throws APIException {
		return null;
	}

	@Override
	public Object confirmacionAlNodo(Object xml) throws APIException {
		return null;
	}

}
