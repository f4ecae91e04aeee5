// Stand-in for the regional node (NCD/PDS): the SNS (interregional) operations. A patient
// from another region (TipoDocumento/Documento) is identified, authorized (the node issues the PIN
// later requests carry), has the e-prescriptions Estado holds for that Documento as SNS orders
// (IdentificadorOrdenDispensacion = IdReceta), and the pharmacy registers, lists and annuls SNS
// dispensations; the annulment is then confirmed to the NCD (AnulacionDispensacionNCD, SNS
// namespace, keyed by the registration's transaction id).
package stubs.ncd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Element;

final class OpsSns {

	static final String NO_ENCONTRADO = "TS0002"; // No se encontro el paciente buscado
	static final String RECETA = "VD0002"; // Error al validar receta
	static final String DISPENSADA = "SD0026"; // La receta {0} ya ha sido dispensada
	static final String DATOS_REGISTRO = "SD0036"; // Error en los datos del registro de dispensacion
	static final String FIRMA_REGISTRO = "SD0013"; // Firma de dispensacion no valida
	static final String NO_DISPENSACION = "PD0004"; // La dispensacion {0} no existe
	static final String DATOS_ANULACION = "SD0030"; // Error en los datos de anulacion
	static final String FIRMA_ANULACION = "SD0034"; // Error en la anulacion de dispensacion. Contenido de firma no valida
	static final String YA_EXISTE = "202"; // NCD: Registro ya existente en el nodo colegial

	private static final String[][] CCAA = { { "01", "ANDALUCIA" }, { "03", "ASTURIAS" }, { "09", "CATALUNYA" },
			{ "10", "COMUNITAT VALENCIANA" }, { "13", "MADRID" } };
	private static final String[] NOMBRES = { "MARIA", "JOSE", "CARMEN", "ANTONIO", "LUCIA", "MANUEL" };
	private static final String[] APELLIDOS = { "GARCIA", "MARTINEZ", "LOPEZ", "SANCHEZ", "PEREZ", "MORENO" };

	private static final class Dispensacion {
		String codigo, idTransaccion, paciente, farmacia, colegiado, nombreFarmaceutico, apellidosFarmaceutico, fecha;
		String producto, descripcion, envases, pvpReal, aportacion, tipoReceta, aportacionTotal, sistema;
		Estado.Receta receta;
		boolean anulada, confirmada;
	}

	private final Pds pds;
	private final Estado estado;
	private final String okNcd, okPds;
	private final Map<String, String> pines = new HashMap<String, String>(); // farmacia|paciente -> PIN issued
	private final List<Dispensacion> dispensaciones = new ArrayList<Dispensacion>();
	private int siguiente = 1;

	OpsSns(Pds pds, Estado estado, String okNcd, String okPds) {
		this.pds = pds;
		this.estado = estado;
		this.okNcd = okNcd;
		this.okPds = okPds;
	}

	/** Registers the PDS operations and, for SNS requests, the NCD annulment confirmation (others go to an earlier one). */
	void alta(OpsConsultas.Alta a, Map<String, Operaciones.OpNcd> ncd) {
		estado.anexos.add(this);
		a.pds("peticionIdentificacionPacienteSNS", "RespuestaIdentificacionPacienteSNS", p -> identificacion(p, false));
		a.pds("identificacionAutorizacionPacienteSNS", "RespuestaIdentificacionAutorizacionPacienteSNS", p -> identificacion(p, true));
		a.pds("consultaMedicamentosDispensablesSNS", "RespuestaConsultaMedicamentosDispensablesSNS", this::dispensables);
		a.pds("consultaDetalleRecetaSNS", "RespuestaConsultaDetalleRecetaSNS", this::detalle);
		a.pds("registroDispensacionSNS", "RespuestaRegistroDispensacionSNS", this::registro);
		a.pds("consultaDispensacionesAnulablesSNS", "RespuestaListadoDispensacionesAnulablesSNS", this::anulables);
		a.pds("anularDispensacionSNS", "RespuestaAnularDispensacionSNS", this::anular);
		Operaciones.OpNcd mia = this::confirmarAnulacion;
		ncd.merge("AnulacionDispensacionNCD", mia,
				(otra, sns) -> r -> Xml.any(r, "IdTransaccionRegistroSNS") != null ? sns.responder(r) : otra.responder(r));
	}

