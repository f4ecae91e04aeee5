package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.rpc.ServiceException;

import ncd.eReceita.services.FacadeAGFLocator;
import ncd.eReceita.services.FacadeAGFSoapStub;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.tree.DefaultAttribute;

/**
 * Sends a business XML to the NCD service. It wraps the XML in a ComunicacionAPI_NCD envelope,
 * Base64-encodes the whole envelope for the SOAP call, and reverses both steps on the response.
 */
public class  SenderSevem extends Sender
{
    static Logger logger = Logger.getLogger(SenderSevem.class);

    /**
     * Holds the decoded response envelope of the last send on this instance. It is set before the
     * envelope is validated or checked for errors, and stays null until a response decodes.
     */
    public String xmlDelNodo = null;

    /*
    * Metodo principal de la clase. Crea una instancia del stub del NCD, y define la llamada al servicio con el xml recibido por parametro.
    */
    @Override
    public byte[] send(Object newXml, Boolean comprimido) throws APIException// aqui newXml es el xml interno [xml de negocio]
    {
        // The caller must pass a byte array, since any other type fails here with a
        // ClassCastException. The bytes are read with the platform default charset.
        byte[] peticion = (byte[]) newXml;
        String xmlPeticion = new String(peticion);
        FacadeAGFSoapStub stub = null;
        String xmlEnviadoEncapsulado = null;

        //Definir el servicio
        try
        {
            FacadeAGFLocator facade = new FacadeAGFLocator();
            stub = (FacadeAGFSoapStub) facade.getFacadeAGFSoap();
            // Timeout in milliseconds, taken from TIMEOUT_NCD as it was configured when the class
            // loaded.
            stub.setTimeout(TIMEOUT_NCD);
            facade.getFacadeAGFSoap();
        }
        catch (ServiceException e)
        {
            String msg = "SenderFarmacia.send(): Ha habido error de servicio al definir el servicio ." + e;
            logger.error(msg);
            throw new APIException ("9990200",msg,"API");
        }

        //Encapsulando el xml interno para enviar al NCD
        try
        {
            xmlEnviadoEncapsulado = encapsularxml(xmlPeticion, comprimido);
        }
        catch (APIException e)
        {
            String msg = "SenderFarmacia.send() :Ha habido error al encapsular el xml de entrada al ncd ." + e;
            logger.error(msg);
            throw new APIException ("9990111",msg,"API");
        }

        // The envelope is validated before the outer Base64 step, so the validator sees plain XML.
        llamaValidator(xmlEnviadoEncapsulado, "validacion.api.ncd");

        // This is a second Base64 layer. xmlAdjunto is already Base64 inside the envelope, and the
        // whole envelope is encoded again as the SOAP string argument.
        byte[] bytebase64 = Base64.encode(xmlEnviadoEncapsulado.getBytes());
        String xmlDEnvio = new String(bytebase64);
        String xmlRecibidoEncapsulado = null;
        byte stringbyte[] = null;

        //Llamada al servicio
        try
        {
            logger.debug("SenderFarmacia.send() :llamando a sendRequest ");
            long begin = System.currentTimeMillis();
            xmlRecibidoEncapsulado = stub.sendRequest(xmlDEnvio); //LLAMADA AL SERVICIO
            logger.debug("SenderFarmacia.send().Respuesta del NODO:->" + xmlRecibidoEncapsulado + "<-");
            long end = System.currentTimeMillis();
            double startValue = begin;
            double endValue = end;
            // Converts elapsed milliseconds to seconds, e.g. 1250 ms gives 1.25.
            double seconds = (endValue - startValue) / 1000.0;
            String duration = Util.formatter.format(seconds);
            logger.info("SenderFarmacia.send(). tiempo conexion: " + duration + " sg.");
        }
        catch (RemoteException e)
        {
            String msg = "SenderFarmacia.send(): Ha habido error remoto al llamar al servicio. Detalle de la excepcion: "+ e +". " + e.getMessage();
            // Appends the remote detail and cause when present, so the log keeps the underlying
            // fault.
            if (e.detail != null)
                msg += e.detail.toString();
            if (e.getCause() != null)
                msg += e.getCause().toString();
            logger.error(msg);
            throw new APIException ("9990200",msg,"API");
        }
        catch (Exception e)
        {
            String msg = "SenderFarmacia.send() :Ha habido error generico al llamar al servicio ." + e;
            logger.error(msg);
            throw new APIException ("9990200",msg,"API");
        }

        //eliminamos el base64 de la llamada al NCD
        try
        {
            // A null response makes getBytes throw, which lands here and is reported as 9990109,
            // like an undecodable reply.
            stringbyte = Base64.decode(xmlRecibidoEncapsulado.getBytes());
        }
        catch (Exception e)
        {
            String msg = "SenderFarmacia.send(). Ha ocurrido un error decodificando el mensaje inicial en base64 enviado por el NCD:\n" + e;
            throw new APIException("9990109", msg, "API");
        }
        logger.debug("SenderFarmacia.send() :xml recibido:\n "+es.seltedor.cofag.api.util.Util.removeBase64Stuff(new String(stringbyte)));

        xmlDelNodo = new String(stringbyte);

        // This step can be overridden, so subclasses can change how the decoded envelope is
        // checked and unwrapped.
        return trataRespuestaNCD(new String(stringbyte));
    }

