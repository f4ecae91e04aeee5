/*
 * Exercises node services reached through the API socket, each request built by p as a bare tns
 * root element with a schema name and no header. arranca creates a temporary cache with etickets
 * and mensajes folders before starting the API, because the download threads are set to write
 * there every 2000 ms. espera and ficheros poll those folders until a thread has stored what the
 * node just produced. nodo creates fixtures on the node and returns the value it answers. Retry
 * settings make the API repeat a request whose reply contains OCUPADO.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import es.seltedor.cofag.api.ApiConNodo;
import es.seltedor.cofag.api.ConNodo;

/**
 * Servicios propios del nodo (SenderNoSergas), con los hilos de e-tickets y de
 * mensajes cada 2 s y reintento ante "OCUPADO".
 */
public class ServiciosNodoTest extends ConNodo {
	static Path cache;

	@BeforeClass
	public static void arranca() throws Exception {
		cache = Files.createTempDirectory("caches");
		Files.createDirectories(cache.resolve("etickets"));
		Files.createDirectories(cache.resolve("mensajes"));
		// Cache paths are given with a trailing /; retries wait 100 ms and stop after 3, which
		// estadillosReintentados relies on.
		api = new ApiConNodo(Map.of("recuperacion.automat.eTickets", "true", "recuperacion.automat.mensajes.farmacia", "true",
				"consulta.etickets.tiempo.espera", "2000", "consulta.mensajes.tiempo.espera", "2000",
				"consulta.etickets.directorio.cache", cache.resolve("etickets") + "/", "consulta.mensajes.directorio.cache",
				cache.resolve("mensajes") + "/", "api.reintentar.frases", "OCUPADO", "api.reintentar.veces", "3",
				"api.reintentar.tiempo.sleep", "100", "nro.pings", "0"));
	}


	static String p(String raiz, String esquema, String cuerpo) throws Exception {
		// Sent with no extra answers; esquema names the xsd, so PeticionVales_1.0 becomes
		// PeticionVales_1.0.xsd.
		return api.envia("<tns:" + raiz + " xmlns:tns=\"http://NCD/eReceita/request/agf\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"" + esquema + ".xsd\">" + cuerpo + "</tns:" + raiz + ">");
	}

	static String nodo(String pagina) throws Exception {
		// Takes the second space-separated word of the trimmed reply: a reply of the form word 42
		// gives 42, and a one-word reply throws ArrayIndexOutOfBoundsException.
		return api.nodo("POST", "nodo/" + pagina).trim().split(" ")[1];
	}

	static void espera(Callable<Boolean> c) throws Exception {
		// Polls up to 150 times with 200 ms sleeps, about 30 seconds, and stops early once the
		// condition holds; a final call decides the assertion, so a condition met during the last
		// sleep still passes.
		for (int i = 0; i < 150 && !c.call(); i++)
			Thread.sleep(200);
		assertTrue("no llego a tiempo", c.call());
	}

	static String ficheros(String dir) throws Exception {
		StringBuilder b = new StringBuilder();
		// try-with-resources closes the directory stream; contents are concatenated in listing
		// order, which callers ignore because they only search the result.
		try (var l = Files.list(cache.resolve(dir))) {
			for (Path f : l.toList())
				b.append(Files.readString(f));
		}
		return b.toString();
	}

	@Test
	public void eTicketsYConfirmacion() throws Exception {
		String codigo = nodo("eticket?paciente=111111AAAA0001&anulada=true");
		String r = p("tipoPeticionDescargaEtickets", "PeticionDispensacionesOffLine_3.0", "<Fecha_desde>2020-01-01</Fecha_desde>");
		assertTrue(r, r.contains(codigo) && r.contains("<TipoMotivoAnulacion>"));
		// (?s) lets .* cross newlines in the multi-line state; the download must already have
		// marked the ticket as confirmed.
		assertTrue(api.nodo("GET", "estado").matches("(?s).*" + codigo + " receta=\\d+ paciente=111111AAAA0001 anulada confirmada.*"));
		r = p("tipoPeticionInfoETicket", "PeticionInfoETicket_2.0", "<CodigoDispensacion>" + codigo + "</CodigoDispensacion>");
		assertTrue(r, r.contains("<Confirmada>true</Confirmada>"));
		// Version 1.2 takes the date as day/month/year, and only its response code is checked.
		r = p("tipoPeticionDescargaEtickets", "PeticionDispensacionesOffLine_1.2", "<Fecha_desde>01/01/2020</Fecha_desde>");
		assertTrue(r, r.contains("<CodigoRespuesta>200<"));
	}

