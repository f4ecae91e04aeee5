/*
 * Turns a declaration request into a PDF. generaPDF reads the period, holders and product lines
 * from the request XML into a header map and a list of row maps, and passes them to
 * PintadoPDFDeclaracion to draw. It then embeds the XML built by createXMLInterno as an attachment
 * and saves the file. postProcessXml wraps whatever value it is given in a success response, and
 * getXMLError builds the matching error response. generaPDF depends on inherited state (xmlVO,
 * xmlOriginal, farmaceutico, fechaActual and the static Gestor.equipoVO) being set before it runs.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.Node;

/**
 * Genera el PDF de la declaración recibida en la petición.
 */
public class GestorPDFGenerarDeclaracion extends GestorPDFGenerico {
	static Logger logger = Logger.getLogger(GestorPDFGenerarLibro.class);

	@Override
	public String getName() {
		return "GestorPeticionGenerarPDFLibro";
	}

	/**
	 * Constructor de la clase
	 */
	public GestorPDFGenerarDeclaracion() {
		operation = null;
	}

	@Override
	public String generaPDF() throws Exception {
		// The drawing code reads the header keys ID, PROVINCE, YEAR and FARMINFO. FARMINFO holds a
		// list rather than a string, which is why the map values are Object.
		HashMap<String, Object> datosCabecera = new HashMap<String, Object>();
		// Recupero el periodo del xml de entrada
		String periodoDeclaracion = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
				"/PeticionGenerarPDFDeclaracion/Declaracion/Periodo", true);

		// cargo los valores simples de la cabecera
		datosCabecera.put("ID", Gestor.equipoVO.getCodigoProvincialFarmacia());
		datosCabecera.put("PROVINCE", Gestor.equipoVO.getProvincia());
		datosCabecera.put("YEAR", periodoDeclaracion);

		// recupero la línea de farmacéuticos
		List listaTitulares = UtilXML
				.selectElementsByName(
						"/PeticionGenerarPDFDeclaracion/Declaracion/TitularesFarmacia/Titular",
						xmlOriginal);
		// Each holder becomes one text line of the form "<NumeroColegiado>, <Nombre> <Apellido1>
		// <Apellido2>". If a lookup returns null, Java string concatenation writes the word null
		// in its place.
		ArrayList<String> titulares = new ArrayList<String>();
		for (Iterator itTit = listaTitulares.iterator(); itTit.hasNext();) {
			Node node = (Node) itTit.next();
			// Each holder node is serialized with asXML and queried with paths starting at
			// /Titular, because that element is the root of the serialized fragment.
			String numeroColegiado = UtilXML.recuperaDatoXPath(node.asXML(),
					"/Titular/NumeroColegiado", false);
			String nombre = UtilXML.recuperaDatoXPath(node.asXML(),
					"/Titular/Nombre", false);
			String apellido1 = UtilXML.recuperaDatoXPath(node.asXML(),
					"/Titular/Apellido1", false);
			String apellido2 = UtilXML.recuperaDatoXPath(node.asXML(),
					"/Titular/Apellido2", false);
			titulares.add(numeroColegiado + ", " + nombre + " " + apellido1
					+ " " + apellido2);
		}
		datosCabecera.put("FARMINFO", titulares);

		// Recupero las líneas de la declaración
		ArrayList<HashMap<String, String>> registros = new ArrayList<HashMap<String, String>>();

