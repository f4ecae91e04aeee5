package monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.seltedor.cofag.api.ServidorApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** La comprobacion que el monitor hace cada segundo, y su orden de parada. */
public class ControlGraficoTest {

	@Test
	public void veLaApiActivaLaDetieneYLaVeDetenida() throws Exception {
		try (ServidorApi api = new ServidorApi(Map.of())) {
			ControlGrafico monitor = new ControlGrafico() {
				@Override
				public int getAPIPort() {
					return api.puerto;
				}
			};
			assertTrue(monitor.diagnosisAPI());
			monitor.privatePile();
			assertTrue(api.proceso.waitFor(20, TimeUnit.SECONDS));
			assertFalse(monitor.diagnosisAPI());
		}
	}

	/** Sin bandeja del sistema (Xvfb no tiene) y con la API parada, main acaba de pintar y deja en marcha el Monitor. */
	@Test
	public void sinBandejaNiApiArrancaElMonitor() throws Exception {
		Path raiz = Files.createTempDirectory("monitor"), bin = Files.createDirectories(raiz.resolve("bin")), salida = raiz.resolve("salida.txt");
		Files.createDirectories(raiz.resolve("conf"));
		Files.writeString(raiz.resolve("conf/config.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
				+ "<properties><entry key=\"server.port\">" + ServidorApi.puertoLibre() + "</entry></properties>");
		String cp = Path.of(System.getProperty("api.root"), "../classes").normalize() + ":" + Files.readString(Path.of(System.getProperty("api.classpath.file"))).trim();
		Process monitor = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp", cp, "monitor.ControlGrafico")
				.directory(bin.toFile()).redirectErrorStream(true).redirectOutput(salida.toFile()).start();
		try {
			assertFalse(monitor.waitFor(15, TimeUnit.SECONDS)); // startServer espera unos 10 s a la API
			assertFalse(Files.readString(salida), Files.readString(salida).contains("Exception in thread \"main\""));
		} finally {
			monitor.descendants().forEach(ProcessHandle::destroy);
			monitor.destroy();
		}
	}
}
