package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;

public class CheckFirma {
	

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
        CMSProcessableByteArray cpb =(CMSProcessableByteArray) datosFirmados.getSignedContent();
        datosSinFirma =(byte[]) ((byte[]) cpb.getContent());
        
      if (Arrays.equals(datosSinFirma,codificado))
        {
        	return true;
        }
      else{
    	
      	return false;
      		}
	}
}
