/*
 * Builds the XML document that a pharmacy signs for one dispensation, declaring schema 1.3. It
 * copies elements from an incoming RegistroDispensacion node and adds the dispensing pharmacist,
 * the current date and the pharmacy code. createXMLInterno appends fixed tags and
 * UtilXML.construyeElemento results in sequence, so the order of appends is the output order. The
 * controlled-product flags decide how Documento is written. The blocks for a remote pharmacist,
 * Diligencia, DispensacionCDR and IdentificacionCDR are added only when the source contains them.
 * getXMLError and getName give the v1_2 error reply and the manager name.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;

import org.apache.log4j.Logger;
import org.dom4j.Node;

public class GestorFirmaDispensaciones1_2 extends GestorFirmaDispensaciones {
    static Logger logger = Logger.getLogger(GestorFirmaDispensaciones1_2.class);

    /**
     * Sets the inherited schema version field to "1.2" for this manager.
     */
    public GestorFirmaDispensaciones1_2() {
        this.FichXsdVersion = "1.2";
    }

    /**
     * Each lookup queries the text of registro.asXML() through paths built on pathToRootElement.
     * The inherited farmaceutico is dereferenced directly, so it must be non-null, and a null
     * fechaActual would be written as the text null.
     */
    @Override
    protected String createXMLInterno(Node registro) throws APIException {
        
        String datosPaciente = "";
        String pathToRootElement = "/ListaInfoPeticionFirma/RegistroDispensacion";
        
        // A false final argument to construyeElemento marks an element the code treats as
        // optional, as the inline marker on FirmaHomologador notes.
        String xmlInternoResultado = "<?xml version=\"1.0\"?>" +
        "<tns:DocFirmaDispensacion xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "
        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"E_DocFirmaDispensacion_1.3.xsd\">"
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
        
        // Only the exact strings "true" or "1" count. For example, EsPsicotropo "1" with
        // EsEstupefaciente "false" takes the controlled branch, while "True" on both flags does
        // not.
        if( psicotropo.equals("true") || psicotropo.equals("1") || estupefaciente.equals("true") || estupefaciente.equals("1") )
            esPsicotropoOEstupefaciente = true;
        
        // For controlled products Documento is always written, with NumDocumento and TipoDocumento
        // requested as mandatory.
        if( esPsicotropoOEstupefaciente ) {
            xmlInternoResultado += "<Documento>";
                
            //numero documento
            datosPaciente = UtilXML.construyeElemento("NumDocumento",registro.asXML(),
                    pathToRootElement + "/DatosDispensacion/Documento/NumDocumento",true);
            xmlInternoResultado += datosPaciente;
            
            datosPaciente = UtilXML.construyeElemento("TipoDocumento",registro.asXML(),
                    pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento",true);
            xmlInternoResultado += datosPaciente;
                
            xmlInternoResultado +="</Documento>";
        }
        else { // aquí puede haber o no haber número de documento
            // Only a Documento under DatosDispensacion is copied.
            if( UtilXML.existeElemento(registro.asXML(), pathToRootElement + "/DatosDispensacion/Documento") ) {
                // Documento appears only if the source has one, and its children are passed false
                // here, so the patient document stays optional for other products.
                xmlInternoResultado += "<Documento>";;
                
                //numero documento
                datosPaciente = UtilXML.construyeElemento("NumDocumento",registro.asXML(),
                        pathToRootElement + "/DatosDispensacion/Documento/NumDocumento",false);
                xmlInternoResultado += datosPaciente;
            
                datosPaciente = UtilXML.construyeElemento("TipoDocumento",registro.asXML(),
                        pathToRootElement + "/DatosDispensacion/Documento/TipoDocumento",false);
                xmlInternoResultado += datosPaciente;
                
                xmlInternoResultado +="</Documento>";
            }
        }
        
        // CodigoNacionalFarmacia comes from the static Gestor.equipoVO, shared by every instance,
        // not from the request; equipoVO must be initialised before this call.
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
            + UtilXML.construyeElemento("NumeroEnvasesDispensados",registro.asXML(),
                    pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados",true)

            + "<ExpedicionReceta>"
                + UtilXML.construyeElemento("Es_eReceita",registro.asXML(),
                        pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita",true)
                + UtilXML.construyeElemento("EsImpresa",registro.asXML(),
                        pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa",true)
            + "</ExpedicionReceta>";
                
        // The remote pharmacist is copied only when present. Once the block exists, all three of
        // its children are requested as mandatory, whereas the dispensing pharmacist above comes
        // from farmaceutico and not from the request.
        if( UtilXML.existeElemento(registro.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto"))
        {
            xmlInternoResultado +=
                    "<IdentificacionFarmaceuticoRemoto>" +
                    UtilXML.construyeElemento("NumeroColegiado",registro.asXML(),pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NumeroColegiado",true)
                    + UtilXML.construyeElemento("NombreFarmaceutico",registro.asXML(),pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto/NombreFarmaceutico",true)
                    + UtilXML.construyeElemento("Apellidos",registro.asXML(),pathToRootElement + "/DatosDispensacion/IdentificacionFarmaceuticoRemoto/Apellidos",true)
                    + "</IdentificacionFarmaceuticoRemoto>";  
        }
        
        // Diligencia is optional as a whole. Inside it, TipoDiligencia and Motivo are mandatory,
        // and DetalleMotivo and Descripcion are optional.
        if( UtilXML.existeElemento(registro.asXML(), pathToRootElement + "/DatosDispensacion/Diligencia"))
        {
            xmlInternoResultado += "<Diligencia>"
                + UtilXML.construyeElemento("TipoDiligencia",registro.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia",true)
                + UtilXML.construyeElemento("Motivo",registro.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/Motivo",true)
                + UtilXML.construyeElemento("DetalleMotivo",registro.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo",false)
                + UtilXML.construyeElemento("Descripcion",registro.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion",false)
                +"</Diligencia>";
        }               
        
        // DispensacionForzada is always requested as mandatory and must precede the CDR elements.
        // The DispensacionCDR that follows is copied whole, and only after an existence check, so
        // when it is absent nothing is written.
        xmlInternoResultado += UtilXML.construyeElemento("DispensacionForzada",registro.asXML(),pathToRootElement + "/DatosDispensacion/DispensacionForzada",true);
            
        /*
         * DispensacionCDR
         *      Sí:
         *                  <DispensacionCDR>
         *                  <IdentificacionCDR>
         *                      <CodigoNacionalFarmacia>XXX</CodigoNacionalFarmacia>
         *                  </IdentificacionCDR>
         *      no: no se indican elementos
         */                
        if( UtilXML.existeElemento(registro.asXML(), pathToRootElement + "/DatosDispensacion/DispensacionCDR"))
            xmlInternoResultado += UtilXML.construyeElemento("DispensacionCDR",registro.asXML(),pathToRootElement + "/DatosDispensacion/DispensacionCDR",true);
        
        // IdentificacionCDR is looked up directly under DatosDispensacion, not inside
        // DispensacionCDR, and is written as a separate element after it. Its
        // CodigoNacionalFarmacia is copied from the request rather than taken from equipoVO.
        if( UtilXML.existeElemento(registro.asXML(), pathToRootElement + "/DatosDispensacion/IdentificacionCDR"))
        {
            xmlInternoResultado += "<IdentificacionCDR>"
                + UtilXML.construyeElemento("CodigoNacionalFarmacia",registro.asXML(),pathToRootElement + "/DatosDispensacion/IdentificacionCDR/CodigoNacionalFarmacia",true)
                + "</IdentificacionCDR>";
        }
        
        // These closing tags must stay last; any new child of DatosPropiosDispensacion belongs
        // before them.
        xmlInternoResultado += "</DatosPropiosDispensacion>"
        + "</tns:DocFirmaDispensacion>";

        // Util.prettyPrint runs on every call, because Java evaluates the argument before debug
        // checks the level. The method returns the unformatted string.
        logger.debug("GestorFirmaDispensaciones1_2.createXMLInterno() XML Interno = \n" + Util.prettyPrint(xmlInternoResultado));
        return xmlInternoResultado;
    }

    /**
     * Delegates to the exception with the response type name, the v1_2 response namespace and the
     * 1.2 response schema location resolved by the inherited getSchemaLocationDeRespuesta.
     */
    @Override
    public String getXMLError(APIException ex) {
        return ex.getXmlError("tipoRespuestaFirmaDispensaciones", 
                "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaFirmaDispensaciones/v1_2", 
                getSchemaLocationDeRespuesta("RespuestaFirmaDispensaciones_1.2.xsd"));
    }

    @Override
    public String getName() {
        return "GestorFirmaDispensaciones1_2";
    }
}
