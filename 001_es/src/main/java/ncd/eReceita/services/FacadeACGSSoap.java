package ncd.eReceita.services;

/**
 * Every call goes through this single string-in, string-out operation.
 */
public interface FacadeACGSSoap extends java.rmi.Remote {

    /**
     * Gestiona todas las las peticiones realizadas al Servicio Web.
     */
    public java.lang.String sendRequest(java.lang.String peticion) throws java.rmi.RemoteException;
}
