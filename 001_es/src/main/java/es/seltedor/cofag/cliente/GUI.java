package es.seltedor.cofag.cliente;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Swing de un JLabel
 */
public class GUI {

	/**
	 * Crea el Frame con el JLabel
	 */
	private void createAndShowGUI() {
		// Se crea el JFrame y se fija su acción por defecto como "Salir"
		final JFrame frame = new JFrame("FrameDemo");
		// Closing this frame ends the JVM.
		frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

		// Se añade el JLabel
		JLabel emptyLabel = new JLabel("");
		emptyLabel.setPreferredSize(new Dimension(175, 100));
		frame.getContentPane().add(emptyLabel, BorderLayout.CENTER);

		// Se ajusta el JFrame y se muestra con el nuevo elemento
		frame.pack();
		frame.setVisible(true);
		frame.validate();
	}

	/**
	 * Inicializacion
	 */
	public static void init() {
		// The frame is built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GUI gui = new GUI();
				gui.createAndShowGUI();
			}
		});
	}

}
