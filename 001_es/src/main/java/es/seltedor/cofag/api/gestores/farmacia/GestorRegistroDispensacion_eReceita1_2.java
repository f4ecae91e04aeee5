/*
 * Builds the XML documents for registering an eReceita dispensation. createRegistroDispensacion
 * produces a RegistroDispensacion fragment from the received RegistroDispensacion node. When
 * signing is requested, it first calls createXMLInterno to build the inner DocFirmaDispensacion,
 * then canonicalizes it, has it signed by the pharmacist and embeds it in Base64.
 * construyeXmlPeticionNCD builds the PeticionDispensacionNCD request from the PDS bytes, the
 * pharmacist certificate and the dispensacionesVO array, and createXMLConfirmacionNCD turns a
 * response's ConfirmacionRegistroDispensacion elements into a confirmation message or null. Every
 * method reads inherited state (fechaActual, farmaceutico, infoPeticionVO, dispensacionesVO,
 * xmlVO, nroHoja, operation, validarFarmaceutico), which must already hold values before these
 * methods are called.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.DispensacionVO;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

/**
 * Overrides the document builders of GestorRegistroDispensacion_eReceita; each document is
 * assembled by string concatenation, copying source elements by XPath through
 * UtilXML.construyeElemento, whose last flag is true for fields the code's own comments treat as
 * required and false for optional ones.
 */
public class GestorRegistroDispensacion_eReceita1_2 extends GestorRegistroDispensacion_eReceita {

    /**
     * Runs the parent constructor first so that inherited setup happens before the schema version
     * field is overwritten.
     */
    public GestorRegistroDispensacion_eReceita1_2 () {
        super();
        // The value "1.2" matches the E_DocFirmaDispensacion_1.2.xsd schemaLocation written by
        // createXMLInterno.
        this.FichXsdVersion = "1.2";
    }

    /**
     * Produces the document that createRegistroDispensacion signs, so the exact order of the
     * appends below is part of the signed content; moving a block changes the bytes that get
     * signed.
     */
    @Override
    protected String createXMLInterno(Node node) throws APIException {

        // Every XPath below is absolute and starts here, so node.asXML() must serialize an element
        // whose root is RegistroDispensacion or the lookups find nothing.
        String pathToRootElement = "/RegistroDispensacion"; // El path del Root Element sin incluir el nombre del propio Root Element
        
        // ==================================================================
        // COMIENZO PRINCIPAL DE LA GENERACIÓN DEL DOCUMENTO
        // ==================================================================
        String xml = "<?xml version=\"1.0\"?><tns:DocFirmaDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacion_1.2.xsd\">";

        // ===========================
        // DocFirmaReceta
        // ===========================
        xml += UtilXML.construyeElemento("DocFirmaReceta", node.asXML(), pathToRootElement + "/DocFirmaReceta", true);

        // ============================
        // FirmaFacultativoEmisor
        // ============================
        xml += UtilXML.construyeElemento("FirmaFacultativoEmisor", node.asXML(), pathToRootElement + "/FirmaFacultativoEmisor", true);

        // ==================================
        // FirmaHomologador
        // ==================================
        xml += UtilXML.construyeElemento("FirmaHomologador", node.asXML(), pathToRootElement + "/FirmaHomologador", false);
        
        // ==================================
        // DatosPropiosDispensacion
        // ==================================
        xml += "<DatosPropiosDispensacion>" +
                    "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>" +
                    "<IdentificacionFarmaceuticoDispensador>" +
                        "<NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>" +
                        "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>" +
                        "<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos>" +
                    "</IdentificacionFarmaceuticoDispensador>";

        // ===============================================================================
        // CampanaSanitaria
        // Obligatorio (lo recuperamos del xml recibido.)
        // ===============================================================================
        xml += UtilXML.construyeElemento("CampanaSanitaria", node.asXML(), pathToRootElement + "/CampanaSanitaria", true);

        // ===============================================================================
        // Recuperamos el valor de los campos EsPsicotropo y EsEstupefaciente para saber
        // si el campo Documento es obligatorio.
        // ===============================================================================
        String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
        // Both flags are read as text with the required flag set, so a missing EsPsicotropo or
        // EsEstupefaciente goes through UtilXML's required-field handling rather than silently
        // counting as false.
        String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);

