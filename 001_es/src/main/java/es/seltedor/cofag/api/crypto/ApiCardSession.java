package es.seltedor.cofag.api.crypto;

import es.seltedor.cofag.api.crypto.util.CryptoUtil;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 
 * Clase para tratar la sesión a la tarjeta.
 */
public class ApiCardSession {
	private Session session = null;
	private String info = null;
	private boolean loginRequired = true;
	private int idTarjeta;
	private X509Certificate certificado;
	private String sesionInfo;
	private String sesionState;
	private boolean bloqueada;
	private String driver;
	private String dniFarmaceutico;
	
	
	/**
	 * Recupera el id asociado al token
	 * @return idToken 
	 */
	public int getIdTarjeta() {
		return idTarjeta;
	}
	
	
	Slot slot;
	
    /**
	 * Recupera el id del slot asociado a la sesion
	 * @return id del slot 
	 */
	public long getSlotID() {
		return slot.getSlotID();
	}

	/**
	 * Recupera el driver asociado al token
	 * @return driver 
	 */
	public String getDriver() {
		return driver;
	}

	
	/**
	 * Retorna true si es necesario hacer login
	 * @return true si es necesario hacer login
	 */
	public boolean isLoginRequired() {
		return loginRequired;
	}
	
	/**
	 * Recupera el certificado asociado al token
	 * @return certificado 
	 */
	public X509Certificate getCertificado() {
		return certificado;
	}

	/**
	 * Recupera el dni (SERIALNUMBER del certificado) del farmaceutico
	 * @return dni del farmaceutico
	 */
	public String getDniFarmaceutico() {
		return dniFarmaceutico;
	}

    // Inicializar la caja de registro
  	static Logger logger = Logger.getLogger(ApiCardSession.class);
	
  	/** "0" tarjeta operativa.*/
	public static final String OPERATIVA = "0";
	/** "1" tarjeta bloqueada.*/
	public static final String BLOQUEADA = "1";
	/** "2" tarjeta en uso.**/
	public static final String EN_USO = "2";
	/** "ERROR_TARJETA"**/
	public static final String ERROR_TARJETA = "ERROR_TARJETA"; 
	/** "SIN_CERTIFICADO_VALIDO"**/
	public static final String SIN_CERTIFICADO_VALIDO = "SIN_CERTIFICADO_VALIDO";
	
	
	/**
	 * Constructor
	 * 
	 * @param sesion sesion activa de una tarjeta
	 * @throws APIException si error en el acceso a la tarjeta.
	 */
	public ApiCardSession(Slot slot, String driver, Session sesion) throws APIException {
		
		super();
		
		this.session=sesion;
		this.driver=driver;
		this.slot=slot;
		
		Token token = this.session.getToken();		
		
		// The certificate search runs before the session info is read, and its APIException leaves
		// the constructor directly. When no certificate qualifies, certificado and info stay null
		// and getEstado reports SIN_CERTIFICADO_VALIDO.
		getCertificadoFarmaceutico();
		
	    try {
	        SessionInfo ss=sesion.getSessionInfo();
	        sesionInfo=ss.toString();
	        sesionState=ss.getState().toString();
	        
	        logger.info("ApiCardSession<Constructor>. Detalle de la sesion en el inicio: "+sesionInfo);
		    logger.info("ApiCardSession<Constructor>. Estado de la sesion en el inicio: "+sesionState);
	        
		    this.loginRequired=token.getTokenInfo().isLoginRequired();
			// The locked state is read once here and getEstado never refreshes it, so a PIN locked
			// later shows only in a newly built session.
			bloqueada=sesion.getToken().getTokenInfo().isUserPinLocked();
			
			// This is the same TokenInfo hashCode that CardMasterMulti uses to recognise a card
			// already pooled through the other driver.
			this.idTarjeta =  token.getTokenInfo().hashCode();
				
	    } catch (TokenException e) {
	        String msg = "ApiCardSession<constructor>.\n " + e.getMessage()+"\n"+e.getEncapsulatedException();
	        logger.error(msg + Util.stack2string(e));
	        throw new APIException("9990502", msg, "API");
	    }
	}

