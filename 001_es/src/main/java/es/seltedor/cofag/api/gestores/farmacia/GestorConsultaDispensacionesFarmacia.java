package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

/**
 * Se usa el servicio del NCD para consultar las dispensaciones realizadas en
 * la farmacia. Primero se inserta la cabecera propia del API al xml que se
 * envía.
 */
public class GestorConsultaDispensacionesFarmacia extends GestorSinFirmaFarmaceutico {

	/**
	 * Builds the XML sent to the NCD. It records the caller's software data, adds the API header
	 * and changes the namespace. It then replaces the pharmacist identifier with TodasEnFarmacia
	 * before internal validation.
	 */
	@Override
	public Object preProcessXml() throws APIException {
		operation = "consultaDispensacionesRealizadasFarmacia";

		fillFarmaceuticoVO();

		infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());

		// Obtenemos los datos del software del XML de entrada
		String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
				"//Software/FabricanteProducto", false);
		String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
				"//Software/Version", false);
		String esquema = xmlVO.getEsquema();

		// These fields are static, so they hold the software data of the last request processed.
		APIServerSocket.fabricanteAGF = fabricanteNombre;
		APIServerSocket.versionAGF = fabricanteVersion;

		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);

		if (xmlVO.getVersion() != null) {
			infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
		}
		
		
		logger.debug("GestorConsultaDispensacionesFarmacia.preProcessXml() ");
		
		String xmlConCabecera = addNCDHeader();
		logger.debug("GestorConsultaDispensacionesFarmacia.preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlConCabecera));
		
		// The criteria below are read and rewritten on the namespace-changed XML, so the absolute
		// paths must match that form.
		String xmlNamespaceModificado = cambiarNamespaceAPItoPDS(xmlConCabecera);
		boolean todasEnFarmacia=false;		
		// An empty identifier asks for every dispensation of the pharmacy. Any other value must
		// equal numeroColegiado, or the request fails with 9990115.
		String idFarmaceuticoPeticion = UtilXML.recuperaDatoXPath(xmlNamespaceModificado, "/PeticionConsultaDispensacionesRealizadasFarmacia/CriterioBusqueda/IdentificadorFarmaceutico",false);
		logger.debug("GestorConsultaDispensacionesFarmacia.preProcessXml(). Nro Colegiado: "+numeroColegiado);
		// Sin farmaceutico en la peticion se consultan todas las dispensaciones de la farmacia
		if ("".equals(idFarmaceuticoPeticion)) {
			todasEnFarmacia=true;
		} else if (!idFarmaceuticoPeticion.equals(numeroColegiado)) {
			String msg="GestorConsultaDispensacionesFarmacia.preProcessXml(). Opción no disponible. las opciones disponibles son: \n\t Consulta de todas las dispensaciones de la farmacia. \n\t Consulta de dispensaciones del farmaceutico que realiza la consulta";
			logger.error(msg);
			throw new APIException("9990115", msg, "Los datos del farmaceutico no coinciden con el id farmaceutico de la peticion de entrada","API");				
		}
		// The identifier is always removed. The NCD receives only TodasEnFarmacia: true when the
		// identifier was empty, false when it matched.
		xmlNamespaceModificado = UtilXML.eliminaNodoRutaAbsoluta("/PeticionConsultaDispensacionesRealizadasFarmacia/CriterioBusqueda/IdentificadorFarmaceutico", xmlNamespaceModificado, "IdentificadorFarmaceutico");
		xmlNamespaceModificado = UtilXML.insertaNodoIn("/PeticionConsultaDispensacionesRealizadasFarmacia/CriterioBusqueda","<TodasEnFarmacia>"+todasEnFarmacia+"</TodasEnFarmacia>", xmlNamespaceModificado);
		logger.debug("GestorConsultaDispensacionesFarmacia.preProcessXml() XML de envio al NCD con namespace modificado " + Util.prettyPrint(xmlNamespaceModificado));		
		// Validation runs on the final rewritten XML, which is the one returned for sending.
		llamaValidator(xmlNamespaceModificado,"validacion.api.interno");
		return xmlNamespaceModificado;
	}

	/** 
	 * Metodo con el que se genera el xml de la respuesta en caso de error.
	 * @param e la excepcion producida
	 * @return el xml de la respuesta de error
	 */
	@Override
	public String getXMLError(APIException e) {
		// Error responses use the v1_0 namespace and schema, and each version subclass overrides
		// this.
		return e.getXmlError("tipoRespuestaConsultaDispensacionesRealizadasFarmacia",
				"http://NCD/eReceita/request/peticionesyrespuestas/" +
				"RespuestaConsultaDispensacionesRealizadasFarmacia/v1_0", 
				getSchemaLocationDeRespuesta(
						"RespuestaConsultaDispensacionesRealizadasFarmacia_1.0.xsd"));
	}

	@Override
	public String getName(){
		return "GestorConsultaDispensacionesFarmacia";
	}

}
