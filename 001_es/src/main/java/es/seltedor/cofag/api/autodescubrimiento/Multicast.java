package es.seltedor.cofag.api.autodescubrimiento;

import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Clase singleton para almacenar las sesiones de tarjetas remotas
 * 
 */
public class Multicast
{
    /** Identificador de los mensajes generados o leidos al trabajar con implementacion multicast
     */
    public static final Logger mlogger     = Logger.getLogger("multicast");
    static Logger              logger      = org.apache.log4j.Logger.getLogger(Multicast.class);



    /** Puerto del API local
     */
    public static String puertoAPI;

    /**
     * Es la ip del equipo local que coincide con la mascara,
     * o la ip por defecto si ninguna coincide
     */
    public static String ip;



    /** Separador de datos en mensajes multicast.
     *  Tiene por objeto separar los datos del equipo de los datos de cada tarjeta.
     */
    public final static String SEPARATOR1 = "@1@";

    /** Separador de datos en mensajes multicast.
     *  Tiene por objeto separar los campos dentro de cada bloque
     */
    public final static String SEPARATOR2 = "@2@";

    public static final String HEADERCACHE = "CACHE";


    /** Codigo de red de la IP.vvv.nnn donde vvv.nnn es variable y debe especificarse en
     * el archivo de configuracion.
     * Indica que red es la que se tendra en cuenta a la hora de instalar el generador multicast.
     * Ej. 192.168
     */
    public static String         mascara;

    /** Grupo multicast
     */
    public static String         grupo;

    /** Puerto multicast, no de la aplicacion
     */
    public static int            puertoMC;

    private static Multicast   instance = null;

    public static boolean      active   = false;


    /**
     * key: ip
     * valor;  sessiones
     */
    private java.util.HashMap<String ,ArrayList<ApiCardSessionRemota>> sesionesTarjeta = null;

    /**
     * key: ip
     * valor: cips
     */
    private java.util.HashMap<String ,  ArrayList<String> > sesionesCache = null;



    public MulticastLectorHilo    lectorHilo;
    public MulticastPublicadorHilo publicadorHilo;


    public static void staticInit(int API_MODE, String puertoApi)
    {

        if ( API_MODE == 3)
        {
            return;
        }

        if (Conf.getProperty("multicast.activo") == null ||
                (   !Conf.getProperty("multicast.activo").equals("1")  &&
                        !Conf.getProperty("multicast.activo").equalsIgnoreCase("true")
                )
                )
        {
            Multicast.mlogger.info("<MULTICAST>:: No se activa multicast al no estar configurado como activo en el fichero config.xml");
            active = false;
            return;
        }
        else
        {
            logger.info("<MULTICAST> Se activa multicast");
            active = true;
        }

        mascara = "192.168.";
        grupo   = "230.0.0.0";
        puertoMC= 8888;
        puertoAPI = puertoApi;

        String confmascara = Conf.getProperty("multicast.mascara");
        if( confmascara != null && !confmascara.isEmpty() )
        {
            mascara = confmascara;
        }

        String confgrupo = Conf.getProperty("multicast.grupo");
        if( confgrupo != null && !confgrupo.isEmpty() )
        {
            grupo = confgrupo;
        }

        String confpuertoMC = Conf.getProperty("multicast.puerto");
        if( confpuertoMC != null && !confpuertoMC.isEmpty() )
        {
            puertoMC = Integer.parseInt(confpuertoMC);
        }


        if (API_MODE != 3 && active)
        {
            logger.info("<MULTICAST> SI Activo");
            try
            {
                Multicast.getInstance().init();
            }
            catch (Exception e)
            {
                logger.error("<MULTICAST> Error en inicializacion: " + Util.stack2string(e));
            }
        }
        else
        {
            logger.info("<MULTICAST> NO Activo");
        }



    }



    private Multicast()
    {
    }

