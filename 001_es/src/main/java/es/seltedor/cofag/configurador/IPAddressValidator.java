package es.seltedor.cofag.configurador;

import java.util.regex.Pattern;

/**
 * Comprueba que una cadena es una direccion IPv4 en notacion decimal con puntos (cada octeto de 0
 * a 255, sin ceros a la izquierda ni espacios).
 */
public class IPAddressValidator {

	private static final String OCTETO = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";
	private static final Pattern IP = Pattern.compile("^(?:" + OCTETO + "\\.){3}" + OCTETO + "$");

	public boolean validate(String ip) {
		return ip != null && IP.matcher(ip).matches();
	}
}
