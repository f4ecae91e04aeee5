/*
 * Queries a remote node for pending AGF updates and downloads each one over FTP into a local
 * directory, keeping plain-text download histories there. exec builds a ConsultaActualizacion
 * request with the AGF version, manufacturer and, when Medicamentos.txt yields one, the date of
 * the last medicine database download. It then signs the request, wraps it in a PeticionNCD
 * envelope and sends it with SenderActualizacion. recuperarActualizaciones turns the reply into
 * InstalacionVO entries, and each error-free entry is fetched by trataBBDDMedicamentos or
 * trataActualizacion, which append a line to their history file. The date written by one medicine
 * download is read back to build the next request.
 */
package es.seltedor.cofag.api.gestores;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.farmacia.GestorSinFirmaFarmaceutico;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderActualizacion;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.InstalacionVO;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

public class GestorActualizacionAGF extends GestorSinFirmaFarmaceutico
{

	/**
	 * Working directory for this instance: downloaded installers go here, next to the history
	 * files Actualizaciones.txt and Medicamentos.txt.
	 */
	private String dirAct=null;
	private static final String FICHERO_ACTUALIZACIONES = "Actualizaciones.txt";
	private static final String FICHERO_MEDICAMENTOS = "Medicamentos.txt";
	
	/**
	 * Static, so shared by all instances; sdf holds dates only and is used both to parse the
	 * stored medicine date and to write history fields, while df adds the time for the download
	 * moment.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); 
	
	private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm:ss"); 
	

	/**
	 * 
	 * Recibido el directorio de actualizaciones. Donde se almancenan los instaladores descargados y donde se guarda el historico de las descargas.
	 * @param dirAct
	 */
	public GestorActualizacionAGF(String dirAct)
	{
		this.dirAct=dirAct;
	}
	
	static Logger logger = Logger.getLogger(GestorActualizacionAGF.class);
	
	
	/**
	 * Ejecéta el gestor
	 * 
	 */
	public String exec() throws APIException
	{
		String xml_api_ncd=null;
		boolean existeUltimaFechaBBDDMed=false;
		
		String fecha=null;
		try
		{
			// Recovers the last medicine database date: from a last line such as "A;B;C" it takes
			// the second-to-last field, B, which trataBBDDMedicamentos wrote as the available
			// database date.
			if (Util.existeFichero(dirAct+"/"+FICHERO_MEDICAMENTOS))
			{
				ArrayList arr=Util.readFileLineByLine(dirAct+"/"+FICHERO_MEDICAMENTOS);
				if (arr.size()>0)
				{
					String lafecha=(String)arr.get(arr.size()-1);
					String[] tr=lafecha.split(";");
					fecha=tr[tr.length-2];

				}
			}
		}
		catch (Exception e)
		{
			logger.error("GestorActualizacion.exec(). Error extraccion datos fichero medicamentos: \n"+e);
		}

		
		
		SenderActualizacion sender = new SenderActualizacion();
		String xmlInterno="<tns:ConsultaActualizacion xmlns:tns=\"http://NCD/eReceita/peticiones/consultaActualizacion/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"consultaActualizacion.xsd\">";
				xmlInterno+="<versionOrigen>"+APIServerSocket.versionAGF+"</versionOrigen>";
				xmlInterno+="<fabricante>"+APIServerSocket.fabricanteAGF+"</fabricante>";
				if (fecha!=null)
				{
					try
					{
					// The stored yyyyMMdd text is re-rendered with the shared
					// Util.FormatoFechaXSD; the lock keeps other threads from using that formatter
					// at the same time. An unparseable value only drops the element.
					Date d=sdf.parse(fecha);
					String fechaEnformatoXsd;
					synchronized (Util.FormatoFechaXSD) {
						fechaEnformatoXsd=Util.FormatoFechaXSD.format(d);
					}
					
					xmlInterno+="<fechaUltimaDescargaBdMedicamentos>"+fechaEnformatoXsd+"</fechaUltimaDescargaBdMedicamentos>";
					}
					catch (Exception e)
					{
						logger.error("GerstorActualizacion.exec(). Imposible convertir en fecha el texto "+fecha+"\n"+e);
					}
				}
		xmlInterno+="</tns:ConsultaActualizacion>";
		logger.info("XML enviado AGF: \n"+xmlInterno);
		
		try
		{
			// leerKeystoreYCerts runs before firma, which is passed the inherited prkequipo and
			// cadenaCertificados; the signed bytes are then wrapped by construyeXmlPeticionNCD.
			leerKeystoreYCerts();
			
			
			byte[] xmlFirmado=firma(xmlInterno.getBytes(), prkequipo, cadenaCertificados);
			
			xml_api_ncd= construyeXmlPeticionNCD(xmlFirmado);
			
			byte[] bytesxmlRespuesta = sender.send(xml_api_ncd.getBytes(),comprimido);
			
			String xmlRecibido=new String(bytesxmlRespuesta);
			logger.info("XML ACTUALIZACION AGF: \n"+xmlRecibido);
			List actualizaciones=recuperarActualizaciones(xmlRecibido);
			
			
			Iterator it=actualizaciones.iterator();
			while (it.hasNext())
			{
				InstalacionVO instalacion=(InstalacionVO)it.next();
				logger.info("\n___________________\n"+instalacion+"\n___________________\n");
				// Entries with a code other than "0" are only logged; the rest are routed by
				// esActBBDDMedicamentos to the medicine database download or the application
				// download.
				if (instalacion.getErrorCodigo().equals("0"))
				{
					if (instalacion.esActBBDDMedicamentos())
					{
						trataBBDDMedicamentos(instalacion);
					}
					else
					{
						logger.info("GestorActualizacion.exec(). es Actualizacion");
						trataActualizacion(instalacion);
					}
				}
				else
				{
					logger.error("Error NCD respecto a actualizacion:\n "+instalacion);
				}

				
				
			}
			
		}
		catch (Exception e)
		{
			// Any failure while signing, sending or processing leaves the remaining entries
			// unprocessed and is only logged; the caller still receives the placeholder response
			// below.
			logger.error("GestorActualizacionAGF.exec() :\n" + Util.stack2string(e));
		}

		
		// Fixed placeholder apart from the timestamp; it does not report how many updates were
		// downloaded.
		String xmlRequest="<?xml version=\"1.0\" encoding=\"utf-8\"?><tns:tipoRespuestaPeticionActualizacion xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaPeticionActualizacion/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"RespuestaPeticionActualizacion_1.0.xsd\"><FechaHora>"+ Util.getFechaFormatada(null) + "</FechaHora><CodigoRespuesta>no code</CodigoRespuesta><DescripcionCorta>no desc</DescripcionCorta><Descripcion>no desc</Descripcion></tns:tipoRespuestaPeticionActualizacion>";
		return xmlRequest;
	
	}
	
	
	
