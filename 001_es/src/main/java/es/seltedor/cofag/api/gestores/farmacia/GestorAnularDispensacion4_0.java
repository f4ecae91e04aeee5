/*
 * Builds the three XML documents used to cancel a dispensation under schema version 4.0: an
 * internal document for the pharmacist's signature, the outgoing request that carries that
 * signature, and the confirmation for the NCD. Each builder reads values from the request XML in
 * the inherited xmlOriginal. It locates them with paths rooted at that document's root element
 * name. It also uses inherited state such as fechaAnulacion, farmaceutico and infoPeticionVO, and
 * the static Gestor.equipoVO. Any APIException from the XML helpers is rethrown after its code is
 * replaced with one that names the builder that failed.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import org.bouncycastle.util.encoders.Base64;

/**
 * Version 4.0 variant of GestorAnularDispensacion; the constructor and overrides below fix the
 * schema version, namespaces and element layout for this version.
 */
public class GestorAnularDispensacion4_0 extends GestorAnularDispensacion {

    /**
     * Stores the VO first and then runs the data-source step, which takes no arguments and so
     * works from instance state.
     */
    @Override
    public void setXmlVO(XMLDataVO xmlVO) throws APIException {
        this.xmlVO = xmlVO;

        // Se parsea la fuente de datos
        identificacionFuenteDatosQ4();
        // The XML is logged after the data-source step, so the log shows the VO as that step left
        // it.
        logger.debug("GestorAnularDispensacion4_0.setXmlVO. XML identificacionFuenteDatosQ4: " + Util.prettyPrint(this.xmlVO.getXml()));
    }  // setXmlVO()

    public GestorAnularDispensacion4_0() {
        // Both values go into inherited fields, so code in the parent that reads them sees "4.0"
        // and "2" for every instance of this class.
        FichXsdVersion = "4.0";
        versionNCD = "2";
    }  // Constructor

    @Override
    public String createXMLPeticion(String xmlInterno) throws APIException {
        logger.debug("GestorAnularDispensacion4_0.createXMLPeticion()");

        String xml = "";
        try {
            // The internal XML is canonicalised and converted to UTF-16 before signing, so the
            // bytes passed to firmaFarmaceutico are that converted form rather than the caller's
            // raw string.
            byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
            // Base64 turns the binary signature result into plain ASCII text that can sit inside
            // the DocumentoFirmado element.
            String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));

            // Every path below starts with this root name; for a root named R the software version
            // is read from "R/Cabecera/Software/Version", so the builder does not depend on the
            // request's root tag.
            String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

