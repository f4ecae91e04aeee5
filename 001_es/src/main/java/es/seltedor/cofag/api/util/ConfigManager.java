package es.seltedor.cofag.api.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/** Componente que gestiona la revisión del fichero de configuracion y reemplazo con una copia de seguridad si
 * fuera necesario
 * */
public class ConfigManager {
    private static Logger logger = Logger.getLogger (ConfigManager.class);

    /**
     * A valid config.xml refreshes the backup as a side effect of configActualOK; an invalid one
     * is replaced from the backup.
     */
    public static void checkArranque_disponibilidadFicheroConf(){
        String cadena = "<CONFIGMANAGER> ";
        logger.warn (cadena+"INICIO"); 
        if (!configActualOK()){
            /* restauramos el config desde la copia de seguridad*/
           logger.warn (cadena+"El fichero config actual es incorrecto. Vamos a regenerarlo de la copia de seguridad");
           recuperarCopiaConfig();
        }
    }
    
       
      
     
    private static boolean configActualOKSeltedor() {
        try{
            logger.info ("<CONFIGMANAGER> "+"configActualOK(). testando el xml config:\n");
            File origen = new File("../conf/config.xml");
           if(origen == null || origen.length()==0){
             logger.error ("<CONFIGMANAGER> "+"configActualOK(). fichero properties vacio:\n");
             return false;    
           }
           FileInputStream fis = new FileInputStream("../conf/config.xml");
             Properties tempprops = new Properties();
             tempprops.loadFromXML(fis);
            logger.info ("Prueba de carga del fichero de configuracion correcta");
            logger.info ("contenido:"+tempprops.toString());
            realizarCopiaConfig();
            return true;
        }catch(Exception e){
            logger.error ("<CONFIGMANAGER>  "+"configActualOK(). Error durante la carga del properties.:\n" + Util.stack2string(e));
            return false;
        }
    }
    /**
     * Valid means the file is non-empty, parses as XML properties and has at least one entry.
     * Paths are relative to the working directory, unlike Conf, which reads from the classpath.
     */
    public static boolean configActualOK() {
        try{
            logger.info ("<CONFIGMANAGER> "+"configActualOK(). testando el xml config:\n");
            File origen = new File("../conf/config.xml");
           // length() is also 0 for a missing file, so a missing file is treated as empty.
           if(origen == null || origen.length()==0){
             logger.error ("<CONFIGMANAGER> "+"configActualOK(). fichero properties vacio:\n");
             return false;    
           }
            InputStream propsInput = new FileInputStream(origen);
            Properties tempprops = new Properties();
           tempprops.loadFromXML (propsInput);
           // A well-formed file with no entries is rejected, so it never overwrites the backup.
           if(tempprops.size()==0){
               logger.error ("<CONFIGMANAGER>  "+"configActualOK(). Error durante la carga del properties.:\n");
             return false;   
           }else{
             /**
           * Asumimos que si es posible cargar el xml es porque lo leido es correcto
           * Con esta premisa, hacemos una copia de seguridad del fichero config actual, para usarla en caso de corrupcion
           * */
            
           realizarCopiaConfig();
            return true;
           }
        }catch(Exception e){
            logger.error ("<CONFIGMANAGER>  "+"configActualOK(). Error durante la carga del properties.:\n" + Util.stack2string(e));
            return false;
        }
    }
    // si al realizar el backup, se detecta que el fichero config, esta corrupto, vamos a copiar
    // el contenido del fichero config.xml.bk al config.xml, para de esta manera garantizar la robustez 
    // del proceso
    private static boolean recuperarCopiaConfig(){
        logger.debug ("<CONFIGMANAGER> "+"recuperarCopiaConfig(). Iniciamos recuperacion");
        File origen = new File("../conf/config.xml");
        File backUp = new File("../conf/config.xml.bk");
        origen.delete();
        origen = new File("../conf/config.xml");
        try{
            backUp.createNewFile();
            Util.copyFile(backUp, origen);
            return true;
        }catch(Exception e){
            logger.error ("<CONFIGMANAGER> "+"recuperarCopiaConfig(). No ha sido posible realizar copia del config:\n" +Util.stack2string(e));
            return false;
        }
    }
    
    
    /**
     * The old backup is deleted before copying, so a failed copy leaves no backup or an empty one.
     */
    private static boolean realizarCopiaConfig(){
        /** Realizamos copia de seguridad del fichero*/
        logger.info ("<CONFIGMANAGER> "+"realizarCopiaConfig(). Procedemos a realizar copia de segudidad del config");
        File origen = new File("../conf/config.xml");
        File backUp = new File("../conf/config.xml.bk");
        if(backUp.exists()){
          backUp.delete();  
          backUp = new File("../conf/config.xml.bk");
        }
        try{
            backUp.createNewFile();
            Util.copyFile(origen, backUp);
            return true;
        }catch(Exception e){
            logger.error ("<CONFIGMANAGER> "+"RealizarCopiaConfig(). No ha sido posible realizar copia del config:\n" +Util.stack2string(e));
            return false;
        }
    }
}
