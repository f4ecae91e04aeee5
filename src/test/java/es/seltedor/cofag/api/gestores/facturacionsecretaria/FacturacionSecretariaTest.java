/*
 * Every request shares one static server and stub node from ConNodo, so state the node keeps
 * persists across these tests. envia wraps a body in a root element whose namespace and
 * schemaLocation are derived from a name and version. ok adds the check that the reply carries the
 * expected response schema and code 0. Billing and secretariat tests sweep several schema versions
 * with the same body and check the totals and records the node returns. The rejection test changes
 * one detail at a time.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import static org.junit.Assert.assertTrue;


import org.junit.Test;

import es.seltedor.cofag.api.ConNodo;

/** Facturacion (FacadeACGF) y secretaria (FacadeACGS), respondidas por el nodo de sustitucion. */
public class FacturacionSecretariaTest extends ConNodo {
	/**
	 * PYR extends NS: billing requests live under peticionesyrespuestas, while the secretariat and
	 * dispensation-information requests use NS directly.
	 */
	static final String NS = "http://NCD/eReceita/request/", PYR = NS + "peticionesyrespuestas/";
	/**
	 * These two lines fix the expected totals: envases 2 + 1 = 3, total 2 × 2.50 + 1 × 4.35 =
	 * 9.35, and contribution 1.00 + 0.40 = 1.40 (not multiplied by envases). The amount to bill is
	 * 9.35 − 1.40 = 7.95.
	 */
	static final String LINEAS = "<LineaFacturacion><IdReceta>306000</IdReceta><CodigoNacional>712729</CodigoNacional><NumeroEnvases>2</NumeroEnvases><PVP>2.50</PVP><Aportacion>1.00</Aportacion></LineaFacturacion>"
			+ "<LineaFacturacion><IdReceta>306005</IdReceta><CodigoNacional>650861</CodigoNacional><NumeroEnvases>1</NumeroEnvases><PVP>4.35</PVP><Aportacion>0.40</Aportacion></LineaFacturacion>";


	static String envia(String raiz, String version, String ns, String cuerpo) throws Exception {
		// For example, raiz ConsultaMutua with version 1.0 gives namespace ns +
		// "ConsultaMutua/v1_0" and schemaLocation ConsultaMutua_1.0.xsd. No XML declaration is
		// added.
		return api.envia("<tns:" + raiz + " xmlns:tns=\"" + ns + raiz + "/v" + version.replace('.', '_')
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" + raiz + "_" + version + ".xsd\">" + cuerpo
				+ "</tns:" + raiz + ">");
	}

	/** Respuesta correcta del nodo (CodigoRespuesta 0) en el esquema de respuesta y version esperados. */
	static String ok(String respuesta, String version, String raiz, String ns, String cuerpo) throws Exception {
		String r = envia(raiz, version, ns, cuerpo);
		// The quotes around the schema name keep, for example, _1.1.xsd from matching a longer
		// name.
		assertTrue(r, r.contains("\"" + respuesta + "_" + version + ".xsd\"") && r.contains("<CodigoRespuesta>0</CodigoRespuesta>"));
		return r;
	}

	@Test
	public void facturacion() throws Exception {
		// The same body is sent under every listed version, and each reply must carry that
		// version's response schema and the totals derived from LINEAS.
		for (String v : new String[] { "1.0", "1.1", "1.2", "1.3", "1.4", "1.5", "1.7", "1.8" }) {
			String r = ok("RespuestaPeticionFacturacion", v, "PeticionPlataformaFacturacion", PYR, "<CodigoFarmacia>360042</CodigoFarmacia><Periodo>2026-11</Periodo>" + LINEAS);
			assertTrue(r, r.contains("<NumeroEnvases>3</NumeroEnvases><ImporteTotal>9.35</ImporteTotal><ImporteAportacion>1.40</ImporteAportacion><ImporteAFacturar>7.95</ImporteAFacturar>"));
		}
		String r = ok("RespuestaPeticionFacturacionPrivada", "1.0", "PeticionPlataformaFacturacionPrivada", PYR,
				"<CodigoFarmacia>150017</CodigoFarmacia><CodigoMutua>MUFACE</CodigoMutua><Periodo>2026-12</Periodo>" + LINEAS);
		assertTrue(r, r.contains("<CodigoMutua>MUFACE</CodigoMutua>") && r.contains("<ImporteAFacturar>7.95<"));
		for (String v : new String[] { "1.0", "1.1", "1.2", "1.3", "1.4", "1.5", "1.6" }) {
			// The expected figures (2 dispensations, 9.35) are those of the private billing sent
			// just above for the same pharmacy 150017.
			r = ok("RespuestaPeticionInformacionDispensaciones", v, "PeticionInformacionDispensaciones", NS, "<CodigoFarmacia>150017</CodigoFarmacia>");
			assertTrue(r, r.contains("<NumeroDispensaciones>2</NumeroDispensaciones><ImporteTotal>9.35</ImporteTotal>"));
		}
	}

