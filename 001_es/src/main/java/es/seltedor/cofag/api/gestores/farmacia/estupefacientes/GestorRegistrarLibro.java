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
 * 
 * Implementacion de la Operacion Registrar Libro de Contabilidad de Estupefacientes (PeticionRegistrarLibroContabilidad) del Webservice de Estupefacientes
 */

public class GestorRegistrarLibro extends GestorEstupefacientesGenerico {

	static Logger logger = Logger.getLogger(GestorRegistrarLibro.class);

	private String xmlInterno = ""; // variables para almacenar los xml para el logeo
	private String xmlInternoFirmado = "";

	public GestorRegistrarLibro() {
		super();
		operation = "estupefacientes_RegistrarLibro";
	}

	@Override
	public String getName() {
		return "GestorRegistrarLibro";	
	}

	@Override
	/**
	 * Construye el preprocesado necesario que debe tener el XML de entrada antes de llamar al PDS
	 */
	public Object preProcessXml() throws APIException {
		init();

		// Validamos el codigo nacional de farmacia de entrada
		validaCodigoNacionalFarmacia("/PeticionRegistrarLibroContabilidad/Cabecera/CodigoNacionalFarmacia");

		solicitarPin();

		// Se construye y se firma el xml interno del libro
		createXMLInterno();

		String xmlPds = "<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?> "
				+ "<tns:PeticionRegistrarLibroContabilidad" + "  xmlns:tns=\""
				+ "http://www.sergas.es/estupefacientes/esquema/OperacionRegistrarLibroContabilidad" + "\""
				+ " xmlns:tnsa=\"" + "http://www.sergas.es/estupefacientes/esquema/ComunOperaciones"
				+ "\"" + " xmlns:tnsb=\""
				+ "http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes"
				+ "\"" + " xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance" + "\""
				+ " xsi:schemaLocation=\"" + "OperacionRegistrarLibroContabilidad"
				+ "\"" + "> "

				+ construyeCabeceraXMLEstupefacientes("tns:")

				+ "<tns:LibroFirmado> " + "<DocumentoFirmado>" + xmlInternoFirmado
				+ "</DocumentoFirmado> " + "</tns:LibroFirmado>";

		xmlPds = xmlPds + "</tns:PeticionRegistrarLibroContabilidad>";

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
				"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistrarLibroContabilidad/v1_0",
				"RespuestaRegistrarLibroContabilidad_1.0.xsd");

		logger.debug("postProcessXml() Verificacion de Error en PDS");

		xmlNamespaceModificado = xmlNamespaceModificado.replaceAll("xmlns:ns2=\"http://www.sergas.es/estupefacientes/esquema/OperacionRegistrarLibroContabilidad\"", "");

		// insertamos el xml firmado a mayores en la respuesta para enviar al AGF
		String ret = UtilXML.insertaNodoIn("/RespuestaRegistrarLibroContabilidad", "<xmlSergas><DocumentoFirmado>" + xmlInternoFirmado
				+ "</DocumentoFirmado><Contenido><![CDATA[" + xmlInterno + "]]></Contenido></xmlSergas>", xmlNamespaceModificado);

		logger.info("postProcessXml() XML de envio al AGF: " + Util.prettyPrint(ret));

		return ret;
	}

	/**
	 * Construimos el xml interno de entrada al PDS
	 */
	protected void createXMLInterno() throws APIException {

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + " <tns:DocFirmaLibroEstupefacientes"
				+ " xmlns:tns=\"" + "http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes"
				+ "\"" + " xmlns:xsi=\"" + "http://www.w3.org/2001/XMLSchema-instance" + "\""
				+ " xsi:schemaLocation=\"" + "LibroContabilidadEstupefacientes.xsd" + "\"" + "> "

				+ "<Farmacia>" + "<CodigoNacionalFarmacia>" + codigoTemporalFarmacia + "</CodigoNacionalFarmacia>" + "</Farmacia>"

				+ "<ProvinciaFarmacia>" + Gestor.equipoVO.getProvincia() + "</ProvinciaFarmacia>"

				+ "<TitularesFarmacia>"
				+ UtilXML.recuperaSubXML(xmlOriginal, "/PeticionRegistrarLibroContabilidad/Libro/TitularesFarmacia", true) + "</TitularesFarmacia>"

				+ "<IdentificadorFarmaceutico>" + "<NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>" + "<Nombre>"
				+ farmaceutico.getNombreFarmaceutico() + "</Nombre>" + "<Apellido1>" + farmaceutico.getApellidos() + "</Apellido1>"
				+ "  </IdentificadorFarmaceutico>"

				+ "    <Fecha>" + fechaActual + "</Fecha>"
				+ UtilXML.construyeElemento("InicioPeriodo", xmlOriginal, "/PeticionRegistrarLibroContabilidad/Libro/InicioPeriodo", true)
				+ UtilXML.construyeElemento("FinPeriodo", xmlOriginal, "/PeticionRegistrarLibroContabilidad/Libro/FinPeriodo", true);

		String pathMovimientos = "/PeticionRegistrarLibroContabilidad/Libro/Movimientos/Movimiento";
		List lista = UtilXML.selectElementsByName(pathMovimientos, xmlOriginal);

		// Para cada Movimiento:
		if ((lista != null) && (lista.size() > 0)) {
			String xmlmov = "<Movimientos>";
			for (Iterator it = lista.iterator(); it.hasNext();) {
				Node node = (Node) it.next();
				xmlmov += "<Movimiento>" + construyeMovimiento(node.asXML()) + "</Movimiento>";

			}
			xmlmov += "</Movimientos>";

			// Anadimos los movimientos al xml interno
			xml += xmlmov;
		}

		// Cerramos el tag principal del xml
		xml += "</tns:DocFirmaLibroEstupefacientes>";

		if (logger.isDebugEnabled())
			logger.debug("postProcessXml() XML INTERNO de envio al PDS: " + xml);

		xmlInterno = xml;
		xmlInternoFirmado = new String(Base64.encode(firmaFarmaceutico(UtilXML.canonizayConvierteUTF8(xml))));
	}

	/**
	 * Preparamos el xml en formato string de error segun proceda
	 */
	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaRegistrarLibroContabilidad", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistrarLibroContabilidad/v1_0",
				"http://NCD/eReceita/request/API_ComunEstupefacientes", getSchemaLocationDeRespuesta("RespuestaRegistrarLibroContabilidad_1.0.xsd"));
	}
}
