/*
 * Runs the same diagnostic worker headless and writes to log4j instead of a text pane. run starts
 * the worker through paintTask and polls its cierra flag every half second. Every fourth tick it
 * logs the results gathered in the shared list. Once the worker is done it logs the "#"-separated
 * verdict, and any first piece other than "OK" is logged as an error and clears ok.
 */
package es.seltedor.cofag.qa;

import java.awt.Color;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class DiagControlThreadCMD extends Thread{
	private Color verde=new Color(86,153,91);
	public boolean isOn=false;
	private ArrayList<String> resultados=null;
	/**
	 * Starts true and paintTask only ever clears it, so after run returns isOk reports whether the
	 * verdict was OK; setOk is the only way to set it back.
	 */
	private boolean ok=true;
	
	

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	static Logger logger=Logger.getLogger(DiagControlThreadCMD.class);
	
	public DiagControlThreadCMD(){
		resultados=new ArrayList<String>();
	}
	
	public void run(){
		isOn=true;
		paintTask(new DoTheRealStuffThread(resultados));
		isOn=false;
	}
	
	private void paintTask(DoTheRealStuffThread doit){
		doit.start();
		int i=0;
		String txt="Prueba activada. Los resultados se presentarán en pantalla.";
		logger.info("COMIENZO PRUEBA AUTOMATIZADA API-------------------------");
		logger.info("\n Paciente 000101FPIR0011\n\n "+txt+"\n\n");
		while(true){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
			if(doit.cierra){
				logger.info("\n Paciente 000101FPIR0011\n");
				String diag=doit.getData();
				String troz[]=diag.split("#");
				if(troz[0].equals("OK")){
					logger.info("OK "+troz[1]);
				}
				else{
					// Reached for any first piece other than exactly "OK", so callers checking
					// isOk after the thread ends see false.
					logger.error("KO "+troz[1]);
					ok=false;
				}
				break;
			}else{
				i++;
				if(i==4){
					i=0;
					logger.info("\n Paciente 000101FPIR0011\n\n "+txt+"\n\n");
					logger.info(getResults());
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
