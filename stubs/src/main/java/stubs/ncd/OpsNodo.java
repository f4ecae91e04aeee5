// Stand-in for the regional node (NCD): its own services, which the API reaches through
// SenderNoSergas with no PDS cryptography. Answers carry a tns-prefixed
// root in the response namespace the handler names (the API passes prefixed roots on unchanged) and
// RespuestaOperacion/CodigoRespuesta = the node's OK code; refusals are envelope errors (Fallo.ncd).
//   E-tickets: dispensations made for the pharmacy elsewhere (POST /admin/nodo/eticket?paciente=CIP
//       [&anulada=true] dispenses the patient's first pending e-prescription of Estado); the download
//       lists the unconfirmed ones (Fecha_desde/Fecha_hasta filter by date), in the request's version;
//       the confirmation marks them; the info request answers one by CodigoDispensacion.
//   The pharmacy's inbox: POST /admin/nodo/mensaje?asunto=..&texto=..[&urgente=true][&fecha=..] queues
//       a message; a query hands out the pending ones dated in [Fecha_desde, Fecha_hasta) once, or
//       answers "La farmacia no tiene mensajes pendientes".
//   Mutuas, MUFACE, pharmacy dispensation uploads and billing statements: batches checked line
//       by line (required fields, amounts), kept and totalled; dispensation codes already received
//       are counted apart.
//   Vouchers: Operacion alta/consulta/canje on the voucher the Mensaje names.
//   Tokens (SEVEM 1.0/2.0, notified prices, private e-prescription): the signed and encrypted
//       message must open with the node's key; Usuario and Clave must be given.
//   SEVEM alerts (POST /admin/nodo/alerta?pc=..&sn=..[&lote=..]): listed, then justified once.
//   Value lists by CodigoLista; interchange sets: a newer Version than the request's is offered
//       at http://127.0.0.1:<port>/conjuntos/ci_<v>.zip (POST /admin/nodo/conjunto?version=N publishes one).
// POST /admin/nodo/ocupado?op=<name>&veces=N makes the next N requests of that service (names in the
// constructor) answer 204 "Nodo ocupado", which shows the API's retries (api.reintentar.frases).
package stubs.ncd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class OpsNodo {
	private static final String PYR = "http://NCD/eReceita/request/peticionesyrespuestas/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final Pattern FECHA = Pattern.compile("\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}:\\d{2})?");

	/** What a service answers: description and body (after RespuestaOperacion). */
	private interface Servicio {
		String[] responder(Element peticion) throws Fallo;
	}

	private static final class Eticket {
		String codigo, receta, paciente, cn, nombre, fecha;
		int envases;
		boolean anulada, confirmada;
	}

	private static final class Mensaje {
		String id, fecha, asunto, texto;
		boolean urgente, entregado;
	}

	private static final class Alerta {
		String codigo, fecha, pc, sn, lote, justificacion;
	}

	/** Value lists: code, then code/description pairs. */
	private static final String[][] LISTAS = { { "PROVINCIAS", "1", "PONTEVEDRA", "2", "A CORU\u00d1A", "3", "LUGO", "4", "OURENSE" },
			{ "TIPOS_IVA", "S", "SUPERREDUCIDO 4%", "R", "REDUCIDO 10%", "G", "GENERAL 21%" },
			{ "ORGANISMOS", "MUFACE", "MUTUALIDAD GENERAL DE FUNCIONARIOS CIVILES DEL ESTADO", "ISFAS",
					"INSTITUTO SOCIAL DE LAS FUERZAS ARMADAS", "MUGEJU", "MUTUALIDAD GENERAL JUDICIAL" },
			{ "MOTIVOS_ANULACION", "1", "ERRO NA DISPENSACI\u00d3N", "2", "DEVOLUCI\u00d3N DO PACIENTE", "3", "RECEITA NON V\u00c1LIDA" } };
	/** Interchange groups: active ingredient, then national codes of interchangeable packs. */
	private static final String[][] GRUPOS = { { "PARACETAMOL 1 G", "712729", "663534", "654712" },
			{ "OMEPRAZOL 20 MG", "660183", "650376", "712684" }, { "IBUPROFENO 600 MG", "650861", "697319" } };

	private final Pds pds;
	private final Estado estado;
	private final String ok;
	private final Map<String, Eticket> etickets = new LinkedHashMap<String, Eticket>();
	private final List<Mensaje> mensajes = new ArrayList<Mensaje>();
	private final Map<String, Alerta> alertas = new LinkedHashMap<String, Alerta>();
	private final Map<String, String[]> vales = new LinkedHashMap<String, String[]>(); // code -> importe, estado
	private final Map<String, String> codigos = new LinkedHashMap<String, String>(); // dispensation codes received
	private final List<String> recibidos = new ArrayList<String>(); // batches and tokens, for the dump
	private final Map<String, Integer> peticiones = new LinkedHashMap<String, Integer>(), ocupado = new HashMap<String, Integer>();
	private int siguiente = 1, versionCI = 3, puerto;

	OpsNodo(Pds pds, Estado estado, String okNcd, Map<String, Operaciones.OpNcd> ncd) {
		this.pds = pds;
		this.estado = estado;
		this.ok = okNcd;
		estado.anexos.add(this);
		String v10 = "/v1_0";
		alta(ncd, "etickets", null, this::etickets, "tipoPeticionDescargaEtickets", "tipoPeticionDispensacionesOffLine");
		alta(ncd, "confirmacion", "RespuestaConfirmacionDispensacionesOffLine" + v10, this::confirmacion,
				"PeticionConfirmacionDispensacionesOffLine");
		alta(ncd, "infoEticket", null, this::infoEticket, "tipoPeticionInfoETicket", "PeticionInfoETicket");
		alta(ncd, "mensajes", null, this::mensajes, "tipoPeticionConsultamensajesFarmacia");
		alta(ncd, "mutua", "RespuestaMutuaPrivada" + v10, r -> lote(r, "Dispensacion", "PVP", false, "CodigoMedicamento"), "Datos");
		alta(ncd, "muface", "NCD_RespuestaDispensacionesFarmaciaNodofarma" + v10 + " RespuestaDispensaciones",
				r -> lote(r, "Dispensacion", "PVP", false, "CodigoNacional"), "DispensacionesFarmaciaNodofarma",
				"PeticionDispensacionesFarmaciaNodofarma");
		alta(ncd, "dispensaciones", "http://NCD/eReceita/request/RespuestaAccion" + v10,
				r -> lote(r, "DispensacionFarmacia", null, true, "CodigoDispensacion", "IdReceta"), "tipoPeticionDispensacionesFarmacia",
				"PeticionDispensacionesFarmacia", "DispensacionesFarmacia");
		alta(ncd, "estadillos", "RespuestaEstadillosFacturacion" + v10 + " RespuestaEstadillos", this::estadillo, "DatosEstadillo");
		alta(ncd, "vales", "NCD_Respuesta_Vales" + v10 + " RespuestaVales", this::vale, "PeticionVales");
		alta(ncd, "sevem", null, r -> token(r, "MensajeSevem"), "PeticionTokenSevem");
		alta(ncd, "precios", "RespuestaTokenPreciosNotificados" + v10, r -> token(r, "MensajePreciosNotificados"),
				"PeticionTokenPreciosNotificados");
		alta(ncd, "privada", "RespuestaTokenRecetaElectronicaPrivada" + v10, r -> token(r, "MensajeRecetaElectronicaPrivada"),
				"PeticionTokenRecetaElectronicaPrivada");
		alta(ncd, "alertas", "http://NCD/eReceita/request/RespuestaConsultaAlertasSevem" + v10, this::alertas,
				"tipoPeticionConsultaAlertasSevem", "PeticionConsultaAlertasSevem");
		alta(ncd, "justificacion", "http://NCD/eReceita/request/RespuestaJustificacionAlertasSevem" + v10, this::justificar,
				"tipoPeticionJustificacionAlertasSevem", "PeticionJustificacionAlertasSevem");
		alta(ncd, "listaValores", "RespuestaConsultaListaValores" + v10, this::lista, "tipoPeticionConsultaListaValores",
				"PeticionConsultaListaValores");
		alta(ncd, "conjuntos", "RespuestaConsultaInformacionCI" + v10, this::conjunto, "tipoPeticionConsultaInformacionCI",
				"PeticionConsultaInformacionCI");
	}

	/**
	 * Registers a service under its request roots. respuesta = "[namespace base]Name/vX_Y [root]" (root
	 * defaults to Name; a bare name is under peticionesyrespuestas); null: the version of the request.
	 */
	private void alta(Map<String, Operaciones.OpNcd> ncd, String nombre, String respuesta, Servicio s, String... raices) {
		for (String raiz : raices)
			ncd.put(raiz, r -> {
				synchronized (this) {
					peticiones.merge(nombre, 1, Integer::sum);
					Integer n = ocupado.get(nombre);
					if (n != null && n > 0) {
						ocupado.put(nombre, n - 1);
						throw Fallo.ncd(Fallo.INTERNO, "Nodo ocupado: reintente la operacion");
					}
					String[] r2 = s.responder(r);
					String[] ns = (respuesta != null ? respuesta : r2[2]).split(" ");
					if (!ns[0].startsWith("http:")) ns[0] = PYR + ns[0];
					Matcher m = Pattern.compile("([^/]+)/v(\\d+)_(\\d+)$").matcher(ns[0]);
					m.find();
					String nom = ns.length > 1 ? ns[1] : m.group(1), esquema = m.group(1) + "_" + m.group(2) + "." + m.group(3) + ".xsd";
					return new Xml.W().open("tns:" + nom, "xmlns:tns", ns[0], "xmlns:xsi", XSI, "xsi:schemaLocation", esquema)
							.raw(Operaciones.operacion(ok, "Operacion realizada correctamente", r2[0])).raw(r2[1])
							.close("tns:" + nom).toString();
				}
			});
	}

	/** The request's version "X_Y", from its namespace (…/vX_Y) or schemaLocation (…_X.Y.xsd). */
	private static String version(Element r, String defecto) {
		Matcher m = Pattern.compile("/v(\\d+)_(\\d+)$").matcher(String.valueOf(r.getNamespaceURI()));
		if (m.find()) return m.group(1) + "_" + m.group(2);
		m = Pattern.compile("_v?(\\d+)\\.(\\d+)\\.xsd").matcher(Xml.attr(r, "schemaLocation"));
		return m.find() ? m.group(1) + "_" + m.group(2) : defecto;
	}

	/** A date bound (yyyy-MM-dd[THH:mm:ss]); "" when absent; a day alone is completed with hora. */
	private static String fecha(Element r, String nombre, String hora) throws Fallo {
		String t = Xml.anyText(r, nombre);
		if (t.isEmpty()) return t;
		if (!FECHA.matcher(t).matches()) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: " + nombre + " " + t);
		return t.length() == 10 ? t + hora : t;
	}

	private static boolean entre(String f, String desde, String hasta, boolean hastaIncluido) {
		int c = hasta.isEmpty() ? -1 : f.compareTo(hasta);
		return f.compareTo(desde) >= 0 && (c < 0 || (c == 0 && hastaIncluido));
	}

	private static BigDecimal importe(Element e, String nombre, String donde) throws Fallo {
		try {
			return new BigDecimal(Xml.anyText(e, nombre).replace(',', '.'));
		} catch (NumberFormatException x) {
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: " + nombre + " de " + donde);
		}
	}

	private static List<Element> todos(Element e, String nombre, List<Element> l) {
		for (Element c : Xml.children(e)) {
			if (Xml.name(c).equals(nombre)) l.add(c);
			else todos(c, nombre, l);
		}
		return l;
	}

	private static String[] res(String descripcion, Xml.W cuerpo) {
		return res(descripcion, cuerpo, null);
	}

	/** respuesta: "Name/vX_Y" of an answer in the request's version (see alta). */
	private static String[] res(String descripcion, Xml.W cuerpo, String respuesta) {
		return new String[] { descripcion, cuerpo.toString(), respuesta };
	}

	// ---------------------------------------------------------------------------------------------
	// E-tickets

	private String[] etickets(Element r) throws Fallo {
		String v = version(r, "3_0"), desde = fecha(r, "Fecha_desde", "T00:00:00"), hasta = fecha(r, "Fecha_hasta", "T23:59:59");
		double n = Double.parseDouble(v.replace('_', '.'));
		Xml.W w = new Xml.W().open("ListaEtickets");
		int i = 0;
		for (Eticket e : etickets.values()) {
			if (e.confirmada || !entre(e.fecha, desde, hasta, true)) continue;
			i++;
			datos(w, e, n >= 1.2 ? e.receta : null).el("camino", "aplicacion_dispensacion_remota");
			if (e.anulada && (n < 1.2 || n >= 3)) // versions 1.2 to 2.0 have no annulment fields
				w.el("TipoMotivoAnulacion", "1").el("DescripcionTipoMotivoAnulacion", LISTAS[3][2]);
			w.close("Eticket");
		}
		return res(i + " dispensacion(es) sin confirmar", w.close("ListaEtickets"), "RespuestaPeticionDispensacionesOffLine/v" + v);
	}

	/** Opens an Eticket with its data (CodigoReceta only when given). */
	private static Xml.W datos(Xml.W w, Eticket e, String receta) {
		return w.open("Eticket").el("CodigoDispensacion", e.codigo).el("CodigoReceta", receta).el("CIP", e.paciente)
				.el("FechaDispensacion", e.fecha).el("CodigoNacional", e.cn).el("NombreElemento", e.nombre).el("NumeroEnvases", e.envases);
	}

	private String[] confirmacion(Element r) throws Fallo {
		List<String> desconocidos = new ArrayList<String>();
		int n = 0;
		for (Element c : todos(r, "codigoDispensacion", new ArrayList<Element>())) {
			Eticket e = etickets.get(Xml.text(c));
			if (e == null) desconocidos.add(Xml.text(c));
			else if (!e.confirmada) {
				e.confirmada = true;
				n++;
			}
		}
		if (n == 0 && !desconocidos.isEmpty())
			throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ningun registro asociado: " + desconocidos);
		return res(n + " dispensacion(es) confirmada(s)", new Xml.W().el("NumeroConfirmadas", n));
	}

	private String[] infoEticket(Element r) throws Fallo {
		String codigo = Xml.requerido(r, "CodigoDispensacion");
		Eticket e = etickets.get(codigo);
		if (e == null) throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ningun registro asociado: e-ticket " + codigo);
		Xml.W w = datos(new Xml.W(), e, e.receta).el("Anulada", e.anulada).el("Confirmada", e.confirmada).close("Eticket");
		return res("Informacion del e-ticket " + codigo, w, "RespuestaInfoETicket/v" + version(r, "1_0"));
	}

	// ---------------------------------------------------------------------------------------------
	// Inbox

	private String[] mensajes(Element r) throws Fallo {
		String desde = fecha(r, "Fecha_desde", "T00:00:00"), hasta = fecha(r, "Fecha_hasta", "T00:00:00");
		Xml.W w = new Xml.W().open("ListaMensajes");
		int n = 0;
		for (Mensaje m : mensajes)
			if (!m.entregado && entre(m.fecha, desde, hasta, false)) {
				m.entregado = true;
				n++;
				w.open("Mensaje").el("IdMensaje", m.id).el("FechaHora", m.fecha).el("Remitente", "NODO NCD").el("Asunto", m.asunto)
						.el("Texto", m.texto).el("Urgente", m.urgente).close("Mensaje");
			}
		if (n == 0) throw Fallo.ncd(Fallo.NO_EXISTE, "La farmacia no tiene mensajes pendientes");
		return res(n + " mensaje(s)", w.close("ListaMensajes"), "RespuestaMensaje/v" + version(r, "1_1"));
	}

	// ---------------------------------------------------------------------------------------------
	// Batches

	/**
	 * A batch of lines named elemento, each with the required fields and, when named, an amount; with
	 * unicos the first field identifies the line and lines received before are counted apart.
	 */
	private String[] lote(Element r, String elemento, String importe, boolean unicos, String... requeridos) throws Fallo {
		List<Element> lineas = todos(r, elemento, new ArrayList<Element>());
		if (lineas.isEmpty()) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: el envio no trae " + elemento);
		String farmacia = Xml.anyText(r, "CodigoFarmacia");
		BigDecimal total = BigDecimal.ZERO;
		int nuevas = 0;
		for (int i = 0; i < lineas.size(); i++) {
			for (String c : requeridos)
				Xml.requerido(lineas.get(i), c);
			if (importe != null) total = total.add(importe(lineas.get(i), importe, elemento + " " + (i + 1)));
			if (!unicos || codigos.putIfAbsent(Xml.anyText(lineas.get(i), requeridos[0]), farmacia) == null) nuevas++;
		}
		recibidos.add(elemento + " farmacia=" + farmacia + " lineas=" + lineas.size() + " nuevas=" + nuevas + " total=" + total);
		return res(lineas.size() + " linea(s) recibida(s), " + nuevas + " nueva(s)", new Xml.W().el("CodigoFarmacia", farmacia)
				.el("NumeroRecibidas", lineas.size()).el("NumeroNuevas", nuevas).el("ImporteTotal", importe != null ? total : null));
	}

	private String[] estadillo(Element r) throws Fallo {
		String paquete = Xml.requerido(r, "NumeroPaquete");
		String[] res = lote(r, "LineaEstadillo", "Importe", false, "Organismo", "Recetas");
		res[1] += new Xml.W().el("NumeroPaquete", paquete);
		return res;
	}

	// ---------------------------------------------------------------------------------------------
	// Vouchers: the Mensaje is <Vale><Codigo/>[<Importe/>]</Vale>

	private String[] vale(Element r) throws Fallo {
		String op = Xml.requerido(r, "operacion").toLowerCase(), mensaje = Xml.requerido(r, "Mensaje");
		Element m;
		try {
			m = Xml.parse(mensaje);
		} catch (Exception e) {
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: el Mensaje no es XML");
		}
		String codigo = Xml.requerido(m, "Codigo");
		String[] v = vales.get(codigo);
		if (op.equals("alta")) {
			if (v != null) throw Fallo.ncd(Fallo.DENEGADO, "Acceso denegado: el vale " + codigo + " ya existe");
			vales.put(codigo, v = new String[] { importe(m, "Importe", "vale " + codigo).toPlainString(), "EMITIDO" });
		} else if (!op.equals("consulta") && !op.equals("canje")) {
			throw Fallo.ncd(Fallo.OPERACION, "Operacion no valida: " + op);
		} else if (v == null) {
			throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ningun registro asociado: vale " + codigo);
		} else if (op.equals("canje")) {
			if (v[1].equals("CANJEADO")) throw Fallo.ncd(Fallo.DENEGADO, "Acceso denegado: el vale " + codigo + " ya fue canjeado");
			v[1] = "CANJEADO";
		}
		String vale = new Xml.W().open("Vale").el("Codigo", codigo).el("Importe", v[0]).el("Estado", v[1]).close("Vale").toString();
		return res("Vale " + codigo + " " + v[1], new Xml.W().el("respuesta", vale));
	}

	// ---------------------------------------------------------------------------------------------
	// Tokens

	private String[] token(Element r, String mensaje) throws Fallo {
		String contenido = new String(pds.descifrar(pds.verificar(Xml.requerido(r, mensaje)).contenido), StandardCharsets.ISO_8859_1);
		String usuario = Xml.anyText(r, "Usuario"), clave = Xml.anyText(r, "Clave");
		if (usuario.isEmpty() || clave.isEmpty()) throw Fallo.ncd(Fallo.DENEGADO, "Acceso denegado: usuario o clave no validos");
		String token;
		try {
			byte[] h = MessageDigest.getInstance("SHA-1").digest((mensaje + usuario + siguiente++).getBytes(StandardCharsets.UTF_8));
			token = String.format("%040x", new java.math.BigInteger(1, h));
		} catch (Exception e) {
			throw Fallo.ncd(Fallo.INTERNO, "Error interno: " + e);
		}
		String hasta = Estado.fecha(System.currentTimeMillis() + 3600000L);
		recibidos.add("token " + mensaje + " (" + contenido + ") usuario=" + usuario + " token=" + token + " hasta " + hasta);
		return res("Token emitido para " + usuario, new Xml.W().el("Token", token).el("ValidoHasta", hasta),
				"RespuestaTokenSevem/v" + version(r, "1_0"));
	}

	// ---------------------------------------------------------------------------------------------
	// SEVEM alerts

	private String[] alertas(Element r) throws Fallo {
		String desde = fecha(r, "FechaDesde", "T00:00:00"), hasta = fecha(r, "FechaHasta", "T23:59:59");
		Xml.W w = new Xml.W().open("ListaAlertas");
		int n = 0;
		for (Alerta a : alertas.values())
			if (entre(a.fecha, desde, hasta, true)) {
				n++;
				w.open("Alerta").el("CodigoAlerta", a.codigo).el("FechaAlerta", a.fecha).el("PC", a.pc).el("SN", a.sn).el("Lote", a.lote)
						.el("NivelGravedad", "ALTO").el("Estado", a.justificacion == null ? "PENDIENTE" : "JUSTIFICADA")
						.el("Justificacion", a.justificacion).close("Alerta");
			}
		return res(n + " alerta(s)", w.close("ListaAlertas"));
	}

	private String[] justificar(Element r) throws Fallo {
		String codigo = Xml.requerido(r, "CodigoAlerta"), texto = Xml.anyText(r, "Justificacion");
		Alerta a = alertas.get(codigo);
		if (a == null || a.justificacion != null)
			throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ningun registro asociado: alerta pendiente " + codigo);
		for (String[] c : new String[][] { { "PC", a.pc }, { "SN", a.sn } })
			if (!Xml.anyText(r, c[0]).isEmpty() && !Xml.anyText(r, c[0]).equals(c[1]))
				throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: " + c[0] + " no corresponde a la alerta " + codigo);
		a.justificacion = (texto.isEmpty() ? Xml.requerido(r, "Motivo") : texto) + " (farmacia " + Xml.anyText(r, "CodigoFarmacia") + ")";
		return res("Alerta " + codigo + " justificada", new Xml.W().el("CodigoAlerta", codigo).el("Estado", "JUSTIFICADA"));
	}

	// ---------------------------------------------------------------------------------------------
	// Value lists and interchange sets

	private String[] lista(Element r) throws Fallo {
		String codigo = Xml.requerido(r, "CodigoLista").toUpperCase();
		for (String[] l : LISTAS)
			if (l[0].equals(codigo)) {
				Xml.W w = new Xml.W().open("ListaValores").el("CodigoLista", codigo);
				for (int i = 1; i + 1 < l.length; i += 2)
					w.open("Valor").el("Codigo", l[i]).el("Descripcion", l[i + 1]).close("Valor");
				return res("Lista " + codigo, w.close("ListaValores"));
			}
		throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ningun registro asociado: lista " + codigo);
	}

	private String[] conjunto(Element r) throws Fallo {
		String v = Xml.anyText(r, "Version");
		if (!v.matches("\\d{0,6}")) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: Version " + v);
		if (!v.isEmpty() && Integer.parseInt(v) >= versionCI)
			return res("El conjunto de intercambio " + v + " esta al dia", new Xml.W());
		return res("Conjunto de intercambio " + versionCI + " disponible", new Xml.W().open("DatosCI").el("Version", versionCI)
				.el("Ruta", "http://127.0.0.1:" + puerto + "/conjuntos/ci_" + versionCI + ".zip").close("DatosCI"));
	}

	/** The handler of /conjuntos/ci_N.zip on the node's first port (recorded for Ruta). */
	synchronized HttpHandler descargas(int p) {
		if (puerto == 0) puerto = p;
		return this::descarga;
	}

	private void descarga(HttpExchange x) throws IOException {
		Matcher m = Pattern.compile("^/conjuntos/ci_(\\d+)\\.zip$").matcher(x.getRequestURI().getPath());
		if (!m.find() || Integer.parseInt(m.group(1)) > versionCI) {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		Xml.W w = new Xml.W().raw("<?xml version=\"1.0\" encoding=\"utf-8\"?>").open("RespuestaConsultaInformacionCI")
				.raw(Operaciones.operacion(ok, "Operacion realizada correctamente", "Conjunto de intercambio " + m.group(1)))
				.open("ConjuntoIntercambio").el("Version", m.group(1));
		for (String[] g : GRUPOS) {
			w.open("Grupo").el("PrincipioActivo", g[0]);
			for (int i = 1; i < g.length; i++)
				w.el("CodigoNacional", g[i]);
			w.close("Grupo");
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("conjunto_intercambio_" + m.group(1) + ".xml"));
			z.write(w.close("ConjuntoIntercambio").close("RespuestaConsultaInformacionCI").toString().getBytes(StandardCharsets.UTF_8));
		}
		NodoNcd.log("descarga del conjunto de intercambio " + m.group(1));
		x.getResponseHeaders().set("Content-Type", "application/zip");
		x.sendResponseHeaders(200, b.size()); // the API needs Content-Length
		try (OutputStream out = x.getResponseBody()) {
			b.writeTo(out);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Admin pages (/admin/nodo/<pagina>) and dump

	synchronized String admin(String pagina, Map<String, String> q) {
		String hoy = Estado.fecha(System.currentTimeMillis());
		switch (pagina) {
		case "eticket": {
			String paciente = q.get("paciente").trim().toUpperCase();
			for (Estado.Receta rc : estado.recetas(paciente))
				if (!rc.papel && !rc.dispensada) {
					rc.dispensada = true;
					Eticket e = new Eticket();
					e.codigo = "ET" + (700001 + etickets.size());
					e.receta = rc.idReceta;
					e.paciente = paciente;
					e.cn = rc.codigoNacional;
					e.nombre = rc.nombre;
					e.envases = rc.envases;
					e.fecha = q.getOrDefault("fecha", hoy);
					e.anulada = Boolean.parseBoolean(q.get("anulada"));
					etickets.put(e.codigo, e);
					return "eticket " + e.codigo + " receta " + e.receta + "\n";
				}
			throw new IllegalArgumentException("the patient has no pending e-prescription");
		}
		case "mensaje": {
			Mensaje m = new Mensaje();
			m.id = "MF" + (100001 + mensajes.size());
			m.fecha = q.getOrDefault("fecha", hoy);
			m.asunto = q.getOrDefault("asunto", "Aviso do nodo");
			m.texto = q.getOrDefault("texto", m.asunto);
			m.urgente = Boolean.parseBoolean(q.get("urgente"));
			mensajes.add(m);
			return "mensaje " + m.id + " " + m.fecha + "\n";
		}
		case "alerta": {
			Alerta a = new Alerta();
			a.codigo = "AL" + (500001 + alertas.size());
			a.fecha = q.getOrDefault("fecha", hoy);
			a.pc = q.getOrDefault("pc", "08470007123456");
			a.sn = q.getOrDefault("sn", "SN" + alertas.size());
			a.lote = q.getOrDefault("lote", "L" + alertas.size());
			alertas.put(a.codigo, a);
			return "alerta " + a.codigo + "\n";
		}
		case "conjunto":
			versionCI = Integer.parseInt(q.get("version"));
			return "conjunto de intercambio " + versionCI + "\n";
		case "ocupado":
			ocupado.put(q.get("op"), Integer.parseInt(q.getOrDefault("veces", "1")));
			return "servicio " + q.get("op") + " ocupado " + ocupado.get(q.get("op")) + " vez/veces\n";
		default:
			throw new IllegalArgumentException("no such page " + pagina);
		}
	}

	@Override
	public synchronized String toString() {
		StringBuilder b = new StringBuilder();
		for (Eticket e : etickets.values())
			b.append("eticket ").append(e.codigo).append(" receta=").append(e.receta).append(" paciente=").append(e.paciente)
					.append(e.anulada ? " anulada" : "").append(e.confirmada ? " confirmada" : " sin confirmar").append('\n');
		for (Mensaje m : mensajes)
			b.append("mensaje ").append(m.id).append(' ').append(m.fecha).append(m.entregado ? " entregado" : " pendiente").append('\n');
		for (Alerta a : alertas.values())
			b.append("alerta ").append(a.codigo).append(" pc=").append(a.pc).append(" sn=").append(a.sn)
					.append(a.justificacion == null ? " pendiente" : " justificada: " + a.justificacion).append('\n');
		for (Map.Entry<String, String[]> v : vales.entrySet())
			b.append("vale ").append(v.getKey()).append(' ').append(v.getValue()[0]).append(' ').append(v.getValue()[1]).append('\n');
		for (String s : recibidos)
			b.append(s).append('\n');
		b.append("peticiones ").append(peticiones).append(" ocupado ").append(ocupado).append('\n');
		return b.toString();
	}
}
