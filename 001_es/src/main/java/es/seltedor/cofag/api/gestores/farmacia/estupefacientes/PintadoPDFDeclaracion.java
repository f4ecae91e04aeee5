/*
 * Renders a controlled-substances or medicines declaration into a PDFBox document as a framed page
 * with a main header, a type title and a table whose rows can flow onto extra pages. creaPDF
 * drives the work: it draws the first page's frame and header, then for each record map asks
 * registro to measure and draw one row. registro answers -1 when the row would cross the bottom
 * margin, so creaPDF opens a new page, repeats the column header through drawHeader and retries
 * that same record. drawHeader and registro share the TIPO-dependent column widths so header cells
 * and row cells line up, and the SUSTANCIAS layout adds a 60-point national-code column. Each
 * page's content stream is closed before the next page is opened and once at the end.
 */
package es.seltedor.cofag.api.gestores.farmacia.estupefacientes;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Static drawing routines built on the rectangle, text and line-wrapping helpers of
 * PintadoPDFGenerico; creaPDF only adds pages and never saves or closes the document it is given.
 */
public class PintadoPDFDeclaracion extends PintadoPDFGenerico {

	/** 'Logger' de la clase. */
	static Logger logger = Logger.getLogger(PintadoPDFDeclaracion.class);
	//Para las cabeceras y registros, puede diferir un poquito dependiendo del tipo de declaraciones (sustancias o medicamentos)
	private static final int SUSTANCIAS_NOMBRE_WIDTH = 130;
	private static final int MEDICAMENTOS_NOMBRE_WIDTH = 140;
	private static final int SUSTANCIAS_ANTERIOR_WIDTH = 55;
	private static final int MEDICAMENTOS_ANTERIOR_WIDTH = 65;
	private static final int SUSTANCIAS_ENTRADA_WIDTH = 45;
	private static final int MEDICAMENTOS_ENTRADA_WIDTH = 55;
	/**
	 * The widths are linked: in drawHeader Dispensación spans humano plus veterinario (130 = 70 +
	 * 60, 150 = 80 + 70) and Salida spans Dispensación plus Devolución (220 = 130 + 90, 250 = 150
	 * + 100), so changing one width means changing its partners.
	 */
	private static final int SUSTANCIAS_SALIDA_WIDTH = 220;
	private static final int MEDICAMENTOS_SALIDA_WIDTH = 250;
	private static final int SUSTANCIAS_DISPENSACION_WIDTH = 130;
	private static final int MEDICAMENTOS_DISPENSACION_WIDTH = 150;
	private static final int SUSTANCIAS_HUMANO_WIDTH = 70;
	private static final int MEDICAMENTOS_HUMANO_WIDTH = 80;
	private static final int SUSTANCIAS_VETERINARIO_WIDTH = 60;
	private static final int MEDICAMENTOS_VETERINARIO_WIDTH = 70;
	private static final int SUSTANCIAS_DEVOLUCION_WIDTH = 90;
	private static final int MEDICAMENTOS_DEVOLUCION_WIDTH = 100;
	
