/*
 * Stand-in for the certificate server (Microsoft AD CS web enrollment, Spanish "certsrv" pages,
 * HTTP on port 80) and for the pharmacy-data page
 * https://<ws.ereceita.es | ws.consultas.example>/ConsultaDatosFarmacia.aspx (port 443), as the
 * certificate downloader (descarga...Principal), RenovadorCertificado and CertLogic use them.
 * Loopback only. The CA is stubs.certsrv.Autoridad; issued certificates are kept as
 * <dir>/emitidos/<ReqID>.cer, so request ids survive restarts.
 *
 *   java -cp ... stubs.certsrv.ServidorCertificados
 *     -Dcertsrv.dir=<dir> (default ./certsrv)   -Dcertsrv.host=127.0.0.1
 *     -Dcertsrv.http=80   -Dcertsrv.https=443
 *     -Dcertsrv.farmacias=<file>: lines  <pharmacy IP>=Codigo:..;Farmacia:..;Provincia:..;Municipio:..;CNF:..;
 *        (default: 127.0.0.1 = the equipment certificate of stubs/setup.sh)
 *
 * Pages: POST renovacionCertificadoServ.asp -> "1" (one CA version); certnew.cer?ReqID=CACert&Renewal=0
 * -> the CA (PEM); POST certfnsh.asp Mode=newreq&CertRequest=<CSR> -> "El Id de su solicitud es N."
 * once issued, or "Error en su solicitud" when the CSR does not verify or its CN/SERIALNUMBER are not
 * the code/IP of a known pharmacy; Mode=chkpnd&ReqID=N -> "Se emiti&oacute; el certificado..." for an
 * issued N; certnew.cer?ReqID=N -> the certificate (PEM). ConsultaDatosFarmacia.aspx?ip=..[&cnf=..]
 * -> that pharmacy's line, or "ExcepcionNoControlada" for an unknown IP.
 */
