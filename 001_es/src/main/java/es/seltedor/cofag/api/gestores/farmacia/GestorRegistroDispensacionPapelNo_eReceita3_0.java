package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.AportacionVO;
import es.seltedor.cofag.api.vo.DispensacionVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

/**
 * Gestor que genera, valida y envía los xml de esta petición creados por el
 * AGF al NCD. Además trata la respuesta.
 */
public class GestorRegistroDispensacionPapelNo_eReceita3_0 extends GestorConFirmaFarmaceutico {

    /**
     * These two fields are set in createXMLPeticion before any record is processed.
     * createXMLInterno then reads them for every record, so a gestor instance holds the state of
     * one request at a time. dispensacionesVO below stays null until createXMLPeticion runs.
     */
    private String tipoDocPaciente;
    private String datoDocPaciente;
    static Logger logger = Logger.getLogger(GestorRegistroDispensacionPapelNo_eReceita3_0.class);
    /**
     * XML pasado como parametro por el AGF.
     */
    protected String xmlOriginal;
    /**
     * Fecha actual.
     */
    protected String fechaActual;
    /**
     * Informacion recibida a dispensar
     */
    protected DispensacionVO[] dispensacionesVO = null;

    @Override
    public void setXmlVO(XMLDataVO xmlVO) throws APIException {
        logger.debug(" GestorRegistroDispensacionPapelNo_eReceita Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
        // The XSD version is fixed at 3.0 whenever xmlVO is set, matching the _3.0 schema names
        // used in this class.
        FichXsdVersion = "3.0";
        this.xmlVO = xmlVO;
    }

    /**
     * Constructor del gestor
     */
    public GestorRegistroDispensacionPapelNo_eReceita3_0() {
        // This value is written into the operation element of the NCD request.
        operation = "registroDispensacionPapelNo_eReceita";
    }

    /**
     * Pre Proceso del XML pasado por el AGF.
     */
    @Override
    public Object preProcessXml() throws APIException {
        // Order matters here. The transaction id and the AGF data must be set before
        // construyeXmlPeticionNCD reads them, and fechaActual and xmlOriginal must be set before
        // createXMLPeticion uses them.
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.preProcessXml()");
        //Calcular el id de transaccion para este procesamiento
        infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());

        //Recuperar el nombre y la version del AGF del xml recibido
        String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/FabricanteProducto", false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/Version", false);
        String esquema = xmlVO.getEsquema();

        //Setea las variables estaticas de APIServerSocket para pasarselas despues al cliente desde el main server
        APIServerSocket.fabricanteAGF = fabricanteNombre;
        APIServerSocket.versionAGF = fabricanteVersion;

        //Setear el nombre del AGF, version y esquema
        infoPeticionVO.setNombreAGF(fabricanteNombre);
        infoPeticionVO.setVersionAGF(fabricanteVersion);
        infoPeticionVO.setEsquemaAGF(esquema);
        // The schema version is only recorded when the AGF message carries one.
        // construyeXmlPeticionNCD checks the same null to decide whether to write it.
        if (xmlVO.getVersion() != null) {
            infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
        }

