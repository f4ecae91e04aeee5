/*
 * Builds, signs and checks the request that places a precautionary block on a prescription.
 * preProcessXml runs the whole flow. It records the sending software's maker and version, asks for
 * the PIN and takes one timestamp. It keeps the incoming XML in xmlOriginal, then builds an inner
 * document from its fields and has the pharmacist sign it. The signature goes Base64-encoded into
 * the outgoing request, which gets the NCD header, has its namespaces switched and is validated.
 * createXMLInterno and createXMLPeticion read xmlOriginal and fechaHora, so both fields must be
 * set before either is called; subclasses override these two builders to change fields and schema
 * names.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.APIServerSocket;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class GestorBloqueoCautelarPrescripcion extends GestorConFirmaFarmaceutico {

    static Logger logger = Logger.getLogger(GestorBloqueoCautelarPrescripcion.class);

    /**
     * Holds the request exactly as received; xmlVO's XML is replaced by the built request partway
     * through preProcessXml, so both builders take their field values from here.
     */
    public String xmlOriginal;
    /**
     * One timestamp shared by the signed inner document and the outer request, so both FechaHora
     * elements carry the same value.
     */
    public String fechaHora;

    public GestorBloqueoCautelarPrescripcion() {
        this.operation = "consultaBloqueoCautelarPrescripcion";
    }

    public Object preProcessXml() throws APIException {
        logger.debug("GestorBloqueoCautelarPrescripcion.preProcessXml()");
        
        // The transaction id is computed from the pharmacy's provincial code, read from the static
        // Gestor.equipoVO.
        infoPeticionVO.calcularIdTransaccion(Gestor.equipoVO.getCodigoProvincialFarmacia());
        
        String fabricanteNombre = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/FabricanteProducto", false);
        String fabricanteVersion = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//Software/Version", false);
        String esquema = xmlVO.getEsquema();

        // These are static fields on APIServerSocket, so they hold whatever the most recent call
        // to this method wrote, for all instances.
        APIServerSocket.fabricanteAGF = fabricanteNombre;
        APIServerSocket.versionAGF = fabricanteVersion;

        infoPeticionVO.setNombreAGF(fabricanteNombre);
        infoPeticionVO.setVersionAGF(fabricanteVersion);
        infoPeticionVO.setEsquemaAGF(esquema);

        // The schema version is copied only when present; if it is null, infoPeticionVO keeps its
        // earlier value.
        if (xmlVO.getVersion() != null) {
            infoPeticionVO.setVersionEsquemaAGF(xmlVO.getVersion());
        }

        // The PIN is requested before any XML is built or signed.
        solicitarPin();

        // The timestamp format comes from the configuration property pds.formato.fecha; it is
        // taken once here and reused by both builders.
        fechaHora = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
        xmlOriginal = xmlVO.getXml();

        logger.debug("GestorBloqueoCautelarPrescripcion.preProcessXml() XMLORIGINAL = " + Util.prettyPrint(xmlOriginal));

        String xmlInterno = createXMLInterno(); // Creamos el xml interno para firmar
        logger.debug("GestorBloqueoCautelarPrescripcion.preProcessXml() XML interno DocFirmaBloqueoCautelar.xml = " + Util.prettyPrint(xmlInterno));

        String xmlPeticion = createXMLPeticion(xmlInterno);
        logger.debug("GestorBloqueoCautelarPrescripcion.preProcessXml() XML peticion PeticionBloqueoCautelarPrescripcion.xml = " + Util.prettyPrint(xmlPeticion));
        // From here on xmlVO holds the built request, and the untouched input survives only in
        // xmlOriginal.
        xmlVO.setXml(xmlPeticion);

        String xmlPeticionConCabecera = addNCDHeader();
        logger.debug("GestorBloqueoCautelarPrescripcion.preProcessXml() XML de envio al NCD con cabecera" + Util.prettyPrint(xmlPeticionConCabecera));

        String xmlPeticionConNamespace = cambiarNamespaceAPItoPDS(xmlPeticionConCabecera);
        logger.debug("GestorBloqueoCautelarPrescripcion.preProcessXml() XML de envio al NCD con namespaces" + Util.prettyPrint(xmlPeticionConNamespace));

        // The final namespaced text is checked with the validator configured under
        // validacion.api.interno before it is returned for sending.
        llamaValidator(xmlPeticionConNamespace, "validacion.api.interno");

        return xmlPeticionConNamespace;

    }

    /**
     * Every field is located by an XPath prefixed with the input's root element name; for a root
     * named R, the prescription id is read from R/IdPrescripcion. Only TextoDescripcion is passed
     * false as the last argument; every other field is passed true. NumeroColegiadoBloqueante
     * comes from farmaceutico, not from the input.
     */
    public String createXMLInterno() throws APIException {
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLInterno()");
        String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

        String xml = "";
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLInterno() Inicia construccion del xml interno");
        try {
            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:DocFirmaBloqueoCautelar xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaBloqueoCautelar.xsd\">"
                    + UtilXML.construyeElemento("IdPrescripcion", xmlOriginal, pathToRootElement + "/IdPrescripcion", true)
                    + UtilXML.construyeElemento("CIPPaciente", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/CIP", true)
                    + UtilXML.construyeElemento("CNProducto", xmlOriginal, pathToRootElement + "/ElementoPrescrito/CodigoNacional", true)
                    + UtilXML.construyeElemento("DescripcionProducto", xmlOriginal, pathToRootElement + "/ElementoPrescrito/DescripcionProducto", true)
                    + UtilXML.construyeElemento("NombrePaciente", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/InformacionTIS/Nombre", true)
                    + UtilXML.construyeElemento("Apellido1", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/InformacionTIS/Apellido1", true)
                    + UtilXML.construyeElemento("Apellido2", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/InformacionTIS/Apellido2", true)
                    + "<FechaHora>" + fechaHora + "</FechaHora>"
                    + UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement + "/Motivo", true)
                    + UtilXML.construyeElemento("TextoDescripcion", xmlOriginal, pathToRootElement + "/TextoDescripcion", false)
                    + "<NumeroColegiadoBloqueante>"
                    + farmaceutico.getNumeroColegiado()
                    + "</NumeroColegiadoBloqueante>"
                    + "</tns:DocFirmaBloqueoCautelar>";

        } catch (APIException e) {
            // Any APIException raised while reading fields is rethrown with code 9990111 and
            // source API.
            e.setCodigo("9990111", "API");
            throw e;
        }
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLInterno() Inicia construccion del xml interno");

        return xml;
    }

    /**
     * Signs the canonicalized UTF-16 form of the inner document and embeds the signature
     * Base64-encoded under FirmaBloqueo/DocumentoFirmado. The schema location takes its number
     * from xmlVO.getVersion(); for version 1.0 it reads
     * PeticionBloqueoCautelarPrescripcion_1.0.xsd. IdPrescripcion, Motivo and TextoDescripcion
     * appear both inside the signed document and in plain form here.
     */
    public String createXMLPeticion(String xmlInterno) throws APIException {
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLPeticion()");

        String  xml = "";
        // The signing call sits outside the try, so its failures keep their own code; only
        // failures while reading fields are recoded to 9990111.
        byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
        try {
            // Codificamos en Base64 el xml firmado
            String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));

            // Recomputed from xmlOriginal, so this builder works the same whether or not
            // createXMLInterno ran in the same call.
            String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:tipoPeticionBloqueoCautelarPrescripcion xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionBloqueoCautelarPrescripcion_" + xmlVO.getVersion() + ".xsd\">"
                    + "<Cabecera>"
                    + "<Software>"
                    + UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto", true)
                    + UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement + "/Cabecera/Software/Version", true)
                    + "</Software>"
                    + "</Cabecera>"
                    + "<IdentificacionPaciente>"
                    + UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/CIP", true)
                    + UtilXML.construyeElemento("NIF", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/NIF", false)
                    + "<InformacionTIS>"
                    + UtilXML.construyeElemento("Nombre", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/InformacionTIS/Nombre", false)
                    + UtilXML.construyeElemento("Apellido1", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/InformacionTIS/Apellido1", false)
                    + UtilXML.construyeElemento("Apellido2", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/InformacionTIS/Apellido2", false)
                    + UtilXML.construyeElemento("NumeroSeguridadSocial", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/InformacionTIS/NumeroSeguridadSocial", false)
                    + UtilXML.construyeElemento("TipoFarmacia", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/InformacionTIS/TipoFarmacia", false)
                    + UtilXML.construyeElemento("NumeroEmision", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/InformacionTIS/NumeroEmision", false)
                    + "</InformacionTIS>"
                    + UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/PIN", false)
                    + UtilXML.construyeElemento("FuenteDatos", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/FuenteDatos", false)
                    + "</IdentificacionPaciente>"
                    + UtilXML.construyeElemento("IdPrescripcion", xmlOriginal, pathToRootElement + "/IdPrescripcion", true)
                    + UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement + "/Motivo", true)
                    + UtilXML.construyeElemento("TextoDescripcion", xmlOriginal, pathToRootElement + "/TextoDescripcion", false)
                    + "<FirmaBloqueo><DocumentoFirmado>"
                    + xmlInternoBase64 //xml firmado
                    + "</DocumentoFirmado></FirmaBloqueo><FechaHora>"
                    + fechaHora + "</FechaHora>"
                    + "</tns:tipoPeticionBloqueoCautelarPrescripcion>";
           
        } catch (APIException e) {
            // Field lookup failures get the same code, 9990111, as in createXMLInterno.
            e.setCodigo("9990111", "API");
            throw e;
        }

        return xml;
    }

    /**
     * Error replies use the v1_0 response namespace and the 1.0 response schema.
     */
    public String getXMLError(APIException e) {
        return e.getXmlError("tipoRespuestaBloqueoCautelarPrescripcion", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaBloqueoCautelarPrescripcion/v1_0", getSchemaLocationDeRespuesta("RespuestaBloqueoCautelarPrescripcion_1.0.xsd"));
    }

    /**
     * Each subclass overrides this with its own class name.
     */
    public String getName() {
        return "GestorBloqueoCautelarPrescripcion";
    }

}
