/*
 * Sets up two PKCS#11 drivers at class load and keeps, for each, a static pool of card sessions
 * that the instance methods read. init reads a comma-separated library list for the current OS,
 * loads and initializes one module per library, lists its slots and passes them to addSession,
 * which registers each card not yet seen by either driver and starts or refreshes that driver's
 * Fio. initCardSession then picks one pooled session and marks its token as in use. The remaining
 * methods count the pooled cards or describe them using the state reported by ApiCardSession.
 */
package es.seltedor.cofag.api.crypto;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class CardMasterMulti extends CardMasterVirtual {
	
	/**
	 * Index 0 and 1 fields each belong to the first and second library in the configured list.
	 */
	static Module pkcs11Module0 = null;
	static Module pkcs11Module1 = null;
	
	// Objetos asincronos (Fio) asociados a cada driver
	private static Fio fio0 = null;
	private static Fio fio1 = null;

	/** Esto es el pool de sesiones activas por cada un de las tarjetas**/
	public static HashMap<Long,ApiCardSession> sesiones0  = null;
	/**
	 * Keyed by a Long that initCardSession stores in idSlot as the chosen slot.
	 */
	public static HashMap<Long,ApiCardSession> sesiones1  = null;
	
	private static Slot[] slotsestaticos0=null;
	private static Slot[] slotsestaticos1=null;

	// Array con los hash de los tokens para que, en el orden multitarjeta no se
	// dupliquen los tokens
	private static ArrayList<Integer> myLocalTokens;

	static{		
		// Runs once when the class is loaded, so both pools are filled before any instance method
		// is called.
		init();
	}
	
	public static void init(){
		
		logger.info("init() Inicio");
		
	    // Inicializamos el array de sesiones
	    sesiones0=new HashMap<Long,ApiCardSession>();
	    sesiones1=new HashMap<Long,ApiCardSession>();
	    myLocalTokens=new ArrayList<Integer>();
		
		// limpiamos los slots usados
	    sesiones0.clear();
	    sesiones1.clear();
		myLocalTokens.clear();
		
		// Cleared along with the local pools so that tokens marked as in use by an earlier init do
		// not carry over.
		tokensInUse.clear();
		
		String pkcsModuleName=null;
		String[] librerias;
		
		// Se obtienen los modulos PKCS#11 configurados segun el sistema operativo
		try{
			if (Util.getEnv().equals("windows")){				
				pkcsModuleName = Conf.getProperty("windows.pkcs.module.name.multi", true);
				
			}else{
				if (Util.getEnv().equals("linux")) {					
					pkcsModuleName = Conf.getProperty("linux.pkcs.module.name.multi", true);
				}
				else
					throw new APIException("9990505","Entorno SO desconocido "+Util.getEnv(),"API"); 
			}
		}catch (APIException e1) {
			// The error is only printed, so pkcsModuleName keeps its null value.
			e1.printStackTrace();
		}	
		
		// Leemos el propery con los drivers
		librerias=pkcsModuleName.split(",");
		
		// The property must hold at least two comma-separated names; only the first two are used,
		// e.g. "a,b" gives librerias[0]="a" and librerias[1]="b".
		logger.info("init() Driver 1 a utilizar " + librerias[0]);
		logger.info("init() Driver 2 a utilizar " + librerias[1]);
		
		// p0
		try {
			pkcs11Module0 = Module.getInstance(librerias[0]);
		    
			// Se inicializa el modulo PKCS#11 sin argumentos especiales
		    pkcs11Module0.initialize(null);
		    		    
		} catch (Exception e) {
			// The field keeps whatever getInstance assigned, so a module that loaded but failed
			// initialize is still non-null below.
			logger.error("init() Error inicializando el modulo " + librerias[0]);
			e.printStackTrace();
		}
		
		// p1
		try {
			pkcs11Module1 = Module.getInstance(librerias[1]);
		    
			// Se inicializa el modulo PKCS#11 sin argumentos especiales
		    pkcs11Module1.initialize(null);
		    
		} catch (Exception e) {
			logger.error("init() Error inicializando el modulo " + librerias[1]);
			e.printStackTrace();
		}
		
		
		
		// Obtenemos los slots del driver
		
		if(pkcs11Module0 != null){ 
		
			// No descartamos slots sin lector
			try {
				// With false, slots without a card present are listed too; addSession skips those
				// whose getToken returns null.
				slotsestaticos0 = pkcs11Module0.getSlotList(false);			
			} catch (Exception e) {
		        String msg = "CardMasterMulti.init(). Error durante la inicializacion de la sesion PKCS#11.\n " + e;
		        logger.error(msg + Util.stack2string(e));			
			}
			
			// Driver 0 runs first, so a card it registers in myLocalTokens is skipped when driver
			// 1 sees the same token info hash.
			addSession(slotsestaticos0, sesiones0, librerias[0], pkcs11Module0, fio0);
		}
		else{
			logger.warn("init() Modulo del driver " + librerias[0] + " es NULO. No se usara el driver");
		}
		
		if(pkcs11Module1 != null){
			// No descartamos slots sin lector
			try {
				slotsestaticos1 = pkcs11Module1.getSlotList(false);			
			} catch (Exception e) {
		        String msg = "CardMasterMulti.init(). Error durante la inicializacion de la sesion PKCS#11.\n " + e;
		        logger.error(msg + Util.stack2string(e));			
			}
			
			addSession(slotsestaticos1, sesiones1, librerias[1], pkcs11Module1, fio1);
		}
		else{
			logger.warn("init() Modulo del driver " + librerias[1] + " es NULO. No se usara el driver");
		}
		
		logger.info("init() Fin de metodo");
	}
	
	/**
	 * Add a new session to the pool
	 * 
	 * @param slots slots del driver
     * @param sesiones pool de sesiones 
	 * @param driver libreria PKCS#11 de los slots
	 * @param module valid PKCS#11 module wrapper
	 * @param fio objeto asincrono del driver
	 */
	private static void addSession(Slot slots[], HashMap<Long,ApiCardSession> sesiones, String driver, Module module, Fio fio){
		Slot s;
				
		logger.info("<APICardManager> addSession() Driver "+ driver);
		
	    // A null slot array, as left by a failed getSlotList, makes the loop run zero times, but
	    // the Fio step below still runs.
	    for(int i=0;slots != null && i<slots.length;i++) {
	    	
	    	s = slots[i];
	    	
	    	logger.info("<APICardManager> addSession() "+ driver + ", SLOT " + s.getSlotID());
	    	
		    String tokenInfo="";		    
			try {
				if(s.getToken()!=null){

					Token token=s.getToken();
					
					logger.info("<APICardManager> addSession() Token hashcode " + token.getTokenInfo().hashCode());
					
					// The hash of the token info is the duplicate key, shared across both drivers
					// through myLocalTokens.
					int tokenID=token.getTokenInfo().hashCode();
					
					if(myLocalTokens.contains(tokenID)){
						
						logger.info("<APICardManager> addSession() TokedId " + tokenID + " encontrado. Skip de busqueda.");
						
					}else{
						logger.info("<APICardManager> addSession() Token " + tokenID + ", " + token.getTokenInfo().getModel() + ", " + token.getTokenInfo().getManufacturerID());
					
						// The hash is recorded only after this call returns, so a card whose
						// session fails to load is not marked as seen.
						addNewCardSession(driver, s, sesiones);
						
						myLocalTokens.add(token.getTokenInfo().hashCode());
					}
				}
				else
					logger.info("<APICardManager> addSession() no hay tarjeta en el slot, "+ driver + ", SLOT " + s.getSlotID());
		
			} catch (Exception e) {
				// Each slot has its own try block, so one faulty slot is logged and the loop moves
				// on to the next.
				logger.warn("<APICardManager> addSession() La libreria "+driver+" no ha podido cargar el token "+tokenInfo);
				logger.warn("<APICardManager> addSession() Problema " + Util.stack2string(e));		
			}
	    }		    
	    
		// -------------------------------------------------------
		// Recuperacion asincrona de informacion para este driver
		if(module != null) {
			// Se arranca el Fio del driver o se actualizan sus sesiones
			if(fio == null || !fio.isAlive()) {			
				// fio is a local copy of the static reference, so the new thread is written back
				// to fio0 or fio1 by checking which pool was passed in.
				fio=new Fio(module, sesiones, driver);			
				fio.start();
				if(sesiones == sesiones0)
					fio0 = fio;
				else
					fio1 = fio;
			}
			else{
				// A Fio that is still running is kept and only given the current pool.
				fio.setSesiones(sesiones);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.crypto.CardMasterVirtual#initCardSession(java.lang.String)
	 */
	public void initCardSession(String chosenCard) throws APIException {
		logger.info("initCardSession() INIT = <"+ chosenCard +">");
		try {
			
			if(chosenCard != null) {
				// En este caso hay un slot preseleccionado
				Long chosenCardLong = new Long(chosenCard);
				logger.info("initCardSession() Tarjeta de lista = <"+ chosenCard +">");
				
				// sesiones0 is checked first, so a key present in both pools resolves to driver 0.
				if(sesiones0.get(chosenCardLong) != null && sesiones0.get(chosenCardLong).getSession() != null ) {
					session = sesiones0.get(chosenCardLong).getSession();
				}else if(sesiones1.get(chosenCardLong) != null && sesiones1.get(chosenCardLong).getSession() != null) {
					session = sesiones1.get(chosenCardLong).getSession();
				}else {
					String msg = "CardMasterMulti.initCardSession(). Error. La tarjeta seleccionada no esta en el pool de sesiones. \n ";
					throw new APIException("9990505", msg, "API");
				}
				
				// idSlot is set only when a card was chosen; the default branch below leaves it
				// unchanged.
				idSlot = (chosenCardLong);
			}
			else {
				// Se toma la primera tarjeta del pool de sesiones
				if(sesiones1.isEmpty()) {
					// If both pools are empty this index throws ArrayIndexOutOfBoundsException,
					// reported as error 9990505.
					Long l = (Long)sesiones0.keySet().toArray()[0];
					session = sesiones0.get(l).getSession();
				}
				else {
					Long l = (Long)sesiones1.keySet().toArray()[0];
					session = sesiones1.get(l).getSession();
				}
			}
			
			// The in-use check and the add use the token ID, so a second call for the same card
			// fails with 9990506.
			if(SLOTS_IN_USE.contains(session.getToken().getTokenID())) {
				String msg = "CardMasterMulti.initCardSession(). Error. La tarjeta seleecionada esta en Uso. \n ";
				throw new APIException("9990506", msg, "API");
			}
			
			logger.info("initCardSession() Añadiendo [" + session.getToken().getTokenID() + "] a los slots usados");
			SLOTS_IN_USE.add(session.getToken().getTokenID());
			
			// Only debug output; failures reading token or slot details are logged and do not undo
			// the in-use mark.
			try{
				String dp = "-------------------------------------------------------------------\n";
				
				dp += "<TOKEN> isTokenInitialized "+ Boolean.toString(session.getToken().getTokenInfo().isTokenInitialized()) +"\n";
				dp += "<TOKEN> isClockOnToken     "+ Boolean.toString(session.getToken().getTokenInfo().isClockOnToken()) +"\n";
				dp += "<TOKEN> token as string    "+ session.getToken().getTokenInfo().toString() + "\n";
				
				dp += "<TOKEN> isTokenPresent     "+ Boolean.toString(session.getToken().getSlot().getSlotInfo().isTokenPresent()) +"\n";
				dp += "<TOKEN> slot as string     "+ session.getToken().getSlot().getSlotInfo().toString() + "\n";
				dp += "-------------------------------------------------------------------\n";
				
				logger.info("initCardSession() \n" + dp);
			}catch(Exception e) {
				logger.error("initCardSession() Error al acceder a los datos de la tarjeta para pintar datos en modo debug"+e);
			}
		}catch(ArrayIndexOutOfBoundsException e) {
			String msg = "CardMasterMulti.initCardSession(). Error. Manipulacion de tarjetas/lectores durante operacion API. \n " + e.getMessage()+"\n";
			throw new APIException("9990505", msg, "API");
		}
	}

	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.crypto.CardMasterVirtual#getAvailableCards()
	 */
	public int getAvailableCards() throws APIException {
		int nr = 0;
		ApiCardSession localSession;
		logger.info("getAvailableCards(). Recuperando el nro de tarjetas:");
		
		logger.info("getAvailableCards(). Sessiones 0 :");
		for(Long lo : sesiones0.keySet()) {
			localSession = null;
			localSession = sesiones0.get(lo);
			if(localSession != null) {
				logger.info("getAvailableCards() "+localSession.getInfo()+"##"+localSession.getEstado());
			}else {
				logger.info("local sesion nulo");
			}
		}		
		
		logger.info("getAvailableCards(). Sessiones 1 :");
		for(Long lo : sesiones1.keySet()) {
			localSession = null;
			localSession = sesiones1.get(lo);
			if(localSession != null) {
				logger.info("getAvailableCards() "+localSession.getInfo()+"##"+localSession.getEstado());
			}else {
				logger.info("getAvailableCards().  local sesion nulo");
			}
		}
		
		// The total counts every pooled card regardless of state, e.g. 2 cards in sesiones0 and 1
		// in sesiones1 give 3 even if one is blocked.
		nr = sesiones0.keySet().size() + sesiones1.keySet().size();
				
		logger.info("getAvailableCards() NRO DE TARJETAS: " + nr);
		return nr;
	}

	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.crypto.CardMasterVirtual#getAvailableSlots()
	 */
	public int getAvailableSlots() {
		logger.info("getAvailableSlots() getAvailableSlots. en uso "+SLOTS_IN_USE);
		int res = 0;
		for(Long lo : sesiones0.keySet()) {
			// Counts pool keys absent from SLOTS_IN_USE, e.g. keys 1, 2 and 5 with only 2 in use
			// give 2.
			if(!SLOTS_IN_USE.contains(lo))
				res ++;
		}
		for(Long lo : sesiones1.keySet()) {
			if(!SLOTS_IN_USE.contains(lo))
				res ++;
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see es.seltedor.cofag.api.crypto.CardMasterVirtual#getCertificatesInfo()
	 */
	public synchronized ArrayList<String> getCertificatesInfo() throws APIException {
		
	    try{
			ApiCardSession localSession;
			ArrayList<String> info = new ArrayList<String>();
			
			for(Long lo : sesiones0.keySet()) {
				localSession = null;
				localSession = sesiones0.get(lo);
				// Each entry joins the info text, built from token ID, OU and CN, with the state
				// code; a card with no valid certificate gives "null##SIN_CERTIFICADO_VALIDO".
				info.add(localSession.getInfo()+"##"+localSession.getEstado());
			}
			
			for(Long lo : sesiones1.keySet()) {
				localSession = null;
				localSession = sesiones1.get(lo);
				info.add(localSession.getInfo()+"##"+localSession.getEstado());
			}
	
			return info;
	    }catch(ConcurrentModificationException e){
		    String msg = "CardMasterMulti.getCertificatesInfo(). Error. Manipulacion de tarjetas/lectores durante operacion API. \n " + e.getMessage()+"\n";
		    throw new APIException("9990505", msg, "API");
	    }
	}
}
