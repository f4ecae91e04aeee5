/*
 * Builds the XML exchanged in narcotics (estupefacientes) requests from the XML an AGF sends in.
 * init copies the incoming XML into xmlOriginal, stamps the current date and fills infoPeticionVO.
 * validaCodigoNacionalFarmacia checks the pharmacy code against the equipment certificate and
 * keeps the accepted value in codigoTemporalFarmacia. The builders read that state: the header
 * builder uses xmlOriginal and fechaActual, and construyeMovimiento uses codigoTemporalFarmacia.
 * So init must run first, and validation before construyeMovimiento. construyeXmlPeticionNCD wraps
 * the PDS data and the pharmacist certificate, both in Base64, in the NCD request.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.gestores.farmacia.GestorConFirmaFarmaceutico;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/***
 * Clase base para los servicios de estupefacientes
 *
 */
public class GestorEstupefacientesGenerico extends GestorConFirmaFarmaceutico {

	static Logger logger = Logger.getLogger(GestorEstupefacientesGenerico.class);	

	/**
	 * Empty until validaCodigoNacionalFarmacia succeeds, then holds the accepted code in upper
	 * case; construyeMovimiento writes whatever it holds at call time.
	 */
	public String codigoTemporalFarmacia = "";
	/**
	 * Este atributo contendrá el xml original tal y como se recibió por el
	 * API
	 */
	protected String xmlOriginal;

	/**
	 * Set only by init in the configured date format; before init it is null and the header would
	 * carry "null" in FechaHora.
	 */
	String fechaActual;

	/**
	 * Método que valida el código nacional de la farmacia que nos manda el AGF
	 * Habrá que almacenar dicho código en el gestor generico para ser utilizado en lo sucesivo
	 * 
	 * @param uri
	 */
	public void validaCodigoNacionalFarmacia(String uri) throws APIException {
		// The certificate's code is the reference, and the AGF value is checked against it only
		// when the certificate carries one.
		String cnfCert = Gestor.equipoVO.getCodigoNacionalFarmacia();
		logger.info("Codigo Nacional Certificado equipo: " + cnfCert);
		// The uri is an XPath evaluated over xmlOriginal, so init must have filled xmlOriginal
		// before this call.
		String cnfagf = UtilXML.recuperaDatoXPath(xmlOriginal, uri, true);
		logger.info("Codigo Nacional enviado por el AGF: " + cnfagf);
		// comparar el código nacional de farmacia del equipo con el del AGF
		if (cnfCert != null && cnfCert.length() > 0) {
			// The comparison ignores case. For example, certificate "ab123" and input "AB123"
			// pass, and "AB123" is stored.
			logger.info("El certificado contiene un codigo nacional "+cnfCert+", procedemos a contrastarlo con "
					+ "el de entrada.");
			if (!cnfCert.toLowerCase().equals(cnfagf.toLowerCase())) {
				// No tratemos la petición devolviendo un mensaje de error
				// especificando los códigos
				String error = "El codigo nacional farmacia de entrada no coincide con el codigo del equipo. Se aborta la peticion. "
						+ "codigo entrada: " + cnfagf + ", codigo certificado equipo: " + cnfCert;
				logger.error(error);
				// A mismatch aborts the request with code 9990509 and leaves
				// codigoTemporalFarmacia unchanged.
				throw new APIException("9990509", error, "API");
			}else{
			codigoTemporalFarmacia = cnfCert.toUpperCase();
			}
		} else {
			// With no code in the certificate, the AGF value is accepted as sent, only
			// upper-cased.
			codigoTemporalFarmacia =cnfagf.toUpperCase();
			logger.warn("El certificado no contiene el dato de codigo nacional farmacia, "
					+ "no validamos el dato de entrada del agf");
		}
		
	}

