/*
 * Prepares the pending-signature dispensation query sent to the NCD and checks the NCD's answer.
 * preProcessXml fills the pharmacist data, derives a transaction id, copies the software maker and
 * version from the request into shared static fields of APIServerSocket and into infoPeticionVO,
 * adds the NCD header, swaps the namespace, then turns the mandatory FiltraPorFarmaceutico flag
 * into an inverted TodasEnFarmacia element before validating. postProcessXml strips
 * LocalizacionCupon, records every returned dispensation in the shared cache and rejects the
 * answer when a flagged product lacks FuenteDatos. construyeCabecera builds a header by inserting
 * nodes next to the Software element.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.FarmaceuticoVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Node;

public class GestorConsultaDispensacionesPendientesFirma extends GestorSinFirmaFarmaceutico {
	static Logger logger = Logger.getLogger(GestorConsultaDispensacionesPendientesFirma.class);
	
	/**
	 * Builds the header by chaining insertions relative to //Software: Version at position 0, then
	 * an optional Idioma, IdFarmacia, IdFarmaceutico and FechaHora at position 1, each step
	 * working on the previous result.
	 */
	public String construyeCabecera(XMLDataVO xmlDataVO,FarmaceuticoVO farmaceuticoVO) throws APIException {
		String laVersion = "<Version>" + xmlDataVO.getVersion() + "</Version>";
		// The timestamp layout comes from the pds.formato.fecha property, so changing that
		// property changes what the NCD receives.
		String laFecha =  "<FechaHora>" + Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"))+"</FechaHora>";

		String elIdFarmacia="<IdFarmacia><CodigoNacionalFarmacia>" + Gestor.equipoVO.getCodigoProvincialFarmacia()+ "</CodigoNacionalFarmacia></IdFarmacia>";
		String xpath = "//Software";

		String xmlpeticion=xmlDataVO.getXml();
		String aux1 = UtilXML.insertaNodo(xpath, laVersion, xmlpeticion,0);

		String xpathidioma = "//Idioma";
		// Idioma defaults to GA only when the incoming request has no Idioma element; an existing
		// one is kept as sent.
		if (!UtilXML.existeElemento(xmlpeticion, xpathidioma) )	{
			String elIdioma = "<Idioma>GA</Idioma>";	
			aux1 = UtilXML.insertaNodo(xpath, elIdioma, aux1, 1);
		}
		String	aux2 = UtilXML.insertaNodo(xpath,elIdFarmacia,aux1,1);
		String aux3=null;
		String elIdFarmaceutico="<IdFarmaceutico>"+"<NumeroColegiado>"+farmaceuticoVO.getNumeroColegiado()+
		"</NumeroColegiado>"+"<NombreFarmaceutico>"+farmaceuticoVO.getNombreFarmaceutico()+
		"</NombreFarmaceutico>"+"<Apellidos>"+farmaceuticoVO.getApellidos()+"</Apellidos>"+
		"</IdFarmaceutico>";
		aux3 = UtilXML.insertaNodo(xpath, elIdFarmaceutico, aux2, 1);
		logger.debug("GestorConsultaDispensacionesPendientesFirma.construyeCabecera() " +
				"Se ha añadido el IdFarmaceutico al xml del PDS");
		String xmlfinal = UtilXML.insertaNodo(xpath, laFecha, aux3,1);
		return xmlfinal;
	}

	/**
	 * Se usa el servicio del NCD para consultar las dispensaciones pendientes
	 * de firma. Primero se inserta la cabecera propia del API al xml que se
	 * envía.
	 * 
	 * @return El xml que se envía al NCD.
	 * @throws APIException
	 *             Si el campo FiltraPorFarmaceutico no tiene valor o el xml
	 *             no es valido
	 */
	@Override
	public Object preProcessXml() throws APIException {
		operation = "consultaDispensacionesPendientesDeFirma";
		

		fillFarmaceuticoVO();

		infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
		
		// Obtenemos los datos del software del XML de entrada
		String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
				"//Software/FabricanteProducto", false);
		String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
				"//Software/Version", false);
		String esquema = xmlVO.getEsquema();

		// These static fields are shared by every handler, so each request overwrites the values
		// left by the previous one.
		APIServerSocket.fabricanteAGF = fabricanteNombre;
		APIServerSocket.versionAGF = fabricanteVersion;

		infoPeticionVO.setNombreAGF(fabricanteNombre);
		infoPeticionVO.setVersionAGF(fabricanteVersion);
		infoPeticionVO.setEsquemaAGF(esquema);

		// With no schema version in the request, infoPeticionVO keeps whatever version it already
		// held.
		if (xmlVO.getVersion() != null) {
			infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
		}
		logger.debug("consultaDispensacionesPendientesDeFirma.preProcessXml() Inicio.");
	
		String xmlConCabecera= addNCDHeader();
		// The flag is read from the header-augmented XML before the namespace change, since the
		// later absolute paths only apply after cambiarNamespaceAPItoPDS.
		String filtraPorFarmaceutico = UtilXML.recuperaDatoXPath(xmlConCabecera,"//FiltraPorFarmaceutico");
		logger.debug("consultaDispensacionesPendientesDeFirma.preProcessXml(). Valor del campo filtraPorFarmaceutico:" + filtraPorFarmaceutico);
		logger.debug("consultaDispensacionesPendientesDeFirma.preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlConCabecera));
	
		String xmlNamespaceModificado = cambiarNamespaceAPItoPDS(xmlConCabecera);
		
		// A missing, empty or blank flag fails with code 9990101 and nothing is sent.
		if (filtraPorFarmaceutico!=null && !filtraPorFarmaceutico.trim().equals("")){
			
			// The value is inverted: "true" (any case) gives TodasEnFarmacia false, so only this
			// pharmacist's dispensations are asked for; any other non-blank value, such as "false"
			// or "1", gives true.
			this.validarFarmaceutico=(filtraPorFarmaceutico.equalsIgnoreCase("true")?"false":"true");		
			// The flag node is removed before TodasEnFarmacia is added under CriterioBusqueda, so
			// the outgoing XML carries exactly one of the two.
			xmlNamespaceModificado = UtilXML.eliminaNodoRutaAbsoluta("/PeticionConsultaDispensacionesPendientesDeFirma/FiltraPorFarmaceutico", xmlNamespaceModificado, "FiltraPorFarmaceutico");
			xmlNamespaceModificado = UtilXML.insertaNodoIn("/PeticionConsultaDispensacionesPendientesDeFirma/CriterioBusqueda","<TodasEnFarmacia>"+this.validarFarmaceutico+"</TodasEnFarmacia>", xmlNamespaceModificado);
			logger.debug("GestorConsultaDispensacionesFarmacia.preProcessXml() XML de envio al NCD con namespace modificado " + Util.prettyPrint(xmlNamespaceModificado));		
			llamaValidator(xmlNamespaceModificado,"validacion.api.interno");
			return xmlNamespaceModificado;
		}else{
			String msg = "consultaDispensacionesPendientesDeFirma.preProcessXml(). El campo filtraPorFarmaceutico no tiene valor. Este campo es obligatorio ";
			logger.error(msg);
			throw new APIException("9990101",msg, "API");			
		}
	}
	
	@Override
	public Object postProcessXml(Object xml) throws APIException {
		String xmlModificado = null;
		
		// El nodo LocalizacionCupon se elimina del xml de respuesta.
		String path = "/Dispensacion/LocalizacionCupon";
		xmlModificado = UtilXML.eliminaNodo(path, (String)xml, "LocalizacionCupon");		
		logger.debug("GestorConsultaDispensacionesPendientesFirma.postProcessXml(). xmlconLocalizacionCuponeliminado="+Util.prettyPrint(xmlModificado));
		String codigoDispensacion;		  
		
		// Dispensations are read from the unmodified response; only codes and flags are taken from
		// them, so the missing LocalizacionCupon does not matter here.
		List listaConfirmaciones = UtilXML.selectElementsByName("//Dispensacion", (String)xml);
		Iterator it = listaConfirmaciones.iterator();
		String valor1 = null;
		String valor2 = null;
		while(it.hasNext()){
			Node node = (Node)it.next();
			codigoDispensacion = UtilXML.recuperaDatoXPath(node.asXML(), "//CodigoDispensacion", true);
			logger.debug("<CACHE> dispensaciones/colegiado. Se añade "+codigoDispensacion+"/"+numeroColegiado);
			// Each code is cached with the current colegiado and the card slot; entries already
			// added stay in the cache when a later dispensation fails the check below.
			Gestor.cache.addDispensacion(codigoDispensacion,numeroColegiado, cardMaster.idSlot);
			
			valor1 = UtilXML.recuperaDatoXPath(node.asXML(), "//ProductoDispensado/EsPsicotropo", true);
			valor2 = UtilXML.recuperaDatoXPath(node.asXML(), "//ProductoDispensado/EsEstupefaciente", true);
			// Example: EsPsicotropo "1" with EsEstupefaciente "false" and no FuenteDatos inside
			// this dispensation throws; the same product with FuenteDatos present passes.
			if ((valor1.equals("true") || valor1.equals("1") ||
				    valor2.equals("true") || valor2.equals("1")) &&
				     !UtilXML.existeElemento(node.asXML(), "//Dispensacion//FuenteDatos")) {
				    String msg = "GestorConsultaDispensacionesPendientesFirma.postProcessXml(). No se ha podido validar: El elemento /Dispensacion/FuenteDatos es obligatorio en este caso, pero no existe o está vacío en el xml recibido";
				    logger.error(msg);
				    throw new APIException(msg);
				   }
		}
		// The superclass receives the XML without LocalizacionCupon.
		return super.postProcessXml(xmlModificado);
	}
	
	/** 
	 * Metodo con el que se genera el xml de la respuesta en caso de error.
	 * @param e la excepcion producida
	 * @return el xml de la respuesta de error
	 */
	@Override
	public String getXMLError(APIException e)
	{
		// The base handler answers errors with the v1_0 namespace and schema; each versioned
		// subclass overrides this with its own.
		return e.getXmlError("tipoRespuestaConsultaDispensacionesPendientesDeFirma",
			"http://NCD/eReceita/request/peticionesyrespuestas/" +
			"RespuestaConsultaDispensacionesPendientesDeFirma/v1_0", 
			getSchemaLocationDeRespuesta(
					"RespuestaConsultaDispensacionesPendientesDeFirma_1.0.xsd"));
	}
	
	@Override
	public String getName(){
		return "GestorConsultaDispensacionesPendientesFirma";
	}
	
}
