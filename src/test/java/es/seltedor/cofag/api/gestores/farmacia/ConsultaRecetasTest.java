/*
 * Tests share the ConNodo server and stub node. peticion builds a request for an operation and
 * version with a fixed header, and ok expects code NE0000 in the matching Respuesta schema.
 * Patients are identified either by CIP or by document. Helper output feeds later requests: the
 * facultativo test reuses a CNP read from an earlier reply. The last two tests cover an error
 * returned by the node and a server started with no card reader.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import es.seltedor.cofag.api.ApiConNodo;
import es.seltedor.cofag.api.ConNodo;

/** Consultas con la tarjeta y el almacen, respondidas por el nodo de sustitucion. */
public class ConsultaRecetasTest extends ConNodo {
	static final String CIP = "<IdentificacionPaciente><CIP>730520SEAS0017</CIP></IdentificacionPaciente>";
	static final String DOC = "<IdentificacionPaciente><Documento>850101ABCD1234</Documento><TipoDocumento>CIP</TipoDocumento></IdentificacionPaciente>";


	/**
	 * For example, op PeticionConsultaHistorial with version 1.2 gives root
	 * tns:tipoPeticionConsultaHistorial, namespace ending /PeticionConsultaHistorial/v1_2 and
	 * schemaLocation PeticionConsultaHistorial_1.2.xsd.
	 */
	static String peticion(String op, String version, String cuerpo) {
		String v = version.replace('.', '_');
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><tns:tipo" + op + " xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/" + op + "/v" + v
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" + op + "_" + version + ".xsd\"><Cabecera><Software><FabricanteProducto>Proba AGF</FabricanteProducto><Version>1.0</Version></Software><Idioma>ES</Idioma></Cabecera>"
				+ cuerpo + "</tns:tipo" + op + ">";
	}

	/** Envia la consulta y comprueba que la respuesta correcta del nodo llega en el esquema de su version. */
	static String ok(String op, String version, String cuerpo) throws Exception {
		String r = api.envia(peticion("Peticion" + op, version, cuerpo));
		// The operation name gets Peticion prepended when sent and Respuesta when checked, so one
		// name covers both schemas.
		assertTrue(r, r.contains("\"Respuesta" + op + "_" + version + ".xsd\"") && r.contains("<CodigoRespuesta>NE0000<"));
		return r;
	}

	@Test
	public void recetasPendientes() throws Exception {
		for (String v : new String[] { "1.0", "1.2", "1.3", "2.0" }) {
			// InfoCompleta is true only for 2.0. The older versions send false.
			String r = ok("ConsultaRecetasPendientes", v, CIP + "<CriterioBusqueda><InfoCompleta>" + v.equals("2.0") + "</InfoCompleta></CriterioBusqueda>");
			assertTrue(r, r.contains("<CIP>730520SEAS0017</CIP>") && r.contains("<IdentificadorPrescripcion>"));
		}
		String r = ok("ConsultaRecetasPendientes", "3.0", DOC);
		assertTrue(r, r.contains("<Documento>850101ABCD1234</Documento>") && r.contains("<RecetaInfoCorta><IdentificadorReceta>"));
	}

	@Test
	public void recetasPendientesPapel() throws Exception {
		String r = ok("ConsultaRecetasPendientesPapelNo_eReceita", "1.0", CIP);
		assertTrue(r, r.contains("<TipoReceta>papel_activo</TipoReceta>"));
		r = ok("ConsultaRecetasPendientesPapelNo_eReceita", "2.0", DOC);
		assertTrue(r, r.contains("<Documento>850101ABCD1234</Documento>") && r.contains("<RecetaPendientePapel>"));
	}

	@Test
	public void facultativo() throws Exception {
		String r = ok("ConsultaRecetasPendientesPapelNo_eReceita", "1.0", CIP);
		// The lazy .*? picks the first CNP and the first Nombre in the reply. If a tag is missing,
		// replaceFirst leaves the whole reply, and the next assertion fails.
		String cnp = r.replaceFirst("(?s).*?<CNP>(\\d+)</CNP>.*", "$1"), nombre = r.replaceFirst("(?s).*?<Nombre>(\\w+)</Nombre>.*", "$1");
		r = ok("ConsultaIdentificacionFacultativo", "1.0", "<IdentificacionFacultativo><CNP>" + cnp + "</CNP></IdentificacionFacultativo>");
		assertTrue(r, r.contains("<CNP>" + cnp + "</CNP><Nombre>" + nombre + "</Nombre>"));
	}

	@Test
	public void errorDelNodo() throws Exception { // CIP mal tecleado: el nodo responde SA0006
		// The digit 0 becomes the letter O, giving 73052O, so the CIP is malformed and the node's
		// own error code comes back in the version's schema.
		String r = api.envia(peticion("PeticionConsultaRecetasPendientes", "1.3", CIP.replace("730520", "73052O")));
		assertTrue(r, r.contains("RespuestaConsultaRecetasPendientes_1.3.xsd") && r.contains("<CodigoRespuesta>SA0006</CodigoRespuesta>"));
	}

	@Test
	public void sinTarjeta() throws Exception { // ningun lector: |IT| (inserte la tarjeta), 0 vuelve a contar, -1 cancela
		// Both module paths point to files that do not exist, so the server finds no reader. A
		// separate server is used so the shared one keeps its card.
		try (ApiConNodo sin = new ApiConNodo(Map.of("linux.pkcs.module.name.multi", "/no/existe/a.so,/no/existe/b.so"))) {
			String r = sin.envia(peticion("PeticionConsultaRecetasPendientes", "1.3", CIP), "0", "-1");
			assertTrue(r, r.contains("<CodigoRespuesta>9990701</CodigoRespuesta>"));
		}
	}
}
