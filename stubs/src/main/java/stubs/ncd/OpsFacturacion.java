// Stand-in for the regional node's billing facade (FacadeACGF: billing, private billing,
// dispensation information) and secretaria facade (FacadeACGS: actions, messages,
// synchronisation, colegiado/pharmacy/mutua look-ups). The AGF XML arrives as it was sent
// (root = schema name, e.g. tns:PeticionPlataformaFacturacion); the answer is the response the
// handler names, in the request's version, with //CodigoRespuesta = the node's OK code. Totals come
// from the billed lines; billed lines are kept per pharmacy for the information request; actions
// and invoices leave a message for the pharmacy (ListaMensajes, PeticionSincronizacion); look-ups
// answer for the colegiado, pharmacy or member asked for (Galician province prefix 15/27/32/36).
package stubs.ncd;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Element;

final class OpsFacturacion {

	/** What an operation writes after RespuestaOperacion: its description and body. */
	private interface Op {
		String[] responder(Element peticion) throws Fallo;
	}

	private static final class Linea {
		String periodo, idReceta, codigoNacional, factura;
		int envases;
		BigDecimal importe;
	}

	private final class Mensaje {
		final String id = String.valueOf(siguienteMensaje++), fecha = Estado.fecha(System.currentTimeMillis()), asunto, texto;

		Mensaje(String asunto, String texto) {
			this.asunto = asunto;
			this.texto = texto;
		}
	}

	private static final String[][] PROVINCIAS = { { "15", "A CORUNA", "SANTIAGO DE COMPOSTELA" }, { "27", "LUGO", "MONFORTE DE LEMOS" },
			{ "32", "OURENSE", "VERIN" }, { "36", "PONTEVEDRA", "VIGO" } };
	private static final String[][] MUTUAS = { { "MUFACE", "MUTUALIDAD GENERAL DE FUNCIONARIOS CIVILES DEL ESTADO" },
			{ "ISFAS", "INSTITUTO SOCIAL DE LAS FUERZAS ARMADAS" }, { "MUGEJU", "MUTUALIDAD GENERAL JUDICIAL" } };
	private static final String[] NOMES = { "MARTA", "PABLO", "LUCIA", "DAVID", "NOELIA", "BRAIS" };
	private static final String[] APELIDOS = { "BOUZAS", "LAGO", "SEOANE", "CARBALLO", "DOCAMPO", "FRAGA" };

	private final String ok;
	private final Map<String, List<Linea>> lineas = new LinkedHashMap<String, List<Linea>>(); // by pharmacy
	private final Map<String, List<Mensaje>> mensajes = new LinkedHashMap<String, List<Mensaje>>(); // by pharmacy
	private int siguienteFactura = 1, siguienteAccion = 1, siguienteMensaje = 1;

	OpsFacturacion(String okNcd) {
		this.ok = okNcd;
	}

	/** Registers the operations by request root in the ACGF and ACGS tables of Operaciones. */
	void alta(Map<String, Operaciones.OpNcd> acgf, Map<String, Operaciones.OpNcd> acgs) {
		String ns = "http://NCD/eReceita/request/", pyr = ns + "peticionesyrespuestas/";
		acgf.put("PeticionPlataformaFacturacion", op("RespuestaPeticionFacturacion", pyr, p -> facturar(p, false)));
		acgf.put("PeticionPlataformaFacturacionPrivada", op("RespuestaPeticionFacturacionPrivada", pyr, p -> facturar(p, true)));
		acgf.put("PeticionInformacionDispensaciones", op("RespuestaPeticionInformacionDispensaciones", ns + "PeticionInformacionDispensaciones", this::informacion));
		acgs.put("peticionAccion", op("RespuestaAccion", ns, this::accion));
		acgs.put("ListaMensajes", op("ListaMensajesSec", ns, this::listaMensajes));
		acgs.put("PeticionSincronizacion", op("RespuestaSincronizacion", ns, this::sincronizacion));
		acgs.put("ConsultaColegiado", op("RespConsultaColegiado", ns, this::consultaColegiado));
		acgs.put("ConsultaFarmacia", op("RespConsultaFarmacia", ns, this::consultaFarmacia));
		acgs.put("ConsultaMutua", op("RespuestaConsultaMutua", ns, this::consultaMutua));
	}

