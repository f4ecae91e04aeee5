/*
 * Runs the socket server that serves terminal requests and starts background jobs according to the
 * installation mode held in Server.API. Loading the class resolves the local IP address and reads
 * the API version. The constructor binds the port, and exec() then runs update, certificate and
 * configuration steps for the mode before entering a blocking accept loop. In the STD, TS_ADM and
 * CS_ADM modes each connection goes to a MultiServerThread; in every other mode it goes to a
 * ProxyTSThread. The static listening flag ends either loop, so stop(), setListening and
 * isListening act on all instances at once.
 */
package es.seltedor.cofag.api.model.core;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.exceptions.SystemException;
import es.seltedor.cofag.api.gestores.GestorPedirCertYProps;
import es.seltedor.cofag.api.puestaapunto.Actualizador;
import es.seltedor.cofag.api.puestaapunto.ActualizadorAGF;
import es.seltedor.cofag.api.threads.CertThread;
import es.seltedor.cofag.api.threads.ETicketsThread;
import es.seltedor.cofag.api.threads.MensajesFarmaciaThread;
import es.seltedor.cofag.api.threads.MultiServerThread;
import es.seltedor.cofag.api.threads.ProxyTSThread;
import es.seltedor.cofag.api.threads.actualizacion.ProxyTSActualizacionThread;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

/**
 * Servidor socket para las peticiones de los terminales
 */
public class APIServerSocket {
	
	static Logger logger = Logger.getLogger(APIServerSocket.class);
	
	
	private ServerSocket serverSocket;
	
	
	public static String versionAPI = null;
	
	public static String versionAGF = null;
	public static String fabricanteAGF = null;
	public static String nivelTrazas = null;
	
	/**
	 * Static and shared by every instance; the accept loops in exec() test it only between
	 * accepted connections.
	 */
	private static boolean listening = true;
	public void stop() {
		// The flag is cleared before the socket is closed, so the SocketException that close()
		// raises in a blocked accept() is logged and the loop then sees false and exits. If
		// close() fails, the flag is already false and the caller gets a RuntimeException.
		listening = false;
		try {
			serverSocket.close();
		} catch (IOException ioe) {
			throw new RuntimeException("Error cerrando servidor", ioe);
		}
	}
	
	// direccion IP local del equipo
	public static String localAddressStr = null;
	static {
		try {
			InetAddress localAddress  = InetAddress.getLocalHost();
			localAddressStr  = localAddress.getHostAddress();
		}
		catch (Exception ex) {
			System.err.println("APIServerSocket. error en larec de la IP local: " + ex);
			// Stays null when the host lookup fails, so any reader of localAddressStr must allow
			// for null.
			localAddressStr = null;
		}
		versionAPI = Util.readFileFromClasspath("../conf/API_VERSION.TXT");
	}
	
	
	