	/** Who the patient is (and, authorizing, the PIN the pharmacy's later requests must carry). */
	private Operaciones.Respuesta identificacion(Operaciones.Peticion p, boolean autorizar) throws Fallo {
		String doc = paciente(p);
		// The patient is not looked up in any register. Any Documento that passes paciente() is
		// found. Its name, surnames and region come from a Random seeded with the document's hash
		// code, so the same Documento always yields the same invented patient. A real node would
		// instead answer with the data it holds for that patient.
		Random r = new Random(doc.hashCode());
		String[] ca = CCAA[r.nextInt(CCAA.length)];
		Xml.W w = new Xml.W().open("DatosPaciente").el("TipoDocumento", Xml.anyText(p.xml, "TipoDocumento")).el("Documento", doc)
				.el("Nombre", NOMBRES[r.nextInt(NOMBRES.length)]).el("Apellido1", APELLIDOS[r.nextInt(APELLIDOS.length)])
				.el("Apellido2", APELLIDOS[r.nextInt(APELLIDOS.length)]).el("CAPrestacion", ca[0]).el("NombreCA", ca[1])
				.close("DatosPaciente");
		if (autorizar) {
			String pin = String.format("%04d", new Random(System.nanoTime()).nextInt(10000));
			synchronized (this) {
				pines.put(p.farmacia + "|" + doc, pin);
			}
			w.open("Autorizacion").el("Autorizado", "true").el("PIN", pin)
					.el("ValidoHasta", Estado.fecha(System.currentTimeMillis() + 8 * 3600000L)).close("Autorizacion");
		}
		return new Operaciones.Respuesta("Paciente " + doc + (autorizar ? " identificado y autorizado" : " identificado"), w.toString());
	}

	/** The patient's SNS orders not yet dispensed. */
	private Operaciones.Respuesta dispensables(Operaciones.Peticion p) throws Fallo {
		String doc = autorizado(p);
		Xml.W w = new Xml.W().open("ListaMedicamentosDispensables");
		int n = 0;
		for (Estado.Receta r : estado.recetas(doc))
			if (!r.papel && !r.dispensada) {
				n++;
				orden(w.open("MedicamentoDispensable"), doc, r).el("FechaPrescripcion", r.fechaPrescripcion)
						.el("NumeroEnvases", r.envases).close("MedicamentoDispensable");
			}
		return new Operaciones.Respuesta(n + " medicamento(s) dispensable(s)", w.close("ListaMedicamentosDispensables").toString());
	}

