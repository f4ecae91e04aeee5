/*
 * Keeps KeyStore objects in one static map keyed by a DN string, shared by every caller; adding an
 * existing DN replaces its KeyStore.
 */
package es.seltedor.cofag.api.crypto.util;

import java.security.KeyStore;
import java.util.HashMap;

public class CacheSesionesCriptograficas {
	
	private static HashMap<String,KeyStore> sesiones = new HashMap<String,KeyStore>(); 
	
	public static void addProv(String dn, KeyStore ks){
		sesiones.put(dn, ks);
		
	}
	public static KeyStore getProv(String dn){
		return sesiones.get(dn);
		
	}
	public static void removeProv(String dn){
		sesiones.remove(dn);
		
	}
	 

}
