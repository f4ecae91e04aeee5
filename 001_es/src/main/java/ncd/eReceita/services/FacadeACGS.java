/*
 * JAX-RPC service view of the ACGS facade with plain SOAP and SOAP 1.2 ports. Each port offers an
 * address getter and proxy getters using either the stored address or a given URL.
 */
package ncd.eReceita.services;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface FacadeACGS extends Service {

public String getFacadeACGSSoapAddress();

public FacadeACGSSoap getFacadeACGSSoap() throws ServiceException;

public FacadeACGSSoap getFacadeACGSSoap(java.net.URL portAddress) throws ServiceException;

public String getFacadeACGSSoap12Address();

public FacadeACGSSoap getFacadeACGSSoap12() throws ServiceException;

public FacadeACGSSoap getFacadeACGSSoap12(java.net.URL portAddress) throws ServiceException;

}