	/** One SNS order in full: what the registration needs (product, prices, contribution, CDA). */
	private Operaciones.Respuesta detalle(Operaciones.Peticion p) throws Fallo {
		String doc = autorizado(p);
		Estado.Receta r = receta(doc, Xml.anyText(p.xml, "IdentificadorOrdenDispensacion"));
		Estado.Facultativo f = r.facultativo;
		// TipoReceta "activo" and AportacionTotalReceta "40" are fixed here for every patient and
		// order rather than taken from the prescription's record. CDAReceta is a minimal
		// ClinicalDocument carrying only the prescription id and national code.
		Xml.W w = orden(new Xml.W().open("DetalleReceta"), doc, r).el("FechaPrescripcion", r.fechaPrescripcion)
				.open("ProductoPrescrito").el("Codigo", r.codigoNacional).el("Descripcion", r.nombre)
				.el("Estupefaciente", r.estupefaciente).el("Psicotropo", r.psicotropo).el("PVPNomenclator", pvp(r))
				.close("ProductoPrescrito").el("NumeroEnvases", r.envases).el("Dispensada", r.dispensada).open("TipoAportacion")
				.el("TipoReceta", "activo").el("AportacionTotalReceta", "40").close("TipoAportacion").open("Facultativo")
				.el("CNP", f.cnp).el("Nombre", f.nombre).el("Apellidos", f.apellido1 + " " + f.apellido2).close("Facultativo")
				.el("CDAReceta", Transporte.b64(("<ClinicalDocument><id extension=\"" + r.idPrescripcion + "\"/><code>"
						+ r.codigoNacional + "</code></ClinicalDocument>").getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
		return new Operaciones.Respuesta("Detalle de la orden " + r.idReceta, w.close("DetalleReceta").toString());
	}

	/** Registers each RegistroDispensacion (own answer code each); the transaction id keys the later annulment. */
	private Operaciones.Respuesta registro(Operaciones.Peticion p) throws Fallo {
		String doc = autorizado(p);
		Xml.W w = new Xml.W();
		int total = 0, bien = 0;
		for (Element e : Xml.children(p.xml)) {
			if (!Xml.name(e).equals("RegistroDispensacion")) continue;
			total++;
			String codigo = null, cod = okPds, resultado = "Dispensacion registrada";
			try {
				codigo = registrar(p, doc, e);
				bien++;
			} catch (Fallo f) {
				cod = f.codigo;
				resultado = f.getMessage();
			}
			w.open("ConfirmacionRegistroDispensacion").open("RespuestaOperacion").el("CodigoRespuesta", cod)
					.el("Descripcion", resultado).close("RespuestaOperacion")
					.el("IdentificadorOrdenDispensacion", Xml.text(e, "IdentificadorOrdenDispensacion")).el("CodigoDispensacion", codigo)
					.el("IdTransaccionRegistroSNS", codigo == null ? null : p.idTransaccion).close("ConfirmacionRegistroDispensacion");
		}
		if (total == 0) throw Fallo.pds(Fallo.NULO, "El campo RegistroDispensacion no puede ser nulo");
		return new Operaciones.Respuesta(bien + " de " + total + " dispensacion(es) registrada(s)", w.toString());
	}

	private String registrar(Operaciones.Peticion p, String doc, Element e) throws Fallo {
		Estado.Receta r = receta(doc, Xml.text(e, "IdentificadorOrdenDispensacion"));
		String envases = Xml.text(e, "NumeroEnvasesDispensados"), producto = Xml.text(e, "ProductoDispensado/Codigo");
		if (!envases.matches("\\d+") || Integer.parseInt(envases) < 1 || Integer.parseInt(envases) > r.envases || producto.isEmpty())
			throw Fallo.pds(DATOS_REGISTRO, "Error en los datos del registro de dispensacion: " + envases + " envase(s) de "
					+ producto + " para la orden " + r.idReceta + " (prescritos " + r.envases + ")");
		String firmado = Xml.text(e, "FirmaDispensacion/DocumentoFirmado");
		if (!firmado.isEmpty()) {
			Element d = OpsConsultas.documentoFirmado(pds, p, firmado, FIRMA_REGISTRO, "Firma de dispensacion no valida");
			if (!producto.equals(Xml.anyText(d, "Codigo")) || !p.colegiado.equals(Xml.anyText(d, "NumeroColegiado")))
				throw Fallo.pds(FIRMA_REGISTRO, "Firma de dispensacion no valida: no corresponde a la dispensacion de " + producto);
		}
		Element far = Xml.path(p.xml, "Cabecera/IdFarmaceutico");
		Dispensacion d = new Dispensacion();
		d.idTransaccion = p.idTransaccion;
		d.paciente = doc;
		d.receta = r;
		d.farmacia = p.farmacia;
		d.colegiado = p.colegiado;
		d.nombreFarmaceutico = Xml.text(far, "NombreFarmaceutico");
		d.apellidosFarmaceutico = Xml.text(far, "Apellidos");
		d.fecha = Xml.text(e, "FechaDispensacion");
		d.producto = producto;
		d.descripcion = Xml.text(e, "ProductoDispensado/Descripcion");
		d.envases = envases;
		d.pvpReal = Xml.text(e, "ProductoDispensado/PVPReal");
		d.aportacion = Xml.text(e, "AportacionPaciente");
		d.tipoReceta = Xml.text(e, "TipoAportacion/TipoReceta");
		d.aportacionTotal = Xml.text(e, "TipoAportacion/AportacionTotalReceta");
		synchronized (this) {
			if (r.dispensada) throw Fallo.pds(DISPENSADA, "La receta " + r.idReceta + " ya ha sido dispensada");
			r.dispensada = true;
			d.codigo = "SNS" + p.farmacia + String.format("%05d", siguiente++);
			dispensaciones.add(d);
		}
		return d.codigo;
	}

	/** This pharmacy's SNS dispensations of the patient that are not annulled: what the annulment request needs. */
	private Operaciones.Respuesta anulables(Operaciones.Peticion p) throws Fallo {
		String doc = autorizado(p);
		Xml.W w = new Xml.W().open("ListaDispensacionesAnulables");
		int n = 0;
		synchronized (this) {
			for (Dispensacion d : dispensaciones) {
				if (d.anulada || !d.paciente.equals(doc) || !d.farmacia.equals(p.farmacia)) continue;
				n++;
				w.open("DispensacionAnulable").el("CodigoDispensacion", d.codigo).el("IdTransaccionRegistroSNS", d.idTransaccion)
						.el("CAPrescripcion", ca(doc)).el("IdentificadorOrdenDispensacion", d.receta.idReceta)
						.el("FechaDispensacion", d.fecha).el("CodigoNacionalProductoDispensado", d.producto)
						.el("DescripcionProductoDispensado", d.descripcion).el("NumeroEnvasesDispensados", d.envases)
						.el("PVPReal", d.pvpReal).el("PVPAportacionPaciente", d.aportacion).open("FarmaceuticoDispensador")
						.el("NumeroColegiado", d.colegiado).el("NombreFarmaceutico", d.nombreFarmaceutico)
						.el("Apellidos", d.apellidosFarmaceutico).close("FarmaceuticoDispensador")
						.el("CodigoFarmaciaDispensadora", d.farmacia).open("TipoAportacion").el("TipoReceta", d.tipoReceta)
						.el("AportacionTotalReceta", d.aportacionTotal).close("TipoAportacion").close("DispensacionAnulable");
			}
		}
		return new Operaciones.Respuesta(n + " dispensacion(es) anulable(s)", w.close("ListaDispensacionesAnulables").toString());
	}

	/** Annuls one SNS dispensation (signed DocFirmaAnularDispensacionSNS); the NCD confirmation follows. */
	private Operaciones.Respuesta anular(Operaciones.Peticion p) throws Fallo {
		String doc = autorizado(p);
		String id = Xml.text(p.xml, "IdDispensacion");
		if (id.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo IdDispensacion no puede ser nulo");
		Element firmado = OpsConsultas.documentoFirmado(pds, p, Xml.text(p.xml, "FirmaAnulacion/DocumentoFirmado"), FIRMA_ANULACION,
				"Error en la anulacion de dispensacion. Contenido de firma no valida");
		if (!id.equals(Xml.text(firmado, "IdDispensacion")) || !p.colegiado.equals(Xml.text(firmado, "CodigoFarmaceuticoAnulador")))
			throw Fallo.pds(FIRMA_ANULACION, "Error en la anulacion de dispensacion. Contenido de firma no valida: no corresponde a " + id);
		String fecha = Xml.text(p.xml, "FechaAnulacion");
		synchronized (this) {
			Dispensacion d = dispensacion(id, null);
			if (d == null || !d.paciente.equals(doc) || !d.farmacia.equals(p.farmacia))
				throw Fallo.pds(NO_DISPENSACION, "La dispensacion " + id + " no existe");
			if (d.anulada) throw Fallo.pds(DATOS_ANULACION, "Error en los datos de anulacion: la dispensacion " + id + " ya esta anulada");
			d.anulada = true;
			d.receta.dispensada = false;
		}
		String cuerpo = new Xml.W().el("IdDispensacion", id).el("FechaAnulacion", fecha).el("EstadoDispensacion", "anulada").toString();
		return new Operaciones.Respuesta("Dispensacion " + id + " anulada", cuerpo);
	}

	/** NCD: AnulacionDispensacionNCD{CodDispensacion?, IdTransaccionRegistroSNS, FarmaceuticoAnulador} after the PDS annulled it. */
	private String confirmarAnulacion(Element raiz) throws Fallo {
		String tx = Xml.anyText(raiz, "IdTransaccionRegistroSNS"), cod = Xml.anyText(raiz, "CodDispensacion");
		if (tx.isEmpty()) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: falta IdTransaccionRegistroSNS");
		synchronized (this) {
			Dispensacion d = dispensacion(cod.isEmpty() ? null : cod, tx);
			if (d == null || !d.anulada)
				throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ningun registro asociado: no hay anulacion SNS de la transaccion " + tx);
			if (d.confirmada) throw Fallo.ncd(YA_EXISTE, "Registro ya existente en el nodo colegial: anulacion de " + d.codigo);
			d.confirmada = true;
			d.sistema = Xml.anyText(raiz, "sistemaOperativo");
		}
		return new Xml.W().open("RespuestaAnulacionDispensacionNCD").open("RespuestaOperacion").el("CodigoRespuesta", okNcd)
				.el("Descripcion", "Anulacion SNS confirmada").close("RespuestaOperacion").close("RespuestaAnulacionDispensacionNCD")
				.toString();
	}

	/** For GET /admin/estado. */
	@Override
	public synchronized String toString() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : pines.entrySet())
			b.append("sns autorizacion ").append(e.getKey()).append(" pin=").append(e.getValue()).append('\n');
		for (Dispensacion d : dispensaciones)
			b.append("sns dispensacion ").append(d.codigo).append(" paciente=").append(d.paciente).append(" orden=")
					.append(d.receta.idReceta).append(" transaccion=").append(d.idTransaccion)
					.append(d.confirmada ? " anulada y confirmada desde " + d.sistema : d.anulada ? " anulada" : " registrada").append('\n');
		return b.toString();
	}

	// ---------------------------------------------------------------------------------------------

	/** By code, or (code null) the first annulled and unconfirmed one of the transaction, or by both. */
	private Dispensacion dispensacion(String codigo, String tx) {
		for (Dispensacion d : dispensaciones)
			if ((codigo == null || d.codigo.equals(codigo)) && (tx == null || d.idTransaccion.equals(tx) && (codigo != null || !d.confirmada)))
				return d;
		return null;
	}

	private Estado.Receta receta(String doc, String orden) throws Fallo {
		if (orden.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo IdentificadorOrdenDispensacion no puede ser nulo");
		for (Estado.Receta r : estado.recetas(doc))
			if (!r.papel && r.idReceta.equals(orden)) return r;
		throw Fallo.pds(RECETA, "Error al validar receta: la orden de dispensacion " + orden + " no existe para el paciente " + doc);
	}

	private static Xml.W orden(Xml.W w, String doc, Estado.Receta r) {
		return w.el("CAPrescripcion", ca(doc)).el("IdentificadorOrdenDispensacion", r.idReceta)
				.el("IdentificadorRepositorioRecetas", "RR" + ca(doc) + "-" + r.idPrescripcion).el("Codigo", r.codigoNacional)
				.el("Descripcion", r.nombre);
	}

	private static String ca(String doc) {
		return CCAA[new Random(doc.hashCode()).nextInt(CCAA.length)][0];
	}

	private static String pvp(Estado.Receta r) {
		// The price is derived from the national code, not read from a nomenclator. For example,
		// code 123456 gives 123456 % 4000 = 3456, then 1 + 34.56, so "35.56".
		return String.format(Locale.ROOT, "%.2f", 1 + (Integer.parseInt(r.codigoNacional) % 4000) / 100.0);
	}

	/** The SNS patient: TipoDocumento/Documento (DNI and NIE checked); TS0002 when there is none such. */
	private static String paciente(Operaciones.Peticion p) throws Fallo {
		Element idp = Xml.path(p.xml, "IdentificacionPaciente");
		String tipo = Xml.text(idp, "TipoDocumento").toUpperCase(), doc = Xml.text(idp, "Documento").toUpperCase();
		if (doc.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo Documento no puede ser nulo");
		if (tipo.equals("DNI") && !doc.matches("\\d{8}[A-Z]") || tipo.equals("NIE") && !doc.matches("[XYZ]\\d{7}[A-Z]"))
			throw Fallo.pds(NO_ENCONTRADO, "No se encontro el paciente buscado: " + tipo + " " + doc);
		return doc;
	}

	/** The patient, authorized at this pharmacy; the PIN, when sent, must be the one the node issued. */
	private String autorizado(Operaciones.Peticion p) throws Fallo {
		String doc = paciente(p), pin = Xml.text(p.xml, "IdentificacionPaciente/PIN");
		String emitido;
		synchronized (this) {
			emitido = pines.get(p.farmacia + "|" + doc);
		}
		if (emitido == null || !pin.isEmpty() && !pin.equals(emitido))
			throw Fallo.pds(Fallo.PACIENTE, "Error al validar al Paciente con codigo " + doc
					+ (emitido == null ? ": no autorizado en esta farmacia" : ": PIN incorrecto"));
		return doc;
	}
}
