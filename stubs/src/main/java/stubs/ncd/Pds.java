// Stand-in for the regional node (NCD/PDS): its cryptography. Holds the node's ("sergas") key;
// checks the equipment's CMS signature on MensajePDS, decrypts the EnvelopedData addressed to the
// sergas certificate, and seals answers as the API checks them: Base64(SignedData SHA-1, attached,
// certificates inside, content = Base64(EnvelopedData AES-128-CBC to the equipment certificate)).
package stubs.ncd;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

@SuppressWarnings({ "deprecation", "rawtypes" })
final class Pds {
	private final PrivateKey clave;
	private final X509Certificate[] cadena;

	/** A verified request signature: the signed content and the signer's (equipment) certificate. */
	static final class Firmado {
		final byte[] contenido;
		final X509Certificate firmante;

		Firmado(byte[] contenido, X509Certificate firmante) {
			this.contenido = contenido;
			this.firmante = firmante;
		}
	}

	Pds(String p12, char[] pass) throws Exception {
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12)) {
			ks.load(in, pass);
		}
		String alias = null;
		for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
			String a = e.nextElement();
			if (ks.isKeyEntry(a)) { alias = a; break; }
		}
		if (alias == null) throw new IllegalArgumentException("no key in " + p12);
		clave = (PrivateKey) ks.getKey(alias, pass);
		Certificate[] c = ks.getCertificateChain(alias);
		cadena = Arrays.copyOf(c, c.length, X509Certificate[].class);
	}

	X509Certificate certificado() {
		return cadena[0];
	}

	/** Opens Base64(SignedData) and checks it: 300 unreadable, 309 no signer certificate, 302 digest, 301 signature. */
	Firmado verificar(String b64) throws Fallo {
		CMSSignedData sd;
		byte[] contenido;
		try {
			sd = new CMSSignedData(Transporte.b64(b64));
			contenido = (byte[]) sd.getSignedContent().getContent();
		} catch (Fallo f) {
			throw Fallo.ncd(Fallo.DETACHED, "Error en el detached del mensaje PDS: Base64 no valido");
		} catch (Exception e) {
			throw Fallo.ncd(Fallo.DETACHED, "Error en el detached del mensaje PDS: " + e.getMessage());
		}
		try {
			CertStore certs = sd.getCertificatesAndCRLs("Collection", "BC");
			X509Certificate firmante = null;
			for (Object o : sd.getSignerInfos().getSigners()) {
				SignerInformation si = (SignerInformation) o;
				Collection cc = certs.getCertificates(si.getSID());
				if (cc.isEmpty()) continue;
				X509Certificate c = (X509Certificate) cc.iterator().next();
				boolean valida;
				try {
					valida = si.verify(c.getPublicKey(), "BC");
				} catch (Exception e) {
					valida = false;
				}
				if (!valida) {
					AttributeTable t = si.getSignedAttributes();
					Attribute md = t == null ? null : t.get(CMSAttributes.messageDigest);
					if (md != null) {
						byte[] esperado = ((ASN1OctetString) md.getAttrValues().getObjectAt(0)).getOctets();
						byte[] real = MessageDigest.getInstance(si.getDigestAlgOID(), "BC").digest(contenido);
						if (!MessageDigest.isEqual(esperado, real))
							throw Fallo.ncd(Fallo.HASH, "Error al validar el Hash del mensaje PDS");
					}
					throw Fallo.ncd(Fallo.FIRMA, "Error al validar la firma del mensaje PDS");
				}
				firmante = c;
			}
			if (firmante == null)
				throw Fallo.ncd(Fallo.SIN_CERT, "Mensaje corrupto. No incluye certificado empleado para firmar el mensaje");
			return new Firmado(contenido, firmante);
		} catch (Fallo f) {
			throw f;
		} catch (Exception e) {
			throw Fallo.ncd(Fallo.FIRMA, "Error al validar la firma del mensaje PDS: " + e.getMessage());
		}
	}

	/** Decrypts an EnvelopedData meant for the node: CF0000 when it is not one or not for this key. */
	byte[] descifrar(byte[] enveloped) throws Fallo {
		try {
			for (Object o : new CMSEnvelopedData(enveloped).getRecipientInfos().getRecipients()) {
				try {
					return ((RecipientInformation) o).getContent(clave, "BC");
				} catch (Exception otroDestinatario) {
					// try the next recipient
				}
			}
		} catch (Exception e) {
			throw Fallo.pds(Fallo.CIFRADO, "Error de cifrado de datos: el mensaje PDS no es un sobre CMS");
		}
		throw Fallo.pds(Fallo.CIFRADO, "Error de cifrado de datos: el mensaje no esta cifrado para el PDS");
	}

	/** SignedData(SHA-1) by the node's key, certificates inside; attached or detached. */
	byte[] firmar(byte[] datos, boolean adjuntar) {
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSigner(clave, cadena[0], CMSSignedDataGenerator.DIGEST_SHA1);
			gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Arrays.asList(cadena)), "BC"));
			return gen.generate(new CMSProcessableByteArray(datos), adjuntar, "BC").getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException("firma del nodo", e);
		}
	}

	/** The MensajePDS of an answer, Base64 encoded, for the equipment that signed the request. */
	String sellar(String xml, X509Certificate equipo, String charset) {
		try {
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			gen.addKeyTransRecipient(equipo);
			byte[] sobre = gen.generate(new CMSProcessableByteArray(xml.getBytes(charset)),
					CMSEnvelopedDataGenerator.AES128_CBC, "BC").getEncoded();
			byte[] contenido = Transporte.b64(sobre).getBytes("US-ASCII");
			return Transporte.b64(firmar(contenido, true));
		} catch (Exception e) {
			throw new IllegalStateException("sellado de la respuesta", e);
		}
	}
}