		// Recupero los datos de los productos
		List listaRegistrosOriginal = UtilXML
				.selectElementsByName(
						"/PeticionGenerarPDFDeclaracion/Declaracion/LineasProductos/LineaDeclaracion",
						xmlOriginal);
		for (Iterator it = listaRegistrosOriginal.iterator(); it.hasNext();) {
			Node node = (Node) it.next();
			// One map per declaration line, with the keys nombre, codigo, anterior, entrada,
			// existencia and devolucion, plus one key per dispensation use.
			HashMap<String, String> registro = new HashMap<String, String>();
			// Producto
			String nombre = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/Producto/Nombre", false);
			registro.put("nombre", nombre);
			String codigo = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/Producto/Codigo", false);
			registro.put("codigo", codigo);
			// Anterior
			String anterior_unidad = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/ExistenciaAnterior/Unidad", false);
			String anterior_valor = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/ExistenciaAnterior/Valor", false);
			// A quantity is only written when its value is non-empty. Only units whose lowercase
			// text contains "gramo" pass the value through PDFutil.format with pattern 0.000, so
			// Miligramos qualifies. A value of 3 with unit unidades is left as it is and becomes
			// "3 unidades".
			if (anterior_valor != null && !anterior_valor.isEmpty()) {
				// si la unidad contiene gramos la formateamos
				if (anterior_unidad != null
						&& anterior_unidad.toLowerCase().contains("gramo")) {
					anterior_valor = PDFutil.format(anterior_valor, "0.000");
				}
				// The space separator is added only when a unit exists, so a bare value shows no
				// trailing blank.
				if (anterior_unidad == null || anterior_unidad.isEmpty()) {
					anterior_unidad = "";
				} else {
					anterior_unidad = " " + anterior_unidad;
				}
				// concatenamos valor y unidad
				registro.put("anterior", anterior_valor + anterior_unidad);
			} else {
				// An empty string, rather than a missing key, keeps every column present for the
				// drawing code.
				registro.put("anterior", "");
			}
			// Entrada
			String entrada_unidad = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/Entrada/Unidad", false);
			String entrada_valor = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/Entrada/Valor", false);
			// Same value-and-unit rule as the previous quantity, applied to Entrada.
			if (entrada_valor != null && !entrada_valor.isEmpty()) {
				// si la unidad contiene gramos la formateamos
				if (entrada_unidad != null
						&& entrada_unidad.toLowerCase().contains("gramo")) {
					entrada_valor = PDFutil.format(entrada_valor, "0.000");
				}
				if (entrada_unidad == null || entrada_unidad.isEmpty()) {
					entrada_unidad = "";
				} else {
					entrada_unidad = " " + entrada_unidad;
				}
				// concatenamos valor y unidad
				registro.put("entrada", entrada_valor + entrada_unidad);
			} else {
				registro.put("entrada", "");
			}
			// Existencia
			String existencia_unidad = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/Existencia/Unidad", false);
			String existencia_valor = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/Existencia/Valor", false);
			// Same rule applied to Existencia.
			if (existencia_valor != null && !existencia_valor.isEmpty()) {
				// si la unidad contiene gramos la formateamos
				if (existencia_unidad != null
						&& existencia_unidad.toLowerCase().contains("gramo")) {
					existencia_valor = PDFutil.format(existencia_valor,
							"0.000");
				}
				if (existencia_unidad == null || existencia_unidad.isEmpty()) {
					existencia_unidad = "";
				} else {
					existencia_unidad = " " + existencia_unidad;
				}
				// concatenamos valor y unidad
				registro.put("existencia", existencia_valor + existencia_unidad);
			} else {
				registro.put("existencia", "");
			}
			// Otras salidas
			String otrasSalidas_unidad = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/OtrasSalidas/Unidad", false);
			String otrasSalidas_valor = UtilXML.recuperaDatoXPath(node.asXML(),
					"/LineaDeclaracion/OtrasSalidas/Valor", false);
			// Same rule applied to OtrasSalidas, but the result is stored under the key
			// devolucion.
			if (otrasSalidas_valor != null && !otrasSalidas_valor.isEmpty()) {
				// si la unidad contiene gramos la formateamos
				if (otrasSalidas_unidad != null
						&& otrasSalidas_unidad.toLowerCase().contains("gramo")) {
					otrasSalidas_valor = PDFutil.format(otrasSalidas_valor,
							"0.000");
				}
				if (otrasSalidas_unidad == null
						|| otrasSalidas_unidad.isEmpty()) {
					otrasSalidas_unidad = "";
				} else {
					otrasSalidas_unidad = " " + otrasSalidas_unidad;
				}
				// concatenamos valor y unidad
				registro.put("devolucion", otrasSalidas_valor
						+ otrasSalidas_unidad);
			} else {
				registro.put("devolucion", "");
			}

			// Dispensaciones
			List dispensaciones = UtilXML.selectElementsByName(
					"/LineaDeclaracion/Dispensaciones", node.asXML());

			String duso;
			String duni;
			String dvalor;
			Iterator it2 = dispensaciones.iterator();
			// Both use keys are preset to empty so the row has them even when no Dispensaciones
			// elements exist.
			registro.put("humano","");
			registro.put("veterinario","");
			while (it2.hasNext()) {
				Node node2 = (Node) it2.next();
				duso = UtilXML.recuperaDatoXPath(node2.asXML(),
						"/Dispensaciones/Uso", false);
				duni = UtilXML.recuperaDatoXPath(node2.asXML(),
						"/Dispensaciones/Cantidad/Unidad", false);
				dvalor = UtilXML.recuperaDatoXPath(node2.asXML(),
						"/Dispensaciones/Cantidad/Valor", false);
				// Unlike the quantities above, dispensation values are always formatted with
				// 0.000, whatever their unit.
				if (dvalor != null && !dvalor.isEmpty()) {
					// formateamos
					dvalor = PDFutil.format(dvalor, "0.000");
					if (duni == null || duni.isEmpty()) {
						duni = "";
					} else {
						duni = " " + duni;
					}
					// The key is the Uso text itself. If two dispensations share a use, the later
					// one overwrites the earlier. A use other than humano or veterinario adds an
					// extra key to the row.
					registro.put(duso, dvalor + duni);
				}
			}

			registros.add(registro);
			logger.info("registro declaracion: " + registro);
		}
		// The document is created before the try block so that the finally clause can close it.
		PDDocument document = new PDDocument();
		try {

		String tipo = UtilXML
			 .recuperaDatoXPath(xmlVO.getXml(),
					"/PeticionGenerarPDFDeclaracion/Declaracion/TipoDeclaracion",
					true);
		 // TipoDeclaracion picks the layout, compared case-insensitively. For any other value no
		 // drawing call is made, but the attachment and save steps below still run.
		 if (tipo.equalsIgnoreCase("sustancia")) {
			 PintadoPDFDeclaracion.creaPDF(PintadoPDFGenerico.TIPO.SUSTANCIAS, document, datosCabecera, registros);
		 } else if (tipo.equalsIgnoreCase("medicamento")){
			 PintadoPDFDeclaracion.creaPDF(PintadoPDFGenerico.TIPO.MEDICAMENTOS, document, datosCabecera, registros);
		 }
		// The attachment is built after drawing, from the original request plus the current
		// pharmacist and date fields.
		String xmlAnexar = createXMLInterno();

		logger.info("GestorPDFGenerarDeclaracion: xml Interno anexado al PDF:\n"
				+ xmlAnexar);

		// The XML is embedded under the file name Declaracion.xml with a fixed description.
		PDFutil.anexa(document, xmlAnexar, "Declaracion.xml",
				"Declaracion Estupefacientes");

		// The PDF is saved to the fixed relative path Declaracion.pdf in the working directory, so
		// each call replaces the previous file.
		document.save("Declaracion.pdf");
		} finally {
		// Closing releases the document's resources, also when a step above fails.
		document.close();
		}

