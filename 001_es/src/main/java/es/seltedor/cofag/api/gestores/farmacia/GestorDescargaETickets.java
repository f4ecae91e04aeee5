/*
 * Serves offline dispensation tickets either live from the node or from a cache file, and confirms
 * the received tickets back to the node. exec asks shouldWeMakeAPDSRequest which source to use. A
 * Fecha_desde value or the isThreadRequest flag forces the live request; otherwise a file found in
 * ETicketsThread.DIRECTORIO_CACHE is read, emptied and wrapped by the subclass's
 * buildXMLTicketsToAGF. On either path, confirmacionAlNodo runs unless isThreadRequest is set.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.threads.ETicketsThread;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Monitor;
import es.seltedor.cofag.api.util.Util;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Node;

public abstract class GestorDescargaETickets extends Gestor {
	
	static Logger logger =  Logger.getLogger(GestorDescargaETickets.class);
	/**
	 * When true, exec always queries the node and never confirms the tickets it gets back.
	 */
	private boolean isThreadRequest=false;

	/**
	 * Una vez recibidas las dispensaciones las confirmamos al nodo.
	 * @param xml
	 * @throws APIException
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException{

	    logger.debug("GestorDescargaETikets.confirmacionAlNodo(): xml de entrada:"+Util.prettyPrint((String)xml));
	    
	    // Each Eticket element yields one confirmation entry. With no tickets, nothing is sent and
	    // null is still returned.
	    List listaDispensaciones = UtilXML.selectElementsByName("//Eticket",(String)xml);
	    
	    logger.debug("GestorDescargaETikets.confirmacionAlNodo(): Nro de dispensaciones: "+listaDispensaciones.size());
	    
	    if(listaDispensaciones.size()>0){
		    StringBuffer peticionConfirmacion=new StringBuffer();
		    
		    peticionConfirmacion.append("<?xml version=\"1.0\"?>");
			peticionConfirmacion.append("<tns:PeticionConfirmacionDispensacionesOffLine");
			peticionConfirmacion.append(" xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionConfirmacionDispensacionesOffLine/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\"");
			peticionConfirmacion.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionConfirmacionDispensacionesOffLine_1.0.xsd\">");
	
		    Iterator it = listaDispensaciones.iterator();
			while(it.hasNext()){ 
				Node node = (Node)it.next();
				// node.asXML() serializes only this ticket, so the // search finds that ticket's
				// own CodigoDispensacion. Two tickets give a request with two codigoDispensacion
				// elements.
				String codigoDispensacion = UtilXML.recuperaDatoXPath(node.asXML(),"//CodigoDispensacion",true);
				peticionConfirmacion.append("<codigoDispensacion>"+codigoDispensacion+"</codigoDispensacion>");
			}
			peticionConfirmacion.append("</tns:PeticionConfirmacionDispensacionesOffLine>");
			
			logger.debug("GestorDescargaETickets.exec(). Peticion de conformación a realizar al NCD:\n"+peticionConfirmacion.toString());	
			SenderNoSergas sender2=new SenderNoSergas();
			byte[] respuestaBytes=sender2.send(peticionConfirmacion.toString().getBytes(), false);
			
			// The confirmation reply is only logged; the method returns null whatever the node
			// answers.
			logger.debug("GestorDescargaETikets.confirmacionAlNodo(): XML respuesta de la confirmacion:\n "+new String(respuestaBytes));
	    }
		return null;
	}
	
	public Object exec() throws APIException{
		
		logger.debug("GestorDescargaETickets.exec()");
		
		String fileName=null;
		
		// A null name takes the live path, including when no cache file name comes back.
		if((fileName = this.shouldWeMakeAPDSRequest())==null){

			String xmlPreProcesado = (String)preProcessXml();
			logger.debug("GestorDescargaETickets.exec(). Peticion a realizar al NCD:\n"+xmlPreProcesado);
		
			SenderNoSergas sender=new SenderNoSergas();
			byte[] respuestaBytes=sender.send(xmlPreProcesado.getBytes(), false);
			logger.info("GestorDescargaETickets.exec(). XML RECIBIDO = \n "+new String(respuestaBytes));
			
			// Confirmation uses the raw node reply, before postProcessXml changes its namespaces.
			if(!isThreadRequest) this.confirmacionAlNodo(new String(respuestaBytes));
			
			// A monitoring order from the sender starts a Monitor after leerKeystoreYCerts runs.
			// Any exception here is only logged, so the ticket reply is still returned.
			try {
				String monitor = sender.getMonitorizacion();
				if (monitor!=null) {
					this.leerKeystoreYCerts();
					logger.warn("<MONITORIZACION> orden de monitorizacion activada: "+monitor);
					new Monitor(equipoVO.getCodigoProvincialFarmacia(), monitor).start();
				}
			} catch (Exception e) {
				logger.error("GestorDescargaETickets. Error en logica de monitorizacion. "+Util.stack2string(e));
			}
			
			return postProcessXml(respuestaBytes);
		}
		else{
		
			Util.existeDirectorio(ETicketsThread.DIRECTORIO_CACHE,true); // comprobamos si existe el directorio de cache y si no lo creamos
			String filePath = ETicketsThread.DIRECTORIO_CACHE + fileName;
				
			logger.debug("GestorDescargaETickets.exec(). Recuperando fichero cache: "+filePath);	
			
			String tickets=Util.readFromFile(filePath);

			// The file is emptied after reading, so a later cache read does not serve these
			// tickets again.
			Util.clearFileContents(filePath);
		
			String msjToAGF = this.buildXMLTicketsToAGF(tickets);
			
			if(!isThreadRequest) this.confirmacionAlNodo(msjToAGF);
		
			// The cache path returns the subclass XML directly, without postProcessXml, whose
			// byte[] cast fits only the live reply.
			return msjToAGF;
		}
	}
	protected abstract String buildXMLTicketsToAGF(String tickets) throws APIException;

	public abstract String getXMLError(APIException e);
	

	private String shouldWeMakeAPDSRequest() throws APIException {
		String fechaDesde = UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//Fecha_desde");
		String fechaHasta = UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//Fecha_hasta");
		
		// By operator precedence this is (fechaDesde non-empty) || isThreadRequest.
		if(fechaDesde!=null && !fechaDesde.equals("") || isThreadRequest) return null; // la peticion trae fecha_desde o viene del hilo: se consulta al nodo
		else return Util.ifFileExistsInThisDirReturnName(ETicketsThread.DIRECTORIO_CACHE); // se busca un fichero en el directorio de cache
	}

	
	public String getName() {
		return "GestorDescargaETickets";
	}

	public Object postProcessXml(Object xml) throws APIException {
		
		// Cambiamos el namespace
		String cambioDeNamespaces = this.cambiarNamespaceNCDtoAPI(new String((byte[])xml)); 
		
		return cambioDeNamespaces;
	}

	public Object preProcessXml() throws APIException {
		// Inserts the peticionesyrespuestas segment into the request namespace path before
		// sending.
		return Util.replace(xmlVO.getXml(), "request/PeticionDispensacionesOffLine", "request/peticionesyrespuestas/PeticionDispensacionesOffLine");
	}

	public boolean isThreadRequest() {
		return isThreadRequest;
	}

	public void setThreadRequest(boolean isThreadRequest) {
		this.isThreadRequest = isThreadRequest;
	}
}
