package es.seltedor.cofag.cliente;

import java.awt.Color;

/**
 * Resultado de una comprobacion del diagnostico: la accion, su texto, si fue bien y el color con
 * que se pinta.
 */
public class DiagTextEntry {

	private String action;
	private String text;
	private boolean success;
	private Color color;

	public DiagTextEntry(String action, String text, boolean success, Color color) {
		this.action = action;
		this.text = text;
		this.success = success;
		this.color = color;
	}

	public boolean success() {
		return success;
	}

	public String getText() {
		return text;
	}

	public Color getColor() {
		return color;
	}
}