    protected byte[] trataRespuestaNCD(String stringxmlrecibidoencapsulado) throws APIException
    {
        logger.debug("SenderFarmacia.trataRespuestaNCD() :entrada metodo:   " + stringxmlrecibidoencapsulado);

        // Order matters here. The envelope is validated against its schema before its response
        // code is checked and before it is unwrapped.
        llamaValidator(stringxmlrecibidoencapsulado, "validacion.ncd.api");

        //Gestion de los errores de comunicacion del NCD (codigo de respuesta distinto de cero)
        verificacionErrorNCDFarmacia(stringxmlrecibidoencapsulado);

//Llamada al metodo desencapsular que construye el array de bytes con todos los datos necesarios para pintar la salida HTML
        logger.debug("SenderFarmacia.send() :Llamada al metodo desencapsular");
        return desencapsularxml(stringxmlrecibidoencapsulado);
    }

    /*
    *   Metodo que recibe el xml interno, opcionalmente lo comprime con gzip, lo encapsula en base 64, lo mete en un xml "ComunicacionAPI_NCD" y lo devuelve como texto.
    */
    public static String encapsularxml(String xmlinterno, Boolean comprimido) throws APIException // Se recibe ya transformado el xml de negocio
    {
        // comprimido must not be null, because unboxing it below and calling toString on it in the
        // envelope would throw NullPointerException.
        Document doc = null;
        byte[] bytebase64 = null;
        //CODIFICAMOS EN BASE 64 EL XML INTERNO

        if(comprimido)
        {
            logger.debug("SenderFarmacia.encapsularxml() : Compresion del xml interno -> SI");


            BufferedReader in= null;
            BufferedOutputStream out = null;

            try
            {
                ByteArrayOutputStream baas = new ByteArrayOutputStream();

                //Entrada
                in = new BufferedReader(new StringReader(xmlinterno));
                //Salida
                out = new BufferedOutputStream(new GZIPOutputStream(baas));

                int c;
                while ((c = in.read()) != -1)
                {
                    out.write(c);
                }

                // out must be closed before reading baas. Closing finishes the gzip stream and
                // writes its trailer, and without it toByteArray returns incomplete data.
                in.close();
                out.close();

                byte[] zipbyte = baas.toByteArray();
                bytebase64 = Base64.encode(zipbyte);

            }
            catch (IOException e)
            {
                String msg = "SenderFarmacia.encapsularxml(): Error de IO al comprimir el xml interno:\n "+e;
                logger.error(msg);
                throw new APIException(msg);
            }

        }
        else
        {
            logger.debug("SenderFarmacia.encapsularxml() : Compresion del xml interno -> NO");

            // The uncompressed path takes the bytes with the platform default charset.
            bytebase64 = Base64.encode(xmlinterno.getBytes());
        }


        //METEMOS EL BASE 64 DENTRO DEL XML DE COMUNICACION
        //CONSTRUIMOS EN NUEVO XML DE COMUNICACION EN EL QUE YA SE ENCUENTRA EL XML DE NEGOCIO ENCAPSULADO (CON ESQUEMA)
        doc = createDocumentoAPItoNCD(new String(bytebase64), comprimido);
        // send validates this text and then Base64-encodes it again.
        return doc.asXML();
    }//FIN ENCAPSULACION

    /**
     * Builds the envelope with comprimido holding "true" or "false" and xmlAdjunto holding the
     * Base64 payload, in that order.
     */
    public static Document createDocumentoAPItoNCD (String xmlinternobase64, Boolean comprimido)
    {
        Document document = null;
        document = DocumentFactory.getInstance().createDocument();
        Element root = document.addElement("ComunicacionAPI_NCD");

        Element element = root.addElement("comprimido");
        element.addText(comprimido.toString());
        element = root.addElement("xmlAdjunto");
        element.addText(xmlinternobase64);

        /*
         * <ComunicacionAPI_NCD xmlns="http://NCD/eReceita/NCD_ComunicacionAPI_NCD/v1_0" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
         *     xsi:schemaLocation="NCD_ComunicacionAPI_NCD_1.0.xsd">
         *   <comprimido>true|false</comprimido>
         *   <xmlAdjunto></xmlAdjunto>
         * </ComunicacionAPI_NCD>
         */
        Namespace q1 = new Namespace("", "http://NCD/eReceita/NCD_ComunicacionAPI_NCD/v1_0");
        Namespace q2 = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

        // The attribute name carries the xsi prefix as plain text, and relies on the q2
        // declaration added below to bind that prefix.
        DefaultAttribute attribute = new DefaultAttribute("xsi:schemaLocation", "NCD_ComunicacionAPI_NCD_1.0.xsd");
        root.add(attribute);
        root.add(q1);
        root.add(q2);

        return document;
    }


