/*
 * Shows an update prompt in a plain JFrame and blocks the calling thread until the user answers.
 * askForUpdate builds the frame and wires both buttons, Enter and the window-closing handler to
 * doCheck or doCancel. It then hands control to cont, which sleeps in 100 ms steps until the
 * volatile cierra flag is set from the Swing event thread. doCheck and doCancel write returnPos
 * before raising cierra, so the value read after the wait is the one the user picked, and the
 * frame is disposed only once cont returns.
 */
package es.seltedor.cofag.api.model.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Non-modal update prompt. askForUpdate blocks the calling thread by polling until a button,
 * Enter or closing the window sets cierra.
 */
public class ActualizeApiGUI implements ActionListener, KeyListener {

	static Logger logger = Logger.getLogger(ActualizeApiGUI.class);
	JButton cancelar;
	JButton aceptar;
	/**
	 * Stays null until doCheck or doCancel runs; it is written before cierra, so the volatile
	 * write makes it visible to the waiting thread.
	 */
	String returnPos = null;
	volatile boolean cierra = false;

	/**
	 * Returns "1" when accepted and "-1" when cancelled. Only the two buttons, Enter or closing the
	 * window end the wait, because only doCheck and doCancel set cierra.
	 */
	public String askForUpdate() {

		JFrame f = new JFrame();
		f.requestFocus();
		f.setResizable(false);
		// Closing the frame counts as a cancel; without this the title-bar close would only hide
		// the frame and leave cierra false, so cont would never return.
		f.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doCancel();
			}
		});

		JLabel label1 = new JLabel("API eReceita tiene disponible una actualizaci\u00f3n.", JLabel.CENTER);
		JLabel label2 = new JLabel("\u00BFDesea instalarla ahora?", JLabel.CENTER);

		label1.setForeground(Color.RED);
		label2.setForeground(Color.RED);
		aceptar = new JButton("Aceptar");
		cancelar = new JButton("Cancelar");

		aceptar.addActionListener(this);
		// Enter on the focused Aceptar button accepts, while the separate listener on cancelar
		// makes Enter there cancel instead.
		aceptar.addKeyListener(this);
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
		f.add(panel);

		// With a null layout every child needs explicit bounds; before insets, Aceptar spans x 25
		// to 125 and Cancelar x 175 to 275 in the 310-pixel-wide frame.
		panel.setLayout(null);
		panel.add(label1);
		panel.add(label2);
		panel.add(aceptar);
		panel.add(cancelar);
		Insets insets = f.getInsets();

		label1.setBounds(10 + insets.left, 35 + insets.top, 280, 20);
		label2.setBounds(10 + insets.left, 50 + insets.top, 280, 20);
		aceptar.setBounds(25 + insets.left, 100 + insets.top, 100, 20);
		cancelar.setBounds(25 + insets.left + 150, 100 + insets.top, 100, 20);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = label1.getPreferredSize();
		// Places the frame's top-left corner, not its centre, half a label size away from the
		// screen centre; for a 1920x1080 screen and a 300x20 label the corner lands at (810, 530).
		f.setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);

		screenSize = null;
		labelSize = null;

		f.setSize(310, 175);
		f.setVisible(true);
		f.setAlwaysOnTop(true);
		// cont must run off the Swing event thread, because the listeners that set cierra are
		// dispatched there and could not run while that thread is blocked here.
		cont();
		f.dispose();

		return returnPos;
	}

	/**
	 * Polls cierra every 100 ms on the caller's thread; an interrupt is printed and the loop keeps
	 * waiting, so only cierra ends it.
	 */
	public void cont() {
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (!cierra);
	}

	public void actionPerformed(ActionEvent e) {
		// Matches on the action command, which for these buttons defaults to their text, so
		// renaming a button changes which branch runs.
		if (e.getActionCommand().equals("Aceptar")) {
			doCheck();
		} else if (e.getActionCommand().equals("Cancelar")) {
			doCancel();
		}
	}

	private void doCheck() {
		returnPos = "1";
		cierra = true;
	}

	private void doCancel() {
		returnPos = "-1";
		cierra = true;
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

}
