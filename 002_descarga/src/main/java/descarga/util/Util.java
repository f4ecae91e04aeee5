package descarga.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Clase con funciones utiles
 */
public class Util {
    
    static Logger logger =  Logger.getLogger(Util.class);


    /**
     * Borra el fichero del path dado
     * 
     * @param path ruta absoluta de acceso
     * @return true si existe y lo pudo borrar,false en otro caso
     */
    public static Boolean deleteFile(String path)
    {
        File fichero = new File(path);
        // False both when the file does not exist and when it cannot be removed.
        Boolean borrado = fichero.delete();
        if (borrado)
        {
            logger.debug("El fichero ha sido borrado satisfactoriamente");
        }
        else
        {
            logger.debug("El fichero no puede ser borrado");
        }
        return borrado;
    }

    /**
     * Almacena informacion string en un fichero
     * 
     * @param contents contenido string
     * @param path ubicaci&oacute;n absoluta del fichero sobre el cual almacenar
     *            lo deseado
     * @param append a true para a&ntilde;adir a los contenidos ya existentes
     */
    public static void saveContentsToAFileDeletingOrAppendingFile(String contents, String path, Boolean append)
    {
        // Errors, including a null append flag, are logged and never thrown, so the caller cannot
        // tell whether the write happened.
        BufferedWriter out = null;
        try
        {
            // Create file
            out = new BufferedWriter(new FileWriter(path, append.booleanValue()));
            out.write(contents);
            logger.debug("escribiendo en el fichero");
            out.close();
            logger.debug("cerrando el fichero");
        }
        catch (Exception e)
        {
            String msg = "util.saveContentsToAFileDeletingOrAppendingFile(). Error durante escritura en " + path
                    + "\n" + e;
            logger.error(msg);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    logger.error(e);
                }
            }
        }

    }

    /**
     * Genera el contenido del fichero dado
     * 
     * @param fichero ruta absoluta de acceso
     * @return contenido la cadena con el contenido
     */
    public static String readFromFile(String fichero)
    {

        logger.debug("Ruta de Entrada: " + fichero);
        FileReader input = null;
        try
        {
            input = new FileReader(fichero);
        }
        catch (FileNotFoundException e)
        {
            logger.error(e);
        }
        // A missing file gives null rather than an exception.
        if (input == null) return null;
        BufferedReader bufRead = new BufferedReader(input);
        String line; // String que se leera cada iteracion
        StringBuffer strb = new StringBuffer();
        try
        {
            // readLine strips line terminators, so a file holding "a\nb" comes back as "ab".
            while ((line = bufRead.readLine()) != null)
            {
                strb.append(line);
            }
        }
        catch (IOException e)
        {
            // On a read error, null is returned.
            logger.error(e);
            strb.setLength(0);
        }

        try
        {
            bufRead.close();
        }
        catch (IOException e)
        {
            logger.error(e);
        }

        // An empty file also yields null, the same as a missing one.
        if (strb.length() == 0) return null;
        return strb.toString();

    }

    /**
     * Verifica si el fichero dado existe o no
     * 
     * @param dir ruta del directorio del fichero
     * @param nombre nombre del fichero
     * @return true si existe en esa ruta,falso en otro caso
     */
    public static Boolean existeFichero(String dir, String nombre)
    {
        // Directorio a coger los ficheros
        File directorio = new File(dir);

        // lleno la lista con los ficheros del directorio
        File[] listaFiles = directorio.listFiles();
        // listFiles gives null when dir does not exist, is not a directory or cannot be read.
        if (listaFiles == null) return false;
        if (listaFiles.length > 0)
        {
            for (int i = 0; i < listaFiles.length; i++)
            {
                // The name must match exactly, including case. Subdirectories are not searched,
                // and a directory with that name also counts.
                if (listaFiles[i].getName().equals(nombre)) return true;
            }
        }
        return false;
    }

    /**
     * Convierte la entrada en formato stream a string
     */
    public static String stringFromStream(InputStream in) throws IOException
    {
        if (in != null)
            logger.debug("in no nulo");
        else
            logger.debug("in  nulo");
        StringBuffer out = new StringBuffer(); // the buffer to put the string in
        byte[] b = new byte[1024]; // the temporary buffer for read()
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int n;
        // loop will run until there is nothing more to read
        while ((n = in.read(b)) != -1)
        {
            // The bytes are gathered and decoded together with the platform default charset.
            bytes.write(b, 0, n);
        }
        out.append(bytes.toString()); // re-create a string from the buffer
        return out.toString();
    }

}
