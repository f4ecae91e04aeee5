/*
 * Holds one remote card session announced over multicast. The constructor turns the id and port
 * into integers and builds a token of the form id$ip$port. It then rebuilds the info string from
 * that token and the second and third dash fields of the raw info, and takes the card holder's
 * name from the third field. getFlatInfo adds "##" and the session state, the same string
 * Multicast builds for its flat list.
 */
package es.seltedor.cofag.api.autodescubrimiento;

import es.seltedor.cofag.api.crypto.GenericCardSession;

import org.apache.log4j.Logger;

/**
 * Representa los datos de una tarjeta remota
 */

public class ApiCardSessionRemota extends GenericCardSession
{

    private Integer id;
    private String ip;
    private int port;
    private String sessionState;



    public String toString()
    {
        return "\n\tid="+id+"\n\tip="+ip+"\n\tpuerto="+port+"\n\tinfo="+info+"\n\tdni="+dniFarmaceutico+"\n\tsessionState="+sessionState+"\n\n";
    }


    static Logger logger = org.apache.log4j.Logger.getLogger(ApiCardSessionRemota.class);


    public ApiCardSessionRemota(String ip, String puerto, String id, String rawInfo, String sessionState, String dniFarmaceutico)
    {
        Multicast.mlogger.info("<MULTICAST>. Nueva Sesion, datos de entrada:" + rawInfo);
        this.id = Integer.parseInt(id);
        this.ip = ip;
        this.port = Integer.parseInt(puerto);
        this.setDniFarmaceutico(dniFarmaceutico);
        String[] temp = rawInfo.split("-");
        this.setTokenId(this.id +"$"+ this.ip +"$"+    this.port);
        this.setInfo(this.getTokenId() + "-" + temp[1] + "-" + temp[2]);
        this.setNombreFarmaceutico(temp[2]);
        this.sessionState = sessionState;
    }




    //setters y getters
    public Integer getId()
    {
        return id;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPuerto()
    {
        return port;
    }

    public String getSessionState() {
        return sessionState;
    }

    public void setSessionState(String sessionState)
    {
        logger.debug("<MULTICAST>. modificando el estado de la tarjeta a :"+sessionState);




        this.sessionState = sessionState;
    }

    /**
     * Devuelve informacion de la tarjeta volcada a String
     * @return informacion plana de tarjeta.
     */
    public String getFlatInfo()
    {

        return this.getInfo() + "##" + this.getSessionState();
    }
}