	/***
	 * Inicializa el gestor. Prepara el xml original y rellena la versión, el
	 * esquema, la versión del esquema ... En definitiva, todo lo que se
	 * obtiene del xml de entrada del agf
	 * 
	 * @throws APIException
	 */
	public void init() throws APIException {
		// The pattern comes from the pds.formato.fecha property and is fixed once per init, so
		// every header built afterwards shares this timestamp.
		fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));

		// Kept apart so later XPath lookups and element copies all run against the same received
		// text.
		xmlOriginal = xmlVO.getXml();

		// The transaction id is derived from the equipment's provincial pharmacy code and is later
		// written into idTransaccion.
		infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
		// Calculo el id
		String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Cabecera/Cliente/Software",
				false);
		// Both lookups pass false, unlike the required-code lookup, and their results go into
		// datosAGF.
		String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Cabecera/Cliente/Version", false);

		// Rellenamos los campos de la información que pasaremos a la
		// aplicación NCD
		// Información del agente de farmacia
		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(xmlVO.getEsquema());
		// The schema version is copied only when present, so construyeXmlPeticionNCD can omit its
		// version element.
		if (xmlVO.getVersion() != null)
			infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());

	}

	/**
	 * Construye el xml de petición a la aplicación NCD con los datos PDS y el
	 * certificado del farmaceutico en base64
	 * 
	 * @return String xml
	 * @throws APIException
	 */
	@Override
	public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException {
		byte[] certificadoFarmaceutico = null;
		// Recuperamos el certificado del farmaceutico codificado
		try {
			// getEncoded yields the certificate's DER bytes, which are Base64-encoded below.
			certificadoFarmaceutico = farmCert.getEncoded();
		} catch (CertificateEncodingException e) {
			String msg = "GestorEstupefacientesGenerico.construyeXmlPeticionNCD(). "
					+ "Error conviertiendo en un byte[] el certificado del farmaceutico:\n" + e;
			logger.error(msg);
			// The encoding failure is reported with code 9990301 instead of a half-built request.
			throw new APIException("9990301", msg, "API");
		}

		// Convertimos los datos a base64
		byte[] stringbase64 = Base64.encode(DatosPDS);
		// BouncyCastle Base64 output is ASCII, so turning it into a String below does not depend
		// on the platform charset.
		byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);

		// Construimos el XML
		String xmlDevuelto = "";
		logger.debug("GestorEstupefacientesGenerico.onstruyeXmlPeticionNCD() Construyendo mensaje para peticion estupefacientes");
		// AGF-supplied texts pass through escapaXML, while idTransaccion and versionAPI are
		// inserted as they are.
		xmlDevuelto += "<?xml version=\"1.0\"?> <tns:PeticionServicioEstupefacientesNCD  xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionServicioEstupefacientes/v1_0\" "
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ "  xsi:schemaLocation=\"NCD_PeticionServicioEstupefacientes_v1.0.xsd\">" + " <infopeticion>"
				+ "   <idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion> " + "\t<datosAGF>"
				+ "      <nombre>" + escapaXML(infoPeticionVO.getNombreAGF()) + "</nombre>" + "       <version>"
				+ escapaXML(infoPeticionVO.getVersionAGF()) + "</version>" + "       <esquemaAGF>"
				+ "        <nombre>" + escapaXML(infoPeticionVO.getEsquemaAGF()) + "</nombre>";

		// Mirrors init: no version element when the AGF schema version was missing.
		if (infoPeticionVO.getVersionEsquemaAGF() != null) {
			xmlDevuelto += "        <version>" + escapaXML(infoPeticionVO.getVersionEsquemaAGF()) + "</version>";
		}
		xmlDevuelto += "      </esquemaAGF>" + "   </datosAGF>" + "   <versionAPI>" + infoPeticionVO.getVersionAPI()
				+ "</versionAPI>";
		// The lecturaBanda element appears only when the flag is set; otherwise the receiver sees
		// no element at all.
		if (isLecturaBanda){
			xmlDevuelto += "<lecturaBanda>true</lecturaBanda>";
		}
		// The element order is operation, optional validarFarmaceutico (dropped when null),
		// MensajePDS, then CertificadoFarmaceutico.
		xmlDevuelto += " </infopeticion>" + "<operation>" + operation + "</operation> "
				+ (validarFarmaceutico != null
						? "<validarFarmaceutico>" + validarFarmaceutico + "</validarFarmaceutico> " : "")
				+ "<MensajePDS>" + new String(stringbase64) + "</MensajePDS> "
				+ "<CertificadoFarmaceutico>" + new String(stringbase64cert) + "</CertificadoFarmaceutico> ";
		xmlDevuelto += "</tns:PeticionServicioEstupefacientesNCD>";

		return xmlDevuelto;
	}

	/***
	 * Construye la cabecera del xml de entrada de estupefacientes a partir de
	 * los datos del fichero recibido
	 * 
	 * @param qualified  Calificador del nombre del elemento cabecera 
	 * @return Cadena del xml del elemento Cabecera
	 * @throws APIException
	 */
	public String construyeCabeceraXMLEstupefacientes( String qualified) throws APIException {
		String header = "";

		// The qualified value prefixes only the Cabecera tag. For example, "tnsa:" gives
		// <tnsa:Cabecera> … </tnsa:Cabecera>, while the child elements stay unprefixed.
		header += "<" + qualified + "Cabecera" + ">" + "    <Version>1.0</Version>"
				+ "    <FechaHora>" + fechaActual + "</FechaHora>";

		// Insertamos el idioma
		if (UtilXML.existeElemento(xmlOriginal, "//Idioma"))
			header += UtilXML.construyeElemento("Idioma", xmlOriginal, "//Idioma", true);
		else
			header += "<Idioma>GA</Idioma>";

		// The user is reported as the pharmacist's registration number, the same value used later
		// in NumeroColegiado.
		header += "<Cliente>"
				+ "<Usuario>" + numeroColegiado + "</Usuario>";
		// These use //Software and //Version, so they copy the first matching element anywhere in
		// the original XML, not only under Cliente.
		header += UtilXML.construyeElemento("Software", xmlOriginal, "//Software", true);
		header += UtilXML.construyeElemento("Version", xmlOriginal, "//Version", true);
		header += "</Cliente>" + "<IdentificadorFarmacia>";
		// The header's CodigoNacionalFarmacia is filled from the provincial code of the equipment,
		// not from codigoTemporalFarmacia.
		header += "<CodigoNacionalFarmacia>" + Gestor.equipoVO.getCodigoProvincialFarmacia()
				+ "</CodigoNacionalFarmacia>";
		header += "</IdentificadorFarmacia>" + "<IdentificadorFarmaceutico>" + "<NumeroColegiado>" + numeroColegiado
				+ "</NumeroColegiado>" + "<Nombre>" + farmaceutico.getNombreFarmaceutico()
				+ "</Nombre>" + "<Apellido1>" + farmaceutico.getApellidos() + "</Apellido1>"
				+ "</IdentificadorFarmaceutico>" + "</" + qualified + "Cabecera>";

		return header;
	}

	/**
	 * Builds the body of one movement from xml, whose root must be Movimiento because every path
	 * is absolute under /Movimiento; the farmacy and pharmacist data come from this object, not
	 * from xml.
	 */
	public String construyeMovimiento(String xml) throws APIException {
		String pathToRootElement="/Movimiento";
		String movimiento= "<IdentificadorFarmacia>"
				+"<CodigoNacionalFarmacia>" + escapaXML(codigoTemporalFarmacia) + "</CodigoNacionalFarmacia>"
				+"</IdentificadorFarmacia>"
				+UtilXML.construyeElemento("IdentificadorMovimiento",xml,pathToRootElement+"/IdentificadorMovimiento",true)
				+ UtilXML.construyeElemento("FechaMovimiento",xml,pathToRootElement+"/FechaMovimiento",true)
				+ "<IdentificadorFarmaceutico>"
					+ "<NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>"
					+ "<Nombre>" + farmaceutico.getNombreFarmaceutico() + "</Nombre>"
					+ "<Apellido1>" + farmaceutico.getApellidos() + "</Apellido1>"
				+ "  </IdentificadorFarmaceutico>"

				+ "  <Producto>" + UtilXML.construyeElemento("Tipo",xml,pathToRootElement+"/Producto/Tipo",true)
				+ UtilXML.construyeElemento("Codigo",xml,pathToRootElement+"/Producto/Codigo",false)
				+ UtilXML.construyeElemento("Nombre",xml,pathToRootElement+"/Producto/Nombre",true)

				+ "  </Producto>"
				+ UtilXML.construyeElemento("Uso",xml,pathToRootElement+"/Uso",false)

				+ "  <Cantidad>" + UtilXML.construyeElemento("Unidad",xml,pathToRootElement+"/Cantidad/Unidad",true)
				+ UtilXML.construyeElemento("Valor",xml,pathToRootElement+"/Cantidad/Valor",true)
				+ "  </Cantidad>";
		
		// Only the first of IdentificadorReceta, IdentificadorOrdenDispensacion and NumeroVale
		// that exists is copied, in that order of preference; a DocumentoOrigen with none of them
		// is emitted empty.
		if (UtilXML.existeElemento(xml, pathToRootElement+"/DocumentoOrigen")) {
				movimiento+="<DocumentoOrigen>";
				if (UtilXML.existeElemento(xml, pathToRootElement+"/DocumentoOrigen/IdentificadorReceta")) {
					movimiento+=UtilXML.construyeElemento("IdentificadorReceta",xml,pathToRootElement+"/DocumentoOrigen/IdentificadorReceta",true);
				}else if (UtilXML.existeElemento(xml, pathToRootElement+"/DocumentoOrigen/IdentificadorOrdenDispensacion")) {
					movimiento+=UtilXML.construyeElemento("IdentificadorOrdenDispensacion",xml,
							pathToRootElement+"/DocumentoOrigen/IdentificadorOrdenDispensacion",true);
				} else if (UtilXML.existeElemento(xml, pathToRootElement+"/DocumentoOrigen/NumeroVale")) {
					movimiento+=UtilXML.construyeElemento("NumeroVale",xml,pathToRootElement+"/DocumentoOrigen/NumeroVale",true);
				}
				movimiento+="</DocumentoOrigen>";
		}
				
		movimiento+="  <TipoMovimiento>" + UtilXML.construyeElemento("EsCorreccion",xml,pathToRootElement+"/TipoMovimiento/EsCorreccion",true)
					+ UtilXML.construyeElemento("Movimiento",xml,pathToRootElement+"/TipoMovimiento/Movimiento",true)
					+ UtilXML.construyeElemento("Tipo",xml,pathToRootElement+"/TipoMovimiento/Tipo",true)
					+ "  </TipoMovimiento>";
		
		// The origin agent is chosen in order Prescriptor, Proveedor, then Farmacia.
		if (UtilXML.existeElemento(xml, pathToRootElement+"/IdentificadorAgenteOrigen")) {
				if (UtilXML.existeElemento(xml, pathToRootElement+"/IdentificadorAgenteOrigen/Prescriptor")) {
					movimiento+="<IdentificadorAgenteOrigen>"
							+"<Prescriptor>"
								+ UtilXML.construyeElemento("CNP",xml,pathToRootElement+"/IdentificadorAgenteOrigen/Prescriptor/CNP",false)
								+ UtilXML.construyeElemento("Nombre",xml,pathToRootElement+"/IdentificadorAgenteOrigen/Prescriptor/Nombre",true)
								+ UtilXML.construyeElemento("Apellido1",xml,pathToRootElement+"/IdentificadorAgenteOrigen/Prescriptor/Apellido1",true)
								+ UtilXML.construyeElemento("Apellido2",xml,pathToRootElement+"/IdentificadorAgenteOrigen/Prescriptor/Apellido2",false)
							+"</Prescriptor>"
							+"</IdentificadorAgenteOrigen>";
				}else if (UtilXML.existeElemento(xml, pathToRootElement+"/IdentificadorAgenteOrigen/Proveedor")) {
					movimiento+="<IdentificadorAgenteOrigen>"
							+"<Proveedor>"
								+ UtilXML.construyeElemento("Nombre",xml,pathToRootElement+"/IdentificadorAgenteOrigen/Proveedor/Nombre",true)
							+"</Proveedor>"
							+"</IdentificadorAgenteOrigen>";
				} else if (UtilXML.existeElemento(xml, pathToRootElement+"/IdentificadorAgenteOrigen")) {
					// Reached for any other content, because this branch repeats the outer
					// condition, which is always true here; the CodigoNacionalFarmacia element is
					// copied from the Farmacia node itself.
					movimiento+="<IdentificadorAgenteOrigen>"
							+"<Farmacia>"
								+ UtilXML.construyeElemento("CodigoNacionalFarmacia",xml,pathToRootElement+"/IdentificadorAgenteOrigen/Farmacia",true)
						+"</Farmacia>"
							+"</IdentificadorAgenteOrigen>";
				}
		}
		
		// Both trailing elements are looked up with false, like the other elements that may be
		// absent.
		movimiento+=UtilXML.construyeElemento("IdentificadorMovimientoCorregido",xml,pathToRootElement+"/IdentificadorMovimientoCorregido",false)
					+UtilXML.construyeElemento("Observaciones",xml,pathToRootElement+"/Observaciones",false);
		
		return movimiento;
				
	}
	
	/**
	 * Returns only the opening of a response document: the prolog and the root start tag. For
	 * example, "RespuestaX" gives <tns:RespuestaX … xsi:schemaLocation="RespuestaX_1.0.xsd">. The
	 * caller appends the body and the closing tag.
	 */
	public String getCabeceraRespuestaEstupefacientes(String respuesta){
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<tns:"+respuesta+" "
		+ "xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/"+respuesta+"/v1_0\" "
		+ "xmlns:tnsa=\"http://NCD/eReceita/request/API_ComunEstupefacientes\" "
		+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
		+ "xsi:schemaLocation=\""+respuesta+"_1.0.xsd\"> ";
	}

	@Override
	public String getXMLError(APIException e) {
		// This class builds no error XML and returns null for every exception.
		return null;
	}

	/**
	 * Replaces the five XML special characters with entities, for example "A&B<1>" becomes
	 * "A&amp;B&lt;1&gt;"; null is returned as null, so concatenation writes "null".
	 */
	private static String escapaXML(String texto) {
		if (texto == null) {
			return null;
		}
		// Sized to the input length as a starting capacity; each escaped character makes the
		// result grow past it.
		StringBuilder sb = new StringBuilder(texto.length());
		for (int i = 0; i < texto.length(); i++) {
			char c = texto.charAt(i);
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
}
