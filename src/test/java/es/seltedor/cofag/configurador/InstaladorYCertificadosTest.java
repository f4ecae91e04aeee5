package es.seltedor.cofag.configurador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.certsrv.ServidorCertificados;

/**
 * Instalacion desatendida del configurador (con la peticion del certificado por aux_configurador.bat
 * -> descargador de certificados), ActualizadorAutomatico, descargador de certificados -s/-d y sus
 * errores, peticion/descarga de la renovacion; contra stubs.certsrv en 127.0.0.1:80/443, con la
 * disposicion instalada en una raiz temporal.
 */
public class InstaladorYCertificadosTest {
	/**
	 * Project directory; the stubs and 001_es sources are resolved against it.
	 */
	static final String BASE = System.getProperty("basedir");
	/**
	 * Classpath separated by ":": compiled classes beside api.root, then the dependency list. It
	 * is set in arranca, and java needs it to be set first.
	 */
	static String CP;
	/**
	 * The certificate server's directory; hosts and confianza.jks are read from it.
	 */
	static Path ca;
	static ServidorCertificados certsrv;

	@BeforeClass
	public static void arranca() throws Exception {
		CP = Path.of(System.getProperty("api.root"), "../classes").normalize() + ":"
				+ Files.readString(Path.of(System.getProperty("api.classpath.file"))).trim();
		ca = Files.createTempDirectory("certsrv");
		// Passed as jdk.net.hosts.file only to child JVMs, so they resolve these names to loopback
		// without the system hosts file.
		Files.writeString(ca.resolve("hosts"), "127.0.0.1 ws.ereceita.es ws.consultas.example ws.servicio-recetas.example\n");
		// Binds 80 and 443, so setup fails if those ports are taken or cannot be opened.
		certsrv = new ServidorCertificados(ca.toFile(), "127.0.0.1", 80, 443, null);
	}

	@AfterClass
	public static void para() {
		certsrv.para();
	}

	@Test
	public void solicitaYDescargaElCertificadoDeEquipo() throws Exception {
		Path t = raiz().resolve("tempKeystore");
		Files.writeString(t.resolve("parametros.txt"), "127.0.0.1\n");
		// Runs -s, then -d, in the same tempKeystore directory, without ../conf on the classpath.
		// The first line of parametros.txt is the pharmacy IP.
		java(t, false, "descarga.certificados.automaticamente.Principal", "-s", "parametros.txt");
		java(t, false, "descarga.certificados.automaticamente.Principal", "-d", "parametros.txt");
		// No error.txt may appear. The failing cases below expect one that names the option.
		assertFalse(Files.exists(t.resolve("error.txt")));
		assertEmitido(t.resolve("carpetacertificados/APIkeystore.keystore"));
	}

	@Test
	public void ficheroDeParametrosErroneo() throws Exception {
		fallaLaOpcionS("300.0.0.1\n", "El formato de la IP de la farmacia no es valido 300.0.0.1");
	}

	@Test
	public void solicitudRechazada() throws Exception {
		fallaLaOpcionS("127.0.0.1\n999999\n", "HA HABIDO ERROR EN LA SOLICITUD DEL CERTIFICADO EQUIPO");
	}

	/**
	 * Runs only -s. The expected message must be in the process output, and "OPCION -s" must be in
	 * error.txt.
	 */
	static void fallaLaOpcionS(String parametros, String error) throws Exception {
		Path t = raiz().resolve("tempKeystore");
		Files.writeString(t.resolve("parametros.txt"), parametros);
		String salida = java(t, false, "descarga.certificados.automaticamente.Principal", "-s", "parametros.txt");
		assertTrue(salida, salida.contains(error));
		assertTrue(Files.readString(t.resolve("error.txt")).contains("OPCION -s"));
	}

	@Test
	public void instalacionDesatendidaConCertificado() throws Exception {
		Path r = raiz(), bin = r.resolve("bin");
		// The unattended installer requests the certificate through this script, so it must sit in
		// bin.
		Files.copy(Path.of(BASE, "stubs/aux_configurador.bat"), bin.resolve("aux_configurador.bat"));
		Files.writeString(r.resolve("desatendida.properties"),
				"tipo.api=1\nmemoria=256\ninstalar.certificado=si\ncertificado.ip.farmacia=127.0.0.1\n");
		java(bin, true, "es.seltedor.cofag.configurador.Actualizador", "../desatendida.properties");
		// memory=256 selects the 256 variant. raiz wrote each variant with its own text, such as
		// "API 256", so equal bytes show which file became API.exe.
		assertArrayEquals(Files.readAllBytes(bin.resolve("API_256.exe")), Files.readAllBytes(bin.resolve("API.exe")));
		assertTrue(almacen(r.resolve("keystore/APIkeystore.keystore")).isKeyEntry("equipo"));
		assertFalse(Files.readString(r.resolve("conf/ReqID.txt")).isBlank());
		// jshortcut.dir is bin/../accesos, so shortcuts land under r/accesos, with the path
		// written exactly as the installer builds it.
		assertTrue(Files.exists(r.resolve("accesos/common_programs\\ereceita/API. Diagnostico.lnk")));
		assertTrue(Files.readString(bin.resolve("instalacion.log")).contains("coincidencia =El Id de su solicitud es"));
	}