	@Test
	public void eTicketsDesdeLaCacheDelHilo() throws Exception {
		String codigo = nodo("eticket?paciente=222222BBBB0002");
		// Waits until the e-ticket thread has written the code into the cache, so the 1.1 reply
		// below can be served from it.
		espera(() -> ficheros("etickets").contains(codigo));
		String r = p("tipoPeticionDescargaEtickets", "PeticionDispensacionesOffLine_1.1", "");
		assertTrue(r, r.contains(codigo) && r.contains("aplicacion_contingencia") && !r.contains("<CodigoReceta>"));
		assertTrue(api.nodo("GET", "estado").matches("(?s).*" + codigo + " receta=\\d+ paciente=222222BBBB0002 confirmada.*"));
	}

	@Test
	public void mensajesDeLaFarmacia() throws Exception {
		String id = nodo("mensaje?asunto=Corte&urgente=true");
		espera(() -> ficheros("mensajes").contains(id));
		String r = p("tipoPeticionConsultaMensajesFarmacia", "PeticionConsultaMensajesFarmacia_1.0", "");
		// The 1.0 reply carries the subject but no Urgente element, while the 1.1 query right
		// after returns no Mensaje.
		assertTrue(r, r.contains("<Asunto>Corte</Asunto>") && !r.contains("<Urgente>"));
		r = p("tipoPeticionConsultaMensajesFarmacia", "PeticionConsultaMensajesFarmacia_1.1", "");
		assertTrue(r, r.contains("NE0000") && !r.contains("<Mensaje>"));
		// el hilo sigue tras las respuestas "no tiene mensajes pendientes"
		Thread.sleep(4500);
		String id2 = nodo("mensaje?asunto=Outro");
		espera(() -> ficheros("mensajes").contains(id2));
		r = p("tipoPeticionConsultaMensajesFarmacia", "PeticionConsultaMensajesFarmacia_1.1", "");
		// The second message was created without urgente=true, so it must arrive with Urgente
		// false.
		assertTrue(r, r.contains(id2) && r.contains("<Urgente>false</Urgente>"));
	}

