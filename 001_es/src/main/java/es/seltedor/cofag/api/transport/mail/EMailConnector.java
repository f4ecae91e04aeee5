package es.seltedor.cofag.api.transport.mail;

import es.seltedor.cofag.api.util.Conf;

import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.mail.ByteArrayDataSource;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

/**
 * Sends mail through SMTP using settings read once from Conf when the class loads. Changes to the
 * configuration afterwards are not seen here.
 */
public class EMailConnector {

    private static Logger logger = Logger.getLogger(EMailConnector.class);

    private static String SMTPHOST = null;
    private static String SMTPPORT = null;
    private static String PASSWORD = null;
    private static String USER = null;
    private static boolean AUTHENTICATED = false;
    private static String TO_COFG = null;
    private static String TO_SERGAS = null;
    private static String TO_PONTEVEDRA = null;
    private static String TO_CORUNA = null;
    private static String TO_OURENSE = null;
    private static String TO_LUGO = null;
    private static String DOMINIO = null;

    static {
        // Any exception while reading settings is only logged. The fields then keep their null or
        // false defaults, and the send methods fail later.
        try {
            TO_PONTEVEDRA = Conf.getProperty("mail.pontevedra.to");
            TO_CORUNA = Conf.getProperty("mail.coruna.to");
            TO_OURENSE = Conf.getProperty("mail.ourense.to");
            TO_LUGO = Conf.getProperty("mail.lugo.to");
            
            // Each provincial address falls back to a fixed address when its property is absent.
            if(TO_PONTEVEDRA ==null)
                TO_PONTEVEDRA = " correo@pontevedra.example";
            if(TO_CORUNA ==null)
                TO_CORUNA = "correo@coruna.example";
            if(TO_OURENSE ==null)
                TO_OURENSE= "correo@ourense.example";
            if(TO_LUGO ==null)
                TO_LUGO = "correo@lugo.example";
            
            SMTPHOST = Conf.getProperty("mail.smtphost");
            SMTPPORT = Conf.getProperty("mail.smtpport");
            TO_COFG = Conf.getProperty("mail.cofg.to");
            TO_SERGAS = Conf.getProperty("mail.sergas.to");
            DOMINIO = Conf.getProperty("mail.dominio");
            // Si esta definido el usuario y password es porque es autenticado,
            // deberá existir un usuario y password.
            if (Conf.getProperty("mail.auth.user") != null || Conf.getProperty("mail.auth.password") != null) {
                AUTHENTICATED = true;
                USER = Conf.getProperty("mail.auth.user");
                PASSWORD = Conf.getProperty("mail.auth.password");
            }
        } catch (Exception e) {
            logger.error("Error durante recuperacion variables de correo. ", e);
        }
    }

    /**
     * Permite emviar correo al cofg
     * 
     * @param provincia
     * @param remitente
     * @param subject
     * @param msg
     * @throws EmailException 
     */
    public static void sendCofgEmail(String provincia, String remitente, String subject, String msg) throws EmailException {
        // mail.cofg.to must be set; calling split on a null value throws NullPointerException. A
        // comma-separated list such as "a@x,b@y" gives two recipients.
        String[] dest = TO_COFG.split(",");        
        // Arrays.asList no admite modificaciones, por eso se copia a un ArrayList
        ArrayList<String> desta = new ArrayList<String>();
        if (dest != null && dest.length > 0) {
            for (String d : dest) {
                desta.add(d);
            }
        }
        
        // A blank or null provincia only logs an error. The mail still goes to the COFG list.
        if (provincia != null && !provincia.trim().isEmpty()) { //con el correo de la provincia en caso que lo tengamos
            String correoProvincia = getCorreoProvincia(provincia);
            if (correoProvincia != null) {
                desta.add(correoProvincia);
            }
        }else{
            logger.error("EMailConnector. No se ha podido identificar l provincia. No se enviará correo al colegio correspondiente");
        }
        
        sendSimpleEMail(remitente, desta, subject, msg);
    }
    
    /**
     * Names are compared ignoring case. Any name other than pontevedra, ourense or lugo, including
     * an unknown one, maps to the Coruña address.
     */
    private static String getCorreoProvincia(String provincia) {
        if (provincia == null) {
            return null;
        } else if (provincia.equalsIgnoreCase("pontevedra")) {
            return TO_PONTEVEDRA;
        } else if (provincia.equalsIgnoreCase("ourense")) {
            return TO_OURENSE;
        } else if (provincia.equalsIgnoreCase("lugo")) {
            return TO_LUGO;
        } else {
            return TO_CORUNA;
        }         
    }
    
