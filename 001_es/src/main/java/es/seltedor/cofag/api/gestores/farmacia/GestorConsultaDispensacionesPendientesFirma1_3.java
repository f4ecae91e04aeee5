package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

public class GestorConsultaDispensacionesPendientesFirma1_3 extends GestorConsultaDispensacionesPendientesFirma {
	
	/**
	 * Schema version 1.3. Unlike the pharmacy query versions, versionNCD is not set here.
	 */
	public GestorConsultaDispensacionesPendientesFirma1_3(){
			this.FichXsdVersion = "1.3";
	}
	
	
	 @Override
	 public Object preProcessXml() throws APIException{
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
		// Error responses follow the v1_3 namespace and schema.
		return e.getXmlError("tipoRespuestaConsultaDispensacionesPendientesDeFirma",
			"http://NCD/eReceita/request/peticionesyrespuestas/" +
			"RespuestaConsultaDispensacionesPendientesDeFirma/v1_3", 
			getSchemaLocationDeRespuesta(
					"RespuestaConsultaDispensacionesPendientesDeFirma_1.3.xsd"));
	}
	
	@Override
	public String getName(){
		return "GestorConsultaDispensacionesPendientesFirma1_3";
	}
}
