/*
 * Base class for PKCS#11 smart-card access. It tracks which cards are claimed, opens sessions when
 * cards are inserted, validates PINs, finds a pharmacist certificate and its signing key, and
 * produces CMS signatures. The static part is driven by the Fio thread, which waits for slot
 * events and calls addNewCardSession on insertion or removeCardSession on removal. Both of those
 * run under the class lock and keep the shared tokensInUse map and the caller's session map in
 * step. Instance methods all work through the session field, which must be set first, and two
 * lookups cache their results until closeSession clears them. A certificate counts as a pharmacist
 * one when its subject DN contains OU=COLEGIADO or OU=COLEGIADA, ignoring case.
 */
package es.seltedor.cofag.api.crypto;

import es.seltedor.cofag.api.crypto.util.CryptoUtil;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.PKCS11KeyAndCertificateVO;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * Subclasses supply card discovery and session setup through the abstract methods; the concrete
 * methods here assume session holds an open session on the chosen token.
 */
public abstract class CardMasterVirtual {

	/**
	 * Shared by all instances; closeSession removes the current session's token ID from it.
	 */
	public static CopyOnWriteArrayList<Long> SLOTS_IN_USE = new CopyOnWriteArrayList<Long>();
	static Logger logger = Logger.getLogger(CardMasterVirtual.class);

	/**
	 * Every instance method goes through this session, so it must hold an open session before PIN,
	 * key, certificate or signing calls; with it null, getActiveTokenID returns -1, closeSession
	 * skips the logout, and the other methods throw.
	 */
	public Session session = null;
	private static HashMap<String, String> tarjetas_DN = new HashMap<String, String>(); // <iccdid - dn de cada certificado>
	/**
	 * Cached result of getClavePrivadaYCertificadoDeFarmacia; once set, later calls skip the token
	 * search until closeSession resets it to null.
	 */
	PKCS11KeyAndCertificateVO keyAndCert = null;
	/**
	 * Cached pharmacist certificate from getCertificadoFarmaceutico, reset by closeSession in the
	 * same way.
	 */
	X509Certificate cert = null;

	public long idSlot = 0;

	// CODIGOS DE ERROR DE TARJETA
	public static final String PIN_INCORRECTO = "CKR_PIN_INCORRECT"; // Pin erroneo, la tarjeta aguanta mas.
	public static final String PIN_NO_RECONOCIDO = "CKR_SESSION_HANDLE_INVALID"; // no reconoce el pin
	public static final String USUARIO_YA_AUTENTICADO = "CKR_USER_ALREADY_LOGGED_IN"; // intenta forzar un session de nuevo
	public static final String LONGITUD_DE_PIN_NO_VALIDA = "CKR_PIN_LEN_RANGE"; // El pin introducido no tiene una longitud valida
	public static final String TARJETA_BLOQUEADA = "CKR_PIN_LOCKED"; // Cuando se superan los intentos de pin la tarjeta queda bloqueada.

	public abstract void initCardSession(String cryptokiModulePath) throws APIException;

	// Returns the number of cards correctly recognized.
	public abstract int getAvailableCards() throws APIException;

	public abstract int getAvailableSlots();

	public abstract ArrayList<String> getCertificatesInfo() throws APIException;

	/**
	 * Sethash global para que el arbol de eventos sea compartido por todos
	 */
	public static Hashtable<String, HashMap<Long, Integer>> tokensInUse = new Hashtable<String, HashMap<Long, Integer>>(); //<Id del slot + ID de la tarjeta>

	/**
	 * Elimina la entrada del hash de tarjetas activas
	 */
	public static synchronized void removeCardSession(Long SlotID, HashMap<Long, ApiCardSession> sesiones, String driver) throws Exception {

		logger.info("<APICardEvent> RemoveCardSession(): " + "\n Driver: " + driver + "\nSlotID: " + SlotID);

		// tokensInUse maps a driver name to slot ID → token identity; removing the slot here and
		// from sesiones frees the card, so a later insertion can be claimed again by
		// addNewCardSession.
		HashMap<Long, Integer> idsEnUso = tokensInUse.get(driver);
		logger.info("<APICardEvent> RemoveCardSession() idsEnUso " + idsEnUso);
		idsEnUso.remove(SlotID);
		sesiones.remove(SlotID);
		logger.info("<APICardEvent> RemoveCardSession() Sesiones finales " + sesiones);
		logger.info("<APICardEvent> RemoveCardSession() TokensInUse finales " + tokensInUse);
		logger.info("<APICardEvent> RemoveCardSession() Fin de método." + driver);

	}

