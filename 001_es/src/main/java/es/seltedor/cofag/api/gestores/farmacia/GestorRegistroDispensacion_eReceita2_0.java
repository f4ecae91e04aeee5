/*
 * Builds the XML for registering eReceita dispensations under schema version 2.0, reading the
 * client request held in the inherited xmlOriginal field. createXMLPeticion copies the header and
 * patient data. It turns each RegistroDispensacion node into an output block through
 * createRegistroDispensacion and, in the same pass, fills dispensacionesVO. When the request asks
 * for signing, each block carries a base64 signature over the separate document built by
 * createXMLInterno. construyeXmlPeticionNCD builds a second request from dispensacionesVO and
 * xmlVO, so createXMLPeticion and setXmlVO must run before it; the inherited fields fechaActual,
 * nroHoja and farmaceutico are read by several builders.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.core.Server;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Util;
import es.seltedor.cofag.api.vo.DispensacionVO;
import es.seltedor.cofag.api.vo.XMLDataVO;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Node;

public class GestorRegistroDispensacion_eReceita2_0 extends GestorRegistroDispensacion_eReceita1_5 {

  /**
   * Logs the incoming request pretty-printed, stores it and then runs the inherited esLecturaBanda
   * check.
   */
  public void setXmlVO(XMLDataVO xmlVO) throws APIException
  {
    logger.debug(" GestorRegistroDispensacion_eReceita2_0 Inicio procesamiento peticion: \n"+
                 Util.prettyPrint(xmlVO.getXml()));
    // Stored before esLecturaBanda runs, so anything that call reads from this.xmlVO is this
    // request and not a previous one.
    this.xmlVO=xmlVO;
    this.esLecturaBanda();
  }


  /**
   * Sets FichXsdVersion after super(), so "2.0" replaces any value the parent constructor
   * assigned.
   */
  public GestorRegistroDispensacion_eReceita2_0() {
    super();
    FichXsdVersion="2.0";
  }

   public Object postProcessXml(Object xml) throws APIException
   {
     return super.postProcessXml(xml);
   }




  /**
   * Returns the NCD dispensation request as a string. DatosPDS goes base64-encoded into
   * MensajePDS, and the DER encoding of farmCert, also base64, goes into CertificadoFarmaceutico.
   * It needs dispensacionesVO already filled by createXMLPeticion and xmlVO set, since it loops
   * over the first and reads TipoFarmacia from the second. Field values are concatenated into the
   * markup as their toString text, in a fixed element order.
   */
  public String construyeXmlPeticionNCD(byte DatosPDS[], X509Certificate farmCert)
  throws APIException
  {
    byte[] certificadoFarmaceutico= null;
    try
    {
       // getEncoded yields the certificate's DER bytes. An encoding failure is logged and surfaces
       // as APIException code 9990301, so no request is built.
       certificadoFarmaceutico=farmCert.getEncoded();
    } catch (CertificateEncodingException e)
    {
      String msg="GestorRegistroDispensacion_eReceita2_0.construyeXmlPeticionNCD(). Error convirtiendo en un byte[] el certificado del farmaceutico:\n"+e;
      logger.error(msg);
      throw new APIException("9990301",msg,"API");
    }
    // Both byte arrays become base64 bytes here and are turned into text with new String when
    // appended below.
    byte stringbase64[]= Base64.encode( DatosPDS);
    byte stringbase64cert[]= Base64.encode(certificadoFarmaceutico);

    logger.debug("GestorRegistroDispensacion_eReceita2_0.construyeXmlPeticionNCD() ");
    String  xmlDevuelto=null;

    xmlDevuelto =
                "<?xml version=\"1.0\"?> "+
                "<tns:PeticionDispensacionNCD "+
                "xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDispensacion/v1_4\" "+
                "xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" "+
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
                "xsi:schemaLocation=\"NCD_PeticionDispensacion_v1.4.xsd\">" +
                "  <infopeticion>" +
                "    <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion>"+
                "   <datosAGF> "+
                "      <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre> "+
                "      <version>"+infoPeticionVO.getVersionAGF()+"</version> "+
                "      <esquemaAGF> "+
                "       <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";

    // The schema version element is optional: it is written only when getVersionEsquemaAGF is
    // non-null, and the closing tags follow either way.
    if (infoPeticionVO.getVersionEsquemaAGF()!=null) xmlDevuelto+=
            "        <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";

    xmlDevuelto +=
                "     </esquemaAGF> "+
                "  </datosAGF> "+
                "  <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>";

                // lecturaBanda is written only when isLecturaBanda is true, and numeroHoja only
                // when coupon is true. A false flag omits the element rather than writing false.
                if (isLecturaBanda)   xmlDevuelto +=
                "<lecturaBanda>true</lecturaBanda>";
                if (coupon)
                xmlDevuelto +=
                "<numeroHoja>"+this.nroHoja+"</numeroHoja>";
                // operation is always written. validarFarmaceutico is omitted entirely when null,
                // and the two base64 payloads follow it.
                xmlDevuelto +=
                " </infopeticion>" +
                "<operation>"+operation+"</operation> " +
                (validarFarmaceutico!=null? "<validarFarmaceutico>"+validarFarmaceutico+"</validarFarmaceutico> ":"") +
                "<MensajePDS>"+ new String(stringbase64) +"</MensajePDS> " +
                "<CertificadoFarmaceutico>"+ new String(stringbase64cert) +"</CertificadoFarmaceutico> ";

    xmlDevuelto +=
                "<ListaDispensaciones>";
                
                // FarmaceuticoFirmador appears once, as the first child of ListaDispensaciones,
                // ahead of every DatosDispensacion entry.
                xmlDevuelto +=
                "<FarmaceuticoFirmador>"+this.farmaceutico.getNumeroColegiado()+"</FarmaceuticoFirmador>";
                
                // TipoFarmacia is read once from the patient block of xmlVO, not from each
                // dispensation.
                String tipoFarmacia = UtilXML.recuperaDatoXPath(
                xmlVO.getXml(),
                "//IdentificacionPaciente/TipoFarmacia", false);
                
                // Case-insensitive match, so "T" or "t" gives true and "F" gives false. The single
                // result is repeated as SindromeToxico in every entry below.
                boolean esSindromeToxico = tipoFarmacia.equalsIgnoreCase("T");


      // One DatosDispensacion per array element, in array order. An empty array leaves
      // ListaDispensaciones holding only FarmaceuticoFirmador.
      for (int cont=0;cont<dispensacionesVO.length;cont++)
      {
        DispensacionVO auxDispensacionVO = dispensacionesVO[cont];
        xmlDevuelto +=
                "<DatosDispensacion>";
        // IdPrescripcion is skipped when null or the empty string. Every other field below is
        // written even if its value is null.
        if( auxDispensacionVO.getIdPrescripcion() != null
            && ! auxDispensacionVO.getIdPrescripcion().equals(""))
          xmlDevuelto +=
                "<IdPrescripcion>"+auxDispensacionVO.getIdPrescripcion()+"</IdPrescripcion> " ;
        xmlDevuelto +=
                "<IdReceta>"+auxDispensacionVO.getIdReceta()+"</IdReceta>" +
                "<FechaDispensacion>"+auxDispensacionVO.getFechaDispensacion()+"</FechaDispensacion>" +
                "<TipoReceta>"+auxDispensacionVO.getTipoReceta()+"</TipoReceta>" +
				"<CampanaSanitaria>"+auxDispensacionVO.getCampanaSanitaria()+"</CampanaSanitaria>" +
                "<Producto>"+ auxDispensacionVO.getProducto() +"</Producto>" +
                "<NombreProducto>"+ auxDispensacionVO.getNombreProducto()+"</NombreProducto>" +
                "<NumeroEnvases>"+ auxDispensacionVO.getNumeroEnvases() +"</NumeroEnvases>" +
                "<PVP>"+auxDispensacionVO.getPVP() +"</PVP>" +
                "<PVPNomenclator>"+ auxDispensacionVO.getPVPNomenclator()+"</PVPNomenclator>" +
                "<Aportacion>"+ auxDispensacionVO.getAportacion()+"</Aportacion>" +
                "<TipoAportacion>"+
                  "<TipoReceta>"+ auxDispensacionVO.getAportacionvo().getTipoReceta()+"</TipoReceta>" +
                  "<AportacionTotalReceta>"+ auxDispensacionVO.getAportacionvo().getAportacionTotal()+"</AportacionTotalReceta>" +
                "</TipoAportacion>" ;
         xmlDevuelto +=
                "<Firmada>"+ auxDispensacionVO.getFirmada() +"</Firmada>" ;
         xmlDevuelto +=
                "<ClaseReceta>"+ auxDispensacionVO.getClaseReceta() +"</ClaseReceta>" ;
         // HomologacionRealizada is derived, not copied: true only when FirmaHomologador is
         // non-null and non-empty. For example, "" gives false.
         if (auxDispensacionVO.getFirmaHomologador()!=null && !auxDispensacionVO.getFirmaHomologador().equals(""))
            xmlDevuelto +=
                "<HomologacionRealizada>true</HomologacionRealizada>" ;
         else
            xmlDevuelto +=
                "<HomologacionRealizada>false</HomologacionRealizada>" ;
            
            
            xmlDevuelto += "<SindromeToxico>"+esSindromeToxico+"</SindromeToxico>";
            
            xmlDevuelto += 
                "</DatosDispensacion>";

      }
        xmlDevuelto +=
                "</ListaDispensaciones>";

    xmlDevuelto +=
                "</tns:PeticionDispensacionNCD>";

    // The complete request, including both base64 payloads, is logged at debug level.
    logger.debug("GestorRegistroDispensacion_eReceita2_0.construyeXmlPeticionNCD() :xml= \n "+xmlDevuelto);
    return xmlDevuelto;
  }


  /**
   * Builds the registration request from xmlOriginal: the header and patient blocks, then one
   * RegistroDispensacion block per input node. As a side effect it replaces dispensacionesVO with
   * one DispensacionVO per node and may call solicitarPin. The result is returned only once the
   * root element is closed; any failure throws instead.
   */
  public String createXMLPeticion() throws APIException
  {
    logger.debug("GestorRegistroDispensacion_eReceita2_0.preProcessXml()");
    String pathToRootElement="";

    String          xml="";
    try
    {
      // Every XPath below is prefixed with the root element name read here, so lookups follow the
      // request's actual root.
      pathToRootElement = UtilXML.getRootElementName(xmlOriginal);
      xml = "<?xml version=\"1.0\"?>"+
              "<tns:tipoPeticionRegistroDispensacion_eReceita "+
              "xmlns:tns=\"http://disel/esquemas/peticionesyrespuestas\" "+
              "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
              "xsi:schemaLocation=\"PeticionRegistroDispensacion_eReceita_2.0.xsd\">"+
              "<Cabecera>"+
        		  "<Software>"+
        		  UtilXML.construyeElemento("FabricanteProducto",xmlOriginal,pathToRootElement + "/Cabecera/Software/FabricanteProducto",true)+
        		  UtilXML.construyeElemento("Version",xmlOriginal,pathToRootElement + "/Cabecera/Software/Version",true)+
        		  "</Software>"+
            UtilXML.construyeElemento("Idioma",xmlOriginal,pathToRootElement + "/Cabecera/Idioma",false)+
            "</Cabecera>"+
            "<IdentificacionPaciente>"+
            UtilXML.construyeElemento("CIP",xmlOriginal,pathToRootElement + "/IdentificacionPaciente/CIP",true)+
            UtilXML.construyeElemento("LecturaBanda",xmlOriginal,pathToRootElement + "/IdentificacionPaciente/LecturaBanda",false)+
            UtilXML.construyeElemento("PIN",xmlOriginal,pathToRootElement + "/IdentificacionPaciente/PIN",false)+
            UtilXML.construyeElemento("FuenteDatos",xmlOriginal,pathToRootElement + "/IdentificacionPaciente/FuenteDatos",false)+
            "</IdentificacionPaciente>";

    } catch (APIException e) {
      // APIExceptions from the header phase are re-coded to 9990100. Any other exception is
      // wrapped as 9990111 with its stack trace in the message.
      e.setCodigo("9990100","API");
      throw e;
    } catch (Exception e) {
      String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n"+
          Util.stack2string(e);
      logger.debug(msg);
      throw new APIException("9990111",msg,"API");
    }

    // Signing is enabled only for the exact strings "true" or "1". Because equals is
    // case-sensitive, "TRUE", "0" or an empty value leave firmar false.
    String hayquefirmar = UtilXML.recuperaDatoXPath(xmlOriginal, pathToRootElement + "/Firmar");
    Boolean firmar = false;

    if ( (hayquefirmar.equals("true")) || (hayquefirmar.equals("1"))){
      // The PIN is requested once per request, before any node is processed, not once per
      // dispensation.
      solicitarPin();
      firmar=true;
    }

    List listaRegistrosOriginal=null;
    try
    {
      String pathRegistroDispensacion=pathToRootElement + "/RegistroDispensacion";
      // Selection errors are re-coded to 9990100 like the header phase.
      listaRegistrosOriginal = UtilXML.selectElementsByName(pathRegistroDispensacion, xmlOriginal);
    } catch (APIException e) {
      e.setCodigo("9990100","API");
      throw e;
    }

    // The array is sized to the node count so cont stays in range. For example, three nodes give
    // indices 0 to 2, matching the order of the three XML blocks.
    dispensacionesVO = new DispensacionVO[listaRegistrosOriginal.size()];

    int cont=0;
    Iterator it= listaRegistrosOriginal.iterator();
    Server.tLogger.info("nro dispensaciones "+listaRegistrosOriginal.size() );
    try {
      while (it.hasNext()){
        Node node = (Node)it.next();
        // The XML block and the value object are built from the same node and the same firmar
        // flag, keeping dispensacionesVO aligned with the request body.
        xml=xml+createRegistroDispensacion(node, firmar);
        dispensacionesVO[cont] = createDispensacionVO(node, firmar);
        cont++;
      }

      // The root is closed only after every node succeeds, so a partial document is never
      // returned.
      xml=xml+"</tns:tipoPeticionRegistroDispensacion_eReceita>";

    } catch (APIException e)
    {
      // APIExceptions from the per-node builders keep their own code here, unlike the header
      // phase, where they become 9990100.
      throw e;
    }
    catch (Exception e)
    {
      String msg = "Se ha producido un error al tratar el xml de petición al PDS: \n"+
          Util.stack2string(e);
      logger.debug(msg);
      throw new APIException("9990111",msg,"API");
    }
    return xml;
  }

    /**
     * Returns one RegistroDispensacion block for a single input node. When firmar is true, it
     * first builds and signs the inner document and embeds the signature as base64. Elements are
     * appended in a fixed order, with optional blocks added only when present or required.
     */
    protected String createRegistroDispensacion(Node node,
                                              Boolean firmar) throws APIException
  {
    // Paths start at /RegistroDispensacion because node.asXML() serializes this node alone, making
    // it the root of every fragment queried below.
    String pathToRootElement = "/RegistroDispensacion";
    String xmlInterno = null;
    byte[] xmlInternoFirmado = null;
    String xmlInternoBase64 = null;

    // Signing runs before the try block, so an APIException from createXMLInterno or
    // firmaFarmaceutico keeps its own code instead of becoming 9990100.
    if (firmar) {
      xmlInterno = createXMLInterno(node);
      logger.debug("GestorRegistroDispensacion_eReceita1_2.createRegistroDispensacion()." +
                  " xml interno generado: \n" + Util.removeSensibleData(xmlInterno));
      // The inner document passes through canonizayConvierteUTF16 before firmaFarmaceutico, and
      // the returned bytes are base64-encoded for DocumentoFirmado. It is logged only through
      // removeSensibleData.
      xmlInternoFirmado = this.firmaFarmaceutico(UtilXML.canonizayConvierteUTF16(xmlInterno));
      xmlInternoBase64 = new String(Base64.encode(xmlInternoFirmado));
    }

    String xml = null;
    try
    {
      // FechaDispensacion comes from fechaActual, not from the input. createXMLInterno uses the
      // same field, so the block and its signed document carry the same date.
      xml = "<RegistroDispensacion>" +
             "<FechaDispensacion>"+fechaActual+"</FechaDispensacion>" +
          UtilXML.construyeElemento("IdPrescripcion",node.asXML(),pathToRootElement + "/IdPrescripcion",true)
          +UtilXML.construyeElemento("IdReceta",node.asXML(),pathToRootElement + "/IdReceta",true);
        xml +=  "<ProductoDispensado>"
          +UtilXML.construyeElemento("CodigoNacional",node.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional",true)
          +UtilXML.construyeElemento("Prezomenor",node.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/Prezomenor",true);
          // NombreProducto is read as a raw value and passed through checkEntity, instead of being
          // copied with construyeElemento like its neighbours.
          String nProd = UtilXML.recuperaDatoXPath(node.asXML(),
            pathToRootElement + "/DatosDispensacion/ProductoDispensado/NombreProducto", true);
          xml= xml + "<NombreProducto>"+UtilXML.checkEntity(nProd, true)+"</NombreProducto>"
          +UtilXML.construyeElemento("TipoProducto",node.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto",true)
          +UtilXML.construyeElemento("EsPsicotropo",node.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo",true)
          +UtilXML.construyeElemento("EsEstupefaciente",node.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente",true)
          +UtilXML.construyeElemento("DispensableEn",node.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/DispensableEn",true)
          +UtilXML.construyeElemento("PVPNomenclator",node.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator",true)
          +UtilXML.construyeElemento("PVPReal",node.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal",true)
          +UtilXML.construyeElemento("AportacionPaciente",node.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente",true)
         + "</ProductoDispensado>"
         +UtilXML.construyeElemento("NumeroEnvasesDispensados",node.asXML(),pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados",true);
        // The Diligencia block is added only when the input has one. TipoDiligencia is then copied
        // with the true flag and the other four with false.
        if (UtilXML.existeElemento(node.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia"))
        {
        xml+="<Diligencia>"
            +UtilXML.construyeElemento("TipoDiligencia",node.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia",true)
            +UtilXML.construyeElemento("MotivoDiligencia",node.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/MotivoDiligencia",false)
            +UtilXML.construyeElemento("Motivo",node.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/Motivo",false)
            +UtilXML.construyeElemento("DetalleMotivo",node.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo",false)
            +UtilXML.construyeElemento("Descripcion",node.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion",false)
            +"</Diligencia>";
        }
        // EsPsicotropo and EsEstupefaciente are read again here only to decide how the Documento
        // block is written below.
        String valor = UtilXML.recuperaDatoXPath(
          node.asXML(),
          pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);

        String valor2 = UtilXML.recuperaDatoXPath(
          node.asXML(),
          pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);

        xml+=
          UtilXML.construyeElemento("DispensacionForzada", node.asXML(),
                                            pathToRootElement +
                                            "/DatosDispensacion/DispensacionForzada",
                                            true);
        // LocalizacionCupon is always written, with nroHoja as NumeroPlantilla and both
        // coordinates empty.
        xml+="<LocalizacionCupon><NumeroPlantilla>"+nroHoja+"</NumeroPlantilla><CoordenadaX></CoordenadaX><CoordenadaY></CoordenadaY></LocalizacionCupon>";
        // Documento is required when either flag is "true" or "1". For example, EsPsicotropo "0"
        // with EsEstupefaciente "1" takes this branch and copies both children with the true flag.
        if (valor.equals("true") || valor.equals("1") ||
            valor2.equals("true") || valor2.equals("1") )
        {
          xml+="<Documento>";
          xml+=
              UtilXML.construyeElemento("NumDocumento", node.asXML(),
                                                pathToRootElement +
                                                "/DatosDispensacion/Documento/NumDocumento",
                                                true);
          xml+=
              UtilXML.construyeElemento("TipoDocumento", node.asXML(),
                                                pathToRootElement +
                                                "/DatosDispensacion/Documento/TipoDocumento",
                                                true);
          xml+="</Documento>";
        }
        else
        {
          // Otherwise Documento is copied with the false flag, and only when
          // DatosDispensacion/Documento exists in the node.
          if (UtilXML.existeElemento(node.asXML(), pathToRootElement + "/DatosDispensacion/Documento"))
          {
          xml+="<Documento>";
          xml+=
              UtilXML.construyeElemento("NumDocumento", node.asXML(),
                                                pathToRootElement +
                                                "/DatosDispensacion/Documento/NumDocumento",
                                                false);
          xml+=
              UtilXML.construyeElemento("TipoDocumento", node.asXML(),
                                                pathToRootElement +
                                                "/DatosDispensacion/Documento/TipoDocumento",
                                                false);
          xml+="</Documento>";
          }
        }
        // FirmaDispensacion is added only when signing, which is exactly when xmlInternoBase64 was
        // set above.
        if (firmar)
            xml+=
            "<FirmaDispensacion>"+
            "<DocumentoFirmado>" + xmlInternoBase64 +"</DocumentoFirmado>"+
            "</FirmaDispensacion>";

        // TipoAportacion is always written, with both children copied using the true flag.
        xml+= "<TipoAportacion>"+
              UtilXML.construyeElemento("TipoReceta",node.asXML(),pathToRootElement + "/DatosDispensacion/TipoAportacion/TipoReceta",true)+
              UtilXML.construyeElemento("AportacionTotalReceta",node.asXML(),pathToRootElement + "/DatosDispensacion/TipoAportacion/AportacionTotalReceta",true)+
              "</TipoAportacion>";

        xml+= "</RegistroDispensacion>";
    } catch (APIException e)
    {
      // Errors while copying elements are re-coded to 9990100 before rethrowing.
      e.setCodigo("9990100","API");
      throw e;
    }
    return xml;
  }


  /**
   * Builds the DocFirmaDispensacion document that createRegistroDispensacion signs. The signature
   * covers these exact bytes after canonicalization, so any change to content or element order
   * changes what is signed. It combines copied prescription signatures, the pharmacist from
   * farmaceutico, fechaActual and product data from node n.
   */
  protected String createXMLInterno(Node n) throws APIException
  {
    String pathToRootElement = "/RegistroDispensacion";

    // DocFirmaReceta and FirmaFacultativoEmisor are copied with the true flag and FirmaHomologador
    // with false. Pharmacist identity comes from farmaceutico, not from the request.
    String xml =
    "<?xml version=\"1.0\"?>"+
      "<tns:DocFirmaDispensacion "+
      "xmlns:tns=\"http://disel/esquemas/DocumentosXMLFirma\" "+
      "xmlns:tnsa=\"http://disel/esquemas/E_Comun\" "+
      "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
      "xsi:schemaLocation=\"E_DocFirmaDispensacion_2.0.xsd\">"+
      UtilXML.construyeElemento("DocFirmaReceta",n.asXML(),pathToRootElement + "/DocFirmaReceta",true)+
      UtilXML.construyeElemento("FirmaFacultativoEmisor",n.asXML(),pathToRootElement + "/FirmaFacultativoEmisor",true)+
      UtilXML.construyeElemento("FirmaHomologador",n.asXML(),pathToRootElement + "/FirmaHomologador",false)
      +"<DatosPropiosDispensacion>"
      +"<FechaDispensacion>"+fechaActual+"</FechaDispensacion>"
      + "<IdentificacionFarmaceuticoDispensador>"
      + "<NumeroColegiado>"+farmaceutico.getNumeroColegiado()+"</NumeroColegiado>"
      + "<NombreFarmaceutico>" + farmaceutico.getNombreFarmaceutico() +
      "</NombreFarmaceutico><Apellidos>" + farmaceutico.getApellidos() +
      "</Apellidos></IdentificacionFarmaceuticoDispensador>"
      + UtilXML.construyeElemento("CampanaSanitaria", n.asXML(),
                                                        pathToRootElement +
                                                        "/CampanaSanitaria",
                                                        true);
          // The Documento rule matches createRegistroDispensacion: either flag "true" or "1" makes
          // both children copied with the true flag.
          String valor = UtilXML.recuperaDatoXPath(
          n.asXML(),
          pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo", true);

        String valor2 = UtilXML.recuperaDatoXPath(
          n.asXML(),
          pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente", true);


        if (valor.equals("true") || valor.equals("1") ||
            valor2.equals("true") || valor2.equals("1") )
        {
          xml+="<Documento>";
          xml+=
              UtilXML.construyeElemento("NumDocumento", n.asXML(),
                                                pathToRootElement +
                                                "/DatosDispensacion/Documento/NumDocumento",
                                                true);
          xml+=
              UtilXML.construyeElemento("TipoDocumento", n.asXML(),
                                                pathToRootElement +
                                                "/DatosDispensacion/Documento/TipoDocumento",
                                                true);
          xml+="</Documento>";
        }
        else
        {
          // The presence check here uses //Documento, which matches a Documento element at any
          // depth in the node, while createRegistroDispensacion checks only
          // DatosDispensacion/Documento.
          if (UtilXML.existeElemento(n.asXML(), "//Documento"))
          {
          xml+="<Documento>";
          xml+=
              UtilXML.construyeElemento("NumDocumento", n.asXML(),
                                                pathToRootElement +
                                                "/DatosDispensacion/Documento/NumDocumento",
                                                false);
          xml+=
              UtilXML.construyeElemento("TipoDocumento", n.asXML(),
                                                pathToRootElement +
                                                "/DatosDispensacion/Documento/TipoDocumento",
                                                false);
          xml+="</Documento>";
          }
        }

      // CodigoNacionalFarmacia is filled from the static Gestor.equipoVO via
      // getCodigoProvincialFarmacia, so every dispensation in the process gets the same pharmacy
      // code.
      xml += "<IdentificacionFarmacia><CodigoNacionalFarmacia>"+
              Gestor.equipoVO.getCodigoProvincialFarmacia()+
              "</CodigoNacionalFarmacia></IdentificacionFarmacia>"+
              "<ProductoDispensado>"
              +UtilXML.construyeElemento("CodigoNacional",n.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/CodigoNacional",true);
        String nProd = UtilXML.recuperaDatoXPath(n.asXML(),
                                                 pathToRootElement +
            "/DatosDispensacion/ProductoDispensado/NombreProducto", true);
            // Unlike the request block, the signed document also carries ExpedicionReceta and
            // omits DispensableEn and LocalizacionCupon.
            xml+= "<NombreProducto>"+UtilXML.checkEntity(nProd, true)+"</NombreProducto>"
            +UtilXML.construyeElemento("TipoProducto",n.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/TipoProducto",true)
            +UtilXML.construyeElemento("EsPsicotropo",n.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsPsicotropo",true)
            +UtilXML.construyeElemento("EsEstupefaciente",n.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/EsEstupefaciente",true)
            +UtilXML.construyeElemento("PVPNomenclator",n.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPNomenclator",true)
            +UtilXML.construyeElemento("PVPReal",n.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/PVPReal",true)
            +UtilXML.construyeElemento("AportacionPaciente",n.asXML(),pathToRootElement + "/DatosDispensacion/ProductoDispensado/AportacionPaciente",true)
            +"</ProductoDispensado>"+
            UtilXML.construyeElemento("NumeroEnvasesDispensados",n.asXML(),pathToRootElement + "/DatosDispensacion/NumeroEnvasesDispensados",true)+
            "<ExpedicionReceta>"+
            UtilXML.construyeElemento("Es_eReceita",n.asXML(),pathToRootElement + "/DatosDispensacion/ExpedicionReceta/Es_eReceita",true)+
            UtilXML.construyeElemento("EsImpresa",n.asXML(),pathToRootElement + "/DatosDispensacion/ExpedicionReceta/EsImpresa",true)+
            "</ExpedicionReceta>";
        // Diligencia follows the same rule as in createRegistroDispensacion: added only when
        // present, with TipoDiligencia copied using the true flag.
        if (UtilXML.existeElemento(n.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia"))
        {
        xml+="<Diligencia>"
            +UtilXML.construyeElemento("TipoDiligencia",n.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/TipoDiligencia",true)
            +UtilXML.construyeElemento("MotivoDiligencia",n.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/MotivoDiligencia",false)
            +UtilXML.construyeElemento("Motivo",n.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/Motivo",false)
            +UtilXML.construyeElemento("DetalleMotivo",n.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/DetalleMotivo",false)
            +UtilXML.construyeElemento("Descripcion",n.asXML(),pathToRootElement + "/DatosDispensacion/Diligencia/Descripcion",false)
            +"</Diligencia>";
        }      
        xml+=UtilXML.construyeElemento("DispensacionForzada",n.asXML(),pathToRootElement + "/DatosDispensacion/DispensacionForzada",true);            
        // TipoRecetaDispensada is taken from the top-level TipoReceta of the node, whereas
        // TipoAportacionDispensacion below reads the TipoReceta nested under
        // DatosDispensacion/TipoAportacion.
        xml+=UtilXML.construyeElemento("TipoRecetaDispensada",n.asXML(),pathToRootElement + "/TipoReceta",false);        
        
        
        xml+= "<TipoAportacionDispensacion>"+
              UtilXML.construyeElemento("TipoReceta",n.asXML(),pathToRootElement + "/DatosDispensacion/TipoAportacion/TipoReceta",true)+
              UtilXML.construyeElemento("AportacionTotalReceta",n.asXML(),pathToRootElement + "/DatosDispensacion/TipoAportacion/AportacionTotalReceta",true)+
              "</TipoAportacionDispensacion>"+
              "</DatosPropiosDispensacion>"+
              " </tns:DocFirmaDispensacion>";
        
    
        // The whole document is logged only through removeSensibleData.
        logger.debug("GestorRegistroDispensacion_eReceita2_0.createXMLInterno() XML Interno = \n"+
                Util.removeSensibleData(xml));
    return xml;
  }


  /**
   * Renders e as a tipoRespuestaRegistroDispensacion_eReceita error document, using the 2.0
   * response namespace and the schema location resolved by getSchemaLocationDeRespuesta.
   */
  public String getXMLError(APIException e){
    return e.getXmlError("tipoRespuestaRegistroDispensacion_eReceita", "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacion_eReceita/v2_0",
                         getSchemaLocationDeRespuesta("RespuestaRegistroDispensacion_eReceita_2.0.xsd"));
  }
}
