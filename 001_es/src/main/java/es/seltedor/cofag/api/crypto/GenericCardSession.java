package es.seltedor.cofag.api.crypto;

import es.seltedor.cofag.api.util.Conf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class GenericCardSession implements Comparable<GenericCardSession> {

	static Logger logger = Logger.getLogger(GenericCardSession.class);

	//solo contendra valores o DNI o nombre
	private  enum  SORTING{DNI, NOMBRE};
	//por defecto se ordenaran por nombre
	private   static SORTING sorting;

	//contendra los dnis de las tarjetas por orden de prioridad
	public static List<String> dnis = null;

	/*
	 * se lee el multicast recibido para obtener los dnis a usar como orden de las tarjetas
	 * */
	public static  void setDnisOrdenFromMulticast(String multicastDnis){

		logger.info("setDnisOrdenFromMulticast. Lista multicast entrante: "+multicastDnis);
		//ignoramos la información multicast si tenemos configurada una lista de dnis local
		String dnisPrioritarios = Conf.getProperty("ordenacion.tarjetas.lista");
		if(dnisPrioritarios==null) {
			//recorremos los dnis recibidos ya ordenados
			dnis = new ArrayList<>();
			for (String s : multicastDnis.split(",")) {
				dnis.add(s);
			}
		}
	}

	/*
	 * se genera la lista de dnis, separados por comas, a enviar por multicast
	 * */
	public static  String getDnisOrdenToMulticast(){

		// Every entry gets a trailing comma, so [A, B] gives "A,B,". Requires dnis to be non-null.
		String res  = "";
		for(String dni : dnis ){
			res +=  dni  + ',';
		}

		return res;

	}

	public abstract String getFlatInfo();

	//informacion de la tarjeta
	protected String info = null;
	//dni del farmaceutico
	protected String dniFarmaceutico = null;
	//identificador de la tarjeta
	protected String tokenId;

	protected String nombreFarmaceutico;

	/**
	 * Cards whose DNI is not in the list keep 1000, so they sort after listed cards, whose
	 * positions start at 1.
	 */
	protected int orden = 1000;


	static{

		// If the property is missing, sorting stays null and compareTo falls through to name
		// ordering.
		String orden = Conf.getProperty("ordenacion.tarjetas");
		if(orden !=null){

			if(orden.trim().equalsIgnoreCase(SORTING.DNI.name())){
				logger.warn("<CARD SORT> Ordenacion por DNI activa");
				sorting = SORTING.DNI;

			}else if(orden.trim().equalsIgnoreCase(SORTING.NOMBRE.name())){
				logger.warn("<CARD SORT> Ordenacion por nombre activa");
				sorting = SORTING.NOMBRE;
			}else {
				sorting = SORTING.NOMBRE;//por defecto se ordenará por nombre
				logger.warn("<CARD SORT> EL tipo de ordenacion "+orden+" No esta contemplado en la API. Actualmente solo se admiten los tipos DNI y NONBRE.");
			}
		}

		//recogida dnis ordenados
		String dnisPrioritarios = Conf.getProperty("ordenacion.tarjetas.lista");

		if(dnisPrioritarios!=null) {

			String[] arr = dnisPrioritarios.split(",");
			// Entries are not trimmed, so "A, B" stores " B", which never matches a DNI. The list
			// has a fixed size.
			dnis = Arrays.asList(arr);
			//ahora el dni prioritario de cada tarjeta es el orden en esta lista, mas 1
			logger.warn("<CARD SORT> Lista de DNIs prioritarios " + dnis);
		}
	}


	public String getNombreFarmaceutico() {
		return nombreFarmaceutico;
	}

	public void setNombreFarmaceutico(String nombreFarmaceutico) {
		this.nombreFarmaceutico = nombreFarmaceutico;
	}

	public String getDniFarmaceutico() {
		return dniFarmaceutico;
	}

	public void setDniFarmaceutico(String dniFarmaceutico) {

		//una vez pisado el dniFarmaceutico (que ahora sera fidedigno respecto al obtenido de la tarjeta)
		//establecemos su prioridad
		//ahora el dni prioritario de cada tarjeta es el orden en esta lista, mas 1

		if(dnis!=null) {

			//indexOf es de base 0
			if (dnis.indexOf(dniFarmaceutico) != -1) {

				// For the list [A, B, C], DNI "C" gets orden 3. An unlisted DNI keeps its previous
				// orden.
				this.orden = dnis.indexOf(dniFarmaceutico) + 1;
			}
			logger.warn("<CARD SORT> orden "+dniFarmaceutico+" en la lista: "+dnis+" es " + this.orden);
		}else{
			logger.warn("<CARD SORT> no hay lista de dnis ");
		}
		this.dniFarmaceutico = dniFarmaceutico;

	}

	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getTokenId() {
		return tokenId;
	}
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}


	@Override
	public int compareTo(GenericCardSession o) {

		//la ordenacion por orden tiene prioridad sobre cualquier tipo de ordenacion ya activa en el sistema
		if( dnis!= null ){

			logger.debug("<CARD SORT> la lista de dnis NO es nula: "+dnis);
            logger.debug("<CARD SORT> Orden de la tarjeta "+getDniFarmaceutico()+", "+getOrden());
			// Values are positions from 1 upward or 1000, so the subtraction cannot overflow.
			return getOrden()-o.getOrden();

		}else{

			//ordenacion por DNI
			if(sorting == SORTING.DNI){
				logger.debug("<CARD SORT> lista de dnis nula, ordenacion por DNI activa");
				// Both sessions need a non-null DNI here, just as the name branch below needs
				// non-null names.
				return getDniFarmaceutico().compareTo(o.getDniFarmaceutico());
			}else{
				logger.debug("<CARD SORT> ordenacion por nombre activa");
				return getNombreFarmaceutico().compareTo(o.getNombreFarmaceutico());
			}
		}
	}

	public int getOrden() {
		return orden;
	}

	public static void sortSessions(ArrayList<GenericCardSession> sessions){

		for(GenericCardSession s:sessions )	logger.info(s.dniFarmaceutico +", "+s.orden);

		// The sort is stable, so sessions that compare equal keep their input order.
		Collections.sort(sessions);
	}
}
