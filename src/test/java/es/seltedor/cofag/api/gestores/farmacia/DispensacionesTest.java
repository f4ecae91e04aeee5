/*
 * Drives dispensation requests through the API socket against a substitute node, and checks both
 * the XML replies and the node's state dump. Each test first asks the node, through receta, for a
 * fresh patient and prescription, so tests sharing the one node started in arranca never reuse a
 * CIP. Request bodies are joined from shared fragments and wrapped by
 * ConsultaRecetasTest.peticion. The extra strings given to api.envia are the answers to what the
 * API asks while handling a request, such as the PIN or a cupon precinto sheet. Node side effects
 * are checked by enElNodo's regular expressions over GET estado.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import static es.seltedor.cofag.api.ApiConNodo.PIN;
import static es.seltedor.cofag.api.gestores.farmacia.ConsultaRecetasTest.peticion;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import es.seltedor.cofag.api.ApiConNodo;
import es.seltedor.cofag.api.ConNodo;

/**
 * Identificar al paciente (PIN por el socket), registrar dispensaciones (con la hoja del
 * cupon precinto), anularlas, firmarlas y consultarlas; el nodo de sustitucion las guarda.
 */
public class DispensacionesTest extends ConNodo {
	/**
	 * Patient counter shared by every test in the class; receta increments it before use, so each
	 * call builds a new CIP.
	 */
	static int pacientes;
	static final String HOJA = "F841234567890", OTRA = "C841234567891", LLENA = "M841234567892"; // hojas de 6 casillas
	static final String RECETA = "<TipoReceta>V_activo_verde</TipoReceta><CampanaSanitaria>false</CampanaSanitaria><RecetaHomologada>false</RecetaHomologada><DocFirmaReceta>RG9j</DocFirmaReceta><FirmaFacultativoEmisor>RmlybWE=</FirmaFacultativoEmisor>";
	/**
	 * Dispensation data for one pack of product 650861, the same national code that receta asks
	 * the node to prescribe and that anulacion quotes; hojaRechazadaPorElNodo rewrites the single
	 * NumeroEnvasesDispensados value inside it.
	 */
	static final String DATOS = "<DatosDispensacion><FechaDispensacion>2026-12-17T10:00:00</FechaDispensacion><ProductoDispensado><CodigoNacional>650861</CodigoNacional><Prezomenor>false</Prezomenor><NombreProducto>IBUPROFENO 600 MG</NombreProducto><TipoProducto>medicamento</TipoProducto><EsPsicotropo>false</EsPsicotropo><EsEstupefaciente>false</EsEstupefaciente><DispensableEn>A</DispensableEn><PVPNomenclator>3.50</PVPNomenclator><PVPReal>3.50</PVPReal><AportacionPaciente>1.40</AportacionPaciente></ProductoDispensado>"
			+ "<NumeroEnvasesDispensados>1</NumeroEnvasesDispensados><ExpedicionReceta><Es_eReceita>true</Es_eReceita><EsImpresa>false</EsImpresa></ExpedicionReceta><DispensacionForzada>false</DispensacionForzada><NIF_RecogeDispensacion>12345678Z</NIF_RecogeDispensacion><TipoAportacion><TipoReceta>A</TipoReceta><AportacionTotalReceta>1.40</AportacionTotalReceta></TipoAportacion></DatosDispensacion>";
	static final Pattern ID = Pattern.compile("<IdDispensacion>(\\d+)<");

	@BeforeClass
	public static void arranca() throws Exception {
		// Starts the API with cupon precinto enabled and six boxes per sheet, which is why
		// registrations are asked for a sheet code and why six packs fill LLENA.
		api = new ApiConNodo(Map.of("cupon.precinto.activado", "true", "cupon.precinto.nro.casillas", "6"));
	}


