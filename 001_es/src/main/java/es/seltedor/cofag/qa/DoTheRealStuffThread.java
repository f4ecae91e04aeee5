package es.seltedor.cofag.qa;

import java.util.ArrayList;

/**
 * Ejecuta la prueba de QAClient (consulta, dispensacion y anulacion con el PIN 1111) en su propio
 * hilo. Los hilos de control sondean cierra y despues leen getData, "OK#..." o "KO#...";
 * resultados recibe una linea por cada paso terminado mientras tanto.
 */
public class DoTheRealStuffThread extends Thread {

	volatile boolean cierra = false;
	private String data = null;
	private ArrayList<String> resultados = null;

	public DoTheRealStuffThread(ArrayList<String> resultados) {
		this.resultados = resultados;
	}

	public void run() {
		try {
			data = QAClient.exec(resultados);
		} finally {
			cierra = true;
		}
	}

	public String getData() {
		return data;
	}
}
