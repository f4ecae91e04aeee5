/*
 * Sends narcotics book, movement, declaration and PDF requests through the API socket and checks
 * the replies and the node state. pet wraps each body in a versioned namespace with a fixed
 * header, and mov and libro build movement and book bodies. libro always answers the PIN prompt.
 * entre extracts an element's text so that returned documents can be sent back, as the movement
 * retry and the signature check do.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;

import es.seltedor.cofag.api.ApiConNodo;
import es.seltedor.cofag.api.ConNodo;

/** Estupefacientes por el socket de la API, con la tarjeta y el nodo de sustitucion. */
public class EstupefacientesTest extends ConNodo {
	static final String PIN = ApiConNodo.PIN;
	static final String TITULARES = "<TitularesFarmacia><Titular><NumeroColegiado>36001234</NumeroColegiado><Nombre>MARIA</Nombre><Apellido1>GARCIA</Apellido1></Titular></TitularesFarmacia>";


	static String pet(String op, String version, String cuerpo) {
		// Dots in the version become underscores in the namespace, so 1.0 gives v1_0, while
		// schemaLocation keeps the dotted form op_1.0.xsd.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><tns:" + op + " xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/" + op + "/v" + version.replace('.', '_')
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" + op + "_" + version + ".xsd\"><Cabecera><Software><FabricanteProducto>Proba</FabricanteProducto><Version>1.0</Version></Software>"
				+ "<CodigoNacionalFarmacia>3612345</CodigoNacionalFarmacia></Cabecera>" + cuerpo + "</tns:" + op + ">";
	}

	static String mov(String id, String fecha, String codigo, String valor) {
		// Every movement is an ordinary, non-correcting Entrada in grams at 10:00, named P
		// followed by the product code.
		return "<Movimiento><IdentificadorMovimiento>" + id + "</IdentificadorMovimiento><FechaMovimiento>" + fecha + "T10:00:00</FechaMovimiento><Producto><Tipo>sustancia</Tipo><Codigo>" + codigo
				+ "</Codigo><Nombre>P" + codigo + "</Nombre></Producto><Cantidad><Unidad>gramos</Unidad><Valor>" + valor + "</Valor></Cantidad><TipoMovimiento><EsCorreccion>false</EsCorreccion>"
				+ "<Movimiento>Ordinario</Movimiento><Tipo>Entrada</Tipo></TipoMovimiento></Movimiento>";
	}

	static String libro(String op, String inicio, String fin, String movimientos) throws Exception {
		// The period runs from the start of inicio to the last second of fin, and the PIN is given
		// as the answer.
		return api.envia(pet(op, "1.0", "<Libro>" + TITULARES + "<InicioPeriodo>" + inicio + "T00:00:00</InicioPeriodo><FinPeriodo>" + fin + "T23:59:59</FinPeriodo><Movimientos>" + movimientos
				+ "</Movimientos></Libro>"), PIN);
	}

	static String entre(String r, String tag) {
		// Skips the tag length plus 2 for the angle brackets, so for pdf the 5 characters of <pdf>
		// are skipped. The end is the first closing tag, and a missing tag makes substring throw
		// rather than fail an assertion.
		return r.substring(r.indexOf("<" + tag + ">") + tag.length() + 2, r.indexOf("</" + tag + ">"));
	}

	@Test
	public void descargaYConsultaAccdr() throws Exception {
		String r = api.envia(pet("PeticionDescargaEstupefacientes", "2.0", ""));
		assertTrue(r, r.contains("RespuestaDescargaEstupefacientes_2.0.xsd") && r.contains("NE0000") && r.contains("<CodigoNacional>656757</CodigoNacional>"));
		r = api.envia(pet("PeticionDescargaEstupefacientesACCDR", "1.0", "<CodigoNacional>999999</CodigoNacional>"));
		assertTrue(r, r.contains("RespuestaDescargaEstupefacientesACCDR_1.0.xsd") && r.contains("ND0000"));
	}

