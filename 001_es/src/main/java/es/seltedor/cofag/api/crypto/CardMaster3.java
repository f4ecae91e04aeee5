package es.seltedor.cofag.api.crypto;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.PKCS11KeyAndCertificateVO;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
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
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

public class CardMaster3 {

	/**
	 * Maps the slot ID to the card id (the token info hash) for slots reserved between
	 * initCardSession and closeSession.
	 */
	public static HashMap<Long, Integer> SLOTS_IN_USE; // Utilizada para almacenar el estado de los slots de las sesiones con tarjeta
	static Logger logger = Logger.getLogger(CardMaster3.class);
	public ApiCardSession session = null;
	private static HashMap<String, String> tarjetas_DN = new HashMap<String,String>();
	PKCS11KeyAndCertificateVO keyAndCert = null; 
	X509Certificate cert = null; 
	/**
	 * A value of -1 means no slot is reserved, and closeSession relies on this.
	 */
	public long idSlot = -1;		//-1 su valor predeterminado

	public static final String PIN_INCORRECTO = "CKR_PIN_INCORRECT";
	public static final String PIN_NO_RECONOCIDO = "CKR_SESSION_HANDLE_INVALID";
	public static final String USUARIO_YA_AUTENTICADO = "CKR_USER_ALREADY_LOGGED_IN";
	public static final String LONGITUD_DE_PIN_NO_VALIDA = "CKR_PIN_LEN_RANGE";
	public static final String TARJETA_BLOQUEADA = "CKR_PIN_LOCKED";
	public static final String MECANISMO_ERRONEO = "CKR_KEY_TYPE_INCONSISTENT";

	static final Mechanism SHA1_RSA_PKCS = Mechanism.get(PKCS11Constants.CKM_SHA1_RSA_PKCS);
	static final Mechanism SHA256_RSA_PKCS = Mechanism.get(PKCS11Constants.CKM_SHA256_RSA_PKCS);
	
	static Module pkcs11ModuleFirst = null;
	static Module pkcs11ModuleSecond = null;
	
	private static CardMaster3.Fio fioFirst= null;
	private static CardMaster3.Fio fioSecond= null;
	private static Slot[] staticSlotsFirst = null;
	private static Slot[] staticSlotsSecond = null;
	
	/**
	 * sesiones is keyed by card id. activeTokens maps slot ID to card id and activeSlots maps slot
	 * ID to Slot, and addNewCardSession and removeCardSession keep the three maps in step.
	 */
	public static HashMap<Integer, ApiCardSession> sesiones = null;
	public static HashMap<Long, Integer> activeTokens;
	public static HashMap<Long, Slot> activeSlots;
	
	static {
	    // This runs once when the class loads, so both modules are loaded before any instance is
	    // used.
	    init();
	}
	
	/**
	 * Incializa las sesiones con las tarjetas y los lectores 
	 */
	public static synchronized void init(){
		
		logger.info("init() Inicio");
		// Calling init again replaces every map, dropping existing sessions and slot reservations.
		sesiones = new HashMap<Integer, ApiCardSession>();
		activeTokens = new HashMap<Long, Integer>();
		activeSlots = new HashMap<Long, Slot>();
		SLOTS_IN_USE = new HashMap<Long, Integer>();		
		String pkcsModuleName = null;
		
		try {
		    // Esto te lo da el hardware que tengas como tarjeta criptografica
			if (Util.getEnv().equals("windows")){
				pkcsModuleName = Conf.getProperty("windows.pkcs.module.name.multi",true);
			} else if (Util.getEnv().equals("linux")) {
				pkcsModuleName = Conf.getProperty("linux.pkcs.module.name.multi",true);
			} else {
				throw new APIException("9990505", "Entorno SO desconocido "+Util.getEnv(), "API");
			}
		} catch (APIException e1) {
			e1.printStackTrace();
		}
		
		// The property must list two module paths separated by a comma. Only the first two are
		// used, and with fewer, indexing [1] throws ArrayIndexOutOfBoundsException.
		String[] librerias = pkcsModuleName.split(",");

		// Empezamos con la libreria en la posicion 0:
		logger.info("init() Driver 1 a utilizar " + librerias[0]);
		logger.info("init() Driver 2 a utilizar " + librerias[1]);

		try {
			pkcs11ModuleFirst = Module.getInstance(librerias[0]);
			// Each module is initialized in its own try, so one failing driver leaves the other
			// usable.
			pkcs11ModuleFirst.initialize(null);
		} catch (Exception e) {
			logger.error("init() Error inicializando el modulo " + librerias[0]);
			e.printStackTrace();
		}
		try {
			pkcs11ModuleSecond = Module.getInstance(librerias[1]);
			pkcs11ModuleSecond.initialize(null);
		} catch (Exception e) {
			logger.error("init() Error inicializando el modulo " + librerias[1]);
			e.printStackTrace();
		}
		
		if (pkcs11ModuleFirst != null){
			try {
				// Passing false lists empty readers too, which is why addSession checks getToken()
				// for null.
				staticSlotsFirst = pkcs11ModuleFirst.getSlotList(false);
			} catch (Exception e) {
				staticSlotsFirst = new Slot[0];
				String msg = "CardMaster3.init(). Error durante la inicializacion de la sesion PKCS#11. [" + librerias[0]+ "] \n "+e;
				logger.error(msg+Util.stack2string(e));
			}
			addSession(staticSlotsFirst, librerias[0], pkcs11ModuleFirst, fioFirst);
		} else {
			logger.warn("init() Modulo del driver "+ librerias[0] + " es NULO. No se usara el driver");	
		}
		
		if (pkcs11ModuleSecond != null){
			try {
				staticSlotsSecond = pkcs11ModuleSecond.getSlotList(false);
			} catch (Exception e) {
				staticSlotsSecond = new Slot[0];
				String msg = "CardMaster3.init(). Error durante la inicializacion de la sesion PKCS#11.\n  ["+ librerias[1] +"] \n "+e;
				logger.error(msg+Util.stack2string(e));
			}
			addSession(staticSlotsSecond, librerias[1], pkcs11ModuleSecond, fioSecond);
		} else {
			logger.warn("init() Modulo del driver "+ librerias[1] + " es NULO. No se usara el driver");			
		}
		
		logger.info("init() Fin de metodo");
	}

