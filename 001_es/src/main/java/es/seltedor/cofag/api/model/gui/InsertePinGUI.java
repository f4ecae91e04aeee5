/*
 * Shows a small window asking for a card PIN of up to eight digits, and blocks the calling thread
 * until the user accepts a valid number, cancels or closes the window. askForPin builds and shows
 * the frame, then cont polls the volatile cierra flag every 100 ms. The Swing listeners (buttons,
 * Enter keys, window close) write returnPos first and then set cierra, so the caller reads
 * returnPos only after the flag flips. The result is the typed digits as a string, or "-1" on
 * cancel or close. A Swing timer only changes the alert text after about a minute; it never ends
 * the wait.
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
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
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

public class InsertePinGUI implements ActionListener, KeyListener
{
	static Logger logger = Logger.getLogger(InsertePinGUI.class);
   JButton cancelar;
   JButton aceptar;
   JPasswordField cajaPin;
   /**
    * Result handed back by askForPin: the accepted PIN text, or "-1" when the user cancels or
    * closes the window.
    */
   String returnPos = null;
   /**
    * Written by listeners on the Swing event thread and read by the polling loop in cont on the
    * caller's thread; volatile makes that write visible to the loop.
    */
   volatile boolean cierra = false;

   JLabel alerta = null;
   JLabel emergencyCard = null;
   /**
    * Milliseconds counted by the timer, growing by 5000 on each tick.
    */
   long timeout = 0;
   Timer timer = null;
   
   public String askForPin(String msg, boolean isAnEmergencyCard)
   {
      // Each 5000 ms tick adds to timeout, and the test is strictly greater than 60000, so the
      // 13th tick (timeout 65000, about 65 s after start) shows the reminder and stops the timer.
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
		JFrame f = new JFrame();
		f.requestFocus();
		f.setResizable(false);
		f.addWindowListener(new WindowListener()
		{			
			public void windowActivated(WindowEvent e) {}
			public void windowClosed(WindowEvent e) {}
			public void windowClosing(WindowEvent e)
			{
				// Closing the window counts as a cancel and gives the same result as doCancel.
				returnPos = "-1";
				cierra = true;		
			}
			
			public void windowDeactivated(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
			public void windowOpened(WindowEvent e) {}
			
		});
	   JLabel label = new JLabel("Introduzca el PIN de la tarjeta:");	
	   alerta = new JLabel(msg, SwingConstants.CENTER);
	   alerta.setForeground(Color.RED);
	   if(isAnEmergencyCard)
	   {
		   emergencyCard = new JLabel("Tarjeta de emergencia!", SwingConstants.CENTER);
	   }
	   else
	   {
		   emergencyCard = new JLabel("", SwingConstants.CENTER);
	   }
	   emergencyCard.setForeground(Color.RED);
	   aceptar = new JButton("Aceptar");
	   cancelar = new JButton("Cancelar");	   
	   // FixedLengthPlainDocument caps input at 8 characters. Any all-digit value of that length
	   // is at most 99999999, well below Integer.MAX_VALUE, so the parse in doCheck cannot
	   // overflow.
	   cajaPin = new javax.swing.JPasswordField(new FixedLengthPlainDocument(8), "", 8);	   
	   aceptar.addActionListener(this);
	   aceptar.addKeyListener(this);
	   cancelar.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					doCancel();					
				}				
			}
	
			public void keyReleased(KeyEvent e) {}
	
			public void keyTyped(KeyEvent e) {}
		});
		cajaPin.addActionListener(this);
		cajaPin.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{
				// Enter in the PIN field goes straight to validation.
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
	   f.add(titledBorders);
	   titledBorders.setLayout(null);
	   titledBorders.add(label);
	   titledBorders.add(cajaPin);
	   titledBorders.add(alerta);
	   titledBorders.add(emergencyCard);
	   titledBorders.add(aceptar);
	   titledBorders.add(cancelar);
	   //Bordes de la ventana
	   Insets insets = f.getInsets();
	   label.setBounds(25+insets.left, 20+insets.top, 250, 20);
	   cajaPin.setBounds(25+insets.left, 45+insets.top, 75, 20);
	   alerta.setBounds(25+insets.left, 65 +insets.top, 250, 20);
	   emergencyCard.setBounds(125+insets.left, 45+insets.top, 150, 20);
	   aceptar.setBounds(25+insets.left, 100+insets.top, 100, 20);
	   cancelar.setBounds(175+insets.left, 100+insets.top, 100, 20);
	   Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	   Dimension labelSize = label.getPreferredSize();
	   // The top-left corner is screen centre minus half the label's preferred size, not the
	   // frame's size. For example, a 1920x1080 screen and a 200x16 label give (860, 532), so the
	   // 310x175 window extends right and down from near the centre.
	   f.setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);
	   screenSize = null;
	   labelSize = null;
	   f.setSize(310,175);
	   f.setVisible(true);	
	   cajaPin.requestFocus();
	   // Blocks here until a listener sets cierra. askForPin must therefore not run on the Swing
	   // event thread, or those listeners could never run and the loop would not end.
	   cont();
	   // The frame is disposed only once the wait has ended, whichever action ended it.
	   f.dispose();
	   
	   return returnPos;
   }
	

   /**
    * Sleeps in 100 ms steps until cierra becomes true. An interrupt is printed and the loop keeps
    * waiting.
    */
   public synchronized  void cont()
   {
	   do
	   {
		   try
		   {
			   Thread.sleep(100);
		   } 
		   catch (InterruptedException e)
		   {
			   e.printStackTrace();
		   }				
	   }while(cierra==false);			
   }

   public void actionPerformed(ActionEvent e)
   {
	  // Buttons carry their labels as action commands, so the label text decides which branch
	  // runs.
	  if(e.getActionCommand().equals("Aceptar"))  
	  {
		  doCheck();
	  }
	  else if(e.getActionCommand().equals("Cancelar"))
	  {
		  doCancel();
	  }		
   }
	
   /**
    * Accepts the field text only if Integer.valueOf parses it and it has no leading minus. For
    * example, "" and "12a" fail the parse, and "-5" parses but is rejected. Each failure shows a
    * message and leaves cierra false, so the window stays open. Rejecting a leading minus keeps a
    * typed "-1" from looking like the cancel result.
    */
   private void doCheck()
   {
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

		cierra = true;
   }
   
   /**
    * Marks the result as "-1" and releases the wait in cont.
    */
   private void doCancel()
   {
		returnPos="-1";
		cierra = true;
   }
   	
	public void keyPressed(KeyEvent e)
	{
	     // Registered on the accept button, so Enter while it has focus behaves like clicking it.
	     if(e.getKeyCode() == KeyEvent.VK_ENTER)
	     {
	          doCheck();
	     }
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
	 * Drops an insertion whole when it would push the text past maxlength, instead of truncating
	 * it. With 6 characters already typed, pasting "123" (total 9) inserts nothing, while pasting
	 * "12" (total 8) is kept.
	 */
	class FixedLengthPlainDocument extends PlainDocument 
	{
  		/** Restricción del tamaño máximo del password */
  		private int maxlength;  

  		/** Constructor
    	 * @param maxlength
    	 */
  		FixedLengthPlainDocument(int maxlength) 
  		{
    		this.maxlength = maxlength;
  		}
    
  		/** Evento de inserción del carácter en el JPasswordField para restringir su tamaño
    	 * 
    	 */
  		public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException  
  		{
    		// sólo se inserta en el documento si no se sobrepasa la longitud máxima
    		if ((getLength() + text.length()) <= maxlength) 
    		{
      			super.insertString(offset, text, attributes);
    		}
  		}
	}

}