	/**
	 * Este método realiza la actualizacion de una aplicación.
	 * @param instalacion
	 */
	private void trataActualizacion(InstalacionVO instalacion)
	{
		// Same FTP download as trataBBDDMedicamentos, but the history line goes to
		// Actualizaciones.txt.
		FTPClient client = new FTPClient();
		FileOutputStream fos = null;
		
		boolean descargado = false;
		try {
			client.connect(instalacion.getFtp_ip());
			if (client.login(instalacion.getFtp_usr(), instalacion.getFtp_pwd()))
			{
			File file = new File(dirAct+"/"+instalacion.getNombreInstalador());
		    fos = new FileOutputStream(file);
		    // The remote path is carpeta plus name with no separator added, so a folder "pub/" and
		    // installer "x.exe" fetch "pub/x.exe"; descargado stays false if login fails or
		    // retrieveFile reports failure.
		    descargado = client.retrieveFile(instalacion.getFtp_carpeta()+instalacion.getNombreInstalador(), fos);
			
		    fos.close();
			}
			client.disconnect();
		}
		catch (Exception e)
		{
			logger.error("GestorActualizacion.trataActualizacion(). Error durante descarga de la actualizacion :\n" + instalacion);
		}
		finally
		{
			// Closes the stream and connection even when connect, login or the transfer threw,
			// ignoring errors from the cleanup itself.
			try { if (fos != null) fos.close(); } catch (Exception ex) { }
			try { if (client.isConnected()) client.disconnect(); } catch (Exception ex) { }
		}
		
		
		if (!descargado)
		{
			logger.error("GestorActualizacion.trataActualizacion(). Error durante descarga de la actualizacion :\n" + instalacion);
			return;
		}
		// History line, written only after a successful download: origin version;target
		// version;update date as yyyyMMdd;download time as yyyyMMdd HH:mm:ss.
		String entrada = instalacion.getVersionOrigen()+";"+instalacion.getVersionDestino()+";"+sdf.format(instalacion.getFechaActualizacion())+";"+df.format(new Date())+"\n";
		try
		{
			Util.saveContentsToAFile(entrada,dirAct + "/" +FICHERO_ACTUALIZACIONES,true);
		}
		catch (APIException e)
		{
			logger.error("GestorActualizacion.trataActualizacion() Error en descarga actualizacion: "+e);
		}	
		
	}

	
	/**
	 * Este método realiza la descarga de una actualización de BBDD de medicamentos
	 * @param instalacion
	 */
	private void trataBBDDMedicamentos(InstalacionVO instalacion)
	{
		
		
		FTPClient client = new FTPClient();
		FileOutputStream fos = null;
		
		boolean descargado = false;
		try
		{
			client.connect(instalacion.getFtp_ip());
			if (client.login(instalacion.getFtp_usr(), instalacion.getFtp_pwd()))
			{
			File file = new File(dirAct+"/"+instalacion.getNombreInstalador());
		    fos = new FileOutputStream(file);
		    descargado = client.retrieveFile(instalacion.getFtp_carpeta()+instalacion.getNombreInstalador(), fos);
			
		    fos.close();
			}
			client.disconnect();
		}
		catch (Exception e)
		{
			logger.error("GestorActualizacion.trataBBDDMedicamentos(). Error durante descarga de la actualizacion :\n" + instalacion);
		}
		finally
		{
			try { if (fos != null) fos.close(); } catch (Exception ex) { }
			try { if (client.isConnected()) client.disconnect(); } catch (Exception ex) { }
		}
		
		if (!descargado)
		{
			logger.error("GestorActualizacion.trataBBDDMedicamentos(). Error durante descarga de la actualizacion :\n" + instalacion);
			return;
		}
		// The previous last line supplies the old date: its second-to-last field, cut at the first
		// space, so a value with a time part keeps only the date.
		List filas = Util.readFileLineByLine(dirAct + "/" +FICHERO_MEDICAMENTOS);
		
		String fila;
		String[] trozos; 
		String fecha="";
		// With no lines, the old-date field of the new entry is left blank.
		if (filas.size()>0)
		{
			fila=(String)filas.get(filas.size()-1);
			 trozos = fila.split(";");
			if (trozos[trozos.length-2].length()>0)
			{
				String[] lafecha=trozos[trozos.length-2].split(" ");
				fecha=lafecha[0];
			}
		}
		else
		{
			logger.info("GestorActualizacion.trataBBDDMedicamentos(). El fichero "+dirAct+"/" + FICHERO_MEDICAMENTOS+" no existe o está vacio");
		}
		
		/*
			Campos de la entrada:
			Fecha Antigua BD medicamentos
			Fecha Disponible BD medicamentos
			Fecha de Descarga*/
		String entrada = fecha+";"+sdf.format(instalacion.getFechaActualizacion())+";"+df.format(new Date())+"\n";
		
		// The new entry's second field becomes the old date of the next download, chaining
		// entries: after "A;B;C", a download with update date D appends "B;D;" plus the current
		// time.
		try
		{
			Util.saveContentsToAFile(entrada,dirAct + "/" +FICHERO_MEDICAMENTOS,true);
		}
		catch (APIException e)
		{
			logger.error("GestorActualizacion.trataActualizacion() Error en descarga actualizacion: "+e);
		}
		
		
		
		
		
	}
	
