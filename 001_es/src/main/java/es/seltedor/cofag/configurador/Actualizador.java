/*
 * Installs, converts and inspects a Windows deployment of a local API that runs either as a copied
 * executable or as a Windows service, in standard, terminal-server or client/server roles, each
 * with a chosen JVM memory size. main either validates an unattended properties file and installs
 * at once, or builds a three-tab Swing window and calls exec. exec detects the current mode and
 * enables the install or the update tab. Every flow shares the source mode, target mode and
 * memoriaAsignada fields, edits registry JVM options, copies executables, runs batch scripts,
 * creates shortcuts and restarts the API. The third tab reads, renews, restores and regenerates
 * the machine certificate.
 */
package es.seltedor.cofag.configurador;

import at.jta.Key;
import at.jta.Regor;

import es.seltedor.cofag.api.crypto.util.UtilKeyStore;
import es.seltedor.cofag.api.puestaapunto.CertLogic;
import es.seltedor.cofag.api.puestaapunto.RenovadorCertificado;
import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.jimmc.jshortcut.JShellLink;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.util.Base64;

/**
 * All state lives in instance fields shared by the event handlers and by the install and update
 * flows. Button handlers run on the Swing event thread, so each flow blocks the window until it
 * returns, including the batch scripts whose output it reads to the end.
 */
public class Actualizador {

    /**
     * Memory size in MB, held as text. The flows expect 64, 128, 256, 512 or 1024, because the
     * value is spliced into -Xms/-Xmx options and into executable names such as API_512.exe.
     * Detection sets it, the form's combo box overwrites it, reset clears it to null, and exec
     * falls back to 64 when detection found nothing.
     */
    String memoriaAsignada = null;
    /**
     * Terminal-server host and port, read from the service's JVM options or from the configuration
     * properties. exec copies them into the update tab: textField3_act gets the port and
     * textField4_act the host. reset sets them to empty text rather than null so those fields are
     * cleared.
     */
    String dtsServerPort = null;
    String dtsServerHost = null;
    /**
     * Set only by execDesatendido. While it is true no window exists, so finalizar_instalacion and
     * its helpers skip cursor and dialog calls. They take server, port and certificate values from
     * the *_desat fields instead of from the text fields.
     */
    boolean instalacionDesatendida; 

    /**
     * Text searched for in the certificate issuer's distinguished name. A match is the only thing
     * that sets certificadoEquipoInstalado.
     */
    private static final String TEXTO_CERTS_PRO = "Colegios Oficiales de Farmaceuticos de Galicia";
    /**
     * Path given as the first command-line argument; null means an interactive run.
     */
    private static String ficheroInstalacionDesatendida = null;
    /**
     * Mode codes. Codes 1 to 7 are written as text to the TIPO registry value and parsed back by
     * discoverInstallationType, and unattended files give them in tipo.api, so renumbering them
     * breaks detection of existing installs. Code 31 is never saved, because the auxiliary-node
     * path skips saveInstallationType.
     */
    private static final int API_NONE = 0;
    private static final int API_STD_APP = 1;
    private static final int API_STD_SRV = 2;
    private static final int API_TS = 3;
    private static final int API_TS_NODO_AUXILIAR = 31;
    private static final int API_CS_ADM_SRV = 4;
    private static final int API_CS_ADM_APP = 5;
    private static final int API_CS_CLI_SRV = 6;
    private static final int API_CS_CLI_APP = 7;

    /**
     * Mode found on the machine by discoverInstallationType. It decides which process killAPI
     * stops and which actualizar_desde_* conversion runs.
     */
    private int tipoInstalacionOrigen = API_NONE;
    /**
     * Mode requested by the user or by the unattended file. It decides which installer runs and
     * which mode startAPI launches.
     */
    private int tipoInstalacionDestino = API_NONE;
    /**
     * Becomes true only when recuperarInfoCertificado finds the expected issuer text; exec then
     * fills the progress bar to 100 instead of 50. Only reset clears it.
     */
    private boolean certificadoEquipoInstalado;
    /**
     * Set by recuperarKeystore so that the exec call it triggers reselects the certificate tab
     * instead of the update tab. exec clears it again.
     */
    boolean inCertTab = false;
    
    /**
     * Raw text values from the unattended properties file. They are kept as strings because they
     * are written unchanged into batch files, command lines and configuration XML.
     */
    private String tipoApi_desat = null;
    private String ipServidor_desat = null;
    private String puertoServidor_desat = null;
    private String puertoAuxiliar_desat = null;
    private String instalarCertificado_desat = null;
    /**
     * Set from instalar.certificado. When it is true, finalizar_instalacion requests a certificate
     * even though there is no window.
     */
    private boolean instalarCertificadobool_desat = false;
    /**
     * Pharmacy code and IP used by crearCertificado. They come from the unattended file or, in an
     * interactive run, from the install or renewal fields just before the request.
     */
    private String codigoFarmacia = null;
    private String ipFarmacia = null;

    /**
     * 1 means a fresh install (no mode detected and no keystore file) and 0 means an update. exec
     * computes it and chooses which tab to enable; reset puts it back to 0.
     */
    private int accionPosible = 0;
    /**
     * Parsed only to prove the text is numeric; the string forms are what later get written. -1
     * means the value was not checked.
     */
    private int puertoServidorInt_desat = -1; 
    private int puertoAuxiliarInt_desat = -1;

    
    /**
     * Registry key under HKEY_LOCAL_MACHINE that holds the service's JVM options as string values
     * "JVM Option Number 0", "JVM Option Number 1" and so on, plus the DWORD "JVM Option Count".
     * The helpers that edit it keep the numbers contiguous from 0 and the count equal to the
     * number of values.
     */
    private static final String API_PARAM_PATH = "SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters";
    private JFrame mainFrame;
    /**
     * Tab panels. They are added to JTP as install, update and certificate, and exec enables and
     * selects them by the indexes 0, 1 and 2.
     */
    JPanel inst_tab; // tab instalacion
    JPanel act_tab; // tab actualizar instalacion
    JPanel cert_tab;
    JTabbedPane JTP;
    JPanel mainPanel;
    JScrollPane bigLabelScrollPane, mainScrollPane;
    /**
     * Install-tab widgets. textField1 and textField2 hold the server and auxiliary ports of a
     * terminal-server auxiliary node. checkBox1, checkBox2 and checkBox3 pick the standard,
     * terminal-server or client/server section, and checkBox4 asks for a certificate request.
     */
    private JTextField textField1;
    private JSeparator separator1;
    private JLabel label1;
    private JRadioButton radioButton1;
    private JRadioButton radioButton2;
    private ButtonGroup bg1,bg11,bg2,bg3,bg4,bg5;
    private JTextField textField2;
    private JCheckBox checkBox1;
    private JSeparator separator2;
    private JLabel label2;
    private JRadioButton radioButton3;
    private JRadioButton radioButton4;
    private JCheckBox checkBox2;
    private JLabel label3;
    private JLabel label4;
    private JCheckBox checkBox3;
    private JCheckBox checkBox4;
    private JLabel label5;
    private JSeparator separator3;
    /**
     * radioButton5 and radioButton6 pick client/server Server or Client. radioButton7 and
     * radioButton8 pick service or application for the server; radioButton7_a and radioButton8_a
     * do the same for the client.
     */
    private JRadioButton radioButton5;
    private JRadioButton radioButton6;
    private JRadioButton radioButton7;
    private JRadioButton radioButton8;
    private JRadioButton radioButton7_a;
    private JRadioButton radioButton8_a;
    /**
     * textField3 holds the API server's port and textField4 its IP. Both are used only by the
     * client modes.
     */
    private JTextField textField3,textField4;
    private JLabel label6,label7;
    private JSeparator separator4,separator44;
    private JLabel label8,label12,label13,label14,label15,label16,label17;
    /**
     * On the install tab, textField13 holds the pharmacy code and textField14 its IP for the
     * certificate request.
     */
    private JTextField textField13,textField14;
    private JButton button1,button2;
    private JPanel panel1;
    private JPanel panel_c;
    /**
     * Shows the certificate state: 100 when the issuer text matched, 50 otherwise.
     */
    private JProgressBar progressBar1;
    private JLabel label9;
    private JPanel panel2;
    private JLabel label18;
    private JPanel panel3;
    private JLabel label19;

    private JPanel panel4;
    private JLabel label20;
    private JComboBox comboBox2;
    private JScrollPane scrollPane1;
    private JTextPane textPane1;
    /**
     * This method initializes jTextField	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getJTextField() {
            // Creates the field on the first call and returns the same instance afterwards.
            if (jTextField == null) {
                    jTextField = new JTextField();
                    jTextField.setBounds(new Rectangle(345, 58, 97, 20));
            }
            return jTextField;
    }
        
    
	/**
	 * Builds nothing. The window is created later by initComponents, which must run before reset,
	 * exec or any method that touches a widget.
	 */
	public Actualizador(){
        log("Actualizador. Constructor");
	}
	
	/**
	 * Returns fields and widgets to a neutral state so that the following exec call detects the
	 * installation from scratch. memoriaAsignada goes back to null so that detection, or the
	 * default of 64, can set it again.
	 */
	private void reset(){
		memoriaAsignada = null;
		dtsServerPort = "";
		dtsServerHost = "";
	  tipoInstalacionOrigen = API_NONE;
	  tipoInstalacionDestino = API_NONE;
	  accionPosible = 0;
	  certificadoEquipoInstalado = false;
	  
	  // The update tab's section boxes are cleared too. Their item listeners act only when a box
	  // becomes selected, so these calls never relight a section.
	  checkBox1.setSelected(false);
	  log("desactivando checkBox1_act");
	  checkBox1_act.setSelected(false);
	  log("desactivado checkBox1_act");
	  checkBox2.setSelected(false);
	  checkBox2_act.setSelected(false);
	  checkBox3.setSelected(false);
	  checkBox3_act.setSelected(false);
	  checkBox4.setSelected(false);

	  // vaciar los campos de texto
    textField2.setText("");
    // The auxiliary-port and server-host fields of both tabs are emptied. exec later refills
    // textField4_act from dtsServerHost.
    textField2_act.setText("");
    textField4.setText("");
    textField4_act.setText("");	  
	  // Mode 2 disables every section. activateGraphicComponents then relights the detected one
	  // through the check-box listeners.
	  luces_API_Std(2);
	  luces_API_TS(2);
	  luces_API_CS(2);
	}
	
    /**
     * Runs an install without a window, driven by the properties file. At the first failure it
     * shows a message, logs it and returns 1. The checks run in this order: tipo.api present and
     * numeric, memoria one of the five sizes, tipo.api a known code, puerto.servidor for client or
     * auxiliary modes, puerto.auxiliar for the auxiliary node, a valid ip.servidor for client
     * modes, and certificado.ip.farmacia when a certificate is wanted. It returns 0 once
     * finalizar_instalacion returns, and that method catches its own errors.
     */
    private int execDesatendido(Properties prop){  
        log("Comienzo de la instalación desatendida");
        IPAddressValidator iav = new IPAddressValidator();
        // Set before anything else, so every helper reached from here reads the *_desat values
        // rather than widgets that were never created.
        instalacionDesatendida = true;

        // A missing key gives null, which the checks below treat like an empty value.
        tipoApi_desat = prop.getProperty("tipo.api");
        memoriaAsignada = prop.getProperty("memoria");
        ipServidor_desat = prop.getProperty("ip.servidor");
        puertoServidor_desat = prop.getProperty("puerto.servidor");
        puertoAuxiliar_desat = prop.getProperty("puerto.auxiliar");        
        instalarCertificado_desat = prop.getProperty("instalar.certificado");
        codigoFarmacia = prop.getProperty("certificado.codigo.farmacia");
        ipFarmacia = prop.getProperty("certificado.ip.farmacia");
    
        log("tipoApi: " + tipoApi_desat);
        log("memoria: " + memoriaAsignada);
        log("ipServidor: " + ipServidor_desat);
        log("puertoServidor: " + puertoServidor_desat);
        log("puertoAuxiliar: " + puertoAuxiliar_desat);
        log("instalarCertificado: " + instalarCertificado_desat);
        log("ipFarmacia: " + ipFarmacia);
   
        String errorMessage = null;      
        // Comprobando que el valor <tipo.api> no es nulo y es conocido
        if (tipoApi_desat == null || tipoApi_desat.trim().equals("")){
            // Messages are shown with a null parent because no frame exists in this mode.
            errorMessage = "Instalacion desatendida. no existe el elemento <tipo.api> en el fichero de configuracion " + ficheroInstalacionDesatendida + ". Se aborta el proceso";
            JOptionPane.showMessageDialog(null, errorMessage);
            log(errorMessage);
            return 1;
        }
        else
        {
            try {
              // The text is parsed before the range check below. A value like "abc" fails here; a
              // value like "9" fails there.
              tipoInstalacionDestino = Integer.parseInt(tipoApi_desat);
            }
            catch(NumberFormatException e){
              errorMessage = "Instalacion desatendida. El valor <tipo.api> debe ser un valor numerico. Se aborta el proceso";
              JOptionPane.showMessageDialog(null, errorMessage);
              log(errorMessage);
              return 1;
            }
        }
        
        // Comprobando que el valor <memoria> no es nulo y es conocido
        if (memoriaAsignada == null || memoriaAsignada.trim().equals("")){
            errorMessage = "Instalacion desatendida. no existe el elemento <memoria> en el fichero de configuracion " + ficheroInstalacionDesatendida + ". Se aborta el proceso";
            JOptionPane.showMessageDialog(null, errorMessage);
            log(errorMessage);
            return 1;
        }
        else
        {
            // Compared without trimming, so a value such as "256 " with a trailing space is
            // rejected. For example, memoria=512 passes and memoria=2048 aborts.
            if (!memoriaAsignada.equals("64") && !memoriaAsignada.equals("128") && !memoriaAsignada.equals("256") && !memoriaAsignada.equals("512") && !memoriaAsignada.equals("1024")){
                errorMessage = "Instalacion desatendida. El elemento <memoria> no tiene ninguno de los valores permitidos (64, 128, 256, 512, 1024). Se aborta el proceso";
                JOptionPane.showMessageDialog(null, errorMessage);
                log(errorMessage);
                return 1;
            }
        }
        
        // Comprobando que el valor <tipo.api> tiene un valor valido        
        if (tipoInstalacionDestino != API_STD_APP &&
            tipoInstalacionDestino != API_STD_SRV &&
            tipoInstalacionDestino != API_TS &&
            tipoInstalacionDestino != API_TS_NODO_AUXILIAR && 
            tipoInstalacionDestino != API_CS_ADM_SRV &&
            tipoInstalacionDestino != API_CS_ADM_APP &&
            tipoInstalacionDestino != API_CS_CLI_SRV &&
            tipoInstalacionDestino != API_CS_CLI_APP ){
            
            errorMessage = "Instalacion desatendida. El valor <tipo.api> no es ninguno de los valores permitidos. Se aborta el proceso";
            JOptionPane.showMessageDialog(null, errorMessage);
            log(errorMessage);
            return 1;
        }
        
        // Comprobando que el valor <puerto.servidor> no es nulo y es conocido
        if (tipoInstalacionDestino == API_CS_CLI_APP || tipoInstalacionDestino == API_CS_CLI_SRV || tipoInstalacionDestino == API_TS_NODO_AUXILIAR){
            if (puertoServidor_desat == null || puertoServidor_desat.trim().equals("")){
                errorMessage = "Instalacion desatendida. El valor <puerto.servidor> no se encuentra presente en el fichero de configuracion " + ficheroInstalacionDesatendida + ". Se aborta el proceso";
                JOptionPane.showMessageDialog(null, errorMessage);
                log(errorMessage);
                return 1;
            }
            else
            {
                try {
                  puertoServidorInt_desat = Integer.parseInt(puertoServidor_desat);
                }
                catch(NumberFormatException e){
                  errorMessage = "Instalacion desatendida. El valor <puerto.servidor> debe ser un valor numerico. Se aborta el proceso";
                  JOptionPane.showMessageDialog(null, errorMessage);
                  log(errorMessage);
                  return 1;
                }
            }
        }
        
        // Comprobando que el valor <puerto.auxiliar> no es nulo y es conocido
        if (tipoInstalacionDestino == API_TS_NODO_AUXILIAR){
          // Example: tipo.api=31 with puerto.servidor=4444 and puerto.auxiliar=4445 passes both
          // port checks and needs no ip.servidor.
          if (puertoAuxiliar_desat == null || puertoAuxiliar_desat.trim().equals("")){
            errorMessage = "Instalacion desatendida. El valor <puerto.auxiliar> no se encuentra presente en el fichero de configuracion " + ficheroInstalacionDesatendida + ". Se aborta el proceso";
            JOptionPane.showMessageDialog(null, errorMessage);
            log(errorMessage);
            return 1;
          }
          else
          {
            try {
              puertoAuxiliarInt_desat = Integer.parseInt(puertoAuxiliar_desat);
            }
            catch(NumberFormatException e){
              errorMessage = "Instalacion desatendida. El valor <puerto.auxiliar> debe ser un valor numerico. Se aborta el proceso";
              JOptionPane.showMessageDialog(null, errorMessage);
              log(errorMessage);
              return 1;
            }
          }
        }
        
        // Comprobando que el valor <ipServidor> no es nulo y es conocido y tiene formato de IP valido
        if (tipoInstalacionDestino == API_CS_CLI_APP || tipoInstalacionDestino == API_CS_CLI_SRV){
            // The server IP is required only for the two client modes; the auxiliary node takes no
            // IP here.
            if (ipServidor_desat == null || ipServidor_desat.trim().equals("")){
              errorMessage = "Instalacion desatendida. El valor <ip.servidor> no se encuentra presente en el fichero de configuracion " + ficheroInstalacionDesatendida + ". Se aborta el proceso";
              JOptionPane.showMessageDialog(null, errorMessage);
              log(errorMessage);
              return 1;
            }
            else
            {
              if (!iav.validate(ipServidor_desat)){
                errorMessage = "Instalacion desatendida. El valor <ip.servidor> no es valido";
                JOptionPane.showMessageDialog(null, errorMessage);
                log(errorMessage);
                return 1;
              }
            }
        }
        
        // comprobando si hay que instalar el certificado        
        if (instalarCertificado_desat != null && instalarCertificado_desat.trim().equalsIgnoreCase("si")){
          // "si" is compared after trimming and ignoring case, so "SI" or " si " request a
          // certificate. Any other value, or no value, skips it. The pharmacy code is optional.
          if (ipFarmacia == null || ipFarmacia.trim().equals("")){
            errorMessage = "Instalacion desatendida. El valor <certificado.ip.farmacia> no se encuentra presente en el fichero de configuracion " + ficheroInstalacionDesatendida + ". Se aborta el proceso";
            JOptionPane.showMessageDialog(null, errorMessage);
            log(errorMessage);
            return 1;
          }          
          instalarCertificadobool_desat = true;          
        }       
        
        log("Procedemos a la instalacion desatendida. tipo de API a instalar: " + detalleInstalacion(tipoInstalacionDestino));        
        // The whole install runs on this thread. Failures inside it are logged there and do not
        // change the return value.
        finalizar_instalacion();
        return 0;
    }
	
