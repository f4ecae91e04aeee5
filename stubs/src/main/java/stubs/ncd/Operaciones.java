// Stand-in for the regional node (NCD) and the prescription platform behind it (PDS): opens each
// request for real and answers it from the request and the node's state. One table per facade;
// an operation is one entry (add later ones with pds(...) / ncd(...) in the constructor).
package stubs.ncd;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class Operaciones {

	/** What a PDS operation returns: the text for Descripcion and the elements after RespuestaOperacion. */
	static final class Respuesta {
		final String descripcion, cuerpo;

		Respuesta(String descripcion, String cuerpo) {
			this.descripcion = descripcion;
			this.cuerpo = cuerpo;
		}
	}

	/** An opened PDS request. */
	static final class Peticion {
		String operacion, idTransaccion, raiz, version = "1.0", prefijo = "E_";
		Element xml; // the decrypted PDS request (root PeticionX)
		X509Certificate equipo, farmaceutico;
		String farmacia, colegiado; // equipment CN, pharmacist SERIALNUMBER
	}

	interface OpPds {
		Respuesta responder(Peticion p) throws Fallo;
	}

	/** An NCD-only request (or an ACGF/ACGS one): answers the whole XML. */
	interface OpNcd {
		String responder(Element raiz) throws Fallo;
	}

	private static final class Registro {
		final String raizRespuesta, charset;
		final OpPds op;

		Registro(String raizRespuesta, String charset, OpPds op) {
			this.raizRespuesta = raizRespuesta;
			this.charset = charset;
			this.op = op;
		}
	}

	private static final List<String> RAICES_PDS = Arrays.asList("PeticionNCD", "PeticionDispensacionNCD",
			"PeticionServicioEstupefacientesNCD");

	private final Pds pds;
	private final Estado estado;
	private final String okNcd, okPds;
	private final Map<String, Registro> opsPds = new HashMap<String, Registro>(); // by <operation>
	private final Map<String, OpNcd> opsNcd = new HashMap<String, OpNcd>(); // by root, AGF facade
	private final Map<String, OpNcd> opsAcgf = new HashMap<String, OpNcd>(); // by root, billing
	private final Map<String, OpNcd> opsAcgs = new HashMap<String, OpNcd>(); // by root, secretaria
	final Actualizaciones actualizaciones = new Actualizaciones(); // offers armed through /admin/actualizacion*
	final OpsDispensacion dispensaciones = new OpsDispensacion(); // refusals armed through /admin/fallo
	final OpsNodo nodo; // the node's own services; /admin/nodo/* and /conjuntos/ (OpsNodo)

	Operaciones(Pds pds, Estado estado, String okNcd, String okPds) {
		this.pds = pds;
		this.estado = estado;
		this.okNcd = okNcd;
		this.okPds = okPds;
		pds("consultaRecetasPendiente", "RespuestaConsultaRecetasPendientes", this::recetasPendientes);
		pds("consultaRecetasPendientesPapelNo_eReceita", "RespuestaConsultaRecetasPendientesPapelNo_eReceita",
				this::recetasPapel);
		pds("consultaIdentificacionFacultativo", "RespuestaConsultaIdentificacionFacultativo", this::facultativo);
		// start-up version check (offers an update only when armed, see Actualizaciones)
		opsNcd.put("PeticionVersion", actualizaciones.version(this::version));
		// sergas certificate and default properties at start-up
		opsNcd.put("tipoPeticionDefaultProperties", new PropiedadesPorDefecto(pds, okNcd));
		new OpsFacturacion(okNcd).alta(opsAcgf, opsAcgs); // billing and secretaria
		dispensaciones.registrar(estado, okNcd, okPds, this::pds, opsNcd::put); // OpsDispensacion
		OpsEstupefacientes.registrar(this::pds, pds, estado); // narcotics
		nodo = new OpsNodo(pds, estado, okNcd, opsNcd); // OpsNodo
		new OpsConsultas(pds, estado).alta(this::pds); // patient queries, messages, block
		new OpsSns(pds, estado, okNcd, okPds).alta(this::pds, opsNcd); // SNS (after OpsDispensacion's AnulacionDispensacionNCD)
	}

	/** Registers a PDS operation whose answer the API decodes as Windows-1252 (all but four). */
	private void pds(String operacion, String raizRespuesta, OpPds op) {
		pds(operacion, raizRespuesta, "windows-1252", op);
	}

	/** charset: what the API decodes the answer with (UTF-8 for the estupefacientes_* operations). */
	private void pds(String operacion, String raizRespuesta, String charset, OpPds op) {
		opsPds.put(operacion, new Registro(raizRespuesta, charset, op));
	}

	// ---------------------------------------------------------------------------------------------
	// Facades

	/** FacadeAGF.sendRequest */
	String agf(String peticion) {
		try {
			Transporte.Sobre s = Transporte.abrir(peticion);
			Element raiz = xml(s.interior, null);
			String nombre = Xml.name(raiz);
			String interior;
			if (RAICES_PDS.contains(nombre)) interior = peticionPds(raiz);
			else {
				OpNcd op = opsNcd.get(nombre);
				if (op == null) throw Fallo.ncd(Fallo.OPERACION, "Operacion no valida: " + nombre);
				interior = op.responder(raiz);
			}
			return Transporte.cerrar(okNcd, "Operacion realizada correctamente", interior, s.comprimido);
		} catch (Fallo f) {
			return Transporte.cerrar(f.codigo, f.getMessage(), null, false);
		}
	}

	/** FacadeACGF / FacadeACGS: Base64(AGF XML) in, Base64(XML holding //CodigoRespuesta) out. */
	String facturacion(String peticion, boolean secretaria) {
		String raiz = "Peticion";
		try {
			Element r = xml(Transporte.texto(Transporte.b64(peticion)), null);
			raiz = Xml.name(r);
			OpNcd op = (secretaria ? opsAcgs : opsAcgf).get(raiz);
			if (op == null) throw Fallo.ncd(Fallo.OPERACION, "Operacion no valida: " + raiz);
			return Transporte.b64(op.responder(r).getBytes(StandardCharsets.ISO_8859_1));
		} catch (Fallo f) {
			String nombre = "Respuesta" + raiz.replaceFirst("^(tipo)?(Peticion)?", "");
			String xml = new Xml.W().open(nombre).raw(operacion(f.codigo, "Error", f.getMessage())).close(nombre).toString();
			return Transporte.b64(xml.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** ConsultaActualizacionSW.consultaActualizacion: signed, not encrypted; offers an update only when armed. */
	String actualizacion(String peticion) {
		try {
			Transporte.Sobre s = Transporte.abrir(peticion);
			Element ncd = xml(s.interior, null);
			if (!"actualizacionAGF".equals(Xml.text(ncd, "operation")))
				throw Fallo.ncd(Fallo.OPERACION, "Operacion no valida: " + Xml.text(ncd, "operation"));
			Pds.Firmado f = pds.verificar(requerido(ncd, "MensajePDS"));
			Element c = xml(Transporte.texto(f.contenido), null);
			String origen = Xml.anyText(c, "versionOrigen");
			String plano = new Xml.W().open("RespuestaConsultaActualizacion").open("datosRespuesta")
					.el("versionOrigen", origen).el("versionDestino", origen)
					.el("fechaActualizacion", Estado.fecha(System.currentTimeMillis())).el("tipo", "1")
					.el("codigoError", "1").el("descripcionError", "No hay actualizaciones para " + Xml.anyText(c, "fabricante")
							+ " " + origen)
					.close("datosRespuesta").close("RespuestaConsultaActualizacion").toString();
			String oferta = actualizaciones.agf(origen); // an armed AGF installer (Actualizaciones), once
			if (oferta != null) plano = "<RespuestaConsultaActualizacion>" + oferta + "</RespuestaConsultaActualizacion>";
			String interior = new Xml.W().open("RespuestaNCD")
					.el("MensajePDS", Transporte.b64(plano.getBytes(StandardCharsets.ISO_8859_1))).close("RespuestaNCD").toString();
			return Transporte.cerrar(okNcd, "Operacion realizada correctamente", interior, s.comprimido);
		} catch (Fallo f) {
			return Transporte.cerrar(f.codigo, f.getMessage(), null, false);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// PDS requests: PeticionNCD{infopeticion, operation, MensajePDS, CertificadoFarmaceutico}

	private String peticionPds(Element ncd) throws Fallo {
		String operacion = requerido(ncd, "operation");
		Registro reg = opsPds.get(operacion);
		if (reg == null) throw Fallo.ncd(Fallo.OPERACION, "Operacion no valida: " + operacion);
		Peticion p = new Peticion();
		p.operacion = operacion;
		p.idTransaccion = requerido(ncd, "infopeticion/idTransaccion");
		String v = Xml.text(ncd, "infopeticion/datosAGF/esquemaAGF/version");
		if (!v.isEmpty()) p.version = v;
		p.farmaceutico = farmaceutico(Xml.text(ncd, "CertificadoFarmaceutico"));
		Pds.Firmado firmado = pds.verificar(requerido(ncd, "MensajePDS"));
		p.equipo = firmado.firmante;
		p.farmacia = dn(p.equipo, "CN");
		p.colegiado = dn(p.farmaceutico, "SERIALNUMBER");
		String xml;
		try {
			p.xml = xml(Transporte.texto(pds.descifrar(firmado.contenido)), Fallo.PARSEO);
			p.raiz = Xml.name(p.xml);
			String esquema = Xml.attr(p.xml, "schemaLocation").trim().replaceFirst("^.*\\s", "");
			int i = esquema.indexOf("Peticion"), j = esquema.lastIndexOf('_');
			if (i >= 0) p.prefijo = esquema.substring(0, i);
			if (j >= 0 && esquema.endsWith(".xsd")) p.version = esquema.substring(j + 1, esquema.length() - 4);
			cabecera(p);
			Respuesta r = reg.op.responder(p);
			xml = respuesta(reg, p, okPds, "Operacion realizada correctamente", r.descripcion, r.cuerpo);
		} catch (Fallo f) {
			if (!f.pds) throw f;
			xml = respuesta(reg, p, f.codigo, "Error en la operacion", f.getMessage(), "");
		}
		String mensaje = pds.sellar(xml, p.equipo, reg.charset);
		return new Xml.W().open("RespuestaNCD").el("MensajePDS", mensaje).close("RespuestaNCD").toString();
	}

	/** The pharmacist certificate the API took from the card: 200 unreadable, 305 expired, 203 not a pharmacist's. */
	private static X509Certificate farmaceutico(String b64) throws Fallo {
		X509Certificate c;
		try {
			c = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Transporte.b64(b64)));
		} catch (Exception e) {
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: CertificadoFarmaceutico no valido");
		}
		if (c.getNotAfter().before(new Date())) throw Fallo.ncd(Fallo.CADUCADO, "Certificado de farmaceutico caducado");
		String ou = dn(c, "OU").toUpperCase();
		if (!ou.startsWith("COLEGIAD")) throw Fallo.ncd(Fallo.DENEGADO, "Acceso denegado: el certificado no es de un colegiado");
		return c;
	}

	/** Header checks: date format, pharmacy = equipment certificate, colegiado = card certificate. */
	private static void cabecera(Peticion p) throws Fallo {
		Element cab = Xml.path(p.xml, "Cabecera");
		if (cab == null) throw Fallo.pds(Fallo.NULO, "El campo Cabecera no puede ser nulo");
		String fecha = Xml.anyText(cab, "FechaHora");
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			f.setLenient(false);
			f.parse(fecha);
		} catch (ParseException e) {
			throw Fallo.pds(Fallo.FECHA, "El formato de la fecha en la cabecera debe ser aaaa-mm-ddThh:mm:ss");
		}
		String farmacia = Xml.anyText(cab, "CodigoNacionalFarmacia");
		if (!farmacia.equals(p.farmacia))
			throw Fallo.pds(Fallo.FARMACIA, "Error al validar la Farmacia con codigo " + farmacia);
		String colegiado = Xml.anyText(cab, "NumeroColegiado");
		if (!colegiado.equals(p.colegiado))
			throw Fallo.pds(Fallo.COLEGIADO, "Error al validar el Farmaceutico con Nro. de colegiado: " + colegiado);
	}

	private String respuesta(Registro reg, Peticion p, String codigo, String corta, String descripcion, String cuerpo) {
		String raiz = reg.raizRespuesta;
		return new Xml.W().open(raiz, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation",
				p.prefijo + raiz + "_" + p.version + ".xsd").raw(operacion(codigo, corta, descripcion)).raw(cuerpo)
				.close(raiz).toString();
	}

	static String operacion(String codigo, String corta, String descripcion) {
		return new Xml.W().open("RespuestaOperacion").el("FechaHora", Estado.fecha(System.currentTimeMillis()))
				.el("CodigoRespuesta", codigo).el("DescripcionCorta", corta).el("Descripcion", descripcion)
				.close("RespuestaOperacion").toString();
	}

	// ---------------------------------------------------------------------------------------------
	// Operations

	/** Pending e-prescriptions of the patient, short or complete, optionally one IdReceta. */
	private Respuesta recetasPendientes(Peticion p) throws Fallo {
		return pendientes(p, false);
	}

	/** Pending paper (non e-Receita) prescriptions of the patient. */
	private Respuesta recetasPapel(Peticion p) throws Fallo {
		return pendientes(p, true);
	}

	private Respuesta pendientes(Peticion p, boolean papel) throws Fallo {
		Element idp = Xml.path(p.xml, "IdentificacionPaciente");
		if (idp == null) idp = Xml.path(p.xml, "IdentificacionPacienteEnFarmaciaPapel");
		String paciente = paciente(idp);
		Element crit = Xml.path(p.xml, "CriterioBusqueda");
		String idReceta = Xml.anyText(crit == null ? p.xml : crit, "IdReceta");
		String completa = Xml.text(crit, "InfoCompleta");
		boolean larga = papel || "true".equalsIgnoreCase(completa) || "1".equals(completa);
		Xml.W w = new Xml.W().open("IdentificacionPaciente").el("CIP", nulo(Xml.text(idp, "CIP")))
				.el("Documento", nulo(Xml.text(idp, "Documento"))).el("TipoDocumento", nulo(Xml.text(idp, "TipoDocumento")))
				.close("IdentificacionPaciente").open("ListaRecetasPendientes");
		int n = 0;
		for (Estado.Receta r : estado.recetas(paciente)) {
			if (r.papel != papel || r.dispensada || !(idReceta.isEmpty() || idReceta.equals(r.idReceta))) continue;
			n++;
			if (papel) recetaPapel(w, r);
			else if (larga) recetaCompleta(w, r);
			else w.open("RecetaInfoCorta").el("IdentificadorReceta", r.idReceta).el("IdentificadorPrescripcion", r.idPrescripcion)
					.el("TipoReceta", r.tipoReceta).el("FechaPrescripcion", r.fechaPrescripcion)
					.el("CodigoNacional", r.codigoNacional).el("NombreElemento", r.nombre).el("NumeroEnvases", r.envases)
					.close("RecetaInfoCorta");
		}
		w.close("ListaRecetasPendientes");
		String desc = n == 0 ? (idReceta.isEmpty() ? "El paciente no tiene recetas pendientes de dispensar"
				: "La receta " + idReceta + " no esta pendiente de dispensar") : n + " receta(s) pendiente(s) de dispensar";
		return new Respuesta(desc, w.toString());
	}

	private void recetaCompleta(Xml.W w, Estado.Receta r) {
		firmaReceta(r);
		Estado.Facultativo f = r.facultativo;
		w.open("RecetaInfoCompleta").open("InformacionPrescripcion").el("IdentificadorPrescripcion", r.idPrescripcion)
				.el("FechaPrescripcion", r.fechaPrescripcion).open("ElementoPrescrito").el("CodigoNacional", r.codigoNacional)
				.el("NombreElemento", r.nombre).el("TipoProducto", r.tipoProducto).el("EsEstupefaciente", r.estupefaciente)
				.el("EsPsicotropo", r.psicotropo).el("DispensableEn", r.dispensableEn).close("ElementoPrescrito")
				.close("InformacionPrescripcion").open("InformacionReceta").el("IdentificadorReceta", r.idReceta)
				.el("TipoReceta", r.tipoReceta).open("InformacionTratamiento").el("NumeroEnvases", r.envases)
				.close("InformacionTratamiento").el("DocFirmaReceta", r.docFirma).open("FacultativoFirmador")
				.el("CNP", f.cnp).el("Nombre", f.nombre).el("Apellido1", f.apellido1).el("Apellido2", f.apellido2)
				.el("FirmaReceta", r.firma).close("FacultativoFirmador").close("InformacionReceta").close("RecetaInfoCompleta");
	}

	private static void recetaPapel(Xml.W w, Estado.Receta r) {
		Estado.Facultativo f = r.facultativo;
		w.open("RecetaPendientePapel").el("IdReceta", r.idReceta).el("IdPrescripcion", r.idPrescripcion)
				.el("TipoReceta", r.tipoReceta).el("FechaPrescripcion", r.fechaPrescripcion).open("ProductoPrescrito")
				.el("CodigoNacional", r.codigoNacional).el("NombreProducto", r.nombre).el("TipoProducto", r.tipoProducto)
				.el("EsEstupefaciente", r.estupefaciente).el("EsPsicotropo", r.psicotropo).close("ProductoPrescrito")
				.el("NumeroEnvases", r.envases).open("IdentificacionFacultativoPrescriptor").el("CNP", f.cnp)
				.el("Nombre", f.nombre).el("Apellido1", f.apellido1).el("Apellido2", f.apellido2)
				.close("IdentificacionFacultativoPrescriptor").close("RecetaPendientePapel");
	}

	/** The prescriber's signed document: UTF-16LE XML, and a detached SHA-1 CMS signature over it. */
	private void firmaReceta(Estado.Receta r) {
		synchronized (r) {
			if (r.docFirma != null) return;
			String doc = new Xml.W().open("DatosFirmados").open("Paciente").el("Identificador", r.paciente).close("Paciente")
					.open("Receta").el("IdReceta", r.idReceta).el("IdPrescripcion", r.idPrescripcion)
					.el("CodigoNacional", r.codigoNacional).el("NombreElemento", r.nombre).el("NumeroEnvases", r.envases)
					.el("FechaPrescripcion", r.fechaPrescripcion).close("Receta").open("Facultativo").el("CNP", r.facultativo.cnp)
					.close("Facultativo").close("DatosFirmados").toString();
			byte[] b = doc.getBytes(StandardCharsets.UTF_16LE);
			r.firma = Transporte.b64(pds.firmar(b, false));
			r.docFirma = Transporte.b64(b);
		}
	}

	/** Who is the prescriber with this CNP (known through the prescriptions the node holds). */
	private Respuesta facultativo(Peticion p) throws Fallo {
		String cnp = "";
		for (Element c : Xml.children(p.xml)) {
			if (Xml.name(c).equals("Cabecera")) continue;
			for (String n : new String[] { "CNP", "NumeroColegiado", "IdFacultativo", "CodigoFacultativo", "Identificador" }) {
				cnp = Xml.name(c).equals(n) ? Xml.text(c) : Xml.anyText(c, n);
				if (!cnp.isEmpty()) break;
			}
			if (!cnp.isEmpty()) break;
		}
		if (cnp.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo CNP no puede ser nulo");
		Estado.Facultativo f = estado.facultativo(cnp);
		if (f == null) throw Fallo.pds(Fallo.NO_DEFINIDO, "No existe ningun facultativo con CNP " + cnp);
		String cuerpo = new Xml.W().open("IdentificacionFacultativo").el("CNP", f.cnp).el("Nombre", f.nombre)
				.el("Apellido1", f.apellido1).el("Apellido2", f.apellido2).el("Especialidad", f.especialidad)
				.el("CentroSanitario", f.centro).close("IdentificacionFacultativo").toString();
		return new Respuesta("Facultativo identificado", cuerpo);
	}

	/** Start-up version check (NCD only): the node never offers an update. */
	private String version(Element raiz) throws Fallo {
		String v = Xml.text(raiz, "Version");
		return new Xml.W().open("RespuestaVersion").raw(operacion(okNcd, "Correcto", "Sin actualizaciones"))
				.open("DatosVersion").el("Actualizable", "false").el("Version", v).close("DatosVersion")
				.close("RespuestaVersion").toString();
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	/** Patient key: CIP (checked against the TIS format) or Documento. */
	static String paciente(Element idp) throws Fallo {
		if (idp == null) throw Fallo.pds(Fallo.NULO, "El campo IdentificacionPaciente no puede ser nulo");
		String cip = Xml.text(idp, "CIP");
		if (!cip.isEmpty()) {
			if (!cip.matches("\\d{6}\\p{L}{4}\\d{4}"))
				throw Fallo.pds(Fallo.PACIENTE, "Error al validar al Paciente con codigo " + cip);
			return cip.toUpperCase();
		}
		String doc = Xml.text(idp, "Documento");
		if (doc.isEmpty()) throw Fallo.pds(Fallo.NULO, "El campo CIP no puede ser nulo");
		return doc.toUpperCase();
	}

	private static Element xml(String texto, String codigoPds) throws Fallo {
		try {
			return Xml.parse(texto);
		} catch (Exception e) {
			if (codigoPds != null) throw Fallo.pds(codigoPds, "Error al parsear el XML de la peticion");
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: el mensaje no es XML");
		}
	}

	private static String requerido(Element e, String path) throws Fallo {
		String t = Xml.text(e, path);
		if (t.isEmpty()) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: falta " + path);
		return t;
	}

	private static String nulo(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	/** One attribute of a certificate subject, read as the API reads it (", "-separated RFC 1779 text). */
	@SuppressWarnings("deprecation")
	static String dn(X509Certificate c, String clave) {
		for (String parte : c.getSubjectDN().toString().split(",")) {
			String t = parte.trim();
			if (t.startsWith(clave + "=")) return t.substring(clave.length() + 1).replaceAll("^\"|\"$", "");
		}
		return "";
	}
}
