/*
 * Turns a ledger request XML into a PDF book file and a matching internal XML. generaPDF reads the
 * period, the pharmacy code and the holders into a header map. It groups every Movimiento into
 * display rows keyed by product name, then hands both maps to PintadoPDFLibro.creaPDF. It attaches
 * the XML from createXMLInterno, which rebuilds each movement through construyeMovimiento, and
 * saves "Libro.pdf". It depends on the base class's exec having run preProcessXml first, so that
 * xmlOriginal is set. exec then signs and zips that file and passes the result to postProcessXml.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.Node;

/**
 * Supplies the ledger-specific steps that the inherited exec drives: generaPDF writes the file,
 * postProcessXml wraps the result, getXMLError builds failures and getName identifies the handler.
 */
public class GestorPDFGenerarLibro extends GestorPDFGenerico {

    static Logger logger = Logger.getLogger(GestorPDFGenerarLibro.class);

    /**
     * Leaves operation null, as the base constructor also does.
     */
    public GestorPDFGenerarLibro() {
        operation = null;
    }

    @Override
    public String generaPDF() throws Exception {

        
        // REcuperamos datos para cabecera
        HashMap<String, Object> datosCabecera = new HashMap<String, Object>();
        // Header fields are read from xmlVO.getXml(), while the lists below read xmlOriginal;
        // preProcessXml assigns one from the other, so both see the same request.
        String inicioPeriodo = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
                "/PeticionGenerarPDFLibro/Libro/InicioPeriodo", true);

