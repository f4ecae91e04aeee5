/*
 * All requests go to the shared ConNodo server and node, built with ConsultaRecetasTest.peticion.
 * ok checks schema, NE0000 and listed fragments. grupo pulls ids from one reply to use in the
 * next. Each test uses its own CIP (730520 to 730528), so state the node keeps, such as read
 * marks, sent messages and blocks, does not leak between tests. Steps inside a test depend on
 * their order, for example read before list, or block before the repeated block.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import static es.seltedor.cofag.api.ApiConNodo.PIN;
import static es.seltedor.cofag.api.gestores.farmacia.ConsultaRecetasTest.peticion;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import es.seltedor.cofag.api.ConNodo;

/**
 * Historial, medicacion activa, prescripciones activas, plan de dispensacion,
 * mensajes del paciente, origen del paciente y bloqueo cautelar, respondidos por el nodo de sustitucion.
 */
public class ConsultasPacienteTest extends ConNodo {


	static String cip(String cip) {
		return "<IdentificacionPaciente><CIP>" + cip + "</CIP></IdentificacionPaciente>";
	}

	/**
	 * Sends the same value both as CIP and as Documento with TipoDocumento CIP, as the newer
	 * schema versions take it.
	 */
	static String q4(String cip) {
		return "<IdentificacionPaciente><CIP>" + cip + "</CIP><Documento>" + cip + "</Documento><TipoDocumento>CIP</TipoDocumento></IdentificacionPaciente>";
	}

	/**
	 * The schema is matched as a substring, so callers may pass just a suffix such as _1.0.xsd.
	 * Each extra fragment is asserted on its own so a failure names the missing one.
	 */
	static String ok(String r, String esquema, String... contiene) {
		assertTrue(r, r.contains(esquema) && r.contains("<CodigoRespuesta>NE0000<"));
		for (String c : contiene)
			assertTrue(c + " en " + r, r.contains(c));
		return r;
	}

	/**
	 * Returns group 1 of the first match and fails the test when there is none, instead of
	 * throwing on group().
	 */
	static String grupo(String patron, String texto) {
		Matcher m = Pattern.compile(patron).matcher(texto);
		assertTrue(texto, m.find());
		return m.group(1);
	}

	@Test
	public void historialYMedicacionActiva() throws Exception {
		// The patient is given only as band text, and the reply must contain the CIP
		// 730521SEAS0017 that appears inside it.
		ok(api.envia(peticion("PeticionConsultaHistorial", "1.2", "<IdentificacionPaciente><LecturaBanda>%B730521SEAS0017?</LecturaBanda></IdentificacionPaciente>")),
				"RespuestaConsultaHistorial_1.2.xsd", "<CIP>730521SEAS0017</CIP>", "<Estado>pendiente</Estado>");
		ok(api.envia(peticion("PeticionConsultaMedicacionActiva", "2.0", q4("730522SEAS0017"))), "RespuestaConsultaMedicacionActiva_2.0.xsd", "<MedicacionActiva>");
	}

	@Test
	public void prescripcionesActivas() throws Exception {
		// 1.0 rewrites the node's N (not dispensable here: paper) to E; 3.0 complete keeps it
		ok(api.envia(peticion("PeticionConsultaPrescripcionesActivas", "1.0", cip("730520SEAS0017"))), "RespuestaConsultaPrescripcionesActivas_1.0.xsd",
				"<MarcaDispensabilidad>E<", "<MarcaDispensabilidad>S<");
		ok(api.envia(peticion("PeticionConsultaPrescripcionesActivasCompleta", "3.0", q4("730520SEAS0017"))),
				"RespuestaConsultaPrescripcionesActivasCompleta_3.0.xsd", "<MarcaDispensabilidad>N<", "<FacultativoPrescriptor>");
	}

	@Test
	public void planDispensacion() throws Exception {
		ok(api.envia(peticion("PeticionConsultaPlanDispensacion", "2.0", q4("730523SEAS0017"))), "RespuestaConsultaPlanDispensacion_2.0.xsd",
				"<ProximaDispensacion>", "<FechaFinDispensacion>");
	}

	@Test
	public void mensajesPaciente() throws Exception {
		// The first listing shows the message as unread. Its id, M followed by digits, is reused
		// below.
		String id = grupo("<IdMensaje>(M\\d+)<", ok(api.envia(peticion("PeticionConsultaListaMensajesPaciente", "2.0", q4("730524SEAS0017"))),
				"RespuestaConsultaListaMensajesPaciente_2.0.xsd", "<Leido>false<"));
		ok(api.envia(peticion("PeticionConsultaMensajePaciente", "1.2", cip("730524SEAS0017") + "<IdMensaje>" + id + "</IdMensaje>")),
				"RespuestaConsultaMensajePaciente_1.2.xsd", "<Texto>");
		// After the message was read through 1.2, the 1.0 listing must show Leido true.
		ok(api.envia(peticion("PeticionConsultaListaMensajesPaciente", "1.0", cip("730524SEAS0017"))), "_1.0.xsd", "<Leido>true<");
		// Another patient (730525) asking for that message id gets SC0005, both in 1.0 and in 2.0.
		String r = api.envia(peticion("PeticionConsultaMensajePaciente", "1.0", cip("730525SEAS0017") + "<IdMensaje>" + id + "</IdMensaje>"));
		assertTrue(r, r.contains("SC0005"));
		r = api.envia(peticion("PeticionConsultaMensajePaciente", "2.0", q4("730525SEAS0017") + "<IdMensaje>" + id + "</IdMensaje>"));
		// The error still arrives in the v2_0 response namespace.
		assertTrue(r, r.contains("SC0005") && r.contains("RespuestaConsultaMensajePaciente/v2_0\""));
	}

