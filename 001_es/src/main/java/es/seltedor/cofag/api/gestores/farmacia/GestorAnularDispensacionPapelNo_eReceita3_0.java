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
 * Gestor que implementa la operacion para anular dispensaciones
 * en papel no eReceita.<br>
 * Version que extiende de GestorConFirmaFarmaceutico.
 */
public class GestorAnularDispensacionPapelNo_eReceita3_0 extends GestorConFirmaFarmaceutico {

    /**
     * Logger de la clase
     */
    static Logger logger = Logger.getLogger(GestorAnularDispensacionPapelNo_eReceita3_0.class);
    /**
     * Fichero con el XML original recibido
     */
    protected String xmlOriginal;
    /**
     * Set once in preProcessXml and reused by both createXMLInterno and createXMLPeticion.
     */
    protected String fechaAnulacion;

    /**
     * Fixes the operation name and the versions sent in the NCD header for this 3.0 form of the
     * operation.
     */
    public GestorAnularDispensacionPapelNo_eReceita3_0() {
        super();
        operation = "anulacionDispensacionPapel";

        /*
         * NCDVersion que aparece en la peticion del AGF y por tanto en la cabecera de la
         * peticion con el NCD
         */
        FichXsdVersion = "3.0";
        versionNCD = "2";
    }

    /**
     * Implementa el metodo de la interfaz para realizar
     * las actuaciones con respecto al XML antes de ser enviado  <br>
     * Rellena la info del XML (el software de la farmacia). <br>
     * Pide los datos del farmaceutico. <br>
     * Obtiene la fecha de anulacion. <br>
     * Crear el xml peticion y el xml para firmar. Anyade las
     * cabeceras especiales necesarias para enviar al NCD<br>
     * Valida el xml  <br>
     * Devuelve el xml que va a ser enviado.<br>
     * @return xml que va a ser enviado.
     *
     */
    @Override
    public Object preProcessXml() throws APIException {
        // Order matters: the transaction id, software data and PIN come first because the XML
        // builders below read infoPeticionVO, the pharmacist and fechaAnulacion.
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml()");

        //creacion del id de transaccion
        infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());


