/*
 * Turns a dispensation registration request received from the AGF into the XML request for the
 * PDS, and turns the PDS reply back into XML for the AGF. preProcessXml records the AGF software
 * maker and version, fixes the current date, saves the incoming XML, and calls createXMLPeticion.
 * createXMLPeticion copies the header and patient identity, then builds one RegistroDispensacion
 * fragment and one SNSDispensacionVO per incoming record. When the request asks for signing, each
 * fragment carries a Base64 pharmacist signature over a canonicalised inner document. The result
 * then gets an NCD header, a namespace swap and validation, and postProcessXml swaps the namespace
 * back on the reply.
 */
package es.seltedor.cofag.api.gestores.farmacia.sns;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.farmacia.GestorConFirmaFarmaceutico;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.AportacionVO;
import es.seltedor.cofag.api.vo.SNSDispensacionVO;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

/**
 * Handler for the registroDispensacionSNS operation. It relies on the pharmacist signing members
 * it calls but does not define (solicitarPin, firmaFarmaceutico, farmaceutico) and on the NCD
 * wrapping it inherits.
 */
public class GestorRegistroDispensacionSNS1_0 extends GestorConFirmaFarmaceutico {

    static Logger logger = Logger.getLogger(GestorRegistroDispensacionSNS1_0.class);
    /**
     * The AGF XML exactly as received. It is saved before xmlVO's XML is replaced with the PDS
     * request, and every builder below reads its values from here.
     */
    protected String xmlOriginal;
    /**
     * The date is formatted once per request with the pds.formato.fecha pattern. It is written as
     * FechaDispensacion in both the PDS record and the signed inner document, so those two always
     * match. createDispensacionVO keeps the AGF's own date instead.
     */
    protected String fechaActual;
    /**
     * Si esta activo, en el postproceso se envia un aviso indicando que el
     * atributo es_ereceita ha llegado con valor negativo.
     */
    protected boolean es_ereceita_false_detectada = false;
    /**
     * Filled by createXMLPeticion with one entry per RegistroDispensacion, in document order. It
     * stays null until that method runs and is replaced on every call.
     */
    protected SNSDispensacionVO[] dispensacionesVO = null;

    /**
     * Only the operation name is set here. All other state is filled per request in preProcessXml.
     */
    public GestorRegistroDispensacionSNS1_0() {
        operation = "registroDispensacionSNS";

    }

