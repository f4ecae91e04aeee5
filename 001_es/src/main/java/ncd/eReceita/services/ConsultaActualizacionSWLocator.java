/*
 * Axis client-side locator for the update-query web service, handing out proxies for a SOAP 1.2
 * port and a plain SOAP port. Each port keeps a mutable endpoint address and port name. The
 * no-argument getters turn the stored address into a URL and delegate to the URL variants, which
 * build a stub bound to this locator and name its port. The generic getPort methods route JAX-RPC
 * lookups to the same stubs. setEndpointAddress changes a stored address by port name, and the
 * change affects only stubs created afterwards.
 */
package ncd.eReceita.services;

import es.seltedor.cofag.api.util.Conf;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

@SuppressWarnings("serial")
public class ConsultaActualizacionSWLocator extends Service implements ConsultaActualizacionSW {


    /**
     * Field initializers run in every constructor, so each locator reads its SOAP 1.2 address from
     * configuration when it is created, whichever constructor is used.
     */
    public ConsultaActualizacionSWLocator() {
    }


    public ConsultaActualizacionSWLocator(EngineConfiguration config) {
        super(config);
    }

    /**
     * Delegates to Axis, which loads the service description from wsdlLoc under the given service
     * name.
     */
    public ConsultaActualizacionSWLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for ConsultaActualizacionSWSoap12
    private String ConsultaActualizacionSWSoap12_address =  Conf.getProperty("ACTUALIZACION.soap.address");

