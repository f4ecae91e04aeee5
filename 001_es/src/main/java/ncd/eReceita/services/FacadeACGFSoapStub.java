package ncd.eReceita.services;

/**
 * SOAP 1.1 client stub of the FacadeACGF service; FacadeACGFSoap12Stub sends the same call in a SOAP 1.2 envelope.
 */
public class FacadeACGFSoapStub extends NcdSoapStub implements FacadeACGFSoap {

    public FacadeACGFSoapStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service, "sendRequest", "peticionACGF");
    }

    public String sendRequest(String peticionACGF) throws java.rmi.RemoteException {
        return invoke(peticionACGF);
    }
}
