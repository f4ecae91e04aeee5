/*
 * Converts an API installed as a Windows service into the matching application-mode installation,
 * driven from main through doit. exec and discoverInstallationType first classify the existing
 * install from HKEY_LOCAL_MACHINE (the TIPO value under SOFTWARE\APIService, the service's JVM
 * options, or MD5 hashes of the executables). They store the type, memory size and TS host and
 * port in instance fields. doit derives the destination type from the origin, and
 * actualizar_instalacion stops the running API, rewrites the memory JVM options, runs the
 * uninstall script and hands the chosen executable to Util.copyFile as API.exe. It then records
 * the new type and memory in the registry and starts the application. Every registry helper opens
 * and closes its own key per call, and the JVM options are numbered values whose count is kept as
 * hexadecimal text.
 */
package es.seltedor.cofag.configurador;

import at.jta.Key;
import at.jta.Regor;

import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import java.util.Base64;

public class ActualizadorAutomatico {

    /**
     * Heap size in megabytes as text, from "64" to "1024". Discovery sets it and exec falls back
     * to "64". It goes into the -Xms/-Xmx options, the executable names API_<n>.exe and
     * API_SERVIDOR_<n>.exe, and the MEMORIA registry value.
     */
    String memoriaAsignada = null;
    /**
     * Text after "=" in the service's -Dts.server.port option, or null when no such option was
     * read; crear_entrada_config_cs_cli_app writes it into the client configuration.
     */
    String dtsServerPort = null;
    /**
     * Text after "=" in the service's -Dts.server.host option, or null when absent; used alongside
     * dtsServerPort in the client configuration.
     */
    String dtsServerHost = null;

    //0 -> ninguno, 1 -> api estandar app, 2 -> api estandar servicio, 3 -> api ts, 4..7 -> api cliente servidor
    private static final int API_NONE = 0;
    private static final int API_STD_APP = 1;
    private static final int API_STD_SRV = 2;
    private static final int API_TS = 3;
    /**
     * As a destination this value makes actualizar_instalacion skip both saving the type and
     * starting the API; doit never picks it.
     */
    private static final int API_TS_NODO_AUXILIAR = 31;
    private static final int API_CS_ADM_SRV = 4;
    private static final int API_CS_ADM_APP = 5;
    private static final int API_CS_CLI_SRV = 6;
    private static final int API_CS_CLI_APP = 7;
    /**
     * The origin comes from exec. The destination is assigned only in doit and stays API_NONE for
     * any origin doit does not map.
     */
    private int tipoInstalacionOrigen = API_NONE;
    private int tipoInstalacionDestino = API_NONE;
    private boolean certificadoEquipoInstalado;

    boolean inCertTab = false;

    private int accionPosible = 0;

    /**
     * Registry path below HKEY_LOCAL_MACHINE holding the service's "JVM Option Number n" values;
     * the write and delete helpers spell out the same path literally.
     */
    private static final String API_PARAM_PATH = "SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters";


    /**
     * The log file name is set here, so every later log call, starting with the one in exec,
     * writes to it.
     */
    public ActualizadorAutomatico() {
        SimpleLog.setLogFilename("actualizadorAutomatico.log");

    }

    /**
     * Runs discovery into tipoInstalacionOrigen and logs a readable description. doit calls it
     * first, and actualizar_instalacion calls it again at the end to log what the registry says
     * after the update.
     */
    private void exec() {
        log("EXEC.");
        File ksServer = new File("../keystore/APIkeystore.keystore");

        //Comprobamos el tipo de instalacion existente
        tipoInstalacionOrigen = discoverInstallationType();
        log("tipo instalacion origen : " + tipoInstalacionOrigen);

        //Memoria por defecto si no se ha encontrado ninguna
        if (memoriaAsignada == null) {
            memoriaAsignada = "64";

        }

        String detalle = detalleInstalacionExistente();
        log("Detalle instalacion existente: " + detalle);

    }

    /**
     * Maps the stored type to a Spanish description; API_NONE, API_TS_NODO_AUXILIAR and any
     * unknown number get the fallback text.
     */
    private String detalleInstalacionExistente() {

        switch (tipoInstalacionOrigen) {

            case API_STD_APP:
                return "API estandar. Modo Aplicación";

            case API_STD_SRV:
                return "API estandar. Modo Servicio";

            case API_TS:
                return "API TS (Terminal Server)";

            case API_CS_ADM_SRV:
                return "API C/S (Cliente/Servidor) Servicio. Nodo Servidor";

            case API_CS_ADM_APP:
                return "API C/S (Cliente/Servidor) Aplicación. Nodo Servidor";

            case API_CS_CLI_SRV:
                return "API C/S (Cliente/Servidor) Servicio. Nodo Cliente";

            case API_CS_CLI_APP:
                return "API C/S (Cliente/Servidor) Aplicación. Nodo Cliente";
        }
        return "No se ha podido verificar la instalacion existente";
    }