    /**
     * Returns the configured ACTUALIZACION.soap.address value, or whatever
     * setConsultaActualizacionSWSoap12EndpointAddress last stored.
     */
    public String getConsultaActualizacionSWSoap12Address() {
        return ConsultaActualizacionSWSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private String ConsultaActualizacionSWSoap12WSDDServiceName = "ConsultaActualizacionSWSoap12";

    public String getConsultaActualizacionSWSoap12WSDDServiceName() {
        return ConsultaActualizacionSWSoap12WSDDServiceName;
    }

    /**
     * The new name reaches only stubs created afterwards, through the setPortName call in the stub
     * factory methods.
     */
    public void setConsultaActualizacionSWSoap12WSDDServiceName(String name) {
        ConsultaActualizacionSWSoap12WSDDServiceName = name;
    }

    /**
     * A malformed stored address is reported as a ServiceException wrapping the
     * MalformedURLException. A well-formed address goes to the URL variant, which may still return
     * null.
     */
    public ConsultaActualizacionSWSoap getConsultaActualizacionSWSoap12() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(ConsultaActualizacionSWSoap12_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getConsultaActualizacionSWSoap12(endpoint);
    }

    /**
     * Builds a fresh stub for portAddress on each call, bound to this locator. An AxisFault during
     * construction is swallowed and null is returned, so callers must check for null rather than
     * expect an exception.
     */
    public ConsultaActualizacionSWSoap getConsultaActualizacionSWSoap12(URL portAddress) throws ServiceException {
        try {
            ConsultaActualizacionSWSoap12Stub _stub = new ConsultaActualizacionSWSoap12Stub(portAddress, this);
            _stub.setPortName(getConsultaActualizacionSWSoap12WSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Existing stubs already hold their URL; only stubs obtained after this call use the new
     * address.
     */
    public void setConsultaActualizacionSWSoap12EndpointAddress(String address) {
        ConsultaActualizacionSWSoap12_address = address;
    }


    // Use to get a proxy class for ConsultaActualizacionSWSoap
    private String ConsultaActualizacionSWSoap_address = "http://ws.service-host.example:8080/Cofag/ReceitaElectronica/ServiciosWeb/ConsultaActualizacionSW.asmx";

    /**
     * Unlike the SOAP 1.2 port, this address starts as a fixed value in the code rather than a
     * configuration property.
     */
    public String getConsultaActualizacionSWSoapAddress() {
        return ConsultaActualizacionSWSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private String ConsultaActualizacionSWSoapWSDDServiceName = "ConsultaActualizacionSWSoap";

    public String getConsultaActualizacionSWSoapWSDDServiceName() {
        return ConsultaActualizacionSWSoapWSDDServiceName;
    }

    public void setConsultaActualizacionSWSoapWSDDServiceName(String name) {
        ConsultaActualizacionSWSoapWSDDServiceName = name;
    }

    /**
     * Same flow as the SOAP 1.2 getter: the stored plain SOAP address becomes a URL, and a parse
     * failure becomes a ServiceException.
     */
    public ConsultaActualizacionSWSoap getConsultaActualizacionSWSoap() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(ConsultaActualizacionSWSoap_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getConsultaActualizacionSWSoap(endpoint);
    }

    /**
     * Creates a new ConsultaActualizacionSWSoapStub named by this port's WSDD service name, or
     * returns null on AxisFault.
     */
    public ConsultaActualizacionSWSoap getConsultaActualizacionSWSoap(URL portAddress) throws ServiceException {
        try {
            ConsultaActualizacionSWSoapStub _stub = new ConsultaActualizacionSWSoapStub(portAddress, this);
            _stub.setPortName(getConsultaActualizacionSWSoapWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setConsultaActualizacionSWSoapEndpointAddress(String address) {
        ConsultaActualizacionSWSoap_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        // ConsultaActualizacionSWSoap, or any interface extending it, is served by the SOAP 1.2
        // stub at its stored address. Unlike the factory methods, every failure here is wrapped in
        // a ServiceException. That includes a bad URL, an AxisFault, or the NullPointerException
        // from a null argument.
        try {
            if (ConsultaActualizacionSWSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                ConsultaActualizacionSWSoap12Stub _stub = new ConsultaActualizacionSWSoap12Stub(new URL(ConsultaActualizacionSWSoap12_address), this);
                _stub.setPortName(getConsultaActualizacionSWSoap12WSDDServiceName());
                return _stub;
            }
            if (ConsultaActualizacionSWSoap.class.isAssignableFrom(serviceEndpointInterface)) {
                ConsultaActualizacionSWSoapStub _stub = new ConsultaActualizacionSWSoapStub(new URL(ConsultaActualizacionSWSoap_address), this);
                _stub.setPortName(getConsultaActualizacionSWSoapWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        // Reached only for a non-null interface that is not assignable to
        // ConsultaActualizacionSWSoap.
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws ServiceException {
        // Without a port name, the lookup falls back to matching by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so the namespace of portName is ignored. Each known
        // name maps to its own factory method, which can return null.
        if ("ConsultaActualizacionSWSoap12".equals(inputPortName)) {
            return getConsultaActualizacionSWSoap12();
        }
        else if ("ConsultaActualizacionSWSoap".equals(inputPortName)) {
            return getConsultaActualizacionSWSoap();
        }
        else  {
            // Any other name gets the interface-matched stub, relabelled with the caller's full
            // QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    /**
     * A new QName is created on each call.
     */
    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://ncd/eReceita/services", "ConsultaActualizacionSW");
    }

    private HashSet ports = null;

    /**
     * The port set is built on the first call and then reused. HashSet iteration order is
     * unspecified, so callers should not expect the SOAP 1.2 port first.
     */
    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new javax.xml.namespace.QName("http://ncd/eReceita/services", "ConsultaActualizacionSWSoap12"));
            ports.add(new javax.xml.namespace.QName("http://ncd/eReceita/services", "ConsultaActualizacionSWSoap"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {

// Port names must match exactly and case-sensitively. Anything else, including null, throws a
// ServiceException and leaves both addresses unchanged.
if ("ConsultaActualizacionSWSoap12".equals(portName)) {
            setConsultaActualizacionSWSoap12EndpointAddress(address);
        }
        else
if ("ConsultaActualizacionSWSoap".equals(portName)) {
            setConsultaActualizacionSWSoapEndpointAddress(address);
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
        // portName must be non-null, since its local part is read directly; its namespace is
        // ignored.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
