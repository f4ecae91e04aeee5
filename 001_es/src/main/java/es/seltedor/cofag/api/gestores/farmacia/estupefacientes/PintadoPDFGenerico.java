package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Static drawing helpers on PDFBox content streams. Coordinates are PDF points with the origin at
 * the lower-left corner, so moving down the page means subtracting from y.
 */
public abstract class PintadoPDFGenerico {

    public static final int FONTSIZEBIG = 10;
    public static final int FONTSIZESMALL = 8;
    public static final PDFont FONTBOLD = PDType1Font.HELVETICA_BOLD;
    public static final PDFont FONT = PDType1Font.HELVETICA;

    public static enum TIPO {
        SUSTANCIAS, MEDICAMENTOS
    }

    public static enum ALINEACION {
        DERECHA, IZQUIERDA
    }

    /**
     * Pinta el encabezado principal de la página del documento generado. Está
     * compuesto de dos partes, una izquierda y otra derecha. La parte izquierda
     * contiene un recuadro con todos los datos de la farmacia. La parte de la
     * derecha contiene datos para firmar. Devuelve cuánto se ha expandido el
     * panel izquierdo hacia abajo.
     */
    public static float drawMainHeader(HashMap<String, Object> datos, PDPageContentStream contentStream, PDRectangle rectMedia, int offset, int offsetInterno, int offsetFarmx,
            int offsetFarmy, PDFont fontBold, PDFont font) throws Exception {

        /* ************************* */
        /* **** PANEL IZQUIERDO **** */
        /* ************************* */
        ArrayList<String> titulares = (ArrayList<String>) datos.get("FARMINFO");
        // Extra height added below the left panel for holders beyond the first two. It is zero
        // with fewer than three holders and is returned so the caller can shift later content
        // down.
        float dyna = 0;
        float largo = offsetFarmy;
        // y is the panel's lower edge, because drawRect takes the lower-left corner.
        float y = rectMedia.getUpperRightY() - offset - offsetInterno - offsetFarmy;

        // Each holder row sits 1.5 × 15 = 22.5 points below the previous one, so four holders give
        // (4 - 2) × 22.5 = 45 extra points. Lowering y by the same amount as the height keeps the
        // panel's top edge fixed.
        if (titulares != null && titulares.size() > 1) {
            dyna = (titulares.size() - 2) * 15 * 1.5f; // el panel se expande por la parte de abajo de cara a la dimensión Y
            // (titulares.size()-2) -> los titulares pintados por defecto. Hay que expandir
            // por cada uno
            largo += dyna;
            y -= dyna;
        }

        drawRect(contentStream, rectMedia.getLowerLeftX() + offset + offsetInterno, y, offsetFarmx, largo, 1f);

        String title = "Nº IDENTIFICACION FARMACIA...............................................";
        drawTitle(title, fontBold, FONTSIZEBIG, contentStream, rectMedia.getLowerLeftX() + offset + offsetInterno + 4.5f,
                rectMedia.getUpperRightY() - offset - offsetInterno - 1.5f * 15);

        // Values sit 160 points (4 × 40) from the panel edge and 3 points above the label line, so
        // they read over its dots.
        drawTitle((String) datos.get("ID"), font, FONTSIZEBIG, contentStream,
                rectMedia.getLowerLeftX() + offset + offsetInterno + (4f * 40f), rectMedia.getUpperRightY() - offset - offsetInterno - 1.5f * 15 + 3f);

        title = "DATOS IDENTIFICATIVOS DE LA FARMACIA.........................";
        drawTitle(title, fontBold, FONTSIZEBIG, contentStream, rectMedia.getLowerLeftX() + offset + offsetInterno + 4.5f,
                rectMedia.getUpperRightY() - offset - offsetInterno - 3f * 15);

        // Rows are placed at 1.5 × off below the top: the first holder at 67.5 points, each next
        // one 22.5 lower. PROVINCIA and the year follow the last holder, or take the first
        // holder's place when the list is null.
        int off = 3 * 15;
        if (titulares != null) {
            for (String titular : titulares) {
                title = "......................................................................................................";
                // The dotted leader is drawn first and the holder text 3 points above it.
                drawTitle(title, fontBold, FONTSIZEBIG, contentStream, rectMedia.getLowerLeftX() + offset + offsetInterno + 4.5f,
                        rectMedia.getUpperRightY() - offset - offsetInterno - 1.5f * off);

                drawTitle(titular, font, FONTSIZEBIG, contentStream, rectMedia.getLowerLeftX() + offset + offsetInterno + 4.5f,
                        rectMedia.getUpperRightY() - offset - offsetInterno - 1.5f * off + 3f);
                off += 15;
            }
        }

        title = "PROVINCIA..................................................................................";
        drawTitle(title, fontBold, FONTSIZEBIG, contentStream, rectMedia.getLowerLeftX() + offset + offsetInterno + 4.5f,
                rectMedia.getUpperRightY() - offset - offsetInterno - 1.5f * off);
        drawTitle((String) datos.get("PROVINCE"), font, FONTSIZEBIG, contentStream,
                rectMedia.getLowerLeftX() + offset + offsetInterno + (4f * 40f), rectMedia.getUpperRightY() - offset - offsetInterno - 1.5f * off + 3f);
        off += 15;

        drawTitle("CORRESPONDIENTE AL AÑO...................................................", fontBold, FONTSIZEBIG, contentStream,
                rectMedia.getLowerLeftX() + offset + offsetInterno + 4.5f, rectMedia.getUpperRightY() - offset - offsetInterno - 1.5f * off);

        drawTitle((String) datos.get("YEAR"), font, FONTSIZEBIG, contentStream, rectMedia.getLowerLeftX() + offset + offsetInterno + (4f * 40f),
                rectMedia.getUpperRightY() - offset - offsetInterno - 1.5f * off + 3f);

        /* ************************* */
        /* ******* FIN PANEL ******** */
        /* ************************* */

        /* ************************* */
        /* **** PANEL DERECHO **** */
        /* ************************* */
        drawRect(contentStream, rectMedia.getLowerLeftX() + offset + offsetInterno + offsetFarmx + offsetInterno,
                rectMedia.getUpperRightY() - offset - offsetInterno - offsetFarmy,
                (rectMedia.getUpperRightX() - (2 * offset) - (3 * offsetInterno)) - offsetFarmx, offsetFarmy, 1f);
        // The right panel keeps the fixed height offsetFarmy and does not grow with the holder
        // list. Its width runs to the page's right margin.
        drawTitle("SELLO Y FIRMA DE LA FARMACIA", fontBold, FONTSIZEBIG, contentStream,
                rectMedia.getLowerLeftX() + offset + offsetInterno + offsetFarmx + offsetInterno + 4.5f,
                rectMedia.getUpperRightY() - offset - offsetInterno - 1.5f * 15);

        // FECHA sits 7.5 × 15 = 112.5 points below the panel top, leaving room above it for the
        // stamp and signature.
        drawTitle("FECHA", fontBold, FONTSIZEBIG, contentStream,
                rectMedia.getLowerLeftX() + offset + offsetInterno + offsetFarmx + offsetInterno + 4.5f,
                rectMedia.getUpperRightY() - offset - offsetInterno - 7.5f * 15);

        String pattern = "dd-MM-yyyy";
        SimpleDateFormat format = new SimpleDateFormat(pattern);

        // The printed date is the generation date, day-month-year with a four-digit year, in the
        // JVM's default time zone.
        String fecha = format.format(new Date());

        drawTitle(fecha, font, FONTSIZEBIG, contentStream,
                rectMedia.getLowerLeftX() + offset + offsetInterno + offsetFarmx + offsetInterno + 4.5f + 40f,
                rectMedia.getUpperRightY() - offset - offsetInterno - 7.5f * 15);

        /* ************************* */
        /* ******* FIN PANEL ******** */
        /* ************************* */

        return dyna;
    }

