package es.seltedor.cofag.api.util;

import es.seltedor.cofag.api.exceptions.APIException;

import java.io.File;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Permite leer tods las trazas de logging generadas en la API a partir de ficheros planos
 * y si existe transactionid, se concatena para poder buscar por id logging de transacciones
 * individuales.
 * 
 *
 */
public class TrazasTransacciones {

    private TreeMap hm;

    /**
     * Look into all files and save all the availables transactions information
     * 
     * @param args
     */
    public static void main(String[] args) {
        TrazasTransacciones t = new TrazasTransacciones();
        t.procesaLogs();

    }

    public TrazasTransacciones() {
        super();
        hm = new TreeMap();
    }

    public void procesaLogs() {
        //proceso los ficheros
        int i = 1;
        //dejo indicado el ultimo fichero
        boolean continua = true;
        // Counts only consecutive files starting at api.log.1; a gap stops the search, and later
        // files are ignored.
        while (continua) {
            String newFile = "logs/api.log." + i;
            File f = new File(newFile);
            if (f.exists()) {
                i++;
            } else {
                continua = false;
            }
        }

        // Numbered files are processed from the highest number down, and the current api.log is
        // processed last. Data for each id is appended in that order.
        for (int j = i - 1; j > 0; j--) {
            String newFile = "logs/api.log." + j;
            System.out.println("procesando " + newFile);
            File f = new File(newFile);
            procesaFichero(newFile);
        }

        //proceso el ultimo log
        procesaFichero("logs/api.log");

        //imprimo los datos en el fichero
        Iterator it = hm.keySet().iterator();
        // The TreeMap orders ids as strings, so "10" comes before "9". Output is appended, so
        // rerunning adds the lines again.
        while (it.hasNext()) {
            String id = (String) it.next();
            String data = (String) hm.get(id);
            try {
                Util.saveContentsToAFile(id + " : " + data + "\n", "logs/transacciones.log", true);
            } catch (APIException e) {
                e.printStackTrace();
            }
        }
    }

    private void procesaFichero(String file) {
        String contenido = Util.readFile(file);
        // Each pass cuts the text past one opening tag, so the loop always ends. An opening tag
        // without a closing tag adds nothing.
        while (contenido.indexOf("<transaction>") != -1) {
            contenido = contenido.substring(contenido.indexOf("<transaction>") + "<transaction>".length());
            //busco id de transaccion
            if (contenido.indexOf("</transaction>") != -1) {
                String trozo = contenido.substring(0, contenido.indexOf("</transaction>"));
                // The id is the text before the first dot and the data is the text after it.
                // Further dots are kept in the data, except trailing ones. For example, "42.inicio." and
                // then "42.fin 1.5" store "inicio fin 1.5" under "42". A tag body without a dot is skipped.
                String[] partes = trozo.split("\\.", 2);
                if (partes.length < 2) {
                    continue;
                }
                String id = partes[0];
                System.out.println("id " + id);
                String data = partes[1].replaceAll("\\.+$", "");
                if (hm.containsKey(id)) {
                    hm.put(id, hm.get(id) + " " + data);
                } else {
                    hm.put(id, data);
                }
            }
        }
    }
}
