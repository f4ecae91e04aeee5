/*
 * Modal variant of the update prompt: the constructor builds the dialog for its owner frame but
 * does not show it. The caller shows it with setVisible(true), which blocks until doCheck or
 * doCancel hides the dialog. The caller then reads the answer through getText: "1" to accept, "-1"
 * to cancel.
 */
package es.seltedor.cofag.api.model.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class ActualizeApiGUIModal extends JDialog implements ActionListener, KeyListener {

	static Logger logger = Logger.getLogger(ActualizeApiGUIModal.class);
	JButton cancelar;
	JButton aceptar;
	/**
	 * Null until a button or Enter answers; closing the dialog from its title bar only hides it,
	 * so getText then returns null.
	 */
	private String returnPos = null;

	private Container ventana = null;

	public ActualizeApiGUIModal(JFrame padre) {

		// Passing true makes the dialog modal, which is what lets setVisible(true) block the
		// caller until one of the handlers hides it.
		super(padre, true);
		ventana = getContentPane();

		JLabel label1 = new JLabel("API eReceita tiene disponible una actualizaci\u00f3n.", JLabel.CENTER);
		JLabel label2 = new JLabel("\u00BFDesea instalarla ahora?", JLabel.CENTER);

		label1.setForeground(Color.RED);
		label2.setForeground(Color.RED);
		aceptar = new JButton("Aceptar");
		cancelar = new JButton("Cancelar");

		aceptar.addActionListener(this);
		aceptar.addKeyListener(this);
		// Enter on Cancelar cancels, while the shared keyPressed registered on Aceptar accepts.
		cancelar.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {

			}

			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					doCancel();
				}

			}
		});
		cancelar.addActionListener(this);

		JPanel panel = new JPanel();
		TitledBorder titled = BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.LIGHT_GRAY), "Actualizaci\u00f3n API", TitledBorder.LEFT,
				TitledBorder.ABOVE_TOP, null, null);
		Border b = BorderFactory.createEmptyBorder(1, 5, 5, 5);
		panel.setBorder(new CompoundBorder(b, titled));
		ventana.add(panel);

		panel.setLayout(null);
		panel.add(label1);
		panel.add(label2);
		panel.add(aceptar);
		panel.add(cancelar);
		// Insets come from the content pane; the child bounds below are fixed pixel positions in
		// the null-layout panel.
		Insets insets = ventana.getInsets();

		label1.setBounds(10 + insets.left, 35 + insets.top, 280, 20);
		label2.setBounds(10 + insets.left, 50 + insets.top, 280, 20);
		aceptar.setBounds(25 + insets.left, 100 + insets.top, 100, 20);
		cancelar.setBounds(25 + insets.left + 150, 100 + insets.top, 100, 20);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = label1.getPreferredSize();
		// Puts the dialog's top-left corner half a label size away from the screen centre, so the
		// dialog itself is not centred.
		setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);

		screenSize = null;
		labelSize = null;

		setSize(310, 175);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Aceptar")) {
			doCheck();
		} else if (e.getActionCommand().equals("Cancelar")) {
			doCancel();
		}
	}

	private void doCheck() {
		returnPos = "1";
		// Hiding the modal dialog is what returns control to the caller blocked in
		// setVisible(true).
		setVisible(false);
	}

	private void doCancel() {
		returnPos = "-1";
		setVisible(false);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			doCheck();
		}
	}

	@Override
	public void keyReleased(KeyEvent arg0) {

	}

	@Override
	public void keyTyped(KeyEvent arg0) {

	}

	/**
	 * Meant to be read after setVisible(true) returns; before that, or after closing the dialog
	 * without an answer, it is null.
	 */
	public String getText() {

		return returnPos;
	}
}
