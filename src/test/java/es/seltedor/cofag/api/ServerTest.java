/*
 * One test drives a single server through its whole life cycle on its socket. It checks the
 * diagnostic answer, an unknown schema, a handled request and a truncated request, and it sends a
 * diagnostic after each disruptive step to prove the server is still alive. Then a stop order from
 * a non-local address must be ignored. Finally a stop order from loopback must end the process
 * with exit code 0.
 */
package es.seltedor.cofag.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** El servidor arranca, responde al diagnostico, rechaza un esquema sin gestor, atiende una peticion local y se detiene. */
public class ServerTest {

	@Test
	public void arrancaRespondeYSeDetiene() throws Exception {
		try (ServidorApi api = new ServidorApi(Map.of())) {
			// envia ends each line read with \n, so a healthy answer is exactly "ok\n".
			assertEquals("ok\n", api.envia("<diagnosis>"));

			// No handler exists for this schema, so the server answers with the generic API error
			// schema instead of closing the connection.
			String sinGestor = api.envia("<?xml version=\"1.0\"?><tns:PeticionInexistente xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionInexistente/v1_0\"><A>1</A></tns:PeticionInexistente>");
			assertTrue(sinGestor, sinGestor.contains("RespuestaApiError_1.0.xsd"));
			assertTrue(sinGestor, sinGestor.contains("No hay gestor asociado al esquema PeticionInexistente_1.0.xsd"));

			String anulacion = api.envia("<?xml version=\"1.0\"?><PeticionAnulacionRelacionPacienteProfesional xmlns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionAnulacionRelacionPacienteProfesional/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionAnulacionRelacionPacienteProfesional_1.0.xsd\"><CIP>GALI123456</CIP></PeticionAnulacionRelacionPacienteProfesional>");
			assertTrue(anulacion, anulacion.contains("RespuestaAnulacionRelacionPacienteProfesional_1.0.xsd"));
			assertTrue(anulacion, anulacion.contains("<CodigoRespuesta>0</CodigoRespuesta>"));
			assertTrue(api.salida().contains("intentando borrar el CIP GALI123456"));

			// Unlike envia, which always appends \n, this sends the text without a newline and
			// then shuts down output.
			try (Socket s = new Socket("127.0.0.1", api.puerto)) { // una peticion cortada: la conexion se cierra antes del fin
				s.setSoTimeout(20000);
				s.getOutputStream().write("<diagnosis>".getBytes());
				s.shutdownOutput();
				String cortada = new String(s.getInputStream().readAllBytes());
				assertTrue(cortada, cortada.contains("<CodigoRespuesta>9990901</CodigoRespuesta>"));
			}
			// The truncated request must not have damaged the server.
			assertEquals("ok\n", api.envia("<diagnosis>"));

			// la orden de parada desde otra direccion que la local (la de esta maquina en su red) no lo para
			InetAddress red = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
					.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
			if (red != null) {
				try (Socket s = new Socket(red, api.puerto)) {
					s.setSoTimeout(20000);
					s.getOutputStream().write("<chokeyourselfprivatepile>\n".getBytes());
					// readAllBytes blocks until the server closes the connection, so the check
					// that follows only runs after the order has been handled.
					s.getInputStream().readAllBytes();
				}
				assertEquals("ok\n", api.envia("<diagnosis>"));
			}

			api.envia("<chokeyourselfprivatepile>");
			// Waits up to 20 s. If waitFor returns false the process is still alive and the test
			// fails before reading the exit value.
			assertTrue(api.proceso.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, api.proceso.exitValue());
		}
	}
}
