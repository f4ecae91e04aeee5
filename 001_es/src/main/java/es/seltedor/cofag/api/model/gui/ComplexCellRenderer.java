/*
 * Renders list rows given as two-element arrays, a Boolean usability flag followed by the display
 * text: usable rows in blue, unusable ones in red, all in bold Verdana 12. It reuses the default
 * renderer's label so selection and focus styling still apply, then overrides icon, text, colour,
 * font and tooltip.
 */
package es.seltedor.cofag.api.model.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

// Renders {state, text} pairs: usable entries in blue, unusable ones in red.
class ComplexCellRenderer implements ListCellRenderer {
	protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

	Font fonte = new Font("Verdana", Font.BOLD, 12);

	public Component getListCellRendererComponent(JList list, Object value, // value to display
			int index, // cell index
			boolean isSelected, // is the cell selected
			boolean cellHasFocus) // the list and the cell have the focus
	{
		Font theFont = null;
		boolean state = false;
		String theText = null;

		JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list,
				value, index, isSelected, cellHasFocus);

		// A blank 1x10 icon only adds a small gap before the text.
		Icon icon = new MyIcon();
		renderer.setIcon(icon);

		// value must be an Object[] with a Boolean at 0 and a String at 1; any other shape fails
		// these casts.
		Object[] values = (Object[]) value;

		state = (Boolean)values[0];
		theText = (String)values[1];		
		
		if (!state) {
			// Unusable rows whose text contains BLOQUEADA get the unlock tooltip; other unusable
			// rows get an empty one.
			if (theText.indexOf("BLOQUEADA") != -1) {
				renderer.setToolTipText("Es necesario desbloquear la tarjeta a través de la herramienta SafeSign.");
			} else {
				// The tooltip is reset on every branch because the same label is reused for every
				// row.
				renderer.setToolTipText("");
			}
			renderer.setForeground(Color.RED);

		} else {
			renderer.setToolTipText("");
			renderer.setForeground(Color.BLUE);
		}
		renderer.setText(theText);
		renderer.setFont(fonte);
		return renderer;
	}

	class MyIcon implements Icon {

		public MyIcon() {
		}

	@Override
		public int getIconHeight() {
			return 10;
		}

		@Override
		public int getIconWidth() {
			return 1;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			
		}
	}
}
