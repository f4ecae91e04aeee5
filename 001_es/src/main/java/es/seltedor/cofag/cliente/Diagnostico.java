/*
 * Runs a series of self-checks on the client's environment and returns each result as a string
 * that starts with "OK-" or "KO-" followed by a human-readable reason in Spanish. The checks cover
 * required configuration keys, the keystore and its entries, reachability of the gateway, DNS
 * servers, an external host, the node listed in the hosts file, the local API socket, the
 * configured SOAP URL and the card sessions. Every method is static and independent, so callers
 * may run them in any order. Failure details and stack traces are appended to the shared static
 * string DiagnosticoGrafico.informeStatico, with "##" as the separator. Most methods also print to
 * standard output or standard error.
 */
package es.seltedor.cofag.cliente;

import es.seltedor.cofag.api.crypto.CardMaster3;
import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import sun.net.dns.ResolverConfiguration;

public class Diagnostico {
	
	static Logger logger = org
    .apache
    .log4j
    .Logger
    .getLogger( Diagnostico.class );


	
	/**
	 * Checks seven properties and reports only those that are null or blank, so all missing keys
	 * appear in a single result. For example, if only server.port is absent, the result is "KO-"
	 * followed by that one message and its two newlines.
	 */
	public static String diagnosisConfig() {

		String rtn = "";

		String agfSoapAddress = Conf.getProperty("AGF.soap.address");

		String serverPort = Conf.getProperty("server.port");

		String certificadosKeystoreType = Conf
				.getProperty("certificados.keystore.type");

		String certificadosKeystorePass = Conf
				.getProperty("certificados.keystore.pass");

		String certificadosKeystoreFile = Conf
				.getProperty("certificados.keystore.file");

		String certificadoAliasSergas = Conf
				.getProperty("certificados.alias.sergas");

		String certificadosAliasEquipo = Conf
				.getProperty("certificados.alias.equipo");

		// A value that holds only spaces counts as missing, the same as null, because of trim().
		if (agfSoapAddress == null || agfSoapAddress.trim().equals("")) {
			rtn += "La variable 'AGF.soap.address' no existe en el fichero de configuracion del servicio ereceita\n\n";
		}

		if (serverPort == null || serverPort.trim().equals("")) {
			rtn += "La variable 'server.port' no existe en el fichero de configuracion del servicio ereceita\n\n";
		}

		if (certificadosKeystoreType == null
				|| certificadosKeystoreType.trim().equals("")) {

			rtn += "La variable 'certificados.keystore.type' no existe en el fichero de configuracion del servicio ereceita\n\n";
		}

		if (certificadosKeystorePass == null
				|| certificadosKeystorePass.trim().equals("")) {

			rtn += "La variable 'certificados.keystore.pass' no existe en el fichero de configuracion del servicio ereceita\n\n";
		}

		if (certificadosKeystoreFile == null
				|| certificadosKeystoreFile.trim().equals("")) {

			rtn += "La variable 'certificados.keystore.file' no existe en el fichero de configuracion del servicio ereceita\n\n";
		}

		if (certificadoAliasSergas == null
				|| certificadoAliasSergas.trim().equals("")) {

			rtn += "La variable 'certificados.alias.sergas' no existe en el fichero de configuracion del servicio ereceita\n\n";
		}

		if (certificadosAliasEquipo == null
				|| certificadosAliasEquipo.trim().equals("")) {

			rtn += "La variable 'certificados.alias.equipo' no existe en el fichero de configuracion del servicio ereceita\n\n";
		}

		// An empty rtn means no check added anything, which is the only path to the OK result.
		if (rtn.equals("")) {

			return "OK-variables diagnosis existentes";
		}

		return "KO-" + rtn;
	}
	



