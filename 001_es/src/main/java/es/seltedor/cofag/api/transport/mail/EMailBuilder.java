/*
 * Builds incident notification e-mails for the eReceita flow and sends them through
 * EMailConnector. mailToCofag masks five request/response XML exchanges with
 * Util.removeSensibleData, assembles a text body in buildMsg and sends it with a subject carrying
 * the API version and the pharmacy. The public mailToSergas reads keystore settings from Conf,
 * loads an X509 certificate by alias and passes it to a private overload, which sends only a
 * header line and the additional-data text. Both paths catch and log send failures, so callers
 * never learn whether a mail left. Static initializers fill public lookup tables of error code
 * texts and the arrays of XML element names marked as sensitive.
 */
package es.seltedor.cofag.api.transport.mail;

import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EMailBuilder {
    /**
     * Shared by every method here; failures in sending are written to this logger rather than
     * propagated to callers.
     */
    static Logger logger = Logger.getLogger(EMailBuilder.class);

    /**
     * Maps an error code string to its Spanish message text. Texts containing {0}, {1} and so on
     * are templates whose placeholders are not filled in anywhere in this class. The field is
     * public, static and mutable, so any class can read or change its entries.
     */
    public static HashMap<String, String> hm_errores_pds = new HashMap<String, String>();
    public static HashMap<String, String> hm_errores_cofg = new HashMap<String, String>();
    public static HashMap<String, String> hm_errores_ncd = new HashMap<String, String>();
    /**
     * Keys in this table are seven-digit numeric strings, so they cannot collide with the
     * three-digit keys of hm_errores_ncd or the letter-prefixed keys of the other two tables.
     */
    public static HashMap<String, String> hm_errores_sin_envio = new HashMap<String, String>();

    public static String[] XPATH_SENSIBLES;

    static {
        // This block runs once during class initialization, before any static method of the class
        // can run, so the tables are already complete when first read. A repeated put on the same
        // key would silently replace the earlier text.
        hm_errores_sin_envio.put("9990701","El API ha detectado un problema. El usuario ha cancelado la operación");
        hm_errores_sin_envio.put("9990702","No hay ninguna tarjeta de farmacéutico introducida en el lector");

        // NCD keys are three-digit numeric strings grouped as 200-205, 300-309 and 400-401. The
        // puts are not in numeric order, but insertion order does not matter for a HashMap lookup.
        hm_errores_ncd.put("309","Error NCD. Mensaje corrupto. No incluye certificado empleado para firmar el mensaje");
        hm_errores_ncd.put("308","Error NCD. Horario incorrecto de conexión del farmacéutico");
        hm_errores_ncd.put("307","Error NCD. Relación farmacia-farmacéutico incorrecta");
        hm_errores_ncd.put("401","Error NCD. Error al generar el documento XML con los datos de facturación");
        hm_errores_ncd.put("306","Error NCD. Certificado de farmacéutico revocado");
        hm_errores_ncd.put("400","Error NCD. Rango de fechas incorrecto");
        hm_errores_ncd.put("305","Error NCD. Certificado de farmacéutico caducado");
        hm_errores_ncd.put("304","Error NCD. Petición de IP incorrecta. La IP de la petición, no coincide con la IP del certificado.");
        hm_errores_ncd.put("303","Error NCD. Error en la validación del mensaje PDS");
        hm_errores_ncd.put("302","Error NCD. Error al validar el Hash del mensaje PDS");
        hm_errores_ncd.put("301","Error NCD. Error al validar la firma del mensaje PDS");
        hm_errores_ncd.put("300","Error NCD. Error en el detached del mensaje PDS");
        hm_errores_ncd.put("205","Error NCD. Operación no válida");
        hm_errores_ncd.put("204","Error NCD. Error interno");
        hm_errores_ncd.put("203","Error NCD. Acceso denegado");
        hm_errores_ncd.put("202","Error NCD. Registro ya existente en el nodo colegial");
        hm_errores_ncd.put("201","Error NCD. No existe ningún registro asociado");
        hm_errores_ncd.put("200","Error NCD. Formato de mensaje incorrecto");

        // This table holds only GN0001 to GN0004. The same four keys are put into hm_errores_pds
        // with identical texts, so a lookup of one of these codes returns the same message from
        // either map.
        hm_errores_cofg.put("GN0001", "El formato de la fecha en la cabecera debe ser aaaa-mm-ddThh:mm:ss");
        hm_errores_cofg.put("GN0002", "Formato de fecha en el campo {0} no válido. El formato correcto es aaaa-mm-ddThh:mm:ss");
        hm_errores_cofg.put("GN0003", "Error al parsear el XML de la peticion");
        hm_errores_cofg.put("GN0004", "Fecha de la cabecera {0} fuera de rango");

        // Keys are two letters followed by four digits. Codes without a put return null from get;
        // for example, "PD0006" is absent while PD0005 and PD0007 are present. Callers must
        // therefore handle a null message.
        hm_errores_pds.put("BM0000", "La base de datos de medicinas no se encuentra disponible");
		hm_errores_pds.put("BM0001", "Error cargando configuración de la base de datos de medicinas");
		hm_errores_pds.put("CF0000", "Error de cifrado de datos");
		hm_errores_pds.put("FM0000", "Error en la firma");
		hm_errores_pds.put("GN0000", "Error en la aplicación");
		hm_errores_pds.put("GN0001", "El formato de la fecha en la cabecera debe ser aaaa-mm-ddThh:mm:ss");
		hm_errores_pds.put("GN0002", "Formato de fecha en el campo {0} no válido. El formato correcto es aaaa-mm-ddThh:mm:ss");
		hm_errores_pds.put("GN0003", "Error al parsear el XML de la peticion");
		hm_errores_pds.put("GN0004", "Fecha de la cabecera {0} fuera de rango");
		hm_errores_pds.put("GN0005", "El campo rol del farmaceutico es obligatorio");
		hm_errores_pds.put("GN0006", "El rol del farmacéutico no es válido");
		hm_errores_pds.put("GN0007", "La dispensación ya ha sido firmada");
		hm_errores_pds.put("IA0000", "Error al establecer comunicación con IANUS");
		hm_errores_pds.put("IA0001", "Error al parsear la respuesta de IANUS");
		hm_errores_pds.put("IA0002", "Error construyendo la respuesta de IANUS");
		hm_errores_pds.put("IA0003", "Tipo de producto no existente en Disel: {0}");
		hm_errores_pds.put("IA0004", "El estado de la prescripcion no es válido: {0}");
		hm_errores_pds.put("IA0005", "El tipo de agente de cambio {0} no existe en DISEL");
		hm_errores_pds.put("IA0006", "El estado de la receta no es válido: {0}");
		hm_errores_pds.put("IA0007", "El tipo de la receta no es válido: {0}");
		hm_errores_pds.put("IA0008", "Error en la operación {0} de IANUS ");
		hm_errores_pds.put("IA0009", "Tipo de momento para la toma {0}, con horario {1} de la listas de tomas de posología detallado no válido. ");
		hm_errores_pds.put("IA0010", "Respuesta recibida de IANUS no conocida.");
		hm_errores_pds.put("IA0011", "La especialidad y el conjunto son nulos");
		hm_errores_pds.put("NC0000", "Error en el servicio de sincronización del NCD");
		hm_errores_pds.put("ND0000", "Error no definido");
		hm_errores_pds.put("PD0000", "El campo {0} no puede ser nulo");
		hm_errores_pds.put("PD0001", "La farmacia con codigo nacional de farmacia igual a {0} no existe");
		hm_errores_pds.put("PD0002", "El farmaceutico con numero de colegiado igual a {0} no existe");
		hm_errores_pds.put("PD0003", "El farmaceutico {0}  no esta asociado a la farmacia {1}");
		hm_errores_pds.put("PD0004", "La dispensacion {0} no existe");
		hm_errores_pds.put("PD0005", "Critério de búsqueda no válido, identificador prescripción no proporcionado");
		hm_errores_pds.put("PD0007", "Plataforma DISEL no se encuentra disponible, por favor inténtelo desde la aplicación de contingencia");
		hm_errores_pds.put("PD0008", "Error al enviar el mensaje de bloqueo");
		hm_errores_pds.put("RC0000", "Error en el repositorio de comunicaciones");
		hm_errores_pds.put("RC0001", "Error al procesar datos");
		hm_errores_pds.put("RD0000", "Error en el repositorio de Dispensaciones");
		hm_errores_pds.put("RD0001", "Error de conversión de datos en el repositorio de Dispensaciones");
		hm_errores_pds.put("RD0002", "Error de validación en la conversión de datos en el repositorio de Dispensaciones");
		hm_errores_pds.put("RU0000", "Error en el repositorio de Identificación y Autorización de usuarios");
		hm_errores_pds.put("RU0001", "Error de conversión de datos en el repositorio de Identificación");
		hm_errores_pds.put("SA0000", "Error en el Servicio de Autenticación");
		hm_errores_pds.put("SA0001", "Error al validar el Farmaceutico con Nro. de colegiado: {0}");
		hm_errores_pds.put("SA0002", "Error al validar la Farmacia con código {0}");
		hm_errores_pds.put("SA0003", "Error con la asignación de Farmaceutico en Farmacia");
		hm_errores_pds.put("SA0004", "Error con el Horario");
		hm_errores_pds.put("SA0005", "Error al procesar el xml");
		hm_errores_pds.put("SA0006", "Error al validar al Paciente con código {0}");
		hm_errores_pds.put("SC0000", "Error en el Servicio de Comunicaciones");
		hm_errores_pds.put("SC0001", "El agente emisor con id {0} no");
		hm_errores_pds.put("SC0002", "El agente receptor con id {0} no coincide con el nombre {1}. El nombre en base de datos es {2}");
		hm_errores_pds.put("SC0003", "Error en los datos del agente emisor: id {0}, nombre {1}, apellidos {2}, tipo {3}");
		hm_errores_pds.put("SC0004", "Error en los datos del agente receptor: id {0}, nombre {1}, apellidos {2}, tipo {3}");
		hm_errores_pds.put("SC0005", "El mensaje con id {0} no existe");
		hm_errores_pds.put("SC0006", "Parámetro no válido: {0}");
		hm_errores_pds.put("SC0007", "Error en el XML de la peticion");
		hm_errores_pds.put("SD0011", "Error en el registro de dispensacion de eReceita en el proceso de firma del eTicket");
		hm_errores_pds.put("SD0013", "Error en el registro de dispensacion de eReceita. Firma de dispensación no válida");
		hm_errores_pds.put("SD0014", "Error en la firma de la dispensacion {0}. Firma de dispensación no válida");
		hm_errores_pds.put("SD0015", "Error en la firma de la dispensacion {0}. Documento firmado no válido");
		hm_errores_pds.put("SD0016", "Error en el registro de dispensacion de eReceita. El documento de firma de dispensación no es válido");
		hm_errores_pds.put("SD0017", "Error en el proceso de canonicalizacion para la firma de la dispensacion {0}");
		hm_errores_pds.put("SD0018", "Error en la operación búsqueda de prescripciones activas");
		hm_errores_pds.put("SD0019", "Error en la operación consulta historial");
		hm_errores_pds.put("SD0020", "Error en la firma de la dispensación");
		hm_errores_pds.put("SD0021", "Farmacéutico sin rol asignado");
		hm_errores_pds.put("SD0026", "La receta {0} ya ha sido dispensada");
		hm_errores_pds.put("SD0027", "Error en la firma con id de farmacia {0}");
		hm_errores_pds.put("SD0028", "Error en la firma con id de farmacéutico {0}");
		hm_errores_pds.put("SD0029", "Error en los datos del bloqueo");
		hm_errores_pds.put("SD0030", "Error en los datos de anulación");
		hm_errores_pds.put("SD0031", "Error en los datos de firma de dispensación");
		hm_errores_pds.put("SD0032", "Error en los datos del bloqueo");
		hm_errores_pds.put("SD0033", "Error en el registro de la dispensacion de eReceita. Contenido de firma no válida");
		hm_errores_pds.put("SD0034", "Error en la anulación de dispensación. Contenido de firma no válida");
		hm_errores_pds.put("SD0035", "Error en el bloqueo. Contenido de firma no válida");
		hm_errores_pds.put("SD0036", "Error en los datos del registro de dispensación");
		hm_errores_pds.put("SD0037", "Error en los datos del registro de dispensación");
		hm_errores_pds.put("SE0000", "Error en el Servicio de descarga de Etickets");
		hm_errores_pds.put("SE0001", "Error en datos XML");
		hm_errores_pds.put("SE0002", "Error de permisos para el Farmaceutico");
		hm_errores_pds.put("SE0003", "Error de permisos para la Farmacia");
		hm_errores_pds.put("SE0004", "Error en los datos de farmacia o farmaceutico");
		hm_errores_pds.put("SP0000", "Error en datos XML");
		hm_errores_pds.put("SP0001", "Error en asistente de elección");
		hm_errores_pds.put("SP0002", "Error en asistente de sustitución");
		hm_errores_pds.put("SP0003", "Error en validación de elección");
		hm_errores_pds.put("SP0004", "Error en validación de sustitución");
		hm_errores_pds.put("SP0005", "Error en consulta de productos");
		hm_errores_pds.put("SV0000", "Error en el Servicio de Validación");
		hm_errores_pds.put("TS0000", "El servicio de tarjeta sanitaria no se encuentra disponible");
		hm_errores_pds.put("TS0001", "Error cargando configuración de tarjeta sanitaria");
		hm_errores_pds.put("TS0002", "No se encontró el paciente buscado");
		hm_errores_pds.put("VC0000", "Error en el Servicio de Validación de Certificado");
		hm_errores_pds.put("VD0000", "Error en datos XML");
		hm_errores_pds.put("VD0001", "Error al validar paciente");
		hm_errores_pds.put("VD0002", "Error al validar receta");
		hm_errores_pds.put("VD0003", "Error al validar producto");
		hm_errores_pds.put("VD0004", "Error al realizar la validación de dispensación");
    }
    //xpath de los datos ingnorados en los XML a imprimir
    static {
        // This array is assigned in a second static block, which runs after the first one in
        // textual order. It mixes bare element names such as "NIF" with parent/child paths such as
        // "InformacionTIS/Nombre" and "AmbitoPrescripcion/CIPPaciente", so a matcher has to handle
        // both forms.
        XPATH_SENSIBLES= new String[]{"FarmaceuticoDispensador", "FarmaceuticoFirmador", "FarmaceuticoAnulador",
                "CIP", "NIF","CIPPaciente","CIP_Paciente","Documento","InformacionTIS/Nombre",
                "Apellido1","Apellido2","Apellidos","NumeroSeguridadSocial","PIN","NumeroColegiado","NombreFarmaceutico",
                "NombreFacultativo","IdentificadorAgente","Nombre","AmbitoPrescripcion/IdPrescripcion",
                "AmbitoPrescripcion/CIPPaciente","NIF_RecogeDispensacion","CNP","CentroAdscrito","CodigoFarmaceutico",
                "CodigoFarmaceuticoAnulador","NombrePaciente","FarmaceuticoDispensador","LecturaBanda","IdentificadorAgente",
                "NumDocumento","Clave", "Token", "MensajeSevem", "FechaNacimiento", "EticketFirmado"};
    }
    //xpath de los datos cuyos primeros caracteres se dejaran visibles
    public static String[] XPATH_SENSIBLES_5CHARS = new String[]{"FirmaReceta","DocFirmaReceta","FirmaFacultativoEmisor","FirmaHomologador","DocumentoFirmado","CertificadoFarmaceutico","MensajePDS"};

    /**
     * @param provincia codProvincia
     * @param remitente Farmacia
     * @param agf_api_xml XML con la peticion del AGF y la respuesta del API
     * @param api_ncd_xml XML con la peticion enviada por el API al NCD y la respuesta devuelta por el NCD al API
     * @param api_pds_xml XML con la peticion enviada por el API al PDS y la respuesta devuelta por el PDS al API
     * @param pds_api_xml XML con la peticion enviada por el PDS al API y la respuesta devuelta por el API al PDS
     * @param ncd_api_xml XML con la peticion enviada por el NCD al API y la respuesta devuelta por el API al NCD
     * @param aditional_info informacion adicional a incluir en la notificacion
     */
    public static void mailToCofag(String provincia, String remitente,
            String agf_api_xml, String api_ncd_xml, String api_pds_xml,
            String pds_api_xml, String ncd_api_xml, Map aditional_info, String asunto){
        // Each XML string is masked only when it is non-null and non-empty. A null value stays
        // null, and buildMsg later prints "no hay datos" for it. An empty string skips masking and
        // reaches Util.prettyPrint unchanged. Reassigning the parameters means that only the
        // masked text is used from here on.
        if(agf_api_xml != null && !agf_api_xml.equals(""))
             agf_api_xml = Util.removeSensibleData(agf_api_xml);
        if(api_ncd_xml != null && !api_ncd_xml.equals(""))
            api_ncd_xml = Util.removeSensibleData(api_ncd_xml);
        if(api_pds_xml != null && !api_pds_xml.equals(""))
            api_pds_xml = Util.removeSensibleData(api_pds_xml);
        if(pds_api_xml != null && !pds_api_xml.equals(""))
            pds_api_xml = Util.removeSensibleData(pds_api_xml);
        if(ncd_api_xml != null && !ncd_api_xml.equals(""))
            ncd_api_xml = Util.removeSensibleData(ncd_api_xml);

        // aditional_info may be null at this point, because buildMsg checks for null before
        // reading the map. Note that masking and buildMsg run outside the try below, so an
        // exception in either one propagates to the caller instead of being logged.
        String msg = buildMsg(agf_api_xml, api_ncd_xml, api_pds_xml, pds_api_xml, ncd_api_xml, aditional_info);

        try{
            // When the static versionAPI is unset, the literal "Desconocida" is used, so the
            // subject always has a version token.
            String apiVersion = (APIServerSocket.versionAPI != null)?APIServerSocket.versionAPI:"Desconocida";
            // asunto is concatenated directly after the pharmacy with no separator. For example,
            // version "2.1", remitente "F123" and asunto " - timeout" give "Incidencia eReceita.
            // API 2.1. Farmacia F123 - timeout". A null asunto appends the text "null", following
            // Java string concatenation.
            EMailConnector.sendCofgEmail(provincia, remitente, "Incidencia eReceita. API "+apiVersion+". Farmacia " +
                    remitente+asunto, msg);
        }catch(Exception e){
            // Any exception from sendCofgEmail is logged together with its stack trace and then
            // dropped, so this method returns normally whether or not the mail was sent.
            logger.error("EMailBuilder.mailToCofag(). Error en envio con notificacion de error " + Util.stack2string(e));
        }
    }

    /**
     * @param remitente Farmacia
     * @param agf_api_xml XML con la peticion del AGF y la respuesta del API
     * @param api_ncd_xml XML con la peticion enviada por el API al NCD y la respuesta devuelta por el NCD al API
     * @param api_pds_xml XML con la peticion enviada por el API al PDS y la respuesta devuelta por el PDS al API
     * @param pds_api_xml XML con la peticion enviada por el PDS al API y la respuesta devuelta por el API al PDS
     * @param ncd_api_xml XML con la peticion enviada por el NCD al API y la respuesta devuelta por el API al NCD
     * @param aditional_info informacion adicional a incluir en la notificacion
     */
    public static void mailToSergas(String provincia, String remitente,
            String agf_api_xml, String api_ncd_xml, String api_pds_xml,
            String pds_api_xml, String ncd_api_xml, Map aditional_info){
            // These locals are declared outside the try only to hold configuration values. Every
            // step that reads them, from the Conf lookups to the send, sits inside the same try,
            // so any failure among them ends in a single log line.
            String certsKeystoreFile = null;
            String certsKeystoreType = null;
            String certsKeystorePass = null;
            String certsAliasSergas = null;
            try{
                // The alias chosen here selects which certificate in the keystore is handed to the
                // private overload. The keystore file, type and password are read next from three
                // separate configuration keys.
                certsAliasSergas = Conf.getProperty("certificados.alias.sergas", true);

                certsKeystoreFile = Conf.getProperty("certificados.keystore.file", true);
                certsKeystoreType = Conf.getProperty("certificados.keystore.type", true);
                certsKeystorePass = Conf.getProperty("certificados.keystore.pass", true);

                // The keystore is loaded again on every call, because nothing in this class caches
                // the KeyStore or the certificate between calls.
                KeyStore keystore = UtilKeyStore.getKeyStore(certsKeystoreFile,
                        certsKeystoreType, certsKeystorePass);

                // KeyStore.getCertificate returns null when the alias is missing, and casting null
                // succeeds, so a null certificate can reach the overload. An entry that is not an
                // X509 certificate throws ClassCastException instead, and the catch below logs it.
                X509Certificate cer_sergas = (X509Certificate)keystore.getCertificate(certsAliasSergas);

                // This call goes to the private nine-argument overload, whose own try block
                // handles send errors. Exceptions that reach the catch here therefore come only
                // from configuration, keystore or certificate handling.
                EMailBuilder.mailToSergas(provincia, remitente, agf_api_xml, api_ncd_xml, api_pds_xml,
                        pds_api_xml, ncd_api_xml, aditional_info, cer_sergas);
            }catch (Exception e) {
                logger.error("EMailBuilder.mailToSergas(). Incidencia eReceita:\n" + Util.stack2string(e));
            }
    }

    /**
     * This overload receives the same five XML strings, but the mail it sends is built only from
     * remitente, the API version and aditional_info. main calls it directly to skip the
     * configuration lookup of the public method.
     */
    private static void mailToSergas(String provincia, String remitente,
            String agf_api_xml, String api_ncd_xml, String api_pds_xml,
            String pds_api_xml, String ncd_api_xml, Map aditional_info, X509Certificate cert){
        try{
            String apiVersion = (APIServerSocket.versionAPI != null)?APIServerSocket.versionAPI:"Desconocida";
            String textoDetalle="Incidencia eReceita. API "+apiVersion+". Farmacia " + remitente;
            // buildMapDatosAdicionales reads aditional_info without a null check. A null map
            // therefore throws NullPointerException, which the generic catch below logs, so no
            // mail goes out. Unlike buildMsg, this path needs a non-null map.
            EMailConnector.sendSergasEmail(provincia, remitente, textoDetalle, buildMapDatosAdicionales(aditional_info));
        }catch (APIException e){
            // An APIException is logged through its code, short description and full description
            // rather than a stack trace. Any other exception falls to the next catch and is logged
            // together with its stack.
            logger.error("EMailBuilder.mailToSergas():\n" + e.getCodigo()+"\n"+e.getDescripcionCorta()+"\n"+e.getDescripcion());
        }catch(Exception e){
            logger.error("EMailBuilder.mailToSergas(). Error en envio de correo al sergas con notificacion de error " + Util.stack2string(e));
        }
    }

    /**
     * Output is "Datos genericos\n\t" followed by "key : value\n\t" for each entry, then a final
     * "\n". For example, {"codigo"="A1"} gives "Datos genericos\n\tcodigo : A1\n\t\n". Entry order
     * follows the map's iterator, which a HashMap does not define.
     */
    private static String buildMapDatosAdicionales(Map aditional_info){
        StringBuffer strb = new StringBuffer();
        strb.append("Datos genericos\n\t");
        // The map is raw, so each key and value is cast to String. A non-String key or value
        // throws ClassCastException here, and that exception ends the building of the whole
        // message.
        Iterator it = aditional_info.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) aditional_info.get(key);
            strb.append(key + " : " + value + "\n\t");
        }
        strb.append("\n");
        return strb.toString();
    }

    /**
     * The body always starts with a title, then the additional data when the map is present, then
     * the AGF -> API section. The other four sections depend on the trace level, so the same call
     * can give bodies of different length.
     */
    private static String buildMsg(String agf_api_xml, String api_ncd_xml, String api_pds_xml,
            String pds_api_xml, String ncd_api_xml, Map aditional_info){
        StringBuffer strb = new StringBuffer();
        strb.append("NOTIFICACION DE ERROR ERECEITA\n\n");
        //Datos adicionales
        if(aditional_info != null)
            strb.append(buildMapDatosAdicionales(aditional_info));
        //Fin datos adicionales

        //xml AGF -> API
        strb.append("XML: AGF -> API\n");
        // Each section is a heading, this fixed underline, and then either the pretty-printed XML
        // or "no hay datos".
        strb.append("__________________________________________________________________\n");
        // Only null selects "no hay datos". An empty string still goes through prettyPrint, so the
        // section then holds whatever prettyPrint returns for "".
        if(agf_api_xml!=null)
            strb.append(Util.prettyPrint(agf_api_xml)+"\n");
        else
            strb.append("no hay datos\n");
        //Fin xml

        if(APIServerSocket.nivelTrazas!=null && APIServerSocket.nivelTrazas.equalsIgnoreCase("DEBUG")){
            //xml API -> NCD
            strb.append("XML: API -> NCD\n");
            // This section and the three after it are written only when
            // APIServerSocket.nivelTrazas equals "DEBUG", ignoring case. At any other level, or
            // when nivelTrazas is null, the body ends right after the AGF -> API section.
            strb.append("__________________________________________________________________\n");
            if(api_ncd_xml!=null)
                strb.append(Util.prettyPrint(api_ncd_xml)+"\n");
            else
                strb.append("no hay datos\n");
            //Fin xml

            //xml API -> SERGAS
            strb.append("XML: API -> SERGAS\n");
            // The heading names SERGAS, but the content comes from the api_pds_xml argument.
            // Likewise, the next section is filled from pds_api_xml.
            strb.append("__________________________________________________________________\n");
            if(api_pds_xml!=null)
                strb.append(Util.prettyPrint(api_pds_xml)+"\n");
            else
                strb.append("no hay datos\n");
            //Fin xml

            //xml SERGAS -> API
            strb.append("XML: SERGAS -> API\n");
            strb.append("__________________________________________________________________\n");
            if(pds_api_xml!=null)
                strb.append(Util.prettyPrint(pds_api_xml)+"\n");
            else
                strb.append("no hay datos\n");
            //Fin xml

            //xml NCD -> API
            strb.append("XML: NCD -> API\n");
            // Unlike the earlier sections, this last one appends no trailing newline, so the
            // returned text does not end with "\n" in DEBUG mode.
            strb.append("__________________________________________________________________\n");
            if(ncd_api_xml!=null)
                strb.append(Util.prettyPrint(ncd_api_xml));
            else
                strb.append("no hay datos");
            //Fin xml

        }
        // The result is plain text with "\n" and "\t" separators, and mailToCofag passes it
        // unchanged as the mail body.
        return strb.toString();
    }

    /**
     * Runs the certificate lookup and the send to the SERGAS destination on their own from the
     * command line. It calls the private overload directly with fixed literal values for every
     * argument.
     */
    public static void main(String[] args){
        // The Bouncy Castle provider is registered before the keystore is loaded, so that keystore
        // types or algorithms it supplies can be resolved. Security.addProvider does nothing when
        // a provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());

        String certsKeystoreFile = null;
        String certsKeystoreType = null;
        String certsKeystorePass = null;
        String certsAliasSergas = null;
        try{
            certsAliasSergas = Conf.getProperty("certificados.alias.sergas", true);

            certsKeystoreFile = Conf.getProperty("certificados.keystore.file", true);
            certsKeystoreType = Conf.getProperty("certificados.keystore.type", true);
            certsKeystorePass = Conf.getProperty("certificados.keystore.pass", true);

            KeyStore keystore = UtilKeyStore.getKeyStore(certsKeystoreFile, certsKeystoreType, certsKeystorePass);

            // As in the public mailToSergas, a missing alias gives a null certificate, and this
            // does not stop the call below.
            X509Certificate cer_sergas = (X509Certificate)keystore.getCertificate(certsAliasSergas);

            // The map holds only String keys and values, which matches the casts in
            // buildMapDatosAdicionales. A map with other types would fail there with
            // ClassCastException.
            HashMap<String, String> map = new HashMap<String,String>();
            map.put("codigo", "sdsdsd");
            map.put("error", "blabalblablaba");
            EMailBuilder.mailToSergas("pontevedra","prueba",
                    "xml","xml","xml","xml","xml",map, cer_sergas);
        }catch (Exception e) {
            // Only the exception's toString is logged here, not its stack trace, so the log line
            // shows the exception type and message but no call location.
            String msg = "GestorSinFirmaFarmaceutico.leerKeystoreYCerts(). Error al acceder al Keystore: " + e;
            logger.error(msg);
        }
    }

}