package stubs.certsrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ServidorCertificados {
	private final Autoridad ca;
	private final File emitidos;
	private final Properties farmacias = new Properties();
	private final HttpServer http;
	private final HttpsServer https;

	public ServidorCertificados(File dir, String host, int puertoHttp, int puertoHttps, File ficheroFarmacias) throws Exception {
		ca = new Autoridad(dir);
		emitidos = new File(dir, "emitidos");
		emitidos.mkdirs();
		if (ficheroFarmacias != null) {
			try (InputStream in = new FileInputStream(ficheroFarmacias)) {
				farmacias.load(in);
			}
		} else
			farmacias.setProperty("127.0.0.1", "Codigo:360042;Farmacia:Farmacia de proba;Provincia:Pontevedra;Municipio:Vigo;CNF:3612345;");
		http = HttpServer.create(new InetSocketAddress(host, puertoHttp), 0);
		http.createContext("/certsrv/", this::certsrv);
		https = HttpsServer.create(new InetSocketAddress(host, puertoHttps), 0);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ca.servidorTls("ws.ereceita.es", "ws.consultas.example", "localhost"), "certsrv".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/ConsultaDatosFarmacia.aspx", this::datosFarmacia);
		http.start();
		https.start();
	}

	public void para() {
		http.stop(0);
		https.stop(0);
	}

	public static void main(String[] args) throws Exception {
		String f = System.getProperty("certsrv.farmacias");
		new ServidorCertificados(new File(System.getProperty("certsrv.dir", "certsrv")),
				System.getProperty("certsrv.host", "127.0.0.1"), Integer.getInteger("certsrv.http", 80),
				Integer.getInteger("certsrv.https", 443), f != null ? new File(f) : null);
		System.out.println("certsrv: http " + Integer.getInteger("certsrv.http", 80) + ", https " + Integer.getInteger("certsrv.https", 443));
	}

	private void certsrv(HttpExchange ex) throws IOException {
		try {
			String pagina = ex.getRequestURI().getPath().substring("/certsrv/".length());
			Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
			p.putAll(parametros(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
			String reqId = p.getOrDefault("ReqID", "");
			if (pagina.equals("renovacionCertificadoServ.asp"))
				responde(ex, 200, "1");
			else if (pagina.equals("certnew.cer") && reqId.equals("CACert"))
				responde(ex, "0".equals(p.get("Renewal")) ? 200 : 404, Autoridad.pem(ca.certificado));
			else if (pagina.equals("certnew.cer") && emitido(reqId).exists())
				responde(ex, 200, Files.readString(emitido(reqId).toPath()));
			else if (pagina.equals("certfnsh.asp") && "newreq".equals(p.get("Mode")))
				responde(ex, 200, html(solicitud(p.getOrDefault("CertRequest", ""))));
			else if (pagina.equals("certfnsh.asp") && "chkpnd".equals(p.get("Mode")))
				responde(ex, 200, html(emitido(reqId).exists() ? "Se emiti&oacute; el certificado que ha solicitado."
						: "Error en su solicitud. No se encuentra la solicitud " + reqId + "."));
			else
				responde(ex, 404, "No encontrado");
		} catch (Exception e) {
			responde(ex, 500, e.toString());
		}
	}

	/** Firma la peticion si la verifica y corresponde a una farmacia conocida; devuelve el texto de la pagina. */
	private synchronized String solicitud(String csr) throws Exception {
		PKCS10CertificationRequest peticion;
		try {
			peticion = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(csr.replaceAll("-----[A-Z ]+-----", "")));
			if (!peticion.verify("BC"))
				return "Error en su solicitud: la firma de la solicitud no es valida.";
		} catch (Exception e) {
			return "Error en su solicitud: la solicitud no es un PKCS#10 valido.";
		}
		X509Name sujeto = peticion.getCertificationRequestInfo().getSubject();
		String ip = valor(sujeto, X509Name.SERIALNUMBER);
		Map<String, String> datos = new HashMap<String, String>();
		for (String par : farmacias.getProperty(ip, "").split(";"))
			datos.put(par.split(":")[0], par.substring(par.indexOf(':') + 1));
		if (!valor(sujeto, X509Name.CN).equals(datos.get("Codigo")))
			return "Error en su solicitud: " + sujeto + " no corresponde a ninguna farmacia.";
		X509Certificate cert = ca.emite(peticion);
		int id = emitidos.list().length + 1;
		try (FileOutputStream out = new FileOutputStream(emitido(String.valueOf(id)))) {
			out.write(Autoridad.pem(cert).getBytes(StandardCharsets.US_ASCII));
		}
		return "Su solicitud de certificado fue recibida. El Id de su solicitud es " + id + ".";
	}

	private void datosFarmacia(HttpExchange ex) throws IOException {
		String datos = farmacias.getProperty(parametros(ex.getRequestURI().getRawQuery()).getOrDefault("ip", ""));
		responde(ex, 200, datos != null ? datos : "ExcepcionNoControlada: farmacia no encontrada");
	}

	private File emitido(String reqId) {
		return new File(emitidos, reqId.replaceAll("[^0-9]", "x") + ".cer");
	}

	private static String valor(X509Name nombre, org.bouncycastle.asn1.DERObjectIdentifier oid) {
		return nombre.getValues(oid).isEmpty() ? "" : nombre.getValues(oid).get(0).toString();
	}

	private static String html(String texto) {
		return "<HTML><Head><Title>Servicios de Certificate Server</Title></Head><Body><P>" + texto + "</P></Body></HTML>";
	}

	private static Map<String, String> parametros(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null)
			for (String par : s.split("&")) {
				int i = par.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.ISO_8859_1),
							URLDecoder.decode(par.substring(i + 1), StandardCharsets.ISO_8859_1));
			}
		return m;
	}

	private static void responde(HttpExchange ex, int estado, String cuerpo) throws IOException {
		byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(estado, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