	/**
	 * Comprueba el acceso al repositorio de claves
	 */
	public static String diagnosisKeystore() {

		// rtn collects one tab-indented line for each failed step, and the result is OK only when
		// every step succeeded.
		String rtn = "";

		String certificadosKeystoreType = Conf
				.getProperty("certificados.keystore.type");

		String certificadosKeystorePass = Conf
				.getProperty("certificados.keystore.pass");

		String certificadosKeystoreFile = Conf
				.getProperty("certificados.keystore.file");

		String certificadoAliasSergas = Conf
				.getProperty("certificados.alias.sergas");

		String certificadosAliasEquipo = Conf
				.getProperty("certificados.alias.equipo");

		// This alias is fixed here and is not read from the configuration, unlike the other
		// aliases.
		String certificadosAliasCofg = "cofg";

		KeyStore ks = null;

		// If loading fails, ks stays null. Each later ks call then throws NullPointerException,
		// which is caught by its own catch (Exception), so every later check is also reported as
		// failed.
		try {

			ks = UtilKeyStore.getKeyStore(certificadosKeystoreFile,
					certificadosKeystoreType, certificadosKeystorePass);

		} catch (APIException e) {
			
			DiagnosticoGrafico.informeStatico += "Error durante la lectura del keystore APIkeystore.keystore##";
			DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##") ;
			
			

			rtn += "\tImposible acceso al almacen de claves del servicio\n";

		}

		try {

			// The private key is read with the keystore password, so the check passes only when
			// the key entry uses that same password. A non-RSA key would fail the cast and also be
			// reported here.
			RSAPrivateKey prkequipo=(RSAPrivateKey) ks.getKey(
					certificadosAliasEquipo, certificadosKeystorePass
							.toCharArray());

			if(prkequipo==null){
				
				throw new Exception("clave privada del equipo nula");
			}
			
		} catch (Exception e) {
	
			DiagnosticoGrafico.informeStatico += "Error durante la lectura de la clave privada APIkeystore.keystore##";
			DiagnosticoGrafico.informeStatico+= Util.stack2string(e, "##------##") ;
			
			System.err.println(e);
			rtn += "\tImposible acceso a la clave privada del equipo\n";
		}

		try {

			// A null chain means the equipo alias is not a key entry with a chain, and it is
			// turned into an exception so that it is reported like any other failure.
			Certificate[] cadenaCertificados = ks
					.getCertificateChain(certificadosAliasEquipo);
			
			
			if(cadenaCertificados==null){
				
				throw new Exception("cadena de certificados del equipo nula");
			}

		} catch (Exception e) {

			DiagnosticoGrafico.informeStatico += "Error durante la lectura de la cadena de certificados APIkeystore.keystore##";
			DiagnosticoGrafico.informeStatico+= Util.stack2string(e, "##------##") ;
			
			System.err.println(e);
			rtn += "\tImposible acceso a la cadena certificados del equipo\n";
		}

		try {

			// The casts to X509Certificate mean a certificate of another type is also reported as
			// an access failure.
			X509Certificate cer_sergas = (X509Certificate) ks
					.getCertificate(certificadoAliasSergas);

			if (cer_sergas == null) {

				throw new Exception("certificado del sergas nulo");
			}

		} catch (Exception e) {

			DiagnosticoGrafico.informeStatico += "Error durante la lectura del certificado del sergas APIkeystore.keystore##";
			DiagnosticoGrafico.informeStatico+= Util.stack2string(e, "##------##") ;
			
			System.err.println(e);
			rtn += "\tImposible acceso al certificado del sergas\n";
		}

		try {

			X509Certificate cer_equipo = (X509Certificate) ks
					.getCertificate(certificadosAliasEquipo);
			if (cer_equipo == null) {
				
				throw new Exception("certificado del equipo nulo");
			}

		} catch (Exception e) {
			
			DiagnosticoGrafico.informeStatico += "Error durante la lectura del certificado de equipo APIkeystore.keystore##";
			DiagnosticoGrafico.informeStatico+= Util.stack2string(e, "##------##") + "##";
			
			System.err.println(e);
			rtn += "\tImposible acceso al certificado del equipo\n";
		}

		try {

			X509Certificate cer_cofag = (X509Certificate) ks
					.getCertificate(certificadosAliasCofg);
			
			if (cer_cofag == null) {
				
				throw new Exception("certificado cofag nulo");
			}

		} catch (Exception e) {
			
			DiagnosticoGrafico.informeStatico += "Error durante la lectura del certificado de cofag APIkeystore.keystore##";
			DiagnosticoGrafico.informeStatico+= Util.stack2string(e, "##------##") ;
			
			
			System.err.println(e);
			rtn += "\tImposible acceso al certificado cofag\n";
		}

		// The final text lists every failed step under one KO header, each on its own line.
		if (rtn.equals("")){
		return "OK-Repositorio de claves operativo";
		}
		
		return "KO-Repositorio de claves no operativo:\n"+rtn;
	}
	
