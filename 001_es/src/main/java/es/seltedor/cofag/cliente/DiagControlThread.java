/*
 * Runs a fixed sequence of diagnostic tasks off the UI thread, each in its own
 * DoTheRealStuffThread that is polled until finished, and stores each outcome under its action
 * name in entries. Results are then painted in groups into a ColorPane and appended to the shared
 * static report DiagnosticoGrafico.informeStatico, where "##" marks line breaks. A group can be
 * painted only after all of its tasks have stored entries, because paintGroup reads every entry.
 * At the end the report is written to two files and the report and mail buttons are enabled.
 */
package es.seltedor.cofag.cliente;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;

public class DiagControlThread extends Thread {

	private ColorPane textArea = null;

	private Color VERDE = new Color(86, 153, 91);
	private Color ROJO = Color.RED;

	// Los botones los necesita para poder activarlos una vez acabado el
	// diagnostico
	private JButton btnInforme = null;
	private JButton btnCorreo = null;

	// Estructura para guardar los resultados
	HashMap<String, DiagTextEntry> entries = null;

	public DiagControlThread(ColorPane textArea, JButton informe, JButton correo) {
		this.textArea = textArea;
		entries = new HashMap<String, DiagTextEntry>();
		this.btnInforme = informe;
		this.btnCorreo = correo;
	}

