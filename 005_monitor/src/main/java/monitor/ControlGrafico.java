/*
 * Watches a locally running API server and lets the user start or stop it from a small
 * always-on-top window and a system tray icon. main probes the server with diagnosisAPI, builds
 * the window, starts the server if the probe failed, then hands off to a Monitor thread that
 * re-probes every second and repaints the status label, buttons and tray icon colour. Starting and
 * stopping go through an init script on Linux or, on Windows, an API.exe launch, a Windows service
 * or a socket command, and both then poll diagnosisAPI for about ten seconds. Header labels come
 * from config.xml, a version file, a token file and registry values describing the installed
 * variant. initialize must run before any painting method, because it creates the frame, buttons
 * and label those methods update.
 */
package monitor;

import at.jta.Key;
import at.jta.Regor;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import java.util.Base64;

public class ControlGrafico {
	/**
	 * Only two platforms are told apart; every non-Windows system takes the LINUX paths.
	 */
	private static enum ENV {WINDOWS, LINUX};
	JFrame frame = null;
	
	/**
	 * Preferred width and height of the frame, also used to place the frame just above and left of
	 * a tray click.
	 */
	private final static int ANCHO=250;
	private final static int ALTO=300;
	
	/**
	 * Relative to the working directory; its mere existence makes getAPIFlavour report the
	 * contingency client mode.
	 */
	public final static String TOKEN_PATH = "../conf/tokenClienteServidor.txt";

	/**
	 * Stays null when the system tray is unsupported, which is why pintaIcono checks it.
	 */
	TrayIcon trayIcon = null;
	JButton btnLevantar=null, btnTirar=null;
	Label lblEstado;
	/**
	 * Set only by startServer when API.exe is absent and the Windows service was started instead;
	 * stopServer then stops that service rather than sending the socket command.
	 */
	private boolean isAPIReg = false;
	private static ENV entorno = null;
	
	static final Logger logger = Logger.getLogger(ControlGrafico.class);
	
	static {
		logger.info("Entorno local " + System.getProperty("os.name").toUpperCase());
		// Any os.name without "WINDOWS" is classed as LINUX, so for example "MAC OS X" takes the
		// init-script paths.
		entorno = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")!=-1 ? ENV.WINDOWS : ENV.LINUX;
	}
	
	public static void main(String[] args) {
		logger.info("Control Grafico");
		ControlGrafico cg = new ControlGrafico();
		boolean up=false;
		// The probe result is taken before the window exists, so a server already running is never
		// restarted.
		up = cg.diagnosisAPI();
		cg.paintWindow();
		if(!up) {
			logger.info("El Servidor esta Caido. Se intenta levantar el servidor");
			cg.startServer();
			
		} else {
			logger.info("El Servidor esta levantado.");
		}
		// up still holds the pre-start probe, so after startServer the window is repainted as
		// stopped until the Monitor's first poll corrects it.
		if (up){
			cg.pintarLevantado("Activo");
		} else {
			cg.pintarParado();
			
		}
		// From here on the Monitor thread owns status refreshes, overwriting whatever the start
		// logic painted within about a second.
		Monitor m = new Monitor(cg);
		m.start();
	}
	
