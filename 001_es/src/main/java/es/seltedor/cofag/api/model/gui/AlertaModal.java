/*
 * Modal error dialog that shows a message in red with a single Aceptar button. The caller
 * constructs it and calls setVisible(true), which blocks until a handler hides the dialog. The
 * caller then reads getResultado: 0 after Aceptar or Enter, -1 after closing the window, and 1 if
 * neither ran.
 */
package es.seltedor.cofag.api.model.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class AlertaModal extends JDialog implements ActionListener, KeyListener {

	JButton aceptar;
	String msg = "";
	/**
	 * Starts at 1; the handlers below change it to 0 or -1 just before hiding the dialog.
	 */
	int returnPos = 1;
	private Container ventana = null;

	public AlertaModal(JFrame padre, String msg) {

		// Modality makes setVisible(true) block the caller until the dialog is hidden.
		super(padre, true);
		this.msg = msg;
		ventana = getContentPane();

		addWindowListener(new WindowListener() {

			@Override
			public void windowIconified(WindowEvent e) {

			}

			@Override
			public void windowDeiconified(WindowEvent e) {

			}

			@Override
			public void windowDeactivated(WindowEvent e) {

			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window records -1 before hiding, telling the caller the alert was
				// dismissed rather than accepted.
				doCancel();
			}

			@Override
			public void windowClosed(WindowEvent e) {

			}

			@Override
			public void windowActivated(WindowEvent e) {

			}

			@Override
			public void windowOpened(WindowEvent e) {

			}
		});

		// Wrapping the text in html lets the label break it onto several lines within its bounds;
		// any markup inside msg is interpreted rather than shown literally.
		JLabel label = new JLabel("<html>" + msg + "</html>");

		Font currentFont = label.getFont();
		float newSize = 13f; // Modificar este valor al tamaño de fuente deseado
		Font newFont = currentFont.deriveFont(newSize);
		label.setFont(newFont);

		label.setForeground(Color.RED);
		aceptar = new JButton("Aceptar");

		JPanel panel = new JPanel();
		TitledBorder titled = BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.LIGHT_GRAY), "Error", TitledBorder.LEFT,
				TitledBorder.ABOVE_TOP, null, null);
		Border b = BorderFactory.createEmptyBorder(10, 5, 5, 5);
		panel.setBorder(new CompoundBorder(b, titled));
		ventana.add(panel);

		panel.setLayout(null);
		panel.add(label);
		panel.add(aceptar);

		aceptar.addActionListener(this);
		aceptar.addKeyListener(this);

		Insets insets = ventana.getInsets();
		// The label is 100 pixels wide, so a long message wraps into many short lines inside its
		// 200-pixel height.
		label.setBounds(30 + insets.left, 50 + insets.top, 100, 200);
		aceptar.setBounds(30 + insets.left, 90 + insets.top, 250, 20);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = new Dimension(100, 100);
		// With a fixed 100x100 reference size the top-left corner lands at (910, 490) on a
		// 1920x1080 screen.
		setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);

		screenSize = null;
		labelSize = null;

		setSize(310, 310);
		setResizable(false);
		// Keeps the alert above other windows while the caller waits.
		this.setAlwaysOnTop(true);

	}

	private void doCancel() {
		returnPos = -1;
		setVisible(false);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Aceptar")) {
			returnPos = 0;
			setVisible(false);
		} else if (e.getActionCommand().equals("Cancelar")) {
			returnPos = -1;
			setVisible(false);
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Enter on the focused button counts the same as clicking Aceptar.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			returnPos = 0;
			setVisible(false);
		}
	}

	@Override
	public void keyReleased(KeyEvent arg0) {

	}

	@Override
	public void keyTyped(KeyEvent arg0) {

	}

	public int getResultado() {
		return returnPos;
	}

	/**
	 * Shows a sample alert; setVisible(true) blocks until it is dismissed, and only then is the
	 * owner frame disposed.
	 */
	public static void main(String[] args) {
		JFrame f = new JFrame();
		AlertaModal dialogoModal = new AlertaModal(f,
				"sdfsadf adfasdf adfasdf aadfadf asdfa dsf adf asdf adsfa df adf adf asdfasdf df df");
		dialogoModal.setVisible(true);
		dialogoModal.setAlwaysOnTop(true);
		f.dispose();
	}

}
