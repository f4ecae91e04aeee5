// Stand-in for the regional node (NCD/PDS): the patient queries and notices
// (history, active medication, active prescriptions short/complete, dispensing plan, patient
// messages list/read, patient origin sent to the prescribers, precautionary block of a
// prescription). Answers come from the patient's prescriptions in Estado and from what this class
// keeps: the patient's messages (one from the prescriber on first mention, plus those the pharmacy
// sends) and the blocked prescriptions.
package stubs.ncd;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class OpsConsultas {

	/** Operaciones.pds(operation, response root, op): how the operations are registered. */
	interface Alta {
		void pds(String operacion, String raizRespuesta, Operaciones.OpPds op);
	}

	static final String FECHA_CAMPO = "GN0002"; // Formato de fecha en el campo {0} no valido
	static final String PRESCRIPCION_NULA = "PD0005"; // identificador prescripcion no proporcionado
	static final String EMISOR = "SC0003"; // Error en los datos del agente emisor
	static final String NOMBRE_RECEPTOR = "SC0002"; // El agente receptor con id {0} no coincide con el nombre {1}
	static final String RECEPTOR = "SC0004"; // Error en los datos del agente receptor
	static final String MENSAJE = "SC0005"; // El mensaje con id {0} no existe
	static final String BLOQUEO = "SD0029"; // Error en los datos del bloqueo
	static final String FIRMA_BLOQUEO = "SD0035"; // Error en el bloqueo. Contenido de firma no valida

	private static final class Agente {
		final String tipo, id, nombre, apellidos;

		Agente(String tipo, String id, String nombre, String apellidos) {
			this.tipo = tipo;
			this.id = id;
			this.nombre = nombre;
			this.apellidos = apellidos;
		}

		Agente(Element e) {
			this(Xml.text(e, "TipoAgente"), Xml.text(e, "IdentificadorAgente"), Xml.text(e, "Nombre"), Xml.text(e, "Apellidos"));
		}

		void escribir(Xml.W w, String tag) {
			w.open(tag).el("TipoAgente", tipo).el("IdentificadorAgente", id).el("Nombre", nombre).el("Apellidos", apellidos).close(tag);
		}
	}

	private static final class Mensaje {
		String id, fecha, ambito, asunto, texto;
		Agente emisor;
		List<Agente> receptores = new ArrayList<Agente>();
		boolean leido;
	}

	private final Pds pds;
	private final Estado estado;
	private final Map<String, List<Mensaje>> mensajes = new LinkedHashMap<String, List<Mensaje>>(); // by patient
	private final Map<String, String> bloqueos = new HashMap<String, String>(); // IdPrescripcion -> date
	private int siguienteMensaje = 1;

	OpsConsultas(Pds pds, Estado estado) {
		this.pds = pds;
		this.estado = estado;
	}

	void alta(Alta a) {
		estado.anexos.add(this);
		a.pds("consultaHistorial", "RespuestaConsultaHistorial", this::historial);
		a.pds("consultaMedicacionActiva", "RespuestaConsultaMedicacionActiva", this::medicacionActiva);
		a.pds("consultaPrescripcionesActivas", "RespuestaConsultaPrescripcionesActivas", p -> activas(p, false));
		a.pds("consultaPrescripcionesActivasCompleta", "RespuestaConsultaPrescripcionesActivasCompleta", p -> activas(p, true));
		a.pds("consultaProximasDispensaciones", "RespuestaConsultaPlanDispensacion", this::plan);
		a.pds("consultaListaMensajesPaciente", "RespuestaConsultaListaMensajesPaciente", this::listaMensajes);
		a.pds("consultaMensajePaciente", "RespuestaConsultaMensajePaciente", this::mensaje);
		a.pds("consultaEnvioOrigenPaciente", "RespuestaEnvioOrigenPaciente", this::envioOrigen);
		a.pds("consultaBloqueoCautelarPrescripcion", "RespuestaBloqueoCautelarPrescripcion", this::bloqueo);
	}

	/** Every prescription of the patient (dispensed, blocked or pending), optionally from FechaDesde on. */
	private Operaciones.Respuesta historial(Operaciones.Peticion p) throws Fallo {
		String paciente = paciente(p);
		String desde = fecha(p.xml, "FechaDesde"), hasta = fecha(p.xml, "FechaHasta");
		Xml.W w = identificacion(p).open("ListaHistorial");
		int n = 0;
		for (Estado.Receta r : estado.recetas(paciente)) {
			if (!desde.isEmpty() && r.fechaPrescripcion.compareTo(desde) < 0 || !hasta.isEmpty() && r.fechaPrescripcion.compareTo(hasta) > 0)
				continue;
			n++;
			w.open("Historial");
			prescripcion(w, r).el("Estado", r.dispensada ? "dispensada" : bloqueada(r) ? "bloqueada_cautelar" : "pendiente")
					.el("CNPFacultativo", r.facultativo.cnp).close("Historial");
		}
		return new Operaciones.Respuesta(n + " prescripcion(es) en el historial", w.close("ListaHistorial").toString());
	}

	/** What the patient is taking now: prescriptions neither dispensed nor blocked. */
	private Operaciones.Respuesta medicacionActiva(Operaciones.Peticion p) throws Fallo {
		Xml.W w = identificacion(p).open("ListaMedicacionActiva");
		int n = 0;
		for (Estado.Receta r : estado.recetas(paciente(p)))
			if (!r.dispensada && !bloqueada(r)) {
				n++;
				prescripcion(w.open("MedicacionActiva"), r).el("TipoProducto", r.tipoProducto).close("MedicacionActiva");
			}
		return new Operaciones.Respuesta(n + " medicamento(s) activo(s)", w.close("ListaMedicacionActiva").toString());
	}

	/** Prescriptions not yet dispensed; MarcaDispensabilidad S (e-prescription, not blocked) or N. */
	private Operaciones.Respuesta activas(Operaciones.Peticion p, boolean completa) throws Fallo {
		Xml.W w = identificacion(p).open("ListaPrescripcionesActivas");
		int n = 0;
		for (Estado.Receta r : estado.recetas(paciente(p))) {
			if (r.dispensada) continue;
			n++;
			prescripcion(w.open("PrescripcionActiva"), r).el("TipoReceta", r.tipoReceta)
					.el("MarcaDispensabilidad", r.papel || bloqueada(r) ? "N" : "S");
			if (completa) {
				Estado.Facultativo f = r.facultativo;
				w.el("TipoProducto", r.tipoProducto).el("EsEstupefaciente", r.estupefaciente).el("EsPsicotropo", r.psicotropo)
						.el("DispensableEn", r.dispensableEn).el("Bloqueada", bloqueada(r)).open("FacultativoPrescriptor")
						.el("CNP", f.cnp).el("Nombre", f.nombre).el("Apellido1", f.apellido1).el("Apellido2", f.apellido2)
						.el("Especialidad", f.especialidad).el("CentroSanitario", f.centro).close("FacultativoPrescriptor");
			}
			w.close("PrescripcionActiva");
		}
		return new Operaciones.Respuesta(n + " prescripcion(es) activa(s)", w.close("ListaPrescripcionesActivas").toString());
	}

	/** The next dispensations: each pending e-prescription, dispensable for 10 days from its date. */
	private Operaciones.Respuesta plan(Operaciones.Peticion p) throws Fallo {
		Xml.W w = identificacion(p).open("ListaProximasDispensaciones");
		int n = 0;
		for (Estado.Receta r : estado.recetas(paciente(p))) {
			if (r.dispensada || r.papel || bloqueada(r)) continue;
			n++;
			long inicio = parse(r.fechaPrescripcion);
			prescripcion(w.open("ProximaDispensacion"), r).el("FechaInicioDispensacion", r.fechaPrescripcion)
					.el("FechaFinDispensacion", Estado.fecha(inicio + 10 * 86400000L)).close("ProximaDispensacion");
		}
		return new Operaciones.Respuesta(n + " dispensacion(es) prevista(s)", w.close("ListaProximasDispensaciones").toString());
	}

	/** The patient's messages, newest first. */
	private Operaciones.Respuesta listaMensajes(Operaciones.Peticion p) throws Fallo {
		List<Mensaje> l = mensajes(paciente(p));
		Xml.W w = identificacion(p).open("ListaMensajes");
		for (int i = l.size() - 1; i >= 0; i--) {
			Mensaje m = l.get(i);
			w.open("MensajeResumen").el("IdMensaje", m.id).el("FechaEmision", m.fecha).el("Asunto", m.asunto);
			m.emisor.escribir(w, "AgenteEmisor");
			w.el("Leido", m.leido).close("MensajeResumen");
		}
		return new Operaciones.Respuesta(l.size() + " mensaje(s)", w.close("ListaMensajes").toString());
	}

	/** One message of the patient, which is then read. */
	private Operaciones.Respuesta mensaje(Operaciones.Peticion p) throws Fallo {
		String id = Xml.anyText(p.xml, "IdMensaje");
		if (id.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo IdMensaje no puede ser nulo");
		Mensaje m = null;
		for (Mensaje x : mensajes(paciente(p)))
			if (x.id.equals(id)) m = x;
		if (m == null) throw Fallo.pds(MENSAJE, "El mensaje con id " + id + " no existe");
		m.leido = true;
		Xml.W w = identificacion(p).open("Mensaje").el("IdMensaje", m.id).open("DatosMensaje").el("FechaEmision", m.fecha)
				.el("Ambito", m.ambito);
		m.emisor.escribir(w, "AgenteEmisor");
		for (Agente a : m.receptores)
			a.escribir(w, "AgenteReceptor");
		w.el("Asunto", m.asunto).el("Texto", m.texto).close("DatosMensaje").close("Mensaje");
		return new Operaciones.Respuesta("Mensaje " + m.id, w.toString());
	}

	/** The pharmacist tells the patient's prescribers where the patient comes from; kept as a message. */
	private Operaciones.Respuesta envioOrigen(Operaciones.Peticion p) throws Fallo {
		String paciente = paciente(p);
		Element datos = Xml.path(p.xml, "Mensaje/DatosMensaje");
		if (datos == null) throw Fallo.pds(Fallo.NULO, "El campo DatosMensaje no puede ser nulo");
		Mensaje m = new Mensaje();
		m.emisor = new Agente(Xml.path(datos, "AgenteEmisor"));
		if (!"Farmaceutico".equals(m.emisor.tipo) || !p.colegiado.equals(m.emisor.id))
			throw Fallo.pds(EMISOR, "Error en los datos del agente emisor: id " + m.emisor.id + ", nombre " + m.emisor.nombre
					+ ", apellidos " + m.emisor.apellidos + ", tipo " + m.emisor.tipo);
		for (Element e : Xml.children(datos)) {
			if (!Xml.name(e).equals("AgenteReceptor")) continue;
			Agente a = new Agente(e);
			Estado.Facultativo f = estado.facultativo(a.id);
			if (f == null || !"Facultativo".equals(a.tipo))
				throw Fallo.pds(RECEPTOR, "Error en los datos del agente receptor: id " + a.id + ", nombre " + a.nombre
						+ ", apellidos " + a.apellidos + ", tipo " + a.tipo);
			if (!a.nombre.isEmpty() && !a.nombre.equalsIgnoreCase(f.nombre))
				throw Fallo.pds(NOMBRE_RECEPTOR, "El agente receptor con id " + a.id + " no coincide con el nombre " + a.nombre
						+ ". El nombre en base de datos es " + f.nombre);
			m.receptores.add(a);
		}
		if (m.receptores.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo AgenteReceptor no puede ser nulo");
		m.ambito = Xml.anyText(p.xml, "Ambito");
		m.fecha = Xml.anyText(p.xml, "FechaEmision");
		m.asunto = "Origen del paciente: " + m.ambito;
		m.texto = Xml.text(datos, "Texto");
		synchronized (this) {
			List<Mensaje> l = mensajes(paciente);
			m.id = "M" + siguienteMensaje++;
			l.add(m);
		}
		String cuerpo = new Xml.W().el("IdMensaje", m.id).el("FechaEmision", m.fecha).el("NumeroReceptores", m.receptores.size())
				.toString();
		return new Operaciones.Respuesta("Mensaje " + m.id + " enviado", cuerpo);
	}

	/** Blocks a prescription of the patient, signed by the pharmacist (DocFirmaBloqueoCautelar). */
	private Operaciones.Respuesta bloqueo(Operaciones.Peticion p) throws Fallo {
		String paciente = paciente(p);
		String id = Xml.text(p.xml, "IdPrescripcion");
		if (id.isEmpty()) throw Fallo.pds(PRESCRIPCION_NULA, "Criterio de busqueda no valido, identificador prescripcion no proporcionado");
		Element doc = documentoFirmado(pds, p, Xml.text(p.xml, "FirmaBloqueo/DocumentoFirmado"), FIRMA_BLOQUEO,
				"Error en el bloqueo. Contenido de firma no valida");
		if (!id.equals(Xml.text(doc, "IdPrescripcion")) || !p.colegiado.equals(Xml.text(doc, "NumeroColegiadoBloqueante")))
			throw Fallo.pds(FIRMA_BLOQUEO, "Error en el bloqueo. Contenido de firma no valida: no corresponde a la prescripcion " + id);
		Estado.Receta r = null;
		for (Estado.Receta x : estado.recetas(paciente))
			if (x.idPrescripcion.equals(id)) r = x;
		String fecha = Estado.fecha(System.currentTimeMillis());
		synchronized (this) {
			if (r == null || r.dispensada || bloqueos.containsKey(id))
				throw Fallo.pds(BLOQUEO, "Error en los datos del bloqueo: la prescripcion " + id
						+ (r == null ? " no es del paciente" : r.dispensada ? " ya esta dispensada" : " ya esta bloqueada"));
			bloqueos.put(id, fecha);
		}
		String cuerpo = new Xml.W().el("IdPrescripcion", id).el("EstadoPrescripcion", "bloqueada_cautelar")
				.el("FechaBloqueo", fecha).el("Motivo", Xml.text(p.xml, "Motivo")).toString();
		return new Operaciones.Respuesta("Prescripcion " + id + " bloqueada cautelarmente", cuerpo);
	}

	/**
	 * A document the pharmacist signed with the card: Base64 CMS SignedData (content attached, the
	 * canonical XML in UTF-16LE) by the same certificate the request carries. codigo on any fault.
	 */
	static Element documentoFirmado(Pds pds, Operaciones.Peticion p, String b64, String codigo, String texto) throws Fallo {
		try {
			Pds.Firmado f = pds.verificar(b64);
			X509Certificate c = f.firmante;
			if (!c.equals(p.farmaceutico)) throw Fallo.pds(codigo, texto + ": no la firma el farmaceutico de la peticion");
			return Xml.parse(new String(f.contenido, StandardCharsets.UTF_16LE));
		} catch (Fallo e) {
			throw e.pds ? e : Fallo.pds(codigo, texto + ": " + e.getMessage());
		} catch (Exception e) {
			throw Fallo.pds(codigo, texto + ": el documento firmado no es XML");
		}
	}

	/** For GET /admin/estado. */
	@Override
	public synchronized String toString() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : bloqueos.entrySet())
			b.append("bloqueo prescripcion=").append(e.getKey()).append(' ').append(e.getValue()).append('\n');
		for (List<Mensaje> l : mensajes.values())
			for (Mensaje m : l)
				b.append("mensaje ").append(m.id).append(" de ").append(m.emisor.tipo).append(' ').append(m.emisor.id)
						.append(m.leido ? " leido" : " no leido").append(": ").append(m.asunto).append('\n');
		return b.toString();
	}

	// ---------------------------------------------------------------------------------------------

	private boolean bloqueada(Estado.Receta r) {
		synchronized (this) {
			return bloqueos.containsKey(r.idPrescripcion);
		}
	}

	private static Xml.W prescripcion(Xml.W w, Estado.Receta r) {
		return w.el("IdPrescripcion", r.idPrescripcion).el("IdReceta", r.idReceta).el("FechaPrescripcion", r.fechaPrescripcion)
				.el("CodigoNacional", r.codigoNacional).el("NombreElemento", r.nombre).el("NumeroEnvases", r.envases);
	}

	/** The patient's messages; the first time, one from the prescriber of the patient's first prescription. */
	private synchronized List<Mensaje> mensajes(String paciente) {
		List<Mensaje> l = mensajes.get(paciente);
		if (l == null) {
			mensajes.put(paciente, l = new ArrayList<Mensaje>());
			List<Estado.Receta> recetas = estado.recetas(paciente);
			if (!recetas.isEmpty()) {
				Estado.Receta r = recetas.get(0);
				Estado.Facultativo f = r.facultativo;
				Mensaje m = new Mensaje();
				m.id = "M" + siguienteMensaje++;
				m.fecha = r.fechaPrescripcion;
				m.ambito = "prescripcion";
				m.emisor = new Agente("Facultativo", f.cnp, f.nombre, f.apellido1 + " " + f.apellido2);
				m.receptores.add(new Agente("Farmaceutico", "", "", ""));
				m.asunto = "Indicaciones sobre " + r.nombre;
				m.texto = "Tomar segun pauta. Revisar en consulta antes de la siguiente prescripcion " + r.idPrescripcion + ".";
				l.add(m);
			}
		}
		return l;
	}

	/** The patient's key, as Operaciones.paciente; a Documento of TipoDocumento CIP is checked as a CIP too. */
	static String paciente(Operaciones.Peticion p) throws Fallo {
		Element idp = Xml.path(p.xml, "IdentificacionPaciente");
		String id = Operaciones.paciente(idp);
		if ("CIP".equalsIgnoreCase(Xml.text(idp, "TipoDocumento")) && !id.matches("\\d{6}\\p{L}{4}\\d{4}"))
			throw Fallo.pds(Fallo.PACIENTE, "Error al validar al Paciente con codigo " + id);
		return id;
	}

	/** The request's IdentificacionPaciente, echoed. */
	private static Xml.W identificacion(Operaciones.Peticion p) {
		Element idp = Xml.path(p.xml, "IdentificacionPaciente");
		Xml.W w = new Xml.W().open("IdentificacionPaciente");
		for (String n : new String[] { "CIP", "Documento", "TipoDocumento" })
			if (!Xml.text(idp, n).isEmpty()) w.el(n, Xml.text(idp, n));
		return w.close("IdentificacionPaciente");
	}

	/** A date field of the request (anywhere in it), "" when absent: GN0002 when not aaaa-mm-ddThh:mm:ss. */
	private static String fecha(Element xml, String campo) throws Fallo {
		String t = Xml.anyText(xml, campo);
		if (!t.isEmpty() && parse(t) < 0)
			throw Fallo.pds(FECHA_CAMPO, "Formato de fecha en el campo " + campo + " no valido. El formato correcto es aaaa-mm-ddThh:mm:ss");
		return t;
	}

	private static long parse(String t) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			f.setLenient(false);
			return f.parse(t).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}
}
