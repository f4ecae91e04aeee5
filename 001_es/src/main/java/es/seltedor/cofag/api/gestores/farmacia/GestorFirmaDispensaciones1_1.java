/*
 * Builds the XML document that a pharmacy signs for one dispensation. It copies elements from an
 * incoming RegistroDispensacion node and adds the dispensing pharmacist, the current date and the
 * pharmacy code. createXMLInterno appends fixed tags and UtilXML.construyeElemento results in a
 * fixed sequence, so the order of appends is the element order of the output. The psychotropic and
 * narcotic flags are read first because they decide whether a patient Documento is written and
 * whether its parts are mandatory. getXMLError and getName supply the version 1.1 error reply and
 * the manager name.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;
import org.dom4j.Node;

public class GestorFirmaDispensaciones1_1 extends GestorFirmaDispensaciones {
    static Logger logger = Logger.getLogger(GestorFirmaDispensaciones1_1.class);

    /**
     * Sets the inherited schema version field to "1.1" for this manager.
     */
    public GestorFirmaDispensaciones1_1() {
        this.FichXsdVersion = "1.1";
    }

    /**
     * All source values come from the text of registro.asXML(), queried by paths built on
     * pathToRootElement. The inherited farmaceutico is dereferenced directly, so it must be
     * non-null, and a null fechaActual would be written as the text null.
     */
    @Override
    protected String createXMLInterno(Node registro) throws APIException {
        String datosPaciente = "";
        String pathToRootElement = "/ListaInfoPeticionFirma/RegistroDispensacion";

        // The final construyeElemento argument is false only for elements the code treats as
        // optional, as the inline marker on FirmaHomologador notes; every other element here
        // passes true.
        String xmlInternoResultado = "<?xml version=\"1.0\"?>" +
        "<tns:DocFirmaDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" " +
        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacion_1.2.xsd\">"
        + UtilXML.construyeElemento("DocFirmaReceta",registro.asXML(),pathToRootElement + "/DocFirmaReceta",true)
        + UtilXML.construyeElemento("FirmaFacultativoEmisor",registro.asXML(),pathToRootElement + "/FirmaFacultativoEmisor",true)
        + UtilXML.construyeElemento("FirmaHomologador",registro.asXML(),pathToRootElement + "/FirmaHomologador",false) //opcional
        + "<DatosPropiosDispensacion>"
        + "<FechaDispensacion>" + fechaActual + "</FechaDispensacion>"
        + "<IdentificacionFarmaceuticoDispensador>"
        + "<NumeroColegiado>" + farmaceutico.getNumeroColegiado() + "</NumeroColegiado>"
        + "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() + "</NombreFarmaceutico>"
        + "<Apellidos>" + farmaceutico.getApellidos() + "</Apellidos>"
        + "</IdentificacionFarmaceuticoDispensador>"
        + UtilXML.construyeElemento("CampanaSanitaria",registro.asXML(),pathToRootElement + "/CampanaSanitaria",true);

        boolean esPsicotropoOEstupefaciente = false;

        String psicotropo = UtilXML.recuperaDatoXPath(registro.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo",true);
        String estupefaciente = UtilXML.recuperaDatoXPath(registro.asXML(), pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);

        // The match is exact and case-sensitive. For example, EsPsicotropo "0" with
        // EsEstupefaciente "1" selects the controlled branch, while "TRUE" or "yes" on both flags
        // leaves it false.
        if( psicotropo.equals("true") || psicotropo.equals("1") || estupefaciente.equals("true") || estupefaciente.equals("1") )
            esPsicotropoOEstupefaciente = true;

        // For controlled products the Documento wrapper is always written, and both NumDocumento
        // and TipoDocumento are requested as mandatory.
        if( esPsicotropoOEstupefaciente ) {
            xmlInternoResultado += "<Documento>";

            //numero documento
            datosPaciente = UtilXML.construyeElemento("NumDocumento",registro.asXML(),pathToRootElement + "/DatosDispensacion/Documento/NumDocumento",true);

            xmlInternoResultado += datosPaciente;

            datosPaciente = UtilXML.construyeElemento("TipoDocumento",registro.asXML(),pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento",true);

            xmlInternoResultado += datosPaciente;

            xmlInternoResultado +="</Documento>";
        }
        else { // aquí puede haber o no haber número de documento
            // Only a Documento under DatosDispensacion is copied.
            if( UtilXML.existeElemento(registro.asXML(), pathToRootElement + "/DatosDispensacion/Documento") ) {

                // The wrapper is written only when the source has a Documento, and its two
                // children are passed false, unlike in the controlled-product branch.
                xmlInternoResultado += "<Documento>";;

                //numero documento
                datosPaciente = UtilXML.construyeElemento("NumDocumento",registro.asXML(),pathToRootElement + "/DatosDispensacion/Documento/NumDocumento",false);

                xmlInternoResultado += datosPaciente;

                datosPaciente = UtilXML.construyeElemento("TipoDocumento",registro.asXML(),pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento",false);

                xmlInternoResultado += datosPaciente;

                xmlInternoResultado +="</Documento>";
            }
        }

        // CodigoNacionalFarmacia is taken from the static Gestor.equipoVO, which is shared by
        // every instance, not from the request, so equipoVO must be set before this runs.
        xmlInternoResultado +=
        "<IdentificacionFarmacia>" +
            "<CodigoNacionalFarmacia>" + Gestor.equipoVO.getCodigoProvincialFarmacia() + "</CodigoNacionalFarmacia>" +
        "</IdentificacionFarmacia>" +

        "<ProductoDispensado>"
        + UtilXML.construyeElemento("CodigoNacional",registro.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional",true)
        + UtilXML.construyeElemento("NombreProducto",registro.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto",true)
        + UtilXML.construyeElemento("TipoProducto",registro.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto",true)

        + UtilXML.construyeElemento("EsPsicotropo",registro.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo",true)
        + UtilXML.construyeElemento("EsEstupefaciente",registro.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente",true)
        + UtilXML.construyeElemento("PVPNomenclator",registro.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator",true)
        + UtilXML.construyeElemento("PVPReal",registro.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal",true)
        + UtilXML.construyeElemento("AportacionPaciente",registro.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente",true)
        + "</ProductoDispensado>"
        + UtilXML.construyeElemento("NumeroEnvasesDispensados",registro.asXML(),pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados",true)

        + "<ExpedicionReceta>"
        + UtilXML.construyeElemento("Es_eReceita",registro.asXML(),pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita",true)
        + UtilXML.construyeElemento("EsImpresa",registro.asXML(),pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa",true)
        + "</ExpedicionReceta>";

        // Diligencia is optional as a whole. When it is present, TipoDiligencia and Motivo are
        // requested as mandatory, and DetalleMotivo and Descripcion as optional.
        if( UtilXML.existeElemento(registro.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia"))
        {
            xmlInternoResultado += "<Diligencia>"
                + UtilXML.construyeElemento("TipoDiligencia",registro.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia",true)
                + UtilXML.construyeElemento("Motivo",registro.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/Motivo",true)
                + UtilXML.construyeElemento("DetalleMotivo",registro.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo",false)
                + UtilXML.construyeElemento("Descripcion",registro.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion",false)
                +"</Diligencia>";
        }

        // DispensacionForzada is the last child, so any new element of DatosPropiosDispensacion
        // has to be appended before these closing tags.
        xmlInternoResultado += UtilXML.construyeElemento("DispensacionForzada",registro.asXML(),pathToRootElement + "/DatosDispensacion/DispensacionForzada",true)
        + "</DatosPropiosDispensacion>"
        + "</tns:DocFirmaDispensacion>";

        // The pretty-printed copy is built on every call, because the argument is evaluated before
        // logger.debug checks the level. The value returned is the compact text.
        logger.debug("GestorRegistroDispensacion.createXMLInterno() XML Interno = \n" + Util.prettyPrint(xmlInternoResultado));
        return xmlInternoResultado;
    }

    /**
     * Delegates to the exception, passing the response type name, the v1_1 response namespace and
     * the 1.1 response schema location resolved by the inherited getSchemaLocationDeRespuesta.
     */
    @Override
    public String getXMLError(APIException ex) {
        return ex.getXmlError("tipoRespuestaFirmaDispensaciones", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaFirmaDispensaciones/v1_1", getSchemaLocationDeRespuesta("RespuestaFirmaDispensaciones_1.1.xsd"));

    }

    @Override
    public String getName() {
        return "GestorFirmaDispensaciones1_1";
    }

}
