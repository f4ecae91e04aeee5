package es.seltedor.cofag.api.crypto;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

/**
 * Clase para el manejo de tarjetas con un único módulo PKCS#11. Se cargan todos los slots del módulo.
 *
 */
public class CardMasterSingle extends CardMasterVirtual
{
	/**
	 * Módulo de PKCS#11 de la tarjeta.
	 */
	static Module pkcs11Module = null;
	
	/**
	 * Hilo que se encarga de la gestión de las tarjetas.
	 */
	private static Fio hiloGestion = null;
	
	/**
	 * Sesiones disponibles.
	 */
	private static HashMap<Long, ApiCardSession> sesiones = new HashMap<Long, ApiCardSession>();	
	
	/**
	 * Slots disponibles.
	 */
	private static Slot[] slotsestaticos = null;
	
	
	static
	{
		try
		{
			if ( !Util.entornoTarjetaMultiDriver())
        		init();
		}
		catch (APIException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Inicializa el módulo PKCS#11, abre las sesiones de las tarjetas y arranca el hilo de gestión.
	 */
	public static void init()
	{
		logger.debug("init() Inicio");
		sesiones.clear();
		
		/* Si existe la propiedad ${env}.pkcs.module.name.multi se usa ese módulo (modo multitarjeta);
		 * en caso contrario se usa el de ${env}.pkcs.module.name. */
		
		String pkcsModuleName= null;
		
		try
		{
			String multimodule = Conf.getProperty(Util.getEnv()+".pkcs.module.name.multi", false);
			
			if ( multimodule != null)	// Modo multitarjeta
			{
				pkcsModuleName = Conf.getProperty(Util.getEnv()+".pkcs.module.name.multi", true);
			}
			else
			{
				// Modo normal. Se obtiene el nombre del modulo para usarlo luego.
				pkcsModuleName = Conf.getProperty(Util.getEnv()+".pkcs.module.name", true);
			}
			
			logger.debug("CardMasterSingle.init() driver a utilizar "+pkcsModuleName);
			pkcs11Module = Module.getInstance(pkcsModuleName);
			pkcs11Module.initialize(null);
		}
		catch (Exception e)
		{
			logger.error("init() Error "+e);
			return;
		}
		
		
		try
		{
			/** Se cargan todos los slots disponibles. */
			slotsestaticos = pkcs11Module.getSlotList(false);
			logger.info("init() <APICardManager> Numero slots detectados: "+slotsestaticos.length);
		}
		catch (TokenException e)
		{
			String msg = "CardMasterSingle.init(). Error durante la inicializacion de la sesion PKCS#11.\n "+e.getMessage()+"\n"+e.getEncapsulatedException();
			logger.info(msg+Util.stack2string(e));
			return;
		}
		
		logger.debug("<APICardManager> init() Inicio lectura de tarjetas");
		
		/** Se recorren todos los slots disponibles y se exploran para obtener las informaciones pertienentes
		 * que se guardará en sesiones. */
		Session localSession;
		for (int i = 0 ; i < slotsestaticos.length ; i++)
		{
			try
			{
				// Comprueba si hay algo en el slot actual, es decir haya tarjeta y se puede inicializar una sesión.
				if (slotsestaticos[i].getToken() != null)
				{
					// Abre la sesión.
					localSession= slotsestaticos[i].getToken().openSession(true, false, null, null);
					if (localSession == null)
					{
						logger.info("<APICardManager> init() Sesion nula");
					}
					else
					{
						logger.info("<APICardManager> init() Añadiendo sesion no nula <"+localSession.getToken().getTokenID()+">");
						logger.info("<APICardManager> init() Datos:\n"+localSession.getModule().getInfo().toString());
						logger.info("<APICardManager> init() PIN bloqueado: "+localSession.getToken().getTokenInfo().isUserPinLocked());
					}
					
					// Se registra el token del slot como en uso para el módulo.
					if (tokensInUse.containsKey(pkcsModuleName))
					{
						HashMap<Long, Integer> hashm = tokensInUse.get(pkcsModuleName);
						hashm.put(slotsestaticos[i].getSlotID(), slotsestaticos[i].getToken().getTokenInfo().hashCode());
					}
					else
					{
						HashMap<Long, Integer> hashm = new HashMap<Long, Integer>();
						hashm.put(slotsestaticos[i].getSlotID(), slotsestaticos[i].getToken().getTokenInfo().hashCode());
						tokensInUse.put(pkcsModuleName, hashm);
					}
					
					// Se carga a nivel del API la sesión de tarjeta.
					ApiCardSession acs = null;
					try
					{
						acs = new ApiCardSession(slotsestaticos[i],pkcsModuleName,localSession);
					}
					catch (APIException e)
					{
						logger.error("Error generando sesion de tarjeta: "+e);
						if (localSession != null)
							localSession.closeSession();
						acs = null;
					}

					if(acs!=null)
					{
						sesiones.put(localSession.getToken().getTokenID(),acs);		
					}
				}
			}
			catch (TokenException e)
			{
				e.printStackTrace();
			}
		}
		logger.debug("<APICardManager> init() fin lectura de tarjetas");
		
		// Si no está en marcha se inicia el hilo de gestión de tarjetas; si ya existe se le pasan las sesiones.
		if(hiloGestion == null)
		{
			logger.info("<APICardManager> init() Hilo de gestión de tarjeta nulo, Se crea");	
			hiloGestion = new Fio(pkcs11Module,sesiones,pkcsModuleName);
			hiloGestion.start();
		}
		else
		{
			logger.info("<APICardManager> init() Hilo de gestión de tarjeta no nulo, se pasan las sesiones");
			hiloGestion.setSesiones(sesiones);
		}
	}
	
	@Override
	public void initCardSession(String chosenCard) throws APIException
	{
		try
		{
			if(chosenCard!=null)
			{
				Long chosenCardLong = new Long(chosenCard);
				logger.debug("initCardSession() Tarjeta de lista = <"+chosenCard+">");			
				session = sesiones.get(chosenCardLong).getSession();
				idSlot = chosenCardLong;
			}
			else
			{
				Long l = (Long)sesiones.keySet().toArray()[0];
				session = sesiones.get(l).getSession();
			}
			
			if (SLOTS_IN_USE.contains(session.getToken().getTokenID()))
			{
				String msg = "CardMasterSingle.initCardSession() Error. La tarjeta seleecionada esta en Uso. \n ";
				throw new APIException("9990506",msg,"API");	
			}
			else
			{
				logger.info("initCardSession() Añadiendo ["+session.getToken().getTokenID()+"] a los slots usados");
				SLOTS_IN_USE.add(session.getToken().getTokenID());
			}
			try
			{
				String dp="-------------------------------------------------------------------\n";
				dp+="<TOKEN> isTokenInitialized "+Boolean.toString(session.getToken().getTokenInfo().isTokenInitialized())+"\n";
				dp+="<TOKEN> isClockOnToken     "+Boolean.toString(session.getToken().getTokenInfo().isClockOnToken())+"\n";
				dp+="<TOKEN> token as string    "+session.getToken().getTokenInfo().toString()+"\n";
				dp+="<TOKEN> isTokenPresent     "+Boolean.toString(session.getToken().getSlot().getSlotInfo().isTokenPresent())+"\n";
				dp+="<TOKEN> slot as string     "+session.getToken().getSlot().getSlotInfo().toString()+"\n";
				dp+="-------------------------------------------------------------------\n";
				logger.debug("initCardSession() \n"+dp);
			}
			catch (Exception e)
			{
				logger.error("initCardSession() Error al acceder a los datos de la tarjeta para pintar datos en modo debug"+e);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			String msg = "CardMasterSingle.initCardSession(). Error. Manipulacion de tarjetas/lectores durante operacion API. \n "+e.getMessage()+"\n";
			throw new APIException("9990505",msg,"API");
		}
	}
	
	/**
	 * Devuelve el número de tarjetas leidas.
	 * @return int numero de tarjetas leidas
	 * @throws APIException
	 */
	@Override
	public int getAvailableCards() throws APIException
	{
		return	sesiones.keySet().size();
	}    
	
	@Override
	public int getAvailableSlots()
    {
    	logger.info("getAvailableSlots() En uso "+SLOTS_IN_USE);
		int res= 0;
		
		for (Long lo : sesiones.keySet())
		{
			if(!SLOTS_IN_USE.contains(lo))
			{
				res++;
			}
		}
		
		return res;
    }
	
	
	/**
	 * Recoge la información y el estado de los certificados disponibles.
	 * @return ArrayList<String> informacion de los certificados.
	 * @throws APIException
	 */
	@Override
	public synchronized ArrayList<String> getCertificatesInfo() throws APIException
	{
		try
		{		
			ArrayList<String>	info = new ArrayList<String>();
			ApiCardSession localSession = null;
			
			for (Long lo: sesiones.keySet())
			{
					localSession = sesiones.get(lo);
					info.add(localSession.getInfo()+"##"+localSession.getEstado());
			}
			return info;
		}
		catch (ConcurrentModificationException e)
		{
			String msg = "CardMasterSingle.getCertificatesInfo(). Error. Manipulacion de tarjetas/lectores durante operacion API. \n "+e.getMessage()+"\n";
			throw new APIException("9990505",msg,"API");
		}
	}
	
}
