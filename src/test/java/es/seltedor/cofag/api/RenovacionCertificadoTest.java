/*
 * A certificate server stub is shared by the whole class and started once with a hosts file that
 * maps a host name to loopback. api() builds a JKS keystore protected with CLAVE, which the code
 * under test also uses. The test's own preparation then puts a request id in conf/ReqID.txt. The
 * first test creates a real request against the stub and expects the issued certificate in the
 * keystore and the id file removed. The second uses an unknown id and expects the file kept.
 */
package es.seltedor.cofag.api;

import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.certsrv.ServidorCertificados;

/**
 * Con ../conf/ReqID.txt el servidor arranca CertThread -> CertLogic, que recoge del servidor de
 * certificados (stubs.certsrv) el certificado de equipo emitido y lo instala en el keystore; una
 * solicitud aun no emitida deja ReqID.txt para reintentarlo.
 */
public class RenovacionCertificadoTest {
	static final String CLAVE = es.seltedor.cofag.api.puestaapunto.RenovadorCertificado.CLAVE_KEYSTORE; // la de CertLogic y config.xml
	/**
	 * These fields are set once per class in certsrv(). The stub server and its temporary
	 * directory are shared by both tests.
	 */
	static Path dir;
	static int http;
	static ServidorCertificados certsrv;

	@BeforeClass
	public static void certsrv() throws Exception {
		dir = Files.createTempDirectory("certsrv");
		http = ServidorApi.puertoLibre();
		// Both ports come from puertoLibre. Only the HTTP port is used by the tests and passed to
		// the server.
		certsrv = new ServidorCertificados(dir.toFile(), "127.0.0.1", http, ServidorApi.puertoLibre(), null);
		// The server JVM is started with -Djdk.net.hosts.file pointing here, so lookups of this
		// name inside it resolve to 127.0.0.1.
		Files.writeString(dir.resolve("hosts"), "127.0.0.1 ws.servicio-recetas.example\n");
	}

	@AfterClass
	public static void para() {
		certsrv.para();
	}

	/**
	 * The keystore with equipo and sergas is created before reqId runs, because the first test's
	 * preparation signs a request with the equipo key.
	 */
	ServidorApi api(ServidorApi.Preparacion reqId) throws Exception {
		return new ServidorApi(r -> {
			ServidorApi.almacen(ServidorApi.almacenApi(r), CLAVE, "equipo", "sergas");
			reqId.en(r);
		}, Map.of("ip.servidor.certificados", "127.0.0.1:" + http),
				"-Djdk.net.hosts.file=" + dir.resolve("hosts"));
	}

	/**
	 * Waits up to 200 × 100 ms (about 20 s) and returns the output either way, so callers can
	 * assert on it.
	 */
	static String espera(ServidorApi api, String texto) throws Exception {
		for (int i = 0; i < 200 && !api.salida().contains(texto); i++)
			Thread.sleep(100);
		return api.salida();
	}

	@Test
	public void instalaElCertificadoEmitido() throws Exception {
		try (ServidorApi api = api(r -> {
			Path csr = r.resolve("equipo.csr");
			// keytool -certreq writes a signing request for the equipo key into equipo.csr.
			// waitFor ensures the file exists before it is read.
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-certreq", "-alias", "equipo", "-file", csr.toString(),
					"-keystore", ServidorApi.almacenApi(r).toString(), "-storepass", CLAVE).start().waitFor();
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + http + "/certsrv/certfnsh.asp").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("Mode=newreq&CertRequest=" + URLEncoder.encode(Files.readString(csr), "UTF-8")).getBytes());
			// The stub's answer contains text like "solicitud es 12." and the regex keeps only the
			// digits, here 12. If the pattern is missing, the whole reply is written to ReqID.txt.
			String id = new String(c.getInputStream().readAllBytes()).replaceAll("(?s).*solicitud es (\\d+)\\..*", "$1");
			Files.writeString(r.resolve("conf/ReqID.txt"), id);
		})) {
			espera(api, "Cofg instalado");
			// Waits up to about 10 s for the server to delete ReqID.txt, so the keystore is read
			// after the installation has finished.
			for (int i = 0; i < 100 && Files.exists(api.raiz.resolve("conf/ReqID.txt")); i++)
				Thread.sleep(100);
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(new FileInputStream(ServidorApi.almacenApi(api.raiz).toFile()), CLAVE.toCharArray());
			X509Certificate equipo = (X509Certificate) ks.getCertificate("equipo");
			// The issuer must be the stub's test CA, which shows the self-signed equipo
			// certificate was replaced by the issued one.
			assertTrue(equipo.getIssuerX500Principal().getName(), equipo.getIssuerX500Principal().getName().contains("CN=AC de proba certsrv"));
			assertTrue(ks.containsAlias("cofg0"));
		}
	}

	@Test
	public void solicitudNoEmitidaSeReintenta() throws Exception {
		// Id 777 is expected to be unknown to the stub, so the server reports it as not issued.
		try (ServidorApi api = api(r -> Files.writeString(r.resolve("conf/ReqID.txt"), "777"))) {
			espera(api, "no ha sido emitido.");
			assertTrue(api.salida().contains("No se encuentra la solicitud 777"));
			// The file must still be there so the server retries on a later start.
			assertTrue(Files.exists(api.raiz.resolve("conf/ReqID.txt")));
		}
	}
}
