/*
 * Shows a modal certificate picker over a parent frame and, once it is hidden, exposes the chosen
 * entry's token id through getText. The constructor turns each input string of the form
 * token-x-name##state into a list row. It records in enabledFlags whether each row may be selected
 * and maps each row index to its token id. DisabledItemSelectionModel reads enabledFlags to keep
 * selection off rows that are not operational, and actionPerformed turns the stored index into
 * resultado or "-1" before hiding the dialog. Callers call setVisible(true), which blocks while
 * the dialog is modal, and only then read getText.
 */
package es.seltedor.cofag.api.model.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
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

public class EscojaCertificadoGUIModal extends JDialog implements ActionListener {

	JButton cancelar, aceptar;
	JList lista; 
	/**
	 * Row index of the current selection: -1 until a row is selected, and -1 again whenever
	 * getSelectedIndex reports no selection.
	 */
	int returnPos = -1;
	/**
	 * Token id of the accepted row, "-1" on Cancelar or close, and null while neither has
	 * happened.
	 */
	String resultado = null;
	boolean cierra = false;
	
	JLabel alerta = null;
	
	/**
	 * Milliseconds counted from timer ticks, not measured elapsed time.
	 */
	long timeout = 0;
	Timer timer = null;
	
	boolean cancelo = false;
	
	static Logger logger = Logger.getLogger(EscojaCertificadoGUI.class);
	/**
	 * One flag per row, true only for state "0"; rows with any other state, including unknown
	 * codes, stay false and cannot be selected.
	 */
	private boolean[] enabledFlags;
	private Container ventana = null;
	
	/**
	 * Row index to token id, the text before the first "-".
	 */
	Map<Integer,String> map = null;
	
