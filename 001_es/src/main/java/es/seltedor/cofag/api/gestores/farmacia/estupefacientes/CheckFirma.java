package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class CheckFirma {

	private static boolean verificarFirmantes(CMSSignedData datosFirmados) throws Exception {
		Store certificados = datosFirmados.getCertificates();
		Collection<?> firmantes = datosFirmados.getSignerInfos().getSigners();
		if (firmantes.isEmpty()) {
			return false;
		}
		for (Object o : firmantes) {
			SignerInformation firmante = (SignerInformation) o;
			Collection<?> certs = certificados.getMatches(firmante.getSID());
			if (certs.isEmpty()) {
				return false;
			}
			X509CertificateHolder cert = (X509CertificateHolder) certs.iterator().next();
			if (!firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
				return false;
			}
		}
		return true;
	}
	

	/**
	 * Preparar los datos internos para contrastar la firma
	 * 
	 * @param xmlInterno El XML interno s/f
	 * @param recibi El eticket en base 64 recibido del nodo central
	 * @return True si ha ido bien, False en caso contrario
	 * @throws Exception
	 */
	
	public static boolean comprobarFirma(String xmlInterno, String recibi) throws Exception {
		byte[] input = xmlInterno.getBytes();
		String eticketFirmado = recibi;
		
		//OBTENER SHA
        MessageDigest hash = MessageDigest.getInstance("SHA-1", "BC");
        hash.update( input ); // Datos obtenidos del ETICKET sin firma XML
        byte[] digest = hash.digest();
        byte[] codificado = Base64.encode(digest);
        // Generar ETICKET sin firma Base_64 (pkcs#7 y SHA-1 )
        
        //Descifrar y compararlo con la firma.      
        byte[] stringbyte = Base64.decode(eticketFirmado);
        byte[] datosSinFirma = null;
        CMSSignedData datosFirmados = new CMSSignedData(stringbyte);
        if (!verificarFirmantes(datosFirmados)) {
        	return false;
        }
        CMSProcessableByteArray cpb =(CMSProcessableByteArray) datosFirmados.getSignedContent();
        datosSinFirma = (byte[]) cpb.getContent();
        
      if (Arrays.equals(datosSinFirma,codificado))
        {
        	return true;
        }
      else{
    	
      	return false;
      		}
	}
}
