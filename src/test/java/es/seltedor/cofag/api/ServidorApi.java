package es.seltedor.cofag.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Arranca el servidor de la API (Server.main) en un proceso aparte, con la disposicion instalada:
 * directorio de trabajo raiz/bin y raiz/conf en el classpath. Las claves dadas sustituyen a las del
 * config.xml del repositorio.
 */
public class ServidorApi implements AutoCloseable {
	public final Path raiz;
	public final int puerto;
	public final Process proceso;

	public ServidorApi(Map<String, String> claves, String... propiedadesJvm) throws Exception {
		this(r -> {}, claves, propiedadesJvm);
	}

	/** Lo que se deja en la raiz (keystore, ficheros de conf...) antes de arrancar. */
	public interface Preparacion {
		void en(Path raiz) throws Exception;
	}

	public ServidorApi(Preparacion preparar, Map<String, String> claves, String... propiedadesJvm) throws Exception {
		raiz = Files.createTempDirectory("api");
		Path conf = Files.createDirectories(raiz.resolve("conf"));
		Files.createDirectories(raiz.resolve("bin"));
		for (File f : new File(System.getProperty("api.root"), "conf").listFiles())
			Files.copy(f.toPath(), conf.resolve(f.getName()));
		puerto = puertoLibre();
		String config = Files.readString(conf.resolve("config.xml"));
		config = config.replace("<entry key=\"server.port\">4444</entry>", "<entry key=\"server.port\">" + puerto + "</entry>");
		StringBuilder extra = new StringBuilder();
		for (Map.Entry<String, String> e : claves.entrySet()) {
			config = config.replaceAll("\\s*<entry key=\"" + e.getKey().replace(".", "\\.") + "\">[^<]*</entry>", "");
			extra.append("  <entry key=\"").append(e.getKey()).append("\">").append(e.getValue()).append("</entry>\n");
		}
		Files.writeString(conf.resolve("config.xml"), config.replace("</properties>", extra + "</properties>"));
		preparar.en(raiz);

		String cp = new File("../../classes").getCanonicalPath() + File.pathSeparator
				+ Files.readString(Path.of(System.getProperty("api.classpath.file"))).trim() + File.pathSeparator + "../conf";
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		cmd.addAll(Arrays.asList(System.getProperty("api.flags").trim().split("\\s+")));
		cmd.add("-Djava.awt.headless=true");
		for (String p : propiedadesJvm) // {puerto}: el puerto de este servidor (p. ej. -Dereceita.server.port={puerto})
			cmd.add(p.replace("{puerto}", String.valueOf(puerto)));
		cmd.addAll(List.of("-cp", cp, "es.seltedor.cofag.api.model.core.Server"));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(raiz.resolve("bin").toFile());
		pb.environment().put("ERECEITA_JRE", System.getProperty("java.home")); // como lo deja el instalador (keytool)
		pb.environment().put("SOFTHSM2_CONF", System.getProperty("api.base") + "/stubs/run/softhsm/softhsm2.conf"); // la tarjeta de stubs/setup.sh
		proceso = pb.redirectErrorStream(true).redirectOutput(raiz.resolve("server.out").toFile()).start();
		for (int i = 0; i < 300; i++) {
			try { // con una peticion: un connect sin ella no dice si el servidor responde
				if (envia("<diagnosis>").trim().equals("ok"))
					return;
			} catch (Exception e) {
				if (!proceso.isAlive())
					throw new IllegalStateException("El servidor termino:\n" + salida());
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("El servidor no escucha:\n" + salida());
	}

	public static int puertoLibre() throws Exception {
		try (ServerSocket libre = new ServerSocket(0)) {
			return libre.getLocalPort();
		}
	}

	/** Almacen del equipo en la raiz instalada: raiz/keystore/APIkeystore.keystore (JKS). */
	public static Path almacenApi(Path raiz) {
		return raiz.resolve("keystore/APIkeystore.keystore");
	}

	/**
	 * Crea o amplia un almacen (PKCS12 si acaba en .p12, si no JKS) con un par de claves autofirmado por
	 * alias; "equipo" es la farmacia 360042 de Pontevedra, como la de stubs/setup.sh.
	 */
	public static void almacen(Path fichero, String clave, String... alias) throws Exception {
		Files.createDirectories(fichero.getParent());
		for (String a : alias) {
			String dn = a.equals("equipo") ? "CN=360042, DC=3612345, SERIALNUMBER=127.0.0.1, L=Vigo, ST=Pontevedra, C=ES" : "CN=" + a;
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", a, "-keyalg",
					"RSA", "-keysize", "2048", "-dname", dn, "-keystore", fichero.toString(), "-storetype",
					fichero.toString().endsWith(".p12") ? "PKCS12" : "JKS", "-storepass", clave, "-keypass", clave).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IllegalStateException("keytool " + p.exitValue());
		}
	}

	/**
	 * Arranca en este proceso un nodo de sustitucion (stubs.ncd.NodoNcd) con una clave sergas nueva en
	 * dir/sergas.p12, en los puertos dados o en uno libre; devuelve el primero.
	 */
	public static int nodo(Path dir, int... puertos) throws Exception {
		almacen(dir.resolve("sergas.p12"), "sergas", "sergas");
		List<String> args = new ArrayList<>(List.of("--p12", dir.resolve("sergas.p12").toString()));
		for (int p : puertos.length > 0 ? puertos : new int[] { puertoLibre() })
			args.addAll(List.of("--port", "" + p));
		stubs.ncd.NodoNcd.main(args.toArray(new String[0]));
		return Integer.parseInt(args.get(3));
	}

	/** Envia una linea y devuelve lo que el servidor responde hasta cerrar. */
	public String envia(String linea) throws Exception {
		try (Socket s = new Socket("127.0.0.1", puerto)) {
			s.setSoTimeout(120000);
			OutputStream out = s.getOutputStream();
			PrintWriter pw = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8));
			pw.print(linea + "\n");
			pw.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			String l;
			while ((l = in.readLine()) != null)
				sb.append(l).append('\n');
			return sb.toString();
		}
	}

	public String salida() throws Exception {
		return Files.readString(raiz.resolve("server.out"));
	}

	@Override
	public void close() {
		proceso.destroyForcibly();
	}
}
