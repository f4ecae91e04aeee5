/*
 * Relays one request from a local client socket to a remote server chosen by an "@"-separated
 * destination string, then handles the server's replies until the exchange ends. The constructor
 * only stores the destination, request and socket. exec opens the client streams, adds a routing
 * prefix to the request, connects, sends it and calls gestionCliente repeatedly until it returns
 * false. Every message in both directions ends at character 255 or at end of stream. A TS client
 * gets the server messages relayed and its answers sent back; for other clients, messages starting
 * with "|" open local Swing dialogs whose answers go to the server, and the first other message
 * becomes the final reply.
 */
package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.gui.EscojaCertificadoGUIModal;
import es.seltedor.cofag.api.model.gui.EscojaCertificadoOldModel;
import es.seltedor.cofag.api.model.gui.InserteNroHojaGUIModal;
import es.seltedor.cofag.api.model.gui.InsertePinGUIModal;
import es.seltedor.cofag.api.model.gui.InserteTarjetaGUIModal;
import es.seltedor.cofag.api.model.gui.LastTryWarningGUIModal;
import es.seltedor.cofag.api.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Lanza pantallas contra multicast
 */
public class ProxyMulticast
{

      /**
       * Socket of the local caller. Relayed messages, the final reply and the error XML are
       * written to it, and exec's finally closes it only while closeClientConn is still true.
       */
      private Socket clientSocket = null;
      /**
       * Cleared only when the remote side answers RESET, so the client connection stays open after
       * exec returns.
       */
      private boolean closeClientConn = true;
      /**
       * Connection to the remote server, opened in exec from ipRemotoMulticast and
       * puertoRemotoMulticast.
       */
      private Socket serverSocket = null;

      /**
       * When true, server messages go to the client and its answers back to the server, instead of
       * being answered through local dialogs. It also stops exec from writing the final reply to
       * the client.
       */
      private boolean clientIsTSClient = false;
      /**
       * exec's finally closes these two streams when they are not null.
       */
      InputStream isContraServidor = null;
      OutputStream osContraServidor = null;
      static Logger logger = Logger.getLogger(ProxyMulticast.class);

      /**
       * Set by gestionCliente to RESET, or in non-TS mode to the first server message not starting
       * with "|". It stays null if the server ends without either.
       */
      private String respuestaFinal = null;
      /**
       * The id is null for cache requests, and exec uses that to choose the REMOTA or CACHEREMOTA
       * prefix.
       */
      private String ipRemotoMulticast = null;
      private String puertoRemotoMulticast = null;
      private String idRemotoMulticast = null;
      /**
       * Request body, which exec rewrites with the routing prefix before sending it.
       */
      private String peticionARemoto = null;

      /**
       * Opened in exec; readFromClientSocket and gestionCliente use these, so they need exec to
       * have run first.
       */
      private InputStream isClient = null;
      private OutputStream osClient = null;
      private PrintStream psClient = null;
      private InputStreamReader isReaderClient = null;

      /**
       * Guarda el socket del cliente y extrae del campo datos el destino remoto de la peticion
       */
      public ProxyMulticast(Socket msgSocket, String datos, String xml, boolean citsc)
      {

            // "REMOTA@id@host@port" gives id, host and port at positions 1 to 3. Any other form is
            // read as "tag@host@port", with host at 1 and port at 2. Too few fields throw
            // ArrayIndexOutOfBoundsException.
            String[] troc = datos.toString().split("@");
            logger.debug("<Multicast.main>. datos para proxymulticast: " + Arrays.toString(troc));
            //peticion a servidor remoto con id
            if (datos.toString().startsWith("REMOTA"))
            {
                  clientIsTSClient = citsc;
                  idRemotoMulticast = troc[1];
                  ipRemotoMulticast = troc[2];
                  puertoRemotoMulticast = troc[3];
                  peticionARemoto = xml;
                  clientSocket = msgSocket;
                  logger.debug("<PROXYMULTI> Peticion contra tarjeta remota. \nid: " + idRemotoMulticast + ", \nip: " + ipRemotoMulticast + ", \npuerto: " + puertoRemotoMulticast);

            } else
            {
                  //peticion a servidor remoto sin id
                  clientIsTSClient = citsc;
                  idRemotoMulticast = null;
                  ipRemotoMulticast = troc[1];
                  puertoRemotoMulticast = troc[2];
                  peticionARemoto = xml;
                  clientSocket = msgSocket;
                  logger.debug("<PROXYMULTI> Peticion contra cache remoto. \nip: " + ipRemotoMulticast + ", \npuerto: " + puertoRemotoMulticast);

            }

      }

