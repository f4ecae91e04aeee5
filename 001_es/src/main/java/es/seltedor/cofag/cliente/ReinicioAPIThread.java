/*
 * Restarts the local API from a Swing pane and reports each step into it in colour. run sets a
 * wait cursor, then picks the Windows or Linux path from Util.getEnv. On Linux an init script is
 * restarted. On Windows the API is stopped either as a registered service or, when API.exe sits in
 * the working directory, by a command line sent to its socket; the reader batch can then run
 * before the API is started the same way it was stopped. The socket port comes from server.port in
 * config.xml, which diagnosisAPI also uses for its health check.
 */
package es.seltedor.cofag.cliente;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

import java.awt.Color;
import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Properties;

/**
 * Thread de ejecución de la reinicio de API en el cliente CLIENTE.
 */
public class ReinicioAPIThread extends Thread {

    /**
     * Target for all progress and error text; its cursor shows wait from the start of run until a
     * paint method resets it.
     */
    private ColorPane textArea = null;
    private Color verde = new Color(86, 153, 91);
    /**
     * Read only on the Windows path, where it decides whether the reader batch runs between stop
     * and start.
     */
    private boolean reiniciarLectores;
    
    public ReinicioAPIThread(final ColorPane textArea, final boolean reinicarLectores) {
        this.textArea = textArea;
        this.reiniciarLectores = reinicarLectores;
    }

    /**
     * Any failure returns 4444: a missing file, malformed XML, a missing server.port key or a
     * non-numeric value.
     */
    public int getAPIPort(){
        try {            
            // Relative path with Windows separators, resolved against the process working
            // directory.
            final String datos = Util.readFromFile("..\\conf\\config.xml");
            final Properties propiedades = new Properties();
            propiedades.loadFromXML(new ByteArrayInputStream(datos.getBytes()));
            final String puerto = propiedades.getProperty("server.port");
            if (puerto == null) {
                return 4444;
            } else {
                return Integer.parseInt(puerto);
            }
        } catch (Exception e){
            return 4444;
        }
    }

    /**
     * Opens a new connection and sends one diagnosis line. All reply lines are joined without
     * separators and must equal "ok" exactly: a reply of "ok\n" gives "ok" and true, while "ok\nx"
     * gives "okx" and false. A failed connect, any I/O error or any other reply returns false.
     */
    public boolean diagnosisAPI() {
       Socket socket = null;
       DataOutputStream os = null;
       DataInputStream is = null;
       try {
           socket = new Socket("localhost", getAPIPort());
           os = new DataOutputStream(socket.getOutputStream());
           is = new DataInputStream(socket.getInputStream());
       } catch (Exception e2) {
          return false;
       }
       if (socket != null && os != null && is != null) {
          try {
             os.writeBytes("<diagnosis>\n");
             os.flush();
             StringBuffer strb = new StringBuffer();
             String responseLine;
             while ((responseLine=is.readLine())!=null)  strb.append(responseLine);
             if (strb.toString().equals("ok")) return true;
             else return false;
          } catch (Exception e) {
            return false;
          } finally {
             try {
                os.close();
                is.close();
                socket.close();
             } catch (IOException ex) {
             ex.printStackTrace();
          }
       }
     }
     return false;
    }

    /**
     * Sends the stop command on the API port and waits one second before closing. Errors are
     * printed and not rethrown, so paintTaskWindows goes on to report the API as closed even when
     * the send failed.
     */
    public void privatePile() {
      Socket socket = null;
      DataOutputStream os = null;

      System.out.println("Enviamos a la API la orden de detencio de servicio");
      try { 
           socket = new Socket("localhost", getAPIPort());
           os = new DataOutputStream(socket.getOutputStream());
           os.writeBytes("<chokeyourselfprivatepile>\n"); 
           os.flush();
           System.out.println("Mensaje enviado");
           Thread.sleep(1000 );
        } catch (Exception e2) {
          System.err.println(e2);
        }  finally {
            try {
                  os.close();
                  socket.close();
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    @Override
    public void run() {
        textArea.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // If getEnv throws, neither path runs and the wait cursor set above stays on.
            if (Util.getEnv().equals("windows")) {
                paintTaskWindows();
            } else {
                paintTaskLinux();
            }
        } catch (APIException e) {
            e.printStackTrace();
        }
    }

    private void paintTaskLinux() {
        try {
            textArea.setText("");
            textArea.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            textArea.append(Color.black, "\ncerrando API...\n");
            final Runtime rt = Runtime.getRuntime();
            // The script is launched but not awaited, so the success line appears as soon as it
            // starts.
            rt.exec("/etc/init.d/api restart");
            textArea.append(Color.black, "\nReinicio finalizado con exito\n");
        } catch (final Exception e) {
            textArea.append(Color.RED, "\n\n\n. HA OCURRIDO UN ERROR. Por favor, para solventar el problema envie el texto siguiente al sevicio de  Soporte eReceita\n");
            textArea.append(Color.RED, "\n" + Util.stack2string(e));
        }
    }

    private void paintTaskWindows() {
        try {
            
            textArea.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            textArea.append(Color.black, "\ncerrando API...\n");
           
            boolean isAPIReg = false;
            final File f = new File ("API.exe");
            // Sin ejecutable local se asume que la API está registrada como servicio
            if (!f.exists()){
                isAPIReg = true;
            }
            if (isAPIReg) {
                final Runtime runtime3 = Runtime.getRuntime();
                final Process stop3 = runtime3.exec("net stop APIService");
                // Waiting here makes the service stop before the reader batch runs and before the
                // API is started again.
                stop3.waitFor();
            } else {
                privatePile();
            }
            textArea.append(Color.black, "\nAPI Cerrada...\n");
            if (reiniciarLectores) {
                textArea.append(Color.black, "\nreiniciando lectores...\n");
                final Runtime runtime2 = Runtime.getRuntime();
                final Process stop2 = runtime2.exec("ReiniciarLectores.bat");
                // Waiting keeps the readers' restart ahead of starting the API.
                stop2.waitFor();
                textArea.append(Color.black, "\nlectores reiniciados...\n");
            }

            textArea.append(Color.black, "\niniciando API...\n");
            if (isAPIReg) {
                // Start commands are launched without waiting, so success means only that they
                // were issued.
                Runtime.getRuntime().exec("cmd /C net start APIService");
            } else {
                Runtime.getRuntime().exec("cmd /C start API.exe");
            }
            textArea.append(Color.black, "\nReinicio finalizado con exito\n");
        } catch (final Exception e) {
        	textArea.append(Color.RED, "\n\n\n. HA OCURRIDO UN ERROR. Por favor, para solventar el problema envie el texto siguiente al sevicio de  Soporte eReceita\n");
        	textArea.append(Color.RED, "\n" + Util.stack2string(e));
        }
    }

    /**
     * Runs a command and copies its standard output to the console line by line until the stream
     * ends; an IOException is only printed.
     */
    private static void executeCommand(final String command) {

      try {
            final Process p = Runtime.getRuntime().exec(command);
            final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
              System.out.println(line);
            }

        } catch (final IOException e) {
            e.printStackTrace();
        }

      }
}
