/*
 * Sets up the SNS patient identification handler: the constructor fixes the operation name, XSD
 * version 1.0 and NCD major version 2, and errors become RespuestaIdentificacionPacienteSNS 1.0
 * replies; everything else is inherited from GestorSinFirmaFarmaceutico.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

public class GestorPeticionIdentificacionPacienteSNS extends GestorSinFirmaFarmaceutico {


	public GestorPeticionIdentificacionPacienteSNS() {

		operation = "peticionIdentificacionPacienteSNS";
		FichXsdVersion = "1.0";
		versionNCD = "2";  //solo la parte mayor de la version del ncd.

	}



	@Override
	public String getXMLError(APIException e) {
		return e.getXmlError("tipoRespuestaIdentificacionPacienteSNS", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaIdentificacionPacienteSNS/v1_0", getSchemaLocationDeRespuesta("RespuestaIdentificacionPacienteSNS_1.0.xsd"));

	}

	@Override
	public String getName() {
		return "GestorPeticionIdentificacionPacienteSNS";
	}

}