    /**Implementacion de singleton
     *
     * @return la unica instancia de esta clase
     */
    public static Multicast getInstance()
    {

        if (instance == null)
        {
            instance = new Multicast();
        }

        return instance;
    }




    /**
     * Devuelve el identificador de la primera tarjeta remota
     * @return
     */
    public String getSessionIdStrData()
    {

        mlogger.info("<MULTICAST>::<TARJETA> Sesiones remotas: " + flat);

        String[] t1= flat.get(0).split("##");
        String[] t2 = t1[0].split("-");
        mlogger.info("<MULTICAST>::<TARJETA> Devolviendo " + t2[0]);

        return t2[0] ;
    }



    /** Devuelve el servidor remoto (ip@puerto) que tiene en cache el cip indicado
     *
     * @param cip
     * @return el servidor remoto, o null si no se encuentra
     */
    public synchronized String getCacheData(String cip)
    {


        if (active)
        {

            mlogger.info("<MULTICAST>::<CACHE> Documentos remotos: " + sesionesCache);

            for (String ippuerto : sesionesCache.keySet())
            {
                ArrayList<String> list = sesionesCache.get(ippuerto);
                if (list != null && list.contains(cip))
                {
                    //sistema:puerto a devolver
                    String[] datosHost = ippuerto.split(SEPARATOR2);
                    String ret = datosHost[0] + "@" + datosHost[1];
                    mlogger.info("<MULTICAST>::<CACHE> Se ha encontrado informacion de cache para el cip [" + cip + "] el el servidor " + ret);
                    return ret;
                }
            }
        }



        return null;
    }
    
    private ArrayList<String> flat;


    private void updateFlatInfo()
    {
        ArrayList<String> temp= new ArrayList<String>();
        
        //recogemos los datos de todas las tarjetas
        for( String ip :sesionesTarjeta.keySet()   )
        {
        	ArrayList<ApiCardSessionRemota> si = sesionesTarjeta.get(ip); 
        	for( ApiCardSessionRemota s : si)
        	{
        		temp.add(s.getInfo()+"##"+s.getSessionState());
        	}
        }
        
        flat = temp;
        
        
    }

    /** Devuelve la informacion de las tarjetas remotas
     *
     * @return todas las sesiones de tarjetas remotas
     */
    public synchronized List<ApiCardSessionRemota> getRemoteSessions()
    {
    	
    	       
        
    	if( sesionesTarjeta == null )
    	{
    		return null;
    	}
 
    	ArrayList<ApiCardSessionRemota> temp= new ArrayList<ApiCardSessionRemota>();
    	
    	//recogemos las sesiones de todos los equipos
        for( String ip :sesionesTarjeta.keySet()   )
        {
        	ArrayList<ApiCardSessionRemota> si = sesionesTarjeta.get(ip); 
        	for( ApiCardSessionRemota s : si)
        	{
        		temp.add(s);
        	}
        }
        
        
        return temp;
    }





    public synchronized void removeCardSession(String ip){
        sesionesTarjeta.remove(ip);
        updateFlatInfo();
    }




    public synchronized void removeCacheSession(String ip)
    {
        sesionesCache.remove(ip);
    }




    public synchronized void addCardSession(String ip, ArrayList<ApiCardSessionRemota> sessions)
    {
        sesionesTarjeta.put(ip,sessions);
        updateFlatInfo();
    }




    public synchronized void addCacheSession(String ippuerto, ArrayList<String> cips)
    {
        sesionesCache.put(ippuerto, cips);
    }




    public int getRemoteSessionsNumber()
    {

        if (active)
        {

            mlogger.info("flat " + flat.size());
            return flat.size();

        }

        return 0;
    }




