package es.seltedor.cofag.api;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * El servidor de la API con la tarjeta y el almacen de stubs/setup.sh y su propio nodo de sustitucion
 * (stubs.ncd.NodoNcd, en este proceso y en un puerto libre), en modo terminal server: el PIN y los
 * demas avisos se contestan por el mismo socket.
 */
public class ApiConNodo implements AutoCloseable {
	public static final String PIN = "1234";
	public final int puertoNodo;
	public final ServidorApi api;

	public ApiConNodo(Map<String, String> claves, String... propiedadesJvm) throws Exception {
		Path base = Path.of(System.getProperty("api.base"));
		if (new ProcessBuilder("bash", base.resolve("stubs/setup.sh").toString()).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("stubs/setup.sh");
		puertoNodo = ServidorApi.puertoLibre();
		stubs.ncd.NodoNcd.main(new String[] { "--port", String.valueOf(puertoNodo), "--p12",
				base.resolve("stubs/run/pki/sergas.p12").toString(), "--pass", "sergas" });
		Map<String, String> todas = new HashMap<>();
		for (String f : new String[] { "AGF", "ACGF", "ACGS", "ACTUALIZACION" })
			todas.put(f + ".soap.address", "http://127.0.0.1:" + puertoNodo + "/Facade" + f + ".asmx");
		todas.putAll(claves);
		String[] jvm = new String[propiedadesJvm.length + 1];
		jvm[0] = "-Dereceita.acceso.ts=true";
		System.arraycopy(propiedadesJvm, 0, jvm, 1, propiedadesJvm.length);
		api = new ServidorApi(raiz -> {
			Path almacen = ServidorApi.almacenApi(raiz);
			Files.createDirectories(almacen.getParent());
			Files.copy(base.resolve("001_es/keystore/APIkeystore.keystore"), almacen);
		}, todas, jvm);
	}

	/**
	 * Envia una peticion y contesta, en orden, a cada aviso del servidor (|IP| PIN, |AL| ...); devuelve
	 * la respuesta final.
	 */
	public String envia(String xml, String... respuestas) throws Exception {
		try (Socket s = new Socket("127.0.0.1", api.puerto)) {
			s.setSoTimeout(120000);
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
			out.write(xml + "\n");
			out.flush();
			int contestadas = 0;
			while (true) {
				StringBuilder sb = new StringBuilder();
				int c;
				while ((c = in.read()) != -1 && c != 255)
					sb.append((char) c);
				String texto = sb.toString().trim();
				if (!texto.startsWith("|") || c == -1)
					return texto;
				if (contestadas == respuestas.length)
					throw new IllegalStateException("aviso sin respuesta: " + texto);
				out.write(respuestas[contestadas++] + '\u00FF');
				out.flush();
			}
		}
	}

	/** Llama a una pagina de administracion del nodo (p. ej. "estado", POST "receta?..."). */
	public String nodo(String metodo, String ruta) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + puertoNodo + "/admin/" + ruta).openConnection();
		c.setRequestMethod(metodo);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		api.close();
	}
}
