/*
 * Shows a small always-on-top window and a tray icon that report whether a local API process
 * answers a diagnosis request on a socket, and lets the user start or stop that process. main
 * first probes the API, builds the window, starts the API if it was down, paints the result, then
 * hands off to the Monitor thread, which re-probes and repaints every second. Starting and
 * stopping go through init.d scripts on Linux and through an executable or a registered service on
 * Windows. Both then poll diagnosisAPI for about ten seconds. The window's labels describe the
 * installed variant, read from a token file, the registry, service JVM options or file hashes.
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

import sun.misc.BASE64Encoder;

public class ControlGrafico {

    /**
     * Only two values exist, so any operating system whose name lacks WINDOWS takes the Linux
     * paths.
     */
    private enum ENV {WINDOWS, LINUX}
    
	JFrame frame = null;
    private static final int ANCHO = 250;
    private static final int ALTO = 300;
	/**
	 * Relative path, resolved against the working directory; its presence alone makes
	 * getAPIFlavour report contingency mode.
	 */
	public static final String TOKEN_PATH = "../conf/tokenClienteServidor.txt";
	TrayIcon trayIcon = null;
	JButton btnLevantar = null;
	JButton btnTirar = null;
	Label label = null;
	/**
	 * Set only by startServer when it falls back to the Windows service, so stopServer uses net
	 * stop only if this run started the API that way.
	 */
	private boolean isAPIReg = false;
    /**
     * Computed once at class load from os.name, upper-cased so the match ignores case.
     */
    private static ENV entorno = (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")!=-1) ? ENV.WINDOWS : ENV.LINUX;

	/**
	 * paintWindow must run before startServer or either painter, because those touch the buttons
	 * and label that initialize creates. When the API is down, startServer blocks for up to about
	 * ten seconds before the window shows its state.
	 */
	public static void main(String[] args) {
		SimpleLog.write("APIMonitor. main()");
        ControlGrafico cg = new ControlGrafico();
        boolean up = false;
        up = cg.diagnosisAPI();
        cg.paintWindow();
        if(!up){
        	cg.startServer();
        }
        if(up){
        	cg.pintarLevantado("Activo");
        }else{
        	cg.pintarParado();
        }
		SimpleLog.write("done ");
		Monitor m = new Monitor(cg);
		m.start();
	}

	/**
	 * Builds the frame, switches its close action from the EXIT_ON_CLOSE set in initialize to
	 * hiding, and wires the tray. Minimising also hides the frame, so the tray icon is the way to
	 * bring it back.
	 */
	private void paintWindow(){
		SimpleLog.write("Inicio APIMonitor");
		initialize();
		frame.setAlwaysOnTop(true);
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowIconified(WindowEvent e) {
				frame.setVisible(false);
			}
		});
		if (SystemTray.isSupported()) {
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

				// Places the frame up and to the left of the click so it sits above the tray. For
				// example, a click at (1900, 1060) puts the frame's corner at (1650, 742), using
				// the 250x300 size plus 18 pixels. pack uses the preferred size set in initialize.
				public void mousePressed(MouseEvent e) {
					Point puntoenclick = e.getLocationOnScreen();
					frame.setLocation(puntoenclick.x-ANCHO, puntoenclick.y-(ALTO+18));
					frame.pack();
					frame.setVisible(true);
					frame.validate();
				}

				public void mouseReleased(MouseEvent e) {
				}
			};
			// Exit stops the API before leaving, and the JVM exits even if stopping throws.
			ActionListener exitListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						stopServer();
					} catch (Exception ee) {
						SimpleLog.write("Error actionPerformed " + ee);
					}
					System.exit(0);
				}
			};
			PopupMenu popup = new PopupMenu();
			MenuItem defaultItem = new MenuItem("Exit");
			defaultItem.addActionListener(exitListener);
			popup.add(defaultItem);
			// trayIcon is created only when the tray is supported. pintarParado, startServer and
			// Monitor paint it through pintaIcono, only when it exists.
			trayIcon = new TrayIcon(createImage(Color.GREEN), "API Monitor", popup);
			trayIcon.setImageAutoSize(true);
			trayIcon.addMouseListener(mouseListener);
			try {
				tray.add(trayIcon);
			} catch (AWTException e) {
				System.err.println("Error: " + e);
			}
		} else {
			SimpleLog.write("EL sistema no soporta notificaciones de aviso");
		}
		// si arranca la api es que esta todo correcto
		btnLevantar.setEnabled(false);
		btnTirar.setEnabled(true);
	}

	/**
	 * After issuing the stop, polls diagnosisAPI up to eleven times with one-second pauses. If the
	 * API still answers on the eleventh check it returns without repainting, and the Monitor
	 * thread updates the window on its next cycle.
	 */
	private void stopServer(){
		if (entorno == ENV.LINUX) {
			try {
				Runtime.getRuntime().exec("/etc/init.d/api stop");
			}  catch (java.io.IOException e) {
				SimpleLog.write("Error durante la detencion del demonio linux de la API"+e);
                e.printStackTrace(); 
			} 
		} else {
			// Without the service flag, the API is assumed to be a plain process and is asked to
			// stop over its own socket.
			if (isAPIReg) {
				Runtime rt = Runtime.getRuntime();
				Process ps = null;
				try {
					ps = rt.exec("net stop APIService");
				} catch (IOException e) {
					SimpleLog.write("isapireg Error durante la detencion del demonio linux de la API"+e);
	                e.printStackTrace(); 
				}
			} else {
				privatePile();
			}
		}
		int i = 0;
		String estado = "Detenido";
		while (diagnosisAPI()) {
			if (i == 10) {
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
	 * Stopped state: only Iniciar is enabled, the label turns red and the tray icon turns red.
	 */
	private void pintarParado() {
		btnLevantar.setEnabled(true);
		btnTirar.setEnabled(false);
		label.setForeground(Color.RED);
		label.setText("Detenido");
		pintaIcono(Color.RED);
	}

	/** Without a system tray there is no icon to paint. */
	private void pintaIcono(Color c) {
		if (trayIcon != null)
			trayIcon.setImage(createImage(c));
	}

	/**
	 * On Windows, an API.exe in the working directory is launched directly; otherwise the
	 * APIService service is started and remembered via isAPIReg. It then polls the API the same
	 * way stopServer does.
	 */
	public void startServer(){
		if (entorno == ENV.LINUX) {
			try {
				SimpleLog.write("Entorno Linux. Intentamos levantar el demonio");
				Runtime.getRuntime().exec("/etc/init.d/api start");
			} catch (IOException e) {
				SimpleLog.write("Error en el levantado del demonio linux de la API " + e);
				e.printStackTrace();
			}
		}else{
			try{
				File f = new File("API.exe");
				if (f.exists()) {
					Runtime.getRuntime().exec("cmd /C start API.exe");
				}else {
					Runtime.getRuntime().exec("cmd /C net start APIService");
					isAPIReg = true;
				}
			}catch (Exception e) {
				System.err.println("Error en arranque " + e);
			}
		}

		int i = 0;
		String estado = "Activo";
		// Up to eleven probes with ten one-second sleeps between them. The first successful probe
		// leaves estado as Activo; failing at i == 10 turns it to Detenido.
		while (true) {
			SimpleLog.write("start server while " + i);
			if (diagnosisAPI()) {
				break;
			}
			if (i == 10) {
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
		if (estado.equals("Activo")) {
			pintaIcono(Color.GREEN);
		} else {
			pintaIcono(Color.RED);
		}
		// Called in both outcomes, so a failed start shows Detenido in blue with Detener enabled
		// until the Monitor's next probe repaints it as stopped.
		pintarLevantado(estado);
	}

	/**
	 * Running state: only Detener is enabled and the label turns blue. The tray icon is left to
	 * the caller.
	 */
	private void pintarLevantado(String estado) {
		btnLevantar.setEnabled(false);
		btnTirar.setEnabled(true);
		label.setForeground(Color.BLUE);
		label.setText(estado);
	}

	/**
	 * leer de config.xml en la carpeta /conf la linea que contiene el puerto
	 * @return puerto configurado o si hay error 4444 como valor por defecto
	 */
	public int getAPIPort(){
		// Every failure falls back to 4444: a missing or empty file makes datos null and getBytes
		// throw, and a non-numeric value makes parseInt throw. The file must be in the
		// java.util.Properties XML format.
		try {
			String datos = readFromFile("..\\conf\\config.xml");
			Properties propiedades=new Properties();
			propiedades.loadFromXML(new ByteArrayInputStream(datos.getBytes()));
			String str = propiedades.getProperty("server.port");
			if (str == null) {
				SimpleLog.write("diagnosisAPI. getAPIPort returning 4444");
				return 4444;
			}
			SimpleLog.write("diagnosisAPI. getAPIPort returning " +  str);
			return Integer.parseInt(str);
		} catch (Exception e) {
			SimpleLog.write("diagnosisAPI. getAPIPort exceptio returning 4444 " +  e);
			return 4444;
		}
	}


	/**
	 * Same parsing as getAPIPort, but any failure or a missing key gives null, which getIPServidor
	 * treats as no server name.
	 */
	public String getAPIName() {
		try {
			String datos = readFromFile("..\\conf\\config.xml");
			Properties propiedades=new Properties();
			propiedades.loadFromXML(new ByteArrayInputStream(datos.getBytes()));
			return propiedades.getProperty("ts.server.host");
		} catch (Exception e) {
			SimpleLog.write("diagnosisAPI. getAPIPort exceptio returning 4444 " +  e);
			return null;
		}
	}

	/**
	 * Lines are joined with no separator between them. Both an empty file and any read error
	 * return null, so callers cannot tell them apart.
	 */
	public static String readFromFile(String fichero) {
		try{
			// Create object of FileReader
			FileReader input = new FileReader(fichero);
			// Instantiate the BufferedReader Class
			BufferedReader bufRead = new BufferedReader(input);
			// Variable to hold the one line data
			String line;
			// Read file line by line and join the lines
			StringBuffer strb = new StringBuffer();
			while ((line = bufRead.readLine()) != null) {
				strb.append(line);
			}
			// Close the buffer reader
			bufRead.close();
			if (strb.length()==0){
				return null;
			}
			return strb.toString();
		}catch(Exception e){
			return null;
		}
	}

	/*
	* Trato de devolver el servidor de la api
	*/
	private String getIPServidor() {
		// On Linux the label stays empty and neither the registry nor config.xml is read.
		if (entorno == ENV.LINUX) {
			return "";
		}
		String theServer = null;
		try {
			SimpleLog.write("getIPServidor. Intentamos recuperar la ip del servidor ");
			int i = 0;
			// lee todas las JVM_OPTIONS hasta que no hay mas valores
			while (true) {
				// Options are read by consecutive index from 0 until one is missing, so a gap in
				// the numbering ends the scan early.
				String val = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters", "JVM Option Number "+(i++));
				SimpleLog.write("getIPServidor. val recuperado " + val);
				if (val == null) {
					SimpleLog.write("getIPServidor. IP Recuperada " + theServer);
					break;
				}
				// The last matching option wins, and the host is the text between the first and
				// second '='. For example, -Dts.server.host=host1 gives host1.
				if (val.indexOf("-Dts.server.host")!=-1) {
					String[] tr = val.split("=");
					theServer = tr[1];
				}
			}
		} catch (Exception e1) {
			SimpleLog.write("getIPServidor. Error recuperando la ip del servidor " + e1);
			theServer = null;
		}
		// Falls back to ts.server.host in config.xml when the registry gives nothing; the label
		// gets a Servidor: prefix only when a name was found.
		if (theServer == null) {
			theServer = getAPIName();
		}
		return theServer!=null ? "Servidor: "+theServer : "";
	}

	/**
	 * Obtenemos el tipo de API y la memoria que genera el instalador
	 * si esta disponible en el registro; si no, se determina por el modelo antiguo
	 */
	private static String getAPIFlavour() {

		// Resolution order: the token file, then TIPO under the 32-bit key, then under
		// Wow6432Node, then the old-model detection.
		String eltipo = null;
		String memoria = "";

		File token = new File(TOKEN_PATH);
		if (token.exists()) {
			return "API CS Cliente. Modo Contingencia";
		}

		try {
			// 32 bits path doesn't exist -> check 64bits path -> old model && error check -> doesn't exist any model
			eltipo = read_reg("SOFTWARE\\APIService", "TIPO");
			if (eltipo == null) {
				eltipo = read_reg("SOFTWARE\\Wow6432Node\\APIService", "TIPO");
			}
		} catch (Exception e1) {
			eltipo = null;
		}
		// "1" = stand alone applet
		// "2" = stand alone server
		// "3" = terminal server
		// "4" = servidor del C/S
		// "5" = applet de C/S
		// "6" = servidor de C/S externo
		// "7" = applet de C/S externo
		try {
			if (eltipo != null && !eltipo.trim().equals("")) { /*if detect that TIPO regkey exists*/

				// MEMORIA is read only from the 32-bit key, even when TIPO came from Wow6432Node,
				// so memoria may stay empty. For example, TIPO 3 with MEMORIA 512 gives API TS
				// (512).
				String mem = read_reg("SOFTWARE\\APIService", "MEMORIA");
				if (mem != null && !mem.equals("")){
					memoria = mem;
				}
				// A non-numeric TIPO makes parseInt throw and the method returns "-". A numeric
				// TIPO outside 1 to 7 falls out of the switch.
				switch (Integer.parseInt(eltipo)) {
					case 1: {
						return "API STD APP (" + memoria + ")";
					}
					case 2: {
						return "API STD SRV (" + memoria + ")";
					}
					case 3: {
						return "API TS (" + memoria + ")";
					}
					case 4: {
						return "API CS ADM SRV (" + memoria + ")";
					}
					case 5: {
						return "API CS ADM APP (" + memoria + ")";
					}
					case 6: {
						return "API CS CLI SRV (" + memoria + ")";
					}
					case 7: {
						String s = "API CS CLI APP (" + memoria + ")";
						return s;
					}
				}
			}
		} catch (Exception e) {
			return "-"; // si hay cualquier problema, sacamos unknown
		}

		// Reached with a non-empty TIPO only when it was numeric but unmatched, so that raw value
		// is shown as it is.
		if (eltipo != null && !eltipo.equals("")) {
			return eltipo;
		} else { // tratar modelo antiguo
			return discoverOldModel();
		}
	}

	private static String getAPIVersion() {
		return readFile("../conf/API_VERSION.TXT");
	}

	/**
	 * Unlike readFromFile, a missing or empty file gives an empty string, and only other read
	 * errors give null, which the label shows as the text null.
	 */
	public static String readFile(String fileName) {
		try{
			String vacio = "";
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(fileName);
			} catch (FileNotFoundException e) {
				return vacio;
			}
			BufferedReader bufRead = new BufferedReader(new InputStreamReader(stream));
			String line;
			StringBuffer strb = new StringBuffer();
			while ((line = bufRead.readLine()) != null) {
				strb.append(line);
			}
			bufRead.close();
			if (strb.length() == 0) {
				return vacio;
			}
			return strb.toString();
		}catch(Exception e){
			return null;
		}
	}

	/*
	* Determinamos que tipo de API es por los parametros del servicio o por su hash
	*/
	private static String discoverOldModel() {
		String value = null;
		String memoria = "";
		ArrayList prms = new ArrayList();
		try {
			// A readable DisplayName for the service selects detection by JVM options; otherwise
			// the variant is inferred from executable hashes.
			value = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService", "DisplayName");
			if (value != null && !value.equals("")) {
				// si esta disponible cargar los argumentos
				int i = 0;
				while (true) {
					String val = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters", "JVM Option Number " + (i++));
					if (val == null) {
						break;
					}
					prms.add(val.trim());
				}
				// The first -Xms value found in the order 128, 256, 512, 1024 sets the memory.
				// Options are trimmed, so only an exact option matches. For example, options
				// -Xms256m and -Dereceita.acceso.ts=true without the cliente.servidor flag give
				// API TS (256).
				if (prms.indexOf("-Xms128m") !=-1) {
					memoria = "128";
				} else if (prms.indexOf("-Xms256m") !=-1) {
					memoria = "256";
				} else if (prms.indexOf("-Xms512m") !=-1) {
					memoria = "512";
				} else if (prms.indexOf("-Xms1024m") !=-1) {
					memoria = "1024";
				}

				if (prms.indexOf("-Dereceita.cliente.servidor=true") !=-1) {
					if (prms.indexOf("-Dereceita.acceso.ts=true") !=-1) {
						return "API CS ADM SRV (" + memoria + ")";
					} else {
						return "API CS CLI SRV (" + memoria + ")";
					}

				} else {
					if (prms.indexOf("-Dereceita.acceso.ts=true") !=-1) {
						return "API TS (" + memoria + ")";
					} else {
						return "API STD SRV (" + memoria + ")";
					}
				}
			} else { // determino por hash en windows
				// All eleven hashes are computed before any comparison, so if any one of these
				// files is missing, createHash throws and the method returns "-".
				if (!new File("API.exe").exists())
					return "-";
				// detectar por el hash MD5
				String api, api_64, api_128, api_256, api_512, api_1024, api_ser_64, api_ser_128, api_ser_256, api_ser_512, api_ser_1024;
				api = createHash("API.exe");
				api_64 = createHash("API_64.exe");
				api_128 = createHash("API_128.exe");
				api_256 = createHash("API_256.exe");
				api_512 = createHash("API_512.exe");
				api_1024 = createHash("API_1024.exe");
				api_ser_64 = createHash("API_SERVIDOR_64.exe");
				api_ser_128 = createHash("API_SERVIDOR_128.exe");
				api_ser_256 =  createHash("API_SERVIDOR_256.exe");
				api_ser_512 = createHash("API_SERVIDOR_512.exe");
				api_ser_1024 = createHash("API_SERVIDOR_1024.exe");
				if (api == null || api.equals(""))
					return "-";
				else if (api.equals(api_64))
					return "API STD APP (64)";
				else if (api.equals(api_128))
					return "API STD APP (128)";
				else if (api.equals(api_256))
					return "API_STD_APP (256)";
				else if (api.equals(api_512))
					return "API_STD_APP (512)";
				else if (api.equals(api_1024))
					return "API_STD_APP (1024)";
				else if (api.equals(api_ser_64))
					return "API CS ADM APP (64)";
				else if (api.equals(api_ser_128))
					return "API CS ADM APP (128)";
				else if (api.equals(api_ser_256))
					return "API CS ADM APP (256)";
				else if (api.equals(api_ser_512))
					return "API CS ADM APP (512)";
				else if (api.equals(api_ser_1024))
					return "API CS ADM APP (1024)";
				else
					return "-";
			}
		} catch (Exception e) {
			return "-";
		}
	}

	/**
	 * Feeds the file to MD5 one byte at a time and returns the digest as Base64 text, so two files
	 * compare equal exactly when their digests match.
	 */
	private static String createHash(String file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
		int theByte = 0;
		while ((theByte = in.read()) != -1) {
			md.update((byte) theByte);
		}
		in.close();
		byte[] theDigest = md.digest();
		return new BASE64Encoder().encode(theDigest);
	}

	/**
	 * Leer con Regor setting del registro
	 */
	private static String read_reg(String path, String attr) {
		// Opens the key under HKEY_LOCAL_MACHINE with the at.jta Regor library. Any exception,
		// including a missing key or value, becomes null.
		String str = null;

		try {
			Regor obj = new Regor();
			Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
			// trim also removes trailing control characters such as NUL, since String.trim strips
			// every character up to a space.
			str = new String(obj.readValue(key, attr)).trim();
			obj.closeKey(key);

			return(str);
		}
		catch(Exception e) {
			return(null);
		}
	}

	/**
	 * Connects to the configured port on localhost, sends a <diagnosis> line, and concatenates
	 * every reply line until the peer closes the stream. Only a reply that joins to exactly ok
	 * counts as up. For example, lines o and k would also join to ok.
	 */
	public boolean diagnosisAPI(){

		SimpleLog.write("diagnosisAPI. entrada");
		
    	Socket socket = null; 
        DataOutputStream os = null; 
        DataInputStream is = null; 
        try {
            socket = new Socket("localhost", getAPIPort()); 
            os = new DataOutputStream(socket.getOutputStream()); 
            is = new DataInputStream(socket.getInputStream()); 
        } catch (Exception e) { 
        	SimpleLog.write("Error en diagnosis "+e);
            return false;
        } 
        
        // All three are non-null whenever the try above finished, because a failure there has
        // already returned false.
        if (socket != null && os != null && is != null) { 
            try { 
            	SimpleLog.write("diagnosisAPI. e");
                os.writeBytes("<diagnosis>" + "\n"); 
                SimpleLog.write("diagnosisAPI. diagnosis enviada");
                os.flush(); 
                String responseLine; 
    			StringBuffer strb = new StringBuffer();
         	 	// The loop ends only at end of stream, so the probe waits as long as the API keeps
         	 	// the connection open.
         	 	while ((responseLine = is.readLine()) != null) {
         	 		strb.append(responseLine);         	 		
         	 	}
         	 	SimpleLog.write("diagnosisAPI. retorna: "+strb.toString());
         	 	if(strb.toString().equals("ok")) return true; 
            } catch (Exception e) { 
            	SimpleLog.write("diagnosisAPI. error: "+e);
            	return false;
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
        SimpleLog.write("diagnosisAPI. fin: ");
        return false;
    }
	/**
	 * Polls once per second for the life of the process and repaints from each result. Exceptions
	 * are logged so that one failed cycle does not end the loop.
	 */
	public static class Monitor extends Thread {
		ControlGrafico cg = null;

		public Monitor(ControlGrafico cg) {
			this.cg = cg;
		}
		public void run(){
			while (true) {
				try {
					// Each cycle opens a new socket through diagnosisAPI, which also rereads
					// config.xml for the port.
					if (cg.diagnosisAPI()) {
						cg.pintarLevantado("Activo");
						cg.pintaIcono(Color.GREEN);
					} else {
						cg.pintarParado();
					}
				}
				catch(Exception e){
					SimpleLog.write(e.toString());
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Paints a solid circle on a 32x32 transparent image, so the tray shows a coloured dot with
	 * clear corners.
	 */
	public Image createImage(Color c) {
		BufferedImage i = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) i.getGraphics();
		g2.setColor(c);
		g2.fill(new Ellipse2D.Float(0, 0, i.getWidth(), i.getHeight()));
		g2.dispose();
		return i;
	}

	/**
	 * Uses a null layout, so every component is placed with absolute bounds inside the 250x300
	 * frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(null);

		//iniciar
		btnLevantar = new JButton("Iniciar");
		btnLevantar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				startServer();
			}
		});
		btnLevantar.setBounds(29, 205, 89, 23);
		frame.getContentPane().add(btnLevantar);

		// parar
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

		// Shared with the painters, which change its text and colour as the probed state changes.
		label = new Label("Activo");
		label.setBounds(128, 48, 54, 22);
		panel.add(label);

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

		// Computing the flavour and version here reads the registry and may hash executables, so
		// on Windows this runs while the window is still being built.
		Label label_2 = entorno == ENV.WINDOWS ? new Label(getAPIFlavour() + " " + getAPIVersion()) : new Label("LINUX");
		label_2.setForeground(Color.BLACK);
		label_2.setFont(new Font("Verdana", Font.PLAIN, 12));
		label_2.setBounds(10, 45, 200, 33);
		frame.getContentPane().add(label_2);

		Label label_3 = new Label(getIPServidor());
		label_3.setForeground(Color.BLACK);
		label_3.setFont(new Font("Verdana", Font.PLAIN, 12));
		label_3.setBounds(10, 70, 200, 33);
		frame.getContentPane().add(label_3);

		frame.setPreferredSize(new Dimension(ANCHO,ALTO));
		
		frame.setResizable(false);
	}




	/**
	 * Sends a fixed command line to the API's socket and keeps the connection open for a second
	 * before closing it. Failures only print, and stopServer confirms the result by polling.
	 */
	public void privatePile() {
		Socket socket = null;
		DataOutputStream os = null;
		SimpleLog.write("Cerrandose");
		try {
			socket = new Socket("localhost", getAPIPort());
			os = new DataOutputStream(socket.getOutputStream());
			os.writeBytes("<chokeyourselfprivatepile>" + "\n");
			os.flush();
			SimpleLog.write("cerrado");
			Thread.sleep(1000);
		} catch (Exception e) {
			System.err.println(e);
		} finally{
			try {
				// la conexion puede no haberse abierto
				if (os != null) os.close();
				if (socket != null) socket.close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}
}