	private static void addSession(Slot slots[], String driver, 
			Module module, CardMaster3.Fio fio) {
		
		logger.info("<APICardManager> addSession() Driver "+driver);
		for (int i = 0; i < slots.length; i++) {
			logger.info("<APICardManager> addSession() "+driver+", SLOT " + slots[i].getSlotID());
			String tokenInfo = "";
			try {
				if (slots[i].getToken() != null){
					addNewCardSession(driver, slots[i]);
				} else {
					logger.info("<APICardManager> addSession() no hay tarjeta en el slot, " + driver + ", SLOT " + slots[i].getSlotID());
				}
			} catch (Exception e){
				logger.warn("<APICardManager> addSession() La libreria " + driver + " no ha podido cargar el token "+tokenInfo + ",:  \n"+Util.stack2string(e));
			}
		}

		// Starts the slot-event thread for this module. Cards inserted or removed later are
		// handled there.
		if (module != null) {
			if (fio == null || !fio.isAlive()) {
				fio = new CardMaster3.Fio(module, driver);
				fio.start();
				if (module == pkcs11ModuleFirst) {
					fioFirst = fio;
				} else {
					fioSecond = fio;
				}
			} else {
				logger.info("<APICardManager> addSession(). FIO ya creado.");
			}
		}
	}

	/**
	 * Este metodo nos devuelve una sesion a una tarjeta determinada mediante el parametro idSlot_Seccionado.
	 * Cada vez que asignamos una sesion la introducimos en el mapa SLOTS_IN_USE, que almacena los slots
	 * que estan en uso junto con la id de su tarjeta
	 * 
	 * @param idSlot_Seccionado
	 * @throws APIException
	 */
	public void initCardSession(String idSlot_Seccionado) throws APIException {
	
		// The class monitor is shared, so all instances reserve slots one at a time. Checking SLOTS_IN_USE
		// and then putting into it happens as one step.
		synchronized (CardMaster3.class) {
			logger.info("initCardSession()PRINCIPIO LOCK ACTIVO");
			logger.info("initCardSession() INIT = <" + idSlot_Seccionado + ">");
			/*
			* Se obtiene la sesion en base a la id del slot o tarjeta si se ha seleccionado
			*/
			if (idSlot_Seccionado != null) {
				Long chosenCardLong = new Long(idSlot_Seccionado);
				// This rejects the slot before idSlot is set, so a later closeSession on this
				// instance does not free a reservation it does not own.
				if(CardMaster3.SLOTS_IN_USE.keySet().contains(chosenCardLong)){
					String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.initCardSession(). Error. La tarjeta seleccionada esta en Uso. \n ";
					throw new APIException("9990506", msg, "Error API. Tarjeta seleccionada en uso", "API");
				}
				idSlot = chosenCardLong.longValue();
				logger.info("initCardSession() activeTokens " + activeTokens);
				// The slot must have a card registered in activeTokens. Otherwise the null Integer
				// is unboxed and a NullPointerException is thrown.
				int idHash = activeTokens.get(idSlot);
				logger.info("initCardSession() hash id tarjeta asociada = <" + idHash + ">");
				session = sesiones.get(idHash);
			} else {
				// With no slot given, this takes the first key in HashMap order, which is any
				// registered card. If there are no cards, indexing [0] throws
				// ArrayIndexOutOfBoundsException.
				Integer firstId = (Integer) sesiones.keySet().toArray()[0];
				session = sesiones.get(firstId);
				idSlot = session.getSlotID();
			}
	
			logger.info("initCardSession() SLOT id " + idSlot);
			
			/*
			* Se verifica que la tarjeta no este ya en uso
			*******************************************************************************************/
			if(CardMaster3.SLOTS_IN_USE.keySet().contains(idSlot)){
				String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.initCardSession(). Error. La tarjeta seleccionada esta en Uso. \n ";
				idSlot = -1;
				session = null;
				throw new APIException("9990506", msg, "Error API. Tarjeta seleccionada en uso", "API");
			}
			
			//Anadimos el id del slot junto con el id de la tarjeta que contiene
			logger.info("initCardSession() Anadiendo ["+idSlot+"] a los slots usados");
			
			int id_tarjeta =  session.getIdTarjeta();		// Recuperamos la id de la tarjeta
			logger.info("<CARD>initCardSession() ID de la tarjeta (codigo hash) " + id_tarjeta);
			logger.info("<CARD>initCardSession() sesion activa " + session);
			
			// Insertamos el slot donde se encuentra la tarjeta junto con la id de la misma
			CardMaster3.SLOTS_IN_USE.put(idSlot, id_tarjeta);
			
			logger.info("initCardSession()FIN LOCK ACTIVO");
		}
	}

	/**
	 * Devuelve la cantidad de tarjetas disponibles en ese momento
	 * 
	 * @return
	 * @throws APIException
	 */
	public int getAvailableCards() throws APIException {
		logger.info("getAvailableCards(). Recuperando el nro de tarjetas:");
		// Counts every registered card, including those reserved in SLOTS_IN_USE.
		return sesiones.keySet().size();
	}

