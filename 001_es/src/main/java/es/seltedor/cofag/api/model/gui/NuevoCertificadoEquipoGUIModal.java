package es.seltedor.cofag.api.model.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Aviso modal de que se ha instalado el nuevo certificado de equipo.
 */
public class NuevoCertificadoEquipoGUIModal extends JDialog implements ActionListener
{
	public NuevoCertificadoEquipoGUIModal(JFrame padre)
	{
		super(padre, true);
		setTitle("Certificado de equipo");
		JLabel label = new JLabel("<html>Se ha descargado e instalado el nuevo certificado de equipo.</html>");
		JButton aceptar = new JButton("Aceptar");
		aceptar.addActionListener(this);
		JPanel botones = new JPanel();
		botones.add(aceptar);
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		panel.add(label, BorderLayout.CENTER);
		panel.add(botones, BorderLayout.SOUTH);
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(null);
		setResizable(false);
		setAlwaysOnTop(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		this.setVisible(false);
	}
}
