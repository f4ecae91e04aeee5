package es.seltedor.cofag.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.junit.Test;

import es.seltedor.cofag.api.ServidorApi;

/**
 * P10: QAClient (lo que hace el hilo de qa.GUI) recorre consulta -> dispensacion -> anulacion contra el
 * nodo de sustitucion con los almacenes de prueba de QA, y acaba en OK.
 */
public class QATest {

	@Test
	public void consultaDispensacionYAnulacionAcabanEnOk() throws Exception {
		Path r = Files.createTempDirectory("qa"), bin = Files.createDirectories(r.resolve("bin"));
		int nodo = ServidorApi.nodo(r);
		Files.createDirectories(r.resolve("conf"));
		for (String f : List.of("config.xml", "log4j.properties", "gestores.properties"))
			Files.copy(Path.of(System.getProperty("api.root"), "conf", f), r.resolve("conf/" + f));
		Path config = r.resolve("conf/config.xml");
		Files.writeString(config, Files.readString(config).replace("127.0.0.1:8090", "127.0.0.1:" + nodo)
				.replaceAll("(certificados.keystore.pass\">)[^<]*", "$1administrador"));
		// almacenes fijos de QA: APIkeystore (administrador: equipo + sergas) y farmaceutico (1111)
		Path ks = ServidorApi.almacenApi(r), farm = r.resolve("keystore/farmaceutico.p12");
		ServidorApi.almacen(ks, "administrador", "equipo");
		KeyStore api = carga(ks, "JKS", "administrador");
		api.setCertificateEntry("sergas", carga(r.resolve("sergas.p12"), "PKCS12", "sergas").getCertificate("sergas"));
		guarda(api, ks, "administrador");
		Files.createDirectories(farm.getParent());
		Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "f", "-keyalg", "RSA",
				"-dname", "CN=NOMBRE APELLIDO1 APELLIDO2, SERIALNUMBER=2222, GIVENNAME=NOMBRE, SURNAME=APELLIDO1 APELLIDO2, OU=COLEGIADO, C=ES",
				"-keystore", farm.toString(), "-storetype", "PKCS12", "-storepass", "farmaceutico").inheritIO().start();
		assertEquals(0, k.waitFor());
		KeyStore p12 = carga(farm, "PKCS12", "farmaceutico"), jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		jks.setKeyEntry("nombre apellido1 apellido2 / num:2222", p12.getKey("f", "farmaceutico".toCharArray()), "1111".toCharArray(),
				p12.getCertificateChain("f"));
		guarda(jks, r.resolve("keystore/farmaceutico.keystore"), "1111");

		String cp = Path.of(System.getProperty("api.root"), "../classes").normalize() + ":"
				+ Files.readString(Path.of(System.getProperty("api.classpath.file"))).trim() + ":../conf";
		Process qa = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", cp,
				"es.seltedor.cofag.qa.QAClient", "1111").directory(bin.toFile()).redirectErrorStream(true).start();
		String salida = new String(qa.getInputStream().readAllBytes());
		assertEquals(salida, 0, qa.waitFor());
		assertTrue(salida, salida.contains("OK#") && salida.contains("Anulación dispensación:"));
	}

	static KeyStore carga(Path f, String tipo, String clave) throws Exception {
		KeyStore ks = KeyStore.getInstance(tipo);
		try (FileInputStream in = new FileInputStream(f.toFile())) {
			ks.load(in, clave.toCharArray());
		}
		return ks;
	}

	static void guarda(KeyStore ks, Path f, String clave) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f.toFile())) {
			ks.store(out, clave.toCharArray());
		}
	}
}