        String finPeriodo = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "/PeticionGenerarPDFLibro/Libro/FinPeriodo",
                true);

        String codigoNacionalFarmacia = UtilXML.recuperaDatoXPath(xmlVO.getXml(),
                "/PeticionGenerarPDFLibro/Cabecera/CodigoNacionalFarmacia", true);



        Date inicioPeriodoDate, finPeriodoDate;
        // The shared static formatter is locked while both dates are parsed, so concurrent
        // requests never interleave calls on it. A parse failure leaves generaPDF as an exception,
        // which exec wraps as error 9990000.
        synchronized (Util.FormatoFechaXSD) {
            inicioPeriodoDate = Util.FormatoFechaXSD.parse(inicioPeriodo);
            finPeriodoDate = Util.FormatoFechaXSD.parse(finPeriodo);
        }


        datosCabecera.put("ID", codigoNacionalFarmacia);

        datosCabecera.put("PROVINCE", Gestor.equipoVO.getProvincia());
        
        // Produces a label of the form " De dd-MM-yyyy a dd-MM-yyyy", including the leading space,
        // from the two parsed period bounds.
        datosCabecera.put("YEAR", " De " + Util.getFechaFormatada("dd-MM-yyyy",inicioPeriodoDate) 
                + " a " + Util.getFechaFormatada("dd-MM-yyyy",finPeriodoDate));



        // recuperamos titulares farmacia
        List listaTitulares = UtilXML.selectElementsByName("/PeticionGenerarPDFLibro/Libro/TitularesFarmacia/Titular",
                xmlOriginal);

        // Builds one line per Titular in document order, in the form "NumeroColegiado, Nombre
        // Apellido1 Apellido2".
        ArrayList<String> titulares = new ArrayList<String>();

        Iterator itTit = listaTitulares.iterator();
        while (itTit.hasNext()) {
            Node node = (Node) itTit.next();
            // node.asXML() serializes the single element, so the absolute paths start at its own
            // root, /Titular, rather than at the request root.
            String numeroColegiado = UtilXML.recuperaDatoXPath(node.asXML(), "/Titular/NumeroColegiado", false);
            String nombre = UtilXML.recuperaDatoXPath(node.asXML(), "/Titular/Nombre", false);
            String apellido1 = UtilXML.recuperaDatoXPath(node.asXML(), "/Titular/Apellido1", false);
            String apellido2 = UtilXML.recuperaDatoXPath(node.asXML(), "/Titular/Apellido2", false);

            String tit = numeroColegiado + ", " + nombre + " " + apellido1 + " " + apellido2;
            titulares.add(tit);
        }

        datosCabecera.put("FARMINFO", titulares);

        List listaRegistrosOriginal = UtilXML.selectElementsByName("/PeticionGenerarPDFLibro/Libro/Movimientos/Movimiento",
                xmlOriginal);

        Iterator it = listaRegistrosOriginal.iterator();


        // estructura donde guardaremos los datos de salida

        TreeMap<String, ArrayList<HashMap<String, String>>> treeMap = new TreeMap<String, ArrayList<HashMap<String, String>>>();


        // recuperamos datos de cada registro (movimiento)
        while (it.hasNext()) {
            Node node = (Node) it.next();

            HashMap<String, String> registro = new HashMap<String, String>();

            // Each row map uses the keys ID, FECHA, DOC, PROOV, TIPO, CANTIDAD and OBS, which are
            // the column values the painter receives; PROOV is the only one that can be absent.
            String idMovimiento = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/IdentificadorMovimiento", false);
            registro.put("ID", idMovimiento);


            String fechaMovimiento = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/FechaMovimiento", false);
            Date fm;
            synchronized (Util.FormatoFechaXSD) {
                fm = Util.FormatoFechaXSD.parse(fechaMovimiento);
            }
            registro.put("FECHA", Util.getFechaFormatada("dd-MM-yyyy",fm));

            //recipe number

            String idReceta = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/DocumentoOrigen/IdentificadorReceta", false);
            String idOrden = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/DocumentoOrigen/IdentificadorOrdenDispensacion", false);
            String nroVale = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/DocumentoOrigen/NumeroVale", false);

            // Only one source document is shown, with precedence receta over orden over vale and
            // the prefixes "R: ", "O: " and "V: ". When all three are missing or empty, DOC is
            // still set, to "".
            if (idReceta != null && !idReceta.isEmpty()) {
                registro.put("DOC", "R: " + idReceta);
            } else if (idOrden != null && !idOrden.isEmpty()) {
                registro.put("DOC", "O: " + idOrden);
            } else if (nroVale != null && !nroVale.isEmpty()) {
                registro.put("DOC", "V: " + nroVale);
            }else registro.put("DOC", "");


            //datos prescriptor
            String prescriptor_CNP = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/IdentificadorAgenteOrigen/Prescriptor/CNP", false);
            String prescriptor_nombre = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/IdentificadorAgenteOrigen/Prescriptor/Nombre", false);
            String prescriptor_apellido1 = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/IdentificadorAgenteOrigen/Prescriptor/Apellido1", false);
            String prescriptor_apellido2 = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/IdentificadorAgenteOrigen/Prescriptor/Apellido2", false);

            //datos proveedor
            String proveedor_nombre = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/IdentificadorAgenteOrigen/Proveedor/Nombre", false);

            //datos farmacia
            String farmacia = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/IdentificadorAgenteOrigen/Farmacia", false);


            // The origin column is chosen in this order: a Farmacia flag of "1" or "true" (any
            // case) shows the team's province; otherwise a non-empty prescriber name gives "CNP -
            // Nombre Apellido1 Apellido2"; otherwise the supplier name. If none applies, PROOV is
            // never put.
            if (farmacia != null && !farmacia.isEmpty() && (farmacia.equals("1") || farmacia.equalsIgnoreCase("true"))) {
                registro.put("PROOV", Gestor.equipoVO.getProvincia());
            } else if (prescriptor_nombre != null && !prescriptor_nombre.isEmpty()) {

                registro.put("PROOV", prescriptor_CNP+" - "+prescriptor_nombre + " " +
                        prescriptor_apellido1 + " " +
                        prescriptor_apellido2);

            } else if(proveedor_nombre != null && !proveedor_nombre.isEmpty()) {
                registro.put("PROOV", proveedor_nombre);
            }


            //datos correccion, tipomovimiento y tipo

            String esCorreccion = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/TipoMovimiento/EsCorreccion", false);
            String movTipoMov = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/TipoMovimiento/Movimiento", false);
            String tipoMov = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/TipoMovimiento/Tipo", false);

            // The movement type is copied unchanged into the TIPO column.
            registro.put("TIPO", tipoMov);

            //observaciones (veterinario, correcion, tipomovimiento, observaciones

            String observaciones = "/";

            //uso (si usan el veterinario)
            String uso = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/Uso", false);

            // Observations are built as slash-separated segments that begin with "/".
            // "Veterinario/" is added only when Uso equals "veterinario", ignoring case.
            if(uso != null && !uso.isEmpty() && uso.equalsIgnoreCase("veterinario"))
                observaciones = observaciones+"Veterinario/";


            // cantidad
            String unidad = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/Cantidad/Unidad", false);
            String valor = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/Cantidad/Valor", false);
            
            if(valor != null && !valor.isEmpty()) {
            	// The unit match is case-insensitive, so "Gramos" also counts. Only gram
            	// quantities pass through PDFutil.format with pattern "0.000"; other values stay
            	// as sent. A non-empty unit is appended after a space, so valor "5" with unidad
            	// "Unidades" gives "5 Unidades". A missing or empty valor yields "" even when a
            	// unit is present.
            	String cantidadFormateada = unidad != null && unidad.toLowerCase().contains("gramo")
            			? PDFutil.format(valor, "0.000") : valor;
            	String sufijoUnidad = unidad != null && !unidad.isEmpty()
            			? (" " + unidad) : "";
            	registro.put("CANTIDAD", cantidadFormateada + sufijoUnidad);
            } else {
            	registro.put("CANTIDAD", "");
            }

            //Numero movimiento correcion
            String idModCorregido = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/IdentificadorMovimientoCorregido", false);

            // A correction is noted only when EsCorreccion is "1" or "true"; the corrected
            // movement id is inserted as read.
            if (esCorreccion != null && !esCorreccion.isEmpty() && (esCorreccion.equals("1") || esCorreccion.equalsIgnoreCase("true")))
                observaciones = observaciones+"Corrección: "+ idModCorregido+"/";

            // Any movement type other than "ordinario" (any case) is listed as its own segment.
            if(movTipoMov != null && !movTipoMov.isEmpty() && !movTipoMov.equalsIgnoreCase("ordinario"))
                observaciones = observaciones+movTipoMov+"/";

            // The free-text Observaciones close the string, after the generated segments.
            observaciones += UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/Observaciones", false);


            // Example: Uso "veterinario", EsCorreccion "true", corrected id 42, Movimiento
            // "Extraordinario" and Observaciones "nota" give "/Veterinario/Corrección:
            // 42/Extraordinario/nota".
            registro.put("OBS", observaciones);

            String nombreProducto = UtilXML.recuperaDatoXPath(node.asXML(), "/Movimiento/Producto/Nombre", false);

            // Appends to the product's existing list, or creates the list on that product's first
            // movement.
            if (treeMap.containsKey(nombreProducto)) {
                ArrayList<HashMap<String, String>> arr = treeMap.get(nombreProducto);
                arr.add(registro);
            } else {
                ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
                arr.add(registro);
                treeMap.put(nombreProducto, arr);
            }

        }

        
        // The finally block closes the PDDocument even when drawing, attaching or saving throws.
        PDDocument document = new PDDocument();
        try {
            PintadoPDFLibro.creaPDF(document, datosCabecera, treeMap);

            String xmlAnexar = createXMLInterno();
            logger.debug("GestorPDFGenerarLibro: xml Interno anexado al PDF:\n"+xmlAnexar);
            // Embeds the internal XML in the PDF as the file "Libro.xml", after the pages are
            // drawn and before the save.
            PDFutil.anexa(document, xmlAnexar, "Libro.xml",
                    "Declaracion Estupefacientes");

            // Saves to a path relative to the working directory. The returned "Libro" is the base
            // name exec uses to open "Libro.pdf" and to derive the "_firmado" names, so the saved
            // name and the return value must change together.
            document.save("Libro.pdf");
        } finally {
            document.close();
        }
        return "Libro";
    }

    /**
     * Genera el XML interno que se anexa al PDF
     * @return XML interno que se anexa al PDF
     */
    protected String createXMLInterno() throws APIException {
        // Concatenates the signed-book XML. The pharmacy, province, pharmacist and fechaActual
        // come from handler state, the holders subtree is copied from the request, and the period
        // elements are rebuilt from xmlOriginal.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?> "
                + "<tns:DocFirmaLibroEstupefacientes xmlns:tns=\"http://www.sergas.es/estupefacientes/esquema/LibroContabilidadEstupefacientes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"LibroContabilidadEstupefacientes.xsd\"> "
                + "<Farmacia>"
                + "<CodigoNacionalFarmacia>"
                + Gestor.equipoVO.getCodigoProvincialFarmacia()
                + "</CodigoNacionalFarmacia>"
                + "</Farmacia>"
                + "<ProvinciaFarmacia>"
                + Gestor.equipoVO.getProvincia()
                + "</ProvinciaFarmacia>"
                + "<TitularesFarmacia>"
                + UtilXML.recuperaSubXML(xmlOriginal, "/PeticionGenerarPDFLibro/Libro/TitularesFarmacia", true)
                + "</TitularesFarmacia>"
                + "<IdentificadorFarmaceutico>"
                + "<NumeroColegiado>"
                + farmaceutico.getNumeroColegiado()
                + "</NumeroColegiado>"
                + "<Nombre>"
                + farmaceutico.getNombreFarmaceutico()
                + "</Nombre>"
                + "<Apellido1>"
                + farmaceutico.getApellidos()
                + "</Apellido1>"
                + "  </IdentificadorFarmaceutico>"
                + "    <Fecha>"
                + fechaActual
                + "</Fecha>"
                + UtilXML.construyeElemento("InicioPeriodo", xmlOriginal, "/PeticionGenerarPDFLibro/Libro/InicioPeriodo", true)
                + UtilXML.construyeElemento("FinPeriodo", xmlOriginal, "/PeticionGenerarPDFLibro/Libro/FinPeriodo", true)
                + "<Movimientos>";

        // Movements are emitted in request order, not grouped by product as in the PDF, each one
        // rebuilt from its own serialized element.
        String pathMovimientos = "/PeticionGenerarPDFLibro/Libro/Movimientos/Movimiento";
        List lista = UtilXML.selectElementsByName(pathMovimientos, xmlOriginal);
        Iterator it = lista.iterator();

        // Recorrer la lista de movimientos contenida en la XML original
        // y añadir el XML correspondiente a los Movimientos de la XML que se va a generar
        while (it.hasNext()) {
            Node node = (Node) it.next();
            xml += "<Movimiento>" + construyeMovimiento(node.asXML()) + "</Movimiento>";
        }

        // Closes the movements list and the document root opened in the header string.
        xml += "</Movimientos></tns:DocFirmaLibroEstupefacientes>";

        return xml;

    }

    /**
     * Construye el XML con los datos del movimiento
     * @param xml
     * @return xml
     * @throws APIException 
     */
    public String construyeMovimiento(String xml) throws APIException {
        // Expects a fragment whose root is Movimiento, because every path is built from
        // pathToRootElement. The element order written here is fixed: pharmacy, movement id and
        // date, pharmacist, product, use, quantity, optional origin document, movement type,
        // optional origin agent, corrected id, observations.
        String pathToRootElement = "/Movimiento";
        //Construyo el xml
        String movimiento = "<IdentificadorFarmacia>" + "<CodigoNacionalFarmacia>" + Gestor.equipoVO.getCodigoNacionalFarmacia() + "</CodigoNacionalFarmacia>" + "</IdentificadorFarmacia>"
                + UtilXML.construyeElemento("IdentificadorMovimiento", xml, pathToRootElement + "/IdentificadorMovimiento", true)
                + UtilXML.construyeElemento("FechaMovimiento", xml, pathToRootElement + "/FechaMovimiento", true)
                + "<IdentificadorFarmaceutico>"
                + "<NumeroColegiado>"
                + farmaceutico.getNumeroColegiado()
                + "</NumeroColegiado>"
                + "<NombreFarmaceutico>"
                + farmaceutico.getNombreFarmaceutico()
                + "</NombreFarmaceutico>"
                + "<Apellido1>"
                + farmaceutico.getApellidos()
                + "</Apellido1>"
                + "  </IdentificadorFarmaceutico>"
                + "  <Producto>"
                + UtilXML.construyeElemento("Tipo", xml, pathToRootElement + "/Producto/Tipo", true)
                + UtilXML.construyeElemento("Codigo", xml, pathToRootElement + "/Producto/Codigo", false)
                + UtilXML.construyeElemento("Nombre", xml, pathToRootElement + "/Producto/Nombre", true)
                + "  </Producto>"
                + UtilXML.construyeElemento("Uso", xml, pathToRootElement + "/Uso", false)
                + "  <Cantidad>"
                + UtilXML.construyeElemento("Unidad", xml, pathToRootElement + "/Cantidad/Unidad", true)
                + UtilXML.construyeElemento("Valor", xml, pathToRootElement + "/Cantidad/Valor", true)
                + "  </Cantidad>";
        // DocumentoOrigen is written only when the request has it. Inside, only the first of
        // receta, orden or vale is kept, the same precedence as the DOC column; if none of them
        // exists, the element is written empty.
        if (UtilXML.existeElemento(xml, pathToRootElement + "/DocumentoOrigen")) {
            movimiento = movimiento + "<DocumentoOrigen>";
            if (UtilXML.existeElemento(xml, pathToRootElement + "/DocumentoOrigen/IdentificadorReceta")) {
                movimiento = movimiento
                        + UtilXML.construyeElemento("IdentificadorReceta", xml, pathToRootElement + "/DocumentoOrigen/IdentificadorReceta", true);
            } else if (UtilXML.existeElemento(xml, pathToRootElement + "/DocumentoOrigen/IdentificadorOrdenDispensacion")) {
                movimiento = movimiento
                        + UtilXML.construyeElemento("IdentificadorOrdenDispensacion", xml, pathToRootElement + "/DocumentoOrigen/IdentificadorOrdenDispensacion", true);
            } else if (UtilXML.existeElemento(xml, pathToRootElement + "/DocumentoOrigen/NumeroVale")) {
                movimiento = movimiento
                        + UtilXML.construyeElemento("NumeroVale", xml, pathToRootElement + "/DocumentoOrigen/NumeroVale", true);
            }
            movimiento = movimiento + "</DocumentoOrigen>";
        }
        movimiento = movimiento + "  <TipoMovimiento>"
                + UtilXML.construyeElemento("EsCorreccion", xml, pathToRootElement + "/TipoMovimiento/EsCorreccion", true)
                + UtilXML.construyeElemento("Movimiento", xml, pathToRootElement + "/TipoMovimiento/Movimiento", true)
                + UtilXML.construyeElemento("Tipo", xml, pathToRootElement + "/TipoMovimiento/Tipo", true)
                + "  </TipoMovimiento>";
        // IdentificadorAgenteOrigen optional
        if (UtilXML.existeElemento(xml, pathToRootElement + "/IdentificadorAgenteOrigen")) {
            // The agent's precedence here is prescriber, then supplier, then pharmacy, which
            // differs from the PDF column, where a true Farmacia flag wins. The pharmacy branch
            // writes the team's code instead of the request's value. If the agent element holds
            // none of the three, nothing is emitted.
            if (UtilXML.existeElemento(xml, pathToRootElement + "/IdentificadorAgenteOrigen/Prescriptor")) {
                movimiento = movimiento + "<IdentificadorAgenteOrigen>"
                        + "<Prescriptor>"
                        + UtilXML.construyeElemento("CNP", xml, pathToRootElement + "/IdentificadorAgenteOrigen/Prescriptor/CNP", false)
                        + UtilXML.construyeElemento("Nombre", xml, pathToRootElement + "/IdentificadorAgenteOrigen/Prescriptor/Nombre", true)
                        + UtilXML.construyeElemento("Apellido1", xml, pathToRootElement + "/IdentificadorAgenteOrigen/Prescriptor/Apellido1", true)
                        + UtilXML.construyeElemento("Apellido2", xml, pathToRootElement + "/IdentificadorAgenteOrigen/Prescriptor/Apellido2", false)
                        + "</Prescriptor>"
                        + "</IdentificadorAgenteOrigen>";
            } else if (UtilXML.existeElemento(xml, pathToRootElement + "/IdentificadorAgenteOrigen/Proveedor")) {
                movimiento = movimiento + "<IdentificadorAgenteOrigen>"
                        + "<Proveedor>"
                        + UtilXML.construyeElemento("Nombre", xml, pathToRootElement + "/IdentificadorAgenteOrigen/Proveedor/Nombre", true)
                        + "</Proveedor>"
                        + "</IdentificadorAgenteOrigen>";
            } else if (UtilXML.existeElemento(xml, pathToRootElement + "/IdentificadorAgenteOrigen/Farmacia")) {
                movimiento = movimiento + "<IdentificadorAgenteOrigen>"
                        + "<Farmacia>"
                        + "<CodigoNacionalFarmacia>"
                        + Gestor.equipoVO.getCodigoProvincialFarmacia()
                        + "</CodigoNacionalFarmacia>"
                        + "</Farmacia>"
                        + "</IdentificadorAgenteOrigen>";
            }
        }
        // The optional corrected id and observations are appended last, as construyeElemento
        // builds them from the request.
        movimiento = movimiento + UtilXML.construyeElemento("IdentificadorMovimientoCorregido", xml, pathToRootElement + "/IdentificadorMovimientoCorregido", false)
                + UtilXML.construyeElemento("Observaciones", xml, pathToRootElement + "/Observaciones", false);
        return movimiento;
    }

    /**
     * Wraps the Base64 text that exec produces with code NE0000 and a timestamp in the
     * pds.formato.fecha format. The argument is cast to String, so callers must pass a String.
     */
    @Override
    public Object postProcessXml(Object pdf) throws APIException {
        String fecha = Util.getFechaFormatada(Conf.getProperty("pds.formato.fecha"));
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<tns:RespuestaGenerarPDFLibro "
                + "xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaGenerarPDFLibro/v1_0\" "
                + "xmlns:tnsa=\"http://NCD/eReceita/request/API_ComunEstupefacientes\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xsi:schemaLocation=\"RespuestaGenerarPDFLibro_1.0.xsd\">"
                + "  <RespuestaOperacion>"
                + "    <FechaHora>"+fecha+"</FechaHora> "
                + "   <CodigoRespuesta>NE0000</CodigoRespuesta>"
                + "    <DescripcionCorta>PDF Generado con exito</DescripcionCorta>"
                + "    <Descripcion>Libro estupefacientes PDF Generado con exito</Descripcion>"
                + "  </RespuestaOperacion>"
                + "  <pdf>" + (String) pdf + "</pdf>"
                + "</tns:RespuestaGenerarPDFLibro>";
    }

    /**
     * Uses the same root name and namespaces as the success response, so error and success replies
     * share one root element.
     */
    @Override
    public String getXMLError(APIException e) {
        return e.getXmlError("RespuestaGenerarPDFLibro",
                "http://NCD/eReceita/request/peticionesyrespuestas/RespuestaGenerarPDFLibro/v1_0",
                "http://NCD/eReceita/request/API_ComunEstupefacientes",
                getSchemaLocationDeRespuesta("RespuestaGenerarPDFLibro_1.0.xsd"));
    }

    /**
     * Returns the fixed name that identifies this handler.
     */
    @Override
    public String getName() {
        return "GestorPeticionGenerarPDFLibro";
    }
}
