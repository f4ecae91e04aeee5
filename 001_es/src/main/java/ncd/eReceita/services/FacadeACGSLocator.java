/*
 * Builds client proxies for the remote FacadeACGS SOAP service on top of the Axis client Service.
 * Two ports, FacadeACGSSoap and FacadeACGSSoap12, each keep an endpoint address and a WSDD service
 * name that can be changed; both addresses start from the same configuration property when the
 * locator is created. A caller gets a proxy in one of two ways. A per-port getter parses the
 * stored address and hands it to the URL overload, which builds and names the stub. The generic
 * getPort methods instead choose a port by interface or by QName.
 */
package ncd.eReceita.services;

import es.seltedor.cofag.api.util.Conf;

/**
 * Each instance holds its own addresses and names, so the setters affect only that locator.
 */
public class FacadeACGSLocator extends org.apache.axis.client.Service implements FacadeACGS {


    /**
     * Uses the default Axis engine configuration. The address fields below are still read from
     * configuration, because field initializers run for every constructor.
     */
    public FacadeACGSLocator() {
    }


    /**
     * Passes a caller-supplied Axis engine configuration to the base Service. The port addresses
     * still come from configuration.
     */
    public FacadeACGSLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Hands the WSDL location and service QName to the base Axis Service, whose ServiceException
     * propagates.
     */
    public FacadeACGSLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for FacadeACGSSoap
    private java.lang.String FacadeACGSSoap_address = Conf.getProperty("ACGS.soap.address");
    
    /**
     * Returns the configured value until setFacadeACGSSoapEndpointAddress replaces it.
     */
    public java.lang.String getFacadeACGSSoapAddress() {
        		
        return FacadeACGSSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String FacadeACGSSoapWSDDServiceName = "FacadeACGSSoap";

    public java.lang.String getFacadeACGSSoapWSDDServiceName() {
        return FacadeACGSSoapWSDDServiceName;
    }

    /**
     * The name set here becomes the port name of stubs built afterwards by getFacadeACGSSoap(URL)
     * and getPort(Class).
     */
    public void setFacadeACGSSoapWSDDServiceName(java.lang.String name) {
        FacadeACGSSoapWSDDServiceName = name;
    }

    /**
     * Parses the stored address on every call, so a changed address takes effect at once. A value
     * without a protocol, such as localhost/ws, raises MalformedURLException, which is rethrown as
     * ServiceException.
     */
    public FacadeACGSSoap getFacadeACGSSoap() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(FacadeACGSSoap_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        
        return getFacadeACGSSoap(endpoint);
    }

    /**
     * Builds a stub for an explicit URL, bypassing the stored address, and names it with the
     * current WSDD service name. An AxisFault here yields null rather than an exception, so
     * callers of this overload and of getFacadeACGSSoap must check for null.
     */
    public FacadeACGSSoap getFacadeACGSSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            FacadeACGSSoapStub _stub = new FacadeACGSSoapStub(portAddress, this);
            _stub.setPortName(getFacadeACGSSoapWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Stores the address without validation. A malformed value only surfaces as ServiceException
     * when a getter or getPort next parses it.
     */
    public void setFacadeACGSSoapEndpointAddress(java.lang.String address) {
        FacadeACGSSoap_address = address;
    }

    // Use to get a proxy class for FacadeACGSSoap12
    private java.lang.String FacadeACGSSoap12_address = Conf.getProperty("ACGS.soap.address");

    /**
     * This port reads the same property as FacadeACGSSoap, so both ports share one address until
     * either setter changes it.
     */
    public java.lang.String getFacadeACGSSoap12Address() {
        return FacadeACGSSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String FacadeACGSSoap12WSDDServiceName = "FacadeACGSSoap12";

    public java.lang.String getFacadeACGSSoap12WSDDServiceName() {
        return FacadeACGSSoap12WSDDServiceName;
    }

    public void setFacadeACGSSoap12WSDDServiceName(java.lang.String name) {
        FacadeACGSSoap12WSDDServiceName = name;
    }

    /**
     * Same flow as getFacadeACGSSoap but for the Soap12 port. The proxy is still typed as
     * FacadeACGSSoap, so callers use one interface for either port.
     */
    public FacadeACGSSoap getFacadeACGSSoap12() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(FacadeACGSSoap12_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getFacadeACGSSoap12(endpoint);
    }

    /**
     * As with the other port, an AxisFault while building the FacadeACGSSoap12Stub returns null.
     */
    public FacadeACGSSoap getFacadeACGSSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            FacadeACGSSoap12Stub _stub = new FacadeACGSSoap12Stub(portAddress, this);
            _stub.setPortName(getFacadeACGSSoap12WSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setFacadeACGSSoap12EndpointAddress(java.lang.String address) {
        FacadeACGSSoap12_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     * This service has multiple ports for a given interface;
     * the proxy implementation returned may be indeterminate.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // An interface that is FacadeACGSSoap or extends it gets a FacadeACGSSoapStub at the
            // current FacadeACGSSoap_address; for example, passing FacadeACGSSoap.class returns
            // that stub.
            if (FacadeACGSSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                FacadeACGSSoapStub _stub = new FacadeACGSSoapStub(new java.net.URL(FacadeACGSSoap_address), this);
                _stub.setPortName(getFacadeACGSSoapWSDDServiceName());
                return _stub;
            }
            if (FacadeACGSSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                FacadeACGSSoap12Stub _stub = new FacadeACGSSoap12Stub(new java.net.URL(FacadeACGSSoap12_address), this);
                _stub.setPortName(getFacadeACGSSoap12WSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Wraps any failure in ServiceException. This includes MalformedURLException from a
            // stored address and the NullPointerException that isAssignableFrom throws for a null
            // interface.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the interface is neither FacadeACGSSoap nor a subtype of it, for example
        // java.rmi.Remote itself.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Matching uses the local part alone and ignores serviceEndpointInterface, so any QName
        // whose local part is FacadeACGSSoap selects that port.
        if ("FacadeACGSSoap".equals(inputPortName)) {
            return getFacadeACGSSoap();
        }
        else if ("FacadeACGSSoap12".equals(inputPortName)) {
            return getFacadeACGSSoap12();
        }
        else  {
            // For an unknown local part, the stub chosen by interface is renamed with the caller's
            // full QName. A ServiceException from getPort propagates before the cast.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // Returns a new QName on every call, in the same namespace as the port names below.
        return new javax.xml.namespace.QName("http://ncd/eReceita/services", "FacadeACGS");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // Builds the two-entry port set on the first call and reuses it afterwards.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://ncd/eReceita/services", "FacadeACGSSoap"));
            ports.add(new javax.xml.namespace.QName("http://ncd/eReceita/services", "FacadeACGSSoap12"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Names are compared exactly and case-sensitively, so facadeACGSSoap falls through to the
// exception.
if ("FacadeACGSSoap".equals(portName)) {
            setFacadeACGSSoapEndpointAddress(address);
        }
        else 
if ("FacadeACGSSoap12".equals(portName)) {
            setFacadeACGSSoap12EndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part is used. A null portName raises NullPointerException here.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
