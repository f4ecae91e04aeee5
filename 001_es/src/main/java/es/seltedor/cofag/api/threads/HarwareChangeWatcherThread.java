/*
 * Polls the attached USB devices every second and, when their text listing differs from the last
 * one, logs both listings and calls CardMaster3.init(). The lookup uses OSHI's Windows or Linux
 * device class, chosen by Util.getEnv(). Polling stops only when the thread is interrupted.
 */
package es.seltedor.cofag.api.threads;

import es.seltedor.cofag.api.crypto.CardMaster3;
import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Util;

import java.util.List;

import org.apache.log4j.Logger;

import oshi.hardware.UsbDevice;
import oshi.hardware.platform.linux.LinuxUsbDevice;
import oshi.hardware.platform.windows.WindowsUsbDevice;

public class HarwareChangeWatcherThread extends Thread {

	/**
	 * Starts empty, so the first poll that finds any device counts as a change and triggers init.
	 * An empty or failed listing equals it and does not.
	 */
	private String lecturaAnterior = "";

	// Logger
	static Logger logger = Logger.getLogger(HarwareChangeWatcherThread.class);

	@Override
	public void run() {
		try {
			while (true) {
				// lectura tras 1 segundo
				String lecturaActual = getUsbString();
				if (!lecturaActual.equals(lecturaAnterior)) {	
					logger.info("<HARDWARE>. Detectado cambio hardware USB, reiniciamos las tarjetas");
					
					// Salida a traza como INFO del cambio de lecturas
					logger.info("<HARDWARE>. Hardware USB anterior : " + lecturaAnterior);
					logger.info("<HARDWARE>. Hardware USB actual : " + lecturaActual);

					CardMaster3.init();
					logger.info("<HARDWARE>. Tarjetas reiniciadas");
					// This is stored only after init returns, so an unchanged listing does not
					// trigger init again on later polls.
					lecturaAnterior = lecturaActual;					
				}
				sleep(1000);
			}
		} catch (InterruptedException ex) {
			logger.error("Error en la deteccion de hardware: " + ex);
		}
	}

	/**
	 * Returns the devices' toString values joined by newlines, or an empty string when the lookup
	 * throws APIException and leaves the list null.
	 */
	private static String getUsbString() {

		// Get a list of USB devices currently attached to the system
		List<UsbDevice> listaDispositivos = null;
		StringBuilder sb = null;

		String listado = "";
		try {
			if (Util.getEnv().equals("windows"))
				listaDispositivos = WindowsUsbDevice.getUsbDevices(true);
			else
				listaDispositivos = LinuxUsbDevice.getUsbDevices(true);
		} catch (APIException e) {
			e.printStackTrace();
		}
		// Se genera un identificador con los usbs existentes

		if (listaDispositivos != null) {
			sb = new StringBuilder();
			boolean first = true;
			for (UsbDevice usbDevice : listaDispositivos) {
				if (first) first = false;
				else sb.append('\n');
				sb.append(String.valueOf(usbDevice));
			}
			listado = sb.toString();
		}
		return listado;
	}
}
