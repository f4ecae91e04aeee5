/*
 * Stand-in for at.jta.Regor, the Windows registry library (JNI, Windows only; not on Maven
 * Central). Only the members the project calls. The registry is an empty map held in memory for
 * the life of the process: every key opens, a value never written reads as an error (as on a
 * machine without the API installed), and what is written can be read back.
 */
package at.jta;

import java.util.HashMap;
import java.util.Map;

public class Regor {
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;
	public static final int KEY_READ = 0x20019;

	private static final Map<String, Map<String, String>> registro = new HashMap<String, Map<String, String>>();

	public Regor() throws Exception {
	}

	public Key openKey(int raiz, String ruta) throws Exception {
		return new Key(raiz + "\\" + ruta.replaceAll("\\\\+$", ""));
	}

	public Key openKey(int raiz, String ruta, int acceso) throws Exception {
		return openKey(raiz, ruta);
	}

	public Key createKey(Key key, String nombre) throws Exception {
		return new Key(key.ruta + "\\" + nombre);
	}

	public void closeKey(Key key) throws Exception {
	}

	public byte[] readValue(Key key, String nombre) throws Exception {
		return lee(key, nombre).getBytes();
	}

	/** The DWORD as hexadecimal text. */
	public String readDword(Key key, String nombre) throws Exception {
		return lee(key, nombre);
	}

	public void setValue(Key key, String nombre, String valor) throws Exception {
		synchronized (registro) {
			registro.computeIfAbsent(key.ruta, k -> new HashMap<String, String>()).put(nombre, valor);
		}
	}

	/** valor is hexadecimal text. */
	public void saveDword(Key key, String nombre, String valor) throws Exception {
		setValue(key, nombre, valor);
	}

	public void delValue(Key key, String nombre) throws Exception {
		synchronized (registro) {
			lee(key, nombre);
			registro.get(key.ruta).remove(nombre);
		}
	}

	private String lee(Key key, String nombre) throws Exception {
		synchronized (registro) {
			Map<String, String> valores = registro.get(key.ruta);
			if (valores == null || !valores.containsKey(nombre))
				throw new Exception("No existe el valor " + nombre + " en " + key.ruta);
			return valores.get(nombre);
		}
	}
}
