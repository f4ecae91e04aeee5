/*
 * JAX-RPC service view of the ACGF facade, exposing SOAP 1.2 and plain SOAP ports. Each port has
 * an address getter and proxy getters using either the stored address or a given URL.
 */
package ncd.eReceita.services;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface FacadeACGF extends Service {

public String getFacadeACGFSoap12Address();

public FacadeACGFSoap getFacadeACGFSoap12() throws ServiceException;

public FacadeACGFSoap getFacadeACGFSoap12(java.net.URL portAddress) throws ServiceException;

public String getFacadeACGFSoapAddress();

public FacadeACGFSoap getFacadeACGFSoap() throws ServiceException;

public FacadeACGFSoap getFacadeACGFSoap(java.net.URL portAddress) throws ServiceException;

}
