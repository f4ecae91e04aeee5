/*
 * Relays one XML request from a local client to a remote server and carries back its answer,
 * handling dialog prompts from that server on this machine in between. run reads the request from
 * the client socket up to a '>' followed by CR, LF or char 255, and answers the diagnosis and stop
 * commands itself. Otherwise it opens serverSocket to a host and port taken from configuration or
 * system properties, forwards the request, and calls gestionCliente repeatedly. Each server
 * message that starts with '|' is shown to the user as a dialog and the user's answer is sent back
 * ending in char 255. The first message without '|' is kept in respuestaFinal and printed to the
 * client, and the finally block closes both sockets.
 */
package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.gui.EscojaCertificadoGUIModal;
import es.seltedor.cofag.api.model.gui.EscojaCertificadoOldModel;
import es.seltedor.cofag.api.model.gui.InserteNroHojaGUIModal;
import es.seltedor.cofag.api.model.gui.InsertePinGUIModal;
import es.seltedor.cofag.api.model.gui.InserteTarjetaGUIModal;
import es.seltedor.cofag.api.model.gui.LastTryWarningGUIModal;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ProxyTSThread extends Thread
{

	private Socket clientSocket = null;
	/**
	 * Opened only after a complete request has been read, so it is still null when the thread ends
	 * on diagnosis, on the stop command or on early EOF; the finally block checks for null before
	 * closing it.
	 */
	private Socket serverSocket = null;
	
	InputStream isContraServidor = null;
	OutputStream osContraServidor = null;

	static Logger logger = Logger.getLogger(ProxyTSThread.class);
	
	/**
	 * Written only by gestionCliente, just before it returns false, and printed to the client by
	 * run once the loop ends.
	 */
	private String respuestaFinal = null;

	public ProxyTSThread(Socket socket)
	{
		super("ProxyTSThread");
		this.clientSocket = socket;
	}

	/*
	 * Funcion principal del objeto. Recoge la información del cliente y la envía al servidor.
	 */
	public void run()
	{
		InputStream is = null;
		OutputStream os = null;
		PrintStream ps = null;
		String xmlEntrada = null;
		try
		{
			
			os = clientSocket.getOutputStream();
			ps = new PrintStream(os);
			is = clientSocket.getInputStream();
			// Uses MultiServerThread's static timeout, which comes from cliente.socket.timeout. A
			// read that waits longer throws SocketTimeoutException, and the catch block turns it
			// into the error XML.
			clientSocket.setSoTimeout(MultiServerThread.TIMEOUT_API);
			InputStreamReader isr = new InputStreamReader(is);
		    StringBuffer buffer = new StringBuffer();
		    int nextCharacter;
		    logger.debug("ProxyTSThread.run(). Encoding de entrada: "+isr.getEncoding());
		    char prevChar = ' ';
		    while(true)
			{
				nextCharacter = isr.read();
				// Unlike MultiServerThread, an EOF before the terminator just leaves the loop, so
				// nothing is written to the client before the sockets are closed.
				if (nextCharacter == -1)
					break;
				// For example, "<a/>\n" stops here with buffer "<a/>", and the newline is never
				// appended. Because any '>' followed by a line break ends the read, the request
				// has to arrive without such breaks inside it.
				if (prevChar == '>' && (nextCharacter == (int) '\r' || nextCharacter == (int) '\n' || nextCharacter == 255) ) //end of xml
				{
					xmlEntrada = buffer.toString();
					// Encodes the text to bytes and decodes it again, both in the platform default
					// charset.
					xmlEntrada = new String (xmlEntrada.getBytes());
					logger.info("Entrada en cliente: "+xmlEntrada);
					if (xmlEntrada.trim().equals("<diagnosis>")) {
						logger.debug("<diagnosis>");
	        			// Written raw with an explicit "\n". The return still runs the finally
	        			// block, which closes the client socket.
	        			os.write("ok\n".getBytes());
	        			os.flush();
	        			return;
	        		}
					
	        		// Honoured only for loopback clients. From any other address the thread
	        		// returns without a reply and the socket is closed.
	        		if (xmlEntrada.trim().equals("<chokeyourselfprivatepile>"))
	        		{
	        			// Solo se para a peticion de esta maquina (monitor, instalador).
	        			if (!clientSocket.getInetAddress().isLoopbackAddress())
	        				return;
	        			logger.warn("Se ejecuta la orden de Parada...");
	        			System.exit(0);
	        		}
					String puerto = null;
					String host = null;
					
					// The ts.server.* configuration entries are consulted only when Server.API
					// equals 5. Empty or missing entries leave the values null, so the system
					// properties below are used instead.
					if (Server.API == 5)
					{
						String puertoConf = Conf.getProperty("ts.server.port",false);						
						String hostConf = Conf.getProperty("ts.server.host",false);
						
						if(puertoConf!=null && !puertoConf.equals(""))
						{
							puerto = puertoConf;
						}
						if(hostConf!=null && !hostConf.equals(""))
						{
							host = hostConf;
						}
					}
					
					if (puerto==null)
					{
						// The port defaults to "4444". A value that is not a number makes
						// Integer.parseInt throw, which ends in the error XML. The host has no
						// default, and a null host makes java.net.Socket connect to the loopback
						// address.
						puerto = System.getProperty("ts.server.port", "4444");
					}
					
					if (host==null)
					{
						host = System.getProperty("ts.server.host");
					}
					
					serverSocket = new Socket(host, Integer.parseInt(puerto));
					
					// The request must be sent before gestionCliente starts, because that method
					// blocks reading the server's first message.
					sendDataToTSServer(xmlEntrada);

					while(gestionCliente());

					logger.info("ProxyTSThread.run().Respuesta al AGF " + respuestaFinal );

					// println appends a line separator, so the client's reply ends the same way
					// requests are delimited here.
					ps.println(respuestaFinal);
					if(respuestaFinal != null)
					{
						logger.info("Respuesta enviada con exito. bytes enviados" + respuestaFinal.getBytes().length);
					}

					// Only one request is served per connection.
					break;
				}
				buffer.append((char) nextCharacter);
				prevChar = (char) nextCharacter;
	     	}
		}
		catch (Exception e)
		{
			logger.error("ProxyTSThread.run(). "+e);
			// Fixed error code 9990901, with the current timestamp and the exception's stack trace
			// inside a CDATA section.
			String error = "<?xml version=\"1.0\"?>" +
			"<tns:tipoRespuestaApiError " +
			"xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaApiError/v1_0\" " +
			"xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xsi:schemaLocation=\"RespuestaApiError_1.0.xsd\"> " +
			"    <RespuestaOperacion>" +
			"        <FechaHora>"+Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss")+"</FechaHora>" +
			"        <CodigoRespuesta>9990901</CodigoRespuesta>" +
			"        <DescripcionCorta>No disponible</DescripcionCorta> " +
			"       <Descripcion><![CDATA["+Util.stack2string(e)+"]]></Descripcion>" +
			"      </RespuestaOperacion>" +
			"  </tns:tipoRespuestaApiError>";
			
			ps.println(error);
		}
		finally
		{
			try {
				logger.debug("cerrando socket comunicacion");
				
				if(isContraServidor!=null)
					isContraServidor.close();
				
				if(osContraServidor!=null)
					osContraServidor.close();
					
				// Closed in this order: server streams, server socket, then client socket. An
				// IOException from one close skips the closes after it.
				if(serverSocket!=null)	
					serverSocket.close();
				
				if(clientSocket!=null)
					clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	/*
	 * Función que envía al servidor la información obtenida del socket cliente.
	 */
	private void sendDataToTSServer(String xml) throws Exception {
		logger.info("ProxyTSThread.sendDataToTSServer(). xml "+xml+" enviado");
		
		PrintWriter out = null;

		// With autoflush on, println pushes the request and its line separator out immediately.
		out = new PrintWriter(serverSocket.getOutputStream(), true);
		out.println(xml);
	}

	/*
	 * Funcion que permite la comunicaciòn con el cliente si fuese necesario.
	 * Caso indicado en el formato recivido por el cliente.
	 */
	private boolean gestionCliente() throws Exception
	{
		logger.info("ProxyTSThread.gestionCliente(). INIT");
		PrintStream ps = null;
		InputStreamReader dis = null;
		StringBuffer buffer = new StringBuffer();
		int nextCharacter = -1;
		int prevCharacter = -1;

		try
		{

			// A new stream and reader are wrapped around the same server socket on every call.
			// They are never closed, because closing them would close serverSocket between
			// prompts.
			ps = new PrintStream(serverSocket.getOutputStream());
			dis = new InputStreamReader (serverSocket.getInputStream());

			char prev = ' ';

			while(true) {
				prevCharacter = nextCharacter;
				nextCharacter = dis.read();

				// A message ends at char 255 or at EOF, and the terminator is not kept. If the
				// server closes without sending anything, the buffer is "", which has no leading
				// '|', so respuestaFinal becomes "".
				if (nextCharacter==255 || nextCharacter==-1)//Ya se ha recibido la orden.
					break;
				prev = (char)nextCharacter;
				buffer.append(prev);
			}
			logger.info("Fin: entrada datos");
		}
		catch (IOException e) {
			throw new APIException("Gestor(). Error en comunicacion TS: "+Util.stack2string(e));
		}

		try
		{
			String xmlEntrada = buffer.toString();
			logger.info("ProxyTSThread.gestionCliente() Entrada de datos: "+ Util.prettyPrint(xmlEntrada));

			/**
			 * Indica si es una peticion a un cliente redigida al servidor
			 * Hay que gestionarla enviando la respuesta al servidor a traves del socket
			 */
			if (xmlEntrada.startsWith("|"))
			{
				// A leading '|' makes arr[0] empty, so the type is arr[1]. For example, "|AL|Sin
				// tarjeta" gives ["", "AL", "Sin tarjeta"]. A missing field throws
				// ArrayIndexOutOfBoundsException, which is wrapped in APIException below.
				String[] arr = xmlEntrada.split("\\|");
				String tipoPeticion = arr[1];
				logger.info("ProxyTSThread.gestionCliente(): tipo peticion: "+tipoPeticion);

				if (tipoPeticion.equals("IT")) {
					JFrame frame = new JFrame();
					// The dialog is modal, so setVisible blocks until the user closes it. Only
					// then are the result read and the owner frame disposed.
					InserteTarjetaGUIModal dialogoModal = new InserteTarjetaGUIModal(frame);
					dialogoModal.setAlwaysOnTop(true);
					dialogoModal.setVisible(true);
					frame.dispose();
					int res = dialogoModal.getResultado();
					logger.info("ProxyTSThread.gestionCliente().IT  respuesta: "+String.valueOf(res) + (char)255);
					ps.println(String.valueOf(res) + (char) 255);
					return true;
				} else if (tipoPeticion.equals("AL")) {
					String dmsg = arr[2];
					JOptionPane.showMessageDialog(null,dmsg,"Mensaje NCD",JOptionPane.ERROR_MESSAGE);
					// AL and AN wait only for the user to close the message box, then always reply
					// "0".
					ps.println("0"+ (char)255);
					return true;
				} else if (tipoPeticion.equals("AN")) {
					String dmsg = arr[2];
					JOptionPane.showMessageDialog(null,dmsg,"Mensaje NCD",JOptionPane.INFORMATION_MESSAGE);
					ps.println("0"+ (char)255);
					return true;
				} else if (tipoPeticion.equals("EC")) {
					String datos=arr[2];
					String []lista = datos.split(",");
					// The "##" check picks which chooser to use. For example, "a##1,b##2" gives
					// partes of length 3, so the GUI modal receives lista ["a##1","b##2"]. Data
					// without "##" goes to EscojaCertificadoOldModel.
					String []partes = datos.split("##");
					String respuesta="";

					if(partes.length>1)
					{
						JFrame frame = new JFrame();
						EscojaCertificadoGUIModal dialogoModal = new EscojaCertificadoGUIModal(frame,lista);
						dialogoModal.setAlwaysOnTop(true);
						dialogoModal.setVisible(true);
						frame.dispose();
						respuesta = dialogoModal.getText();
					}
					else
					{
						respuesta = new EscojaCertificadoOldModel().chooseCert(lista);
					}

					logger.info("ProxyTSThread.gestionCliente().EC  respuesta: "+respuesta + (char)255);
					ps.println(respuesta + (char)255);
					return true;
				} else if (tipoPeticion.equals("IP")) {
					String msg = arr[2];
					String farmaceutico = arr[3];
					// Any value other than "true", ignoring case, gives false.
					boolean isAnEmergencyCard = Boolean.parseBoolean(arr[4]);
					JFrame frame = new JFrame();
					InsertePinGUIModal dialogoModal = new InsertePinGUIModal(frame,msg,farmaceutico,isAnEmergencyCard);
					dialogoModal.setAlwaysOnTop(true);
					dialogoModal.setVisible(true);
					frame.dispose();
					String pin = dialogoModal.getText();
					ps.println(pin + (char)255);
					return true;
				} else if (tipoPeticion.equals("UI")) {
					
					String farmaceutico = arr[2];
					
					JFrame frame = new JFrame();
					LastTryWarningGUIModal dialogoModal = new LastTryWarningGUIModal(frame,farmaceutico);
					dialogoModal.setAlwaysOnTop(true);
					dialogoModal.setVisible(true);
					frame.dispose();
					int res = dialogoModal.getResultado();
					logger.info("ProxyTSThread.gestionCliente().UA  respuesta: "+String.valueOf(res) + (char)255);
					ps.println(String.valueOf(res) + (char) 255);
					return true;
				} else if(tipoPeticion.equals("NH")) {
					String datos=arr[2];
					JFrame frame = new JFrame();
					logger.info("<NH> pantalla insercion nro hoja.");
					InserteNroHojaGUIModal dialogoModal = new InserteNroHojaGUIModal(frame,datos);
					dialogoModal.setAlwaysOnTop(true);
					dialogoModal.setVisible(true);
					frame.dispose();
					String nroHoja = dialogoModal.getText();
					logger.info("<NH> pantalla insercion nro hoja. "+nroHoja);
					ps.println(nroHoja + (char)255);
				}
				// An unknown type also returns true without sending anything, so the loop goes on
				// reading the next server message.
				return true;
			}

			// The first message without a leading '|' is the final answer and stops the while loop
			// in run.
			respuestaFinal = xmlEntrada;
			return false;
		} catch (Exception e) {
			// Any failure while handling a prompt, including a missing field or a dialog error,
			// reaches run's catch block as an APIException.
			throw new APIException("Gestor(). Error en comunicacion TS: "+Util.stack2string(e));
		}
	}



}
