/*
 * Version 1.2 of the precautionary prescription block request. It reuses the parent's
 * preProcessXml flow unchanged and overrides the two builders and the error reply. The signed
 * inner document drops the three patient name fields. In the outer request, NIF and the
 * InformacionTIS group are replaced by LecturaBanda. Schema names are fixed at 1.2 rather than
 * taken from xmlVO.getVersion().
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import org.bouncycastle.util.encoders.Base64;

public class GestorBloqueoCautelarPrescripcion1_2 extends GestorBloqueoCautelarPrescripcion {

    @Override
    public void setXmlVO(XMLDataVO xmlVO) throws APIException {
        // The incoming request is logged before it is stored or checked.
        logger.debug(" GestorBloqueoCautelarPrescripcion1_2 Inicio procesamiento peticion: \n" + Util.prettyPrint(xmlVO.getXml()));
        this.xmlVO = xmlVO;
        // esLecturaBanda is called only after the field is assigned, and it runs every time a
        // request is set.
        esLecturaBanda();
    }

    public GestorBloqueoCautelarPrescripcion1_2() {
        // The parent constructor runs first and sets the operation name; this adds the schema
        // version 1.2 and versionNCD 2.
        FichXsdVersion = "1.2";
        versionNCD = "2";
    }

    /**
     * Same construction as the parent, minus NombrePaciente, Apellido1 and Apellido2. It still
     * reads xmlOriginal and fechaHora, so it depends on preProcessXml having set them. The inner
     * document's schema location is E_DocFirmaBloqueoCautelar_1.2.xsd.
     */
    public String createXMLInterno() throws APIException {
        // Log messages carry the base class name, so in the logs they look the same as the
        // parent's.
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLInterno()");
        String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

        String xml = "";
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLInterno() Inicia construccion del xml interno");
        try {
            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:DocFirmaBloqueoCautelar xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaBloqueoCautelar_1.2.xsd\">"
                    + UtilXML.construyeElemento("IdPrescripcion", xmlOriginal, pathToRootElement + "/IdPrescripcion", true)
                    + UtilXML.construyeElemento("CIPPaciente", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/CIP", true)
                    + UtilXML.construyeElemento("CNProducto", xmlOriginal, pathToRootElement + "/ElementoPrescrito/CodigoNacional", true)
                    + UtilXML.construyeElemento("DescripcionProducto", xmlOriginal, pathToRootElement + "/ElementoPrescrito/DescripcionProducto", true)
                    + "<FechaHora>" + fechaHora + "</FechaHora>"
                    + UtilXML.construyeElemento("Motivo", xmlOriginal, pathToRootElement + "/Motivo", true)
                    + UtilXML.construyeElemento("TextoDescripcion", xmlOriginal, pathToRootElement + "/TextoDescripcion", false)
                    + "<NumeroColegiadoBloqueante>"
                    + farmaceutico.getNumeroColegiado()
                    + "</NumeroColegiadoBloqueante>"
                    + "</tns:DocFirmaBloqueoCautelar>";

        } catch (APIException e) {
            // Field read failures are rethrown with code 9990111, as in the parent.
            e.setCodigo("9990111", "API");
            throw e;
        }
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLInterno() Inicia construccion del xml interno");

        return xml;
    }

    /**
     * Unlike the parent, the schema location is always
     * PeticionBloqueoCautelarPrescripcion_1.2.xsd, whatever xmlVO reports. Patient identification
     * carries CIP (passed true) plus optional LecturaBanda, PIN and FuenteDatos, with no NIF or
     * InformacionTIS.
     */
    public String createXMLPeticion(String xmlInterno) throws APIException {
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLPeticion()");

        String  xml = "";
        // Signing happens outside the try, so its exceptions pass through with their original
        // code.
        byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));

        try {
            // Codificamos en Base64 el xml firmado
            String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));

            String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

            // Both the inner and the outer document take FechaHora from the same fechaHora field,
            // so the two timestamps match.
            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:tipoPeticionBloqueoCautelarPrescripcion xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionBloqueoCautelarPrescripcion_1.2.xsd\">"
                    + "<Cabecera>"
                    + "<Software>"
                    + UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto", true)
                    + UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement + "/Cabecera/Software/Version", true)
                    + "</Software>"
                    + "</Cabecera>"
                    + "<IdentificacionPaciente>"
                    + UtilXML.construyeElemento("CIP", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/CIP", true)
                    + UtilXML.construyeElemento("LecturaBanda", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/LecturaBanda", false)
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
            // Only failures while reading fields get code 9990111.
            e.setCodigo("9990111", "API");
            throw e;
        }

        return xml;
    }

    /**
     * Error replies use the v1_2 response namespace and the 1.2 response schema.
     */
    public String getXMLError(APIException e) {
        return e.getXmlError("tipoRespuestaBloqueoCautelarPrescripcion", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaBloqueoCautelarPrescripcion/v1_2", getSchemaLocationDeRespuesta("RespuestaBloqueoCautelarPrescripcion_1.2.xsd"));
    }

    /**
     * Identifies this version by its own class name.
     */
    public String getName() {
        return "GestorBloqueoCautelarPrescripcion1_2";
    }

}
