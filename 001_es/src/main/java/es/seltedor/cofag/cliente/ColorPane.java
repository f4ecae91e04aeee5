package es.seltedor.cofag.cliente;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Panel de texto del diagnostico: cada trozo se anade al final con su color. Los hilos de
 * diagnostico escriben en el directamente, asi que se escribe en el documento y no en la seleccion.
 */
public class ColorPane extends JTextPane {

	private static final long serialVersionUID = 1L;

	public void append(Color c, String s) {
		SimpleAttributeSet atributos = new SimpleAttributeSet();
		StyleConstants.setForeground(atributos, c);
		StyledDocument doc = getStyledDocument();
		try {
			doc.insertString(doc.getLength(), s, atributos);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Alineacion de los parrafos (StyleConstants.ALIGN_*), la del texto presente y la del que se anada.
	 */
	public void setAlignment(int alineacion) {
		SimpleAttributeSet atributos = new SimpleAttributeSet();
		StyleConstants.setAlignment(atributos, alineacion);
		StyledDocument doc = getStyledDocument();
		doc.setParagraphAttributes(0, doc.getLength(), atributos, false);
	}
}
