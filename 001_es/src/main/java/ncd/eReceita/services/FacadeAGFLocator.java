/*
 * Builds client proxies for the remote FacadeAGF SOAP service on an Axis client Service. It has
 * two ports, FacadeAGFSoap12 and FacadeAGFSoap, and both take their initial address from the
 * AGF.soap.address property when the locator is constructed. Each port's getter turns the stored
 * address into a URL and passes it to an overload that creates the stub and sets its port name
 * from the stored WSDD service name. The generic getPort methods route to these stubs by interface
 * or by QName, and setEndpointAddress routes an address change to the matching port.
 */
package ncd.eReceita.services;

import es.seltedor.cofag.api.util.Conf;

/**
 * Addresses and WSDD names are instance fields, so two locators can point at different endpoints.
 */
public class FacadeAGFLocator extends org.apache.axis.client.Service implements FacadeAGF {


    /**
     * Default Axis configuration. The address fields are filled by their initializers regardless
     * of which constructor runs.
     */
    public FacadeAGFLocator() {
    }


    /**
     * Uses a caller-supplied Axis engine configuration. Addresses still come from configuration.
     */
    public FacadeAGFLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Delegates WSDL location and service QName to the base Axis Service.
     */
    public FacadeAGFLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for FacadeAGFSoap12
    private java.lang.String FacadeAGFSoap12_address = Conf.getProperty("AGF.soap.address");

    /**
     * Returns the configured value unless setFacadeAGFSoap12EndpointAddress has replaced it.
     */
    public java.lang.String getFacadeAGFSoap12Address() {
        return FacadeAGFSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String FacadeAGFSoap12WSDDServiceName = "FacadeAGFSoap12";

    public java.lang.String getFacadeAGFSoap12WSDDServiceName() {
        return FacadeAGFSoap12WSDDServiceName;
    }

    /**
     * Affects only stubs built after this call, through getFacadeAGFSoap12(URL) and
     * getPort(Class).
     */
    public void setFacadeAGFSoap12WSDDServiceName(java.lang.String name) {
        FacadeAGFSoap12WSDDServiceName = name;
    }

    /**
     * The address is parsed on every call. A MalformedURLException, for example from a value
     * lacking a protocol, becomes a ServiceException.
     */
    public FacadeAGFSoap getFacadeAGFSoap12() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(FacadeAGFSoap12_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getFacadeAGFSoap12(endpoint);
    }

    /**
     * Creates a FacadeAGFSoap12Stub for the given URL, ignoring the stored address. An AxisFault
     * returns null instead of throwing, so callers must check the result.
     */
    public FacadeAGFSoap getFacadeAGFSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            FacadeAGFSoap12Stub _stub = new FacadeAGFSoap12Stub(portAddress, this);
            _stub.setPortName(getFacadeAGFSoap12WSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Not validated here. A bad address fails only when a getter or getPort parses it.
     */
    public void setFacadeAGFSoap12EndpointAddress(java.lang.String address) {
        FacadeAGFSoap12_address = address;
    }

    // Use to get a proxy class for FacadeAGFSoap
    private java.lang.String FacadeAGFSoap_address = Conf.getProperty("AGF.soap.address");

    /**
     * Starts from the same property as the Soap12 port, so both ports share one address until a
     * setter changes one.
     */
    public java.lang.String getFacadeAGFSoapAddress() {
        return FacadeAGFSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String FacadeAGFSoapWSDDServiceName = "FacadeAGFSoap";

    public java.lang.String getFacadeAGFSoapWSDDServiceName() {
        return FacadeAGFSoapWSDDServiceName;
    }

    /**
     * The stored name becomes the port name of FacadeAGFSoapStub instances built later.
     */
    public void setFacadeAGFSoapWSDDServiceName(java.lang.String name) {
        FacadeAGFSoapWSDDServiceName = name;
    }

    /**
     * Same parsing and wrapping as getFacadeAGFSoap12, but it builds the FacadeAGFSoap stub.
     */
    public FacadeAGFSoap getFacadeAGFSoap() throws javax.xml.rpc.ServiceException {
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(FacadeAGFSoap_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getFacadeAGFSoap(endpoint);
    }

    /**
     * Returns null when stub construction raises AxisFault.
     */
    public FacadeAGFSoap getFacadeAGFSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            FacadeAGFSoapStub _stub = new FacadeAGFSoapStub(portAddress, this);
            _stub.setPortName(getFacadeAGFSoapWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Takes effect on the next getFacadeAGFSoap or getPort call that parses the address.
     */
    public void setFacadeAGFSoapEndpointAddress(java.lang.String address) {
        FacadeAGFSoap_address = address;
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
            // The Soap12 port is tried first, so passing FacadeAGFSoap.class, or any subtype of
            // it, returns a FacadeAGFSoap12Stub at FacadeAGFSoap12_address.
            if (FacadeAGFSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                FacadeAGFSoap12Stub _stub = new FacadeAGFSoap12Stub(new java.net.URL(FacadeAGFSoap12_address), this);
                _stub.setPortName(getFacadeAGFSoap12WSDDServiceName());
                return _stub;
            }
            if (FacadeAGFSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                FacadeAGFSoapStub _stub = new FacadeAGFSoapStub(new java.net.URL(FacadeAGFSoap_address), this);
                _stub.setPortName(getFacadeAGFSoapWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Wraps every failure as ServiceException, including a malformed stored address and
            // the NullPointerException from isAssignableFrom for a null interface.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached for interfaces outside the FacadeAGFSoap hierarchy, for example java.rmi.Remote.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Without a port name, selection falls back to the interface.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the namespace and serviceEndpointInterface play no
        // role for the two known names.
        if ("FacadeAGFSoap12".equals(inputPortName)) {
            return getFacadeAGFSoap12();
        }
        else if ("FacadeAGFSoap".equals(inputPortName)) {
            return getFacadeAGFSoap();
        }
        else  {
            // For other names, the interface-chosen stub gets the caller's full QName as its port
            // name.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        // Builds a new QName each call, using the namespace shared with the port QNames.
        return new javax.xml.namespace.QName("http://ncd/eReceita/services", "FacadeAGF");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // Filled lazily once with one QName per port and reused on later calls.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://ncd/eReceita/services", "FacadeAGFSoap12"));
            ports.add(new javax.xml.namespace.QName("http://ncd/eReceita/services", "FacadeAGFSoap"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {

// Exact, case-sensitive match. Any other string, including null, reaches the exception.
if ("FacadeAGFSoap12".equals(portName)) {
            setFacadeAGFSoap12EndpointAddress(address);
        }
        else
if ("FacadeAGFSoap".equals(portName)) {
            setFacadeAGFSoapEndpointAddress(address);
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
        // Ignores the namespace. A null QName fails with NullPointerException on getLocalPart.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
