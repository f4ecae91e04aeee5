/*
 * Handles the same consultaDispensacionesRealizadasFarmaciaPapelNo_eReceita operation against the
 * 3.0 schemas. Requests are logged and stored by setXmlVO. postProcessXml validates the reply,
 * checks it for a PDS error and returns a copy with rewritten namespaces. Failures are reported in
 * the v3_0 response namespace.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita3_0 extends GestorSinFirmaFarmaceutico {

	
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		logger.debug("GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita Inicio procesamiento peticion: \n"+ Util.prettyPrint(xmlVO.getXml()));
		this.xmlVO = xmlVO;
}
	/**
	 * FichXsdVersion "3.0" selects the newer schema files, while versionNCD stays "2".
	 */
	public GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita3_0()
	{
		this.operation="consultaDispensacionesRealizadasFarmaciaPapelNo_eReceita";
		this.FichXsdVersion="3.0";
		this.versionNCD="2";
		
	}
		


	public String getXMLError(APIException e) {
		return e.getXmlError("RespuestaConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita/v3_0", this.getSchemaLocationDeRespuesta("RespuestaConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita_3.0.xsd"));
	}


	/**
	 * The name has no version suffix; FichXsdVersion and the error namespace are what set this
	 * handler apart.
	 */
	public String getName() {
		return "GestorPeticionConsultaDispensacionesRealizadasFarmaciaPapelNo_eReceita";
	}
	/**
	 * Xml must be a String, or the cast throws ClassCastException. Validation runs before the
	 * namespace rewrite. verificacionErrorPDS checks the original text rather than the rewritten
	 * copy, and only the rewritten copy is returned.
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
