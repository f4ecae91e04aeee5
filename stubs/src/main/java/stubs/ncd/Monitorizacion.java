// Stand-in for the regional node (NCD): its monitoring order. POST /admin/monitorizacion?orden=LOG
// (or INFO, DEBUG) makes the next answer envelope that carries an attachment also carry
// <monitorizacion>orden</monitorizacion>, once; the API then mails its zipped logs (LOG) or changes
// its trace level.
package stubs.ncd;

import java.util.Map;

final class Monitorizacion {
	private static String orden;

	private Monitorizacion() {
	}

	static synchronized String armar(Map<String, String> q) {
		if (q.get("orden") == null) throw new IllegalArgumentException("orden required (LOG, INFO or DEBUG)");
		orden = q.get("orden");
		return "monitorizacion " + orden + " en la proxima respuesta\n";
	}

	/** The armed order, once; null when none. */
	static synchronized String tomar() {
		String o = orden;
		orden = null;
		return o;
	}
}
