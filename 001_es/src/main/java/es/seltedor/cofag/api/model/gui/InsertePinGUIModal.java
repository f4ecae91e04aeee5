/*
 * Modal dialog version of the PIN prompt, with the holder's name shown above the input. The
 * constructor only builds the dialog; the caller then calls setVisible(true), which blocks because
 * the dialog is modal, and reads the result with getText once a listener hides it. doCheck hides
 * the dialog only for a valid non-negative number, while doCancel and the close button leave "-1".
 * A Swing timer just replaces the alert text after about a minute.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

public class InsertePinGUIModal extends JDialog implements ActionListener, KeyListener
{
	static Logger logger = Logger.getLogger(InsertePinGUIModal.class);
	JButton cancelar;
	JButton aceptar;
	JPasswordField cajaPin;
	/**
	 * Result read by getText: null until some action runs, then the accepted PIN text, or "-1" on
	 * cancel or close. After a rejected entry it holds the rejected text until the user tries
	 * again or cancels.
	 */
	String returnPos=null;
	boolean cierra=false;

	JLabel alerta = null;
	JLabel emergencyCard = null;
	long timeout = 0;
	Timer timer = null;

	Container ventana = null;
	
   public InsertePinGUIModal(JFrame padre, String msg, String nombreFarmaceutico, boolean isAnEmergencyCard)
   {
	   super(padre, true);
	   this.addWindowListener(new WindowAdapter()
	   {
		   // Sets only the result. Under JDialog's default hide-on-close behaviour the dialog
		   // hides itself, which also ends the caller's blocking setVisible call.
		   public void windowClosing(WindowEvent e)
		   {
			   returnPos="-1";
		   }
	   });
	   ventana = getContentPane();
	   // Ticks every 5000 ms. The reminder appears on the 13th tick, when timeout reaches 65000
	   // and first exceeds 60000, and the timer then stops.
	   timer = new Timer(5000, new ActionListener()
		{	
			public void actionPerformed (ActionEvent e)
			{
				timeout += 5000;
				if(timeout > 60000)
				{
					alerta.setText("Debe introducir el pin.");
					timer.stop();
				}		
			}			
		});
	   timer.start();
		this.setTitle("Ventana de PIN");
		JLabel labelNombre = new JLabel(nombreFarmaceutico);
		labelNombre.setForeground(Color.BLUE);
		JLabel label = new JLabel("Introduzca el PIN de la tarjeta:");
		alerta = new JLabel(msg, SwingConstants.CENTER);
		alerta.setForeground(Color.RED);
		if(isAnEmergencyCard)
		{
		 emergencyCard = new JLabel("Tarjeta de emergencia!", SwingConstants.CENTER);
		}
		else
		 emergencyCard = new JLabel("", SwingConstants.CENTER);
		
		emergencyCard.setForeground(Color.RED);
		aceptar = new JButton("Aceptar");
		cancelar = new JButton("Cancelar");
		// FixedLengthPlainDocument limits the field to 8 characters, so any all-digit entry stays
		// below Integer.MAX_VALUE and parses.
		cajaPin = new javax.swing.JPasswordField(new FixedLengthPlainDocument(8), "", 8);
		aceptar.addActionListener(this);
		cajaPin.addActionListener(this);
		// Enter in the PIN field validates directly.
		cajaPin.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					doCheck();					
				}				
			}

			public void keyReleased(KeyEvent e) {}

			public void keyTyped(KeyEvent e) {}
		});
		cancelar.addActionListener(this);	
		JPanel titledBorders = new JPanel();
		TitledBorder titled = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), "PIN" , TitledBorder.LEFT, TitledBorder.ABOVE_TOP, null, null);
		Border b = BorderFactory.createEmptyBorder(1, 5, 5, 5);
		titledBorders.setBorder(new CompoundBorder(b, titled));
		titledBorders.setLayout(null);
		titledBorders.add(labelNombre);
		titledBorders.add(label);
		titledBorders.add(cajaPin);
		titledBorders.add(alerta);
		titledBorders.add(emergencyCard);
		titledBorders.add(aceptar);
		titledBorders.add(cancelar);
		//Bordes de la ventana
		Insets insets = ventana.getInsets();
		labelNombre.setBounds(25+insets.left, 25+insets.top, 250, 20);
		label.setBounds(25+insets.left, 45+insets.top, 250, 20);
		cajaPin.setBounds(25+insets.left, 70+insets.top, 75, 20);
		alerta.setBounds(25+insets.left, 90 +insets.top, 250, 20);
		emergencyCard.setBounds(125+insets.left, 65+insets.top, 150, 20);
		aceptar.setBounds(25+insets.left, 115+insets.top, 100, 20);
		cancelar.setBounds(175+insets.left, 115+insets.top, 100, 20);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = label.getPreferredSize();
		// Places the top-left corner at screen centre minus half the instruction label's preferred
		// size. For example, a 1366x768 screen and a 200x16 label give (583, 376).
		this.setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);
		this.setSize(310,175);
		ventana.add(titledBorders);
		this.setAlwaysOnTop(true);
		cajaPin.requestFocus();
		this.setResizable(false);
   }

	public void actionPerformed(ActionEvent e) 
	{
		if(e.getActionCommand().equals("Aceptar"))
		{
			doCheck();
		}
		else if(e.getActionCommand().equals("Cancelar"))
		{
			doCancel();
		}		
	}

	private void doCheck()
	{
		// Integer.valueOf must accept the text and it must not start with '-'. Empty input,
		// letters and negatives all show the message and keep the dialog open.
		returnPos = cajaPin.getText();
		try
		{
			Integer.valueOf(returnPos).intValue();
			if(returnPos.startsWith("-"))
			{
				throw new NumberFormatException();
			}
		}
		catch(Exception ex)
		{
			alerta.setText("Debe introducir un valor numérico");
			logger.warn("campo no numerico");
			return;
		}
		// Hiding the modal dialog returns control to whoever called setVisible(true).
		this.setVisible(false);
	}

	private void doCancel()
	{
		returnPos="-1";
		// Hiding here ends the modal wait with "-1" as the result.
		this.setVisible(false);
	}

	public void keyPressed(KeyEvent e) 
	{
		if(e.getKeyCode() == KeyEvent.VK_ENTER)
			doCheck();
	}


	public void keyReleased(KeyEvent e) 
	{

	}


	public void keyTyped(KeyEvent e) 
	{

	}

	public void windowClosed(WindowEvent e)
	{
		doCancel();
	}

	/**
	 * Rejects an insertion whole when the resulting length would exceed maxlength. Once 8
	 * characters are present, every further keystroke is dropped.
	 */
	class FixedLengthPlainDocument extends PlainDocument 
	{
		/** Restricción del tamaño máximo del password */
		private int maxlength;  

		/** Constructor
		 * @param maxlength
		 */
		FixedLengthPlainDocument(int maxlength) {
			this.maxlength = maxlength;
		}

		/** Evento de inserción del carácter en el JPasswordField para restringir su tamaño
		 * 
		 */
		public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException  {
			// sólo se inserta en el documento si no se sobrepasa la longitud máxima
			if ((getLength() + text.length()) <= maxlength) {
				super.insertString(offset, text, attributes);
			}
		}
	}

	/**
	 * Demo: setVisible(true) blocks until the dialog is hidden, then the typed PIN or "-1" is
	 * printed and the owner frame is disposed.
	 */
	public static void main(String[] args) 
	{
		JFrame f = new JFrame();
		
		InsertePinGUIModal dialogoModal = new InsertePinGUIModal(f, "hola", "sdfsfds", true);
		dialogoModal.setVisible(true);
		dialogoModal.setAlwaysOnTop(true);
		System.out.println("El usuario ha escrito "+dialogoModal.getText());
		f.dispose();
	}

	/**
	 * Meaningful only after setVisible(true) has returned; before any action it yields null.
	 */
	public String getText()
	{
		return returnPos;
	}

}