    /**
     * Busca una instalacion antigua.
     * Si existe el servicio APIService se deduce el tipo de las opciones de JVM en
     * HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet\Services\APIService\Parameters.
     * Si no, se compara el hash de API.exe con los ejecutables de cada memoria.
     *
     * @return tipo de instalacion encontrado
     */
    private int discoverOldModel() {
        String value = null;
        int i;
        ArrayList prms = new ArrayList();

        try {
            //Miramos si hay instalacion de servicio
            value = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService", "DisplayName");

            // With no DisplayName for the service, the install is identified as an application by
            // comparing executable hashes.
            if ((value == null) || (value.equals(""))) {
                if (!(new File("API.exe")).exists()) {
                    return API_NONE;
                } else {

                    // All ten variants are hashed before any comparison. A missing variant file
                    // makes createHash throw, which lands in the catch at the end and yields
                    // API_NONE.
                    String api = createHash("API.exe");
                    String api_64 = createHash("API_64.exe");
                    String api_128 = createHash("API_128.exe");
                    String api_256 = createHash("API_256.exe");
                    String api_512 = createHash("API_512.exe");
                    String api_1024 = createHash("API_1024.exe");
                    String api_ser_64 = createHash("API_SERVIDOR_64.exe");
                    String api_ser_128 = createHash("API_SERVIDOR_128.exe");
                    String api_ser_256 = createHash("API_SERVIDOR_256.exe");
                    String api_ser_512 = createHash("API_SERVIDOR_512.exe");
                    String api_ser_1024 = createHash("API_SERVIDOR_1024.exe");

                    if (api == null || api.equals("")) {
                        return API_NONE;
                    }

                    // The first equal hash decides, and standard executables are checked before
                    // the servidor ones. For example, if API.exe has the same MD5 as API_256.exe,
                    // memory becomes "256" and the type API_STD_APP.
                    if (api.equals(api_64)) {
                        memoriaAsignada = "64";
                        return API_STD_APP;
                    }
                    if (api.equals(api_128)) {
                        memoriaAsignada = "128";
                        return API_STD_APP;

                    }
                    if (api.equals(api_256)) {
                        memoriaAsignada = "256";
                        return API_STD_APP;
                    }
                    if (api.equals(api_512)) {
                        memoriaAsignada = "512";
                        return API_STD_APP;
                    }
                    if (api.equals(api_1024)) {
                        memoriaAsignada = "1024";
                        return API_STD_APP;
                    }

                    if (api.equals(api_ser_64)) {
                        memoriaAsignada = "64";
                        return API_CS_ADM_APP;
                    }
                    if (api.equals(api_ser_128)) {
                        memoriaAsignada = "128";
                        return API_CS_ADM_APP;
                    }
                    if (api.equals(api_ser_256)) {
                        memoriaAsignada = "256";
                        return API_CS_ADM_APP;
                    }
                    if (api.equals(api_ser_512)) {
                        memoriaAsignada = "512";
                        return API_CS_ADM_APP;
                    }
                    if (api.equals(api_ser_1024)) {
                        memoriaAsignada = "1024";
                        return API_CS_ADM_APP;
                    }
                    return API_NONE;
                }
            } else {
                //Hay servicio, y viene el tipo en las entradas
                i = 0;
                //Leemos todas las opciones de JVM posibles para averiguar el modo de ejecucion
                while (true) {
                    // Options are read from index 0 upward until read_reg returns null, so the
                    // first missing index ends the scan even if higher numbers exist.
                    String val = read_reg(API_PARAM_PATH, "JVM Option Number " + (i++));
                    if (val == null) {
                        break;
                    } else {
                        if (val.indexOf("-Dts.server.port") != -1) {
                            // split("=") keeps the second piece; "-Dts.server.port=8080" gives
                            // "8080".
                            String tr[] = val.split("=");
                            dtsServerPort = tr[1];
                            log("dts.server.port encontrado: " + dtsServerPort);
                        }

                        if (val.indexOf("-Dts.server.host") != -1) {
                            String tr[] = val.split("=");
                            dtsServerHost = tr[1];
                            log("dts.server.host encontrado: " + dtsServerHost);
                        }
                    }
                    // Values are stored trimmed so the exact-match indexOf lookups below can find
                    // them.
                    prms.add(val.trim());
                }
                //Miramos que memoria tiene configurada el servicio
                if (prms.indexOf("-Xms128m") != -1) {
                    // Only an exact -Xms option for 128, 256, 512 or 1024 counts. Any other size
                    // leaves memoriaAsignada as it was.
                    memoriaAsignada = "128";
                } else if (prms.indexOf("-Xms256m") != -1) {
                    memoriaAsignada = "256";
                } else if (prms.indexOf("-Xms512m") != -1) {
                    memoriaAsignada = "512";
                } else if (prms.indexOf("-Xms1024m") != -1) {
                    memoriaAsignada = "1024";
                }
                // En este momento sabemos que es servicio con la memoria en la var. memoriaAsignada, llegados a este
                //punto tenemos que averiguar si es un cliente y en ese caso si es TS o no.
                if (prms.indexOf("-Dereceita.cliente.servidor=true") != -1) {
                    // The client/server flag plus the TS flag gives API_CS_ADM_SRV, and without
                    // the TS flag API_CS_CLI_SRV. When the client/server flag is absent, the TS
                    // flag separates API_TS from API_STD_SRV.
                    if (prms.indexOf("-Dereceita.acceso.ts=true") != -1)
                        return API_CS_ADM_SRV;
                    else
                        return API_CS_CLI_SRV;
                } else {
                    if (prms.indexOf("-Dereceita.acceso.ts=true") != -1)
                        return API_TS;
                    else
                        return API_STD_SRV;
                }
            }
        } catch (Exception e) {
            // Any exception during detection falls through to API_NONE after being printed and
            // logged.
            e.printStackTrace();
            log(Util.stack2string(e));
        }
        return API_NONE;
    }

