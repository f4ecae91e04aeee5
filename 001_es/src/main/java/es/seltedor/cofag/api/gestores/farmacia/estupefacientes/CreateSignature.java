/*
 * Signs a PDF by acting as PDFBox's signature callback. signPDF copies the input to a sibling file
 * ending in _firmado.pdf, loads the original and attaches a detached PKCS#7 signature carrying the
 * stored signer name, location and reason. It then saves incrementally, and during that save
 * PDFBox calls sign with the bytes to be signed. sign hands those bytes to the CardMaster3 given
 * at construction, so that object must be able to sign before signPDF runs.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.crypto.CardMaster3;
import es.seltedor.cofag.api.exceptions.APIException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.SignatureException;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;

public class CreateSignature implements SignatureInterface
{
	static Logger logger = Logger.getLogger(CreateSignature.class);
    private  CardMaster3 cardmaster;
    private String signerName;
    private String location;
    private String reason;
	
    public CreateSignature( CardMaster3 cardmaster, String signerName, String location, String reason)
    {
        this.cardmaster = cardmaster;
        this.signerName = signerName;
        this.location = location;
        this.reason = reason;
    }
    
    /**
     * Signs the given PDF file.
     * @param fileNotSigned The PDF to sign.
     * @throws IOException 
     * @throws SignatureException 
     * @throws COSVisitorException 
     */
    public void signPDF( File fileNotSigned)throws IOException, COSVisitorException, SignatureException
    {
        // sign PDF
    	
    	if (fileNotSigned == null || !fileNotSigned.exists())
        {
            // A null or missing file fails here, before any output file is created.
            throw new RuntimeException("Document for signing does not exist");
        }
        String name = fileNotSigned.getName();
        // Only the last extension is stripped, so report.v2.pdf becomes report.v2_firmado.pdf, and
        // a name without a dot is kept whole.
        int dot = name.lastIndexOf(".");
        String substring = dot >= 0 ? name.substring(0, dot) : name;
        File outputDocument = new File(fileNotSigned.getParent(), substring + "_firmado.pdf");
        FileInputStream fis = new FileInputStream(fileNotSigned);
        FileOutputStream fos = null;
        PDDocument doc = null;
        try
        {
        fos = new FileOutputStream(outputDocument);
        int c;
        //este size asi es para calcular may/menos del pdf sin firma
        int size = 0;
        // Copies the unsigned file byte by byte; size ends as its length in bytes, which later
        // sizes the signature space.
        while ((c = fis.read()) != -1)
        { // copy it over
            fos.write(c);
            size++;
        }
        fis.close();
        // saveIncremental reads from fis and writes to fos, and both streams now point at the
        // output copy.
        fis = new FileInputStream(outputDocument);
        doc = PDDocument.loadNonSeq(fileNotSigned, null);
        //se podria dejar abierto el documento mientras se firma, asi no hay que abrirlo dos veces (una para caldular el tamaño y otra para firmar)
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE); //default filter
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED); //default filter
        signature.setName(signerName);
        signature.setLocation(location);
        signature.setReason(reason);
        signature.setSignDate(Calendar.getInstance());
        SignatureOptions options = new SignatureOptions();
        // Four times the file length is requested, so a 10,000-byte PDF asks for 40,000 bytes of
        // signature space.
        int tot = size * 2 * 2;
        logger.info("Tamano sugerido  a PDFBox para el tamano de la firma " + tot) ;
        options.setPreferedSignatureSize(tot);
        // Registers this object as the signer; the signing itself happens later, inside
        // saveIncremental.
        doc.addSignature(signature, this, options);
        //registramos el pdf firmado
        doc.saveIncremental(fis, fos);
        }
        finally
        {
            // Both streams and the document are closed even when signing throws; fis is never null
            // here because it was opened before the try.
            fis.close();
            if (fos != null) fos.close();
            if (doc != null) doc.close();
        }
    }
    
    @Override
    public byte[] sign(InputStream content) throws SignatureException, IOException
    {
        // cannot be done private (interface)
    	byte[] bytes = IOUtils.toByteArray(content);
    			
        try {
			// The raw bytes that PDFBox supplies go to the card with a second argument of 0, and
			// the bytes it returns are handed back to PDFBox as the signature.
			return cardmaster.firmaFarmaceutico(bytes,0);
		} catch (APIException e) {
			e.printStackTrace();
			throw new SignatureException("Error durante firma PDF " + e);
			
		}
    	
    
    }
    

}