    public synchronized void printRemoteData()
    {
    	
        mlogger.info("<MULTICAST>::<TARJETA> LISTADO");
        mlogger.info("[");
        for( String ip : sesionesTarjeta.keySet() )
        {
        	ArrayList<ApiCardSessionRemota> si = sesionesTarjeta.get(ip);
        	mlogger.info("<MULTICAST>::<TARJETA> IP ["+ip+"] = nro tarjetas: "+si.size() );
        	mlogger.info("\t" + si);
        }
        mlogger.info("]");
        
        
        mlogger.info("<MULTICAST>::<CACHE> LISTADO");
        mlogger.info("[");
        for( String ip : sesionesCache.keySet() )
        {
        	ArrayList<String> si = sesionesCache.get(ip);
        	mlogger.info("<MULTICAST>::<CACHE> IP ["+ip+"] = nro tarjetas: "+si.size() );
        	mlogger.info("\t" + si);
        }
        mlogger.info("]");
    }


    public boolean isReady = false;
    public void publishAll()
    {
        logger.info("<Multicast>. Main se procede a publicar la informacion de las tarjetas multicast");
        logger.info("<Multicast>. active: " + active);
        logger.info("<Multicast>. isReady: " + isReady);
        if (active && isReady)
        {
            publicadorHilo.publishCardInfo();
            publicadorHilo.publishCacheInfo();
        }
    }

    public void publishCache()
    {
        if (active)
        {
            publicadorHilo.publishCacheInfo();
        }
    }




    /** Intenta encontrar la IP correspondiente a la mascara, pero si falla devuelve la IP
     * en la que se ejecuta el API local
     * @throws java.lang.Exception
     */
    private String findLocalIP() throws Exception
    {

        Multicast.mlogger.info("<MULTICAST>:: Descubrimiento de IP, Mascara de filtro " + Multicast.mascara);
        Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
        for( ; ifs.hasMoreElements() ; )
        {
            NetworkInterface xface = ifs.nextElement();
            Enumeration<InetAddress> addrs = xface.getInetAddresses();
            String ip = "";
            for( ; addrs.hasMoreElements() ; )
            {
                InetAddress addr = addrs.nextElement();
                ip = addr.getHostAddress();
                Multicast.mlogger.info("<MULTICAST>:: Descubrimiento de IP, analizado IP " + ip);
                if( ip.startsWith(mascara) )
                {
                    Multicast.mlogger.info("<MULTICAST>:: Configuracion, IP de publicacion " + ip);
                    return ip;
                }
            }
        }
        
        String defaultIP = InetAddress.getLocalHost().getHostAddress();
        Multicast.mlogger.info("<MULTICAST>:: Usando IP por defecto " + defaultIP);
        return defaultIP;
    }


    private void init() throws Exception
    {
        sesionesTarjeta = new java.util.HashMap<String ,  ArrayList<ApiCardSessionRemota> >();
        sesionesCache    = new java.util.HashMap<String ,  ArrayList<String> >();
        flat = new  ArrayList<String>();

        ip = findLocalIP();

        Multicast.mlogger.info("<MULTICAST>:: Configuracion, Mascara " + mascara + ", grupo: " + grupo + ", puerto Multicast: " + puertoMC);
        lectorHilo = new MulticastLectorHilo();
        publicadorHilo = new MulticastPublicadorHilo();
        lectorHilo.start();
        publicadorHilo.start();
        isReady = true;
    }

    public static String IdTail = null;



    /**
     *
     * Cuando nu usuario especifica que no quiere esperar por el identificador que cliente
     * que ha ejecutado de manera local en el servidor
     * Se "marca" ese identificador para que a la hora de publicar las cartas si se detecta ese
     * identificador se publique como que no esta disponible.
     */
    public synchronized void refrescoLocal()
    {
        if (IdTail != null)
        {
        	for( String ip :sesionesTarjeta.keySet()   )
            {
            	ArrayList<ApiCardSessionRemota> si = sesionesTarjeta.get(ip); 
            	for( ApiCardSessionRemota s : si)
            	{
            		if (String.valueOf(s.getId()).equals(IdTail))
                    {
                        s.setSessionState("0");
                        break;
                    }
            	}
            }
        	
            IdTail = null;
        }
    }



}
