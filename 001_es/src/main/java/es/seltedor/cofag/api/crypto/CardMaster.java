package es.seltedor.cofag.api.crypto;

import es.seltedor.cofag.api.crypto.util.CacheSesionesCriptograficas;
import es.seltedor.cofag.api.crypto.util.CryptoUtil;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.PKCS11KeyAndCertificateVO;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * Implementa los metodos para la detección de tarjeta y recuperación de certificados X509 de farmaceutico
 * <BR>
 * A su vez realiza la opreacion de firma de los datos que reciba como parametros con la clave de la tarjeta
 * <BR>
 */
public class CardMaster {
	
    Module pkcs11Module = null;	
	static Logger logger = Logger.getLogger(CardMaster.class);
	private Slot[] slot = null; 
    Slot elElegido =null;
	public Session session = null;
	PKCS11KeyAndCertificateVO keyAndCert = null;
    X509Certificate cert = null;
    
    private static final String PIN_INCORRECTO = "CKR_PIN_INCORRECT";
    private static final String PIN_NO_RECONOCIDO="CKR_SESSION_HANDLE_INVALID";
    private static final String USUARIO_YA_AUTENTICADO="CKR_USER_ALREADY_LOGGED_IN";
            

    /**
     * Constructor sin parametros
     * <BR>
     */
    public CardMaster() {
		
	}
    
    
    /**
     * Inicia el driver para acceso a la tarjeta criptografica, recuperando la coleccion de slots disponibles para su uso
     * @throws APIException En caso de error durante el proceso de inicialización del driver
     * <BR>
     */
    public void init() throws APIException {
    	logger.info("CardMaster.init() Inicio");
    	String pkcsModuleName = Conf.getProperty(Util.getEnv()+".pkcs.module.name", true);
    	logger.debug("CardMaster.init() driver a utilizar " + pkcsModuleName);
        try {
        	pkcs11Module = Module.getInstance(pkcsModuleName);            
        } catch (IOException e) {
            String msg = "CardMaster.init(). Error durante la inicializacion de la sesion PKCS#11.\n "+e;
            logger.error(msg +Util.stack2string(e));
            APIException apie = new APIException(msg);
            apie.setCodigo("9990501","API");
            throw apie;
        } catch (Exception e) {
        	String msg = "CardMaster.init(). Error durante la inicializacion de la sesion PKCS#11.\n "+e;
            logger.error(msg +Util.stack2string(e));
            APIException apie = new APIException(msg);
            apie.setCodigo("9990501","API");
            throw apie;
        }
        try {
	            pkcs11Module.initialize(null);
	            slot = pkcs11Module.getSlotList(true);
	            logger.warn(" Nro tarjetas detectadas: " + slot.length);
        } catch (TokenException e) {
        	String msg = "CardMaster.init(). Error durante la inicializacion de la sesion PKCS#11.\n "+e.getMessage()+"\n"+e.getEncapsulatedException();        	
            logger.error(msg+Util.stack2string(e));
            APIException apie = new APIException(msg);
            apie.setCodigo("9990501","API");
            throw apie;
        }
    }

    
    /**
     * Inicia una sesión contra la tarjeta criptografica
     * @param chosenCard Opcional. Id identificativo de la tarjeta a la cual iniciar la sesión.
     * @throws APIException En caso de error durante el proceso de inicialización
     * <BR>
     */
    public void initCardSession(String chosenCard) throws APIException {
        if (chosenCard != null) {
        	logger.debug(" CardMaster.initCardSession() tarjeta de lista = " + chosenCard);
            chosenCard = chosenCard.split("-")[0].trim();
            elElegido = getSlotById(chosenCard);
        } else {
            try {
                elElegido = slot[0];
            } catch (Exception e) {
            	 String msg = "CardMaster.initCardSession(). Error durante el acceso al lector de tarjetas.\n"+Util.stack2string(e);                    
                 logger.error(msg+Util.stack2string(e));
                 throw new APIException(msg);                 
            }
        }
        try {
        	logger.debug(" CardMaster.initCardSession() slot id = "+elElegido.getSlotID());
            session = elElegido.getToken().openSession(iaik.pkcs.pkcs11.Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
            logger.info("Sesion iaik creada "+session);
        } catch (TokenException e) {
            String msg = "CardMaster.initCardSession(). Error durante la inicializacion de la sesion Token.\n "+e.getMessage()+"\n"+e.getEncapsulatedException();                    
            logger.error(msg+Util.stack2string(e));
            throw new APIException(msg);                 
        }catch (Exception e) {
        	String msg = "CardMaster.initCardSession(). Error durante la inicializacion de la sesion Token.\n "+e.getMessage();                    
            logger.error(msg+Util.stack2string(e));
            throw new APIException(msg);
        }
    }
    
    /**
     * Devuelve el slot con el id pasado desde el exterior, de la coleccion de slots recuperada durante la inicialización
     * @param idCard Id de la tarjeta a buscar
     * @return Slot con el identificador pasado
     * @throws APIException En caso de error durante la busqueda
     * <BR>
     */
    private Slot getSlotById(String idCard) throws APIException {
    	for (int i =0; i<slot.length; i++) {
    		Slot lector = slot[i];
    		if (lector.getSlotID()==Integer.parseInt(idCard)) {
    			return slot[i];
    		}
    	}
    	String msg = "CardMaster.getSlotById(). Error durante la recuperacion del slot seleccionado potr el usuario. " +
    			"El id "+idCard+" No se relaciona con ninguna de las tarjetas  disponibles";
    	logger.error(msg);
    	throw new APIException(msg);
    }
    
    /**
     * Devuelve el numero de las tarjetas conectadas al sistema
     * @return Numero de tarjetas disponibles
     * @throws APIException En caso de error durante la recuperación del numero de tarjetas
     * <BR>
     */
    public int getAvailableCards() throws APIException {
        return slot.length;
    }

    /**
     * Devuelve un array con los identificadores de las tarjetas disponibles
     * @return Array de identificadores de las tarjetas conectadas
     * @throws APIException En caso de error durante la recuperacion de los Id's de las tarjetas
     * <BR>
     */
    public String[] getCardInfo() throws APIException {
        String[] info = new String[getAvailableCards()];
        for (int i = 0; i < slot.length; i++) {
            Slot lector = slot[i];
            Token card = null;
            try {
                card = lector.getToken();
                info[i] = String.valueOf(card.getTokenID()).trim();
            } catch (TokenException e) {
                String msg = "CardMaster.getCardInfo(). Error durante la recuperacion de informacion de la/s tarjeta/s\n "+e.getMessage()+"\n"+e.getEncapsulatedException();
                logger.error(msg+Util.stack2string(e));
                throw new APIException(msg);
            }
        }
        return info;
    }

    /**
     * Devuelve el array de slots recuperado en la invocacion al metodo init
     * @return slots
     */
    public Slot[] getSlots() {
    	return slot;
    }
    
    /**
     * Devuelve un array con los identificatidores de los certificados asociados a las tarjetas 
     * @param slots array de lectores conectados
     * @return ArrayList<String> con la información para cada uno de los certificados
     * @throws APIException En caso de error durante la recuperación de certificados DN's de las tarjetas
     * <BR>
     */
    public static ArrayList<String> getCertificatesInfo(Slot[] slots) throws APIException {
    	logger.debug("CardMaster.getCertificatesInfo() inicio ");
    	ArrayList<String> info = new ArrayList<String>();    	
    	X509Certificate cer = null;    	
    	Token card = null;
    	String tokenId = "";
    	for (int i = 0; i < slots.length; i++) {
            Slot lector = slots[i];
            card = null;
            Session localSession = null;            
            try {
                card = lector.getToken();    
                tokenId = String.valueOf(card.getTokenID()).trim();
                localSession = lector.getToken().openSession(iaik.pkcs.pkcs11.Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
                logger.debug(" CardMaster.getCertificatesInfo() Busqueda llaves publicas");
                X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
                localSession.findObjectsInit(certificateTemplate);
                for (iaik.pkcs.pkcs11.objects.PKCS11Object[] matchingKeys = localSession.findObjects(1); matchingKeys.length > 0; 
                		matchingKeys = localSession.findObjects(1)) {
                	X509PublicKeyCertificate cert = (X509PublicKeyCertificate) matchingKeys[0];
                	logger.debug(" CardMaster.getCertificatesInfo() CertificateFactory");
                	CertificateFactory cf = CertificateFactory.getInstance("X.509");
                	ByteArrayInputStream bais = new ByteArrayInputStream(cert.getValue().getByteArrayValue());
                	cer = (X509Certificate) cf.generateCertificate(bais);
                	if (cer.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADO") != -1  ||	    		  
                			cer.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADA") != -1	     ) {
                		String[] ous = {"OU"};
                		String OU = CryptoUtil.chopDn(cer.getSubjectDN().toString(),  ous);
                		String[] cns = {"CN"};
                		String CN = CryptoUtil.chopDn(cer.getSubjectDN().toString(),  cns);	    		    
                		String infos = tokenId+"-"+OU+"-"+CN;
                		info.add(infos);
                	} else {
                		logger.info("CardMaster.getCertificatesInfo() El certificado "+cer.getSubjectDN()+" no es un certificado de farmacia.");
                	}
                	bais.close();
                }
            	logger.debug(" CardMaster.getCertificatesInfo() Cerramos session local");
    			localSession.findObjectsFinal();
    			localSession.closeSession();
    			localSession = null;
            } catch (TokenException e) {
                String msg = "CardMaster.getCertificatesInfo(). Error durante la recuperacion de informacion de la/s tarjeta/s\n "+e.getMessage()+"\n"+e.getEncapsulatedException();
                logger.error(msg+Util.stack2string(e));
            } catch (CertificateException e) {
            	String msg = "CardMaster.getCertificatesInfo(). Error durante comprobacion certificado farmaceutico.\n "+Util.stack2string(e);
            	logger.error(msg+Util.stack2string(e));
            	throw new APIException("9990502",msg,"API");
            } catch (IOException e) {
            	logger.warn("CardMaster.getCertificatesInfo() Error intentando cerrar socket auxiliar "+Util.stack2string(e));
            } catch (Exception e) {
            	String msg = "CardMaster.getCertificatesInfo(). Error durante recuperacion certificado x509.\n "+e+"\n";
            	logger.error(msg+Util.stack2string(e));
            	throw new APIException("9990502",msg,"API");
            } finally {
            	if (localSession!=null) {
            		try {
            			localSession.closeSession();
            		} catch (TokenException e) {
            			logger.warn("CardMaster.getCertificatesInfo() Error cerrando session local "+Util.stack2string(e));
            		}
            	}
            }
        }     	
    	return info;
    }
    

    /**
     * Comprueba si el lector elegido en el metodo 'initCardSession' requiere un PIN de 
     * usuario para acceder a los datos de la tarjeta
     *
     * @return true en el caso de que sea obligatorio introducir un pin; false epoc
     * @throws APIException En caso de error durante la comprobación
     */    
    public boolean isPinMandatory() throws APIException {
    	try {
			return elElegido.getToken().getTokenInfo().isLoginRequired();
		} catch (TokenException e) {
			String msg = "CardMaster.pinMandatory().\n "+e.getMessage()+"\n"+e.getEncapsulatedException();
        	logger.error(msg+Util.stack2string(e));
			throw new APIException("9990502",msg,"API");
		}
    }

    /** 
     * Comprueba si el pin aportado por el usuario es correcto
     * @param pin Pin a comprobar
     * @param intentos Numero de itentos de acceso y comprobación
     * @return true si el pin es coorecto; false epoc
     * @throws APIException En caso de error durante la comprobación
     *
     */
	
	public boolean validatePin(String pin, int intentos) throws APIException {
	    try {
	    	session.login(Session.UserType.USER, String.valueOf(pin).toCharArray());
	    	return true;
		} catch (TokenException e) {
			if (PIN_INCORRECTO.equals(e.getMessage().trim())) {
	    		logger.warn("CardMaster.validatePin(). Pin introducido incorrecto");
	    		return false;
	    	} else if (PIN_NO_RECONOCIDO.equals(e.getMessage().trim())) {
	    		logger.warn("CardMaster.validatePin().\n.Intento "+intentos+" Error en tratamiento pin: "+e+". Se repite la peticion");
	    		if (intentos<3) {
	    			return this.validatePin(pin,++intentos);
	    		} else {
	    			String msg = "CardMaster.validatePin().\n Error en validacion PIN. "+e.getMessage()+"\n"+e.getEncapsulatedException();
	    			logger.error(msg);
	    			throw new APIException("9990500","No se ha podido verificar el pin.","API");	
	    		}
	    	} else if (USUARIO_YA_AUTENTICADO.equals(e.getMessage().trim())) {
	    		logger.info("Cardmaster.validatePin() Sesion sin refrescar.");
	    		try {
	    			session.logout();
				} catch (TokenException te) {
					String msg = "CardMaster.validatePin().\n Error en validacion PIN. "+Util.stack2string(e);
	    			logger.error(msg+Util.stack2string(te));
	    			throw new APIException("9990500",msg,"API");
				}
	    		return this.validatePin(pin,intentos);
	    	}else {
				String msg = "CardMaster.validatePin().\n Error en validacion PIN. "+e.getMessage()+"\n"+e.getEncapsulatedException();
	    		logger.error(msg);
	    		throw new APIException("9990500",msg,"API");
	    	}
		}
	}
    
    /**
     * Busca entre los certificados de la tarjeta un certificado de farmacia
     * @return X509Certificate Certificado del farmaceutico contenido en la tarjeta
     * @throws APIException En caso de error durante el proceso de el acceso a los datos presentes en la tarjeta.
     *
     */
    public X509Certificate getCertificadoFarmaceutico() throws APIException {
    	if (cert==null) {
	    	logger.debug("Busqueda llaves publicas");
	    	X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
		    try {
		        session.findObjectsInit(certificateTemplate);
		        iaik.pkcs.pkcs11.objects.PKCS11Object[] matchingKeys;
				for (matchingKeys = session.findObjects(1); matchingKeys.length > 0; matchingKeys = session.findObjects(1)) {
			        X509PublicKeyCertificate cert = (X509PublicKeyCertificate) matchingKeys[0];
			        Object obj = (X509Certificate) esCertDeFarmacia(cert);
			        if (obj != null) {
			        	 this.cert = (X509Certificate)obj;
			        	 logger.debug("CardMaster.getCertificadoFarmaceutico(). Certificado tarjeta encontrado: "+this.cert.getSubjectDN().toString());
			        }
				}
				session.findObjectsFinal();
			} catch (Exception e) {
				try {
					session.findObjectsFinal();
				} catch (TokenException te) {
					logger.warn("CardMaster.getCertificadoFarmaceutico() Error finalizando busqueda: "+te);
				}
				String msg = "CardMaster.getCertificadoFarmaceutico(). Error durante recuperacion certificado x509.\n "+e.getMessage()+"\n";
	        	logger.error(msg+Util.stack2string(e));
	        	throw new APIException("9990502",msg,"API");	        	
			} 
    	 }
    	 if (this.cert==null) {
    		 logger.error("CardMaster.getCertificadoFarmaceutico(). No se ha encontrado ningun certificado de farmaceutico en la tarjeta !!");
    	 }
    	return this.cert;
    }
    
    
	/**
	 * Obtiene la primera clave pública contenida en la tarjeta, en 
	 * formato: iaik.pkcs.pkcs11.objects.PublicKey
	 * @return Clave publica encontrada en la tarjeta; null si no hay ninguna
	 * @throws APIException En caso de erro durante la busqueda en la tarjeta
	 * <BR>
	 */
	public PublicKey getIAIKPublicKey() throws APIException {
		logger.debug("Busqueda llaves publicas");
    	PublicKey publicKeyTemplate = new PublicKey();
	    try {
	        session.findObjectsInit(publicKeyTemplate);
	        iaik.pkcs.pkcs11.objects.PKCS11Object[] matchingKeys = session.findObjects(1);
	        if (matchingKeys.length>0) {
	        	session.findObjectsFinal();
	        	return (PublicKey) matchingKeys[0];
	        }
	        session.findObjectsFinal();
	        
		} catch (Exception e) {
			String msg = "CardMaster.getIAIKPublicKey(). Error durante recuperacion certificado x509.\n "+e.getMessage()+"\n";		
			logger.error(msg+Util.stack2string(e));
			throw new APIException(msg);	        	
		} 
		return null;
	}
    
	/**
	 * Comprueba si el cerificado contenido en la tarjeta es valido por medio de la verificación del PIN
	 * En caso de verificación ok, devuelve el KeyStore correspondiente, de lo contrario genera una
	 * APIException
	 * @param cert Certificado cuya identidad se ha de verificar
	 * @param pin Pin de acceso del usuario a la tarjeta
	 * @return KeyStore asociado a la tarjeta que contiene el certificado
	 * @throws APIException En caso de error en el acceso a la tarjeta
	 * <BR>
	 */
	public KeyStore findKeyStoreSesionUnica(X509Certificate cert,String pin) throws APIException {
		String dnActivo = cert.getSubjectDN().toString();
		KeyStore keyStoreCacheado = CacheSesionesCriptograficas.getProv(dnActivo);
		if (keyStoreCacheado!=null) {
			logger.warn("CardMaster.findKeyStoreSesionUnica(). Se ha encontrado KS cacheado para "+dnActivo);
			return keyStoreCacheado;
		}
		int nroCards = getAvailableCards();
		try {
			int encontrados = 0;
			int aux=0;
			logger.warn("CardMaster.findKeyStoreSesionUnica(). Tarjetas disponibles: "+nroCards);
			if (cert ==null)logger.debug("CardMaster.findKeyStoreSesionUnica(). Certificado Nulo");
				while (encontrados<nroCards) {
					String pkcs11config =CryptoUtil.getCfgStr(aux) ;
					logger.warn("CardMaster.findKeyStoreSesionUnica(). Conf. para el proveedor de seguridad de acceso a la tarjeta:\n" + pkcs11config);                    
					byte[] pkcs11configBytes = pkcs11config.getBytes();
					ByteArrayInputStream configStream = null;
					AuthProvider pkcs11ProviderIn = null;
					Provider myPKCS11Prov =null;
					try {
						configStream = new ByteArrayInputStream(pkcs11configBytes);
						myPKCS11Prov = Security.getProvider("SunPKCS11").configure("--" + pkcs11config); 
						Security.addProvider(myPKCS11Prov);
						pkcs11ProviderIn  = (AuthProvider)Security.getProvider(myPKCS11Prov.getName());
						logger.debug("CardMaster.findKeyStoreSesionUnica(). Proveedor de seguridad PCKS11 creado: " + pkcs11ProviderIn.getName());  
						KeyStore ksIn = isPinValid(pin.toCharArray(), pkcs11ProviderIn);
						if (ksIn!=null) {
							logger.warn("CardMaster.findKeyStoreSesionUnica(). Pin valido para el slot. Creamos keystore asociado a: " + pkcs11ProviderIn.getName());
							Enumeration<String> aliasesEnum = ksIn.aliases();
							String alias =null;
							if (aliasesEnum.hasMoreElements()) {
								alias=aliasesEnum.nextElement();
							}
							logger.warn("CardMaster.findKeyStoreSesionUnica(). recuperando DN del certificado de alias: "+alias);
							X509Certificate dacert = (X509Certificate)ksIn.getCertificate(alias);
							String dn = dacert.getSubjectDN().toString();
							if (cert.getSubjectDN().toString().equals(dn)) {
								logger.warn("CardMaster.findKeyStoreSesionUnica(). el valor del DN coincide. Se añade a la cache el dn " +dn);
								CacheSesionesCriptograficas.addProv(dn, ksIn);
								return ksIn; 
							}
							else {
								logger.warn("CardMaster.findKeyStoreSesionUnica(). NO se ha podido encontrar el KS");
								encontrados++;
								aux++;
							}
						} else {
							encontrados++;
							aux++;
						}
					} catch (KeyStoreException e) {
						logger.warn("findKeyStoreSesionUnica(). SLOT no reconocido: "+Util.stack2string(e));
						if (e.toString().indexOf("PKCS11 not found")!=-1) {
							aux++;
							// se continua con el siguiente lector
						} else {
							if (pkcs11ProviderIn!=null) {
								try {
									logger.warn("CardMaster.findKeyStoreSesionUnica(). Eliminado provider temporal: " + pkcs11ProviderIn.getName());
									pkcs11ProviderIn.logout();
								} catch (Exception ein) {
									logger.warn("CardMaster.findKeyStoreSesionUnica(). Error eliminado proveedor de seguridad despues de uso: \n"+Util.stack2string(ein));
								}
							}
							throw e;
						}
					} finally {							
						if (configStream!=null)configStream.close();
					}
				}  
				throw new APIException("Cardmaster.findKeyStoreSesionUnica(). "+
						"Error en acceso a la tarjeta, posibles causas:\n\t * 1. El PIN introducido no es correcto. \n\t * 2. Ha cambiado la tarjeta.");															
		} catch(APIException e) {
			e.setCodigo("9990502","API");
			throw e;
		} catch (Exception e) {
         	String msg = "CardMaster.findKeyStoreSesionUnica(). Error durante recuperacion certificados x509.\n "+Util.stack2string(e)+"\n";
         	logger.error(msg+Util.stack2string(e));
         	throw new APIException("9990502",msg,"API");
    	}            	
	}
	
	/**
	 * Comprueba si el PIN aportado por el usuario es correcto
	 * @param pwd Pin a chequear
	 * @param provider Proveedor de seguridad asociado a la tarjeta actual.
	 * @return KeyStore de la tarjeta si el PIN es correcto; null epoc
	 * <BR>
	 */
	public static KeyStore isPinValid(char[] pwd,Provider provider) {
	    try {
	    	KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(pwd);
	        KeyStore.Builder builder = null;
	        builder = KeyStore.Builder.newInstance("PKCS11", provider, pp);
	    	return builder.getKeyStore();    	                 
	    } catch (Exception e) {	    	
	    	logger.warn("CardMaster.isPinValid(). Error iniciliazando session PKCS11:\n"+Util.stack2string(e));
	        return null;
	    }
	}
	
	/**
	 * Convierte ArrayList de iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate
	 * a java.security.cert.X509Certificate.
	 * @param arr – iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate
	 * @return java.security.cert.X509Certificate.
	 * @throws APIException – En caso de error al recuperar el certificado de la tarjeta.
	 */
	
	private ArrayList certsFromIAIKtoJCE(ArrayList arr) throws APIException {
		CertificateFactory cf = null;
		ArrayList newArr = new ArrayList();
		try {
			cf = CertificateFactory.getInstance("X.509");
			Iterator it =arr.iterator();
			while (it.hasNext()) {
				ByteArrayInputStream bais =null;
				try {
					X509PublicKeyCertificate cert = (X509PublicKeyCertificate)it.next();
					bais = new ByteArrayInputStream(cert.getValue().getByteArrayValue());
					X509Certificate jceCert = (X509Certificate) cf.generateCertificate(bais);
					logger.debug("CardMaster.certsFromIAIKtoJCE. Subject del cert: "+jceCert.getSubjectDN().toString());
					newArr.add(jceCert);
				} finally {
					try {
						bais.close();
					} catch (IOException e) {
						logger.warn("CardMaster.esCertDeFarmacia() Error intentando cerrar socket auxiliar\n "+Util.stack2string(e));
					}
				}
			}
			return newArr;
		} catch (CertificateException e) {
			String msg = "CardMaster.certsFromIAIKtoJCE(). Error durante recuperacion cadena certificados tarjeta.\n "+Util.stack2string(e);
        	logger.error(msg+Util.stack2string(e));
        	throw new APIException(msg,e);
		}             	      	    	
	}
	
	/**
	 * Busca en la tarjeta las claves privadas de firma y, para cada una, el certificado asociado,
	 * quedandose con la pareja cuyo certificado sea de farmacéutico.
	 * @return PKCS11KeyAndCertificateVO Valueobect que contiene un certificado de farmacéutico y su clave privada de la tarjeta criptográfica
	 * @throws APIException En caso de error al recuperar el certificado de la tarjeta.
	 * <BR>
	 */
	public PKCS11KeyAndCertificateVO getClavePrivadaYCertificadoDeFarmacia() throws APIException {
		logger.info("CardMaster.getClavePrivadaYCertificadoDeFarmacia(). Inicio Busqueda llaves privada y certificado");
		if (keyAndCert==null) {
			try {
		            RSAPrivateKey keyTemplate = new RSAPrivateKey(); //template for searching for key objects
		            keyTemplate.getSign().setBooleanValue(Boolean.TRUE);
		            Vector keyList = new Vector(4);
		            session.findObjectsInit(keyTemplate);
		            iaik.pkcs.pkcs11.objects.PKCS11Object[] matchingKeys = session.findObjects(1);
		            while (matchingKeys.length>0) {
		               keyList.addElement(matchingKeys[0]);
		               matchingKeys = session.findObjects(1);
		            }   
		            session.findObjectsFinal();
		            for (Enumeration keyListEnumeration = keyList.elements(); keyListEnumeration.hasMoreElements();){
		                    PrivateKey signatureKey = (PrivateKey)keyListEnumeration.nextElement();
		                    byte[] keyID = signatureKey.getId().getByteArrayValue(); 
		                    X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
		                    certificateTemplate.getId().setByteArrayValue(keyID);
		                    session.findObjectsInit(certificateTemplate);
		                    Object[] correspondingCertificates = session.findObjects(1);
		                    if (correspondingCertificates.length>0 && esCertDeFarmacia((X509PublicKeyCertificate)correspondingCertificates[0])!=null) {                    
		                    	keyAndCert=new PKCS11KeyAndCertificateVO(signatureKey,(X509PublicKeyCertificate)correspondingCertificates[0]);                                
		                    }
		                    session.findObjectsFinal();                                  
		            }
			} catch (Exception e) {
				try {
					session.findObjectsFinal();
				} catch (TokenException te) {
					logger.warn("CardMaster.getClavePrivadaYCertificadoDeFarmacia() Error finalizando busqueda: "+te);
				}
				String msg = "CardMaster.getClavePrivadaYCertificadoDeFarmacia(). Error durante recuperacion certificado farmaceutico + private key.\n "+Util.stack2string(e);
	             	logger.error(msg+Util.stack2string(e));
	             	throw new APIException(msg,e);
	         }            	
		}   
		 return keyAndCert;
	}
	
	/**
	 * Utilizado el algoritmo para PKCS#1 RSA Signatures and SHA-1 Hashing Firma los datos pasados desde el exterior 
	 * con la clave privada contenida en la tarjeta, con objeto de confirmar el uso de la autentificación del usuario por medio de PIN/Certificado
	 * @param rawData Datos a firmar
	 * @return La firma <B>RAW</B> en bytes de los datos pasados como parametro.
	 * @throws APIException En caso de error durante la firma
	 * <BR>
	 */
	private byte[] firma(byte[] rawData) throws APIException {
		try {
			Mechanism signatureMechanism = Mechanism.get(PKCS11Constants.CKM_SHA1_RSA_PKCS); 
			PKCS11KeyAndCertificateVO vo = getClavePrivadaYCertificadoDeFarmacia();
			PrivateKey prK = (PrivateKey)vo.getKey();
			session.signInit(signatureMechanism, prK);
			return session.sign(rawData);
		} catch (Exception e) {
			String msg = "CardMaster.firmaElFarmaceutico().\n Error firma. "+e.getMessage()+"\n"+(e instanceof TokenException ?String.valueOf(((TokenException) e).getEncapsulatedException()):"");
        	logger.error(msg+Util.stack2string(e));
			throw new APIException(msg);
		}	
	}
	
	/**
	 * Firma con la clave privada contenida en la tarjeta los datos pasados como parametro,
	 * accediendo a la tarjeta por medio del KeyStore asociado al certificado y al pin.
	 * @param mensaje Datos a firmar
	 * @param farmCert Certificado del farmaceutico.
	 * @param pin Pin de acceso del usuario a la tarjeta
	 * @return Objeto byte[] que contiene los datos pasados como parametro firmados .
	 * @throws APIException En caso de error durante el proceso de firma
	 * <BR>
	 */
    public byte[] firmaFarmaceutico(byte[] mensaje,X509Certificate farmCert,String pin) throws APIException {
    	logger.debug("GestorConFirmaFarmaceutico.firmaFarmaceutico(mensaje,farmCert, pin)");
    	byte[] datosMasFirma = null;
    	KeyStore keystore = findKeyStoreSesionUnica(farmCert,pin);
         	try {
				String alias =null;
				Enumeration<String> en = keystore.aliases();
				if (en.hasMoreElements()) {							
					alias = (String)en.nextElement();
					logger.debug(alias);
				}
				java.security.PrivateKey prkfarmaceutico = (java.security.PrivateKey)keystore.getKey(alias, pin.toCharArray());
				X509Certificate[] cadenaCertificados = (X509Certificate[]) keystore.getCertificateChain(alias);
				datosMasFirma = Firmador.firmaFarmaceutico(mensaje, prkfarmaceutico, cadenaCertificados,keystore.getProvider().getName());
				return datosMasFirma;
			} catch (KeyStoreException e) {
				String msg = "GestorConFirmaFarmaceutico.firmaFarmaceutico() Error al acceder al keystore que contiene los datos de la tarjeta: \n"+Util.stack2string(e);
				logger.error(msg);
				throw new APIException("9990302",msg,"API");
			} catch(APIException e) {
				e.setCodigo("9990302","API");
				throw e;
			} catch (Exception e) {
				String msg = "GestorConFirmaFarmaceutico.firmaFarmaceutico() Error en el proceso de firma con la tarjeta.\n "+Util.stack2string(e);
				logger.error(msg);
				throw new APIException("9990302",msg,"API");
			}	
    }
    
    /**
 	 * Firma con la clave privada contenida en la tarjeta los datos pasados como parametro
 	 * y los devuelve en formato CMS con digest SHA-1.
 	 *
 	 * @param mensaje Datos a firmar
 	 * @return Objeto byte[] que contiene los datos pasados como parametro firmados .
 	 * @throws APIException En caso de error al recuperar el certificado de la tarjeta.	
 	 * <BR>
 	 */ 
    public byte[] firmaFarmaceutico(byte[] mensaje) throws APIException {
    	logger.debug("GestorConFirmaFarmaceutico.firmaFarmaceutico()");
    	byte[] datosMasFirma = null;
      	try {    		
    		byte[] signData = firma(mensaje);
    		Signature2CMSSignedData fact = new Signature2CMSSignedData();	    			
	        CMSProcessableByteArray content = new CMSProcessableByteArray(mensaje);
	        ArrayList certList = new ArrayList();
	        X509Certificate signerCert = getCertificadoFarmaceutico();
	        certList.add(signerCert);
	    			
			CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");		    			
			String algorithm= CMSSignedDataGenerator.DIGEST_SHA1;
			fact.addSignature(signData, signerCert,algorithm);				
			fact.addCertificatesAndCRLs(certs);		
			CMSSignedData envdata = fact.generate(PKCSObjectIdentifiers.data.getId(),content,true);
	    	datosMasFirma=envdata.getEncoded();	    		
	    	return datosMasFirma;
		} catch (Exception e) {
			String msg = "firmaFarmaceutico.firmaFarmaceutico(mensaje) Error en el proceso de firma con la tarjeta.\n "+Util.stack2string(e);			
			logger.error(msg);
			throw new APIException("9990302",msg,"API");
		}	
    }
    
        
    /**
     * Comprueba si el certificado pasado como parametro es un certificada de farmacia
     * @param cert Certificado a comprobar
     * @return X509Certificate X509Certificate en el caso de que el certificado sea de farmacia; '''null''' epoc
     * @throws APIException En caso de error durante la comprobacion
     * <BR>
     */
    private X509Certificate esCertDeFarmacia(X509PublicKeyCertificate cert) throws APIException {
    	CertificateFactory cf = null;
    	X509Certificate certJ = null;
    	ByteArrayInputStream bais = null;
    	try {
			cf = CertificateFactory.getInstance("X.509");
			bais = new ByteArrayInputStream(cert.getValue().getByteArrayValue());
			certJ = (X509Certificate) cf.generateCertificate(bais);
			if (certJ.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADO") != -1  ||	    		  
					certJ.getSubjectDN().toString().toUpperCase().indexOf("OU=COLEGIADA") != -1	 ) {
				return certJ;
			}
		} catch (CertificateException e) {
			String msg = "CardMaster.esCertDeFarmacia(). Error durante comprobacion certificado farmaceutico.\n "+e;
        	logger.error(msg+Util.stack2string(e));
        	throw new APIException(msg,e);	
		} catch (Exception e) {
			String msg = "CardMaster.esCertDeFarmacia(). Error generico durante comprobacion certificado farmaceutico.\n "+e;
        	logger.error(msg+Util.stack2string(e));
        	throw new APIException(msg,e);	
		} finally {
			if (bais!=null) {
				try {
					bais.close();
				} catch (IOException e) {
					logger.warn("CardMaster.esCertDeFarmacia() Error intentando cerrar socket auxiliar "+e);					
				}
			}
		}    	
		return null;    	
    }

    /**
     * Se cierra la sesion contra la tarjeta
     *<BR>
     */
    public void closeSession() {
     logger.debug("CardMaster.closeSession() cerrando sesion contra la tarjeta");
     try {
                    
                if (session!=null) {
                    try {
                        session.logout();
                    } catch (TokenException e) {
                        logger.warn("CardMaster.closeSession(). Error en logout de la sesion PKCS#11.\n "+e);
                    }
                    if (session.getToken()!=null) {
                    	// Token.closeAllSessions() no existe en el wrapper (el PKCS11 del JDK no tiene C_CloseAllSessions)
                    }
                    session.closeSession();
                    session = null;                        
                }
                if(pkcs11Module!=null) {
                    pkcs11Module.finalize(null);
                }
		} catch (TokenException e) {
			String msg = "CardMaster.destroy(). Error durante el cierre de la sesion PKCS#11.\n "+e;
		} catch (Exception e) {
			String msg = "CardMaster.destroy(). Error generico durante el cierre de la sesion PKCS#11.\n "+e;
		}
    }
    
    /**
     * Se cierra la sesion contra la tarjeta y el modulo de acceso
     *<BR>
     */
    public void closeSessionTotal() {
    	logger.debug("CardMaster.closeSessionTotal() cerrando sesion contra la tarjeta");
        try {                    
                if (session!=null) {
                    try {
                        session.logout();
                    } catch (TokenException e) {
                        logger.warn("CardMaster.closeSessionTotal(). Error en logout de la sesion PKCS#11.\n "+e);
                    }
                    if (session.getToken()!=null) {
                    	// Token.closeAllSessions() no existe en el wrapper (el PKCS11 del JDK no tiene C_CloseAllSessions)
                  } 
                  session.closeSession();
                  session = null;                        
                }
                if(pkcs11Module!=null) {
                    pkcs11Module.finalize(null);
                }
   		} catch (TokenException e) {
   			String msg = "CardMaster.closeSessionTotal(). Error durante el cierre de la sesion PKCS#11.\n "+e+"\n";
   		} catch (Exception e) {
   			String msg = "CardMaster.closeSessionTotal(). Error generico durante el cierre de la sesion PKCS#11.\n "+e;        
   		}
    }
 
}
