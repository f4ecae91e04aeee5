// Stand-in for the regional node (NCD): an error the node answers with its own code. NCD codes go
// in the transport envelope (the API stops there); PDS codes go inside a sealed PDS answer.
package stubs.ncd;

final class Fallo extends Exception {
	private static final long serialVersionUID = 1L;

	final String codigo;
	final boolean pds;

	private Fallo(String codigo, String descripcion, boolean pds) {
		super(descripcion);
		this.codigo = codigo;
		this.pds = pds;
	}

	// NCD codes (the node's own list; the API mails them as "Error NCD"):
	static final String FORMATO = "200"; // Formato de mensaje incorrecto
	static final String NO_EXISTE = "201"; // No existe ningun registro asociado
	static final String DENEGADO = "203"; // Acceso denegado
	static final String INTERNO = "204"; // Error interno
	static final String OPERACION = "205"; // Operacion no valida
	static final String DETACHED = "300"; // Error en el detached del mensaje PDS
	static final String FIRMA = "301"; // Error al validar la firma del mensaje PDS
	static final String HASH = "302"; // Error al validar el Hash del mensaje PDS
	static final String CADUCADO = "305"; // Certificado de farmaceutico caducado
	static final String SIN_CERT = "309"; // Mensaje corrupto: no incluye el certificado firmante

	// PDS codes:
	static final String CIFRADO = "CF0000"; // Error de cifrado de datos
	static final String PARSEO = "GN0003"; // Error al parsear el XML de la peticion
	static final String FECHA = "GN0001"; // Formato de fecha de la cabecera
	static final String NULO = "PD0000"; // El campo {0} no puede ser nulo
	static final String COLEGIADO = "SA0001"; // Error al validar el farmaceutico
	static final String FARMACIA = "SA0002"; // Error al validar la farmacia
	static final String PACIENTE = "SA0006"; // Error al validar al paciente
	static final String NO_DEFINIDO = "ND0000"; // Error no definido
	static final String DISPENSADA = "RD0001"; // La receta ya ha sido dispensada
	// NCD codes of the sheet check (PeticionValidacionHoja):
	static final String HOJA_FORMATO = "600"; // Numero de hoja no valido
	static final String HOJA_USADA = "601"; // Hoja ya utilizada
	static final String HOJA_ENVASES = "602"; // Mas envases que casillas libres en la hoja

	static Fallo ncd(String codigo, String descripcion) {
		return new Fallo(codigo, descripcion, false);
	}

	static Fallo pds(String codigo, String descripcion) {
		return new Fallo(codigo, descripcion, true);
	}
}
