/*
 * Swing window with a single button that launches the diagnostic. actionPerformed disables the
 * button and starts a DiagControlThread that writes into the shared ColorPane. It also starts a
 * Control thread that polls that thread every half second and re-enables the button once it has
 * finished. main registers the Bouncy Castle provider and configures log4j before the frame is
 * built and shown.
 */
package es.seltedor.cofag.qa;

import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.cliente.ColorPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.Security;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GUI extends JFrame implements ActionListener{
	
	private JButton diagButton=new JButton("Consulta/Dispensaci\u00f3n/Anulaci\u00f3n");
	private ColorPane textArea=new ColorPane();
	private JScrollPane scrollPane=new JScrollPane(textArea);

	public GUI(){
		JPanel p=new JPanel();	
		setResizable(false);
		textArea.setFont(new Font("Verdana",Font.BOLD,12));
		textArea.setFocusable(false);
		p.add(diagButton);
		diagButton.addActionListener(this);
		getContentPane().add(p,BorderLayout.SOUTH);
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		setTitle("test de funcionamiento ereceita");
		setSize(700,500);
		Toolkit toolkit=getToolkit();
		Dimension size=toolkit.getScreenSize();
		// Centres the frame: on a 1920x1080 screen the 700x500 frame is placed at (610, 290).
		setLocation(size.width/2-getWidth()/2,size.height/2-getHeight()/2);
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){	
				// Closing the window ends the whole JVM, including any diagnostic thread still
				// running.
				System.exit(0);
			}
		});
	}

	public void actionPerformed(ActionEvent evt){
		evt.getSource();
		// Repaints the pane synchronously so its current contents are drawn before the worker
		// threads start.
		textArea.paintImmediately(textArea.getLocation().x, textArea.getLocation().y, textArea.getSize().width, textArea.getSize().height);
		DiagControlThread dct=new DiagControlThread(textArea);
		diagButton.setEnabled(false);
		dct.start();
		(new Control(dct)).start();
	}
	
	public class Control extends Thread{
		DiagControlThread dct=null;
		public Control(DiagControlThread dct){
			this.dct=dct;
		}
		public void run(){
			diagButton.setEnabled(false);
			// Keeps waiting while the diagnostic thread is either still alive or still flagged as
			// on, so the button stays disabled until its run has fully returned.
			while(dct.isOn || dct.isAlive()){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			diagButton.setEnabled(true);
		}
	}
	
	public static void main(String[] args){
		Security.addProvider(new BouncyCastleProvider());
		PropertyConfigurator.configure(Conf.getLog4jProperties());
		JFrame f=new GUI();
		f.show();
	}
	
}
