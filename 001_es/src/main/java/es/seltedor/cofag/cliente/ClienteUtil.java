package es.seltedor.cofag.cliente;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Utilidades de red del diagnostico.
 */
public class ClienteUtil {

	/** Espera maxima de un ping, la misma que Util.ping. */
	private static final int ESPERA_PING = 5 * 1000;

	/**
	 * Puerta de enlace por defecto, sacada de la tabla de rutas de "netstat -rn": la linea del
	 * destino 0.0.0.0 (o "default") y su primera direccion distinta de 0.0.0.0. Si no la hay, lanza.
	 */
	public static String getRouterIP() throws Exception {
		Process ps = Runtime.getRuntime().exec("netstat -rn");
		BufferedReader in = new BufferedReader(new InputStreamReader(ps.getInputStream()));
		String gateway = null;
		String linea;
		while ((linea = in.readLine()) != null) {
			String[] campos = linea.trim().split("\\s+");
			if (gateway == null && (campos[0].equals("0.0.0.0") || campos[0].equals("default"))) {
				for (int i = 1; i < campos.length && gateway == null; i++) {
					if (campos[i].matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !campos[i].equals("0.0.0.0")) {
						gateway = campos[i];
					}
				}
			}
		}
		in.close();
		if (gateway == null) {
			throw new Exception("No se ha encontrado la puerta de enlace en la tabla de rutas");
		}
		return gateway;
	}

	/**
	 * true si el equipo responde antes de ESPERA_PING; sin ruta hasta el (red inalcanzable), false,
	 * como el ping del sistema. Un nombre que no se resuelve lanza.
	 */
	public static boolean ping(String host) throws Exception {
		InetAddress direccion = InetAddress.getByName(host);
		try {
			return direccion.isReachable(ESPERA_PING);
		} catch (SocketException e) {
			return false;
		}
	}
}
