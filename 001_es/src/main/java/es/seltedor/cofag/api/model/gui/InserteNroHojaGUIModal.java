/*
 * Asks, in a modal dialog, for the sheet number that will receive a given count of coupons, and
 * exposes the outcome through getText. doCheck trims the field and validates it as a 13-character
 * GTIN-13 through Util.validacionGTIN13, hiding the dialog only when it passes. doCancel sets "-1"
 * and hides it, and the window close handler sets "-1" before the default close operation hides
 * it. Clicks and Enter presses on the buttons and the text field all lead into these two methods.
 * Callers call setVisible(true), which blocks while the dialog is modal, and then read getText.
 */
package es.seltedor.cofag.api.model.gui;

import es.seltedor.cofag.api.util.Util;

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
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class InserteNroHojaGUIModal extends JDialog implements ActionListener, KeyListener{
	
	static Logger logger = Logger.getLogger(InserteNroHojaGUIModal.class);
	
	JButton cancelar, aceptar;
	JTextField cajaPin = null;
	/**
	 * Trimmed field text after a check, or "-1" after a cancel or close; after a failed check the
	 * dialog stays open and this still holds the rejected text.
	 */
	String returnPos = null;
	boolean cierra = false;
	JLabel alerta = null;
	
	String farmacia = null;
	String nroCupones = null;
	
	Container ventana = null;
	
	public InserteNroHojaGUIModal(JFrame padre, String nroCupones){
		super(padre, true);
		logger.info("InserteNroHojaGUIModal. inicio");
		ventana = getContentPane();
		 
		// Closing through the title bar replaces any rejected text with "-1"; JDialog hides on
		// close by default, so setVisible(true) returns.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				// pulsó en la X
				returnPos = "-1";
				return;
			}
		});
		 
		// Inicializa label alarma 
		this.nroCupones = nroCupones;
		this.farmacia = farmacia;
		alerta = new JLabel("",JLabel.CENTER);
		alerta.setForeground(Color.RED);
		
		setTitle("Ventana de Inserción de nro de hoja");
		// nroCupones goes into the HTML prompt, e.g. "1" yields "...los 1 cupones precinto".
		JLabel label = new JLabel("<html>" +"Introduzca el Nro de hoja "+" en el que van a insertar los "+nroCupones+" cupones precinto"+"</html>");
		aceptar = new JButton("Aceptar");
		cancelar = new JButton("Cancelar");
		cajaPin = new JTextField();
		aceptar.addActionListener(this);
		aceptar.addKeyListener(this);
		
		// Enter on a focused Cancelar cancels; the shared keyPressed below would validate instead.
		cancelar.addKeyListener(new KeyListener(){
	
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					doCancel();
			}
	
			@Override
			public void keyReleased(KeyEvent e) {}
			
			@Override
			public void keyTyped(KeyEvent e) {}
		});
		
		// Enter en caja pin
		cajaPin.addActionListener(this);
		// Enter in the field validates, and any typed key clears the previous warning.
		cajaPin.addKeyListener(new KeyListener(){
	
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					doCheck();
			}
	
			@Override
			public void keyReleased(KeyEvent e) {
			}
			@Override
			public void keyTyped(KeyEvent e) {
				alerta.setText("");
			}
			
		});
		
		cancelar.addActionListener(this);
		JPanel titledBorders = new JPanel();
		TitledBorder titled = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY),"", TitledBorder.CENTER, TitledBorder.TOP,  null, null);
		Border b = BorderFactory.createEmptyBorder(1,5,5,5);
		
		titledBorders.setBorder( new CompoundBorder( b, titled ) );
		// Null layout: positions come only from the setBounds calls below.
		titledBorders.setLayout(null);
		titledBorders.add( label);
		titledBorders.add(cajaPin);
		titledBorders.add(alerta);
		titledBorders.add(aceptar);
		titledBorders.add(cancelar);
		
		Insets insets = ventana.getInsets();
		label.setBounds(25+insets.left, 20+insets.top, 250, 50);
		cajaPin.setBounds(25+insets.left, 75+ insets.top, 150, 20);
		alerta.setBounds(25+insets.left, 80+insets.top, 250, 90);

		aceptar.setBounds(25+insets.left, 170+insets.top, 100, 20);
		cancelar.setBounds(175+insets.left, 170+insets.top, 100, 20);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = label.getPreferredSize();
		// Offsets the top-left corner from screen centre by half the prompt label's preferred
		// size, not by the 310x250 dialog size.
		setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height
			 / 2 - labelSize.height / 2);
		
		setSize(310, 250);
		
		ventana.add(titledBorders);
		
		setAlwaysOnTop(true);
		cajaPin.requestFocus();
		setResizable(false);
		logger.info("InserteNroHojaGUIModal. fin pintado");
	}
	
	@Override
	 public void actionPerformed(ActionEvent e) {
		// From cajaPin the action command is the field's text, so Enter there matches neither
		// branch unless that text is "Aceptar" or "Cancelar"; the field's key listener does the
		// validation.
		if(e.getActionCommand().equals("Aceptar")) {
			doCheck();
		}else if(e.getActionCommand().equals("Cancelar")) {
			doCancel();
		}
	}


	private void doCheck() {
		// Examples: "" shows the empty message, "12345" shows the length message, and any
		// 13-character string goes to Util.validacionGTIN13; the length test counts characters, so
		// any further check of the content is left to Util.
		returnPos = cajaPin.getText().trim();
		// Validación del número de hoja (GTIN-13)
		if (returnPos.length() == 0)
			alerta.setText("<html>" + "Debe introducir un número de hoja"+ "</html>");
		else if (returnPos.length() != 13) {
			alerta.setText("<html>" + "La longitud del número de hoja debe de ser de 13 dígitos" + "</html>");
		} else if (!Util.validacionGTIN13(returnPos)) {
			alerta.setText("<html>" + "El número de hoja no es válido" + "</html>");
		} else {
			// Only a passing value hides the dialog, leaving it in returnPos for getText.
			this.setVisible(false);
		}
	}

	private void doCancel() {
		// Hiding the modal dialog makes the caller's setVisible(true) return.
		returnPos = "-1";
		setVisible(false);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Registered on aceptar only, so Enter there runs the same check as a click.
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			doCheck();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		
	}

	@Override
	public void keyTyped(KeyEvent e) {
		
	}

	 public void windowClosed(WindowEvent e) {
		 doCancel();
	 }
	 
	 /**
	  * Demo for one coupon; prints getText after the dialog has been hidden.
	  */
	 public static void main (String args[]) {
		    JFrame f = new JFrame();
		    
		    InserteNroHojaGUIModal dialogoModal = new InserteNroHojaGUIModal(f, "1");
		    dialogoModal.setVisible(true);
		    dialogoModal.setAlwaysOnTop(true);
		    
		    System.out.println ("El usuario ha escrito " + dialogoModal.getText());
		    f.dispose();
		  }

	public String getText() {
		return returnPos;
	}

}
