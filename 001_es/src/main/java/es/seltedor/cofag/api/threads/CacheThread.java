package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.util.Conf;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Clase de Cache de seguridad<br>
 */
public class CacheThread extends Thread {
	public Hashtable HcertCache = null;
	public Hashtable HcertPin = null;
	public Hashtable HcertCardData = null;
	public Hashtable HDispensacionFarmaceutico = null;

	private static Logger logger = Logger.getLogger(CacheThread.class);
	private static long RANGO_TEMPORAL_ESPERA = 900000; // 15 minutos
	// Indica si se puede borrar o no.
	private boolean youCanClean = false;

	static {
		String tiempoStr = Conf.getProperty("cache.tiempo.espera");
		if (tiempoStr != null && !tiempoStr.trim().equals("")) {
			try {
				// The value is in milliseconds. A non-numeric value falls back to the 15 minute
				// default. A negative one makes sleep() in run() throw IllegalArgumentException,
				// which ends the cleaning loop.
				RANGO_TEMPORAL_ESPERA = Long.parseLong(tiempoStr);
			} catch (Exception e) {
				RANGO_TEMPORAL_ESPERA = 900000;
			}
		}
	}

	/** Constructor de la clase*/
	public CacheThread() {
		HcertCache = new Hashtable();
		HcertPin = new Hashtable();
		HcertCardData = new Hashtable();
		HDispensacionFarmaceutico = new Hashtable();
	}

	/** Se aniade una entrada a la cache
	 * 
	 * @param CIP
	 *            String con el identificador del paciente
	 * @param cert
	 *            objeto con el certificado
	 * @param idSlot
	 *            identificador del slot donde esta el certificado utilizado
	 */
	public void addCert(String CIP, Object cert, long idSlot) {
		logger.debug("addCert(). Cacheando certificado publico asociado a la sesion contra el  paciente con Documento "+CIP);
		// Hashtable.put replaces any earlier entry for the same CIP, so re-adding also resets its
		// age. A null CIP or cert throws NullPointerException.
		HcertCache.put(CIP, new DataAwareObject(cert,idSlot));
	}

	/** Se aniade un PIN asociado el equipo 
	 * 
	 * @param CIP
	 *            String con el identificador del paciente
	 * @param pin
	 *            String con el codigo del PIN
	 * @param operation
	 *            codigo de la operacion a la que pertenece el PIN
	 * @param idSlot
	 *            identificador del slot donde esta el certificado utilizado
	 * 
	 * */
	public void addPin(String CIP, String pin, String operation,long idSlot) {
		logger.debug("addPin(). Cacheando PIN asociado a la sesion contra el  paciente con Documento "+CIP);
		// Only PIN entries carry an operation code, which getOperation reads from this same entry.
		HcertPin.put(CIP, new DataAwareObject(pin,operation,idSlot));
	}

	/** Se aniade un Data de tarjeta (incluye NIF/Nombre, Apellido,etc...)
	 * 
	 * @param CIP
	 *            String con el identificador de la tarjeta
	 * @param cardData
	 *            String con los datos de tarjeta
	 * @param idSlot
	 *            identificador del slot donde esta el certificado utilizado
	 * */
	public void addCardData(String CIP, String cardData, long idSlot) {
		logger.debug("addPin(). Cacheando PIN asociado a la sesion contra el  paciente con Documento "+CIP);
		HcertCardData.put(CIP, new DataAwareObject(cardData,idSlot));
	}
	
	
	public void addDispensacion(String codigoDispensacion, String nifFarmaceutico, long idSlot){
		logger.debug("addDispensacion(). Cacheando codigoDispensacion <"+codigoDispensacion+"> al farmaceutico: "+nifFarmaceutico);
		HDispensacionFarmaceutico.put(codigoDispensacion, new DataAwareObject(nifFarmaceutico,idSlot));
	}
	
	/** Recuperacion de un certificado de la cache
	 * 
	 * @param CIP
	 *            String con el identificador del paciente.
	 * @return Object con el certificado o null
	 * */
	public Object getCert(String CIP) {
		Object id = HcertCache.get(CIP);
		if (id == null)
			return null;
		return ((DataAwareObject) id).getObj();
	}

	/** Recuperacion de los datos de tarjeta de la cache
	 * 
	 * @param CIP
	 *            String con el identificador de la tarjeta.
	 * @return Object cadena con los datos de la tarjeta o null
	 * */
	public Object getCardData(String CIP) {
		Object id = HcertCardData.get(CIP);
		if (id == null)
			return null;
		return ((DataAwareObject) id).getObj();
	}

/**
 * Recupera el NIFFarmaceutico de la cache
 * @param codigoDispensacion
 * @return NIF del farmaceutico o null
 */
	public Object getNifDispensacion(String codigoDispensacion) {
		Object id = HDispensacionFarmaceutico.get(codigoDispensacion);
		if (id == null)
			return null;
		return ((DataAwareObject) id).getObj();
	}
	
	/** Recuperacion de un PIN de la cache
	 * 
	 * @param cip
	 *            String con el identificador del PIN
	 * @return String con los datos del pin o null
	 * */
	public Object getPin(String cip) {
		Object id = HcertPin.get(cip);
		if (id == null)
			return null;
		return ((DataAwareObject) id).getObj();
	}
	
	/** Recuperacion de un operation (codigo de la operacion a la que pertenece el PIN) de la cache
	 * 
	 * @param cip
	 *            String con el identificador del PIN
	 * @return String con el codigo de la operacion o null
	 * */
	public String getOperation(String cip) {
		Object id = HcertPin.get(cip);
		if (id == null)
			return null;
		return ((DataAwareObject) id).operation;
	}