	/**
	 * Refreshes the window from the machine. It disables every section, detects the current mode,
	 * picks install or update, fills fields, reads the certificate, and finally ticks the controls
	 * that match the detected mode. main calls it once after initComponents; the install, update
	 * and keystore-restore flows call it again after reset.
	 */
	private void exec(){
	  luces_API_Std(2);
	  luces_API_TS(2);
	  luces_API_CS(2);

	  // Path relative to the working directory. Install mode needs both no detected mode and no
	  // keystore file. With a keystore but no detected mode, the window opens on the update tab,
	  // where actualizar_instalacion throws for the unknown source mode unless the target is the
	  // auxiliary node.
	  File keystore = new File("../keystore/APIkeystore.keystore");
	    tipoInstalacionOrigen = discoverInstallationType();	    
            log ("tipo instalacion origen : " + tipoInstalacionOrigen);
            // Only fills the gap left when detection set no size; a detected size is kept.
            if (memoriaAsignada == null){
              memoriaAsignada = "64";
            }
            log ("memoria inicial : " + memoriaAsignada);
            if (tipoInstalacionOrigen == API_NONE && (keystore == null || !keystore.exists())){
              accionPosible = 1;
              button1.setText("Finalizar Instalación"); 
            }  
	  
	  log("Tipo de instalacion " + tipoInstalacionOrigen);
	  
	  // Tab indexes follow the order in which initComponents adds the tabs: 0 install, 1 update, 2
	  // certificate.
	  if (accionPosible == 1){ // instalacion
	    JTP.setEnabledAt(0, true);
	    JTP.setEnabledAt(1, false);
	    JTP.setEnabledAt(2, false);
	    JTP.setSelectedIndex(0);
	  }
	  else if (accionPosible == 0){ // actualizacion
	    // A client running as an application has no service options to read. Its server host and
	    // port therefore come from the configuration properties, after a fresh reload.
	    if (tipoInstalacionOrigen == API_CS_CLI_APP){
	      Conf.reload();
	      String str1 = Conf.getProperty("ts.server.host");
	      String str2 = Conf.getProperty("ts.server.port");
	      if (str1 != null)
	        dtsServerHost = str1;
	      if (str2 != null)
	        dtsServerPort = str2;
	    }
	    // The port goes to textField3_act and the host to textField4_act, matching what the client
	    // install wrote.
	    textField3_act.setText(dtsServerPort); // modificando API tipo 7
	    textField4_act.setText(dtsServerHost); // modificando API tipo 7
	    JTP.setEnabledAt(0, false);
	    JTP.setEnabledAt(1, true);
	    JTP.setEnabledAt(2, true);
	    JTP.setSelectedIndex(1);
            
            // recuperando el certificado del equipo si existe
            String r = recuperarInfoCertificado();
            log("KEYSTORE: " + r);
            textPane1.setText(r);
            
            if (certificadoEquipoInstalado)
                progressBar1.setValue(100);
            else
                progressBar1.setValue(50);
	    
	  }
          // Overrides the tab chosen above, once, right after a keystore restore.
          if (inCertTab){
              inCertTab = false;
              JTP.setSelectedIndex(2);
          }
	  // recuperar propiedades actuales(tipo de instalacion , memoria asignada , dts.host , dts.port) para seleccionarlas por defecto en el formulario
	  
	  activateGraphicComponents();
	  // Prefills the install tab's pharmacy IP with the local host address, or with empty text
	  // when it cannot be resolved.
	  textField14.setText(getIPFarmacia());
	  if (accionPosible == 0){
            String detalle = detalleInstalacion(tipoInstalacionOrigen);
            log("Detalle instalacion existente: " + detalle);
            textPane1_act.setText(detalle + "\n Memoria: " + memoriaAsignada);
	  }          
	}
	
	/**
	 * Returns the address InetAddress.getLocalHost resolves for this machine, as dotted text, or
	 * an empty string when the host name cannot be resolved.
	 */
	private String getIPFarmacia(){
            try {
                InetAddress address = InetAddress.getLocalHost();
                return address.getHostAddress();
            } catch (UnknownHostException e) {
                log("Error recuperando la ip de la farmacia: " + Util.stack2string(e));
                return "";
            }           
        }
        
	/**
	 * Human-readable text for a mode code. The auxiliary node (code 31) and API_NONE have no case
	 * and fall to the default text, which shows the raw number.
	 */
	private String detalleInstalacion(int type){
	 switch(type){
	    case API_STD_APP:
	      return "API estandar. Modo Aplicación";	      
	    case API_STD_SRV:
	      return "API estandar. Modo Servicio";
	    case API_TS:
	      return "API TS (Terminal Server)";	      
	    case API_CS_ADM_SRV:
	      return "API C/S (Cliente/Servidor) Servicio. Nodo Servidor";
	    case API_CS_ADM_APP:
	      return "API C/S (Cliente/Servidor) Aplicación. Nodo Servidor";	      
	    case API_CS_CLI_SRV:
	      return "API C/S (Cliente/Servidor) Servicio. Nodo Cliente";
	    case API_CS_CLI_APP:
	      return "API C/S (Cliente/Servidor) Aplicación. Nodo Cliente";
	    default:
		return "No se ha podido verificar la instalacion existente. type: " + type;
	  }
	}

	/**
	 * Detects installs that have no TIPO registry value. If the service's DisplayName can be read,
	 * the service's JVM options decide the mode: -Dereceita.cliente.servidor=true together with
	 * -Dereceita.acceso.ts=true gives API_CS_ADM_SRV, the first alone API_CS_CLI_SRV, the second
	 * alone API_TS, and neither API_STD_SRV. Otherwise API.exe is compared by hash with each
	 * executable variant. Any exception, including a missing variant file, gives API_NONE.
	 */
	private int discoverOldModel (){
		String value = null;	      
	      ArrayList prms = new ArrayList ();

	      try {
	        // read_reg returns null instead of throwing when the service key or value is absent,
	        // and that null routes the method to the executable check.
	        value = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService", "DisplayName");
	        if (value != null && !value.equals("")){
	          int i = 0;
	          
	          String val;
	          // Reads options 0, 1, 2 and so on until the first missing number, so a gap in the
	          // numbering ends the scan early.
	          while (true){    
	            val = read_reg(API_PARAM_PATH, "JVM Option Number " + i++);
	            if (val != null){
	              if (val.indexOf("-Dts.server.port") != -1){
	                String[] tr = val.split("=");
	                dtsServerPort = tr[1];
	                log("dts.server.port encontrado: " + dtsServerPort);
	              }
	              if (val.indexOf("-Dts.server.host") != -1){
	                String[] tr = val.split("=");
	                dtsServerHost = tr[1];
	                log("dts.server.host encontrado: " + dtsServerHost);
	              }
	              // Trimmed so that the exact list lookups below match values stored with
	              // surrounding spaces.
	              prms.add(val.trim());
	            }
	            else
	              break;
	          }
	          
	          // Only -Xms is inspected and 64 has no case, so a 64 MB service leaves
	          // memoriaAsignada unchanged; exec then defaults it to 64.
	          if (prms.indexOf("-Xms128m") != -1)
	          	memoriaAsignada = "128";
	          else if (prms.indexOf("-Xms256m") != -1)
	            memoriaAsignada = "256";
	          else if (prms.indexOf("-Xms512m") != -1)
	            memoriaAsignada = "512";
	          else if (prms.indexOf("-Xms1024m") != -1)
	          	memoriaAsignada = "1024";
	          
	          if (prms.indexOf("-Dereceita.cliente.servidor=true") != -1){
	          	if (prms.indexOf("-Dereceita.acceso.ts=true") != -1)
	          		return API_CS_ADM_SRV;
	          	return API_CS_CLI_SRV;
	          }
	          if (prms.indexOf("-Dereceita.acceso.ts=true") != -1)
	          	return API_TS;
	          return API_STD_SRV;
	        }else{
	          // InstalacionAPIBinario
	          File f = new File("API.exe");
	            
	          // No API.exe means there is no old-model install of either kind.
	          if (!f.exists())
	            return API_NONE;
	          
	          // Each call throws if its file is missing, and the outer catch turns that into
	          // API_NONE. API.exe is compared with each variant that activar_api_app may have
	          // placed there, so equal digests identify which variant it is.
	          String api = createHash("API.exe");
	          String api_64 = createHash("API_64.exe");
	          String api_128 = createHash("API_128.exe");
	          String api_256 = createHash("API_256.exe");	            
	          String api_512 = createHash("API_512.exe");
	          String api_1024 = createHash("API_1024.exe");
	          
	          String api_ser_64 = createHash("API_SERVIDOR_64.exe");
	          String api_ser_128 = createHash("API_SERVIDOR_128.exe");
	          String api_ser_256 = createHash("API_SERVIDOR_256.exe");
	          String api_ser_512 = createHash("API_SERVIDOR_512.exe");
	          String api_ser_1024 = createHash("API_SERVIDOR_1024.exe");
	          
	          // A match with API_<size>.exe means a standard application; a match with
	          // API_SERVIDOR_<size>.exe means a client/server server application. In both cases
	          // the size is taken from the file name. A client application also uses
	          // API_<size>.exe, so this check reports it as a standard application.
	          if (api != null && !api.equals("")){
	          if (api.equals(api_64)){
	  	        memoriaAsignada = "64";
	  	        return API_STD_APP;
	  	      }else if (api.equals(api_128)){
	  	      	memoriaAsignada = "128";
	  	        return API_STD_APP;
	  	      }else if (api.equals(api_256)){
	  	      	memoriaAsignada = "256";
	  	        return API_STD_APP;
	  	      }else if (api.equals(api_512)){
	  	      	memoriaAsignada = "512";
	  	        return API_STD_APP;
	  	      }else if (api.equals(api_1024)){
	  	      	memoriaAsignada = "1024";
	  	        return API_STD_APP;
	  	      }
	      
	  	      if (api.equals(api_ser_64)){
	  	      	memoriaAsignada = "64";
	  	        return API_CS_ADM_APP;
	  	      }else if (api.equals(api_ser_128)){
	  	      	memoriaAsignada = "128";
	  	        return API_CS_ADM_APP;
	  	      }else if (api.equals(api_ser_256)){
	  	      	memoriaAsignada = "256";
	  	        return API_CS_ADM_APP;
	  	      }else if (api.equals(api_ser_512)){
	  	      	memoriaAsignada = "512";
	  	        return API_CS_ADM_APP;
	  	      }else if (api.equals(api_ser_1024)){
	  	      	memoriaAsignada = "1024";
	  	        return API_CS_ADM_APP;
	  	      }else{
	  	
	            return API_NONE;
	          }
	          }else
	            return API_NONE;
	        }
	        
	      }catch (Exception e){
	        // Logged twice, to standard error and to the log, and then treated as no install.
	        e.printStackTrace();
	        log(Util.stack2string(e));
	        return API_NONE;
	      }
	}
	
	/**
	 * Prefers the new model. It reads the TIPO value from SOFTWARE\APIService, falling back to the
	 * Wow6432Node view used by 32-bit software on 64-bit Windows. It then reads MEMORIA and, if
	 * the service exists, the terminal-server host and port from its JVM options, and returns TIPO
	 * as a number. Without a TIPO value it defers entirely to discoverOldModel.
	 */
	private int discoverInstallationType(){
		
		String eltipo = null;
	  String memoria = null;
	  
	  // obteniendo el tipo de nueva instalacion
	  try {
	    // read_reg swallows its own errors and returns null, so this catch rarely runs. A null
	    // leads to the Wow6432Node lookup.
	    eltipo = read_reg("SOFTWARE\\APIService", "TIPO");
	    // Soporte de Windows 64 bits
	    if (eltipo == null) {
              log ("WOW 64 \n ");
	        eltipo = read_reg("SOFTWARE\\Wow6432Node\\APIService", "TIPO");
	    }
	    log ("variable registro SOFTWARE\\APIService: " + eltipo);
	  }
	  catch (Exception e1) {
	  	log ("No se ha encontrado la ruta HKEY_LOCAL_MACHINE/SOFTWARE/APIService. Instalacion antigua \n ");
	  }
	  
	  // obteniendo la memoria asignada
	  try {
	    if (eltipo != null && !eltipo.equals("")) {
		    // MEMORIA is read only from the SOFTWARE\APIService path. Any value other than the
		    // five sizes leaves memoriaAsignada as it was.
		    String mem = read_reg("SOFTWARE\\APIService", "MEMORIA");
		    if (mem != null && !mem.equals("")) {
		    	if (mem.equals("64"))
		    		memoriaAsignada = "64";
		    	else if (mem.equals("128"))
		    		memoriaAsignada = "128";
		    	else if (mem.equals("256"))
		    		memoriaAsignada = "256";
		    	else if (mem.equals("512"))
		    		memoriaAsignada = "512";
		    	else if (mem.equals("1024"))
		    		memoriaAsignada = "1024";
		    }
		  }
	  }
	  catch (Exception e1) {
	    log(Util.stack2string(e1));
	  }
	  
	  // si es nueva instalacion recuperamos los datos del servidor TS
	  if (eltipo != null && !eltipo.equals("")){
	    // obteniendo el tipo de server ts
	    try {
	      // Same option scan as in discoverOldModel, but only for the host and port; the type
	      // already comes from TIPO.
	      String value = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService", "DisplayName");
	      if (value != null && !value.equals("")){
		      int i = 0;
		      
		      String val;
		      while (true){    
		        val = read_reg("SYSTEM\\CurrentControlSet\\Services\\APIService\\Parameters", "JVM Option Number " + i++);
		        if (val != null){
		          if (val.indexOf("-Dts.server.port") != -1){
		            String[] tr = val.split("=");
		            dtsServerPort = tr[1];
		            log("dts.server.port encontrado: " + dtsServerPort);
		          }
		          if (val.indexOf("-Dts.server.host") != -1){
		            String[] tr = val.split("=");
		            dtsServerHost = tr[1];
		            log("dts.server.host encontrado: " + dtsServerHost);
		          }
		        }
		        else
		          break;
		          }	
		      }
		    }catch (Exception e1){
		      log(Util.stack2string(e1));
		    }
		  
		    // devolviendo el tipo de api
		    if (eltipo != null && !eltipo.equals("")){
		      // TIPO must be decimal text. A non-numeric value throws NumberFormatException
		      // outside any catch here, and it reaches exec's caller.
		      return new Integer(eltipo).intValue();
		    }else{
		      log ("Error no se ha podido descubrir el tipo de instalacion modelo nuevo.");
		      return API_NONE;
		    }
		  }else
		    return discoverOldModel ();
		}

		/**
		 * Performs a fresh install of tipoInstalacionDestino. A wanted certificate is requested
		 * first, and a rejected IP (crearCertificado returns 0) ends the install before anything
		 * is changed. Then the mode's installer runs. For every mode except the auxiliary node, it
		 * then creates shortcuts, saves the mode and memory, adds the monitor shortcut,
		 * reconfigures the service and starts the API. Any exception dumps the environment and
		 * shows an error when a window exists, and is always logged.
		 */
		private void finalizar_instalacion (){
	  log("Finalizar Instalacion: detalle Instalacion: " + detalleInstalacion(tipoInstalacionDestino));
	  // Collects an optional note, appended to the success message when the service could not be
	  // reconfigured.
	  String add = "";
	  
	  // Both branches are empty; the per-mode work is done by the switch below.
	  if (tipoInstalacionDestino == API_STD_SRV || tipoInstalacionDestino == API_TS || tipoInstalacionDestino == API_CS_ADM_SRV || tipoInstalacionDestino == API_CS_CLI_SRV)
	  {
	    // Instalacion en modo servicio
	  }
	  else if (tipoInstalacionDestino == API_STD_APP)
	  {
	    // Instalacion en modo Aplicacion
	  }
	  
	  try{
	  	// The finally block restores the cursor on every exit path, including the early return
	  	// after a rejected certificate.
	  	if (!instalacionDesatendida)
                    mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // comprobando si tiene que instalar el certificado
                if (instalarCertificadobool_desat || (checkBox4 != null && checkBox4.isSelected())){
                  // checkBox4 is null in an unattended run because no widgets exist, hence the
                  // null check before isSelected.
                  log("Instalacion de la API con certificado solicidado"); 
                  // solicitamos el certificado
                  if (crearCertificado(true) == 0)
                    return;
                  // comprobando que se ha creado
                  if (new File("../conf/ReqID.txt").exists() == false){
                    // crearCertificado copies ReqID.txt into ../conf after its script runs. Its
                    // absence means no request was produced, so the install stops here.
                    throw new Exception("No se ha encontrado el fichero de peticion de certificado. Se aborta la instalación");
                  }
                }
                else{
                  log("Instalacion de la API sin certificado solicidado.");
                }
			
		// The installers only write files or services; starting the API is done once, below, for
		// all modes.
		switch(tipoInstalacionDestino)
		{
		case API_STD_APP:
		  finalizar_instalacion_std_app();
		  break;
		case API_STD_SRV:
		  finalizar_instalacion_servicio("InstallAPI_CONFIGURADOR.bat");
		  break;
		case API_TS:
		  finalizar_instalacion_servicio("InstallAPI_TS_CONFIGURADOR.bat");
		  break;
		case API_TS_NODO_AUXILIAR:
		  finalizar_instalacion_ts_nodo_aux(false);
		  break;
		case API_CS_ADM_SRV:
		  finalizar_instalacion_servicio("InstallAPI_SERVIDOR_CONFIGURADOR.bat");
		  break;
		case API_CS_ADM_APP:
		  finalizar_instalacion_cs_adm_app();
		  break;
		case API_CS_CLI_SRV:
		  finalizar_instalacion_servicio("InstallAPI_CLIENTE_CONFIGURADOR.bat");
		  break;
		case API_CS_CLI_APP:
		  finalizar_instalacion_cs_cli_app();
		  break;
		default:
		  break;
		}
		
		// The auxiliary node only gets its startup batch file: no shortcuts, no TIPO value and no
		// start. Detection later still sees the machine's previous mode.
		if (tipoInstalacionDestino != API_TS_NODO_AUXILIAR){
                  crearLinks(); // crear links de la API
                  saveInstallationType(String.valueOf(tipoInstalacionDestino)); // guardar tipo de instalacion modelo nuevo
                  crearLinkAPIMonitorCarpetaInicio(); // crear link API monitor carpeta inicio
                  // A failure here is not fatal. The install continues, and the note is shown to
                  // the user.
                  try{
                      actualizarInstalacionAPIService(); // configurar el servicio de windows para que interactue con el escritorio
                  }catch (Exception e){
                	  add = "EL Proceso de instalacion no ha podido configurar el Servicio. Modifique manualmente el servicio para permitir la interactuación gráfica con el usuario.";
                  }
                  // Launches the newly installed mode: API.exe for application modes, net start
                  // for service modes.
                  startAPI(tipoInstalacionDestino); // lanzamos la api
		}
		// reset and exec re-detect the new install, which switches the window to the update tab.
		if (!instalacionDesatendida){
                  JOptionPane.showMessageDialog(null, "El proceso ha finalizado con exito.\n Puede cerrar el instalador o modificar la configuración existente.\n" + add);
                  reset(); // actualizar componentes graficos
                  exec();
		}
		}
		catch(Exception e){
                    // The environment dump goes to the log for support. In an unattended run only
                    // the stack trace is logged.
                    if (!instalacionDesatendida){
                      printEnv();
                      showError("Se ha producido un error en la instalación.\n Envie el fichero instalador.log a Soporte Ereceita");
                    }
                    log("ERROR: " + Util.stack2string(e));
                }
		finally
		{
		  if (!instalacionDesatendida)
                    mainFrame.setCursor(Cursor.getDefaultCursor());
		}
		}
	
	/**
	 * Writes every Java system property as [key] [value] and every environment variable as {key}
	 * {value} to the log, separated by dashed lines. Any failure is reported on standard error
	 * only.
	 */
	private void printEnv(){
		StringBuffer data = new StringBuffer();
	  try{
	    Properties sprops = System.getProperties();
	    Iterator it = sprops.keySet().iterator();
	    while (it.hasNext())
	    {
	    	String key = (String)it.next();
	      String val = sprops.getProperty(key);
	      data.append("[" + key + "] [" + val + "]\n");
	    }

	    Map smap = System.getenv();
	    data.append("-------------------------------\n");
	    it = smap.keySet().iterator();
	    while (it.hasNext())
	    {
	    	String key = (String)it.next();
	      String val = (String)smap.get(key);
	      data.append("{" + key + "} {" + val + "}\n");
	    }
	    log("-----------------------------------------");
	    log(data.toString());
	    log(".---------------------------------------.");
	    log(".---------------------------------------.");
	  }
	  catch (Exception ee){
	  	System.err.print("Server. inicio. No se han podido recuperar las variables de entorno");
	  }
		}
		