	/**
	 * Builds one InstalacionVO per datosRespuesta element, in document order.
	 */
	private List recuperarActualizaciones(String xml)
	{
		ArrayList arr = new ArrayList();
		
		try
		{
			List listaActualizaciones=UtilXML.selectElementsByName("//datosRespuesta", xml);
			
			Iterator it=listaActualizaciones.iterator();
			while (it.hasNext())
			{
				Node node=(Node)it.next();
				

				// Each lookup runs on the element's own serialized XML, so "//versionOrigen"
				// matches inside this entry only and fields of different entries cannot mix.
				String versionOrigen=UtilXML.recuperaDatoXPath(node.asXML(), "//versionOrigen", false);
				String versionDestino=UtilXML.recuperaDatoXPath(node.asXML(), "//versionDestino", false);

				String fechaActualizacionStr=UtilXML.recuperaDatoXPath(node.asXML(), "//fechaActualizacion", false);

				String tipo=UtilXML.recuperaDatoXPath(node.asXML(), "//tipo", false);

				String nombreInstalador=UtilXML.recuperaDatoXPath(node.asXML(), "//nombreInstalador", false);

				String ftp_ip=UtilXML.recuperaDatoXPath(node.asXML(), "//ipServidorDescarga", false);
				String ftp_carpeta=UtilXML.recuperaDatoXPath(node.asXML(), "//carpetaDescarga", false);
				String ftp_usr=UtilXML.recuperaDatoXPath(node.asXML(), "//usuario", false);
				String ftp_pwd=UtilXML.recuperaDatoXPath(node.asXML(), "//contrasena", false);
				String errorCodigo=UtilXML.recuperaDatoXPath(node.asXML(), "//codigoError", false);
				String errorDescr=UtilXML.recuperaDatoXPath(node.asXML(), "//descripcionError", false);
				
				InstalacionVO instalacionVO=new InstalacionVO();
				
				instalacionVO.setVersionOrigen(versionOrigen);
				instalacionVO.setVersionDestino(versionDestino);
				instalacionVO.setFechaActualizacionStr(fechaActualizacionStr);
				instalacionVO.setTipo(tipo);
				instalacionVO.setNombreInstalador(nombreInstalador);
				instalacionVO.setFtp_ip(ftp_ip);
				instalacionVO.setFtp_carpeta(ftp_carpeta);
				instalacionVO.setFtp_usr(ftp_usr);
				instalacionVO.setFtp_pwd(ftp_pwd);
				instalacionVO.setErrorCodigo(errorCodigo);
				instalacionVO.setErrorDescr(errorDescr);

				
				
				arr.add(instalacionVO);

			}
			
			
		}
		catch (APIException e)
		{
			// An APIException is printed and the entries collected so far are returned, so the
			// caller may get a partial or empty list rather than an error.
			e.printStackTrace();
		}
		
		
		
		return arr;
	}

	
	
	
	/**
	 * Monta el XML con el mensaje a mandar al nodo
	 * 
	 * @param DatosPDS
	 * @return
	 * @throws APIException
	 */
	public String construyeXmlPeticionNCD(byte [] DatosPDS) throws APIException
	{
		// The signed payload travels base64-encoded in MensajePDS; since base64 output is ASCII,
		// the new String below needs no explicit charset. The transaction, AGF and API version
		// elements are sent empty, and the operation is fixed to actualizacionAGF.
		byte stringbase64[]=Base64.encode(DatosPDS);
		logger.debug("GestorActualizacionAGF.construyeXmlPeticionNCD() ");
		
		
		String xmlDevuelto="<?xml version=\"1.0\"?>";
			   xmlDevuelto+=" <tns:PeticionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_Peticion/v1_1\"";
			   xmlDevuelto+=" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\"";
			   xmlDevuelto+=" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
			   xmlDevuelto+=" xsi:noNamespaceSchemaLocation=\"NCD_Peticion_v1.1.xsd\">";
			   xmlDevuelto+="  <infopeticion>";
			   xmlDevuelto+="    <idTransaccion></idTransaccion>";
			   xmlDevuelto+="   <datosAGF>" ;  
			   xmlDevuelto+="       <nombre></nombre>" ;
			   xmlDevuelto+="       <version></version>" ;
			   xmlDevuelto+="       <esquemaAGF>" ;
			   xmlDevuelto+="        <nombre></nombre>";
			   xmlDevuelto+="        <version></version>";
			   xmlDevuelto+="      </esquemaAGF>";
			   xmlDevuelto+="   </datosAGF>";
			   xmlDevuelto+="   <versionAPI></versionAPI>";
			   xmlDevuelto+=" </infopeticion>";
			   xmlDevuelto+="<operation>actualizacionAGF</operation>";
			   xmlDevuelto+=" <MensajePDS>"+ new String(stringbase64)+ "</MensajePDS>";
			   xmlDevuelto+=" <CertificadoFarmaceutico/>";
			   xmlDevuelto+="</tns:PeticionNCD>";
		
		logger.debug("GestorActualizacionAGF.construyeXmlPeticionNCD() :xml= \n "+xmlDevuelto);
		logger.debug("GestorActualizacionAGF.construyeXmlPeticionNCD() :FIN");
		return xmlDevuelto;

	
	}
	
