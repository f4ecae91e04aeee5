package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 * <p>Título: Anulación de una dispensación </p>
 * <p>Descripción: Gestor con firma del farmacéutico que permite
 * realizar la anulación de una dispensación.</p>
 */

public class GestorAnularDispensacion extends GestorConFirmaFarmaceutico{

    /**
     * Static and shared with GestorAnularDispensacion1_2, so that class's log lines are also
     * written under this class's category.
     */
    static Logger logger = Logger.getLogger(GestorAnularDispensacion.class);

    /**
     * The request XML as received from the AGF. It is set in preProcessXml, and every XML builder
     * and the NCD confirmation read from it, so none of them works before preProcessXml has run.
     */
    protected String xmlOriginal;
    /**
     * Set once in preProcessXml and written into both the signed internal document and the
     * request, so both carry the same annulment date.
     */
    protected String fechaAnulacion;

    /**
     * Constructor
     */
    public GestorAnularDispensacion() {
        super();
        operation = "consultaAnularDispensacion";
    }

    /**
     * Antes de enviar el XML se hacen las siguiente operaciones.
     * 1-Generación del id de transacción que se va a utilizar en esta operación.
     * 2-A partir del XML recibido del AGF se recuperan datos del mismo (SOFTWARE,ESQUEMA)
     * 3-Solicitar el PIN si es necesario
     * 4-Generar la fecha que hará referencia a la fecha en la que se realiza la anulación
     * 5-A partir del XML del AGF se crea el XML interno (DocFirmaAnularDispensacion.xml que se firmará posteriormente)
     * 6-A partir del XML interno se crea el XML Petición (PeticionAnularDispensacion.xml)
     * 7-Añadir al XML petición la cabecera NCD
     * 8-Se cambia el namespace de la URI de API a PDS.
     * 9-Validar el xml de petición resultante.
     *
     * @return xml de petición con cabecera NCD y namespaces de PDS
     */
    public Object preProcessXml() throws APIException {
        logger.debug("GestorAnularDispensacion.preProcessXml()");
        //1-Generación del id de transacción que se va a utilizar en esta operación.
        infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
        //2-A partir del XML recibido del AGF se recuperan datos del mismo (SOFTWARE,ESQUEMA)
        String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//Software/FabricanteProducto",false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(),"//Software/Version",false);
        String esquema =  xmlVO.getEsquema();
        // These are static fields, so the AGF name and version are shared by every handler in the
        // process rather than kept per request; the last request processed wins.
        APIServerSocket.fabricanteAGF = fabricanteNombre;
        APIServerSocket.versionAGF = fabricanteVersion;
        //Se asignan éstos datos al vo que mantiene la información de infopeticion
        infoPeticionVO.setNombreAGF(fabricanteNombre);
        infoPeticionVO.setVersionAGF(fabricanteVersion);
        infoPeticionVO.setEsquemaAGF(esquema);
        //La versión del esquema se asignará únicamente si se ha informado
        if (xmlVO.getVersion()!=null){
            infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
        }
        //3-Solicitar el PIN si es necesario
        solicitarPin();
        //4-Generar la fecha que hará referencia a la fecha en la que se realiza la anulación
        fechaAnulacion = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
        //5-A partir del XML del AGF se crea el XML interno (DocFirmaAnularDispensacion.xml que se firmará posteriormente)
        xmlOriginal = xmlVO.getXml();
        // xmlOriginal must be captured before step 7 replaces the XML held in xmlVO with the
        // request. The builders below and the NCD confirmation keep reading the AGF document
        // through it.
        logger.debug("GestorAnularDispensacion.preProcessXml() XMLORIGINAL = "+Util.prettyPrint(xmlOriginal));
        // Order matters: createXMLInterno uses fechaAnulacion and xmlOriginal from the steps
        // above, and createXMLPeticion signs its output.
        String xmlInterno = createXMLInterno();
        logger.debug("GestorAnularDispensacion.preProcessXml() XML interno DocFirmaAnularDispensacion.xml = "+Util.prettyPrint(xmlInterno));
        //6-A partir del XML interno se crea el XML Petición (PeticionAnularDispensacion.xml).
        String xmlPeticion = createXMLPeticion(xmlInterno);
        logger.debug("GestorAnularDispensacion.preProcessXml() XML peticion PeticionAnularDispensacion.xml = "+Util.prettyPrint(xmlPeticion));
        //7-Seteamos en el xmlVO el xml resultante de crear el xml peticion al NCD,
        //para trabajar con el mismo en las siguientes operaciones
        xmlVO.setXml(xmlPeticion);
        //8-Añadir al XML petición la cabecera NCD
        String xmlPeticionConCabecera = addNCDHeader();
        logger.debug("GestorAnularDispensacion.preProcessXml() XML de envio al NCD con cabecera"+
        Util.prettyPrint(xmlPeticionConCabecera));
        //9-Se cambia el namespace de la URI de API a PDS.
        String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
        logger.debug("GestorAnularDispensacion.preProcessXml() XML de envio al NCD con namespaces"+
                        Util.prettyPrint(xmlPeticionConNamespace));
        //10-Validación respecto al xsd propio de API.
        llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");
        // Validation runs after the namespace change, so the string checked is exactly the one
        // returned.
        return xmlPeticionConNamespace;
    }