	/** Proceso de "pasivacion" (borrado) de la cache
	 * */
	public void run() {
		try {
			// The loop ends only through an exception. After an interrupt, expired entries are no
			// longer removed and remain until cleanByID or a later put.
			while (true) {
				logger.debug("<CACHE> run() Pasivando cache durante "+RANGO_TEMPORAL_ESPERA+" ml");
				sleep(RANGO_TEMPORAL_ESPERA);
				this.clean();
			}
		} catch (InterruptedException e) {
			logger.warn(e);
		} catch (Exception e) {
			logger.warn(e);
		}
	}

	/** Borrado de la cache fisicamente de los datos asociados a una determinada tarjeta
	 * 
	 * @param idSlot identificador del lector asociado a la tarjeta retirada
	 * */
  public void cleanByID(long idSlot) {
    logger.debug("<CACHE> cleanByID() Borrado en la cache del slot: "+idSlot);
    // Removal by slot ignores age and covers all four tables, so everything tied to the withdrawn
    // card goes at once.
    dataAwareCleaning(HcertCache, idSlot);
    dataAwareCleaning(HcertPin, idSlot);
    dataAwareCleaning(HDispensacionFarmaceutico, idSlot);
    dataAwareCleaning(HcertCardData, idSlot);
  }
  
	/** Borrado de la cache fisicamente */
	private void clean() {
		logger.debug("<CACHE> clean() Borrado de la cache activado");
		// Se borran todos los elementos que sean mas viejos a X tiempo

		dataAwareCleaning(HcertCache, RANGO_TEMPORAL_ESPERA,"CIP","HcertCache");
		dataAwareCleaning(HcertPin, RANGO_TEMPORAL_ESPERA,"CIP","HcertPin");
		dataAwareCleaning(HDispensacionFarmaceutico, RANGO_TEMPORAL_ESPERA,"CodigoDispensacion","HDispensacionFarmaceutico");
		dataAwareCleaning(HcertCardData, RANGO_TEMPORAL_ESPERA,"CIP","HcertCardData");
		
		youCanClean = false;

	}
	
	private void dataAwareCleaning(Hashtable hs, long time, String data,String hash){
		logger.debug("<CACHE> dataAwareCleaning() Se procesa "+hash);
		long actual = new Date().getTime();
		// Keys are collected first and removed after the loop, because removing from the Hashtable
		// while walking its keySet iterator would throw ConcurrentModificationException.
		ArrayList tobeRemoved = new ArrayList();
		Iterator it;
		synchronized (hs) {
		it = hs.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			DataAwareObject dao = (DataAwareObject) hs.get(key);
			// An entry expires once more than `time` ms have passed since it was stored. For
			// example, with 900000, an entry stored at 1,000,000 is removed by the first clean
			// after 1,900,000. Because clean() itself runs only every RANGO_TEMPORAL_ESPERA, an
			// entry can live almost twice that long.
			if (actual > (time + dao.getDate())) {
				tobeRemoved.add(key);
			}
		}
		}
		it = tobeRemoved.iterator();
		while (it.hasNext()) {
			// The cast holds because every add method stores String keys.
			String id = (String) it.next();
			logger.debug("<CACHE> dataAwareCleaning() Se elimina el "+data+" "+id+" de la cache "+hash);
			hs.remove(id);
		}

	}
	
	/** Borrado de una entrada de la cache sobre un determinado hash (en base al identificador del lector)
	 * */
	private void dataAwareCleaning(Hashtable hs, long idSlot){
		new Date().getTime();
		ArrayList tobeRemoved = new ArrayList();
		Iterator it;
		synchronized (hs) {
		it = hs.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			DataAwareObject dao = (DataAwareObject) hs.get(key);
			if(dao.idSlot==idSlot){
				logger.debug("<CACHE>  Se elimina la entrada en la cache asociada al slot "+idSlot+" por haber sido retirada la tarjeta");
				tobeRemoved.add(key);
			}
				
		}
		}
		it = tobeRemoved.iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			hs.remove(id);
		}
	}
	
	/**
	 * Se utiliza una clase interna para guardar el objeto en la cache con un par fecha - objeto.
	 *
	 */
	private class DataAwareObject {
		long idSlot = -1;
		long date = -1;
		/**
		 * Entries built without an operation keep "-", so getOperation never returns null for an
		 * existing entry.
		 */
		String operation ="-";
		Object obj = null;

		public DataAwareObject(Object obj, long idSlot) {
			this.obj = obj;
			this.idSlot = idSlot;
			// The age used by the periodic clean counts from construction; there is no refresh on
			// read.
			this.date = (new Date()).getTime();
		}

		public DataAwareObject(Object obj, String operation, long idSlot) {
			this.obj = obj;
			this.idSlot = idSlot;
			this.date = (new Date()).getTime();
			logger.debug("<CACHE> Operation "+operation);
			this.operation = operation;
		}
		
		public long getIdSlot() {
			return idSlot;
		}

		public void setIdSlot(long idSlot) {
			this.idSlot = idSlot;
		}
		public long getDate() {
			return date;
		}

		public void setDate(long date) {
			this.date = date;
		}

		public Object getObj() {
			return obj;
		}
		
		public String getOperation() {
			return operation;
		}

		public void setObj(Object obj) {
			this.obj = obj;
		}
	}

	
}
