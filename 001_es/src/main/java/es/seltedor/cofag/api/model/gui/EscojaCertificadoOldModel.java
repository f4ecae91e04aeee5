/*
 * Builds a certificate list in a new JFrame and blocks the calling thread inside chooseCert until
 * the user accepts, cancels or closes the window. Swing listeners, running on the event dispatch
 * thread, only set the cierra and cancelo flags, and cont() polls cierra every 100 ms. After the
 * loop, chooseCert disposes the frame and maps the selected string back to its token id.
 */
package es.seltedor.cofag.api.model.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class EscojaCertificadoOldModel implements ActionListener, KeyListener{
	
	JButton cancelar, aceptar;
	JList lista; 
	/**
	 * The selected list string, which is also the key into chooseCert's map; null until something
	 * is selected.
	 */
	String returnPos = null;
	String resultado = null;
	/**
	 * volatile so the thread polling in cont() sees the write made on the event dispatch thread.
	 */
	volatile boolean cierra = false;
	
	JLabel alerta = null;
	
	long timeout = 0;
	Timer timer = null;
	
	boolean cancelo = false;
	
	static Logger logger = Logger.getLogger(EscojaCertificadoOldModel.class);
	/**
	 * Returns the text before the first "-" of the chosen entry, or "-1" on Cancelar or close. The cont()
	 * loop waits for flags set by Swing listeners, so calling this on the event dispatch thread
	 * would never return.
	 */
	public String chooseCert(String[] certs){
		// Ticks every 5 s; on the 13th tick timeout is 65000, the first value above 60000, so the
		// warning is shown and the timer stops; alerta is assigned below, before the first tick
		// comes due.
		timer = new Timer(5000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timeout += 5000;
				if (timeout > 60000){
					alerta.setText("Debe escoger un certificado.");
					timer.stop();
				}
			}
		});
		
		// Existe tiempo de espera
	    timer.start();
		
		JFrame f = new JFrame();
		f.setResizable(false);
		// Closing through the title bar counts as a cancel; JFrame hides by default, and the frame
		// is disposed once cont() returns.
		f.addWindowListener( new WindowListener() {
	        public void windowActivated( final WindowEvent e ) {}
	        
	        public void windowClosed( final WindowEvent e ) {}
	        
	        public void windowClosing( final WindowEvent e ) {
	            cancelo = true;
	            cierra = true;
	        }
	        
	        public void windowDeactivated( final WindowEvent e ) {}
	        
	        public void windowDeiconified( final WindowEvent e ) {}
	        
	        public void windowIconified( final WindowEvent e ) {}
	        
	        public void windowOpened( final WindowEvent e ) {}

	    } );
		
		aceptar = new JButton("Aceptar");
		cancelar = new JButton("Cancelar");
		
		// Boton deshabilitado hasta escoger un certificado
		aceptar.setEnabled(false);
		
		// Etiqueta de alerta
		alerta = new JLabel("",JLabel.LEFT);
		alerta.setForeground(Color.RED);
		
		
		// Keyed by the full input string, so two identical strings share one entry and resolve to
		// the same token.
		Map map = new HashMap();

		String[] restos = new String[certs.length];
		// Example: "52482-Colegiado-PERSONA EJEMPLO UNO / num:4444##0" is listed verbatim and maps
		// to "52482"; an input with no "-" maps to itself.
		for (int i = 0; i < certs.length; i++){
			// El primer trozo es el IdToken
			String[] trozos = certs[i].split("-");
			String tokenId = trozos[0];
			String resto = certs[i];
			restos[i] = resto;
			map.put(resto, tokenId);
		}
		lista = new JList(restos);
		
		TitledBorder titled = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), "Selección Tarjeta", TitledBorder.LEFT, TitledBorder.TOP,  null, null);
		Border b = BorderFactory.createEmptyBorder(1,5,5,5);
		JPanel titledBorders = new JPanel();
		titledBorders.setBorder( new CompoundBorder( b, titled ) );
		f.getContentPane().add(titledBorders);

		lista.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				aceptar.setEnabled(true);
				// The selected value is the full input string, matching a key in map.
				returnPos = (String) lista.getSelectedValue();
			}
		});
		lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane scroll = new JScrollPane();
		JPanel contenedor = new JPanel();
		contenedor.setLayout(new GridLayout(1,1));
		
		scroll.getViewport().add(lista);		
		scroll.setBorder(new CompoundBorder(new EmptyBorder(10,10,10,10), BorderFactory.createLineBorder(Color.LIGHT_GRAY)));
		contenedor.add(scroll);
		
		aceptar.addActionListener(this);
		cancelar.addActionListener(this);
		
		// Enter is handled only while one of the buttons has focus; the list itself has no key
		// listener.
		aceptar.addKeyListener(this);
		cancelar.addKeyListener(this);
		
		titledBorders.setLayout(null);
		titledBorders.add(contenedor, BorderLayout.CENTER);
		titledBorders.add(alerta);
		titledBorders.add(aceptar);
		titledBorders.add(cancelar);

		
		Insets insets = f.getInsets();
		contenedor.setBounds(13+insets.left, 30+insets.top, 280, 110);
		alerta.setBounds(25+insets.left, 140+insets.top, 200, 20);
		aceptar.setBounds(25+insets.left, 170+insets.top, 100, 20);
		cancelar.setBounds(175+insets.left, 170+insets.top, 100, 20);
	 
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = new Dimension(100, 100);
	 
		// Top-left corner at screen centre minus 50 pixels each way; the 310x250 frame extends
		// right and down from there.
		f.setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height
				/ 2 - labelSize.height / 2);
		screenSize = null;
		labelSize = null;
		f.setSize(310, 250);
		// The frame is shown before polling starts, so chooseCert returns only after a listener
		// sets cierra.
		f.setVisible(true);
		f.setAlwaysOnTop(true);
		
		// Bloqueante hasta que el usuario de a aceptar o cierre la ventana
		cont();
		
		// Se cierra la ventana
		f.dispose();
		// Pressing Aceptar or Enter on it leaves cancelo false, so the selected entry's token
		// is returned. With no selection, map.get(null) yields null.
		if (cancelo){
			logger.debug("EscojaCertificadoOldModel. Retorno -1");
			return "-1";
		} else {
			resultado = (String) map.get(returnPos);
			logger.debug("EscojaCertificadoOldModel. Retorno " + resultado);
			return resultado;
		}
	}
	
	/**
	 * Polls every 100 ms; an interrupt is printed and the loop keeps going, so only cierra ends
	 * it.
	 */
	public void cont(){
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (cierra == false);
		
	}

	@Override
	 public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("Aceptar")) {
				// Aceptar only ends the wait; chooseCert reads the selection after cont() returns.
				cierra = true;
		}else if(e.getActionCommand().equals("Cancelar")) {
			cancelo = true;
			cierra = true;
		}
	}

	/**
	 * Enter on either button ends the wait; on Cancelar it also sets cancelo.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (e.getSource() == cancelar)
				cancelo = true;
			cierra = true;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		
	}

	@Override
	public void keyTyped(KeyEvent e) {
		
	}

}
