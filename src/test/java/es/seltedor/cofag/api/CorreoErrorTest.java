/*
 * Each test gets a fresh aiosmtpd process on a free port, and its console output goes to a
 * temporary file. correo() polls that file until a full message has been printed. Mail sent by the
 * server is therefore checked as text captured by a real SMTP listener. @After kills the listener
 * even when a test fails. The first test also kills it midway to force the send failure.
 */
package es.seltedor.cofag.api;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Una peticion que falla (nodo caido) manda el correo de incidencia (MailThread) al SMTP de
 * Debian python3-aiosmtpd, a los destinatarios de config.xml; con el SMTP caido solo queda la traza.
 * La orden de monitorizacion LOG del nodo manda los logs (Monitor).
 */
public class CorreoErrorTest {
	/**
	 * Sent to a server whose node address is a free, unused port, so the request always fails with
	 * 9990200 and triggers the incident mail.
	 */
	static final String PETICION = "<?xml version=\"1.0\"?><tns:PeticionDispensacionesFarmacia xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionDispensacionesFarmacia/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionDispensacionesFarmacia_1.0.xsd\"><CodigoFarmacia>1</CodigoFarmacia></tns:PeticionDispensacionesFarmacia>";
	int smtp;
	File correo;
	Process aiosmtpd;

	@Before
	public void smtp() throws Exception {
		smtp = ServidorApi.puertoLibre();
		correo = File.createTempFile("smtp", ".out");
		// Python's -u disables output buffering so received messages reach the file promptly.
		// Merging stderr keeps all listener output in one file.
		aiosmtpd = new ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + smtp)
				.redirectErrorStream(true).redirectOutput(correo).start();
	}

	@After
	public void para() {
		aiosmtpd.destroy();
	}

	/**
	 * Reads the file right away, then every 100 ms, at most 100 times (about 10 s), until END
	 * MESSAGE appears. It returns whatever it read last, even an incomplete message, so a failing
	 * assertion shows it.
	 */
	String correo() throws Exception {
		String m = "";
		for (int i = 0; i < 100 && !m.contains("END MESSAGE"); i++, Thread.sleep(100))
			m = Files.readString(correo.toPath());
		return m;
	}

	@Test
	public void peticionFallidaEnviaCorreo() throws Exception {
		// The keystore also gets a sergas alias. The subject checked below names pharmacy 360042,
		// which is the CN that ServidorApi.almacen gives the equipo key.
		try (ServidorApi api = new ServidorApi(r -> ServidorApi.almacen(ServidorApi.almacenApi(r), "administrador", "equipo", "sergas"),
				Map.of("mail.smtpport", "" + smtp, "mail.cofg.to", "incidencias@cofg.test", "AGF.soap.address",
						"http://127.0.0.1:" + ServidorApi.puertoLibre() + "/FacadeAGF.asmx"))) {
			String r = api.envia(PETICION);
			assertTrue(r, r.contains("<CodigoRespuesta>9990200</CodigoRespuesta>"));
			String m = correo();
			assertTrue(m, m.contains("Subject: Incidencia eReceita. API 1.8.4.3. Farmacia 360042"));
			assertTrue(m, m.contains("<incidencias@cofg.test>") && m.contains("<pontevedra@localhost>") && m.contains("CODIGO : 9990200"));

			aiosmtpd.destroy();
			// Waiting for the process to exit makes sure the SMTP port is closed before the second
			// failing request is sent.
			aiosmtpd.waitFor();
			api.envia(PETICION);
			// The send failure is only logged, so the test polls the server output for up to about
			// 10 s.
			for (int i = 0; i < 100 && !api.salida().contains("Error en envio con notificacion de error"); i++)
				Thread.sleep(100);
			assertTrue(api.salida().contains("EmailException: Sending the email to the following server failed : 127.0.0.1:" + smtp));
		}
	}

	@Test
	public void monitorizacionLogMandaLosLogs() throws Exception {
		try (ApiConNodo a = new ApiConNodo(Map.of("mail.smtpport", "" + smtp))) {
			a.nodo("POST", "monitorizacion?orden=LOG");
			a.envia(ActualizacionTest.CONSULTA);
			String m = correo();
			assertTrue(m, m.contains("Subject: monitorizacion") && m.contains("filename=monitor.zip"));
			// el zip lleva el log de la API (./logs, como los demas)
			String adjunto = m.replaceAll("(?s).*filename=monitor.zip\"?\\s+(\\S[^-]*?)\\s*------.*", "$1").replaceAll("\\s", "");
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(adjunto)));
			String entradas = "";
			// Collects the names of all zip entries, separated by spaces. The assertion then only
			// needs api.log to appear among them.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				entradas += e.getName() + " ";
			assertTrue(entradas, entradas.contains("api.log"));
		}
	}
}