    /**
        * Recibe el string en formato xml que ha recibido del servicio (NCD). Lo desencapsula y recoge el nodo {@code xmlAdjunto}.
        * Decodifica el base64 y, si el nodo {@code comprimido} vale "true", lo descomprime con gzip.
        */
    public byte[] desencapsularxml(String xmlexterno) throws APIException
    {
        String xmlinterno = null;
        //xmlAdjunto
        String elemento = "//xmlAdjunto"; // el elemento es BASE 64 del XML
        // //comprimido
        String comprimido = null;

        // monitorizacion is optional. A lookup error is logged and clears the stored value, while
        // an absent or empty value leaves the previous one in place.
        try
        {
            //<monitorizacion>
            String monitorizacion = UtilXML.recuperaDatoXPath(xmlexterno, "//monitorizacion", false);
            if ((monitorizacion != null) && (!monitorizacion.equals("")))
                setMonitorizacion(monitorizacion);
        }
        catch (APIException e)
        {
            logger.error("Eror en el proceso de monitorizaci\u00f3n de la API:\n " + Util.stack2string(e));
            setMonitorizacion(null);
        }

        try
        {
            // Lookup failures for xmlAdjunto or comprimido are rethrown with code 9990109, the
            // same code send uses for an undecodable reply.
            xmlinterno = UtilXML.recuperaDatoXPath(xmlexterno, elemento);
            elemento = "//comprimido";
            comprimido = UtilXML.recuperaDatoXPath(xmlexterno, elemento);
        }
        catch (APIException e)
        {
            e.setCodigo("9990109", "API");
            throw e;
        }
        // DECODIFICAMOS DEL BASE 64 EL XML INTERNO
        byte[] stringbyte = Base64.decode(xmlinterno.getBytes());

        // Only the exact lowercase text "true" triggers decompression, and any other value returns
        // the decoded bytes as they are.
        if(comprimido.equals("true"))
        {
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(stringbyte);
                GZIPInputStream gzis = new GZIPInputStream(bais);


                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int i;
                while ((i = gzis.read()) != -1)
                {
                    baos.write(i);
                }
                gzis.close();
                return baos.toByteArray();

            }
            catch (IOException e)
            {
                String msg = "SenderFarmacia.desencapsularxml() :Ha habido error de I/O al comprimir el xml interno.\n" + e;
                logger.error(msg);
                throw new APIException("9990107",msg,"API");
            }
        }
        else
        {
            return stringbyte;
        }
    }

    /**
     * Round-trips a sample string through the same gzip and Base64 steps as encapsularxml and
     * desencapsularxml, printing the encoded text and the restored one.
     */
    public static void main(String[] args)
    {
        try
        {
            BufferedReader in= null;
            BufferedOutputStream out = null;

            ByteArrayOutputStream baas = new ByteArrayOutputStream();
            //Entrada
            in = new BufferedReader(new StringReader("h\u00f3la"));
            //Salida
            out = new BufferedOutputStream(new GZIPOutputStream(baas));
            int c;
            while ((c = in.read()) != -1)
            {
                out.write(c);
            }
            in.close();
            out.close();


            byte[] zipbyte = baas.toByteArray();
            byte[] bytebase64 = Base64.encode(zipbyte);
            String str = new String(bytebase64);
            System.out.println(str);

            byte stringbyte[] = Base64.decode(str.getBytes());
            ByteArrayInputStream bais = new ByteArrayInputStream(stringbyte);
            GZIPInputStream gzis = new GZIPInputStream(bais);
            InputStreamReader isred = new InputStreamReader(gzis);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            while ((i = isred.read()) != -1)
            {
                baos.write(i);
            }

            byte[] b =  baos.toByteArray();

            System.out.println(new String(b));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }


        }


    /**
     * The default is 300000 ms, five minutes. The static block below must stay after this
     * declaration, because static initializers run in textual order and placing it before would
     * let the default overwrite the configured value.
     */
    public static int TIMEOUT_NCD = 300000; //Milisegundos. 5min por defecto, por si no se define ncd.socket.timeout
    static {
        String tiempoStr = Conf.getProperty("ncd.socket.timeout");
        // A missing or blank property keeps the default, and a value that is not an integer resets
        // to it. For example, "60000" gives one minute.
        if (!(tiempoStr == null || tiempoStr.trim().equals(""))) {
            try {
                TIMEOUT_NCD = Integer.parseInt(tiempoStr);
            } catch (Exception e) {
                TIMEOUT_NCD = 300000; //En caso de que no se pueda convertir el parametro a entero
            }
        }
    }
    /**
     * Set from the monitorizacion node of each unwrapped response.
     */
    private String monitorizacion = null;

    public String getMonitorizacion() {
        return monitorizacion;
    }

    public void setMonitorizacion(String monitorizacion) {
        this.monitorizacion = monitorizacion;
    }
}