	/**
	 * Devuelve el numero de tarjetas con sesion que no se encuentran en uso
	 * @return
	 */
	public int getAvailableSlots() {
		logger.info("getAvailableSlots(). en uso " + CardMaster3.SLOTS_IN_USE);
		int res = 0;
		for (Integer lo:sesiones.keySet()){
			if (!CardMaster3.SLOTS_IN_USE.containsValue(lo)) {
				res ++;
			}
		}
		return res;
	}
	
	
	/***
	 * METODOS EN 2 DRIVERS ....*/

	public synchronized ArrayList<String> getCertificatesInfo() throws APIException {
		
		try {
			ArrayList<String> info = new ArrayList<String>();
			// The event thread can change sesiones during this loop. That shows up as
			// ConcurrentModificationException, which is reported as code 9990505.
			for (Integer lo:sesiones.keySet()){
				ApiCardSession localSession = null;
				localSession = sesiones.get(lo);
				info.add(localSession.getInfo()+"##"+localSession.getEstado());
			}				
			return info;
    	} catch (ConcurrentModificationException e){
    		String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.getCertificatesInfo(). Error. Manipulacion de tarjetas/lectores durante operacion API. \n "+e.getMessage()+"\n";
    		throw new APIException("9990505", msg, "API");
    	}
	}	
	

	/**
	 * Acts only if the slot has a registered card, and removes it from all three maps.
	 * SLOTS_IN_USE is left alone, because closeSession releases the reservation.
	 */
	public static synchronized void removeCardSession(Long SlotID, String driver) throws Exception {
		logger.info("<APICardEvent> RemoveCardSession():\n Driver: "+driver+"\n"+"SlotID: "+SlotID);
		if (activeTokens.get(SlotID)!=null){
			int hash = activeTokens.get(SlotID);
			logger.info("<APICardEvent> RemoveCardSession(): HASH ID sesion A BORRAR" + hash);
			sesiones.remove(hash);
			activeTokens.remove(SlotID);
			activeSlots.remove(SlotID);
		}
		logger.info("<APICardEvent> RemoveCardSession() Sesiones finales " + sesiones);
		logger.info("<APICardEvent> RemoveCardSession() activeTokens finales "+activeTokens);
		logger.info("<APICardEvent> RemoveCardSession() Fin de mtodo."+driver);
	}
	
	public static String printSesiones() { 
		String str = "";
		for (Iterator it = sesiones.keySet().iterator(); it.hasNext();) {
			Integer ks = (Integer) it.next();
			str += "\n" + ks;
			ApiCardSession s = sesiones.get(ks);
			str += s.toString();
		}
		
		return str; 
	}
	
	/**
	 * Este metodo es utilizado para conocer el estado de las tarjetas que se encuentran conectadas.
	 * 
	 * @return String: cadena con el estado de cada tarjeta bloqueada o con error
	 */
	public static String diagnosticoSesiones() {
		String str = "";
		
		// With no registered cards, a fixed message is returned instead of an empty string.
		if (sesiones.size() == 0) {
			return "No se han encontrado tarjetas en el equipo";
		}
		
		// Recorremos la lista de tarjetas para sacar el estado de cada una
		for (Iterator it = sesiones.keySet().iterator(); it.hasNext();) {
			Integer ks = (Integer) it.next();
			ApiCardSession s = sesiones.get(ks);
			
			logger.info("Estado de la tarjeta: " + s.toString());
			
			// Estado 1 es bloqueada
			if (s.getEstado() == "1") {
				str += "Tarjeta " + s.getInfo() + ". Bloqueada\n";				
			} else if (s.getEstado() == "ERROR_TARJETA") {
				str += "Tarjeta " + s.getInfo() + ". Error en lectura\n";				
			}
		}
		
		return str; 
	}