	/** Wraps an operation: root raiz in namespace base[/raiz]/v<version>, RespuestaOperacion first. */
	private Operaciones.OpNcd op(String raiz, String base, Op op) {
		return peticion -> {
			String v = version(peticion);
			String[] r;
			synchronized (this) {
				r = op.responder(peticion);
			}
			String ns = (base.endsWith("/") ? base + raiz : base) + "/v" + v.replace('.', '_');
			return new Xml.W().open("tns:" + raiz, "xmlns:tns", ns, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance",
					"xsi:schemaLocation", raiz + "_" + v + ".xsd").raw(Operaciones.operacion(ok, "Operacion realizada correctamente", r[0]))
					.raw(r[1]).close("tns:" + raiz).toString();
		};
	}

	/** The request's version: from its schemaLocation (Name_1.3.xsd), else from its namespace (.../v1_3). */
	private static String version(Element e) {
		String s = Xml.attr(e, "schemaLocation").trim();
		if (s.matches(".*_\\d+\\.\\d+\\.xsd")) return s.replaceFirst(".*_(\\d+\\.\\d+)\\.xsd", "$1");
		String ns = String.valueOf(e.getNamespaceURI());
		return ns.matches(".*/v\\d+_\\d+") ? ns.replaceFirst(".*/v(\\d+)_(\\d+)", "$1.$2") : "1.0";
	}

	// ---------------------------------------------------------------------------------------------
	// FacadeACGF

	/** Billing (private: for a mutua): totals from the billed lines; the lines are kept for the pharmacy. */
	private String[] facturar(Element p, boolean privada) throws Fallo {
		String farmacia = farmacia(p), periodo = Xml.requerido(p, "Periodo");
		if (!periodo.matches("\\d{4}-(0[1-9]|1[0-2])")) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: Periodo " + periodo + " (aaaa-mm)");
		String mutua = privada ? mutua(Xml.requerido(p, "CodigoMutua"))[0] : null;
		String factura = String.format("F%s-%06d", farmacia, siguienteFactura);
		List<Linea> nuevas = new ArrayList<Linea>();
		BigDecimal total = BigDecimal.ZERO, aportacion = BigDecimal.ZERO;
		int envases = 0;
		for (Element e : Xml.children(p)) {
			if (!Xml.name(e).equals("LineaFacturacion")) continue;
			Linea l = new Linea();
			l.periodo = periodo;
			l.factura = factura;
			l.idReceta = Xml.requerido(e, "IdReceta");
			l.codigoNacional = Xml.requerido(e, "CodigoNacional");
			String n = Xml.requerido(e, "NumeroEnvases");
			if (!n.matches("\\d{1,4}")) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: NumeroEnvases " + n);
			l.envases = Integer.parseInt(n);
			l.importe = numero(e, "PVP").multiply(BigDecimal.valueOf(l.envases));
			envases += l.envases;
			total = total.add(l.importe);
			aportacion = aportacion.add(numero(e, "Aportacion"));
			nuevas.add(l);
		}
		if (nuevas.isEmpty()) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: la factura no tiene lineas");
		String declarado = Xml.text(p, "ImporteTotal");
		if (!declarado.isEmpty() && numero(p, "ImporteTotal").compareTo(total) != 0)
			throw Fallo.ncd(Fallo.DENEGADO, "Factura rechazada: ImporteTotal " + declarado + " no coincide con las lineas (" + total + ")");
		siguienteFactura++;
		lineas.computeIfAbsent(farmacia, f -> new ArrayList<Linea>()).addAll(nuevas);
		BigDecimal aFacturar = total.subtract(aportacion);
		mensaje(farmacia, "Factura " + factura + " recibida", "Periodo " + periodo + ": " + nuevas.size() + " lineas, importe a facturar " + aFacturar
				+ (mutua == null ? "" : " a " + mutua));
		String cuerpo = new Xml.W().open("Factura").el("IdFactura", factura).el("CodigoFarmacia", farmacia).el("CodigoMutua", mutua)
				.el("Periodo", periodo).el("NumeroLineas", nuevas.size()).el("NumeroEnvases", envases).el("ImporteTotal", total)
				.el("ImporteAportacion", aportacion).el("ImporteAFacturar", aFacturar).close("Factura").toString();
		return new String[] { "Factura " + factura + " aceptada: " + nuevas.size() + " linea(s)", cuerpo };
	}