	@Override
	public String getName() {
		return "GestorActualizacionAGF";
	}

	/**
	 * Implementación por defecto del preprocesado del xml
	 */
	public Object preProcessXml() throws APIException 
	{
		return null;
	}

	/**
	 * Implementación por defecto del postproceso
	 */
	public Object postProcessXml(Object xml) throws APIException
	{
		return null;
	}

	/**
	 * Implementación por defecto de la confirmación al nodo
	 */
	public Object confirmacionAlNodo(Object xml) throws APIException 
	{
		return null;
	}

	/**
	 * Implementación por defecto para el tratamiento de errores.
	 */
	public String getXMLError(APIException e) {
		return e.getXmlError("no-definido", "no-definido", "");
	}
	
	
	
	
	
	/**
	 * Manual check that reads Medicamentos.txt from a fixed directory and prints its line count;
	 * an existing but empty file makes arr.get(-1) throw.
	 */
	public static void main(String[] args)
	{

		GestorActualizacionAGF  sds=new GestorActualizacionAGF("C:/jad");
		
		
		boolean existeUltimaFechaBBDDMed=false;
		if (Util.existeFichero(sds.dirAct+"/"+FICHERO_MEDICAMENTOS))
		{
			ArrayList arr=Util.readFileLineByLine(sds.dirAct+"/"+FICHERO_MEDICAMENTOS);
			String fecha=(String)arr.get(arr.size()-1);
			System.out.println(arr.size());

		}

		
	}

}