	private static String printSesiones(HashMap<Long, ApiCardSession> sesiones) {
		// Builds a string used only for logging: one slot ID per block, followed by that session's
		// ApiCardSession.toString output.
		String str = "";
		for (Long ks : sesiones.keySet()) {
			str += "\n" + ks + "\n";
			ApiCardSession s = sesiones.get(ks);
			str += s.toString();
		}
		return str;
	}

	/**
	 * Abre una sesion para la tarjeta del slot y la agrega al hash de sesiones,
	 * salvo que la tarjeta ya este capturada.
	 */
	public static synchronized void addNewCardSession(String drv, Slot slot, HashMap<Long, ApiCardSession> sesiones) throws Exception {
		logger.info("<APICardEvent> addNewCardSession INICIO");
		boolean creasesion = true;
		logger.info("<APICardEvent> addNewCardSession(): " + "\n Driver: " + drv + "\nSlotID: " + slot.getSlotID() + "\nSesiones: " + printSesiones(sesiones));
		// The initial -1 is never stored, because if reading the token info fails the method
		// returns before uid is used, leaving both maps untouched.
		int uid = -1;
		// The card identity is the hash code of its token info; that value is searched across
		// every driver below, so a card already claimed anywhere is not given a second session.
		try {
			// Token.closeAllSessions() no existe en el wrapper (el PKCS11 del JDK no tiene C_CloseAllSessions)
			uid = slot.getToken().getTokenInfo().hashCode();
		} catch (Exception e) {
			logger.error("<APICardEvent> TOKEN NO RECONOCIDO POR EL DRIVER " + e);
			logger.info("<APICardEvent> addNewCardSession() Fin de método.");
			try {
				// Token.closeAllSessions() no existe en el wrapper (el PKCS11 del JDK no tiene C_CloseAllSessions)
			} catch (Exception e1) {
			}
			return;
		}
		// Scans the maps of all drivers, not only drv, and stops at the first one that already
		// holds uid.
		Iterator<String> it = tokensInUse.keySet().iterator();
		while (it.hasNext()) {
			String driver = it.next();
			HashMap<Long, Integer> hash = tokensInUse.get(driver);
			if (hash.values().contains(uid)) {
				logger.info("<APICardEvent> addNewCardSession() Tarjeta <" + uid + "> ya capturada. no se crea la sesion.");
				creasesion = false;
				break;
			}
		}
		logger.info("<APICardEvent> creasesion " + creasesion);
		if (creasesion) {
			Session localSession = null;
			try {
				logger.info("<APICardEvent> CREAMOS SESION NUEVA ");
				// Opens a serial, read-only session (the IAIK arguments are serial, read-write,
				// application, notify).
				localSession = slot.getToken().openSession(true, false, null, null);
				logger.info("<APICardEvent> SESSION CREADA ");
				ApiCardSession aps = new ApiCardSession(slot, drv, localSession);
				logger.info("<APICardEvent> DATOS DE LA SESION CREADA: " + aps.getInfo());
				// Sessions are keyed by slot ID, so a new session for a slot replaces any earlier
				// entry for that slot in sesiones.
				sesiones.put(slot.getSlotID(), aps);
				logger.info("<APICardEvent> SESION AÑADIDA AL HASH DE SESIONES:");

				// The first card for a driver creates its inner map, and later cards add slotID →
				// uid to it; for example, a first card on slot 3 leaves tokensInUse as
				// {drv={3=uid}}.
				if (tokensInUse.containsKey(drv)) {
					logger.info("<APICardEvent> contenido en hash ");
					HashMap<Long, Integer> hashm = tokensInUse.get(drv);
					hashm.put(slot.getSlotID(), uid);
				} else {
					logger.info("<APICardEvent> no contenido en hash ");
					HashMap<Long, Integer> hashm = new HashMap<Long, Integer>();
					hashm.put(slot.getSlotID(), uid);
					tokensInUse.put(drv, hashm);
				}
			} catch (Exception e) {
				logger.error("<APICardEvent> TOKEN NO RECONOCIDO POR EL DRIVER " + e);
				// On failure the session just opened is closed so the token keeps no unused
				// session; errors while closing are ignored and the original exception is not
				// rethrown.
				if (localSession != null) {
					try {
						localSession.closeSession();
					} catch (Exception ce) {
					}
				}
			}
		}
		logger.info("<APICardEvent> addNewCardSession() Sesiones finales: " + printSesiones(sesiones));
		logger.info("<APICardEvent> addNewCardSession() TokensInUse finales: " + tokensInUse);
		logger.info("<APICardEvent> addNewCardSession() Fin de método.");
	}

