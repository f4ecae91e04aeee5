package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.XMLDataVO;

import org.bouncycastle.util.encoders.Base64;

/**
 * <p>Título: Anulación de una dispensación </p>
 * <p>Descripción: Esta clase amplía GestorAnularDispensacion debido a que las operaciones que
 * realiza esta clase son muy similares a las de la clase padre. Concretamente es un gestor que permitirá
 * realizar la anulación de una dispensación.</p>
 */

public class GestorAnularDispensacion1_2 extends GestorAnularDispensacion{

    /**
     * esLecturaBanda works on the stored VO, so the VO is assigned first. Whatever it leaves in
     * the VO is what preProcessXml later copies into xmlOriginal.
     */
    public void setXmlVO(XMLDataVO xmlVO) throws APIException {
        this.xmlVO = xmlVO;
        this.esLecturaBanda();
        logger.debug("GestorAnularDispensacion1_2.setXmlVO. XML post eslectutabanda: "+
                Util.prettyPrint(this.xmlVO.getXml()));
    }


    /**
     * Constructor
     */
     public GestorAnularDispensacion1_2() {
        super();
        // Set after super() so these values replace any set by the superclass constructors.
        FichXsdVersion="1.2";
        versionNCD="2";
    }

    /**
     * Este método es sobreescrito de la clase padre.
     * Respecto a la clase padre cambia el esquema de la petición (1.2) y la identificación del paciente,
     * que incluye la lectura de banda en lugar de la información TIS.
     * Se crea el xml que se manda al nodo. Para la construcción de éste xml se utilizan los datos recibidos en el xml
     * del AGF
     */

    public String createXMLPeticion(String xmlInterno)  throws APIException{
         logger.debug("GestorAnularDispensacion.createXMLPeticion()");
         String xml="";
         // Unlike the parent, signing sits inside this try, so an APIException from signing is
         // also re-coded 9990111. The request schemaLocation is fixed at 1.2 whatever version the
         // AGF sent, while the signed document still follows the AGF version.
         try{
         //Canonizamos el xml, lo convertimos a utf-16 y lo firmamos
         byte[] xmlInternoFirmado =firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));

             //ahora codificamos en base64 el resultado
            String xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));

            //Obtenemos el elemento raiz
             String pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
            //Añadimos la cabecera con los datos del software.
            xml = "<?xml version=\"1.0\"?>"+
             "<tns:tipoPeticionAnularDispensacion xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" " +
             "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
             "xsi:schemaLocation=\"PeticionAnularDispensacion_1.2.xsd\">" +
            //Cabecera
            "<Cabecera>"+
            "<Software>"+
             //FabricanteProducto
             UtilXML.construyeElemento("FabricanteProducto",xmlOriginal,pathToRootElement+"/Cabecera/Software/FabricanteProducto",true)+
             //versión
             UtilXML.construyeElemento("Version",xmlOriginal,pathToRootElement+"/Cabecera/Software/Version",true)+
            "</Software>"+
            "</Cabecera> " +
            //FechaAnulacion
             "<FechaAnulacion>"+fechaAnulacion+"</FechaAnulacion>";
            //IdentificacionPaciente
           if (UtilXML.existeElemento(xmlOriginal,pathToRootElement+"/IdentificacionPaciente")){
               // Same optional block as in the parent, except that LecturaBanda replaces NIF and
               // InformacionTIS.
               xml=xml+
               "<IdentificacionPaciente>" +
               //CIP
               UtilXML.construyeElemento("CIP",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/CIP",true)+
               //Lectura banda
               UtilXML.construyeElemento("LecturaBanda",xmlOriginal,
                                         pathToRootElement +"/IdentificacionPaciente/LecturaBanda",false) +
               //PIN
               UtilXML.construyeElemento("PIN",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/PIN",false)+
               //FuenteDatos
               UtilXML.construyeElemento("FuenteDatos",xmlOriginal,pathToRootElement+"/IdentificacionPaciente/FuenteDatos",false)+
                          "</IdentificacionPaciente>";
             }
             xml=xml+
             //IdDispensacion
            UtilXML.construyeElemento("IdDispensacion",xmlOriginal,pathToRootElement+"/CodigoDispensacion",true)+
            //<Motivo>
            UtilXML.construyeElemento("Motivo",xmlOriginal,pathToRootElement+"/Motivo",true)+

            //FirmaAnulacion
            "<FirmaAnulacion>" +
            "<DocumentoFirmado>"+xmlInternoBase64+"</DocumentoFirmado> </FirmaAnulacion>" +
            "</tns:tipoPeticionAnularDispensacion>";
         }catch(APIException e){
             e.setCodigo("9990111", "API");
             throw e;
         }
            return xml;
     }


    /**
     * Error replies use the 1.2 response namespace and schema instead of the parent's 1.0.
     */
    public String getXMLError(APIException e) {
        return e.getXmlError("tipoRespuestaAnulacionDispensacion",
                             "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaAnulacionDispensacion/v1_2",
                             this.getSchemaLocationDeRespuesta("RespuestaAnularDispensacion_1.2.xsd"));
    }

    public String getName() {
        return "GestorAnularDispensacion1_2";
    }

}
