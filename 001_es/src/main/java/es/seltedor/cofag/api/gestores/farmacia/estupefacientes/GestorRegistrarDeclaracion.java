package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 * 
 * Implementacion de la Operacion Registrar Declaracion
 * (PeticionRegistrarDeclaracion) del Webservice de Estupefacientes
 */

public class GestorRegistrarDeclaracion extends GestorEstupefacientesGenerico {

	static Logger logger = Logger.getLogger(GestorRegistrarDeclaracion.class);

	private String xmlInterno = ""; // variables para almacenar los xml para el logeo
	private String xmlInternoFirmado = "";

	public GestorRegistrarDeclaracion() {
		super();
		operation = "estupefacientes_RegistrarDeclaracion";
	}

	/**
	 * Construye el preprocesado necesario que debe tener el XML de entrada antes de llamar al PDS
	 */
	@Override
	public Object preProcessXml() throws APIException {
		init();

		// Validamos el codigo nacional de farmacia de entrada
		validaCodigoNacionalFarmacia("/PeticionRegistrarDeclaracion/Cabecera/CodigoNacionalFarmacia");

		solicitarPin();

		// Se construye y se firma el xml interno de la declaracion
		createXMLInterno();

		String xmlPds = "<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?> "
				+ "<tns:PeticionRegistrarDeclaracion" + "   xmlns:tns=\""
				+ "http://www.sergas.es/estupefacientes/esquema/OperacionRegistrarDeclaracion" + "\""
				+ " xmlns:tnsa=\"" + "http://www.sergas.es/estupefacientes/esquema/ComunOperaciones"
				+ "\"" + " xmlns:tnsb=\""
				+ "http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes"
				+ "\"" + " xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance" + "\""
				+ " xsi:schemaLocation=\"" + "OperacionRegistrarDeclaracion"
				+ "\"" + "> "

				+ construyeCabeceraXMLEstupefacientes("")

				+ "<DeclaracionFirmada> " + "<DocumentoFirmado>" + xmlInternoFirmado
				+ "</DocumentoFirmado> " + "</DeclaracionFirmada>";

		// Cerramos el tag principal del xml
		xmlPds = xmlPds + "</tns:PeticionRegistrarDeclaracion>";

		return xmlPds;

	}

	@Override
	/**
	 * Realiza procesado posterior de la respuesta obtenida desde el PDS
	 */
	public Object postProcessXml(Object xml) throws APIException {
		logger.debug("postProcessXml() xml recibido=" + (String) xml);

		// Validamos el xml recibido
		llamaValidator((String) xml, "validacion.interno.api");

		// Cambiamos el namespace del xml devuelto
		String xmlNamespaceModificado = cambiarNamespacePDStoAPIEstupefacientes((String) xml,
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistrarDeclaracion/v1_0",
				"RespuestaRegistrarDeclaracion_1.0.xsd");

		logger.debug("postProcessXml() Verificacion de Error en PDS");

		xmlNamespaceModificado = xmlNamespaceModificado.replaceAll("xmlns:ns2=\"http://www.sergas.es/estupefacientes/esquema/OperacionRegistrarDeclaracion\"", "");

		// insertamos el xml firmado a mayores en la respuesta para enviar al AGF
		String ret = UtilXML.insertaNodoIn("/RespuestaRegistrarDeclaracion",
				"<xmlSergas><DocumentoFirmado>" + xmlInternoFirmado + "</DocumentoFirmado><Contenido><![CDATA[" + xmlInterno + "]]></Contenido></xmlSergas>",
				xmlNamespaceModificado);

		logger.info("postProcessXml() XML de envio al AGF: " + Util.prettyPrint(ret));
		return ret;
	}

	/**
	 * Construimos el xml interno de entrada al PDS
	 */
	protected void createXMLInterno() throws APIException {

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " + "<tns:DocFirmaDeclaracion"
				+ " xmlns:tns=\""
				+ "http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes\""
				+ " xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance" + "\""
				+ " xsi:schemaLocation=\"" + "LibroContabilidadEstupefacientes.xsd"
				+ "\"" + "> "

				+ "<Farmacia>" + "<CodigoNacionalFarmacia>" + codigoTemporalFarmacia
				+ "</CodigoNacionalFarmacia>" + "</Farmacia>"

				+ "<ProvinciaFarmacia>" + Gestor.equipoVO.getProvincia() + "</ProvinciaFarmacia>"

				+ "<TitularesFarmacia>"
				+ UtilXML.recuperaSubXML(xmlOriginal, "/PeticionRegistrarDeclaracion/Declaracion/TitularesFarmacia", true)
				+ "</TitularesFarmacia>"

				// El farmaceutico responsable es el que firma
				+ "<IdentificadorFarmaceutico>" + "<NumeroColegiado>" + farmaceutico.getNumeroColegiado()
				+ "</NumeroColegiado>" + "<Nombre>" + farmaceutico.getNombreFarmaceutico() + "</Nombre>" + "<Apellido1>"
				+ farmaceutico.getApellidos() + "</Apellido1>" + "  </IdentificadorFarmaceutico>"

				+ "    <Fecha>" + fechaActual + "</Fecha>"

				+ UtilXML.construyeElemento("Periodo", xmlOriginal, "/PeticionRegistrarDeclaracion/Declaracion/Periodo", true)
				+ UtilXML.construyeElemento("TipoDeclaracion", xmlOriginal, "/PeticionRegistrarDeclaracion/Declaracion/TipoDeclaracion", true);

		if (UtilXML.existeElemento(xmlOriginal, "/PeticionRegistrarDeclaracion/Declaracion/LineasProductos")) {
			xml += "<LineasProductos>"
					+ UtilXML.recuperaSubXML(xmlOriginal, "/PeticionRegistrarDeclaracion/Declaracion/LineasProductos", false)
					+ "</LineasProductos>";
		}

		// Cerramos tag principal del xml
		xml += "</tns:DocFirmaDeclaracion>";

		xmlInterno = xml;
		xmlInternoFirmado = new String(Base64.encode(firmaFarmaceutico(UtilXML.canonizayConvierteUTF8(xml))));
	}

	/**
	 * Preparamos el xml en formato string de error segun proceda
	 */
	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaRegistrarDeclaracion",
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistrarDeclaracion/v1_0",
				getSchemaLocationDeRespuesta("RespuestaRegistrarDeclaracion_1.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorRegistrarDeclaracion";
	}

}