	@Test
	public void instalacionEnModoAplicacionSeDejaComoEsta() throws Exception {
		Path bin = raiz().resolve("bin");
		// With API_512.exe as API.exe, the updater must see standard application mode and abort,
		// leaving the files as they are.
		Files.copy(bin.resolve("API_512.exe"), bin.resolve("API.exe"));
		java(bin, true, "es.seltedor.cofag.configurador.ActualizadorAutomatico");
		String log = Files.readString(bin.resolve("actualizadorAutomatico.log"));
		assertTrue(log, log.contains("Detalle instalacion existente: API estandar. Modo Aplicaci"));
		assertTrue(log, log.contains("Esta API ya esta en modo aplicacion. Se aborta el proceso"));
	}

	@Test
	public void peticionYDescargaDelCertificadoRenovado() throws Exception {
		Path r = raiz(), ks = r.resolve("keystore/APIkeystore.keystore"), dir = r.resolve("ActualizadorCertificado");
		// Sets up an existing installation: key "equipo", whose SERIALNUMBER carries the IP, plus
		// the server's certificate imported as cofg0.
		keytool("-genkeypair", "-alias", "equipo", "-keyalg", "RSA", "-dname", "CN=360042,OU=Farmacia,SERIALNUMBER=127.0.0.1",
				"-keystore", ks.toString(), "-storetype", "JKS", "-storepass", "administrador", "-keypass", "administrador");
		keytool("-importkeystore", "-srckeystore", ca.resolve("confianza.jks").toString(), "-srcstorepass", "changeit", "-srcalias",
				"certsrv", "-destalias", "cofg0", "-destkeystore", ks.toString(), "-deststorepass", "administrador", "-noprompt");
		// "peticion" must leave ReqID.txt. "descarga" must then put an issued certificate under
		// equipo and delete ReqID.txt.
		java(dir, true, "es.seltedor.cofag.api.puestaapunto.RenovadorCertificado", "peticion");
		assertTrue(Files.exists(r.resolve("conf/ReqID.txt")));
		java(dir, true, "es.seltedor.cofag.api.puestaapunto.RenovadorCertificado", "descarga");
		assertEmitido(ks);
		assertFalse(Files.exists(r.resolve("conf/ReqID.txt")));
	}

	/** Raiz instalada: conf (almacen con la clave "administrador" de estos programas), bin con las variantes API_*.exe. */
	static Path raiz() throws Exception {
		Path r = Files.createTempDirectory("raiz");
		copia(Path.of(System.getProperty("api.root"), "conf"), r.resolve("conf"));
		copia(Path.of(BASE, "001_es/tempKeystore"), r.resolve("tempKeystore"));
		copia(Path.of(BASE, "001_es/ActualizadorCertificado"), r.resolve("ActualizadorCertificado"));
		Files.createDirectories(r.resolve("keystore"));
		Files.createDirectories(r.resolve("bin"));
		// Five sizes, each with a standard and a server variant, each file holding distinct text
		// so that copies can be told apart.
		for (String m : new String[] { "64", "128", "256", "512", "1024" }) {
			Files.writeString(r.resolve("bin/API_" + m + ".exe"), "API " + m);
			Files.writeString(r.resolve("bin/API_SERVIDOR_" + m + ".exe"), "API SERVIDOR " + m);
		}
		return r;
	}

	/** Ejecuta la clase en dir (con ../conf en el classpath si conf) y devuelve su salida. */
	static String java(Path dir, boolean conf, String... claseYArgs) throws Exception {
		// split(" ") below breaks this string into separate arguments, so neither path may contain
		// a space. API_JAVA_OPTS gets the same string.
		String opciones = "-Djdk.net.hosts.file=" + ca.resolve("hosts") + " -Djavax.net.ssl.trustStore=" + ca.resolve("confianza.jks");
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Djshortcut.dir=" + dir.resolve("../accesos"), "-cp", CP + (conf ? ":../conf" : "")));
		cmd.addAll(List.of(opciones.split(" ")));
		cmd.addAll(List.of(claseYArgs));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
		pb.environment().put("ERECEITA_JRE", System.getProperty("java.home"));
		pb.environment().put("API_CP", CP);
		pb.environment().put("API_JAVA_OPTS", opciones);
		Process p = pb.start();
		// All output is read before waitFor, so a child that fills the pipe cannot block. The exit
		// code is not used; callers judge by the output and the files.
		String salida = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return salida;
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(List.of(args));
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	static KeyStore almacen(Path f) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(f.toFile())) {
			// Every store opened by these tests uses the password administrador.
			ks.load(in, "administrador".toCharArray());
		}
		return ks;
	}

	static void assertEmitido(Path f) throws Exception {
		KeyStore ks = almacen(f);
		// If equipo is missing, getCertificate returns null and the call on it throws
		// NullPointerException before the assertion runs.
		String emisor = ((X509Certificate) ks.getCertificate("equipo")).getIssuerX500Principal().getName();
		assertTrue(emisor, ks.isKeyEntry("equipo") && emisor.contains("CN=AC de proba certsrv"));
	}

	static void copia(Path de, Path a) throws Exception {
		try (Stream<Path> s = Files.walk(de)) {
			// Files.walk gives each directory before its contents, so each parent is copied, as an
			// empty directory, before its children. Files.copy throws if a target already exists,
			// so a must not exist yet.
			for (Path p : (Iterable<Path>) s::iterator)
				Files.copy(p, a.resolve(de.relativize(p).toString()));
		}
	}
}