	/** Un paciente nuevo con una receta en el nodo: {CIP, IdReceta, IdPrescripcion}. */
	static String[] receta(boolean papel) throws Exception {
		// Example: with pacientes at 0 this yields 730501SEAS0017; past 99 the %02d widens to
		// three digits.
		String cip = String.format("7305%02dSEAS0017", ++pacientes);
		// The node's reply is searched for the receta and prescripcion numbers, and a reply
		// without them fails the assertion below.
		Matcher m = Pattern.compile("receta (\\d+) prescripcion (\\d+)").matcher(api.nodo("POST", "receta?cn=650861&papel=" + papel + "&paciente=" + cip));
		assertTrue(m.find());
		// Index 0 is the CIP, 1 the IdReceta and 2 the IdPrescripcion, the order that registro
		// reads.
		return new String[] { cip, m.group(1), m.group(2) };
	}

	static String paciente(String cip) {
		return "<IdentificacionPaciente><CIP>" + cip + "</CIP><TipoDocumento>CIP</TipoDocumento><Documento>" + cip + "</Documento><FuenteDatos>manual</FuenteDatos></IdentificacionPaciente>";
	}

	static String registro(String[] r) {
		return "<RegistroDispensacion><IdPrescripcion>" + r[2] + "</IdPrescripcion><IdReceta>" + r[1] + "</IdReceta>" + RECETA + DATOS + "</RegistroDispensacion>";
	}

	static String registroEReceita(String[] r, boolean firmar) {
		return peticion("PeticionRegistroDispensacion_eReceita", "4.0", paciente(r[0]) + "<Firmar>" + firmar + "</Firmar>" + registro(r));
	}

	/** Registra la receta r en la hoja HOJA y devuelve el IdDispensacion que da el nodo. */
	static String registra(String[] r, boolean firmar) throws Exception {
		// The sheet HOJA is given first and the PIN second, the order in which the API asks for
		// them during a registration.
		String x = api.envia(registroEReceita(r, firmar), HOJA, PIN);
		Matcher m = ID.matcher(x);
		// find runs before the contains check, so group(1) below is read only once a match exists;
		// the reply becomes the failure message.
		assertTrue(x, m.find() && x.contains("<CodigoRespuesta>NE0000<"));
		return m.group(1);
	}

	static String identificacion(String cip) {
		return peticion("PeticionIdentificacionAutorizacionPaciente", "2.0", paciente(cip)
				+ "<EsIdentificacionPacienteEnFarmaciaPapel>false</EsIdentificacionPacienteEnFarmaciaPapel><MotivoAcceso>1</MotivoAcceso><DescripcionMotivoAcceso>Sen TIS</DescripcionMotivoAcceso>");
	}

	static String anulacion(String id, String cip) {
		return peticion("PeticionAnularDispensacion", "4.0", paciente(cip) + "<CodigoDispensacion>" + id + "</CodigoDispensacion><FarmaceuticoDispensador><NumeroColegiado>36001234</NumeroColegiado><NombreFarmaceutico>M</NombreFarmaceutico><Apellidos>G</Apellidos></FarmaceuticoDispensador>"
				+ "<CodigoFarmaciaDispensadora>360042</CodigoFarmaciaDispensadora><FechaDispensacion>2026-12-17T10:00:00</FechaDispensacion><TipoReceta>V_activo_verde</TipoReceta><DatosExpedicion><Es_eReceita>true</Es_eReceita><EsImpresa>false</EsImpresa></DatosExpedicion><CodigoNacionalProductoDispensado>650861</CodigoNacionalProductoDispensado>"
				+ "<DescripcionProductoDispensado>IBUPROFENO</DescripcionProductoDispensado><NumeroEnvasesDispensados>1</NumeroEnvasesDispensados><PVPReal>3.50</PVPReal><PVPAportacionPaciente>1.40</PVPAportacionPaciente><TipoAportacion><TipoReceta>A</TipoReceta><AportacionTotalReceta>1.40</AportacionTotalReceta></TipoAportacion><TipoMotivoAnulacion>1</TipoMotivoAnulacion><DescripcionTipoMotivoAnulacion>Erro</DescripcionTipoMotivoAnulacion><Motivo>Erro</Motivo>");
	}

