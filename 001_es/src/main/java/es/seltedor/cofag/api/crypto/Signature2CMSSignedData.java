package es.seltedor.cofag.api.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;

/**
 * Monta un CMS SignedData a partir de una firma RSA PKCS#1 ya calculada por la tarjeta sobre el
 * mensaje completo (mecanismo SHAx_RSA_PKCS), por lo que el SignerInfo va sin atributos firmados.
 * Los certificados y CRLs se añaden con addCertificatesAndCRLs(CertStore) heredado.
 */
public class Signature2CMSSignedData extends CMSSignedGenerator {

	private ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
	private ASN1EncodableVector signerInfos = new ASN1EncodableVector();

	/**
	 * Añade la firma de la tarjeta para el certificado firmante y el OID del digest que aplico el mecanismo.
	 */
	public void addSignature(byte[] firma, X509Certificate cert, String digestOID) throws CertificateEncodingException, IOException {
		TBSCertificateStructure tbs = TBSCertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getTBSCertificate()));
		IssuerAndSerialNumber isn = new IssuerAndSerialNumber(tbs.getIssuer(), tbs.getSerialNumber().getValue());
		AlgorithmIdentifier digAlg = new AlgorithmIdentifier(new DERObjectIdentifier(digestOID), DERNull.INSTANCE);
		AlgorithmIdentifier encAlg = new AlgorithmIdentifier(new DERObjectIdentifier(ENCRYPTION_RSA), DERNull.INSTANCE);
		digestAlgs.add(digAlg);
		signerInfos.add(new SignerInfo(new SignerIdentifier(isn), digAlg, null, encAlg, new DEROctetString(firma), null));
	}

	/**
	 * Genera el SignedData; con encapsulate el contenido va dentro de la estructura.
	 */
	public CMSSignedData generate(String contentTypeOID, CMSProcessable content, boolean encapsulate) throws IOException, CMSException {
		DEROctetString octs = null;
		if (encapsulate) {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			content.write(bOut);
			octs = new DEROctetString(bOut.toByteArray());
		}
		ContentInfo encInfo = new ContentInfo(new ASN1ObjectIdentifier(contentTypeOID), octs);
		SignedData sd = new SignedData(new DERSet(digestAlgs), encInfo, toSet(certs), toSet(crls), new DERSet(signerInfos));
		return new CMSSignedData(content, new ContentInfo(CMSObjectIdentifiers.signedData, sd));
	}

	private static ASN1Set toSet(List l) {
		if (l.isEmpty()) {
			return null;
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Iterator it = l.iterator(); it.hasNext();) {
			v.add((DEREncodable) it.next());
		}
		return new DERSet(v);
	}
}