	public static synchronized void addNewCardSession(String drv, Slot slot) throws Exception{
		// Funcion que anade una nueva sesion a las tarjetas totales
		logger.info("<APICardEvent> addNewCardSession INICIO. Driver " + drv);
		ApiCardSession aps;
		Session localSession = null;
		int uid = -1;
		String manufacturerID = "";
		try{
			// UID UNICO: hashcode del tokeninfo
			uid = slot.getToken().getTokenInfo().hashCode();
			logger.info("CARD. UID " + uid);
			logger.info("CARD. Firmware version: " + slot.getToken().getTokenInfo().getFirmwareVersion());
			logger.info("CARD. Model: " + slot.getToken().getTokenInfo().getModel());
			logger.info("CARD. Label: " + slot.getToken().getTokenInfo().getLabel());
			logger.info("CARD. Version: " + slot.getToken().getTokenInfo().getHardwareVersion());
			logger.info("CARD. Manufacturer ID: " + slot.getToken().getTokenInfo().getManufacturerID());
			manufacturerID = slot.getToken().getTokenInfo().getManufacturerID().trim();
		} catch (Exception e){
			logger.error("<APICardEvent> TOKEN NO RECONOCIDO POR EL DRIVER "+e);	
			logger.info("<APICardEvent> addNewCardSession() Fin de mtodo.");
			return;
		}
		
		// A card reached by both drivers gets the same uid, so only the first driver that
		// registers it creates a session. The other driver returns here.
		if (sesiones.containsKey(uid)){
			logger.info("<APICardEvent> addNewCardSession() Tarjeta <"+uid+"> ya capturada. no se crea la sesion.");
			return;
		} else if ((manufacturerID.isEmpty() && (drv.contains("bit4i")))){
			logger.info("<APICardEvent> addNewCardSession() Tarjeta <"+uid+"> no soportada por el driver. no se crea la sesion.");
			return;				
		} else {
			try{		
				
				logger.info("<APICardEvent> CREAMOS SESION NUEVA ");
				// A read-only serial session is enough for login, object search and signing, since
				// nothing is written to the card.
				localSession = slot.getToken().openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
				logger.info("<APICardEvent> SESSION CREADA ");
				aps = new ApiCardSession(slot, drv, localSession);
				
				// Si la tarjeta devuelve error
				if (aps.getEstado() == "ERROR_TARJETA") {
					logger.error("La tarjeta que se esta intantando anadir ha dado un error de tarjeta por lo que no se anade al pool " + aps);
				}
				// Only the SIN_CERTIFICADO_VALIDO state keeps the card out of the maps. Every
				// other state is registered.
				if (aps.getEstado() == "SIN_CERTIFICADO_VALIDO") { // Si no se detectan certificados validos la tarjeta no se anade
					logger.error("La tarjeta que se esta intantando anadir no tiene certificados validos por lo que no se anade al pool " + aps);
					localSession.closeSession();
				} else {

					logger.info("<APICardEvent> DATOS DE LA SESION CREADA: " + aps.getInfo());
					sesiones.put(uid, aps);
					activeTokens.put(slot.getSlotID(),uid);
					activeSlots.put(slot.getSlotID(),slot);
					logger.info("<APICardEvent> SESION AADIDA AL HASH DE SESIONES:");							
				}
			} catch (Exception e){ 
				logger.error("<APICardEvent> TOKEN NO RECONOCIDO POR EL DRIVER "+e);	
				if (localSession != null) {
					try {
						localSession.closeSession();
					} catch (Exception ce) {
					}
				}
			}
		}
		logger.info("<APICardEvent> addNewCardSession() Sesiones finales\n" + printSesiones());
		logger.info("<APICardEvent> addNewCardSession() activeTokens finales\n " + activeTokens);
		logger.info("<APICardEvent> addNewCardSession() Fin de mtodo.");
	}
	/***
	 * FIN / METODOS EN 2 DRIVERS ....*/

	/**
	 * Indica si es obligatorio el pin para conectar contra la tarjeta
	 * @return
	 * @throws APIException
	 */
	public boolean isPinMandatory() throws APIException {
		return session.isLoginRequired();
	}
	
	public long getActiveSlotID(){
		long orgActID;
		try{
			// Any failure, including a null session, yields -1.
			orgActID = session.getSlotID();
		} catch (Exception e)	{
			logger.error("isActiveTokenID error "+e);
			orgActID = -1;
		}
		return orgActID;
	}