	@Test
	public void libroMovimientoReintentoDeclaracionYEtickets() throws Exception {
		// This first book covers only half a year, which leaves the next movement outside every
		// book.
		assertTrue(libro("PeticionRegistrarLibroContabilidad", "2026-01-01", "2026-06-30", mov("M-1", "2026-02-03", "S00101", "10")).contains("NE0000"));
		String r = api.envia(pet("PeticionRegistrarMovimiento", "1.0", mov("M-2", "2026-08-20", "712570", "3")), PIN);
		assertTrue(r, r.contains("ES0001") && r.contains("<xmlPds>")); // ningun libro cubre agosto
		// The retry resends the xmlPds and certificadoFarmaceutico from the failed reply, and is
		// sent only after the second-half book exists.
		String reintento = pet("PeticionReintentoRegistrarMovimiento", "1.0", "<xmlPds>" + entre(r, "xmlPds") + "</xmlPds><certificadoFarmaceutico>" + entre(r, "certificadoFarmaceutico") + "</certificadoFarmaceutico>");
		assertTrue(libro("PeticionRegistrarLibroContabilidad", "2026-07-01", "2026-12-31", "").contains("NE0000"));
		r = api.envia(reintento);
		assertTrue(r, r.contains("RespuestaReintentoRegistrarMovimiento") && r.contains("NE0000") && api.nodo("GET", "estado").contains("movimiento M-2 "));
		r = api.envia(pet("PeticionRegistrarDeclaracion", "1.0", "<Declaracion>" + TITULARES + "<Periodo>2026</Periodo><TipoDeclaracion>sustancia</TipoDeclaracion><LineasProductos><LineaDeclaracion>"
				+ "<Producto><Codigo>S00101</Codigo><Nombre>PS00101</Nombre></Producto><Entrada><Unidad>gramos</Unidad><Valor>10</Valor></Entrada></LineaDeclaracion></LineasProductos></Declaracion>"), PIN);
		// The yearly declaration counts two movements, M-1 and the retried M-2.
		assertTrue(r, r.contains("NE0000") && r.contains("<MovimientosPeriodo>2</MovimientosPeriodo>"));
		r = api.envia(pet("PeticionDescargaEtickets", "1.0", "<FechaDesde>2026-08-01</FechaDesde><FechaHasta>2026-08-31</FechaHasta>"));
		// The range covers only M-2's month, so M-1 must be absent.
		assertTrue(r, r.contains("NE0000") && r.contains("<IdentificadorMovimiento>M-2</IdentificadorMovimiento>") && !r.contains("M-1<"));
		// The product name holds an escaped ampersand, and the book must still be accepted.
		String ampersand = mov("M-3", "2027-03-01", "S00101", "1").replace("PS00101", "CODEINA &amp; PARACETAMOL");
		assertTrue(libro("PeticionRegistrarLibroContabilidad", "2027-01-01", "2027-12-31", ampersand).contains("NE0000"));
	}

	@Test
	public void pdfsFirmadosConLaTarjeta() throws Exception {
		String[] r = { libro("PeticionGenerarPDFLibro", "2026-01-01", "2026-12-31", mov("M-PDF", "2026-05-05", "S00102", "4")), api.envia(pet("PeticionGenerarPDFDeclaracion", "1.0",
				"<Declaracion>" + TITULARES + "<Periodo>2026</Periodo><TipoDeclaracion>medicamento</TipoDeclaracion><LineasProductos><LineaDeclaracion><Producto><Codigo>712570</Codigo>"
						+ "<Nombre>FENTANILO</Nombre></Producto></LineaDeclaracion></LineasProductos></Declaracion>"), PIN) };
		String[] dato = { "M-PDF", "712570" };
		for (int i = 0; i < 2; i++) {
			// Each pdf element is Base64 of a zip whose first entry is the signed PDF.
			ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(entre(r[i], "pdf"))));
			assertTrue(z.getNextEntry().getName().endsWith("_firmado.pdf"));
			// ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text.
			String pdf = new String(z.readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(pdf.contains("/SubFilter /adbe.pkcs7.detached") && pdf.contains("/Name (MARIA GARCIA LOPEZ)") && pdf.contains(dato[i]));
		}
	}

	static String comprobar(String interno, String recibi) throws Exception {
		// & is escaped first so that the &lt; and &gt; produced next are not escaped again; the
		// internal XML then travels as text inside xmlInterno.
		return api.envia(pet("PeticionComprobarFirma", "1.0", "<xmlInterno>" + interno.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</xmlInterno><recibi>" + recibi + "</recibi>"));
	}

	@Test
	public void comprobarFirmaBuenaAlteradaYRota() throws Exception {
		String r = libro("PeticionRegistrarLibroContabilidad", "2030-01-01", "2030-12-31", "");
		// The internal XML is the signed content of the CMS structure carried as Base64 in
		// DocumentoFirmado.
		String interno = new String((byte[]) new CMSSignedData(Base64.getDecoder().decode(entre(r, "DocumentoFirmado"))).getSignedContent().getContent(), StandardCharsets.UTF_8);
		String recibi = entre(r, "Recibi");
		assertTrue(comprobar(interno, recibi).contains("<CodigoRespuesta>OK</CodigoRespuesta>"));
		// Changing one date in the internal XML must break the signature, and an unusable Recibi
		// must give the error text.
		assertTrue(comprobar(interno.replace("2030-12-31", "2031-12-31"), recibi).contains("La firma no es valida"));
		assertTrue(comprobar(interno, "bm8=").contains("Ha ocurrido un error"));
	}
}
