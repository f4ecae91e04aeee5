/*
 * Modal warning dialog shown before the last PIN attempt. Both buttons and closing the window set
 * returnPos and then hide the dialog. Because it is modal, the caller's setVisible(true) returns
 * only after that, so the caller then reads getResultado.
 */
package es.seltedor.cofag.api.model.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Aviso modal de ultimo intento de PIN. getResultado(): 0 continuar, -1 cancelar o cerrar.
 */
public class LastTryWarningGUIModal extends JDialog implements ActionListener
{
	/**
	 * Starts at 1, a value no handler sets, so 1 means no button was pressed and the window was
	 * not closed.
	 */
	int returnPos=1;

	public LastTryWarningGUIModal(JFrame padre, String nombre)
	{
		// true makes the dialog modal, which blocks the caller's setVisible(true) until a handler
		// hides it.
		super(padre, true);
		setTitle("PIN");
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				returnPos=-1;
				setVisible(false);
			}
		});
		JLabel label = new JLabel("<html>" + nombre + ":<br>queda un \u00fanico intento para introducir el PIN.<br>"
				+ "Si es incorrecto la tarjeta quedar\u00e1 bloqueada.</html>");
		label.setForeground(Color.RED);
		JButton aceptar = new JButton("Continuar");
		JButton cancelar = new JButton("Cancelar");
		aceptar.addActionListener(this);
		cancelar.addActionListener(this);
		JPanel botones = new JPanel();
		botones.add(aceptar);
		botones.add(cancelar);
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		panel.add(label, BorderLayout.CENTER);
		panel.add(botones, BorderLayout.SOUTH);
		getContentPane().add(panel);
		pack();
		// A null parent component centres the dialog on the screen, not on padre.
		setLocationRelativeTo(null);
		setResizable(false);
		setAlwaysOnTop(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		// The choice is read from the action command, which is the button text. "Continuar" gives
		// 0, and "Cancelar" or any other text gives -1, so renaming the Continuar label would turn
		// it into a cancel.
		returnPos = e.getActionCommand().equals("Continuar") ? 0 : -1;
		this.setVisible(false);
	}

	public int getResultado()
	{
		return returnPos;
	}
}
