package es.seltedor.cofag.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * S30: PeticionActualizacion_1.0 (GestorActualizacion, la misma consulta que hace el hilo periodico)
 * en modo TS: sin oferta del nodo no pregunta; con la version que ofrece el nodo pregunta |UP| y, con
 * un "1", descarga el paquete, lo descomprime y ejecuta su actualiza.sh; una descarga fallida solo
 * queda en la traza.
 */
public class ActualizacionTest {
	static final String PETICION = "<?xml version=\"1.0\" encoding=\"utf-8\"?><tns:descarga xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionActualizacion/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionActualizacion_1.0.xsd\">update</tns:descarga>";
	static int nodo;

	@BeforeClass
	public static void nodo() throws Exception {
		nodo = ServidorApi.nodo(Files.createTempDirectory("nodo"));
	}

	static ServidorApi api() throws Exception {
		return new ServidorApi(Map.of("AGF.soap.address", "http://127.0.0.1:" + nodo + "/FacadeAGF.asmx"), "-Dereceita.acceso.ts=true",
				"-Dfile.encoding=UTF-8");
	}

	static void arma(String oferta) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + nodo + "/admin/actualizacion?" + oferta).openConnection();
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
	}

	/** La peticion como un cliente TS: contesta "1" (instalar) a cada pregunta, que anota, y devuelve la respuesta. */
	static String peticionTs(ServidorApi api, List<String> preguntas) throws Exception {
		try (Socket s = new Socket("127.0.0.1", api.puerto)) {
			Writer w = new OutputStreamWriter(s.getOutputStream(), UTF_8);
			w.write(PETICION + "\n");
			w.flush();
			Reader r = new InputStreamReader(s.getInputStream(), UTF_8);
			StringBuilder b = new StringBuilder();
			for (int c; (c = r.read()) != -1 && !(c == 255 && !b.toString().startsWith("|"));)
				if (c != 255)
					b.append((char) c);
				else {
					preguntas.add(b.toString());
					b.setLength(0);
					w.write("1\u00ff");
					w.flush();
				}
			return b.toString();
		}
	}

	@Test
	public void instalaLaVersionQueOfreceElNodo() throws Exception {
		try (ServidorApi api = api()) {
			List<String> preguntas = new ArrayList<>();
			assertTrue(peticionTs(api, preguntas).contains("RespuestaPeticionActualizacion_1.0.xsd"));
			assertEquals(List.of(), preguntas);
			arma("version=9.9.9");
			peticionTs(api, preguntas);
			assertEquals(List.of("|UP|"), preguntas);
			Path instalado = api.raiz.resolve("actualizaciones/9.9.9/instalado.txt");
			for (int i = 0; i < 100 && !Files.exists(instalado); i++)
				Thread.sleep(100);
			assertEquals("actualizacion 9.9.9 de proba\n", Files.readString(instalado));
		}
	}

	@Test
	public void descargaFallida() throws Exception {
		try (ServidorApi api = api()) {
			arma("version=9.9.8&ruta=http://127.0.0.1:" + ServidorApi.puertoLibre() + "/actualizador.zip");
			List<String> preguntas = new ArrayList<>();
			peticionTs(api, preguntas);
			assertEquals(List.of("|UP|"), preguntas);
			assertTrue(api.salida().contains("no devuelve datos o ha habido error durante la descarga"));
		}
	}
}
