/*
 * Converts an incoming request to register paper dispensations into a request for the PDS.
 * preProcessXml rebuilds that request from the copy kept in xmlOriginal. When the request asks for
 * it, each dispensation gets a signed and Base64-encoded inner document, and the whole request
 * gets the NCD header and namespaces and is validated. While it runs, preProcessXml fills the
 * shared fields xmlOriginal, fechaActual, the patient document fields and dispensacionesVO.
 * construyeXmlPeticionNCD and createXMLInterno read those fields, so preProcessXml must run before
 * them. Replies go back through postProcessXml, which restores the API namespace, and
 * confirmacionAlNodo, which validates the decrypted reply.
 */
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
 * Handler for the DISEL 2.0 form of the registroDispensacionPapelNo_eReceita operation. It
 * inherits the pharmacist signature, PIN prompt, validation and namespace helpers from
 * GestorConFirmaFarmaceutico, and its fields carry data for one request from preProcessXml to
 * construyeXmlPeticionNCD.
 */
public class GestorRegistroDispensacionPapelNo_eReceita2_0 extends GestorConFirmaFarmaceutico {

    /**
     * Patient document type read from the original request; createXMLInterno writes it, escaped,
     * into every signed inner document.
     */
    private String tipoDocPaciente;
    /**
     * Patient document value after UtilXML.checkEntity; createXMLInterno writes it into every
     * signed inner document without calling escapaXml again.
     */
    private String datoDocPaciente;
    static Logger logger = Logger.getLogger(GestorRegistroDispensacionPapelNo_eReceita2_0.class);
    /**
     * Request XML exactly as received, saved by preProcessXml before xmlVO's XML is replaced, so
     * every later XPath lookup still sees the original structure.
     */
    protected String xmlOriginal;
    /**
     * Date formatted once per request with the "pds.formato.fecha" pattern, so every dispensation
     * VO and every signed inner document carries the same dispensation date.
     */
    protected String fechaActual;
    /**
     * One entry per RegistroDispensacion, in document order; stays null until createXMLPeticion
     * runs, and construyeXmlPeticionNCD iterates it to build ListaDispensaciones.
     */
    protected DispensacionVO[] dispensacionesVO = null;

    /**
     * Se sobreescribe este metodo para modificar la version de esquema (DISEL
     * 2.0).
     *
     * @param xmlVO peticion del usuario
     * @throws es.seltedor.cofag.api.exceptions.APIException
     */
    @Override
    public void setXmlVO(XMLDataVO xmlVO) throws APIException {
        logger.debug(" GestorRegistroDispensacionPapelNo_eReceita Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
        // The schema version is set before xmlVO is stored, so later validation of this request
        // uses the 2.0 schema files.
        this.FichXsdVersion = "2.0";
        this.xmlVO = xmlVO;
    }

    /**
     * The operation value set here is later written verbatim into the <operation> element of the
     * NCD request.
     */
    public GestorRegistroDispensacionPapelNo_eReceita2_0() {
        super();
        this.operation = "registroDispensacionPapelNo_eReceita";
    }

    @Override
    public Object preProcessXml() throws APIException {

        // Order matters below: the transaction id is computed first, then the software data is
        // read from the request, then the request is rebuilt, given the NCD header and namespaces,
        // and validated.
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.preProcessXml()");

        //Calculo el siguiente idtransaccion
        infoPeticionVO.calcularIdTransaccion(equipoVO.getCodigoProvincialFarmacia());

        // Software maker and version come from the request as received, before its XML is replaced
        // at the end of this method.
        String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/FabricanteProducto", false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/Version", false);
        String esquema = xmlVO.getEsquema();
        // These are static fields of APIServerSocket, so each request overwrites the values seen
        // by all code that reads them.
        APIServerSocket.fabricanteAGF = fabricanteNombre;
        APIServerSocket.versionAGF = fabricanteVersion;

        infoPeticionVO.setNombreAGF(fabricanteNombre);
        infoPeticionVO.setVersionAGF(fabricanteVersion);
        infoPeticionVO.setEsquemaAGF(esquema);

        // The schema version is stored only when the request declares one, and
        // construyeXmlPeticionNCD emits the <version> element only when it is not null.
        if (xmlVO.getVersion() != null) {//Es un XML con version (DISEL 2.0), guardo la version del esquema del AGF 
            infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
        }

        // Computed before createXMLPeticion, which reads fechaActual through createDispensacionVO
        // and createXMLInterno.
        fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
        // Must be saved before the call below, because createXMLPeticion and
        // construyeXmlPeticionNCD parse xmlOriginal, not xmlVO.
        xmlOriginal = xmlVO.getXml();

        String xmlPeticion = createXMLPeticion();

        // At debug level the full request is logged; otherwise it is logged at info level after
        // Util.removeSensibleData.
        if (logger.isDebugEnabled()) {
            logger.debug("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = " + xmlPeticion);
        } else {
            logger.info("GestorRegistroDispensacion.preProcessXml() XML PETICION AL PDS = \n" + Util.removeSensibleData(xmlPeticion));
        }

        // The rebuilt request replaces the one from the client in xmlVO before addNCDHeader runs;
        // that call takes no argument and works from the handler's state.
        xmlVO.setXml(xmlPeticion);

        String xmlPeticionConCabecera = addNCDHeader();
        String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);

        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.preProcessXml() XML de envio al NCD con cabecera y namespaces modificado " + Util.prettyPrint(xmlPeticionConNamespace));
        
