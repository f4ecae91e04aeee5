/*
 * Builds a dispensation-registration request XML from a pending-prescriptions response, and
 * condenses the reply to such a request into a short code-and-description string. getDispensacion
 * reads prescription and product fields from the pending-prescriptions XML using fixed XPath
 * expressions. It then splices them, together with the caller's patient code and prescription id,
 * into a fixed request template. getResultado reads the response code and short description from
 * the registration reply. The two methods share no state.
 */
package es.seltedor.cofag.qa.builders;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;

import org.apache.log4j.Logger;

public class DispensacionBuilder {
	
	/**
	 * Shared class logger; each extracted field is logged at debug level before the request is
	 * assembled.
	 */
	static Logger logger = Logger.getLogger(DispensacionBuilder.class);
	
	/**
	 * Returns the request XML, or null if any step throws, because the catch below only logs and
	 * leaves rtn unset. cip and idReceta are inserted as given; every other variable value comes
	 * from xmlRecetasPendientes. Values are concatenated raw into the template, so each must
	 * already be valid XML text content.
	 */
	public static String getDispensacion(String cip,String idReceta,String xmlRecetasPendientes){
		String rtn = null;
		try{
		
			// Every path is absolute from tipoRespuestaConsultaRecetasPendientes through
			// ListaRecetasPendientes/RecetaInfoCompleta, so the response must have that root.
			// Product fields sit under ElementoPrescrito, while package count, prescription type
			// and signature data sit under InformacionReceta.
			String idPrescripcion = UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionPrescripcion/IdentificadorPrescripcion",
			false);
			logger.debug("DispensacionBuilder. idPrescripcion: " + idPrescripcion);
			String codigoNacional = UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionPrescripcion/ElementoPrescrito/CodigoNacional",
			false);
			logger.debug("DispensacionBuilder. codigoNacional: " + codigoNacional);
			String nombreProducto = UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionPrescripcion/ElementoPrescrito/NombreElemento",
			false);
			logger.debug("DispensacionBuilder. nombreProducto: " + nombreProducto);
			String tipoProducto = UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionPrescripcion/ElementoPrescrito/TipoProducto",
			false);
			logger.debug("DispensacionBuilder. tipoProducto: " + tipoProducto);
			String esEstupefaciente =  UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionPrescripcion/ElementoPrescrito/EsEstupefaciente",
			false);
			logger.debug("DispensacionBuilder. esEstupefaciente: " + esEstupefaciente);
			String esPsicotropo =  UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionPrescripcion/ElementoPrescrito/EsPsicotropo",
			false);
			logger.debug("DispensacionBuilder. esPsicotropo: " + esPsicotropo);
			String dispensableEn =  UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionPrescripcion/ElementoPrescrito/DispensableEn",
			false);
			logger.debug("DispensacionBuilder. dispensableEn: " + dispensableEn);
			// The prescribed package count is copied unchanged into NumeroEnvasesDispensados, so
			// the request dispenses as many packages as were prescribed.
			String nroEnvases =  UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionReceta/InformacionTratamiento/NumeroEnvases",
			false);
			logger.debug("DispensacionBuilder. nroEnvases: " + nroEnvases);
			String tipoReceta = UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionReceta/TipoReceta",
			false);
			logger.debug("DispensacionBuilder. tipoReceta: " + tipoReceta);
			String docFirmaReceta = UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionReceta/DocFirmaReceta",
			false);
			logger.debug("DispensacionBuilder. docFirmaReceta: " + docFirmaReceta);
			// The signature read from FacultativoFirmador is later written into
			// FirmaFacultativoEmisor.
			String firmaFarmaceutico = UtilXML.recuperaDatoXPath(xmlRecetasPendientes,
			"/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionReceta/FacultativoFirmador/FirmaReceta",
			false);
			logger.debug("DispensacionBuilder. docFirmaReceta: " + firmaFarmaceutico);

			// Only the fields read above plus cip and idReceta vary. The document number, prices
			// and patient contribution, and the flags Firmar, Es_eReceita, EsImpresa,
			// CampanaSanitaria and DispensacionForzada, are fixed constants.
			// IdentificadorPeriodoRecetado and FirmaHomologador are left empty.
			rtn = "<?xml version=\"1.0\"?> <tns:tipoPeticionRegistroDispensacion_eReceita xmlns:tns=\"http://NCD/eReceita/request/PeticionRegistroDispensacion_eReceita/v1_5\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionRegistroDispensacion_eReceita_1.5.xsd\"> "
					+ "<Cabecera><Software><FabricanteProducto>API seltedor QA</FabricanteProducto><Version>1.0</Version></Software><Idioma>ES</Idioma></Cabecera>"
					+ "<Firmar>true</Firmar><IdentificacionPaciente><CIP>" +  cip
					+ "</CIP></IdentificacionPaciente><RegistroDispensacion><DatosDispensacion><IdentificadorPeriodoRecetado></IdentificadorPeriodoRecetado><Documento>"
					+ "<NumDocumento>H1111111</NumDocumento><TipoDocumento>DNI</TipoDocumento></Documento><ProductoDispensado><CodigoNacional>" + codigoNacional + "</CodigoNacional>"
					+ "<Prezomenor>1</Prezomenor><NombreProducto>" + nombreProducto + "</NombreProducto><TipoProducto>" + tipoProducto + "</TipoProducto>"
					+ "<EsPsicotropo>" + esPsicotropo + "</EsPsicotropo><EsEstupefaciente>" + esEstupefaciente + "</EsEstupefaciente>"
					+ "<DispensableEn>" + dispensableEn +  "</DispensableEn><PVPNomenclator>1</PVPNomenclator><PVPReal>1</PVPReal>"
					+ "<AportacionPaciente>1</AportacionPaciente></ProductoDispensado><NumeroEnvasesDispensados>" + nroEnvases + "</NumeroEnvasesDispensados>"
					+ "<ExpedicionReceta><Es_eReceita>true</Es_eReceita><EsImpresa>true</EsImpresa></ExpedicionReceta><DispensacionForzada>false</DispensacionForzada></DatosDispensacion>"
					+ "<IdPrescripcion>" + idPrescripcion + "</IdPrescripcion><IdReceta>" + idReceta + "</IdReceta><TipoReceta>" + tipoReceta  +"</TipoReceta>"
					+ "<CampanaSanitaria>false</CampanaSanitaria><DocFirmaReceta>" + docFirmaReceta + "</DocFirmaReceta>"
					+ "<FirmaFacultativoEmisor>" + firmaFarmaceutico + "</FirmaFacultativoEmisor><FirmaHomologador></FirmaHomologador></RegistroDispensacion>"
			+ "</tns:tipoPeticionRegistroDispensacion_eReceita>";
		}catch(Exception e){
			// Because the exception is swallowed here, the caller sees only a null return, not the
			// cause.
			logger.error(e);
		}
		return rtn;
	}
	
	/**
	 * Formats the reply as "[code] [description]"; for example, a code of 0 with description OK
	 * gives "[0] [OK]". Nothing is caught here, so any exception from UtilXML reaches the caller,
	 * unlike getDispensacion. If a lookup yields null, string concatenation prints the word null
	 * in its place.
	 */
	public static String getResultado(String respuesta) throws APIException{
		
		String codigo = UtilXML.recuperaDatoXPath(respuesta,
				"/tipoRespuestaRegistroDispensacion_eReceita/ConfirmacionRegistroDispensacion/RespuestaOperacion/CodigoRespuesta",
				false);
		
		String desc = UtilXML.recuperaDatoXPath(respuesta,
				"/tipoRespuestaRegistroDispensacion_eReceita/ConfirmacionRegistroDispensacion/RespuestaOperacion/DescripcionCorta",
				false);
		
		return "[" + codigo + "] [" + desc + "]";
		
	}
}