	/** La consulta lista la dispensacion id. */
	static void lista(String id, String consulta) throws Exception {
		String x = api.envia(consulta);
		// The trailing < stops id 12 from matching a listed 123.
		assertTrue(x, x.contains("<CodigoDispensacion>" + id + "<"));
	}

	/** Cada linea (expresion regular) esta en el estado del nodo. */
	static void enElNodo(String... lineas) throws Exception {
		String estado = api.nodo("GET", "estado");
		for (String l : lineas)
			assertTrue(l + "\n" + estado, Pattern.compile(l).matcher(estado).find());
	}

	@Test
	public void identificaConPin() throws Exception {
		String x = api.envia(identificacion(receta(false)[0]), PIN);
		assertTrue(x, x.contains("<CodigoRespuesta>NE0000<") && x.contains("<AccesoAutorizado>true<"));
	}

	@Test
	public void pinEquivocado() throws Exception { // "Pin incorrecto": se vuelve a pedir; -1 cancela
		String x = api.envia(identificacion(receta(false)[0]), "9999", "-1");
		assertTrue(x, x.contains("<CodigoRespuesta>9990701<"));
	}

	@Test
	public void registraConHoja() throws Exception {
		String[] r = receta(false);
		String id = registra(r, true);
		// Firmar true must show up as firmada, with only the registro confirmation sent to the
		// NCD, and the recorded sheet must be HOJA.
		enElNodo("dispensacion " + id + " eReceita paciente=" + r[0] + " receta=" + r[1] + " .* firmada ncd=registro hoja=" + HOJA);
	}

	@Test
	public void recetaRepetida() throws Exception {
		String[] r = receta(false);
		registra(r, false);
		// The same receta is sent again on another sheet with no PIN supplied, and the node must
		// refuse it as a repeat.
		String x = api.envia(registroEReceita(r, false), OTRA);
		assertTrue(x, x.contains("<CodigoRespuesta>RD0001<"));
	}

	@Test
	public void hojaRechazadaPorElNodo() throws Exception { // la hoja llena (601): aviso |AL| y se pide otra
		String[] r = receta(false), s = receta(false);
		// Six packs on a six-box sheet use every box of LLENA, so the next registration on it has
		// no room.
		String x = api.envia(registroEReceita(r, false).replace("<NumeroEnvasesDispensados>1<", "<NumeroEnvasesDispensados>6<"), LLENA);
		assertTrue(x, ID.matcher(x).find());
		// Answers in order: LLENA is offered and refused, 1 answers the warning, OTRA is the
		// replacement sheet and the PIN comes last.
		x = api.envia(registroEReceita(s, true), LLENA, "1", OTRA, PIN);
		Matcher m = ID.matcher(x);
		assertTrue(x, m.find());
		enElNodo("dispensacion " + m.group(1) + " .* hoja=" + OTRA, "hoja " + LLENA + " 6/6");
	}