    private int discoverInstallationType() {
        String eltipo = null;

        try {
            // TIPO is the value saveInstallationType writes; read_reg turns its absence into null
            // rather than an exception.
            eltipo = read_reg("SOFTWARE\\APIService", "TIPO");
            log("variable registro SOFTWARE\\APIService: " + eltipo);
        } catch (Exception e1) {
            log("No se ha encontrado la ruta HKEY_LOCAL_MACHINE/SOFTWARE/APIService. Instalacion antigua \n ");
        }

        //Averiguamos la memoria asignada
        try {
            if (eltipo != null && !eltipo.equals("")) {
                // MEMORIA is taken only when it is one of the five listed sizes; any other text
                // leaves memoriaAsignada unchanged.
                String mem = read_reg("SOFTWARE\\APIService", "MEMORIA");
                if (mem != null && !mem.equals("")) {
                    if (mem.equals("64")) {
                        memoriaAsignada = "64";
                    } else if (mem.equals("128")) {
                        memoriaAsignada = "128";
                    } else if (mem.equals("256")) {
                        memoriaAsignada = "256";
                    } else if (mem.equals("512")) {
                        memoriaAsignada = "512";
                    } else if (mem.equals("1024")) {
                        memoriaAsignada = "1024";
                    }

                }

            }

        } catch (Exception e1) {
            log(Util.stack2string(e1));
        }


        // Without TIPO the install is treated as the older layout and classified by
        // discoverOldModel.
        if (eltipo != null && !eltipo.equals("")) {
            //Si hay servicio, recuperamos el host y el puerto del servidor TS de sus opciones de JVM
            try {
                // Host and port are gathered only when the service is registered. Unlike
                // discoverOldModel, the options here are not collected for memory or type, which
                // come from TIPO and MEMORIA.
                String value = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService", "DisplayName");
                if ((value != null) && (!value.equals(""))) {
                    int i = 0;
                    //Leemos todas las opciones de JVM del servicio
                    while (true) {
                        String val = read_reg(API_PARAM_PATH, "JVM Option Number " + (i++));
                        if (val == null) {
                            break;
                        } else {
                            if (val.indexOf("-Dts.server.port") != -1) {
                                String tr[] = val.split("=");
                                dtsServerPort = tr[1];
                                log("dts.server.port encontrado: " + dtsServerPort);
                            }

                            if (val.indexOf("-Dts.server.host") != -1) {
                                String tr[] = val.split("=");
                                dtsServerHost = tr[1];
                                log("dts.server.host encontrado: " + dtsServerHost);
                            }
                        }
                    }
                }
            } catch (Exception e1) {
                log(Util.stack2string(e1));
            }
            // TIPO holds the numeric type constant as text; for example, "6" yields
            // API_CS_CLI_SRV.
            if (eltipo != null && !eltipo.equals(""))
                return Integer.valueOf(eltipo).intValue();
            else {
                log("Error no se ha podido descubrir el tipo de instalacion modelo nuevo.");
                return API_NONE;
            }
        } else
            return discoverOldModel();
    }

