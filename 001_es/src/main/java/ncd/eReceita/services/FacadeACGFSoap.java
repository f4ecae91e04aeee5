/*
 * Remote facade port: sendRequest sends a request string and returns the reply string.
 */
package ncd.eReceita.services;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FacadeACGFSoap extends Remote {

    public String sendRequest(String peticionACGF) throws RemoteException;

}