      /**
       * Reads the client's answer one character at a time until character 255 or end of stream,
       * and returns the text before it without the terminator. A stream that closes at once gives
       * an empty string. The timeout that exec sets makes a silent client throw
       * SocketTimeoutException here.
       */
      public String readFromClientSocket() throws Exception
      {
            String xmlEntrada = null;
            StringBuffer buffer = new StringBuffer();
            char prevChar = ' ';
            while (true)
            {
                  if (isReaderClient == null)
                  {
                        logger.error("ProxyMulticast.readFromClientSocket(). isReaderClient es nulo");
                  }
                  int nextCharacter = isReaderClient.read();
                  if (nextCharacter == -1)
                  {
                        break;
                  }
                  char c = (char) nextCharacter;

                  // Character 255 is the end-of-message mark both peers use; it is dropped, not
                  // appended.
                  if (nextCharacter == 255)
                  {
                        break;
                  } else
                  {
                        buffer.append(String.valueOf(c));
                        prevChar = c;
                  }
            }
            xmlEntrada = buffer.toString();
            return xmlEntrada;
      }

      /**
       * Runs the whole exchange and returns false only after a RESET reply; every other outcome,
       * errors included, returns true.
       */
      public boolean exec()
      {

            try
            {
                  osClient = clientSocket.getOutputStream();
                  psClient = new PrintStream(osClient);
                  isClient = clientSocket.getInputStream();
                  isReaderClient = new InputStreamReader(isClient);
                  if (isReaderClient == null)
                  {
                        logger.error("ProxyMulticast.exec(). isReaderClient es nulo");
                  }
                  // Limits each blocking read on the client socket, including the waits in
                  // readFromClientSocket; no timeout is set on the remote socket.
                  clientSocket.setSoTimeout(MultiServerThread.TIMEOUT_API);
                  // Every path through the body ends in break, return or an exception, so it runs
                  // only once.
                  while (true)
                  {
                        logger.debug("<PROXYMULTI>clientIsTSClient " + clientIsTSClient);
                        String puerto = puertoRemotoMulticast;
                        String host = ipRemotoMulticast;
                            // The prefix tells the remote side the request type. For id "abc" and
                            // body "<x/>" the line sent is "REMOTA@abc@<x/>"; with no id it is
                            // "CACHEREMOTA@<x/>".
                            if (idRemotoMulticast != null)
                            {
                                  //cambiar peticion
                                  peticionARemoto = "REMOTA@" + idRemotoMulticast + "@" + peticionARemoto;
                            } else
                            {
                                  peticionARemoto = "CACHEREMOTA@" + peticionARemoto;
                            }
                        // A non-numeric port throws NumberFormatException, which the catch below
                        // turns into an error reply.
                        serverSocket = new Socket(host, Integer.parseInt(puerto));
                        //Iniciar
                        logger.debug("<PROXYMULTI> datos enviados a servidor remoto multicast : " + peticionARemoto);
                        // The request goes out as one line. The loop after it then calls
                        // gestionCliente once per server message until that returns false.
                        sendDataToTSServer(peticionARemoto);

                        //Ahora toca la parte de esperar las respuestas del TS y enviarlas al cliente o realizar ciertas acciones.
                        while (gestionCliente())
                        {
                        }
                        // RESET is matched trimmed and ignoring case. The client socket is then
                        // left open and false is returned, while the finally block still closes
                        // the remote socket.
                        if (respuestaFinal != null && respuestaFinal.trim().toUpperCase().equals("RESET"))
                        {
                              closeClientConn = false;
                              return false;
                        }
                        logger.debug("<PROXYMULTI>ProxyTSThread.run().Respuesta final al AGF " + respuestaFinal);
                        // A TS client has already received every message through relaying, so only
                        // other clients get the final reply. It is one line, without the 255
                        // terminator.
                        if (!clientIsTSClient && respuestaFinal != null) {
                            psClient.println(respuestaFinal);
                        }
                        logger.debug("<PROXYMULTI>Respuesta enviada con exito.");
                        break;
                  }
                  return true;
            } catch (Exception e)
            {
                  logger.error("<PROXYMULTI>ProxyTSThread.. Error " + Util.stack2string(e));
                  // Any failure reaches the client as error XML with code 9990901, the current
                  // time and the stack trace inside CDATA.
                  String error = ("<?xml version=\"1.0\"?><tns:tipoRespuestaApiError xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaApiError/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaApiError_1.0.xsd\">"
                                + "     <RespuestaOperacion>"
                                + "        <FechaHora>" + Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss") + "</FechaHora>"
                                + "        <CodigoRespuesta>9990901</CodigoRespuesta>"
                                + "        <DescripcionCorta>No disponible</DescripcionCorta>"
                                + "        <Descripcion><![CDATA[" + Util.stack2string(e) + "]]></Descripcion>"
                                + "      </RespuestaOperacion>"
                                + "  </tns:tipoRespuestaApiError>");
                  psClient.println(error);
            } finally
            {
                  try
                  {
                        logger.debug("<PROXYMULTI> cerrando socket comunicacion");
                        // Runs on every exit, including the RESET return. An IOException while
                        // closing skips the remaining closes and is only logged.
                        if (isContraServidor != null)
                        {
                              isContraServidor.close();
                        }
                        if (osContraServidor != null)
                        {
                              osContraServidor.close();
                        }
                        if (serverSocket != null)
                        {
                              serverSocket.close();
                        }
                        if (clientSocket != null && closeClientConn)
                        {
                              clientSocket.close();
                        }
                  } catch (IOException e)
                  {
                        logger.error("<PROXYMULTI> Error cerrando sockets "+Util.stack2string(e));
                        e.printStackTrace();
                  }
            }
            // Reached only after the catch block, so a failed exchange also returns true.
            return true;
      }