        // Validated with the "validacion.api.interno" key after the header and namespace change,
        // so the checked text is exactly what is returned for sending.
        llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");
        return xmlPeticionConNamespace;

    }

    /**
     * Reverse of the namespace change done in preProcessXml, applied to the reply before it goes
     * back to the client.
     */
    @Override
    public Object postProcessXml(Object xml) throws APIException {
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.postProcessXml().");
        String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String) xml);
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.postProcessXml() :XML de envio al AGF con el namespace modificado: " + Util.prettyPrint(xmlNamespaceModificado));
        return xmlNamespaceModificado;
    }

    /**
     * Only validates the decrypted reply, using the "validacion.interno.api" key (the reverse of
     * the one used for the outgoing request), and returns it unchanged.
     */
    @Override
    public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException {
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.confirmacionAlNodo()");
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.confirmacionAlNodo():llamada a validar");

        String xmlRespuesta = (String) xmlDescifrado;

        llamaValidator(xmlRespuesta, "validacion.interno.api");
        return xmlRespuesta;
    }

    /**
     * Funcion que procesa el xml de peticion de registro de dispensacion recibido del AGF
     * y genera otro con la estructura necesaria para enviarlo al PDS.
     *
     * @return xml de peticion al PDS
     */
    public String createXMLPeticion() throws APIException {

        // Builds the PDS request in two steps: the header and patient block come from the request
        // root, then one RegistroDispensacion fragment is appended per input dispensation, and
        // dispensacionesVO is filled at the same time.
        logger.debug("GestorRegistroDispensacion_eReceita.preProcessXml()");
        // Initialised before the try so the RegistroDispensacion lookups after the first block can
        // reuse the root path found inside it.
        String pathToRootElement = "";
        String xml = "";

        // PRIMERA PARTE: Datos que se necesitan para comunicar un xml al PDS (pais, identificador,..)
        try {

            // Every absolute XPath below starts with this root element name, so the handler does
            // not depend on the root tag used by the client.
            pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
            String tipoFuenteDatos = getTipoFuenteDatos2(xmlOriginal);

            // Datos paciente
            tipoDocPaciente = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento");
            // Patient data is kept in fields because createXMLInterno, called once per
            // dispensation, needs it again for each signed inner document.
            datoDocPaciente = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento");

            datoDocPaciente = UtilXML.checkEntity(datoDocPaciente, true);

            // Cabecera del XML de peticion de registro de dispensacion
            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:tipoPeticionRegistroDispensacionPapelNo_eReceita xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xsi:schemaLocation=\"PeticionRegistroDispensacionPapelNo_eReceita_2.0.xsd\">" + "<Cabecera><Software>"
                    + UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto", true)
                    + UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement + "/Cabecera/Software/Version", true)
                    + "</Software>"
                    + UtilXML.construyeElemento("Idioma", xmlOriginal, pathToRootElement + "/Cabecera/Idioma", false)
                    + "</Cabecera><IdentificacionPaciente>"
                    // Elementos obligatorios para la identificacion de un paciente que pertenece a una tarjeta
                    + UtilXML.construyeElemento("TipoDocumento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento", true)
                    + UtilXML.construyeElemento("Documento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento", true)
                    + "<FuenteDatos>" + escapaXml(tipoFuenteDatos) + "</FuenteDatos>"
                    // Elementos opcionales si se quiere identificar a un paciente con mas datos
                    + UtilXML.construyeElemento("Nombre", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Nombre", false)
                    + UtilXML.construyeElemento("Apellido1", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Apellido1", false)
                    + UtilXML.construyeElemento("Apellido2", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Apellido2", false)
                    + "</IdentificacionPaciente>";
        } catch (APIException e) {
            // An APIException from the header block is given code 9990100 and rethrown; any other
            // exception becomes 9990111 with its stack trace in the message.
            e.setCodigo("9990100", "API");
            throw e;
        } catch (Exception e) {
            String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util.stack2string(e);
            logger.debug(msg);
            throw new APIException("9990111", msg, "API");
        }

        // Hay que firmar los actos dispensables por petición de la farmacia
        String hayquefirmar = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement + "/Firmar");
        // Only the exact strings "true" or "1" turn signing on; any other value, such as "false"
        // or "0", leaves every dispensation unsigned.
        Boolean firmar = false;
        if (hayquefirmar.equals("true") || hayquefirmar.equals("1")) {
            // The PIN is requested once per request, before any dispensation is signed, however
            // many dispensations follow.
            solicitarPin();
            firmar = true;
        }

        // Se crean las "registroDispensacion" a partir del XML que se ha obtenido en el AGF
        List listaRegistrosOriginal = null;

        // This APIException is also given code 9990100, the same as the header block.
        try {
            String pathRegistroDispensacion = pathToRootElement + "/RegistroDispensacion";
            //Saco una lista con las RegistroDispensacion que encuetro en el XML que se ha obtenido en el AGF
            listaRegistrosOriginal = UtilXML.selectElementsByName(pathRegistroDispensacion, xmlOriginal);
        } catch (APIException e) {
            e.setCodigo("9990100", "API");
            throw e;
        }
        
        // The array is sized from the list, so each slot is filled by the loop below, at index
        // cont.
        dispensacionesVO=new DispensacionVO[listaRegistrosOriginal.size()];
        
        int cont=0;
        Node node;
        Iterator it = listaRegistrosOriginal.iterator();
        // The dispensation count is written to Server.tLogger, a logger other than this class's.
        Server.tLogger.info("Nro dispensaciones "+listaRegistrosOriginal.size());
        

        try {
        // Each node yields both a request fragment and a VO in the same pass, so
        // dispensacionesVO[i] always matches the i-th RegistroDispensacion appended to xml.
        while (it.hasNext()) {
            node = (Node) it.next();
            xml += createRegistroDispensacion(node, firmar);
            dispensacionesVO[cont]=  createDispensacionVO(node, firmar);
            cont++;
            }

        // The root element is closed only after every fragment has been appended; an exception in
        // the loop means no partial XML is returned.
        xml += "</tns:tipoPeticionRegistroDispensacionPapelNo_eReceita>";

        return xml;
        } catch (APIException e) {
            // APIExceptions pass through unchanged here. Those raised in the try blocks of the two
            // create methods already carry 9990100, but those from signing in
            // createRegistroDispensacion keep their own code.
            throw e;
        } catch (Exception e) {
            String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + Util.stack2string(e);
            logger.debug(msg);
            throw new APIException("9990111", msg, "API");
        }
    }
   
   /**
    * Builds the value object that construyeXmlPeticionNCD lists for one dispensation. The node is
    * serialised with asXML and queried as its own document, so the paths are rooted at
    * /RegistroDispensacion.
    */
   protected DispensacionVO createDispensacionVO(Node node, Boolean firmar) throws APIException{
       DispensacionVO dispensacionVO=null;
       try {
           String pathToRootElement = "/RegistroDispensacion";
           
           String idPrescripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/IdPrescripcion", false);
           String idReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/IdReceta", true);
           // La fecha de dispensacion no se incluye en la invocacion a Gestor, es la fecha actual del sistema.
           String fechaDispensacion = fechaActual;
           String tipoReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/TipoReceta", true);
           String campanaSanitaria = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/CampanaSanitaria", true);
           String firmaHomologador = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/FirmaHomologador", false);
           
           //Datos de la receta
           String producto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional", true);
           String nombreProducto = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true);
           String numeroEnvases = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados", true);
           String PVP = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal", true);
           String PVPNomenclator = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator", true);
           String aportacion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente", true);
           String homologacionRealizada = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/RecetaHomologada", true);
           // nombreProducto is escaped here, which is why construyeXmlPeticionNCD writes it
           // without calling escapaXml again.
           nombreProducto = escapaXml(nombreProducto);
           // The flag is stored as the text "true" or "false" and copied as-is into the <Firmada>
           // element of the NCD request.
           String firmada = "false";
           if (firmar)
                   firmada = "true";
           String claseReceta = "eReceita";
           //La etiqueta EsImpresa indica si una receta eReceita ha sido impresa. Puede ser eReceita impresa.
           String Es_eReceita = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita", true);
           String EsImpresa = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa", true);
           // Es_eReceita not "true"/"1" gives "tradicional" whatever EsImpresa holds. Es_eReceita
           // "1" with EsImpresa "0" gives "eReceita". Es_eReceita "true" with EsImpresa "1" gives
           // "eReceita_impresa".
           if (!Es_eReceita.equals("true") && !Es_eReceita.equals("1")) {
                   claseReceta = "tradicional";
           }
           else{  // Es una receta eReceita ha sido tramitada
                   if (!EsImpresa.equals("true") && !EsImpresa.equals("1"))
                           claseReceta = "eReceita";
                   else
                           claseReceta = "eReceita_impresa";  
           }

           // The VO is built with no diligence; setDiligencia below adds one only when the input
           // has a Diligencia element.
           DispensacionVO.DiligenciaVO diligenciaVO = null;
           dispensacionVO = new DispensacionVO(idPrescripcion, idReceta, fechaDispensacion, tipoReceta,
                   campanaSanitaria, producto, nombreProducto, numeroEnvases, PVP, PVPNomenclator, aportacion, firmada,
                   claseReceta, diligenciaVO, firmaHomologador);
           dispensacionVO.setHomologacionRealizada(homologacionRealizada);
           
           // TipoReceta and AportacionTotalReceta come from TipoAportacion, separate from the
           // top-level TipoReceta read above.
           String tReceta = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/TipoAportacion/TipoReceta", true);
	   String aportaciontotal = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true);
           dispensacionVO.setAportacionvo(new AportacionVO(tReceta, aportaciontotal));

		   // Diligencia is optional. When it is present, TipoDiligencia is read with the true
		   // flag, while Motivo, Descripcion and DetalleMotivo are read with false.
		   if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia")) {
				String tipoDiligencia = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia", true);
				String motivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Motivo", false);
				String descripcion = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion", false);
				logger.info("descripcion tamano: "+descripcion.length());
				// The limit is inclusive: a 1000-character description passes, and a
				// 1001-character one stops the whole request with code 9990101 and logs the text.
				if (descripcion!=null && descripcion.length()>1000){
					String msg = "La descripcion siguiente sobrepasa el limite de 1000 caracteres permitidos:\n" + descripcion;
					logger.error(msg);
					throw new APIException("9990101", msg, "API");
				}
				String detalleMotivo = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo", false);
				dispensacionVO.setDiligencia(tipoDiligencia, motivo, descripcion, detalleMotivo);
		   }

       return dispensacionVO;
       } catch (APIException e) {
            // Any APIException raised in this body gets code 9990100 set before it is rethrown.
            e.setCodigo("9990100", "API");
            throw e;
        }
   }


    /**
     * Funcion para mapear un RegistroDispensacion de entrada al xml de peticion.
     *
     * @param node
     * @param firmar
     * @return
     * @throws APIException
     */
    private String createRegistroDispensacion(Node node, Boolean firmar) throws APIException {

        // Paths are relative to the RegistroDispensacion node, which asXML turns into a standalone
        // document.
        String pathToRootElement = "/RegistroDispensacion";

        String xmlInterno = null;
        byte[] xmlInternoFirmado = null;
        String xmlInternoBase64 = null;

        //Firmo el XML interno
        if (firmar) {
            // The inner document is built and signed only when signing was requested; otherwise
            // xmlInternoBase64 stays null and is never concatenated, because the ternary below
            // leaves out the whole FirmaDispensacion block.
            xmlInterno = createXMLInterno(node);
            logger.debug("GestorRegistroDispensacionPapelNo_eReceita.createRegistroDispensacion(). xml interno generado: \n" + Util.removeSensibleData(xmlInterno));

            // The inner XML is canonicalised and converted to UTF-16 before signing, and the
            // binary signature is Base64-encoded so it can sit as element text.
            xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
            xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
        }


        String xml = null;
        try {
            // Only IdReceta and the optional signature go into the PDS fragment. The other
            // dispensation data travels in the signed inner document and in the NCD dispensation
            // list.
            xml = "<RegistroDispensacion>"
                    + UtilXML.construyeElemento("IdReceta", node.asXML(), pathToRootElement + "/IdReceta", true)
                    + (firmar ? "<FirmaDispensacion>"
                    + "<DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado>"
                    + "</FirmaDispensacion>" : "")
                    + "</RegistroDispensacion>";
                     
            return xml;
        } catch (APIException e) {
            // Errors while copying IdReceta get code 9990100. Signing errors above are outside
            // this try and keep their own code.
            e.setCodigo("9990100", "API");
            throw e;
        }

    }

    /**
     * Funcion para mapear a xml una peticion al api en formato DISEL 2.0
     *
     * @param node
     * @return xml
     */
    private String createXMLInterno(Node node) throws APIException {
        // Builds the document the pharmacist signs for one dispensation. It mixes this request's
        // shared state (date, pharmacist, pharmacy, patient) with values copied from the node.
        String pathToRootElement = "/RegistroDispensacion";
        String xml = "<?xml version=\"1.0\"?>"
                + "<tns:DocFirmaDispensacionPapelNoEreceita xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacionPapelNoEreceita_2.0.xsd\">";
        // DATOS DE LA DISPENSACION
        xml += "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>"
                // DATOS DEL FARMACEUTICO QUE HA REALIZADO LA DISPENSACION
                + "<IdentificacionFarmaceuticoDispensador><NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>"
                + "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>"
                + "<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos></IdentificacionFarmaceuticoDispensador>"
                // DATOS DE LA FARMACIA A LA QUE PERTENECE EL FARMACEUTICO
                + "<IdentificacionFarmacia><CodigoNacionalFarmacia>" + equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia></IdentificacionFarmacia>"
                // DATOS DEL PACIENTE / SEGURO SANITARIO
                // - Tipo
                + "<TipoDocumentoPaciente>" + escapaXml(tipoDocPaciente) + "</TipoDocumentoPaciente>"
                + "<IdentificacionPaciente>" + datoDocPaciente + "</IdentificacionPaciente>"
                // - Pais + Comunidad autonoma
                + UtilXML.construyeElemento("Pais", node.asXML(), pathToRootElement + "/Pais", false)
                + UtilXML.construyeElemento("CCAA", node.asXML(), pathToRootElement + "/CCAA", false)
                // Datos de la receta que se realiza la dispensacion (rdd)
                + UtilXML.construyeElemento("IdReceta", node.asXML(), pathToRootElement + "/IdReceta", false)
                + UtilXML.construyeElemento("CampanaSanitaria", node.asXML(), pathToRootElement + "/CampanaSanitaria", true)
                + UtilXML.construyeElemento("RecetaHomologada", node.asXML(), pathToRootElement + "/RecetaHomologada", true);

        // Both flags are read with the true flag before use, because the branch below compares
        // their text.
        String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
        String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);
        // - Datos del documento que recoge la dispensacion
        if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1")) {
            xml += "<DocumentoRecogeDispensacion>";
            xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoDocumento/NumDocumento", true);
            xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoDocumento/TipoDocumento", true);
            xml += "</DocumentoRecogeDispensacion>";
        } else if (UtilXML.existeElemento(node.asXML(), "//TipoDocumento")) {
            xml += "<DocumentoRecogeDispensacion>";
            xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoDocumento/NumDocumento", false);
            xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoDocumento/TipoDocumento", false);
            xml += "</DocumentoRecogeDispensacion>";
        }

        // - Datos del producto y de la dispensacion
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

        // - Datos de la aportacion
        xml += "<AportacionDispensacion>"
                + UtilXML.construyeElemento("TipoReceta", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoAportacion/TipoReceta", true)
                + UtilXML.construyeElemento("AportacionTotalReceta", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoAportacion/AportacionTotalReceta", true)
                + "</AportacionDispensacion>";

        // - Datos del farmaceutico remoto + farmacia cdr
        if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto")) {
            // The remote pharmacist block is written only when its parent element exists in the
            // input, and inside it all three fields are built with true.
            xml += "<IdentificacionFarmaceuticoRemoto>"
                    + UtilXML.construyeElemento("NumeroColegiado", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NumeroColegiado", true)
                    + UtilXML.construyeElemento("NombreFarmaceutico", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NombreFarmaceutico", true)
                    + UtilXML.construyeElemento("Apellidos", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto/Apellidos", true)
                    + "</IdentificacionFarmaceuticoRemoto>";
        }
        // Likewise the CDR pharmacy block appears only when IdentificacionCDR exists in the input.
        if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionCDR")) {
            xml += "<IdentificacionCDR>"
                    + UtilXML.construyeElemento("CodigoNacionalFarmacia", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionCDR/CodigoNacionalFarmacia", true)
                    + "</IdentificacionCDR>";
        }
        // - Datos del prescriptor
        xml += UtilXML.construyeElemento("IdentificacionPrescriptor", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionPrescriptor", false)
                + UtilXML.construyeElemento("TipoIdentificacionFacultativo", node.asXML(), pathToRootElement + "/DatosDispensacion/TipoIdentificacionFacultativo", false);
        // The prescriber block is optional, and each of its four children is built with false.
        if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor")) {
            xml += "<IdentificacionFacultativoPrescriptor>"
                    + UtilXML.construyeElemento("CNP", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor/CNP", false)
                    + UtilXML.construyeElemento("Nombre", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor/Nombre", false)
                    + UtilXML.construyeElemento("Apellido1", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor/Apellido1", false)
                    + UtilXML.construyeElemento("Apellido2", node.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFacultativoPrescriptor/Apellido2", false)
                    + "</IdentificacionFacultativoPrescriptor>";
        }
        // The root element is closed after all optional blocks, so the element order follows the
        // order of the appends above.
        xml += "</tns:DocFirmaDispensacionPapelNoEreceita>";

        // This debug log prints the inner document as built, without removing sensitive data,
        // unlike the log in createRegistroDispensacion.
        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.createXMLInterno() XML Interno = \n" + Util.prettyPrint(xml));
        return xml;


    }

    /**
     * Codifica en base64 los datos PDS y el certificado del farmacéutico y forma el xml de peticion
     * que se envía al NCD junto con la lista de dispensaciones.
     *
     * @param DatosPDS
     *            Contiene el xml correspondiente al mensaje PDS
     * @param farmCert
     *            Contiene el certificado del farmacéutico.
     * @return String Contendrá el tag raiz &lt;tns:PeticionDispensacionNCD&gt;.
     */
    @Override
    public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert) throws APIException {
        // Builds the NCD request: transaction and client data, the operation, the Base64 PDS
        // message and certificate, and one DatosDispensacion per entry in dispensacionesVO filled
        // by createXMLPeticion.
        byte[] certificadoFarmaceutico = null;
        try {
            // getEncoded returns the certificate's DER bytes; an encoding failure stops the
            // request with code 9990301.
            certificadoFarmaceutico = farmCert.getEncoded();
        }
        catch (CertificateEncodingException e) {
            String msg = "GestorRegistroDispensacionPapelNo_eReceita.construyeXmlPeticionNCD(). Error convirtiendo en un byte[] el certificado del farmaceutico:\n" + e;
            logger.error(msg);
            throw new APIException("9990301", msg, "API");
        }
        // Both binary payloads are Base64-encoded so they can be placed as element text.
        byte[] stringbase64 = Base64.encode(DatosPDS);
        byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);

        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.construyeXmlPeticionNCD() ");

        String xmlDevuelto = null;
        xmlDevuelto    = "<?xml version=\"1.0\"?> <tns:PeticionDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDispensacion/v1_4\" " +
        "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"NCD_PeticionDispensacion_v1.4.xsd\"> " +
        " <infopeticion>" +
            "    <idTransaccion>"+infoPeticionVO.getIdTransaccion() +"</idTransaccion>" +
            "   <datosAGF>" +
            "       <nombre>"+escapaXml(infoPeticionVO.getNombreAGF()) +"</nombre>" +
            "       <version>"+escapaXml(infoPeticionVO.getVersionAGF()) +"</version>" +
            "       <esquemaAGF>" +
            "        <nombre>"+escapaXml(infoPeticionVO.getEsquemaAGF()) +"</nombre>";
        // The AGF schema version element appears only when preProcessXml stored one from the
        // request.
        if(infoPeticionVO.getVersionEsquemaAGF()!=null)
            xmlDevuelto+= "        <version>"+escapaXml(infoPeticionVO.getVersionEsquemaAGF()) +"</version>";
        xmlDevuelto+=
            "     </esquemaAGF>" +
            "   </datosAGF>" +
            "   <versionAPI>"+infoPeticionVO.getVersionAPI() +"</versionAPI>";
        // isLecturaBanda adds a fixed lecturaBanda element set to true; when it is false nothing
        // is written.
        if (isLecturaBanda)
            xmlDevuelto+= "<lecturaBanda>true</lecturaBanda>";

        xmlDevuelto+= " </infopeticion>";
        // validarFarmaceutico is written only when it is not null; the operation comes from the
        // constructor.
        xmlDevuelto+="<operation>" + operation + "</operation> " +
            (validarFarmaceutico!=null?"<validarFarmaceutico>" + validarFarmaceutico + "</validarFarmaceutico> ":"") +
            "<MensajePDS>" + new String(stringbase64) + "</MensajePDS> " +
            "<CertificadoFarmaceutico>" + new String(stringbase64cert) + "</CertificadoFarmaceutico> ";

        xmlDevuelto += "<ListaDispensaciones>";
        xmlDevuelto += "<FarmaceuticoFirmador>" + farmaceutico.getNumeroColegiado() + "</FarmaceuticoFirmador>";

        // TipoFarmacia is read from the original request, not from the rebuilt one.
        String tipoFarmacia = UtilXML.recuperaDatoXPath(xmlOriginal, "//IdentificacionPaciente/TipoFarmacia", false);
        // Only "T" or "t" gives true; any other value gives false, including null, since
        // equalsIgnoreCase(null) returns false. The same value is repeated in every dispensation
        // below.
        boolean esSindromeToxico="T".equalsIgnoreCase(tipoFarmacia);
        
        //Se itera sobre la lista de dispensaciones
       for(int cont=0;cont<dispensacionesVO.length;cont++) {
           DispensacionVO auxDispensacionVO=dispensacionesVO[cont];
           xmlDevuelto += "<DatosDispensacion>";
           // IdPrescripcion is omitted when it is null or empty, so a dispensation without a
           // prescription id has no such element.
           if (auxDispensacionVO.getIdPrescripcion()!=null && !auxDispensacionVO.getIdPrescripcion().equals(""))
               xmlDevuelto += "<IdPrescripcion>" + escapaXml(auxDispensacionVO.getIdPrescripcion()) + "</IdPrescripcion> ";
           
            // Most text values pass through escapaXml here. NombreProducto was escaped in
            // createDispensacionVO, and FechaDispensacion, Firmada and ClaseReceta are written as
            // they are.
            xmlDevuelto += "<IdReceta>" + escapaXml(auxDispensacionVO.getIdReceta()) + "</IdReceta>" +
            "<FechaDispensacion>" + auxDispensacionVO.getFechaDispensacion() + "</FechaDispensacion>" +
            "<TipoReceta>" + escapaXml(auxDispensacionVO.getTipoReceta()) + "</TipoReceta>" +
            "<CampanaSanitaria>" + escapaXml(auxDispensacionVO.getCampanaSanitaria()) + "</CampanaSanitaria>" +
            "<Producto>" + escapaXml(auxDispensacionVO.getProducto()) + "</Producto>" +
            "<NombreProducto>" + auxDispensacionVO.getNombreProducto() + "</NombreProducto>" +
            "<NumeroEnvases>" + escapaXml(auxDispensacionVO.getNumeroEnvases()) + "</NumeroEnvases>" +
            "<PVP>" + escapaXml(auxDispensacionVO.getPVP()) + "</PVP>" +
            "<PVPNomenclator>" + escapaXml(auxDispensacionVO.getPVPNomenclator()) + "</PVPNomenclator>" +
            "<Aportacion>" + escapaXml(auxDispensacionVO.getAportacion()) + "</Aportacion>" +
            "<TipoAportacion><TipoReceta>" + escapaXml(auxDispensacionVO.getAportacionvo().getTipoReceta()) + "</TipoReceta><AportacionTotalReceta>" + escapaXml(auxDispensacionVO.getAportacionvo().getAportacionTotal()) + "</AportacionTotalReceta></TipoAportacion>" +
            "<Firmada>" + auxDispensacionVO.getFirmada()+"</Firmada>"+
            "<ClaseReceta>" + auxDispensacionVO.getClaseReceta()+"</ClaseReceta>"+
            "<HomologacionRealizada>" + escapaXml(auxDispensacionVO.getHomologacionRealizada())+"</HomologacionRealizada>";

            // Every DatosDispensacion gets the same SindromeToxico flag, computed once above from
            // the request.
            xmlDevuelto += "<SindromeToxico>" + esSindromeToxico + "</SindromeToxico>";

           xmlDevuelto += "</DatosDispensacion>";
           
        }
       // The list is closed after the loop, so a request with no dispensations still gets a list
       // holding only FarmaceuticoFirmador.
       xmlDevuelto += "</ListaDispensaciones>";

        xmlDevuelto += "</tns:PeticionDispensacionNCD>";

        logger.debug("GestorRegistroDispensacionPapelNo_eReceita.construyeXmlPeticionNCD() :xml= \n " + xmlDevuelto);
        return  xmlDevuelto;

    }

    /**
     * Builds the error reply under the RespuestaRegistroDispensacionPapelNo_eReceita v2_0
     * namespace and its 2.0 schema location.
     */
    @Override
    public String getXMLError(APIException e) {

        return e.getXmlError("tipoRespuestaRegistroDispensacionPapelNo_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacionPapelNo_eReceita/v2_0", this.getSchemaLocationDeRespuesta("RespuestaRegistroDispensacionPapelNo_eReceita_2.0.xsd"));
    }

    /**
     * Devuelve el nombre que le corresponde a este gestor.
     *
     * @return el nombre del gestor.
     */
    @Override
    public String getName() {
        // The returned name lacks the "2_0" suffix of the class name.
        return "GestorRegistroDispensacionPapelNo_eReceita";
    }

    /**
     * Replaces "&" first, so the "&" inside the entities added by the later replacements is not
     * escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, so
     * the result is only fit for element text, not attribute values. A null input gives null,
     * which string concatenation then writes as "null".
     */
    private static String escapaXml(String valor) {
        if (valor == null) {
            return null;
        }
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