	/**
	 * Builds the frame, then wires tray behaviour; the button states set at the end show the
	 * server as running until main repaints.
	 */
	private void paintWindow() {
		logger.info("Inicio APIMonitor");
        
        initialize();
        
        frame.setAlwaysOnTop(true);
        
        // Overrides the EXIT_ON_CLOSE set in initialize, so closing the window only hides it and
        // the tray Exit item is the way to quit.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        // Minimising also hides the frame, leaving the tray icon as the only way back.
        frame.addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) {
            	frame.setVisible(false);
            }
        });

		if (SystemTray.isSupported()) {  
            
            // get the SystemTray instance
            SystemTray tray = SystemTray.getSystemTray();
            
            MouseListener mouseListener = new MouseListener() {
 
                public void mouseClicked(MouseEvent e) {
                	frame.toFront();
                	frame.setVisible(true);
                	frame.setAlwaysOnTop(true);
                	frame.setExtendedState(JFrame.NORMAL);
                }
 
                public void mouseEntered(MouseEvent e) {
                }
 
                public void mouseExited(MouseEvent e) {
                }
 
                // Places the frame so its lower right corner sits near the click: a press at
                // (1900, 1060) gives a location of (1900-250, 1060-318) = (1650, 742); the extra
                // 18 pixels clear the taskbar area.
                public void mousePressed(MouseEvent e) {
                	Point puntoenclick=e.getLocationOnScreen();
                	frame.setLocation(puntoenclick.x-ANCHO,puntoenclick.y-(ALTO+18));
                	frame.pack();
                    frame.setVisible(true);
                    frame.validate();
                }
 
                public void mouseReleased(MouseEvent e) {
                }
            };
            
            // Exit stops the server first; a failure there is logged but does not block
            // System.exit.
            ActionListener exitListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	try {
                		stopServer();
                	} catch (Exception ex) {
                		logger.error("Error cerrando servidor " + ex);
                	}
                    System.exit(0);
                }
            };
            
            // create a popup menu
            PopupMenu popup = new PopupMenu();
            
            MenuItem defaultItem = new MenuItem("Exit");
            defaultItem.addActionListener(exitListener);
            popup.add(defaultItem);

            // construct a TrayIcon
            trayIcon = new TrayIcon(createImage(Color.GREEN), "API Monitor", popup);
            
            // The 32x32 circle from createImage is scaled to whatever size the tray uses.
            trayIcon.setImageAutoSize(true);
            trayIcon.addMouseListener(mouseListener);
    
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
            	logger.error("Error: " + e);
            }
        }else{
        	logger.info("EL sistema no soporta notificaciones de aviso");
        	
        }
		// Without a tray the frame is built but never shown, because only the tray listener calls
		// setVisible.
		btnLevantar.setEnabled(false);
		btnTirar.setEnabled(true);
	}
	
	/**
	 * Picks the stop mechanism by platform and by how startServer launched the server, then waits
	 * for the probe to fail before repainting.
	 */
	private void stopServer() {
		logger.info("Parando servidor");
		if(entorno == ENV.LINUX) {
			try {
				Runtime.getRuntime().exec("/etc/init.d/api stop");
			} catch (IOException e) {
				logger.error("Error durante la detencion del demonio linux de la API" + e);
				e.printStackTrace();
			}
		} else if (isAPIReg){
			Runtime rt = Runtime.getRuntime();
			Process ps = null;
			try {
				ps = rt.exec("net stop APIService");
			} catch (IOException e) {
				logger.error("isapireg Error durante la detencion del demonio linux de la API" + e);
			}
		
		} else {
			privatePile();
		}
		
		// Up to 11 probes with 10 one-second sleeps in between, so a server that keeps answering
		// leaves the window unchanged after roughly ten seconds.
		int i=0;
		String estado = "Detenido";
		while(diagnosisAPI()) {
			if (i==10) {
				// still running after the retries: leave the display as it is
				return;
			}
			i++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		pintarParado();
	}
	
	/**
	 * Enables Iniciar, disables Detener, and shows a red label and red icon.
	 */
	private void pintarParado() {
		btnLevantar.setEnabled(true);
		btnTirar.setEnabled(false);
		lblEstado.setForeground(Color.RED);
		lblEstado.setText("Detenido");
		pintaIcono(Color.RED);
	}

	/** Without a system tray there is no icon to paint. */
	private void pintaIcono(Color c) {
		if (trayIcon != null)
			trayIcon.setImage(createImage(c));
	}
	
	/**
	 * Launches the server for the detected platform, waits up to about ten seconds for
	 * diagnosisAPI to succeed, then paints the result.
	 */
	public void startServer(){
		logger.info("Levantando servidor");
		if(entorno == ENV.LINUX) {
			try {
				logger.info("Entorno Linux. Intentamos levantar el demonio");
				Runtime.getRuntime().exec("/etc/init.d/api start");
			} catch (Exception e) {
				logger.error("Error en el levantado del demonio linux de la API " + e);
			}
		} else {
			logger.info("Entorno Windows detectado");
			try{
				// Resolved against the working directory; if API.exe is there it is launched
				// directly, otherwise the registered Windows service is assumed.
				File f = new File("API.exe");
				if (f.exists()) {
					Runtime.getRuntime().exec("cmd /C start API.exe");
				}else {
					logger.info("No se ha encontrado el fichero API.exe. Suponemos API Service");
					Runtime.getRuntime().exec("cmd /C  net start APIService");
					isAPIReg = true;
				}	
			}catch(Exception e){
				logger.error("Error en el levantado la API " + e);
			}
				
		}
		
		// Same bound as stopServer: probe, and after 10 failed retries give up and report
		// "Detenido".
		int i=0;
		String estado = "Activo";
		while(!diagnosisAPI()) {
			if (i==10) {
				estado = "Detenido";
				break;
			}
			i++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if ( estado.equals("Activo") ) {
			pintaIcono(Color.GREEN);
		}else {
			pintaIcono(Color.RED);
		}
		// Called even on failure, so a failed start shows the blue label text "Detenido" with
		// enabled Detener and a red icon.
		pintarLevantado(estado);
	}
	
	/**
	 * Sets buttons and a blue label but not the icon; callers choose the icon colour separately.
	 */
	private void pintarLevantado(String estado) {
		btnLevantar.setEnabled(false);
		btnTirar.setEnabled(true);
		lblEstado.setForeground(Color.BLUE);
		lblEstado.setText(estado);
		
	}
	
	/**
	 * Reads server.port from the XML properties file; a missing key, a missing or empty file
	 * (readFromFile returns null, so getBytes throws) or a non-numeric value all yield 4444.
	 */
	public int getAPIPort() {
		try{
			String datos = readFromFile("../conf/config.xml");
			Properties propiedades = new Properties();
			propiedades.loadFromXML(new ByteArrayInputStream(datos.getBytes()));  
			
			String portText = propiedades.getProperty("server.port");
		    if ( portText == null ) {
		    	return 4444;
		    } else {
		    	return Integer.parseInt(portText);
		    }
		    
		} catch (Exception e) {
			logger.error("diagnosisAPI. getAPIPort exception returning 4444 " + e);
			return 4444;
		}
	    
	}
	
	/**
	 * Returns ts.server.host from config.xml, or null when the key is absent or the file cannot be
	 * read.
	 */
	public String getAPIName() {
		try{
			String datos = readFromFile("../conf/config.xml");
			Properties propiedades = new Properties();
			propiedades.loadFromXML(new ByteArrayInputStream(datos.getBytes()));  
			return propiedades.getProperty("ts.server.host");
		    
		} catch (Exception e) {
			logger.error("diagnosisAPI. getAPIPort exceptio returning 4444 " + e);
			return null;
		}
	    
	}
	
	/**
	 * True only when multicast.activo equals "true" ignoring case; an absent key or unreadable
	 * file gives false.
	 */
	public static boolean isMulticast() {
		try{
			String datos = readFromFile("../conf/config.xml");
			Properties propiedades = new Properties();
			propiedades.loadFromXML(new ByteArrayInputStream(datos.getBytes()));  
			String multicast = propiedades.getProperty("multicast.activo");
			if ( multicast == null || !multicast.equalsIgnoreCase("true") ) {
				return false;
			}
			return true;
		    
		} catch (Exception e) {
			logger.error("diagnosisAPI. Error recuperando si el api es multicast " + e);
			return false;
		}
	    
	}
	
	/**
	 * Joins all lines without separators, so line breaks are lost; a missing, unreadable or empty
	 * file returns null.
	 */
	public static String readFromFile(String fichero) {
		
		try {
			FileReader input = new FileReader(fichero);
			
			BufferedReader bufRead = new BufferedReader(input);
			
			StringBuffer strb = new StringBuffer();
			
			String line = null;
			
			while( ( line = bufRead.readLine()) != null ) {
				strb.append(line);
			}
			bufRead.close();
			if ( strb.length()== 0 ) {
				return null;
			}
			return strb.toString();
		}  catch (Exception e) {
			return null;
		}

	}
	
	 /**
	  * Connects to the configured port on localhost and writes one fixed command line, which
	  * stopServer uses when it has no service or script to stop.
	  */
	 public void privatePile() {
		 Socket socket = null;
		 DataOutputStream os = null;
		 logger.info("Cerrando servidor");
	    try {
	      socket = new Socket("localhost", getAPIPort());
	      os = new DataOutputStream(socket.getOutputStream());
	      os.writeBytes("<chokeyourselfprivatepile>\n");
	      os.flush();
	      logger.info("servidor cerrado");
	      // Holds the connection open for a second before the finally block closes it.
	      Thread.sleep(1000);
	      
	    } catch (Exception e) {
	    	logger.error("Error: " + e);
	    } finally {
	    	try {
				os.close();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
	}
	
    /**
     * Draws a filled circle on a transparent 32x32 canvas, so only the circle shows in the tray.
     */
    public Image createImage(Color c) {
        BufferedImage image = new BufferedImage(32, 32,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D)image.getGraphics();
        g2.setColor(c);
        g2.fill(new Ellipse2D.Float(0,0,
                image.getWidth(), image.getHeight()));
        g2.dispose();
         return image;
    }
	
	
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Null layout means every component below relies on its fixed bounds inside the 250x300
		// frame.
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(null);
		
		btnLevantar = new JButton("Iniciar");
		btnLevantar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				startServer();
			}
		});
		btnLevantar.setBounds(29, 205, 89, 23);
		frame.getContentPane().add(btnLevantar);
		
		btnTirar = new JButton("Detener");
		btnTirar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				stopServer();
			}
		});
		btnTirar.setBounds(128, 205, 89, 23);
		frame.getContentPane().add(btnTirar);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBounds(8, 111, 225, 137);
		frame.getContentPane().add(panel);
		panel.setLayout(null);
		
		lblEstado = new Label("Activo");
		lblEstado.setBounds(128, 48, 54, 22);
		panel.add(lblEstado);
		
		JLabel lblElApiEsta = new JLabel("El api esta");
		lblElApiEsta.setBounds(32, 52, 77, 14);
		panel.add(lblElApiEsta);
		
		Panel panel_1 = new Panel();
		panel_1.setBounds(125, 30, 54, 44);
		panel.add(panel_1);
		
		Label label_1 = new Label("Servicio API ereceita");
		label_1.setForeground(Color.BLACK);
		label_1.setFont(new Font("Verdana", Font.BOLD, 16));
		label_1.setBounds(10, 20, 170, 33);
		frame.getContentPane().add(label_1);
		
		Label label_2;
		// On Windows the second header line is built during construction, which reads config,
		// token file and registry before the window appears.
		if (entorno == ENV.WINDOWS) {
			label_2 = new Label(getAPIFlavour() + " " + getAPIVersion());
		} else { 
			label_2 = new Label("LINUX");
		}
		label_2.setForeground(Color.BLACK);
		label_2.setFont(new Font("Verdana", Font.PLAIN, 12));
		label_2.setBounds(10, 45, 200, 33);
		frame.getContentPane().add(label_2);
		
		// Empty on Linux or when no host is found, leaving this label blank.
		Label label_3 = new Label(getIPServidor());
		label_3.setForeground(Color.BLACK);
		label_3.setFont(new Font("Verdana", Font.PLAIN, 12));
		label_3.setBounds(10, 70, 200, 33);
		frame.getContentPane().add(label_3);
		
		// Takes effect through the pack call made when the tray icon is pressed.
		frame.setPreferredSize(new Dimension(ANCHO,ALTO));
		frame.setResizable(false);
	}
	
	/**
	 * Scans the service's numbered JVM options for a ts.server.host definition, falling back to
	 * config.xml, and formats the result for display.
	 */
	private String getIPServidor() {
		if (entorno == ENV.LINUX) return "";
		
		String theServer=null;
		try{
			logger.info("getIPServidor. Intentamos recuperar la ip del servidor ");
			// Reads "JVM Option Number 0", 1, 2 and so on until read_reg returns null, which also
			// happens on any registry error.
			for(int i=0;;){
				String val=read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters","JVM Option Number "+(i++));
				logger.info("getIPServidor. val recuperado " + val);
				if(val==null) {
					logger.info("getIPServidor. IP Recuperada " + theServer);
					break;
				}
				// The last matching option wins and the text after its first "=" is kept, so
				// "-Dts.server.host=host1" yields "host1".
				if(val.indexOf("-Dts.server.host")!=-1){
					String[] tr = val.split("=");
					theServer=tr[1];
				}
			}
		}catch(Exception e1){
			logger.error("getIPServidor. Error recuperando la ip del servidor " + e1);
			theServer=null;
		}
		
		if (theServer == null) {
			theServer = getAPIName();
		}
		
		return theServer != null ? "Servidor: " + theServer: "";
	}
	
	/**
	 * Returns a label for the installed variant, checked in order: multicast flag, contingency
	 * token file, registry TIPO code, then the older detection in discoverOldModel.
	 */
	private static String getAPIFlavour() {
		String eltipo = null;
		
		if (isMulticast() ) {
			return "Multicast";
		}
		String memoria = "";
		File token = new File(TOKEN_PATH);
		if ( token.exists() )
			return "API CS Cliente. Modo Contingencia";
		try {
			// Falls back to the 32-bit view of the software key when the native one has no TIPO
			// value.
			eltipo = read_reg("SOFTWARE\\APIService","TIPO");
			if ( eltipo == null ) {
				eltipo = read_reg("SOFTWARE\\Wow6432Node\\APIService","TIPO");
			}
		}catch(Exception e1){eltipo=null;}
		
		try {
			if(eltipo!=null && !eltipo.trim().equals("")){
				String mem = read_reg("SOFTWARE\\APIService","MEMORIA");
				// MEMORIA is read only from the native key, so memoria stays empty when TIPO came
				// from the Wow6432Node path.
				if ( mem != null && !mem.equals("")  ) {
					memoria = mem;
				}
				// Codes 1 to 7 map to fixed labels; another number falls through and the raw TIPO
				// text is returned, and a non-numeric TIPO throws and yields "-".
				switch (Integer.parseInt(eltipo)) {
					case 1:
						return "API STD APP (" + memoria + ")";
					case 2: 
						return "API STD SRV (" + memoria + ")";
					case 3: 
						return "API TS (" + memoria + ")";
					case 4: 
						return "API CS ADM SRV (" + memoria + ")";
					case 5: 
						return "API CS ADM APP (" + memoria + ")";
					case 6: 
						return "API CS CLI SRV (" + memoria +  ")";
					case 7: 
						String s = "API CS CLI APP (" + memoria + ")";
						return s;
				}
					
			}
		}catch (Exception e) {
			return "-";
		}
		// Reached with an empty TIPO or an unmapped number; only the empty case triggers the older
		// detection.
		if ( eltipo==null || eltipo.equals("") ) {
			return discoverOldModel();
		}else 
			return eltipo;
	}
	
	private static String getAPIVersion() {
		String ret = readFile("../conf/API_VERSION.TXT");

		return ret;
	}
	
	/**
	 * Unlike readFromFile, returns "" for a missing or empty file and null only on a read error.
	 */
	public static String readFile(String fileName) {
		
		try {
			String vacio = "";
			FileInputStream stream = null;
			
			try {
				stream = new FileInputStream(fileName);
			} catch (FileNotFoundException e) {
				return vacio;
			}
			BufferedReader bufRead = new BufferedReader(new InputStreamReader(stream));
			
			StringBuffer strb = new StringBuffer();
			
			String line = null;
			
			while( ( line = bufRead.readLine()) != null ) {
				strb.append(line);
			}
			bufRead.close();
			if (strb.length()==0) {
				return vacio;
			}
			return strb.toString();
		}  catch (Exception e) {
			logger.error("Error en readFile. " + e);
			return null;
		}

	}

	
	/**
	 * Used when no TIPO code exists: decides the variant from the service registration, or from
	 * API.exe when no service is registered.
	 */
	private static String discoverOldModel() {
		String value = null;
		String memoria = "";

		ArrayList prms = new ArrayList();
		
		try {
			value = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService","DisplayName");
			
			if(value== null || value.equals("")) {
				
				// Compares the MD5 of API.exe with each sized copy and returns the first match;
				// any missing copy makes createHash throw, and the catch returns "-".
				if(new File("API.exe").exists()) {
					String api 			= createHash("API.exe");
					String api_64 		= createHash("API_64.exe");
					String api_128 		= createHash("API_128.exe");
					String api_256 		= createHash("API_256.exe");
					String api_512 		= createHash("API_512.exe");
					String api_1024 	= createHash("API_1024.exe");
					String api_ser_64 	= createHash("API_SERVIDOR_64.exe");
					String api_ser_128 	= createHash("API_SERVIDOR_128.exe");
					String api_ser_256 	= createHash("API_SERVIDOR_256.exe");
					String api_ser_512 	= createHash("API_SERVIDOR_512.exe");
					String api_ser_1024 = createHash("API_SERVIDOR_1024.exe");
					if(api != null && !api.equals("")){
						if(api.equals(api_64)) return "API STD APP (64)";
						if(api.equals(api_128)) return "API STD APP (128)";
						if(api.equals(api_256)) return "API_STD_APP (256)";
						if(api.equals(api_512)) return "API_STD_APP (512)";
						if(api.equals(api_1024)) return "API_STD_APP (1024)";
						if(api.equals(api_ser_64)) return "API CS ADM APP (64)";
						if(api.equals(api_ser_128)) return "API CS ADM APP (128)";
						if(api.equals(api_ser_256)) return "API CS ADM APP (256)";
						if(api.equals(api_ser_512)) return "API CS ADM APP (512)";
						if(api.equals(api_ser_1024)) return "API CS ADM APP (1024)";
						else return "-";
					}else return "-";
				} else return "-";
					
			
			} else {
				// Collects every numbered JVM option, trimmed, until the first missing one.
				int i=0;
				for(;;){
					String val = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters","JVM Option Number "+(i++));
					if(val==null) break;
					prms.add(val.trim());
				}
				// Only exact -Xms options of 128, 256, 512 or 1024 megabytes are recognised;
				// anything else leaves memoria empty, giving labels such as "API TS ()".
				if (prms.indexOf("-Xms128m") != -1) {
					memoria = "128";
				} else if (prms.indexOf("-Xms256m") != -1) {
					memoria = "256";
				} else if (prms.indexOf("-Xms512m") != -1) {
					memoria = "512";
				} else if (prms.indexOf("-Xms1024m") != -1) {
					memoria = "1024";
				}

				// The cliente.servidor flag splits CS variants from the others, and the acceso.ts
				// flag then picks ADM SRV versus CLI SRV, or TS versus STD SRV.
				if(prms.indexOf("-Dereceita.cliente.servidor=true")!=-1){
					if(prms.indexOf("-Dereceita.acceso.ts=true")!=-1){
						return "API CS ADM SRV (" + memoria + ")";
					}else return "API CS CLI SRV (" + memoria +  ")";
				}else if(prms.indexOf("-Dereceita.acceso.ts=true")!=-1){
					return  "API TS (" + memoria + ")";
				}else return "API STD SRV (" + memoria + ")";
			}
		} catch (Exception e) {
			logger.error("Error en discoverOldModel. " + e);
			return "-";
		}
		
	}
	
	/**
	 * Feeds the file byte by byte into MD5 and returns the digest as Base64, so equal strings mean
	 * byte-identical files.
	 */
	private static String createHash(String file) throws Exception {
		   MessageDigest md = MessageDigest.getInstance("MD5");

		   BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
		   int theByte = 0;
		   while((theByte  = in.read()) != -1) {
		        md.update((byte) theByte );

		   }
		   in.close();

		   byte[] theDigest = md.digest();

		   return Base64.getEncoder().encodeToString(theDigest);
	}

	/**
	 * Reads a string value under HKEY_LOCAL_MACHINE and trims it; any exception, such as a missing
	 * key or value, is logged and turned into null, which callers use as "not present".
	 */
	private static String read_reg(String path, String attr){
   	 	String str=null;
   	 	try{
   	 		Regor regor = new Regor();
   	 		Key key = regor.openKey(Regor.HKEY_LOCAL_MACHINE, path, Regor.KEY_READ);
   	 		str=new String(regor.readValue(key, attr)).trim();
   	 		regor.closeKey(key);
   	 	}catch(Exception e){
   	 		logger.error("Error en read_reg. " + e);
   	 		return null;
   	 	}
   	 	return str;
	} 
	
	/**
	 * Probes the server on localhost at the configured port; true only when the reply is "ok".
	 */
	public  boolean diagnosisAPI() {
		 	Socket socket = null;
		    DataOutputStream os = null;
		    DataInputStream is = null;
		    try {
		      // A refused connection returns false at once, before any streams exist.
		      socket = new Socket("localhost", getAPIPort());
		      os = new DataOutputStream(socket.getOutputStream());
		      is = new DataInputStream(socket.getInputStream());
		    } catch (Exception e) {
		    	return false;
		    }
		    if (socket != null && os != null && is != null) {
		    try {
		    	os.writeBytes("<diagnosis>\n");
		    	os.flush();
		    	StringBuffer strb = new StringBuffer();
 				String responseLine;
 				// Reads until the server closes the connection, concatenating lines without
 				// separators, so a reply of "ok" followed by close gives true, as would "o" and
 				// "k" on two lines.
 				while ((responseLine = is.readLine()) != null) {
		    	  strb.append(responseLine);
 				}
 				if(strb.toString().equals("ok")) {
		    	  return true;
 				}
		    } catch (Exception e) {
		    	// any communication failure counts as the server being down
		    } finally {
		    	try {
					os.close();
					is.close();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		    } 
		    return false;
		}

	
	/**
	 * Background loop that repaints the status once a second for the life of the process,
	 * independent of the start and stop buttons.
	 */
	public static class Monitor extends Thread {
		ControlGrafico cg=null;
		public Monitor(ControlGrafico cg){
			this.cg = cg;
		}
		public void run(){
			for(;;){
				try{
					if(cg.diagnosisAPI()){
						// pintarLevantado leaves the icon alone, so the green icon is set
						// separately here.
						cg.pintarLevantado("Activo");
						cg.pintaIcono(Color.GREEN);
					}else{
						cg.pintarParado();
					}
				}catch(Exception e){
					logger.error("Error : " + e.toString());
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