            // The root element, namespace and schema location are fixed text for the 4.0 request;
            // the header copies only the software maker and version from the original request.
            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:tipoPeticionAnularDispensacion "
                    + "xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" "
                    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xsi:schemaLocation=\"PeticionAnularDispensacion_4.0.xsd\">"
                    + "<Cabecera><Software>"
                    + UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto", true)
                    + UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement + "/Cabecera/Software/Version", true)
                    + "</Software></Cabecera>"
                    + " <FechaAnulacion>" + fechaAnulacion + "</FechaAnulacion>";

            //Identificación del paciente
            if (UtilXML.existeElemento(xmlOriginal, pathToRootElement + "/IdentificacionPaciente")) {
                // The whole IdentificacionPaciente block is emitted only when the original request
                // has one; otherwise the request goes out with no patient element at all.
                xml += "<IdentificacionPaciente>"
                        + UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/PIN", false)
                        + UtilXML.construyeElemento("FuenteDatos", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/FuenteDatos", false)
                        + UtilXML.construyeElemento("Documento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento", true)
                        + UtilXML.construyeElemento("TipoDocumento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento", true)
                        + "</IdentificacionPaciente>";
            }

            // The source element CodigoDispensacion is written out under the name IdDispensacion,
            // and the signed internal document is placed between Motivo and the optional
            // cancellation-reason elements.
            xml += UtilXML.construyeElemento("IdDispensacion", xmlOriginal, pathToRootElement + "/CodigoDispensacion", true)
                    + UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement + "/Motivo", true)
                    //FIRMA DE ANULACION
                    + "<FirmaAnulacion><DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado> </FirmaAnulacion>"
                    + UtilXML.construyeElemento("TipoMotivoAnulacion", xmlOriginal, pathToRootElement + "/TipoMotivoAnulacion", false)
                    + UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", xmlOriginal, pathToRootElement + "/DescripcionTipoMotivoAnulacion", false)
                    + UtilXML.recuperaSubXMLArr(xmlOriginal, pathToRootElement, "IdentificadorUnicoEnvase", false);

            // Se concatena el elemento de cierre tipoPeticionAnularDispensacion,
            // que aparece despues de "IdentificadorUnicoEnvase"
            xml += "</tns:tipoPeticionAnularDispensacion>";

        } catch (APIException e) {
            // Replaces whatever code the helper set, so any XML-building failure in this method is
            // reported as 9990111.
            e.setCodigo("9990111", "API");
            throw e;
        }

        return xml;
    }

    @Override
    public String createXMLConfirmacionNCD(String xmlRespuestaPDS) throws APIException {
        logger.debug("GestorAnularDispensacion4_0.createXMLConfirmacionNCD()");

        String xml = "";
        try {

            // Two documents are read here, the original request and the PDS response, so each
            // needs its own root prefix.
            String pathToRootElementPeticionAGF = UtilXML.getRootElementName(xmlOriginal);
            String pathToRootElementRespuestaPDS = UtilXML.getRootElementName(xmlRespuestaPDS);

            // The infopeticion block is filled from infoPeticionVO rather than from either XML
            // document.
            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:AnulacionDispensacionNCD "
                    + "xmlns:tns=\"http://NCD/eReceita/request/NCD_AnulacionDispensacion/v1_2\" "
                    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xsi:schemaLocation=\"NCD_AnulacionDispensacion_1.2.xsd\">"
                    + " <infopeticion>"
                    + "    <idTransaccion>" + infoPeticionVO.getIdTransaccion() + "</idTransaccion>"
                    + "   <datosAGF>"
                    + "       <nombre>" + infoPeticionVO.getNombreAGF() + "</nombre>"
                    + "       <version>" + infoPeticionVO.getVersionAGF() + "</version>"
                    + "       <esquemaAGF>"
                    + "        <nombre>" + infoPeticionVO.getEsquemaAGF() + "</nombre>";

            // The schema version element is optional and is left out when the VO holds null.
            if (infoPeticionVO.getVersionEsquemaAGF() != null) {
                xml += "        <version>" + infoPeticionVO.getVersionEsquemaAGF() + "</version>";
            }
            xml += "      </esquemaAGF>"
                    + "   </datosAGF>"
                    + "   <versionAPI>" + infoPeticionVO.getVersionAPI() + "</versionAPI>"
                    + " </infopeticion>"
                    + UtilXML.construyeElemento("CodDispensacion", xmlRespuestaPDS, pathToRootElementRespuestaPDS + "/Confirmacion", true)
                    + UtilXML.construyeElemento("DescripcionMotivo", xmlOriginal, pathToRootElementPeticionAGF + "/Motivo", true)
                    + UtilXML.construyeElemento("TipoMotivoAnulacion", xmlOriginal, pathToRootElementPeticionAGF + "/TipoMotivoAnulacion", false)
                    + UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", xmlOriginal, pathToRootElementPeticionAGF + "/DescripcionTipoMotivoAnulacion", false)
                    + "<FarmaceuticoAnulador>" + farmaceutico.getNumeroColegiado() + "</FarmaceuticoAnulador>"
                    + "</tns:AnulacionDispensacionNCD>";
        } catch (APIException e) {
            // Failures in this method carry 9990113, which tells them apart from the request and
            // internal-document builders.
            e.setCodigo("9990113", "API");
            throw e;
        }
        logger.debug("GestorAnularDispensacion4_0.createXMLConfirmacionNCD() XML CONFIRMACION AL NCD = " + Util.prettyPrint(xml));

        return xml;
    }

    @Override
    public String createXMLInterno() throws APIException {
        logger.debug("GestorAnularDispensacion4_0.createXMLInterno()");

        String pathToRootElement = null;
        String xml = "";

        try {
            // Same root-prefix approach as createXMLPeticion; the paths below all hang off this
            // name.
            pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
            logger.debug("GestorAnularDispensacion.createXMLInterno() Inicia construccion del xml interno");

            // Internal document that createXMLPeticion canonicalises and signs when it is passed
            // in. It uses the same fechaAnulacion field as the request, so both documents carry
            // the same cancellation date. TipoReceta is read twice from different paths, once at
            // the top level and once under TipoAportacion. Es_eReceita and EsImpresa are read from
            // DatosExpedicion and written under ExpedicionReceta. The cancelling pharmacy's code
            // comes from the static Gestor.equipoVO, not from the request XML.
            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:DocFirmaAnularDispensacion "
                    + "xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" "
                    + "xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "
                    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xsi:schemaLocation=\"E_DocFirmaAnularDispensacion_4.0.xsd\">"
                    + UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/CIP", true)
                    + UtilXML.construyeElemento("IdDispensacion", xmlOriginal, pathToRootElement + "/CodigoDispensacion", true)
                    + "<FarmaceuticoDispensador>"
                    + UtilXML.construyeElemento("NumeroColegiado", xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/NumeroColegiado", true)
                    + UtilXML.construyeElemento("NombreFarmaceutico", xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/NombreFarmaceutico", true)
                    + UtilXML.construyeElemento("Apellidos", xmlOriginal, pathToRootElement + "/FarmaceuticoDispensador/Apellidos", true)
                    + "</FarmaceuticoDispensador>"
                    + UtilXML.construyeElemento("CodigoFarmaciaDispensadora", xmlOriginal, pathToRootElement + "/CodigoFarmaciaDispensadora", true)
                    + UtilXML.construyeElemento("FechaDispensacion", xmlOriginal, pathToRootElement + "/FechaDispensacion", true)
                    + UtilXML.construyeElemento("TipoReceta", xmlOriginal, pathToRootElement + "/TipoReceta", true)
                    + "<ExpedicionReceta>"
                    + UtilXML.construyeElemento("Es_eReceita", xmlOriginal, pathToRootElement + "/DatosExpedicion/Es_eReceita", true)
                    + UtilXML.construyeElemento("EsImpresa", xmlOriginal, pathToRootElement + "/DatosExpedicion/EsImpresa", true)
                    + "</ExpedicionReceta>"
                    + UtilXML.construyeElemento("CodigoNacionalProductoDispensado", xmlOriginal, pathToRootElement + "/CodigoNacionalProductoDispensado", true)
                    + UtilXML.construyeElemento("DescripcionProductoDispensado", xmlOriginal, pathToRootElement + "/DescripcionProductoDispensado", true)
                    + UtilXML.construyeElemento("NumeroEnvasesDispensados", xmlOriginal, pathToRootElement + "/NumeroEnvasesDispensados", true)
                    + UtilXML.construyeElemento("PVPReal", xmlOriginal, pathToRootElement + "/PVPReal", true)
                    + UtilXML.construyeElemento("PVPAportacionPaciente", xmlOriginal, pathToRootElement + "/PVPAportacionPaciente", true)
                    + "<FechaAnulacion>" + fechaAnulacion + "</FechaAnulacion>"
                    + UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement + "/Motivo", true)
                    + "<CodigoFarmaceuticoAnulador>" + farmaceutico.getNumeroColegiado() + "</CodigoFarmaceuticoAnulador>"
                    + "<CodigoFarmaciaAnuladora>" + Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoFarmaciaAnuladora>"
                    + "<TipoAportacion>"
                    + UtilXML.construyeElemento("TipoReceta", xmlOriginal, pathToRootElement + "/TipoAportacion/TipoReceta", true)
                    + UtilXML.construyeElemento("AportacionTotalReceta", xmlOriginal, pathToRootElement + "/TipoAportacion/AportacionTotalReceta", true)
                    + "</TipoAportacion>"
                    + UtilXML.construyeElemento("TipoMotivoAnulacion", xmlOriginal, pathToRootElement + "/TipoMotivoAnulacion", false)
                    + UtilXML.construyeElemento("DescripcionTipoMotivoAnulacion", xmlOriginal, pathToRootElement + "/DescripcionTipoMotivoAnulacion", false)
                    + UtilXML.recuperaSubXMLArr(xmlOriginal, pathToRootElement, "IdentificadorUnicoEnvase", false)
                    + "</tns:DocFirmaAnularDispensacion>";

        } catch (APIException e) {
            // Uses the same code as createXMLPeticion, so a caller cannot tell from the code alone
            // which of the two builders failed.
            e.setCodigo("9990111", "API");
            throw e;
        }

        return xml;
    }

    @Override
    public String getXMLError(APIException e) {
        // Error replies use the 4.0 response root name and namespace, and the schema location
        // comes from the inherited helper given the 4.0 response XSD file name.
        return e.getXmlError("tipoRespuestaAnulacionDispensacion", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnulacionDispensacion/v4_0",
                getSchemaLocationDeRespuesta("RespuestaAnularDispensacion_4.0.xsd"));
    }  // getXMLError

    @Override
    public String getName() {
        // Returns a fixed string equal to the class name, so a subclass would report this name
        // unless it overrides the method.
        return "GestorAnularDispensacion4_0";
    }  // getName()
}