		// Returns the fixed text "Declaracion", not the PDF bytes. postProcessXml casts its
		// argument to String and places it inside the pdf element.
		return "Declaracion";
	}

	@Override
	public Object postProcessXml(Object pdf) throws APIException {
		// The timestamp format is taken from the configuration key pds.formato.fecha.
		String fecha = Util.getFechaFormatada(Conf
				.getProperty("pds.formato.fecha"));
		// The response is assembled by string concatenation with the fixed success code NE0000.
		// The pdf value is inserted verbatim between the pdf tags.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<tns:RespuestaGenerarPDFDeclaracion "
				+ "xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaGenerarPDFDeclaracion/v1_0\" "
				+ "xmlns:tnsa=\"http://NCD/eReceita/request/API_ComunEstupefacientes\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:schemaLocation=\"RespuestaGenerarPDFDeclaracion_1.0.xsd\">"
				+ "  <RespuestaOperacion>"
				+ "    <FechaHora>"
				+ fecha
				+ "</FechaHora>"
				+ "   <CodigoRespuesta>NE0000</CodigoRespuesta>"
				+ "    <DescripcionCorta>PDF Generado con exito</DescripcionCorta>"
				+ "    <Descripcion>Declaracion PDF Generada con exito</Descripcion>"
				+ "  </RespuestaOperacion>" + "  <pdf>" + (String) pdf + "</pdf>"
				+ "</tns:RespuestaGenerarPDFDeclaracion>";
	}

	/**
	 * Crea el xml interno que se incrustará en el PDF como elemento anexo.
	 * 
	 * @return el xml interno
	 * @throws APIException
	 */
	protected String createXMLInterno() throws APIException {
		// Elements are written in a fixed order: Farmacia, ProvinciaFarmacia, TitularesFarmacia,
		// IdentificadorFarmaceutico, Fecha, Periodo, TipoDeclaracion, then the optional
		// LineasProductos. Field values are concatenated exactly as the getters return them.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?> "
				+ "<tns:DocFirmaDeclaracion xmlns:tns=\"http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:schemaLocation=\"LibroContabilidadEstupefacientes.xsd\"> "
				+ "<Farmacia>"
				+ "<CodigoNacionalFarmacia>"
				+ Gestor.equipoVO.getCodigoProvincialFarmacia()
				+ "</CodigoNacionalFarmacia>"
				+ "</Farmacia>"
				+ "<ProvinciaFarmacia>" 
				+ Gestor.equipoVO.getProvincia()
				+ "</ProvinciaFarmacia>"
				+ "<TitularesFarmacia>"
				+ UtilXML.recuperaSubXML(
						xmlOriginal,
						"/PeticionGenerarPDFDeclaracion/Declaracion/TitularesFarmacia",
						true)
				+ "</TitularesFarmacia>"
				+ "<IdentificadorFarmaceutico>"
				+ "<NumeroColegiado>"
				+ farmaceutico.getNumeroColegiado()
				+ "</NumeroColegiado>"
				+ "<Nombre>"
				+ farmaceutico.getNombreFarmaceutico()
				+ "</Nombre>"
				+ "<Apellido1>"
				+ farmaceutico.getApellidos()
				+ "</Apellido1>"
				+ "  </IdentificadorFarmaceutico>"				
				+ "    <Fecha>"
				+ fechaActual
				+ "</Fecha>"				
				+ UtilXML.construyeElemento("Periodo", xmlOriginal,
						"/PeticionGenerarPDFDeclaracion/Declaracion/Periodo",
						true) 
				+ UtilXML
						.construyeElemento(
								"TipoDeclaracion",
								xmlOriginal,
								"/PeticionGenerarPDFDeclaracion/Declaracion/TipoDeclaracion",
								true);

		// Las líneas de productos pueden no venir en la petición
		if (UtilXML
				.existeElemento(xmlOriginal,
						"/PeticionGenerarPDFDeclaracion/Declaracion/LineasProductos")) {
			// Appended only when the request contains the element, so a request without lines
			// yields no LineasProductos element at all rather than an empty one.
			xml += "<LineasProductos>"
					+ UtilXML
							.recuperaSubXML(
									xmlOriginal,
									"/PeticionGenerarPDFDeclaracion/Declaracion/LineasProductos",
									false) + "</LineasProductos>";
		}

		// The root is closed only after the optional block, so LineasProductos stays inside it.
		xml += "</tns:DocFirmaDeclaracion>";
		return xml;
	}

	@Override
	public String getXMLError(APIException e) {
		// The error response reuses the success element name, both namespaces and the same schema
		// file, so clients parse success and failure with one schema.
		return e
				.getXmlError(
						"RespuestaGenerarPDFDeclaracion",
						"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaGenerarPDFDeclaracion/v1_0",
						"http://NCD/eReceita/request/API_ComunEstupefacientes",
						getSchemaLocationDeRespuesta("RespuestaGenerarPDFDeclaracion_1.0.xsd"));
	}
}
