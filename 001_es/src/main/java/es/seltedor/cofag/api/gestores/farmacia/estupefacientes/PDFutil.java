/*
 * Two PDF helpers: one normalizes numeric text to a given pattern with dot decimals, the other
 * embeds an XML string into a PDFBox document as an attached file.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

public class PDFutil {
    
    /**
     * A comma is read as a decimal point and the formatted result has commas replaced with dots.
     * For example, "1234,5" with pattern "0.00" gives "1234.50".
     */
    public static String format(String number, String pattern) {    
    	String res = number.replaceAll(",",".");
    	DecimalFormat df     = new DecimalFormat(pattern);
    	double d           = Double.parseDouble(res);
    	res = df.format(d);
    	return res.replaceAll(",",".");
    }
    
    /**
     * Builds a new embedded-files tree holding only this file under the key entrada, and sets it
     * on a new name dictionary in the catalog.
     */
    public static void anexa(PDDocument doc, String xml, String fileName,  String entrada) throws Exception {
	    PDEmbeddedFilesNameTreeNode efTree = new PDEmbeddedFilesNameTreeNode();
	    PDComplexFileSpecification fs = new PDComplexFileSpecification();
	    fs.setFile(fileName);
	    byte[] data=xml.getBytes();
	    ByteArrayInputStream fakeFile = new ByteArrayInputStream(data);
	    PDEmbeddedFile ef = new PDEmbeddedFile(doc, fakeFile);
	    ef.setSubtype("text/xml");
	    ef.setSize(data.length);
	    ef.setCreationDate(new GregorianCalendar());
	    fs.setEmbeddedFile(ef);
	    Map efMap = new HashMap();
	    efMap.put(entrada, fs);
	    efTree.setNames(efMap);
	    PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
	    names.setEmbeddedFiles(efTree);
	    doc.getDocumentCatalog().setNames(names);	
	}	
}
