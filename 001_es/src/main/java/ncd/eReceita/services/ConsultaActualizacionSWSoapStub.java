package ncd.eReceita.services;

/**
 * SOAP 1.1 client stub of the ConsultaActualizacionSW service; ConsultaActualizacionSWSoap12Stub sends the same call in a SOAP 1.2 envelope.
 */
public class ConsultaActualizacionSWSoapStub extends NcdSoapStub implements ConsultaActualizacionSWSoap {

    public ConsultaActualizacionSWSoapStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        super(endpointURL, service, "consultaActualizacion", "peticionconsultaactualizacion");
    }

    public String consultaActualizacion(String peticionconsultaactualizacion) throws java.rmi.RemoteException {
        return invoke(peticionconsultaactualizacion);
    }
}
