/*
 * Modal dialog, owned by the given frame, asking the user to insert the card in the reader. The
 * constructor only builds it; the caller shows it with setVisible(true), which blocks until a
 * listener hides it, and then reads getResultado. Accepting by click or Enter on the accept button
 * yields 0. Cancelling by click, by Enter on the cancel button, or through the close button yields
 * -1.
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

public class InserteTarjetaGUIModal extends JDialog implements ActionListener,KeyListener
{
	JButton cancelar;
	JButton aceptar;
	/**
	 * Stays 1 if read before the dialog has been shown and dismissed; every way of dismissing it
	 * sets 0 or -1 first.
	 */
	int returnPos=1; 
	private Container ventana = null;
	
	public InserteTarjetaGUIModal(JFrame padre)
	{
		super(padre, true);
		ventana = getContentPane();
		addWindowListener(new WindowListener()
		{		
			public void windowActivated(WindowEvent e) {}
			public void windowClosed(WindowEvent e){}

			public void windowClosing(WindowEvent e)
			{
				// Routes the close button through doCancel, so closing and cancelling both give
				// -1.
				doCancel();
			}

			public void windowDeactivated(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
			public void windowOpened(WindowEvent e) {}
		});
		JLabel label = new JLabel("Debe de insertar la tarjeta en el lector");
		Font currentFont = label.getFont();
		float newSize = 13f;
		Font newFont = currentFont.deriveFont(newSize);
		label.setFont(newFont);
		label.setForeground(Color.RED);
		aceptar = new JButton("Aceptar");
		cancelar = new JButton("Cancelar");
		JPanel titledBorders = new JPanel();
		TitledBorder titled = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), "Error" , TitledBorder.LEFT, TitledBorder.ABOVE_TOP, null, null);
		Border b = BorderFactory.createEmptyBorder(10, 5, 5, 5);
		titledBorders.setBorder(new CompoundBorder(b, titled));
		ventana.add(titledBorders);
		titledBorders.setLayout(null);
		titledBorders.add(label);
		titledBorders.add(aceptar);
		titledBorders.add(cancelar);
		aceptar.addActionListener(this);
		cancelar.addActionListener(this);
		aceptar.addKeyListener(this);
		cancelar.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{
				// Enter on the focused cancel button cancels, like clicking it.
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					doCancel();
				}				
			}

			public void keyReleased(KeyEvent e) {}

			public void keyTyped(KeyEvent e) {}
		});
		//Bordes de la ventana
		Insets insets = ventana.getInsets();
		label.setBounds(30+insets.left, 50+insets.top, 250, 20);	  
		aceptar.setBounds(30+insets.left, 90 +insets.top, 100, 20);
		cancelar.setBounds(175+insets.left, 90+insets.top, 100, 20);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = new Dimension(100,100);
		// The top-left corner is screen centre minus half of a fixed 100x100 box; on a 1920x1080
		// screen that is (910, 490).
		this.setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);
		screenSize = null;
		labelSize = null;
		this.setSize(310,175);
		this.setResizable(false);
		this.setAlwaysOnTop(true);
	}

	/**
	 * Sets the result before hiding, because hiding is what lets the caller's setVisible(true)
	 * return and read it.
	 */
	private void doCancel()
	{
		returnPos=-1;
		this.setVisible(false);	
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Action commands default to the button labels, which pick the branch.
		if(e.getActionCommand().equals("Aceptar"))
		{
			returnPos = 0;
			this.setVisible(false);
		}
		else if(e.getActionCommand().equals("Cancelar"))
		{
			returnPos = -1;
			this.setVisible(false);
		}		   
	}



	public void keyPressed(KeyEvent e)
	{
		// Only the accept button has this listener, so Enter there accepts.
		if(e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			returnPos=0;
			this.setVisible(false);
		}
	}


	public void keyReleased(KeyEvent e)
	{

	}


	public void keyTyped(KeyEvent e)
	{

	}

	/**
	 * Read after setVisible(true) returns: 0 for accept, -1 for cancel or close.
	 */
	public int getResultado()
	{
		return returnPos;
	}

}