	/** The dispensations the node holds for the pharmacy (billed lines), optionally of one Periodo. */
	private String[] informacion(Element p) throws Fallo {
		String farmacia = farmacia(p), periodo = Xml.anyText(p, "Periodo");
		Xml.W w = new Xml.W().el("CodigoFarmacia", farmacia).open("ListaDispensaciones");
		int n = 0;
		BigDecimal total = BigDecimal.ZERO;
		for (Linea l : lineas.getOrDefault(farmacia, new ArrayList<Linea>())) {
			if (!periodo.isEmpty() && !periodo.equals(l.periodo)) continue;
			n++;
			total = total.add(l.importe);
			w.open("Dispensacion").el("IdReceta", l.idReceta).el("CodigoNacional", l.codigoNacional).el("NumeroEnvases", l.envases)
					.el("Importe", l.importe).el("Periodo", l.periodo).el("IdFactura", l.factura).close("Dispensacion");
		}
		w.close("ListaDispensaciones").el("NumeroDispensaciones", n).el("ImporteTotal", total);
		return new String[] { n + " dispensacion(es)", w.toString() };
	}

	// ---------------------------------------------------------------------------------------------
	// FacadeACGS

	/** An action asked of the secretaria: registered with an id; the pharmacy gets a message. */
	private String[] accion(Element p) throws Fallo {
		String farmacia = farmacia(p), accion = Xml.requerido(p, "Accion"), colegiado = Xml.anyText(p, "NumeroColegiado");
		if (!colegiado.isEmpty()) provincia(colegiado, "colegiado");
		String id = String.format("A%06d", siguienteAccion++);
		mensaje(farmacia, "Accion " + id + " registrada", accion + ": " + Xml.anyText(p, "Texto"));
		String cuerpo = new Xml.W().el("IdAccion", id).el("CodigoFarmacia", farmacia).el("NumeroColegiado", colegiado.isEmpty() ? null : colegiado)
				.el("Accion", accion).el("Estado", "REGISTRADA").toString();
		return new String[] { "Accion " + id + " registrada", cuerpo };
	}

	private String[] listaMensajes(Element p) throws Fallo {
		return novedades(farmacia(p), "", "ListaMensajes");
	}

