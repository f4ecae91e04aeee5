// Stand-in for the regional node (NCD/PDS): its dispensation operations. The node
// keeps every dispensation it registers, so that register -> query -> sign -> annul agree:
// identification of a patient (a "manual" one needs the pharmacist's signed note); registration of
// e-Receita, paper and non e-Receita dispensations of the prescriptions the node holds (Estado); the
// cupon-precinto sheet check (a sheet has CASILLAS boxes: 600 bad number, 601 sheet full, 602 more
// boxes than are left); annulment; the list of dispensations pending signature and their signing;
// the pharmacy's dispensations and the patient's last one; and the NCD confirmations of
// registration, annulment and signature. Pharmacist signatures (notes, dispensations, annulments)
// are checked against the card certificate of the request.
// POST /admin/fallo?op=<NCD root>&veces=N makes the node refuse the next N requests with that root
// (code 204), which shows the API's confirmation retries.
package stubs.ncd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.w3c.dom.Element;

import stubs.ncd.Operaciones.OpNcd;
import stubs.ncd.Operaciones.OpPds;
import stubs.ncd.Operaciones.Peticion;
import stubs.ncd.Operaciones.Respuesta;

final class OpsDispensacion {
	static final int CASILLAS = 6; // boxes of a cupon-precinto sheet

	interface AltaPds {
		void alta(String operacion, String raizRespuesta, OpPds op);
	}

	interface AltaNcd {
		void alta(String raiz, OpNcd op);
	}

	static final class Dispensacion {
		String id, tipo, paciente, fuente, idReceta, idPrescripcion, cn, nombre, fecha, farmacia, colegiado, hoja, motivo;
		int envases;
		boolean firmada, anulada, registroNcd, anulacionNcd, firmaNcd;
		Estado.Receta receta;
	}

	/** One element of a request handled on its own (a registration, a signature). */
	private interface Paso {
		Dispensacion hacer(Element e) throws Fallo;
	}

	private final Map<String, Dispensacion> dispensaciones = new LinkedHashMap<String, Dispensacion>();
	private final Map<String, Integer> hojas = new LinkedHashMap<String, Integer>(); // boxes used per sheet
	private final Map<String, Integer> fallos = new HashMap<String, Integer>(); // armed refusals per NCD root
	private Estado estado;
	private String okNcd, okPds;
	private int siguiente = 7100001;

	void registrar(Estado estado, String okNcd, String okPds, AltaPds pds, AltaNcd ncd) {
		this.estado = estado;
		this.okNcd = okNcd;
		this.okPds = okPds;
		estado.anexos.add(this);
		pds.alta("peticionIdentificacionAutorizacionPaciente", "RespuestaIdentificacionAutorizacionPaciente", this::identificacion);
		pds.alta("registroDispensacionEreceita", "RespuestaRegistroDispensacion_eReceita", p -> registro(p, "eReceita"));
		pds.alta("registroDispensacionPapelNo_eReceita", "RespuestaRegistroDispensacionPapelNo_eReceita", p -> registro(p, "papel"));
		pds.alta("registroDispensacionNoEreceita", "RespuestaRegistroDispensacionNo_eReceita", p -> registro(p, "noEreceita"));
		pds.alta("consultaAnularDispensacion", "RespuestaAnulacionDispensacion", p -> anulacion(p, false));
		pds.alta("anulacionDispensacionPapel", "RespuestaAnularDispensacionPapelNo_eReceita", p -> anulacion(p, true));
		pds.alta("consultaDispensacionesPendientesDeFirma", "RespuestaConsultaDispensacionesPendientesDeFirma", this::pendientesFirma);
		pds.alta("firmaDispensaciones", "RespuestaFirmaDispensaciones", this::firma);
		pds.alta("consultaDispensacionesRealizadasFarmacia", "RespuestaConsultaDispensacionesRealizadasFarmacia",
				p -> realizadas(p, false));
		pds.alta("consultaDispensacionesRealizadasFarmaciaPapelNo_eReceita",
				"RespuestaConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita", p -> realizadas(p, true));
		pds.alta("consultaUltimaDispensacion", "RespuestaConsultaUltimaDispensacion", this::ultima);
		ncd.alta("PeticionValidacionHoja", r -> ncd(r, this::hoja));
		ncd.alta("ConfirmacionDispensacionNCD", r -> ncd(r, this::confirmacionRegistro));
		ncd.alta("AnulacionDispensacionNCD", r -> ncd(r, this::confirmacionAnulacion));
		ncd.alta("ConfirmacionFirmaDispensacionNCD", r -> ncd(r, this::confirmacionFirma));
	}