		/**
		 * Converts an existing install from tipoInstalacionOrigen to tipoInstalacionDestino. An
		 * auxiliary-node target only rewrites its startup batch file. For other targets, the
		 * running API is stopped according to the source mode, and the conversion chosen by source
		 * mode adjusts registry options, services and executables. Then the new mode is saved, the
		 * monitor shortcut created, the target started and the window refreshed. Any exception
		 * shows an error and logs the stack trace.
		 */
		private void actualizar_instalacion (){
		  log("ORIGEN: " + tipoInstalacionOrigen);
		  log("DESTINO: " + tipoInstalacionDestino);
		  
		  try{
		    	mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			  	
			  	// The auxiliary path neither stops the current API nor changes the saved mode.
			  	if (tipoInstalacionDestino == API_TS_NODO_AUXILIAR)
			  	{
			  		finalizar_instalacion_ts_nodo_aux(true);
			  	}else{
			  		log("DESTINO: " + tipoInstalacionDestino);
			  		// The stop method follows the source mode because that is what is running.
			  		// Stopping an application also ends javaw.exe processes.
			  		killAPI(tipoInstalacionOrigen);
			  		log("DESTINO: " + tipoInstalacionDestino);
			  		// All three application source modes share one conversion, since an
			  		// application install is only an API.exe plus, for a client, configuration
			  		// entries. An unknown source mode throws, so nothing else is changed.
			  		switch (tipoInstalacionOrigen)
			  		{
			  		case API_STD_APP:
			  			actualizar_desde_api_app();
			  			break;
			  		case API_STD_SRV:
			  			actualizar_desde_api_std();
			  			break;
			  		case API_TS:
			  			actualizar_desde_api_ts();
			  			break;
			  		case API_CS_ADM_SRV:
			  			actualizar_desde_api_cs_adm_srv();
			  			break;
			  		case API_CS_ADM_APP:
			  			actualizar_desde_api_app();
			  			break;
			  		case API_CS_CLI_SRV:
			  			actualizar_desde_api_cs_cli_srv();
			  			break;
			  		case API_CS_CLI_APP:
			  			actualizar_desde_api_app();
			  			break;
			  		default:
			  			throw new Exception("No se ha detectado una instalacion existente que actualizar. tipo: " + tipoInstalacionOrigen);
			  		}
			  		log("DESTINO: " + tipoInstalacionDestino);
			  	
			  		// saveInstallationType also rewrites MEMORIA with the current memoriaAsignada,
			  		// so the next detection reads the new size.
			  		saveInstallationType(String.valueOf(tipoInstalacionDestino)); // guardar tipo de instalacion modelo nuevo	
			  		crearLinkAPIMonitorCarpetaInicio(); // crear link API monitor carpeta inicio
			  		startAPI(tipoInstalacionDestino);
			  		reset(); // actualizar componentes graficos
			  		exec();
			  	}
			  	// Shown on both paths, after the window has already been refreshed.
			  	JOptionPane.showMessageDialog(null, "El proceso ha finalizado con exito.\n Puede cerrar el instalador o modificar la configuración existente.\n");			  	
		    }
		  	catch(Exception e){
		  		showError("Se ha producido un error en la actualización.\n Envie el fichero instalacion.log a Soporte Ereceita");
		  		log("ERROR: " + Util.stack2string(e));
		  	}
		  	finally{
		    	mainFrame.setCursor(Cursor.getDefaultCursor());
		  	}
		}
		
		/**
		 * Converts from an application install. A client application first loses its client/server
		 * configuration entries, and API.exe is deleted. A service target is then installed
		 * through the matching batch file, using the update tab's values. An application target
		 * gets API.exe back from the variant for memoriaAsignada; a client application target also
		 * gets its configuration entries rewritten.
		 */
		private void actualizar_desde_api_app () throws Exception{
		  if (tipoInstalacionOrigen == API_CS_CLI_APP){
            borrar_entrada_config_cs_cli_app();
          }
		  
		  // Deleted before any branch, so a service target leaves no API.exe behind and
		  // discoverOldModel will not see an application install. Application targets recreate the
		  // file.
		  File f = new File ("API.exe");
          if(f.exists())
          	f.delete();
         
          if(tipoInstalacionDestino == API_STD_SRV)
		  		instalarServicio("InstallAPI_CONFIGURADOR.bat", true);
		  else if (tipoInstalacionDestino == API_TS)
		  	  	instalarServicio("InstallAPI_TS_CONFIGURADOR.bat", true);
		  else if(tipoInstalacionDestino == API_CS_ADM_SRV)
		  		instalarServicio("InstallAPI_SERVIDOR_CONFIGURADOR.bat", true);
		  else if(tipoInstalacionDestino == API_CS_CLI_SRV)
		  	    instalarServicio("InstallAPI_CLIENTE_CONFIGURADOR.bat", true);
		  else if(tipoInstalacionDestino == API_STD_APP)
                    activar_api_app("API_" + memoriaAsignada + ".exe");
                  else if(tipoInstalacionDestino == API_CS_ADM_APP)
                    activar_api_app("API_SERVIDOR_" + memoriaAsignada + ".exe");
                  else if(tipoInstalacionDestino == API_CS_CLI_APP){
                    // true makes the entries use the update tab's port and host fields.
                    crear_entrada_config_cs_cli_app(true);
                    activar_api_app("API_" + memoriaAsignada + ".exe");
		}
    }
		
		/**
		 * Converts from a standard service. Memory options are rewritten first, for every target.
		 * Service targets only append the flags their mode needs, since a standard service has
		 * none of them. A standard-service target changes nothing further. Application targets
		 * remove the service and place the executable variant.
		 */
		private void actualizar_desde_api_std () throws Exception{
		  actualizar_memoria_en_reg();
		  ArrayList<String> arr = new ArrayList<String>();
		  boolean regdes = false;
		  
		  // Example: a terminal-server target appends "-Dereceita.acceso.ts=true" after the
		  // existing options. A client-service target appends four options: the client/server
		  // flag, the fixed server port 4444, and the port and host typed in the update tab.
		  if(tipoInstalacionDestino == API_TS){
		    arr.add("-Dereceita.acceso.ts=true");
		    regdes = true;
                  }else if(tipoInstalacionDestino == API_CS_ADM_SRV){
                    regdes = true;
                    arr.add("-Dereceita.acceso.ts=true");
		    arr.add("-Dereceita.cliente.servidor=true");
                  }else if(tipoInstalacionDestino == API_CS_CLI_SRV){
                    regdes = true;
                    arr.add("-Dereceita.cliente.servidor=true");
                    arr.add("-Dereceita.server.port=4444");
                    arr.add("-Dts.server.port=" + textField3_act.getText());
                    arr.add("-Dts.server.host=" + textField4_act.getText());
                  }
		  
                  // regdes marks the service targets that need option changes; arr is never empty
                  // when regdes is true.
                  if (regdes){
                    if (arr.size() > 0)
                      crear_entradas_registro_api(arr);
                  }else if(tipoInstalacionDestino != API_STD_APP && tipoInstalacionDestino != API_CS_ADM_APP && tipoInstalacionDestino != API_CS_CLI_APP){
                    log("Solo sobreescritura de memoria");
                  }else{
                    // Application targets first uninstall the service, then receive the executable
                    // variant for the chosen size.
                    borrarServicio();
                    if(tipoInstalacionDestino == API_STD_APP)
                      activar_api_app("API_" + memoriaAsignada + ".exe");
                    else if(tipoInstalacionDestino == API_CS_ADM_APP)
                      activar_api_app("API_SERVIDOR_" + memoriaAsignada + ".exe");
                    else if(tipoInstalacionDestino == API_CS_CLI_APP){
                      crear_entrada_config_cs_cli_app(true);
                      activar_api_app("API_" + memoriaAsignada + ".exe");
		    }
                  }	
                }
		
		/**
		 * Converts from a client service, whose options include -Dereceita.cliente.servidor=true,
		 * the fixed server port 4444, and the terminal-server host and port. Other service targets
		 * remove what they do not use and add what they need. A client-service target instead
		 * replaces the host and port options with the update tab's values. Application targets
		 * remove the service and place the executable variant.
		 */
		private void actualizar_desde_api_cs_cli_srv () throws Exception{
		  actualizar_memoria_en_reg();
		  ArrayList<String> crear = new ArrayList<String>();
		  ArrayList<String> borrar = new ArrayList<String>();
		  boolean regdes = false;
		  
		  if(tipoInstalacionDestino == API_STD_SRV){
		    regdes = true;
		    borrar.add("-Dereceita.cliente.servidor=true");
		    borrar.add("-Dereceita.server.port=4444");
		    // borrar_entradas_registro_api matches whole option text. The host and port options
		    // are therefore removed only when the update tab's fields still show the stored
		    // values, which exec loads there.
		    borrar.add("-Dts.server.port=" + textField3_act.getText());
		    borrar.add("-Dts.server.host=" + textField4_act.getText());
		  }else if(tipoInstalacionDestino == API_TS){
		    regdes = true;
		    crear.add("-Dereceita.acceso.ts=true");
		    borrar.add("-Dereceita.cliente.servidor=true");
		    borrar.add("-Dereceita.server.port=4444");
		    borrar.add("-Dts.server.port=" + textField3_act.getText());
		    borrar.add("-Dts.server.host=" + textField4_act.getText());
		  }else if(tipoInstalacionDestino == API_CS_ADM_SRV){
		    regdes = true;
		    crear.add("-Dereceita.acceso.ts=true");
		    borrar.add("-Dereceita.server.port=4444");
		    borrar.add("-Dts.server.port=" + textField3_act.getText());
		    borrar.add("-Dts.server.host=" + textField4_act.getText());
		  }
		  
		  if (regdes){
		    if (borrar.size() > 0)
		      borrar_entradas_registro_api(borrar);
		    if (crear.size() > 0)
		      crear_entradas_registro_api(crear);
		  }else if(tipoInstalacionDestino != API_STD_APP && tipoInstalacionDestino != API_CS_ADM_APP && tipoInstalacionDestino != API_CS_CLI_APP){
		    // The criteria have no leading dash, but the substring match still catches
		    // "-Dts.server.port=..." and "-Dts.server.host=...". Example: changing the port from
		    // 4444 to 5555 removes "-Dts.server.port=4444" and appends "-Dts.server.port=5555" at
		    // the end.
		    borrar_entradas_registro_api_aprox("Dts.server.port");
		    borrar_entradas_registro_api_aprox("Dts.server.host");
		      
		    crear.add("-Dts.server.port=" + textField3_act.getText());
		    crear.add("-Dts.server.host=" + textField4_act.getText());
		    crear_entradas_registro_api(crear);
		  }else{
		    borrarServicio();
		    if(tipoInstalacionDestino == API_STD_APP)
		      activar_api_app("API_" + memoriaAsignada + ".exe");
		    else if(tipoInstalacionDestino == API_CS_ADM_APP)
		      activar_api_app("API_SERVIDOR_" + memoriaAsignada + ".exe");
		    else if(tipoInstalacionDestino == API_CS_CLI_APP){
		      crear_entrada_config_cs_cli_app(true);
		      activar_api_app("API_" + memoriaAsignada + ".exe");
		    }
                  }	
		}
		
		/**
		 * Converts from a client/server server service, whose options carry both
		 * -Dereceita.acceso.ts=true and -Dereceita.cliente.servidor=true. Each service target
		 * keeps the flags it shares and removes the rest. A client-service target also gains the
		 * fixed server port and the typed host and port. When the target is the same mode, only
		 * the memory is rewritten.
		 */
		private void actualizar_desde_api_cs_adm_srv () throws Exception{
		  actualizar_memoria_en_reg();
		  ArrayList<String> crear = new ArrayList<String>();
		  ArrayList<String> borrar = new ArrayList<String>();
		  boolean regdes = false;
		  
		  if(tipoInstalacionDestino == API_STD_SRV){
		    regdes = true;
		    borrar.add("-Dereceita.acceso.ts=true");
		    borrar.add("-Dereceita.cliente.servidor=true");
		  }else if(tipoInstalacionDestino == API_TS){
		    regdes = true;
		    borrar.add("-Dereceita.cliente.servidor=true");
		  }else if(tipoInstalacionDestino == API_CS_CLI_SRV){
		    regdes = true;
		    borrar.add("-Dereceita.acceso.ts=true");
		    crear.add("-Dereceita.server.port=4444");
		    crear.add("-Dts.server.port=" + textField3_act.getText());
		    crear.add("-Dts.server.host=" + textField4_act.getText());
		  }
		  
		  // Removals run first. Each helper re-reads the count, so the appended entries land after
		  // the compacted list.
		  if (regdes){
		  if (borrar.size() > 0)
		    borrar_entradas_registro_api(borrar);
		  if (crear.size() > 0)
		    crear_entradas_registro_api(crear);
		  }else if(tipoInstalacionDestino != API_STD_APP && tipoInstalacionDestino != API_CS_ADM_APP && tipoInstalacionDestino != API_CS_CLI_APP){
		    log("Actualizacion desde_api_cs_adm_srv");
		  }else{
		    borrarServicio();
		    if(tipoInstalacionDestino == API_STD_APP)
		      activar_api_app("API_" + memoriaAsignada + ".exe");
		    else if(tipoInstalacionDestino == API_CS_ADM_APP)
		      activar_api_app("API_SERVIDOR_" + memoriaAsignada + ".exe");
		    else if(tipoInstalacionDestino == API_CS_CLI_APP){
		      crear_entrada_config_cs_cli_app(true);
		      activar_api_app("API_" + memoriaAsignada + ".exe");
		    }
                  }	
		}
		
		/**
		 * Converts from a terminal-server service, whose options carry -Dereceita.acceso.ts=true.
		 * A client/server server target keeps that flag and adds -Dereceita.cliente.servidor=true.
		 * A standard service drops it. A client service drops it and adds the client/server flag,
		 * the fixed server port, and the typed host and port.
		 */
		private void actualizar_desde_api_ts () throws Exception{
		  actualizar_memoria_en_reg();
		  ArrayList<String> crear = new ArrayList<String>();
		  ArrayList<String> borrar = new ArrayList<String>();
		  boolean regdes = false;
		  
		  if(tipoInstalacionDestino == API_STD_SRV){
		    regdes = true;
		    borrar.add("-Dereceita.acceso.ts=true");
		  }else if(tipoInstalacionDestino == API_CS_ADM_SRV){
		    regdes = true;
		    crear.add("-Dereceita.cliente.servidor=true");
		  }else if(tipoInstalacionDestino == API_CS_CLI_SRV){
		    regdes = true;
		    borrar.add("-Dereceita.acceso.ts=true");
		    crear.add("-Dereceita.cliente.servidor=true");
		    crear.add("-Dereceita.server.port=4444");
		    crear.add("-Dts.server.port=" + textField3_act.getText());
		    crear.add("-Dts.server.host=" + textField4_act.getText());
		  }
		  
		  if (regdes){
		  if (borrar.size() > 0)
		    borrar_entradas_registro_api(borrar);
		  if (crear.size() > 0)
		    crear_entradas_registro_api(crear);
		  }else if(tipoInstalacionDestino != API_STD_APP && tipoInstalacionDestino != API_CS_ADM_APP && tipoInstalacionDestino != API_CS_CLI_APP){
		    log("Actualizacion desde_api_ts");
		  }else{
		    borrarServicio();
		    if(tipoInstalacionDestino == API_STD_APP)
		      activar_api_app("API_" + memoriaAsignada + ".exe");
		    else if(tipoInstalacionDestino == API_CS_ADM_APP)
		      activar_api_app("API_SERVIDOR_" + memoriaAsignada + ".exe");
		    else if(tipoInstalacionDestino == API_CS_CLI_APP){
		      crear_entrada_config_cs_cli_app(true);
		      activar_api_app("API_" + memoriaAsignada + ".exe");
		    }
                  }	
		}
		
	/**
	 * Sets up a terminal-server auxiliary node by writing ereceita.bat into the folder JShellLink
	 * reports for "programs". It tries the Inicio subfolder before startup and throws when neither
	 * exists. The file changes to the bin directory under the install root and calls
	 * serverNodo.bat with the auxiliary port first and the server port second. act selects the
	 * update tab's fields rather than the install tab's; an unattended run uses the file's values.
	 */
	private void finalizar_instalacion_ts_nodo_aux (boolean act) throws Exception{
		  String ereceitaStartMenuDir = JShellLink.getDirectory("programs")+"\\Inicio";
		  String ereceitaStartMenuDir2 = JShellLink.getDirectory("programs")+"\\startup";
		  File f = new File(ereceitaStartMenuDir);
		  File faux = new File(ereceitaStartMenuDir2);
		  // Example: with auxiliary port 4445 and server port 4444, the file holds "cd <install
		  // root>\bin" followed by "call serverNodo.bat 4445 4444".
		  String pointer = null;
		  if (f.exists() && f.isDirectory())
		    pointer = ereceitaStartMenuDir;
		  else if (faux.exists() && faux.isDirectory())
		    pointer = ereceitaStartMenuDir2;
		  else
		    throw new Exception("No se ha encontrado la ruta del directorio de inicio");
		  
		  // guardamos una entrada apuntando al nodo auxiliar de la API en TS
		  log("API TS AUX ruta ereceita.bat : " + pointer + "\\ereceita.bat");
		  // FileWriter truncates an existing file, so a rerun replaces the previous batch file
		  // rather than appending to it.
		  File f2 = new File (pointer + "\\ereceita.bat");
		  FileWriter fstream = new FileWriter(f2);
		  BufferedWriter out = new BufferedWriter(fstream);
		  // ".." resolved against the working directory is the install root used for every path in
		  // this class.
		  out.write ("cd " + new File ("..").getCanonicalPath() + "\\bin");
		  out.write ("\n");
		  if (!instalacionDesatendida){
                    if (act)
                      out.write ("call serverNodo.bat " + textField2_act.getText() + " " + textField1_act.getText());
                    else
                      out.write ("call serverNodo.bat " + textField2.getText() + " " + textField1.getText());
                  }else{
                    out.write ("call serverNodo.bat " + puertoAuxiliar_desat + " " + puertoServidor_desat);
                  }
		  out.close();
		}
		
		/**
		 * Installs a service through the given batch file, using the install tab's values or, in
		 * an unattended run, the file's values.
		 */
		private void finalizar_instalacion_servicio (String bat) throws Exception{
		  instalarServicio(bat, false);
		}
		
		/**
		 * An application install only places the executable variant for the chosen memory size as
		 * API.exe.
		 */
		private void finalizar_instalacion_std_app () throws Exception{
		  activar_api_app("API_" + memoriaAsignada + ".exe");
		}
		
		/**
		 * The server application uses the API_SERVIDOR_<size>.exe variants.
		 */
		private void finalizar_instalacion_cs_adm_app () throws Exception{		  
		  activar_api_app("API_SERVIDOR_" + memoriaAsignada + ".exe");
		}
		
		/**
		 * A client application uses the standard executable plus configuration entries that name
		 * its server; false takes those from the install tab.
		 */
		private void finalizar_instalacion_cs_cli_app () throws Exception{
		  activar_api_app("API_" + memoriaAsignada + ".exe");
		  crear_entrada_config_cs_cli_app(false);
		}
		
		/**
		 * Replaces the service's memory options. Every option containing -Xmx or -Xms is removed
		 * and the pair for memoriaAsignada appended; for example, "512" gives "-Xms512m" and
		 * "-Xmx512m" at the end of the list. Errors are printed and swallowed, so a conversion
		 * continues with the old memory setting.
		 */
		private void actualizar_memoria_en_reg (){
		  ArrayList<String> arr = new ArrayList<String>();
		  arr.add("-Xms" + memoriaAsignada + "m");
		  arr.add("-Xmx" + memoriaAsignada + "m");
		  
		  try{
		  // Each removal compacts and renumbers the list, so the new pair is appended after the
		  // surviving options.
		  borrar_entradas_registro_api_aprox("-Xmx");
		  borrar_entradas_registro_api_aprox("-Xms");
		  crear_entradas_registro_api(arr);
		  }catch(Exception e){System.out.print(Util.stack2string(e));}
		}
		
		/**
		 * Returns the Base64 text of the MD5 digest of the whole file, read a byte at a time
		 * through a buffer. Equal files give equal text, which is all discoverOldModel needs. A
		 * missing or unreadable file throws.
		 */
		private String createHash (String file) throws Exception{
		  MessageDigest  md = MessageDigest.getInstance("MD5");
		  try {
		    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
		    int theByte = 0;
		    while((theByte = in.read()) != -1)
		    {
		      md.update((byte) theByte);
		    }
		    in.close();
		  }
		  catch (Exception e){
		    throw e;
		  }
		  byte[] theDigest = md.digest();
		  return Base64.getEncoder().encodeToString(theDigest);
		}
		
		/**
		 * Requests a certificate renewal. It builds a parameter map with paths relative to the
		 * install root, the IP from the renewal field and the code only when one was typed, and
		 * constructs RenovadorCertificado with that map. The success message is shown whenever
		 * construction returns without an exception.
		 */
		private void renovacionCertificado (){
		  try{
		  	mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		  	HashMap<String,String> hm = new HashMap<String,String>();
		  	hm.put ("ruta.ereceita", new File ("..").getCanonicalPath());
		  	hm.put ("ruta.keystore", "/keystore/APIkeystore.keystore");
		  	hm.put ("ruta.cert.equipo", "/keystore/equipo.cer");
		  	hm.put ("ruta.exportador", "/bin/exportacionCert.bat");
		  	hm.put ("ruta.fichero.p12", "/keystore/pkcs12keystore.p12");
		  	hm.put ("ruta.fichero.peticion", "/keystore/peticion.cer");
		  	hm.put ("ip.farmacia", textfield_renovacion_ipfarmacia.getText());
		  	
                        // An empty or blank code leaves the key out of the map entirely rather
                        // than passing empty text.
                        if (textfield_renovacion_codigofarmacia.getText() != null && !textfield_renovacion_codigofarmacia.getText().trim().isEmpty())
                            hm.put ("codigo.farmacia", textfield_renovacion_codigofarmacia.getText());
		
		  	RenovadorCertificado rc = new RenovadorCertificado(hm);
		  	JOptionPane.showMessageDialog(null,"Se ha realizado la peticion de renovación de certificado con éxito");
		  }
		  catch(Exception e){
		  	showError("Se ha producido un error durante la peticion de certificado.\n Envie el fichero instalacion.log a Soporte Ereceita");
		  	log("ERROR: " + Util.stack2string(e));
		  }
		  finally{
		    mainFrame.setCursor(Cursor.getDefaultCursor());
		  }
		}
		
