package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Node;

public class GestorEnvioOrigenPaciente extends GestorSinFirmaFarmaceutico {

	/**
	 * Builds the message for the NCD: fills in defaults, checks receivers, adds the header,
	 * replaces the sender with the pharmacist, switches the namespace and validates. Returns the
	 * XML to send.
	 */
	@Override
	public Object preProcessXml() throws APIException {
		
		String xmlConCabecera = null;
		
		operation = "consultaEnvioOrigenPaciente";
		fillFarmaceuticoVO();
		// Asignar IdTx.
		infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());

		// obter nome e versión do Gestor da farmacia (SW interacciona coa API).
		String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
				"//Software/FabricanteProducto", false);
		String fabricanteVersion = UtilXML.recuperaDatoXPath(
				xmlVO.getXml(), "//Software/Version", false);
		String esquema = xmlVO.getEsquema();

		// Se obtiene desde el xml entrada
		APIServerSocket.fabricanteAGF = fabricanteNombre;
		// These fields are static, so the last request processed sets them for the whole process.
		APIServerSocket.versionAGF = fabricanteVersion;

		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);
		// Without a version in the request, the VersionEsquemaAGF already held is kept.
		if (xmlVO.getVersion() != null) {
			infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
		}

		/*
		 * Se añade la FechaEmision con la fecha actual si no viene en el xml
		 * de entrada.
		 */
		String path = "//Ambito";
		/* trabajo con el xml entrada */
		if (!UtilXML.existeElemento(xmlVO.getXml(), "//FechaEmision")) {
			// Only added when the request has no FechaEmision, so a date sent in is kept. The
			// format comes from pds.formato.fecha.
			String laFechaEmision = new String("<FechaEmision>"
					+ Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"))
					+ "</FechaEmision>");
			String xmlmodificado = UtilXML.insertaNodo(path, laFechaEmision,
					xmlVO.getXml(), 1);
			xmlVO.setXml(xmlmodificado);
			logger.debug("GestorEnvioOrigenPaciente.preProcessXml(). xmlconFechaEmision="
					+ Util.prettyPrint(xmlmodificado));
		}

		// Todos los AgenteReceptor deben tener TipoAgente Facultativo.
		path = "//AgenteReceptor";
		List listaConfirmaciones = UtilXML.selectElementsByName(path,
				xmlVO.getXml());
		Iterator it = listaConfirmaciones.iterator();
		// Recorro cada elemento de la lista
		String valor = null;
		String valor2 = null;
		// The check is exact and case-sensitive, and the first receiver with another value stops
		// the request. A request with no AgenteReceptor passes.
		while (it.hasNext()) {
			Node node = (Node) it.next();

			valor = UtilXML.recuperaDatoXPath(node.asXML(),
					"//TipoAgente", true);
			if (!valor.equals("Facultativo")) {
				String msg = "GestorEnvioOrigenPaciente.preProcessXml(). No se ha podido validar: El elemento /AgenteReceptor/TipoAgente tiene que tomar el valor Facultativo";
				logger.error(msg);
				throw new APIException(msg);
			}

		}

		logger.debug("GestorEnvioOrigenPaciente.preProcessXml() ");

		// Se añade la cabecera del NCD.
		xmlConCabecera = addNCDHeader();

		// Eliminar los datos del AgenteEmisor por si vienen informados, y
		// despues los inyectamos mas abajo
		xmlConCabecera = UtilXML.eliminaNodoRutaAbsoluta(
				"/tipoPeticionEnvioOrigenPaciente/Mensaje/DatosMensaje/AgenteEmisor/TipoAgente",
				xmlConCabecera, "TipoAgente");
		xmlConCabecera = UtilXML.eliminaNodoRutaAbsoluta(
				"/tipoPeticionEnvioOrigenPaciente/Mensaje/DatosMensaje/AgenteEmisor/IdentificadorAgente",
				xmlConCabecera, "IdentificadorAgente");
		xmlConCabecera = UtilXML.eliminaNodoRutaAbsoluta(
				"/tipoPeticionEnvioOrigenPaciente/Mensaje/DatosMensaje/AgenteEmisor/Nombre",
				xmlConCabecera, "Nombre");
		xmlConCabecera = UtilXML.eliminaNodoRutaAbsoluta(
				"/tipoPeticionEnvioOrigenPaciente/Mensaje/DatosMensaje/AgenteEmisor/Apellidos",
				xmlConCabecera, "Apellidos");

		// Inyectar el AgenteEmisor con datos del farmaceutico:
		String tipoAgente = "<TipoAgente>Farmaceutico</TipoAgente>";
		// Sender fields always come from the pharmacist data, never from the request, so the
		// removals above must run before these inserts.
		String idAgente = "<IdentificadorAgente>"
				+ farmaceutico.getNumeroColegiado()
				+ "</IdentificadorAgente>";
		String nombre = "<Nombre>" + farmaceutico.getNombreFarmaceutico()
				+ "</Nombre>";
		String apellidos = "<Apellidos>" + farmaceutico.getApellidos()
				+ "</Apellidos>";

		// Elemento <TipoAgente> con valor Farmaceutico
		xmlConCabecera = UtilXML.insertaNodoIn(
				"/tipoPeticionEnvioOrigenPaciente/Mensaje/DatosMensaje/AgenteEmisor",
				tipoAgente, xmlConCabecera);
		// Elemento <IdentificadorAgente> con el numero de colegiado
		xmlConCabecera = UtilXML.insertaNodoIn(
				"/tipoPeticionEnvioOrigenPaciente/Mensaje/DatosMensaje/AgenteEmisor",
				idAgente, xmlConCabecera);
		// Elemento <Nombre>
		xmlConCabecera = UtilXML.insertaNodoIn(
				"/tipoPeticionEnvioOrigenPaciente/Mensaje/DatosMensaje/AgenteEmisor",
				nombre, xmlConCabecera);
		// Elemento <Apellidos>
		xmlConCabecera = UtilXML.insertaNodoIn(
				"/tipoPeticionEnvioOrigenPaciente/Mensaje/DatosMensaje/AgenteEmisor",
				apellidos, xmlConCabecera);

		logger.debug("GestorEnvioOrigenPaciente.preProcessXml() XML de envio al NCD con cabecera"+ Util.prettyPrint(xmlConCabecera));
		/* Cambio del namespace de la API al del PDS */
		
		String xmlNamespaceModificado = cambiarNamespaceAPItoPDS(xmlConCabecera);
		// Validation below runs on the namespaced XML, the same string that is returned, so an
		// invalid message throws here.
		logger.debug("GestorEnvioOrigenPaciente.preProcessXml() XML de envio al NCD con namespace modificado "+ Util.prettyPrint(xmlNamespaceModificado));

		/* Validar mensaje con nuestro XSD */
		llamaValidator(xmlNamespaceModificado, "validacion.api.interno");		
		logger.debug("GestorEnvioOrigenPaciente.preProcessXml() :fin llamada validar");
		
		return xmlNamespaceModificado;
	}

	@Override
	public String getXMLError(APIException e) {
		// Error replies use the 1.0 response schema. Versioned subclasses override this.
		return (e
				.getXmlError(
						"tipoRespuestaEnvioOrigenPaciente",
						"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaEnvioOrigenPaciente/v1_0",
						getSchemaLocationDeRespuesta("RespuestaEnvioOrigenPaciente_1.0.xsd")));
	}

	@Override
	public String getName() {
		return "GestorEnvioOrigenPaciente";
	}

}
