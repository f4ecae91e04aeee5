/*
 * Relays one request from a locally connected client to a remote server, then handles the server's
 * replies until the exchange ends. run adds a routing prefix to the request, opens the remote
 * socket, sends the request as one line, and calls gestionCliente in a loop. Each gestionCliente
 * call reads one 0xFF-terminated message from the server. The message is either passed to the
 * local client, answered through a Swing dialog, or kept as the final answer that run prints to
 * the client. Both sockets and the client streams are fields shared across these methods. They
 * must be set up in run before the other methods use them.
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

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ProxyTSThreadMulticast extends Thread { 

    /**
     * Local connection that this thread serves; run closes it in its finally block whatever the
     * outcome.
     */
    private Socket                          clientSocket            = null;
    /**
     * Remote connection opened by run; sendDataToTSServer and gestionCliente both depend on it
     * having been connected first.
     */
    private Socket                          serverSocket    = null;
    /**
     * When true, every server message is relayed to the local client for it to answer, and run
     * sends no final answer itself.
     */
    private boolean                         clientIsTSClient        = false;
    InputStream                             isContraServidor        = null;
    OutputStream                            osContraServidor        = null;
    static Logger                           logger                  = Logger.getLogger(ProxyTSThreadMulticast.class);
    /**
     * Set by gestionCliente when a message does not start with "|" and pass-through mode is off;
     * it stays null if the loop ended on an empty message.
     */
    private String                          respuestaFinal          = null;
    private String                          ipRemotoMulticast       = null;
    private String                          puertoRemotoMulticast   = null;
    private String                          idRemotoMulticast       = null;
    
    /**
     * Holds the raw request until run prefixes it for routing.
     */
    private String peticionARemoto = null;
    
    /**
     * The four client stream fields are created at the start of run, and readFromClientSocket and
     * gestionCliente read or write through them.
     */
    private InputStream clientInputStream = null;
    private OutputStream clientOutputStream = null;
    private PrintStream clientPrintStream = null;
    private InputStreamReader clientISReader = null;
    
    /**
     * With a remote id, run sends the request as REMOTA@id@request.
     */
    public ProxyTSThreadMulticast(Socket socket,String idRemotaMC,String ipRemotaMC,String puertoRemotoMC,String peticionARemoto,boolean citsc) {
        super("ProxyTSThread");
        clientIsTSClient = citsc;
        idRemotoMulticast = idRemotaMC;
        ipRemotoMulticast = ipRemotaMC;
        puertoRemotoMulticast = puertoRemotoMC;
        this.peticionARemoto = peticionARemoto;
        this.clientSocket = socket;
     logger.info("<PROXYMULTI> ProxyTSThreadMulticast activado contra remoto. \nid: "+idRemotoMulticast+", \nip: "+ipRemotoMulticast+", \npuerto: "+puertoRemotoMulticast);
    }
    /**
     * Without an id, idRemotoMulticast stays null, so run sends the request as
     * CACHEREMOTA@request.
     */
    public ProxyTSThreadMulticast(Socket socket,String ipRemotaMC,String puertoRemotoMC,String peticionARemoto,boolean citsc) {
        super("ProxyTSThreadMulticast");
        clientIsTSClient = citsc;
        idRemotoMulticast = null;
        ipRemotoMulticast = ipRemotaMC;
        puertoRemotoMulticast = puertoRemotoMC;
        this.peticionARemoto = peticionARemoto;
        this.clientSocket = socket;
     logger.info("<PROXYMULTI>:: ProxyTSThreadMulticast activado contra remoto. \nip: "+ipRemotoMulticast+", \npuerto: "+puertoRemotoMulticast);
    }
    
    /**
     * Reads one message from the local client and returns its text without the terminator. For
     * example, the chars a, b, c, 255 give "abc". If the stream ends at once, the result is the
     * empty string rather than null.
     */
    public String readFromClientSocket() throws Exception
    {
     int nextCharacter;
     String xmlEntrada = null;
     char c=' ';
     StringBuffer buffer = new StringBuffer();
     char prevChar;
     prevChar=' ';
    
        // se lee hasta fin de stream o hasta el 0xFF que marca el final del mensaje
        while((nextCharacter=clientISReader.read()) != -1 )
        {      
         c =(char)nextCharacter;
         
         // The check comes before the append, so the 0xFF marker is never part of the returned
         // text. The reader uses the platform default charset, so 255 is compared after decoding.
         if(nextCharacter == 255 ) break;
     
            buffer.append( String.valueOf(c) );
            prevChar =  c;            
        }
     xmlEntrada = buffer.toString();
        return xmlEntrada;
    }
    
    @Override
    public void run() 
    {
        try 
        {       
            // Enviamos el XML al servidor del TS y manejamos la comunicacion
            
           clientOutputStream = clientSocket.getOutputStream();
           clientPrintStream = new PrintStream(clientOutputStream);
           clientInputStream = clientSocket.getInputStream();
            clientISReader = new InputStreamReader(clientInputStream);
            
            // A client read that waits longer than TIMEOUT_API milliseconds throws a
            // SocketTimeoutException. The catch in run turns it into the XML error reply.
            clientSocket.setSoTimeout (MultiServerThread.TIMEOUT_API);     
            
           
            logger.info("<PROXYMULTI>clientIsTSClient "+clientIsTSClient);
            String puerto = puertoRemotoMulticast;
            String host = ipRemotoMulticast;
            // For example, id "7" and request "<x/>" give "REMOTA@7@<x/>", and with no id they
            // give "CACHEREMOTA@<x/>".
            if(idRemotoMulticast!=null)
                peticionARemoto="REMOTA@"+idRemotoMulticast+"@"+peticionARemoto;
            else
                peticionARemoto="CACHEREMOTA@"+peticionARemoto;
            // A port string that is not a number throws NumberFormatException here, before any
            // data is sent, and the client receives the error XML.
            this.serverSocket = new Socket(host, Integer.parseInt(puerto)); 
           logger.info("<PROXYMULTI> datos enviados a servidor remoto multicast : "+peticionARemoto);
            sendDataToTSServer(peticionARemoto);
            
            // The loop body is empty because each gestionCliente call handles exactly one server
            // message and returns false when the exchange is over.
            while (gestionCliente()) {              
            }
           logger.info("<PROXYMULTI>ProxyTSThread.run().Respuesta final al AGF "+respuestaFinal);
            // In pass-through mode the client has already received every message, so only the
            // other mode sends respuestaFinal.
            if( !clientIsTSClient )//envia al AGF
                clientPrintStream.println( respuestaFinal );
            
            logger.info("<PROXYMULTI>Respuesta enviada con exito.");
        } 
        catch (Exception e) 
        {
            logger.error("<PROXYMULTI>ProxyTSThread.run(). Error "+e);
            
            
            // Error reply for any failure in the exchange, with a fixed code 9990901, the current
            // timestamp, and the full stack trace wrapped in CDATA.
            String error = "<?xml version=\"1.0\"?><"+
                    "tns:tipoRespuestaApiError"+ " xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaApiError/v1_0\""+
" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\""+
" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
" xsi:schemaLocation=\"RespuestaApiError_1.0.xsd\">"+
"     <RespuestaOperacion>"+
"        <FechaHora>"+Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss")+"</FechaHora>"+
"        <CodigoRespuesta>9990901</CodigoRespuesta>"+
"        <DescripcionCorta>No disponible</DescripcionCorta>"+
"        <Descripcion><![CDATA["+Util.stack2string(e)+"]]></Descripcion>"+
"      </RespuestaOperacion>"+
                    "  </tns:tipoRespuestaApiError>";
            
            clientPrintStream.println( error );
            
        } 
        finally 
        {        
            // Closes the server side before the client socket. One IOException skips the remaining
            // closes in this block.
            try {
                logger.info("<PROXYMULTI> cerrando socket comunicacion");
                if (isContraServidor != null)
                    isContraServidor.close();
                if (osContraServidor != null)
                    osContraServidor.close();
                if (serverSocket != null)
                    serverSocket.close();
                if (clientSocket != null)
                    clientSocket.close();
            } catch (IOException e) {
                logger.error("<PROXYMULTI> Error cerrando sockets "+Util.stack2string(e));
                e.printStackTrace();
            }
       }
    }
    
    /**
     * The PrintWriter is built with autoflush, so println sends the request immediately. The
     * request is ended by a line separator rather than by the 0xFF marker used for later messages.
     */
    private void sendDataToTSServer(String xml) throws Exception
    {
        logger.info("<PROXYMULTI>ProxyTSThread.sendDataToTSServer(). xml "+Util.prettyPrint( xml )+" enviado");
        PrintWriter out = null;
        out = new PrintWriter(serverSocket.getOutputStream(), true);
        out.println( xml );
    }

    /**
     * Returns true to keep run's loop going and false to end it. It returns false on an empty
     * server message, an empty client reply in pass-through mode, or a final answer. A new writer
     * and reader wrap the same socket streams on each call.
     */
    private boolean gestionCliente() throws Exception
    {
        logger.info("<PROXYMULTI>gestionCliente().clientIsTSClient: "+clientIsTSClient);  
        PrintStream ps = null;
        InputStreamReader dis = null;
        StringBuffer buffer = new StringBuffer();
        int nextCharacter = -1;
        int prevCharacter = -1;
        try 
        {
            ps = new PrintStream(serverSocket.getOutputStream());
            dis = new InputStreamReader(serverSocket.getInputStream());
            char prev = ' ';
            // se lee hasta fin de stream o hasta el 0xFF que marca el final del mensaje
            while( true )
            {
                prevCharacter = nextCharacter;
                nextCharacter = dis.read();
                // End of stream also ends the read, so a closed server connection yields whatever
                // was gathered. If nothing was gathered, the empty check below ends the loop.
                if(nextCharacter == 255 || nextCharacter == -1 )  break;
                prev = (char)nextCharacter;
                buffer.append( prev );
            }
        } 
        catch (IOException e) 
        {
            // Read failures are wrapped in APIException, which run catches and reports to the
            // client as the error XML.
            throw new APIException( "Gestor(). Error en comunicacion TS: "
                                    + Util.stack2string(e));
        }
        try
        {
            String xmlEntrada = buffer.toString();
        
            logger.info("<PROXYMULTI>gestionCliente. Entrada datos: "+Util.prettyPrint(xmlEntrada));
            if( xmlEntrada.isEmpty() )
            {
                logger.info("mensaje vacio. Finalizamos comunicacion con el cliente");
                return false;
            }
            
            else
            {
                
                // Pass-through: the server message goes to the client with 0xFF appended. This
                // thread then blocks until the client replies, and the trimmed reply goes back to
                // the server with the same marker.
                if( clientIsTSClient ) // se envía al clienteAPI para que conteste
                {
                    clientPrintStream.println( xmlEntrada+(char)(255) );//indicamos con el 0xFF que es el final del mensaje
                    // esperamos nuestra respuesta
                    String respCliente = readFromClientSocket();
                    // trim strips surrounding whitespace, such as the line separators that println
                    // adds, so a reply made only of whitespace ends the exchange.
                    if( respCliente != null && respCliente.trim().length() > 0 )
                    {
                        ps.println( respCliente.trim()+(char)(0xFF) );//indicamos con el 0xFF que es el final del mensaje
                        return true;
                    }
                    else
                     return false;
                }
                else if(xmlEntrada.startsWith("|"))//gestion del mensaje por la interfaz java
                {
                    // Because the message starts with the separator, arr[0] is empty and the
                    // request type is arr[1]. For example, "|AL|Texto" gives "", "AL", "Texto". A
                    // missing field throws ArrayIndexOutOfBoundsException, which the outer catch
                    // wraps in APIException.
                    String arr[] = xmlEntrada.split("\\|");
                    String tipoPeticion=arr[1];
                    
                    // The modal dialog blocks this thread until the user closes it, and then its
                    // integer result is sent back with the 0xFF marker.
                    if(tipoPeticion.equals("IT"))
                    {
                        JFrame frame = new JFrame();
                        InserteTarjetaGUIModal dialogoModal = new InserteTarjetaGUIModal(frame);
                        dialogoModal.setAlwaysOnTop(true);
                        dialogoModal.setVisible(true);
                        frame.dispose();
                        int res = dialogoModal.getResultado();
                        
                        //codigo de enviar respuesta atiende peticion inserte tarjeta
                        ps.println(res+String.valueOf((char)(255) ));//indicamos con el 0xFF que es el final del mensaje
                        //terminamos esta peticion, nuestro cometido acabo aqui
                        return true;
                    }
                    else if(tipoPeticion.equals("AL"))
                    {
                        // Shows the text as an error dialog; the server always receives "0" once
                        // it is dismissed.
                        String dmsg = arr[2];
                        JOptionPane.showMessageDialog(null,
                            dmsg,//msg que sale en el alert de java
                            "Mensaje NCD",//titulo ventana
                            JOptionPane.ERROR_MESSAGE//tipo
                            );
                        
                        //codigo de enviar respuesta atiende caso un alert
                        ps.println("0"+String.valueOf((char)(255) ));//indicamos con el 0xFFs que es el final mensaje
                        //terminamos esta peticion, nuestro cometido acabo aqui
                        return true;
                    }
                    else if(tipoPeticion.equals("AN"))
                    {
                        // Same as the AL case, but shown as an information dialog.
                        String dmsg = arr[2];
                        JOptionPane.showMessageDialog(null,
                            dmsg,//msg que sale en el alert de java
                            "Mensaje NCD",//titulo ventana
                            JOptionPane.INFORMATION_MESSAGE//tipo
                            );
                        
                        //codigo de enviar respuesta atiende caso un alert
                        ps.println("0"+String.valueOf((char)(255) ));//indicamos con el 0xFFs que es el final mensaje
                        //terminamos esta peticion, nuestro cometido acabo aqui
                        return true;
                    }
                    else if(tipoPeticion.equals("EC"))
                    {
                        // datos de los certificados disponibles, separados por comas
                        String datos = arr[2];
                        
                        // lista splits on commas while way splits on "##", and only the presence
                        // of "##" chooses which chooser is used. For example, "a,b" uses the older
                        // chooser with lista "a", "b". "a##b,c" uses the modal with lista "a##b",
                        // "c".
                        String lista[] = datos.split(",");
                        String way[] = datos.split("##");
                        String str = "";
                        if(way.length>1)
                        {
                            JFrame frame = new JFrame();
                            EscojaCertificadoGUIModal dialogoModal = new EscojaCertificadoGUIModal(frame,lista);
                            dialogoModal.setAlwaysOnTop(true);
                            dialogoModal.setVisible(true);
                            frame.dispose();
                            str = dialogoModal.getText();
                        }
                        else
                        {
                             str = new EscojaCertificadoOldModel().chooseCert(lista);
                        }
                            
                        //codigo de enviar respuesta atiende  peticion escoja certificado
                        ps.println(str+(char)(255) );//indicamos con el 0xFF que es el final del mensaje
                        //terminamos esta peticion, nuestro cometido acabo aqui
                        return true;
                    }
                    else if(tipoPeticion.equals("IP"))
                    {
                        // Expects three fields after the type. parseBoolean yields true only for
                        // "true" in any letter case, so any other text means false.
                        String msg = arr[2];
                        String farmaceutico = arr[3];
                        boolean isAnEmergencyCard = Boolean.parseBoolean(arr[4]);
                        
                        JFrame frame = new JFrame();
                        InsertePinGUIModal dialogoModal = new InsertePinGUIModal(frame,msg,farmaceutico,isAnEmergencyCard);
                        dialogoModal.setAlwaysOnTop(true);
                        dialogoModal.setVisible(true);
                        frame.dispose();
                        String pin = dialogoModal.getText();
                        
                        //codigo de enviar respuesta a  peticion ponga pin
                        ps.println(pin+(char)(255) );//indicamos con el 0xFF que es el final del mensaje
                        //terminamos esta peticion, nuestro cometido acabo aqui
                        return true;
                    }
                    else if(tipoPeticion.equals("UI"))//ultimo intento
                    {
                        // The single field after the type is passed to the warning dialog, and its
                        // integer result is sent back.
                        String farmaceutico = arr[2];
                        
                        JFrame frame = new JFrame();
                        LastTryWarningGUIModal  dialogoModal = new LastTryWarningGUIModal (frame,farmaceutico);
                        dialogoModal.setAlwaysOnTop(true);
                        dialogoModal.setVisible(true);
                        frame.dispose();
                        int res = dialogoModal.getResultado();
                        
                        //codigo de enviar respuesta atiende peticion ultimo intento
                        ps.println(res+String.valueOf((char)(255) ));//indicamos con el 0xFF que es el final del mensaje
                        //terminamos esta peticion, nuestro cometido acabo aqui
                        return true;
                    }
                    else if(tipoPeticion.equals("NH"))
                    {
                        // The text entered in the dialog is sent back, and control then reaches
                        // the shared return true below.
                        String datos = arr[2];
                        JFrame frame = new JFrame();
                        InserteNroHojaGUIModal dialogoModal = new InserteNroHojaGUIModal(frame,datos);
                        dialogoModal.setAlwaysOnTop(true);
                        dialogoModal.setVisible(true);
                        frame.dispose();
                        String nroHoja = dialogoModal.getText();
                        //codigo de enviar respuesta atiende  peticion numero de hoja
                        ps.println(nroHoja+(char)(0xFF) );//indicamos con el 0xFF que es el final del mensaje
                    }
                    // A "|" message whose type matches none of the branches sends no reply, yet
                    // the loop still continues.
                    return true;
                }
                else {
                        // Any other message in this mode is taken as the final answer, and the
                        // return false below ends run's loop so it can be printed.
                        respuestaFinal = xmlEntrada;
                }
            }
            return false;
        }
        catch (Exception e) 
        {
            // Failures here include dialog errors and missing fields, and are reported with the
            // same APIException text as read failures.
            throw new APIException( "Gestor(). Error en comunicacion TS: "
                                    + Util.stack2string(e));
        } 
    }
    
}
