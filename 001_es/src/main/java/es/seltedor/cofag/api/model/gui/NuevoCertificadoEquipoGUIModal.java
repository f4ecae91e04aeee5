package es.seltedor.cofag.api.model.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Aviso modal de que se ha instalado el nuevo certificado de equipo.
 */
public class NuevoCertificadoEquipoGUIModal extends JDialog
{
	public NuevoCertificadoEquipoGUIModal(JFrame padre)
	{
		super(padre, "Certificado de equipo", true);
		JOptionPane aviso = new JOptionPane("Se ha descargado e instalado el nuevo certificado de equipo.",
				JOptionPane.INFORMATION_MESSAGE);
		// Aceptar cierra el dialogo
		aviso.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> setVisible(false));
		setContentPane(aviso);
		pack();
		setLocationRelativeTo(null);
		setResizable(false);
		setAlwaysOnTop(true);
	}
}