	/**
	 * registros holds one map per row, read by registro under the keys nombre, codigo, anterior,
	 * entrada, humano, veterinario, devolucion and existencia. An empty list still yields one page
	 * with the main header, title and column header. Throws when a single record is taller than a
	 * fresh page.
	 */
	public static void creaPDF(TIPO tipo, PDDocument doc, HashMap<String, Object> cabecera, ArrayList<HashMap<String, String>> registros) throws Exception{
		PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream contentStream = new PDPageContentStream(doc, page);
        PDRectangle rectMedia = page.getMediaBox();
        
        // offset is the outer frame margin and offsetInterno the inner padding; header and rows
        // get offset+offsetInterno (25) as their margin from the page edges, while offsetFarmy
        // also pushes the title and table down.
        int offset = 10;
        int offsetInterno = 15;
        int offsetFarmx=300;
        int offsetFarmy=150;
        
        //Pinto el rectangulo principal de la pagina.
        drawRect(contentStream, rectMedia.getLowerLeftX()+offset, rectMedia.getLowerLeftY()+offset,
        		rectMedia.getUpperRightX()-(2*offset), rectMedia.getUpperRightY()-(2*offset), 0.1f);
        // With the default 612 by 792 point page the frame just drawn starts at (10,10) and
        // measures 592 by 772; the height returned by drawMainHeader decides where the title goes.
        float off = drawMainHeader(cabecera, contentStream, rectMedia, offset, offsetInterno, offsetFarmx, offsetFarmy, PintadoPDFGenerico.FONTBOLD, PintadoPDFGenerico.FONT);
        
        // Pintamos un título para el tipo de declaración
        boolean newPage = false;
        // dynaY is the running top edge of the next block in PDF coordinates, where y grows
        // upward, so every block placed below subtracts its height.
        float dynaY = rectMedia.getUpperRightY()-offset-offsetFarmy-off;
        String tipoTitulo = tipo == PintadoPDFGenerico.TIPO.SUSTANCIAS ? "SUSTANCIAS ESTUPEFACIENTES" : "MEDICAMENTOS";
        paintCenteredText(tipoTitulo, contentStream, 12, PintadoPDFGenerico.FONT, page.getMediaBox().getWidth(), dynaY-3*offsetInterno);
        
        //PINTAMOS AQUI FIJA LA CABECERA y CAMBIAREMOS SI EL NUMERO DE REGISTROS HACE FALTA NUEVA PÁGINA
        dynaY-= 4*offsetInterno;
		// The column header is 100 points tall and drawHeader takes its bottom y, so it gets
		// dynaY-100; dynaY then moves to that bottom, which becomes the first row's top edge.
		float dynaHeight= 100;
		drawHeader(tipo, contentStream, rectMedia, PintadoPDFGenerico.FONTBOLD, 
				rectMedia.getLowerLeftX()+offset+offsetInterno, dynaY-dynaHeight, offset+offsetInterno );
		dynaY-= dynaHeight;
        for(int i=0; i<registros.size(); i++){
        	HashMap<String, String> line = registros.get(i);
        	// Remembers whether this attempt runs on a freshly opened page, which tells "page
        	// full" apart from "row never fits".
        	boolean enPaginaNueva = newPage;
        	if(newPage){
        		// The old stream must be closed before a stream is opened on the new page;
        		// continuation pages get only the column header, not the main header or title.
        		contentStream.close();
        		newPage = false;
        		page = new PDPage();
                doc.addPage(page);
                contentStream = new PDPageContentStream(doc, page);
                rectMedia = page.getMediaBox();
                // On a default page this is 792-10-15-100 = 667, so the repeated header fills 667
                // to 767 and rows start at 667.
                dynaY= rectMedia.getUpperRightY()-offset-offsetInterno-dynaHeight;
                //PINTAMOS LA CABECERA
        		drawHeader(tipo, contentStream, rectMedia, PintadoPDFGenerico.FONTBOLD, 
        				rectMedia.getLowerLeftX()+offset+offsetInterno, dynaY, offset+offsetInterno );
        		
        	}
        	float altoTmp = registro(tipo, line, contentStream, rectMedia, PintadoPDFGenerico.FONT, 8, 
        			rectMedia.getLowerLeftX()+offset+offsetInterno, dynaY, offset+offsetInterno );
        	// When the row is rejected altoTmp is -1 and dynaY grows by 1, but that value is
        	// discarded because the next pass resets dynaY for the new page.
        	dynaY-= altoTmp;
        	if(altoTmp <0){ //Ya no entra en la página, salto a una nueva y vuelvo a escribir este registro
        		if(enPaginaNueva)
        			throw new Exception("La fila no cabe en una página vacía: " + line.get("codigo"));
        		newPage = true;
        		// Stepping i back makes the for loop revisit the same record, now with newPage
        		// set.
        		i--;
        	}
        }
        // Only the last page's stream is closed here; the document itself stays open for the
        // caller.
        contentStream.close();
	}
	
	
	
