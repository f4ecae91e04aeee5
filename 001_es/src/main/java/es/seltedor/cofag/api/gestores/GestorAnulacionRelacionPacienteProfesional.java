/*
 * Handles a request to cancel a patient–professional relation. It reads the CIP from the request
 * XML and removes that key from the three Hcert entries of the inherited cache. exec then returns
 * a fixed success response. Any failure, including the XPath lookup, is turned into APIException
 * 9990000. preProcessXml and confirmacionAlNodo do nothing, and postProcessXml returns its input
 * unchanged.
 */
package es.seltedor.cofag.api.gestores;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;

import org.apache.log4j.Logger;

/**
 * Esta operacion es realizada por la API y para ello se borrará de memoria
 * el CIP para forzar un nuevo envio.
 *
 */
public class GestorAnulacionRelacionPacienteProfesional extends Gestor {

	static Logger logger = Logger.getLogger(GestorAnulacionRelacionPacienteProfesional.class);

	@Override
	public Object exec() throws APIException {

		try {
			// The CIP comes from the request held in the inherited xmlVO; a failure here is caught
			// below and rethrown as 9990000.
			String cip = UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//PeticionAnulacionRelacionPacienteProfesional/CIP",false);
			logger.info("<CACHE> peticion de borrado externo. intentando borrar el CIP "+cip+" de la cache");
			// All three entries are keyed by the same CIP, so each must be removed to clear
			// everything cached for it.
			cache.HcertCache.remove(cip);
			cache.HcertCardData.remove(cip);
			cache.HcertPin.remove(cip);
			// Code 0 and the timestamp are fixed text, returned whether or not the CIP was cached.
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?> "+
					"<tns:RespuestaOperacion "+
					"xmlns:c=\"http://NCD/eReceita/request/API_Comun\" "+
					"xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnulacionRelacionPacienteProfesional/v1_0\" "+
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
					"xsi:schemaLocation=\"RespuestaAnulacionRelacionPacienteProfesional_1.0.xsd\"> "+
					"<RespuestaOperacion> "+
					"<FechaHora>1991-10-05T05:08:46.24</FechaHora> "+
					"<CodigoRespuesta>0</CodigoRespuesta> "+
					"<DescripcionCorta>0</DescripcionCorta> "+
					"</RespuestaOperacion> "+
					"</tns:RespuestaOperacion>";

		} catch(Exception e) {
			throw new APIException("9990000",e.toString(),"API");
		}
	}

	@Override
	public String getName() {
		return "GestorAnulacionRelacionPacienteProfesional";
	}

	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaAnulacionRelacionPacienteProfesional","http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnulacionRelacionPacienteProfesional/v1_0",getSchemaLocationDeRespuesta("RespuestaAnulacionRelacionPacienteprofesional_1.0.xsd"));
	}

	@Override
	public Object preProcessXml() throws APIException {
		return null;
	}

	@Override
	public Object postProcessXml(Object aux) throws APIException {
		return aux;
	}

	@Override
	public Object confirmacionAlNodo(Object xmlCompleto) throws APIException { return null;}

}
