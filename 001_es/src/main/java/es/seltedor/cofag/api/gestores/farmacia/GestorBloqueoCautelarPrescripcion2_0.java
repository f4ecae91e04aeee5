/*
 * Version 2.0 of the precautionary prescription block request, built on the parent's preProcessXml
 * flow. Setting a request calls identificacionFuenteDatosQ4, where the parent class calls nothing
 * and the 1.2 version calls esLecturaBanda. In the outer request the patient is identified by
 * Documento and TipoDocumento, both passed true, instead of CIP. The signed inner document still
 * takes CIPPaciente from the input's CIP path. All schema names are fixed at 2.0.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.vo.XMLDataVO;

import org.bouncycastle.util.encoders.Base64;

public class GestorBloqueoCautelarPrescripcion2_0 extends GestorBloqueoCautelarPrescripcion {

   @Override
    public void setXmlVO(XMLDataVO xmlVO) throws APIException {
        // The request is stored before identificacionFuenteDatosQ4 runs; unlike the 1.2 version,
        // nothing is logged here.
        this.xmlVO = xmlVO;
        identificacionFuenteDatosQ4();
    }

     public GestorBloqueoCautelarPrescripcion2_0() {
         // The parent constructor sets the operation name first; this adds schema version 2.0 and
         // versionNCD 2.
         FichXsdVersion = "2.0";
         versionNCD = "2";
    }



     /**
      * Builds the same inner fields as the 1.2 version, under schema
      * E_DocFirmaBloqueoCautelar_2.0.xsd. CIPPaciente is still read from
      * IdentificacionPaciente/CIP and passed true, even though the outer request no longer sends
      * CIP.
      */
     public String createXMLInterno() throws APIException {
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLInterno()");
        // Each path is built from the input's root element name, for example R/Motivo when the
        // root is named R.
        String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

        String  xml = "";
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLInterno() Inicia construccion del xml interno");
        try {
             xml = "<?xml version=\"1.0\"?>"
                    + "<tns:DocFirmaBloqueoCautelar xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaBloqueoCautelar_2.0.xsd\">"
                    + UtilXML.construyeElemento("IdPrescripcion",xmlOriginal,pathToRootElement+"/IdPrescripcion",true)
                    + UtilXML.construyeElemento("CIPPaciente",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/CIP",true)
                    + UtilXML.construyeElemento("CNProducto",xmlOriginal,pathToRootElement+"/ElementoPrescrito/CodigoNacional",true)
                    + UtilXML.construyeElemento("DescripcionProducto",xmlOriginal,pathToRootElement+"/ElementoPrescrito/DescripcionProducto",true)
                    + "<FechaHora>"+fechaHora+"</FechaHora>"
                    + UtilXML.construyeElemento("Motivo",xmlOriginal,pathToRootElement+"/Motivo",true)
                    + UtilXML.construyeElemento("TextoDescripcion",xmlOriginal,pathToRootElement+"/TextoDescripcion",false)
                    + "<NumeroColegiadoBloqueante>"
                    + farmaceutico.getNumeroColegiado()
                    +"</NumeroColegiadoBloqueante>"
                    + "</tns:DocFirmaBloqueoCautelar>";

        } catch (APIException e) {
            // Field read failures are rethrown with code 9990111.
            e.setCodigo("9990111", "API");
            throw e;
        }
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLInterno() Inicia construccion del xml interno");

        return xml;
    }

    /**
     * The patient block sends PIN and FuenteDatos (passed false), then Documento and TipoDocumento
     * (passed true), replacing the CIP and LecturaBanda fields of earlier versions. The schema
     * location is fixed at PeticionBloqueoCautelarPrescripcion_2.0.xsd.
     */
    public String createXMLPeticion(String xmlInterno) throws APIException {
        logger.debug("GestorBloqueoCautelarPrescripcion.createXMLPeticion()");

        String xml = "";
        // The signature is made before the try, so signing errors keep their own code rather than
        // 9990111.
        byte[] xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));

        try {
            // Codificamos en Base64 el xml firmado
            String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
            // The same root name prefix as in createXMLInterno, since both read from xmlOriginal.
            String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);

            xml = "<?xml version=\"1.0\"?>"
                    + "<tns:tipoPeticionBloqueoCautelarPrescripcion xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionBloqueoCautelarPrescripcion_2.0.xsd\">"
                    + "<Cabecera>"
                    + "<Software>"
                    + UtilXML.construyeElemento("FabricanteProducto", xmlOriginal, pathToRootElement + "/Cabecera/Software/FabricanteProducto", true)
                    + UtilXML.construyeElemento("Version", xmlOriginal, pathToRootElement + "/Cabecera/Software/Version", true)
                    + "</Software>"
                    + "</Cabecera>"
                    + "<IdentificacionPaciente>"
                    + UtilXML.construyeElemento("PIN", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/PIN", false)
                    + UtilXML.construyeElemento("FuenteDatos", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/FuenteDatos", false)
                    + UtilXML.construyeElemento("Documento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/Documento", true)
                    + UtilXML.construyeElemento("TipoDocumento", xmlOriginal, pathToRootElement + "/IdentificacionPaciente/TipoDocumento", true)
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
            // Only failures while building the fields are given code 9990111 here.
            e.setCodigo("9990111", "API");
            throw e;
        }

        return xml;
    }

    /**
     * Error replies use the v2_0 response namespace and the 2.0 response schema.
     */
    public String getXMLError(APIException e) {
        return e.getXmlError("tipoRespuestaBloqueoCautelarPrescripcion", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaBloqueoCautelarPrescripcion/v2_0",getSchemaLocationDeRespuesta("RespuestaBloqueoCautelarPrescripcion_2.0.xsd"));
    }

    /**
     * Identifies this version by its own class name.
     */
    public String getName(){
        return "GestorBloqueoCautelarPrescripcion2_0";
    }
}
