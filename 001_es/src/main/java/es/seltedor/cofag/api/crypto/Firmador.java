package es.seltedor.cofag.api.crypto;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.encoders.Base64;

/**
 * Funciones para firmar o verificar la firma de un fichero.
 *
 */
public class Firmador
{
	/**
	 * Logger de la clase.
	 */
	static Logger logger = Logger.getLogger(Firmador.class);
	
	
	/**
	 * Extrae, sin verificar la firma, los datos contenidos en un PKCS#7 firmado codificado en Base64.
	 * @param firmaEnBase64 Datos firmados en Base64.
	 * @return byte[] con el contenido. null si no se puede leer la firma.
	 */
	public static byte[] extraerDatos(String firmaEnBase64)
	{
		// Se transforma primero a bytes
		byte[] stringbyte = Base64.decode(firmaEnBase64);
		
		byte[] datosSinFirma=null;
		try
		{
			CMSSignedData datosFirmados = new CMSSignedData(stringbyte);
			CMSProcessableByteArray cpb = (CMSProcessableByteArray) datosFirmados.getSignedContent();
			datosSinFirma = (byte[]) cpb.getContent();
		}
		catch (CMSException e)
		{
			e.printStackTrace();
		}
		
		return datosSinFirma;
	}
	
	/**
	 * Firma los datos que se pasan por parametro.
	 * 
	 * @param datosEntrada Datos que se quieren firmar.
	 * @param privateKey Llave privada del certificado con el que se firma.
	 * @param cadenaCertificados Cadena de certificados del certificado.
	 * @return byte[] Contenido firmado.
	 * @throws APIException 
	 */
	public static byte[] firma (byte[] datosEntrada, RSAPrivateKey privateKey, Certificate[] cadenaCertificados) throws APIException
	{
		logger.info("Firmador.firma() ");

		CertStore certsAndCRLs = null;
		X509Certificate cer_firmador;
		byte[] bytesDatosFirmados = null;

		if ( privateKey == null )
		{
			APIException	apie = new APIException();
			apie.setCodigo("9990303", "API");
			apie.setDescripcion("La llave privada es nula.");
			throw apie;			
		}

		if ( cadenaCertificados == null)
		{
			APIException	apie = new APIException();
			apie.setCodigo("9990303", "API");
			apie.setDescripcion("La cadena de certificados es nula.");
			throw apie;
		}
		
		// El primer elemento es el perteneciente al firmador.
		cer_firmador = (X509Certificate) cadenaCertificados[0];
		
		try
		{
			certsAndCRLs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(cadenaCertificados)), "BC");
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSigner(privateKey, cer_firmador, CMSSignedDataGenerator.DIGEST_SHA1);
			gen.addCertificatesAndCRLs(certsAndCRLs);
			CMSProcessable datos = new CMSProcessableByteArray(datosEntrada);
			CMSSignedData datosMasFirma = gen.generate(datos, true, "BC");
			bytesDatosFirmados = datosMasFirma.getEncoded();
			logger.debug("Longitud del mensaje firmado: " + bytesDatosFirmados.length + " bytes");
			return bytesDatosFirmados;
		}
		catch (Exception e)
		{
			String msg = "Firmador.firma(). Problema al firmar: no se pudo generar el PKCS#7 firmado" + e.getMessage();
			logger.error(msg);
			throw new APIException(msg);
		}
	}

	/**
	 * Firma los datos que se pasan por parametro.
	 * @param datosEntrada Datos que se quieren firmar.
	 * @param privateKey Llave privada del certificado con el que se firma.
	 * @param cadenaCertificados Cadena de certificados del certificado.
	 * @param providerName Nombre del proveedor con el que se genera la firma.
	 * @return byte[] Contenido firmado.
	 * @throws APIException 
	 */
	public static byte[] firmaFarmaceutico (byte[] datosEntrada, PrivateKey privateKey, X509Certificate[] cadenaCertificados ,String providerName) throws APIException
	{
		logger.debug("Firmador.firmaFarmaceutico() ");

		CertStore certsAndCRLs = null;
		X509Certificate cer_firmador;
		byte[] bytesDatosFirmados = null;

		// El primer elemento es el perteneciente al firmador.
		cer_firmador = cadenaCertificados[0];
		
		try
		{
			logger.debug("Firmador.firma() Creando cerstore....");
			certsAndCRLs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(cadenaCertificados)), "BC");
			logger.debug("Firmador.firma() instanciando generator....");
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSigner(privateKey, cer_firmador, CMSSignedDataGenerator.DIGEST_SHA1);
			gen.addCertificatesAndCRLs(certsAndCRLs);
			CMSProcessable datos = new CMSProcessableByteArray(datosEntrada);
			CMSSignedData datosMasFirma = gen.generate(datos, true, providerName);
			bytesDatosFirmados = datosMasFirma.getEncoded();
			logger.debug("Longitud del mensaje firmado: " + bytesDatosFirmados.length + " bytes");
			return bytesDatosFirmados;
		}
		catch (Exception e)
		{
			String msg = "Firmador.firmaFarmaceutico(). Problema al firmar: no se pudo generar el PKCS#7 firmado: " + Util.stack2string(e);
			logger.debug(msg);
			throw new APIException(msg);
		}
	}
	
	/**
	 * Comprueba que la firma es válida y retorna el contenido (datos firmados).
	 * @param bytesFirmados Datos firmados.
	 * @param certificadoNodo Certificado del nodo (alias sergas del almacen): solo cuenta una firma hecha con él, en su periodo de validez.
	 * @return byte[] con el contenido del mismo.
	 * @throws APIException si la firma no es válida o no se puede procesar.
	 */
	public static byte[] verificarFirma(byte[] bytesFirmados, X509Certificate certificadoNodo) throws APIException
	{
		byte[] datosSinFirma = null;
		CMSProcessableByteArray cpb;
		boolean hashIguales = false;

		try
		{
			CMSSignedData datosFirmados = new CMSSignedData(bytesFirmados);
			CertStore certsAndCRLs = datosFirmados.getCertificatesAndCRLs("Collection", "BC");
			cpb = (CMSProcessableByteArray) datosFirmados.getSignedContent();
			datosSinFirma = (byte[]) cpb.getContent();
			SignerInformationStore firmadores = datosFirmados.getSignerInfos();
			Collection c = firmadores.getSigners();
			logger.debug("Firmador.verificarFirma() Se obtienen = " + c.size() + " certificados");
			certificadoNodo.checkValidity();
			
			Iterator it = c.iterator();
			int verified=0;
			while (it.hasNext())
			{				
				X509Certificate cert=null;
				SignerInformation firmador = (SignerInformation) it.next();
				
				Collection certCollection = certsAndCRLs.getCertificates(firmador.getSID());
				if (certCollection.isEmpty())
				{
					continue;
				}
				else
				{
					Iterator certIt = certCollection.iterator();
					cert = (X509Certificate) certIt.next();
					
					if (cert.equals(certificadoNodo) && firmador.verify(cert.getPublicKey(), "BC")) verified++;
					
					MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
					
					byte[] hashContenido = md.digest(datosSinFirma);
					
					if ( ! MessageDigest.isEqual(hashContenido,firmador.getContentDigest()) )
					{
						String msg = "Firmador.verificarFirma() La firma es invalida. Los hash no coinciden.";
						logger.error(msg);
						throw new APIException(msg);
					}
					else
					{
						hashIguales = true;
						logger.debug("Firmador.verificarFirma() La firma es valida. Los hash coinciden.");
					}
				}
			}
			
			if (verified == 0)
			{
				String msg = "Firmador.verificarFirma() WARNING: no se encuentra en la firma ningun certificado del nodo que la verifique";
				logger.debug(msg);
				throw new APIException(msg);				
			}
			
			logger.debug("Firmador.verificarFirma() Verifica la firma con un certificado de los adjuntos");
			
			return datosSinFirma;
		}
		catch (Exception e)
		{   
			String msg = "Firmador.verificarFirma(). Error al validar la firma: "+e.getMessage();
			logger.error(msg);
			throw new APIException(msg);
		}
	}

	/**
	 * Comprueba que la firma es válida y retorna el contenido (datos firmados).
	 * @param bytesFirmados Datos firmados.
	 * @param provider Proveedor con el que se verifica la firma.
	 * @return byte[] con el contenido del mismo.
	 * @throws APIException si la firma no es válida o no se puede procesar.
	 */
	public static byte[] verificarFirmaFarmaceutico(byte[] bytesFirmados, Provider provider) throws APIException
	{
		byte[] datosSinFirma = null;
		CMSProcessableByteArray cpb;
		boolean hashIguales = false;

		logger.debug("Firmador.verificarFirmaFarmaceutico() ");

		try
		{
			CMSSignedData datosFirmados = new CMSSignedData(bytesFirmados);
			CertStore certsAndCRLs = datosFirmados.getCertificatesAndCRLs("Collection", "BC");
			cpb = (CMSProcessableByteArray) datosFirmados.getSignedContent();
			datosSinFirma = (byte[]) cpb.getContent();
			SignerInformationStore firmadores = datosFirmados.getSignerInfos();
			Collection c = firmadores.getSigners();
			logger.debug("Firmador.verificarFirmaFarmaceutico() se obtienen = " + c.size() + " certificados");
			
			Iterator it = c.iterator();
			int verified=0;
			while (it.hasNext())
			{				
				X509Certificate cert=null;
				SignerInformation firmador = (SignerInformation) it.next();
				
				Collection certCollection = certsAndCRLs.getCertificates(firmador.getSID());
				if (certCollection.isEmpty())
				{
					continue;
				}
				else
				{
					Iterator certIt = certCollection.iterator();
					cert = (X509Certificate) certIt.next();
					
					if (firmador.verify(cert.getPublicKey(), provider.getName())) verified++;
					
					MessageDigest md = MessageDigest.getInstance("SHA1", "BC");
					
					byte[] hashContenido = md.digest(datosSinFirma);
					
					if ( ! MessageDigest.isEqual(hashContenido,firmador.getContentDigest()) )
					{
						String msg = "Firmador.verificarFirmaFarmaceutico() La firma es invalida. Los hash no coinciden.";
						logger.error(msg);
						throw new APIException(msg);
					}
					else
					{
						hashIguales = true;
						logger.debug("Firmador.verificarFirmaFarmaceutico() La firma es valida. Los hash coinciden.");
					}
				}
			}
			
			if (verified == 0)
			{
				String msg = "Firmador.verificarFirmaFarmaceutico() WARNING: no se encuentra ningun certificado en la firma";
				logger.debug(msg);
				throw new APIException(msg);				
			}
			
			logger.debug("Firmador.verificarFirmaFarmaceutico() Verifica la firma con un certificado de los adjuntos");
			
			return datosSinFirma;
		}
		catch (Exception e)
		{   
			String msg = "Firmador.verificarFirmaFarmaceutico(). Error al validar la firma: "+e.getMessage();
			logger.error(msg);
			throw new APIException(msg);
		}
	}
}
