package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

public class GestorConsultaDispensacionesPendientesFirma4_0 extends GestorConsultaDispensacionesPendientesFirma {
	
	/**
	 * Schema version 4.0. Unlike the pharmacy query versions, versionNCD is not set here.
	 */
	public GestorConsultaDispensacionesPendientesFirma4_0(){
			this.FichXsdVersion = "4.0";
	}
	
	
	 @Override
	 public Object preProcessXml() throws APIException {
		// Delegates unchanged, so flag handling and validation are the parent's.
		return super.preProcessXml();
	}
 
	/** 
	 * Metodo con el que se genera el xml de la respuesta en caso de error.
	 * @param e la excepcion producida
	 * @return el xml de la respuesta de error
	 */
	@Override
	public String getXMLError(APIException e)
	{
		// Error responses follow the v4_0 namespace and schema.
		return e.getXmlError("tipoRespuestaConsultaDispensacionesPendientesDeFirma",
			"http://NCD/eReceita/request/peticionesyrespuestas/" +
			"RespuestaConsultaDispensacionesPendientesDeFirma/v4_0", 
			getSchemaLocationDeRespuesta(
					"RespuestaConsultaDispensacionesPendientesDeFirma_4.0.xsd"));
	}
	
	@Override
	public String getName(){
		return "GestorConsultaDispensacionesPendientesFirma4_0";
	}
}
