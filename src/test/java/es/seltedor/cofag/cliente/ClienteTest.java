/*
 * Starts an API server, puts its port in ereceita.server.port and sends System.out to a buffer.
 * Cliente3 sends a request that matches its schema and must print a response naming
 * RespuestaAnulacionRelacionPacienteProfesional_1.0.xsd with code 0. Cliente sends a plain text
 * file and must print an error response with code 9990100. The original stream and the property
 * are restored in finally, even if the server fails to start.
 */
package es.seltedor.cofag.cliente;

import static org.junit.Assert.assertTrue;

import es.seltedor.cofag.api.ServidorApi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

/** Cliente y Cliente3 envian un fichero de peticion al servidor y escriben su respuesta. */
public class ClienteTest {

	@Test
	public void enviaPeticionesYEscribeLasRespuestas() throws Exception {
		PrintStream salida = System.out;
		ByteArrayOutputStream escrito = new ByteArrayOutputStream();
		try (ServidorApi api = new ServidorApi(Map.of())) {
			System.setProperty("ereceita.server.port", "" + api.puerto);
			Path xml = Files.writeString(api.raiz.resolve("anulacion.xml"), "<?xml version=\"1.0\"?><PeticionAnulacionRelacionPacienteProfesional xmlns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionAnulacionRelacionPacienteProfesional/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionAnulacionRelacionPacienteProfesional_1.0.xsd\"><CIP>GALI123456</CIP></PeticionAnulacionRelacionPacienteProfesional>\n");
			Path texto = Files.writeString(api.raiz.resolve("texto.txt"), "Esto no es una peticion XML ->\n");
			System.setOut(new PrintStream(escrito, true));
			Cliente3.main(new String[] { xml.toString() });
			String respuesta = escrito.toString();
			assertTrue(respuesta, respuesta.contains("RespuestaAnulacionRelacionPacienteProfesional_1.0.xsd"));
			assertTrue(respuesta, respuesta.contains("<CodigoRespuesta>0</CodigoRespuesta>"));

			// Clears the first response so that the checks below see only what Cliente wrote.
			escrito.reset();
			Cliente.main(new String[] { texto.toString() });
			respuesta = escrito.toString();
			assertTrue(respuesta, respuesta.contains("RespuestaApiError_1.0.xsd"));
			assertTrue(respuesta, respuesta.contains("<CodigoRespuesta>9990100</CodigoRespuesta>"));
		} finally {
			System.setOut(salida);
			System.clearProperty("ereceita.server.port");
		}
	}
}
