/*
 * Shows a window telling the user to insert the card in the reader, and blocks the calling thread
 * until the user accepts, cancels or closes it. inserte resets the volatile cierra flag, builds
 * and shows the frame, then cont polls that flag every 100 ms. The listeners run on the Swing
 * event thread and set returnPos before cierra. inserte returns 0 for accept (click, or Enter on
 * the accept button) and -1 for cancel or close.
 */
package es.seltedor.cofag.api.model.gui;

import java.awt.Color;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

public class InserteTarjetaGUI implements ActionListener,KeyListener
{
   JButton cancelar;
   JButton aceptar;
   /**
    * Starts at 1, but every path that ends the wait sets it to 0 or -1 first.
    */
   int returnPos=1; 
   /**
    * Set by event-thread listeners and read by the polling loop; volatile makes the change visible
    * on the caller's thread.
    */
   volatile boolean cierra=false; 
	
   public int inserte()
   {
	   // Clearing the flag lets the same instance run more than one prompt.
	   cierra=false;
	   JFrame f = new JFrame();
	   f.setResizable(false);
	   f.addWindowListener(new WindowListener()
	   {		
		public void windowActivated(WindowEvent e) {}
		public void windowClosed(WindowEvent e){}
		
		public void windowClosing(WindowEvent e)
		{
			// Closing the window gives the same -1 as cancelling.
			returnPos=-1;
			cierra=true;	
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
	   f.getContentPane().add(titledBorders);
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
				// Enter on the focused cancel button counts as a cancel.
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					returnPos=-1;
					cierra=true;	
				}				
			}
	
			public void keyReleased(KeyEvent e) {}
	
			public void keyTyped(KeyEvent e) {}
		});
	   //Bordes de la ventana
	   Insets insets = f.getInsets();
	   label.setBounds(30+insets.left, 50+insets.top, 250, 20);	  
	   aceptar.setBounds(30+insets.left, 90 +insets.top, 100, 20);
	   cancelar.setBounds(175+insets.left, 90+insets.top, 100, 20);
	   f.setSize(310,175);
	   Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	   Dimension labelSize = new Dimension(100,100);
	   // Centres a fixed 100x100 box rather than the window, so a 1920x1080 screen gives a
	   // top-left corner of (910, 490).
	   f.setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);
	   screenSize = null;
	   labelSize = null;
	   f.setVisible(true);
	   f.setAlwaysOnTop(true);
	   // Blocks until cierra is set. If this ran on the Swing event thread, the listeners that set
	   // it could not run.
	   cont();
	   f.dispose();
	   
	   return returnPos;
   }

/**
 * Polls every 100 ms. An interrupt is printed and waiting continues.
 */
public void cont()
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
	// Action commands default to the button labels, which pick the branch.
	if(e.getActionCommand().equals("Aceptar"))
	{
		returnPos = 0;
		cierra = true;
	}
	else if(e.getActionCommand().equals("Cancelar"))
	{
		returnPos = -1;
		cierra = true;
	}		   
}



public void keyPressed(KeyEvent e)
{
     // Registered on the accept button only, so Enter there means accept.
     if(e.getKeyCode() == KeyEvent.VK_ENTER)
     {
          returnPos=0;
          cierra = true;
     }
}


public void keyReleased(KeyEvent e)
{
	
}


public void keyTyped(KeyEvent e)
{
	
}

}
