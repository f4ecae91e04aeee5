package ncd.eReceita.services;

/**
 * SOAP 1.1 client stub of the FacadeACGS service; FacadeACGSSoap12Stub sends the same call in a SOAP 1.2 envelope.
 */
public class FacadeACGSSoapStub extends NcdSoapStub implements FacadeACGSSoap {

    public FacadeACGSSoapStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service, "sendRequest", "peticion");
    }

    public String sendRequest(String peticion) throws java.rmi.RemoteException {
        return invoke(peticion);
    }
}
