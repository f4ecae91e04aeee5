/*
 * Builds the XML request for the version 3.0 dispensation registration call from the caller's
 * original XML, and turns API errors into a 3.0 error response. createXMLPeticion copies the
 * header and patient data and reads the Firmar flag once. It then walks every RegistroDispensacion
 * element, appending one block per element through createRegistroDispensacion and filling
 * dispensacionesVO at the same index. The 4.0 subclass changes FichXsdVersion after this
 * constructor and overrides the per-record block, so it reuses this whole request flow.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.DispensacionVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Node;

public class GestorRegistroDispensacion_eReceita3_0 extends
		GestorRegistroDispensacion_eReceita2_0 {

	public void setXmlVO(XMLDataVO xmlVO) throws APIException {
			this.xmlVO = xmlVO;
			
			// The identification step runs on every assignment, after the new VO has been stored
			// in the field.
			this.identificacionFuenteDatosQ4();
				
	}
	
	public GestorRegistroDispensacion_eReceita3_0() {
		super();
		// Set after super() so it replaces the parent's value; it is spliced into the request's
		// schemaLocation, e.g. PeticionRegistroDispensacion_eReceita_3.0.xsd.
		FichXsdVersion = "3.0";
	}
	
	public Object postProcessXml(Object xml) throws APIException {
		return super.postProcessXml(xml);

	}
	
	
	public String createXMLPeticion() throws APIException {
		logger.debug("GestorRegistroDispensacion_eReceita2_0.preProcessXml()");
		
		String pathToRootElement = "";

		String xml = "";
		try {
			// Every XPath below is prefixed with the original document's own root name, so the
			// input may use any root element.
			pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

			// Only FabricanteProducto and Version are required (true); Idioma and the four patient
			// fields are optional (false).
			xml += "<?xml version=\"1.0\"?>"+
						"<tns:tipoPeticionRegistroDispensacion_eReceita xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionRegistroDispensacion_eReceita_"+FichXsdVersion+".xsd\">" +						
					"<Cabecera>" +
						"<Software>"+ 
							UtilXML.construyeElemento("FabricanteProducto", xmlOriginal,pathToRootElement+"/Cabecera/Software/FabricanteProducto", true)+
								UtilXML.construyeElemento("Version", xmlOriginal,pathToRootElement+"/Cabecera/Software/Version", true) +
						"</Software>"+
						UtilXML.construyeElemento("Idioma", xmlOriginal, pathToRootElement+"/Cabecera/Idioma", false)+
					"</Cabecera>"+
					"<IdentificacionPaciente>"+
						UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement+"/IdentificacionPaciente/PIN", false)+ 
						UtilXML.construyeElemento("FuenteDatos", xmlOriginal , pathToRootElement+"/IdentificacionPaciente/FuenteDatos", false)+
						UtilXML.construyeElemento("Documento", xmlOriginal,  pathToRootElement+"/IdentificacionPaciente/Documento", false)+
						UtilXML.construyeElemento("TipoDocumento", xmlOriginal,  pathToRootElement+"/IdentificacionPaciente/TipoDocumento", false)+
					"</IdentificacionPaciente>";
	} catch (es.seltedor.cofag.api.exceptions.APIException e) {
		// An APIException from the copy is rethrown with its code reset to 9990100; any other
		// exception is logged with its stack trace and replaced by code 9990111.
		e.setCodigo("9990100", "API");
		throw e;
	} catch (Exception e1) {
		String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n"+Util.stack2string(e1);
		logger.debug(msg);
		throw new APIException("9990111",msg,"API");
	}
	
		// Veo si la petición tiene que firmarse
		String hayquefirmar = UtilXML.recuperaDatoXPath(xmlOriginal,pathToRootElement+"/Firmar");
		Boolean firmar = false;
		// The match is exact and case-sensitive: "true" or "1" turn signing on, while "TRUE", "0"
		// or "false" leave it off. The PIN is requested here at most once per request, before any
		// record is built.
		if (hayquefirmar.equals("true") || hayquefirmar.equals("1")) {
			// Solicito el PIN si hay que firmar
			solicitarPin();
			firmar = true;
		}

		// Recojo la lista de registros de dispensación pasados en la petición XML 
		List listaRegistrosOriginal = null;
		try {
			String pathRegistroDispensacion = pathToRootElement+"/RegistroDispensacion";
			listaRegistrosOriginal = UtilXML.selectElementsByName(pathRegistroDispensacion, xmlOriginal);
		} catch (APIException e) {
			e.setCodigo("9990100", "API");
			throw e;
		}
		
		// Genero el array de dispensacionVO de la petición original de esta versión
		// en la posicion de cada VO,guardo los ids y datos adicionales de la petición necesarios posteriormente
		this.dispensacionesVO = new DispensacionVO[listaRegistrosOriginal.size()];
		
		// For 3 RegistroDispensacion elements the array has length 3 and cont runs 0, 1, 2, so
		// dispensacionesVO[i] matches the i-th block appended to xml; both are built from the same
		// node and flag.
		int cont = 0;
		Iterator it = listaRegistrosOriginal.iterator();
		Server.tLogger.info("Nro dispensaciones "+listaRegistrosOriginal.size());
		// Recorro la lista mientras voy sustituyendo los campos por los definidos en el XSD
		try {
			while (it.hasNext()) {
				Node node = (Node)it.next();
				xml += createRegistroDispensacion(node, firmar);
				
				this.dispensacionesVO[cont] = createDispensacionVO(node, firmar);
				cont++;
			}

			// The root closes only after the loop, so a failure in any record throws instead of
			// returning a partial request.
			xml += "</tns:tipoPeticionRegistroDispensacion_eReceita>";
			return xml;
		
		} catch (APIException e) {
			// APIExceptions from the records keep their own code; only other exceptions become
			// 9990111.
			throw e;
		} catch (Exception e) {
			String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n"+Util.stack2string(e);
			logger.debug(msg);
			throw new APIException("9990111",msg,"API");
		}

	}
	
	public String getXMLError(APIException e) {
		// Error responses carry the 3.0 response namespace and schema file.
		return e.getXmlError("tipoRespuestaRegistroDispensacion_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacion_eReceita/v3_0", getSchemaLocationDeRespuesta("RespuestaRegistroDispensacion_eReceita_3.0.xsd"));
	}



}