		/**
		 * Asks for the pharmacy IP and code in a dialog, then regenerates the keystore through
		 * crearCertificado(false). Returns 1 when the dialog is cancelled, 2 when an exception
		 * occurs, and otherwise crearCertificado's result (0 for a rejected IP, 1 when done).
		 */
		private int regenerarKeystore (){
		  try{
                        textField14.setText(getIPFarmacia()); // ponermos nuestra ipFarmacia por defecto
		       
                        JTextField xField = new JTextField(10);
			JTextField yField = new JTextField(10);
      
			JPanel basePanel = new JPanel();
                        basePanel.setOpaque(true);

                        JPanel centerPanel = new JPanel();                       
                        centerPanel.setLayout(new GridLayout(3, 2, 5, 5));
                        centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                        centerPanel.setOpaque(true);
                        centerPanel.setBackground(Color.WHITE);

                        JLabel mLabel2 = new javax.swing.JLabel("IP Farmacia : ");
                        JLabel mLabel4 = new javax.swing.JLabel("Código Farmacia: ");
                        
                        centerPanel.add(mLabel2);
                        // The install tab's own fields are placed in this dialog; the IP field was
                        // just reset to the local address.
                        centerPanel.add(textField14);
                        centerPanel.add(mLabel4);
                        centerPanel.add(textField13);
                       
			basePanel.add(centerPanel);
						
			int selection = JOptionPane.showConfirmDialog(null, basePanel,
				"Datos necesarios para la creación del Certificado : ", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
						
			if(selection != JOptionPane.OK_OPTION)
			  return 1;
			
			log("Codigo Farmacia " + textField13.getText());
			return crearCertificado (false);	
		  }
		  catch (Exception e){
		    log("Error durante la regeneracion del keystore: " + e);
		    return 2;
		  }
		}
		
		/**
		 * Restores the keystore from its .bk backup. The current file is passed to Util.copyFile
		 * with .old as target, deleted, and the backup renamed into its place. Without a backup
		 * nothing changes and an error is shown. reset and exec then reload the certificate
		 * details, and inCertTab keeps the certificate tab selected.
		 */
		private void recuperarKeystore (){
			  try{
			  	mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			  	File f = new File ("../keystore/APIkeystore.keystore.bk");
                                File fk = new File ("../keystore/APIkeystore.keystore");
			  	if (!f.exists()){
			  		showError("No se ha encontrado copia de seguridad del almacen de claves.");
			  		return;
			  	}
			  	
			  	Util.copyFile(new File("../keystore/APIkeystore.keystore"), new File("../keystore/APIkeystore.keystore.old"));
				Util.copyFile(new File("../keystore/APIkeystore.keystore"), new File("../keystore/APIkeystore.keystore.old"));
			  	fk.delete();
			  	f.renameTo(new File("../keystore/APIkeystore.keystore"));
			  	inCertTab = true;
			  	reset();
			  	exec();
			  	
			  	JOptionPane.showMessageDialog(null,"Se ha recuperado el almacen de claves con éxito");
			  }
			  catch(Exception e){
			  	showError("Se ha producido un error durante la recuperación del almacen de claves.\n Envie el fichero instalacion.log a Soporte Ereceita");
			  	log("ERROR: " + Util.stack2string(e));
			  }
			  finally{
			    mainFrame.setCursor(Cursor.getDefaultCursor());
			  }
			}
		
	/**
	 * Stops the running API according to its mode: application modes through matar_api_app_force,
	 * service modes with net stop. Unknown modes are only logged.
	 */
	private void killAPI (int type) throws Exception{		  
		switch(type)
		{
		case API_STD_APP:
			matar_api_app_force();
			break;
		case API_STD_SRV:
			matar_api_srv();
			break;
		case API_TS:
			matar_api_srv();
			break;
		case API_CS_ADM_SRV:
			matar_api_srv();
			break;
		case API_CS_ADM_APP:
			matar_api_app_force();
			break;
		case API_CS_CLI_SRV:
			matar_api_srv();
			break;
		case API_CS_CLI_APP:
			matar_api_app_force();
			break;
		default:
		  	log("logica no encontrada para matar api tipo " + type);
		 	break;
		}
	}
		
	/**
	 * Starts the API for a mode: application modes run API.exe, service modes use net start. The
	 * auxiliary node and unknown codes are only logged.
	 */
	private void startAPI (int type) throws Exception{		  
		switch(type)
		{
		case API_STD_APP:
			levantar_api_app();
			break;
		case API_STD_SRV:
			levantar_api_srv();
			break;
		case API_TS:
			levantar_api_srv();
			break;
		case API_CS_ADM_SRV:
			levantar_api_srv();
			break;
		case API_CS_ADM_APP:
			levantar_api_app();
			break;
		case API_CS_CLI_SRV:
			levantar_api_srv();
			break;
		case API_CS_CLI_APP:
			levantar_api_app();
			break;
		default:
			log("logica no encontrada para levantar api tipo " + type);
		 	break;
		}
	}
		
	/**
	 * First asks the application to stop through its socket. It then ends any remaining javaw.exe
	 * processes by image name with taskkill /f, and waits for taskkill to finish before the
	 * conversion touches API.exe.
	 */
	private void matar_api_app_force () throws Exception{
	  matar_api_app();
	  Runtime rt2 = Runtime.getRuntime();
	  Process ps2 = rt2.exec("taskkill /f /im javaw.exe");
	  ps2.waitFor();
		    
	  log("java APP terminado.");
	}
	
	/**
	 * Connects on localhost to the port in the server.port configuration property, writes a fixed
	 * line of text, flushes, and waits two seconds. A missing or non-numeric port, or a refused
	 * connection, is logged and ignored, so an application that is already stopped does not block
	 * an update.
	 */
	private void matar_api_app (){
	  Socket socket = null;
	  DataOutputStream os = null;
	  String puerto = Conf.getProperty("server.port");
	  log("<matar_api_no_servicio> API APP Cerrandose. puerto " + puerto);
	  try {
	    // Integer.parseInt throws NumberFormatException for a null or non-numeric property. The
	    // catch below handles it together with the connection errors.
	    socket = new Socket("localhost", Integer.parseInt(puerto));
	    if (socket != null)
	      os = new DataOutputStream(socket.getOutputStream());
	    if (os != null){
	      os.writeBytes("<chokeyourselfprivatepile>\n");
	      os.flush();
	      // The pause gives the application time to shut down before the forced kill that follows
	      // in matar_api_app_force.
	      Thread.sleep(2000);
	    }
	    log("<matar_api_no_servicio> API APP Caido");
	  }
	  catch (Exception e){
	    log("Error tirando el API: " + Util.stack2string(e));
	  }finally{
	  	try{	
		  	if (os != null) os.close();
		  	if (socket != null) socket.close();
	  	} catch (IOException e) { e.printStackTrace(); }
	  	
	  }
	}
	
	/**
	 * Launches API.exe from the working directory and returns without waiting.
	 */
	private void levantar_api_app () throws Exception{
	  Runtime rtexe = Runtime.getRuntime();
	  rtexe.exec("API.exe");
	}
	
	/**
	 * net stop is launched and waited for, so the service has stopped before any later start.
	 */
	private void matar_api_srv () throws Exception{
	  Runtime rt = Runtime.getRuntime();
	  Process process = rt.exec("net stop APIService");
	  process.waitFor();
	}
	
	/**
	 * net start is launched and not waited for.
	 */
	private void levantar_api_srv () throws Exception{
	  Runtime rt = Runtime.getRuntime();
	  Process process = rt.exec("net start APIService");
	}
	
	/**
	 * Writes the client application's settings. It builds a java.util.Properties XML document with
	 * ereceita.cliente.servidor=true plus ts.server.port and ts.server.host, and hands it to
	 * Conf.load. The values come from the update tab when actualizacion is true, from the install
	 * tab otherwise, and from the unattended file when there is no window.
	 */
	private void crear_entrada_config_cs_cli_app (boolean actualizacion) throws Exception{
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?><!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties> <entry key=\"ereceita.cliente.servidor\">true</entry> ";
		if (!instalacionDesatendida){
                    if(actualizacion)
                        xml += "<entry key=\"ts.server.port\">" + textField3_act.getText() + "</entry> <entry key=\"ts.server.host\">" + textField4_act.getText() + "</entry> ";
                    else
                        xml += "<entry key=\"ts.server.port\">" + textField3.getText() + "</entry> <entry key=\"ts.server.host\">" + textField4.getText() + "</entry> ";
                }else{
                    xml += "<entry key=\"ts.server.port\">" + puertoServidor_desat + "</entry> <entry key=\"ts.server.host\">" + ipServidor_desat + "</entry> ";
                }
		xml += "</properties>";
		Conf.load(xml);
	}
	
	/**
	 * Removes the client application's entries from ../conf/config.xml. Every entry element with
	 * an attribute whose value is ereceita.cliente.servidor, ts.server.port or ts.server.host is
	 * detached, and the whole document is written back over the file.
	 */
	private void borrar_entrada_config_cs_cli_app () throws Exception{
		EntityResolver resolver = new EntityResolver() {
		      public InputSource resolveEntity(String publicId, String systemId)
		      {
		        // Returning an empty source stops the parser from fetching the external DTD named
		        // in the DOCTYPE, so the file can be read offline.
		        return new InputSource(new StringReader(""));
		      }
		    };
		    SAXReader reader = new SAXReader();
		    reader.setEntityResolver(resolver);
		    Document original = reader.read("../conf/config.xml");
		    // The XPath selects entry elements directly under properties, anywhere in the
		    // document.
		    List lista = original.selectNodes("//properties/entry");
		    log("XML lista " + lista.size());
		    for(int i =0;i<lista.size();i++)
		    {
		      Node nodo = (Node)lista.get(i);
		    	Element e = (Element)nodo;
		      List<Attribute> list = e.attributes();
		      boolean borrarNodo = false;
		      for (Attribute attribute : list) {
				  String name = attribute.getValue();
				  if (name.equals("ereceita.cliente.servidor") || name.equals("ts.server.port") || name.equals("ts.server.host"))
				  {
				  	log("Elemento a borrar: " + name);
				  	borrarNodo = true;
				  }
			    }
		      
		      // Detaching while iterating works because the list returned by selectNodes is
		      // separate from the element's children.
		      if (borrarNodo){
		      		log("borrando : " + nodo.getText());
		      		nodo.detach();
		      }
		    }
		    // asXML serialises the modified tree, so the unmatched entries are written back with
		    // their content unchanged.
		    String nuevoXml = original.asXML();
		      
		    FileWriter fstream = new FileWriter("../conf/config.xml");
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(nuevoXml);
			out.close();
	}
	
	/**
	 * Makes the chosen variant the active executable by passing it to Util.copyFileUsingJava7Files
	 * with API.exe as the target. discoverOldModel later recognises the variant by comparing
	 * hashes.
	 */
	private void activar_api_app (String exeorigen) throws Exception{
          File f1 = new File(exeorigen);
          File f2 = new File("API.exe");
          Util.copyFileUsingJava7Files(f1, f2);
	}
		
	/**
	 * Appends options after the last one. The count is read as hexadecimal text, each entry is
	 * written at the next number, and the new count is stored back as hexadecimal. Example: a
	 * count of "a" (10) and two entries fills numbers 10 and 11 and stores "c". discoverOldModel
	 * reads numbers from 0 until the first gap, so numbering and count must stay in step.
	 */
	private void crear_entradas_registro_api (ArrayList<String> entradas) throws Exception{
	  System.out.println("crear_entradas_registro_api entradas : " + entradas);
	  String jvm_option_count = read_dword(API_PARAM_PATH, "JVM Option Count");
	  
	  int jvm_option_count_int = Integer.parseInt(jvm_option_count, 16);
	  System.out.println("crear_entradas_registro_api jvm_option_count_int : " + jvm_option_count_int);
	  
	  for (String entry : entradas){
	    write_reg(API_PARAM_PATH, "JVM Option Number " + (jvm_option_count_int++), entry);
	  }
	  System.out.println("crear_entradas_registro_api jvm_option_count_int final : " + jvm_option_count_int);
	  write_dword(API_PARAM_PATH, "JVM Option Count", Integer.toString(jvm_option_count_int, 16));
	}
	
	/**
	 * Removes options whose text exactly equals one of entradas. All numbered values are read and
	 * deleted, the count is set to the number of survivors, and the survivors are rewritten from 0
	 * so no gap remains. Example: from "-Xms256m", "-Xmx256m" and "-Dereceita.acceso.ts=true",
	 * removing the last leaves a count of 2 and numbers 0 and 1.
	 */
	private void borrar_entradas_registro_api (ArrayList entradas) throws Exception{
		String jvm_option_count = read_dword(API_PARAM_PATH, "JVM Option Count");
	  int jvm_option_count_int = Integer.parseInt(jvm_option_count, 16);
	  
	  ArrayList<String> arrn = new ArrayList<String>();
	  for (int i = 0; i < jvm_option_count_int; i++){
	  	String str = read_reg(API_PARAM_PATH, "JVM Option Number " + i);
	  	if (!entradas.contains(str))
	  		arrn.add(str);
	  	del_reg(API_PARAM_PATH, "JVM Option Number " + i);
	  }
	  System.out.println("->" + String.valueOf(arrn.size()));
	  write_dword(API_PARAM_PATH, "JVM Option Count", Integer.toString(arrn.size(), 16));
	  int j = 0;
	  for (String entry : arrn){
	    System.out.println("-" + entry);
	    write_reg(API_PARAM_PATH, "JVM Option Number " + (j++), entry);
	  }
	}
	
	/**
	 * Same compaction as borrar_entradas_registro_api, but it removes any option whose text
	 * contains criterio; for example, "-Xms" removes "-Xms256m". read_reg returns null for a
	 * missing number, so the count and the numbered values must agree.
	 */
	private void borrar_entradas_registro_api_aprox (String criterio) throws Exception{
		String jvm_option_count = read_dword(API_PARAM_PATH, "JVM Option Count");
	  int jvm_option_count_int = Integer.parseInt(jvm_option_count, 16);
	  
	  ArrayList<String> arrn = new ArrayList<String>();
	  for (int i = 0; i < jvm_option_count_int; i++){
	  	String str = read_reg(API_PARAM_PATH, "JVM Option Number " + i);
	  	if (str.indexOf(criterio) == -1)
	  		arrn.add(str);
	  	del_reg(API_PARAM_PATH, "JVM Option Number " + i);
	  }
        
	  write_dword(API_PARAM_PATH, "JVM Option Count", Integer.toString(arrn.size(), 16));
	  int j = 0;
	  for (String entry : arrn){
	    write_reg(API_PARAM_PATH, "JVM Option Number " + (j++), entry);
	  }
	}
	
	/**
	 * Each registry helper opens its key under HKEY_LOCAL_MACHINE, acts, and closes it; this one
	 * deletes a single value.
	 */
	private void del_reg (String path, String attr) throws Exception{
		Regor obj = new Regor();
		Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
	  obj.delValue(key, attr);
	  obj.closeKey(key);
	}
	
	/**
	 * Returns the DWORD as the text Regor produces; callers parse that text as hexadecimal.
	 */
	private String read_dword (String path, String attr) throws Exception{
	  String str = null;
	  Regor obj = new Regor();
	  Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
	  str = obj.readDword(key, attr);
	  obj.closeKey(key);
	  return str;
	}
	
	/**
	 * Returns the value as trimmed text, or null when the key or value cannot be read. Every error
	 * is swallowed, so callers use null to mean absent.
	 */
	private String read_reg (String path, String attr){
	  String str = null;
	  Regor obj = null;
	  Key key = null;
	  try{
	    obj = new Regor();
	    key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
	    // trim also strips control characters such as NUL at both ends, so the text compares
	    // cleanly with equals and indexOf.
	    str = new String(obj.readValue(key, attr)).trim();
	  }
	  catch (Exception e){}
	  finally{
	    if (key != null){
	      try{
	        obj.closeKey(key);
	      }
	      catch (Exception e){}
	    }
	  }
	  return str;
	}
	
	/**
	 * Writes a string value, replacing any existing value of the same name.
	 */
	private static void write_reg (String path, String name, String value) throws Exception{
		Regor obj = new Regor();
		Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
	  obj.setValue(key, name, value);
	  obj.closeKey(key);
	}
	
	/**
	 * Callers pass the value as hexadecimal text, matching what read_dword returns.
	 */
	private static void write_dword (String path, String name, String value) throws Exception{
	  Regor obj = new Regor();
	  Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, path);
	  if (key == null)
	    System.out.println("llave nula");
	  obj.saveDword(key, name, value);
	  obj.closeKey(key);
	}
	
	/**
	   * Starts application.
	   */

