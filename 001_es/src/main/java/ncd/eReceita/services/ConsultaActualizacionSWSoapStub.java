package ncd.eReceita.services;

import javax.xml.namespace.QName;

/**
 * SOAP 1.1 client stub of the ConsultaActualizacionSW service (.NET asmx, document/literal wrapped). The request
 * body is {http://ncd/eReceita/services}consultaActualizacion holding one string element peticionconsultaactualizacion; the answer is
 * consultaActualizacionResponse/consultaActualizacionResult; SOAPAction is http://ncd/eReceita/services/consultaActualizacion.
 * ConsultaActualizacionSWSoap12Stub sends the same body in a SOAP 1.2 envelope.
 */
public class ConsultaActualizacionSWSoapStub extends org.apache.axis.client.Stub implements ConsultaActualizacionSWSoap {

    private static final String NS = "http://ncd/eReceita/services";

    private static final org.apache.axis.description.OperationDesc OPERATION = new org.apache.axis.description.OperationDesc();

    static {
        QName xsdString = new QName("http://www.w3.org/2001/XMLSchema", "string");
        OPERATION.setName("consultaActualizacion");
        OPERATION.addParameter(new org.apache.axis.description.ParameterDesc(new QName(NS, "peticionconsultaactualizacion"),
                org.apache.axis.description.ParameterDesc.IN, xsdString, String.class, false, false));
        OPERATION.setReturnType(xsdString);
        OPERATION.setReturnClass(String.class);
        OPERATION.setReturnQName(new QName(NS, "consultaActualizacionResult"));
        OPERATION.setStyle(org.apache.axis.constants.Style.WRAPPED);
        OPERATION.setUse(org.apache.axis.constants.Use.LITERAL);
    }

    public ConsultaActualizacionSWSoapStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super.cachedEndpoint = endpointURL;
        super.service = service != null ? service : new org.apache.axis.client.Service();
    }

    /** Envelope version; ConsultaActualizacionSWSoap12Stub overrides it. */
    protected org.apache.axis.soap.SOAPConstants getSOAPVersion() {
        return org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS;
    }

    public String consultaActualizacion(String peticionconsultaactualizacion) throws java.rmi.RemoteException {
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
        call.setOperation(OPERATION);
        call.setUseSOAPAction(true);
        call.setSOAPActionURI(NS + "/consultaActualizacion");
        call.setEncodingStyle(null);
        call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        call.setSOAPVersion(getSOAPVersion());
        call.setOperationName(new QName(NS, "consultaActualizacion"));
        Object resp = call.invoke(new Object[] {peticionconsultaactualizacion});
        if (resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException) resp;
        }
        return (String) org.apache.axis.utils.JavaUtils.convert(resp, String.class);
    }
}
