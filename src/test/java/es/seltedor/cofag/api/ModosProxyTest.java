/*
 * Both tests start a second server configured to forward to another endpoint and send the same
 * annulment through it. In the first test, the forwarding server's port is substituted through
 * {puerto}, and ts.server.port points at the first server. The log of each process shows which
 * side handled the request. In the second test the target port is closed, so the forwarded request
 * fails. The test checks that the error still comes back as well-formed XML.
 */
package es.seltedor.cofag.api;

import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/** Un segundo servidor en modo TS auxiliar o cliente C/S reenvia la peticion al primero (ProxyTSThread). */
public class ModosProxyTest {

	/**
	 * The distinctive CIP PROXY123456 lets the test find, in the primary's log, the line proving
	 * the request was forwarded there.
	 */
	static final String ANULACION = "<?xml version=\"1.0\"?><PeticionAnulacionRelacionPacienteProfesional xmlns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionAnulacionRelacionPacienteProfesional/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionAnulacionRelacionPacienteProfesional_1.0.xsd\"><CIP>PROXY123456</CIP></PeticionAnulacionRelacionPacienteProfesional>";

	@Test
	public void auxiliarTsReenviaYPideActualizaciones() throws Exception {
		// The try-with-resources block closes aux before ts. The primary is started first so its
		// port is known when aux's JVM properties are built.
		try (ServidorApi ts = new ServidorApi(Map.of(), "-Dereceita.acceso.ts=true");
				ServidorApi aux = new ServidorApi(Map.of(), "-Dereceita.server.port={puerto}",
						"-Dts.server.host=127.0.0.1", "-Dts.server.port=" + ts.puerto)) {
			String r = aux.envia(ANULACION);
			assertTrue(r, r.contains("RespuestaAnulacionRelacionPacienteProfesional_1.0.xsd"));
			assertTrue(aux.salida().contains("TIPO de API: API TS AUXILIAR"));
			assertTrue(ts.salida().contains("intentando borrar el CIP PROXY123456"));
			// ProxyTSActualizacionThread pregunta al TS por actualizaciones al arrancar
			for (int i = 0; i < 100 && !aux.salida().contains("tipoRespuestaPeticionActualizacion"); i++)
				Thread.sleep(100);
			assertTrue(ts.salida().contains("Gestor es.seltedor.cofag.api.gestores.GestorActualizacion"));
			assertTrue(aux.salida().contains("Entrada de datos: <?xml version=\"1.0\" encoding=\"utf-8\"?><tns:tipoRespuestaPeticionActualizacion"));
		}
	}

	@Test
	public void clienteConServidorCaidoDevuelveError() throws Exception {
		// Nothing listens on this port, so forwarding fails with a connection error.
		int cerrado = ServidorApi.puertoLibre();
		try (ServidorApi cli = new ServidorApi(Map.of("ereceita.cliente.servidor", "1",
				"ts.server.host", "127.0.0.1", "ts.server.port", String.valueOf(cerrado)))) {
			String r = cli.envia(ANULACION);
			assertTrue(r, r.contains("<CodigoRespuesta>9990901</CodigoRespuesta>") && r.contains("ConnectException"));
			// Parsing the trimmed reply throws if the error response is not well-formed XML, which
			// fails the test.
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(r.trim())));
		}
	}
}