    /**
     * Writes every system property, then every environment variable, as bracketed key/value lines
     * into one log entry; a failure only prints a line to standard error.
     */
    private void printEnv() {
        StringBuffer data = new StringBuffer();
        Properties sprops;

        try {
            sprops = System.getProperties();
            for (Object key : sprops.keySet()) {
                String val = sprops.getProperty((String) key);
                data.append("[" + key + "] [" + val + "]\n");
            }

            Map smap = System.getenv();

            data.append("-------------------------------\n");

            for (Object key : smap.keySet()) {
                String val = (String) smap.get((String) key);
                data.append("{" + key + "} {" + val + "}\n");
            }

            log("-----------------------------------------");
            log(data.toString());
            log("-----------------------------------------");

        } catch (Exception ee) {
            System.err.print("Server. inicio. No se han podido recuperar las variables de entorno");
        }
    }

    /**
     * Carries out the conversion chosen by doit. It stops the origin, converts service origins,
     * records and starts the destination, and then rediscovers.
     */
    private void actualizar_instalacion() {
        log("ORIGEN: " + this.tipoInstalacionOrigen);
        log("DESTINO: " + this.tipoInstalacionDestino);

        //Mataremos siempre las APIS, aunque se encuentre en servidor o en cliente
        //  lo que haremos sera cerrar el servicio o la APP.
        if (this.tipoInstalacionDestino == API_STD_SRV ||
                this.tipoInstalacionDestino == API_TS ||
                this.tipoInstalacionDestino == API_CS_ADM_SRV ||
                this.tipoInstalacionDestino == API_CS_CLI_SRV) {

        }

        try {
            log("DESTINO: " + this.tipoInstalacionDestino);
            // The origin is stopped before anything changes on disk or in the registry:
            // application types by socket request plus taskkill, service types by net stop.
            killAPI(this.tipoInstalacionOrigen);
            log("DESTINO: " + this.tipoInstalacionDestino);
            // Only the three service origins do conversion work here. Every other case is a no-op,
            // and doit returns before this point for those origins.
            switch (this.tipoInstalacionOrigen) {
                case API_NONE:
                    //NADA
                    break;

                case API_STD_APP:
                    //NADA
                    break;

                case API_STD_SRV:
                    this.actualizar_desde_api_std();
                    break;

                case API_TS:
                    //NADA
                    break;

                case API_CS_ADM_APP:
                    //NADA
                    break;

                case API_CS_ADM_SRV:
                    this.actualizar_desde_api_cs_adm_srv();
                    break;

                case API_CS_CLI_SRV:
                    this.actualizar_desde_api_cs_cli_srv();
                    break;

                case API_CS_CLI_APP:
                    //NADA
                    break;
            }
            log("DESTINO: " + this.tipoInstalacionDestino);
            // Example: origin API_STD_SRV gives destination API_STD_APP, so TIPO "1" and the
            // current memory are saved and API.exe is launched.
            if (this.tipoInstalacionDestino != API_TS_NODO_AUXILIAR) {
                saveInstallationType(String.valueOf(this.tipoInstalacionDestino));
                startAPI(this.tipoInstalacionDestino);
            }

            // Because saveInstallationType has just written TIPO, this second discovery logs the
            // registry's view after the update.
            exec();
        } catch (Exception ex) {
            // A failure in stopping, converting, saving or starting ends the update here and is
            // only logged.
            log("ERROR: " + Util.stack2string(ex));
        }

    }

    /**
     * El usuario quiere hacer una actualizacion desde una API standard
     * de tipo servicio
     */
    private void actualizar_desde_api_std() throws Exception {


        //Cambiamos la linea de memoria en el registro del servicio.
        this.actualizar_memoria_en_reg();


        //Desinstalamos el servicio
        this.borrarServicio();


        // Memory options are rewritten and the uninstall script runs before the executable is
        // chosen. For example, memory "512" with destination API_CS_ADM_APP selects
        // API_SERVIDOR_512.exe, and a destination outside these three leaves API.exe alone.
        if (this.tipoInstalacionDestino == API_STD_APP) {
            this.activar_api_app("API_" + this.memoriaAsignada + ".exe");
        } else if (this.tipoInstalacionDestino == API_CS_ADM_APP) {
            this.activar_api_app("API_SERVIDOR_" + this.memoriaAsignada + ".exe");
        } else if (this.tipoInstalacionDestino == API_CS_CLI_APP) {
            //Cargamos la configuracion especial del cliente C/S.
            this.crear_entrada_config_cs_cli_app(true);
            // The client configuration is loaded before API.exe is replaced and uses the TS host
            // and port found during discovery.
            this.activar_api_app("API_" + this.memoriaAsignada + ".exe");
        }
    }