	/**
	 * Draws the 100-point column header with its bottom-left corner at (x, y), using margen as the
	 * absolute left edge of the next column. Salida is a two-level group: a full-height outline
	 * with a 25-point title band on top, a Dispensación band under it spanning the uso humano and
	 * uso Veterinario cells in the bottom 50 points, and Devolución/Otros filling the rest of the
	 * Salida width. Title calls for one cell differ only in their last argument.
	 */
	private static void drawHeader(TIPO tipo, PDPageContentStream contentStream, PDRectangle rectMedia, 
			PDFont fontBold, float x, float y, float offset) throws Exception{

		float height = 100;
		float width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_NOMBRE_WIDTH : MEDICAMENTOS_NOMBRE_WIDTH; 
		//Nombre sustancia
		float margen = width;
		drawRect(contentStream, x, y, margen, height, 1.0f);
		drawTitleCentered("Nombre de la", fontBold, 10, contentStream, x, y, margen, height, 1.5f);
		drawTitleCentered("sustancia", fontBold, 10, contentStream, x, y, margen, height, 0f);
		drawTitleCentered("estupefaciente", fontBold, 10, contentStream, x, y, margen, height, -1.5f);
		//Código nacional
		margen += x;
		if(tipo == TIPO.SUSTANCIAS){
			drawRect(contentStream, margen, y, 60, height, 1.0f);
			drawTitleCentered("Código", fontBold, 10, contentStream, margen, y, 60, height, 0);
			drawTitleCentered("Nacional", fontBold, 10, contentStream, margen, y, 60, height, -1.5f);
			margen +=60;
		}
		//Existencia anterior
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_ANTERIOR_WIDTH : MEDICAMENTOS_ANTERIOR_WIDTH; 
		drawRect(contentStream, margen, y, width, height, 1.0f);
		drawTitleCentered("Existencia", fontBold, 10, contentStream, margen, y, width, height, 0f);
		drawTitleCentered("anterior", fontBold, 10, contentStream, margen, y, width, height, -1.5f);
		margen +=width;
		//Entrada
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_ENTRADA_WIDTH : MEDICAMENTOS_ENTRADA_WIDTH; 
		drawRect(contentStream, margen, y, width, height, 1.0f);
		drawTitleCentered("Entrada", fontBold, 10, contentStream, margen, y, width, height, 0f);
		margen +=width;
		//Salida
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_SALIDA_WIDTH : MEDICAMENTOS_SALIDA_WIDTH; 
		drawRect(contentStream, margen, y, width, height, 1.0f);
		// The Salida title band covers y+75 to y+100 of the Salida outline; margen is not
		// advanced, because Dispensación and its sub-cells start at the same left edge.
		drawRect(contentStream, margen, y+75, width, 25, 1.0f);
		drawTitleCentered("Salida", fontBold, 10, contentStream, margen, y+75, width, 25, -.5f);
		//Dispensación
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_DISPENSACION_WIDTH : MEDICAMENTOS_DISPENSACION_WIDTH; 
		drawRect(contentStream, margen, y+50, width, 25, 1.0f);
		drawTitleCentered("Dispensación", fontBold, 10, contentStream, margen, y+50, width, 25, -.5f);
		//uso humano
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_HUMANO_WIDTH : MEDICAMENTOS_HUMANO_WIDTH; 
		drawRect(contentStream, margen, y, width, 50, 1.0f);
		drawTitleCentered("Gramos", fontBold, 10, contentStream, margen, y, width, 50, 0.5f);
		drawTitleCentered("uso Humano", fontBold, 10, contentStream, margen, y, width, 50, -1f);
		margen +=width;
		//uso veterinario
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_VETERINARIO_WIDTH : MEDICAMENTOS_VETERINARIO_WIDTH; 
		drawRect(contentStream, margen, y, width, 50, 1.0f);
		drawTitleCentered("Gramos", fontBold, 10, contentStream, margen, y, width, 50, 1.5f);
		drawTitleCentered("uso", fontBold, 10, contentStream, margen, y, width, 50, 0);
		drawTitleCentered("Veterinario", fontBold, 10, contentStream, margen, y, width, 50, -1.5f);
		margen +=width;
		//Devolución
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_DEVOLUCION_WIDTH : MEDICAMENTOS_DEVOLUCION_WIDTH; 
		// Devolución/Otros has no rectangle of its own: the Salida outline and the right side of
		// uso Veterinario already enclose it, and its title is centred in the 75 points under the
		// Salida band.
		drawTitleCentered("Devolución/Otros", fontBold, 10, contentStream, margen, y, width, 75, 0f);
		margen +=width;
		//Existencia actual
		drawRect(contentStream, margen, y, rectMedia.getUpperRightX()-offset-margen, 100, 1.0f);
		drawTitleCentered("Existencia", fontBold, 10, contentStream, margen, y, rectMedia.getUpperRightX()-offset-margen, 100, 0.5f);
		drawTitleCentered("actual", fontBold, 10, contentStream, margen, y, rectMedia.getUpperRightX()-offset-margen, 100, -1f);
		
	}
	
