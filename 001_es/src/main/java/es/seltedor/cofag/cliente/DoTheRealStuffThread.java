/*
 * Runs one diagnostic check, chosen by the action string, on its own thread and keeps the check's
 * text result in data for the caller to read through getData. After the check, run polls the
 * cierra flag every 100 ms; diagnosis always sets the flag last, so the thread ends after the
 * check plus at most one sleep.
 */
package es.seltedor.cofag.cliente;

public class DoTheRealStuffThread extends Thread{
	 boolean cierra = false;
	 private String data = "";
	 public String action = null;
	 
	public DoTheRealStuffThread(String action){
		this.action = action;
	}
	public void run() {

		diagnosis();
        do {
            try { 
            	Thread.sleep(100);
            } catch (InterruptedException e) {
        		e.printStackTrace();
            }
        } while (!cierra);
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	private void diagnosis() {
		
		// Runs the fixed-address check but discards its result, so data stays empty for this
		// action.
		if (action.equals("DUMMY_PING")){
			Diagnostico.diagnosis_ip_fija("10.200.1.10");
		}

		if (action.equals("IP_GATEWAY")){
			data = Diagnostico.diagnosis_ip_gw();
		}
		if (action.equals("IP_DNS")){
			data = Diagnostico.diagnosis_ip_dns();
		}
		if (action.equals("IP_GOOGL")){
			data = Diagnostico.diagnosis_ip_google();
		}
		if (action.equals("IP_PROD_10")){
			data = Diagnostico.diagnosis_ip_fija("10.200.1.10");
		}
		if (action.equals("IP_PROD_11")){
			data = Diagnostico.diagnosis_ip_fija("10.200.1.11");
		}
		if (action.equals("IP_PROD_12")){
			data = Diagnostico.diagnosis_ip_fija("10.200.1.12");
		}
		// Only this last group is an else-if chain. An action that matches nothing leaves data as
		// "", and a null action throws before cierra is set, which ends the thread.
		if (action.equals("IP_NODO_HOSTS")){
			data = Diagnostico.diagnosis_ip_nodo();
		}else if (action.equals("API")){
			data = Diagnostico.diagnosisAPI();
		}else if (action.equals("WS")){
			data = Diagnostico.diagnosisWS();
		}else if (action.equals("CONFIG")){
			data = Diagnostico.diagnosisConfig();
		}else if (action.equals("KEYSTORE")){
			data = Diagnostico.diagnosisKeystore();
		}else if (action.equals("TARJETAS")){
			data = Diagnostico.diagnosisTarjetas();
		}
		cierra = true;
	}
	
}
