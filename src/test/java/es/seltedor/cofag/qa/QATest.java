package es.seltedor.cofag.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.junit.Test;

/**
 * QAClient (lo que hace el hilo de qa.GUI) recorre consulta -> dispensacion -> anulacion contra el
 * nodo de sustitucion con los almacenes de prueba de QA, y acaba en OK.
 */
public class QATest {

	@Test
	public void consultaDispensacionYAnulacionAcabanEnOk() throws Exception {
		Path r = Files.createTempDirectory("qa"), bin = Files.createDirectories(r.resolve("bin"));
		for (String d : List.of("conf", "keystore"))
			Files.createDirectories(r.resolve(d));
		for (String f : List.of("config.xml", "log4j.properties", "gestores.properties"))
			Files.copy(Path.of(System.getProperty("api.root"), "conf", f), r.resolve("conf/" + f));
		// el nodo con su clave sergas; almacenes fijos de QA: APIkeystore (administrador: equipo + sergas) y farmaceutico (1111)
		Path sergas = r.resolve("sergas.p12"), ks = r.resolve("keystore/APIkeystore.keystore"), farm = r.resolve("farmaceutico.p12");
		par(sergas, "sergas", "sergas", "CN=Nodo de proba");
		par(ks, "equipo", "administrador", "CN=360042, DC=3612345, SERIALNUMBER=127.0.0.1, L=Vigo, ST=Pontevedra, C=ES");
		par(farm, "f", "farmaceutico", "CN=NOMBRE APELLIDO1 APELLIDO2, SERIALNUMBER=2222, GIVENNAME=NOMBRE, SURNAME=APELLIDO1 APELLIDO2, OU=COLEGIADO, C=ES");
		int nodo;
		try (ServerSocket s = new ServerSocket(0)) {
			nodo = s.getLocalPort();
		}
		stubs.ncd.NodoNcd.main(new String[] { "--p12", sergas.toString(), "--port", "" + nodo });
		Path config = r.resolve("conf/config.xml");
		Files.writeString(config, Files.readString(config).replace("127.0.0.1:8090", "127.0.0.1:" + nodo));
		KeyStore api = carga(ks, "JKS", "administrador");
		api.setCertificateEntry("sergas", carga(sergas, "PKCS12", "sergas").getCertificate("sergas"));
		guarda(api, ks, "administrador");
		KeyStore p12 = carga(farm, "PKCS12", "farmaceutico"), jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		jks.setKeyEntry("nombre apellido1 apellido2 / num:2222", p12.getKey("f", "farmaceutico".toCharArray()), "1111".toCharArray(),
				p12.getCertificateChain("f"));
		guarda(jks, r.resolve("keystore/farmaceutico.keystore"), "1111");

		String cp = Path.of(System.getProperty("api.root"), "../classes").normalize() + ":"
				+ Files.readString(Path.of(System.getProperty("api.classpath.file"))).trim() + ":../conf";
		// con otro PIN no se abre la clave del farmaceutico: la dispensacion no se firma y acaba en KO
		Process otroPin = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", cp,
				"es.seltedor.cofag.qa.QAClient", "2222").directory(bin.toFile()).redirectErrorStream(true).start();
		otroPin.getInputStream().readAllBytes();
		assertEquals(1, otroPin.waitFor());
		Process qa = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", cp,
				"es.seltedor.cofag.qa.QAClient", "1111").directory(bin.toFile()).redirectErrorStream(true).start();
		String salida = new String(qa.getInputStream().readAllBytes());
		String log = Files.readString(bin.resolve("logs/api.log")); // QA pasa su log al appender R
		assertEquals(log, 0, qa.waitFor());
		assertTrue(log, log.contains("QAClient - OK#") && log.contains("Anulación dispensación:"));
		// las lineas de tiempos van al appender TRANSACTIONS
		assertTrue(salida, !salida.contains("log4j:ERROR") && Files.readString(bin.resolve("logs/transactions.log")).contains("FIN LLAMADA NCD"));
	}

	/** Par de claves autofirmado en un almacen nuevo: PKCS12 si acaba en .p12, si no JKS. */
	static void par(Path f, String alias, String clave, String dn) throws Exception {
		Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA",
				"-dname", dn, "-keystore", f.toString(), "-storetype", f.toString().endsWith(".p12") ? "PKCS12" : "JKS",
				"-storepass", clave, "-keypass", clave).inheritIO().start();
		assertEquals(0, k.waitFor());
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