    /**
     * Permite enviar correo al SERGAS y al colegio de la provincia
     * 
     * @param provincia
     * @param remitente
     * @param subject
     * @param msg
     * @throws Exception 
     */
    public static void sendSergasEmail(String provincia, String remitente, String subject, String msg) throws Exception {
        // mail.sergas.to must be set; this split is outside the try, so a null value throws before
        // any fallback applies.
        String[] dest = TO_SERGAS.split(",");
        ArrayList<String> desta = new ArrayList<String>();
        try {
            if (dest != null) {
                for (int i = 0; i < dest.length; i++) {
                    desta.add(dest[i]);
                }
            }
            if (provincia != null && !provincia.trim().isEmpty()) { //con el correo de la provincia en caso que lo tengamos
                String correoProvincia = getCorreoProvincia(provincia);
                if (correoProvincia != null) {
                    desta.add(correoProvincia);
                }
            } else {
                logger.error("EMailConnector. No se ha podido identificar l provincia. No se enviará correo al colegio correspondiente");
            }
            
        } catch (Exception e) {
            logger.error("Error en el envio de correo: " + e);
            desta.add("soporte@proveedor.example");
        }
        sendSimpleEMail(remitente, desta, subject, msg);
    }

    /**
     * Permite enviar un simple correo indicando usuario, destino, asunto y
     * mensaje.
     * 
     * @param remitente
     * @param destinatarios
     * @param subject
     * @param msg
     * @throws EmailException 
     */
    public static void sendSimpleEMail(String remitente, ArrayList<String> destinatarios, String subject, String msg) throws EmailException {
        SimpleEmail email = new SimpleEmail();
        configuraMail(remitente, email, destinatarios, subject);
        email.setMsg(msg);
        email.send();
    }

    /**
     * Permite enviar un correo con al fichero cifrado adjunto
     * 
     * @param from
     * @param destinatarios
     * @param subject
     * @param msg
     * @param cifrado
     * @param filename
     * @throws Exception 
     */
    public static void sendEMAilWithAtachment(String from, ArrayList<String> destinatarios, String subject, String msg,
       byte[] cifrado, String filename) throws Exception {
        // create the message part
        BodyPart messageBodyPart = new MimeBodyPart();
        // The text part is added first and the attachment second, so clients show the message body
        // before the file.
        messageBodyPart.setText(msg);
        // create a Multipart
        MimeMultipart multipart = new MimeMultipart();
        // add the message body to the mailmultipart
        multipart.addBodyPart(messageBodyPart);
        //add the attachmentpart
        messageBodyPart = new MimeBodyPart();
        // The attachment is sent as raw bytes under the given file name, whatever its content.
        DataSource source = new ByteArrayDataSource(cifrado, "application/octet-stream");
        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(filename);
        multipart.addBodyPart(messageBodyPart);

        MultiPartEmail mpemail = new MultiPartEmail();
        // Host, port, sender and recipients are set before the multipart is attached.
        configuraMail(from, mpemail, destinatarios, subject);

        //coloco el multipart a la clase del correo (agenricamente el mime)
        mpemail.addPart(multipart);
        //envio del correo con attachment
        mpemail.send();
    }

    /**
     * Configura las partes comunes a cualquier correo SMTP.
     * 
     * @param from
     * @param email
     * @param destinatarios
     * @param subject
     * @throws EmailException 
     */
    private static void configuraMail(String from, Email email, ArrayList<String> destinatarios, String subject) throws EmailException {
        email.setHostName(SMTPHOST);
        // A missing or non-numeric mail.smtpport makes parseInt throw NumberFormatException before
        // anything is sent.
        email.setSmtpPort(Integer.parseInt(SMTPPORT));
        email.setFrom(from + "@" + DOMINIO);
        email.setSubject(subject);
        if (AUTHENTICATED) {
            email.setAuthentication(USER, PASSWORD);
        }

        for (String destinatario : destinatarios) {
            // Each recipient is added with an empty display name.
            email.addTo(destinatario, "");
        }
    }

    /**
     * Sends a real message using the loaded configuration.
     */
    public static void main(String[] args) {
        String texto = "texto demo";
        try {
            sendSergasEmail("pontevedra", "remitente", "cifrado", "msg");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