	@Test
	public void secretaria() throws Exception {
		String r = ok("RespuestaAccion", "1.0", "peticionAccion", NS, "<CodigoFarmacia>270005</CodigoFarmacia><Accion>BAJA_TEMPORAL</Accion><Texto>Vacaciones</Texto>");
		// Takes the IdAccion from the reply to build the subject the node is expected to post as a
		// message for pharmacy 270005.
		String asunto = "<Asunto>Accion " + r.replaceFirst("(?s).*<IdAccion>(\\w+)</IdAccion>.*", "$1") + " registrada</Asunto>";
		r = ok("ListaMensajesSec", "1.0", "ListaMensajes", NS, "<CodigoFarmacia>270005</CodigoFarmacia>");
		assertTrue(r, r.contains(asunto));
		for (String v : new String[] { "1.0", "1.1" }) {
			// The sync date lies far in the past, so the action's message, created moments
			// earlier, falls inside the window.
			r = ok("RespuestaSincronizacion", v, "PeticionSincronizacion", NS, "<CodigoFarmacia>270005</CodigoFarmacia><FechaUltimaSincronizacion>2000-01-01T00:00:00</FechaUltimaSincronizacion>");
			assertTrue(r, r.contains(asunto));
		}
		r = ok("RespConsultaColegiado", "1.0", "ConsultaColegiado", NS, "<NumeroColegiado>15004321</NumeroColegiado>");
		assertTrue(r, r.contains("<NumeroColegiado>15004321</NumeroColegiado>") && r.contains("DE A CORUNA</Colegio>"));
		r = ok("RespConsultaFarmacia", "1.0", "ConsultaFarmacia", NS, "<CodigoFarmacia>320011</CodigoFarmacia>");
		assertTrue(r, r.contains("<Provincia>OURENSE</Provincia>"));
		r = ok("RespuestaConsultaMutua", "1.0", "ConsultaMutua", NS, "<CodigoMutua>ISFAS</CodigoMutua><NumeroAfiliado>987654321</NumeroAfiliado>");
		assertTrue(r, r.contains("<NumeroAfiliado>987654321</NumeroAfiliado><Situacion>ALTA</Situacion>"));
	}

	@Test
	public void rechazosDelNodo() throws Exception { // facturacion: siempre 203; accion: el codigo del nodo
		// The appended ImporteTotal 5.00 contradicts the 9.35 computed from LINEAS, so the node
		// rejects the request with 203 and "no coincide".
		String r = envia("PeticionPlataformaFacturacion", "1.8", PYR, "<CodigoFarmacia>360042</CodigoFarmacia><Periodo>2026-11</Periodo>" + LINEAS + "<ImporteTotal>5.00</ImporteTotal>");
		assertTrue(r, r.contains("RespuestaPeticionFacturacion_1.8.xsd") && r.contains("<CodigoRespuesta>203</CodigoRespuesta>") && r.contains("no coincide"));
		// Pharmacy 990001 is one the node refuses. The reply must carry the node's code 201 inside
		// the normal response schema.
		r = envia("peticionAccion", "1.0", NS, "<CodigoFarmacia>990001</CodigoFarmacia><Accion>BAJA_TEMPORAL</Accion>");
		assertTrue(r, r.contains("RespuestaAccion_1.0.xsd") && r.contains("<CodigoRespuesta>201</CodigoRespuesta>"));
	}
}
