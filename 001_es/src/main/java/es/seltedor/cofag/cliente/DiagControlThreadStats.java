/*
 * Shows a wait cursor and a dot animation in the pane while a StatsThread gathers data, then
 * replaces them with last month, last week and last day sections in blue.
 */
package es.seltedor.cofag.cliente;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.text.StyleConstants;

public class DiagControlThreadStats extends Thread {

	private ColorPane textArea = null;

	private Color verde = new Color(86, 153, 91);

	public DiagControlThreadStats(ColorPane textArea) {
		this.textArea = textArea;
		this.textArea.setAlignment(StyleConstants.ALIGN_LEFT);
	}

	public void run() {
		// cursor de espera 
		textArea.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		paintTask(new StatsThread());

	}

	/**
	 * Every 300 ms without completion one dot is appended; when the fourth dot is added the pane
	 * is cleared, so the pane shows one to four dots, then starts again empty.
	 */
	private void paintTask(StatsThread stats) {
		stats.start();
		int i=0;
		while (true) {
			try {
				Thread.sleep(300);
				if (stats.cierra == true) {
					// limpiamos el campo de texto
					textArea.setText("");
					// quitamos el cursor de espera
					textArea.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					textArea.append(Color.black, "\n\n\nULTIMO MES\n==================================\n\n");
					textArea.append(Color.BLUE,stats.getDataMes());					
					textArea.append(Color.black, "ULTIMA SEMANA\n==================================\n\n");
					textArea.append(Color.BLUE, stats.getDataSemana());
					textArea.append(Color.black, "ULTIMO DIA\n==================================\n\n");
					textArea.append(Color.BLUE, stats.getDataDia());
					break;
				}
				i++;
				textArea.append(Color.BLACK, ".");
				if(i==4){
					i=0;
					textArea.setText("");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag and stops polling, leaving the wait cursor set and
				// no statistics shown.
				Thread.currentThread().interrupt();
				break;
			}
		}

	}

	/**
	 * Returns count dots, or the empty string when count is zero or negative.
	 */
	private String getPoints(int count) {
		String result="";
		for(int i=0;i<count;i++){
			result+=".";
		}
		return result;
	}

}
