/*
 * JAX-RPC service view of the update-query service with two ports, SOAP 1.2 and plain SOAP. For
 * each port, one method returns the stored address and two return a ConsultaActualizacionSWSoap
 * proxy, built either from that address or from a given URL.
 */
package ncd.eReceita.services;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ConsultaActualizacionSW extends Service {

public String getConsultaActualizacionSWSoap12Address();

public ConsultaActualizacionSWSoap getConsultaActualizacionSWSoap12() throws ServiceException;

public ConsultaActualizacionSWSoap getConsultaActualizacionSWSoap12(java.net.URL portAddress) throws ServiceException;

public String getConsultaActualizacionSWSoapAddress();

public ConsultaActualizacionSWSoap getConsultaActualizacionSWSoap() throws ServiceException;

public ConsultaActualizacionSWSoap getConsultaActualizacionSWSoap(java.net.URL portAddress) throws ServiceException;

}
