/*
 * Pairs a PKCS#11 key object with an X.509 certificate object from the IAIK wrapper library, so
 * callers can pass both as one value; subclasses can reach the fields directly.
 */
package es.seltedor.cofag.api.vo;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

public class PKCS11KeyAndCertificateVO {
	
	protected Key key_;
	protected X509PublicKeyCertificate certificate_;
	
	public PKCS11KeyAndCertificateVO(Key key, X509PublicKeyCertificate certificate){
		key_ = key;
		certificate_ = certificate;
	}
	
	public X509PublicKeyCertificate getCertificate(){
		return certificate_;
	}
	
	public Key getKey(){
		return key_;
	}
	
	public void setCertificate(X509PublicKeyCertificate certificate){
		certificate_ = certificate;
	}
	
	public void setKey(Key key){
		key_ = key;
	}

}
