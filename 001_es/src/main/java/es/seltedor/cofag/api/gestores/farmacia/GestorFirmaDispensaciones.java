/*
 * Turns a pharmacy agent's request to sign pending dispensations into a signed request for the
 * PDS, then confirms the PDS result to the NCD. In preProcessXml, each dispensation's internal
 * document is built, canonicalised, signed by the pharmacist and Base64-encoded. Each dispensation
 * is then checked against the dispensation cache, and the message gets the NCD header, PDS
 * namespaces and validation. postProcessXml only maps namespaces back for the agent.
 * confirmacionAlNodo sends the NCD the dispensations the PDS accepted, retrying a bounded number
 * of times, and turns the reply into an error if every attempt fails. preProcessXml must run
 * first, because it sets xmlOriginal and fechaActual, which the builder methods read.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

public class GestorFirmaDispensaciones extends GestorConFirmaFarmaceutico {

    static Logger logger = Logger.getLogger(GestorFirmaDispensaciones.class);
    /**
     * The agent's message as received. It is kept here because xmlVO's XML is replaced by the PDS
     * request further on, and createXMLPeticion and the cache check both read this copy.
     */
    protected String xmlOriginal;

    /**
     * Taken once per request with the pds.formato.fecha format, so every signed document built in
     * the same request carries the same FechaDispensacion.
     */
    protected String fechaActual;

    /**
     * Builds, checks and returns the final string sent to the PDS. Along the way it also updates
     * shared state: the static agent fields on APIServerSocket, infoPeticionVO and
     * validarFarmaceutico.
     */
    @Override
    public Object preProcessXml() throws APIException {
        logger.debug(getClass().getName() + ".preProcessXml()");
        // The transaction id comes from the pharmacy's provincial code. createXMLInterno writes
        // the same value as CodigoNacionalFarmacia.
        infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());

        //el nombre y la versión del mensaje que recibimos se tendrán que poner en la cabecera
        //para devolvérselo al mensaje de error
        String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/FabricanteProducto", false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
                "//Software/Version", false);
        String esquema = xmlVO.getEsquema();

        //Modificamos la variables estáticas correspondientes a partir de aquí
        //se empleará la versión de petición del agente y no la del esquema utilizado
        APIServerSocket.fabricanteAGF = fabricanteNombre;
        APIServerSocket.versionAGF = fabricanteVersion;

        infoPeticionVO.setNombreAGF(fabricanteNombre);
        infoPeticionVO.setVersionAGF(fabricanteVersion);
        infoPeticionVO.setEsquemaAGF(esquema);
        // The schema version is copied only when the request carries one; otherwise infoPeticionVO
        // keeps its previous value.
        if (xmlVO.getVersion() != null) {
            infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
        }

        // Runs before createXMLPeticion, whose createFirmaDispensacion calls firmaFarmaceutico
        // once for each dispensation in the request.
        solicitarPin();
        operation = "firmaDispensaciones";
        fechaActual = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
        logger.debug("GestorFirmaDispensaciones.preProcessXml fecha para las dipensaciones " + fechaActual);

        // Must be assigned before createXMLPeticion, which reads xmlOriginal rather than xmlVO.
        xmlOriginal = xmlVO.getXml();
        //Construimos xml de peticion al PDS
        String xmlPeticion = createXMLPeticion();
        logger.debug("GestorFirmaDispensaciones.preProcessXml() XML PETICION AL PDS = " + Util.prettyPrint(xmlPeticion));
        /* Hay que comprobar si el collegiado autor de la dispensacion coincide con el q firmó la peticion
         *de consulta de dispensaciones pendientes de firmar. El flag validarFarmaceutico se envia al PDS
         *para que lo valide, y no se recuperan los datos del farmacéutico del XML que se recibe sino los que
         *se envían al PDS
         */
        List listaConfirmaciones = UtilXML.selectElementsByName("//ListaInfoPeticionFirma", xmlOriginal);
        logger.debug("GestorFirmaDispensaciones.preProcessXml() : xml entrada " + listaConfirmaciones);
        logger.debug("GestorFirmaDispensaciones.preProcessXml(). Nro de peticiones de firma " + listaConfirmaciones);
        Iterator<Node> it = listaConfirmaciones.iterator();
        // Reset on every request, then set to "true" if any dispensation's cached NIF differs from
        // numeroColegiado, and one mismatch is enough. For example, cached values A, A, B with
        // colegiado A give "true", and A, A, A leave "false".
        validarFarmaceutico = "false";
        while (it.hasNext()) {
            Node node = it.next();
            // The "//" path, applied to the node serialised on its own, returns the IdDispensacion
            // found in that single entry.
            String codigoDispensacion = UtilXML.recuperaDatoXPath(node.asXML(), "//IdDispensacion", true);
            String cifAsocEnCache = (String) Gestor.cache.getNifDispensacion(codigoDispensacion);
            logger.debug("GestorFirmaDispensaciones.preProcessXml(). Cif asociado en la cache a la dispensacion: " + codigoDispensacion + " : " + cifAsocEnCache);
            // A dispensation missing from the cache, or stored with an empty NIF, aborts the whole
            // request with 9990114. This happens after createXMLPeticion has already signed every
            // document, but before anything is sent.
            if ((cifAsocEnCache == null) || (cifAsocEnCache.equals(""))) {
                String msg = "GestorFirmaDispensaciones.preProcessXml(). La cache de dispensaciones no guarda información de la dispensacion entrante: " + codigoDispensacion
                        + ".\n Es necesario lanzar la consulta de dispensaciones pendientes de firma";
                logger.error(msg);
                throw new APIException("9990114", msg, "API");
            } else if (!cifAsocEnCache.equalsIgnoreCase(numeroColegiado)) {
                // The comparison ignores case, so a NIF that differs only in letter case does not
                // count as a mismatch.
                validarFarmaceutico = "true";
            }
        }

        // From here on, xmlVO holds the PDS request, and the agent's original message survives
        // only in xmlOriginal.
        xmlVO.setXml(xmlPeticion);
        //Añadimos la cabecera al mensaje
        String xmlPeticionConCabecera = addNCDHeader();
        logger.debug("GestorFirmaDispensaciones.preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlPeticionConCabecera));

        // SE CAMBIAN LOS NAMESPACES PARA AJUSTARLOS A LO QUE NECESITA EL PDS
        String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
        logger.debug("GestorFirmaDispensaciones.preProcessXml() XML de envio al NCD con namespaces modificado " + Util.prettyPrint(xmlPeticionConNamespace));

        // Validation runs after the namespace change, so the string that is checked is exactly the
        // string returned for sending.
        llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");

        return xmlPeticionConNamespace;
    }

    /**
     * No content changes here; only the namespaces of the PDS reply are mapped to the agent's.
     */
    @Override
    public Object postProcessXml(Object xml) throws APIException {
        logger.debug("GestorFirmaDispensaciones.postProcessXml().");
        // SE CAMBIAN LOS NAMESPACES PARA AJUSTARLOS A LO QUE NECESITA EL AGENTE.
        String xmlNamespaceModificado = cambiarNamespacePDStoAPI((String) xml);
        logger.debug("GestorFirmaDispensaciones.postProcessXml() :XML de envio al AGF con el namespace modificado: " + Util.prettyPrint(xmlNamespaceModificado));
        return xmlNamespaceModificado;
    }

    /**
     * Receives the decrypted PDS reply and normally returns it unchanged. It is replaced by an
     * error XML only when a confirmation was due and no attempt to deliver it to the NCD
     * succeeded.
     */
    @Override
    public Object confirmacionAlNodo(Object xmlDescifrado) throws APIException {
        logger.debug("GestorFirmaDispensaciones.confirmacionAlNodo()");
        /*
         * respuesta del NCD. Validaremos con el esquema de respuesta al nodo
         */
        logger.debug("GestorFirmaDispensaciones.confirmacionAlNodo() :llamada a validar");
        String xmlRespuesta = (String)xmlDescifrado;
        // The reply is validated before the confirmation is derived from it, using the key for the
        // reverse direction.
        llamaValidator(xmlRespuesta, "validacion.interno.api");

        String xmlConfirmacionNCD = null;
        try {
            xmlConfirmacionNCD = createXMLConfirmacionNCD(xmlRespuesta);
        } catch (APIException e) {
            // Any failure while building the confirmation is rethrown under code 9990113, whatever
            // code it originally had.
            e.setCodigo("9990113", "API");
            throw e;
        }
        // A null result means no ConfirmacionFirmaDispensacion carried PDS.OKCODE, so the NCD is
        // not contacted at all.
        if (xmlConfirmacionNCD == null) {
            logger.debug(".confirmacionAlNodo() NO HAY Q ENVIAR CONFIRMACION AL NCD");
            return xmlDescifrado;
        }
        logger.debug("GestorFirmaDispensaciones.confirmacionAlNodo() Mensaje XML de confirmacion = " + Util.prettyPrint(xmlConfirmacionNCD));

        // If reading the property raises APIException, the count stays at 0, which still allows
        // one send.
        int maxReintentos = 0;
        try {
            maxReintentos = Integer.parseInt(Conf.getProperty("api.confirmacion.reintentos", true));
        } catch (APIException e) {
            e.setCodigo("", "API");
            //TODO ¿Tratamiento de vaar de propiedad no obligatoria?
        }
        // The do-while loop sends once and then retries up to maxReintentos times. With 2, sends
        // happen at reintentos 0, 1 and 2, giving three attempts, and the loop ends when
        // ++reintentos reaches 3.
        int reintentos = 0;
        byte[] bytesxmlRecibido = null;
        String codigo = "";
        do {
            logger.debug("GestorFirmaDispensaciones.confirmacionAlNodo() Envio de confirmacion al NCD. Reintento número " + reintentos);
            //¿SIN CIFRAR?
            try {
                bytesxmlRecibido = new SenderNoSergas().send(xmlConfirmacionNCD.getBytes(), false);
                String xmlRecibido = new String(bytesxmlRecibido);
                logger.debug("GestorFirmaDispensaciones.confirmacionAlNodo() :xmlRecibido:\n" + Util.prettyPrint(xmlRecibido));
                codigo = UtilXML.recuperaDatoXPath(xmlRecibido, "//RespuestaOperacion/CodigoRespuesta");
            } catch (Exception e) {
                // Errors from sending or parsing are logged and swallowed so the loop can move on
                // to the next attempt.
                String msg = "GestorFirmaDispensaciones.confirmacionAlNodo() Se ha producido un error en la comunicacion con el NCD " + e;
                logger.error(msg);
            }
            // Success is judged against NCD.OKCODE, not PDS.OKCODE. On success the PDS reply is
            // returned, not the NCD's answer.
            if (codigo.equals(Conf.getProperty("NCD.OKCODE"))) {
                return xmlDescifrado;
            }
        } while (++reintentos <= maxReintentos);
        //Se ha intentado comunicar la confirmación al NCD sin éxito. Tendremos que construir el XML
        //de error para devolver al AGF
        String xmlModificado = null;
        // By this point the PDS has already registered the dispensation. The reply is rewritten to
        // carry 9990404, and if the rewrite itself fails, the same code is thrown.
        try {
            xmlModificado = modificaXMLErrorConfirmacion((String)xmlDescifrado, "9990404", "API");
            return xmlModificado;
        } catch (APIException e) {
            String msg = "Error al intentar modificar el XML de respuesta del PDS. El registro de la dispensación se ha realizado correctamente en el PDS pero no se ha podido actualizar en el NCD \n" + e;
            logger.debug(msg);
            throw new APIException("9990404", msg, "API");
        }
    }

    /**
     *
     * @param xmlRespuesta
     * @return String
     * @throws APIException
     */
    protected String createXMLConfirmacionNCD(String xmlRespuesta) throws APIException {
        // The path starts at the reply's own root element, so it works whatever that element is
        // called.
        String pathToRoot = UtilXML.getRootElementName(xmlRespuesta);
        String path = pathToRoot + "/ConfirmacionFirmaDispensacion";
        //Solamente interesan las ConfirmacionFirmaDispensacion que tienen como CodigoRespuesta PDS.OKCODE
        List listaConfirmaciones = UtilXML.selectElementsByName(path, xmlRespuesta);
        String aux = "";
        String xmlaux = "";
        Iterator<Node> it = listaConfirmaciones.iterator();
        while (it.hasNext()) {
            Node node = it.next();
            aux = createDatosConfirmacion(node);
            // createDatosConfirmacion returns the literal "" for entries that were not accepted,
            // and those entries are skipped here.
            if (aux != "") {
                xmlaux += aux;
            }
        }
        // xmlaux keeps its initial "" when no entry was accepted, which makes the method return
        // null. For example, a reply with three confirmations of which two carry the OK code
        // yields a ListaConfirmaciones holding two DatosConfirmacion elements.
        if (xmlaux != "") {
            // The schemaLocation is built from the request's version, the same value used by
            // createXMLPeticion.
            String xml = "<?xml version=\"1.0\"?><tns:ConfirmacionFirmaDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_ConfirmacionFirmaDispensacion/v1_0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"NCD_ConfirmacionFirmaDispensaciones_"
                    + xmlVO.getVersion() + ".xsd\">"
                    + "<ListaConfirmaciones>" + xmlaux + "</ListaConfirmaciones></tns:ConfirmacionFirmaDispensacionNCD>";
            logger.debug("GestorFirmaDispensaciones.createXMLConfirmacionNCD()  xml de confirmacion = \n" + Util.prettyPrint(xml));
            return xml;
        } else {
            logger.debug("GestorFirmaDispensaciones.createXMLConfirmacionNCD()  NO HAY QUE ENVIAR EL xml de confirmacion");
            return null;
        }
    }

    /**
     * Construye los DatosConfirmacion de una confirmación con CodigoRespuesta correcto,
     * o devuelve "" en caso contrario.
     * @param node
     * @return String
     * @throws APIException
     */
    private String createDatosConfirmacion(Node node)
            throws APIException {
        logger.debug("GestorFirmaDispensaciones.createDatosConfirmacion()");
        String elxml = node.asXML();
        logger.debug("GestorFirmaDispensaciones.createDatosConfirmacion() elxml=" + elxml);
        // The node is serialised on its own, so the XPath root is ConfirmacionFirmaDispensacion,
        // not the root of the whole reply.
        String pathToRootElement = "/ConfirmacionFirmaDispensacion";
        if (UtilXML.recuperaDatoXPath(elxml, pathToRootElement + "/RespuestaOperacion/CodigoRespuesta").equals(Conf.getProperty("PDS.OKCODE"))) {
            logger.debug("GestorFirmaDispensaciones.createDatosConfirmacion() CodigoRespuesta CORRECTO!. Construyo DatosConfirmacion");
            String xml = "<DatosConfirmacion>";
            xml += UtilXML.construyeElemento("CodDispensacion",
                    elxml, pathToRootElement + "/IdDispensacion", false);
            // The signer is taken from the current farmaceutico, not from the PDS reply.
            xml += "<FarmaceuticoFirmador>" + farmaceutico.getNumeroColegiado() + "</FarmaceuticoFirmador>" + "</DatosConfirmacion>";
            logger.debug("GestorFirmaDispensaciones.createXMLConfirmacionNCD()  xml de DatosConfirmacion = \n" + Util.prettyPrint(xml));
            return xml;
        } else {
            logger.debug("GestorFirmaDispensaciones.createDatosConfirmacion() CodigoRespuesta INCORRECTO!");
            return "";
        }
    }

    /**
     * Starts from xmlOriginal and builds the request: the software header comes from the agent,
     * followed by one FirmaDispensacion per ListaInfoPeticionFirma. An APIException is recoded as
     * 9990111, and any other exception is wrapped under the same code.
     */
    public String createXMLPeticion() throws APIException {
        logger.debug("GestorFirmaDispensaciones.preProcessXml()");
        String pathToRootElement = "";
        String xml = "";
        try {
            pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
            //Montamos el xml completo
            xml = "<?xml version=\"1.0\"?><tns:tipoPeticionFirmaDispensaciones xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionFirmaDispensaciones_" + xmlVO.getVersion() + ".xsd\">"
                    + "<Cabecera><Software>";
            xml += UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto", true)
                    + UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement + "/Cabecera/Software/Version", true) + "</Software></Cabecera>";
            String pathInfoPeticionFirma = pathToRootElement + "/ListaInfoPeticionFirma";
            List ListaInfoPeticionFirma = UtilXML.selectElementsByName(pathInfoPeticionFirma, xmlOriginal);
            // If no list is returned, the request holds only the header.
            if (ListaInfoPeticionFirma != null) {
                Iterator<Node> it = ListaInfoPeticionFirma.iterator();
                while (it.hasNext()) {
                    Node node = it.next();
                    xml += createFirmaDispensacion(node);
                }
            }
            xml += "</tns:tipoPeticionFirmaDispensaciones>";
            return xml;
        } catch (APIException e) {
            e.setCodigo("9990111", "API");
            throw e;
        } catch (Exception e) {
            String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n" + e;
            logger.debug(msg);
            throw new APIException("9990111", msg, "API");
        }
    }

    /**
     * The internal document is canonicalised, converted to UTF-16 and signed, and the signature
     * bytes are Base64-encoded into DocumentoFirmado. IdDispensacion is copied next to the
     * signature, outside the signed document.
     */
    private String createFirmaDispensacion(Node node)
            throws APIException {
        // The node is serialised alone, so paths start at ListaInfoPeticionFirma rather than at
        // the message root.
        String pathToRootElement = "/ListaInfoPeticionFirma";
        String xmlInterno = createXMLInterno(node);
        byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
        String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
        String xml = "<FirmaDispensacion>"
                + UtilXML.construyeElemento("IdDispensacion", node.asXML(),
                pathToRootElement + "/IdDispensacion", true) + "<Firma><DocumentoFirmado>"
                + xmlInternoBase64 + "</DocumentoFirmado></Firma></FirmaDispensacion>";
        return xml;
    }

    /**
     * Combines the prescription fields copied from the node with values supplied locally:
     * fechaActual, the current pharmacist's details and the pharmacy's provincial code.
     * fechaActual must already be set when this runs.
     */
    protected String createXMLInterno(Node node) throws APIException {
        String pathToRootElement = "/ListaInfoPeticionFirma/RegistroDispensacion";

        String xml = "<?xml version=\"1.0\"?><tns:DocFirmaDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacion.xsd\">"
                + UtilXML.construyeElemento("DocFirmaReceta", node.asXML(), pathToRootElement + "/DocFirmaReceta", true)
                + UtilXML.construyeElemento("FirmaFacultativoEmisor", node.asXML(), pathToRootElement + "/FirmaFacultativoEmisor", true)
                + UtilXML.construyeElemento("FirmaHomologador", node.asXML(), pathToRootElement + "/FirmaHomologador", false)
                + "<DatosPropiosDispensacion><FechaDispensacion>" + fechaActual + "</FechaDispensacion>"
                + "<IdentificacionFarmaceuticoDispensador><NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>"
                + "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>"
                + "<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos></IdentificacionFarmaceuticoDispensador>"
                + UtilXML.construyeElemento("CampanaSanitaria", node.asXML(), pathToRootElement + "/CampanaSanitaria", true);
        //El NIF_RecogeDispensacion puede enviarse como "" si el medicamento no es psicotropo o estupefaciente
        String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
        String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);
        // The final argument passed to construyeElemento is true when EsPsicotropo or
        // EsEstupefaciente is "true" or "1", and false otherwise. For example, EsPsicotropo "0"
        // with EsEstupefaciente "1" takes the true branch, and "false" with "0" takes the false
        // branch.
        if (valor.equals("true")
                || valor.equals("1")
                || valor2.equals("true")
                || valor2.equals("1")) {
            xml += UtilXML.construyeElemento("NIF_RecogeDispensacion", node.asXML(),
                    pathToRootElement + "/DatosDispensacion/NIF_RecogeDispensacion", true);
        } else {
            xml += UtilXML.construyeElemento("NIF_RecogeDispensacion", node.asXML(),
                    pathToRootElement + "/DatosDispensacion/NIF_RecogeDispensacion", false);
        }
        // The pharmacy code comes from equipoVO, not from the request, so the agent cannot set it.
        xml += "<IdentificacionFarmacia><CodigoNacionalFarmacia>" + Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia></IdentificacionFarmacia>"
                + "<ProductoDispensado>"
                + UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional", true)
                + UtilXML.construyeElemento("NombreProducto", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true)
                + UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto", true)
                + UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true)
                + UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true)
                + UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator", true)
                + UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal", true)
                + UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente", true)
                + "</ProductoDispensado>"
                + UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados", true)
                + "<ExpedicionReceta>"
                + UtilXML.construyeElemento("Es_eReceita", node.asXML(), pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita", true)
                + UtilXML.construyeElemento("EsImpresa", node.asXML(), pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa", true)
                + "</ExpedicionReceta>";
        //La Diligencia es opcional; solo se incluye si viene en la petición
        if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia")) {
            // The Diligencia wrapper is written only when the element exists in the request, so no
            // empty Diligencia element is produced.
            xml += "<Diligencia>"
                    + UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia", true)
                    + UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Motivo", true)
                    + UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo", false)
                    + UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion", false)
                    + "</Diligencia>";
        }

        // Closes DatosPropiosDispensacion and the root element, completing the document that
        // createFirmaDispensacion signs.
        xml += UtilXML.construyeElemento("DispensacionForzada", node.asXML(), pathToRootElement + "/DatosDispensacion/DispensacionForzada", true)
                + "</DatosPropiosDispensacion></tns:DocFirmaDispensacion>";
        logger.debug("GestorRegistroDispensacion.createXMLInterno() XML Interno = \n" + Util.prettyPrint(xml));
        return xml;
    }

    /**
     * Método para la construcción del mensaje XML de error
     *
     * @param APIException e
     * @return String xml de respuesta
     */
    @Override
    public String getXMLError(APIException e) {
        // The error response always names schema RespuestaFirmaDispensaciones_1.0.xsd, whatever
        // version the request carried.
        return e.getXmlError("tipoRespuestaFirmaDispensaciones",
                "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaFirmaDispensaciones/v1_0",
                getSchemaLocationDeRespuesta("RespuestaFirmaDispensaciones_1.0.xsd"));
    }

    @Override
    public String getName() {
        return "GestorFirmaDispensaciones";
    }

}
