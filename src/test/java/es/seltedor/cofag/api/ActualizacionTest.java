package es.seltedor.cofag.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Actualizacion de la API: PeticionActualizacion_1.0 (GestorActualizacion, la consulta del hilo
 * periodico) en modo TS; sin oferta del nodo no pregunta; con la version que ofrece pregunta |UP| y,
 * con un "1", descarga el paquete, lo descomprime y ejecuta su actualiza.sh; una descarga fallida solo
 * queda en la traza. Actualizacion del AGF: tras una peticion con Software/FabricanteProducto, el hilo
 * ActualizadorAGF consulta ConsultaActualizacionSW (ws.service-host.example:8080, a 127.0.0.1 por
 * -Djdk.net.hosts.file) y baja el instalador ofrecido del FTP de Debian python3-pyftpdlib (puerto 21).
 */
public class ActualizacionTest {
	static final String PETICION = "<?xml version=\"1.0\" encoding=\"utf-8\"?><tns:descarga xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionActualizacion/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionActualizacion_1.0.xsd\">update</tns:descarga>";
	/** Consulta de recetas pendientes que lleva el fabricante y la version del AGF. */
	static final String CONSULTA = "<?xml version=\"1.0\" encoding=\"utf-8\"?><tns:tipoPeticionConsultaRecetasPendientes xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionConsultaRecetasPendientes/v1_3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionConsultaRecetasPendientes_1.3.xsd\"><Cabecera><Software><FabricanteProducto>AGF de proba</FabricanteProducto><Version>4.2</Version></Software><Idioma>ES</Idioma></Cabecera><IdentificacionPaciente><CIP>123456ABCD1234</CIP></IdentificacionPaciente><CriterioBusqueda><InfoCompleta>false</InfoCompleta></CriterioBusqueda></tns:tipoPeticionConsultaRecetasPendientes>";

	static String espera(Path f, String texto) throws Exception {
		for (int i = 0; i < 150 && !(Files.exists(f) && Files.readString(f).contains(texto)); i++)
			Thread.sleep(100);
		return Files.readString(f);
	}

	@Test
	public void instalaLaVersionQueOfreceElNodo() throws Exception {
		try (ApiConNodo a = new ApiConNodo(Map.of())) {
			assertTrue(a.envia(PETICION).contains("RespuestaPeticionActualizacion_1.0.xsd")); // sin |UP|
			a.nodo("POST", "actualizacion?version=9.9.9");
			a.envia(PETICION, "1");
			assertEquals("actualizacion 9.9.9 de proba\n", espera(a.api.raiz.resolve("actualizaciones/9.9.9/instalado.txt"), "9.9.9"));
		}
	}

	@Test
	public void descargaFallida() throws Exception {
		try (ApiConNodo a = new ApiConNodo(Map.of())) {
			a.nodo("POST", "actualizacion?version=9.9.8&ruta=http://127.0.0.1:" + ServidorApi.puertoLibre() + "/actualizador.zip");
			a.envia(PETICION, "1");
			assertTrue(a.api.salida().contains("no devuelve datos o ha habido error durante la descarga"));
		}
	}

	@Test
	public void actualizacionDelAgfPorFtp() throws Exception {
		Path dir = Files.createTempDirectory("agf");
		Files.writeString(Files.createDirectories(dir.resolve("ftp")).resolve("agf-4.3.exe"), "instalador de proba\n");
		Files.writeString(dir.resolve("hosts"), "127.0.0.1 ws.service-host.example\n");
		ServidorApi.nodo(dir, 8080);
		Process ftp = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "21", "-d",
				dir.resolve("ftp").toString(), "-u", "agf", "-P", "segredo").start();
		try (ApiConNodo a = new ApiConNodo(Map.of("directorio.descarga.actualizaciones.agf", "../agf",
				"consulta.actualizaciones.tiempo.espera", "1000"), "-Djdk.net.hosts.file=" + dir.resolve("hosts"))) {
			Path agf = Files.createDirectories(a.api.raiz.resolve("agf"));
			for (String v : List.of("4.3", "4.4")) {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/admin/actualizacionAGF?instalador=agf-" + v
						+ ".exe&usuario=agf&contrasena=segredo&version=" + v).openConnection();
				c.setRequestMethod("POST");
				assertEquals(200, c.getResponseCode());
				a.envia(CONSULTA);
				if (v.equals("4.3"))
					assertTrue(espera(agf.resolve("Actualizaciones.txt"), "4.2;" + v + ";").contains("4.2;" + v + ";"));
				ftp.destroy(); // la segunda, con el FTP caido
				ftp.waitFor();
			}
			for (int i = 0; i < 150 && !a.api.salida().contains("Error durante descarga de la actualizacion"); i++)
				Thread.sleep(100);
			assertEquals("instalador de proba\n", Files.readString(agf.resolve("agf-4.3.exe")));
			assertFalse(Files.exists(agf.resolve("agf-4.4.exe")));
			assertTrue(a.api.salida().contains("Error durante descarga de la actualizacion"));
			assertFalse(Files.readString(agf.resolve("Actualizaciones.txt")).contains("4.2;4.4;")); // la fallida no se anota
		} finally {
			ftp.destroy();
		}
	}
}