	/**
	 * Metodo especial. Chequea si el intento de login es el ultimo posible (los demas resultaran en bloqueo)
	 * @return
	 */
	public boolean isLastTry() {
		try {
			// A TokenException also yields false.
			return session.getSession().getToken().getTokenInfo().isUserPinFinalTry();
		} catch (TokenException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Indica si la tarjeta se encuentra bloqueada 
	 * @return
	 */
	public boolean isCardBloqued() {
		try{
			return session.getSession().getToken().getTokenInfo().isUserPinLocked();
		} catch (TokenException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Regenera la sesion activa contra la tarjeta: la cierra, la quita de los mapas de sesiones
	 * y la vuelve a crear sobre el mismo slot.
	 * @param originalError
	 * @return true si la sesion se ha regenerado, false si se ha producido un error
	 */
	private boolean hotSessionReset(String originalError){
		
		logger.warn("hotSessionReset entrada");
		
		// The mail is sent before the reset is attempted, whatever its outcome.
		Gestor.sendSimpleEMail("9990507", "Se activa el proceso de reseteo de sesion", "Error original capturado "+originalError, " Intento de Recuperacion de Sesion Tarjeta");

		// LA SESION ES INVALIDA POR UNA RAZON IGNORADA.
		int idTarjetaActiva = session.getIdTarjeta();		// Nos recuperamos la id de la tarjeta asociada a la sesion
		long slotIDActivo = session.getSlotID();					// Nos recuperamos el id del slot donde se encuentra
		String driverActivo = session.getDriver();			// Y el driver que usa
		
		logger.warn("ID tarjta activa a regenerar " + idTarjetaActiva);

		// Regeneramos la sesion => 1. quitarla del hash de sesiones
		synchronized (CardMaster3.class) {
		try{
			// Close the session and drop it from sesiones and activeTokens before re-adding the
			// card, otherwise the duplicate check in addNewCardSession would find the old uid and
			// skip it. The activeSlots entry is kept on purpose, because the next lines read the
			// Slot from it.
			session.getSession().closeSession();
			sesiones.remove(idTarjetaActiva);
			activeTokens.remove(slotIDActivo);
			// 2 Volvemos a meterla con el nuevo slot y la nueva sesion.
			logger.info("Procedemos ahora a regenerar la sesion, recuperamos el Slot de id "+slotIDActivo);
			Slot st = activeSlots.get(slotIDActivo);
			addNewCardSession(driverActivo, st);
			// Ahora al asignarle la sesion debemos tener de nuevo la sesion asociada a la tarjeta, y valida
			session = sesiones.get(idTarjetaActiva);
			return session != null;
		} catch (Exception e1) {
			logger.error("Error durante la regeneracion de la sesion contra la tarjeta " + idTarjetaActiva);
			logger.error(e1);
			return false;
		}
		}
		
	}
	
	/**
	 * Returns 1 when the PIN is accepted, -1 for a wrong PIN or a bad PIN length, and -3 for a
	 * locked card. Other card errors throw. Callers start with intentos at 0.
	 */
	public int validatePin(String pin, int intentos) throws APIException {
		try {
			// Puede fallar por errores de clave o mal funcionamiento del token
			logger.info("validatePin(). Iniciando Login");
			session.getSession().login(Session.UserType.USER, String.valueOf(pin).toCharArray());
			logger.info("validatePin(). Login realizado");
			return 1;
		} catch (TokenException e) {
			logger.error("validatePin(). Mensaje de error de Tarjeta: [" + e.getMessage() + "]");
			logger.error("validatePin(). Detalle de error de Tarjeta: " + Util.stack2string(e));
			// These branches match PKCS#11 return-code names carried in the exception message. A
			// wrong PIN needs an exact match, and the others match a substring.
			if (PIN_INCORRECTO.equals(e.getMessage().trim())) {
				logger.warn("validatePin(). Pin introducido incorrecto");
				return -1;
			} else if (e.getMessage().indexOf(TARJETA_BLOQUEADA)!=-1) {
				logger.warn("validatePin(). Capturada excepcion ckr de tarjeta bloqueada "+e);
				return -3;
			} else if (e.getMessage().indexOf(LONGITUD_DE_PIN_NO_VALIDA)!=-1) {
				logger.warn("validatePin(). Pin de longitud no vlida, longitud: "+pin.length() + "\n "+e);
				return -1;
			} else if (e.getMessage().indexOf(PIN_NO_RECONOCIDO)!=-1) {
				logger.warn("validatePin(). Intento "+intentos+" Error en tratamiento pin: "+e+". Se intenta regenerar la sesion");
				
				//Lanzamos mail a administradores
									
				if (intentos<1){ // No reintentamos la validacion, es decir, generamos una unica sesion nueva. Si intento 1 ya devolvemos excepcion
					if (!hotSessionReset(e.getMessage())) {
						String msg = "["+(session!=null?session.getDriver():"")+"]. Error en validacion PIN. Intento de refresco fallido. "+e.getMessage()+"\n"+e.getEncapsulatedException();
						logger.error(msg);
						throw new APIException("9990508", msg, "API");
					} else { // Regeneramos todo y reiniciamos el proceso
						logger.info("Sesion regenerada sin validar, procedemos a validar el pin");
						intentos++;
						int ressult = validatePin(pin, intentos);
						if (ressult==1){
							Gestor.sendSimpleEMail("9990507", "El proceso de recuperacion de sesion ha finalizado con exito", "Error original capturado "+e.getMessage(), " Errores recuperado");
						}
						return ressult;
					}					
				}
				// No pudimos recuperar la sesion
				String msg = "["+(session!=null?session.getDriver():"")+"]. Error en validacion PIN. El refresco se ha efectuado pero la sesion creada es invalida. "+e.getMessage()+"\n"+e.getEncapsulatedException();
				logger.error(msg);
				throw new APIException("9990508", "No se ha podido regenerar la sesion.", "API");				
			} else if (e.getMessage()!= null && e.getMessage().indexOf(USUARIO_YA_AUTENTICADO)!=-1) {
				// Reseteamos la sesion y lanzamos la validacion otra vez
				logger.info("validatePin() Sesion sin refrescar.");
				try {
					session.getSession().logout();
				} catch (TokenException te) {
					String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.validatePin().\n Error en validacion PIN. " + Util.stack2string(e);
					logger.error(msg+Util.stack2string(te));
					throw new APIException("9990500", msg, "API");
				}
				// After logout the login is retried with the same intentos, so this repeats for as
				// long as the card keeps reporting the user as already logged in.
				return validatePin(pin, intentos);
			} else {
				String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.validatePin().\n Error en validacion PIN. "+e.getMessage()+"\n"+e.getEncapsulatedException();
				logger.error(msg);
				throw new APIException("9990500", msg, "API");
			}
		}
	}

	public PKCS11KeyAndCertificateVO getClavePrivadaYCertificadoDeFarmacia() throws APIException{

		logger.info("getClavePrivadaYCertificadoDeFarmacia(). Inicio Busqueda llaves privada y certificado");
		// Reutilizamos keyAndCert (cache)
		if (keyAndCert == null) {
			//First get a list of all private keys on the token
			try {
				RSAPrivateKey keyTemplate = new RSAPrivateKey();
				keyTemplate.getSign().setBooleanValue(Boolean.TRUE);
				Vector keyList = new Vector(4);
				
				session.getSession().findObjectsInit(keyTemplate);
				// Keys are fetched one at a time until findObjects returns an empty array.
				while (true) {
					Object[] matchingKeys =  session.getSession().findObjects(1);
					if (matchingKeys.length <= 0) {
						break;
					}
					keyList.addElement(matchingKeys[0]);
				}
				
				// Each search has to be closed with findObjectsFinal before the next
				// findObjectsInit on the same session. This is why the search is also closed on
				// every pass of the loop below.
				session.getSession().findObjectsFinal();
				
				Enumeration keyListEnumeration = keyList.elements();
				
				if (!keyListEnumeration.hasMoreElements()) {
					logger.error("getClavePrivadaYCertificadoDeFarmacia() No hay llaves.");
				}
				
				while (keyListEnumeration. hasMoreElements()) {
					PrivateKey signatureKey;
					byte[] keyID;
					logger.debug("getClavePrivadaYCertificadoDeFarmacia() Ejecutando keyListEnumeration.");
					signatureKey = (PrivateKey) keyListEnumeration. nextElement();
					keyID = signatureKey.getId().getByteArrayValue();
					X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
					certificateTemplate.getId().setByteArrayValue(keyID);
					
					// Get a list of all certificates on the token that has this keyID
					session.getSession().findObjectsInit(certificateTemplate);
					try {
					
					// Only the first certificate whose ID matches the key is checked.
					Object[] correspondingCertificates = session.getSession().findObjects(1);
					if (correspondingCertificates.length > 0) {
						logger.info("getClavePrivadaYCertificadoDeFarmacia(). Existe un cert. comprobamos si es de farmacia");
						if (esCertDeFarmacia((X509PublicKeyCertificate)correspondingCertificates[0])!=null){
							logger.info("getClavePrivadaYCertificadoDeFarmacia(). El certificado de farmacia valido");
							// The loop goes on after a match, so if several keys have pharmacist
							// certificates, the last one wins.
							keyAndCert = new PKCS11KeyAndCertificateVO(signatureKey, (X509PublicKeyCertificate)correspondingCertificates[0]);
						}
					} else {
						logger.debug("getClavePrivadaYCertificadoDeFarmacia() CorrespondingCertificates size = 0");
					}
					} finally {
					session.getSession().findObjectsFinal();
					}
					
				} // En caso de que no existan llaves no entra, luego sera nulo
			} catch (Exception e) {
				String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.getClavePrivadaYCertificadoDeFarmacia(). Error durante recuperacion certificado farmaceutico + private key.\n "+Util.stack2string(e);
				logger.error(msg+Util.stack2string(e));
				throw new APIException(msg, e);
			}
		}
		return keyAndCert;
	}


	private byte[] firma(byte[] rawData, Mechanism mech) throws APIException {
		logger.info("<CARD>firma() sesion activa "+session);
		logger.info("<CARD>firma() mecanismo a usar "+mech.getName());

		PKCS11KeyAndCertificateVO vo = null;
		vo = getClavePrivadaYCertificadoDeFarmacia();
		if (vo == null){
			String msg = "La recuperacion de la private key ha fracasado";
			logger.error(msg);
			throw new APIException("9990303", msg, "API");
		}
		Object o = vo.getKey();
		if (o == null){
			String msg = "La llave privada devuelta por el driver es nula";
			logger.error(msg);
			throw new APIException("9990303", msg, "API");
		}
		PrivateKey prK = (PrivateKey) o;
		byte[] sign = null;
		try {
			session.getSession().signInit(mech, prK);
			sign = session.getSession().sign(rawData);
		} catch (TokenException e) {
			String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.firma(). Error durante la firma.\n "+Util.stack2string(e);
			logger.error(msg+Util.stack2string(e));
			throw new APIException(msg, e);
		}
		return sign;
	}
			
	public byte[] firmaFarmaceutico(byte[] mensaje, int intentos) throws APIException{
		logger.debug("firmaFarmaceutico() Inicio");
		byte[] datosMasFirma = null;
		boolean sha2 = false;

		try {
			X509Certificate signerCert = getCertificadoFarmaceutico();
			if (signerCert!=null) {
				logger.debug("firmaFarmaceutico() signerCert :" + signerCert.toString());
			} else {
				logger.error("firmaFarmaceutico() signerCert NULO.");
			} 						
			RSAPublicKey rsaPk = (RSAPublicKey)signerCert.getPublicKey();
			
			// Segun la longitud de la clave se elige el mecanismo de firma
			int bitLengh = rsaPk.getModulus().bitLength();
			logger.info("Longitud de firma: "+bitLengh);
			// A 2048-bit modulus tries SHA-256 first, and any other length tries SHA-1 first. For
			// example, a 1024-bit key signs with SHA1_RSA_PKCS and falls back to SHA256_RSA_PKCS.
			if (bitLengh==2048) {
				logger.info("Firma de farmaceutico. MECANISMO SHA2 ");
				sha2=true;
			} else { // SHA 1
				logger.info("Firma de farmaceutico. MECANISMO SHA1 ");
			}
			logger.info("Firma de farmaceutico. Algoritmo de firma "+signerCert.getSigAlgName());			
			Mechanism mech = sha2?SHA256_RSA_PKCS:SHA1_RSA_PKCS;
			Mechanism mech1 = sha2?SHA256_RSA_PKCS:SHA1_RSA_PKCS;
			Mechanism mech2 = sha2?SHA1_RSA_PKCS:SHA256_RSA_PKCS;

			try {
				datosMasFirma = lowSign(mensaje, signerCert, mech1);				
			} catch (Exception e) {
				// Only a CKR_KEY_TYPE_INCONSISTENT message triggers the second mechanism.
				if (e.getMessage()!= null && e.getMessage().indexOf(MECANISMO_ERRONEO)!=-1) {
					logger.warn("Firma de farmaceutico. El mechanismo "+mech1+" no es valido. Se intenta con "+mech2);
					datosMasFirma = lowSign(mensaje, signerCert, mech2);
				} else {
					throw e;
				}
			}			
		} catch (APIException e) {
			logger.error("firmaFarmaceutico() Error APIExcepion "+e);
			logger.error(e.getNestedMessage());
			// At most one session reset per call. A second APIException is rethrown with code
			// 9990508.
			if (intentos>=1) {
				e.setCodigo("9990508", "API");
				throw e;
			}
			intentos++;
			// A reset is tried only when the nested message holds a PKCS#11 CKR_ code.
			if (e.getNestedMessage().indexOf("CKR_")!=-1) {
				if (!hotSessionReset(e.getNestedMessage())){
					throw e;
				}
				return firmaFarmaceutico(mensaje,intentos);
			}
			throw e;
		} catch (Exception e) {
			String msg = "["+(session!=null?session.getDriver():"")+"]. firmaFarmaceutico.firmaFarmaceutico(mensaje) Error en el proceso de firma con la tarjeta.\n "+Util.stack2string(e);
			logger.error(msg);
			throw new APIException("9990302", msg, "API");
		}				
		return datosMasFirma;
	}

	private byte[] lowSign(byte[] mensaje, X509Certificate signerCert, Mechanism mech) throws Exception {
		byte[] datosMasFirma=null;
		// The raw message is passed in, and the mechanism hashes it on the card before the RSA
		// operation.
		byte[] signData = firma(mensaje, mech);

		Signature2CMSSignedData fact = new Signature2CMSSignedData();
		CMSProcessableByteArray content = new CMSProcessableByteArray(mensaje);
		ArrayList certList = new ArrayList();
		certList.add(signerCert);
		// The BouncyCastle provider must be registered under the name "BC", or getInstance throws.
		CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		if (certs!=null) {
			logger.debug("lowSign() Chain certs :" + certs.toString());
		} else {
			logger.error("lowSign() Chain certs NULO.");
		} 
		// The CMS digest algorithm has to match the hash the card applied with the mechanism, or
		// the signature will not verify. SHA256_RSA_PKCS pairs with DIGEST_SHA256 and anything
		// else with DIGEST_SHA1.
		String algorithm = mech==SHA256_RSA_PKCS?CMSSignedDataGenerator.DIGEST_SHA256:CMSSignedDataGenerator.DIGEST_SHA1;
		fact.addSignature(signData, signerCert, algorithm);
		fact.addCertificatesAndCRLs(certs);
		logger.debug("lowSign() CMSSignedData. Creacion");
		// Passing true encapsulates the content, so the output carries the message, the signature
		// and the signer certificate.
		CMSSignedData envdata = fact.generate(PKCSObjectIdentifiers.data.getId(), content, true);
		logger.debug("lowSign() CMSSignedData. Codificacion");
		datosMasFirma = envdata.getEncoded();
		logger.debug("lowSign() tamano mensaje. "+mensaje.length);
		logger.debug("lowSign() tamano firma. "+datosMasFirma.length);
		logger.debug("lowSign() CMSSignedData. Fin");
		return datosMasFirma;		
	}


	private X509Certificate esCertDeFarmacia(X509PublicKeyCertificate cert) throws APIException {

		CertificateFactory cf = null;
		X509Certificate certJ = null;
		ByteArrayInputStream bais = null;
		try {
			cf = CertificateFactory.getInstance("X.509");
			bais = new ByteArrayInputStream(cert.getValue().getByteArrayValue());
			certJ = (X509Certificate)cf.generateCertificate(bais);
			if (certJ == null) {
				logger.debug("certJ nulo");
			} else {
				logger.debug("certJ DN"+certJ.getSubjectDN());
				if (certJ.getSubjectDN()!=null) {
					logger.debug("certJ DN2"+certJ.getSubjectDN());
				}
			}
			logger.info("esCertDeFarmacia(). DN cert: "+certJ.getSubjectDN().toString());
			
			// Detectamos si se trata de un cert de colegiado o colegiada, en caso negativo devolvemos null
			if (certJ.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADO")!=-1 || certJ.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADA")!=-1) {
				return certJ;
			} else {
				return null;
			}
		} catch (CertificateException e) {
			String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.esCertDeFarmacia(). Error durante comprobacion certificado farmaceutico.\n "+e;
			logger.error(msg+Util.stack2string(e));
			throw new APIException(msg, e);
		} catch (Exception e){
			String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.esCertDeFarmacia(). Error generico durante comprobacion certificado farmaceutico.\n "+e;
			logger.error(msg+Util.stack2string(e));
			throw new APIException(msg, e);
		} finally {
			if (bais!=null) {
				try {
					bais.close();
				} catch (IOException e) {
					logger.warn("esCertDeFarmacia() Error intentando cerrar socket auxiliar "+e);
				}				
			}
		}
	}



	/**
	 * Libera el slot en uso y cierra el login de la sesion activa con la tarjeta
	 */
	public void closeSession() {
		logger.info("closeSession. inicio.");		
		try {
			// The cached certificate and key are cleared so the next card used by this instance is
			// read again.
			cert = null;
			keyAndCert = null;
			
			if (idSlot != -1) {
				// Liberamos de forma manual el slot
				logger.info("closeSession() Procedemos a liberar el Slot "+idSlot);
				synchronized (CardMaster3.class) {
					SLOTS_IN_USE.remove(idSlot);
				}
			} else {
				logger.info("closeSession() No se borra de la lista ya que el slot no esta inicializado ");
			}
			
			if (session != null) {
				try {
					logger.info("closeSession() SLOTS_IN_USE "+ SLOTS_IN_USE);
					logger.info("closeSession() logout sesion asociada al slot " + idSlot);
					// Logout errors, such as when no login was made, are ignored so closing always
					// finishes.
					session.getSession().logout();
				} catch (Exception e) {					
				}
				logger.info("closeSession() SLOTS_IN_USE finales: " + SLOTS_IN_USE);
			}
			
		} catch (Exception e) {
			logger.warn("closeSession(). ex "+e);
		}
	}
	
	public X509Certificate getCertificadoFarmaceutico() throws APIException {
		// The certificate is read once from the session and reused until closeSession clears it.
		if (cert==null){
			logger.info("getCertificadoFarmaceutico certificado nulo");
			// Recuperamos el certificado de la sesion y lo guardamos en memoria
			cert = session.getCertificado();  
			if (cert==null){
				String msg = "["+(session!=null?session.getDriver():"")+"]. CardMaster3.getCertificadoFarmaceutico(). Error durante recuperacion certificado x509.\n El certificado no se ha encontrado ningun certificado valido en la tarjeta";
				logger.error(msg);
				throw new APIException("9990502", msg, "API"); 
			}
		} else {
			logger.info("getCertificadoFarmaceutico certificado no nulo");
		}
		logger.info("getCertificadoFarmaceutico() END");
		return cert;
	}


	/**
	 * Metodo para hacer una prueba de inicializacion de un KeyStore con JCE para saber si
	 * es posible usar ese proveedor con un PIN determinado sin necesidad de llevar a cabo el 
	 * login contra la tarjeta
	 * @param pwd
	 * @param provider
	 */
	public static KeyStore isPinValid(char[] pwd, Provider provider){
		try {
			KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(pwd);
			// Building the PKCS11 KeyStore logs in through the provider with this password. Any
			// failure, a wrong PIN included, returns null.
			KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", provider, pp);
			return builder.getKeyStore();
		} catch (Exception e) {
			logger.warn("isPinValid(). Error iniciliazando session PKCS11:\n"+Util.stack2string(e));
		}
		return null;
	}


	public static class Fio extends Thread {
		Module pkcs11Module = null;
		String driver;
		HashMap<Long, Boolean> presentes = new HashMap<Long, Boolean>();
		
		public Fio(Module pkcs11Module, String driver) {
			logger.info("<APICardEvent> constructor() "+driver+" Nro sesiones: "+sesiones.size());			
			this.pkcs11Module = pkcs11Module;
			this.driver = driver;
		}

		/**
		 * Sustituye a Module.waitForSlotEvent(false, null), que el wrapper ya no tiene: sondea la lista
		 * de slots cada segundo y devuelve el primero cuya presencia de tarjeta cambia respecto a la
		 * vista anterior (guardada en presentes; la primera vista solo sirve de referencia).
		 */
		public static Slot waitForSlotEvent(Module pkcs11Module, HashMap<Long, Boolean> presentes) throws Exception {
			while (true) {
				boolean primera = presentes.isEmpty();
				Slot[] slots = pkcs11Module.getSlotList(false);
				for (int i = 0; i < slots.length; i++) {
					Boolean hay = Boolean.valueOf(slots[i].getSlotInfo().isTokenPresent());
					if (!hay.equals(presentes.put(slots[i].getSlotID(), hay)) && !primera) {
						return slots[i];
					}
				}
				Thread.sleep(1000);
			}
		}

		// Buscamos posibles errores en las sesiones almacenadas en el mapa
		public static synchronized boolean checkErrorEnSesiones() {
			for (Integer lo:sesiones.keySet()){
				ApiCardSession localSession = null;
				localSession = sesiones.get(lo);
				// Returns true as soon as any stored session reports an error.
				if (localSession.isEnError()) {
					logger.info("<APICardEvent> checkErrorEnSesiones() Session en error");
					return true;
				}
			}
			return false;
		}

				
		@Override
		public void run() {
			ArrayList<Long> multipleErrorsInaShortPeriodOfTime = new ArrayList<Long>();
			while (true) {
				try {
					Slot sloty = null;
					try {
						// Passing false blocks until a slot event arrives. If the wait fails,
						// sloty stays null, the next line throws, and the outer catch counts it as
						// an error.
						sloty = waitForSlotEvent(pkcs11Module, presentes);
					} catch (Exception inner){
						logger.info(inner);
					}
					logger.info(driver+". Evento detectado para slot:\n " + sloty.getSlotID());
					if (sloty.getSlotInfo().isTokenPresent()) {
						logger.info("<APICardEvent> run() Driver "+driver+". Insercion de tarjeta detectada");
						
						// Primero, buscamos que los errores no sean de tarjeta. Si los detectamos refrescamos el driver
						if (checkErrorEnSesiones()) {
							if (this == fioFirst) {
								fioFirst = null;
							} else if (this == fioSecond) {
								fioSecond = null;
							}
							init();
							return;							
						} else {
							addNewCardSession(driver, sloty);
						}
					}else{
						logger.info("<APICardEvent> run() Driver "+driver+". Extraccion de tarjeta detectada");
						// Removal acts only on slots with a registered card. The cache for the
						// slot is cleaned before the session is dropped.
						if (activeTokens.get(sloty.getSlotID()) != null) {				
							Gestor.cache.cleanByID(sloty.getSlotID());
							removeCardSession(sloty.getSlotID(), driver);
						}
					}
				} catch (Exception e) {	// Consumimos todas las excepciones para que el proceso pueda prolongarse por siempre excepto error sistematico
					// Errors are tracked in a sliding window of 1000 ms. Older timestamps are
					// dropped, and the current one is added after the check.
					ArrayList<Long> tmp = new ArrayList<Long>();
					ArrayList<Long> tmp2 = new ArrayList<Long>();
					long now = Calendar.getInstance().getTime().getTime();
					for (Iterator<Long> it = multipleErrorsInaShortPeriodOfTime.iterator(); it.hasNext();) {
						Long lObj = it.next();
						if (now<(lObj+1000)) {
							tmp.add(lObj);
						} else {
							tmp2.add(lObj);
						}
					}

					// If 11 earlier errors fall within the last second, the 12th ends the thread.
					// No more insertions or removals are then seen for this module.
					if (tmp.size()>10) { // Si se reciben mas de 10 errores en un segundo se considera sistematico y se para el sistema de notificacion de eventos
						logger.error("<APICardEvent> run() El sistema de notificacion de eventos aborta por error sistematico");
						return;
					}

					for (Iterator<Long> it = tmp2.iterator(); it.hasNext();) {
						Long lObj = it.next();
						multipleErrorsInaShortPeriodOfTime.remove(lObj);
					}
					multipleErrorsInaShortPeriodOfTime.add(new Long(now));
					logger.error(Util.stack2string(e));					
				}			
				logger.info("<APICardEvent> run() Driver "+driver+". Tokens activos: "+activeTokens);
				logger.info("<APICardEvent> run() Driver "+driver+". Sesiones activas: "+sesiones.keySet());		
			}
		}
	} // cierre de FIO
}
