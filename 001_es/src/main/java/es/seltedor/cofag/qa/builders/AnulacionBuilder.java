/*
 * Builds the XML request that cancels a registered dispensation and reads the outcome code and
 * short description from the service's reply. QAClient fills the request from the dispensation
 * reply, the detailed prescription query and the pharmacist certificate.
 */
package es.seltedor.cofag.qa.builders;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;

public class AnulacionBuilder {



	
	
	/**
	 * Every argument is concatenated into the XML as is, with no escaping. Values must therefore
	 * already be valid element text, and a null argument appears as the text "null". The software
	 * header, Es_eReceita 1, EsImpresa true and both prices of 1 are fixed whatever the input.
	 */
	public static  String getXmlAnulacion(String cip, String codigoDispensacion,
			String fechaDispensacion, String motivo, String tipoReceta,
			String numerocolegiado,
			String nombreFarmaceutico, String apellidosFarmaceutico,
			String codigoFarmaciaDispensadora,
			String codigoNacionalProductoDispensado,
			String descripcionProductoDispensado,
			String NumeroEnvasesDispensados)
	{

		return  "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<tns:tipoPeticionAnulacionDispensacion" +

				"    xmlns:tns=\"http://NCD/eReceita/request/PeticionAnularDispensacion/v1_2\"" +
				"	  xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "+
				"	  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
				"	  xsi:schemaLocation=\"PeticionAnularDispensacion_1.2.xsd\">" +

				"   <Cabecera> "+
				"    <Software> "+
				"      <FabricanteProducto>Seltedor API QA.</FabricanteProducto> "+
				"      <Version>0.0</Version>"+
				"    </Software>"+
				"    <Idioma>ES</Idioma>"+
				"  </Cabecera>"+
				"  <IdentificacionPaciente>"+
				"    <CIP>" +cip+"</CIP>"+
				"    <FuenteDatos>manual</FuenteDatos>"+
				"  </IdentificacionPaciente>"+
				"  <CodigoDispensacion>" +codigoDispensacion+"</CodigoDispensacion>"+
				"  <FechaDispensacion>" +fechaDispensacion+"</FechaDispensacion>"+
				"  <Motivo>" +motivo+"</Motivo>"+
				"  <TipoReceta>" +tipoReceta+"</TipoReceta>"+
				"  <DatosExpedicion>"+
				"    <Es_eReceita>1</Es_eReceita>"+  //HARDCOREADO
				"    <EsImpresa>true</EsImpresa>"+  //HARDCOREADO
				"  </DatosExpedicion>"+
				"  <FarmaceuticoDispensador>"+
				"    <NumeroColegiado>" +numerocolegiado+"</NumeroColegiado>"+
				"    <NombreFarmaceutico>" +nombreFarmaceutico+"</NombreFarmaceutico>"+
				"    <Apellidos>" +apellidosFarmaceutico+"</Apellidos>"+
				"  </FarmaceuticoDispensador>"+			
				"  <CodigoFarmaciaDispensadora>" +codigoFarmaciaDispensadora+"</CodigoFarmaciaDispensadora>"+
				"  <CodigoNacionalProductoDispensado>" +codigoNacionalProductoDispensado+"</CodigoNacionalProductoDispensado>"+
				"  <DescripcionProductoDispensado>" +descripcionProductoDispensado+"</DescripcionProductoDispensado>"+
				"  <NumeroEnvasesDispensados>" +NumeroEnvasesDispensados+"</NumeroEnvasesDispensados>"+
				"  <PVPReal>1</PVPReal>"+  //HARDCOREADO
				"  <PVPAportacionPaciente>1</PVPAportacionPaciente>"+  //HARDCOREADO
				"</tns:tipoPeticionAnulacionDispensacion>";
	}

	/**
	 * Reads CodigoRespuesta and DescripcionCorta under RespuestaOperacion of the cancellation
	 * reply and returns them as "[code] [description]". QAClient prefixes this with the
	 * dispensation id.
	 */
	public static String getResultado(String respuesta) throws APIException{
		
		String codigo = UtilXML.recuperaDatoXPath(respuesta,"/tipoRespuestaAnulacionDispensacion/RespuestaOperacion/CodigoRespuesta", false);
		String desc = UtilXML.recuperaDatoXPath(respuesta,"/tipoRespuestaAnulacionDispensacion/RespuestaOperacion/DescripcionCorta", false);
		
		return "["+codigo+"] ["+desc+"]";
	}

	
}