        // Only the literal strings "true" or "1" count as set; for example EsPsicotropo="0" with
        // EsEstupefaciente="1" makes Documento required, while "false"/"0" for both falls to the
        // optional branch.
        if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1")) {

            // ===========================
            // Documento Completo (obligatorio)
            // =====================
            xml += "<Documento>";
                // =========================
                // NumDocumento
                // =========================
                xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/Documento/NumDocumento", true);

                // =========================
                // TipoDocumento
                // =========================
                xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento", true);
            // Closes the required Documento; here Documento sits after CampanaSanitaria and before
            // IdentificacionFarmacia, whereas createRegistroDispensacion places it after
            // LocalizacionCupon.
            xml += "</Documento>";

        } else {
            // Aquí el campo Documento no es obligatorio.

            // =====================
            // Documento
            // =====================
            if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Documento")) {
                // Reached only when the source has a Documento, so an absent optional Documento
                // produces no empty wrapper.
                xml += "<Documento>";
                // Children are copied with the optional flag, so a Documento lacking NumDocumento
                // or TipoDocumento is still accepted in this branch.
                xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/Documento/NumDocumento", false);
                xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento", false);
                xml += "</Documento>";
            }
        }

        // =====================
        // IdentificacionFarmacia
        // =====================
        xml += "<IdentificacionFarmacia>" +
                    "<CodigoNacionalFarmacia>" + Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia>" +
               "</IdentificacionFarmacia>";
        

        // ======================
        // ProductoDispensado
        // ======================
        xml += "<ProductoDispensado>" +
                    UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional", true) +
                    UtilXML.construyeElemento("NombreProducto", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true) +
                    UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto", true) +
                    UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true) +
                    UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true) +
                    UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator", true) +
                    UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal", true) +
                    UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente", true) +
               "</ProductoDispensado>";

        // ===========================
        // NumeroEnvasesDispensados
        // ===========================
        xml += UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados", true);

        // ===========================
        // ExpedicionReceta
        // ===========================
        xml += "<ExpedicionReceta>" +
                    UtilXML.construyeElemento("Es_eReceita", node.asXML(), pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita", true) +
                    UtilXML.construyeElemento("EsImpresa", node.asXML(), pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa", true) +
               "</ExpedicionReceta>";

        // =================
        // Diligencia
        // =================
        if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia")) {
            // Written only when the source has Diligencia; inside it, TipoDiligencia is required
            // and the other four children are optional.
            xml += "<Diligencia>" +
                        UtilXML.construyeElemento("TipoDiligencia", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia", true) +
                        UtilXML.construyeElemento("MotivoDiligencia", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/MotivoDiligencia", false) +
                        UtilXML.construyeElemento("Motivo", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Motivo", false) +
                        UtilXML.construyeElemento("DetalleMotivo", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo", false) +
                        UtilXML.construyeElemento("Descripcion", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion", false) +
                   "</Diligencia>";
        }

        // =============================
        // Campo "DispensacionForzada"
        // =============================
        xml += UtilXML.construyeElemento("DispensacionForzada", node.asXML(), pathToRootElement + "/DatosDispensacion/DispensacionForzada", true);

        // ==================================
        // Cierre de DatosPropiosDispensacion
        // ==================================
        xml += "</DatosPropiosDispensacion>";

        // =========================================================
        // Cierre principal del elemento padre
        // =========================================================
        xml += "</tns:DocFirmaDispensacion>";

        // Logs the full inner document, including pharmacist name and number;
        // createRegistroDispensacion logs the same XML through Util.removeSensibleData instead.
        logger.debug("GestorRegistroDispensacion_eReceita1_2.createXMLInterno() XML Interno = \n" + Util.prettyPrint(xml));
        // Returned as a plain string; canonicalization and UTF-16 conversion are left to the
        // caller before signing.
        return xml;
    }

    /**
    * Crea el XML de confirmaci&oacute;n (ConfirmacionDispensacionNCD) a partir de los elementos
    * ConfirmacionRegistroDispensacion de la respuesta, si hay algo que confirmar.
    * @param xmlRespuesta
    * @return devuelve el xml de confirmacion o null en el caso de que no haya que enviar la confirmacion.
    * @throws APIException
    */
    @Override
    protected String createXMLConfirmacionNCD(String xmlRespuesta) throws APIException {
        // Using the response's own root name as the XPath prefix lets this work whatever the
        // response root element is called.
        String pathToRoot = UtilXML.getRootElementName(xmlRespuesta);
        String path = pathToRoot + "/ConfirmacionRegistroDispensacion";
        // Each entry is a dom4j Node for one ConfirmacionRegistroDispensacion; an empty list leads
        // straight to the null result below.
        List listaConfirmaciones = UtilXML.selectElementsByName(path, xmlRespuesta);

        String aux = "";
        String xmlaux = "";
        // Every confirmation node is handed to the inherited createDatosConfirmacion, and the
        // results are concatenated in response order.
        for (Iterator it = listaConfirmaciones.iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            //construye una cadena con todos los datos de confirmacion creados
            aux = createDatosConfirmacion(node);
            // A node that yields an empty string contributes nothing, so a response whose
            // confirmations all yield nothing ends with xmlaux still empty.
            if (aux != ""){
                xmlaux += aux;
            }
         }
         // Only a non-empty accumulation produces a message; otherwise the method returns null to
         // tell the caller that no confirmation is sent.
         if (xmlaux!= ""){
         
       //ListaConfirmaciones
             //cabecera de xml
             String xml = "<?xml version=\"1.0\"?><tns:ConfirmacionDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_ConfirmacionDispensacion/v1_1\" "+
                          "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"NCD_ConfirmacionDispensacion_1.1.xsd\"> "+
                          "<infopeticion>"+
                          "    <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion>"+
                          "   <datosAGF>"+
                          "       <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre>"+
                          "       <version>"+infoPeticionVO.getVersionAGF()+"</version>"+
                          "       <esquemaAGF>"+
                          "        <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";
                               // The esquemaAGF version element is emitted only when a version is
                               // set; the nombre element before it is always written.
                               if (infoPeticionVO.getVersionEsquemaAGF()!=null)  xml+= " <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";  
                          xml+=" </esquemaAGF>  "+
                          " </datosAGF>  "+
                          " <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>"+
                          " </infopeticion>";

             // Wraps all confirmation fragments in one ListaConfirmaciones, keeping the order in
             // which they were built.
             xml+="<ListaConfirmaciones>"+xmlaux+"</ListaConfirmaciones>";

             xml += "</tns:ConfirmacionDispensacionNCD>";
             logger.debug("GestorRegistroDispensacion_eReceita.createXMLConfirmacionNCD()  xml de confirmacion = \n" + Util.prettyPrint(xml));
             return xml;
         }else {
            logger.debug("GestorRegistroDispensacion_eReceita.createXMLConfirmacionNCD()  NO HAY QUE ENVIAR EL xml de confirmacion");
            // null here is the documented signal that there is nothing to confirm, not an error.
            return null;
            }
    }
    
    /**
     * Builds the RegistroDispensacion fragment; when firmar is true it also appends a
     * FirmaDispensacion holding the Base64 of the signed inner document, and when false that
     * element is left out entirely.
     */
    @Override
    protected String createRegistroDispensacion(Node node, Boolean firmar) throws APIException {
    
        // Same absolute root prefix as createXMLInterno; both methods read the same source node.
        String pathToRootElement = "/RegistroDispensacion"; // El path del Root Element sin incluir el nombre del propio Root Element
        
        // ---- Variables para guardar los datos de la firma del farmaceutico ----
        String xmlInterno = null;
        // Stays null when firmar is false; it is read only under the same condition further down.
        byte[] xmlInternoFirmado = null;
        String xmlInternoBase64 = null;

        // The whole signing sequence runs before the fragment is built, so a signing failure stops
        // the method before any output exists.
        if (firmar) {
            xmlInterno = createXMLInterno(node);
            // Logs through Util.removeSensibleData so the pharmacist and patient details in the
            // inner document are not written as-is.
            logger.debug("GestorRegistroDispensacion_eReceita1_2.createRegistroDispensacion(). xml interno generado: \n" + Util.removeSensibleData(xmlInterno));
            // The XML is canonicalized and converted to UTF-16 before signing, so the signature
            // covers that normalized form rather than the raw concatenated string.
            xmlInternoFirmado = firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));

            // Base64 makes the signed bytes safe to embed as element text in DocumentoFirmado.
            xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
        }

        // The try covers only the building of the fragment; exceptions from the signing steps
        // above keep their own codes and are not relabelled.
        String xml = null;
        try {

            // ==================================================================
            // COMIENZO PRINCIPAL DE LA GENERACIÓN DEL DOCUMENTO
            // ==================================================================
            xml = "<RegistroDispensacion>" +
                        "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>" +

                        // =========================================================================
                        // IdPrescripcion -->
                        // Lo sacamos desde el xml modelo recibido
                        // =========================================================================
                        UtilXML.construyeElemento("IdPrescripcion", node.asXML(), pathToRootElement + "/IdPrescripcion", true) +

                        // =================================================================
                        // IdReceta -->
                        // Lo sacamos desde el xml modelo recibido
                        // =================================================================
                        UtilXML.construyeElemento("IdReceta", node.asXML(), pathToRootElement + "/IdReceta", true);

            // ===========================
            // ProductoDispensado
            // ===========================
            xml += "<ProductoDispensado>" +

                        // ===================================
                        // Metemos el CodigoNacional
                        // ===================================
                        UtilXML.construyeElemento("CodigoNacional", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional", true) +

                        UtilXML.construyeElemento("Prezomenor", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/Prezomenor", true) +

                        // ===================================
                        // Metemos el campo "NombreProducto"
                        // ===================================
                        UtilXML.construyeElemento("NombreProducto", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true) +

                        // ===================================
                        // Metemos el campo "TipoProducto"
                        // ===================================
                        UtilXML.construyeElemento("TipoProducto", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto", true) +

                        // ===================================
                        // Metemos el campo "EsPsicotropo"
                        // ===================================
                        UtilXML.construyeElemento("EsPsicotropo", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true) +

                        // ===================================
                        // Metemos el campo "EsEstupefaciente"
                        // ===================================
                        UtilXML.construyeElemento("EsEstupefaciente", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true) +

                        // ===================================
                        // Metemos el campo "DispensableEn"
                        // ===================================
                        UtilXML.construyeElemento("DispensableEn", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/DispensableEn", true) +

                        // ===================================
                        // Metemos el campo "PVPNomenclator"
                        // ===================================
                        UtilXML.construyeElemento("PVPNomenclator", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator", true) +

                        // ===================================
                        // Metemos el campo "PVPReal"
                        // ===================================
                        UtilXML.construyeElemento("PVPReal", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal", true) +

                        // ===================================
                        // Metemos el campo "AportacionPaciente"
                        // ===================================
                        UtilXML.construyeElemento("AportacionPaciente", node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente", true) +

                   "</ProductoDispensado>";

            // ===========================
            // NumeroEnvasesDispensados
            // ===========================
            xml += UtilXML.construyeElemento("NumeroEnvasesDispensados", node.asXML(), pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados", true);

            // =================
            // Diligencia
            // =================
            if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia")) {
                // Diligencia follows NumeroEnvasesDispensados and precedes DispensacionForzada
                // here; TipoDiligencia is required and the other children are optional.
                xml += "<Diligencia>" +
                            UtilXML.construyeElemento("TipoDiligencia",  node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia",    true) +
                            UtilXML.construyeElemento("MotivoDiligencia", node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/MotivoDiligencia", false) +
                            UtilXML.construyeElemento("Motivo",           node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Motivo",          false) +
                            UtilXML.construyeElemento("DetalleMotivo",    node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo",   false) +
                            UtilXML.construyeElemento("Descripcion",      node.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion",     false) +
                       "</Diligencia>";
            }

            // =================================================================================
            // Recuperamos EsPsicotropo y EsEstupefaciente: si alguno es cierto el campo
            // Documento es obligatorio
            // =================================================================================
            String valor = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);
            // The flags are read here but used only after DispensacionForzada and
            // LocalizacionCupon are appended, which is why Documento ends up after
            // LocalizacionCupon in this fragment.
            String valor2 = UtilXML.recuperaDatoXPath(node.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);

            // ===============================
            // Metemos el campo "DispensacionForzada"
            // ===============================
            xml += UtilXML.construyeElemento("DispensacionForzada", node.asXML(), pathToRootElement + "/DatosDispensacion/DispensacionForzada", true);

            // ============================
            // Metemos el campo LocalizacionCupon
            // ============================
            xml += "<LocalizacionCupon>" +
                        "<NumeroPlantilla>" + nroHoja + "</NumeroPlantilla>" +
                        "<CoordenadaX></CoordenadaX>" +
                        "<CoordenadaY></CoordenadaY>" +
                   "</LocalizacionCupon>";

            // ===================
            // CAMPO "Documento"
            // ===================
            if (valor.equals("true") || valor.equals("1") || valor2.equals("true") || valor2.equals("1")) {
                // =================================================================
                // Si es esPsicotropo o esEstupefaciente entonces lo tengo que
                // rellenar si o si en el xml. --> El valor es obligatorio
                // =================================================================
                xml += "<Documento>";
                // With either flag set, both NumDocumento and TipoDocumento are copied as required
                // fields.
                xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/Documento/NumDocumento", true);
                xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento", true);
                xml += "</Documento>";

            } else {
                // Only a Documento under DatosDispensacion is copied.
                if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Documento")) {
                    // Aquí lo meto pero no es obligatorio
                    xml += "<Documento>";
                    // In the optional branch, both children are copied with the optional flag, so
                    // either one may be missing.
                    xml += UtilXML.construyeElemento("NumDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/Documento/NumDocumento", false);
                    xml += UtilXML.construyeElemento("TipoDocumento", node.asXML(), pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento", false);
                    xml += "</Documento>";
                }
            }

            // =========================================================================
            // FirmaDispensacion -->
            // =========================================================================
            if (firmar) {
                // xmlInternoBase64 is non-null here because it was filled under the same firmar
                // condition.
                xml += "<FirmaDispensacion>" +
                            "<DocumentoFirmado>" + xmlInternoBase64 + "</DocumentoFirmado>" +
                       "</FirmaDispensacion>";
            }

            // Closes the root; the fragment carries no XML declaration, so it is meant to be
            // embedded in a larger message.
            xml += "</RegistroDispensacion>";

        } catch (APIException e) {
            // Any APIException raised while copying elements is relabelled with code "9990100" and
            // origin "API" and then rethrown as the same object.
            e.setCodigo("9990100", "API");
            throw e;
        }

        return xml;
    }

    /**
     * Builds the PeticionDispensacionNCD request: the PDS bytes and the certificate are
     * Base64-encoded, and one DatosDispensacion is written per entry of dispensacionesVO.
     */
    @Override
    public String construyeXmlPeticionNCD(byte[] DatosPDS, X509Certificate farmCert)throws APIException{

        byte[] certificadoFarmaceutico = null;
        try {
            // getEncoded returns the certificate's encoded bytes, which are then Base64-encoded
            // for CertificadoFarmaceutico.
            certificadoFarmaceutico = farmCert.getEncoded();
        } catch (CertificateEncodingException e) {
            String msg = "GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD(). Error conviertiendo " +
                         "en un byte[] el certificado del farmaceutico:\n" + e;
            logger.error(msg);
            // The encoding failure is converted into an APIException with code "9990301" so
            // callers only handle APIException.
            throw new APIException("9990301", msg, "API");
        }

        // Both binary payloads are Base64-encoded so they can travel as element text; new String
        // on the result is enough because Base64 output is ASCII.
        byte[] stringbase64 = Base64.encode(DatosPDS);
        byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);

        logger.debug("GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD() ");

        String xmlDevuelto = null;
        //cabecera de xml
        xmlDevuelto = "<?xml version=\"1.0\"?> " +
                      "<tns:PeticionDispensacionNCD xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDispensacion/v1_2\" " +
                      "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" " +
                      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"NCD_PeticionDispensacion_v1.2.xsd\"> " +
                      " <infopeticion>"+
                      "    <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion>"+
                      "   <datosAGF>"+
                      "       <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre>"+
                      "       <version>"+infoPeticionVO.getVersionAGF()+"</version>"+
                      "       <esquemaAGF>"+
                      "        <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";
                           // As in the confirmation message, the esquemaAGF version element is
                           // included only when it is non-null.
                           if (infoPeticionVO.getVersionEsquemaAGF()!= null)  xmlDevuelto += "        <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";

                      // The operation element is always written, while validarFarmaceutico appears
                      // only when that field is non-null.
                      xmlDevuelto+="     </esquemaAGF>  "+
                      " </datosAGF>  "+
                      " <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>"+
                      " </infopeticion>"+
                      "<operation>"+operation+"</operation> " +
                      "" +(validarFarmaceutico!=null?"<validarFarmaceutico>"+validarFarmaceutico+"</validarFarmaceutico> ":"")+
                      "<MensajePDS>"+new String(stringbase64)+"</MensajePDS> " +
                      "<CertificadoFarmaceutico>"+new String(stringbase64cert)+"</CertificadoFarmaceutico> " ;
        xmlDevuelto += "<ListaDispensaciones>";

        // The signing pharmacist's number is written once, before all DatosDispensacion entries,
        // rather than once per dispensation.
        xmlDevuelto += "<FarmaceuticoFirmador>"+farmaceutico.getNumeroColegiado()+"</FarmaceuticoFirmador>";

        // TipoFarmacia is read from the patient data in xmlVO with the optional flag, so its
        // absence does not go through the required-field handling.
        String tipoFarmacia = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//IdentificacionPaciente/InformacionTIS/TipoFarmacia", false);
        // The comparison ignores case, so "T" or "t" gives true; this single flag is then repeated
        // in every DatosDispensacion.
        boolean esSindromeToxico = tipoFarmacia.equalsIgnoreCase("T");


          // Entries follow array order; an empty array still yields an empty ListaDispensaciones
          // element.
          for (int cont = 0; cont < dispensacionesVO.length; cont++) {
              DispensacionVO auxDispensacionVO = dispensacionesVO[cont];
              xmlDevuelto += "<DatosDispensacion>";
              // =======================================================================================
              // Solo se incluye el IdPrescripcion si está definido
              // =======================================================================================
              if (auxDispensacionVO.getIdPrescripcion() != null && !auxDispensacionVO.getIdPrescripcion().equals("")) {
                  // IdPrescripcion is omitted when it is null or empty, rather than written as an
                  // empty element.
                  xmlDevuelto += "<IdPrescripcion>"+auxDispensacionVO.getIdPrescripcion()+"</IdPrescripcion> ";
              }

              // These fields pass through escapaXML, so a null value becomes the text "null" and
              // markup characters are escaped; NombreProducto is appended as-is.
              xmlDevuelto += "<IdReceta>"+escapaXML(auxDispensacionVO.getIdReceta())+"</IdReceta>"+
                             "<FechaDispensacion>"+escapaXML(auxDispensacionVO.getFechaDispensacion())+"</FechaDispensacion>" +
                             "<TipoReceta>"+escapaXML(auxDispensacionVO.getTipoReceta())+"</TipoReceta>" +
                             "<CampanaSanitaria>"+escapaXML(auxDispensacionVO.getCampanaSanitaria())+"</CampanaSanitaria>" +
                             "<Producto>"+escapaXML(auxDispensacionVO.getProducto())+"</Producto>" +
                             "<NombreProducto>"+auxDispensacionVO.getNombreProducto()+"</NombreProducto>" +
                             "<NumeroEnvases>"+escapaXML(auxDispensacionVO.getNumeroEnvases())+"</NumeroEnvases>" +
                             "<PVP>"+escapaXML(auxDispensacionVO.getPVP())+"</PVP>" +
                             "<PVPNomenclator>"+escapaXML(auxDispensacionVO.getPVPNomenclator())+"</PVPNomenclator>" +
                             "<Aportacion>"+escapaXML(auxDispensacionVO.getAportacion())+"</Aportacion>" ;
              // Firmada and ClaseReceta are concatenated directly, without escaping.
              xmlDevuelto += "<Firmada>"+auxDispensacionVO.getFirmada()+"</Firmada>" +
                             "<ClaseReceta>"+auxDispensacionVO.getClaseReceta()+"</ClaseReceta>";
              // A Diligencia block is written only when the VO has one; TipoDiligencia and Motivo
              // are always included inside it.
              if (auxDispensacionVO.getDiligencia() != null) {
                    xmlDevuelto +=         "<Diligencia>"+
                                           "<TipoDiligencia>"+auxDispensacionVO.getDiligencia().getTipoDiligencia()+"</TipoDiligencia>"+
                                           "<Motivo>"+auxDispensacionVO.getDiligencia().getMotivo()+"</Motivo>";
                                    // Descripcion is added only when it is non-empty and is
                                    // escaped; here it comes before DetalleMotivo, the reverse of
                                    // the order used in the registration documents.
                                    if (auxDispensacionVO.getDiligencia().getDescripcion()!=null && !auxDispensacionVO.getDiligencia().getDescripcion().equals("")) {
                                           xmlDevuelto += "<Descripcion>"+escapaXML(auxDispensacionVO.getDiligencia().getDescripcion())+"</Descripcion>";
                                    }
                                   // DetalleMotivo is added only when it is non-empty and, unlike
                                   // Descripcion, is not escaped.
                                   if (auxDispensacionVO.getDiligencia().getDetalleMotivo()!=null && !auxDispensacionVO.getDiligencia().getDetalleMotivo().equals("")) {
                                           xmlDevuelto += "<DetalleMotivo>"+auxDispensacionVO.getDiligencia().getDetalleMotivo()+"</DetalleMotivo>";
                                   }
                                   xmlDevuelto += "</Diligencia>";
              }
              // Any non-empty homologator signature counts as a completed homologation, and an
              // empty or null one as not done, so this element is always present with true or
              // false.
              if (auxDispensacionVO.getFirmaHomologador() != null && !auxDispensacionVO.getFirmaHomologador().equals("")) {
                  xmlDevuelto += "<HomologacionRealizada>true</HomologacionRealizada>";
              }
              else {
                  xmlDevuelto += "<HomologacionRealizada>false</HomologacionRealizada>";
              }

              // The same esSindromeToxico value computed before the loop is written for every
              // dispensation.
              xmlDevuelto += "<SindromeToxico>"+esSindromeToxico+"</SindromeToxico>";

              xmlDevuelto += "</DatosDispensacion>";
          }
          xmlDevuelto += "</ListaDispensaciones>";
        xmlDevuelto += "</tns:PeticionDispensacionNCD>";

        // Logs the whole request, including the Base64 PDS data and certificate, at debug level.
        logger.debug("GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD() :xml= \n " +xmlDevuelto);
        logger.debug("GestorRegistroDispensacion_eReceita1_2.construyeXmlPeticionNCD() :FIN");

        return xmlDevuelto;
    }

    /**
     * Escapes text for element content: for example "A&B<1>" becomes "A&amp;B&lt;1&gt;". The &
     * replacement runs first so that the ampersands introduced by the later replacements are not
     * escaped a second time. String.valueOf turns null into the text "null".
     */
    private static String escapaXML(Object valor) {
        return String.valueOf(valor).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Builds the error response using the response type name, the 1.2 namespace and the schema
     * location resolved by the inherited getSchemaLocationDeRespuesta.
     */
    @Override
    public String getXMLError(APIException e) {
        return e.getXmlError("tipoRespuestaRegistroDispensacion_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacion_eReceita/v1_2", getSchemaLocationDeRespuesta("RespuestaRegistroDispensacion_eReceita_1.2.xsd"));
    }

}