	/**
	 * Each execTask blocks until its task finishes, so tasks run strictly one after another.
	 */
	public void run() {

		// Diagnosticos independientes
		@SuppressWarnings("unused")
		DoTheRealStuffThread doit1 = new DoTheRealStuffThread("DUMMY_PING");

		// API - es lo primero
		execTask(new DoTheRealStuffThread("API"));

		// Configuracion
		execTask(new DoTheRealStuffThread("CONFIG"));

		// Pintamos API + Configuracion
		ArrayList<DiagTextEntry> arr = new ArrayList<DiagTextEntry>();

		// List order sets the order in which failing entries are printed, here CONFIG before API.
		arr.add(entries.get("CONFIG"));
		arr.add(entries.get("API"));

		paintGroup("API", arr);
		try{
			// COMUNICACIONES
			if (Util.getEnv().equals("windows")) {
				execTask(new DoTheRealStuffThread("IP_GATEWAY"));
			}
		}catch(APIException e){
			e.printStackTrace();
		}
		execTask(new DoTheRealStuffThread("IP_DNS"));
		execTask(new DoTheRealStuffThread("IP_PROD_10"));
		execTask(new DoTheRealStuffThread("IP_PROD_11"));
		execTask(new DoTheRealStuffThread("IP_PROD_12"));
		execTask(new DoTheRealStuffThread("IP_NODO_HOSTS"));
		execTask(new DoTheRealStuffThread("WS"));
		execTask(new DoTheRealStuffThread("IP_GOOGL"));

		ArrayList<DiagTextEntry> arr1 = new ArrayList<DiagTextEntry>();
		try{
			if (Util.getEnv().equals("windows")) {
				arr1.add(entries.get("IP_GATEWAY"));
			}
		}catch(APIException e){
			e.printStackTrace();
		}
		arr1.add(entries.get("IP_PROD_10"));
		arr1.add(entries.get("IP_PROD_11"));
		arr1.add(entries.get("IP_PROD_12"));
		arr1.add(entries.get("IP_NODO_HOSTS"));
		arr1.add(entries.get("WS"));
		arr1.add(entries.get("IP_DNS"));
		arr1.add(entries.get("IP_GOOGL"));
		paintGroup("Comunicaciones", arr1);

		// KEYSTORE
		execTask(new DoTheRealStuffThread("KEYSTORE"));

		ArrayList<DiagTextEntry> arr2 = new ArrayList<DiagTextEntry>();
		arr2.add(entries.get("KEYSTORE"));
		paintGroup("Repositorio de certificados", arr2);

		// TARJETAS
		execTask(new DoTheRealStuffThread("TARJETAS"));
		ArrayList<DiagTextEntry> arr3 = new ArrayList<DiagTextEntry>();
		arr3.add(entries.get("TARJETAS"));
		paintGroup("Tarjetas de farmaceutico", arr3);

		textArea.append(Color.BLACK, "\n");

		textArea.append(Color.BLACK, "Fin diagnóstico");

		try {
			// Relative names resolve against the working directory; this copy keeps the "##"
			// markers.
			PrintWriter out = new PrintWriter("informeCorreo.txt");
			out.println(DiagnosticoGrafico.informeStatico);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			PrintWriter out = new PrintWriter("informeLocal.txt");
			// The local copy turns each "##" into the platform line separator.
			out.println(DiagnosticoGrafico.informeStatico.replaceAll("##",
					System.getProperty("line.separator")));
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Buttons are enabled even if writing either file failed.
		btnCorreo.setEnabled(true);
		btnInforme.setEnabled(true);

	}

	/**
	 * Needs every listed key already stored; since paintGroup also appends to informeStatico,
	 * repainting adds the groups to the report again.
	 */
	private void paintData() {

		this.textArea.setText("");

		// API + CONFIGURACION
		ArrayList<DiagTextEntry> arr = new ArrayList<DiagTextEntry>();
		arr.add(entries.get("CONFIG"));
		arr.add(entries.get("API"));
		arr.add(entries.get("KEYSTORE"));
		paintGroup("API", arr);

		// COMUNICACIONES
		ArrayList<DiagTextEntry> arr1 = new ArrayList<DiagTextEntry>();
		arr1.add(entries.get("IP_PROD_10"));
		arr1.add(entries.get("IP_PROD_11"));
		arr1.add(entries.get("IP_PROD_12"));
		arr1.add(entries.get("IP_NODO_HOSTS"));
		arr1.add(entries.get("WS"));
		arr1.add(entries.get("IP_GOOGL"));
		paintGroup("Comunicaciones", arr1);

		ArrayList<DiagTextEntry> arr2 = new ArrayList<DiagTextEntry>();
		arr2.add(entries.get("KEYSTORE"));
		paintGroup("Repositorio de certificados", arr2);

		ArrayList<DiagTextEntry> arr3 = new ArrayList<DiagTextEntry>();
		arr3.add(entries.get("TARJETAS"));
		paintGroup("Tarjetas de farmaceutico", arr3);

		textArea.append(Color.black, "\n\n");
		textArea.append(Color.black,
				"------------------------------------" + System.getProperty("line.separator"));
		textArea.append(Color.black, "\n");
		textArea.append(Color.black, "Diagnóstico finalizado" + System.getProperty("line.separator"));

	}

	/**
	 * An empty list counts as success. Example: group "API" with a failing CONFIG entry prints a
	 * red "Diagnosis API ERROR", then a tab-indented line with the entry's text in its colour, and
	 * the report gains "##Diagnosis API ERROR##\t<text>##".
	 */
	private void paintGroup(String group, ArrayList<DiagTextEntry> entries) {

		boolean success = true;
		for (DiagTextEntry entry : entries) {
			if (!entry.success()) {
				success = false;
				break;
			}
		}
		textArea.append(Color.BLACK, "\n");

		DiagnosticoGrafico.informeStatico = DiagnosticoGrafico.informeStatico + "##";

		if (success) {
			String raw = "Diagnosis " + group + " OK";
			textArea.append(VERDE, raw + "\n");
			DiagnosticoGrafico.informeStatico = DiagnosticoGrafico.informeStatico + raw + "##";
		} else {
			String raw = "Diagnosis " + group + " ERROR";
			textArea.append(ROJO, raw + "\n");
			DiagnosticoGrafico.informeStatico = DiagnosticoGrafico.informeStatico + raw + "##";
			for (DiagTextEntry entry : entries) {
				if (!entry.success()) {
					String raw2 = "\t" + entry.getText();
					textArea.append(entry.getColor(), raw2 + "\n");
					DiagnosticoGrafico.informeStatico = DiagnosticoGrafico.informeStatico + raw2
							+ "##";
				}
			}
		}

	}

	/**
	 * Polls the task's cierra flag every 100 ms with no timeout; an interrupt is printed and
	 * polling continues.
	 */
	private void execTask(DoTheRealStuffThread doit) {
		doit.start();

		while (true) {
			try {
				Thread.sleep(100);
				if (doit.cierra == true) {
					String diag2 = doit.getData();
					// Data is expected as "STATUS-text"; only the part up to the next hyphen is
					// kept, so "ERROR-sin red - timeout" stores "sin red ", and data without a
					// hyphen throws ArrayIndexOutOfBoundsException.
					String[] troz2 = diag2.split("-");
					// Any status other than "OK" is treated as a failure and shown in red.
					if (troz2[0].equals("OK")) {
						entries.put(doit.action, new DiagTextEntry(doit.action, troz2[1], true,
								VERDE));
					} else {
						entries.put(doit.action, new DiagTextEntry(doit.action, troz2[1], false,
								ROJO));
					}
					break;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

}