        //Obtener toda la informacion necesaria del XML
        String fabricanteNombre = UtilXML.recuperaDatoXPath(this.xmlVO.getXml(), "//Software/FabricanteProducto", false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(this.xmlVO.getXml(), "//Software/Version", false);
        String esquema = xmlVO.getEsquema();

        // anyadimos los datos del software sacados del XML a las propiedades del Socket
        APIServerSocket.fabricanteAGF = fabricanteNombre;
        // These are class-level fields of APIServerSocket, so the values set here are not limited
        // to this instance.
        APIServerSocket.versionAGF = fabricanteVersion;

        infoPeticionVO.setNombreAGF(fabricanteNombre);
        infoPeticionVO.setVersionAGF(fabricanteVersion);
        infoPeticionVO.setEsquemaAGF(esquema);
        // Left unset when the AGF request has no version; createXMLConfirmacionNCD then omits the
        // element.
        if (xmlVO.getVersion() != null) {
            infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
        }

        // pedir pin del farmaceutico y leer datos del certificado
        solicitarPin();

        //recuperar fecha con el formato configurado
        fechaAnulacion = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));

        // Captured before xmlVO is overwritten with the request a few lines below, because
        // createXMLInterno, createXMLPeticion and createXMLConfirmacionNCD all read their data
        // from xmlOriginal rather than from xmlVO.
        xmlOriginal = this.xmlVO.getXml();
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XMLORIGINAL = " + Util.prettyPrint(this.xmlOriginal));

        //preparar el XML interno
        String xmlInterno = createXMLInterno();
        // Must run after solicitarPin and after fechaAnulacion is set: the signed document embeds
        // the pharmacist's NumeroColegiado and the annulment date, and the same date is then
        // written again into the request, so both carry one value.
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XML interno DocFirmaAnularDispensacion.xml = " + Util.prettyPrint(xmlInterno));

        //preparar el XML para la peticion de anulacion de la dispensacion
        String xmlPeticion = createXMLPeticion(xmlInterno);
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XML peticion PeticionAnularDispensacion.xml = " + Util.prettyPrint(xmlPeticion));

        //Anyadir xml para saber el tipo de mensaje
        this.xmlVO.setXml(xmlPeticion);

        // preparar la cabecera para el NCD
        String xmlPeticionConCabecera = addNCDHeader();
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlPeticionConCabecera));

        //modificar los namespaces para poder validar
        String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.preProcessXml() XML de envio al NCD con namespaces" + Util.prettyPrint(xmlPeticionConNamespace));

        // validar mensaje
        llamaValidator(xmlPeticionConNamespace,"validacion.api.interno");

        // The caller receives the request with the PDS namespaces, the form that passed
        // validation, not the API-namespace form.
        return xmlPeticionConNamespace;
    }

    /**
     * Implementa el metodo del interfaz para realizar
     * las actuaciones con respecto al XML despues de ser enviado.<br>
     * Cambia los namespaces de PDS a AGF para el envio al AGF
     * @return xml modificado al formato que entiende el AGF.
     */
    @Override
    public Object postProcessXml(Object xml) throws APIException {
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.postProcessXml().");

        // modificar los namespaces para enviar al AGF
        String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String) xml);
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.postProcessXml() :XML de envio al AGF con el namespace modificado: " + Util.prettyPrint(xmlNamespaceModificado));

        return xmlNamespaceModificado;
    }

    /**
     * Actualiza el xml, comprobando si se ha anulado la dispensacion en el PDS para,
     * en caso afirmativo, notificar la anulacion al NCD.
     * El xml se actualiza con los datos de la operacion que ha realizado la api.
     * @param xmlRespuesta respuesta dada por el PDS
     * @return respuesta a enviar al AGF.
     */
    @Override
    public Object confirmacionAlNodo(Object xmlRespuesta) throws APIException {
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo()");

        logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() :llamada a validar");

        // The response is expected as a String; any other type fails the cast.
        String xmlPlanoRespuesta = (String) xmlRespuesta;

        logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() xml de entrada: " + xmlPlanoRespuesta);

        // The PDS response is validated before CodigoRespuesta is read from it.
        llamaValidator(xmlPlanoRespuesta,"validacion.interno.api");

        //Comprobar CodigoRespuesta en el XML devuelto por el PDS
        String pathToRoot = UtilXML.getRootElementName(xmlPlanoRespuesta);
        String path = pathToRoot + "/RespuestaOperacion/CodigoRespuesta";
        String codRespuesta = UtilXML.recuperaDatoXPath(xmlPlanoRespuesta, path);
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() CodigoRespuesta en el XML del PDS = " + codRespuesta);

        // Only the configured PDS.OKCODE triggers the NCD confirmation; any other code is passed
        // back to the AGF untouched.
        if (codRespuesta.equals(Conf.getProperty("PDS.OKCODE"))) { // correcto. Hay que avisar al NCD

            logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() Se ha anulado la dispensacion en el PDS. Se va a proceder a realizar el proceso de confirmacion al NCD. \n\n");

            // preparar XML de confirmacion
            String confirmacionNCD = createXMLConfirmacionNCD((String) xmlRespuesta);
            logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() Mensaje XML de confirmacion = " + Util.prettyPrint(confirmacionNCD));
            //Contador para controlar el numero de veces que se reintenta el envio
            int reintentos = 0;
            //Variable para albergar el respuesta de vuelta
            byte[] xmlRecibido1 = null;

            String descrip = null;
            String codigo = "";
            String msg = null;

            int maxReintentos = 0;
            // The PDS has already annulled the dispensation at this point, so only the NCD
            // confirmation is retried. With api.confirmacion.reintentos = 2 the send is tried up
            // to 3 times: reintentos goes 1, 2, 3 and gives up when it exceeds 2. With 0 there is
            // exactly one attempt.
            while (true) {
                logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() Envio de confirmacion al NCD. Reintento número " + reintentos);
                try {
                    //Coger el numero de veces que se puede reintentar la confirmacion
                    maxReintentos = Integer.parseInt(Conf.getProperty("api.confirmacion.reintentos", true));
                    xmlRecibido1 = new SenderNoSergas().send(confirmacionNCD.getBytes(), false);
                    String xmlRecibido = new String(xmlRecibido1);
                    logger.debug("GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() :xmlRecibido:\n" + Util.prettyPrint(xmlRecibido));
                    //Obtengo el numero de hoja
                    String nroHoja = UtilXML.recuperaDatoXPath(xmlRecibido, "//NumeroHoja", false);
                    // The sheet number is notified only when the NCD reply has a non-empty
                    // NumeroHoja; otherwise the response is returned without notice.
                    if (nroHoja != null && !nroHoja.equals("")) {
                        String NroHojaAsoc = "El número de hoja asociado es el: " + nroHoja;
                        //notificar el numero de hoja asociado
                        numHojaDisp(NroHojaAsoc);
                    }
                    // Success returns the PDS response as received; nothing from the NCD reply is
                    // merged into it.
                    return xmlRespuesta;
                }// try envio servidor
                catch (APIException apie) {
                    //Somar o contador e informar
                    msg = "GestorAnularDispensacionPapelNo_eReceita.confirmacionAlNodo() Se ha producido un error en la comunicacion con el NCD " + apie.getCodigo() + " " + apie.getDescripcion();
                    logger.error(msg);
                    codigo = apie.getCodigo();
                    descrip = apie.getDescripcion();
                    reintentos++;
                    // Only APIException is counted and retried; any other exception thrown by the
                    // send leaves the loop at once.
                    if (reintentos > maxReintentos) {
                        String xmlModificado = null;
                        try {
                            // On exhausting the retries the PDS response is still returned, marked
                            // with 9990402, instead of throwing, since the annulment itself
                            // succeeded in the PDS.
                            xmlModificado = modificaXMLErrorConfirmacion((String) xmlRespuesta, "9990402", "API");
                            return xmlModificado;
                        } catch (Exception e) {
                            // Only when the response cannot be marked is 9990402 thrown, carrying
                            // the code and description of the last NCD error.
                            msg = "Se ha producido un error al intentar modificar el XML de respuesta del PDS. La anulación se ha realizado correctamente en el PDS. xml  pero no se ha podido actualizar en el NCD codigo error: " + codigo + "\n descripcion: " + descrip;
                            logger.warn(msg + "\n Error: " + Util.stack2string(e) + " \n " + Util.prettyPrint((String) xmlRespuesta));
                            throw new APIException("9990402", msg, "API");
                        }
                    } // if de maximo de reintentos
                } // catch APIexception
            } // while true para el envio de la confirmacion
        } // if comprobacion que la respuesta del PDS es correcta
        else {
            // No confirmation is sent to the NCD in this branch.
            return xmlRespuesta;
        }
    }

    /**
     * Metodo privado para crear el XML de confirmacion al NCD
     * @return xml para devolver al NCD la confirmacion de eliminacion
     * @param xmlRespuestaPDS respuesta del pds a la operacion de anular dispensacion.
     */
    public String createXMLConfirmacionNCD(String xmlRespuestaPDS) throws APIException {
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLConfirmacionNCD()");
        String xml = "";

        try {

            // Two sources: CodDispensacion comes from the PDS response (under /Confirmacion),
            // while the motive fields come from the request originally received from the AGF.
            String pathToRootElementPeticionAGF = UtilXML.getRootElementName(xmlOriginal);
            String pathToRootElementRespuestaPDS = UtilXML.getRootElementName(xmlRespuestaPDS);

            xml = "<?xml version=\"1.0\"?>" +
"<tns:AnulacionDispensacionNCD " +
"xmlns:tns=\"http://NCD/eReceita/request/NCD_AnulacionDispensacion/v1_2\" " +
"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
"xsi:schemaLocation=\"NCD_AnulacionDispensacion_1.2.xsd\">" +
" <infopeticion>" +
"    <idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion>" +
"   <datosAGF>" +
"       <nombre>" + infoPeticionVO.getNombreAGF() + "</nombre>" +
"       <version>" + infoPeticionVO.getVersionAGF() + "</version>" +
"       <esquemaAGF>" +
"        <nombre>" + infoPeticionVO.getEsquemaAGF() + "</nombre>";

            // si hay version del esquemaAGF la anyades en el xml. Si no, no la introduc
            if (infoPeticionVO.getVersionEsquemaAGF() != null) {
                // versionEsquemaAGF is set in preProcessXml only when xmlVO has a version, so the
                // element is left out rather than written as "null".
                xml = xml + "        <version>" + infoPeticionVO.getVersionEsquemaAGF() + "</version>";
            }

            xml = xml +"      </esquemaAGF>" +
"   </datosAGF>" +
"   <versionAPI>" + infoPeticionVO.getVersionAPI() + "</versionAPI>" +
" </infopeticion>" +

UtilXML.construyeElemento("CodDispensacion", xmlRespuestaPDS, pathToRootElementRespuestaPDS + "/Confirmacion", true) +
UtilXML.construyeElemento("DescripcionMotivo", xmlOriginal, pathToRootElementPeticionAGF + "/Motivo", true) +
UtilXML.construyeElemento("TipoMotivoAnulacion", xmlOriginal, pathToRootElementPeticionAGF + "/TipoMotivoAnulacion", false) +
UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", xmlOriginal, pathToRootElementPeticionAGF + "/DescripcionTipoMotivoAnulacion", false) +
"<FarmaceuticoAnulador>" + farmaceutico.getNumeroColegiado() + "</FarmaceuticoAnulador>" +
"</tns:AnulacionDispensacionNCD>";

        } catch (APIException e) {
            // Any APIException raised while building the confirmation is reported with code
            // 9990113, replacing its previous code.
            e.setCodigo("9990113", "API");
            throw e;
        }

        logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLConfirmacionNCD() XML CONFIRMACION AL NCD = " + Util.prettyPrint(xml));
        return xml;
    }

    /**
     * Crear el xml con el formato interno para firmar por el farmaceutico.<br>
     * Usando el xmlOriginal recibido del AGF
     * crea el documento que se firma y se incluye en la peticion al PDS.
     * @return String con el xml rellenado segun el formato
     * interno de la API
     */
    public String createXMLInterno() throws APIException {
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLInterno()");
        String pathToRootElement = null;
        String xml = "";
        try {
            // Every element of the document to sign is taken from paths under the root of the
            // original AGF request. Only FechaAnulacion, the annulling pharmacist and the
            // annulling pharmacy come from this instance and Gestor.equipoVO.
            pathToRootElement = UtilXML.getRootElementName(this.xmlOriginal);
            logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLInterno() Inicia construccion del xml interno");

            // The concatenation order is the element order of the resulting document. The request
            // built from it is validated in preProcessXml through llamaValidator, so reordering
            // here changes what is checked.
            xml = "<?xml version=\"1.0\"?>" +
                    "<tns:DocFirmaAnularDispensacionPapelNoEreceita " +
                    "xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" " +
                    "xmlns:tnsa=\"http://disel/esquemas/E_Comun\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xsi:schemaLocation=\"E_DocFirmaAnularDispensacionPapelNoEreceita_4.0.xsd\">" +
                    
                    UtilXML.construyeElemento("TipoDocumentoPaciente", this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento", true) +
                    UtilXML.construyeElemento("IdentificacionPaciente", this.xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento", true) +

                    UtilXML.construyeElemento("IdDispensacion", this.xmlOriginal, pathToRootElement + "/CodigoDispensacion", true) +
                    UtilXML.construyeElemento("FechaDispensacion", this.xmlOriginal, pathToRootElement + "/FechaDispensacion", true) +
                    "<FarmaceuticoDispensador>" +
                    UtilXML.construyeElemento("NumeroColegiado", this.xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/NumeroColegiado", true) +
                    UtilXML.construyeElemento("NombreFarmaceutico", this.xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/NombreFarmaceutico", true) +
                    UtilXML.construyeElemento("Apellidos", this.xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/Apellidos", true) +
                    "</FarmaceuticoDispensador>" +
                    UtilXML.construyeElemento("CodigoFarmaciaDispensadora", this.xmlOriginal, pathToRootElement + "/CodigoFarmaciaDispensadora", true) +
                    UtilXML.construyeElemento("TipoReceta", this.xmlOriginal, pathToRootElement + "/TipoReceta", true) +
                    "<ExpedicionReceta>" +
                    UtilXML.construyeElemento("Es_eReceita", this.xmlOriginal, pathToRootElement + "/DatosExpedicion/Es_eReceita", true) +
                    UtilXML.construyeElemento("EsImpresa", this.xmlOriginal, pathToRootElement + "/DatosExpedicion/EsImpresa", true) +
                    "</ExpedicionReceta>" +
                    UtilXML.construyeElemento("CodigoNacionalProductoDispensado", this.xmlOriginal, pathToRootElement + "/CodigoNacionalProductoDispensado", true) +
                    UtilXML.construyeElemento("DescripcionProductoDispensado", this.xmlOriginal, pathToRootElement + "/DescripcionProductoDispensado", true) +
                    UtilXML.construyeElemento("NumeroEnvasesDispensados", this.xmlOriginal, pathToRootElement + "/NumeroEnvasesDispensados", true) +
                    UtilXML.construyeElemento("PVPReal", this.xmlOriginal, pathToRootElement + "/PVPReal", true) +
                    UtilXML.construyeElemento("PVPAportacionPaciente", this.xmlOriginal, pathToRootElement + "/PVPAportacionPaciente", true) +
                    "<FechaAnulacion>" + fechaAnulacion + "</FechaAnulacion>" +
                    UtilXML.construyeElemento("Motivo", this.xmlOriginal, pathToRootElement + "/Motivo", true) +
                    "<CodigoFarmaceuticoAnulador>" + farmaceutico.getNumeroColegiado() + "</CodigoFarmaceuticoAnulador>" +
                    "<CodigoFarmaciaAnuladora>" + Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoFarmaciaAnuladora>" +
                    "<TipoAportacion>" +
                    UtilXML.construyeElemento("TipoReceta", this.xmlOriginal, pathToRootElement + "/TipoAportacion/TipoReceta", true) +
                    UtilXML.construyeElemento("AportacionTotalReceta", this.xmlOriginal, pathToRootElement + "/TipoAportacion/AportacionTotalReceta", true) +
                    "</TipoAportacion>" +
                    UtilXML.construyeElemento("TipoMotivoAnulacion", this.xmlOriginal, pathToRootElement + "/TipoMotivoAnulacion", false) +
                    UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", this.xmlOriginal, pathToRootElement + "/DescripcionTipoMotivoAnulacion", false) +
                    UtilXML.recuperaSubXMLArr(this.xmlOriginal, pathToRootElement, "IdentificadorUnicoEnvase", false) +
            "</tns:DocFirmaAnularDispensacionPapelNoEreceita>";

            return xml;

        }
        catch (APIException e) {
            // Same code as in createXMLPeticion, so a failure while building either the signed
            // document or the request reports 9990111.
            e.setCodigo("9990111", "API");
            throw e;
        }
    }

    /**
     * Crear el xml segun el formato xsd para ser enviar al PDS.
     * @param xmlInterno para firmar por el farmaceutico
     * anyadiendo el elemento FirmaAnulacion.
     * @return String con el xml final para ser enviado al PDS.
     */
    public String createXMLPeticion(String xmlInterno) throws APIException {
        logger.debug("GestorAnularDispensacionPapelNo_eReceita.createXMLPeticion()");
        String xml = "";
        byte[] xmlInternoFirmado = null;

        //firma del xml interno
        xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
        // Signing runs outside the try, so an APIException from firmaFarmaceutico keeps its own
        // code; only failures while building the request XML are recoded to 9990111.
        try {
            //codificacion base 64 del xml interno firmado
            String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));

            // The request copies patient, dispensation and motive data from the original AGF
            // request, and also embeds the signed document (canonicalised, converted to UTF-16 and
            // Base64-encoded so it fits as element text).
            String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

            xml = "<?xml version=\"1.0\"?>" +
"<tipoPeticionAnularDispensacionPapelNo_eReceita "+
"xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" " +
"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
"xsi:schemaLocation=\"PeticionAnularDispensacionPapelNo_eReceita_3.0.xsd\">" +
"<Cabecera>" +
"<Software>" +
 UtilXML.construyeElemento("FabricanteProducto", this.xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto", true) +
 UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement + "/Cabecera/Software/Version", true) +
"</Software>" +
"</Cabecera>" +
" <FechaAnulacion>" + fechaAnulacion + "</FechaAnulacion>";

            // inserta el tipo de fuente de datos  para recuetar los datos del paciente
            String tipoFuenteDatos = getTipoFuenteDatos2(xmlOriginal);
            
            // FuenteDatos is not read from the original request; it is computed by
            // getTipoFuenteDatos2 from it.
            xml = xml +
                   "<IdentificacionPaciente>" +
            UtilXML.construyeElemento("TipoDocumento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento", true) +
            UtilXML.construyeElemento("Documento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento", true) +
            "<FuenteDatos>" + tipoFuenteDatos + "</FuenteDatos>" +
            UtilXML.construyeElemento("Nombre", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Nombre", false) +
            UtilXML.construyeElemento("Apellido1", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Apellido1", false) +
            UtilXML.construyeElemento("Apellido2", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Apellido2", false) +
                    "</IdentificacionPaciente>";
          
            xml = xml + UtilXML.construyeElemento("IdDispensacion", xmlOriginal, pathToRootElement + "/CodigoDispensacion", true) +
            UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement + "/Motivo", true) +
            "<FirmaAnulacion><DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado> </FirmaAnulacion>" +
            UtilXML.construyeElemento("TipoMotivoAnulacion", xmlOriginal, pathToRootElement + "/TipoMotivoAnulacion", false) +
            UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", xmlOriginal, pathToRootElement + "/DescripcionTipoMotivoAnulacion", false) +
            UtilXML.recuperaSubXMLArr(xmlOriginal, pathToRootElement, "IdentificadorUnicoEnvase", false) +
            "</tipoPeticionAnularDispensacionPapelNo_eReceita>";

            return xml;
        } catch (APIException e) {
            e.setCodigo("9990111", "API");
            throw e;
        }
    }

    /**
     * Obtener el mensaje XML de error para el AGF
     * @return Mensaje XML segun el formato de la operacion para el AGF
     * @param e Excepcion API
     */
    @Override
    public String getXMLError(APIException e) {
        // The element name and the v3_0 namespace match the 3.0 schema version set in the
        // constructor.
        return e.getXmlError("tipoRespuestaAnularDispensacionPapelNo_eReceita",
                "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnularDispensacionPapelNo_eReceita/v3_0",
            this.getSchemaLocationDeRespuesta("RespuestaAnularDispensacionPapelNo_eReceita_3.0.xsd"));
    }

    @Override
    public String getName() {
        // Returns the name without the 3.0 suffix carried by the class name.
        return "GestorAnularDispensacionPapelNo_eReceita";
    }
}
