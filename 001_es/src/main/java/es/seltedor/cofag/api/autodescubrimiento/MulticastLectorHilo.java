/*
 * Background thread that joins the configured multicast group and turns each datagram into the
 * sender's entry in the Multicast singleton. Datagrams starting with the cache header go to
 * trataLecturaCache and all others go to trataLecturaTarjetas. Both split on SEPARATOR1 into a
 * host block and item blocks, then on SEPARATOR2 into fields. Each replaces whatever was stored
 * for that host, so the latest message always wins. Datagrams whose host field equals the local
 * host address or Multicast.ip are dropped. The thread reads the static grupo, puertoMC, mascara
 * and ip, so Multicast.init sets these before calling start.
 */
package es.seltedor.cofag.api.autodescubrimiento;

import es.seltedor.cofag.api.crypto.GenericCardSession;
import es.seltedor.cofag.api.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class MulticastLectorHilo extends Thread
{

    /**
     * Buffer de lectura multicast
     */
    protected byte[] buf     = new byte[1024];


    MulticastLectorHilo()
    {
    }

    /**
     * Hilo de lectura
     */
    @Override
    public void run()
    {
        Multicast.mlogger.info("<MULTICAST>::<LECTOR> Inicio lector");
        InetAddress group = null;
        MulticastSocket socket = null;
        // This loop never ends. After an IOException, or after a pass over the interfaces finds no
        // address matching the mask, the finally block runs and the thread waits five seconds
        // before scanning again.
        while (true)
        {
            try
            {

                InetSocketAddress  socketAddress = new InetSocketAddress(Multicast.grupo, Multicast.puertoMC);

                Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();

                for (; ifs.hasMoreElements();)
                {
                    NetworkInterface xface = ifs.nextElement();
                    Enumeration<InetAddress> addrs = xface.getInetAddresses();
                    for (; addrs.hasMoreElements();)
                    {
                        InetAddress addr = addrs.nextElement();
                        String ip = addr.getHostAddress();
                        Multicast.mlogger.info("<MULTICAST>::<LECTOR> interfaz local " + ip);
                        if (ip.startsWith(Multicast.mascara))
                        {
                            Multicast.mlogger.info("<MULTICAST>::<LECTOR> interfaz VALIDA: " + xface.getDisplayName() + ", "
                                    + xface.getName() + ", ip: " + ip);

                            // The socket is bound to the multicast port but joins the group only
                            // on the matching interface, which limits where group traffic is
                            // received.
                            socket = new MulticastSocket(Multicast.puertoMC);
                            // The group address is kept only for leaveGroup in the finally block.
                            group = InetAddress.getByName(Multicast.grupo);
                            socket.joinGroup(socketAddress, xface);

                            while (true)
                            {

                                // The same 1024-byte buffer is reused for every packet, and a
                                // longer datagram is truncated. The String on the next step copies
                                // the bytes out before the next receive overwrites them.
                                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                                socket.receive(packet);

                                String received = new String(packet.getData(), 0, packet.getLength());


                                // The header is stripped before parsing, so the cache parser sees
                                // only the host and cip blocks.
                                if(received.startsWith(Multicast.HEADERCACHE))
                                {
                                    trataLecturaCache(received.substring(Multicast.HEADERCACHE.length()));
                                }
                                else
                                {
                                    trataLecturaTarjetas(received);
                                }


                            }

                        }
                        else
                        {
                            Multicast.mlogger.info("<MULTICAST>::<LECTOR> Se  interfaz DESCARTADA por no ajustarse a la mascara: " + xface.getDisplayName() + ", "
                                    + xface.getName() + ", ip: " + ip);
                        }

                    }

                }

            }
            catch (java.io.IOException ex)
            {
                Multicast.mlogger.error("<MULTICAST>::<LECTOR> Error" + Util.stack2string(ex));
            }
            finally
            {
                if (socket != null)
                {
                    try
                    {
                        socket.leaveGroup(group);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    socket.close();
                }
            }
            try
            {
                // The pause keeps the loop from spinning when no interface matches or the socket
                // keeps failing.
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /** Lee, trae los datos de mensajes de cache, tokenizar y agregarlo en caso de ser de un cliente
     * remoto.
     *
     * ip@2@puerto@1@cip@2@cip@2@cip
     * @param lectura
     */
    void trataLecturaCache(String lectura)
    {
        Multicast.mlogger.info("<MULTICAST>::<LECTOR CACHE> Nueva lectura: " + lectura);
        String[]d = lectura.split(Multicast.SEPARATOR1);//el primero sera ip:puerto

        String[] datosHost = d[0].split(Multicast.SEPARATOR2);
        try
        {
            // If getLocalHost fails, the exception is only printed and the Multicast.ip test is
            // never reached, so the message is processed even if it came from this machine.
            if(InetAddress.getLocalHost().getHostAddress().equals(datosHost[0])
                    || Multicast.ip.equals(datosHost[0]))
            {
                return;
            }
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        //Si el equipo aparece en la lista de tarjetas, debemos borrar
        //los datos anteriores antes de poner nuevos

        Multicast.mlogger.info("<MULTICAST>::<LECTOR CACHE> se borran los datos actuales para el equipo: " + d[0]);
        // The old entry is removed before anything is added. A message with no cip block, or an
        // empty one, therefore clears that host's cache list.
        Multicast.getInstance().removeCacheSession(d[0]);


        // Only d[1] is read, and any further SEPARATOR1 blocks are ignored.
        if (d.length >1 )
        {
            ArrayList<String> sr = new  ArrayList<String>();

            String[] dinterno = d[1].split(Multicast.SEPARATOR2);

            for (int i = 0; i < dinterno.length; i++) {
                sr.add(dinterno[i] );
            }

            //si no hay datos, no tiene sentido actualizar la cosa
            if (!sr.isEmpty())
            {
                Multicast.getInstance().addCacheSession(d[0],sr);
            }

        }

        Multicast.getInstance().printRemoteData();

    }





    /**
     * ip@2@puerto[@2@dnis]@1@id@2@info@2@estado[@2@dni]@1@id@2@info@2@estado[@2@dni]
     */
    public void trataLecturaTarjetas(String lectura)
    {

        try
        {
            Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> Nueva lectura: " + lectura);
            String[]d = lectura.split(Multicast.SEPARATOR1);//el primero sera ip:puerto

            //obtenemos host y puerto
            String[] datosHost = d[0].split(Multicast.SEPARATOR2);
            // The optional third host field is passed on before the self-check. This means a
            // message from this machine still updates that order.
            if (datosHost.length == 3)
            {
                GenericCardSession.setDnisOrdenFromMulticast(datosHost[2]);
            }


            Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> analizando si tenemos que descartar la lectura");
            // Two self-checks run here: one against the resolved local host address and one
            // against the IP chosen by mask in Multicast.init. Either match drops the whole
            // message.
            if(InetAddress.getLocalHost().getHostAddress().equals(datosHost[0]) )
            {
                String a = InetAddress.getLocalHost().getHostAddress();
                Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> local Host " +a  + " es identico a host de entrada " + datosHost[0] +", se descarta la lectura" );
                return;
            }

            else if(Multicast.ip.equals(datosHost[0]))
            {
                Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> local Host multicast " + Multicast.ip+ " es identico a host de entrada " + datosHost[0] +", se descarta la lectura" );
                Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> multicast.IP : " + Multicast.ip );
                Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> host entrada : " + datosHost[0] );
                Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> Se descarta el tarjeta de host : " + datosHost[0] + " Por trararse de una tarjeta local");
                return;
            }

            Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> Host " +datosHost[0]+ " valido como host de tarjetas remoto" );

            //cargamos los datos de tarjeta
            ArrayList<ApiCardSessionRemota> sr = new  ArrayList<ApiCardSessionRemota>();
            // Every block after index 0 is one card. A bad block is logged and skipped and the
            // rest are still added; a block is bad when it has fewer than three fields, its raw
            // info has fewer than three dash fields, or its id or port is not numeric.
            for( int i = 1; i<d.length; i++)
            {
                String tarjeta=null;
                try
                {
                    tarjeta = d[i];
                    //id@2@info@2@estado[@2@dni]

                    String[] datosSesion = tarjeta.split(Multicast.SEPARATOR2);


                    ApiCardSessionRemota remota = null;

                    //con dni del farmaceutico
                    if (datosSesion.length ==4)
                    {
                        // Four fields carry the holder's identifier. For example,
                        // "3@2@x-A-B@2@1@2@123" gives id 3, state "1" and identifier "123".
                        remota = new ApiCardSessionRemota(datosHost[0] ,datosHost[1], datosSesion[0], datosSesion[1] ,  datosSesion[2],   datosSesion[3]);
                    }
                    else
                    {
                        // With three fields, or with five or more, no identifier is stored, and
                        // any fields after the third are ignored.
                        remota = new ApiCardSessionRemota(datosHost[0] ,datosHost[1], datosSesion[0], datosSesion[1] ,  datosSesion[2] ,   null );
                    }
                    sr.add(remota);
                }
                catch(Exception e)
                {
                    Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> Error analizando la cadena " + tarjeta + " , Error: " + Util.stack2string(e));
                }


            }

            //Si el equipo aparece en la lista de tarjetas, debemos borrar
            //los datos anteriores antes de poner nuevos
            Multicast.getInstance().removeCardSession(datosHost[0]);

            //si no hay datos, no tiene sentido actualizar la cosa
            if (!sr.isEmpty())
            {

                // The removal before this add is a separate synchronized call. A message with no
                // valid card therefore leaves the host with no sessions, and a reader between the
                // two calls sees the host missing.
                Multicast.getInstance().addCardSession(datosHost[0], sr);
            }

            Multicast.getInstance().printRemoteData();


        }
        catch(Exception e)
        {
            // Errors here are caught and logged so that one bad datagram does not stop the receive
            // loop.
            Multicast.mlogger.info("<MULTICAST>::<LECTOR TARJETAS> Error no esperado " + Util.stack2string(e));
        }
    }
}