      private void sendDataToTSServer(String xml) throws Exception
      {

            PrintWriter out = null;
            // The autoflushing PrintWriter flushes on println. The request ends with a line break,
            // not with character 255 as later replies do.
            out = new PrintWriter(serverSocket.getOutputStream(), true);
            out.println(xml);
      }

      /**
       * Reads one server message and acts on it. Returns true when another message should follow
       * and false when the exchange is over.
       */
      private boolean gestionCliente() throws Exception
      {
            logger.info("<PROXYMULTI>gestionCliente().clientIsTSClient: "+clientIsTSClient);

            StringBuffer buffer = new StringBuffer();
            PrintStream ps = null;
            InputStreamReader dis = null;
            int prevCharacter = -1;
            int nextCharacter = -1;

            try
            {
                  // Fresh wrappers are created on the same socket streams at each call and are not
                  // closed here; closing is left to exec's finally.
                  ps = new PrintStream(serverSocket.getOutputStream());
                  dis = new InputStreamReader(serverSocket.getInputStream());
                  char prevChar = ' ';
                  while (true)
                  {
                        prevCharacter = nextCharacter;
                        if (dis == null) {
                            logger.warn("ProxyMulticast.gestionCliente. input stream reader nulo");
                        }
                        nextCharacter = dis.read();

                        // Same framing as readFromClientSocket. A closed remote stream with
                        // nothing read leaves the buffer empty, which ends the exchange below.
                        if (nextCharacter == 255)
                        {
                              break;
                        } else if (nextCharacter == -1)
                        {
                              break;
                        } else
                        {
                              prevChar = (char) nextCharacter;
                              buffer.append(prevChar);
                        }

                  }
            } catch (IOException e)
            {
                  // Read errors become an APIException carrying the stack text, which exec's catch
                  // reports to the client as error XML.
                  throw new APIException("Gestor(). Error en comunicacion TS: " + Util.stack2string(e));
            }

            try
            {
                  String xmlEntrada = buffer.toString();

                  logger.debug("<PROXYMULTI>gestionCliente. Entrada datos: " + xmlEntrada);

                  if (xmlEntrada.isEmpty())
                  {
                        logger.debug("mensaje vacio. Finalizamos comunicacion con el cliente");
                        return false;
                  } else if (xmlEntrada.trim().equals("RESET"))
                  {
                        logger.debug("Reset Recibido. salimos del proxy");
                        // Stored untrimmed; exec trims it before it compares.
                        respuestaFinal = xmlEntrada;
                        return false;
                  } else
                  {

                        // Relay mode: the client decides each answer, and no local dialog is
                        // shown.
                        if (clientIsTSClient) {
                            logger.debug("<PROXYMULTI>. Sending to client Socket: " + xmlEntrada);
                            // Character 255 is appended so the client can find the end of the
                            // message, as readFromClientSocket does on this side.
                            psClient.println(xmlEntrada + (char)255);
                            String respCliente = readFromClientSocket();
                            logger.info("<PROXYMULTI>. client response: " + respCliente);
                            // A blank or whitespace-only answer from the client ends the exchange
                            // without sending anything to the server.
                            if (respCliente != null && respCliente.trim().length() > 0) {
                                logger.debug("<PROXYMULTI>. sending client response to server");
                                ps.println(respCliente.trim()+(char)255);
                                return true;
                            } else {
                                logger.debug("<PROXYMULTI>. end cycle");
                                return false;
                            }
                        } else {
                            // Messages starting with a pipe are dialog commands.
                            // "|IP|text|name|true" splits into ["", "IP", "text", "name", "true"],
                            // so the type is arr[1] and the arguments start at arr[2]. A missing
                            // argument throws, and the error is rethrown as APIException.
                            if (xmlEntrada.startsWith("|")) {
                                String[] arr = xmlEntrada.split("\\|");
                                String tipoPeticion = arr[1];
                                if (tipoPeticion.equals("IT")) {
                                    // Each dialog gets its own JFrame owner, which is disposed
                                    // once setVisible returns. The dialog's result is then sent to
                                    // the server followed by character 255.
                                    JFrame frame = new JFrame();
                                    InserteTarjetaGUIModal dialogoModal = new InserteTarjetaGUIModal(frame);
                                    dialogoModal.setAlwaysOnTop(true);
                                    dialogoModal.setVisible(true);
                                    frame.dispose();
                                    int res = dialogoModal.getResultado();
                                    ps.println(String.valueOf(res)+(char)255);
                                } else if (tipoPeticion.equals("AL")) {
                                    String dmsg = arr[2];
                                    JOptionPane.showMessageDialog(null, dmsg, "Mensaje NCD",
                                    JOptionPane.ERROR_MESSAGE);
                                    // Plain message dialogs carry no answer, so the server gets
                                    // "0" once the dialog returns.
                                    ps.println("0"+(char)255);
                                } else if (tipoPeticion.equals("AN")) {
                                    String dmsg = arr[2];
                                    JOptionPane.showMessageDialog(null, dmsg, "Mensaje NCD",
                                    JOptionPane.INFORMATION_MESSAGE);
                                    ps.println("0"+(char)255);
                                } else if (tipoPeticion.equals("EC")) {
                                    String datos = arr[2];
                                    String[] lista = datos.split(",");
                                    // "##" anywhere in the data selects the newer dialog, but the
                                    // list is always split on commas. "a,b" goes to
                                    // EscojaCertificadoOldModel, while "a##x,b" opens
                                    // EscojaCertificadoGUIModal with ["a##x", "b"].
                                    String[] way = datos.split("##");
                                    String str = "";
                                    if (way.length > 1) {
                                        JFrame frame = new JFrame();
                                        EscojaCertificadoGUIModal dialogoModal = new EscojaCertificadoGUIModal(frame, lista);
                                        dialogoModal.setAlwaysOnTop(true);
                                        dialogoModal.setVisible(true);
                                        frame.dispose();
                                        str = dialogoModal.getText();
                                    } else {
                                        str = new EscojaCertificadoOldModel().chooseCert(lista);
                                    }
                                    ps.println(str+(char)255);
                                } else if (tipoPeticion.equals("IP")) {
                                    String msg = arr[2];
                                    String farmaceutico = arr[3];
                                    // Boolean.parseBoolean gives true only for "true", ignoring
                                    // case; any other text gives false.
                                    boolean isAnEmergencyCard = Boolean.parseBoolean(arr[4]);
                                    JFrame frame = new JFrame();
                                    InsertePinGUIModal dialogoModal = new InsertePinGUIModal(frame, msg, farmaceutico, isAnEmergencyCard);
                                    dialogoModal.setAlwaysOnTop(true);
                                    dialogoModal.setVisible(true);
                                    frame.dispose();
                                    String pin = dialogoModal.getText();
                                    ps.println(pin+(char)255);
                                } else if (tipoPeticion.equals("UI")) {
                                    String farmaceutico = arr[2];
                                    JFrame frame = new JFrame();
                                    LastTryWarningGUIModal dialogoModal = new LastTryWarningGUIModal(frame, farmaceutico);
                                    dialogoModal.setAlwaysOnTop(true);
                                    dialogoModal.setVisible(true);
                                    frame.dispose();
                                    int res  = dialogoModal.getResultado();
                                    ps.println(String.valueOf(res)+(char)255);
                                } else if (tipoPeticion.equals("NH")) {
                                    String datos = arr[2];
                                    JFrame frame = new JFrame();
                                    InserteNroHojaGUIModal dialogoModal = new InserteNroHojaGUIModal(frame, datos);
                                    dialogoModal.setAlwaysOnTop(true);
                                    dialogoModal.setVisible(true);
                                    frame.dispose();
                                    String nroHoja = dialogoModal.getText();
                                    ps.println(nroHoja+(char)255);
                                }
                                // An unknown type after "|" sends nothing back but still returns
                                // true, so the next call waits for another server message.
                                logger.debug("<PROXYMULTI>. keeping cycle alive");
                            } else {
                                // In non-TS mode, any message without the leading pipe is the
                                // final answer that exec writes to the client.
                                respuestaFinal = xmlEntrada;
                                return false;
                            }
                            return true;
                        }
                  }
            } catch (Exception e)
            {
                  // Failures from dialogs, client reads or argument parsing are wrapped the same
                  // way as read errors, so exec's catch reports all of them.
                  throw new APIException("Gestor(). Error en comunicacion TS: " + Util.stack2string(e));
            }

      }
}