    /**
     * Gets the router IP from ClienteUtil and then pings it. An exception in either step returns
     * its own KO text so the two causes can be told apart.
     */
    public static String diagnosis_ip_gw(){
    	
    	String deita="";
    	
    	String ipgw=null;
    	
    	 try {
    		  ipgw=ClienteUtil.getRouterIP();  
    	  }
    	  catch (Exception e) { 
    		 DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##") ;
    		 
    		 deita ="KO-Error interno recuperando ip gateway";  
    		  System.err.println("Error recuperando la IP del gateway: " + Util.stack2string(e));
    		  return  deita;
    	  }	  
    		
    		// ping returns a boolean. False means the gateway did not answer, and an exception
    		// means the ping could not be run.
    		try {
    			if(ClienteUtil.ping(ipgw)){
    				
    				return "OK-Gateway "+ipgw+" accesible";
    			}
				return "KO-Gateway "+ipgw+"  no accesible";
				
			} catch (Exception e) {
				
				DiagnosticoGrafico.informeStatico += "Error durante el ping contra " +ipgw+"##" ;
				DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##") ;
				
				deita ="KO-Error interno accediendo ip gateway";   
				  System.err.println("Error accediendo la IP del gateway: " + Util.stack2string(e));
				  DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##") ;
				  return  deita;
			}

    	
    }
    
    /**
     * Uses a fixed external host name to check Internet reachability, with the same
     * OK/KO/exception pattern as the gateway check.
     */
    public static String diagnosis_ip_google(){
    	
    	String deita="";
    	
    		try {
    			if(ClienteUtil.ping("www.google.es")){
    				
    				return "OK-www.google.es accesible";
    			}
				return "KO-www.google.es no accesible";
				
			} catch (Exception e) {
				
				DiagnosticoGrafico.informeStatico += "Error durante el ping contra www.google.es##" ;
				DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##") ;
				
				deita ="KO-Error interno accediendo ip google";   
				  System.err.println("Error accediendo la IP google: " + Util.stack2string(e));
				  return  deita;
			}

    	
    }
    
