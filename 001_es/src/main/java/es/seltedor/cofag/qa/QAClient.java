/*
 * Runs an end-to-end check of the prescription service: it queries the pending prescriptions of a
 * fixed patient code, fetches one of them in detail, registers a dispensation for it and then
 * cancels that dispensation. main takes a PIN from the command line, calls exec and turns its
 * "OK#" or "KO#" result into the process exit status. Each step feeds the next: the prescription
 * id from the summary query drives the detailed query, and the detailed response supplies the data
 * for both the dispensation and the cancellation. leerKeystore must run inside exec before the
 * cancellation is built, because it fills the static cn, sn and serialNumber fields that request
 * uses.
 */
package es.seltedor.cofag.qa;

import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;
import es.seltedor.cofag.qa.builders.AnulacionBuilder;
import es.seltedor.cofag.qa.builders.ConsultaBuilder;
import es.seltedor.cofag.qa.builders.DispensacionBuilder;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class QAClient {

	static Logger logger = Logger.getLogger(QAClient.class);
	
	/**
	 * Filled by leerKeystore from the subject DN of the pharmacist certificate. Each keeps "-"
	 * when its attribute is absent. Because the fields are static, a value read in one exec run
	 * stays in place for later runs.
	 */
	public static String cn = "-";
	public static String sn = "-";
	public static String serialNumber = "-";
	/**
	 * Patient code sent in every request of the run.
	 */
	public static final String CIP = "000101FPIR0011";
	
	
	public static void main(String[] args) {

		// The first argument is the PIN that both the dispensation manager and the cancellation
		// manager receive. A missing or empty PIN ends the process with status 1 before anything
		// is sent.
		if (args == null || args.length == 0 || args[0].equals("")){
			System.out.println("Debe escribir el pin del usuario como parametro en la invocacion de la API");
			logger.error("Debe escribir el pin del usuario como parametro en la invocacion de la API");
			System.exit(1);
		}
			
		String r = QAClient.exec(new ArrayList<String>(), args[0]);
		logger.info(r);		
		// A null result, or any "KO#" in it, gives exit status 1. Anything else gives 0.
		if (r == null || r.indexOf("KO#")!=-1)System.exit(1);
		
		System.exit(0);

	}

	/**
	 * Runs the same flow with a literal default PIN.
	 */
	public static String exec(ArrayList<String> resultados){
		return exec( resultados,  "1111");
	}
	/**
	 * Adds a progress line to resultados after each step that completes. Returns a report that
	 * starts with "OK#" when all four calls finish, or "KO#" with the exception text plus whatever
	 * step results were gathered. The resp* strings live outside the try so the error report can
	 * show partial progress.
	 */
	public static String exec(ArrayList<String> resultados, String dapin){
		
		String res = "";
		
		Object xmlRespuestaConsultaDetallada = null;
		Object xmlRespuestaDispensacion = null;
		Object xmlRespuestaAnulacion = null;
		
		
		String respConsultaRpendientes = "";
		String respConsulta = "";
		String respDispensacion = "";
		String respAnulacion = "";
		
		String codigoNacionalFarmacia = "";
		
		QAGestorConsulta gestorConsulta = new QAGestorConsulta();
		QAGestorDispensacion gestorDispensacion = new QAGestorDispensacion(dapin);
		QAGestorAnulacion gestorAnulacion = new QAGestorAnulacion(dapin);
		
		
		try {
			
			// The provider and the log4j configuration are set up before any keystore or logging
			// work. Security.addProvider returns -1 when the provider is already installed, so
			// repeated runs add no duplicate.
			Security.addProvider(new BouncyCastleProvider());
			PropertyConfigurator.configure(Conf.getLog4jProperties());

			// Must come before the cancellation request is built, since it sets cn, sn and
			// serialNumber.
			leerKeystore();
			
			
			// CONSULTA PENDIENTES
			
			String consulta = ConsultaBuilder.getConsultaResumida(CIP);
			logger.debug("consulta:\n " + Util.prettyPrint(consulta));

			// Each request is paired with its schema version and XSD file name before the manager
			// runs it.
			gestorConsulta.setXmlVO(new XMLDataVO(consulta,"1.3","PeticionConsultaRecetasPendientes_1.3.xsd"));

			long inicioResumida = new Date().getTime();
			Object xmlRespuestaConsulta = gestorConsulta.exec();
			// The pharmacy code is read from the manager after the summary query and reused later
			// as the dispensing pharmacy in the cancellation.
			codigoNacionalFarmacia = gestorConsulta.elcodigodelafarmacia;
			long finResumida = new Date().getTime();
			// Elapsed milliseconds become seconds before formatting, e.g. 1530 ms gives 1.53.
			double segundos = (double)(finResumida - inicioResumida)/(double)1000;
			String tiempoResumida = Util.formatter.format(segundos); 			

			logger.debug("respuesta xml consulta resumida:\n " + xmlRespuestaConsulta);

			respConsultaRpendientes = ConsultaBuilder.getResultado((String)xmlRespuestaConsulta);
			resultados.add("Consulta recetas pendientes:....." + respConsultaRpendientes);
			
			String idReceta = ConsultaBuilder.getIdReceta((String)xmlRespuestaConsulta);
			respConsulta = "[" + idReceta+ "][" + ConsultaBuilder.getResultado((String)xmlRespuestaConsulta);
			resultados.add("Consulta receta:....." + respConsulta);
			// If the summary response yields no prescription id, the run stops here with "KO#" and
			// the raw response, before any dispensation is attempted. resultados already holds
			// both query lines at this point.
			if (idReceta == null){
				res = "KO#" + "La perticion de consulta de recetas pendientes no devuelve recetas que dispensar: \n\n"+ xmlRespuestaConsulta;
				return res;
			}
			
			// CONSULTA DETALLADA
			
			String consultaDetallada = ConsultaBuilder.getConsultaDetallada(CIP, idReceta);

			// The same manager is reused; only its request changes, while the schema stays the
			// same as for the summary query.
			gestorConsulta.setXmlVO(new XMLDataVO(consultaDetallada,"1.3","PeticionConsultaRecetasPendientes_1.3.xsd"));
			
			long inicioDetallada = new Date().getTime();
			xmlRespuestaConsultaDetallada = gestorConsulta.exec();
			long finDetallada = new Date().getTime();
			segundos = (double)(finDetallada - inicioDetallada)/(double)1000;
			String tiempoDetallada = Util.formatter.format(segundos); 			
			logger.debug("respuesta xml consulta detallada:\n " + xmlRespuestaConsultaDetallada);

			
			
			// DISPENSACION 

			String xmlDispensacion = DispensacionBuilder.getDispensacion( CIP,  idReceta,  (String)xmlRespuestaConsultaDetallada);

			// The dispensation builder takes the prescription details from the detailed response.
			gestorDispensacion.setXmlVO(new XMLDataVO(xmlDispensacion,"1.5","PeticionRegistroDispensacion_eReceita_1.5.xsd"));
			
			long inicioDispensacion = new Date().getTime();
			xmlRespuestaDispensacion = gestorDispensacion.exec();
			long finDispensacion = new Date().getTime();
			segundos = (double)(finDispensacion - inicioDispensacion)/(double)1000;
			String tiempoDispensacion = Util.formatter.format(segundos); 			
			logger.debug("respuesta xml dispensacion:\n " + xmlRespuestaDispensacion);

			// The id and timestamp of the new dispensation are what identify it in the
			// cancellation request.
			String idDispensacion =  UtilXML.recuperaDatoXPath((String)xmlRespuestaDispensacion, "/tipoRespuestaRegistroDispensacion_eReceita/ConfirmacionRegistroDispensacion/IdDispensacion");
			String fechaDispensacion =  UtilXML.recuperaDatoXPath((String)xmlRespuestaDispensacion, "/tipoRespuestaRegistroDispensacion_eReceita/ConfirmacionRegistroDispensacion/RespuestaOperacion/FechaHora"); 

			respDispensacion = "[" + idDispensacion + "]" +  DispensacionBuilder.getResultado((String)xmlRespuestaDispensacion);
			resultados.add("Dispensacion receta:....." + respDispensacion);
			
			
			// ANULACION 
			
			String tipoReceta = UtilXML.recuperaDatoXPath((String)xmlRespuestaConsultaDetallada, "/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionReceta/TipoReceta" , false);
			// Product code, name and package count for the cancellation come from the detailed
			// query, not from the dispensation response.
			String codigoNacional = UtilXML.recuperaDatoXPath((String)xmlRespuestaConsultaDetallada, "/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionPrescripcion/ElementoPrescrito/CodigoNacional" , false);
			String nombreProducto = UtilXML.recuperaDatoXPath((String)xmlRespuestaConsultaDetallada, "/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionPrescripcion/ElementoPrescrito/NombreElemento" , false);
			String nroEnvases = UtilXML.recuperaDatoXPath((String)xmlRespuestaConsultaDetallada, "/tipoRespuestaConsultaRecetasPendientes/ListaRecetasPendientes/RecetaInfoCompleta/InformacionReceta/InformacionTratamiento/NumeroEnvases" , false);

			logger.info("cip : " + CIP);
			logger.info("idDispensacion : " + idDispensacion);
			logger.info("fechaDispensacion : " + fechaDispensacion);
			logger.info("tipoReceta : " + tipoReceta);
			logger.info("serialNumber : " + serialNumber);
			logger.info("cn : " + cn);
			logger.info("sn : " + sn);
			logger.info("codigoNacional : " + codigoNacional);
			logger.info("nombreProducto : " + nombreProducto);
			logger.info("nroEnvases : " + nroEnvases);
			
			
			
			// Argument order matters: serialNumber from the certificate fills the
			// collegiate-number slot, cn the first name and sn the surnames. The literal "motivo"
			// is sent as the reason.
			String xmlAnulacion = AnulacionBuilder.getXmlAnulacion(CIP, idDispensacion, fechaDispensacion, "motivo", tipoReceta,serialNumber,cn,sn, codigoNacionalFarmacia, codigoNacional, nombreProducto, nroEnvases); 

			gestorAnulacion.setXmlVO(new XMLDataVO(xmlAnulacion,"1.2","PeticionAnularDispensacion_1.2.xsd"));
			
			long inicioAnulacion = new Date().getTime();
			xmlRespuestaAnulacion = gestorAnulacion.exec();
			long finAnulacion = new Date().getTime();
			segundos = (double)(finAnulacion - inicioAnulacion)/(double)1000;
			String tiempoAnulacion = Util.formatter.format(segundos); 			
			logger.debug("respuesta xml anulacion:\n " + xmlRespuestaAnulacion);

			respAnulacion = "[" + idDispensacion + "]" + AnulacionBuilder.getResultado((String)xmlRespuestaAnulacion);
			resultados.add(respAnulacion);
		
			// The success report lists each step's result followed by its duration in seconds.
			res =  "OK#\n\n" + 
					"Resultado de la prueba API\n\n" + 
					"----------------\n\n" +    
					"Consulta recetas pendientes:\n" + 
					respConsultaRpendientes + ". t: " + tiempoResumida + " sg \n\n" +
					"Consulta detalle receta:\n" + 
					respConsulta + ". t: " + tiempoDetallada + " sg \n\n" +
					"Dispensación receta:\n" + 
					respDispensacion + ". t: " + tiempoDispensacion + " sg \n\n" +					
					"Anulación dispensación:\n" + 		
					respAnulacion + ". t: " + tiempoAnulacion + " sg \n\n";
			

		} catch (Exception e) {				
			// Any exception from any step lands here. Durations are left out, and steps that were
			// never reached show empty strings.
			res =  "KO#\n\n" + 
					"Error en prueba API \n\n" +					
					"----------------\n\n" + 
					e + "\n\n" +
					"Consulta recetas pendientes:\n" + 
					respConsultaRpendientes + "\n\n" +
					"Consulta detalle receta:\n" + 
					respConsulta + "\n\n" +
					"Dispensación receta:\n" + 
					respDispensacion + "\n\n" +					
					"Anulación dispensación:\n" + 		
					respAnulacion + "\n\n";			
		}
	
	return res;
	
	}
	


	/**
	 * Opens two JKS keystores from paths relative to the working directory: the API keystore with
	 * a password taken from configuration and the pharmacist keystore with a literal one. It then
	 * reads the pharmacist certificate under a fixed alias. If that alias is absent, farmCert is
	 * null and getSubjectDN throws, which exec reports as "KO#".
	 */
	public  static void leerKeystore()  throws Exception{
					
		logger.debug("GestorSinFirmaFarmaceutico.leerKeystoreYCerts()");
		
		  //keystore pruebas desarrollo
		  String certsKeystoreFile = null;
		  String certsKeystoreType = null;
		  String certsKeystorePass = null;
		  String farmcertsKeystoreFile = null;
		  String farmcertsKeystoreType = null;
		  String farmcertsKeystorePass = null;
		  String certsAliasEquip = null;
		  String certsAliasFarmaceutico = null;
		  String certsAliasSergas = null;
		 
		farmcertsKeystoreFile = "../keystore/farmaceutico.keystore";
		farmcertsKeystoreType = "JKS";
		farmcertsKeystorePass = "1111";
		certsKeystoreFile = "../keystore/APIkeystore.keystore";
		certsKeystoreType = "JKS";
		certsKeystorePass = Conf.getProperty("certificados.keystore.pass", true);
		certsAliasEquip = "equipo";
		certsAliasSergas = "sergas";
		certsAliasFarmaceutico = "nombre apellido1 apellido2 / num:2222";

		String PASSWORD= certsKeystorePass;		  
		

		KeyStore certsKs = null;
		KeyStore farmaceuticoKs = null;

        certsKs = UtilKeyStore.getKeyStore(certsKeystoreFile, certsKeystoreType, PASSWORD);
        farmaceuticoKs = UtilKeyStore.getKeyStore(farmcertsKeystoreFile, farmcertsKeystoreType, farmcertsKeystorePass);

        
        // Del DN del certificado del farmaceutico se extraen CN, SN y SERIALNUMBER
        
        X509Certificate farmCert = (X509Certificate) farmaceuticoKs.getCertificate(certsAliasFarmaceutico);
        String dn = farmCert.getSubjectDN().toString();
        // The DN is split on commas, and each part on "=". For example, "CN=abc, SERIALNUMBER=123"
        // sets cn to "abc" and serialNumber to "123". A value containing a comma or "=" is cut at
        // that character.
        String [] parts = dn.split(",");
        for (String part : parts){
        	String [] keyValue = part.trim().split("=");
        	if (keyValue[0]!=null && keyValue[0].equalsIgnoreCase("CN"))
        		cn = keyValue[1];
        	// Both the SN and the SURNAME labels map to sn, so either rendering of the surname
        	// attribute is picked up.
        	if (keyValue[0]!=null && (keyValue[0].equalsIgnoreCase("SN") || keyValue[0].equalsIgnoreCase("SURNAME")))
        		sn = keyValue[1];
        	if (keyValue[0]!=null && keyValue[0].equalsIgnoreCase("SERIALNUMBER"))
        		serialNumber = keyValue[1];
        }
	}
	

	
	
}
