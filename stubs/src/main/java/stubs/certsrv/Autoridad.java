/*
 * Stand-in for the colleges' certification authority behind the certificate server (certsrv):
 * a test CA that really signs the certificate requests (PKCS#10) it receives. Its key and
 * certificate are kept in <dir>/ca.p12 (made on first use), so the certificates it issued stay
 * valid across restarts; <dir>/confianza.jks (JKS, password changeit) holds its certificate for
 * clients' -Djavax.net.ssl.trustStore. Its subject names the colleges, as the configurator
 * expects of the issuer of the equipment certificate.
 */
package stubs.certsrv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

@SuppressWarnings("deprecation")
public class Autoridad {
	private static final char[] CLAVE = "certsrv".toCharArray();
	private static final long DIA = 24L * 3600 * 1000;
	final X509Certificate certificado;
	private final PrivateKey clave;
	private final SecureRandom azar = new SecureRandom();

	public Autoridad(File dir) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		dir.mkdirs();
		File p12 = new File(dir, "ca.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		if (p12.exists()) {
			try (FileInputStream in = new FileInputStream(p12)) {
				ks.load(in, CLAVE);
			}
		} else {
			KeyPair par = pares();
			X509Name nombre = new X509Name("CN=AC de proba certsrv,O=Colegios Oficiales de Farmaceuticos de Galicia,C=ES");
			X509Certificate ca = firma(nombre, par.getPublic(), new X500Principal(nombre.getEncoded()), par.getPrivate(), 3650,
					new BasicConstraints(true), new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign), null);
			ks.load(null, null);
			ks.setKeyEntry("ca", par.getPrivate(), CLAVE, new Certificate[] { ca });
			try (FileOutputStream out = new FileOutputStream(p12)) {
				ks.store(out, CLAVE);
			}
		}
		clave = (PrivateKey) ks.getKey("ca", CLAVE);
		certificado = (X509Certificate) ks.getCertificate("ca");
		KeyStore confianza = KeyStore.getInstance("JKS");
		confianza.load(null, null);
		confianza.setCertificateEntry("certsrv", certificado);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "confianza.jks"))) {
			confianza.store(out, "changeit".toCharArray());
		}
	}

	/** Certificado de cliente (un ano) para la peticion PKCS#10 ya comprobada. */
	public X509Certificate emite(PKCS10CertificationRequest peticion) throws Exception {
		return firma(peticion.getCertificationRequestInfo().getSubject(), peticion.getPublicKey("BC"),
				certificado.getSubjectX500Principal(), clave, 365, new BasicConstraints(false),
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment), KeyPurposeId.id_kp_clientAuth);
	}

	/** Almacen PKCS12 (clave "certsrv", alias "tls") con un certificado de servidor para estos nombres. */
	public KeyStore servidorTls(String... nombres) throws Exception {
		KeyPair par = pares();
		X509Certificate cert = firma(new X509Name("CN=" + nombres[0] + ",O=Stand-in certsrv"), par.getPublic(),
				certificado.getSubjectX500Principal(), clave, 365, new BasicConstraints(false),
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment), KeyPurposeId.id_kp_serverAuth, nombres);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", par.getPrivate(), CLAVE, new Certificate[] { cert, certificado });
		return ks;
	}

	static String pem(X509Certificate cert) throws Exception {
		return "-----BEGIN CERTIFICATE-----\r\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
				+ "\r\n-----END CERTIFICATE-----\r\n";
	}

	private KeyPair pares() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private X509Certificate firma(X509Name sujeto, PublicKey publica, X500Principal emisor, PrivateKey firmante, int dias,
			BasicConstraints bc, KeyUsage uso, KeyPurposeId proposito, String... dns) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(new BigInteger(64, azar));
		g.setIssuerDN(emisor);
		g.setSubjectDN(sujeto);
		g.setNotBefore(new Date(System.currentTimeMillis() - DIA));
		g.setNotAfter(new Date(System.currentTimeMillis() + dias * DIA));
		g.setPublicKey(publica);
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		g.addExtension(X509Extensions.BasicConstraints, true, bc);
		g.addExtension(X509Extensions.KeyUsage, true, uso);
		if (proposito != null)
			g.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(proposito));
		if (dns.length > 0) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			for (String d : dns)
				v.add(new GeneralName(GeneralName.dNSName, d));
			g.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(v)));
		}
		return g.generate(firmante, "BC");
	}
}
