package es.seltedor.cofag.api.crypto.util;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class CryptoUtil {
	
	
static Logger logger = Logger.getLogger(CryptoUtil.class);

	/**
	 * Builds a SunPKCS11-style configuration in which the name and slotListIndex both take index.
	 * Nothing is inserted between the module path and the module name, so the path property must
	 * end with a separator.
	 */
	public static String getCfgStr(int index) throws APIException{
		 return "name = SmartCard-" + index +
         "\n" +
         "library =" + Conf.getProperty(Util.getEnv() + ".pkcs.module.path", true)
         + Conf.getProperty(Util.getEnv() + ".pkcs.module.name", true) +
         "\n" +
         "slotListIndex = " + index;		 
		 
	}

	/**
	 * Devuelve el valor del ultimo campo del DN cuyo prefijo figure en filtros[],
	 * sin las comillas que lo envuelvan.
	 * filtros[] tiene que tener los prefijos de los campos que se pidan, 
	 * ejemplo filtros[] {CN,O,SERIALNUMBER}
	 */
    public static String chopDn(String dn, String[] filtros){
            logger.debug("CryptoUtil.chopDn(). dn: " + dn);        
            String res = "";
            // Later matches overwrite res, so the result comes from the last filter that matched
            // and, within it, the last matching field. For example, "CN=A, O=B" with {CN,O} gives
            // "B".
            for(int i=0; i<filtros.length; i++){
                    String[] trozos = dn.split(",");
                    for(int j=0; j<trozos.length; j++){
                            // This is a substring test, not a prefix test, and text after the
                            // first '=' is taken as-is. With a ", " separator the piece still
                            // carries its leading space, but the match works because only the text
                            // after '=' is kept.
                            if(trozos[j].indexOf(filtros[i] + "=")!=-1){
                                    res = trozos[j].substring(trozos[j].indexOf('=')+1);
                            }
                    }
            }
            // Returns "" when no field matched. The leading and trailing quotes are checked and
            // removed independently.
            if(res!=null && !res.isEmpty()){
            	if(res.charAt(0)=='\'' || res.charAt(0)=='"'){
            		res = res.substring(1);
            	}
            	if(res.charAt(res.length()-1)=='\'' || res.charAt(res.length()-1)=='"'){
            		res = res.substring(0,res.length()-1);
            	}            	
            }
            return res;
    }

	
	/**
	 * Obtiene, para cada certificado, el valor del campo del subjectDN indicado en filtros[].
	 * @param certs certificados de los que se lee el subjectDN
	 * @param filtros prefijos de los campos buscados
	 * @return un valor por certificado, en el mismo orden
	 * @throws APIException
	 */
	public static String[] getInfoFromSubjectsDN(ArrayList<X509Certificate> certs, String[] filtros) throws APIException{
		
		String[] result = null;
		try{
		// One slot per certificate in iteration order. Any failure is logged and rethrown as
		// APIException.
		result = new String[certs.size()];
		Iterator<X509Certificate> it = certs.iterator();
		int i=0;
		while(it.hasNext()){
			X509Certificate cer = it.next();
			result[i]=chopDn(cer.getSubjectDN().toString(),filtros);
			logger.debug("CryptoUtil.getInfoFromSubjectsDN() SubjectDN = "  + result[i]);
			i++;
		}
		return result;
		}catch(Exception e){
			String msg = "CryptoUtil.getInfoFromSubjectsDN(). Error al obtener los subjectDN de los certificados: " + e;
			logger.error(msg);
			throw new APIException(msg);
		}
	}
	
	/**
	 * Unlike the list variant, exceptions here are not wrapped.
	 */
	public static String getInfoFromSubjectsDN(X509Certificate cert, String[] filtros){
		return chopDn(cert.getSubjectDN().toString(), filtros);		
	}
	
}
