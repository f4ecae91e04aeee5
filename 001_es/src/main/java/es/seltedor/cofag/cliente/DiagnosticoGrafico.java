/*
 * A Swing window from which the user runs network and API diagnostics and statistics on background
 * threads, reads their output in a coloured text pane, opens or emails the resulting report,
 * restarts the API, launches a remote-support executable and switches the API between local and
 * remote mode. The mode is kept in two places that must agree: the token file at TOKEN_PATH and
 * the label of the mode button. actionPerformed reads the label to decide which way to switch,
 * creates or deletes the file, restarts the API and then relabels the button. Windows registry
 * values under HKEY_LOCAL_MACHINE, read through read_reg, decide whether the mode toggle is
 * enabled at all.
 */
package es.seltedor.cofag.cliente;

import at.jta.Key;
import at.jta.Regor;

import es.seltedor.cofag.api.crypto.util.CryptoUtil;
import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.transport.mail.EMailConnector;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DiagnosticoGrafico extends JFrame implements ActionListener {
	/**
	 * Each label names the action the button will take, so REMOTE_MODE text means the API is in
	 * remote mode with no token file, and LOCAL_MODE text means the token file exists.
	 */
	private static final String REMOTE_MODE = "Pasar a modo local"; 
	private static final String LOCAL_MODE = "Pasar a modo remoto";
	/**
	 * The path is relative to the working directory, and only the file's existence matters:
	 * present means local mode, absent means remote mode.
	 */
	public final static  String TOKEN_PATH = "../conf/tokenClienteServidor.txt";

	/**
	 * Static and public, so code outside this instance can reach it; it is reset to empty at the
	 * start of every diagnosis run.
	 */
	public static String informeStatico;
	private JButton diagButton = new JButton("Diagnostico");
	private JButton statsButton = new JButton("Estadísticas");
	private JButton reinicioAPI = new JButton("Reiniciar eReceita");
	private JButton verInforme = new JButton("Ver informe");
	private JButton enviarInforme = new JButton("Enviar informe");
	
	private JButton remotoColegio = new JButton("Remoto Colegio");
	private JButton modoContingencia = new JButton(REMOTE_MODE);
	
	private ColorPane textArea = new ColorPane();
	private JScrollPane scrollPane = new JScrollPane(textArea);
	/**
	 * Filled in the constructor from the runtime name; on Linux the close handler uses it to kill
	 * this process.
	 */
	private String processId = null; 
	
	/**
	 * Set once when the class loads; it stays null if the registry lookup fails, because read_reg
	 * then returns null instead of throwing.
	 */
	public static String tipoAPI = null;
	
	static{
		try {
			tipoAPI = read_reg("SOFTWARE\\APIService","TIPO");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	public DiagnosticoGrafico(){
		JPanel panel = new JPanel();
		JPanel infoPanel = new JPanel();
		infoPanel.add(verInforme);
		infoPanel.add(enviarInforme);
		// The report buttons start disabled; the diagnosis handler disables them again and hands
		// them to DiagControlThread.
		verInforme.setEnabled(false);
		enviarInforme.setEnabled(false);
		
		setResizable(false);
		
		textArea.setFont(new java.awt.Font("Verdana",1,12));
		panel.add(diagButton);
		panel.add(statsButton);
		panel.add(reinicioAPI);
		try {
			// The remote-support and mode buttons are shown only on Windows; elsewhere they still
			// get listeners below but never appear in the window.
			if (Util.getEnv().equals("windows")){
					panel.add(remotoColegio);
					panel.add(modoContingencia);
					contingenciaLogic();
			}
		} catch (APIException e1) {
			e1.printStackTrace();
		}
		
		
		diagButton.addActionListener(this);
		statsButton.addActionListener(this);
		reinicioAPI.addActionListener(this);
		remotoColegio.addActionListener(this);
		modoContingencia.addActionListener(this);
		verInforme.addActionListener(this);
		enviarInforme.addActionListener(this);
				
		scrollPane.setPreferredSize(new Dimension(400, 500));

		
		getContentPane().add(infoPanel, BorderLayout.CENTER);
		
		getContentPane().add(panel,BorderLayout.SOUTH);
		getContentPane().add(scrollPane,BorderLayout.NORTH);
		setTitle("Diagnóstico eReceita");
		setSize(680, 600);
		
		Toolkit toolkit = getToolkit();
        Dimension size = toolkit.getScreenSize();
        // Centres the frame, e.g. a 1920x1080 screen and the 680x600 frame give a location of
        // (620, 240).
        setLocation(size.width/2 - getWidth()/2,
                    size.height/2 - getHeight()/2);
        
        // On common JVMs the runtime name has the form pid@host, so the part before '@' is the
        // process id.
        String idProc = ManagementFactory.getRuntimeMXBean().getName();
        if (idProc!=null && !idProc.equals("")){
        	String[] rt = idProc.split("@");
        	if (rt.length>0){
        		processId = rt[0];
        		System.out.println("ID del proceso "+processId);
        	}
        
        }
        // On Linux with a known pid, closing the window kills this process; otherwise, including
        // Linux with no pid, it calls System.exit(0). If getEnv throws, only the stack trace is
        // printed and the JFrame default close behaviour applies.
        addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.out.println("Cerrando Diagnostico");
				try {
					if (Util.getEnv().equals("linux") && processId!=null){
						System.out.println("matando servicio "+processId);
						executeCommand("kill -9 "+processId);
					} else {
						System.exit(0);
					}
				} catch (APIException e1) {
					e1.printStackTrace();
				}
			}
		});

	}
	
	
	/**
	 * The toggle is enabled only when the registry value TIPO is "6" or "7". Its label is then set
	 * from whether the token file exists, so the button matches the mode left by the last switch.
	 */
	public void contingenciaLogic (){
		String eltipo = read_reg("SOFTWARE\\APIService","TIPO");
		if (eltipo==null || eltipo.trim().isEmpty() || !(eltipo.equalsIgnoreCase("6") || eltipo.equalsIgnoreCase("7")) ){
			modoContingencia.setEnabled(false);
		} else {
			File token = new File(TOKEN_PATH);
			if (token.exists()){					
				modoContingencia.setText(DiagnosticoGrafico.LOCAL_MODE);
			} else {
				modoContingencia.setText(DiagnosticoGrafico.REMOTE_MODE);
			}
		}
				
	}
	
	

	/**
	 * Dispatches on the identity of the clicked button. The version file is read on every click,
	 * although only the diagnosis branch uses it.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		
		String versionAPI = Util.readFileFromClasspath("../conf/API_VERSION.TXT");
		if (source == diagButton) {
			textArea.setText("");
			informeStatico="";
			verInforme.setEnabled(false);
			enviarInforme.setEnabled(false);
			
			textArea.append(Color.black, "\n\n");
			textArea.append(Color.black, "  Inicio Diagnosis. (version API " + versionAPI + "):" + System.getProperty("line.separator"));
			textArea.append(Color.black, "El diagnostico tardará unos segundos en presentarse en pantalla"+ System.getProperty("line.separator"));
			textArea.append(Color.black, "------------------------------------"+ System.getProperty("line.separator"));
			// Repaints the pane synchronously so the header is visible before the thread starts;
			// this handler runs on the event thread, so a normal repaint would wait until it
			// returns.
			textArea.paintImmediately(textArea.getLocation().x, textArea.getLocation().y, textArea.getSize().width, textArea.getSize().height);
			textArea.append(Color.black, "\n\n");
			DiagControlThread dct = new DiagControlThread(textArea, verInforme, enviarInforme);
			dct.start();
			    
					  
        } else if (source == statsButton) {
        
        	textArea.paintImmediately(textArea.getLocation().x, textArea.getLocation().y, textArea.getSize().width, textArea.getSize().height);
        	DiagControlThreadStats dct = new DiagControlThreadStats(textArea);
			dct.start();
            
		} else if (source == verInforme) {
			
			System.out.println("Informe a enviar: " + informeStatico);
			try {
				// On Windows the report opens in the desktop's associated editor. On other systems
				// it opens in gedit when GDMSESSION contains "gnome", otherwise in kedit.
				if (Util.getEnv().equals("windows")){
					if (Desktop.isDesktopSupported()){
						try {
							Desktop.getDesktop().edit(new File("informeLocal.txt"));
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					} else {
						System.err.println("Entorno gráfico no soportado. No se ha podido levantar un editor de texto");
					}
				} else {
					if (System.getenv("GDMSESSION")!=null && System.getenv("GDMSESSION").toLowerCase().indexOf("gnome")!=-1){//Linux gnome
						executeCommand("gedit informeLocal.txt");
					} else {
						executeCommand("kedit informeLocal.txt");						
					}
				}
			} catch (APIException e1) {
				e1.printStackTrace();
			}
		} else if (source == enviarInforme) {
			// The mail body starts with a timestamp line, followed by the report file split on
			// "##", one piece per line, e.g. "a##b" becomes "a\nb\n".
			String informeFichero = Util.readFile("informeCorreo.txt");
			try {
				String pontevedra_mail = Conf.getProperty("mail.pontevedra.to");
				String coruna_mail = Conf.getProperty("mail.coruna.to");
				String ourense_mail = Conf.getProperty("mail.ourense.to");
				String lugo_mail = Conf.getProperty("mail.lugo.to");
				// Each recipient property falls back to a built-in address when it is missing from
				// the configuration.
				if (pontevedra_mail==null)
					pontevedra_mail = "informes@provincia-a.example";
				if (coruna_mail==null)
					coruna_mail = "informes@provincia-b.example";
				if (ourense_mail==null)
					ourense_mail = "informes@provincia-c.example";
				if (lugo_mail==null)
					lugo_mail = "informes@provincia-d.example";
				
		        String certsAliasEquip = Conf.getProperty("certificados.alias.equipo", true);
				String certsKeystoreFile = Conf.getProperty("certificados.keystore.file", true);
				String certsKeystoreType = Conf.getProperty("certificados.keystore.type", true);
				String certsKeystorePass = Conf.getProperty("certificados.keystore.pass", true);
				
				KeyStore keystore = UtilKeyStore.getKeyStore(certsKeystoreFile, certsKeystoreType, certsKeystorePass);
				// The province comes from the ST attribute of the equipment certificate's subject,
				// and the pharmacy code comes from COMMONNAME or CN.
				X509Certificate cer_equipo = (X509Certificate) keystore.getCertificate(certsAliasEquip);
				
		        String[] state = {"ST"};
		        String[] codNacFarm = {"COMMONNAME", "CN"};
		        String provinciaFarmacia = CryptoUtil.getInfoFromSubjectsDN(cer_equipo, state);
		        String codigoNacionalFarmacia = CryptoUtil.getInfoFromSubjectsDN(cer_equipo, codNacFarm);
		        
		        String informe ="Informe realizado el " + Util.getFechaFormatada("dd/MM/yyyy HH:mm", new Date()) + "\n";
		
		        String lineas[] = informeFichero.split("##");
		        for(String linea : lineas){
		        	informe += linea + "\n";
		        }
		        
		        // Any province other than the three matched below, compared without regard to
		        // case, uses the coruna address. A null province throws here and ends in the error
		        // dialog.
		        String correoAenviar = coruna_mail;
		        if (provinciaFarmacia.equalsIgnoreCase("pontevedra")){
		        	correoAenviar =  pontevedra_mail;
		        }else if (provinciaFarmacia.equalsIgnoreCase("ourense")){
		        	correoAenviar =  ourense_mail;
		        }else if (provinciaFarmacia.equalsIgnoreCase("lugo")){
		        	correoAenviar =  lugo_mail;
		        }
		        
		        
				ArrayList<String> dest = new ArrayList<String>();
				System.out.println("Enviamos el correo de informe a "+correoAenviar);
				System.out.println("Contenido del correo "+informe);
				dest.add(correoAenviar);
				EMailConnector.sendSimpleEMail("API", dest,"Informe diagnostico de la farmacia "+codigoNacionalFarmacia, informe);
				// enviar el correo sin adjunto
				JOptionPane.showMessageDialog(this, "El correo se ha enviado con éxito.");
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "No se ha podido enviar el correo.","ERROR",JOptionPane.ERROR_MESSAGE);	
			}
		} else if (source == reinicioAPI) {
	
			// Passing true also restarts the readers; the mode switch below passes false.
			rebootAPI(true);
			
		} else if (source == remotoColegio) {

			try {
				// Starts the executable with ..\remoto as its working directory; its output is not
				// read.
				Runtime.getRuntime().exec("..\\remoto\\REMOTO_ISL.exe",null,new File("..\\remoto\\") ); 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else if (source == modoContingencia) {

			String forma ="";
			String text = modoContingencia.getText();
			
			// Switching to local mode creates the token, restarts the API and relabels the button.
			// If createNewFile throws, none of that happens and forma stays empty. A token that
			// already exists does not stop the restart.
			if (text.equals(REMOTE_MODE)){
				File token = new File(DiagnosticoGrafico.TOKEN_PATH);
				try {
					token.createNewFile();
					rebootAPI(false);
					modoContingencia.setText(DiagnosticoGrafico.LOCAL_MODE);
					forma = " Local. Acepta peticiones con tarjetas enganchadas localmente";
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				// Switching back deletes the token. If the delete fails, no restart or relabel
				// happens, so the label still matches the file that remains.
				File token = new File(DiagnosticoGrafico.TOKEN_PATH);
				boolean res = token.delete();
				if (!res){
					System.out.println("No hemos podido borrar el token de contingencia local");
				} else {
					rebootAPI(false);
					modoContingencia.setText(DiagnosticoGrafico.REMOTE_MODE);
					forma = " Remota. Las peticiones se redirigen al API Sevidor remoto";
				}
			}
			// The message is written even when the switch failed, in which case forma is empty.
			textArea.setText("");
            textArea.append(Color.black, "\n\nLa API trabaja ahora de forma "+forma+"\n\n");
			
		}
		
	}

	/**
	 * Runtime.exec splits the command on whitespace. Standard output is echoed line by line to the
	 * console, so the method returns only after the process closes its output.
	 */
	private static void executeCommand(String command) {
		try {

			Process process = Runtime.getRuntime().exec(command);

			BufferedReader in = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns at once; the restart and its messages to textArea happen on ReinicioAPIThread.
	 */
	private void rebootAPI(boolean reiniciarLectore) {
		ReinicioAPIThread dct = new ReinicioAPIThread(textArea,reiniciarLectore);
		dct.start();
		
	}



	/**
	 * Returns the trimmed value of attr under HKEY_LOCAL_MACHINE\path, or null after printing a
	 * message when any step throws, such as a missing key or value.
	 */
	public static String read_reg(String path,String attr){
		Regor regor;
		String value = null;
		try {			
			regor = new Regor();
			Key key = regor.openKey(Regor.HKEY_LOCAL_MACHINE,path);
			value = new String(regor.readValue(key, attr)).trim();
			regor.closeKey(key);
		} catch (Exception e) {
			System.out.println("No se ha encontrado la ruta "+ path);
			return null;
		} 
		return value;
	}
	/**
	 * Unlike read_reg, exceptions here propagate to the caller.
	 */
	public static void write_reg(String path,String name, String value) throws Exception{
		Key key;
		Regor regor = new Regor();
		key = regor.openKey(Regor.HKEY_LOCAL_MACHINE,path);
		regor.setValue(key, name, value);
		regor.closeKey(key);
	}
    /**
     * Builds the window on the calling thread and shows it; the listeners drive everything from
     * then on.
     */
    public static void main(String args[])  {
  JFrame frame = new DiagnosticoGrafico();

      frame.show(); 
       
    }
    
}