	/**
	 * Walks the certificate objects on the token and keeps the first one that has a value, parses
	 * as X.509, has a subject, is not past notAfter and passes esCertDeFarmacia. Anything thrown
	 * while walking, including a parse failure on one object, ends the whole search with
	 * APIException instead of skipping that object.
	 */
	private void getCertificadoFarmaceutico() throws APIException {
		
		logger.info("ApiCardSession() Busqueda llaves publicas");
        X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
        X509Certificate c              = null;
        CertificateFactory cf          = null;
        Principal principal            = null;
        String DN                      = null;
        ByteArrayInputStream bais      = null;
        
        try {
		  session.findObjectsInit(certificateTemplate);
		  
	      while (true) {
				// One object per call; an empty array means the search is exhausted.
				Object[] matchingKeys = session.findObjects(1);
				if (matchingKeys.length > 0) {
					X509PublicKeyCertificate cert = (X509PublicKeyCertificate) matchingKeys[0];

					try{
						logger.debug("ApiCardSession cert info" + cert.toString());
					}catch(Exception e){
						// Un fallo al pintar el objeto no debe impedir seguir con la busqueda
						logger.error("ApiCardSession.getCertificadoFarmaceutico. Error en findObjects. " + e);
					}
					
					byte[] certBytes=cert.getValue().getByteArrayValue();
					
					logger.debug(("contenido vacio"));
					// Certificate objects without a value are skipped.
					if (certBytes==null){
						continue;
					}
						
					cf = CertificateFactory.getInstance("X.509");						
					bais = new ByteArrayInputStream(cert.getValue().getByteArrayValue());
					c = (X509Certificate) cf.generateCertificate(bais);
									
					principal = c.getSubjectDN();

					if(principal == null ) {
						logger.error("El DN es nulo. Se descarta este certificado");
						continue;
					}
					
					DN = principal.toString();
					logger.info("Certificado recuperado " + DN);	
					logger.info("Fecha de expiracion del certificado: " + c.getNotAfter());
					long act = new Date().getTime();
					long cad = c.getNotAfter().getTime();
					// Only the end date is compared, so a certificate is still accepted at the
					// exact millisecond of notAfter.
					if(act > cad){
						logger.info("Este certificado esta caducado. Se descarta su uso");
						continue;
					}
						
					if(esCertDeFarmacia(DN)){
						String[] ous = {"OU"};
						String OU = CryptoUtil.chopDn(DN, ous);
						String[] cns = {"CN"};
						String CN = CryptoUtil.chopDn(DN, cns);

						if(CN != null && CN.length() > 0){
							// Hyphens in CN become spaces because info uses '-' between token ID,
							// OU and CN; a CN of "A-B" ends up as "A B".
							CN = CN.replace('-',' ');
						}

						setInfo(session.getToken().getTokenID() + "-" + OU + "-" + CN);

						logger.info("APCARDSESSION.getCertificadoFarmaceutico() CERTIFICADO ENCONTRADO VALIDO");
						
						certificado = c;
						dniFarmaceutico = CryptoUtil.chopDn(DN, new String[] {"SERIALNUMBER"});
						
						// The first qualifying certificate wins and later objects are not read;
						// the finally block still ends the search.
						return;
					} //endOf esCertDeFarmacia
				} else {
					break; // break loop si no se encuentran mas objetos
				} // endOf if/else
			} // endOf while
        } catch (Exception e) {
			String msg = "CardMaster3.getCertificadoFarmaceutico(). Error durante recuperacion certificado x509.\n " + e.getMessage() + "\n";
			logger.error(msg + Util.stack2string(e));
			throw new APIException("9990502", msg, "API");
        } finally {
        	if(bais!= null) {
        		try{bais.close();}catch(IOException e){logger.warn("esCertDeFarmacia() Error intentando cerrar socket auxiliar "+e);}
        	}
        	
        	// findObjectsFinal runs on every path, including the early return, because PKCS#11
        	// allows only one active find per session and a later findObjectsInit on this session
        	// needs it closed.
        	if(session != null)
				try {
					session.findObjectsFinal();
				} catch (TokenException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Indica si el certificado es de un farmaceutico
	 * @param DN del certificado
	 * @return true si es de un farmaceutico
	 */
	private boolean esCertDeFarmacia(String DN) {
		if (DN == null) {
			logger.warn("CardMaster3.esCertDeFarmacia. el DN del certificado es nulo o esta en blanco");
			return false;
		}
		logger.info("APCARDSESSION.esCertDeFarmacia() certJ DN= " + DN);

		// Case-insensitive substring match, so an OU such as COLEGIADOS also counts.
		if( DN.toUpperCase().indexOf("OU=COLEGIADO") == -1 &&
				DN.toUpperCase().indexOf("OU=COLEGIADA") == -1) {
			return false;
		}
		return true;
	}
	
	/**
	 * @return Returns the session.
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * @param session The session to set.
	 */
	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * obtener el info
	 * @return info
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * cambiar el info
	 * @param info - info a establecer
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * retorna el estado de la tarjeta
	 * @return estado (sin certificado valido, operativa, en uso o bloqueada)
	 */
	public String getEstado() {
		
		// Precedence: missing certificate, then locked, then in use, then operative.
		if(certificado==null){
			return SIN_CERTIFICADO_VALIDO;
		}
		
		if(bloqueada) {
			return BLOQUEADA;
		}
		else {
			// In use means this slot ID is a key of CardMaster3.SLOTS_IN_USE.
			if(CardMaster3.SLOTS_IN_USE.keySet().contains(this.getSlotID())) {
				return EN_USO;
			}
			else {
				return OPERATIVA;
			}
		}
	}
	
	public String toString(){
		try {
		    // These log the snapshot taken in the constructor, while the state in the returned
		    // text is read live.
		    logger.info("ApiCardSession<Constructor>. Detalle de la sesion en el inicio"+sesionInfo);
		    logger.info("ApiCardSession<Constructor>. Estado de la sesion en el inicio"+sesionState);
		    
			return "\n--------------------------\n"+
				"ESTADO SESION="+session.getSessionInfo().getState()+",\n"+
				"DRIVER = "+driver+"\n"+
				"SLOT = "+slot.getSlotID()+"\n"+
				"FARMACEUTICO = "+info+"\n"+
				"--------------------------\n"; 
		}catch(Exception e) {
			return "error "+e;
		}

	}

	/**
	 * Prueba un comando sobre la sesion y retorna false si es satisfactorio,
	 * true si se ha estropeado.
	 * 
	 * @return true si esta en error
	 */
	public boolean isEnError() {
		// Any exception, including one raised by a null session, counts as an error.
		try {
			// cualquier comando satisfactorio.
			session.getSessionInfo();	
		}catch(Exception e) {
			logger.warn("ApiCardSession isEnError() error "+e);
			return true;
		}
		return false;
	}	
}