	@Test
	public void mutuasMufaceYDispensacionesDeLaFarmacia() throws Exception {
		String d = "<Dispensacion><MesFacturacion>12</MesFacturacion><CodigoMedicamento>712729</CodigoMedicamento><PVP>2,50</PVP></Dispensacion>";
		// Each of the two identical lines has PVP 2,50 with a decimal comma, and the total must
		// come back as 5.00.
		String r = p("Datos", "PeticionMutuaPrivada_1.0", "<Dispensaciones>" + d + d + "</Dispensaciones>");
		assertTrue(r, r.contains("<CodigoFarmacia>360042</CodigoFarmacia>") && r.contains("<ImporteTotal>5.00<"));
		// A non-numeric PVP still yields a RespuestaMutuaPrivada with code 200.
		r = p("Datos", "PeticionMutuaPrivada_1.0", "<Dispensaciones>" + d.replace("2,50", "dos") + "</Dispensaciones>");
		assertTrue(r, r.contains("RespuestaMutuaPrivada") && r.contains("<CodigoRespuesta>200<"));
		r = p("DispensacionesFarmaciaNodofarma", "DispensacionesFarmaciaNodofarma_v1.0",
				"<Dispensacion><CodigoNacional>654398</CodigoNacional><PVP>4.21</PVP></Dispensacion>");
		assertTrue(r, r.contains("RespuestaDispensaciones") && r.contains("<ImporteTotal>4.21<"));
		d = "<DispensacionFarmacia><IdReceta>306010</IdReceta><CodigoNacional>712729</CodigoNacional></DispensacionFarmacia>";
		// Line d counts as one new dispensation, a line with only an IdReceta also counts as one,
		// and resending d through version 1.0 counts as none.
		r = p("tipoPeticionDispensacionesFarmacia", "PeticionDispensacionesFarmacia_3.0", "<CodigoFarmacia/>" + d);
		assertTrue(r, r.contains("<NumeroNuevas>1<"));
		r = p("tipoPeticionDispensacionesFarmacia", "PeticionDispensacionesFarmacia_3.0", "<CodigoFarmacia/><DispensacionFarmacia><IdReceta>306011</IdReceta></DispensacionFarmacia>");
		assertTrue(r, r.contains("<NumeroNuevas>1<"));
		r = p("tipoPeticionDispensacionesFarmacia", "PeticionDispensacionesFarmacia_1.0", "<CodigoFarmacia/>" + d);
		assertTrue(r, r.contains("<NumeroNuevas>0<"));
	}

	static final String ESTADILLO = "<LineaEstadillo><Organismo>SERGAS</Organismo><Recetas>120</Recetas><Importe>1530.75</Importe></LineaEstadillo>";

	@Test
	public void estadillos() throws Exception {
		String r = p("DatosEstadillo", "PeticionEstadillosFacturacion_1.0", "<NumeroPaquete>11</NumeroPaquete>" + ESTADILLO);
		assertTrue(r, r.contains("RespuestaEstadillos") && r.contains("<ImporteTotal>1530.75<") && r.contains("<CodigoFarmacia>360042<"));
		r = p("DatosEstadillo", "PeticionEstadillosFacturacion_1.0", ESTADILLO);
		// Without NumeroPaquete the reply is still RespuestaEstadillos, but it carries the
		// UtilXML.insertaNodo text instead of a total.
		assertTrue(r, r.contains("RespuestaEstadillos") && r.contains("UtilXML.insertaNodo"));
	}

	@Test
	public void estadillosReintentados() throws Exception {
		// The retries absorb one OCUPADO reply, so package 12 goes through.
		nodo("ocupado?op=estadillos&veces=1");
		String r = p("DatosEstadillo", "PeticionEstadillosFacturacion_1.0", "<NumeroPaquete>12</NumeroPaquete>" + ESTADILLO);
		assertTrue(r, r.contains("<NumeroPaquete>12<"));
		nodo("ocupado?op=estadillos&veces=5");
		r = p("DatosEstadillo", "PeticionEstadillosFacturacion_1.0", "<NumeroPaquete>13</NumeroPaquete>" + ESTADILLO);
		// Five queued OCUPADO replies outlast the retries: the client gets 204 and the node still
		// holds two, so three attempts were used.
		assertTrue(r, r.contains("<CodigoRespuesta>204<") && api.nodo("GET", "estado").contains("ocupado {estadillos=2}"));
	}

	@Test
	public void vales() throws Exception {
		// The voucher travels as CDATA inside Mensaje; alta emits it, the first canje redeems it
		// and a second canje of the same code gets 203.
		String v = "<Mensaje><![CDATA[<Vale><Codigo>V1</Codigo><Importe>15</Importe></Vale>]]></Mensaje>";
		String r = p("tipoPeticionVales", "PeticionVales_1.0", "<Operacion>alta</Operacion>" + v);
		assertTrue(r, r.contains("NE0000") && r.contains("<Estado>EMITIDO</Estado>"));
		assertTrue(p("tipoPeticionVales", "PeticionVales_1.0", "<Operacion>canje</Operacion>" + v).contains("CANJEADO"));
		r = p("tipoPeticionVales", "PeticionVales_1.0", "<Operacion>canje</Operacion>" + v);
		assertTrue(r, r.contains("<CodigoRespuesta>203<"));
	}

