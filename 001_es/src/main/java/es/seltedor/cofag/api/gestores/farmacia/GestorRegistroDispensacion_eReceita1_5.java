/*
 * Builds the eReceita 1.5 dispensation-registration messages as concatenated XML strings.
 * createXMLPeticion reads xmlOriginal, optionally asks for the PIN, and turns each
 * RegistroDispensacion node into both a request fragment and a DispensacionVO stored in
 * dispensacionesVO. construyeXmlPeticionNCD later walks that same array, so it relies on
 * createXMLPeticion having filled it. createXMLInterno builds, from a single RegistroDispensacion
 * node, the DocFirmaDispensacion document. The methods share inherited state (infoPeticionVO,
 * farmaceutico, fechaActual, coupon, isLecturaBanda) and the static Gestor.equipoVO, and report
 * problems as APIException with codes that getXMLError renders against the 1.5 response schema.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.DispensacionVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

public class GestorRegistroDispensacion_eReceita1_5 extends GestorRegistroDispensacion_eReceita1_2{

	/**
	 * xmlVO is stored before esLecturaBanda() runs, so any use of xmlVO during that call sees the
	 * new request.
	 */
	public void setXmlVO(XMLDataVO xmlVO)throws APIException {
		logger.debug(" GestorRegistroDispensacion_eReceita1_5 Inicio procesamiento peticion: \n"+Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO=xmlVO;
		esLecturaBanda();
	}
	/**
	 * Unlike the 1.3 subclass, the version is fixed here at construction, so it holds before any
	 * processing method is called.
	 */
	public GestorRegistroDispensacion_eReceita1_5() {
		FichXsdVersion = "1.5";
	}

	public Object postProcessXml(Object xml) throws APIException {
		return super.postProcessXml(xml);
	}

	/**
	 * Returns the NCD request with the PDS payload and the pharmacist certificate embedded as
	 * Base64 text inside the XML.
	 */
	public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException {
		byte[] certificadoFarmaceutico = null;
		try {
			// getEncoded yields the DER bytes of the certificate; an encoding failure becomes
			// APIException 9990301 and nothing is built.
			certificadoFarmaceutico = farmCert.getEncoded();
		} catch (CertificateEncodingException e) {
			String msg = "GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD(). Error convirtiendo en un byte[] el certificado del farmaceutico:\n" + e;
			logger.error(msg);
			throw new APIException("9990301", msg,"API");
		}

		// Base64 keeps the binary PDS data and certificate valid as element text.
		byte[] stringbase64 = Base64.encode(DatosPDS);
		byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);

		logger.debug("GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD() ");
		String xmlDevuelto = null;
		// Example: coupon true gives namespace .../NCD_PeticionDispensacion/v1_4 and schema
		// NCD_PeticionDispensacion_v1.4.xsd; false gives v1_3 and v1.3.
		String vrs = coupon?"4":"3";
		xmlDevuelto = "<?xml version=\"1.0\"?> "
				+ "<tns:PeticionDispensacionNCD "
				+ "xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDispensacion/v1_"+vrs+"\" "				
				+ "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:schemaLocation=\"NCD_PeticionDispensacion_v1."+vrs+".xsd\"> "
				+ " <infopeticion> "
				+ "   <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion>"
				+ "   <datosAGF> "
				+ "      <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre> "
				+ "      <version>"+infoPeticionVO.getVersionAGF()+"</version> "
				+ "      <esquemaAGF>"
				+"        <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";
				// The schema version element is written only when a value exists.
				if(infoPeticionVO.getVersionEsquemaAGF()!=null){
					xmlDevuelto+= "        <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";
				}
				xmlDevuelto += "     </esquemaAGF>"
				+"   </datosAGF>";

		xmlDevuelto += "   <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>";
		// lecturaBanda appears only when the flag is set, and numeroHoja only for coupon requests,
		// so a plain request carries neither.
		if (isLecturaBanda){
			xmlDevuelto += "<lecturaBanda>true</lecturaBanda>";
		}
		if(coupon){
			xmlDevuelto += "<numeroHoja>"+nroHoja+"</numeroHoja>";
		}
		// validarFarmaceutico is written only when non-null.
		xmlDevuelto += " </infopeticion>"
				+ "<operation>"+operation+"</operation> "

				+ (validarFarmaceutico!=null?("<validarFarmaceutico>"+validarFarmaceutico+"</validarFarmaceutico> "):"")

				+ "<MensajePDS>" + new String(stringbase64) + "</MensajePDS> "
				+ "<CertificadoFarmaceutico>" + new String(stringbase64cert) + "</CertificadoFarmaceutico> ";

		xmlDevuelto += "<ListaDispensaciones>";
		xmlDevuelto += "<FarmaceuticoFirmador>"+farmaceutico.getNumeroColegiado()+"</FarmaceuticoFirmador>";

		// Read once for the whole request, so every DatosDispensacion carries the same
		// SindromeToxico value; the comparison ignores case, so "t" also counts.
		String tipoFarmacia = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//IdentificacionPaciente/TipoFarmacia", false);
		// TipoFarmacia "T" indica síndrome tóxico
		boolean esSindromeToxico = tipoFarmacia.equalsIgnoreCase("T");
		// The array is indexed in the same order createXMLPeticion filled it from the
		// RegistroDispensacion nodes.
		for (int cont = 0; cont < dispensacionesVO.length; cont++) {
			DispensacionVO auxDispensacionVO = dispensacionesVO[cont];

			xmlDevuelto += "<DatosDispensacion>";

			// IdPrescripcion is omitted when null or empty; every other field below is always
			// written.
			if (auxDispensacionVO.getIdPrescripcion() != null && !auxDispensacionVO.getIdPrescripcion().equals("")) {
				xmlDevuelto += "<IdPrescripcion>" + auxDispensacionVO.getIdPrescripcion() + "</IdPrescripcion> ";
			}

			// Values are concatenated as they are, so a null getter result appears as the text
			// null in the element.
			xmlDevuelto += "<IdReceta>" + auxDispensacionVO.getIdReceta() +
					"</IdReceta><FechaDispensacion>" + auxDispensacionVO.getFechaDispensacion() + "</FechaDispensacion><TipoReceta>" + auxDispensacionVO.getTipoReceta() +
					"</TipoReceta><CampanaSanitaria>" + auxDispensacionVO.getCampanaSanitaria() + "</CampanaSanitaria><Producto>" + auxDispensacionVO.getProducto() +
					"</Producto><NombreProducto>" + auxDispensacionVO.getNombreProducto() + "</NombreProducto><NumeroEnvases>" + auxDispensacionVO.getNumeroEnvases() + 
					"</NumeroEnvases><PVP>"+auxDispensacionVO.getPVP()+"</PVP><PVPNomenclator>" + auxDispensacionVO.getPVPNomenclator() + "</PVPNomenclator><Aportacion>" + auxDispensacionVO.getAportacion() +
					"</Aportacion><Firmada>" + auxDispensacionVO.getFirmada() + "</Firmada><ClaseReceta>" + auxDispensacionVO.getClaseReceta() + "</ClaseReceta>";

			// Example: a null or "" FirmaHomologador gives false, while any other text gives true.
			if (auxDispensacionVO.getFirmaHomologador() ==null || auxDispensacionVO.getFirmaHomologador().equals("") ){
				xmlDevuelto +="<HomologacionRealizada>false</HomologacionRealizada>";
			}
			else{
				xmlDevuelto +="<HomologacionRealizada>true</HomologacionRealizada>";
			}

			xmlDevuelto += "<SindromeToxico>" + esSindromeToxico + "</SindromeToxico>";
			xmlDevuelto += "</DatosDispensacion>";
		}
		xmlDevuelto += "</ListaDispensaciones>";

		xmlDevuelto += "</tns:PeticionDispensacionNCD>";

		logger.debug("GestorRegistroDispensacion_eReceita1_5.construyeXmlPeticionNCD() :xml= \n "+xmlDevuelto);
		return xmlDevuelto;
	}


	/**
	 * Rebuilds the PDS request from xmlOriginal and, as a side effect, replaces dispensacionesVO
	 * with one entry per RegistroDispensacion node.
	 */
	public String createXMLPeticion() throws APIException {
		logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml()");
		String pathToRootElement = "";
		String xml = "";
		try{
			// All XPaths below are prefixed with the actual root name, so any root element name is
			// accepted.
			pathToRootElement = UtilXML.getRootElementName(this.xmlOriginal);
			xml = "<?xml version=\"1.0\"?>"	    			
					+"<tns:tipoPeticionRegistroDispensacion_eReceita xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionRegistroDispensacion_eReceita_1.5.xsd\">"
					+"<Cabecera><Software>"
					+UtilXML.construyeElemento("FabricanteProducto", this.xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto",true)
					+UtilXML.construyeElemento("Version", this.xmlOriginal, pathToRootElement + "/Cabecera/Software/Version",true)
					+ "</Software>" + UtilXML.construyeElemento("Idioma", this.xmlOriginal, pathToRootElement + "/Cabecera/Idioma", false) + "</Cabecera>"
					+ "<IdentificacionPaciente>" + UtilXML.construyeElemento("CIP", this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/CIP",true)
					+ UtilXML.construyeElemento("LecturaBanda", this.xmlOriginal,pathToRootElement + "/IdentificacionPaciente/LecturaBanda", false)
					+ UtilXML.construyeElemento("PIN", this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/PIN",false)
					+ UtilXML.construyeElemento("FuenteDatos", this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/FuenteDatos", false)
					+ "</IdentificacionPaciente>";
			
		} catch (APIException e) {
			// Errors from the XML helpers are recoded to 9990100; any other exception is wrapped
			// as 9990111 with its stack trace.
			e.setCodigo("9990100","API");
			throw e;
		} catch (Exception e) {
			String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util
					.stack2string(e);
			logger.debug(msg);
			throw new APIException("9990111", msg,"API");
		}

		String hayquefirmar = UtilXML.recuperaDatoXPath(this.xmlOriginal, pathToRootElement + "/Firmar");
		Boolean firmar = false;
		// Only "true" or "1" turn signing on; any other value leaves firmar false and skips the
		// PIN request.
		if (hayquefirmar.equals("true") || hayquefirmar.equals("1")) {
			solicitarPin();
			firmar = true;
		}
		List listaRegistrosOriginal = null;
		try {
			String pathRegistroDispensacion = pathToRootElement + "/RegistroDispensacion";
			listaRegistrosOriginal = UtilXML.selectElementsByName(pathRegistroDispensacion, this.xmlOriginal);
		} catch (APIException e) {
			e.setCodigo("9990100","API");
			throw e;
		}
		// Se crean todos los VO de las dispensaciones y se almacenan en un array.
		this.dispensacionesVO = new DispensacionVO[listaRegistrosOriginal.size()];
		int cont = 0;

		Iterator it = listaRegistrosOriginal.iterator();
		Server.tLogger.info("Nro dispensaciones "+listaRegistrosOriginal.size());
		try{
			while (it.hasNext()) {
				Node node = (Node) it.next();
				// Fragment and VO come from the same node in the same pass, keeping
				// dispensacionesVO[i] aligned with the i-th fragment.
				xml += createRegistroDispensacion(node, firmar);				
				this.dispensacionesVO[cont] = createDispensacionVO(node, firmar);
				cont++;
			}

			// With zero RegistroDispensacion nodes the request holds only Cabecera and
			// IdentificacionPaciente, and dispensacionesVO is empty.
			xml += "</tns:tipoPeticionRegistroDispensacion_eReceita>";
		} catch (APIException e) {
			// Here an APIException keeps its own code, unlike the earlier blocks that recode it to
			// 9990100.
			throw e;
		} catch (Exception e) {
			String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util
					.stack2string(e);
			logger.debug(msg);
			throw new APIException("9990111", msg,"API");
		}

		return xml;
	}


	/**
	 * Método que crea la cadena del xml interno a firmar.
	 * 
	 * @param node
	 *            repesenta un nodo RegistroDispensacion de la receta.
	 * @return Devuelve el string construido con todos los campos del registro.
	 */
	protected String createXMLInterno(Node node) throws APIException {
		// node.asXML() serialises the node with RegistroDispensacion as its root, so absolute
		// paths from that name resolve inside it.
		String pathToRootElement = "/RegistroDispensacion";
		// FechaDispensacion comes from the shared fechaActual and the pharmacist data from
		// farmaceutico, not from the node.
		String xml = "<?xml version=\"1.0\"?>"
				+ "<tns:DocFirmaDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacion_1.3.xsd\">"
				+ UtilXML.construyeElemento("DocFirmaReceta",node.asXML(),pathToRootElement + "/DocFirmaReceta",true)
				+ UtilXML.construyeElemento("FirmaFacultativoEmisor",node.asXML(),pathToRootElement + "/FirmaFacultativoEmisor", true)
				+ UtilXML.construyeElemento("FirmaHomologador",node.asXML(),pathToRootElement + "/FirmaHomologador", false)
				+ "<DatosPropiosDispensacion>"
				+ "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>"
				+ "<IdentificacionFarmaceuticoDispensador>"
				+ "<NumeroColegiado>"+ farmaceutico.getNumeroColegiado() + "</NumeroColegiado>"
				+ "<NombreFarmaceutico>"+ farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>"
				+ "<Apellidos>"+ farmaceutico.getApellidos() + "</Apellidos>"
				+ "</IdentificacionFarmaceuticoDispensador>"
				+ UtilXML.construyeElemento("CampanaSanitaria",node.asXML(), pathToRootElement + "/CampanaSanitaria",true);

		String valor = UtilXML.recuperaDatoXPath(node.asXML(),
				pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
		String valor2 = UtilXML.recuperaDatoXPath(node.asXML(),
				pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);

		// Example: EsPsicotropo "1" and EsEstupefaciente "false" take the first branch, building
		// Documento with both children passed true; with neither flag set, Documento is copied
		// only if present, its children passed false.
		if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals(
				"1")) {
			xml += "<Documento>";

			xml += UtilXML.construyeElemento("NumDocumento",node.asXML(),
					pathToRootElement + "/DatosDispensacion/Documento/NumDocumento",true);
			
			xml += UtilXML.construyeElemento("TipoDocumento",node.asXML(),
					pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento",true);
			xml += "</Documento>";
		}else if(UtilXML.existeElemento(node.asXML(),pathToRootElement + "/DatosDispensacion/Documento")){
			xml += "<Documento>";

			xml += UtilXML.construyeElemento("NumDocumento",node.asXML(),
					pathToRootElement + "/DatosDispensacion/Documento/NumDocumento",false);
			
			xml += UtilXML.construyeElemento("TipoDocumento",node.asXML(),
					pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento",false);
			xml += "</Documento>";
		}
		// CodigoNacionalFarmacia is filled from getCodigoProvincialFarmacia() of the static
		// Gestor.equipoVO, shared by all gestores.
		xml += "<IdentificacionFarmacia>"
				+ "<CodigoNacionalFarmacia>"+ Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia>"
				+ "</IdentificacionFarmacia>"
				+ "<ProductoDispensado>"
				+ UtilXML.construyeElemento("CodigoNacional",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional",true)
				+ UtilXML.construyeElemento("NombreProducto",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto",true)
				+ UtilXML.construyeElemento("TipoProducto",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto",true)
				+ UtilXML.construyeElemento("EsPsicotropo",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo",true)
				+ UtilXML.construyeElemento("EsEstupefaciente",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente",true)
				+ UtilXML.construyeElemento("PVPNomenclator",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator",true)
				+ UtilXML.construyeElemento("PVPReal",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal",true)
				+ UtilXML.construyeElemento("AportacionPaciente",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente",true)
				+ "</ProductoDispensado>"
				+ UtilXML.construyeElemento("NumeroEnvasesDispensados",node.asXML(),
						pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados",true)
				+ "<ExpedicionReceta>"
				+ UtilXML.construyeElemento("Es_eReceita",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita",true)
				+ UtilXML.construyeElemento("EsImpresa",node.asXML(),
						pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa",true)
				+ "</ExpedicionReceta>";
		
					// Diligencia is emitted only when the node contains one; TipoDiligencia is
					// passed true and the rest false.
					if(UtilXML.existeElemento(node.asXML(),pathToRootElement+"/DatosDispensacion/Diligencia")){
						xml+= "<Diligencia>"
							+ UtilXML.construyeElemento("TipoDiligencia",node.asXML(),
									pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia",true)
							+ UtilXML.construyeElemento("MotivoDiligencia",node.asXML(),
									pathToRootElement + "/DatosDispensacion/Diligencia/MotivoDiligencia",false)
							+ UtilXML.construyeElemento("Motivo",node.asXML(),
									pathToRootElement + "/DatosDispensacion/Diligencia/Motivo",false)
							+ UtilXML.construyeElemento("DetalleMotivo",node.asXML(),
									pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo",false)	
							+ UtilXML.construyeElemento("Descripcion",node.asXML(),
											pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion",false)											
							+"</Diligencia>";
					}
				
				// TipoRecetaDispensada is read from /RegistroDispensacion/TipoReceta, outside
				// DatosDispensacion.
				xml+= UtilXML.construyeElemento("DispensacionForzada",node.asXML(),
						pathToRootElement + "/DatosDispensacion/DispensacionForzada",true)
				+UtilXML.construyeElemento("TipoRecetaDispensada",node.asXML(), pathToRootElement + "/TipoReceta",false)
				+ "</DatosPropiosDispensacion>"
				+ "</tns:DocFirmaDispensacion>";

		logger.debug("GestorRegistroDispensacion_eReceita1_2.createXMLInterno() XML Interno = \n"
				+ Util.prettyPrint(xml));

		return xml;
	}

	
	/**
	 * Overrides the parent's error format so failures answer with the v1_5 namespace and the 1.5
	 * response schema.
	 */
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaRegistroDispensacion_eReceita",
							 "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacion_eReceita/v1_5",
							 this.getSchemaLocationDeRespuesta("RespuestaRegistroDispensacion_eReceita_1.5.xsd"));
}
}