    /**
     * El usuario quiere hacer una actualizacion desde una API de tipo
     * Cliente/Servidor como cliente.
     */
    private void actualizar_desde_api_cs_cli_srv() throws Exception {

        //Cambiamos la linea de memoria en el registro del servicio.
        this.actualizar_memoria_en_reg();


        //Desinstalamos el servicio
        this.borrarServicio();


        // Same steps and executable choice as actualizar_desde_api_std; only the origin that
        // dispatches here differs.
        if (this.tipoInstalacionDestino == API_STD_APP) {
            this.activar_api_app("API_" + this.memoriaAsignada + ".exe");
        } else if (this.tipoInstalacionDestino == API_CS_ADM_APP) {
            this.activar_api_app("API_SERVIDOR_" + this.memoriaAsignada + ".exe");
        } else if (this.tipoInstalacionDestino == API_CS_CLI_APP) {
            //Cargamos la configuracion especial del cliente C/S.
            this.crear_entrada_config_cs_cli_app(true);
            // Client destination again loads the TS-based configuration first and then uses the
            // standard API_<n>.exe executable.
            this.activar_api_app("API_" + this.memoriaAsignada + ".exe");
        }
    }


    /**
     * El usuario quiere hacer una actualizacion desde una API de tipo
     * Cliente/Servidor como servidor
     */
    private void actualizar_desde_api_cs_adm_srv() throws Exception {

        //Cambiamos la linea de memoria en el registro del servicio.
        this.actualizar_memoria_en_reg();


        //Desinstalamos el servicio
        this.borrarServicio();


        // Identical sequence for the C/S server service origin; API_CS_ADM_APP is the destination
        // doit assigns for it.
        if (this.tipoInstalacionDestino == API_STD_APP) {
            this.activar_api_app("API_" + this.memoriaAsignada + ".exe");
        } else if (this.tipoInstalacionDestino == API_CS_ADM_APP) {
            this.activar_api_app("API_SERVIDOR_" + this.memoriaAsignada + ".exe");
        } else if (this.tipoInstalacionDestino == API_CS_CLI_APP) {
            //Cargamos la configuracion especial del cliente C/S.
            this.crear_entrada_config_cs_cli_app(true);
            this.activar_api_app("API_" + this.memoriaAsignada + ".exe");
        }
    }


    /**
     * Asigna en el registro de APIService las opciones de memoria segun memoriaAsignada
     */
    private void actualizar_memoria_en_reg() {


        // The new pair is appended after every option containing -Xmx or -Xms has been removed.
        // For example, memory "512" leaves exactly one -Xms512m and one -Xmx512m at the end of the
        // option list.
        ArrayList<String> arr = new ArrayList<String>();
        arr.add("-Xms" + this.memoriaAsignada + "m");
        arr.add("-Xmx" + this.memoriaAsignada + "m");

        try {
            // Removal matches by substring, so any option containing the text anywhere is dropped.
            borrar_entradas_registro_api_aprox("-Xmx");
            borrar_entradas_registro_api_aprox("-Xms");
            crear_entradas_registro_api(arr);

        } catch (Exception e) {
            // Errors are printed to standard output and not rethrown, so the caller still runs the
            // uninstall script afterwards.
            System.out.print(Util.stack2string(e));
        }


    }

