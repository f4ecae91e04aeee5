package es.seltedor.cofag.configurador;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log del configurador: una linea con fecha por mensaje, anadida al fichero del directorio de
 * trabajo (instalacion.log salvo que se indique otro). No depende de log4j ni de Conf porque se
 * usa antes de que esten disponibles; un fallo de escritura solo se muestra por la salida de error.
 */
public class SimpleLog {

	private static String logFilename = "instalacion.log";

	public static synchronized void setLogFilename(String nombre) {
		logFilename = nombre;
	}

	public static synchronized void write(String msg) {
		String linea = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg;
		try (FileWriter out = new FileWriter(logFilename, true)) {
			out.write(linea + System.lineSeparator());
		} catch (IOException e) {
			System.err.println(linea);
		}
	}
}