	/**
	 * Este método se encarga de recuperar el certificado existente en una
	 * tarejta y verificar si pertenece a un farmacéutico colegiado.
	 */
	public static String getCertificateInfo(Session localSession) {
		logger.info("getCertificateInfo() Inicio ");
		X509Certificate cer = null;
		String info = null;
		try {
			// Buscamos objetos en la tarjeta, en concreto certificados.
			logger.debug("getCertificateInfo() Busqueda llaves publicas");
			// A fresh certificate template carries no ID or subject filter, so the search visits
			// every X.509 certificate object on the token.
			X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
			localSession.findObjectsInit(certificateTemplate);
			int certsFound = 0;
			while (true) {
				// Objects are fetched one at a time until findObjects returns null or an empty
				// array.
				Object[] matchingKeys = localSession.findObjects(1);
				if (matchingKeys == null || matchingKeys.length == 0) {
					break;
				}
				certsFound++;

				X509PublicKeyCertificate cert = (X509PublicKeyCertificate) matchingKeys[0];
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				cert.getValue();
				byte[] certBytes = cert.getValue().getByteArrayValue();
				// Certificate objects with no value are skipped without being parsed.
				if (certBytes == null)
					continue;
				ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
				cer = (X509Certificate) cf.generateCertificate(bais);

				try {
					// checkValidity throws a CertificateException subclass for expired or
					// not-yet-valid certificates; those are logged and skipped, so only currently
					// valid certificates can produce a result.
					cer.checkValidity();
				} catch (CertificateException ce) {
					logger.info("getCertificateInfo() El certificado " + cer.getSubjectDN() + " no es valido en fecha: " + ce);
					continue;
				}
				// Upper-casing makes the test case-insensitive, so "OU=Colegiado" matches; because
				// it is a substring test, an OU value that merely starts with COLEGIADO or
				// COLEGIADA also matches.
				if ((cer.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADO") != -1) || (cer.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADA") != -1)) {
					String[] ous = { "OU" };
					String OU = CryptoUtil.chopDn(cer.getSubjectDN().toString(), ous);
					String[] cns = { "CN" };
					String CN = CryptoUtil.chopDn(cer.getSubjectDN().toString(), cns);
					// Por si llevara guiones en el CN.
					if ((CN != null) && (CN.length() > 0))
						CN = CN.replace('-', ' ');

					// info is overwritten on each match, so the last valid pharmacist certificate
					// in search order wins. The format is tokenID-OU-CN with hyphens in CN first
					// turned into spaces; for example, token 7, where chopDn yields OU "X" and CN
					// "A-B", gives "7-X-A B".
					info = localSession.getToken().getTokenID() + "-" + OU + "-" + CN;
				} else {
					logger.info("getCertificateInfo() El certificado " + cer.getSubjectDN() + " no es un certificado de farmacia.");
				}
				bais.close();
			}
			logger.info("getCertificateInfo() nro de certificados encontrados en la tarjeta " + certsFound);
			logger.debug("getCertificateInfo() Cerramos session local");

		} catch (TokenException e) {
			String msg = "getCertificatesInfo(). Error durante la recuperacion de informacion de la/s tarjeta/s\n " + e.getMessage() + "\n" + e.getEncapsulatedException();
			logger.error(msg + Util.stack2string(e));
		} catch (CertificateException e) {
			String msg = "getCertificateInfo(). Error durante comprobacion certificado farmaceutico.\n " + Util.stack2string(e);
			logger.error(msg + Util.stack2string(e));
		} catch (IOException e) {
			logger.warn("getCertificateInfo() Error intentando cerrar socket auxiliar " + Util.stack2string(e));
		} catch (Exception e) {
			String msg = "CardMasterVirtual.getCertificateInfo(). Error durante recuperacion certificado x509.\n " + e + "\n";
			logger.error(msg + Util.stack2string(e));
		} finally {
			try {
				// The search is ended in finally on every path, including errors, so the session
				// is free for its next findObjectsInit; the method returns null unless a match was
				// found.
				localSession.findObjectsFinal();
			} catch (TokenException e) {
				e.printStackTrace();
			}
		}
		logger.info("getCertificateInfo. retorna: " + info);
		return info;
	}

	/**
	 * Reads the token's login-required flag on each call; a TokenException becomes APIException
	 * 9990502.
	 */
	public boolean isPinMandatory() throws APIException {
		try {
			return this.session.getToken().getTokenInfo().isLoginRequired();
		} catch (TokenException e) {
			String msg = "CardMasterVirtual.pinMandatory().\n " + e.getMessage() + "\n" + e.getEncapsulatedException();
			logger.error(msg + Util.stack2string(e));
			throw new APIException("9990502", msg, "API");
		}
	}

	/**
	 * Any failure, including a null session, yields -1 rather than an exception.
	 */
	public long getActiveTokenID() {
		try {
			return session.getToken().getTokenID();
		} catch (Exception e) {
			logger.error("isActiveTokenID error " + e);
			return -1;
		}
	}

	/**
	 * false is also returned when the token info cannot be read, so false alone does not prove
	 * that more tries remain.
	 */
	public boolean isLastTry() {
		try {
			return this.session.getToken().getTokenInfo().isUserPinFinalTry();
		} catch (TokenException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * As in isLastTry, false covers both an unlocked PIN and a TokenException while reading the
	 * flag.
	 */
	public boolean isCardBloqued() {
		try {
			return this.session.getToken().getTokenInfo().isUserPinLocked();
		} catch (TokenException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Este método se encarga de la validacion del pin de la tarjeta. Tambien
	 * captura los posibles errores devueltos por la tarjeta y los transforma a
	 * errores de negocio.
	 * 
	 * @param pin
	 * @param intentos
	 * @return Un entero con el resultado de la validación de la password.
	 * @throws APIException
	 */
	public int validatePin(String pin, int intentos) throws APIException {

		// Return codes are 1 for logged in, -1 for a wrong PIN or a PIN of invalid length, and -3
		// for a locked PIN; other card errors become APIException 9990500.
		try {
			logger.info("validatePin(). Iniciando Login");
			// String.valueOf on a null pin gives the text "null" rather than failing at this
			// point.
			this.session.login(true, String.valueOf(pin).toCharArray());
			logger.info("validatePin(). Login realizado");
			return 1;
		} catch (TokenException e) {
			logger.error("validatePin(). Mensaje de error de Tarjeta: [" + e.getMessage() + "]");
			logger.error("validatePin(). Detalle de error de Tarjeta: " + Util.stack2string(e));
			// CKR_PIN_INCORRECT must equal the whole trimmed message, while the locked and length
			// codes only need to appear somewhere inside it.
			if (PIN_INCORRECTO.equals(e.getMessage().trim())) {
				logger.warn("validatePin(). Pin introducido incorrecto");
				return -1;
			} else if (e.getMessage().indexOf(TARJETA_BLOQUEADA) != -1) {
				logger.warn("validatePin(). Capturada excepcion ckr de tarjeta bloqueada " + e);
				return -3;
			} else if (e.getMessage().indexOf(LONGITUD_DE_PIN_NO_VALIDA) != -1) {
				logger.warn("validatePin(). Pin de longitud no válida, longitud: " + pin.length() + "\n " + e);
				return -1;
			} else if (PIN_NO_RECONOCIDO.equals(e.getMessage().trim())) {
				logger.warn("validatePin(). Intento " + intentos + " Error en tratamiento pin: " + e + ". Se repite la peticion");
				// Retries by recursion, raising the counter each time: a call starting with
				// intentos 0 makes up to four logins (0, 1, 2, 3), and a fourth invalid-handle
				// error throws APIException 9990500.
				if (intentos < 3) {
					return validatePin(pin, ++intentos);
				}
				String msg = "CardMasterVirtual.validatePin().\n Error en validacion PIN. " + e.getMessage() + "\n" + e.getEncapsulatedException();
				logger.error(msg);
				throw new APIException("9990500", "No se ha podido verificar el pin.", "API");
			} else if ((e.getMessage() != null) && (e.getMessage().indexOf(USUARIO_YA_AUTENTICADO) != -1)) {
				logger.info("validatePin() Sesion sin refrescar.");
				// lanzará en caso de error una excepción
				try {
					// When the token reports a user already logged in, it logs out and retries
					// with the same counter so the PIN is checked again on a fresh login; a failed
					// logout throws APIException 9990500.
					session.logout();
				} catch (TokenException te) {
					String msg = "CardMasterVirtual.validatePin().\n Error en validacion PIN. " + Util.stack2string(e);
					logger.error(msg + Util.stack2string(te));
					throw new APIException("9990500", msg, "API");
				}
				return validatePin(pin, intentos);

			} else {
				String msg = "CardMasterVirtual.validatePin().\n Error en validacion PIN. " + e.getMessage() + "\n" + e.getEncapsulatedException();
				logger.error(msg);
				throw new APIException("9990500", msg, "API");
			}
		}
	}

	/**
	 * Returns the cached pair if present. Otherwise it finds sign-capable RSA private keys, looks
	 * up for each one the certificate with the same ID, and keeps the last pair whose certificate
	 * passes esCertDeFarmacia. It returns null when none qualifies, and since null is not cached,
	 * the next call searches again.
	 */
	public PKCS11KeyAndCertificateVO getClavePrivadaYCertificadoDeFarmacia() throws APIException {
		logger.info("getClavePrivadaYCertificadoDeFarmacia(). Inicio Busqueda llaves privada y certificado");
		if (keyAndCert == null) {
			try {
				// Get available keys
				RSAPrivateKey keyTemplate = new RSAPrivateKey();

				// Begin the search operation
				keyTemplate.getSign().setBooleanValue(Boolean.TRUE);
				Vector keyList = new Vector(4);
				// All keys are gathered and this search is closed before any certificate search
				// starts, because a PKCS#11 session allows only one active find operation at a
				// time.
				session.findObjectsInit(keyTemplate);

				iaik.pkcs.pkcs11.objects.PKCS11Object[] matchingKeys;
				while ((matchingKeys = session.findObjects(1)).length > 0) {
					keyList.addElement(matchingKeys[0]);
				}
				session.findObjectsFinal();

				// Go through all the keys and search for the corresponding certificates
				Enumeration keyListEnumeration = keyList.elements();
				while (keyListEnumeration.hasMoreElements()) {
					logger.debug("getClavePrivadaYCertificadoDeFarmacia() Ejecutando keyListEnumeration.");
					PrivateKey signatureKey = (PrivateKey) keyListEnumeration.nextElement();
					byte[] keyID = signatureKey.getId().getByteArrayValue();

					X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
					// Restricting the template to the key's ID limits the search to certificates
					// paired with this key; only the first such certificate is checked.
					certificateTemplate.getId().setByteArrayValue(keyID);
					session.findObjectsInit(certificateTemplate);
					Object[] correspondingCertificates = session.findObjects(1);
					if (correspondingCertificates.length > 0) {
						if (esCertDeFarmacia((X509PublicKeyCertificate) correspondingCertificates[0]) != null) {
							logger.info("getClavePrivadaYCertificadoDeFarmacia(). El certificado de farmacia valido");
							keyAndCert = new PKCS11KeyAndCertificateVO(signatureKey, (X509PublicKeyCertificate) correspondingCertificates[0]);
						}
					} else {
						logger.debug("getClavePrivadaYCertificadoDeFarmacia() CorrespondingCertificates size = 0");
					}
					// Each per-key search is ended before the next key's search is initialized.
					session.findObjectsFinal();
				}
			} catch (Exception e) {
				try {
					// On any error the current search is ended where possible before the exception
					// is wrapped in APIException.
					session.findObjectsFinal();
				} catch (TokenException te) {
					logger.warn("getClavePrivadaYCertificadoDeFarmacia() Error finalizando busqueda: " + te);
				}
				String msg = "CardMasterVirtual.getClavePrivadaYCertificadoDeFarmacia(). Error durante recuperacion certificado farmaceutico + private key.\n " + Util.stack2string(e);
				logger.error(msg + Util.stack2string(e));
				throw new APIException(msg, e);
			}
		}
		return keyAndCert;
	}

	/**
	 * Signs on the card with CKM_SHA1_RSA_PKCS, so the token itself hashes with SHA-1 and applies
	 * PKCS#1 v1.5 padding; callers pass the full message, not a digest.
	 */
	private byte[] firma(byte[] rawData) throws Exception {
		Mechanism signatureMechanism = Mechanism.get(PKCS11Constants.CKM_SHA1_RSA_PKCS);

		PrivateKey prK = null;

		PKCS11KeyAndCertificateVO vo = getClavePrivadaYCertificadoDeFarmacia();
		// Without a pharmacist key pair there is nothing to sign with, so this fails before any
		// token signing operation starts.
		if (vo == null) {
			logger.debug("firma() Private key es nulo");
			throw new Exception("firma() No se ha encontrado clave privada y certificado de farmacia en la tarjeta");
		}
		prK = (PrivateKey) vo.getKey();
		if (prK != null)
			logger.debug("firma() Private key no nulo");
		else
			logger.debug("firma() Private key nulo");
		// signInit must come before sign; the single-part sign call completes and ends the signing
		// operation.
		session.signInit(signatureMechanism, prK);
		return session.sign(rawData);

	}

	/**
	 * Firma el mensaje con el certificado existente en la tarjeta.
	 * 
	 * @throws APIException
	 */
	public byte[] firmaFarmaceutico(byte[] mensaje) throws APIException {
		logger.debug("firmaFarmaceutico() Inicio");

		byte[] datosMasFirma = null;
		// Generamos la firma y el contenedor CMS

		try {
			// The raw signature is produced on the card first and is only then wrapped in a CMS
			// structure.
			byte[] signData = firma(mensaje);

			// Enviamos a generar la estructura de Firma CMS
			Signature2CMSSignedData fact = new Signature2CMSSignedData();
			// Guardamos el mensaje dentro del proceso de generacion
			CMSProcessableByteArray content = new CMSProcessableByteArray(mensaje);
			// The certificate list holds only the signer certificate, which is taken from
			// getCertificadoFarmaceutico rather than from the key pair returned to firma.
			ArrayList certList = new ArrayList();
			X509Certificate signerCert = getCertificadoFarmaceutico();
			if (signerCert != null)
				logger.debug("firmaFarmaceutico() signerCert :" + signerCert.toString());
			else
				logger.error("firmaFarmaceutico() signerCert NULO.");
			certList.add(signerCert);
			// The "BC" provider must be registered with java.security; otherwise
			// CertStore.getInstance throws and the method fails with APIException 9990302.
			CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
			// add a collection of certs
			if (certs != null)
				logger.debug("firmaFarmaceutico() Chain certs :" + certs.toString());
			else
				logger.error("firmaFarmaceutico() Chain certs NULO.");
			// DIGEST_SHA1 matches the SHA-1 that firma's card mechanism uses, so the digest
			// declared in the CMS agrees with the raw signature.
			String algorithm = CMSSignedDataGenerator.DIGEST_SHA1;
			fact.addSignature(signData, signerCert, algorithm);
			fact.addCertificatesAndCRLs(certs);
			logger.debug("firmaFarmaceutico() CMSSignedData. Creacion");
			// Firma encapsulada: guardamos en el contenedor CMS el documento y la firma
			CMSSignedData envdata = fact.generate(PKCSObjectIdentifiers.data.getId(), content, true);
			logger.debug("firmaFarmaceutico() CMSSignedData. Codificacion");
			datosMasFirma = envdata.getEncoded();
			logger.debug("firmaFarmaceutico() CMSSignedData. Fin");
			return datosMasFirma;
		} catch (Exception e) {
			String msg = "firmaFarmaceutico.firmaFarmaceutico(mensaje) Error en el proceso de firma con la tarjeta.\n " + Util.stack2string(e);
			logger.error(msg);
			throw new APIException("9990302", msg, "API");
		}
	}

	/**
	 * Verifica si el certificado existente en tarjeta es un certificado de farmacia.
	 * 
	 * @param cert
	 * @return X509Certificate si el certificado es de farmacéutico y null en otro caso.
	 * @throws APIException
	 */
	private X509Certificate esCertDeFarmacia(X509PublicKeyCertificate cert) throws APIException {
		logger.debug("esCertDeFarmacia entrada");
		CertificateFactory cf = null;
		X509Certificate certJ = null;
		ByteArrayInputStream bais = null;
		try {
			// Parses the token object's value into a Java X509Certificate; a parse or any other
			// failure becomes APIException.
			cf = CertificateFactory.getInstance("X.509");
			// Cargamos el certificado x509 como un objeto JAVA
			bais = new ByteArrayInputStream(cert.getValue().getByteArrayValue());
			certJ = (X509Certificate) cf.generateCertificate(bais);
			if (certJ == null)
				logger.debug("certJ nulo");
			else {
				logger.debug("certJ DN" + certJ.getSubjectDN());
				if (certJ.getSubjectDN() != null)
					logger.debug("certJ DN2" + certJ.getSubjectDN());
			}
			// Comprobamos si el DN contiene la OU vinculada
			// con el certificado de farmaceutico
			if ((certJ.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADO") != -1) || (certJ.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADA") != -1)) {
				return certJ;
			} else {
				return null;
			}
		} catch (CertificateException e) {
			String msg = "CardMasterVirtual.esCertDeFarmacia(). Error durante comprobacion certificado farmaceutico.\n " + e;
			logger.error(msg + Util.stack2string(e));
			throw new APIException(msg, e);
		} catch (Exception e) {
			String msg = "CardMasterVirtual.esCertDeFarmacia(). Error generico durante comprobacion certificado farmaceutico.\n " + e;
			logger.error(msg + Util.stack2string(e));
			throw new APIException(msg, e);
		} finally {
			// The stream is closed in finally on every path, including both returns.
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
					logger.warn("esCertDeFarmacia() Error intentando cerrar socket auxiliar " + e);
				}
			}
		}
	}

	/**
	 * Clears both caches first so the next lookups query the card again, then logs out; a failed
	 * logout is only logged and does not stop the token ID from being removed from SLOTS_IN_USE.
	 */
	public void closeSession() {
		logger.info("closeSession. inicio.");
		try {
			this.cert = null;
			this.keyAndCert = null;
			if (this.session != null) {
				try {
					this.session.logout();
				} catch (Exception e) {
					logger.warn("closeSession() Error durante el logout: " + e);
				}
				logger.info("closeSession() liberando lector " + this.session.getToken().getTokenID());
				SLOTS_IN_USE.remove(Long.valueOf(this.session.getToken().getTokenID()));
			}
		} catch (Exception e) {
			logger.warn("closeSession(). ex " + e);
		}
	}

	/**
	 * When nothing is cached, it visits every certificate on the token and keeps the last one that
	 * esCertDeFarmacia accepts, without checking validity dates. When none matches it returns null
	 * and logs an error, and it repeats the search on the next call.
	 */
	public X509Certificate getCertificadoFarmaceutico() throws APIException {
		if (cert == null) {

			logger.debug("getCertificadoFarmaceutico() Busqueda llaves publicas");
			// Recorremos todos los certificados de la tarjeta; se queda
			// el ultimo certificado de farmaceutico encontrado
			X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
			Object[] matchingKeys;
			byte[] certBytes = null;
			try {
				session.findObjectsInit(certificateTemplate);
				while ((matchingKeys = session.findObjects(1)).length > 0) {
					X509PublicKeyCertificate cert = (X509PublicKeyCertificate) matchingKeys[0];
					try {
						logger.debug("cert info" + cert.toString());
					} catch (Exception e) {
						logger.error(e);
					}
					cert.getValue();
					certBytes = cert.getValue().getByteArrayValue();
					logger.debug("contenido vacio");
					if (certBytes == null) {
						continue;
					}
					// An APIException from esCertDeFarmacia on an unparsable certificate aborts
					// the whole search and is rethrown as APIException 9990502.
					Object obj = esCertDeFarmacia(cert);
					if (obj != null) {
						this.cert = (X509Certificate) obj;
						logger.info("getCertificadoFarmaceutico() Certificado tarjeta encontrado: " + this.cert.getSubjectDN().toString());
					}
				}
				session.findObjectsFinal();
			} catch (Exception e) {
				try {
					session.findObjectsFinal();
				} catch (TokenException te) {
					logger.warn("getCertificadoFarmaceutico() Error finalizando busqueda: " + te);
				}
				String msg = "CardMasterVirtual.getCertificadoFarmaceutico(). Error durante recuperacion certificado x509.\n " + e.getMessage() + "\n";
				logger.error(msg + Util.stack2string(e));
				throw new APIException("9990502", msg, "API");
			}
		}
		if (cert == null) {
			logger.error("CardMasterVirtual.getCertificadoFarmaceutico(). No se ha encontrado ningun certificado de farmaceutico en la tarjeta !!");
		}
		return cert;
	}

	/**
	 * Tries to open a PKCS11 KeyStore through the given provider, with pwd as its password; it
	 * returns the KeyStore on success and null on any failure, so null stands for both a rejected
	 * PIN and any other setup error.
	 */
	public static KeyStore isPinValid(char[] pwd, Provider provider) {

		try {
			KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(pwd);
			KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", provider, pp);
			return builder.getKeyStore();
		} catch (Exception e) {
			logger.warn("isPinValid(). Error iniciliazando session PKCS11:\n" + Util.stack2string(e));

			return null;
		}
	}

	/**
	 * Watcher thread for one driver module. It shares sesiones with its creator by reference,
	 * setSesiones swaps the map it updates, and presentes is passed to every wait for a slot
	 * event.
	 */
	public static class Fio extends Thread {
		HashMap<Long, ApiCardSession> sesiones = new HashMap<Long, ApiCardSession>();
		Module pkcs11Module = null;
		String driver;
		HashMap<Long, Boolean> presentes = new HashMap<Long, Boolean>();

		public Fio(Module pkcs11Module, HashMap<Long, ApiCardSession> sesiones, String driver) {
			logger.info("<APICardEvent> constructor() " + driver + " Nro sesiones: " + sesiones.size());
			this.pkcs11Module = pkcs11Module;
			this.sesiones = sesiones;
			this.driver = driver;
		}

		public void setSesiones(HashMap<Long, ApiCardSession> sesiones) {
			this.sesiones = sesiones;
		}

		/**
		 * Loops forever, turning slot events into session changes. A present token means insertion
		 * and goes to addNewCardSession; otherwise, if the slot has a session, its cache entries
		 * are cleaned and removeCardSession drops it. Removals on slots without a session are
		 * ignored.
		 */
		@Override
		public void run() {
			ArrayList<Long> multipleErrorsInVeryFewTime = new ArrayList<Long>();
			while (true) {
				try {
					Slot sloty = null;
					try {
						// The wait is delegated to CardMaster3.Fio.waitForSlotEvent; its exception
						// is logged here and rethrown so the error-rate guard below counts it.
						sloty = CardMaster3.Fio.waitForSlotEvent(pkcs11Module, presentes);
					} catch (Exception inner) {
						logger.error(inner);
						throw inner;
					}
					logger.info(driver + ". Evento detectado para slot:\n " + sloty.getSlotID());
					if (sloty.getSlotInfo().isTokenPresent()) {
						logger.info("<APICardEvent> run() " + "Driver " + driver + ". Insercion de tarjeta detectada");
						addNewCardSession(driver, sloty, sesiones);
					} else {
						logger.info("<APICardEvent> run() " + "Driver " + driver + ". Extraccion de tarjeta detectada");
						if (sesiones.containsKey(sloty.getSlotID())) {
							Gestor.cache.cleanByID(sloty.getSlotID());
							removeCardSession(sloty.getSlotID(), sesiones, driver);
						}
					}
				} catch (Exception e) {
					// Se aborta si hay mas de 10 errores en el ultimo segundo
					ArrayList<Long> tmp = new ArrayList<Long>();
					// Error-rate guard: recorded errors from the last 1000 ms go to tmp, and older
					// ones go to tmp2 and are pruned. If more than 10 recent errors are already
					// recorded, the thread exits; for example, 11 errors within the last 0.9 s
					// make the 12th end run. Otherwise the current time is recorded and the loop
					// continues.
					ArrayList<Long> tmp2 = new ArrayList<Long>();
					long l = Calendar.getInstance().getTime().getTime();
					for (Long lObj : multipleErrorsInVeryFewTime) {
						if (l < (lObj) + 1000) {
							tmp.add(lObj);
						} else {
							tmp2.add(lObj);
						}
					}
					if (tmp.size() > 10) {
						logger.error("<APICardEvent> run() El sistema de notificacion de eventos aborta por error sistematico");
						return;
					}
					for (Long lObj : tmp2) {
						multipleErrorsInVeryFewTime.remove(lObj);
					}
					multipleErrorsInVeryFewTime.add(new Long(l));
					logger.error(Util.stack2string(e));
				}
				logger.info("<APICardEvent> run() " + "Driver " + driver + ". Tokens activos: " + tokensInUse);
				logger.info("<APICardEvent> run() " + "Driver " + driver + ". Sesiones activas: " + sesiones.keySet());

			}
		}
	}

}