        //Recuperar fecha actual
        fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));

        //setear xml original
        xmlOriginal = xmlVO.getXml();

        //crear xml para enviar al NCD
        String xmlPeticion = createXMLPeticion();
        // At debug level the full request is logged. Otherwise the info log gets the text after
        // removeSensibleData.
        if (logger.isDebugEnabled()) {
            logger.debug("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = " + xmlPeticion);
        } else {
            logger.info("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = \n" + Util.removeSensibleData(xmlPeticion));
        }

        //establecer en el xmlVO el xml de envio al NCD
        xmlVO.setXml(xmlPeticion);

        //Añadir al contenido del xml la cabecera requerida por el NCD y codificar en utf8
        String xmlPeticionConCabecera = addNCDHeader();

        //camnbiar el namespace que se pone por defecto.
        String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
        // Validation runs after the header and namespace change, so it checks exactly the text
        // that is returned and sent.
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.preProcessXml() XML de envio al NCD con cabecera y namespaces modificado " + Util.prettyPrint(xmlPeticionConNamespace));

        //validar xml de envio al pds
        llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");

        return xmlPeticionConNamespace;
    }

    @Override
    public Object postProcessXml(Object xml) throws APIException {
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.postProcessXml().");

        // This is the reverse of the API-to-PDS namespace change done in preProcessXml, so the AGF
        // gets its own namespace back.
        String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String) xml);
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.postProcessXml() :XML de envio al AGF con el namespace modificado: " + Util.prettyPrint(xmlNamespaceModificado));

        return xmlNamespaceModificado;
    }

    /**
     * Acciones realizadas despues de descifrar el mensaje y antes de confirmar
     * al nodo.
     */
    @Override
    public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException {
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.confirmacionAlNodo()");

        //Validar el xml de respuesta
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.confirmacionAlNodo():llamada a validar");
        String xmlRespuesta = (String) xmlDescifrado;
        // The response is checked with the internal-to-API rule, the opposite direction of the
        // request check in preProcessXml. If validation fails, the exception leaves this method
        // and the response is not returned.
        llamaValidator(xmlRespuesta, "validacion.interno.api");

        return xmlRespuesta;
    }

    /**
     * Pre Proceso del procedimiento.
     *
     * @return xml de envio al PDS sin cifrar
     * @throws APIException si falta algún campo obligatorio; si falla la
     * creación del objeto DocFirmaDispensacionPapelNoEreceita
     */
    public String createXMLPeticion() throws APIException {
        logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml()");

        //Nombre del elemento raiz del xml pasado por el agf
        String pathToRootElement = "";

        //XML que obtenemos a partir de los datos pasados por el AGF
        String xml = "";

        try {
            //Recuperarlo
            pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

            //Obtener el tipo de fuente de datos del paciente
            String tipoFuenteDatos = getTipoFuenteDatos2(xmlOriginal);

            //alamcenar el tipo y el documento del paciente, ya los necesitaremmos luego para crear los xml firmados
            tipoDocPaciente = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento");
            datoDocPaciente = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento");
            //Chequear si hay que hacer la sustitucion
            datoDocPaciente = UtilXML.checkEntity(datoDocPaciente, true);

            //crear el principio del xml de peticion al PDS
            xml = "<?xml version=\"1.0\"?><tns:tipoPeticionRegistroDispensacionPapelNo_eReceita"
                    + " xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" "
                    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xsi:schemaLocation=\"PeticionRegistroDispensacionPapelNo_eReceita_3.0.xsd\">"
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
                    + "<FuenteDatos>" + tipoFuenteDatos + "</FuenteDatos>"
                    + UtilXML.construyeElemento("Nombre", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Nombre", false)
                    + UtilXML.construyeElemento("Apellido1", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Apellido1", false)
                    + UtilXML.construyeElemento("Apellido2", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Apellido2", false)
                    + "</IdentificacionPaciente>";

        } catch (APIException e) {
            // Any APIException from the XML helpers leaves here after setCodigo with 9990100.
            // Other exceptions are wrapped as 9990111, with the stack trace in the message.
            e.setCodigo("9990100", "API");
            throw e;
        } catch (Exception e) {
            String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util.stack2string(e);
            logger.debug(msg);
            throw new APIException("9990111", msg, "API");
        }

        //Mirar si hay que firmar o no las prescripciones
        String hayquefirmar = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement + "/Firmar");
        Boolean firmar = false;
        // Only the exact strings "true" and "1" turn signing on. Anything else, including an empty
        // value, builds the records unsigned. solicitarPin() runs once, before any record is
        // built, so one call covers every record in the request.
        if (hayquefirmar.equals("true") || hayquefirmar.equals("1")) {
            solicitarPin();
            firmar = true;
        }

        // This stays null only if selectElementsByName throws. In that case the catch rethrows, so
        // size() is never reached on null.
        List listaRegistrosOriginal = null;
        try {
            //recuperar los elementos RegistroDispensacion
            String pathRegistroDispensacion = pathToRootElement + "/RegistroDispensacion";
            listaRegistrosOriginal = UtilXML.selectElementsByName(pathRegistroDispensacion, xmlOriginal);

        } catch (APIException e) {
            e.setCodigo("9990100", "API");
            throw e;
        }

        //Crear los VOs correspondientes a cada registro de dispensacion para mostrar los resultados al final
        dispensacionesVO = new DispensacionVO[listaRegistrosOriginal.size()];
        int cont = 0;
        //Para cada registro de dispensacion
        Iterator it = listaRegistrosOriginal.iterator();
        Server.tLogger.info("Nro dispensaciones " + listaRegistrosOriginal.size());
        try {
            while (it.hasNext()) {
                Node node = (Node) it.next();
                //crear el xml dispensacion
                xml += createRegistroDispensacion(node, firmar);
                //y su correspondiente value object.
                dispensacionesVO[cont] = createDispensacionVO(node, firmar);
                cont++;
            }
            xml += "</tns:tipoPeticionRegistroDispensacionPapelNo_eReceita>";
        } catch (APIException e) {
            // APIExceptions from the record builders pass through unchanged. Each builder has
            // already called setCodigo in its own catch.
            throw e;
        } catch (Exception e) {
            String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util.stack2string(e);
            logger.debug(msg);
            throw new APIException("9990111", msg, "API");
        }
        return xml;
    }

    /**
     * Método que genera un VO a partir del xml pasado por el AGF
     *
     * @param node contenido del xml para un elemento dispensacion
     * @param firmar indica si esta firmado o no
     * @return Value object con los datos de un registro de dispensacion
     * @throws APIException si falta algun campo obligatorio
     */
    protected DispensacionVO createDispensacionVO(Node node, Boolean firmar) throws APIException {
        DispensacionVO dispensacionVO = null;
        try {
            // node.asXML() serialises only this RegistroDispensacion element, so paths start at
            // /RegistroDispensacion rather than at the AGF root element. Each call serialises the
            // node again.
            String pathToRootElement = "/RegistroDispensacion";

            //recoger los datos necesarios para crear el value object
            String idPrescripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/IdPrescripcion", false);
            String idReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/IdReceta", true);
            // Every record takes the same fechaActual, computed once in preProcessXml. The value
            // object and the signed internal document therefore always carry the same date.
            String fechaDispensacion = fechaActual;
            String tipoReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/TipoReceta", true);
            String campanaSanitaria = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/CampanaSanitaria", true);
            String firmaHomologador = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/FirmaHomologador", false);
            String producto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional", true);
            String nombreProducto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true);
            String numeroEnvases = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados", true);
            String PVP = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal", true);
            String PVPNomenclator = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator", true);
            String aportacion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente", true);
            String homologacionRealizada = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/RecetaHomologada", true);
            // The product name is concatenated as raw text into the NCD XML in
            // construyeXmlPeticionNCD, so "&" is escaped here. For example, "A&B" becomes
            // "A&amp;B". No other field read here is escaped.
            nombreProducto = nombreProducto.replaceAll("&", "&amp;");
            //esta firmada
            String firmada = "false";
            if (firmar) {
                firmada = "true";
            }

            //tipo clase receta
            String claseReceta = "eReceita";
            String Es_eReceita = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita", true);
            String EsImpresa = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa", true);
            // "true" or "1" in both Es_eReceita and EsImpresa gives eReceita_impresa. "true" or
            // "1" in Es_eReceita alone gives eReceita. Any other Es_eReceita gives tradicional.
            // The initial value is always overwritten.
            if (Es_eReceita.equals("true") || Es_eReceita.equals("1")) {
                if (EsImpresa.equals("true") || EsImpresa.equals("1")) {
                    claseReceta = "eReceita_impresa";
                } else {
                    claseReceta = "eReceita";
                }
            } else {
                claseReceta = "tradicional";
            }

            //diligencia
            DispensacionVO.DiligenciaVO diligenciaVO = null;
            // Crear el VO a partir de los datos recibidos
            dispensacionVO = new DispensacionVO(idPrescripcion, idReceta, fechaDispensacion, tipoReceta, campanaSanitaria, producto, nombreProducto, numeroEnvases, PVP, PVPNomenclator, aportacion, firmada, claseReceta, diligenciaVO, firmaHomologador);
            // The value object is built with a null diligencia. It only gets one below, when a
            // Diligencia element is present.
            dispensacionVO.setHomologacionRealizada(homologacionRealizada);
            //aportacion
            String tReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/TipoAportacion/TipoReceta", true);
            String aportaciontotal = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true);
            dispensacionVO.setAportacionvo(new AportacionVO(tReceta, aportaciontotal));

            //añadir la diligencia a la dispensacion de la VO
            if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia")) {
                String tipoDiligencia = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia", true);
                String motivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Motivo", false);
                String descripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion", false);
                // The limit is 1000 characters, so a 1001-character Descripcion fails with
                // 9990101, and the full text goes into the message. This exception is raised
                // inside the try, so it also passes through the setCodigo call in the catch below.
                int MAX_DESCRIPTION_LENGTH = 1000;
                logger.info("descripcion tamano: " + descripcion.length());
                if (descripcion != null && descripcion.length() > MAX_DESCRIPTION_LENGTH) {
                    String msg = "La descripcion siguiente sobrepasa el limite de " + MAX_DESCRIPTION_LENGTH + " caracteres permitidos:\n" + descripcion;
                    logger.error(msg);
                    throw new APIException("9990101", msg, "API");
                }
                String detalleMotivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo", false);
                dispensacionVO.setDiligencia(tipoDiligencia, motivo, descripcion, detalleMotivo);
            }

        } catch (APIException e) {
            e.setCodigo("9990100", "API");
            throw e;
        }
        return dispensacionVO;
    }

    /**
     * Método que genera el xml de un registro de dispensacion, con el
     * documento interno firmado si se indica.
     *
     * @param node contenido del xml para un elemento dispensacion
     * @param firmar indica si lo tenemos que firmar o no
     * @return xml del registro de dispensacion en string
     * @throws APIException si falta algun campo obligatorio o falla la firma
     */
    private String createRegistroDispensacion(Node node, Boolean firmar) throws APIException {

        String pathToRootElement = "/RegistroDispensacion";

        String xmlInterno = null;
        byte[] xmlInternoFirmado = null;
        String xmlInternoBase64 = null;
        // The internal document is only built and signed when firmar is true. Otherwise
        // xmlInternoBase64 keeps its initial value.
        if (firmar) {
            //Crear el xml interno
            xmlInterno = createXMLInterno(node);
            // The bytes that are signed are the canonical UTF-16 form of xmlInterno, not the
            // string logged here. Any change to xmlInterno, even whitespace, changes what is
            // signed. The signature result is Base64 encoded so it can travel as element text.
            logger.debug("GestorRegistroDispensacionPapelNo_eReceita.createRegistroDispensacion(). xml interno generado: \n" + Util.removeSensibleData(xmlInterno));

            //Firmar el xml interno
            xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));

            //Codificar en base 64 el xml interno firmado
            xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
        }

        //XML del registro de dispensacion
        String xml = null;
        try {
            //Construir el xml externo
            xml = "<RegistroDispensacion>"
                    + UtilXML.construyeElemento("IdReceta", node.asXML(), pathToRootElement + "/IdReceta", true)
                    + (firmar ? "<FirmaDispensacion>"
                    + "<DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado>"
                    + "</FirmaDispensacion>" : "")
                    + "</RegistroDispensacion>";
        } catch (APIException e) {
            e.setCodigo("9990100", "API");
            throw e;
        }
        return xml;
    }

    /**
     * Crear el xml interno que se debe firmar
     *
     * @param node contenido del xml para un elemento RegistroDispensacion
     * @return xml interno sin firmar en formato string
     * @throws APIException si falta algun campo obligatorio
     */
    private String createXMLInterno(Node node) throws APIException {

        // The elements follow a fixed order, beginning with date, pharmacist, pharmacy, patient,
        // Pais, CCAA, IdReceta, CampanaSanitaria and RecetaHomologada. They are declared against
        // E_DocFirmaDispensacionPapelNoEreceita_3.0.xsd, and this text is what gets signed, so
        // reordering changes both the signature input and its schema validity.
        // CodigoNacionalFarmacia is filled from getCodigoProvincialFarmacia().
        String pathToRootElement = "/RegistroDispensacion";

        //crear el principio del xml
        String xml = "<?xml version=\"1.0\"?><tns:DocFirmaDispensacionPapelNoEreceita "
                + "xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" "
                + "xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xsi:schemaLocation=\"E_DocFirmaDispensacionPapelNoEreceita_3.0.xsd\">"
                + "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>"
                + "<IdentificacionFarmaceuticoDispensador>"
                + "<NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>"
                + "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>"
                + "<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos>"
                + "</IdentificacionFarmaceuticoDispensador>"
                + "<IdentificacionFarmacia>"
                + "<CodigoNacionalFarmacia>" + Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia>"
                + "</IdentificacionFarmacia>"
                + "<TipoDocumentoPaciente>" + tipoDocPaciente + "</TipoDocumentoPaciente>"
                + "<IdentificacionPaciente>" + datoDocPaciente + "</IdentificacionPaciente>"
                + UtilXML.construyeElemento("Pais", node.asXML(), pathToRootElement + "/Pais", false)
                + UtilXML.construyeElemento("CCAA", node.asXML(), pathToRootElement + "/CCAA", false)
                + UtilXML.construyeElemento("IdReceta", node.asXML(), pathToRootElement + "/IdReceta", false)
                + UtilXML.construyeElemento("CampanaSanitaria", node.asXML(), pathToRootElement + "/CampanaSanitaria", true)
                + UtilXML.construyeElemento("RecetaHomologada", node.asXML(), pathToRootElement + "/RecetaHomologada", true);
        String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
        String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);
        // If the product is a psychotropic or a narcotic ("true" or "1" in either flag),
        // DocumentoRecogeDispensacion is always written, built with the flag set to true.
        // Otherwise the block is written only when some TipoDocumento element exists anywhere in
        // the node, with the flag set to false.
        if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1")) {
            xml += "<DocumentoRecogeDispensacion>";
            xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoDocumento/NumDocumento", true);
            xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoDocumento/TipoDocumento", true);
            xml += "</DocumentoRecogeDispensacion>";
        } else //Si existe el elemento documentorecogedispensacion, si no no
        if (UtilXML.existeElemento(node.asXML(), "//TipoDocumento")) {
            xml += "<DocumentoRecogeDispensacion>";
            xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoDocumento/NumDocumento", false);
            xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoDocumento/TipoDocumento", false);
            xml += "</DocumentoRecogeDispensacion>";
        }

        //Construir el resto del xml (DatosDispensacion)
        xml += "<ProductoDispensado>"
                + UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional", true)
                + UtilXML.construyeElemento("Prezomenor", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/Prezomenor", true)
                + UtilXML.construyeElemento("NombreProducto", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true)
                + UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto", true)
                + UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true)
                + UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true)
                + UtilXML.construyeElemento("DispensableEn", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/DispensableEn", true)
                + UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator", true)
                + UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal", true)
                + UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente", true)
                + "</ProductoDispensado>"
                + UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados", true)
                + UtilXML.construyeElemento("TipoRecetaDispensada", node.asXML(), pathToRootElement + "/TipoReceta", false);

        //sustituir tipoReceta por TipoAportacion.......
        xml += "<AportacionDispensacion>";
        // AportacionDispensacion is filled from DatosDispensacion/TipoAportacion, not from the
        // record's own TipoReceta. That one was already written above as TipoRecetaDispensada.
        xml += UtilXML.construyeElemento("TipoReceta", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoAportacion/TipoReceta", true);
        xml += UtilXML.construyeElemento("AportacionTotalReceta", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true);
        xml += "</AportacionDispensacion>";
        // This block and the CDR and prescriber blocks below appear only when their element is
        // present in the AGF record.
        if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto")) {
            xml += "<IdentificacionFarmaceuticoRemoto>";
            xml += UtilXML.construyeElemento("NumeroColegiado", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NumeroColegiado", true);
            xml += UtilXML.construyeElemento("NombreFarmaceutico", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NombreFarmaceutico", true);
            xml += UtilXML.construyeElemento("Apellidos", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto/Apellidos", true);
            xml += "</IdentificacionFarmaceuticoRemoto>";
        }

        if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionCDR")) {
            xml += "<IdentificacionCDR>";
            xml += UtilXML.construyeElemento("CodigoNacionalFarmacia", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionCDR/CodigoNacionalFarmacia", true);
            xml += "</IdentificacionCDR>";
        }
        xml += UtilXML.construyeElemento("IdentificacionPrescriptor", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionPrescriptor", false);

        xml += UtilXML.construyeElemento("TipoIdentificacionFacultativo", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoIdentificacionFacultativo", false);

        //<IdentificacionFacultativoPrescriptor>
        if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor")) {
            xml += "<IdentificacionFacultativoPrescriptor>";
            xml += UtilXML.construyeElemento("CNP", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor/CNP", false);
            xml += UtilXML.construyeElemento("Nombre", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor/Nombre", false);
            xml += UtilXML.construyeElemento("Apellido1", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor/Apellido1", false);
            xml += UtilXML.construyeElemento("Apellido2", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor/Apellido2", false);
            xml += "</IdentificacionFacultativoPrescriptor>";

        }

        //recuperar todos los elementos IdentificadorUnicoEnvase
        xml += UtilXML.recuperaSubXMLArr(node.asXML(), pathToRootElement + "/DatosDispensacion", "IdentificadorUnicoEnvase", false);
        // Every IdentificadorUnicoEnvase of the record was appended on the previous step. The
        // closing tag must stay last.
        xml += "</tns:DocFirmaDispensacionPapelNoEreceita>";
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.createXMLInterno() XML Interno = \n" + Util.prettyPrint(xml));

        return xml;
    }

    /**
     * Método que construye la peticion al NCD
     *
     * @param DatosPDS petición de informacion al PDS cifrada
     * @param farmCert certificado del farmaceutico en X509Certificate
     * @return xml de peticion al NCD en String
     * @throws APIException error al codificar el certificado del farmaceutico
     */
    @Override
    public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException {

        //codificar certificado del farmaceutico
        byte[] certificadoFarmaceutico = null;
        try {
            certificadoFarmaceutico = farmCert.getEncoded();
        } catch (CertificateEncodingException e) {
            String msg = "GestorRegistroDispensacionPapelNo_eReceita.construyeXmlPeticionNCD(). Error convirtiendo en un byte[] el certificado del farmaceutico:\n" + e;
            logger.error(msg);
            throw new APIException("9990301", msg, "API");
        }
        //Codificar en base 64 el mensaje al PDS y el certificado del farmaceutico
        byte[] stringbase64 = Base64.encode(DatosPDS);
        // Both binary values are Base64 encoded so they can be embedded as element text. DatosPDS
        // is the encrypted request and the certificate is its DER encoding.
        byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.construyeXmlPeticionNCD() ");
        //Crear el xml a enviar al NCD
        String xmlDevuelto = null;
        // This outer message follows the NCD v1.4 dispensation schema. The PDS request goes inside
        // MensajePDS as encrypted bytes, and the per-record summary is in ListaDispensaciones.
        xmlDevuelto = "<?xml version=\"1.0\"?> <tns:PeticionDispensacionNCD"
                + " xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDispensacion/v1_4\" "
                + "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xsi:schemaLocation=\"NCD_PeticionDispensacion_v1.4.xsd\">"
                //infopeticion
                + "  <infopeticion>"
                + "    <idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion>"
                + "   <datosAGF>"
                + "       <nombre>" + infoPeticionVO.getNombreAGF() + "</nombre>"
                + "       <version>" + infoPeticionVO.getVersionAGF() + "</version>"
                + "       <esquemaAGF>"
                + "        <nombre>" + infoPeticionVO.getEsquemaAGF() + "</nombre>";
        // The version element is written only when preProcessXml found a schema version in xmlVO.
        // Otherwise esquemaAGF carries just its nombre.
        if (infoPeticionVO.getVersionEsquemaAGF() != null) {
            xmlDevuelto += "        <version>" + infoPeticionVO.getVersionEsquemaAGF() + "</version>";
        }

        xmlDevuelto += "     </esquemaAGF>"
                + "   </datosAGF>"
                + "   <versionAPI>" + infoPeticionVO.getVersionAPI() + "</versionAPI>";
        // lecturaBanda and validarFarmaceutico are optional. Each is written only when set;
        // neither is written as false or as an empty element.
        if (isLecturaBanda) {
            xmlDevuelto += "<lecturaBanda>true</lecturaBanda>";
        }
        xmlDevuelto += " </infopeticion>"
                + "<operation>" + operation + "</operation> "
                + (validarFarmaceutico != null
                        ? "<validarFarmaceutico>" + validarFarmaceutico + "</validarFarmaceutico> "
                        : "")
                + "<MensajePDS>" + new String(stringbase64) + "</MensajePDS> "
                + "<CertificadoFarmaceutico>" + new String(stringbase64cert) + "</CertificadoFarmaceutico> ";

        //Voy a apañar todas las dispensaciones en un solo xml para que al cliente del nodo solo llegue una peticion
        xmlDevuelto += "<ListaDispensaciones>";
        // One signing pharmacist is given for the whole list, matching the single
        // firmaFarmaceutico identity used for every record.
        xmlDevuelto += "<FarmaceuticoFirmador>" + farmaceutico.getNumeroColegiado() + "</FarmaceuticoFirmador>";

        //Poner si la VO es sindrome toxico
        String tipoFarmacia = UtilXML.recuperaDatoXPath(xmlOriginal, "//IdentificacionPaciente/TipoFarmacia", false);
        // Only "T", compared case-insensitively, marks SindromeToxico. The value is read from the
        // original AGF request kept in xmlOriginal, and the result is written identically
        // into every DatosDispensacion.
        boolean esSindromeToxico = "T".equalsIgnoreCase(tipoFarmacia) ? true : false;

        // This loop walks dispensacionesVO, which only createXMLPeticion fills. preProcessXml must
        // therefore run before this method, or dispensacionesVO is still null here. Entry i
        // matches the i-th RegistroDispensacion in the request to the PDS, because both were built
        // in the same iteration.
        for (int cont = 0; cont < dispensacionesVO.length; cont++) {
            DispensacionVO auxDispensacionVO = dispensacionesVO[cont];
            xmlDevuelto += "<DatosDispensacion>";
            // IdPrescripcion is optional and is skipped when it is null or empty. The other fields
            // are always written.
            if ((auxDispensacionVO.getIdPrescripcion() != null) && (!auxDispensacionVO.getIdPrescripcion().equals(""))) {
                {
                    xmlDevuelto += "<IdPrescripcion>" + auxDispensacionVO.getIdPrescripcion() + "</IdPrescripcion> ";
                }
            }
            xmlDevuelto += "<IdReceta>" + auxDispensacionVO.getIdReceta() + "</IdReceta>"
                    + "<FechaDispensacion>" + auxDispensacionVO.getFechaDispensacion() + "</FechaDispensacion>"
                    + "<TipoReceta>" + auxDispensacionVO.getTipoReceta() + "</TipoReceta>"
                    + "<CampanaSanitaria>" + auxDispensacionVO.getCampanaSanitaria() + "</CampanaSanitaria>"
                    + "<Producto>" + auxDispensacionVO.getProducto() + "</Producto>"
                    + "<NombreProducto>" + auxDispensacionVO.getNombreProducto() + "</NombreProducto>"
                    + "<NumeroEnvases>" + auxDispensacionVO.getNumeroEnvases() + "</NumeroEnvases>"
                    + "<PVP>" + auxDispensacionVO.getPVP() + "</PVP>"
                    + "<PVPNomenclator>" + auxDispensacionVO.getPVPNomenclator() + "</PVPNomenclator>"
                    + "<Aportacion>" + auxDispensacionVO.getAportacion() + "</Aportacion>"

                    //La aportacion de la prescripcion original
                    + "<TipoAportacion>"
                    + "<TipoReceta>" + auxDispensacionVO.getAportacionvo().getTipoReceta() + "</TipoReceta>"
                    + "<AportacionTotalReceta>" + auxDispensacionVO.getAportacionvo().getAportacionTotal() + "</AportacionTotalReceta>"
                    + "</TipoAportacion>"
                    + "<Firmada>" + auxDispensacionVO.getFirmada() + "</Firmada>"
                    + "<ClaseReceta>" + auxDispensacionVO.getClaseReceta() + "</ClaseReceta>"
                    + "<HomologacionRealizada>" + auxDispensacionVO.getHomologacionRealizada() + "</HomologacionRealizada>";

            xmlDevuelto += "<SindromeToxico>" + esSindromeToxico + "</SindromeToxico>";
            xmlDevuelto += "</DatosDispensacion>";
        }

        xmlDevuelto += "</ListaDispensaciones>";
        xmlDevuelto += "</tns:PeticionDispensacionNCD>";
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.construyeXmlPeticionNCD() :xml= \n " + xmlDevuelto);

        return xmlDevuelto;
    }

    /**
     * Obtiene la respuesta de error en formato XML segun el tipo de peticion
     * recibido por el AGF
     *
     * @return un String con el XML de error segun el tipo de peticion recibido
     * por el AGF
     */

    @Override
    public String getXMLError(APIException e) {

        // Error replies use the v3_0 response namespace and the 3.0 response schema, so the AGF
        // can parse them like a normal reply.
        return e.getXmlError("tipoRespuestaRegistroDispensacionPapelNo_eReceita",
                "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacionPapelNo_eReceita/v3_0",
                getSchemaLocationDeRespuesta("RespuestaRegistroDispensacionPapelNo_eReceita_3.0.xsd"));
    }

    /**
     * Obtener el nombre del gestor
     *
     * @return nombre del gestor
     */
    @Override
    public String getName() {
        // The name carries no version suffix, unlike the class name.
        return "GestorRegistroDispensacionPapelNo_eReceita";
    }

}
