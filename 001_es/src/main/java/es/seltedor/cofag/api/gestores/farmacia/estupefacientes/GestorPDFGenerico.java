/*
 * Drives a signed-PDF request through a smart card. exec loads the card library once per process
 * and reads the keystore and certificates. After initialising the card, it requires the
 * pharmacist's certificate and calls preProcessXml, which asks for the PIN and keeps the request.
 * The subclass's generaPDF writes "<name>.pdf", which is signed into "<name>_firmado.pdf", zipped,
 * Base64-encoded and wrapped by postProcessXml. Any failure becomes an APIException.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.farmacia.GestorConFirmaFarmaceutico;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;

public abstract class GestorPDFGenerico extends GestorConFirmaFarmaceutico {

    static Logger logger = Logger.getLogger(GestorPDFGenerico.class);
    protected String xmlOriginal;
    /**
     * Set when the handler is constructed, so subclasses that use it record that moment rather
     * than the time exec runs.
     */
    String fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));

    public GestorPDFGenerico() {
        operation = null;
    }

    @Override
    public Object preProcessXml() throws APIException {
        logger.debug("GestorPDFGenerico.preProcessXml()");
        // Asks for the PIN before capturing the request; xmlOriginal must be set before generaPDF,
        // which reads it.
        solicitarPin();
        xmlOriginal = xmlVO.getXml();
        return xmlOriginal;
    }

    @Override
    public Object exec() throws APIException {
        logger.info("exec() Inicializando tarjeta criptografica.");
        // Only the first exec in the process loads the crypto class, and only for API values 1, 2
        // or 4. The flag is set even when loading fails, because the exception is only logged, so
        // the load is not retried.
        if (!Server.lectura_tarjetas_inicializadas) {
            if (Server.API == 1 || Server.API == 2 || Server.API == 4) {
                // Cargar clase de libreria criptografica
                try {
                    Class.forName("es.seltedor.cofag.api.crypto.CardMaster3");
                } catch (ClassNotFoundException e1) {
                    logger.error(Util.stack2string(e1));
                }
            }
            Server.lectura_tarjetas_inicializadas = true;
            logger.info("exec() Tarjeta criptografica inicializada.");
        }
        logger.debug("exec() Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
        try {
            leerKeystoreYCerts();
            cardInit();
            // The certificate is checked after cardInit, and its absence ends the request with
            // error 9990000.
            if (certificadoFarmaceuticoX509 == null) {
                throw new APIException("9990000", "No se ha podido recuperar el certificado del farmaceutico",
                        "API");
            }
            logger.debug("exec() CERTIFICADO FARMACEUTICO: " + certificadoFarmaceuticoX509.toString());
            String xmlPre = (String) preProcessXml();
            String pdfFile = generaPDF();

            // Nombre y apellidos del farmaceutico
            String nf = farmaceutico.getNombreFarmaceutico() + " " + farmaceutico.getApellidos();
            logger.info("farmaceutico que firma el libro: " + nf);

            CreateSignature signing = new CreateSignature(cardMaster, nf, "farmacia", "");

            File libroFile = new File(pdfFile + ".pdf");

            signing.signPDF(libroFile);

            // comprimir el PDF firmado
            byte[] buffer = new byte[1024];

            // The zip holds a single entry named "<name>_firmado.pdf", copied in 1 KB chunks.
            // Errors are logged and rethrown to the outer handler.
            try (FileOutputStream fos = new FileOutputStream(pdfFile + "_firmado.zip");
                    ZipOutputStream zos = new ZipOutputStream(fos)) {

                ZipEntry ze = new ZipEntry(pdfFile + "_firmado.pdf");
                zos.putNextEntry(ze);
                try (FileInputStream in = new FileInputStream(pdfFile + "_firmado.pdf")) {

                int len;
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }

                in.close();
                }
                zos.closeEntry();

                zos.close();

            } catch (Exception ex) {
                logger.error("Error durante la generacion del zip pdf");
                ex.printStackTrace();
                throw ex;
            }

            FileInputStream fis = new FileInputStream(pdfFile + "_firmado.zip");
            // The whole zip is read into memory and Base64-encoded, so the response carries the
            // zipped signed PDF, not the raw file.
            byte[] pdfBinBase64 = Base64.encode(IOUtils.toByteArray(fis));
            fis.close();
            cardMaster.closeSession();
            Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
            return postProcessXml(new String(pdfBinBase64));
        } catch (Exception ex) {
            // Non-API exceptions are wrapped as code 9990000 with their stack trace; an
            // APIException is rethrown unchanged.
            logger.error("exec() Capturada excepcion: " + Util.stack2string(ex));
            APIException apie = null;
            if (!(ex instanceof APIException)) {
                String msg = "GestorPeticionGenerarPDFLibro.exec(). Error no esperado:\n" + Util.stack2string(ex);
                logger.error(msg);
                apie = new APIException("9990000", msg, "API");
            } else {
                apie = (APIException) ex;
                logger.error("exec()  " + apie + ". " + apie.getDescripcion());
            }
            logger.warn("exec() Error API, CODIGO " + apie.getCodigo());
            throw apie;
        } finally {
            // The session is also closed here, so after a successful run closeSession is called
            // twice.
            cardMaster.closeSession();
        }
    }

    public abstract String generaPDF() throws Exception;
}
