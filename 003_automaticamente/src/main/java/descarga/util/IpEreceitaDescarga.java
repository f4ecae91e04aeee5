package descarga.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Eleccion de la IP del servidor de certificados para el descargador, como
 * es.seltedor.cofag.api.util.IpEreceita en la API: se resuelve ws.ereceita.es y se usa esa IP si
 * esta en la lista de produccion (servers.ws_ereceita_es.prod.list) o en la de desarrollo
 * (servers.ws_ereceita_es.dev.list) de configIP.properties, listas separadas por comas; si no
 * resuelve o no esta, la de produccion por defecto.
 */
public class IpEreceitaDescarga {
	private static final String IP_CERT_SERV_PROD = "10.200.1.11";

	public static String guessIpCertServ() {
		String ipWsEreceita;
		try {
			ipWsEreceita = InetAddress.getByName("ws.ereceita.es").getHostAddress();
		} catch (Exception e) {
			return IP_CERT_SERV_PROD;
		}
		ArrayList<String> validas = lista("servers.ws_ereceita_es.prod.list", IP_CERT_SERV_PROD);
		validas.addAll(lista("servers.ws_ereceita_es.dev.list",
				"10.204.10.51,10.204.11.51,10.204.12.51,10.200.1.111,10.200.0.110"));
		return validas.contains(ipWsEreceita) ? ipWsEreceita : IP_CERT_SERV_PROD;
	}

	/** IPs validas de la propiedad; las de defecto si falta o no trae ninguna valida. */
	private static ArrayList<String> lista(String propiedad, String defecto) {
		String octeto = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";
		Pattern ip = Pattern.compile("^(?:" + octeto + "\\.){3}" + octeto + "$");
		ArrayList<String> servidores = new ArrayList<String>();
		String valor = Conf.getProperty(propiedad);
		for (String s : (valor != null ? valor : "").split(","))
			if (ip.matcher(s).matches())
				servidores.add(s);
		if (servidores.isEmpty())
			for (String s : defecto.split(","))
				servidores.add(s);
		return servidores;
	}
}