    /**
     *
     * @return el xml válido para el ws del PDS
     * @throws APIException para representar que ha habido un error
     */
    @Override
    public Object preProcessXml() throws APIException {
        // The transaction id is derived from the pharmacy's provincial code before any XML is
        // read.
        infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());
        // The // paths match Software/FabricanteProducto and Software/Version wherever they sit in
        // the incoming document, not only under the root's Cabecera.
        String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/FabricanteProducto", false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/Version", false);
        String esquema = xmlVO.getEsquema();
        // These fields are static, so every instance shares them. postProcessXml reads them for
        // its e-mail, which reports the values from the most recent request to set them.
        APIServerSocket.fabricanteAGF = fabricanteNombre;
        APIServerSocket.versionAGF = fabricanteVersion;
        // el api almacena estos 3 datos del AGF
        infoPeticionVO.setNombreAGF(fabricanteNombre);
        infoPeticionVO.setVersionAGF(fabricanteVersion);
        infoPeticionVO.setEsquemaAGF(esquema);
        // The AGF-sent schema version is copied only when present. Otherwise infoPeticionVO keeps
        // whatever value it already had.
        if (xmlVO.getVersion() != null) {
            // esto es lo que nos manda el AGF
            infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
        }
        // obtenemos la fecha actual
        fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
        // guardamos el xml original
        xmlOriginal = xmlVO.getXml();
        // This call must follow the assignments of fechaActual and xmlOriginal because
        // createXMLPeticion and its helpers read both. It may also prompt for the PIN.
        String xmlPeticion = createXMLPeticion();
        // With debug off, the request is logged at info level, pretty-printed and without sensitive data.
        if (logger.isDebugEnabled()) {
            logger.debug("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = " + xmlPeticion);
        } else {
            logger.info("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = \n" + Util.prettyPrint(Util.removeSensibleData(xmlPeticion)));
        }

        // añadir la cabecera con el nCD de la peticion
        xmlVO.setXml(xmlPeticion);
        // addNCDHeader takes no argument, so the PDS request has to be stored in xmlVO just
        // before. Otherwise the header would wrap the AGF's original XML.
        String xmlPeticionConCabecera = addNCDHeader();
        // The namespace is swapped before validation, so the validator with key
        // validacion.api.interno checks exactly the string that is returned.
        String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
        llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");
        return xmlPeticionConNamespace;
    }

    /**
     * Devuelve el XML para el AGF
     *
     * @param xml el xml devuelto por el PDS
     * @return El xml para el web-service del AGF
     * @throws APIException
     */
    @Override
    public Object postProcessXml(Object xml) throws APIException {

        // The notice goes out before the reply is converted, with code 9990666. Its body
        // concatenates maker and version from the shared static fields with no separator before
        // "Version:".
        if (es_ereceita_false_detectada) {
            logger.info("GestorRegistroDispensacion_eReceita.postProcessXml(). logica de  es_ereceita_false activada");
            this.sendSimpleEMail("9990666",
                    "El atributo es_ereceita tiene valor negativo",
                    " Fabricante: " + APIServerSocket.fabricanteAGF + "Version: " + APIServerSocket.versionAGF,
                    "");
        }
        logger.debug("GestorRegistroDispensacion_eReceita.postProcessXml().");
        // The PDS reply must arrive as a String. Any other type makes this cast throw
        // ClassCastException.
        String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String) xml);
        logger.debug("GestorRegistroDispensacion_eReceita.postProcessXml() :XML de envio al AGF con el namespace modificado: " + Util.prettyPrint(xmlNamespaceModificado));
        return xmlNamespaceModificado;
    }

    /**
     * Crea el XML con los datos del paciente y las dispensaciones que se va a
     * enviar al PDS.
     *
     * @return XML a enviar al PDS
     */
    public String createXMLPeticion() throws APIException {
        logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml()");
        // These are declared outside the first try so the dispensation loop can keep extending xml
        // and reuse the root name after the header block.
        String pathToRootElement = "";
        String xml = "";

        try {
            // 1. Crear la cabecera y la identificacion del paciente
            pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
            // The header and patient identity are built by concatenation. Idioma is the only field
            // here passed false to construyeElemento; every other field is passed true.
            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:PeticionRegistroDispensacionSNS xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\"" + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" + " xmlns:tnsa=\"http://disel/esquemas/E_Comun_Farmacia\"" + " xmlns:tnsb=\"http://disel/esquemas/E_Comun\"" + " xmlns:tnsc=\"http://disel/esquemas/E_Comun_SNS\"" + " xsi:schemaLocation=\"RegistroDispensacionSNS_1.0.xsd_1.0.xsd\">"
                    + "<Cabecera>"
                    + "<Software>"
                    + UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto", true)
                    + UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement + "/Cabecera/Software/Version", true)
                    + "</Software>"
                    + UtilXML.construyeElemento("Idioma", xmlOriginal, pathToRootElement + "/Cabecera/Idioma", false)
                    + "</Cabecera>"
                    + "<IdentificacionPaciente>"
                    + UtilXML.construyeElemento("TipoDocumento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento", true)
                    + UtilXML.construyeElemento("Documento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento", true)
                    + UtilXML.construyeElemento("FuenteDatos", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/FuenteDatos", true)
                    + UtilXML.construyeElemento("CAPrestacion", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/CAPrestacion", true)
                    + UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/PIN", true)
                    + "</IdentificacionPaciente>";

        } catch (APIException e) {
            // An APIException from header building keeps its message but has its code overwritten
            // with 9990111. Any other exception is wrapped with its stack trace under the same
            // code.
            e.setCodigo("9990111", "API");
            throw e;
        } catch (Exception e) {
            String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util.stack2string(e);
            logger.debug(msg);
            throw new APIException("9990111", msg, "API");
        }

        // Firmar is read from directly under the root, outside both try blocks. Errors from this
        // lookup or from solicitarPin therefore propagate without the 9990111 code.
        String hayquefirmar = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement + "/Firmar");
        Boolean firmar = false;
        // el campo firmar puede llegar como "true" o como "1"
        if (hayquefirmar.equals("true") || hayquefirmar.equals("1")) {
            // The PIN is requested once, before the loop. Either every dispensation in this
            // request is signed or none is.
            solicitarPin();
            firmar = true;
        }
        // dispensaciones
        try {
            String pathRegistroDispensacion = pathToRootElement + "/RegistroDispensacion";
            // The incoming record nodes are selected by path. Each node is later serialised on its
            // own, so the helpers address it from /RegistroDispensacion.
            List listaRegistrosOriginal = UtilXML.selectElementsByName(pathRegistroDispensacion, xmlOriginal);

            // devolver un dispensacionVO para cada dispensacion
            dispensacionesVO = new SNSDispensacionVO[listaRegistrosOriginal.size()];
            int cont = 0;
            Iterator it = listaRegistrosOriginal.iterator();
            Server.tLogger.info("Nro dispensaciones " + listaRegistrosOriginal.size());
            while (it.hasNext()) {
                Node node = (Node) it.next();
                // The fragment and the value object come from the same node, and fragments are
                // appended in document order. For example, two records yield header, patient,
                // record one, record two, then the closing tag.
                xml = xml + createRegistroDispensacion(node, firmar);
                dispensacionesVO[cont] = createDispensacionVO(node, firmar);
                cont++;
            }
            // With zero records the request still closes properly, carrying only the header and
            // the patient identity, and dispensacionesVO is an empty array.
            xml = xml + "</tns:PeticionRegistroDispensacionSNS>";
            return xml;

        } catch (APIException e) {
            // Codes set by the helpers, 9990100 and 9990101, are overwritten here with 9990111.
            // The caller therefore always sees 9990111 for a failure while building any record.
            e.setCodigo("9990111", "API");
            throw e;
        } catch (Exception e) {
            String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util.stack2string(e);
            logger.debug(msg);
            throw new APIException("9990111", msg, "API");
        }

    }

    /**
     * Builds the summary of one record from the AGF node. Prices, dates and counts stay as strings
     * exactly as read, and firmada records whether this request signed its records.
     */
    protected SNSDispensacionVO createDispensacionVO(Node node, Boolean firmar) throws APIException {
        SNSDispensacionVO dispensacionVO = new SNSDispensacionVO();
        try {
            // node.asXML() serialises only this record as a standalone document, so its root is
            // RegistroDispensacion and absolute paths start there.
            String pathToRootElement = "/RegistroDispensacion";
    
            // la dispensacion queda marcada como firmada si se firma
            String firmada = "false";
            if (firmar ) {
                firmada ="true";
            }
            // Unlike the PDS record, which uses fechaActual, the value object takes the
            // FechaDispensacion sent by the AGF.
            String fechaDispensacion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/FechaDispensacion", true);
            dispensacionVO.setFechaDispensacion(fechaDispensacion);
            String caPrescripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/CAPrescripcion", true);
            dispensacionVO.setCAPrescripcion(caPrescripcion);
            String identificadorOrdenDispensacion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/IdentificadorOrdenDispensacion", true);
            dispensacionVO.setIdentificadorOrdenDispensacion(identificadorOrdenDispensacion);
            String identificadorRepositorioRecetas = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/IdentificadorRepositorioRecetas", true);
            dispensacionVO.setIdentificadorRepositorioRecetas(identificadorRepositorioRecetas);
            String codigoProducto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/ProductoDispensado/Codigo", true);
            dispensacionVO.setCodigoProducto(codigoProducto);
            String descripcionProducto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/ProductoDispensado/Descripcion", true);
            dispensacionVO.setDescripcionProducto(descripcionProducto);
            String estupefaciente = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/ProductoDispensado/Estupefaciente", true);
            dispensacionVO.setEstupefaciente(estupefaciente);
            String pVPNomenclator = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/ProductoDispensado/PVPNomenclator", true);
            dispensacionVO.setPVPNomenclator(pVPNomenclator);
            String pVPReal = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/ProductoDispensado/PVPReal", true);
            dispensacionVO.setPVPReal(pVPReal);
            String numeroEnvases = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/NumeroEnvasesDispensados", true);
            dispensacionVO.setNumeroEnvases(numeroEnvases);
            String aportacionPaciente = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/AportacionPaciente", true);
            dispensacionVO.setAportacionPaciente(aportacionPaciente);
            dispensacionVO.setFirmada(firmada);

            // The aportación is optional in the value object and is set only when TipoAportacion
            // exists. When it is present, both of its children are passed true.
            if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/TipoAportacion")) {
                String tReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/TipoAportacion/TipoReceta", true);
                String aportaciontotal = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/TipoAportacion/AportacionTotalReceta", true);
                dispensacionVO.setAportacionvo(new AportacionVO(tReceta, aportaciontotal));
            }

            // In a Diligencia only TipoDiligencia is passed true. Motivo, Descripcion and
            // DetalleMotivo are read with false.
            if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/Diligencia")) {
                String tipoDiligencia = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/Diligencia/TipoDiligencia", true);
                String motivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/Diligencia/Motivo", false);
                String descripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/Diligencia/Descripcion", false);
                // Only the length is logged, not the text. A missing description logs 0.
                logger.info("descripcion tamano: " + (descripcion != null ? descripcion.length() : 0));
                // The limit is 1000 characters, inclusive. A 1000-character description passes,
                // while a 1001-character one throws code 9990101, which the catch below turns into
                // 9990100 and createXMLPeticion then into 9990111.
                if (descripcion != null && descripcion.length() > 1000) {
                    String msg = "La descripcion siguiente sobrepasa el limite de 1000 caracteres permitidos:\n" + descripcion;
                    logger.error(msg);
                    throw new APIException("9990101", msg, "API");
                }
                String detalleMotivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/Diligencia/DetalleMotivo", false);
                dispensacionVO.setDiligencia(tipoDiligencia, motivo, descripcion, detalleMotivo);

            }
            return dispensacionVO;
        } catch (APIException e) {
            e.setCodigo("9990100", "API");
            throw e;
        }
    }

    /**
     * Construye el registro de la dispensación con la información recuperada
     * del AGF
     *
     * @param node información recuperada del AGF
     * @return String con el substring del registro para incluir en la petición
     * @throws APIException en el caso de error indicando el error al usuario
     */
    protected String createRegistroDispensacion(Node node, Boolean firmar) throws APIException {
        // The signature variables stay null when firmar is false. xmlInternoBase64 is read only
        // under the same condition further down.
        String pathToRootElement = "/RegistroDispensacion";
        String xmlInterno = null;
        byte[] xmlInternoFirmado = null;
        String xmlInternoBase64 = null;

        if (firmar) {
            /**
             * 1. Crear el XML interno con el que se va a firmar el
             * farmaceutico.
             */
            xmlInterno = createXMLInterno(node);
            logger.debug("GestorRegistroDispensacionSNS1.0.createRegistroDispensacion(). xml interno generado: \n" + Util.removeSensibleData(xmlInterno));

            /**
             * 2. firma del XML interno canonizado, codificada en Base64
             */
             xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
            // Base64 output is pure ASCII, so building the String with the platform default
            // charset keeps the characters unchanged.
            xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
        }
        // 2. XML para el PDS
        String xml = null;
        try {
            /* crear el RegistroDispensación */
            xml = "<RegistroDispensacion>"
                    + "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>"
                    + UtilXML.construyeElemento("CAPrescripcion", node.asXML(), pathToRootElement + "/CAPrescripcion", true)
                    + UtilXML.construyeElemento("IdentificadorOrdenDispensacion", node.asXML(), pathToRootElement + "/IdentificadorOrdenDispensacion", true)
                    + UtilXML.construyeElemento("IdentificadorRepositorioRecetas", node.asXML(), pathToRootElement + "/IdentificadorRepositorioRecetas", true);

            // The ProductoDispensado children follow the same order as in the inner document,
            // except that Descripcion is copied here through construyeElemento rather than
            // checkEntity.
            xml = xml + "<ProductoDispensado>"
                    + UtilXML.construyeElemento("Codigo", node.asXML(), pathToRootElement + "/ProductoDispensado/Codigo", true)
                    + UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement + "/ProductoDispensado/Descripcion", true)
                    + UtilXML.construyeElemento("Estupefaciente", node.asXML(), pathToRootElement + "/ProductoDispensado/Estupefaciente", true)
                    + UtilXML.construyeElemento("Psicotropo", node.asXML(), pathToRootElement + "/ProductoDispensado/Psicotropo", true)
                    + UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement + "/ProductoDispensado/PVPNomenclator", true)
                    + UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement + "/ProductoDispensado/PVPReal", true)
                    + "</ProductoDispensado>"
                    + UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement + "/NumeroEnvasesDispensados", true)
                    + UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement + "/AportacionPaciente", true);
            // The whole Diligencia block is emitted only when the element exists. Inside it, only
            // TipoDiligencia is passed true.
            if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/Diligencia")) {
                xml = xml + "<Diligencia>"
                        + UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement + "/Diligencia/TipoDiligencia", true)
                        + UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement + "/Diligencia/Motivo", false)
                        + UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement + "/Diligencia/DetalleMotivo", false)
                        + UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement + "/Diligencia/Descripcion", false)
                        + "</Diligencia>";
            }
            // The presence test uses //Documento, which matches a Documento at any depth inside
            // this record. Its children are read from /RegistroDispensacion/Documento and passed
            // false.
            if (UtilXML.existeElemento(node.asXML(), "//Documento")) {
                xml = xml + "<Documento>";
                xml = xml + UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/Documento/NumDocumento", false);
                xml = xml + UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/Documento/TipoDocumento", false);
                xml = xml + "</Documento>";
            }
            // LocalizacionCupon is always sent with its three children empty. It is not taken from
            // the incoming XML.
            xml = xml + "<LocalizacionCupon><NumeroPlantilla></NumeroPlantilla><CoordenadaX></CoordenadaX><CoordenadaY></CoordenadaY></LocalizacionCupon>";
            // This branch matches the one that set xmlInternoBase64, so the embedded text is the
            // Base64 signature and never null.
            if (firmar) {
                xml = xml +  "<FirmaDispensacion><DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado></FirmaDispensacion>";
            }
            // TipoAportacion is always emitted with both children passed true, regardless of
            // whether the incoming record contains it.
            xml = xml + "<TipoAportacion>";
            xml = xml + UtilXML.construyeElemento("TipoReceta", node.asXML(), pathToRootElement + "/TipoAportacion/TipoReceta", true);
            xml = xml + UtilXML.construyeElemento("AportacionTotalReceta", node.asXML(), pathToRootElement + "/TipoAportacion/AportacionTotalReceta", true);
            xml = xml + "</TipoAportacion>";
            xml = xml + "</RegistroDispensacion>";

            return xml;

        } catch (APIException e) {
            // An APIException from any construyeElemento call here is re-tagged with 9990100
            // before propagating to createXMLPeticion.
            e.setCodigo("9990100", "API");
            throw e;
        }
    }

    /**
     * Crea el XML con los datos a firmar por el farmacéutico.
     *
     * @param node información recuperada del AGF
     * @return String con el XML
     */
    protected String createXMLInterno(Node node) throws APIException {
        // The signed document is assembled by hand. The pharmacy code from equipoVO goes into
        // CodigoNacionalFarmacia, and the pharmacist's number, name and surnames come from
        // farmaceutico.
        String pathToRootElement = "/RegistroDispensacion";
        // 1. Crear el XML con los datos de la dispensación
        String xml = "<?xml version=\"1.0\"?>"
                + "<tns:DocFirmaDispensacionSNS xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun_SNS\" xmlns:tnsb=\"http://disel/esquemas/E_Comun\"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacionSNS.xsd\">"
                + "<DatosPropiosDispensacionSNS>"
                + "<IdentificacionFarmacia><CodigoNacionalFarmacia>" + equipoVO.getCodigoProvincialFarmacia()
                + "</CodigoNacionalFarmacia></IdentificacionFarmacia>"
                + "<IdentificacionFarmaceuticoDispensador>"
                + "<NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>"
                + "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>"
                + "<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos>"
                + "</IdentificacionFarmaceuticoDispensador>"
                + "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>";
        xml = xml + "<ProductoDispensado>"
                + UtilXML.construyeElemento("Codigo", node.asXML(), pathToRootElement + "/ProductoDispensado/Codigo", true);

        // The product description is read raw and passed through checkEntity with true before
        // being wrapped. The other product fields go through construyeElemento.
        String nProd = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/ProductoDispensado/Descripcion", true);
        xml = xml + "<Descripcion>" + UtilXML.checkEntity(nProd, true) + "</Descripcion>";

        xml = xml + UtilXML.construyeElemento("Estupefaciente", node.asXML(), pathToRootElement + "/ProductoDispensado/Estupefaciente", true)
                + UtilXML.construyeElemento("Psicotropo", node.asXML(), pathToRootElement + "/ProductoDispensado/Psicotropo", true)
                + UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement + "/ProductoDispensado/PVPNomenclator", true)
                + UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement + "/ProductoDispensado/PVPReal", true)
                + "</ProductoDispensado>"
                + UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement + "/NumeroEnvasesDispensados", true)
                + UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement + "/AportacionPaciente", true);

        if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/Diligencia")) {
            xml = xml + "<Diligencia>"
                    + UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement + "/Diligencia/TipoDiligencia", true)
                    + UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement + "/Diligencia/Motivo", false)
                    + UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement + "/Diligencia/DetalleMotivo", false)
                    + UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement + "/Diligencia/Descripcion", false)
                    + "</Diligencia>";
        }
        // The Documento block follows the same //Documento test and relative child paths used for
        // the PDS record, so both documents carry the same Documento data.
        if (UtilXML.existeElemento(node.asXML(), "//Documento")) {
            xml = xml + "<Documento>";
            xml = xml + UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/Documento/NumDocumento", false);
            xml = xml + UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/Documento/TipoDocumento", false);
            xml = xml + "</Documento>";
        }
        // The inner document names the aportación TipoAportacionDispensacion and ends with a
        // CDAReceta passed true. CDAReceta appears only in this signed document, not in the PDS
        // record.
        xml = xml + "<LocalizacionCupon><NumeroPlantilla></NumeroPlantilla><CoordenadaX></CoordenadaX><CoordenadaY></CoordenadaY></LocalizacionCupon>"
                + "<TipoAportacionDispensacion>" + UtilXML.construyeElemento("TipoReceta", node.asXML(), pathToRootElement + "/TipoAportacion/TipoReceta", true) + UtilXML.construyeElemento("AportacionTotalReceta", node.asXML(), pathToRootElement + "/TipoAportacion/AportacionTotalReceta", true) + "</TipoAportacionDispensacion>"
                + "</DatosPropiosDispensacionSNS>"
                + UtilXML.construyeElemento("CDAReceta", node.asXML(), pathToRootElement + "/CDAReceta", true)
                + "</tns:DocFirmaDispensacionSNS>";

        // The inner document is logged pretty-printed at info level each time a record is signed.
        logger.info("GestorRegistroDispensacionSNS1.0.createXMLInterno() XML Interno = \n" + Util.prettyPrint(xml));
        return xml;

    }

    /**
     * Delegates unchanged to the parent's NCD request envelope, built from the PDS data bytes and
     * the pharmacist certificate.
     */
    @Override
    public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException {
        // The plain NCD envelope: a null here left exec with nothing to send.
        return super.construyeXmlPeticionNCD(DatosPDS, farmCert);
    }

    /**
     * Builds the error reply with the response type and namespace of
     * RespuestaRegistroDispensacion_eReceita, version 1.0. The schema location is resolved by
     * getSchemaLocationDeRespuesta.
     */
    @Override
    public String getXMLError(APIException e) {
        return e.getXmlError("tipoRespuestaRegistroDispensacion_eReceita",
                "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacion_eReceita/v1_0", getSchemaLocationDeRespuesta("RespuestaRegistroDispensacion_eReceita_1.0.xsd"));
    }

    /**
     * Nombre del gestor
     *
     * @return Nombre del gestor
     */
    @Override
    public String getName() {
        // The name used to identify this handler. It matches the prefix of the log lines in
        // postProcessXml.
        return "GestorRegistroDispensacion_eReceita";
    }
}
