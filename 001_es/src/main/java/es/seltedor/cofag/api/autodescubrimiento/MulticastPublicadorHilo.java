package es.seltedor.cofag.api.autodescubrimiento;

import es.seltedor.cofag.api.crypto.ApiCardSession;
import es.seltedor.cofag.api.crypto.CardMaster3;
import es.seltedor.cofag.api.crypto.GenericCardSession;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/** Clase encargada de emitir por un MUlticast a todas las direcciones que le propor
 * el conffg.de esta AUP los datos de las tarjetas activas y la cache local

 *
 */
public class MulticastPublicadorHilo extends Thread {

	private InetAddress group;
	private byte[] buf; //buffer de los datos que se envian
	private int freq; //frecuencia en milis de las emisiones
	private boolean publicarListaOrdenDnis= false;
	MulticastPublicadorHilo() {

		freq = 5000; //frecuencia por defecto

		//reajustamos a la frecuencia leida de configuracion
		String conffrec = Conf.getProperty("multicast.frecuencia.publicador");
		String publicarListaStr = Conf.getProperty("publicar.lista.dnis");
		// Only "1" or "true", in any case, enables publishing the DNI order. A missing value
		// disables it.
		publicarListaOrdenDnis=  publicarListaStr != null &&  (publicarListaStr.equalsIgnoreCase("1") ||publicarListaStr.equalsIgnoreCase("true"));
		if (conffrec != null && !conffrec.isEmpty()) {
			try {
				// The value is taken as milliseconds between emissions, as given. A non-numeric
				// value falls back to 5000.
				freq = Integer.parseInt(conffrec);
			} catch (Exception e) {
				Multicast.mlogger.error("<MULTICAST>::<PUBLICADOR> El dato multicast.frecuencia.publicador no es de tipo numerico. Se usa el valor por defecto de 5 sg");
				freq = 5000;
			}
		}
		Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> Frecuencia del publicador Multicast: " + freq);
	}

	@Override
	public void run() {
		while (true) {//nunca finaliza
             publishCardInfo();
			try {
				// An interrupt is only printed, and the loop keeps publishing.
				sleep(freq);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}


	}

	@SuppressWarnings({ "rawtypes" })
	protected void publishCacheInfo() {

		try {
			StringBuffer data2send = new StringBuffer("");
			//CACHE
			Hashtable ht = Gestor.cache.HcertCache;
			//lanzamos el mensaje con los certificados en cache
			if (ht != null) {

				//solo los certificados
				for (@SuppressWarnings("unchecked")
				Iterator it = ht.keySet().iterator(); it.hasNext();) {
					String cip = (String) it.next();
					data2send.append(cip + "@2@");
				}

				Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> CACHE. Enviando: "
						+ data2send.toString());

				// For example, cache keys k1 and k2 give "CACHEh@2@80@1@k1@2@k2@2@".
				multicast("CACHE" + Multicast.ip + "@2@" + Multicast.puertoAPI + "@1@" + data2send.toString());

			}

		} catch (Exception ex) {
			Multicast.mlogger.error("<MULTICAST>::<PUBLICADOR> CACHE. Error en publicacion cache: "
					+ Util.stack2string(ex));
		}
	}

	protected void publishCardInfo() {

		//TARJETAS
		try {
			if (CardMaster3.sesiones != null) {

				StringBuffer data2send = new StringBuffer("");


				//AÑADIMOS LA IP DE LA VM Y EL PUERTO
				if(publicarListaOrdenDnis && GenericCardSession.dnis != null) {

					String ordenDnis = GenericCardSession.getDnisOrdenToMulticast();
					Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> orden dnis a publicar: "+ordenDnis);
					// Header is ip@2@port@2@dnis@1@, where dnis ends in a comma, for example
					// "h@2@80@2@A,B,@1@". Fields are separated by @2@ and records by @1@.
					data2send.append(Multicast.ip + "@2@" + Multicast.puertoAPI + "@2@" + ordenDnis + "@1@");
				} else {
					data2send.append(Multicast.ip + "@2@" + Multicast.puertoAPI + "@1@");
				}
				Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> Nro Sesiones locales: "
						+ CardMaster3.sesiones.size());
				for (Integer i : CardMaster3.sesiones.keySet()) {
					ApiCardSession acs = CardMaster3.sesiones.get(i);
					// One record per session: key@2@info@2@estado@2@dni@1@.
					String str = i + "@2@" + acs.getInfo() + "@2@" + acs.getEstado() + "@2@" + acs.getDniFarmaceutico() + "@1@";
					Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> datos tarjeta a enviar : " + str);
					data2send.append(str);

				}

				Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> Enviando: "
						+ data2send.toString());

				// The whole message goes out as a single datagram, whose size grows with the
				// number of sessions.
				multicast(data2send.toString());

			} else {
				Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> Sesiones de tarjeta nulas. No se publican datos");
			}
		} catch (Exception ex) {
			Multicast.mlogger.error("<MULTICAST>::<PUBLICADOR> Error en bucle publicacion: "
					+ Util.stack2string(ex));
		}

	}

	/**
	 * Sends one datagram on each interface that has an address matching the prefix. An IOException
	 * on one interface stops the remaining ones and propagates to the caller.
	 */
	private void multicast(String multicastMessage) throws IOException {

		// Get the address that we are going to connect to.
		InetSocketAddress socketAddress = new InetSocketAddress(Multicast.grupo, Multicast.puertoMC);


		// Get a list of this system's network interfaces.
		Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();

		// Iterate through the interfaces.
		while (ifs.hasMoreElements()) {

			//seleccionamos interfaces que cuadren con la máscara

			NetworkInterface xface =  ifs.nextElement();

			// See if any addresses are associated with this interface.
			Enumeration<InetAddress> addrs = xface.getInetAddresses();

			//solo usaremos una ip para mandar los datos
			boolean interfazActiva = false;
			String ip = "";
			while (addrs.hasMoreElements()) {


				InetAddress addr = addrs.nextElement();
				ip = addr.getHostAddress();

				Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> Analizando ip: "
						+ ip);

				// This is a textual prefix test on the address string, not a bitwise mask, and it
				// applies to IPv6 addresses too.
				if (! ip.startsWith(Multicast.mascara) ) {

					Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> la IP: "+ip +" no se ajusta a la mascara");
					//descartamos esta ip y pasamos a la siguiente de la interfaz
					continue;

				}

				//////////////////////////////////////////////////////////
				//nos quedamos solo con la primera ip de la  interfaz


				try (MulticastSocket socket = new MulticastSocket(Multicast.puertoMC)) {
					Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> Se publica en la interfaz: "+
							xface.getDisplayName()+", "+xface.getName()+", ip: "+ip);
					interfazActiva = true;

					// Join one of the multicast groups.
					socket.joinGroup(socketAddress, xface);
					socket.setNetworkInterface(xface);
					buf = multicastMessage.getBytes();
					group = InetAddress.getByName(Multicast.grupo);
					DatagramPacket packet = new DatagramPacket(buf, buf.length, group, Multicast.puertoMC);
					socket.send(packet);
				}


				// Only the first matching address of an interface is used, so each interface sends
				// at most one packet.
				break;  //fin analisis ips de interfaz

			}

			// Logged only when the interface had addresses and none matched; ip holds the last one
			// analysed.
			if(!interfazActiva && !ip.isEmpty()){
				Multicast.mlogger.info("<MULTICAST>::<PUBLICADOR> interfaz descartada: "+
						xface.getDisplayName()+", "+xface.getName()+", ip: "+ip);
			}
		}
	}
}
