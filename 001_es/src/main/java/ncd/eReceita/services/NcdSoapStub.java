/*
 * Holds the shared SOAP call logic. The constructor builds one Axis OperationDesc from the
 * operation and parameter names each subclass passes. Every invoke creates a new Call, gives it
 * that operation plus the cached endpoint, timeout and port, and sends the single string argument.
 * The envelope version comes only from getSOAPVersion, so the Soap12 subclasses override just that
 * method.
 */
package ncd.eReceita.services;

import javax.xml.namespace.QName;

/**
 * Common part of the SOAP client stubs of the NCD services (.NET asmx, document/literal wrapped).
 * The request body is {http://ncd/eReceita/services}operation holding one string element; the answer
 * is operationResponse/operationResult; SOAPAction is http://ncd/eReceita/services/operation.
 * The Soap12 stubs send the same body in a SOAP 1.2 envelope.
 */
public abstract class NcdSoapStub extends org.apache.axis.client.Stub {

    private static final String NS = "http://ncd/eReceita/services";

    private final org.apache.axis.description.OperationDesc operation = new org.apache.axis.description.OperationDesc();

    protected NcdSoapStub(java.net.URL endpointURL, javax.xml.rpc.Service service, String operationName, String parameterName) {
        super.cachedEndpoint = endpointURL;
        // When no Service is supplied, a default Axis Service is used so that _createCall has one.
        super.service = service != null ? service : new org.apache.axis.client.Service();
        QName xsdString = new QName("http://www.w3.org/2001/XMLSchema", "string");
        operation.setName(operationName);
        operation.addParameter(new org.apache.axis.description.ParameterDesc(new QName(NS, parameterName),
                org.apache.axis.description.ParameterDesc.IN, xsdString, String.class, false, false));
        operation.setReturnType(xsdString);
        operation.setReturnClass(String.class);
        // The result element name is the operation name plus "Result", for example sendRequest
        // gives sendRequestResult.
        operation.setReturnQName(new QName(NS, operationName + "Result"));
        operation.setStyle(org.apache.axis.constants.Style.WRAPPED);
        operation.setUse(org.apache.axis.constants.Use.LITERAL);
    }

    /** Envelope version; the Soap12 stubs override it. */
    protected org.apache.axis.soap.SOAPConstants getSOAPVersion() {
        return org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS;
    }

    protected String invoke(String value) throws java.rmi.RemoteException {
        // A null endpoint fails here, before any Call is created.
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call call;
        try {
            call = super._createCall();
        }
        catch (javax.xml.rpc.ServiceException e) {
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", e);
        }
        call.setTargetEndpointAddress(super.cachedEndpoint);
        if (super.cachedTimeout != null) {
            call.setTimeout(super.cachedTimeout);
        }
        if (super.cachedPortName != null) {
            call.setPortName(super.cachedPortName);
        }
        call.setOperation(operation);
        call.setUseSOAPAction(true);
        call.setSOAPActionURI(NS + "/" + operation.getName());
        call.setEncodingStyle(null);
        // Turning off xsi:type attributes and multi-ref encoding keeps the body plain
        // document/literal.
        call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        call.setSOAPVersion(getSOAPVersion());
        call.setOperationName(new QName(NS, operation.getName()));
        Object resp = call.invoke(new Object[] {value});
        // Axis can hand back a RemoteException as the result object instead of throwing it, so it
        // is rethrown here.
        if (resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException) resp;
        }
        // JavaUtils.convert coerces the returned object to String.
        return (String) org.apache.axis.utils.JavaUtils.convert(resp, String.class);
    }
}
