package es.seltedor.cofag.api.threads.actualizacion;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.gui.ActualizeApiGUI;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * ActualizadorThread buscará periodicamente la existencia de nuevas
 * versiones de software que se pueden descargar de la RC para recibir
 * los cambios.
 *
 * Las comprobaciones se realizarán hasta que se instale una actualización.
 */
public class ActualizadorThread extends Thread {

    private static Logger logger = Logger.getLogger(ActualizadorThread.class);
    public static String DIRECTORIO_ACTUALIZACIONES = "../actualizaciones";
    private static long RANGO_TEMPORAL_ESPERA = 30 * 60 * 1000;

    static {
        String tiempoStr = Conf.getProperty("consulta.actualizaciones.tiempo.espera");
        if (tiempoStr != null && !tiempoStr.trim().equals("")) {
            try {
                RANGO_TEMPORAL_ESPERA = Long.parseLong(tiempoStr);
            } catch (Exception e) {
                RANGO_TEMPORAL_ESPERA = 30 * 60 * 1000;
                logger.error("<ActualizadorThread.static> Error asociado al formato de la variable 'consulta.actualizaciones.tiempo.espera' del fichero de configuracion. Se inicializa a valor por defecto de 30 min. " +
                        "Este formato DEBE ser un numero entero. \n" + e);
            }
        }

        Util.existeDirectorio(DIRECTORIO_ACTUALIZACIONES, true);

    }

    public void run() {
        
        logger.debug("HILO_ACTUALIZADOR: INICIO Hilo actualizacion");

        // Configuramos el trust-manager por defecto de la plataforma
        try { 
            SSLContext sc = SSLContext.getInstance("SSL"); 
            sc.init(null, trustAllCerts, new SecureRandom()); 
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            logger.error(Util.stack2string(e));
        }


        while (true) {
            String versionLocal = Util.readFileFromClasspath("../conf/API_VERSION.TXT");


            logger.info("HILO_ACTUALIZADOR: versión local: "+versionLocal);
            try {
                String xmlEnvio = "<?xml version=\"1.0\"?>"+
                                  " <tns:PeticionVersion xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionVersion/v1_0\" "+
                                  "                      xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
                                  "                      xsi:schemaLocation=\"NCD_PeticionVersion_v1.1.xsd\">" +
                                  "       <Version>"+versionLocal+"</Version>" +
                                  "  </tns:PeticionVersion>";
                logger.debug("HILO_ACTUALIZADOR: xml de peticion de actualizacion: "+xmlEnvio);
                // Se envia por el SenderNoSergas
                byte[] xmlRecibidoByte = (new SenderNoSergas()).send(xmlEnvio.getBytes(), false);
                String xmlRecibido = new String(xmlRecibidoByte);

                String actualizable = UtilXML.recuperaDatoXPath(xmlRecibido, "/RespuestaVersion/DatosVersion/Actualizable", false);
                if(actualizable!=null && actualizable.trim().equals("true")) {
                    logger.debug("HILO_ACTUALIZADOR: Existe una versión para actualizar.");
    
                    String v = UtilXML.recuperaDatoXPath(xmlRecibido, "/RespuestaVersion/DatosVersion/Version", false);
                    String rutaFichero = UtilXML.recuperaDatoXPath(xmlRecibido, "/RespuestaVersion/DatosVersion/Ruta", false);
                    logger.debug("HILO_ACTUALIZADOR: version remota: "+v);
                    logger.debug("HILO_ACTUALIZADOR: ruta de acceso: "+rutaFichero);

                    //mostrando el dialogo para preguntar si se desea actualizar
                    logger.debug("HILO_ACTUALIZADOR: Respuestra del farmaceutico a la actualizacion: ");
                    ActualizeApiGUI gui = new ActualizeApiGUI();
                    String res = gui.askForUpdate();
                    if(res.equals("1")){
                        logger.debug("HILO_ACTUALIZADOR: se ha decidido SI instalar la actualizacion");

                        byte[] fichero = Util.getBytesFromURLConnection(rutaFichero);
                        if(fichero==null){
                            logger.error("HILO_ACTUALIZADOR: El Nodo informa que existe la actualización "+v+" para la versión local "+versionLocal+" pero la url de descarga "+rutaFichero+" no devuelve datos o ha habido error durante la descarga");
                        } else {
                            if (rutaFichero.toUpperCase().endsWith("EXE")) {
                                instalacionWIndows(fichero, v);
                            }else{
                                instalacionLinux(fichero, v);
                            }
                            // Lanzada la actualizacion, el hilo termina
                            logger.debug("HILO_ACTUALIZADOR: FIN del hilo.");
                            return;
                        }
                    }
                } else {
                    logger.debug("HILO_ACTUALIZADOR: No hay actualización para la versión "+versionLocal);
                }
            } catch (Exception e) {
                logger.error("HILO_ACTUALIZADOR :\n" + Util.stack2string(e));
            }

            try {
                sleep(RANGO_TEMPORAL_ESPERA);
            } catch (InterruptedException e) {
                logger.warn(e);
            }
        }
    }

