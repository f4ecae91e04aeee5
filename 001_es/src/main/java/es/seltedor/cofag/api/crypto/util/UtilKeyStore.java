/*
 * Loads a KeyStore from a file, reads RSA keys and certificate chains from it, and adds a parsed
 * X.509 certificate as a trusted entry before rewriting the keystore file. Each failure is logged
 * and rethrown as an APIException whose message carries the original exception text. Failures
 * while closing a stream are only logged as warnings, so the method's result or thrown exception
 * is unaffected. The file-based methods expect the caller to pass the same password used to
 * protect the keystore.
 */
package es.seltedor.cofag.api.crypto.util;

import es.seltedor.cofag.api.exceptions.APIException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.log4j.Logger;

public class UtilKeyStore {
	
	static Logger logger = Logger.getLogger(UtilKeyStore.class);

	/**
	 * The steps run in a fixed order: get an instance for the type (for example "JKS" or
	 * "PKCS12"), open the file, then load. Each step throws before the next, so a bad type never
	 * opens the file.
	 */
	public static KeyStore getKeyStore(String file, String type, String pass) throws APIException {
		logger.debug("UtilKeyStore.getKeyStore() file : "+ file);
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(type);
		} catch (KeyStoreException e) {
			String msg = "UtilKeyStore.getKeyStore(). Error al obtener una instancia del KeyStore.\n"+e.toString();
			logger.error(msg);
			throw new APIException(msg);
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);

		} catch (Exception e) {
			String msg = "UtilKeyStore.getKeyStore(). Error al leer el fichero KeyStore "+e.toString();
			logger.error(msg);
			throw new APIException(msg);
		}
		// An IOException from load reaches the first handler. Other load failures, such as a wrong
		// password or bad format, reach the second.
		try {
			ks.load(is, pass.toCharArray());
		} catch (IOException e) {
			String msg = "UtilKeyStore.getKeyStore(). Error I/O cerrando el stream del fichero KeyStore: "
					+ e.toString();
			logger.error(msg);
			throw new APIException(msg);
		} catch (Exception e) {
			String msg = "UtilKeyStore.getKeyStore(). Error leyendo KeyStore: "
					+ e.toString();
			logger.error(msg);
			throw new APIException(msg);
		} finally {
			try {
				// The stream is never null here, because a failed open already threw before this
				// try; it is closed whether load succeeds or fails.
				is.close();
			} catch (IOException e) {
				logger.warn("UtilKeyStore.getKeyStore(). Error de I/O al cerrar stream: \n"+e);
			}
		}
		return ks;
	}

	/**
	 * Returns null when the alias is missing or is not a key entry, since KeyStore.getKey returns
	 * null then. A non-RSA key fails the cast, and the generic handler wraps that failure in an
	 * APIException.
	 */
	public static RSAPrivateKey getPrivateKey(String alias, String pass,
			KeyStore ks) throws APIException {
		RSAPrivateKey rsaPrvKey = null;
		try {
			rsaPrvKey = (RSAPrivateKey) ks.getKey(alias, pass.toCharArray());
		} catch (Exception e) {
			String msg = "UtilKeyStore.getPrivateKey(). Error al obtener la clave privada: "
					+ e.toString();
			logger.error(msg);
			throw new APIException(msg);
		}
		return rsaPrvKey;
	}

	/**
	 * Takes the key from the alias's certificate rather than from a key entry. The
	 * missing-certificate APIException is thrown inside the try but is not a KeyStoreException, so
	 * it propagates as is. A certificate whose key is not RSA makes the cast throw an unwrapped
	 * ClassCastException.
	 */
	public static RSAPublicKey getPublicKey(String alias,KeyStore ks) throws APIException {

		Certificate c = null;
		RSAPublicKey pk = null;
		try {
			c = ks.getCertificate(alias);
			if (c == null) {
				String msg = "UtilKeyStore.getPublicKey(). No existe certificado para el alias: " + alias;
				logger.error(msg);
				throw new APIException(msg);
			}
			pk = (RSAPublicKey) c.getPublicKey();

		} catch (KeyStoreException e) {
			String msg = "UtilKeyStore.getPublicKey(). Error al obtener la clave publica: "
					+ e.toString();
			logger.error(msg);
			throw new APIException(msg);
		}
		return pk;
	}

	/**
	 * Returns null when the alias has no chain, as KeyStore.getCertificateChain does. A
	 * KeyStoreException arises only if the keystore was not loaded.
	 */
	public static Certificate[] getCertificateChain(KeyStore ks, String alias)
			throws APIException {
		Certificate[] cadenaCertificados = null;
		try {
			cadenaCertificados = ks.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			String msg = "UtilKeyStore.getCertificateChain. Error al leer la cadena de certificados del Keystore: "
					+ e.toString();
			logger.error(msg);
			throw new APIException(msg);
		}
		return cadenaCertificados;
	}
	
	/*
	 * Se salva un certificado en el Keystore y se guarda el Keystore en el fichero indicado
	 * stringbytecert: contiene la array de bytes del certificado en claro
	 * 
	 */
	public static void saveCertificate(KeyStore ks, byte[] stringbytecert, String pass, String file, String alias) throws APIException{
		logger.debug("UtilKeyStore.saveCertificate().INICIO");
		// The bytes are parsed by the X.509 factory, which accepts DER or PEM-encoded
		// certificates.
		InputStream inStream = new ByteArrayInputStream(stringbytecert);
		CertificateFactory cf = null;
		X509Certificate certif = null;
		try {
			cf = CertificateFactory.getInstance("X.509");
			certif = (X509Certificate) cf.generateCertificate(inStream);
		} catch (CertificateException e) {
			String msg = "UtilKeyStore.saveCertificate(). Error de Certificado: \n"+e;
			logger.error(msg);
			throw new APIException(msg);
		}finally{
			try {
				inStream.close();
			} catch (IOException e) {
				logger.warn("UtilKeyStore.saveCertificate(). Error de IO al cerrar stream: \n"+e);
			}
		}
		
		try {
			// Replaces an existing trusted-certificate entry with the same alias; if the alias
			// holds a key entry, the KeyStore throws and the keystore is left unchanged.
			ks.setCertificateEntry(alias, certif);
		} catch (KeyStoreException e) {
			String msg = "UtilKeyStore.saveCertificate().Error de keystore: \n"+e;
			logger.error(msg);
			throw new APIException(msg);
		}
		
		FileOutputStream keyStoreOutputStream = null;
		try {
			// Reached only after the in-memory entry was added, so a failure to open the file
			// leaves ks modified but the file on disk untouched.
			keyStoreOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			String msg = "UtilKeyStore.saveCertificate(). Error de fichero no encontrado: \n"+e;
			logger.error(msg);
			throw new APIException(msg);			
		}
		try {
			// Writes the whole keystore, not only the new entry, protected with pass as its
			// integrity password.
			ks.store(keyStoreOutputStream, pass.toCharArray());
		} catch (Exception e) {
			String msg = "UtilKeyStore.saveCertificate(). Error en el guardado del certificado:\n "+e;
			logger.error(msg);
			throw new APIException(msg);						
		}finally{
			try {
				keyStoreOutputStream.close();
			} catch (IOException e) {
				logger.warn("UtilKeyStore.saveCertificate(). Error de I/O en el cierre de stream: \n"+e);
			}
		}
		

	}	
	
	

}
