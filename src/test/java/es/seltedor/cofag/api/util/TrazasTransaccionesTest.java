/*
 * Writes two logs, api.log.1 and api.log, into logs under the working directory and runs
 * TrazasTransacciones.main. It expects transacciones.log to hold one line per number that prefixes
 * an entry, followed by " : " and the messages of every entry with that number, in order.
 * api.log.1 comes before api.log, so the 1797481800000 line joins three messages from both files.
 */
package es.seltedor.cofag.api.util;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Junta por transaccion las trazas &lt;transaction&gt; de logs/api.log.N ... logs/api.log. */
public class TrazasTransaccionesTest {

	@Test
	public void juntaLasTrazasDeCadaTransaccion() throws Exception {
		Path logs = Files.createDirectories(Path.of("logs"));
		String linea = "2026-12-17 04:30:00,000 INFO  [MultiServerThread - 1] Gestor - ";
		Files.writeString(logs.resolve("api.log.1"), linea + "<transaction>1797481800000.Comienzo llamada NCD.</transaction>\n"
				+ linea + "<transaction>1797481800000.  Fin llamada NCD Duracion:  0.25 sg</transaction>\n");
		Files.writeString(logs.resolve("api.log"), linea + "<transaction>1797481800000. FIN DEL EVENTO duracion neta: 1 sg </transaction>\n"
				+ linea + "<transaction>1797481900000.Comienzo llamada NCD.</transaction>\n");
		Path salida = logs.resolve("transacciones.log");
		try {
			TrazasTransacciones.main(new String[0]);
			assertEquals("1797481800000 : Comienzo llamada NCD   Fin llamada NCD Duracion:  0.25 sg  FIN DEL EVENTO duracion neta: 1 sg \n1797481900000 : Comienzo llamada NCD\n", Files.readString(salida));
		} finally {
			// The files are deleted even when the assertion fails, so a later run cannot read
			// them. The logs directory itself is left in place.
			for (String f : new String[] { "api.log.1", "api.log", "transacciones.log" })
				Files.deleteIfExists(logs.resolve(f));
		}
	}
}
