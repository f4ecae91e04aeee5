/*
 * Builds the two forms of the pending-prescription query and pulls the prescription id and the
 * outcome from the replies. The summary form asks for short info on every pending prescription of
 * a patient. The detailed form adds an IdReceta criterion and asks for full info. Both use the
 * same namespace and schema file, version 1.3.
 */
package es.seltedor.cofag.qa.builders;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;

public class ConsultaBuilder {
	
	/**
	 * Carries only the patient code, with InfoCompleta false. The reply holds RecetaInfoCorta
	 * entries, from which getIdReceta reads the identifier.
	 */
	public static String getConsultaResumida(String CIP){
		
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<tns:tipoPeticionConsultaRecetasPendientes "+
				"xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionConsultaRecetasPendientes/v1_3\" "+
				"xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "+
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
				"xsi:schemaLocation=\"PeticionConsultaRecetasPendientes_1.3.xsd\"> "+
				"<Cabecera>"+
				"<Software>"+
				"<FabricanteProducto>Seltedor API QA.</FabricanteProducto>"+
				"<Version>0.0</Version>"+
				"</Software>"+
				"<Idioma>ES</Idioma>"+
				"</Cabecera>"+
				"<IdentificacionPaciente>"+
				"<CIP>"+CIP+"</CIP>"+
				"</IdentificacionPaciente><CriterioBusqueda>"+
				"<InfoCompleta>false</InfoCompleta>"+
				"<IncluirDenegadasHomologacion>false</IncluirDenegadasHomologacion>"+
				"</CriterioBusqueda>"+
				"</tns:tipoPeticionConsultaRecetasPendientes>";
	}
	
	
	/**
	 * Matches the summary request except for the IdReceta criterion and InfoCompleta true. Its
	 * reply contains the RecetaInfoCompleta element that QAClient reads for the dispensation and
	 * cancellation data. Both arguments are inserted unescaped.
	 */
	public static String getConsultaDetallada(String CIP, String idReceta){
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<tns:tipoPeticionConsultaRecetasPendientes "+
				"xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionConsultaRecetasPendientes/v1_3\" "+
				"xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "+
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
				"xsi:schemaLocation=\"PeticionConsultaRecetasPendientes_1.3.xsd\"> "+
				"<Cabecera>"+
				"<Software>"+
				"<FabricanteProducto>Seltedor API QA.</FabricanteProducto>"+
				"<Version>0.0</Version>"+
				"</Software>"+
				"<Idioma>ES</Idioma>"+
				"</Cabecera>"+
				"<IdentificacionPaciente>"+
				"<CIP>"+CIP+"</CIP>"+
				"</IdentificacionPaciente><CriterioBusqueda>"+
				"<IdReceta>"+idReceta+"</IdReceta>"+
				"<InfoCompleta>true</InfoCompleta>"+
				"<IncluirDenegadasHomologacion>false</IncluirDenegadasHomologacion>"+
				"</CriterioBusqueda>"+
				"</tns:tipoPeticionConsultaRecetasPendientes>";
	}
	
	/**
	 * Turns an empty identifier into null, so callers need only a null check. QAClient stops the
	 * run with "KO#" on null.
	 */
	public static String getIdReceta(String respuesta) 
			throws APIException{
		
		String id = UtilXML.recuperaDatoXPath(respuesta,"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCorta/IdentificadorReceta", false);
		if (id.equals("")) return null;  //ALGO HABRA MAL
		return id;
	}
	
	/**
	 * Returns "[code] [description]" from RespuestaOperacion under the root element
	 * tipoRespuestaConsultaRecetasPendientes.
	 */
	public static String getResultado(String respuesta) 
		throws APIException{
	
		String codigo = UtilXML.recuperaDatoXPath(respuesta,"/tipoRespuestaConsultaRecetasPendientes/RespuestaOperacion/CodigoRespuesta", false);
		String desc = UtilXML.recuperaDatoXPath(respuesta,"/tipoRespuestaConsultaRecetasPendientes/RespuestaOperacion/DescripcionCorta", false);
		
		return "["+codigo+"] ["+desc+"]";
	}

	/**
	 * Extracts the same two values, but for replies whose root element is
	 * RespuestaConsultaRecetasPendientes rather than the tipo-prefixed name. With the wrong root,
	 * the paths match nothing.
	 */
	public static String getResultadoSinPrefijo(String respuesta) 
		throws APIException{
	
		String codigo = UtilXML.recuperaDatoXPath(respuesta,"/RespuestaConsultaRecetasPendientes/RespuestaOperacion/CodigoRespuesta", false);
		String desc = UtilXML.recuperaDatoXPath(respuesta,"/RespuestaConsultaRecetasPendientes/RespuestaOperacion/DescripcionCorta", false);
		
		return "["+codigo+"] ["+desc+"]";
	}
}