    /**
     * Se cambia el namespace de las URI´s de PDS a API.
     * @return String xml cambiando el namespace de las URI´s de PDS a API
     */
    public Object postProcessXml(Object xml) throws APIException {
        logger.debug("GestorAnularDispensacion.postProcessXml().");
        // Casts without checking: a non-String argument raises ClassCastException.
        String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String)xml);
        logger.debug("GestorAnularDispensacion.postProcessXml() :XML de envio al AGF con el namespace modificado: "+
        Util.prettyPrint(xmlNamespaceModificado));
        return xmlNamespaceModificado;
    }

    /**
     * Handles the PDS reply to an annulment. A non-OK reply goes back unchanged. An OK reply
     * triggers a confirmation to the NCD with retries, and the reply is returned unchanged once a
     * send succeeds. When every send fails, the reply is rewritten with error 9990402, or an
     * APIException with that code is thrown if the rewrite itself fails.
     */
    public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException {
        logger.debug("GestorAnularDispensacion.confirmacionAlNodo()");

        logger.debug("GestorAnularDispensacion.confirmacionAlNodo() :llamada a validar");
        String xmlRespuesta =(String)xmlDescifrado;

        logger.debug("GestorAnularDispensacion.confirmacionAlNodo() xml de entrada: "+xmlRespuesta);

        // The reply is validated against "validacion.interno.api" before its response code is
        // read.
        llamaValidator(xmlRespuesta, "validacion.interno.api");

        //Se obtiene el código de respuesta del xml mandado por el PDS para ver si la anulación se ha llevado a cabo,
        String pathToRoot = UtilXML.getRootElementName(xmlRespuesta);
        // The path is anchored at the reply's actual root name rather than a fixed one.
        String path = pathToRoot + "/RespuestaOperacion/CodigoRespuesta";
        String codRespuesta = UtilXML.recuperaDatoXPath(xmlRespuesta, path);
        logger.debug("GestorAnularDispensacion.confirmacionAlNodo() CodigoRespuesta en el XML del PDS = "+codRespuesta);
        //Si la respuesta no es la esperada devolvemos el documento original al AGF
        if (!codRespuesta.equals(Conf.getProperty("PDS.OKCODE"))){
            // Any code other than PDS.OKCODE means the annulment was not done in the PDS, so the
            // reply goes back to the AGF as received and the NCD is not notified.
            return xmlDescifrado;
        }
        logger.debug("GestorAnularDispensacion.confirmacionAlNodo() Se ha anulado la dispensacion en el PDS. Se va a proceder a realizar el proceso de confirmacion al NCD. \n\n");
        //Creación del XML de confirmación (AnulacionDispensacionNCD)
        String confirmacionNCD = this.createXMLConfirmacionNCD((String)xmlDescifrado);
        logger.debug("GestorAnularDispensacion.confirmacionAlNodo() Mensaje XML de confirmacion = "+Util.prettyPrint(confirmacionNCD));

        //Se envía el mensaje de erro de nuevo al NCD si se ha detectado un problema.
        int maxReintentos = 0;
        // Attempts run while reintentos <= maxReintentos, so there are at most maxReintentos + 1
        // sends. For example, api.confirmacion.reintentos=2 gives sends numbered 0, 1 and 2.
        int reintentos = 0;
        byte[] bytesxmlRecibido = null;
        String codigo="";
        String descrip = null;
        //Bucle. El envío de reintentará hasta que llegue al máximo o no ocurra ningún error.
        do{
            logger.debug("GestorAnularDispensacion.confirmacionAlNodo() Envio de confirmacion al NCD. Reintento número "+reintentos);
            try{
                // Re-read on every pass, so the limit that applies is the one read on the latest
                // attempt.
                maxReintentos = Integer.parseInt(Conf.getProperty("api.confirmacion.reintentos",true));
                // A new sender is created for each attempt. Only an APIException counts as a
                // failed attempt; any other exception leaves the method at once.
                bytesxmlRecibido = new SenderNoSergas().send(confirmacionNCD.getBytes(), false);
                //No hay problemas de comunicación
                String xmlRecibido = new String(bytesxmlRecibido);
                logger.debug("GestorAnularDispensacion.confirmacionAlNodo() :xmlRecibido:\n"+
                    Util.prettyPrint(xmlRecibido));
                // NumeroHoja is optional in the NCD reply; when it is absent or empty, no message
                // is produced.
                String nroHoja = UtilXML.recuperaDatoXPath(xmlRecibido, "//NumeroHoja", false);
                if(nroHoja!=null && !nroHoja.equals("")){
                   this.numHojaDisp("El número de hoja asociado es el: "+nroHoja);
                }
                //No hay problemas de comunicación con el nodo
                return xmlDescifrado;

            }catch(APIException apie){
                String msg = "GestorAnularDispensacion.confirmacionAlNodo() Se ha producido un error en la comunicacion con el NCD "
                                +apie.getCodigo() + " "+apie.getDescripcion();
                logger.error(msg);
                // Only the last failure's code and description are kept, for the message built
                // after the loop.
                codigo=apie.getCodigo();
                descrip=apie.getDescripcion();
                reintentos ++;
            }
        //Si no se produce excepción entonces termina el  while
        }while ( reintentos<=maxReintentos);
        //Se modifica la respuesta al PDS para indicar que se ha anulado la dispensacion en el PDS pero no en el NCD por lo que se ha producido un error.
        String xmlModificado = null;
        try {
            // Every attempt failed, so the annulment stands in the PDS but the NCD was not told.
            // The PDS reply is therefore rewritten with error 9990402 instead of being returned as
            // is.
            xmlModificado = this.modificaXMLErrorConfirmacion((String) xmlDescifrado,"9990402", "API");
        }
        catch (Exception e) {
            String msg = "Se ha producido un error al intentar modificar el XML de respuesta del PDS. La anulación se ha realizado correctamente " +
                         "en el PDS. xml "+
                         " pero no se ha podido actualizar en el NCD codigo error: " + codigo + "\n descripcion: " + descrip;
            logger.warn(msg + "\n Error: "+Util.stack2string(e)+" \n "+Util.prettyPrint((String) xmlDescifrado));
            // If the rewrite fails too, the caller gets an APIException with the same code 9990402
            // and the last NCD error in its text.
            throw new APIException("9990402",msg,"API");
        }
        return xmlModificado;
    }

     /**
     * Creación del xml que se manda al NCD para notificarle que se ha anulado la dispensación
     * Los datos requeridos para este xml se sacan tanto del xml original enviado por el AGF como del retornado
     * por el PDS.
     * @param xmlRespuestaPDS xml retornado por el PDS con la confirmación de la anulación.
     * @return xml de confirmación al NCD
     */
     public String createXMLConfirmacionNCD(String xmlRespuestaPDS) throws APIException {
         // Reads both the AGF request (xmlOriginal) and the PDS reply, so it may only be called
         // after preProcessXml has set xmlOriginal.
         logger.debug("GestorAnularDispensacion.createXMLConfirmacionNCD()");
         String xml="";
         // The schema version is 1 by default and 2 when cupon.precinto.activado is "true" in any
         // letter case. With 2, the namespace ends in v1_2 and schemaLocation is
         // NCD_AnulacionDispensacion_1.2.xsd. A missing property keeps 1.
         String versionEsquema = "1";
         String cuponPrecinto = Conf.getProperty("cupon.precinto.activado", false);
         if (cuponPrecinto!=null && cuponPrecinto.equalsIgnoreCase("true")){
             versionEsquema="2";
         }
         try{
             String pathToRootElementPeticionAGF = UtilXML.getRootElementName(xmlOriginal);
             // The two documents can have different root names, so each path below is anchored at
             // its own root.
             String pathToRootElementRespuestaPDS = UtilXML.getRootElementName(xmlRespuestaPDS);

            //Elaboración del XML

            xml = "<?xml version=\"1.0\"?>" +
            "<tns:AnulacionDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_AnulacionDispensacion/v1_"+versionEsquema+"\"" +
            " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xsi:schemaLocation=\"NCD_AnulacionDispensacion_1."+versionEsquema+".xsd\">" +
            " <infopeticion>" +
            "    <idTransaccion>" +infoPeticionVO.getIdTransaccion()+"</idTransaccion>"+
            "   <datosAGF>" +
            "       <nombre>"+ infoPeticionVO.getNombreAGF()+"</nombre>" +
            "       <version>"+ infoPeticionVO.getVersionAGF()+"</version>" +
            "       <esquemaAGF>" +
            "        <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";
            // The AGF schema version is optional. preProcessXml set it only when the AGF request
            // carried one, and the element is omitted otherwise.
            if(infoPeticionVO.getVersionEsquemaAGF() != null){
               xml+="        <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";
            }
            // CodDispensacion comes from the PDS reply's Confirmacion element and
            // DescripcionMotivo from the AGF request's Motivo. The annulling pharmacist comes from
            // farmaceutico, not from the request.
            xml+="      </esquemaAGF>" +
            "   </datosAGF>" +
            "   <versionAPI>"+ infoPeticionVO.getVersionAPI()+"</versionAPI>" +
            " </infopeticion>" +
            UtilXML.construyeElemento("CodDispensacion", xmlRespuestaPDS, pathToRootElementRespuestaPDS + "/Confirmacion", true) +
            UtilXML.construyeElemento("DescripcionMotivo", xmlOriginal, pathToRootElementPeticionAGF + "/Motivo", true) +
            "<FarmaceuticoAnulador>"+farmaceutico.getNumeroColegiado()+"</FarmaceuticoAnulador>" +
            "</tns:AnulacionDispensacionNCD>";
        }catch(APIException e){
             // Any APIException raised while reading either document is re-coded 9990113 before
             // being rethrown.
             e.setCodigo("9990113", "API");
             throw e;
        }
         logger.debug("GestorAnularDispensacion.createXMLConfirmacionNCD() XML CONFIRMACION AL NCD = "+Util.prettyPrint(xml));
         return xml;
     }


    /**
     * Se crea el xml interno (DocFirmaAnularDispensacion) que posteriormente será firmado. Para la construcción
     * de éste xml se utilizan los datos recibidos en el xml del AGF
     * @return xml interno
     */
    public String createXMLInterno() throws APIException{
         // Builds the document the pharmacist signs. Every AGF value is copied by a path under the
         // request's own root, while FechaAnulacion, the annulling pharmacist and the pharmacy
         // code come from handler state instead.
         logger.debug("GestorAnularDispensacion.createXMLInterno()");
         //Obtenemos el elemento raiz
             String pathToRootElement = null;
             String xml="";
             try{

                 pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
                 // The schemaLocation suffix follows the AGF schema version held in xmlVO; for
                 // example, version 1.2 gives E_DocFirmaAnularDispensacion_1.2.xsd. IdDispensacion
                 // is filled from the AGF element CodigoDispensacion.
                 logger.debug("GestorAnularDispensacion.createXMLInterno() Inicia construccion del xml interno");
                  //Cabecera
                  xml = "<?xml version=\"1.0\"?>" +
                "<tns:DocFirmaAnularDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" " +
                        "xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xsi:schemaLocation=\"E_DocFirmaAnularDispensacion_" + xmlVO.getVersion() +
                        ".xsd\">" +
                // Identificacion Paciente
                // -01.CIP
                UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/CIP", true) +
                  //--------Id dispensacion
                UtilXML.construyeElemento("IdDispensacion", xmlOriginal,pathToRootElement+ "/CodigoDispensacion",
                                          true) +
                //Farmaceutico dispensador
                "<FarmaceuticoDispensador>" +
                // NumeroColegiado
                UtilXML.construyeElemento("NumeroColegiado", xmlOriginal,
                                          pathToRootElement + "/FarmaceuticoDispensador/NumeroColegiado", true) +
                // NombreFarmaceutico
                UtilXML.construyeElemento("NombreFarmaceutico", xmlOriginal,
                                          pathToRootElement + "/FarmaceuticoDispensador/NombreFarmaceutico", true) +
                // Apellidos
                UtilXML.construyeElemento("Apellidos", xmlOriginal,
                                          pathToRootElement + "/FarmaceuticoDispensador/Apellidos", true) + "</FarmaceuticoDispensador>" +
                //CodigoFarmaciaDispensadora
                UtilXML.construyeElemento("CodigoFarmaciaDispensadora", xmlOriginal,
                                          pathToRootElement + "/CodigoFarmaciaDispensadora", true) +
                //FechaDispensacion
                UtilXML.construyeElemento("FechaDispensacion", xmlOriginal, pathToRootElement + "/FechaDispensacion",true) +
                //TipoReceta
                UtilXML.construyeElemento("TipoReceta", xmlOriginal, pathToRootElement + "/TipoReceta", true) +
                //ExpedicionReceta
                "<ExpedicionReceta>" +
                UtilXML.construyeElemento("Es_eReceita", xmlOriginal, pathToRootElement +"/DatosExpedicion/Es_eReceita", true) +
                UtilXML.construyeElemento("EsImpresa", xmlOriginal, pathToRootElement+ "/DatosExpedicion/EsImpresa", true) +
                "</ExpedicionReceta>" +
                //CodigoNacionalProductoDispensado
                UtilXML.construyeElemento("CodigoNacionalProductoDispensado", xmlOriginal,
                                          pathToRootElement + "/CodigoNacionalProductoDispensado", true) +
                //DescripcionProductoDispensado
                UtilXML.construyeElemento("DescripcionProductoDispensado", xmlOriginal,
                                          pathToRootElement + "/DescripcionProductoDispensado", true) +
                //NumeroEnvasesDispensados
                UtilXML.construyeElemento("NumeroEnvasesDispensados", xmlOriginal,pathToRootElement + "/NumeroEnvasesDispensados", true) +
                //PVPReal
                UtilXML.construyeElemento("PVPReal", xmlOriginal,pathToRootElement + "/PVPReal", true) +
                //PVPAportacionPaciente
                UtilXML.construyeElemento("PVPAportacionPaciente", xmlOriginal,pathToRootElement + "/PVPAportacionPaciente", true) +
                // FechaAnulacion
                "<FechaAnulacion>"+fechaAnulacion+"</FechaAnulacion>" +
                //Motivo
                UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement + "/Motivo", true) +
                //CodigoFarmaceuticoAnulador
                "<CodigoFarmaceuticoAnulador>"+farmaceutico.getNumeroColegiado()+"</CodigoFarmaceuticoAnulador>" +
                //CodigoFarmaciaAnuladora
                "<CodigoFarmaciaAnuladora>"+Gestor.equipoVO.getCodigoProvincialFarmacia()+"</CodigoFarmaciaAnuladora>" +
                "</tns:DocFirmaAnularDispensacion>";
                return xml;
             }catch(APIException e){
                 // Re-coded 9990111, the same code createXMLPeticion uses, so the code alone does
                 // not tell which of the two builders failed.
                 e.setCodigo("9990111", "API");
                 throw e;
             }
     }

     /**
     * Se crea el xml que se manda al nodo (tipoPeticionAnularDispensacion). Para la construcción de éste xml
     * se utilizan los datos recibidos en el xml del AGF y el xml interno firmado por el farmacéutico.
     */

    public String createXMLPeticion(String xmlInterno)  throws APIException{
         // The internal XML is canonicalised and converted to UTF-16 before signing. The signed
         // bytes are then Base64-encoded so they can sit as text inside DocumentoFirmado.
         logger.debug("GestorAnularDispensacion.createXMLPeticion()");
         String xml="";
         //Canonizamos el xml, lo convertimos a utf-16 y lo firmamos
         byte[] xmlInternoFirmado =firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
         // Signing runs before this try, so an APIException from it keeps its own code; only
         // failures while assembling the request are re-coded 9990111.
         try{
             //ahora codificamos en base64 el resultado
            String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));

            //Obtenemos el elemento raiz
             String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
            //Añadimos la cabecera con los datos del software.
            xml = "<?xml version=\"1.0\"?>"+
            "<tns:tipoPeticionAnularDispensacion xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionAnularDispensacion_"+xmlVO.getVersion()+".xsd\">" +
            //Cabecera
            "<Cabecera>"+
            "<Software>"+
             UtilXML.construyeElemento("FabricanteProducto",xmlOriginal,pathToRootElement+"/Cabecera/Software/FabricanteProducto",true)+
             UtilXML.construyeElemento("Version",xmlOriginal,pathToRootElement+"/Cabecera/Software/Version",true)+
            "</Software>"+
            "</Cabecera> " +
            //FechaAnulacion
             "<FechaAnulacion>"+fechaAnulacion+"</FechaAnulacion>";
             //IdentificacionPaciente
           if (UtilXML.existeElemento(xmlOriginal,pathToRootElement+"/IdentificacionPaciente")){
               // Emitted only when the AGF request carries IdentificacionPaciente. Without it, the
               // request goes from FechaAnulacion straight to IdDispensacion.
               xml=xml+
               "<IdentificacionPaciente>" +
               //CIP
               UtilXML.construyeElemento("CIP",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/CIP",true)+
               //NIF
               UtilXML.construyeElemento("NIF",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/NIF",false)+
               //InformacionTIS
               "<InformacionTIS>"+
               //nombre
               UtilXML.construyeElemento("Nombre",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/Nombre",false)+
               //apellido1
               UtilXML.construyeElemento("Apellido1",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/Apellido1",false)+
               //apellido2
               UtilXML.construyeElemento("Apellido2",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/Apellido2",false)+
               //nss
               UtilXML.construyeElemento("NumeroSeguridadSocial",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/NumeroSeguridadSocial",false)+
               //tipoFarmacia
               UtilXML.construyeElemento("TipoFarmacia",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/TipoFarmacia",false)+
               //numeroEmision
               UtilXML.construyeElemento("NumeroEmision",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/InformacionTIS/NumeroEmision",false)+
            //InformacionTIS
            "</InformacionTIS>"+
               //PIN
               UtilXML.construyeElemento("PIN",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/PIN",false)+
               //FuenteDatos
               UtilXML.construyeElemento("FuenteDatos",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/FuenteDatos",false)+
                                         "</IdentificacionPaciente>";
           }
           // IdDispensacion is filled from CodigoDispensacion, the same source used for the signed
           // document, so both name the same dispensation.
           xml=xml+

             //IdDispensacion
            UtilXML.construyeElemento("IdDispensacion",xmlOriginal,pathToRootElement+"/CodigoDispensacion",true)+
            //<Motivo>
            UtilXML.construyeElemento("Motivo",xmlOriginal,pathToRootElement+"/Motivo",true)+

            //FirmaAnulacion
            "<FirmaAnulacion>" +
            "<DocumentoFirmado>"+xmlInternoBase64+"</DocumentoFirmado> </FirmaAnulacion>" +
            "</tns:tipoPeticionAnularDispensacion>";
         }catch(APIException e){
             e.setCodigo("9990111", "API");
             throw e;
         }
            return xml;
     }


    /**
     * Error replies use the 1.0 response namespace and schema; GestorAnularDispensacion1_2
     * overrides this with 1.2.
     */
    public String getXMLError(APIException e) {
        return e.getXmlError("tipoRespuestaAnulacionDispensacion",
                             "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnulacionDispensacion/v1_0",
                             this.getSchemaLocationDeRespuesta("RespuestaAnularDispensacion_1.0.xsd"));
    }

    public String getName() {
        return "GestorAnularDispensacion";
    }

}