    private void instalacionLinux(byte[] fichero, String version) throws Exception{
        //Construyendo el path de instalación
        String rutaVersion = DIRECTORIO_ACTUALIZACIONES + "/" + version;
        //Creando el directorio
        File directorioVersion = new File(rutaVersion);
        directorioVersion.mkdir();
        //salvando el fichero con el contenido
        Util.saveBinaryContentsToAFile(fichero, rutaVersion+"/actualizador_"+version+".zip");
        logger.debug("HILO_ACTUALIZADOR: fichero "+rutaVersion+"/actualizador_"+version+".zip salvado");

        //Se descomprime el fichero
        Util.descomprimeFicheroZip(rutaVersion, "actualizador_"+version+".zip");

        //Se da permisos de ejecucion y se lanza el actualizador
        //Dando los permisos de ejecucion
        Runtime runtime = Runtime.getRuntime();
        Process p = runtime.exec("chmod u+x "+rutaVersion+"/"+"actualizador.sh");
        p.waitFor();

        runtime.exec(rutaVersion+"/"+"actualizador.sh");
    }

    /**
     * M&eacute;todo que guarda en el entorno de windows el ejecutable de
     * actualizaci&oacute;n y lo lanza.
     *
     * @param fichero El conenido del ejecutable de actualizacion.
     * @param version La version a la que corresponde dicha actualizacion.
     */
    private void instalacionWIndows(byte[] fichero, String version) throws APIException, IOException{
        //Construyendo el path de instalación
        String rutaVersion = DIRECTORIO_ACTUALIZACIONES + "/" + version;
        //Creando el directorio

        File directorioVersion = new File(rutaVersion);
        directorioVersion.mkdir();
        //salvando el fichero con el contenido
        Util.saveBinaryContentsToAFile(fichero, rutaVersion+"/actualizador_"+version+".exe");
        logger.debug("HILO_ACTUALIZADOR: fichero "+rutaVersion+"/actualizador_"+version+".exe salvado");

        Runtime runtime = Runtime.getRuntime();
        runtime.exec(rutaVersion+"/"+"actualizador_"+version+".exe");
    }

    /**
     * Fichero, canal y bloqueo usados por main para evitar dos procesos
     * de actualizaci&oacute;n a la vez.
     */
    static private File f;
    static private FileChannel channel;
    static private FileLock lock;

    /**
     * M&eacute;todo main que configura el log, bloquea el fichero de lock y lanza el Thread...
     *
     * @param args Los argumentos, en este caso, no se usan.
     */
    public static void main(String[] args) {

        ShutdownHook shutdownHook = new ShutdownHook();
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        
        Properties props = Conf.getLog4jProperties();
        props.setProperty("log4j.appender.R.File", "./logs/actualizador.log");
        PropertyConfigurator.configure(Conf.getLog4jProperties());


        logger.debug("HILO_ACTUALIZADOR: Inicio Hilo de activacion");
        try {
            //Se bloquea el fichero de lock
            f = new File("actualizadorEreceita.lock");

            channel = new RandomAccessFile(f, "rw").getChannel();
            lock = channel.tryLock();

            if(lock==null){
                channel.close();
                logger.debug("HILO_ACTUALIZADOR: proceso actualizacion previo SI existente. se aborta el proceso de actualizaci\u00f3n.");
            }else{
                logger.debug("HILO_ACTUALIZADOR: proceso actualizacion previo NO existente. se activa el proceso de actualizaci\u00f3n.");
                (new ActualizadorThread()).start();
            }
        } catch (IOException e) {
            logger.error("HILO_ACTUALIZADOR: "+Util.stack2string(e));
        }
    }

    /**
     * M&eacute;todo que permitira desbloquear el fichero usado por el actualizador. 
     * 
     * Este fichero es usado como lock para evitar que se ejecuten 2 procesos al 
     * mismo tiempo.
     */
    public static void unlockFile() {
        try{
            if(lock!=null){
                lock.release();
                channel.close();
                f.delete();
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * El objeto ShutdownHook se asosia a un proceso terminado desde el sistema.
     * 
     * Cuando el sistema cierra el proceso, se lanzara este objeto asociado que 
     * llama al metodo unlockFile para liberar el fichero de lock.
     */
    static class ShutdownHook extends Thread {
        public void run() {
            ActualizadorThread.unlockFile();
        }
    }

    /**
     * Trust managers por defecto de la plataforma, que permiten usar https
     * con comprobación de certificados.
     */
    TrustManager[] trustAllCerts = trustManagersPorDefecto();

    private static TrustManager[] trustManagersPorDefecto() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            logger.error(Util.stack2string(e));
            return null;
        }
    }

}