    /**
     * Función auxiliar para centrar un texto dada su anchura en píxeles (la altura
     * es ausumida)
     */
    public static void paintCenteredText(String text, PDPageContentStream contentStream, int fontSize, PDFont font, float pageWidth, float y) throws Exception {

        contentStream.beginText();
        // getStringWidth works in thousandths of the font size, so a width of 5000 at size 10 is
        // 50 points.
        float titleWidth = font.getStringWidth(text) / 1000 * fontSize;
        contentStream.setFont(font, fontSize);
        // Centring measures from x = 0, so pageWidth is taken from the page origin.
        contentStream.moveTextPositionByAmount((pageWidth - titleWidth) / 2, y);

        contentStream.drawString(text);
        contentStream.endText();
    }

    /**
     * (x, y) is the lower-left corner, and the polygon closes back to its start point.
     */
    public static void drawRect(PDPageContentStream contentStream, float x, float y, float width, float height, float lineWidth) throws Exception {
        float[] xp = new float[] { x, x + width, x + width, x };
        float[] yp = new float[] { y, y, y + height, y + height };
        contentStream.setLineWidth(lineWidth);
        contentStream.drawPolygon(xp, yp);
    }

    public static void drawTitleCentered(String text, PDFont font, int fontSize, PDPageContentStream contentStream, float x, float y, float width, float height, float offset)
            throws Exception {

        contentStream.beginText();
        float titleWidth = font.getStringWidth(text) / 1000 * fontSize;
        contentStream.setFont(font, fontSize);
        contentStream.moveTextPositionByAmount(x + ((width - titleWidth) / 2), y + height / 2 + fontSize * offset);

        contentStream.drawString(text);
        contentStream.endText();
    }

