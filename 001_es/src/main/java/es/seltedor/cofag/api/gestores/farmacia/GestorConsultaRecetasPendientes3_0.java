/*
 * Handles the pending prescriptions query at XSD version 3.0. The constructor fixes the operation
 * and versions. setXmlVO stores the request without logging and calls identificacionFuenteDatosQ4.
 * preProcessXml passes the inherited result through unchanged.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.vo.XMLDataVO;

public class GestorConsultaRecetasPendientes3_0 extends GestorSinFirmaFarmaceutico {

	@Override
	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
		this.xmlVO = xmlVO;
		// Runs after the assignment, so it works on the request just attached.
		identificacionFuenteDatosQ4();
	}

	@Override
	public Object preProcessXml() throws APIException {

		// The override delegates and returns the parent's result as is, so preprocessing behaves
		// exactly as in the parent.
		Object xml = super.preProcessXml();

		return xml;
	}

	public GestorConsultaRecetasPendientes3_0() {
		operation = "consultaRecetasPendiente";
		FichXsdVersion = "3.0";
		versionNCD = "2";
	}

	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaConsultaRecetasPendientes", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaConsultaRecetasPendientes/v3_0",
				getSchemaLocationDeRespuesta("RespuestaConsultaRecetasPendientes_3.0.xsd"));
	}

	@Override
	public String getName() {
		return "GestorConsultaRecetasPendientes3_0";
	}

}