	public APIServerSocket(int puerto) throws SystemException {
		try {
			// Binding happens here rather than in exec(), so a busy port fails at construction
			// with a SystemException before any background job has started.
			serverSocket = new ServerSocket(puerto);
		}
		catch(IOException ioe) {
			String msg = "APIServerSocket<constructor> Error I/O: \n" + ioe;
			logger.error(msg);
			throw new SystemException(msg);
		} 
		logger.debug("ServerSocket. SERVER UP");
	}
	
	
	public void exec()  throws SystemException{
		logger.debug("APIServerSocket.exec(). Inicio");
		logger.info("API eReceita. Version : " + versionAPI);
		logger.info("SERVER API MODO " + Server.API);
    // Kept in a static field so that other code can read the trace level after startup.
    nivelTrazas = logger.getRootLogger().getLevel().toString();
    logger.info("API eReceita. Nivel trazas : " + nivelTrazas);
		// CLIENTE SERVIDOR ADMINISTRATIVO O CLIENTE O ESTANDAR
		if ((Server.API == Server.API_CS_ADM) ||
				(Server.API == Server.API_CS_CLI) || 
				(Server.API == Server.API_STD) ) {
			logger.info("APISERVERSOCKET PROCESO DE ACTUALIZACION LOCAL ACTIVADO");
			activaProcesoActualizacion();
		}
		// CLIENTE SERVIDOR ADMINISTRATIVO O CLIENTE O ESTANDAR O TS ADMINISTRATIVO
		if ((Server.API == Server.API_CS_ADM) ||
				(Server.API == Server.API_CS_CLI) || 
				(Server.API == Server.API_STD) ||
				(Server.API == Server.API_TS_ADM)) {
			// vemos si es el momento de descargar el certificado
			logger.info("APISERVERSOCKET PROCESO DE ACTUALIZACION LOCAL ACTIVADO");
			// These run synchronously in this order, certificate request first and then the
			// equipment certificate job, all before any connection is accepted.
			descargaCertificadoSergas();
			descargaCertificadoEquipo();
			// llamamos al metodo de copia de configuracion...
			Conf.realizarCopiaConfig();
		}
	
		// CS_CLI is left out here, so it falls to the proxy branch after the local update and
		// certificate steps above. For example, with API = 5 (CS_CLI) the code runs the local
		// update, the certificate downloads and the config copy, then serves through
		// ProxyTSThread.
		if ((Server.API == Server.API_STD) || 
				(Server.API == Server.API_TS_ADM) || 
				(Server.API == Server.API_CS_ADM) ) {
			
			logger.info("APIServerSocket.exec(). modo servidor : ADMINISTRATIVO, puerto : " + serverSocket.getLocalPort());
			if (Util.entornoTS()) {
				logger.info("APIServerSocket.exec(). modo funcionamiento Terminal Server");
			}
			else {
				logger.info("APIServerSocket.exec(). modo funcionamiento Normal (no TS)");
			}
			
			activaProcesoActualizacionAGF();
			// Descarga ETickets
			activaDescargaETickets();
			descargaMensajesFarmacia();
			
			while (listening){
				try {
					// accept() blocks until a client connects, and each connection gets its own
					// started thread. An IOException is logged and the loop continues while
					// listening is true.
					MultiServerThread ptst = new MultiServerThread(serverSocket.accept());
					ptst.start();
				}
				catch(IOException ioe) {
					logger.error("APIServerSocket.exec(). Error I/O durante el arranque del hilo de ejecucion de la peticion entrante.\n" + ioe);
				}
			}
		}
		else {
			// MODULO AUXILIAR O CLIENTE
			if (Server.API == Server.API_TS_AUX) 
				logger.info("API eReceita. Modulo Cliente TS, puerto : " + serverSocket.getLocalPort());
			// Any mode other than TS_AUX and CS_CLI that reaches this branch logs no mode line but
			// still enters the proxy loop.
			if (Server.API == Server.API_CS_CLI) 
				logger.info("API eReceita. Modulo Cliente Cliente&Servidor, puerto : " + serverSocket.getLocalPort());
			
			if (Server.API == Server.API_TS_AUX) {
				logger.info("APISERVERSOCKET PROCESO DE ACTUALIZACION REMOTA ACTIVADO");
				ProxyTSActualizacionThread ptst = new ProxyTSActualizacionThread();
				// Started once, before the accept loop, because the loop never returns while
				// listening stays true.
				ptst.start();	
			}
			
			while (listening) {
				try {
					ProxyTSThread ptst = new ProxyTSThread(serverSocket.accept());
					ptst.start();
				}
				catch(IOException ioe) {
					logger.error("APIServerSocket.exec(). Error I/O durante el arranque del hilo de ejecucion de la peticion entrante.\n" + ioe);
				}
			}
		}
	}
	
	
	private void activaProcesoActualizacion() {
		
		Actualizador.exec();
	}
	
	
	private void activaProcesoActualizacionAGF() {
		
		ActualizadorAGF.exec();
	}
	
	
	/**
	 * Hilo para la descarga de los mensajes de la farmacia
	 */
	private void descargaMensajesFarmacia() {

		String ramf = null;
		try {
			// Only a value equal to "true", ignoring case, starts the thread. A null value, any
			// other value or an APIException leaves it off, and an exception is only logged.
			ramf = Conf.getProperty("recuperacion.automat.mensajes.farmacia", true);
			if (ramf != null && ramf.equalsIgnoreCase("true")) {
				new MensajesFarmaciaThread().start();
			}
		} catch (APIException ae) {
			logger.error("APIServerSocket.exec(). Error en arranque:\n" + ae.getCodigo() +
			              "\n" + ae.getDescripcionCorta() + "\n" + ae.getDescripcion());
		}
	}
	
	
	private void activaDescargaETickets() {
		
		String recautm = null;
		try {
			// Same rule as for pharmacy messages. Any value other than "true" logs a warning, so a
			// disabled job is visible in the traces.
			recautm = Conf.getProperty("recuperacion.automat.eTickets", true);
			if (recautm != null && recautm.equalsIgnoreCase("true")) {
				logger.debug("APIServerSocket.exec(): Recuperacion automática etickes activado");
				new ETicketsThread().start(); 
			} else {
				logger.warn("APIServerSocket.exec(): Recuperacion automática etickes DESactivado");
			}
		} catch (APIException ae) {
			
			logger.error("APIServerSocket.exec(). Error en arranque:\n" + ae.getCodigo() +
		              "\n" + ae.getDescripcionCorta() + "\n" + ae.getDescripcion());
		}
	}
	
	
	/**
	 * Solicita el certificado y la actualizacion de propiedades si esta activada la recuperacion automatica.
	 */
	private void descargaCertificadoSergas() {
		String pedircertificado = null;
		try {
			 // If reading the property throws, pedircertificado stays null and the check below
			 // skips the request, so startup continues.
			 pedircertificado = Conf.getProperty("recuperacion.automat.certificado", true);
		} catch (APIException ae) {
			logger.error("APIServerSocket.exec(). Error en arranque:\n" + ae.getCodigo() +
		              "\n" + ae.getDescripcionCorta() + "\n" + ae.getDescripcion());
		}
		if (pedircertificado != null && pedircertificado.equalsIgnoreCase("true"))
		{
			logger.debug("APIServerSocket.exec(). Peticion certificado y actualizacion activada");
			try {
				logger.debug("APIServerSocket.exec(). Llamando a gestorPedirCertificado.exec");
				GestorPedirCertYProps gpcp = new GestorPedirCertYProps();
		  	// A failure here is only logged. exec() goes on to the equipment certificate and
		  	// config copy regardless.
		  	gpcp.exec();
			} catch (APIException ae) {
				String systemErr = "APIServerSocket.exec(): error al invocar el metodo exec de gestorPedirCertificado: \n" + 
									 ae.getCodigo() + "\n" + ae.getDescripcionCorta() + "\n" + ae.getDescripcion();
				logger.error(systemErr);
			}
		}
	}
	
	
	
	
	private void descargaCertificadoEquipo() {
		logger.info("APIServerSocket.descargaCertificadoEquipo()");
		// Delegates entirely to CertThread. The log line after it is written once activar()
		// returns without throwing.
		CertThread.activar();
		logger.info("APIServerSocket.descargaCertificadoEquipo() proceso de descarga de certificado activado");
	}
	
	
	
	@Override
	protected void finalize() {
		logger.debug("APIServerSocket.finalize(). Liberando recursos");
		if (serverSocket != null) {
			try {
				logger.debug("APIServerSocket.finalize(). Tirando servidor");
				serverSocket.close();
			}
			catch(IOException ioe) {
				logger.error("APIServerSocket.finalize(). Error durante liberacion de recursos:\n" + ioe);
			}
			// Nulling the field makes a second call skip the close.
			serverSocket = null;
		}
		logger.debug("APIServerSocket.finalize(). Servidor caido");
	}

	public static boolean isListening() {
		return listening;
	}

	public static void setListening(boolean listening) {
		APIServerSocket.listening = listening;
	}
	
	
}
