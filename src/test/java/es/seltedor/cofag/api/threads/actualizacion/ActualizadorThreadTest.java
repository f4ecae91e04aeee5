package es.seltedor.cofag.api.threads.actualizacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import es.seltedor.cofag.api.ServidorApi;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

/**
 * El actualizador independiente pregunta al nodo de sustitucion (stubs.ncd.NodoNcd) por una version
 * nueva: primero no la hay; despues el nodo ofrece una y el actualizador la ve.
 */
public class ActualizadorThreadTest {

	@Test
	public void sinVersionNuevaYDespuesConOferta() throws Exception {
		Path dir = Files.createTempDirectory("nodo");
		int puertoNodo = ServidorApi.nodo(dir);
		try (ServidorApi api = new ServidorApi(r -> {
			Path almacen = ServidorApi.almacenApi(r);
			ServidorApi.almacen(almacen, "administrador", "equipo");
			// Copies the key pair from the node's PKCS12 file into the API's JKS store, under the
			// same store password that almacen was given. ejecuta fails the test unless keytool
			// exits with 0.
			ejecuta(System.getProperty("java.home") + "/bin/keytool", "-importkeystore", "-srckeystore", dir.resolve("sergas.p12").toString(),
					"-srcstorepass", "sergas", "-srcalias", "sergas", "-destkeystore", almacen.toString(), "-deststoretype", "JKS",
					"-deststorepass", "administrador");
			Path log4j = r.resolve("conf/log4j.properties");
			// replace changes nothing if the file lacks this exact INFO line, and then the root
			// logger stays at its old level.
			Files.writeString(log4j, Files.readString(log4j).replace("log4j.rootLogger=INFO", "log4j.rootLogger=DEBUG"));
		}, Map.of("AGF.soap.address", "http://127.0.0.1:" + puertoNodo + "/FacadeAGF.asmx", "consulta.actualizaciones.tiempo.espera", "500"))) {
			// Compiled classes two levels above the working directory, then the dependency list
			// named by api.classpath.file. ../conf is appended below and resolves from bin, the
			// child's working directory.
			String cp = new File("../../classes").getCanonicalPath() + File.pathSeparator
					+ Files.readString(Path.of(System.getProperty("api.classpath.file"))).trim();
			String java = System.getProperty("java.home") + "/bin/java";
			Process actualizador = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", cp + File.pathSeparator + "../conf",
					"es.seltedor.cofag.api.threads.actualizacion.ActualizadorThread").directory(api.raiz.resolve("bin").toFile())
					.redirectErrorStream(true).redirectOutput(api.raiz.resolve("actualizador.out").toFile()).start();
			try {
				Path log = api.raiz.resolve("bin/logs/actualizador.log");
				// The test waits for the first no-update message before it posts the offer, so at
				// least one check has run without any offer.
				espera(log, "No hay actualizaci");
				HttpURLConnection admin = (HttpURLConnection) new URL("http://127.0.0.1:" + puertoNodo + "/admin/actualizacion?version=1.8.5.0").openConnection();
				admin.setRequestMethod("POST");
				assertEquals(200, admin.getResponseCode());
				espera(log, "version remota: 1.8.5.0");
			} finally {
				actualizador.destroyForcibly();
			}
		}
	}

	private static void ejecuta(String... orden) throws Exception {
		assertEquals(0, new ProcessBuilder(orden).inheritIO().start().waitFor());
	}

	/**
	 * Polls up to 300 times, 100 ms apart, so about 30 seconds, and rereads the whole log as
	 * ISO-8859-1 each time. The log may not exist yet at first, and the test fails if the text
	 * never shows up.
	 */
	private static void espera(Path log, String texto) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (Files.exists(log) && new String(Files.readAllBytes(log), "ISO-8859-1").contains(texto))
				return;
			Thread.sleep(100);
		}
		fail("No aparece \"" + texto + "\" en " + log);
	}
}