    /**
     * The caller supplies the address, and it is echoed in both result texts.
     */
    public static String diagnosis_ip_fija(String ip){
    	
    	  String deita="";  
    	
    		try {
    			
    			if(ClienteUtil.ping(ip)){
    				
    				return "OK- "+ip+"  accesible";
    			}
				return "KO- "+ip+" no accesible";
				
			} catch (Exception e) {
				
				DiagnosticoGrafico.informeStatico += "Error durante el ping contra " +ip+"##" ;
				DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##")+"##" ;
				deita ="KO-Error interno accediendo ip "+ip;   
				  System.err.println("Error accediendo la ip: " + ip+"\n"+Util.stack2string(e));
				  return  deita;
			}
           	
    }
       
    
    /**
     * Pings every nameserver in the resolver configuration and joins the results, so a single
     * unreachable server makes the whole check KO.
     */
    public static String diagnosis_ip_dns(){
    	
    	
    	  String deita="";
    	  
    	  List<String> nameservers=null;
    	  
    	  try{
    		  
    		  System.out.println("pre resolve configuration");
        	  // Any failure while reading the resolver configuration ends the check at once,
        	  // before any ping is sent.
        	  nameservers=ResolverConfiguration.open().nameservers();
        	  System.out.println("post resolve configuration");
          }
    	  catch (Exception e) { 
    		  
    		  DiagnosticoGrafico.informeStatico += "Error recuperando los servidores de nombre##" ;
    		  DiagnosticoGrafico.informeStatico +=Util.stack2string(e, "##------##")+"##" ;
    		  
    		  deita ="KO-Error interno recuperando ip dns";   
    		  System.err.println("Error recuperando ips dns : " + Util.stack2string(e));
    		  return  deita;
    	  }
    	 
    	  // ko queda a null mientras todos los DNS respondan
    	  String ko=null;
    	  String d="";
    	  
    	  // An empty list is reported on its own, which also keeps the later substring from
    	  // running on an empty d.
    	  if(nameservers.size()==0){
    		  
    		  return "KO-No se han podido recuperar los DNS";
    	  }
    	  
    	  for(String dns:nameservers){
    		  
    		  try {
      			if(!ClienteUtil.ping(dns)){
      				
      				// Failures are gathered rather than returned at once, so every nameserver is
      				// tried and each unreachable one adds its own line.
      				ko= (ko==null ? "" : ko) + "KO-DNS "+dns+" no accesible"+"\n";
      				continue;
      			}
      			d+=dns+ ", "; 
  			} 
      		catch (Exception e){
    			
    			
    			DiagnosticoGrafico.informeStatico += "Error durante el ping contra dns " +dns+"##" ;
    			DiagnosticoGrafico.informeStatico+=Util.stack2string(e, "##------##")+"##" ;
      			ko= (ko==null ? "" : ko) + "KO-Error interno accediendo ip DNS " + dns;   
        		  System.err.println("Error accediendo la IP del dns: " + dns +" \n "+Util.stack2string(e));
        		
      		}  
    	}
    		  
    	// Any failure makes the result the gathered KO lines, and the reachable servers are left
    	// out.
    	if(ko!=null){
    		
    		return ko;
    	}
    	
    	// Reaching this point means every server answered, so d is not empty. With servers a and
    	// b, d is "a, b, " and the trailing ", " is cut to give "a, b".
    	return "OK-DNs accesibles: "+d.substring(0, d.length()-2);
    }
    
