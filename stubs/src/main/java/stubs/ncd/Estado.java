// Stand-in for the regional node (NCD/PDS): its data, in memory. A patient's prescriptions are
// made the first time the node hears of the patient (reproducibly, from the patient's identifier)
// or are added through /admin/receta; prescribers are known through their prescriptions. Later
// operations (dispensations) mark prescriptions here.
package stubs.ncd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Estado {

	static final class Facultativo {
		final String cnp, nombre, apellido1, apellido2, especialidad, centro;

		Facultativo(String cnp, String nombre, String apellido1, String apellido2, String especialidad, String centro) {
			this.cnp = cnp;
			this.nombre = nombre;
			this.apellido1 = apellido1;
			this.apellido2 = apellido2;
			this.especialidad = especialidad;
			this.centro = centro;
		}
	}

	static final class Receta {
		String idReceta, idPrescripcion, paciente, tipoReceta, fechaPrescripcion;
		String codigoNacional, nombre, tipoProducto = "medicamento", dispensableEn = "A";
		boolean estupefaciente, psicotropo, papel, dispensada;
		int envases = 1;
		Facultativo facultativo;
		String docFirma, firma; // filled by the node when first shown (Base64)
	}

	/** The node's medicine list (code, name, narcotic, psychotropic). */
	private static final String[][] MEDICAMENTOS = {
			{ "712729", "PARACETAMOL 1 G 40 COMPRIMIDOS", "false", "false" },
			{ "650861", "IBUPROFENO 600 MG 40 COMPRIMIDOS RECUBIERTOS", "false", "false" },
			{ "660183", "OMEPRAZOL 20 MG 28 CAPSULAS", "false", "false" },
			{ "700432", "AMOXICILINA 500 MG 30 CAPSULAS", "false", "false" },
			{ "654398", "ENALAPRIL 20 MG 28 COMPRIMIDOS", "false", "false" },
			{ "697326", "LORAZEPAM 1 MG 30 COMPRIMIDOS", "false", "true" },
			{ "656757", "CLORURO MORFICO 1% INYECTABLE 10 AMPOLLAS 1ML", "true", "false" } };
	private static final String[] NOMBRES = { "ANXO", "UXIA", "BREIXO", "ANTIA", "XOAN", "IRIA", "ROI", "SABELA" };
	private static final String[] APELIDOS = { "OTERO", "CASTRO", "PENA", "VAZQUEZ", "REY", "FERNANDEZ", "GONZALEZ", "RIAL" };
	private static final String[] ESPECIALIDADES = { "MEDICINA FAMILIAR E COMUNITARIA", "PEDIATRIA", "CARDIOLOXIA" };
	private static final String[] CENTROS = { "CENTRO DE SAUDE DE VIGO", "CENTRO DE SAUDE DE PONTEVEDRA", "HOSPITAL DE REFERENCIA" };

	private final Map<String, List<Receta>> porPaciente = new LinkedHashMap<String, List<Receta>>();
	private final Map<String, Facultativo> facultativos = new LinkedHashMap<String, Facultativo>();
	final List<Object> anexos = new ArrayList<Object>(); // state of other operation files, dumped by toString()
	final OpsEstupefacientes.Libros libros = new OpsEstupefacientes.Libros(); // OpsEstupefacientes
	private int siguienteReceta = 306000;
	private int siguientePrescripcion = 430000;

	/** The patient's prescriptions, made on first mention. */
	synchronized List<Receta> recetas(String paciente) {
		List<Receta> l = porPaciente.get(paciente);
		if (l == null) {
			porPaciente.put(paciente, l = new ArrayList<Receta>());
			Random r = new Random(paciente.hashCode());
			Facultativo f = facultativo(r);
			int electronicas = 2 + r.nextInt(2), papel = 1 + r.nextInt(2);
			for (int i = 0; i < electronicas + papel; i++) {
				String[] m = MEDICAMENTOS[r.nextInt(MEDICAMENTOS.length - 1)]; // the narcotic only by hand
				Receta rc = crear(l, paciente, m[0], m[1], 1 + r.nextInt(2), i >= electronicas, f);
				rc.fechaPrescripcion = fecha(System.currentTimeMillis() - (1 + r.nextInt(60)) * 86400000L);
			}
		}
		return new ArrayList<Receta>(l);
	}

	/** Adds one prescription (for /admin/receta), the prescriber being the patient's first one. */
	synchronized Receta nueva(String paciente, String codigoNacional, String nombre, int envases, boolean papel) {
		List<Receta> l = porPaciente.get(paciente);
		if (l == null) porPaciente.put(paciente, l = new ArrayList<Receta>());
		return crear(l, paciente, codigoNacional, nombre, envases, papel,
				l.isEmpty() ? facultativo(new Random(paciente.hashCode())) : l.get(0).facultativo);
	}

	private Receta crear(List<Receta> l, String paciente, String codigoNacional, String nombre, int envases,
			boolean papel, Facultativo f) {
		Receta rc = new Receta();
		rc.paciente = paciente;
		rc.idReceta = String.valueOf(siguienteReceta++);
		rc.idPrescripcion = String.valueOf(siguientePrescripcion++);
		rc.codigoNacional = codigoNacional;
		rc.nombre = nombre;
		rc.envases = envases;
		rc.papel = papel;
		rc.tipoReceta = papel ? "papel_activo" : "V_activo_verde";
		for (String[] m : MEDICAMENTOS)
			if (m[0].equals(codigoNacional)) {
				rc.estupefaciente = Boolean.parseBoolean(m[2]);
				rc.psicotropo = Boolean.parseBoolean(m[3]);
			}
		rc.fechaPrescripcion = fecha(System.currentTimeMillis());
		rc.facultativo = f;
		l.add(rc);
		return rc;
	}

	synchronized Facultativo facultativo(String cnp) {
		return facultativos.get(cnp);
	}

	private Facultativo facultativo(Random r) {
		String cnp = String.format("15%06d", r.nextInt(1000000));
		Facultativo f = facultativos.get(cnp);
		if (f == null) {
			f = new Facultativo(cnp, NOMBRES[r.nextInt(NOMBRES.length)], APELIDOS[r.nextInt(APELIDOS.length)],
					APELIDOS[r.nextInt(APELIDOS.length)], ESPECIALIDADES[r.nextInt(ESPECIALIDADES.length)],
					CENTROS[r.nextInt(CENTROS.length)]);
			facultativos.put(cnp, f);
		}
		return f;
	}

	static String fecha(long t) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(t));
	}

	/** Plain-text dump for GET /admin/estado. */
	synchronized String volcar() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, List<Receta>> e : porPaciente.entrySet())
			for (Receta r : e.getValue())
				b.append("receta ").append(r.idReceta).append(" paciente=").append(e.getKey()).append(" prescripcion=")
						.append(r.idPrescripcion).append(" cn=").append(r.codigoNacional).append(" envases=").append(r.envases)
						.append(r.papel ? " papel" : " electronica").append(r.dispensada ? " dispensada" : " pendiente")
						.append(" facultativo=").append(r.facultativo.cnp).append('\n');
		for (Facultativo f : facultativos.values())
			b.append("facultativo ").append(f.cnp).append(' ').append(f.nombre).append(' ').append(f.apellido1).append(' ')
					.append(f.apellido2).append('\n');
		b.append(libros.volcar());
		for (Object a : anexos)
			b.append(a);
		return b.toString();
	}
}
