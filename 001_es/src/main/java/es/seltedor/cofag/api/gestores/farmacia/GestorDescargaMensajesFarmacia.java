/*
 * Downloads pending messages for a connected pharmacy, either from a local cache directory or
 * directly from the node, and hands the raw message list to a subclass that wraps it in its own
 * response schema. The gotoCache flag, true by default, picks the path. With it set, exec reads
 * and deletes one cached file and never contacts the node. Otherwise it sends the request XML,
 * turns a "no pending messages" error into an empty success reply, and checks after the send
 * whether the node ordered monitoring. Subclasses supply buildXMLMensajesToAGF and getXMLError.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.threads.MensajesFarmaciaThread;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Monitor;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

/**
 * Clase gestora de la descarga de mensajes en las farmacias conectadas
 *
 */
public abstract class GestorDescargaMensajesFarmacia  extends Gestor{
	static Logger logger = Logger.getLogger(GestorDescargaMensajesFarmacia.class);
	/**
	 * flag que activa o desactiva el uso de la cache de mensajes
	 */
	protected boolean gotoCache = true;

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#confirmacionAlNodo(java.lang.Object)
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException {
		return xml;
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#exec()
	 */
	public Object exec() throws APIException{
		logger.debug("GestorDescargaMensajesFarmacia1_0.exec(). Xml de entrada : " + xmlVO.getXml());
		if (gotoCache){
			Util.existeDirectorio(MensajesFarmaciaThread.DIRECTORIO_CACHE,true);
			//si hay cache la sacamos y borramos el fichero
			String fileName = Util.ifFileExistsInThisDirReturnName(MensajesFarmaciaThread.DIRECTORIO_CACHE);
			String mensajes = "";
			// With no cached file the messages string stays empty, giving a success reply with an
			// empty ListaMensajes. The file is deleted right after reading, so each cached file is
			// delivered once.
			if (fileName != null){
				mensajes = Util.readFromFile(MensajesFarmaciaThread.DIRECTORIO_CACHE+"/"+fileName);
				Util.deleteFile(MensajesFarmaciaThread.DIRECTORIO_CACHE+"/"+fileName);
			}
				//montamos el xml y lo devolvemos
			return buildXMLMensajesToAGF(mensajes,"Operación realizada con exito");
		}else{
			String xmlPreProcesado =(String) preProcessXml();
			logger.debug("GestorDescargaMensajesFarmacia1_0.exec() xml de envio:\n"+xmlPreProcesado);
			SenderNoSergas sender = new SenderNoSergas();
			byte [] obj = null;
			try{
				obj = sender.send(xmlPreProcesado.getBytes(),false);
			}catch(APIException eapi){
				String desc = eapi.getDescripcion();
				// The node reports "no pending messages" as an error. Matching that text in the
				// description turns it into a normal empty reply; any other error, or one with no
				// description, is rethrown.
				if(desc != null && desc.indexOf("no tiene mensajes pendientes") != -1){
					logger.debug("GestorDescargaMensajesFarmacia1_0.run() No hay mensajes pendientes");
					return buildXMLMensajesToAGF("","No hay mensajes pendientes");
				}else{
					throw eapi;
				}
			}finally{
				// Runs whether send succeeded, threw or led to the early return, so a monitoring
				// order from the node is acted on in every case. Any Exception here is logged and
				// swallowed, so it does not replace the send's result or exception.
				try{
					String monitor = sender.getMonitorizacion();
					if(monitor != null){
						// The keystore and certificates are loaded first; the Monitor thread then
						// gets the pharmacy's provincial code and the order text.
						leerKeystoreYCerts();
			  			logger.warn("<MONITORIZACION> orden de monitorizacion activada: "+monitor);
				   		new Monitor(equipoVO.getCodigoProvincialFarmacia(), monitor).start();
					}
			  	}catch (Exception e){
				  	logger.error("GestroDescargaMensajesFarmacia. Error en logica de monitorizacion. "+Util.stack2string(e));
			 	}
			}
			logger.debug("GestorDescargaMensajesFarmacia.exec(). XML RECIBIDO = \n "+ new String (obj));
			return postProcessXml(obj);
		}
	}

	/**
	 * Receives the raw message elements, or an empty string, plus a description text, and must
	 * return the complete response document.
	 */
	protected abstract String buildXMLMensajesToAGF(String mensajes,String descripcion) throws APIException;

	public abstract String getXMLError(APIException e);

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#getName()
	 */
	public String getName() {
		return "GestorDescargaMensajesFarmacia";
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#postProcessXml(java.lang.Object)
	 */
	public Object postProcessXml(Object xml) throws APIException {

		//le cambiamos el namespace NCD por el del API
		return cambiarNamespaceNCDtoAPI(new String((byte []) xml));
	}

	/*
	 * @see es.seltedor.cofag.api.gestores.Gestor#preProcessXml()
	 */
	public Object preProcessXml() throws APIException {
		return xmlVO.getXml();
	}

	/**
	 * @return Returns the goToCache.
	 */
	public boolean isGotoCache() {
		return gotoCache;
	}
	/**
	 * @param goToCache The goToCache to set.
	 */
	public void setGotoCache(boolean goToCache) {
		this.gotoCache = goToCache;
	}
	
}
