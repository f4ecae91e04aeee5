/*
 * Renders a narcotics register as PDF pages, one table per substance, using the drawing helpers of
 * PintadoPDFGenerico. creaPDF draws the page border and main header on the first page only. It
 * then walks the TreeMap in key order, drawing a table header with drawHeaderLibro and each record
 * with registroLibro while moving a y cursor downward. When a row does not fit, registroLibro
 * returns -1, and creaPDF opens a new page and draws that same row again.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

public class PintadoPDFLibro extends PintadoPDFGenerico {

    /**
     * Adds pages to the given document and closes each content stream it opens, including the last
     * one after the loop. An empty registros map fails at firstKey() before any row is drawn.
     */
    public static void creaPDF(PDDocument document, HashMap<String, Object> cabecera, TreeMap<String, ArrayList<HashMap<String, String>>> registros) throws Exception {

        // Crea la página que va a contener los datos ...
        PDPage page = new PDPage();
        document.addPage(page);

        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        PDRectangle rectMedia = page.getMediaBox();
        int offset = 10;

        int offsetInterno = 15;
        // These are the width and height of the left header panel; drawMainHeader grows that panel
        // downward when there are more than two holder lines.
        int offsetFarmx = 300;
        int offsetFarmy = 150;

        // Pinta el contorno de la página
        drawRect(contentStream, rectMedia.getLowerLeftX() + offset, rectMedia.getLowerLeftY() + offset,
                (rectMedia.getUpperRightX() - 2 * offset), rectMedia.getUpperRightY() - 2 * offset,
                0.1f);

        float off = drawMainHeader(cabecera, contentStream, rectMedia, offset, offsetInterno, offsetFarmx, offsetFarmy, FONTBOLD, FONT);

        boolean newPage = false;
        // Sets the table start below the header. For a 792-high media box, offset 10, offsetFarmy
        // 150 and no expansion, this gives 632, and subtracting 4 * 15 below leaves 572.
        float dynaY = rectMedia.getUpperRightY() - offset - offsetFarmy - off;

        // Pintamos ahora la cabecera de la página
        dynaY -= (float) (4.0 * offsetInterno);

        // drawHeaderLibro draws its boxes from y - 20 up to y - 5. Lowering dynaY by 20 afterwards
        // puts the first row's top exactly on the bottom edge of the header boxes.
        drawHeaderLibro(contentStream, rectMedia, FONTBOLD, FONTSIZEBIG, FONT, FONTSIZESMALL, rectMedia.getLowerLeftX() + offset + offsetInterno, dynaY, (float) (offset + offsetInterno),
                registros.firstKey()); // Para la primera sustancia
        dynaY -= 20.0;

        float dynaHeight;
        boolean portada = true;

        Iterator<String> it = registros.keySet().iterator();
        while (it.hasNext()) {

            String codProd = it.next();
            ArrayList<HashMap<String, String>> lines = registros.get(codProd);

            // Only the first substance shares the first page; each later one sets newPage so that
            // its first row opens a fresh page. A substance with an empty list opens no page, and
            // the flag carries over to the next substance.
            if (portada) {// En la primera sustancia no hay que cambiar de página ...
                portada = false;
            } else {
                newPage = true; // La siguiente sustancia fuerza el cambio de página
            }

            for (int i = 0; i < lines.size(); i++) {

                HashMap<String, String> line = lines.get(i);
                // Records whether this row is the first one on a freshly opened page, so a row
                // that fails there can be detected.
                boolean enPaginaNueva = newPage;

                // The previous stream is closed before the next page gets its own. Continuation
                // pages get only the table header, drawn 15 below the top margin, with no page
                // border or pharmacy header.
                if (newPage) { // ... pero hay que estar preparado en todo momento para poder crear una nueva
                    // página en cualquier momento
                    contentStream.close();
                    newPage = false;
                    page = new PDPage();
                    document.addPage(page);
                    contentStream = new PDPageContentStream(document, page);
                    rectMedia = page.getMediaBox();
                    dynaY = rectMedia.getUpperRightY() - offset - offsetInterno;
                    drawHeaderLibro(contentStream, rectMedia, FONTBOLD, FONTSIZEBIG, FONT, FONTSIZESMALL, rectMedia.getLowerLeftX() + offset + offsetInterno, dynaY,
                            (float) (offset + offsetInterno), codProd);

                    dynaY -= 20.0;
                }

                dynaHeight = registroLibro(line, contentStream, rectMedia, FONT, FONTSIZESMALL, rectMedia.getLowerLeftX() + offset + offsetInterno, dynaY, offset + offsetInterno);

                // On -1 this raises dynaY by one, but the next pass opens a new page and resets
                // dynaY anyway.
                dynaY -= dynaHeight; // baja el cursor la altura de la fila pintada

                // i-- makes the loop redraw the same record on the new page. If the row already
                // failed on an empty page, it can never fit, so an exception ends the loop
                // instead.
                if (dynaHeight < 0) { // se reajusta i para volver a pintar la línea actual en otra página
                    if (enPaginaNueva)
                        throw new Exception("La fila no cabe en una página vacía: " + codProd);
                    newPage = true;
                    i--;
                }
            }
        }

        // Cerramos el flujo de contenido de la última página
        contentStream.close();

    }

    /**
     * Column widths 40, 60, 100, 30, 60 and 120 add up to 410. registroLibro uses the same 410
     * offset for the observations column, so the headings and rows line up.
     */
    private static void drawHeaderLibro(PDPageContentStream contentStream, PDRectangle rectMedia, PDFont fontEstup, int fontSizeEstup, PDFont fontMenu, int fontSizeMenu, float x, float y,
            float offset, String nombreSustancia) throws Exception {

        float height = 15;
        float width = 40;
        float margen = width;

        // Se pinta el título principal
        drawTitle("NOMBRE DEL ESTUPEFACIENTE ..........................................................................", fontEstup, fontSizeEstup, contentStream, x, y);
        // The name is placed after the label's width plus one character, measured per 1000 text
        // units and scaled to the font size. It is raised 3 points so it sits on the dotted
        // leader.
        float size = (fontSizeEstup * fontEstup.getStringWidth("NOMBRE DEL ESTUPEFACIENTE_")) / 1000;
        drawTitle(nombreSustancia, fontMenu, fontSizeMenu, contentStream, x + size, y + 3);
        y -= 20;

        // Columna 1
        drawRect(contentStream, x, y, width, height, 1f);
        // Se pinta el título centrado
        drawTitleCentered("ID", fontEstup, fontSizeMenu, contentStream, x, y - height, margen, height, 1.5f);

        // Columna 2 -> fecha
        margen = x + margen;
        // From here margen holds the absolute x of the next column. Each label is centered with y
        // - height and offset 1.5, so at font size 8 its baseline is y - 15 + 7.5 + 12 = y + 4.5,
        // inside the 15-high box.
        width = 60;
        drawRect(contentStream, margen, y, width, height, 1f);// fecha
        // Se pinta el título centrado
        drawTitleCentered("FECHA", fontEstup, fontSizeMenu, contentStream, margen, y - height, width, height, 1.5f);

        // Columna 3 -> documento
        margen += width;
        width = 100;
        drawRect(contentStream, margen, y, width, height, 1f);// documento
        // Se pinta el título centrado
        drawTitleCentered("DOCUMENTO", fontEstup, fontSizeMenu, contentStream, margen, y - height, width, height, 1.5f);

        // Columna 4 -> tipo
        margen += width;
        width = 30;
        drawRect(contentStream, margen, y, width, height, 1f);// tipo
        drawTitleCentered("TIPO", fontEstup, fontSizeMenu, contentStream, margen, y - height, width, height, 1.5f);

        // Columna 5 -> cantidad
        margen += width;
        width = 60;
        drawRect(contentStream, margen, y, width, height, 1f);// cantidad
        drawTitleCentered("CANTIDAD", fontEstup, fontSizeMenu, contentStream, margen, y - height, width, height, 1.5f);

        // Columna 6 -> proveedor
        margen += width;
        width = 120;
        drawRect(contentStream, margen, y, width, height, 1f);
        drawTitleCentered("PROVEEDOR", fontEstup, fontSizeMenu, contentStream, margen, y - height, width, height, 1.5f);

        // Columna 7 -> observaciones
        margen += width;
        // The last box runs to the right margin. With x = 25 and a 612-wide page, its width is 612
        // - 25 - 435 = 152.
        drawRect(contentStream, margen, y, rectMedia.getUpperRightX() - offset - margen, height, 1f);// observaciones
        drawTitleCentered("OBSERVACIONES", fontEstup, fontSizeMenu, contentStream, margen, y - height, rectMedia.getUpperRightX() - offset - margen, height, 1.5f);
    }

    /**
     * Pinta un registro del libro a modo de una fila de la tabal. Devuelve la
     * altura de la fila, o -1 si no cabe en la página.
     *
     * @throws Exception
     */
    private static float registroLibro(HashMap<String, String> datos, PDPageContentStream contentStream, PDRectangle rectMedia, PDFont font, int fontSize, float x, float y, float offset)
            throws Exception {

        // Each field is wrapped to its column width minus 8 points on each side, and the row
        // height follows the field with the most lines. Null or blank fields give zero lines. Here
        // margen stays relative to x, unlike in drawHeaderLibro.
        float cellMargin = 8f;
        float width = 40;
        float margen = width;

        // datos campo a campo
        int max = 0;
        // id
        String id = datos.get("ID");
        ArrayList<String> id_arr = getLines(id, fontSize, font, width, cellMargin);
        if (id_arr.size() > max)
            max = id_arr.size();

        // fecha
        width = 60;
        String fecha = datos.get("FECHA");
        ArrayList<String> fecha_arr = getLines(fecha, fontSize, font, width, cellMargin);
        if (fecha_arr.size() > max)
            max = fecha_arr.size();

        // documento
        width = 100;
        String documento = datos.get("DOC");
        ArrayList<String> documento_arr = getLines(documento, fontSize, font, width, cellMargin);
        if (documento_arr.size() > max)
            max = documento_arr.size();

        // tipo
        width = 30;
        String tipo = datos.get("TIPO");
        ArrayList<String> tipo_arr = getLines(tipo, fontSize, font, width, cellMargin);
        if (tipo_arr.size() > max)
            max = tipo_arr.size();

        // cantidad
        width = 60;
        String cantidad = datos.get("CANTIDAD");
        ArrayList<String> cantidad_arr = getLines(cantidad, fontSize, font, width, cellMargin);
        if (cantidad_arr.size() > max)
            max = cantidad_arr.size();

        // proveedor
        width = 120;
        String proveedor = datos.get("PROOV");
        ArrayList<String> proveedor_arr = getLines(proveedor, fontSize, font, width, cellMargin);
        if (proveedor_arr.size() > max)
            max = proveedor_arr.size();

        // observaciones
        String observaciones = datos.get("OBS");
        // Observations wrap to the space left after the six fixed columns, from x + 410 to the
        // right margin.
        ArrayList<String> observaciones_arr = getLines(observaciones, fontSize, font, rectMedia.getUpperRightX() - offset - (x + 410), cellMargin);
        if (observaciones_arr.size() > max)
            max = observaciones_arr.size();

        // altura dinámica del recuadro en función del máximo de líneas a pintar
        float dynamicHeight = (float) ((cellMargin * 2) + (1.4 * fontSize * max));

        // Row height is 16 + 1.4 * fontSize * lines. At size 8 with a two-line field that is 16 +
        // 22.4 = 38.4, and with every field empty it is 16. The check runs before anything is
        // drawn, so a -1 leaves the page untouched.
        if (rectMedia.getLowerLeftY() + offset > (y - dynamicHeight))
            return -1; // la fila no cabe en la página: se indica con -1 para pintarla en otra


        width = 40;
        drawRect(contentStream, x, y - dynamicHeight, width, dynamicHeight, 1f);
        // Text starts cellMargin plus half the font size below the row top. fontSize / 2 is
        // integer division, so size 8 puts the first baseline 12 points down.
        drawTextMultiLine(ALINEACION.IZQUIERDA, id_arr, font, fontSize, contentStream, x + cellMargin, y - cellMargin - (fontSize / 2), width);

        width = 60;
        drawRect(contentStream, x + margen, y - dynamicHeight, width, dynamicHeight, 1f);
        drawTextMultiLine(ALINEACION.IZQUIERDA, fecha_arr, font, fontSize, contentStream, x + margen + cellMargin, y - cellMargin - (fontSize / 2), width);

        margen += width;
        width = 100;
        drawRect(contentStream, x + margen, y - dynamicHeight, width, dynamicHeight, 1f);
        drawTextMultiLine(ALINEACION.IZQUIERDA, documento_arr, font, fontSize, contentStream, x + margen + cellMargin, y - cellMargin - (fontSize / 2), width);

        margen += width;
        width = 30;
        drawRect(contentStream, x + margen, y - dynamicHeight, width, dynamicHeight, 1f);
        drawTextMultiLine(ALINEACION.IZQUIERDA, tipo_arr, font, fontSize, contentStream, x + margen + cellMargin, y - cellMargin - (fontSize / 2), width);

        margen += width;
        width = 60;
        drawRect(contentStream, x + margen, y - dynamicHeight, width, dynamicHeight, 1f);
        drawTextMultiLine(ALINEACION.IZQUIERDA, cantidad_arr, font, fontSize, contentStream, x + margen + cellMargin, y - cellMargin - (fontSize / 2), width);

        margen += width;
        width = 120;
        drawRect(contentStream, x + margen, y - dynamicHeight, width, dynamicHeight, 1f);
        drawTextMultiLine(ALINEACION.IZQUIERDA, proveedor_arr, font, fontSize, contentStream, x + margen + cellMargin, y - cellMargin - (fontSize / 2), width);

        margen += width;
        drawRect(contentStream, x + margen, y - dynamicHeight, (rectMedia.getUpperRightX() - offset - (x + margen)), dynamicHeight, 1f);// observaciones
        drawTextMultiLine(ALINEACION.IZQUIERDA, observaciones_arr, font, fontSize, contentStream, x + margen + cellMargin, y - cellMargin - (fontSize / 2),
                rectMedia.getUpperRightX() - offset - (x + margen));


        return dynamicHeight;
    }
}