    /**
     * Finds the IP that the hosts file maps to ws.ereceita.es and pings it. The result is KO when
     * the file is empty, no entry is found or the ping fails.
     */
    public static String diagnosis_ip_nodo()  {
	  
	  String hostsFile=null;
	 try{
	  // On Windows the path is built from the windir variable, and elsewhere /etc/hosts is used.
	  if (Util.getEnv().equals("windows")) {
		
		  String wd=System.getenv("windir");
		  
		  if(wd==null || wd.trim().equals("")){
			  
			  System.out.println("variable de sistema windir nula");
			  // Falls back to the default Windows folder when windir is unset or blank.
			  wd="C:\\Windows";
		  }
		  
		  hostsFile=wd + "\\system32\\drivers\\etc\\hosts"; 
		  
	  }
	  else hostsFile="/etc/hosts";
	  
	  }
	 catch(APIException e1){
		 
		 DiagnosticoGrafico.informeStatico += "Error durante la recuperacion del fichero hosts##" ;
		 DiagnosticoGrafico.informeStatico +=Util.stack2string(e1)+"##" ;
		 e1.printStackTrace();
	 }
	
	  System.out.println("hostfile : "+hostsFile);
	  
	  String deita ="";
	  String hostContent=null;
	  
	  
	  // An empty return value is the only sign of a read problem that this method checks for.
	  hostContent=Util.readFromFile2(hostsFile);
	  System.out.println("contenido :\n "+hostContent);
	  
	  if(hostContent.equals("")) return "KO-No se ha podido recuperar el fichero hosts";
	  
	  String[] str=hostContent.split("\n");
	  
	  System.out.println("len: "+str.length);
	  
	  String ipNodo=null;
	  
	  // busca la entrada del nodo separada por espacio o por tabulador
	  for(int i=0;i<str.length;i++){
		  
		 String tmp=str[i];
		  
		 // Each line is split by a single space and also by a single tab. These two splits only
		 // match lines made of exactly two fields.
		 String[] str2=tmp.split(" ");
		 String[] str3=tmp.split("\t");
		 
		 
		 for(String s:str2){
			 
			 System.out.println("str spaces : ->"+s+"<-");
		 }
		 
		 System.out.println("-----------------------------------");
		 
		 for(String s:str3){
			 
			 System.out.println("str tabs : ->"+s+"<-");
		 }
		 
		 System.out.println("-----------------------------------");
		 
		 if(str2.length==2 && str2[1].trim().equals("ws.ereceita.es")) ipNodo=str2[0];
		 else if(str3.length==2 && str3[1].trim().equals("ws.ereceita.es")) ipNodo=str3[0];
		 else {
			 String[] campos=tmp.trim().split("\\s+");
			 // Lines that start with # are skipped here, and the host may appear in any position
			 // after the IP.
			 if(campos.length>=2 && !campos[0].startsWith("#") && Arrays.asList(campos).subList(1, campos.length).contains("ws.ereceita.es")) ipNodo=campos[0];
		 }
		 
		 // The first matching line wins, and later entries for the same host are ignored.
		 if(ipNodo!=null){
			 
			 break;
		 }
		 
	  }
	
	  if(ipNodo==null)  return "KO-No se ha podido recuperar la ip del nodo del fichero hosts";
	  
	  try{ 
			if(ClienteUtil.ping(ipNodo)){
				return "OK-IP NCD "+ipNodo+" accesible";
			}
	     return "KO-IP NCD "+ipNodo+" no accesible";
	  }
	  catch(Exception e){
	
		  DiagnosticoGrafico.informeStatico += "Error durante el ping contra el NCD " +ipNodo+"##";
		  DiagnosticoGrafico.informeStatico +=  Util.stack2string(e, "##------##") +"##";
		  System.err.println("Error accediendo la IP del NODO: " + ipNodo +" \n "+Util.stack2string(e));
		  return "KO-No se ha podido realizar petición de acceso IP NCD "+ipNodo;
	  }  
	}

   /**
    * Connects to the local service on the configured server.port and sends a diagnosis command.
    * The result is OK only if the whole reply is exactly "ok".
    */
   public static String diagnosisAPI() {
	  
	   Socket socket = null;
	   DataOutputStream os = null;
	   DataInputStream is = null;
	   String deita = "";

	   try {
		   // A missing or non-numeric port makes parseInt throw, which is reported the same way as
		   // a refused connection: the service is not active.
		   socket = new Socket("localhost", Integer.parseInt(Conf.getProperty("server.port")));
		   os = new DataOutputStream(socket.getOutputStream());
		   is = new DataInputStream(socket.getInputStream());
	   } 
	   catch (Exception e) {
		   
		 DiagnosticoGrafico.informeStatico +="Error intentado la comunicacion con el API##";
		 DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##")+"##";
		 return "KO-Servicio eReceita no activo";
	   }

	   if (socket != null && os != null && is != null) {
		   try {	  
			   // The command is ended by a newline, which makes it a single text line.
			   os.writeBytes("<diagnosis>" + "\n");
			   os.flush();
			   // convierto la respuesta del API a string
			   StringBuffer strb = new StringBuffer();
			   String responseLine;  
			   // Reads until the peer closes the stream, so the call blocks until the service
			   // closes its side. Lines are joined without separators, so a reply of "o" and "k"
			   // on two lines would also match "ok".
			   while ((responseLine = is.readLine()) != null) {

				   strb.append(responseLine);
			   }
		
			   if(strb.toString().equals("ok")){
				   
				   deita="OK-Servicio eReceita operativo";
			   }
			   else  deita="KO-Servicio eReceita no operativo";     
		   }
		   catch (UnknownHostException e) {			   
			   DiagnosticoGrafico.informeStatico +="Error intentado la comunicacion con el API. Host desconocido##";
			   DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##")+"##";
			   deita ="KO-Servicio eReceita no operativo";   
		   }
		   catch (IOException e) {
			   DiagnosticoGrafico.informeStatico +="Error intentado la comunicacion con el API. IO Error##";
			   DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##")+"##";
			   deita ="KO-Servicio eReceita no operativo";   
		   }
		   catch (Exception e) {
			   DiagnosticoGrafico.informeStatico +="Error intentado la comunicacion con el API:##";
		       DiagnosticoGrafico.informeStatico +=Util.stack2string(e, "##------##")+"##"; 
		       deita ="KO-Servicio eReceita no operativo";
		   }
		   finally {

			   // Closes both streams and the socket on every path, including after a failed
			   // exchange.
			   try {

				   os.close();
				   is.close();
				   socket.close();

			   } 
			   catch (IOException e) {

				   e.printStackTrace();
			   }
		   }
	   }
	   else {
	       deita="KO-Servicio eReceita no activo";  
	   }
	   return deita;
   }
	
