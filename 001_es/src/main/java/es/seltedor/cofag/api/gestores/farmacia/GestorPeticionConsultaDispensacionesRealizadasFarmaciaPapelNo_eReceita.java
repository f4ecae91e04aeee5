/*
 * Handles the consultaDispensacionesRealizadasFarmaciaPapelNo_eReceita operation against the 2.0
 * schemas. The constructor fixes the operation and versions, and setXmlVO logs and stores the
 * incoming request. postProcessXml checks the received reply and returns it with its namespaces
 * rewritten. getXMLError shapes failures in the v2_0 response namespace.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita extends GestorSinFirmaFarmaceutico {

	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug("GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita Inicio procesamiento peticion: \n"+ Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
}
	/**
	 * versionNCD stays "2" while FichXsdVersion selects the 2.0 schema files.
	 */
	public GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita()
	{
		this.operation="consultaDispensacionesRealizadasFarmaciaPapelNo_eReceita";
		this.FichXsdVersion="2.0";
		this.versionNCD="2";
		
	}
		


	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita/v2_0", this.getSchemaLocationDeRespuesta("RespuestaConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita_2.0.xsd"));
	}


	public String getName() {
		return "GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita";
	}
	/**
	 * Xml must be a String, or the first cast throws ClassCastException. Validation against
	 * validacion.interno.api runs before any rewriting. verificacionErrorPDS then inspects the
	 * original text, not the rewritten copy. If either step throws APIException, nothing is
	 * returned.
	 */
	public Object postProcessXml(Object Xml) throws APIException {
		logger.debug("GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita.postProcessXml() : xml recibido="+(String) Xml);
		
		logger.debug("GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita.postProcessXml() : llamada a validar");
		llamaValidator((String) Xml, "validacion.interno.api");
		logger.debug("GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita.postProcessXml() : fin llamada validar");
		
		String xmlNamespaceModificado = cambiarNamespacePDStoAPI2((String) Xml);
		logger.debug("GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita.postProcessXml() : Verificacion de Error en PDS");
		verificacionErrorPDS((String) Xml);
		
		logger.debug("GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita.postProcessXml() : XML de envio al AGF con el namespace modificado: "+Util.prettyPrint(xmlNamespaceModificado));
		
		return xmlNamespaceModificado;
	}

}
