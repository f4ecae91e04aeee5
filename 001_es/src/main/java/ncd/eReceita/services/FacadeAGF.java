/*
 * Declares the FacadeAGF service contract. For each port, FacadeAGFSoap12 and FacadeAGFSoap, it
 * provides an address getter plus proxy getters that use either the stored address or a given URL.
 */
package ncd.eReceita.services;

public interface FacadeAGF extends javax.xml.rpc.Service {
    public java.lang.String getFacadeAGFSoap12Address();

    public FacadeAGFSoap getFacadeAGFSoap12() throws javax.xml.rpc.ServiceException;

    public FacadeAGFSoap getFacadeAGFSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;

    public java.lang.String getFacadeAGFSoapAddress();

    public FacadeAGFSoap getFacadeAGFSoap() throws javax.xml.rpc.ServiceException;

    public FacadeAGFSoap getFacadeAGFSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