	/**
	 * Only checks that a connection to the configured SOAP address can be opened. No request is
	 * sent and no response code is read.
	 */
	public static String diagnosisWS(){

		URLConnection con = null;

		try {
			// A missing or malformed address throws here and gives the KO result.
			URL url = new URL(Conf.getProperty("AGF.soap.address"));
			con = url.openConnection();
			con.connect();
			// HTTP connections are disconnected at once, since the only goal is to prove the
			// endpoint is reachable.
			if (con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();

		} catch (Exception e) {
			
			DiagnosticoGrafico.informeStatico +="Error intentado la comunicacion con los WS del NCD:##";
			DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##");
			
			System.out.println("error acceso ws ereceita: " + e);
			e.printStackTrace();
			
			if (con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();
			return "KO-Servicios web de ereceita No accesibles";
			
		}
		
		return "OK-Servicios web de eReceita accesibles";
	}

    
	public static String diagnosisTarjetas(){
	 
	 String res="";
	 System.out.println("Comienzo diagnosis tarjetas ");
	
	 try{
		 
	 	 // carga la clase de acceso a tarjetas y espera antes de usarla
	  	 Class.forName("es.seltedor.cofag.api.crypto.CardMaster3");
	  	 
	  	 // The pause is 1000*10 ms, or 10 seconds, and it runs before any session query.
	  	 Thread.sleep(1000*10);	
	 }
	 catch(Exception e){
		 
		 DiagnosticoGrafico.informeStatico +="Error activando los recursos para acceder a las tarjetas:##";
		 DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##");
		 e.printStackTrace();
		 return "KO-Error de driver en el acceso a las tarjetas";
	 }
	 
	 try{
	 
	 // An empty string from diagnosticoSesiones means no card problems. Any other text is the
	 // problem report and is returned after "KO-".
	 res=CardMaster3.diagnosticoSesiones();
	 System.out.println("Resultado diagnostico tarjetas "+ res);
	 }
	 catch(Exception e){
	
	  DiagnosticoGrafico.informeStatico +="Error activando los recursos para acceder a las tarjetas:##";
	  DiagnosticoGrafico.informeStatico += Util.stack2string(e, "##------##");
	  System.out.println("Fin diagnosis tarjetas, resultado KO-Error de driver en el acceso a las tarjetas");
	  return "KO-Error de driver en el acceso a las tarjetas";
	 }
	 
	 // The empty-string check decides between the two outcomes, so the OK text depends only on
	 // diagnosticoSesiones returning "".
	 if(res.equals("")) {
		 System.out.println("Fin diagnosis tarjetas, resultado OK-Todas las tarjetas están operativas");
		 return "OK-Todas las tarjetas están operativas";
	 }
	 System.out.println("Fin diagnosis tarjetas, resultado "+ res);
	 return "KO-"+ res;
	}
 }
