/*
 * Forwards an alert-justification XML to the node and returns the node's reply as text. exec first
 * adds CodigoFarmacia and FechaRecepcion when either is missing, inserting each relative to
 * FechaAlerta. It then sends the XML bytes through SenderNoSergas and hands the raw reply to
 * postProcessXml. On failure, getXMLError wraps the error in a RespuestaJustificacionAlertasSevem
 * response.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;

public class GestorJustificacionAlertasSevem extends Gestor{

	static Logger logger = Logger.getLogger(GestorJustificacionAlertasSevem.class);

	@Override
	public Object confirmacionAlNodo(Object xml) throws APIException {
		return xml;
	}

	@Override
	public Object exec() throws APIException {

			String xml = xmlVO.getXml();
			if(!UtilXML.existeElemento(xml, "//CodigoFarmacia")){
				// This must run before the next line, which reads the static Gestor.equipoVO.
				leerKeystoreYCerts(); // equipoVO comes from the keystore
				String codigo = "<CodigoFarmacia>"+Gestor.equipoVO.getCodigoProvincialFarmacia()+"</CodigoFarmacia>";
				xml = UtilXML.insertaNodo("//FechaAlerta", codigo, xml, 0);
			}
			if(!UtilXML.existeElemento(xml, "//FechaRecepcion")){
				String fecha = "<"+"FechaRecepcion"+">"+Util.getFechaFormatada(null)+"</"+"FechaRecepcion"+">";
				xml = UtilXML.insertaNodo("//FechaAlerta", fecha, xml, 0);
			}
			String codigoAlerta = UtilXML.recuperaDatoXPath(xml, "//CodigoAlerta");
			String prescripcionCentro = UtilXML.recuperaDatoXPath(xml, "//PC");
			String numeroSentecia = UtilXML.recuperaDatoXPath(xml, "//SN");
			String nivelGravedad = UtilXML.recuperaDatoXPath(xml, "//SN");

			logger.info("GestorPrivadasMuface.exec(). xml enviado al nodo = \n "+
					Util.removeSensibleData(xml));
			// Bytes come from the platform default charset, and the reply is decoded the same way
			// below.
			byte[] obj= new SenderNoSergas().send(xml.getBytes(), false);
			logger.info("GestorPrivadasMuface.exec(). Respuesta del nodo = \n "+
					new String(obj));

			return postProcessXml(obj);

	}

	@Override
	public String getName() {
		return "GestorJustificacionAlertasSevem";
	}


	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaJustificacionAlertasSevem",
				"http://NCD/eReceita/request/RespuestaJustificacionAlertasSevem/v1_0",
				getSchemaLocationDeRespuesta("RespuestaJustificacionAlertasSevem.xsd"));
	}

	@Override
	public Object postProcessXml(Object xml) throws APIException {

		return new String((byte[])xml);
	}


	@Override
	public Object preProcessXml() throws APIException {
		return null;
	}
}
