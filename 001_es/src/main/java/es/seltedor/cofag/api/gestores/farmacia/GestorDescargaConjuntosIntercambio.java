/*
 * Forwards the request to the node and, when the reply has a DatosCI block with a route, downloads
 * a zip from that route, saves and unpacks it in a per-version folder, and returns the unpacked
 * file's text under the root opened by buildHeader. A missing DatosCI, a missing route, a failed
 * download or a version that resolves outside the download folder each return a reply that
 * buildEmptyXml builds from the node's own RespuestaOperacion fields. estaDentroDeDirectorio
 * checks both write locations before any folder is created.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class GestorDescargaConjuntosIntercambio  extends Gestor {

	static Logger logger =  Logger.getLogger(GestorDescargaConjuntosIntercambio.class);
	/**
	 * Relative base folder, resolved against the process working directory; each version gets its
	 * own subfolder here.
	 */
	private static String rutaDirDescarga="../conjuntos_intercambio/";
	
	public Object confirmacionAlNodo(Object xml) throws APIException {
		return xml;
	}

	public Object exec() throws APIException {
		
		logger.debug("GestorDescargaConjuntosIntercambio.exec(). Xml de entrada : "+xmlVO.getXml());	
		
		SenderNoSergas sender=new SenderNoSergas();
		// The request text from xmlVO is sent unchanged. getBytes and the reply decoding on the
		// next line both use the platform default charset.
		byte[] respuestaBytes=sender.send(xmlVO.getXml().getBytes(), false);
		String respuestaDelNodo = new String(respuestaBytes);
		
		logger.info("GestorDescargaConjuntosIntercambio.exec(). Respuesta del nodo: "+respuestaDelNodo);

		//Leemos por partes la respuesta del nodo
		String datosCI = UtilXML.recuperaDatoXPath(respuestaDelNodo, "//DatosCI",false);
		String fechaHora = UtilXML.recuperaDatoXPath(respuestaDelNodo, "//RespuestaOperacion/FechaHora",false);
		String desCorta = UtilXML.recuperaDatoXPath(respuestaDelNodo, "//RespuestaOperacion/DescripcionCorta",false);
		String codigo = UtilXML.recuperaDatoXPath(respuestaDelNodo, "//RespuestaOperacion/CodigoRespuesta",false);
		String desc = UtilXML.recuperaDatoXPath(respuestaDelNodo, "//RespuestaOperacion/Descripcion",false);
		String fileContents = "";
		
		// An empty lookup result is treated as an absent DatosCI block, which leads to the empty
		// reply in the outer else.
		if (!datosCI.equals("")) {
			logger.info("GestorDescargaConjuntosIntercambio.exec(). DATOSCI no nulos");
			
			String version = UtilXML.recuperaDatoXPath(respuestaDelNodo,"//DatosCI/Version",false);
			String ruta = UtilXML.recuperaDatoXPath(respuestaDelNodo, "//DatosCI/Ruta",false);
			
			logger.info("GestorDescargaConjuntosIntercambio.exec(). VERSION "+version);
			logger.info("GestorDescargaConjuntosIntercambio.exec().  RUTA "+ruta);
			
			
			if(!ruta.equals("")){
				logger.info("GestorDescargaConjuntosIntercambio.exec().  procedemos a descargar la los conjuntos de intercambio de la ruta ->"+ruta+"<-");
				byte[] fichero = Util.getBytesFromURLConnection(ruta);
				
				if(fichero==null) {
					logger.error("GestorDescargaConjuntosIntercambio.exec().  la url de descarga "+ruta+" no devuelve datos o ha habido error durante la descarga");
					return buildEmptyXml(fechaHora,codigo,desCorta,desc);
				}
				logger.info("Tamaño en bytes de la descarga "+ fichero.length );
				
				// For version 5 this gives ../conjuntos_intercambio/5, and the zip is written as
				// ../conjuntos_intercambio/5/actualizador_5.zip.
				String rutaVersion = this.rutaDirDescarga+version;
				File directorioBase = new File(this.rutaDirDescarga);
				// Both paths are checked against the canonical base before anything is created. A
				// version whose .. segments leave the base folder returns the empty reply and
				// writes nothing.
				if (!estaDentroDeDirectorio(directorioBase, new File(rutaVersion))
						|| !estaDentroDeDirectorio(directorioBase, new File(rutaVersion+"/actualizador_"+version+".zip"))) {
					logger.error("GestorDescargaConjuntosIntercambio.exec().  la version "+version+" no corresponde a una ruta dentro de "+this.rutaDirDescarga);
					return buildEmptyXml(fechaHora,codigo,desCorta,desc);
				}
				// mkdir creates one level only, so the base folder must come before the version
				// folder. If a folder already exists, mkdir returns false and this is ignored.
				File directorioVersion = new File(this.rutaDirDescarga);
					directorioVersion.mkdir();
				File directorioVersion1 = new File(rutaVersion);
					directorioVersion1.mkdir();
				
				Util.saveBinaryContentsToAFile(fichero, rutaVersion+"/actualizador_"+version+".zip");
				logger.debug("GestorDescargaConjuntosIntercambio.exec(): fichero "+rutaVersion+"/actualizador_"+version+".zip salvado");
				
				String rutaFicheroDescom = Util.descomprimeFicheroZip(rutaVersion, "actualizador_"+version+".zip");
				logger.debug("GestorDescargaConjuntosIntercambio.exec(). ruta del fichero decomprimido del cual leeremos el conjunto intercambio: "+ rutaFicheroDescom);
								
				fileContents = Util.readFile(rutaFicheroDescom);
				
				//reinterpretamos el contenido como UTF-8
				try {
					// getBytes encodes with the platform default charset, and the new String
					// decodes those bytes as UTF-8. Under a UTF-8 default the text is unchanged.
					// If the charset is missing, the error is only printed and the earlier text is
					// kept.
					fileContents = new String(fileContents.getBytes(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else{
				String xmlVacio = buildEmptyXml(fechaHora,codigo,desCorta,desc);
				logger.info("XML CONJUNTO INTERCAMBIO PARA EL AGF vacio\n\n\n\n" + xmlVacio);
				return xmlVacio;
			}
		}
		else{
			String xmlVacio = buildEmptyXml(fechaHora,codigo,desCorta,desc);
			logger.info("XML CONJUNTO INTERCAMBIO PARA EL AGF vacio\n\n\n\n" + xmlVacio);
			return xmlVacio;
		}				
		
		String total = "";
		
		try {
			logger.debug("GestorDescargaConjuntosIntercambio.exec(). Contenido del fichero: "+fileContents);
			
			// Whatever precedes the first <RespuestaOperacion is dropped, and buildHeader supplies
			// the declaration and root start tag instead. If the marker is missing, indexOf gives
			// -1, substring throws, and the catch leaves total empty.
			String partial = fileContents.substring(fileContents.indexOf("<RespuestaOperacion"));
			logger.debug("Parcial inicio");
			
			// Every occurrence of the name is renamed, so an end tag with that name matches the
			// tns:tipoRespuestaConsultaInformacionCI root opened by buildHeader.
			partial = partial.replaceAll("RespuestaConsultaInformacionCI", "tns:tipoRespuestaConsultaInformacionCI");
			logger.debug("Parcial completado");
			total = buildHeader() + partial;
			logger.debug("total completado");
			
		} catch (Exception e) {
			logger.error(Util.stack2string(e));
		}
		
		logger.info("XML CONJUNTO INTERCAMBIO PARA EL AGF\n\n\n\n" + total);
		return postProcessXml(total);
	}
	
	/**
	 * Compares canonical paths, in which .. segments are resolved. The separator suffix stops a
	 * sibling from passing as a child: base /x/ci accepts /x/ci/5 but rejects /x/ci2. An
	 * IOException counts as outside.
	 */
	private static boolean estaDentroDeDirectorio(File base, File destino) {
		try {
			String rutaBase = base.getCanonicalPath();
			String rutaDestino = destino.getCanonicalPath();
			return rutaDestino.equals(rutaBase) || rutaDestino.startsWith(rutaBase + File.separator);
		} catch (IOException e) {
			logger.error(Util.stack2string(e));
			return false;
		}
	}

	/**
	 * A node code of 0 is reported as NE0000. The four values are inserted as text without
	 * escaping, and the final end tag closes the root opened by buildHeader.
	 */
	private String buildEmptyXml(String fechaHora, String codigo, String descCorta, String desc) {
		if (codigo.equals("0")) codigo="NE0000";
		return buildHeader() + 
		"<RespuestaOperacion>" + 
		  "<FechaHora>" + fechaHora + "</FechaHora>" +
		  "<CodigoRespuesta>" + codigo + "</CodigoRespuesta>" +
		  "<DescripcionCorta>" + descCorta + "</DescripcionCorta>" +
		  "<Descripcion>" + desc + "</Descripcion>" +
		"</RespuestaOperacion>" +
		"</tns:tipoRespuestaConsultaInformacionCI>";
	}

	private String buildHeader() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<tns:tipoRespuestaConsultaInformacionCI xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaInformacionCI/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaConsultaInformacionCI_1.0.xsd\">";
	}
	
	public Object postProcessXml(Object xml) throws APIException {

		return xml;
	}
	
	public String getXMLError(APIException e) {
		// Errors use a RespuestaAccion root, not the root of the replies built above.
		return e.getXmlError("RespuestaAccion", "http://NCD/eReceita/request/RespuestaAccion/v1_0", getSchemaLocationDeRespuesta("RespuestaAccion_1.0.xsd"));
	}

	public String getName() {
		
		return  "GestorDescargaConjuntosIntercambio";
	}

	public Object preProcessXml() throws APIException {		
		return xmlVO.getXml();
	}

}
