// Stand-in for the regional node (NCD/PDS): its narcotics services. The node keeps,
// per pharmacy (equipment CN), the books it registered (their periods), every movement registered
// through a book or on its own (so a retried movement, the declaration and the e-tickets see them)
// and the declarations. Each registered document the pharmacist signed gets a receipt ("Recibi"):
// the node's SHA-1 SignedData over Base64(SHA-1(signed document)), what GestorComprobarFirma checks.
package stubs.ncd;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

final class OpsEstupefacientes {

	/** Operaciones.pds(operation, response root, charset the API decodes with, op). */
	interface Alta {
		void pds(String operacion, String raizRespuesta, String charset, Operaciones.OpPds op);
	}

	// The node's narcotics codes (PDS):
	static final String SIN_LIBRO = "ES0001"; // No hay libro registrado para la fecha del movimiento
	static final String DUPLICADO = "ES0002"; // Movimiento ya registrado
	static final String FIRMA = "ES0003"; // Firma del farmaceutico no valida
	static final String DECLARACION = "ES0004"; // La declaracion no cuadra con los movimientos registrados

	/** The official list the node serves (code, name, product type). */
	private static final String[][] LISTA = {
			{ "656757", "CLORURO MORFICO 1% INYECTABLE 10 AMPOLLAS 1ML", "medicamento" },
			{ "712570", "FENTANILO 25 MCG/H 5 PARCHES TRANSDERMICOS", "medicamento" },
			{ "663211", "METADONA HIDROCLORURO 5 MG 20 COMPRIMIDOS", "medicamento" },
			{ "S00101", "MORFINA HIDROCLORURO", "sustancia" },
			{ "S00102", "CODEINA FOSFATO", "sustancia" } };

	static final class Movimiento {
		String id, fecha, codigo, nombre, tipo, unidad, xml, registro;
		BigDecimal valor;
		int eticket;
	}

	/** The node's narcotics data (kept in Estado). */
	static final class Libros {
		private final Map<String, List<String[]>> periodos = new LinkedHashMap<String, List<String[]>>();
		private final Map<String, Map<String, Movimiento>> movimientos = new LinkedHashMap<String, Map<String, Movimiento>>();
		private final List<String> declaraciones = new ArrayList<String>();
		private int siguienteEticket = 1;

		private Map<String, Movimiento> de(String farmacia) {
			Map<String, Movimiento> m = movimientos.get(farmacia);
			if (m == null) movimientos.put(farmacia, m = new LinkedHashMap<String, Movimiento>());
			return m;
		}

		private boolean cubre(String farmacia, String fecha) {
			List<String[]> l = periodos.get(farmacia);
			if (l != null) for (String[] p : l)
				if (dia(p[0]).compareTo(dia(fecha)) <= 0 && dia(fecha).compareTo(dia(p[1])) <= 0) return true;
			return false;
		}

