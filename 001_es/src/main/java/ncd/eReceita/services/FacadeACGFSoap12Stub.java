package ncd.eReceita.services;

/**
 * SOAP 1.2 client stub of the FacadeACGF service: the same call as FacadeACGFSoapStub in a SOAP 1.2
 * envelope.
 */
public class FacadeACGFSoap12Stub extends FacadeACGFSoapStub {

    public FacadeACGFSoap12Stub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service);
    }

    protected org.apache.axis.soap.SOAPConstants getSOAPVersion() {
        return org.apache.axis.soap.SOAPConstants.SOAP12_CONSTANTS;
    }
}
