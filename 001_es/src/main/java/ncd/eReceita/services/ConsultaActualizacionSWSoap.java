package ncd.eReceita.services;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Servicio para consultar las actualizaciones necesarias para el
 * cliente de la Aplicacion Ereceita.
 */
public interface ConsultaActualizacionSWSoap extends Remote {

    /**
     * Metodo usado por el cliente para comprobar la actualizacion de los
     * ficheros del SW.
     *
     *@param peticionconsultaactualizacion
     *            - XML con las versiones de los ficheros de actualización a
     *            solicitar
     *@exception RemoteException
     */
    public String consultaActualizacion(String peticionconsultaactualizacion) throws RemoteException;

}
