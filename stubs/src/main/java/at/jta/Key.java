/*
 * Stand-in for at.jta.Key of the Windows registry library "Regor" (JNI, Windows only; not on Maven
 * Central). An opaque handle to an open registry key; here it only names the key's path.
 */
package at.jta;

public class Key {
	final String ruta;

	Key(String ruta) {
		this.ruta = ruta;
	}
}