		synchronized String volcar() {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, List<String[]>> e : periodos.entrySet())
				for (String[] p : e.getValue()) b.append("libro farmacia=").append(e.getKey()).append(' ').append(p[0]).append(" - ").append(p[1]).append('\n');
			for (Map.Entry<String, Map<String, Movimiento>> e : movimientos.entrySet())
				for (Movimiento m : e.getValue().values())
					b.append("movimiento ").append(m.id).append(" farmacia=").append(e.getKey()).append(" fecha=").append(m.fecha).append(' ')
							.append(m.tipo).append(' ').append(m.valor).append(' ').append(m.unidad).append(" cn=").append(m.codigo)
							.append(" eticket=").append(m.eticket).append('\n');
			for (String d : declaraciones) b.append("declaracion ").append(d).append('\n');
			return b.toString();
		}
	}

	private final Pds pds;
	private final Libros libros;

	private OpsEstupefacientes(Pds pds, Libros libros) {
		this.pds = pds;
		this.libros = libros;
	}

	static void registrar(Alta alta, Pds pds, Estado estado) {
		OpsEstupefacientes o = new OpsEstupefacientes(pds, estado.libros);
		// The API decodes these as Windows-1252
		alta.pds("descargaEstupefacientes", "RespuestaDescargaEstupefacientes", "windows-1252", o::lista);
		alta.pds("descargaEstupefacientesACCDR", "RespuestaDescargaEstupefacientesACCDR", "windows-1252", o::lista);
		// Answers in UTF-8
		alta.pds("estupefacientes_RegistrarLibro", "RespuestaRegistrarLibroContabilidad", "UTF-8", o::libro);
		alta.pds("estupefacientes_RegistrarMovimiento", "RespuestaRegistrarMovimiento", "UTF-8", o::movimientos);
		alta.pds("estupefacientes_RegistrarDeclaracion", "RespuestaRegistrarDeclaracion", "UTF-8", o::declaracion);
		alta.pds("estupefacientes_DescargaEtickets", "RespuestaDescargaEtickets", "UTF-8", o::etickets);
	}

	/** The narcotics list, or the products asked for by CodigoNacional (ND0000 when one is not on it). */
	private Operaciones.Respuesta lista(Operaciones.Peticion p) throws Fallo {
		List<String> pedidos = new ArrayList<String>();
		recoger(p.xml, "CodigoNacional", pedidos);
		Xml.W w = new Xml.W().open("ListaEstupefacientes");
		int n = 0;
		for (String[] e : LISTA)
			if (pedidos.isEmpty() || pedidos.contains(e[0])) {
				w.open("Estupefaciente").el("CodigoNacional", e[0]).el("Nombre", e[1]).el("TipoProducto", e[2]).close("Estupefaciente");
				n++;
			}
		if (n < pedidos.size()) throw Fallo.pds(Fallo.NO_DEFINIDO, "Algun producto pedido no figura en la lista de estupefacientes: " + pedidos);
		return new Operaciones.Respuesta(n + " estupefaciente(s)", w.close("ListaEstupefacientes").toString());
	}

	/** A book: its period is registered, and so are the movements it carries. */
	private Operaciones.Respuesta libro(Operaciones.Peticion p) throws Fallo {
		Element firmado = Xml.any(p.xml, "LibroFirmado");
		byte[][] contenido = new byte[1][];
		Element doc = documento(p, Xml.text(firmado, "DocumentoFirmado"), contenido);
		String inicio = Xml.text(doc, "InicioPeriodo"), fin = Xml.text(doc, "FinPeriodo");
		if (inicio.isEmpty() || fin.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo InicioPeriodo/FinPeriodo no puede ser nulo");
		int n = 0;
		synchronized (libros) {
			List<String[]> l = libros.periodos.get(p.farmacia);
			if (l == null) libros.periodos.put(p.farmacia, l = new ArrayList<String[]>());
			l.add(new String[] { inicio, fin });
			for (Element m : Xml.children(Xml.path(doc, "Movimientos")))
				if (!libros.de(p.farmacia).containsKey(Xml.text(m, "IdentificadorMovimiento"))) {
					guardar(p.farmacia, m);
					n++;
				}
		}
		String cuerpo = new Xml.W().open("Libro").el("InicioPeriodo", inicio).el("FinPeriodo", fin).el("MovimientosRegistrados", n)
				.close("Libro").el("Recibi", recibi(contenido[0])).toString();
		return new Operaciones.Respuesta("Libro de contabilidad registrado", cuerpo);
	}

	/** Movements, all or none: each needs a registered book for its date and a new identifier. */
	private Operaciones.Respuesta movimientos(Operaciones.Peticion p) throws Fallo {
		List<Element> docs = new ArrayList<Element>();
		List<byte[]> contenidos = new ArrayList<byte[]>();
		for (Element f : Xml.children(p.xml)) {
			if (!Xml.name(f).equals("MovimientoFirmado")) continue;
			byte[][] c = new byte[1][];
			docs.add(documento(p, Xml.text(f, "DocumentoFirmado"), c));
			contenidos.add(c[0]);
		}
		if (docs.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo MovimientoFirmado no puede ser nulo");
		Xml.W w = new Xml.W();
		synchronized (libros) {
			for (Element m : docs) {
				String id = Xml.text(m, "IdentificadorMovimiento"), fecha = Xml.text(m, "FechaMovimiento");
				if (libros.de(p.farmacia).containsKey(id)) throw Fallo.pds(DUPLICADO, "El movimiento " + id + " ya esta registrado");
				if (!libros.cubre(p.farmacia, fecha))
					throw Fallo.pds(SIN_LIBRO, "No hay libro de contabilidad registrado que cubra la fecha " + fecha + " del movimiento " + id);
			}
			for (int i = 0; i < docs.size(); i++) {
				Movimiento m = guardar(p.farmacia, docs.get(i));
				w.open("MovimientoRegistrado").el("IdentificadorMovimiento", m.id).el("NumeroEticket", m.eticket)
						.el("Recibi", recibi(contenidos.get(i))).close("MovimientoRegistrado");
			}
		}
		return new Operaciones.Respuesta(docs.size() + " movimiento(s) registrado(s)", w.toString());
	}

	/** A declaration; each line's Entrada must equal the entries registered for that product in the period. */
	private Operaciones.Respuesta declaracion(Operaciones.Peticion p) throws Fallo {
		byte[][] contenido = new byte[1][];
		Element doc = documento(p, Xml.text(Xml.any(p.xml, "DeclaracionFirmada"), "DocumentoFirmado"), contenido);
		String periodo = Xml.text(doc, "Periodo"), tipo = Xml.text(doc, "TipoDeclaracion");
		if (periodo.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo Periodo no puede ser nulo");
		int n = 0;
		synchronized (libros) {
			List<Movimiento> delPeriodo = new ArrayList<Movimiento>();
			for (Movimiento m : libros.de(p.farmacia).values())
				if (m.fecha.startsWith(periodo)) delPeriodo.add(m);
			for (Element linea : Xml.children(Xml.path(doc, "LineasProductos"))) {
				String codigo = Xml.text(linea, "Producto/Codigo"), nombre = Xml.text(linea, "Producto/Nombre");
				BigDecimal registrada = BigDecimal.ZERO;
				for (Movimiento m : delPeriodo)
					if ((codigo.isEmpty() ? nombre.equals(m.nombre) : codigo.equals(m.codigo)) && "entrada".equalsIgnoreCase(m.tipo))
						registrada = registrada.add(m.valor);
				BigDecimal declarada = numero(Xml.text(linea, "Entrada/Valor"));
				if (declarada.compareTo(registrada) != 0)
					throw Fallo.pds(DECLARACION, "La entrada declarada de " + (codigo.isEmpty() ? nombre : codigo) + " en " + periodo + " ("
							+ declarada + ") no coincide con la de los movimientos registrados (" + registrada + ")");
			}
			n = delPeriodo.size();
			libros.declaraciones.add("farmacia=" + p.farmacia + " periodo=" + periodo + " tipo=" + tipo + " movimientos=" + n);
		}
		String cuerpo = new Xml.W().open("Declaracion").el("Periodo", periodo).el("TipoDeclaracion", tipo).el("MovimientosPeriodo", n)
				.close("Declaracion").el("Recibi", recibi(contenido[0])).toString();
		return new Operaciones.Respuesta("Declaracion registrada", cuerpo);
	}

	/** The e-tickets of the pharmacy's registered movements dated FechaDesde..FechaHasta (UTF-16LE XML signed by the node). */
	private Operaciones.Respuesta etickets(Operaciones.Peticion p) throws Fallo {
		String desde = Xml.anyText(p.xml, "FechaDesde"), hasta = Xml.anyText(p.xml, "FechaHasta");
		if (desde.isEmpty() || hasta.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo FechaDesde/FechaHasta no puede ser nulo");
		Xml.W w = new Xml.W().open("ListaEtickets");
		int n = 0;
		synchronized (libros) {
			for (Movimiento m : libros.de(p.farmacia).values()) {
				if (dia(m.fecha).compareTo(dia(desde)) < 0 || dia(m.fecha).compareTo(dia(hasta)) > 0) continue;
				String ticket = "<DocFirmaEticketMovimiento><NumeroEticket>" + m.eticket + "</NumeroEticket><FechaRegistro>" + m.registro
						+ "</FechaRegistro>" + m.xml + "</DocFirmaEticketMovimiento>";
				w.el("Eticket", Transporte.b64(pds.firmar(ticket.getBytes(StandardCharsets.UTF_16LE), true)));
				n++;
			}
		}
		return new Operaciones.Respuesta(n + " eticket(s) entre " + desde + " y " + hasta, w.close("ListaEtickets").toString());
	}

	// ---------------------------------------------------------------------------------------------

	/** Opens a document the pharmacist signed with the card (attached CMS): it must verify and be the card holder's. */
	private Element documento(Operaciones.Peticion p, String b64, byte[][] contenido) throws Fallo {
		if (b64 == null || b64.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo DocumentoFirmado no puede ser nulo");
		Pds.Firmado f;
		try {
			f = pds.verificar(b64);
		} catch (Fallo e) {
			throw Fallo.pds(FIRMA, "Firma del farmaceutico no valida: " + e.getMessage());
		}
		if (!Operaciones.dn(f.firmante, "SERIALNUMBER").equals(p.colegiado))
			throw Fallo.pds(Fallo.COLEGIADO, "El documento no lo firma el farmaceutico con Nro. de colegiado " + p.colegiado);
		contenido[0] = f.contenido;
		try {
			return Xml.parse(new String(f.contenido, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw Fallo.pds(Fallo.PARSEO, "Error al parsear el documento firmado");
		}
	}

	/** Keeps a movement (the element whose children are its fields) with its e-ticket number. */
	private Movimiento guardar(String farmacia, Element e) throws Fallo {
		Movimiento m = new Movimiento();
		m.id = Xml.text(e, "IdentificadorMovimiento");
		m.fecha = Xml.text(e, "FechaMovimiento");
		if (m.id.isEmpty() || m.fecha.isEmpty())
			throw Fallo.pds(Fallo.NULO, "El campo IdentificadorMovimiento/FechaMovimiento no puede ser nulo");
		m.codigo = Xml.text(e, "Producto/Codigo");
		m.nombre = Xml.text(e, "Producto/Nombre");
		m.tipo = Xml.text(e, "TipoMovimiento/Tipo");
		m.unidad = Xml.text(e, "Cantidad/Unidad");
		m.valor = numero(Xml.text(e, "Cantidad/Valor"));
		m.registro = Estado.fecha(System.currentTimeMillis());
		StringBuilder b = new StringBuilder();
		for (Element c : Xml.children(e)) b.append(texto(c));
		m.xml = b.toString();
		m.eticket = libros.siguienteEticket++;
		libros.de(farmacia).put(m.id, m);
		return m;
	}

	/** The receipt of a signed document: SignedData(Base64(SHA-1(document))) by the node, Base64. */
	private String recibi(byte[] documento) {
		try {
			byte[] huella = Transporte.b64(MessageDigest.getInstance("SHA-1").digest(documento)).getBytes(StandardCharsets.US_ASCII);
			return Transporte.b64(pds.firmar(huella, true));
		} catch (Exception e) {
			throw new IllegalStateException("recibi", e);
		}
	}

	private static void recoger(Element e, String nombre, List<String> valores) {
		for (Element c : Xml.children(e)) {
			if (Xml.name(c).equals("Cabecera")) continue;
			if (Xml.name(c).equals(nombre)) valores.add(Xml.text(c));
			else recoger(c, nombre, valores);
		}
	}

	private static BigDecimal numero(String s) throws Fallo {
		try {
			return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.replace(',', '.'));
		} catch (NumberFormatException e) {
			throw Fallo.pds(Fallo.NO_DEFINIDO, "Cantidad no valida: " + s);
		}
	}

	private static String dia(String fecha) {
		return fecha.length() > 10 ? fecha.substring(0, 10) : fecha;
	}

	private static String texto(Element e) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter s = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(s));
			return s.toString();
		} catch (Exception x) {
			throw new IllegalStateException("xml", x);
		}
	}
}