	/** The pharmacy's messages newer than FechaUltimaSincronizacion, and the new synchronisation date. */
	private String[] sincronizacion(Element p) throws Fallo {
		String desde = Xml.anyText(p, "FechaUltimaSincronizacion");
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			f.setLenient(false);
			if (!desde.isEmpty()) f.parse(desde);
		} catch (ParseException e) {
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: FechaUltimaSincronizacion " + desde + " (aaaa-mm-ddThh:mm:ss)");
		}
		String[] r = novedades(farmacia(p), desde, "Novedades");
		r[1] = new Xml.W().el("FechaSincronizacion", Estado.fecha(System.currentTimeMillis())).raw(r[1]).toString();
		return r;
	}

	private String[] novedades(String farmacia, String desde, String lista) {
		Xml.W w = new Xml.W().el("CodigoFarmacia", farmacia).open(lista);
		int n = 0;
		for (Mensaje m : mensajes(farmacia))
			if (m.fecha.compareTo(desde) > 0) {
				n++;
				w.open("Mensaje").el("IdMensaje", m.id).el("Fecha", m.fecha).el("Asunto", m.asunto).el("Texto", m.texto).close("Mensaje");
			}
		return new String[] { n + " mensaje(s)", w.close(lista).el("NumeroMensajes", n).toString() };
	}

	private String[] consultaColegiado(Element p) throws Fallo {
		String numero = Xml.requerido(p, "NumeroColegiado");
		String[] prov = provincia(numero, "colegiado");
		Random r = new Random(numero.hashCode());
		String cuerpo = new Xml.W().open("Colegiado").el("NumeroColegiado", numero).el("Nombre", NOMES[r.nextInt(NOMES.length)])
				.el("Apellidos", APELIDOS[r.nextInt(APELIDOS.length)] + " " + APELIDOS[r.nextInt(APELIDOS.length)])
				.el("Colegio", "COLEXIO OFICIAL DE FARMACEUTICOS DE " + prov[1]).el("Situacion", "EJERCIENTE").close("Colegiado").toString();
		return new String[] { "Colegiado " + numero, cuerpo };
	}

	private String[] consultaFarmacia(Element p) throws Fallo {
		String codigo = farmacia(p);
		String[] prov = provincia(codigo, "farmacia");
		Random r = new Random(codigo.hashCode());
		String cuerpo = new Xml.W().open("Farmacia").el("CodigoFarmacia", codigo)
				.el("Titular", NOMES[r.nextInt(NOMES.length)] + " " + APELIDOS[r.nextInt(APELIDOS.length)])
				.el("Municipio", prov[2]).el("Provincia", prov[1]).el("Situacion", "ABIERTA").close("Farmacia").toString();
		return new String[] { "Farmacia " + codigo, cuerpo };
	}

	private String[] consultaMutua(Element p) throws Fallo {
		String[] m = mutua(Xml.requerido(p, "CodigoMutua"));
		String afiliado = Xml.requerido(p, "NumeroAfiliado");
		if (!afiliado.matches("\\d{6,12}")) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: NumeroAfiliado " + afiliado);
		String cuerpo = new Xml.W().open("Mutua").el("CodigoMutua", m[0]).el("Nombre", m[1]).close("Mutua").open("Afiliado")
				.el("NumeroAfiliado", afiliado).el("Situacion", "ALTA")
				.close("Afiliado").toString();
		return new String[] { "Afiliado " + afiliado + " de " + m[0], cuerpo };
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	/** CodigoFarmacia of the request; an unknown province gives 201. */
	private static String farmacia(Element p) throws Fallo {
		String codigo = Xml.requerido(p, "CodigoFarmacia");
		provincia(codigo, "farmacia");
		return codigo;
	}

	/** Province of a pharmacy code (6 digits) or colegiado number (8 digits) by its first two digits. */
	private static String[] provincia(String codigo, String que) throws Fallo {
		if (!codigo.matches(que.equals("farmacia") ? "\\d{6}" : "\\d{8}"))
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: " + que + " " + codigo);
		for (String[] p : PROVINCIAS)
			if (codigo.startsWith(p[0])) return p;
		throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ningun registro asociado: " + que + " " + codigo);
	}

	private static String[] mutua(String codigo) throws Fallo {
		for (String[] m : MUTUAS)
			if (m[0].equalsIgnoreCase(codigo)) return m;
		throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ningun registro asociado: mutua " + codigo);
	}

	private static BigDecimal numero(Element e, String nombre) throws Fallo {
		try {
			return new BigDecimal(Xml.requerido(e, nombre).replace(',', '.'));
		} catch (NumberFormatException x) {
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: " + nombre + " no es un numero");
		}
	}

	/** The pharmacy's messages; the first time, the secretaria's billing calendar notice. */
	private List<Mensaje> mensajes(String farmacia) {
		List<Mensaje> l = mensajes.get(farmacia);
		if (l == null) {
			mensajes.put(farmacia, l = new ArrayList<Mensaje>());
			l.add(new Mensaje("Calendario de facturacion", "Entregue la facturacion del mes antes del dia 5 del mes siguiente"));
		}
		return l;
	}

	private void mensaje(String farmacia, String asunto, String texto) {
		mensajes(farmacia).add(new Mensaje(asunto, texto));
	}
}
