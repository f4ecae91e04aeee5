package ncd.eReceita.services;

/**
 * SOAP 1.2 client stub of the FacadeACGS service: the same call as FacadeACGSSoapStub in a SOAP 1.2
 * envelope.
 */
public class FacadeACGSSoap12Stub extends FacadeACGSSoapStub {

    public FacadeACGSSoap12Stub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service);
    }

    protected org.apache.axis.soap.SOAPConstants getSOAPVersion() {
        return org.apache.axis.soap.SOAPConstants.SOAP12_CONSTANTS;
    }
}