	static String origen(String cip, String tipo, String cnp) {
		return peticion("PeticionEnvioOrigenPaciente", "1.2", cip(cip) + "<Mensaje><DatosMensaje><Ambito>Lugo</Ambito><AgenteEmisor/><AgenteReceptor><TipoAgente>" + tipo
				+ "</TipoAgente><IdentificadorAgente>" + cnp + "</IdentificadorAgente></AgenteReceptor><Texto>Desprazado</Texto></DatosMensaje></Mensaje>");
	}

	@Test
	public void origenPaciente() throws Exception {
		// The CNP comes from the patient's own history, so it is a facultativo the node knows for
		// that patient.
		String cnp = grupo("<CNPFacultativo>(\\d+)<", api.envia(peticion("PeticionConsultaHistorial", "1.0", cip("730526SEAS0017"))));
		String id = grupo("<IdMensaje>(M\\d+)<", ok(api.envia(origen("730526SEAS0017", "Facultativo", cnp)), "RespuestaEnvioOrigenPaciente_1.2.xsd"));
		ok(api.envia(peticion("PeticionConsultaListaMensajesPaciente", "1.0", cip("730526SEAS0017"))), "_1.0.xsd", "<IdMensaje>" + id + "<", "Lugo");
		// CNP 1 is not a facultativo the node accepts for this patient, so it answers SC0004.
		String r = api.envia(origen("730526SEAS0017", "Facultativo", "1"));
		assertTrue(r, r.contains("SC0004"));
	}

	static String bloqueo(String cip, String prescripcion, String motivo) {
		// The motivo fragment is appended as given. An empty string leaves the element out, which
		// erroresDeLosGestores relies on.
		return peticion("PeticionBloqueoCautelarPrescripcion", "2.0", q4(cip) + "<IdPrescripcion>" + prescripcion + "</IdPrescripcion><ElementoPrescrito><CodigoNacional>650861</CodigoNacional>"
				+ "<DescripcionProducto>IBUPROFENO</DescripcionProducto></ElementoPrescrito>" + motivo);
	}

	@Test
	public void bloqueoCautelar() throws Exception {
		// The stub node creates a prescription for this patient, and its reply text contains
		// "prescripcion N". The id N is used in the block requests.
		String p = grupo("prescripcion (\\d+)", api.nodo("POST", "receta?cn=650861&paciente=730527SEAS0017"));
		ok(api.envia(bloqueo("730527SEAS0017", p, "<Motivo>erro</Motivo>"), PIN), "RespuestaBloqueoCautelarPrescripcion_2.0.xsd", "bloqueada_cautelar");
		// Blocking the same prescription a second time is refused with SD0029.
		String r = api.envia(bloqueo("730527SEAS0017", p, "<Motivo>erro</Motivo>"), PIN);
		assertTrue(r, r.contains("SD0029"));
		// The earlier block must show up as Bloqueada true in the active prescriptions listing.
		ok(api.envia(peticion("PeticionConsultaPrescripcionesActivasCompleta", "1.2", cip("730527SEAS0017"))), "_1.2.xsd", "<Bloqueada>true<");
	}

	/** What the handlers check themselves, before the node. */
	@Test
	public void erroresDeLosGestores() throws Exception {
		// Band text XYZ yields no patient, and the server answers 9990503 itself.
		String r = api.envia(peticion("PeticionConsultaMedicacionActiva", "1.2", "<IdentificacionPaciente><LecturaBanda>XYZ</LecturaBanda></IdentificacionPaciente>"));
		assertTrue(r, r.contains("<CodigoRespuesta>9990503<"));
		// A DNI document is refused for the plan query with 9990120.
		r = api.envia(peticion("PeticionConsultaPlanDispensacion", "2.0", "<IdentificacionPaciente><Documento>12345678Z</Documento><TipoDocumento>DNI</TipoDocumento></IdentificacionPaciente>"));
		assertTrue(r, r.contains("<CodigoRespuesta>9990120<"));
		r = api.envia(origen("730528SEAS0017", "Enfermeiro", "1"));
		assertTrue(r, r.contains("TipoAgente tiene que tomar el valor Facultativo"));
		// An empty motivo gives 9990111, and the message names the missing Motivo.
		r = api.envia(bloqueo("730528SEAS0017", "1", ""), PIN);
		assertTrue(r, r.contains("<CodigoRespuesta>9990111<") && r.contains("Motivo"));
	}
}
