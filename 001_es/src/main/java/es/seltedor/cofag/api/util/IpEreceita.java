/*
 * Resolves a host name to an IPv4 address and returns it only if it appears in a production or
 * development allow-list, otherwise a fixed production address. Each allow-list comes from a
 * comma-separated configuration property, keeping only entries that pass a dotted-quad check, with
 * built-in defaults when none remain. Every step appends to one static log, which guessIpCertServ
 * clears first and getLog returns, and which all callers share.
 */
package es.seltedor.cofag.api.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

public class IpEreceita {
	private static String log;
	private static String IP_CERT_SERV_PROD = "10.200.1.11";

	/**
	 * Intenta averiguar la IP del servidor a partir del nombre de host
	 * 'ws.ereceita.es'. De encontrarla y si cae dentro de las ips validas
	 * (de desarrollo o de produccion) sera devuelta. En cualquier otro caso
	 * sera utilizada por defecto IP_CERT_SERV_PROD.
	 */
	public static String guessIpCertServ() {
		emptyLog();
		// Starting from the production default means an unresolved or unlisted address leaves this
		// value unchanged.
		String IpCert = IP_CERT_SERV_PROD;
		String ipWsEreceita = getIpWsEreceita();
		if (!ipWsEreceita.isEmpty()) {
			ArrayList<String> validServersProd = getIpCertValidServerListProd();
			ArrayList<String> validServersDev = getIpCertValidServerListDev();
			addLog("validServersProd: " + validServersProd.toString());
			addLog("validServersDev: " + validServersDev.toString());
			for (String candiateIp : validServersDev) {
				if (ipWsEreceita.equals(candiateIp)) {
					addLog("Found IpCert Dev (" + candiateIp + ")");
					IpCert = ipWsEreceita;
					break;
				}
			}
			// Both loops assign the same resolved value, so their order does not change the
			// result.
			for (String candiateIp : validServersProd) { 
				if (ipWsEreceita.equals(candiateIp)) {
					addLog("Found IpCert Prod (" + candiateIp + ")");
					IpCert = ipWsEreceita;
					break;
				}
			}
		} else {
			addLog("ipWsEreceita Empty, using default (prod) IpCert "
					+ IpCert);
		}
		return IpCert;
	}
	
	public static boolean isDev(String ip) {
		// check ip prod
		if (getIpCertValidServerListProd().contains(ip)) {
			return false;
		}
		// check ip dev
		else if (getIpCertValidServerListDev().contains(ip)) {
			return true;
		}
		// ip desconocida
		else {
			return false;
		}
	}
	
	private static ArrayList<String> getIpCertValidServerListProd() {
		ArrayList<String> servers = getIpCertValidServerFromConf("servers.ws_ereceita_es.prod.list");
		// An empty list covers both a missing property and one whose entries all failed
		// validation.
		if (servers.isEmpty()) {
			addLog("No config.xml servers.ws_ereceita_es.prod.list found, adding default");
			servers.add(IP_CERT_SERV_PROD);
		}
		return servers;
	}
	
	private static ArrayList<String> getIpCertValidServerListDev() {
		ArrayList<String> servers = getIpCertValidServerFromConf("servers.ws_ereceita_es.dev.list");
		if (servers.isEmpty()) {
			addLog("No config.xml servers.ws_ereceita_es.dev.list found, adding default");
			servers.add("10.204.10.51");
			servers.add("10.204.11.51");
			servers.add("10.204.12.51");
			servers.add("10.200.1.111");
			servers.add("10.200.0.110");
		}
		return servers;
	}
	
	private static ArrayList<String> getIpCertValidServerFromConf(String propertyName) {
		ArrayList<String> servers = new ArrayList<String>();
		String confIps = Conf.getProperty(propertyName);
		if (confIps != null) {
			String[] parts = confIps.split(",");
			for (String ip : Arrays.asList(parts)) {
				if (!validaIP(ip)) {
					addLog("Ip invalida " + propertyName + ": '" + ip + "'");
				} else {
					servers.add(ip);
				}
			}
		}
		return servers;
	}
	
	private static String getIpWsEreceita() {
		String ip = "";
		try {
			ip = InetAddress.getByName("ws.ereceita.es").getHostAddress();
		} catch (UnknownHostException e) {
			// When resolution fails, ip stays empty, which guessIpCertServ treats as the case for
			// the default.
			addLog("ipWsEreceita Exception = " + e.getMessage());
		}
		addLog("ipWsEreceita = " + ip);
		return ip;
	}

	
	private static boolean validaIP(final String sIp) {
		// Each octet is 0 to 255 with no leading zero, so "255" and "7" pass while "256" and "07"
		// fail.
		final String two_five_five = "(?:[0-9]|[1-9][0-9]|1[0-9][0-9]|2(?:[0-4][0-9]|5[0-5]))";
		final Pattern IPPattern = Pattern.compile("^(?:" + two_five_five + "\\.){3}" + two_five_five + "$");
		return IPPattern.matcher(sIp).matches();
	}
	
	private static void emptyLog() {
		log = "";
	}
	
	private static void addLog(String txt) {
		log = log + txt + "\n";
	}
	
	
	public static String getLog() {
		return log;
	}
}