	@Test
	public void tokens() throws Exception {
		String c = "<Cabecera><Software/></Cabecera><Usuario>Farm1</Usuario><Clave>k</Clave>";
		// Each pair is a login schema and a text its reply must contain, and every token must be
		// 40 lowercase hex digits.
		for (String[] t : new String[][] { { "PeticionLoginSevem_1.0", "TokenSevem" }, { "PeticionLoginSevem_2.0", "RespuestaLoginSevem_2.0" },
				{ "PeticionLoginPreciosNotificados_1.0", "TokenPreciosNotificados" },
				{ "PeticionTokenRecetaElectronicaPrivada_1.0", "TokenRecetaElectronicaPrivada" } }) {
			String r = p("tipoPeticionToken", t[0], c);
			assertTrue(r, r.contains(t[1]) && r.matches("(?s).*<Token>[0-9a-f]{40}</Token>.*"));
		}
		// Removing k empties Clave, the only k in the request.
		String r = p("tipoPeticionToken", "PeticionLoginSevem_1.0", c.replace("k", ""));
		assertTrue(r, r.contains("<CodigoRespuesta>203<"));
	}

	@Test
	public void alertasSevem() throws Exception {
		String a = nodo("alerta?pc=08470007123456&sn=SN9");
		String r = p("tipoPeticionConsultaAlertasSevem", "PeticionConsultaAlertasSevem", "");
		assertTrue(r, r.contains(a) && r.contains("PENDIENTE"));
		String j = "<CodigoAlerta>" + a + "</CodigoAlerta><SN>SN9</SN><Justificacion>Devolto</Justificacion>";
		r = p("tipoPeticionJustificacionAlertasSevem", "PeticionJustificacionAlertasSevem", j);
		// Without FechaAlerta the justification reply carries the UtilXML.insertaNodo text; with
		// it the alert becomes JUSTIFICADA.
		assertTrue(r, r.contains("UtilXML.insertaNodo"));
		r = p("tipoPeticionJustificacionAlertasSevem", "PeticionJustificacionAlertasSevem", j + "<FechaAlerta>2026-01-01</FechaAlerta>");
		assertTrue(r, r.contains("JUSTIFICADA") && api.nodo("GET", "estado").contains("justificada: Devolto (farmacia 360042)"));
	}

	@Test
	public void listasDeValoresYConjuntosDeIntercambio() throws Exception {
		String r = p("tipoPeticionConsultaListaValores", "PeticionConsultaListaValores_1.0", "<CodigoLista>provincias</CodigoLista>");
		// Accepts the name either as a numeric character reference or as the literal character.
		assertTrue(r, r.contains("<Descripcion>A CORU&#209;A</Descripcion>") || r.contains("A CORU\u00d1A"));
		r = p("tipoPeticionConsultaListaValores", "PeticionConsultaListaValores_1.0", "<CodigoLista>X</CodigoLista>");
		assertTrue(r, r.contains("<CodigoRespuesta>201<"));
		r = p("tipoPeticionConsultaInformacionCI", "PeticionConsultaInformacionCI_1.0", "<Version>2</Version>");
		assertTrue(r, r.contains("tns:tipoRespuestaConsultaInformacionCI") && r.contains("<PrincipioActivo>OMEPRAZOL 20 MG<"));
		// After the version 2 request, the updater zip for version 3 must exist under the API
		// root, and a request already at version 3 gets no ConjuntoIntercambio.
		assertTrue(Files.exists(api.api.raiz.resolve("conjuntos_intercambio/3/actualizador_3.zip")));
		r = p("tipoPeticionConsultaInformacionCI", "PeticionConsultaInformacionCI_1.0", "<Version>3</Version>");
		assertTrue(r, r.contains("NE0000") && !r.contains("ConjuntoIntercambio"));
	}
}
