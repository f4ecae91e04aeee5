package es.seltedor.cofag.api.threads.actualizacion;

import es.seltedor.cofag.api.model.gui.ActualizeApiGUI;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ProxyTSActualizacionThread extends Thread {

    private static Logger logger = Logger.getLogger(ProxyTSActualizacionThread.class);
    private static long RANGO_TEMPORAL_ESPERA = 30 * 60 * 1000;

    static {
        String tiempoStr = Conf.getProperty("consulta.actualizaciones.tiempo.espera");
        if (tiempoStr != null && !tiempoStr.trim().equals("")) {
            try {
                RANGO_TEMPORAL_ESPERA = Long.parseLong(tiempoStr);
            } catch (Exception e) {
                RANGO_TEMPORAL_ESPERA = 30 * 60 * 1000;
                logger.error("<ActualizadorThreadByGestor.static> Error asociado al formato de la variable 'consulta.actualizaciones.tiempo.espera' del fichero de configuracion. " +
                        "Se inicializa a valor por defecto de 30 min. " +
                        "Este formato DEBE ser un numero entero. \n" + e);
            }
        }
    }

    public void run() {

        logger.debug("ActualizadorThreadByGestor.run()");

        while (true) {

            try {
                // Creando el cliente con el destino al TS 
                // con la obligacion de lanzar la orden de actualizacion
                String puerto = System.getProperty("ts.server.port", "4444");
                String host = System.getProperty("ts.server.host");

                serverSocket = new Socket(host, Integer.parseInt(puerto));
                lectorTS = new InputStreamReader(serverSocket.getInputStream());
                sendDataToTSServer();

                while(gestionCliente());

            } catch (Exception e) {
                logger.error("ProxyTSActualizacionThread.run():\n" + Util.stack2string(e));
            } finally {
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        logger.warn(e);
                    }
                    serverSocket = null;
                    lectorTS = null;
                }
            }


            try {
                logger.info("ProxyTSActualizacionThread. entra en estado PASIVO durante: " + RANGO_TEMPORAL_ESPERA + " milisegundos");
                sleep(RANGO_TEMPORAL_ESPERA);
            } catch (InterruptedException e) {
                logger.warn(e);
            }
        }
    }

    /** Socket del cliente TS */
    private Socket serverSocket = null;

    /** Lector de la entrada del socket del cliente TS */
    private InputStreamReader lectorTS = null;

    /**
     * Método que envia los datos al TS cuando estamos llamando a partir del socket
     * 
     * @throws java.lang.Exception Si se produce algun error durante el envio.
     */
    private void sendDataToTSServer() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><tns:descarga xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionActualizacion/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionActualizacion_1.0.xsd\">update</tns:descarga>";        
        DataOutputStream os = new DataOutputStream(serverSocket.getOutputStream());
        os.writeBytes(xml + "\n");
    }

    /**
     * M&eacute;todo en el que se gestiona el dialogo con el TS, en espera de
     * peticiones de este...
     *
     * @return true si se ha devuelto la respuesta al TS, false si no hay peticion o hay algun error.
     */
    private boolean gestionCliente() {
        logger.info("ProxyTSActualizacionThread.gestionCliente(). Inicio");
        PrintStream ps = null;
        InputStreamReader dis = null;

        try {

            ps = new PrintStream(serverSocket.getOutputStream());
            dis = lectorTS;
            StringBuffer buffer = new StringBuffer();
            char prev = ' ';

            int nextCharacter;
            /* Read in the bytes */
            while (true) {
                nextCharacter = dis.read();

                // -1 es fin de stream y 255 marca el fin del mensaje
                if (nextCharacter == 255 || nextCharacter == -1) {
                    break;
                }
                prev = (char) nextCharacter;
                buffer.append(prev);
            }

            String xmlEntrada = buffer.toString();
            logger.info("ProxyTSActualizacionThread.gestionCliente() Entrada de datos: " + xmlEntrada);

            if(xmlEntrada.startsWith("|")){
                String[] arr = xmlEntrada.split("\\|");
                String tipoPeticion = arr[1];
                logger.info("ProxyTSActualizacionThread.gestionCliente(): tipo peticion: "+tipoPeticion);

                if(tipoPeticion.equals("UP")){
                    ActualizeApiGUI gui = new ActualizeApiGUI();
                    String res = gui.askForUpdate();
                    logger.info("ProxyTSActualizacionThread.gestionCliente().UP  respuesta: "+res+'\u00ff');
                    ps.println(res+'\u00ff');
                    return true;
                } else {
                    throw new Exception("ProxyTSActualizacionThread. Tipo de orden no reconocido del TS: "+tipoPeticion);
                }
            }
            return false;
        } catch (Exception e) {
            logger.info("ProxyTSActualizacionThread.gestionCliente(). Error en comunicacion TS: "+Util.stack2string(e));
            return false;
        }
    }


}
