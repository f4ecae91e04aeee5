/*
 * Runs a diagnostic in a worker thread and animates its progress in a ColorPane. run sets the wait
 * cursor and isOn, and paintTask starts the worker, which shares the resultados list. It then
 * polls the worker's cierra flag every half second until it is set. The final "#"-separated
 * verdict is painted green when its first piece is OK and red otherwise.
 */
package es.seltedor.cofag.qa;

import es.seltedor.cofag.cliente.ColorPane;

import java.awt.Color;
import java.awt.Cursor;
import java.util.ArrayList;

public class DiagControlThread extends Thread{
	private ColorPane textArea=null;
	private Color verde=new Color(86,153,91);
	/**
	 * True only while run is inside paintTask; GUI.Control reads it together with isAlive to
	 * decide when to re-enable its button.
	 */
	public boolean isOn=false;
	private ArrayList<String> resultados=null;
	
	public DiagControlThread(ColorPane textArea){
		resultados=new ArrayList<String>();
		this.textArea=textArea;
	}
	
	public void run(){
		textArea.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		isOn=true;
		paintTask(new DoTheRealStuffThread(resultados));
		isOn=false;
	}
	
	private void paintTask(DoTheRealStuffThread doit){
		doit.start();
		int i=0;
		String txt="Prueba activada. Los resultados se presentarán en pantalla.";
		textArea.setText("\n Paciente 000101FPIR0011\n\n "+txt+"\n\n");
		while(true){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
			if(doit.cierra){
				textArea.setText("");
				textArea.append(Color.black,"\n Paciente 000101FPIR0011\n");
				textArea.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				String diag=doit.getData();
				String troz[]=diag.split("#");
				if(troz[0].equals("OK")){
					textArea.append(verde,troz[1]);
				}
				else{
					textArea.append(Color.RED,troz[1]);
				}
				textArea.append(Color.black,"\n\n");
				break;
			}else{
				i++;
				textArea.append(Color.BLACK,".");
				// Each tick adds a dot. On the fourth tick, about two seconds in, the pane is
				// redrawn and the lines gathered so far are appended in green.
				if(i==4){
					i=0;
					textArea.setText("\n Paciente 000101FPIR0011\n\n "+txt+"\n\n");
					textArea.append(verde,getResults());
				}
			}
		}
	}
	
	private String getResults(){
		String r="";
		for(String re : resultados){
			r+=re+"\n\n";
		}
		return r;
	}
}