	/** POST /admin/fallo?op=ROOT[&veces=N]: the next N NCD requests with that root are refused. */
	synchronized String armar(Map<String, String> q) {
		if (q.get("op") == null) throw new IllegalArgumentException("op required (e.g. AnulacionDispensacionNCD)");
		fallos.put(q.get("op"), Integer.parseInt(q.getOrDefault("veces", "1")));
		return "las proximas " + fallos.get(q.get("op")) + " peticiones " + q.get("op") + " se rechazan\n";
	}

	// ---------------------------------------------------------------------------------------------
	// Identification and authorization of the patient

	private Respuesta identificacion(Peticion p) throws Fallo {
		Element idp = identificado(p);
		String paciente = Operaciones.paciente(idp);
		if ("manual".equalsIgnoreCase(Xml.text(idp, "FuenteDatos")))
			firmaDelFarmaceutico(p, Xml.text(p.xml, "FirmaNotaJustificativa/DocumentoFirmado"), "FirmaNotaJustificativa");
		int pendientes = 0;
		for (Estado.Receta r : estado.recetas(paciente))
			if (!r.dispensada) pendientes++;
		Xml.W w = new Xml.W().open(Xml.name(idp));
		for (Element c : Xml.children(idp))
			if (!Xml.name(c).equals("PIN")) w.el(Xml.name(c), Xml.text(c));
		w.close(Xml.name(idp)).el("AccesoAutorizado", "true").el("NumeroRecetasPendientes", pendientes);
		return new Respuesta("Acceso autorizado a los datos del paciente " + paciente, w.toString());
	}

	// ---------------------------------------------------------------------------------------------
	// Registration

	private synchronized Respuesta registro(Peticion p, String tipo) throws Fallo {
		Element idp = identificado(p);
		String paciente = Operaciones.paciente(idp);
		List<Estado.Receta> recetas = estado.recetas(paciente);
		return lote(p, "RegistroDispensacion", "ConfirmacionRegistroDispensacion", "dispensacion(es) registrada(s)",
				rd -> dispensar(p, tipo, paciente, Xml.text(idp, "FuenteDatos"), recetas, rd), "IdReceta", "IdDispensacion");
	}

