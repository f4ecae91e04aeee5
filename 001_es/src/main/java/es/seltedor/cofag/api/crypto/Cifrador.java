package es.seltedor.cofag.api.crypto;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientInformation;

/**
 * Utilidades para cifrar y descifrar datos en un sobre digital (CMS Enveloped Data).
 *
 */
public class Cifrador
{
	/**
	 * Logger de la clase.
	 */
	static Logger logger = Logger.getLogger(Cifrador.class);
	
	/**
	 * Cifra la información en bytes con el certificado que se pasa como parámetro.
	 * @param datos Datos a cifrar.
	 * @param cert Certificado con el que se debe cifrar.
	 * @return byte[] cifrados.
	 * @throws APIException
	 */
	public static byte[] cifra (byte[] datos, X509Certificate cert) throws APIException
	{
		logger.debug("Cifrador.cifra()");

		CMSEnvelopedDataGenerator fact = new CMSEnvelopedDataGenerator();

		try
		{
			fact.addKeyTransRecipient(cert);
		}
		catch (Exception ex)
		{
			String msg = "Cifrador.cifra(). Ha habido un error con la clave publica con la que se cifrará:\n "+Util.stack2string(ex);
			logger.error(msg);
			throw new APIException("9990308",msg,"API");
		}

		CMSProcessableByteArray contenido = new CMSProcessableByteArray(datos);
		byte[] enveloped = null;

		try
		{
			CMSEnvelopedData envdata = fact.generate(contenido, CMSEnvelopedDataGenerator.AES128_CBC, "BC");
			enveloped = envdata.getEncoded();
		}
		catch (Exception ex)
		{
			String msg = "Cifrador.cifra(). No se ha podido cifrar correctamente: "+Util.stack2string(ex);
			logger.error(msg);
			throw new APIException("9990308",msg,"API");
		}
		logger.debug("Cifrador.cifra() Retorna " + enveloped.length + " bytes cifrados");
		return enveloped;
	}

	/**
	 * Descifra la información.
	 * @param datosCifrados A descrifrar (con formato CMSEnvelopedData).
	 * @param key Llave con la que se descrifra.
	 * @param provider Nombre del proveedor criptográfico.
	 * @return byte[] con la información descrifrada.
	 * @throws APIException
	 */
	public static byte[] descifra (byte[] datosCifrados, Key key, String provider) throws APIException
	{
		logger.debug("Cifrador.descifra() ");

		CMSEnvelopedData ced = null;
		Collection recip = null;
		byte[] datos = null;

		try
		{
			logger.debug("Cifrador.descifra() Crea el CMSEnvelopedData");
			ced = new CMSEnvelopedData(datosCifrados);

			logger.debug("Cifrador.descifra() Obtiene los recipientes");
			recip = ced.getRecipientInfos().getRecipients();
			if (recip.isEmpty())
			{
				String msg = "Cifrador.descifra(). El fichero cifrado no se ajusta al formato PKCS#7. No se ha encontrado ningun recipiente en los datos.";
				logger.error(msg);
				throw new APIException("9990309",msg,"API");
			}

			KeyTransRecipientInformation rinfo = (KeyTransRecipientInformation) recip.iterator().next();

			datos = rinfo.getContent(key, provider);

			return datos;
		}
		catch (Exception e)
		{
			String msg = "Cifrador.descifra(). Error al descrifrar los datos:\n "+e;
			logger.error(msg);
			throw new APIException("9990309",msg,"API");
		}
	}
}
