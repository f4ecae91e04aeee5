/*
 * Axis client-side locator for the ACGF facade, producing proxies for a SOAP 1.2 port and a plain
 * SOAP port. Both ports start from the same ACGF.soap.address configuration value, so both reach
 * one endpoint until either is changed through its setter or setEndpointAddress. The no-argument
 * getters parse the stored address and delegate to the URL variants. These create a new stub bound
 * to this locator and give it the port's WSDD name. The getPort methods serve generic JAX-RPC
 * lookups from the same addresses and names.
 */
package ncd.eReceita.services;

import es.seltedor.cofag.api.util.Conf;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.rpc.ServiceException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;

@SuppressWarnings("serial")
public class FacadeACGFLocator extends Service implements FacadeACGF {


    /**
     * Field initializers run after the super call of whichever constructor is used, so each
     * instance reads ACGF.soap.address anew.
     */
    public FacadeACGFLocator() {
    }


    public FacadeACGFLocator(EngineConfiguration config) {
        super(config);
    }

    public FacadeACGFLocator(String wsdlLoc, javax.xml.namespace.QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for FacadeACGFSoap12
   private String FacadeACGFSoap12_address =  Conf.getProperty("ACGF.soap.address");
    /**
     * Returns the configured value until it is replaced by setFacadeACGFSoap12EndpointAddress or
     * setEndpointAddress.
     */
    public String getFacadeACGFSoap12Address() {
        return FacadeACGFSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private String FacadeACGFSoap12WSDDServiceName = "FacadeACGFSoap12";

    public String getFacadeACGFSoap12WSDDServiceName() {
        return FacadeACGFSoap12WSDDServiceName;
    }

    /**
     * Takes effect only for stubs created after the call.
     */
    public void setFacadeACGFSoap12WSDDServiceName(String name) {
        FacadeACGFSoap12WSDDServiceName = name;
    }

    /**
     * An unparsable address becomes a ServiceException. Otherwise the URL variant decides the
     * result, which is null if the stub cannot be built.
     */
    public FacadeACGFSoap getFacadeACGFSoap12() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(FacadeACGFSoap12_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getFacadeACGFSoap12(endpoint);
    }

    /**
     * Each call yields a new stub; an AxisFault is swallowed and null is returned.
     */
    public FacadeACGFSoap getFacadeACGFSoap12(URL portAddress) throws ServiceException {
        try {
            FacadeACGFSoap12Stub _stub = new FacadeACGFSoap12Stub(portAddress, this);
            _stub.setPortName(getFacadeACGFSoap12WSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Replaces only the stored string; stubs already created keep the URL they were built with.
     */
    public void setFacadeACGFSoap12EndpointAddress(String address) {
        FacadeACGFSoap12_address = address;
    }


    // Use to get a proxy class for FacadeACGFSoap
    private String FacadeACGFSoap_address =  Conf.getProperty("ACGF.soap.address");
    /**
     * Starts equal to the SOAP 1.2 address, since both fields read the same property.
     */
    public String getFacadeACGFSoapAddress() {
        return FacadeACGFSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private String FacadeACGFSoapWSDDServiceName = "FacadeACGFSoap";

    public String getFacadeACGFSoapWSDDServiceName() {
        return FacadeACGFSoapWSDDServiceName;
    }

    public void setFacadeACGFSoapWSDDServiceName(String name) {
        FacadeACGFSoapWSDDServiceName = name;
    }

    /**
     * Parses the plain SOAP address and hands it to the URL variant.
     */
    public FacadeACGFSoap getFacadeACGFSoap() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(FacadeACGFSoap_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getFacadeACGFSoap(endpoint);
    }

    /**
     * Same as the SOAP 1.2 factory, but with FacadeACGFSoapStub and this port's name; returns null
     * on AxisFault.
     */
    public FacadeACGFSoap getFacadeACGFSoap(URL portAddress) throws ServiceException {
        try {
            FacadeACGFSoapStub _stub = new FacadeACGFSoapStub(portAddress, this);
            _stub.setPortName(getFacadeACGFSoapWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setFacadeACGFSoapEndpointAddress(String address) {
        FacadeACGFSoap_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        // FacadeACGFSoap, or any subinterface of it, gets the SOAP 1.2 stub. Any throwable,
        // including the NullPointerException from a null argument, leaves as a ServiceException.
        try {
            if (FacadeACGFSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                FacadeACGFSoap12Stub _stub = new FacadeACGFSoap12Stub(new URL(FacadeACGFSoap12_address), this);
                _stub.setPortName(getFacadeACGFSoap12WSDDServiceName());
                return _stub;
            }
            if (FacadeACGFSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                FacadeACGFSoapStub _stub = new FacadeACGFSoapStub(new URL(FacadeACGFSoap_address), this);
                _stub.setPortName(getFacadeACGFSoapWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        // Only a non-null interface unrelated to FacadeACGFSoap reaches this line.
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws ServiceException {
        // A null port name means the lookup matches by interface only.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Matching uses the local part alone. For example, a QName with local part FacadeACGFSoap
        // in any namespace returns the plain SOAP stub.
        if ("FacadeACGFSoap12".equals(inputPortName)) {
            return getFacadeACGFSoap12();
        }
        else if ("FacadeACGFSoap".equals(inputPortName)) {
            return getFacadeACGFSoap();
        }
        else  {
            // Unknown names fall back to the interface lookup and relabel the stub with the
            // caller's QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://ncd/eReceita/services", "FacadeACGF");
    }

    private HashSet ports = null;

    /**
     * Fills the shared set with both port QNames on first use.
     */
    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new javax.xml.namespace.QName("http://ncd/eReceita/services", "FacadeACGFSoap12"));
            ports.add(new javax.xml.namespace.QName("http://ncd/eReceita/services", "FacadeACGFSoap"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {

// Requires an exact, case-sensitive match; other names throw and leave both addresses unchanged.
if ("FacadeACGFSoap12".equals(portName)) {
            setFacadeACGFSoap12EndpointAddress(address);
        }
        else
if ("FacadeACGFSoap".equals(portName)) {
            setFacadeACGFSoapEndpointAddress(address);
        }
        else
 { // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws ServiceException {
        // Delegates by local part, so a null portName fails before delegation.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
