// Stand-in for the regional prescription node (NCD) and its SOAP facades FacadeAGF, FacadeACGF,
// FacadeACGS and ConsultaActualizacionSW, on loopback only (plain HTTP, SOAP 1.1 and 1.2).
//
//   java -cp target/classes:target/lib/* stubs.ncd.NodoNcd --port 8090 [--port 8080 ...]
//        [--p12 stubs/run/pki/sergas.p12] [--pass sergas] [--ncd-ok 0] [--pds-ok NE0000]
//
// The facade is chosen by the URL path (…ACGF…, …ACGS…, …Actualizacion…, anything else = AGF) or
// by the operation consultaActualizacion. GET /admin/estado dumps the node's state; POST
// /admin/receta?paciente=CIP&cn=...&nombre=...&envases=1&papel=false adds a prescription; POST
// /admin/actualizacion and /admin/actualizacionAGF arm one software-update offer (Actualizaciones);
// POST /admin/monitorizacion?orden=LOG puts a monitoring order in the next answer (Monitorizacion);
// POST /admin/fallo?op=AnulacionDispensacionNCD&veces=N refuses the next N such requests (OpsDispensacion).
// POST /admin/nodo/{eticket,mensaje,alerta,conjunto,ocupado}?... seed or arm the node's own services (OpsNodo).
package stubs.ncd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class NodoNcd {
	static final String NS = "http://ncd/eReceita/services";
	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	private final Operaciones ops;
	private final Estado estado;

	NodoNcd(Operaciones ops, Estado estado) {
		this.ops = ops;
		this.estado = estado;
	}

	public static void main(String[] args) throws Exception {
		List<Integer> puertos = new ArrayList<Integer>();
		String p12 = "stubs/run/pki/sergas.p12", pass = "sergas", okNcd = "0", okPds = "NE0000";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": puertos.add(Integer.parseInt(args[i + 1])); break;
			case "--p12": p12 = args[i + 1]; break;
			case "--pass": pass = args[i + 1]; break;
			case "--ncd-ok": okNcd = args[i + 1]; break;
			case "--pds-ok": okPds = args[i + 1]; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		if (puertos.isEmpty()) puertos.add(8090);
		Estado estado = new Estado();
		NodoNcd nodo = new NodoNcd(new Operaciones(new Pds(p12, pass.toCharArray()), estado, okNcd, okPds), estado);
		for (int puerto : puertos) {
			// Loopback only: nothing of this stand-in is reachable from outside the machine.
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 50);
			s.createContext("/admin/", nodo::admin);
			s.createContext("/descargas/", nodo.ops.actualizaciones::descarga); // the armed API update package
			s.createContext("/conjuntos/", nodo.ops.nodo.descargas(puerto)); // interchange sets (OpsNodo)
			s.createContext("/", nodo::soap);
			s.setExecutor(Executors.newFixedThreadPool(8));
			s.start();
			log("escuchando en 127.0.0.1:" + puerto);
		}
	}

	static void log(String s) {
		System.out.println(Estado.fecha(System.currentTimeMillis()) + " ncd " + s);
		System.out.flush();
	}

	private void soap(HttpExchange x) throws IOException {
		try {
			if (!"POST".equals(x.getRequestMethod())) {
				enviar(x, 405, "text/plain", "POST SOAP only");
				return;
			}
			String tipo = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			boolean soap12 = tipo.contains("application/soap+xml");
			byte[] cuerpo;
			try (InputStream in = x.getRequestBody()) {
				cuerpo = in.readAllBytes();
			}
			Element envoltura, operacion, parametro;
			try {
				envoltura = Xml.parse(new String(cuerpo, StandardCharsets.UTF_8));
				Element body = Xml.path(envoltura, "Body");
				operacion = Xml.children(body).get(0);
				parametro = Xml.children(operacion).get(0);
			} catch (Exception e) {
				enviar(x, soap12 ? 400 : 500, tipoSoap(soap12), fallo(soap12, true, "Peticion SOAP no valida"));
				return;
			}
			soap12 = soap12 || SOAP12.equals(envoltura.getNamespaceURI());
			String op = Xml.name(operacion), arg = Xml.text(parametro), ruta = x.getRequestURI().getPath();
			String fachada = op.equals("consultaActualizacion") || ruta.contains("Actualizacion") ? "ConsultaActualizacionSW"
					: ruta.contains("ACGF") ? "FacadeACGF" : ruta.contains("ACGS") ? "FacadeACGS" : "FacadeAGF";
			String resultado;
			switch (fachada) {
			case "ConsultaActualizacionSW": resultado = ops.actualizacion(arg); break;
			case "FacadeACGF": resultado = ops.facturacion(arg, false); break;
			case "FacadeACGS": resultado = ops.facturacion(arg, true); break;
			default: resultado = ops.agf(arg);
			}
			log(fachada + "." + op + " " + arg.length() + " -> " + resultado.length() + " caracteres");
			String ns = soap12 ? SOAP12 : SOAP11;
			String r = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ns
					+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
					+ "<soap:Body><" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + Xml.esc(resultado) + "</" + op
					+ "Result></" + op + "Response></soap:Body></soap:Envelope>";
			enviar(x, 200, tipoSoap(soap12), r);
		} catch (RuntimeException e) {
			e.printStackTrace();
			enviar(x, 500, "text/xml; charset=utf-8", fallo(false, false, "Error interno del nodo: " + e));
		}
	}

	private static String tipoSoap(boolean soap12) {
		return soap12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
	}

	private static String fallo(boolean soap12, boolean cliente, String texto) {
		if (soap12)
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body><soap:Fault>"
					+ "<soap:Code><soap:Value>soap:" + (cliente ? "Sender" : "Receiver") + "</soap:Value></soap:Code>"
					+ "<soap:Reason><soap:Text xml:lang=\"es\">" + Xml.esc(texto) + "</soap:Text></soap:Reason>"
					+ "</soap:Fault></soap:Body></soap:Envelope>";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP11 + "\"><soap:Body><soap:Fault>"
				+ "<faultcode>soap:" + (cliente ? "Client" : "Server") + "</faultcode><faultstring>" + Xml.esc(texto)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	private void admin(HttpExchange x) throws IOException {
		String ruta = x.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String query = x.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		try {
			if (ruta.equals("/admin/estado")) {
				enviar(x, 200, "text/plain; charset=utf-8", estado.volcar());
			} else if (ruta.equals("/admin/receta") && "POST".equals(x.getRequestMethod())) {
				if (q.get("paciente") == null || q.get("cn") == null) throw new IllegalArgumentException("paciente and cn required");
				Estado.Receta r = estado.nueva(q.get("paciente").trim().toUpperCase(), q.get("cn"),
						q.getOrDefault("nombre", "PRODUCTO " + q.get("cn")), Integer.parseInt(q.getOrDefault("envases", "1")),
						Boolean.parseBoolean(q.getOrDefault("papel", "false")));
				enviar(x, 200, "text/plain; charset=utf-8", "receta " + r.idReceta + " prescripcion " + r.idPrescripcion + "\n");
			} else if (ruta.equals("/admin/fallo") && "POST".equals(x.getRequestMethod())) { // OpsDispensacion
				enviar(x, 200, "text/plain; charset=utf-8", ops.dispensaciones.armar(q));
			} else if (ruta.startsWith("/admin/nodo/") && "POST".equals(x.getRequestMethod())) { // OpsNodo
				enviar(x, 200, "text/plain; charset=utf-8", ops.nodo.admin(ruta.substring(12), q));
			} else if (ruta.equals("/admin/monitorizacion") && "POST".equals(x.getRequestMethod())) {
				enviar(x, 200, "text/plain; charset=utf-8", Monitorizacion.armar(q));
			} else if (ruta.startsWith("/admin/actualizacion") && "POST".equals(x.getRequestMethod())) { // Actualizaciones
				enviar(x, 200, "text/plain; charset=utf-8", ops.actualizaciones.armar(ruta, q, x.getLocalAddress().getPort()));
			} else enviar(x, 404, "text/plain", "no such admin page\n");
		} catch (RuntimeException e) {
			enviar(x, 400, "text/plain", "bad admin request: " + e + "\n");
		}
	}

	private static void enviar(HttpExchange x, int estado, String tipo, String cuerpo) throws IOException {
		byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", tipo);
		x.sendResponseHeaders(estado, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}
}