	  public static void main(String[] args)
	  {
	    // Startup. With a first argument, the run is unattended if the properties file loads
	    // non-empty and no keystore exists yet. Otherwise, even when a file was given, the window
	    // is built, the environment logged and exec run.
	    log("CONFIGURADOR INICIO");
            
	    if (args != null && args.length > 0){
              ficheroInstalacionDesatendida = args[0];
              log("Instalacion desatendida " + ficheroInstalacionDesatendida);
            }else{
              log("Instalacion Standar");
            }
	      
	    Actualizador act = new Actualizador();          
            File keystore = new File ("../keystore/APIkeystore.keystore");
            
            Properties prop = new Properties();
            InputStream input = null;
            if (ficheroInstalacionDesatendida != null){
              try {
                input = new FileInputStream(ficheroInstalacionDesatendida);
                // The file is read as UTF-8. A read failure is printed and leaves the properties
                // empty, which falls through to the interactive window.
                InputStreamReader reader = new InputStreamReader(input, "UTF-8");    
                prop.load(reader);
              } catch (IOException ex) {
                ex.printStackTrace();
              } finally {
                if (input != null) {
                  try {
                    input.close();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
              } 
              
              // si no existe el keystore y tenemos preferencias entonces ejecutaremos la instalacion desatendida si no lanzaremos el proceso standar
              if (!keystore.exists() && prop != null && !prop.isEmpty()){
                // The return code is not checked; main ends here without building a window.
                act.execDesatendido(prop);
                return;
              }
            }
	    
	    // The widgets must exist before exec, which reads and writes them.
	    act.initComponents();
	    act.printEnv();
	    act.exec();		
	  }
	  
		/**
		 * Adds an APIMonitor shortcut to the folder JShellLink reports for "common_programs",
		 * trying the Inicio subfolder before startup. When neither folder exists, no shortcut is
		 * made and no error is raised.
		 */
		private void crearLinkAPIMonitorCarpetaInicio () throws Exception{
		  // Buscamos las carpeta de inicio de windows
		  String ereceitaStartMenuDir = JShellLink.getDirectory("common_programs")+"\\Inicio";
		  String ereceitaStartMenuDir2 = JShellLink.getDirectory("common_programs")+"\\startup";
		  
		  String pointer = null;
		  File f = new File(ereceitaStartMenuDir);
		  File f2 = new File(ereceitaStartMenuDir2);
		  if (f.exists() && f.isDirectory())
		    saveLinkAPIMonitor(ereceitaStartMenuDir);
		  else if (f2.exists() && f2.isDirectory())
		    saveLinkAPIMonitor(ereceitaStartMenuDir2);
		}
		
		/**
		 * Shortcut errors are printed and swallowed, so they never stop an install.
		 */
		private void saveLinkAPIMonitor (String pointer) throws Exception{
		  try{
		  JShellLink link = new JShellLink();
		  // path del link (absoluto)
		  link.setFolder(pointer);
		  // nombre del link
		  link.setName("APIMonitor");
		  // path del fichero apuntado
		  link.setPath(new File ("..").getCanonicalPath() + "\\bin\\APIMonitor.exe");
		  // salvamos el link
		  link.save();
		  }
		  catch (Exception e){
		    e.printStackTrace();
		  }
		}
		
	/**
	 * Records the installed mode. It creates SOFTWARE\APIService under HKEY_LOCAL_MACHINE if
	 * needed, then writes TIPO and MEMORIA as strings; these are the values
	 * discoverInstallationType reads first on the next start. Errors are printed only.
	 */
	private void saveInstallationType(String type){
	  try{
	    Regor obj = new Regor();
	    Key key = obj.openKey(Regor.HKEY_LOCAL_MACHINE, "SOFTWARE\\");
	    Key key2 = obj.createKey(key, "APIService");	    
        obj.closeKey(key2);
        obj.closeKey(key);
        
	    write_reg("SOFTWARE\\APIService", "TIPO", type);
	    write_reg("SOFTWARE\\APIService", "MEMORIA", memoriaAsignada);
	  } catch (Exception e){
	    System.out.println(e.toString());
	  }
	}
	  
	/**
	 * Creates a program subfolder under the all-users programs directory and puts a shortcut there
	 * for each tool, with targets relative to the install root. The diagnostics tool and the
	 * remote support tool also get all-users desktop shortcuts. A failed menu shortcut throws out
	 * of the install; a failed desktop shortcut is only logged.
	 */
	private void crearLinks () throws Exception{
	  String folderStartPrograms = JShellLink.getDirectory("common_programs");
	  // mkdir returns false when the folder already exists, which is harmless on a rerun.
	  new File(folderStartPrograms+"\\ereceita").mkdir();
	  
	  // "API. Configuración" - programs
	  String rt0 = new File ("..").getCanonicalPath() + "\\bin\\configurador.bat";
	  crearEntradaMenuInicio("API. Configuración", rt0);
	  
	  // "API. Diagnostico" - programs + desktop
	  String rt1 = new File ("..").getCanonicalPath() + "\\bin\\diagnostico.bat";
	  crearEntradaMenuInicio ("API. Diagnostico", rt1);
	  crearEntradaEscritorio ("API. Diagnostico", rt1, "common_desktopdirectory");
	  
	  // "API. RenovacionCertificado" - programs
	  String rt3 = new File ("..").getCanonicalPath() + "\\remoto\\remoto.exe";
	  String rt4 = new File ("..").getCanonicalPath() + "\\ActualizadorCertificado\\RenovacionCertificado.exe";
      crearEntradaMenuInicio("API. Renovacion Certificado", rt4);
	  
	  // "API. Desinstalar" - programs
	  String rt5 = new File ("..").getCanonicalPath() + "\\uninstallERECEITA.exe";
	  crearEntradaMenuInicio("API. Desinstalar", rt5);
	  
	  // "API. Monitor" - programs
	  String rt6 = new File ("..").getCanonicalPath() + "\\bin\\APIMonitor.exe";
	  crearEntradaMenuInicio("API. Monitor", rt6);
	  
	  // "API. InstalarIE" - programs
	  String rt7 = new File ("..").getCanonicalPath() + "\\bin\\instalarIE.bat";
	  crearEntradaMenuInicio ("API. InstalarIE", rt7);
	  
          // "Soporte eReceita" - programs + desktop
          String rt8 = new File ("..").getCanonicalPath() + "\\remoto\\REMOTO_ISL.exe";
	  crearEntradaMenuInicio ("Soporte eReceita", rt8);
	  crearEntradaEscritorio ("Soporte eReceita", rt8, "common_desktopdirectory");
	}
	  
	/**
	 * Puts a shortcut named name, pointing to file, into the program subfolder created by
	 * crearLinks. Errors propagate to the caller.
	 */
	private void crearEntradaMenuInicio (String name, String file) throws Exception{
	  String folderStartPrograms = JShellLink.getDirectory("common_programs");
	  JShellLink link = new JShellLink();
	  // path del link (absoluto)
	  link.setFolder(folderStartPrograms+"\\ereceita");
	  // nombre del link
	  link.setName(name);
	  // path del fichero apuntado
	  link.setPath(file);
	  // salvamos el link
	  link.save();
	}
	
	/**
	 * desktop is the JShellLink folder key. Errors are logged, so a missing desktop folder does
	 * not abort the install.
	 */
	private void crearEntradaEscritorio (String name, String file, String desktop){
	  try{
	    String folderStartPrograms = JShellLink.getDirectory(desktop);
	    JShellLink link = new JShellLink();
	    // path del link (absoluto)
	    link.setFolder(folderStartPrograms);
	    // nombre del link
	    link.setName(name);
	    // path del fichero apuntado
	    link.setPath(file);
	    // salvamos el link
	    link.save();
	  }catch(Exception e){
	  	log("Error durante instalación en el esscritorio: " + desktop + " de la entrada: " + name + ", " + file + "\n" + e);
	  }
	}
	
	/**
	 * Runs the service uninstall batch with the install root as its argument. Its error output is
	 * merged into standard output, its input is closed so it reads end-of-file instead of waiting,
	 * and each output line is logged. A non-zero exit code is only logged; launch or read errors
	 * are logged and rethrown.
	 */
	private void borrarServicio () throws Exception{
            String instDir = null;
                    
	    try{
                instDir = new File("..").getCanonicalPath();
                String cmd3 = "\"../windowsService/UninstallAPI_CONFIGURADOR.bat\" \"" + instDir + "\"";
	    
	        ProcessBuilder builder = new ProcessBuilder(cmd3);
	        builder.redirectErrorStream(true);
	        Process process = builder.start();
	        process.getOutputStream().close();
	    
	        InputStream is = process.getInputStream();
	        InputStreamReader isr = new InputStreamReader(is);
	        BufferedReader br = new BufferedReader(isr);
	        String line;
	    
	        try {
	          while ((line = br.readLine()) != null) {
	            log(line);
	          }
	        } finally {
	          br.close();
	        }
	        // The output is drained before waitFor, so the script cannot block on a full pipe.
	        int exitCode = process.waitFor();
	        if (exitCode != 0)
	          log("<ACTUALIZADOR> El borrado del servicio API termino con codigo " + exitCode);
	      }
	      catch(Exception e){
	      	log("<ACTUALIZADOR> ERROR en el borrado del servicio API: " + Util.stack2string(e));
	      	throw e;
	      }
	}
	
	/**
	 * Runs the service reconfiguration batch and logs its output until the stream ends; the exit
	 * code is not read. Errors are logged and rethrown to the caller, which decides whether they
	 * are fatal.
	 */
	private void actualizarInstalacionAPIService () throws Exception{
            String instDir = null;
                    
	    try{
                instDir = new File("..").getCanonicalPath();
                String cmd3 = "\"../windowsService/actualizarAPIService.bat\"";
	    
	        ProcessBuilder builder = new ProcessBuilder(cmd3);
	        Process process = builder.start();
	    
	        InputStream is = process.getInputStream();
	        InputStreamReader isr = new InputStreamReader(is);
	        BufferedReader br = new BufferedReader(isr);
	        String line;
	    
	        while ((line = br.readLine()) != null) {
	          log(line);
                }
	    }
	    catch(Exception e){
	    	log("<ACTUALIZADOR> ERROR en la actualizacion del servicio API: " + Util.stack2string(e));
	    	throw e;
	    }
        }
	  
	  /**
	   * Installs the API as a Windows service with the given batch file. The command line passes,
	   * in order: the install root, a memory flag ("0" for 64 MB, "1" otherwise), the -Xms/-Xmx
	   * pair, the server port and host (client batch only), and the JRE path from an environment
	   * variable. Output is logged until the script ends. Then, except for the auxiliary node, the
	   * service is reconfigured, and a failure there is only logged.
	   */
	  private void instalarServicio (String bat, boolean act) throws Exception{
		String instDir = null;
                String java_home = null;
		    try{
                        instDir = new File("..").getCanonicalPath();
	        
                        // buscando el JRE para el servicio
                        java_home = System.getenv().get("ERECEITA_JRE");
                        // An unset variable gives null, and the command line then carries the text
                        // "null" in its place.
                        log("<ACTUALIZADOR> java usado: " + java_home);
		 
	        // Example: memoriaAsignada "256" gives flag "1" and "-Xms256m -Xmx256m"; null or "64"
	        // keeps flag "0" and the 64 MB pair.
	        String opciom = "0";
	        String mm = "-Xms64m -Xmx64m";
	        String m = memoriaAsignada;
	        if (m != null && !m.equals("64")){
	          opciom = "1";
	          mm = "-Xms" + m + "m -Xmx" + m + "m";
	        }
	        String cmd3 = null;
                String tf1 = null;
                String tf2 = null;
                // act selects the update tab's port and host fields rather than the install tab's;
                // an unattended run takes them from the file.
                if (!instalacionDesatendida ){
                    tf1 = act ? textField3_act.getText() : textField3.getText();
                    tf2 = act ? textField4_act.getText() : textField4.getText();
                }else{
                    tf1 = puertoServidor_desat;
                    tf2 = ipServidor_desat;
                }
	        if ("InstallAPI_CLIENTE_CONFIGURADOR.bat".equals(bat))
	        
	          cmd3 = "\"../windowsService/" + bat + "\" \"" + instDir + "\" " + opciom + " \"" + mm + "\" " + tf1 + " " + tf2 + " \"" + java_home + "\"";
	        else
	          cmd3 = "\"../windowsService/" + bat + "\" \"" + instDir + "\" " + opciom + " \"" + mm + "\" \"" + java_home + "\"";
		    log("<ACTUALIZADOR> opciones installAPI.bat: " + cmd3);
	    
	        ProcessBuilder builder = new ProcessBuilder(cmd3);
	        Process process = builder.start();
	    
	        InputStream is = process.getInputStream();
	        InputStreamReader isr = new InputStreamReader(is);
	        BufferedReader br = new BufferedReader(isr);
	        String line;
	    
	        // The loop returns when the script closes its output, so the reconfiguration below
	        // runs after the install script.
	        while ((line = br.readLine()) != null) {
	          log(line);
                }
                if (tipoInstalacionDestino != API_TS_NODO_AUXILIAR){
                    try {
                        actualizarInstalacionAPIService(); // configurar el servicio de windows para que interactue con el escritorio
                    }
                    catch (Exception e){
                	log("EL Proceso de configuración de la API como servicio no ha podido configurar el Servicio. Modifique manualmente el servicio para permitir la interactuación gráfica con el usuario." + e);
                    }
                }	
	    }
	    catch(Exception e){
	    	log("<ACTUALIZADOR> ERROR de la instalación del app como servicio: " + Util.stack2string(e));
	    	throw e;
	    }
	  }
	  
	  /**
	   * Builds a readable summary of the machine certificate. The keystore file, type, password
	   * and alias come from configuration. Each certificate in the alias's chain is turned into
	   * text, the subject and validity are cut from the first labelled fields found, and the
	   * issuer name is appended. A matching issuer sets certificadoEquipoInstalado. Any failure,
	   * such as a missing keystore or alias, is logged and the text built so far is returned.
	   */
	  private String recuperarInfoCertificado (){
	    String rtn = "";
	    String certsKeystoreFile = null;
		String certsKeystoreType = null;
		String certsKeystorePass = null;
		String certsAliasEquip = null;
		KeyStore keystore = null;
		RSAPrivateKey pk = null;
		Certificate[] crts = null;
		X509Certificate x509 = null;
		String salt = null;
		String dn = null;
	    
		try
		{
			// recuperacion del keystore
			certsKeystoreFile = Conf.getProperty("certificados.keystore.file", true);
			certsKeystoreType = Conf.getProperty("certificados.keystore.type", true);
			certsKeystorePass = Conf.getProperty("certificados.keystore.pass", true);
			certsAliasEquip = Conf.getProperty("certificados.alias.equipo", true);
			
			keystore = UtilKeyStore.getKeyStore(certsKeystoreFile, certsKeystoreType, certsKeystorePass);
			pk = (RSAPrivateKey)keystore.getKey(certsAliasEquip, certsKeystorePass.toCharArray());
			// A missing alias gives a null chain, and the loop below then throws into the catch.
			crts = keystore.getCertificateChain(certsAliasEquip);
			x509 = (X509Certificate)keystore.getCertificate(certsAliasEquip);
			
			salt = "";
			for (Certificate obj: crts)
			  salt += obj.toString() + "\n";
			
			// Relies on the "Subject: ", "Signature Algorithm:", "Validity: " and "Issuer: "
			// labels in each certificate's text form. indexOf finds the first occurrence, which
			// belongs to the first certificate in the chain. If a label is missing, substring can
			// throw, and the catch turns that into a partial result.
			int a1 = salt.indexOf("Subject: ") +("Subject: ").length();
			int b1 = salt.indexOf("Signature Algorithm:");
			int a2 = salt.indexOf("Validity: ") +("Validity: ").length();
			int b2 = salt.indexOf("Issuer: ");
			
			rtn += "Datos: " + salt.substring(a1, b1).trim() + "\n";
			rtn += "-------------------------------------\n";
			rtn += "periodo validez: " + salt.substring(a2, b2).trim() + "\n";
			rtn += "-------------------------------------\n";
			
			if (x509 != null){
				dn = x509.getIssuerDN().toString();
				rtn += "Entidad Emisora: " + dn + "\n";
				
				// Only ever sets the flag to true; reset is what clears it.
				if(dn.indexOf(TEXTO_CERTS_PRO) != -1)
				  certificadoEquipoInstalado = true;
			} 
			else{
				rtn += "x509 nulo";
			}
		}
		catch (Exception e){
		  log("Error recuperando los datos del certificado de equipo." + e);
		}
			
	    return rtn;
	  }

	/**
	 * Requests a machine certificate through a script. With a window, it takes code and IP from
	 * the install tab on a first install and from the renewal fields otherwise, and returns 0
	 * after an error message if the IP is empty or invalid. It writes
	 * ../tempKeystore/parametros.txt, moves the old keystore aside when regenerating, and runs
	 * aux_configurador.bat. It then copies the produced files into place, calls CertLogic, clears
	 * the temporary folder and returns 1. I/O and script errors propagate.
	 */
	private int crearCertificado (boolean instalacionInicial) throws Exception{
	  
	        // Unattended runs skip validation here, because execDesatendido already checked that
	        // the IP is present.
	        if (!instalacionDesatendida){
                    IPAddressValidator iav = new IPAddressValidator();              
      
                    if (instalacionInicial){               
                              codigoFarmacia = textField13.getText().trim();
                              ipFarmacia = textField14.getText().trim();
                    }else{
                              ipFarmacia = textfield_renovacion_ipfarmacia.getText().trim();
                              codigoFarmacia = textfield_renovacion_codigofarmacia.getText().trim();
                    }

                    if (ipFarmacia.equals("")){
                            showError("Debe especificar una IP en el campo <IP de la farmacia>");
                            textField14.requestFocus();
                            return 0;
                    }else{
                            if(!iav.validate(ipFarmacia)){
                                    showError("Debe especificar una IP válida en el campo <IP de la farmacia>");
                                    textField14.requestFocus();
                                    return 0;
                            }
                    }
                }
	  
	  try {
          FileWriter fstream = new FileWriter("../tempKeystore/parametros.txt");
          BufferedWriter out = new BufferedWriter(fstream);
                out.write(ipFarmacia + "\n");
                if (codigoFarmacia != null && codigoFarmacia.trim().length() > 0)
                    out.write(codigoFarmacia + "\n");
                out.close();
	  } catch (Exception e){
	  	log("<ACTUALIZADOR> Error en peticion de certificado: " + e.getMessage());
	  	throw e;
	  }
	  
	  // copiando la copia de seguridad del keystore para modificarla
	  if (instalacionInicial == false){
	  	try{
			// On regeneration, the current keystore is copied to .old, and Util.deleteFile is
			// called on it and on its .bk backup before the script runs. A failure here is only
			// logged.
			Util.copyFile(new File ("../keystore/APIkeystore.keystore"), new File ("../keystore/APIkeystore.keystore.old"));
			Util.deleteFile ("../keystore/APIkeystore.keystore");
			Util.deleteFile ("../keystore/APIkeystore.keystore.bk");
	  	}
	  	catch (Exception e){
	  		log("<ACTUALIZADOR> no se ha encontrado el keystore. No se realiza copia de seguridad");
	  	}
	  }
	  
	  try {
                // The path is relative to the working directory. The output loop returns when the
                // script closes its output, before the copies below read the files it produced.
                String [] cmd = { "./aux_configurador.bat" };
	        ProcessBuilder builder = new ProcessBuilder(cmd);
	        Process process = builder.start();
	    
	        InputStream is2 = process.getInputStream();
	        InputStreamReader isr2 = new InputStreamReader(is2);
	        BufferedReader br2 = new BufferedReader(isr2);
	        String line2;
	    
	        while ((line2 = br2.readLine()) != null) {
	          log(line2);
	        }
	  } catch(Exception e) {
	  	log("<ACTUALIZADOR> ERROR del proceso de petición del certificado: " + Util.stack2string(e));
	  	throw e;
	  }
	  
	  // recuperando keystore generado en la peticion de certificado
	  Util.copyFile(new File ("../tempKeystore/carpetacertificados/APIkeystore.keystore"), new File ("../keystore/APIkeystore.keystore"));
	  Util.copyFile(new File ("../tempKeystore/carpetacertificados/ReqID.txt"), new File ("../conf/ReqID.txt"));
	  Util.copyFile(new File ("../tempKeystore/parametros.txt"), new File ("../conf/parametros.txt"));
	  Util.copyFile(new File ("../tempKeystore/carpetacertificados/ReqID.txt"), new File ("../conf/ReqID.txt"));
          CertLogic.descargaCertCofgActualizadoprev();
	  // Purged only after the copies, so the generated files are kept.
	  Util.purgeDirectory(new File("../tempKeystore/carpetacertificados"));
	  return 1;
	}
	
	/**
	 * Static so that main can log before any instance exists; every message goes through
	 * SimpleLog.write.
	 */
	private static void log (String msg){
      SimpleLog.write(msg);
	}
	
	/**
	 * Shows a modal error dialog with a fixed title over the main frame.
	 */
	private void showError (String msg){
	  JOptionPane.showMessageDialog(mainFrame, msg, "Error API", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Lights the certificate-request widgets when checkBox4 is ticked and dims them otherwise.
	 */
	private void logicaCerts (){
	  if (checkBox4.isSelected())
	   luces_certs(1);
	  else
	    luces_certs(2);
	}
	  
	/**
	 * Builds the whole window. It creates every widget, places the install and update tab widgets
	 * at identical absolute positions so both tabs look alike, and lays out the certificate tab.
	 * It wires listeners that keep the radio buttons and section check boxes consistent, shows and
	 * centres the frame, and attaches the button actions that start each flow.
	 */
	private void initComponents() {
          textField1 = new JTextField();
          separator1 = new JSeparator();
          label1 = new JLabel();
          radioButton1 = new JRadioButton();
          radioButton2 = new JRadioButton();
          // Button groups enforce a single choice on the install tab: bg1 for application or
          // service, bg11 for the two terminal-server node types, bg2 for server or client, bg3
          // for the server's service or application, and bg5 for the client's.
          bg1 = new ButtonGroup();
          bg1.add(radioButton1);
          bg1.add(radioButton2);
          textField2 = new JTextField();
          checkBox1 = new JCheckBox();
          separator2 = new JSeparator();
          label2 = new JLabel();
          radioButton3 = new JRadioButton();
          radioButton4 = new JRadioButton();
	      bg11 = new ButtonGroup();
	      bg11.add(radioButton4);
	      bg11.add(radioButton3);
          checkBox2 = new JCheckBox();
          label3 = new JLabel();
          label4 = new JLabel();
          checkBox3 = new JCheckBox();
          checkBox4 = new JCheckBox();
          label5 = new JLabel();
          separator3 = new JSeparator();
	      radioButton5 = new JRadioButton();
	      radioButton6 = new JRadioButton();
	      bg2 = new ButtonGroup();
	      bg2.add(radioButton5);
		  bg2.add(radioButton6);
	      // bg4 holds the three section check boxes, so only one section can be ticked on the
	      // install tab. The update tab's bg4_act stays empty, and its listeners untick the other
	      // boxes instead.
	      bg4 = new ButtonGroup();
          bg4.add(checkBox1);
          bg4.add(checkBox2);
          bg4.add(checkBox3);
		  radioButton7 = new JRadioButton();
		  radioButton8 = new JRadioButton();
		  bg5 = new ButtonGroup();
		  radioButton7_a = new JRadioButton();
		  radioButton8_a = new JRadioButton();
		  bg5.add(radioButton7_a);
		  bg5.add(radioButton8_a);
		  bg3 = new ButtonGroup();
		  bg3.add(radioButton7);
		  bg3.add(radioButton8);
		  textField3 = new JTextField();
		  textField4 = new JTextField();
		  label6 = new JLabel();
		  label7 = new JLabel();
		  separator4 = new JSeparator();
		  separator44 = new JSeparator();
		  label8 = new JLabel();
		  label12 = new JLabel();
		  label13 = new JLabel();
		  label14 = new JLabel();
		  label15 = new JLabel();
		  label16 = new JLabel();
		  label17 = new JLabel();
		  textField13 = new JTextField();
		  textField14 = new JTextField();
		  button1 = new JButton();
	      panel1 = new JPanel();
	      panel_c = new JPanel();
	      progressBar1 = new JProgressBar();
	      label9 = new JLabel();
	      panel2 = new JPanel();
	      label18 = new JLabel();
	      panel3 = new JPanel();
	      label19 = new JLabel();
	      panel4 = new JPanel();
	      label20 = new JLabel();
	      comboBox2 = new JComboBox<>();
	      scrollPane1 = new JScrollPane();
	      textPane1 = new JTextPane();
    	  label25 = new JLabel();
	      label_a = new JLabel();
		  combo_a = new JComboBox();
		  label_b = new JLabel();
		  combo_b = new JComboBox();
		  label_c = new JLabel();
		  combo_c = new JComboBox();
		  
		  // Update-tab copies of the install widgets. radioButton3_act and radioButton4_act are in
		  // no group, so their listeners keep them exclusive.
		  textField1_act = new JTextField();
          separator1_act = new JSeparator();
          label1_act = new JLabel();
          radioButton1_act = new JRadioButton();
          radioButton2_act = new JRadioButton();
          bg1_act = new ButtonGroup();
          bg1_act.add(radioButton1_act);
          bg1_act.add(radioButton2_act);
          textField2_act = new JTextField();
          checkBox1_act = new JCheckBox();
          separator2_act = new JSeparator();
          label2_act = new JLabel();
          radioButton3_act = new JRadioButton();
          radioButton4_act = new JRadioButton();
          checkBox2_act = new JCheckBox();
          label3_act = new JLabel();
          label4_act = new JLabel();
          checkBox3_act = new JCheckBox();
          label5_act = new JLabel();
          separator3_act = new JSeparator();
	      radioButton5_act = new JRadioButton();
	      radioButton6_act = new JRadioButton();
	      bg2_act = new ButtonGroup();
	      bg2_act.add(radioButton5_act);
		  bg2_act.add(radioButton6_act);
	      bg4_act = new ButtonGroup();
		  radioButton7_act = new JRadioButton();
		  radioButton8_act = new JRadioButton();
		  bg5_act = new ButtonGroup();
		  radioButton7_a_act = new JRadioButton();
		  radioButton8_a_act = new JRadioButton();
		  bg5_act.add(radioButton7_a_act);
		  bg5_act.add(radioButton8_a_act);
		  bg3_act = new ButtonGroup();
		  bg3_act.add(radioButton7_act);
		  bg3_act.add(radioButton8_act);
		  textField3_act = new JTextField();
		  textField4_act = new JTextField();
		  label6_act = new JLabel();
		  label7_act = new JLabel();
		  separator4_act = new JSeparator();
		  separator44_act = new JSeparator();
		  label17_act = new JLabel();
		  textField13_act = new JTextField();
		  button1_act = new JButton();
	          panel1_act = new JPanel();
	      label20_act = new JLabel();
	      textPane1_act = new JTextPane();
    	  label25_act = new JLabel();
	      label_a_act = new JLabel();
		  combo_a_act = new JComboBox();
		  label_b_act = new JLabel();
		  combo_b_act = new JComboBox();
		  label_c_act = new JLabel();
		  combo_c_act = new JComboBox();
		  label_c1 = new JLabel();
		  label_renovacion_ipfarmacia = new JLabel();
		  label_renovacion_codigofarmacia = new JLabel();
		  button_c1 = new JButton();
		  button_c2 = new JButton();
		  button_c3 = new JButton();
		  textfield_renovacion_ipfarmacia = new JTextField();
		  textfield_renovacion_codigofarmacia = new JTextField();
		  
		  // The renewal IP defaults to the local host address.
		  textfield_renovacion_ipfarmacia.setText(getIPFarmacia());

	      // With null layouts, every child needs explicit bounds; the preferred sizes let the
	      // scroll panes size the tabs.
	      inst_tab = new JPanel(null);
	      act_tab = new JPanel (null);
	      cert_tab = new JPanel (null);
          inst_tab.setPreferredSize(new Dimension(630, 600));
          act_tab.setPreferredSize(new Dimension(630, 600));
	      cert_tab.setPreferredSize(new Dimension(630, 600));
	      // The order in which tabs are added sets the indexes exec uses: 0 install, 1 update, 2
	      // certificate.
	      JTP = new JTabbedPane();
		  JTP.add("Instalación API", inst_tab);
		  JTP.add("Actualización API", act_tab);
		  JTP.add("Certificado Equipo", cert_tab);

          //---- textField1 ----
		  textField1.setText("4444");
		  textField1.setBounds(307, 188, 85, 20);
		  inst_tab.add(textField1);
          
          //---- textField1_act ----
          textField1_act.setText("4444");
          textField1_act.setBounds(307, 188, 85, 20);
          act_tab.add(textField1_act);
          
          //---- separator1 ----
          separator1.setForeground(Color.black);
          separator1.setBounds(45, 45, 565, 1);
          inst_tab.add(separator1);
          
          //---- separator1_act ----
          separator1_act.setForeground(Color.black);
          separator1_act.setBounds(45, 45, 565, 1);
          act_tab.add(separator1_act);

          //---- label1 ----
          label1.setText("API Estandar");
          label1.setFont(new Font("Tahoma", Font.BOLD, 11));
          label1.setBounds(43, 25, 97, 20);
          inst_tab.add(label1);
          
          //---- label1_act ----
          label1_act.setText("API Estandar");
          label1_act.setFont(new Font("Tahoma", Font.BOLD, 11));
          label1_act.setBounds(43, 25, 97, 20);
          act_tab.add(label1_act);

          //---- radioButton1 ----
          radioButton1.setText("Aplicaci\u00f3n");
          radioButton1.setBounds(new Rectangle(new Point(42, 55), radioButton1.getPreferredSize()));
          inst_tab.add(radioButton1);
          
          //---- radioButton1_act ----
          radioButton1_act.setText("Aplicaci\u00f3n");
          radioButton1_act.setBounds(new Rectangle(new Point(42, 55), radioButton1.getPreferredSize()));
          act_tab.add(radioButton1_act);

          //---- radioButton2 ----
          radioButton2.setText("Servicio");
          radioButton2.setBounds(new Rectangle(new Point(142, 55), radioButton2.getPreferredSize()));
          inst_tab.add(radioButton2);
          
          //---- radioButton2_act ----
          radioButton2_act.setText("Servicio");
          radioButton2_act.setBounds(new Rectangle(new Point(142, 55), radioButton2_act.getPreferredSize()));
          act_tab.add(radioButton2_act);
          
          //---- textField2 ----
          textField2.setBounds(306, 160, 85, 20);
          inst_tab.add(textField2);
          
          //---- textField2_act ----
          textField2_act.setBounds(306, 160, 85, 20);
          act_tab.add(textField2_act);

          //---- checkBox1 ----
          checkBox1.setBounds(new Rectangle(new Point(14, 35), checkBox1.getPreferredSize()));
          inst_tab.add(checkBox1);
          
          //---- checkBox1_act ----
          checkBox1_act.setBounds(new Rectangle(new Point(14, 35), checkBox1.getPreferredSize()));
          act_tab.add(checkBox1_act);

          //---- label_a ----
          label_a.setText("Memoria Asignada(MB):");
		  label_a.setBounds(250, 60, 143, 14);
		  inst_tab.add(label_a);
          
    	  //---- label_a_act ----
          label_a_act.setText("Memoria Asignada(MB):");
		  label_a_act.setBounds(250, 60, 143, 14);
		  act_tab.add(label_a_act);

          //---- combo_a ----
          combo_a.setModel(new DefaultComboBoxModel(new String[] {"64","128","256","512","1024"}));
		  combo_a.setBounds(400, 58, 92, 20);
		  combo_a.setSelectedIndex(3);
		  inst_tab.add(combo_a);
          
		  //---- combo_a_act ----
		  combo_a_act.setModel(new DefaultComboBoxModel(new String[] {"64","128","256","512","1024"}));
		  combo_a_act.setBounds(400, 58, 92, 20);
		  combo_a_act.setSelectedIndex(3);
		  act_tab.add(combo_a_act);
		  
		  //---- separator2 ----
          separator2.setForeground(Color.black);
          separator2.setBounds(45, 116, 565, 1);
          inst_tab.add(separator2);
          
          // act
          separator2_act.setForeground(Color.black);
          separator2_act.setBounds(45, 116, 565, 1);
          act_tab.add(separator2_act);

          //---- label2 ----
          label2.setText("API TS");
          label2.setFont(new Font("Tahoma", Font.BOLD, 11));
          label2.setBounds(43, 96, 97, 20);
          inst_tab.add(label2);
          
          // act
          label2_act.setText("API TS");
          label2_act.setFont(new Font("Tahoma", Font.BOLD, 11));
          label2_act.setBounds(43, 96, 97, 20);
          act_tab.add(label2_act);

          //---- radioButton3 ----
		  radioButton3.setText("Nuevo Nodo Auxiliar:");
		  radioButton3.setBounds(42, 156, 144, 23);
		  inst_tab.add(radioButton3);
          
		  // act
		  radioButton3_act.setText("Nuevo Nodo Auxiliar:");
		  radioButton3_act.setBounds(42, 156, 144, 23);
		  act_tab.add(radioButton3_act);
		  
          //---- radioButton4 ----
		  radioButton4.setText("Nodo Administrativo");
		  radioButton4.setBounds(42, 126, 150, 23);
		  inst_tab.add(radioButton4);
          
          //---- radioButton4_act ----
		  radioButton4_act.setText("Nodo Administrativo");
		  radioButton4_act.setBounds(42, 126, 150, 23);
		  act_tab.add(radioButton4_act);

          //---- checkBox2 ----
          checkBox2.setBounds(14, 106, 21, 21);
          inst_tab.add(checkBox2);
          
          //---- checkBox2_act ----
          checkBox2_act.setBounds(14, 106, 21, 21);
          act_tab.add(checkBox2_act);

          //---- label_b ----
          label_b.setText("Memoria Asignada(MB):");
		  label_b.setBounds(250, 130, 143, 14);
		  inst_tab.add(label_b);	
          
          //---- label_b_act ----
          label_b_act.setText("Memoria Asignada(MB):");
		  label_b_act.setBounds(250, 130, 143, 14);
		  act_tab.add(label_b_act);

          //---- combo_b ----
          combo_b.setModel(new DefaultComboBoxModel(new String[] {"64","128","256","512","1024"}));
		  combo_b.setBounds(400, 128, 92, 20);
		  combo_b.setSelectedIndex(3);
		  inst_tab.add(combo_b);
          
		  //---- combo_b_act ----
		  combo_b_act.setModel(new DefaultComboBoxModel(new String[] {"64","128","256","512","1024"}));
		  combo_b_act.setBounds(400, 128, 92, 20);
		  combo_b_act.setSelectedIndex(3);
		  act_tab.add(combo_b_act);

          //---- label3 ----
		  label3.setText("Puerto Auxiliar:");
		  label3.setBounds(203, 160, 90, label3.getPreferredSize().height);
		  inst_tab.add(label3);
          
          //---- label3_act ----
		  label3_act.setText("Puerto Auxiliar:");
		  label3_act.setBounds(203, 160, 90, label3_act.getPreferredSize().height);
		  act_tab.add(label3_act);

          //---- label4 ----
          label4.setText("Puerto servidor:");
          label4.setBounds(new Rectangle(new Point(203, 189), label4.getPreferredSize()));
          inst_tab.add(label4);
          
          //---- label4_act ----
          label4_act.setText("Puerto servidor:");
          label4_act.setBounds(new Rectangle(new Point(203, 189), label4_act.getPreferredSize()));
          act_tab.add(label4_act);

          //---- checkBox3 ----
          checkBox3.setBounds(14, 219, 21, 21);
          inst_tab.add(checkBox3);
          
          //---- checkBox3_act ----
          checkBox3_act.setBounds(14, 219, 21, 21);
          act_tab.add(checkBox3_act);

          //---- label5 ----
          label5.setText("API Cliente/Servidor");
          label5.setFont(new Font("Tahoma", Font.BOLD, 11));
          label5.setBounds(43, 211, 152, 20);
          inst_tab.add(label5);
          
          //---- label5_act ----
          label5_act.setText("API Cliente/Servidor");
          label5_act.setFont(new Font("Tahoma", Font.BOLD, 11));
          label5_act.setBounds(43, 211, 152, 20);
          act_tab.add(label5_act);

          //---- separator3 ----
          separator3.setForeground(Color.black);
          separator3.setBounds(45, 230, 565, 1);
          inst_tab.add(separator3);
          
          //---- separator3_act ----
          separator3_act.setForeground(Color.black);
          separator3_act.setBounds(45, 230, 565, 1);
          act_tab.add(separator3_act);
          
          //---- radioButton5 ----
	      radioButton5.setText("Servidor");
	      radioButton5.setBounds(42, 240, 95, 23);
	      inst_tab.add(radioButton5);
          
          //---- radioButton5_act ----
	      radioButton5_act.setText("Servidor");
	      radioButton5_act.setBounds(42, 240, 95, 23);
	      act_tab.add(radioButton5_act);
	      
	      //---- radioButton6 ----
	      radioButton6.setText("Cliente");
	      radioButton6.setBounds(198, 240, 95, 23);
	      inst_tab.add(radioButton6);
          
	      //---- radioButton6_act ----
	      radioButton6_act.setText("Cliente");
	      radioButton6_act.setBounds(198, 240, 95, 23);
	      act_tab.add(radioButton6_act);
          
	      //---- label_c ----
          label_c.setText("Memoria Asignada(MB):");
		  label_c.setBounds(300, 242, 143, 14);
		  inst_tab.add(label_c);
          
          //---- label_c_act ----
          label_c_act.setText("Memoria Asignada(MB):");
		  label_c_act.setBounds(300, 242, 143, 14);
		  act_tab.add(label_c_act);

          //---- combo_c ----
          combo_c.setModel(new DefaultComboBoxModel(new String[] {"64","128","256","512","1024"}));
		  combo_c.setBounds(450, 240, 92, 20);
		  combo_c.setSelectedIndex(3);
		  inst_tab.add(combo_c);
          
		  //---- combo_c_act ----
		  combo_c_act.setModel(new DefaultComboBoxModel(new String[] {"64","128","256","512","1024"}));
		  combo_c_act.setBounds(450, 240, 92, 20);
		  combo_c_act.setSelectedIndex(3);
		  act_tab.add(combo_c_act);
		  
		  //---- radioButton7 ----
	      radioButton7.setText("Servicio");
	      radioButton7.setBounds(68, 270, 98, 20);
	      inst_tab.add(radioButton7);
          
	      //---- radioButton7_act ----
	      radioButton7_act.setText("Servicio");
	      radioButton7_act.setBounds(68, 270, 98, 20);
	      act_tab.add(radioButton7_act);
	      
	      //---- radioButton8 ----
	      radioButton8.setText("Aplicación");
	      radioButton8.setBounds(68, 300, 109, 19);
	      inst_tab.add(radioButton8);
          
	      //---- radioButton8_act ----
	      radioButton8_act.setText("Aplicación");
	      radioButton8_act.setBounds(68, 300, 109, 19);
	      act_tab.add(radioButton8_act);

	      //---- radioButton7_a ----
	      radioButton7_a.setText("Servicio");
	      radioButton7_a.setBounds(225, 270, 100, 20);
	      inst_tab.add(radioButton7_a);
          
	      //---- radioButton7_a_act ----
	      radioButton7_a_act.setText("Servicio");
	      radioButton7_a_act.setBounds(225, 270, 100, 20);
	      act_tab.add(radioButton7_a_act);
	      
	      //---- radioButton8_a ----
	      radioButton8_a.setText("Aplicación");
	      radioButton8_a.setBounds(225, 300, 100, 20);
	      inst_tab.add(radioButton8_a);
          
	      //---- radioButton8_a_act -----
	      radioButton8_a_act.setText("Aplicación");
	      radioButton8_a_act.setBounds(225, 300, 100, 20);
	      act_tab.add(radioButton8_a_act);
	      
		  //---- textField3 ----
		  textField3.setBounds(430, 302, 92, 20);
		  inst_tab.add(textField3);

          // textField3_act
		  textField3_act.setBounds(430, 302, 92, 20);
		  act_tab.add(textField3_act);
		  
		  //---- textField4 ----
		  textField4.setBounds(430, 272, 92, 20);
		  inst_tab.add(textField4);
          
		  // textField4_act
		  textField4_act.setBounds(430, 272, 92, 20);
		  act_tab.add(textField4_act);

          //---- label6 ----
		  label6.setText("IP servidor:");
		  label6.setBounds(330, 273, 90, 14);
		  inst_tab.add(label6);
          
          // label6_act
		  label6_act.setText("IP servidor:");
		  label6_act.setBounds(330, 273, 90, 14);
		  act_tab.add(label6_act);

          //---- label7 ----
		  label7.setText("Puerto servidor:");
		  label7.setBounds(330, 303, 100, 14);
		  inst_tab.add(label7);
          
          // label7_act
		  label7_act.setText("Puerto servidor:");
		  label7_act.setBounds(330, 303, 100, 14);
		  act_tab.add(label7_act);

          //---- checkBox4 ----
          checkBox4.setBounds(14, 335, 21, 21);
          inst_tab.add(checkBox4);
          // Ticked by default, so an install requests a certificate unless this box is unticked.
          checkBox4.setSelected(true);

          //---- separator4 ----
          separator4.setForeground(Color.black);
          separator4.setBounds(45, 346, 565, 1);
          inst_tab.add(separator4);

          //---- separator4_act ----
          separator4_act.setForeground(Color.black);
          separator4_act.setBounds(45, 350, 565, 1);
          act_tab.add(separator4_act);
          
          //---- label8 ----
          label8.setText("Peticion de certificado:");
          label8.setFont(new Font("Tahoma", Font.BOLD, 11));
          label8.setBounds(43, 327, 152, 20);
          inst_tab.add(label8);
          
          //---- label12 ----
          label12.setText("IP de la Farmacia:");
		  label12.setBounds(42, 366, 169, 14);
          inst_tab.add(label12);
          
          //---- textField14 ----
                  textField14.setText("");
		  textField14.setBounds(150, 366, 92, 20);
		  inst_tab.add(textField14);
          
		  //---- label17 ----
		  label17.setText("Código de la Farmacia:");
		  inst_tab.add(label17);
		  label17.setBounds(360, 366, 140, 14);
		  
		  //---- textField13 ----
		  textField13.setBounds(500, 366, 92, 20);
		  inst_tab.add(textField13);
          
          //---- separator44 ----
          separator44.setForeground(Color.black);
          separator44.setBounds(45, 500, 565, 1);
          inst_tab.add(separator44);
          
          //---- separator44_act ----
          separator44_act.setForeground(Color.black);
          separator44_act.setBounds(45, 490, 565, 1);
          act_tab.add(separator44_act);
          
          //---- button1 ----
          button1.setText("Finalizar Instalaci\u00f3n");
          button1.setBounds(220, 520, 165, 40);
          inst_tab.add(button1);
          
          //---- button1_act ----
          button1_act.setText("Actualizar Instalaci\u00f3n");
          button1_act.setBounds(220, 520, 165, 40);
          act_tab.add(button1_act);
          
    	  // label25 and the certificate scroll pane sit in panel1 on the certificate tab.
    	  // textPane1_act, which holds the install details, sits directly on the update tab.
    	  label25.setText("Detalle del certificado de equipo:");
        label25.setFont(new Font("Tahoma", Font.BOLD, 11));
        label25.setBounds(28, 120, 220, 20);
    	  panel1.add(label25);	      
    	  
    	  // act
    	  label25_act.setText("Detalle de la instalacion existente:");
          label25_act.setFont(new Font("Tahoma", Font.BOLD, 11));
          label25_act.setBounds(43, 330, 220, 20);
    	  act_tab.add(label25_act);
	      
	      //---- textPane1 ----
    	  textPane1.setEditable(false);
	      scrollPane1.setViewportView(textPane1);
         	      
    	  //---- textPane1_act ----
	      textPane1_act.setEditable(false);
    	  textPane1_act.setBounds(50, 370, 400, 100);
    	  panel1.add(scrollPane1);
    	  scrollPane1.setBounds(28, 150, 480, 150);
    	  act_tab.add(textPane1_act);
    	  
	      //======== panel1 ========
	      {
	      	// The second setBorder wraps the etched border, read through getBorder before the
	      	// call, inside an empty titled border. The listener added next throws on any later
	      	// change of panel1's border property, so panel1's border must stay as set here.
	      	panel1.setBorder(new EtchedBorder());
	      	panel1.setBorder(new CompoundBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0),
	      	    "", TitledBorder.LEADING, TitledBorder.TOP,
	      	    new Font("Dialog", Font.BOLD, 12), Color.red), panel1.getBorder())); panel1.addPropertyChangeListener(new PropertyChangeListener(){public void propertyChange(PropertyChangeEvent e){if("border".equals(e.getPropertyName())) throw new RuntimeException();}});
	      	panel1.setLayout(null);
	      	
	      	//---- progressBar1 ----
			{
			  panel1.add(progressBar1);
	          progressBar1.setBounds(28, 55, 300, 10);
	    	}
	      	
	      	//---- label9 ----
	    	{
	    	  label9.setText("Estado del certificado de equipo:");
	          label9.setFont(new Font("Tahoma", Font.BOLD, 11));
	          panel1.add(label9);
	          label9.setBounds(28, 26, 200, 20);
	        }
	        
	        //======== panel2 ========
	        {
	          panel2.setBorder(new MatteBorder(0, 1, 1, 1, Color.gray));
	          panel2.setLayout(null);

	          //---- label18 ----
	          {
	            label18.setText("Certificado Solicitado");
	            panel2.add(label18);
	            label18.setBounds(15, 4, 130, 14);

	            {
	              // compute preferred size
	              Dimension preferredSize = new Dimension();
	              // panel2 has no layout manager, so its preferred size is computed from the
	              // furthest right and bottom child edges plus the right and bottom insets. The
	              // same is done for panel3 and panel1.
	              for(int i = 0; i < panel2.getComponentCount(); i++) {
	                Rectangle bounds = panel2.getComponent(i).getBounds();
	                preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
	                preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
	              }
	              Insets insets = panel2.getInsets();
	              preferredSize.width += insets.right;
	              preferredSize.height += insets.bottom;
	              panel2.setMinimumSize(preferredSize);
	              panel2.setPreferredSize(preferredSize);
	            }
	          }
	          panel1.add(panel2);
	          panel2.setBounds(28, 78, 146, 25);
	        }
	        
	        //======== panel3 ========
	        {
	          panel3.setBorder(new MatteBorder(0, 1, 1, 1, Color.gray));
	          panel3.setLayout(null);

	          //---- label19 ----
	          {
	            label19.setText("Certificado Instalado");
	            panel3.add(label19);
	            label19.setBounds(8, 5, 130, 14);

	            {
	              // compute preferred size
	              Dimension preferredSize = new Dimension();
	              for(int i = 0; i < panel3.getComponentCount(); i++) {
	                Rectangle bounds = panel3.getComponent(i).getBounds();
	                preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
	                preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
	              }
	              Insets insets = panel3.getInsets();
	              preferredSize.width += insets.right;
	              preferredSize.height += insets.bottom;
	              panel3.setMinimumSize(preferredSize);
	              panel3.setPreferredSize(preferredSize);
	            }
	          }
	          panel1.add(panel3);
	          panel3.setBounds(173, 78, 154, 25);
	        }


	        {
	          // compute preferred size
	          Dimension preferredSize = new Dimension();
	          for(int i = 0; i < panel1.getComponentCount(); i++) {
	            Rectangle bounds = panel1.getComponent(i).getBounds();
	            preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
	            preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
	          }
	          Insets insets = panel1.getInsets();
	          preferredSize.width += insets.right;
	          preferredSize.height += insets.bottom;
	          panel1.setMinimumSize(preferredSize);
	          panel1.setPreferredSize(preferredSize);
	        }
	      }
  	  	  // Placed at a fixed position on the certificate tab, above panel_c.
  	  	  panel1.setBounds(10, 10, 610, 330);
  	  	  cert_tab.add(panel1);
  	  	  
  	  	  
  	  	 //======== panel_c ========

          
          	panel_c.setLayout(null);
          	// panel_c uses panel1's final compound border as the inner part of its own; this reads
          	// panel1's border without changing it.
          	panel_c.setBorder(new EtchedBorder());
	      	panel_c.setBorder(new CompoundBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0),
	      	    "", TitledBorder.LEADING, TitledBorder.TOP,
	      	    new Font("Dialog", Font.BOLD, 12), Color.red), panel1.getBorder())); 
	      	
	      	// Holds the renewal fields and the three certificate buttons.
	      	panel_c.setBounds(5, 350, 620, 250);
	  
	  	  	label_c1.setText("Renovación de certificado:");
		  	label_c1.setBounds(30, 20, 200, 20);
	  
	  	  	label_renovacion_ipfarmacia.setText("IP de la Farmacia:");
		  	label_renovacion_ipfarmacia.setBounds(30, 80, 200, 20);
	  
	  	  	textfield_renovacion_ipfarmacia.setBounds(140, 80, 92, 20);
	  
                label_renovacion_codigofarmacia.setText("Código Provincial de la Farmacia:");
                label_renovacion_codigofarmacia.setBounds(276, 80, 200, 20);
                    
		  	textfield_renovacion_codigofarmacia.setBounds(479, 80, 92, 20);
	  
	  		button_c1.setText("Renovar Certificado");
	  		button_c1.setBounds(47, 140, 165, 40);
         
          
          	button_c2.setText("Recuperar keystore");
          	button_c2.setBounds(227, 140, 165, 40);
          	
          	button_c3.setText("Regenerar keystore");
          	button_c3.setBounds(407, 140, 165, 40);
	  
	  		panel_c.add(label_c1);
	  		panel_c.add(label_renovacion_ipfarmacia);
                panel_c.add(label_renovacion_codigofarmacia);
	  		panel_c.add(textfield_renovacion_ipfarmacia);
                panel_c.add(textfield_renovacion_codigofarmacia);
	  		panel_c.add(button_c1);
	  		panel_c.add(button_c2);
	  		panel_c.add(button_c3);
	  
	  		cert_tab.add(panel_c);

	      //---- panel1_act ----
	      panel1_act.setBounds(35, 495, 555, 380);
	      act_tab.add(panel1_act);

          //---- radioButton7 ----
		  radioButton7.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton7.isSelected())
                    {
                            radioButton5.setSelected(true);
                            bg5.clearSelection();
                    }
            }
		  });

          //---- radioButton7_act ----
		  radioButton7_act.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton7_act.isSelected())
                    {
                            radioButton5_act.setSelected(true);
                            bg5_act.clearSelection();
                    }
            }
		  });
		  
          //---- radioButton7_a ----
		  radioButton7_a.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton7_a.isSelected())
                    {
                            radioButton6.setSelected(true);
                            bg3.clearSelection();
                    }
            }
		  });

          //---- radioButton7_a_act ----
		  radioButton7_a_act.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton7_a_act.isSelected())
                    {
                            radioButton6_act.setSelected(true);
                            bg3_act.clearSelection();
                    }
            }
		  });
		  
          //---- radioButton8 ----
		  radioButton8.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton8.isSelected())
                    {
                            radioButton5.setSelected(true);
                            bg5.clearSelection();
                    }
            }
		  });

          //---- radioButton8_act ----
		  radioButton8_act.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton8_act.isSelected())
                    {
                            radioButton5_act.setSelected(true);
                            bg5_act.clearSelection();
                    }
            }
		  });
		  
          //---- radioButton8_a ----
		  radioButton8_a.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton8_a.isSelected())
                    {
                            radioButton6.setSelected(true);
                            bg3.clearSelection();
                    }
            }
		  });

          //---- radioButton8_a_act ----
		  radioButton8_a_act.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton8_a_act.isSelected())
                    {
                            radioButton6_act.setSelected(true);
                            bg3_act.clearSelection();
                    }
            }
		  });
		  
          //---- radioButton5 ----
		  radioButton5.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton5.isSelected())
                    {
                    	bg5.clearSelection();
                    }
            }
		  });

          //---- radioButton5_act ----
		  radioButton5_act.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton5_act.isSelected())
                    {
                    	bg5_act.clearSelection();
                    }
            }
		  });
		  
          //---- radioButton6_act ----
		  radioButton6_act.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton6_act.isSelected())
                    {
                    	bg3_act.clearSelection();
                    }
            }
		  });

          //---- radioButton6 ----
		  radioButton6.addChangeListener(new ChangeListener() {
              public void stateChanged(ChangeEvent e) {
                    if(radioButton6.isSelected())
                    {
                            bg3.clearSelection();
                    }
            }
		  });

          //---- checkBox1 ----
          checkBox1.addItemListener(new ItemListener() {
                  // Selecting a section lights it and dims the other two. Deselection events are
                  // ignored, because selecting another box fires that box's own listener.
                  public void itemStateChanged(ItemEvent arg0) {
                          if (checkBox1.isSelected()){
                                  luces_API_Std(1);
                                  luces_API_TS(2);
                                  luces_API_CS(2);
                          }
                  }
          });

          //---- checkBox1_act ----
          checkBox1_act.addItemListener(new ItemListener() {
                // The update-tab boxes are not grouped, so selecting one explicitly unticks the
                // other two.
                public void itemStateChanged(ItemEvent arg0) {
                	log("checkBox1_act event");
                	if (checkBox1_act.isSelected()){
                		log("checkBox1_act checked");
                		luces_API_Std(1);
                		luces_API_TS(2);
                		luces_API_CS(2);
                		checkBox2_act.setSelected(false);
                		checkBox3_act.setSelected(false);
                	}
                }
          });

          //---- checkBox2 ----
          checkBox2.addItemListener(new ItemListener() {
                  public void itemStateChanged(ItemEvent arg0) {
                          if (checkBox2.isSelected()){
                                  luces_API_Std(2);
                                  luces_API_TS(1);
                                  luces_API_CS(2);
                          }
                  }
          });

          //---- checkBox2_act ----
          checkBox2_act.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent arg0) {
                	if (checkBox2_act.isSelected()){
                		log("checkBox2_act");
                		checkBox1_act.setSelected(false);
                		checkBox3_act.setSelected(false);
                		luces_API_Std(2);
                		luces_API_TS(1);
                		luces_API_CS(2);
                	}
                }
          });

          //---- checkBox3 ----
          checkBox3.addItemListener(new ItemListener() {
                  public void itemStateChanged(ItemEvent arg0) {
                          if (checkBox3.isSelected()){
                                  luces_API_Std(2);
                                  luces_API_TS(2);
                                  luces_API_CS(1);
                          }
                  }
          });

          //---- radioButton3_act ----
          radioButton3_act.addItemListener(new ItemListener() {
                // Choosing the auxiliary node enables its two port fields; choosing the
                // administrative node disables them.
                public void itemStateChanged(ItemEvent arg0) {
                	if (radioButton3_act.isSelected()){
                		radioButton4_act.setSelected(false);
	                	label3_act.setEnabled(true);
	                    label4_act.setEnabled(true);
	                    textField2_act.setEnabled(true);
	                    textField1_act.setEnabled(true);
	                  }
                }
          });
          
          //---- radioButton4_act ----
          radioButton4_act.addItemListener(new ItemListener() {
                  public void itemStateChanged(ItemEvent arg0) {
                          if (radioButton4_act.isSelected()){
                        	  radioButton3_act.setSelected(false);
                              label3_act.setEnabled(false);
                              label4_act.setEnabled(false);
                              textField2_act.setEnabled(false);
                              textField1_act.setEnabled(false);
                          }
                  }
          });
          
          //---- radioButton4 ----
          radioButton4.addItemListener(new ItemListener() {
                  // Choosing the administrative node on the install tab disables the
                  // auxiliary-node port fields and labels.
                  public void itemStateChanged(ItemEvent arg0) {
                          if (radioButton4.isSelected()){
                                  radioButton3.setSelected(false);
                                  label3.setEnabled(false);
                                  label4.setEnabled(false);
                                  textField2.setEnabled(false);
                                  textField1.setEnabled(false);
                          }
                  }
          });

          //---- checkBox3_act ----
          checkBox3_act.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent arg0) {
                    	if (checkBox3_act.isSelected()){
                    		checkBox1_act.setSelected(false);
                    		checkBox2_act.setSelected(false);
                    		luces_API_Std(2);
                    		luces_API_TS(2);
                    		luces_API_CS(1);
                    	}
                    }
          });

          //---- checkBox4 ----
          checkBox4.addChangeListener(new ChangeListener() {
              // Runs on every state change of checkBox4 itself, so it reflects checkBox2 at that
              // moment: while the terminal-server section is ticked, the certificate box is
              // disabled.
              public void stateChanged(ChangeEvent e) {
                    if (checkBox2.isSelected())
                            checkBox4.setEnabled(false);
                    else
                            checkBox4.setEnabled(true);
            }
          });

		  // JFrame
		  mainFrame = new JFrame();
		  // The tabs sit in a scroll pane inside a panel inside another scroll pane that never
		  // scrolls horizontally. Closing the frame exits the JVM.
		  bigLabelScrollPane = new JScrollPane(JTP);
		  mainPanel = new JPanel(new BorderLayout());
          mainPanel.add(bigLabelScrollPane, BorderLayout.CENTER);
          mainScrollPane = new JScrollPane(mainPanel);
          mainScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
          mainFrame.setTitle("API. Herramienta de Configuración");
          mainFrame.setContentPane(mainScrollPane);
          mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
          mainFrame.pack();
          mainFrame.setVisible(true);
          // The frame is made non-resizable after it is shown.
          mainFrame.setResizable(false);
          
          // forma de centrar el panel principal en la pantalla ok
          Rectangle s = getMaximumWindowBounds(); // obtain the maximum size
          // Centres the frame in the usable screen area. Example: bounds 0,0,1920x1040 and a
          // 650x640 frame give w 1270, h 400, x 635 and y 200; the height is then increased by 20
          // pixels.
          Dimension f = mainFrame.getSize(); // obtain the frame size
          int w = Math.max(s.width - f.width , 0); // subtract them
          int h = Math.max(s.height - f.height , 0); // and add the locations
          int x = (int)(0.5 * w) + s.x; // center the frame horizontally
          int y = (int)(0.5 * h) + s.y; // center the frame vertically
          mainFrame.setBounds(x,y,f.width,f.height + 20); // set the bounds and show the frame
		  
          // Regenerate keystore; option 0 is "Sí". res is 1 when crearCertificado completes and 2
          // after an exception, and both produce a dialog. It is 0 when the IP was rejected, and
          // then nothing more is shown, because crearCertificado already showed its message.
          button_c3.addActionListener(new ActionListener()
	      {
	        public void actionPerformed(ActionEvent e)
	        {
	          Object[] options = { "Sí", "No" };
	          int n = JOptionPane.showOptionDialog(mainFrame,
	            "Esta acción Regenerará el almacen de claves desde 0. Incluye petición de certificado ¿Desea continuar?",
	            "Regeneración del almacen del claves", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
	          if(n == 0)
	          {
	            int res = 1;
	            try{
	        	  res = crearCertificado (false);
            	}catch(Exception ex){res = 2; log ("Error regenerando el Keystore " + ex);}
            	if (res == 1)
            		JOptionPane.showMessageDialog(null, "El proceso ha finalizado con exito.\n Una vez se emita el certificado reinicie la API para finalizar el proceso.\n");
            	if (res == 2)
            		showError("Se ha producido un error durante la regeneración del keystore.\n Envie el fichero instalacion.log a Soporte Ereceita");
	          }
	        }
	      });
		  
		  button_c2.addActionListener(new ActionListener()
	      {
	        public void actionPerformed(ActionEvent e)
	        {
	          Object[] options = { "Sí", "No" };
	          int n = JOptionPane.showOptionDialog(mainFrame,
	            "Esta acción recuperará la copia de seguridad del almacen de claves. ¿Desea continuar?",
	            "Recuperación del almacen del claves", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
	          if(n == 0)
	          {
	            // The restore runs only after a Yes.
	            recuperarKeystore();
	          }
	        }
	      });

	      button_c1.addActionListener(new ActionListener()
	      {
	        public void actionPerformed(ActionEvent e)
	        {
	          Object[] options = { "Sí", "No" };
	          int n = JOptionPane.showOptionDialog(mainFrame,
	            "Esta acción realizará una peticion de renovación de certificado. ¿Desea continuar?",
	            "Renovación de certificado", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
	          if(n == 0)
	          {
	            // The renewal runs only after a Yes.
	            renovacionCertificado();
	          }
	        }
	      });

	      // Install button. After confirmation, it maps the install tab's choices to
	      // tipoInstalacionDestino and memoriaAsignada, rejecting incomplete choices with a
	      // message and no change, and then calls finalizar_instalacion. Here the terminal-server
	      // section offers only the administrative node, and client modes require a valid server
	      // IP and a non-empty port.
	      button1.addActionListener(new ActionListener()
	      {
	        public void actionPerformed(ActionEvent e)
	        {
	          
	        	Object[] options = { "Sí", "No" };
	        	int n = JOptionPane.showOptionDialog(mainFrame,
	            "Esta acción Finalizará la instalación de la API Ereceita. ¿Desea continuar?",
	            "Instalación de la API", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
	        	// Only option 0, "Sí", continues.
	        	if (n != 0)
	        		return;
	        	
	        	// Sections are checked in the order standard, terminal server, client/server; bg4
	        	// ensures only one can be ticked.
	        	if(checkBox1.isSelected())
	            {
	              if (radioButton1.isSelected())
	                tipoInstalacionDestino = API_STD_APP;
	              else if(radioButton2.isSelected())
	                tipoInstalacionDestino = API_STD_SRV;
	              else{
	                showError("Debe especificar en el formulario qué tipo de instalación desea: Aplicación o Servicio");
	                return;
	              }
	              // Memory comes from the combo box of the chosen section.
	              memoriaAsignada = combo_a.getSelectedItem().toString();
	            }
	            else if(checkBox2.isSelected())
	            {
	              if (radioButton4.isSelected())
	                tipoInstalacionDestino = API_TS;
	              else{
	                showError("Debe especificar en el formulario qué tipo de nodo desea instalar");
	                return;
	              }
	              memoriaAsignada = combo_b.getSelectedItem().toString();
	            }
	            else if(checkBox3.isSelected())
	            {
	              IPAddressValidator iav = new IPAddressValidator();  
	              if (radioButton5.isSelected())
	              {
	                if (radioButton7.isSelected())
	                  tipoInstalacionDestino = API_CS_ADM_SRV;
	                else if (radioButton8.isSelected())
	                  tipoInstalacionDestino = API_CS_ADM_APP;
	                else{
	                  showError("Debe especificar en el formulario qué tipo de instalación C/S Servidor desea: Servicio o Aplicación");
	                  return;
	                }
	              }
	              else if(radioButton6.isSelected())
	              {
	                // Both client sub-modes run the same IP and port checks before the mode is
	                // set, so an error leaves tipoInstalacionDestino at its previous value.
	                if (radioButton7_a.isSelected())
	                {
	                  if (textField4.getText().trim().equals("")){
	                    showError("Debe especificar en el formulario la IP del servidor");
	                    textField4.requestFocus();
	                    return;
	                  }
	                  else{
	                    if(!iav.validate(textField4.getText().trim())){
	                      showError("Debe especificar una IP válida en el campo <IP del servidor>");
	                      textField4.requestFocus();
	                      return;
	                    }
	                  }
	                  
	                  // The port is checked only for being non-empty, not for being numeric.
	                  if (textField3.getText().trim().equals("")){
	                    showError("Debe especificar en el formulario el puerto del API servidor");
	                    textField3.requestFocus();
	                    return;
	                  }
	                  
	                  tipoInstalacionDestino = API_CS_CLI_SRV;
	                }
	                else if (radioButton8_a.isSelected())
	                {
	                  if (textField4.getText().trim().equals("")){
	                    showError("Debe especificar en el formulario la IP del servidor");
	                    textField4.requestFocus();
	                    return;
	                  }
	                  else{
	                    if(!iav.validate(textField4.getText().trim())){
	                      showError("Debe especificar una IP válida en el campo <IP del servidor>");
	                      textField4.requestFocus();
	                      return;
	                    }
	                  }
	                  
	                  if (textField3.getText().trim().equals("")){
	                    showError("Debe especificar en el formulario el puerto del API cliente");
	                    textField3.requestFocus();
	                    return;
	                  }
	                  tipoInstalacionDestino = API_CS_CLI_APP;
	                }
	                else{
	                  showError("Debe especificar en el formulario qué tipo de instalación C/S Cliente desea: Servicio o Aplicación");
	                  return;
	                }
	              }
	              else{
	                showError("Debe especificar en el formulario qué tipo de instalación C/S desea: Cliente o Servidor");
	                return;
	              }
	              // Read only after every client/server check has passed.
	              memoriaAsignada = combo_c.getSelectedItem().toString();
	            }
	            else
	            {
	              showError("Debe especificar en el formulario qué tipo de instalación desea: Estandar, TS o C/S");
	              return;
	            }
	        	
	            finalizar_instalacion();
	            
	        }
	      });
	      
	      // Update button. It performs the same mapping as the install button but from the update
	      // tab's widgets, and also allows the terminal-server auxiliary node, which needs both
	      // its ports. Then actualizar_instalacion converts the detected install.
	      button1_act.addActionListener(new ActionListener()
	      {
	        public void actionPerformed(ActionEvent e)
	        {  
		      Object[] options = { "Sí", "No" };
		      int n = JOptionPane.showOptionDialog(mainFrame,
		    	"Esta acción Modificará la instalación actual de la API Ereceita. ¿Desea continuar?",
		        "Modificación de la API", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		      if (n != 0)
		      	return;
	        	
	          if(checkBox1_act.isSelected())
              {
                if (radioButton1_act.isSelected())
                  tipoInstalacionDestino = API_STD_APP;
                else if(radioButton2_act.isSelected())
                  tipoInstalacionDestino = API_STD_SRV;
                else{
                  showError("Debe especificar en el formulario qué tipo de instalación desea: Aplicación o Servicio");
                  return;
                }
                memoriaAsignada = combo_a_act.getSelectedItem().toString();
              }
              else if(checkBox2_act.isSelected())
              {
                if (radioButton4_act.isSelected())
                  tipoInstalacionDestino = API_TS;
                else if(radioButton3_act.isSelected())
                {
                  // The auxiliary port is checked first, then the server port.
                  // finalizar_instalacion_ts_nodo_aux writes both from textField2_act and
                  // textField1_act into the batch file.
                  if (textField2_act.getText().trim().equals("")){
                    showError("Debe especificar en el formulario el puerto del Nodo auxiliar");
                    textField2_act.requestFocus();
                    return;
                  }
                  else if (textField1_act.getText().trim().equals("")){
	                  showError("Debe especificar en el formulario el puerto del Nodo Administrativo");
	                  textField1_act.requestFocus();
	                  return;
	                }
                  tipoInstalacionDestino = API_TS_NODO_AUXILIAR;
                }
                else{
                  showError("Debe especificar en el formulario qué tipo de nodo desea instalar");
                  return;
                }
                // Set for the auxiliary node too, although its path uses only the ports.
                memoriaAsignada = combo_b_act.getSelectedItem().toString();
              }
              else if(checkBox3_act.isSelected())
              {
                IPAddressValidator iav = new IPAddressValidator();  
                if (radioButton5_act.isSelected())
                {
                  if (radioButton7_act.isSelected())
                    tipoInstalacionDestino = API_CS_ADM_SRV;
                  else if (radioButton8_act.isSelected())
                    tipoInstalacionDestino = API_CS_ADM_APP;
                  else{
                    showError("Debe especificar en el formulario qué tipo de instalación C/S Servidor desea: Servicio o Aplicación");
                    return;
                  }
                }
                else if(radioButton6_act.isSelected())
                {
                  if (radioButton7_a_act.isSelected())
                  {
                    if (textField4_act.getText().trim().equals("")){
	                    showError("Debe especificar en el formulario la IP del servidor");
	                    textField4_act.requestFocus();
	                    return;
	                  }
	                  else{
	                    if(!iav.validate(textField4_act.getText().trim())){
	                      showError("Debe especificar una IP válida en el campo <IP del servidor>");
	                      textField4_act.requestFocus();
	                      return;
	                    }
	                  }
	                  
	                  if (textField3_act.getText().trim().equals("")){
	                    showError("Debe especificar en el formulario el puerto del API Servidor");
	                    textField3_act.requestFocus();
	                    return;
	                  }
                    tipoInstalacionDestino = API_CS_CLI_SRV;
                  }
                  else if (radioButton8_a_act.isSelected())
                  {
                    if (textField4_act.getText().trim().equals("")){
	                    showError("Debe especificar en el formulario la IP del servidor");
	                    textField4_act.requestFocus();
	                    return;
	                  }
	                  else{
	                    if(!iav.validate(textField4_act.getText().trim())){
	                      showError("Debe especificar una IP válida en el campo <IP del servidor>");
	                      textField4_act.requestFocus();
	                      return;
	                    }
	                  }
	                  
	                  if (textField3_act.getText().trim().equals("")){
	                    showError("Debe especificar en el formulario el puerto del API servidor");
	                    textField3_act.requestFocus();
	                    return;
	                  }
                    tipoInstalacionDestino = API_CS_CLI_APP;
                  }
                  else{
                    showError("Debe especificar en el formulario qué tipo de instalación C/S Cliente desea: Servicio o Aplicación");
                    return;
                  }
                }
                else{
                  showError("Debe especificar en el formulario qué tipo de instalación C/S desea: Cliente o Servidor");
                  return;
                }
                memoriaAsignada = combo_c_act.getSelectedItem().toString();
              }
              else
              {
                showError("Debe especificar en el formulario qué tipo de instalación desea: Estandar, TS o C/S");
                return;
              }
              
              // Starts the conversion on the event thread.
              actualizar_instalacion();
	        }
	      });

	  }

      /**
       * Ticks the controls on both tabs that match the detected source mode and selects its memory
       * size. Ticking a section box fires its listener, which lights that section. API_NONE and
       * the auxiliary node have no case and leave every box unticked.
       */
      private void activateGraphicComponents(){
    	  
    	  switch(tipoInstalacionOrigen)
    	  {
    	  case API_STD_APP:
    		  checkBox1.setSelected(true);
    		  checkBox2.setSelected(false);
			  checkBox3.setSelected(false);
			  radioButton1.setSelected(true);
    		  memCombo(combo_a);
    		  // act
            checkBox1_act.setSelected(true);
            checkBox2_act.setSelected(false);
  			checkBox3_act.setSelected(false);
  			radioButton1_act.setSelected(true);
      		memCombo(combo_a_act);
    		  break;
    	  case API_STD_SRV:
    		  checkBox1.setSelected(true);
    		  checkBox2.setSelected(false);
			  checkBox3.setSelected(false);
			  radioButton2.setSelected(true);
    		  memCombo(combo_a);
    		  // act
              checkBox1_act.setSelected(true);
              checkBox2_act.setSelected(false);
    		  checkBox3_act.setSelected(false);
    		  radioButton2_act.setSelected(true);
      		  // Index 1 (128) is only a fallback; memCombo replaces it when memoriaAsignada is one
      		  // of the five sizes.
      		  combo_a_act.setSelectedIndex(1);
      		  memCombo(combo_a_act);
    		  break;
    	  case API_TS:
    		  checkBox1.setSelected(false);
    		  checkBox2.setSelected(true);
			  checkBox3.setSelected(false);
			  radioButton4.setSelected(true);
			  memCombo(combo_b);
    		  // act
              checkBox1_act.setSelected(false);
              checkBox2_act.setSelected(true);
              checkBox3_act.setSelected(false);
              radioButton4_act.setSelected(true);
              memCombo(combo_b_act);
    		  break; 
    	  case API_CS_ADM_SRV:
    		  checkBox1.setSelected(false);
    		  checkBox2.setSelected(false);
			  checkBox3.setSelected(true);
    		  radioButton5.setSelected(true);
    		  radioButton7.setSelected(true);
    		  memCombo(combo_c);
    		  // act
              checkBox1_act.setSelected(false);
              checkBox2_act.setSelected(false);
              checkBox3_act.setSelected(true);
              radioButton5_act.setSelected(true);
              radioButton7_act.setSelected(true);
              memCombo(combo_c_act);
    		  break;
    	  case API_CS_ADM_APP:
    		  checkBox1.setSelected(false);
    		  checkBox2.setSelected(false);
			  checkBox3.setSelected(true);
    		  radioButton5.setSelected(true);
    		  radioButton8.setSelected(true);
    		  memCombo(combo_c);
    		  // act
              checkBox1_act.setSelected(false);
              checkBox2_act.setSelected(false);
    		  checkBox3_act.setSelected(true);
    		  radioButton5_act.setSelected(true);
      		  radioButton8_act.setSelected(true);
      		  memCombo(combo_c_act);
    		  break;
    	  case API_CS_CLI_SRV:
    		  checkBox1.setSelected(false);
    		  checkBox2.setSelected(false);
			  checkBox3.setSelected(true);
    		  radioButton6.setSelected(true);
    		  radioButton7_a.setSelected(true);
    		  memCombo(combo_c);
    		  // act
              checkBox1_act.setSelected(false);
              checkBox2_act.setSelected(false);
    		  checkBox3_act.setSelected(true);
    		  radioButton6_act.setSelected(true);
      		  radioButton7_a_act.setSelected(true);
      		  memCombo(combo_c_act);
    		  break;
    	  case API_CS_CLI_APP:
    		  checkBox1.setSelected(false);
    		  checkBox2.setSelected(false);
			  checkBox3.setSelected(true);
    		  radioButton6.setSelected(true);
    		  radioButton8_a.setSelected(true);
    		  memCombo(combo_c);
    		  // act
    		  checkBox1_act.setSelected(false);
              checkBox2_act.setSelected(false);
    		  checkBox3_act.setSelected(true);
    		  radioButton6_act.setSelected(true);
      		  radioButton8_a_act.setSelected(true);
      		  memCombo(combo_c_act);
    		  break;
    	  }
      }
      
      /**
       * Selects the combo entry matching memoriaAsignada by fixed index. null or any other text
       * leaves the current selection.
       */
      private void memCombo(JComboBox jcb){
    	  log("combo a actualizar memoria " + jcb.getName() + " <" + memoriaAsignada + ">");
    	  if (memoriaAsignada != null){
    		  if (memoriaAsignada.equals("64"))
    			  jcb.setSelectedIndex(0);
    		  else if (memoriaAsignada.equals("128"))
    			  jcb.setSelectedIndex(1);
    		  else if (memoriaAsignada.equals("256"))
    			  jcb.setSelectedIndex(2);
    		  else if (memoriaAsignada.equals("512"))
    			  jcb.setSelectedIndex(3);
    		  else if (memoriaAsignada.equals("1024"))
    			  jcb.setSelectedIndex(4);
    	  }
      }
      
      /**
       * modo 1 enables the standard section on both tabs and 2 disables it; any other value does
       * nothing.
       */
      private void luces_API_Std (int modo)
      {
    	  switch(modo)
          {
          case 1:
        	      label_a.setEnabled(true);
                  combo_a.setEnabled(true);
                  separator1.setEnabled(true);
	        	  radioButton1.setEnabled(true);
	        	  radioButton2.setEnabled(true);
	        	  label1.setEnabled(true);
        	      
        	      // act
        	      label_a_act.setEnabled(true);
        	      combo_a_act.setEnabled(true);
                  separator1_act.setEnabled(true);
                  radioButton1_act.setEnabled(true);
        	      radioButton2_act.setEnabled(true);
                  label1_act.setEnabled(true);
        	      break;
        	  case 2:
        		  	label_a.setEnabled(false);
                    combo_a.setEnabled(false);
                    separator1.setEnabled(false);
                    label1.setEnabled(false);
          	        radioButton1.setEnabled(false);
          	        radioButton2.setEnabled(false);
                    
                    // act
                    label_a_act.setEnabled(false);
                    combo_a_act.setEnabled(false);
                    separator1_act.setEnabled(false);
                    label1_act.setEnabled(false);
            	  	radioButton1_act.setEnabled(false);
        	      	radioButton2_act.setEnabled(false);
        	      	break;
          }
      }
      
      /**
       * Same scheme for the terminal-server section. Enabling restores only the update tab's
       * auxiliary-node controls; those on the install tab stay disabled once mode 2 has run.
       */
      private void luces_API_TS (int modo)
      {
    	  	switch(modo)
            {
        	            case 1:
        	            	label_b.setEnabled(true);
	    	                combo_b.setEnabled(true);
	    	                separator2.setEnabled(true);
	    	                label2.setEnabled(true);
		        	        radioButton4.setEnabled(true);
	                        
	                        // act
		        	        label_b_act.setEnabled(true);
	        	            combo_b_act.setEnabled(true);
	        	            separator2_act.setEnabled(true);
	        	            label2_act.setEnabled(true);
		        	        radioButton4_act.setEnabled(true);
                            radioButton3_act.setEnabled(true);
                            
                            label3_act.setEnabled(true);
                            label4_act.setEnabled(true);
                            textField1_act.setEnabled(true);
                            textField2_act.setEnabled(true);
	        	            break;
	        	        case 2:
	        	        	label_b.setEnabled(false);
	    	                combo_b.setEnabled(false);
	    	                separator2.setEnabled(false);
	    	                label2.setEnabled(false);
		        	        radioButton4.setEnabled(false);
		        	        radioButton3.setEnabled(false);
		        	        
		        	        label3.setEnabled(false);
        	                label4.setEnabled(false);
        	                textField1.setEnabled(false);
        	                textField2.setEnabled(false);
		        	        
		        	        // act
		        	        label_b_act.setEnabled(false);
	        	            combo_b_act.setEnabled(false);
	        	            separator2_act.setEnabled(false);
	        	            label2_act.setEnabled(false);
		        	        radioButton4_act.setEnabled(false);
		        	        radioButton3_act.setEnabled(false);
		        	        
		        	        label3_act.setEnabled(false);
        	                label4_act.setEnabled(false);
        	                textField1_act.setEnabled(false);
        	                textField2_act.setEnabled(false);
            }
      }
      
      /**
       * Same scheme for the client/server section. It covers all sub-mode buttons and the server
       * IP and port fields on both tabs.
       */
      private void luces_API_CS (int modo)
      {
    	  	switch(modo)
            {
        	            case 1:
        	            	label_c.setEnabled(true);
        	            	combo_c.setEnabled(true);
        	            	separator3.setEnabled(true);
        	            	label5.setEnabled(true);
    	            	    radioButton5.setEnabled(true);
    	                    radioButton6.setEnabled(true);
    	                    radioButton7.setEnabled(true);
    	                    radioButton8.setEnabled(true);
    	                    radioButton7_a.setEnabled(true);
    	                    radioButton8_a.setEnabled(true);
    	                    label6.setEnabled(true);
    	                    label7.setEnabled(true);
    	                    textField3.setEnabled(true);
    	                    textField4.setEnabled(true);
    	                    
    	                    // act
    	                    label_c_act.setEnabled(true);
    	                    combo_c_act.setEnabled(true);
        	            	separator3_act.setEnabled(true);
        	            	label5_act.setEnabled(true);
    	            	    radioButton5_act.setEnabled(true);
    	                    radioButton6_act.setEnabled(true);
    	                    
    	                    radioButton7_act.setEnabled(true);
    	                    radioButton8_act.setEnabled(true);
    	                    radioButton7_a_act.setEnabled(true);
    	                    radioButton8_a_act.setEnabled(true);
    	                    label6_act.setEnabled(true);
    	                    label7_act.setEnabled(true);
    	                    textField3_act.setEnabled(true);
    	                    textField4_act.setEnabled(true);
        	            	break;
                        case 2:
                        	label_c.setEnabled(false);
                        	combo_c.setEnabled(false);
                        	separator3.setEnabled(false);
        	            	label5.setEnabled(false);
	            	        radioButton5.setEnabled(false);
	                        radioButton6.setEnabled(false);
	                        radioButton7.setEnabled(false);
	                        radioButton8.setEnabled(false);
	                        radioButton7_a.setEnabled(false);
	                        radioButton8_a.setEnabled(false);
	                        label6.setEnabled(false);
	                        label7.setEnabled(false);
	                        textField3.setEnabled(false);
	                        textField4.setEnabled(false);
	                        
	                        // act
	                        label_c_act.setEnabled(false);
	                        combo_c_act.setEnabled(false);
        	            	separator3_act.setEnabled(false);
        	            	label5_act.setEnabled(false);
    	            	    radioButton5_act.setEnabled(false);
    	                    radioButton6_act.setEnabled(false);
    	                    
    	                    radioButton7_act.setEnabled(false);
    	                    radioButton8_act.setEnabled(false);
    	                    radioButton7_a_act.setEnabled(false);
    	                    radioButton8_a_act.setEnabled(false);
    	                    label6_act.setEnabled(false);
    	                    label7_act.setEnabled(false);
    	                    textField3_act.setEnabled(false);
    	                    textField4_act.setEnabled(false);
	                        break;
            }
      }
      
      
      /**
       * Same scheme, applied only to the install tab's certificate-request widgets.
       */
      private void luces_certs (int modo)
      {
    	  	switch(modo)
            {
        	            case 1:
        	            	label8.setEnabled(true);
        	            	label12.setEnabled(true);
	    	                label13.setEnabled(true);
	    	                label14.setEnabled(true);
	    	                label15.setEnabled(true);
	    	                label16.setEnabled(true);
	    	                label17.setEnabled(true);
	    	                
	    	                comboBox2.setEnabled(true);
	    	                textField13.setEnabled(true);
	    	                textField14.setEnabled(true);
	    	                break;
                        case 2:
                        	label8.setEnabled(false);
                        	label12.setEnabled(false);
	    	                label13.setEnabled(false);
	    	                label14.setEnabled(false);
	    	                label15.setEnabled(false);
	    	                label16.setEnabled(false);
	    	                label17.setEnabled(false);
	    	                
	    	                comboBox2.setEnabled(false);
	    	                textField13.setEnabled(false);
	    	                textField14.setEnabled(false);
	    	                break;
            }
      }
      
 	  /**
 	   * Returns the usable screen area, which excludes areas such as the taskbar, by calling
 	   * GraphicsEnvironment.getMaximumWindowBounds through reflection. If that fails, it returns
 	   * the full screen size at origin 0,0.
 	   */
 	  public static Rectangle getMaximumWindowBounds()
	  {
	    GraphicsEnvironment gE = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    // try to get the java.awt.MaximumWindowBounds property
	    try
	    {
	      Method method = GraphicsEnvironment.class.getMethod(
	        "getMaximumWindowBounds", (Class[])null);
	      // invoke it
	      return (Rectangle)method.invoke(gE, (Object[])null);
	    }
	    catch (Exception e) // method doesn't exist or security exception
	    {
	      Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
	      return new Rectangle(0, 0, s.width, s.height);
	    }
	  }	  

	//  Variables declaration
	private JLabel label25 = null;
	/**
	 * Cached field returned by getJTextField.
	 */
	private JTextField jTextField = null;
	private JLabel label_a = null;
	private JComboBox combo_a = null;
	private JLabel  label_b = null;
	private JComboBox combo_b = null;
	private JLabel  label_c = null;
	private JComboBox combo_c = null;
	// act
    private JTextField textField1_act;
	private JSeparator separator1_act;
	private JLabel label1_act;
	private JRadioButton radioButton1_act;
	private JRadioButton radioButton2_act;
	private ButtonGroup bg1_act;
	private ButtonGroup bg2_act;
	private ButtonGroup bg3_act;
	private ButtonGroup bg4_act;
	private ButtonGroup bg5_act;
	private JTextField textField2_act;
	private JCheckBox checkBox1_act;
	private JSeparator separator2_act;
	private JLabel label2_act;
	private JRadioButton radioButton3_act;
	private JRadioButton radioButton4_act;
	private JCheckBox checkBox2_act;
	private JLabel label3_act;
	private JLabel label4_act;
	private JCheckBox checkBox3_act;
	private JLabel label5_act;
	private JSeparator separator3_act;
	private JRadioButton radioButton5_act;
	private JRadioButton radioButton6_act;
	private JRadioButton radioButton7_act;
	private JRadioButton radioButton8_act;
	private JRadioButton radioButton7_a_act;
	private JRadioButton radioButton8_a_act;
	private JTextField textField3_act,textField4_act;
	private JLabel label6_act,label7_act;
	private JSeparator separator4_act,separator44_act;
	private JLabel label17_act;
	private JTextField textField13_act;
	private JButton button1_act;
	private JPanel panel1_act;
    private JLabel label20_act;
    private JTextPane textPane1_act;
    private JLabel label25_act;
    private JTextField jTextField_act;
	private JLabel label_a_act = null;
	private JComboBox combo_a_act = null;
	private JLabel  label_b_act = null;
	private JComboBox combo_b_act = null;
	private JLabel  label_c_act = null;
	private JComboBox combo_c_act = null;
	/**
	 * Certificate-tab renewal widgets. The two text fields are read by renovacionCertificado, and
	 * by crearCertificado when regenerating.
	 */
	private JLabel label_c1;
	private JLabel label_renovacion_ipfarmacia;
	private JLabel label_renovacion_codigofarmacia;
	private JButton button_c1;
	private  JButton button_c2;
	private  JButton button_c3;
	private JTextField textfield_renovacion_ipfarmacia;
	private JTextField textfield_renovacion_codigofarmacia;
	
}
