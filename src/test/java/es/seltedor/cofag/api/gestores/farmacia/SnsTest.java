/*
 * Walks a patient from another community through the SNS requests, feeding each reply into the
 * next request. The identification reply supplies the PIN, the dispensable list the order id, and
 * the detail the values copied into the registration. ok sends every operation as version 1.0 and
 * asserts NE0000. v pulls the first element's text, so a missing element fails at once with the
 * whole reply shown. errores repeats the chain with deliberate faults and checks each response
 * code.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import static es.seltedor.cofag.api.ApiConNodo.PIN;
import static es.seltedor.cofag.api.gestores.farmacia.ConsultaRecetasTest.peticion;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import es.seltedor.cofag.api.ConNodo;

/**
 * Receta de otra comunidad (SNS): identificar y autorizar al paciente, medicamentos
 * dispensables, detalle, registro firmado, dispensaciones anulables y anulacion con su confirmacion al nodo.
 */
public class SnsTest extends ConNodo {


	static String v(String tag, String xml) {
		// The reluctant (.*?) stops at the first closing tag, so v returns the inner text of the
		// first occurrence, which may itself be XML.
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
		assertTrue(tag + " en " + xml, m.find());
		return m.group(1);
	}

	static String ok(String op, String cuerpo, String... respuestas) throws Exception {
		String r = api.envia(peticion(op, "1.0", cuerpo), respuestas);
		assertTrue(r, r.contains("<CodigoRespuesta>NE0000<"));
		return r;
	}

	static String paciente(String dni, String pin) {
		// An empty pin gives an empty PIN element, as used for the first identification before the
		// node has issued one.
		return "<IdentificacionPaciente><TipoDocumento>DNI</TipoDocumento><Documento>" + dni + "</Documento><FuenteDatos>manual</FuenteDatos><CAPrestacion>13</CAPrestacion><PIN>" + pin + "</PIN></IdentificacionPaciente>";
	}

	/** Autoriza al paciente (su PIN) y registra la primera orden dispensable y, si se da, otra: {PIN, orden, respuesta}. */
	static String[] registra(String dni, String otra) throws Exception {
		String pin = v("PIN", ok("PeticionIdentificacionAutorizacionPacienteSNS", paciente(dni, "")));
		String orden = v("IdentificadorOrdenDispensacion", ok("PeticionConsultaMedicamentosDispensablesSNS", paciente(dni, pin)));
		String d = ok("PeticionConsultaDetalleRecetaSNS", paciente(dni, pin) + "<IdentificadorOrdenDispensacion>" + orden + "</IdentificadorOrdenDispensacion>");
		// The template keeps %s for the order id, so one fragment is formatted once per order; the
		// detail's Codigo fills both Codigo and CodigoNacional.
		String reg = "<RegistroDispensacion><FechaDispensacion>2026-12-17T10:00:00</FechaDispensacion><CAPrescripcion>" + v("CAPrescripcion", d)
				+ "</CAPrescripcion><IdentificadorOrdenDispensacion>%s</IdentificadorOrdenDispensacion><IdentificadorRepositorioRecetas>" + v("IdentificadorRepositorioRecetas", d)
				+ "</IdentificadorRepositorioRecetas><ProductoDispensado><Codigo>" + v("Codigo", d) + "</Codigo><CodigoNacional>" + v("Codigo", d) + "</CodigoNacional><Descripcion>X</Descripcion>"
				+ "<Estupefaciente>false</Estupefaciente><Psicotropo>false</Psicotropo><PVPNomenclator>3.50</PVPNomenclator><PVPReal>3.50</PVPReal></ProductoDispensado><NumeroEnvasesDispensados>1</NumeroEnvasesDispensados>"
				+ "<AportacionPaciente>1.40</AportacionPaciente><TipoAportacion><TipoReceta>activo</TipoReceta><AportacionTotalReceta>40</AportacionTotalReceta></TipoAportacion><CDAReceta>" + v("CDAReceta", d) + "</CDAReceta></RegistroDispensacion>";
		// Firmar is true and PIN answers the prompt; with otra the request carries two
		// RegistroDispensacion blocks, the known order first.
		String r = ok("PeticionRegistroDispensacionSNS", paciente(dni, pin) + "<Firmar>true</Firmar>" + String.format(reg, orden) + (otra == null ? "" : String.format(reg, otra)), PIN);
		return new String[] { pin, orden, r };
	}

	/** The annulment of the patient's first annullable dispensation, as listed by the node. */
	static String anulacion(String dni, String pin) throws Exception {
		// v returns the inner content of the first DispensacionAnulable, so its child elements
		// follow IdentificacionPaciente directly.
		return paciente(dni, pin) + v("DispensacionAnulable", ok("PeticionListadoDispensacionesAnulablesSNS", paciente(dni, pin)));
	}

	@Test
	public void historia() throws Exception {
		assertTrue(ok("PeticionIdentificacionPacienteSNS", paciente("11111111H", "")).contains("<CAPrestacion>"));
		String[] r = registra("11111111H", null);
		String codigo = v("CodigoDispensacion", r[2]);
		assertTrue(r[2], r[2].contains("<IdTransaccionRegistroSNS>"));
		// The order just dispensed must no longer be among the dispensable ones.
		assertFalse(ok("PeticionConsultaMedicamentosDispensablesSNS", paciente("11111111H", r[0])).contains(">" + r[1] + "<"));
		assertTrue(ok("PeticionAnularDispensacionSNS", anulacion("11111111H", r[0]), PIN).contains(codigo));
		// the NCD confirmation carried Util.getSystemInfo(); the annulment did not stop for a remote card (remoteDataSelectedCard)
		String so = System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
		assertTrue(api.nodo("GET", "estado").contains(codigo + " paciente=11111111H orden=" + r[1]) && api.nodo("GET", "estado").contains("anulada y confirmada desde " + so));
	}

	@Test
	public void errores() throws Exception {
		String[] r = registra("22222222J", "1"); // an unknown order next to a known one
		// Only the first of the two registrations succeeds, reported as 1 de 2 with VD0002.
		assertTrue(r[2], r[2].contains("<CodigoRespuesta>VD0002<") && r[2].contains("1 de 2"));
		String anular = peticion("PeticionAnularDispensacionSNS", "1.0", anulacion("22222222J", r[0]));
		// the node does not know that registration transaction: annulled in the PDS, not confirmed
		String x = api.envia(anular.replaceFirst("<IdTransaccionRegistroSNS>\\d+<", "<IdTransaccionRegistroSNS>1<"), PIN);
		assertTrue(x, x.contains("<CodigoRespuesta>9990402<"));
		// Sending the unaltered annulment afterwards gets SD0030 rather than NE0000.
		x = api.envia(anular, PIN);
		assertTrue(x, x.contains("<CodigoRespuesta>SD0030<"));
		// With FuenteDatos removed from the patient block, the reply gets 9990111 and names that
		// element.
		x = api.envia(peticion("PeticionRegistroDispensacionSNS", "1.0", paciente("22222222J", r[0]).replace("<FuenteDatos>manual</FuenteDatos>", "")), PIN);
		assertTrue(x, x.contains("<CodigoRespuesta>9990111<") && x.contains("FuenteDatos"));
	}
}