	private Dispensacion dispensar(Peticion p, String tipo, String paciente, String fuente, List<Estado.Receta> recetas,
			Element rd) throws Fallo {
		String idReceta = Xml.text(rd, "IdReceta"), idPrescripcion = Xml.text(rd, "IdPrescripcion");
		if (idReceta.isEmpty() && idPrescripcion.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo IdReceta no puede ser nulo");
		Estado.Receta r = null;
		for (Estado.Receta x : recetas)
			if (idReceta.isEmpty() ? x.idPrescripcion.equals(idPrescripcion) : x.idReceta.equals(idReceta)) r = x;
		if (r == null || !(idPrescripcion.isEmpty() || idPrescripcion.equals(r.idPrescripcion)))
			throw Fallo.pds(Fallo.NO_DEFINIDO, "La receta " + (idReceta.isEmpty() ? "de la prescripcion " + idPrescripcion : idReceta)
					+ " no es del paciente " + paciente);
		if (r.papel != tipo.equals("papel") && !tipo.equals("noEreceita"))
			throw Fallo.pds(Fallo.NO_DEFINIDO, "La receta " + r.idReceta + (r.papel ? " es de papel" : " es electronica"));
		if (r.dispensada) throw Fallo.pds(Fallo.DISPENSADA, "La receta " + r.idReceta + " ya ha sido dispensada");
		String firma = Xml.text(rd, "FirmaDispensacion/DocumentoFirmado");
		if (Xml.path(rd, "FirmaDispensacion") != null) firmaDelFarmaceutico(p, firma, "FirmaDispensacion");
		Dispensacion d = new Dispensacion();
		d.id = String.valueOf(siguiente++);
		d.tipo = tipo;
		d.paciente = paciente;
		d.fuente = fuente.isEmpty() ? "manual" : fuente;
		d.receta = r;
		d.idReceta = r.idReceta;
		d.idPrescripcion = r.idPrescripcion;
		d.cn = valor(Xml.text(rd, "ProductoDispensado/CodigoNacional"), valor(Xml.text(rd, "CodigoNacionalProducto"), r.codigoNacional));
		d.nombre = valor(Xml.text(rd, "ProductoDispensado/NombreProducto"), r.nombre);
		d.envases = Integer.parseInt(valor(Xml.text(rd, "NumeroEnvasesDispensados"), String.valueOf(r.envases)));
		d.fecha = valor(Xml.text(rd, "FechaDispensacion"), Estado.fecha(System.currentTimeMillis()));
		d.hoja = Xml.text(rd, "LocalizacionCupon/NumeroPlantilla");
		d.farmacia = p.farmacia;
		d.colegiado = p.colegiado;
		d.firmada = Xml.path(rd, "FirmaDispensacion") != null;
		// e-Receita and paper registrations reach the NCD inside PeticionDispensacionNCD itself; a non
		// e-Receita one is confirmed to the NCD afterwards (ConfirmacionDispensacionNCD).
		d.registroNcd = !tipo.equals("noEreceita");
		r.dispensada = true;
		dispensaciones.put(d.id, d);
		return d;
	}

	// ---------------------------------------------------------------------------------------------
	// Annulment (e-Receita, or paper / non e-Receita)

	private synchronized Respuesta anulacion(Peticion p, boolean papel) throws Fallo {
		String id = valor(Xml.text(p.xml, "IdDispensacion"), Xml.anyText(p.xml, "CodigoDispensacion"));
		Dispensacion d = propia(p, id);
		if (papel == d.tipo.equals("eReceita"))
			throw Fallo.pds(Fallo.NO_DEFINIDO, "La dispensacion " + id + (papel ? " es de receta electronica" : " es de receta de papel"));
		firmaDelFarmaceutico(p, Xml.anyText(p.xml, "DocumentoFirmado"), "FirmaAnulacion");
		d.anulada = true;
		d.motivo = Xml.text(p.xml, "Motivo");
		d.receta.dispensada = false;
		return new Respuesta("Dispensacion " + id + " anulada", new Xml.W().el("Confirmacion", id).toString());
	}

	/** A dispensation of this pharmacy that is not annulled: ND0000 unknown or annulled, SA0002 another pharmacy's. */
	private Dispensacion propia(Peticion p, String id) throws Fallo {
		if (id.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo IdDispensacion no puede ser nulo");
		Dispensacion d = dispensaciones.get(id);
		if (d == null || d.anulada)
			throw Fallo.pds(Fallo.NO_DEFINIDO, d == null ? "No existe la dispensacion " + id : "La dispensacion " + id + " esta anulada");
		if (!d.farmacia.equals(p.farmacia))
			throw Fallo.pds(Fallo.FARMACIA, "La dispensacion " + id + " no es de la farmacia " + p.farmacia);
		return d;
	}

	// ---------------------------------------------------------------------------------------------
	// Pending signature, signing

	private synchronized Respuesta pendientesFirma(Peticion p) throws Fallo {
		boolean todas = !"false".equalsIgnoreCase(Xml.anyText(p.xml, "TodasEnFarmacia"));
		List<Dispensacion> l = new ArrayList<Dispensacion>();
		for (Dispensacion d : filtro(p, false))
			if (!d.firmada && !d.anulada && (todas || d.colegiado.equals(p.colegiado))) l.add(d);
		return lista(l, " pendiente(s) de firma", true);
	}

	private synchronized Respuesta firma(Peticion p) throws Fallo {
		return lote(p, "FirmaDispensacion", "ConfirmacionFirmaDispensacion", "dispensacion(es) firmada(s)", fd -> {
			Dispensacion d = propia(p, Xml.text(fd, "IdDispensacion"));
			if (d.firmada) throw Fallo.pds(Fallo.NO_DEFINIDO, "La dispensacion " + d.id + " ya esta firmada");
			firmaDelFarmaceutico(p, Xml.text(fd, "Firma/DocumentoFirmado"), "Firma");
			d.firmada = true;
			return d;
		}, "IdDispensacion");
	}

	// ---------------------------------------------------------------------------------------------
	// The pharmacy's dispensations, the patient's last one

	private synchronized Respuesta realizadas(Peticion p, boolean papel) throws Fallo {
		boolean todas = !"false".equalsIgnoreCase(Xml.anyText(p.xml, "TodasEnFarmacia"));
		List<Dispensacion> l = new ArrayList<Dispensacion>();
		for (Dispensacion d : filtro(p, false))
			if ((todas || d.colegiado.equals(p.colegiado)) && (!papel || !d.tipo.equals("eReceita"))) l.add(d);
		return lista(l, " realizada(s) en la farmacia", false);
	}

	private synchronized Respuesta ultima(Peticion p) throws Fallo {
		List<Dispensacion> l = new ArrayList<Dispensacion>();
		for (Dispensacion d : filtro(p, true))
			if (!d.anulada) l.add(d);
		String cn = Xml.anyText(p.xml, "CodigoNacional");
		for (int i = l.size() - 1; i >= 0; i--)
			if (!cn.isEmpty() && !cn.equals(l.get(i).cn)) l.remove(i);
		return lista(l.isEmpty() ? l : l.subList(l.size() - 1, l.size()), " (la ultima del paciente)", false);
	}

	/**
	 * The pharmacy's dispensations, oldest first, of the request's patient (when it names one;
	 * required when conPaciente) and within its dates (any Fecha*Desde/Inicio and Fecha*Hasta/Fin, compared as text).
	 */
	private List<Dispensacion> filtro(Peticion p, boolean conPaciente) throws Fallo {
		Element idp = Xml.path(p.xml, "IdentificacionPaciente");
		boolean nombrado = !Xml.text(idp, "CIP").isEmpty() || !Xml.text(idp, "Documento").isEmpty();
		String paciente = nombrado || conPaciente ? Operaciones.paciente(idp) : null;
		String desde = "", hasta = "\uffff";
		for (Element c : Xml.children(Xml.path(p.xml, "CriterioBusqueda"))) {
			String n = Xml.name(c), t = Xml.text(c);
			if (n.startsWith("Fecha") && (n.endsWith("Desde") || n.endsWith("Inicio"))) desde = t;
			if (n.startsWith("Fecha") && (n.endsWith("Hasta") || n.endsWith("Fin"))) hasta = t + "\uffff";
		}
		List<Dispensacion> l = new ArrayList<Dispensacion>();
		for (Dispensacion d : dispensaciones.values())
			if (d.farmacia.equals(p.farmacia) && (paciente == null || paciente.equals(d.paciente))
					&& d.fecha.compareTo(desde) >= 0 && d.fecha.compareTo(hasta) <= 0) l.add(d);
		return l;
	}

	private Respuesta lista(List<Dispensacion> l, String que, boolean conReceta) {
		Xml.W w = new Xml.W().open("ListaDispensaciones");
		for (Dispensacion d : l) {
			boolean cip = d.paciente.matches("\\d{6}\\p{L}{4}\\d{4}");
			w.open("Dispensacion").el("CodigoDispensacion", d.id).el("FechaDispensacion", d.fecha).open("IdentificacionPaciente")
					.el(cip ? "CIP" : "Documento", d.paciente).el("FuenteDatos", d.fuente).close("IdentificacionPaciente")
					.el("IdReceta", d.idReceta).el("IdPrescripcion", d.idPrescripcion).el("TipoReceta", d.receta.tipoReceta)
					.el("ClaseDispensacion", d.tipo).el("NumeroColegiado", d.colegiado).open("ProductoDispensado")
					.el("CodigoNacional", d.cn).el("NombreProducto", d.nombre).el("TipoProducto", d.receta.tipoProducto)
					.el("EsPsicotropo", d.receta.psicotropo).el("EsEstupefaciente", d.receta.estupefaciente)
					.close("ProductoDispensado").el("NumeroEnvasesDispensados", d.envases).el("FuenteDatos", d.fuente);
			if (conReceta) w.el("DocFirmaReceta", d.receta.docFirma).el("FirmaFacultativoEmisor", d.receta.firma);
			w.el("Firmada", d.firmada).el("Anulada", d.anulada).el("NumeroHoja", d.hoja.isEmpty() ? null : d.hoja)
					.close("Dispensacion");
		}
		w.close("ListaDispensaciones");
		return new Respuesta(l.size() + " dispensacion(es)" + que, w.toString());
	}

	// ---------------------------------------------------------------------------------------------
	// NCD: sheet check and confirmations

	/** The sheet check answers inside the envelope (the API reads the inner //CodigoRespuesta). */
	private String hoja(Element r) throws Fallo {
		String hoja = Xml.text(r, "numeroHoja");
		int envases;
		try {
			envases = Integer.parseInt(Xml.text(r, "envases"));
		} catch (NumberFormatException e) {
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: envases no es un numero");
		}
		int usadas = hojas.getOrDefault(hoja, 0);
		String codigo = okNcd, desc = "Hoja " + hoja + " valida: " + (usadas + envases) + " de " + CASILLAS + " casillas usadas";
		if (!valida(hoja)) {
			codigo = Fallo.HOJA_FORMATO;
			desc = "El numero de hoja " + hoja + " no es valido";
		} else if (usadas >= CASILLAS) {
			codigo = Fallo.HOJA_USADA;
			desc = "La hoja " + hoja + " ya esta completa";
		} else if (usadas + envases > CASILLAS) {
			codigo = Fallo.HOJA_ENVASES;
			desc = "La hoja " + hoja + " solo tiene " + (CASILLAS - usadas) + " casillas libres para " + envases + " envases";
		} else hojas.put(hoja, usadas + envases);
		return new Xml.W().open("RespuestaValidacionHoja").raw(Operaciones.operacion(codigo, desc, desc))
				.close("RespuestaValidacionHoja").toString();
	}

	/**
	 * A sheet number as the API checks it too (Util.validacionGTIN13): a check letter, then digits
	 * weighted 1, 3, 1, 3...; the letter is "ABCDEFGHKM"[(10 - total % 10) % 10].
	 */
	private static boolean valida(String hoja) {
		if (!hoja.matches("[A-Za-z]\\d+")) return false;
		int total = 0;
		for (int i = 1; i < hoja.length(); i++)
			total += (hoja.charAt(i) - '0') * (i % 2 == 1 ? 1 : 3);
		return total > 0 && Character.toUpperCase(hoja.charAt(0)) == "ABCDEFGHKM".charAt((10 - total % 10) % 10);
	}

	private String confirmacionRegistro(Element r) throws Fallo {
		return confirmaciones(r, "registradas en el NCD", d -> d.registroNcd = true);
	}

	private String confirmacionAnulacion(Element r) throws Fallo {
		Dispensacion d = dispensaciones.get(Xml.text(r, "CodDispensacion"));
		if (d == null || !d.anulada)
			throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ninguna dispensacion anulada con codigo " + Xml.text(r, "CodDispensacion"));
		d.anulacionNcd = true;
		return respuestaNcd(r, "Anulacion de la dispensacion " + d.id + " registrada en el NCD");
	}

	private String confirmacionFirma(Element r) throws Fallo {
		return confirmaciones(r, "firmadas en el NCD", d -> {
			if (!d.firmada) throw Fallo.ncd(Fallo.NO_EXISTE, "La dispensacion " + d.id + " no esta firmada");
			d.firmaNcd = true;
		});
	}

	private interface Marca {
		void marcar(Dispensacion d) throws Fallo;
	}

	/** ListaConfirmaciones/DatosConfirmacion{CodDispensacion}: 201 for a code the node does not know. */
	private String confirmaciones(Element r, String que, Marca marca) throws Fallo {
		int n = 0;
		for (Element dc : Xml.children(Xml.path(r, "ListaConfirmaciones"))) {
			String cod = Xml.text(dc, "CodDispensacion");
			if (cod.isEmpty()) continue; // an item the PDS refused
			Dispensacion d = dispensaciones.get(cod);
			if (d == null) throw Fallo.ncd(Fallo.NO_EXISTE, "No existe ninguna dispensacion con codigo " + cod);
			marca.marcar(d);
			n++;
		}
		return respuestaNcd(r, n + " dispensacion(es) " + que);
	}

	private String respuestaNcd(Element r, String desc) {
		String raiz = "Respuesta" + Xml.name(r);
		return new Xml.W().open(raiz).raw(Operaciones.operacion(okNcd, "Correcto", desc)).close(raiz).toString();
	}

	/** An NCD operation, refused while an armed failure (/admin/fallo) lasts. */
	private synchronized String ncd(Element r, OpNcd op) throws Fallo {
		Integer veces = fallos.get(Xml.name(r));
		if (veces != null && veces > 0) {
			fallos.put(Xml.name(r), veces - 1);
			throw Fallo.ncd(Fallo.INTERNO, "Error interno del NCD al tratar " + Xml.name(r));
		}
		return op.responder(r);
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	/**
	 * Runs paso on each child called elemento and writes one confirmacion per child with its
	 * RespuestaOperacion and ids. When none succeeds, the whole answer carries the first error.
	 */
	private Respuesta lote(Peticion p, String elemento, String confirmacion, String que, Paso paso, String... ids)
			throws Fallo {
		Xml.W w = new Xml.W();
		int hechas = 0, total = 0;
		Fallo primero = null;
		for (Element e : Xml.children(p.xml)) {
			if (!Xml.name(e).equals(elemento)) continue;
			total++;
			Dispensacion d = null;
			String codigo = okPds, desc = "Operacion realizada correctamente";
			try {
				d = paso.hacer(e);
				hechas++;
			} catch (Fallo f) {
				if (!f.pds) throw f;
				codigo = f.codigo;
				desc = f.getMessage();
				if (primero == null) primero = f;
			}
			w.open(confirmacion).raw(Operaciones.operacion(codigo, codigo.equals(okPds) ? "Correcto" : "Error", desc));
			for (String id : ids)
				w.el(id, d == null ? (Xml.text(e, id).isEmpty() ? null : Xml.text(e, id)) : id.equals("IdReceta") ? d.idReceta : d.id);
			w.close(confirmacion);
		}
		if (total == 0) throw Fallo.pds(Fallo.NULO, "El campo " + elemento + " no puede ser nulo");
		if (hechas == 0) throw primero;
		return new Respuesta(hechas + " de " + total + " " + que, w.toString());
	}

	/** IdentificacionPaciente, or IdentificacionPacienteEnFarmaciaPapel. */
	private static Element identificado(Peticion p) {
		Element idp = Xml.path(p.xml, "IdentificacionPaciente");
		return idp != null ? idp : Xml.path(p.xml, "IdentificacionPacienteEnFarmaciaPapel");
	}

	/** A CMS SignedData (Base64) that the pharmacist of the request's card signed: PD0000 missing, SA0001 otherwise. */
	private static void firmaDelFarmaceutico(Peticion p, String b64, String campo) throws Fallo {
		if (b64.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo " + campo + " no puede ser nulo");
		try {
			for (Object o : new CMSSignedData(Transporte.b64(b64)).getSignerInfos().getSigners()) {
				SignerInformation si = (SignerInformation) o;
				if (si.getSID().match(p.farmaceutico) && si.verify(p.farmaceutico.getPublicKey(), "BC")) return;
			}
		} catch (Exception e) {
			// not a signature: refused below
		}
		throw Fallo.pds(Fallo.COLEGIADO, "Error al validar el Farmaceutico con Nro. de colegiado: " + p.colegiado + " (" + campo
				+ " no esta firmado con su tarjeta)");
	}

	private static String valor(String s, String siVacio) {
		return s == null || s.isEmpty() ? siVacio : s;
	}

	/** Dump for GET /admin/estado. */
	@Override
	public synchronized String toString() {
		StringBuilder b = new StringBuilder();
		for (Dispensacion d : dispensaciones.values())
			b.append("dispensacion ").append(d.id).append(' ').append(d.tipo).append(" paciente=").append(d.paciente)
					.append(" receta=").append(d.idReceta).append(" cn=").append(d.cn).append(" envases=").append(d.envases)
					.append(" farmacia=").append(d.farmacia).append(" colegiado=").append(d.colegiado)
					.append(d.firmada ? " firmada" : " pendiente-firma").append(d.anulada ? " anulada" : "")
					.append(" ncd=").append(d.registroNcd ? "registro" : "-").append(d.anulacionNcd ? ",anulacion" : "")
					.append(d.firmaNcd ? ",firma" : "").append(d.hoja.isEmpty() ? "" : " hoja=" + d.hoja).append('\n');
		for (Map.Entry<String, Integer> h : hojas.entrySet())
			b.append("hoja ").append(h.getKey()).append(' ').append(h.getValue()).append('/').append(CASILLAS).append('\n');
		return b.toString();
	}
}
