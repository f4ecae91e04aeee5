package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

public class GestorConsultaDispensacionesPendientesFirma2_0 extends GestorConsultaDispensacionesPendientesFirma {
	
	/**
	 * Schema version 2.0. Unlike the pharmacy query versions, versionNCD is not set here.
	 */
	public GestorConsultaDispensacionesPendientesFirma2_0(){
			this.FichXsdVersion = "2.0";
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
		// Error responses follow the v2_0 namespace and schema.
		return e.getXmlError("tipoRespuestaConsultaDispensacionesPendientesDeFirma",
			"http://NCD/eReceita/request/peticionesyrespuestas/" +
			"RespuestaConsultaDispensacionesPendientesDeFirma/v2_0", 
			getSchemaLocationDeRespuesta(
					"RespuestaConsultaDispensacionesPendientesDeFirma_2.0.xsd"));
	}
	
	@Override
	public String getName(){
		return "GestorConsultaDispensacionesPendientesFirma2_0";
	}
}