    /**
     * Dibuja una lista de líneas de texto, una debajo de otra, alineadas a la
     * izquierda o a la derecha dentro de la anchura indicada.
     */
    public static void drawTextMultiLine(PintadoPDFGenerico.ALINEACION alineacion, ArrayList<String> lines, PDFont font, int fontSize, PDPageContentStream contentStream, float x, float y,
            float width) throws Exception {

        contentStream.setFont(font, fontSize);
        // Line spacing is 1.5 × font size, for example 12 points at size 8.
        float leading = 1.5f * fontSize;

        contentStream.beginText();
        contentStream.moveTextPositionByAmount(x, y);

        for (String line : lines) {
            if (alineacion == PintadoPDFGenerico.ALINEACION.DERECHA) {
                float text_width = (font.getStringWidth(line) / 1000) * fontSize;
                // Lines wider than width - 15 start at x. The others end 15 points short of x +
                // width.
                float inpos = width - text_width;
                // Se evita que el texto se pinte fuera del rango del panel
                inpos = inpos < 15 ? 0 : inpos - 15;
                contentStream.moveTextPositionByAmount(inpos, 0); // Posiciona el texto en x+inpos
                contentStream.drawString(line);
                // Text moves are relative to the start of the current line, so the shift is undone
                // before stepping down.
                contentStream.moveTextPositionByAmount(-inpos, -leading); // lo vuelve a situar en x y baja una línea
            } else {
                contentStream.drawString(line);
                contentStream.moveTextPositionByAmount(0, -leading);
            }
        }
        contentStream.endText();
    }

    public static void drawTitle(String text, PDFont font, int fontSize, PDPageContentStream contentStream, float x, float y) throws Exception {

        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.moveTextPositionByAmount(x, y);

        contentStream.drawString(text);
        contentStream.endText();
    }

    /**
     * Greedy word wrap. It grows a substring one character at a time and breaks at its last space
     * once it exceeds the width minus offset on both sides. For example, a 60-point cell with
     * offset 8 wraps at 44 points.
     */
    public static ArrayList<String> getLines(String text, float fontSize, PDFont pdfFont, float dwidth, float offset) throws Exception {

        ArrayList<String> lines = new ArrayList<>();
        // si es vacío o en blanco no devuelve nada
        if (text == null || text.trim().isEmpty())
            return lines;

        float width = dwidth - 2f * offset;

        String sub = null;
        int posA = 0, posB = 0;

        do {
            float size;

            posB++;
            sub = text.substring(posA, posB);
            size = (fontSize * (pdfFont.getStringWidth(sub))) / 1000;

            if (size > width || (posB == text.length())) { // llegó a la anchura máxima o al final de la cadena
                if (size > width && sub.indexOf(' ') != -1) { // si superó la anchura máxima y contiene espacios en blanco
                    lines.add(sub.substring(0, sub.lastIndexOf(' ')));
                    // The space at the break is dropped. Characters already scanned after it start
                    // the next line, because posB is not moved back.
                    posA += sub.lastIndexOf(' ') + 1;
                } else { // final de la cadena o un tramo sin espacios: se añade entero
                    // A run with no space is cut where it first exceeds the width, so that line
                    // includes the character that crossed the limit.
                    lines.add(sub);
                    posA = posB;
                }
            }

        } while (posB <= (text.length() - 1));

        if (posA < posB) {
            lines.add(text.substring(posA, posB));
        }

        return lines;
    }
}