    /**
     * Computes the MD5 of the whole file, fed one byte at a time through a buffered stream, and
     * returns it as Base64 text; equal strings mean equal digests. It throws if the file cannot be
     * opened.
     */
    private String createHash(String file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        int theByte = 0;
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));


        while ((theByte = in.read()) != -1)
            md.update((byte) theByte);

        in.close();

        byte[] theDigest = md.digest();

        return Base64.getEncoder().encodeToString(theDigest);
    }


    /**
     * Selects the stop method by type: the three *_APP types use matar_api_app_force, and the four
     * service types including API_TS use net stop. API_NONE and API_TS_NODO_AUXILIAR are only
     * logged.
     */
    private void killAPI(int type) throws Exception {
        switch (type) {

            case API_STD_APP:
                matar_api_app_force();

                break;

            case API_STD_SRV:
                matar_api_srv();

                break;

            case API_CS_ADM_APP:
                matar_api_app_force();

                break;

            case API_CS_ADM_SRV:
                matar_api_srv();
                break;

            case API_CS_CLI_APP:
                matar_api_app_force();
                break;

            case API_CS_CLI_SRV:
                matar_api_srv();
                break;

            case API_TS:
                matar_api_srv();
                break;

            default:
                log("logica no encontrada para matar api tipo " + type);
        }
    }

    /**
     * Mirrors killAPI: application types launch API.exe and service types run net start
     * APIService; unmapped types are only logged.
     */
    private void startAPI(int type) throws Exception {
        switch (type) {

            case API_STD_APP:
                this.levantar_api_app();
                break;

            case API_STD_SRV:
                this.levantar_api_srv();
                break;

            case API_CS_ADM_APP:
                this.levantar_api_app();
                break;

            case API_CS_ADM_SRV:
                this.levantar_api_srv();
                break;

            case API_CS_CLI_APP:
                this.levantar_api_app();
                break;

            case API_CS_CLI_SRV:
                this.levantar_api_srv();
                break;

            case API_TS:
                this.levantar_api_srv();
                break;

            default:
                log("logica no encontrada para levantar api tipo " + type);
        }
    }


    /**
     * The polite socket request comes first. taskkill /f then ends every process whose image is
     * javaw.exe and is waited for, so nothing is still running when the conversion starts.
     */
    private void matar_api_app_force() throws Exception {
        matar_api_app();
        Runtime rt2 = Runtime.getRuntime();
        Process ps2 = rt2.exec("taskkill /f /im javaw.exe");
        ps2.waitFor();
        log("java APP terminado.");
    }


    /*Pide al API en modo aplicacion que se cierre enviando la orden por su puerto local*/
    private void matar_api_app() {
        Socket socket = null;
        DataOutputStream os = null;

        // The port comes from the server.port setting in Conf; a missing or non-numeric value
        // throws inside the try and is only logged.
        String puerto = Conf.getProperty("server.port");
        log("<matar_api_no_servicio> API APP Cerrandose. puerto " + puerto);

        try {

            socket = new Socket("localhost", Integer.parseInt(puerto));
            if (socket != null)
                os = new DataOutputStream(socket.getOutputStream());

            if (os != null) {
                // A fixed newline-terminated command is written and flushed before the pause.
                os.writeBytes("<chokeyourselfprivatepile>\n");
                os.flush();
                // Leaves two seconds for the API to act on the command before the socket is closed
                // in finally.
                Thread.sleep(2000);
            }

            log("<matar_api_no_servicio> API APP Caido");

        } catch (Exception e) {
            log("Error tirando el API: " + Util.stack2string(e));
        } finally {
            try {
                if (os != null)
                    os.close();
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Launches API.exe from the working directory and returns without waiting for it.
     */
    private void levantar_api_app() throws Exception {
        Runtime rtexe = Runtime.getRuntime();
        rtexe.exec("API.exe");
    }

    /**
     * net stop is waited for, so the service has stopped before the next step runs.
     */
    private void matar_api_srv() throws Exception {
        // Called through killAPI before any conversion step.
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec("net stop APIService");
        process.waitFor();
    }

    private void levantar_api_srv() throws Exception {
        Runtime rt = Runtime.getRuntime();
        // Not waited for, unlike matar_api_srv, so the update returns while the service may still
        // be starting.
        rt.exec("net start APIService");
    }

    /**
     * Carga la configuracion especial del Cliente de un Cliente Servidor
     *
     * @param actualizacion indica si es una actualizacion o no
     */
    private void crear_entrada_config_cs_cli_app(boolean actualizacion) throws Exception {
        // Builds Java Properties XML with ereceita.cliente.servidor set to true and the TS port
        // and host, then passes it to Conf.load. A null port or host becomes the text "null"
        // through string concatenation, and the actualizacion flag is not read.
        String xml = "";

        xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>" +
                "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">" +
                "<properties>" +
                " <entry key=\"ereceita.cliente.servidor\">true</entry>" + " ";

        xml += "<entry key=\"ts.server.port\">" + this.dtsServerPort + "</entry>" +
                " <entry key=\"ts.server.host\">" + this.dtsServerHost + "</entry>" + " ";


        xml += "</properties>";

        Conf.load(xml);
    }

    /**
     * Passes the memory-specific executable as source and API.exe as target to Util.copyFile;
     * errors propagate to the conversion method.
     */
    private void activar_api_app(String exeorigen) throws Exception {
        File f1 = new File(exeorigen);
        File f2 = new File("API.exe");

        Util.copyFile(f1, f2);
    }


    /*Añadimos las entradas indicadas al final de las opciones de JVM*/
    private void crear_entradas_registro_api(ArrayList<String> entradas) throws Exception {

        System.out.println("crear_entradas_registro_api entradas : " + entradas);
        // The count is hexadecimal text. For example, "a" means options 0 to 9, so two new entries
        // become numbers 10 and 11 and the count is rewritten as "c".
        String jvm_option_count = read_dword("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                "JVM Option Count");

        int jvm_option_count_int = Integer.parseInt(jvm_option_count, 16);

        System.out.println("crear_entradas_registro_api jvm_option_count_int : " + jvm_option_count_int);
        for (String entry : entradas) {
            write_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                    "JVM Option Number " + jvm_option_count_int++, entry);
        }
        System.out.println("crear_entradas_registro_api jvm_option_count_int final : " + jvm_option_count_int);
        write_dword("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters", "JVM Option Count",
                Integer.toString(jvm_option_count_int, 16));

    }


    /*Quitamos de las opciones de JVM las entradas indicadas*/
    private void borrar_entradas_registro_api(ArrayList entradas) throws Exception {
        String str;
        ArrayList<String> arrn;
        int i;
        int jvm_option_count_int;

        String jvm_option_count = read_dword("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                "JVM Option Count");
        jvm_option_count_int = Integer.parseInt(jvm_option_count, 16);

        arrn = new ArrayList<String>();

        //Leemos todas las entradas
        for (i = 0; i < jvm_option_count_int; i++) {
            str = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                    "JVM Option Number " + i);

            if (!entradas.contains(str))
                arrn.add(str);

            //borramos la entrada
            del_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                    "JVM Option Number " + i);

        }

        //Actualizamos el contador de opciones
        System.out.println("->" + String.valueOf(arrn.size()));
        // The count is written before the survivors, as hex of their number. For example, five
        // options with one removed gives "4" and numbers 0 to 3.
        write_dword("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                "JVM Option Count",
                Integer.toString(arrn.size(), 16));

        //Recreamos las entradas nuevas
        int j = 0;
        for (String entry : arrn) {
            System.out.println("-" + entry);
            write_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                    "JVM Option Number " + j++, entry);
        }

    }


    /**
     * Substring variant of borrar_entradas_registro_api. With criterio "-Xmx", an option
     * "-Xmx256m" is dropped and "-Dfoo=1" is kept and renumbered.
     */
    private void borrar_entradas_registro_api_aprox(String criterio) throws Exception {
        String str;
        ArrayList<String> arrn;
        int i;
        int jvm_option_count_int;

        String jvm_option_count = read_dword("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                "JVM Option Count");
        jvm_option_count_int = Integer.parseInt(jvm_option_count, 16);

        arrn = new ArrayList<String>();

        //Leemos todas las entradas
        for (i = 0; i < jvm_option_count_int; i++) {
            str = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                    "JVM Option Number " + i);

            // An option is kept only when the criterio text does not occur in it at all.
            if (str.indexOf(criterio) == -1)
                arrn.add(str);

            //borramos la entrada
            del_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                    "JVM Option Number " + i);

        }

        //Actualizamos el contador de opciones
        write_dword("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                "JVM Option Count",
                Integer.toString(arrn.size(), 16));

        //Recreamos las entradas nuevas
        int j = 0;
        for (String entry : arrn)
            write_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters",
                    "JVM Option Number " + j++, entry);

    }

    /**
     * Each registry helper opens its key under HKEY_LOCAL_MACHINE, acts on one value and closes
     * the key. del_reg, read_dword, write_reg and write_dword let exceptions reach the caller.
     */
    private void del_reg(String path, String attr) throws Exception {
        Regor obj = new Regor();
        Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
        obj.delValue(key, attr);
        obj.closeKey(key);
    }

    /**
     * Returns the DWORD as text, which every caller here parses as hexadecimal.
     */
    private String read_dword(String path, String attr) throws Exception {

        String str;
        Regor obj = new Regor();
        Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
        str = obj.readDword(key, attr);
        obj.closeKey(key);
        return str;
    }

    /**
     * Returns the trimmed value, or null on any failure, including a missing key or value. The JVM
     * option loops rely on that null to stop.
     */
    private String read_reg(String path, String attr) {
        String str = null;
        Regor obj = null;
        Key key = null;
        try {
            obj = new Regor();
            key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
            str = new String(obj.readValue(key, attr)).trim();
        } catch (Exception e) {
            // NADA
        } finally {
            if (key != null) {
                try {
                    obj.closeKey(key);
                } catch (Exception e) {
                    // NADA
                }
            }
        }
        return str;
    }

    private static void write_reg(String path, String name, String value) throws Exception {
        Regor obj = new Regor();
        Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
        obj.setValue(key, name, value);
        obj.closeKey(key);
    }

    /**
     * Callers pass the value as hexadecimal text from Integer.toString(n, 16). A null key is only
     * reported on standard output before saveDword is still called.
     */
    private static void write_dword(String path, String name, String value) throws Exception {
        Regor obj = new Regor();
        Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
        if (key == null)
            System.out.println("llave nula");
        obj.saveDword(key, name, value);
        obj.closeKey(key);
    }


    /**
     * Runs the whole update and then dumps properties and environment to the log, whatever doit
     * decided.
     */
    public static void main(String[] args) {
        ActualizadorAutomatico act = new ActualizadorAutomatico();
        act.doit();
        act.printEnv();
    }

    /**
     * Guarda el tipo de instalacion que indicamos.
     *
     * @param type 1 standard APP, 2 standard SRV, 3 TS, 4 Cliente/Servidor ADM Servicio,
     *             5 Cliente/Servidor ADM App, 6 Cliente/Servidor CLI Servicio, 7 Cliente/Servidor CLI App
     */
    private void saveInstallationType(String type) {
        // The APIService key under SOFTWARE is created first so write_reg has a key to open. TIPO
        // and MEMORIA are what discoverInstallationType reads on the next run, and errors here are
        // only printed.
        try {
            Regor obj = new Regor();
            Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, "SOFTWARE\\");
            Key key2 = obj.createKey(key, "APIService");
            obj.closeKey(key2);
            obj.closeKey(key);
            write_reg("SOFTWARE\\APIService", "TIPO", type);
            write_reg("SOFTWARE\\APIService", "MEMORIA", memoriaAsignada);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Runs the uninstall script in ../windowsService, passing the canonical parent of the working
     * directory. Standard output and error are read together, and the loop ends when the script
     * closes them. Errors
     * are rethrown, so the update stops before API.exe is replaced.
     */
    private void borrarServicio() throws Exception {
        String instDir = null;
        String cmd3;
        ProcessBuilder builder;
        Process process;
        InputStream is;
        InputStreamReader isr;
        BufferedReader br = null;
        String line;

        try {
            // Canonical form of the parent directory, quoted together with the script path into
            // one command string.
            instDir = new File("..").getCanonicalPath();
            cmd3 = "\"../windowsService/UninstallAPI_CONFIGURADOR.bat\" \"" + instDir + "\"";
            builder = new ProcessBuilder(cmd3);
            builder.redirectErrorStream(true);
            process = builder.start();
            // Closing the child's standard input gives the script end of input at once, so a
            // prompt in it does not wait for input.
            process.getOutputStream().close();
            //Se recoge la salida por consola de la orden ejecutada
            is = process.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            // Output is drained before waitFor, so the script cannot stall on a full pipe.
            while ((line = br.readLine()) != null) {
                log(line);
            }
            int exitCode = process.waitFor();
            // A nonzero exit code is only logged; just an exception stops the update.
            if (exitCode != 0)
                log("<ACTUALIZADOR> El borrado del servicio API termino con codigo " + exitCode);

        } catch (Exception e) {
            log("<ACTUALIZADOR> ERROR en el borrado del servicio API: " + Util.stack2string(e));
            throw e;

        } finally {
            if (br != null)
                br.close();
        }
    }


    /**
     * All logging goes through SimpleLog to the file named in the constructor.
     */
    private void log(String msg) {
        SimpleLog.write(msg);
    }

    /**
     * Entry point of the update. Only service installations are converted: a standard service
     * becomes a standard application, a C/S server service becomes a C/S server application, and
     * a C/S client service becomes a C/S client application.
     * Installations already in application mode, TS, or none found stop here. Any other origin
     * goes on with tipoInstalacionDestino still API_NONE.
     */
    private void doit() {

        //Lo primero, averiguamos el tipo de instalacion existente
        exec();

        switch (tipoInstalacionOrigen) {

            case API_STD_APP:
                log("Esta API ya esta en modo aplicacion. Se aborta el proceso");
                return;

            case API_STD_SRV:
                this.tipoInstalacionDestino = API_STD_APP;
                break;

            case API_TS:
                log("Esta API es TS. Se aborta el proceso");
                return;

            case API_CS_ADM_APP:
                log("Esta API ya esta en modo aplicacion. Se aborta el proceso");
                return;

            case API_CS_ADM_SRV:
                this.tipoInstalacionDestino = API_CS_ADM_APP;
                break;

            case API_CS_CLI_APP:
                log("Esta API ya esta en modo aplicacion. Se aborta el proceso");
                return;

            case API_CS_CLI_SRV:
                this.tipoInstalacionDestino = API_CS_CLI_APP;
                break;

            case API_NONE:
                log("No se ha encontrado instalacion existente. Se aborta el proceso");
                return;

        }

        // For example, origin API_CS_CLI_SRV reaches this call with destination API_CS_CLI_APP.
        actualizar_instalacion();
    }
}