	/**
	 * Measures, then draws, one row whose top edge is y, returning its height, or -1 without
	 * drawing anything when its bottom would fall below lowerLeftY + offset. Each value is wrapped
	 * by getLines for its column width and cellMargin, and max keeps the largest line count so
	 * every cell of the row shares one height. Rows have no Salida cell; its values are the
	 * humano, veterinario and devolucion columns.
	 */
	private static float registro(TIPO tipo, HashMap<String,String> datos, PDPageContentStream contentStream, PDRectangle rectMedia, 
			PDFont font, int fontSize, float x, float y, float offset) throws Exception{

		float cellMargin = 10;
		float width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_NOMBRE_WIDTH : MEDICAMENTOS_NOMBRE_WIDTH; 
		float margen = width;
		int max=0;
		String nombre = datos.get("nombre");
		logger.info("getlines nombre " + nombre);
		ArrayList<String> nombre_arr = getLines(nombre, fontSize, font, width, cellMargin);
		if(nombre_arr.size()>max) max= nombre_arr.size();
		String codigo=null;
		ArrayList<String> codigo_arr=null;
		if(tipo == TIPO.SUSTANCIAS){
			codigo = datos.get("codigo");
			codigo_arr = getLines(codigo, fontSize, font, 60, cellMargin);
			if(codigo_arr.size()>max) max= codigo_arr.size();
		}
		
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_ANTERIOR_WIDTH : MEDICAMENTOS_ANTERIOR_WIDTH; 
		String anterior = datos.get("anterior");
		logger.info("getlines anterior " + anterior);
		ArrayList<String> anterior_arr = getLines(anterior, fontSize, font, width, cellMargin);
		if(anterior_arr.size()>max) max= anterior_arr.size();
		
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_ENTRADA_WIDTH : MEDICAMENTOS_ENTRADA_WIDTH; 
		String entrada = datos.get("entrada");
		logger.info("getlines entrada " + entrada);
		ArrayList<String> entrada_arr = getLines(entrada, fontSize, font, width, cellMargin);
		if(entrada_arr.size()>max) max= entrada_arr.size();
		
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_HUMANO_WIDTH : MEDICAMENTOS_HUMANO_WIDTH; 
		String humano = datos.get("humano");
		logger.info("getlines humano " + humano);
		ArrayList<String> humano_arr = getLines(humano, fontSize, font, width, cellMargin);
		if(humano_arr.size()>max) max= humano_arr.size();
		
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_VETERINARIO_WIDTH : MEDICAMENTOS_VETERINARIO_WIDTH; 
		String veterinario = datos.get("veterinario");
		logger.info("getlines vererinario " + veterinario);
		ArrayList<String> veterinario_arr = getLines(veterinario, fontSize, font, width, cellMargin);
		if(veterinario_arr.size()>max) max= veterinario_arr.size();
		
		width = tipo == TIPO.SUSTANCIAS ? SUSTANCIAS_DEVOLUCION_WIDTH : MEDICAMENTOS_DEVOLUCION_WIDTH; 
		String devolucion = datos.get("devolucion");
		logger.info("getlines devolucion " + devolucion);
		ArrayList<String> devolucion_arr = getLines(devolucion, fontSize, font, width, cellMargin);
		if(devolucion_arr.size()>max) max= devolucion_arr.size();
		
		String actual = datos.get("existencia");
		logger.info("getlines actual " + actual);
		// The last column is wrapped against the right margin minus x and a fixed 510 points, a
		// figure that does not depend on tipo.
		ArrayList<String> actual_arr = getLines(actual, fontSize, font, rectMedia.getUpperRightX()-offset-(x+140+60+60+250), cellMargin);
		if(actual_arr.size()>max) max= actual_arr.size();
		
		// Example: fontSize 8 with the tallest cell at 2 lines gives 2*10 + 1.4*8*2 = 42.4 points;
		// a single-line row is 31.2.
		float dynamicHeight = (float) (2*cellMargin+1.4*fontSize*max);
		// Checked before any drawing so a rejected row leaves the page untouched and can be drawn
		// whole on the next page.
		if(rectMedia.getLowerLeftY()+offset>y-dynamicHeight) //NO SEGUIMOS PINTANDO SI NO CABE
			return -1; 
		
		width = tipo == TIPO.SUSTANCIAS ? 130 : 140;
		drawRect(contentStream, x , y - dynamicHeight, width, dynamicHeight, 1.0f);
		// Text starts cellMargin in from the cell's left edge and cellMargin plus fontSize/2 below
		// its top; fontSize/2 is integer division, 4 for size 8.
		drawTextMultiLine(ALINEACION.IZQUIERDA, nombre_arr, font, fontSize, contentStream, x+cellMargin,
				(y - cellMargin - fontSize/2), width);
		
		if(tipo == TIPO.SUSTANCIAS){
			// Here x+margen is the absolute left edge, whereas in drawHeader margen already
			// includes x.
			drawRect(contentStream, x+margen, y- dynamicHeight, 60, dynamicHeight, 1.0f);
			drawTextMultiLine(ALINEACION.IZQUIERDA, codigo_arr, font, fontSize, contentStream, x + margen + cellMargin,
					(y - cellMargin - fontSize/2), width);
			margen +=60;
		}
		
		width = tipo == TIPO.SUSTANCIAS ? 55 : 65;
		// Name and code cells are left-aligned; every quantity column from here on is
		// right-aligned.
		drawRect(contentStream, x+margen,y- dynamicHeight, width, dynamicHeight, 1.0f);
		drawTextMultiLine(ALINEACION.DERECHA, anterior_arr, font, fontSize, contentStream, x+margen + cellMargin,
				(y - cellMargin - fontSize/2), width);
		margen +=width;
		
		width = tipo == TIPO.SUSTANCIAS ? 45 : 55;
		drawRect(contentStream, x+margen,y- dynamicHeight, width, dynamicHeight, 1.0f);
		drawTextMultiLine(ALINEACION.DERECHA, entrada_arr, font, fontSize, contentStream, x+margen + cellMargin,
				(y - cellMargin - fontSize/2), width);
		margen +=width;
		
		width = tipo == TIPO.SUSTANCIAS ? 70 : 80;
		drawRect(contentStream, x+margen,y- dynamicHeight, width, dynamicHeight, 1.0f);
		drawTextMultiLine(ALINEACION.DERECHA, humano_arr, font, fontSize, contentStream, x+margen + cellMargin,
				(y - cellMargin - fontSize/2), width);
		margen +=width;
		
		width = tipo == TIPO.SUSTANCIAS ? 60 : 70;
		drawRect(contentStream, x+margen, y - dynamicHeight, width, dynamicHeight, 1.0f);
		drawTextMultiLine(ALINEACION.DERECHA, veterinario_arr, font, fontSize, contentStream, x+margen + cellMargin,
				(y - cellMargin - fontSize/2), width);
		margen +=width;
		
		width = tipo == TIPO.SUSTANCIAS ? 90 : 100;
		drawRect(contentStream, x+margen, y - dynamicHeight, width, dynamicHeight, 1.0f);
		drawTextMultiLine(ALINEACION.DERECHA, devolucion_arr, font, fontSize, contentStream, x+margen + cellMargin,
				(y - cellMargin - fontSize/2), width);
		margen +=width;
		
		
		drawRect(contentStream, x+margen, y - dynamicHeight, rectMedia.getUpperRightX()-offset-(x+margen), dynamicHeight, 1.0f);
		drawTextMultiLine(ALINEACION.DERECHA, actual_arr, font, fontSize, contentStream, x+margen + cellMargin,
				(y - cellMargin - fontSize/2), rectMedia.getUpperRightX()-offset-(x+margen));
		
		
		// creaPDF subtracts this height from its running y to place the next row.
		return dynamicHeight;
	}
	
	

}
