/*
 * Reads a whole file into a string, sends it as raw bytes over a TCP socket to a host and port
 * taken from system properties, and collects the reply lines until the server closes the
 * connection. The text sent and the reply are kept in static fields, so each call overwrites what
 * the getters return.
 */
package es.seltedor.cofag.cliente;

import es.seltedor.cofag.api.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class ClienteRun
{
    private static String lastXmlSent = "";
    private static String lastXmlResponse = "";
    
    public static void doIt( String xml )
    {
        // obtenerMensaje returns null when the file cannot be opened or read, so nothing is sent
        // in that case.
        String mensaje = obtenerMensaje( xml );
        if ( mensaje == null )
        {
            System.err.println("Could not read content from xml " + xml);
            return;
        }

        doMsg(mensaje);
    }
    
    public static void doMsg( String mensaje )
    {
        // Set before connecting, so after a failed connection the getters report this message with
        // an empty response.
        lastXmlSent = mensaje;
        lastXmlResponse = "";
        
        Socket clientSocket = null;
        DataOutputStream os = null;
        DataInputStream is = null;

        // Defaults apply only when the properties are unset; a non-numeric port makes parseInt
        // throw NumberFormatException, which no catch below handles.
        String puerto = System.getProperty( "ereceita.server.port", "4444" );
        String host = System.getProperty( "ereceita.server.host", "localhost" );
        try
        {
            clientSocket = new Socket( host, Integer.parseInt( puerto ) );
            os = new DataOutputStream( clientSocket.getOutputStream() );
            is = new DataInputStream( clientSocket.getInputStream() );
        }
        catch ( UnknownHostException e )
        {
            System.err.println( "Cliente.main(). Nada se sabe del host:" +
                    host );
        }
        catch ( java.io.IOException e )
        {
            System.err.println( "Cliente.main(). Error de conexion contra el host " +
                    host + ", puerto 4444" );
        }

        // Any null here means the connection failed and was already reported, so nothing is sent.
        if ( ( clientSocket == null ) || ( os == null ) || ( is == null ) )
        {

        }
        else
        {

            try
            {

                System.out.println( "\nCliente.main(). a enviar: (" + host + ":" + puerto + ")\n" + mensaje + "\n" );
                // writeBytes writes one byte per char, the low eight bits, with no line terminator
                // added.
                os.writeBytes( mensaje );

                StringBuffer strb = new StringBuffer();
                String responseLine;
                // readLine drops line terminators, so the reply lines are joined with no
                // separator; the loop ends only when the server closes its side of the stream.
                while ( ( responseLine = is.readLine() ) != null )
                {
                    strb.append( responseLine );
                }
                lastXmlResponse = strb.toString();
                System.out.println( "\nCliente.main(). Respuesta:\n" + Util.prettyPrint(strb.toString()) + "\n" );

            }
            catch ( UnknownHostException e )
            {
                System.err.println( "\nCliente.main(). Intento de conexion contra servidor desconocido: " +
                        e );
            }
            catch ( IOException e )
            {
                System.err.println( e );
            }
            catch ( Exception e )
            {
                System.err.println( e );
            }
            finally
            {
                // Closes the streams before the socket; an IOException from an earlier close skips
                // the later ones.
                try
                {
                    os.close();
                    is.close();
                    clientSocket.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

    }


    public static String obtenerMensaje( String fichero )
    {
        // Try-with-resources closes the reader even when read throws.
        try ( FileReader input = new FileReader( fichero ) )
        {
            StringBuffer buffer = new StringBuffer();

            int nextCharacter;
            do
            {
                nextCharacter = input.read();
                buffer.append( ( char ) nextCharacter );
            } while ( nextCharacter != -1 );

            String msg = buffer.toString();
            return msg;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return ( String ) null;
        }
    }

    public static String getLastXmlSent()
    {
        return lastXmlSent;
    }

    public static String getLastXmlResponse()
    {
        return lastXmlResponse;
    }
}