	public EscojaCertificadoGUIModal(JFrame padre, String[] certs){
		super(padre, true);
		ventana = getContentPane();
		for (String cert: certs){
			logger.debug("EscojaCertificadoGUIModal. Certificado entrada: " + cert);
		}
		
		// JDialog hides itself on close by default, so setVisible(true) returns to the caller,
		// which then reads "-1" from getText.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				// pulsó en la X
				resultado = "-1";
				return;
			}
		});
		
		// Ticks every 5 s and stops on the 13th tick, when timeout reaches 65000 and first exceeds
		// 60000, leaving the warning in alerta; alerta is assigned a few lines below, and the
		// first tick only comes 5 s after start.
		timer = new Timer(5000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timeout += 5000;
				if (timeout > 60000){
					alerta.setText("Debe escoger un certificado.");
					timer.stop();
				}
			}
		});
		timer.start();
		aceptar = new JButton("Aceptar");
		cancelar = new JButton("Cancelar");
		
		// Boton deshabilitado hasta escoger un certificado
		aceptar.setEnabled(false);
		
		// Etiqueta de alerta
		alerta = new JLabel("",JLabel.LEFT);
		alerta.setForeground(Color.RED);
		
		// Map con número y label en la lista
		enabledFlags = new boolean[certs.length];
		map = new HashMap<Integer,String>();

		String[] restos = new String[certs.length];
		
		Object[][] elements = new Object[certs.length][2];
		
		// Example: "52482-Colegiado-PERSONA EJEMPLO UNO / num:4444##0" splits on "##" into the
		// left part and state "0", then on "-" into token "52482" and name "PERSONA EJEMPLO UNO /
		// num:4444", giving an enabled OPERATIVA row; input without "##" or with fewer than three
		// "-" pieces throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < certs.length; i++){
			logger.debug("<GUI>" + certs[i]);
			// IdToken - IdCertificado - Nombre estado
			String[] ta = certs[i].split("##");
			String[] trozos = ta[0].split("-");
			String tokenId = trozos[0];
			String nombre = trozos[2];
			String estado = ta[1];
			
			// States "1" and "2" give disabled rows with a label; any other state leaves both
			// cells null, yet the index still maps to its token below.
			if (estado.equals("0")){
				elements[i][0] = Boolean.TRUE;
				elements[i][1] = "OPERATIVA        " +  nombre;
				enabledFlags[i] = true;
			} else if (estado.equals("1")){
				elements[i][0] = Boolean.FALSE;
				elements[i][1] = "BLOQUEADA       " +  nombre;
				enabledFlags[i] = false;
			} else if (estado.equals("2")){
				elements[i][0] = Boolean.FALSE;
				elements[i][1] = "EN USO              " +  nombre;
				enabledFlags[i] = false;
			}
			map.put(i, tokenId);
		}
		
		
		// Each element is an Object[2] of a Boolean and the label text, passed as is to
		// ComplexCellRenderer for display.
		lista = new JList(elements);
		lista.setCellRenderer(new ComplexCellRenderer());
		// Installed before any selection can happen, so every selection change passes through the
		// enabledFlags checks.
		lista.setSelectionModel(new DisabledItemSelectionModel());
		
		TitledBorder titled = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), "Selección Tarjeta", TitledBorder.LEFT, TitledBorder.TOP,  null, null);
		Border b = BorderFactory.createEmptyBorder(1,5,5,5);
		JPanel titledBorders = new JPanel();
		titledBorders.setBorder( new CompoundBorder( b, titled ) );
		ventana.add(titledBorders);

		// Fires on every selection change, including deselection, and enables Aceptar each time.
		lista.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				aceptar.setEnabled(true);
				returnPos = lista.getSelectedIndex();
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
		
		// Enter on the list goes through aceptar's action listener; doClick on a disabled button
		// fires no action, so Enter before any selection does nothing.
		lista.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent ke){
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					cierra = true;
					aceptar.doClick();
				}
			}
		});
		
		// Null layout: each child is placed only by the setBounds calls below, and the
		// BorderLayout.CENTER constraint is ignored.
		titledBorders.setLayout(null);
		titledBorders.add(contenedor, BorderLayout.CENTER);
		titledBorders.add(alerta);
		titledBorders.add(aceptar);
		titledBorders.add(cancelar);

		
		Insets insets = ventana.getInsets();
		contenedor.setBounds(13+insets.left, 30+insets.top, 470, 180);
		alerta.setBounds(25+insets.left, 220+insets.top, 200, 20);
		// Puts aceptar at 75 + insets.left and cancelar at 325 + insets.left, both under the
		// 470-pixel list.
		aceptar.setBounds(25+insets.left + 225 - 175, 250+insets.top, 100, 20);
		cancelar.setBounds(25+insets.left + 225 + 75, 250+insets.top, 100, 20);
	 
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = new Dimension(100, 100);
	 
		// Puts the top-left corner 50 pixels up and left of screen centre, e.g. (910, 490) on
		// 1920x1080; the 500x350 dialog then extends right and down from there.
		setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height
				/ 2 - labelSize.height / 2);
		screenSize = null;
		labelSize = null;
		setSize(500, 350);
		
		setAlwaysOnTop(true);
		setResizable(false);
	}
	
	public String getText() {
		return resultado;
	}

	@Override
	 public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("Aceptar")) {
			// With returnPos -1 there is no key in map, so resultado becomes null.
			resultado = map.get(returnPos);
			logger.debug("EscojaCertificadoGUI. Retorno " + resultado);
			setVisible(false);
		}else if(e.getActionCommand().equals("Cancelar")) {
			resultado = "-1";
			setVisible(false);
		}
	}

	public void keyReleased(KeyEvent e) {
		
	}
	

	public void keyTyped(KeyEvent e) {
		
	}
	
	/**
	 * Keeps selection on a single enabled row: both overrides ignore index1 and select at most one
	 * index.
	 */
	public class DisabledItemSelectionModel extends DefaultListSelectionModel  {
        @Override
        public void addSelectionInterval(int index0, int index1) {
            if (enabledFlags[index0]) {
                super.addSelectionInterval(index0,index0);
            }
        }
        @Override   
        public void setSelectionInterval(int index0, int index1) {
            if (enabledFlags[index0]) {
                super.setSelectionInterval(index0,index0);
            } else {
            	// With flags [true,false,true], moving down from anchor 0 onto row 1 selects row
            	// 2, and moving up from anchor 2 onto row 1 selects row 0; if no enabled row
            	// exists in that direction, the selection is left unchanged. The initial anchor is
            	// -1, so the first hit on a disabled row searches downward.
            	if (getAnchorSelectionIndex() < index0) {
                  /* if index0 is disabled index,
                     then setSelectionInterval(index0,index1) method
                     search enabled item from top-left to bottom-right. */
                  for (int i = index0; i<enabledFlags.length; i++) { // search down
                    if (enabledFlags[i]) {
                      super.setSelectionInterval(i,i);
                      break;
                    }
                  }
                } else {
                  for (int i = index0; i>=0; i--) { // search up
                    if (enabledFlags[i]) {
                      super.setSelectionInterval(i,i);
                      break;
                    }
                  }
                }
            }
        }   
    }

	/**
	 * Demo with two operational entries; prints what getText returns once the dialog has been
	 * hidden.
	 */
	public static void main (String args[]) {
	    JFrame f = new JFrame();
	    String[] str = {"52482-Colegiado-PERSONA EJEMPLO UNO / num:4444##0",
	    				"52485-Colegiado-PERSONA EJEMPLO DOS / num:4444##0"};
	    EscojaCertificadoGUIModal dialogoModal = new EscojaCertificadoGUIModal(f, str);
	    dialogoModal.setVisible(true);
	    dialogoModal.setAlwaysOnTop(true);
	    
	    System.out.println ("El usuario ha escrito " + dialogoModal.getText());
	    f.dispose();
	  }

}
