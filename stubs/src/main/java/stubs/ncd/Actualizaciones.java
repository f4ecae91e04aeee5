// Stand-in for the regional node (NCD): the software updates it offers. Nothing by default; an
// offer is armed through the admin pages and made once:
//   POST /admin/actualizacion?version=V[&ruta=URL]  the next PeticionVersion whose Version is older
//        than V answers Actualizable=true,
//        Version=V, Ruta=URL (default http://127.0.0.1:<node port>/descargas/actualizador_V.zip, a
//        harmless package the node serves: actualiza.sh, run by the server's GestorActualizacion, and
//        actualizador.sh, run by the standalone ActualizadorThread; each only writes instalado.txt beside itself).
//   POST /admin/actualizacionAGF?instalador=F[&usuario=U&contrasena=C&carpeta=/&version=V]  the next
//        ConsultaActualizacionSW answers codigoError 0: installer F on the FTP server 127.0.0.1 (port 21).
package stubs.ncd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;

final class Actualizaciones {
	private String version, ruta; // armed API update
	private Map<String, String> agf; // armed AGF installer

	synchronized String armar(String pagina, Map<String, String> q, int puerto) {
		if (pagina.endsWith("AGF")) {
			if (q.get("instalador") == null) throw new IllegalArgumentException("instalador required");
			agf = q;
			return "instalador " + q.get("instalador") + " ofrecido una vez por FTP en 127.0.0.1\n";
		}
		if (q.get("version") == null) throw new IllegalArgumentException("version required");
		version = q.get("version");
		ruta = q.getOrDefault("ruta", "http://127.0.0.1:" + puerto + "/descargas/actualizador_" + version + ".zip");
		return "version " + version + " ofrecida una vez en " + ruta + "\n";
	}

	/** PeticionVersion: the armed offer, once, to a Version older than it; otherwise what sinOferta answers. */
	Operaciones.OpNcd version(Operaciones.OpNcd sinOferta) {
		return raiz -> {
			String v, r, pedida = Xml.text(raiz, "Version");
			synchronized (this) {
				v = version;
				r = ruta;
				if (v == null || !anterior(pedida, v)) return sinOferta.responder(raiz);
				version = null;
			}
			NodoNcd.log("PeticionVersion " + pedida + ": se ofrece la version " + v);
			return new Xml.W().open("RespuestaVersion").open("DatosVersion").el("Actualizable", "true").el("Version", v)
					.el("Ruta", r).close("DatosVersion").close("RespuestaVersion").toString();
		};
	}

	/** Whether dotted version a (e.g. 1.8.4.3) is older than b; a missing or non-numeric a is never older. */
	static boolean anterior(String a, String b) {
		if (a == null || !a.trim().matches("\\d+(\\.\\d+)*")) return false;
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : 0;
			if (p != q) return p < q;
		}
		return false;
	}

	/** ConsultaActualizacionSW: datosRespuesta of the armed AGF installer, once; null when none. */
	synchronized String agf(String versionOrigen) {
		Map<String, String> a = agf;
		agf = null;
		if (a == null) return null;
		return new Xml.W().open("datosRespuesta").el("versionOrigen", versionOrigen)
				.el("versionDestino", a.getOrDefault("version", versionOrigen + ".1"))
				.el("fechaActualizacion", Estado.fecha(System.currentTimeMillis())).el("tipo", "1")
				.el("nombreInstalador", a.get("instalador")).el("ipServidorDescarga", "127.0.0.1")
				.el("carpetaDescarga", a.getOrDefault("carpeta", "/")).el("usuario", a.getOrDefault("usuario", "anonymous"))
				.el("contrasena", a.getOrDefault("contrasena", "api@")).el("codigoError", "0").el("descripcionError", "")
				.close("datosRespuesta").toString();
	}

	/** GET /descargas/actualizador_V.zip: the test package (with Content-Length, which the API needs). */
	void descarga(HttpExchange x) throws IOException {
		String v = x.getRequestURI().getPath().replaceFirst("^/descargas/actualizador_(.+)\\.zip$", "$1");
		if (v.startsWith("/")) {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (String script : new String[] { "actualiza.sh", "actualizador.sh" }) {
				z.putNextEntry(new ZipEntry(script));
				z.write(("#!/bin/sh\n# Paquete de proba del nodo de sustitucion: no instala nada.\n"
						+ "echo \"actualizacion " + v.replaceAll("[^\\w.-]", "") + " de proba\" > \"$(dirname \"$0\")/instalado.txt\"\n")
						.getBytes(StandardCharsets.US_ASCII));
			}
		}
		NodoNcd.log("descarga del paquete de la version " + v);
		x.getResponseHeaders().set("Content-Type", "application/zip");
		x.sendResponseHeaders(200, b.size());
		try (OutputStream out = x.getResponseBody()) {
			b.writeTo(out);
		}
	}
}