	@Test
	public void registraPapelYNoEReceita() throws Exception {
		String[] p = receta(true), n = receta(false);
		// The paper request identifies the patient only by TipoDocumento and Documento, without
		// the CIP element that paciente adds.
		String x = api.envia(peticion("PeticionRegistroDispensacionPapelNo_eReceita", "3.0", "<IdentificacionPaciente><TipoDocumento>CIP</TipoDocumento><Documento>" + p[0]
				+ "</Documento></IdentificacionPaciente><Firmar>true</Firmar>" + registro(p)), PIN);
		assertTrue(x, ID.matcher(x).find());
		// The replace renames both the opening and the closing tag, since each ends in
		// DatosDispensacion>, so DATOS is sent twice, once under each name.
		x = api.envia(peticion("PeticionRegistroDispensacionNo_eReceita", "1.0", paciente(n[0]) + "<RegistroDispensacion>" + paciente(n[0]) + "<IdentificadorReceta>" + n[1]
				+ "</IdentificadorReceta><DatosPrescripcion><IdPrescripcion>" + n[2] + "</IdPrescripcion></DatosPrescripcion>" + RECETA + DATOS
				+ DATOS.replace("DatosDispensacion>", "DatosDispensacionNoEreceita>") + "</RegistroDispensacion>"), PIN);
		assertTrue(x, ID.matcher(x).find());
		String[] m = receta(false); // el paciente solo en la raiz
		x = api.envia(peticion("PeticionRegistroDispensacionNo_eReceita", "1.0", paciente(m[0]) + "<RegistroDispensacion><IdentificadorReceta>" + m[1]
				+ "</IdentificadorReceta><DatosPrescripcion><IdPrescripcion>" + m[2] + "</IdPrescripcion></DatosPrescripcion>" + RECETA + DATOS
				+ DATOS.replace("DatosDispensacion>", "DatosDispensacionNoEreceita>") + "</RegistroDispensacion>"), PIN);
		assertTrue(x, ID.matcher(x).find());
		enElNodo("papel paciente=" + p[0] + " .* firmada ncd=registro", "noEreceita paciente=" + n[0] + " .* firmada ncd=registro"); // confirmada al NCD
	}

	@Test
	public void anulaConReintento() throws Exception { // el NCD rechaza la primera confirmacion
		String[] r = receta(false);
		String id = registra(r, true);
		// Makes the node fail the next AnulacionDispensacionNCD call once, so the confirmation
		// needs a second attempt.
		api.nodo("POST", "fallo?op=AnulacionDispensacionNCD&veces=1");
		String x = api.envia(anulacion(id, r[0]), PIN);
		assertTrue(x, x.contains("<CodigoRespuesta>NE0000<") && x.contains("<Confirmacion>" + id + "<"));
		// ncd=registro,anulacion lists both NCD confirmations, showing that the retried annulment
		// reached the node.
		enElNodo("dispensacion " + id + " .* anulada ncd=registro,anulacion");
	}

	@Test
	public void anulaDesconocida() throws Exception {
		// No registration in this class reaches 9999999, and the annulment gets ND0000 instead of
		// NE0000.
		String x = api.envia(anulacion("9999999", receta(false)[0]), PIN);
		assertTrue(x, x.contains("<CodigoRespuesta>ND0000<"));
	}

	@Test
	public void firmaLasPendientes() throws Exception {
		String[] r = receta(false);
		// Registered unsigned so that it appears in the pending-signature query before being
		// signed.
		String id = registra(r, false);
		lista(id, peticion("PeticionConsultaDispensacionesPendientesDeFirma", "4.0", "<FiltraPorFarmaceutico>false</FiltraPorFarmaceutico><CriterioBusqueda/>"));
		String x = api.envia(peticion("PeticionFirmaDispensaciones", "2.0", "<ListaInfoPeticionFirma><IdDispensacion>" + id + "</IdDispensacion>" + registro(r) + "</ListaInfoPeticionFirma>"), PIN);
		assertTrue(x, x.contains("<CodigoRespuesta>NE0000<"));
		enElNodo("dispensacion " + id + " .* firmada ncd=registro,firma");
	}

	@Test
	public void consultaLasDeLaFarmaciaYLaUltima() throws Exception {
		String[] r = receta(false);
		String id = registra(r, true);
		// Both the pharmacy's list with an empty pharmacist filter and the patient's last
		// dispensation must include the new id.
		lista(id, peticion("PeticionConsultaDispensacionesRealizadasFarmacia", "1.0", "<CriterioBusqueda><IdentificadorFarmaceutico/></CriterioBusqueda>"));
		lista(id, peticion("PeticionConsultaUltimaDispensacion", "2.0", paciente(r[0])));
	}
}
