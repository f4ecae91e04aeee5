package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;

import org.apache.log4j.Logger;

public class GestorConsultaDispensacionesPendientesFirma1_2 extends GestorConsultaDispensacionesPendientesFirma {
	/**
	 * This static logger hides the parent's. Methods inherited from
	 * GestorConsultaDispensacionesPendientesFirma still log under the parent's category.
	 */
	static Logger logger = Logger.getLogger(GestorConsultaDispensacionesPendientesFirma1_2.class);
		/**
		 * Only the schema version changes, and versionNCD is not set here.
		 */
		public GestorConsultaDispensacionesPendientesFirma1_2(){
			this.FichXsdVersion = "1.2";
		}
		
		/** 
		 * Metodo con el que se genera el xml de la respuesta en caso de error.
		 * @param e la excepcion producida
		 * @return el xml de la respuesta de error
		 */
		@Override
		public String getXMLError(APIException e)
		{
			// Error responses follow the v1_2 namespace and the 1.2 schema file.
			return e.getXmlError("tipoRespuestaConsultaDispensacionesPendientesDeFirma",
				"http://NCD/eReceita/request/peticionesyrespuestas/" +
				"RespuestaConsultaDispensacionesPendientesDeFirma/v1_2", 
				getSchemaLocationDeRespuesta(
						"RespuestaConsultaDispensacionesPendientesDeFirma_1.2.xsd"));
		}
		
		@Override
		public String getName(){
			return "GestorConsultaDispensacionesPendientesFirma1_2";
		}
	
}
