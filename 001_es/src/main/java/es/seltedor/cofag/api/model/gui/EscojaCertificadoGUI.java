/*
 * Shows a card-selection window, blocks the caller until it closes, and returns the token id of
 * the chosen card. chooseCert parses each entry into a list row plus a token id keyed by row
 * index, then installs a renderer and a selection model that skip unusable rows. It then polls the
 * volatile cierra flag in cont. Aceptar, Enter in the list, Cancelar and closing the window all
 * end the wait, and the last two set cancelo so that "-1" is returned. A Swing timer shows a
 * reminder after about a minute.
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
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

/**
 * Shows the available cards and returns the token id of the one chosen.
 */
public class EscojaCertificadoGUI implements ActionListener {

	JButton cancelar;
	JButton aceptar;
	JList lista;
	/**
	 * Index of the selected row, kept by the list listener; it stays -1 if no row was ever
	 * selected.
	 */
	int returnPos = -1;
	String resultado = null;
	volatile boolean cierra = false;
	JLabel alerta = null;
	/**
	 * Milliseconds counted by the timer in 5000 ms steps.
	 */
	long timeout = 0;
	javax.swing.Timer timer = null;
	/**
	 * Set only by Cancelar or by closing the window; checked after the wait to return "-1" instead
	 * of a token id.
	 */
	boolean cancelo = false;
	static Logger logger = Logger.getLogger(EscojaCertificadoGUI.class);
	/**
	 * Shows the selection window and waits until it is closed.
	 * Returns the token id of the selected card, or "-1" if cancelled.
	 */
	 public String chooseCert(String[] certs) {

		// Ticks every 5 s on the event thread; the 12th tick brings timeout to 60000, which is not
		// over the limit, so the message appears on the 13th tick at 65000 and the timer stops.
		timer = new Timer(5000, new ActionListener() {

			@SuppressWarnings("synthetic-access")
			@Override
			public void actionPerformed(ActionEvent e) {
				timeout += 5000;
				if (timeout > 60000) {
					alerta.setText("Debe escoger un certificado.");
					timer.stop();
				}
			}
		});
		timer.start();
		final JFrame f = new JFrame();
		f.setResizable(false);

		f.addWindowListener(new WindowListener() {

			@Override
			public void windowIconified(WindowEvent e) {

			}

			@Override
			public void windowDeiconified(WindowEvent e) {

			}

			@Override
			public void windowDeactivated(WindowEvent e) {

			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the wait as a cancel, so the result is "-1".
				cancelo = true;
				cierra = true;

			}

			@Override
			public void windowClosed(WindowEvent e) {

			}

			@Override
			public void windowActivated(WindowEvent e) {

			}

			@Override
			public void windowOpened(WindowEvent e) {

			}
		});

		aceptar = new JButton("Aceptar");
		cancelar = new JButton("Cancelar");
		// Stays disabled until the first selection event, so clicking it normally has a row index
		// to look up.
		aceptar.setEnabled(false);

		alerta = new JLabel("", JLabel.LEFT);
		alerta.setForeground(Color.RED);

		Object[][] elements = {};
		// Must be filled before the list gets DisabledItemSelectionModel, which reads these flags
		// on every selection change.
		enabledFlags = new boolean[certs.length];
		Map<Integer, String> map = new HashMap<Integer, String>();
		String[] restos = new String[certs.length];
		Object[][] filas = new Object[certs.length][2];
		String tokenId = null, nombre = null, estado = null;
		for (int e = 0; e < certs.length; ++e) {
			logger.debug("<GUI>" + certs[e]);
			// Each entry must split on ## into a part with at least three dash-separated fields
			// and a state of 0, 1 or 2; for example "T1-x-N##0" gives token T1 and the usable row
			// "OPERATIVA        N".
			String[] ta = certs[e].split("##");
			String[] trozos = ta[0].split("-");
			tokenId = trozos[0];
			nombre = trozos[2];
			estado = ta[1];
			if (estado.equals("0")) {
				filas[e][0] = true;
				filas[e][1] = "OPERATIVA        " + nombre;
				enabledFlags[e] = true;
			}
			else if (estado.equals("1")) {
				filas[e][0] = false;
				filas[e][1] = "BLOQUEADA       " + nombre;
				enabledFlags[e] = false;
			}
			else if (estado.equals("2")) {
				filas[e][0] = false;
				filas[e][1] = "EN USO              " + nombre;
				enabledFlags[e] = false;
			}
			// Keys are list positions, so the selected index maps straight back to this entry's
			// token id.
			map.put(e, tokenId);
		}
		elements = filas;
		lista = new JList(elements);

		lista.setCellRenderer(new ComplexCellRenderer());

		// Replaces the default model so that clicks and arrow keys land only on usable rows.
		lista.setSelectionModel(new DisabledItemSelectionModel());

		TitledBorder titled = BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.LIGHT_GRAY), "Selección Tarjeta", TitledBorder.LEFT,
				TitledBorder.ABOVE_TOP, null, null);
		Border b = BorderFactory.createEmptyBorder(1, 5, 5, 5);
		JPanel panel = new JPanel();
		panel.setBorder(new CompoundBorder(b, titled));
		f.getContentPane().add(panel);

		lista.addListSelectionListener(new ListSelectionListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void valueChanged(ListSelectionEvent e) {
				aceptar.setEnabled(true);
				// Updated on every selection change, so the value read after the wait is the last
				// row selected.
				returnPos = lista.getSelectedIndex();
			}
		});
		 lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane scroll = new JScrollPane();
		final JPanel contenedor = new JPanel();
		contenedor.setLayout(new GridLayout(1, 1));
		scroll.getViewport().add(lista);
		scroll.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 10, 10),
				BorderFactory.createLineBorder(Color.LIGHT_GRAY)));
		contenedor.add(scroll);

		aceptar.addActionListener(this);
		cancelar.addActionListener(this);

		lista.addKeyListener(new KeyAdapter() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void keyReleased(KeyEvent ke) {
				// Key code 10 is Enter; it ends the wait as an accept, so with no row selected the
				// lookup of index -1 yields null as the result.
				if (ke.getKeyCode() == 10) {
					cierra = true;

				}
			}
		});

		panel.setLayout(null);
		panel.add(contenedor, BorderLayout.CENTER);
		panel.add(alerta);
		panel.add(aceptar);
		panel.add(cancelar);
		// Child bounds are fixed pixels in the null-layout panel; before insets, Aceptar sits at x
		// 75 and Cancelar at x 325.
		final Insets insets = f.getInsets();
		contenedor.setBounds(13 + insets.left, 30 + insets.top, 470, 180);
		alerta.setBounds(25 + insets.left, 220 + insets.top, 200, 20);
		aceptar.setBounds(25 + insets.left + 225 - 175, 250 + insets.top, 100, 20);

		cancelar.setBounds(25 + insets.left + 225 + 75, 250 + insets.top, 100, 20);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = new Dimension(100, 100);
		// The corner is half of a fixed 100x100 size off the screen centre, for example (910, 490)
		// on a 1920x1080 screen.
		f.setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);

		screenSize = null;
		labelSize = null;

		 f.setSize(500, 350);

		f.setAlwaysOnTop(true);
		f.setVisible(true);
		f.requestFocusInWindow();
		// Blocks this thread until a handler sets cierra; since those handlers run on the Swing
		// event thread, chooseCert must be called from another thread.
		cont();
		f.dispose();
		// A cancel wins over any row selected before it.
		if (cancelo) {
			logger.debug("EscojaCertificadoGUI. Retorno -1");
			return "-1";
		}
		// Looks up the token id for the selected row; an index absent from map gives null.
		resultado = map.get(returnPos);
		logger.debug("EscojaCertificadoGUI. Retorno " + resultado);
		return resultado;
	}

	/**
	 * Waits until the window is closed.
	 */
	public void cont() {

		// Polls every 100 ms; interrupts are printed and ignored, so only cierra ends the wait.
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} while (!cierra);
	}

	/**
	 * actionPerformed. Closes the window, marking it as cancelled when needed.
	 * @param  e the ActionEvent.
	 */
	public void actionPerformed(ActionEvent e) {
		// Matches the button text, which Swing uses as the default action command.
		if (e.getActionCommand().equals("Aceptar")) {
			cierra = true;

		} else if (e.getActionCommand().equals("Cancelar")) {
			cancelo = true;
			cierra = true;

		}
	}

	/**
	 * keyReleased.
	 * @param  e the KeyEvent.
	 */
	public void keyReleased(KeyEvent e) {

	}

	/**
	 * KeyTyped.
	 * @param  e the KeyEvent.
	 */
	public void keyTyped(KeyEvent e) {

	}
	
    /**
     * Keeps the selection on usable rows only: a range is reduced to its first index, and a
     * request for an unusable row moves to the nearest usable one in the direction of travel.
     */
    public class DisabledItemSelectionModel extends DefaultListSelectionModel {

        @Override
        public void addSelectionInterval(int index0, int index1) {
            // The request is ignored entirely when index0 is unusable.
            if (enabledFlags[index0]) {
                super.addSelectionInterval(index0, index0);
            }
        }

        @Override
        public void setSelectionInterval(int index0, int index1) {
            if (enabledFlags[index0]) {
                super.setSelectionInterval(index0, index0);
            }
            else {
            	// An anchor below the target means moving down, so the scan goes forward; with
            	// flags {true, false, false, true}, anchor 0 and a request for 1, row 3 is
            	// selected. The anchor starts at -1, so a first click on an unusable row also
            	// scans forward.
            	if (getAnchorSelectionIndex() < index0) {
            		for (int i = index0; i < enabledFlags.length; i++) {
            			if (enabledFlags[i]) {
            				super.setSelectionInterval(i, i);
            				return;
            			}
            		}
            	} 
            	else {
            		// Moving up scans backward; with the same flags, anchor 3 and a request for 2,
            		// row 0 is selected. If neither scan finds a usable row the selection is left
            		// unchanged.
            		for (int i = index0; i >= 0; i--) {
            			if (enabledFlags[i]) {
            				super.setSelectionInterval(i, i);
            				return;
            			}
            		}    		
            	}
            }
        }
    }
    
    /**
     * One flag per row in list order, true only for entries whose state is 0.
     */
    private boolean[] enabledFlags;
}
