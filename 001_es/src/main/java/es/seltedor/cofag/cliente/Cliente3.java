/*
 * Reads a message file named by the first argument, sends its text over a TCP socket to the host
 * and port taken from the system properties ereceita.server.host and ereceita.server.port (default
 * localhost and 4444), and prints the server's reply. The exchange writes the whole message, then
 * reads lines until the server closes the stream, so the reply is complete only after the peer
 * closes its side. The three file readers differ: readFile keeps a newline after every line,
 * obtenerMensaje keeps the file's characters as they are, and obtenerMensaje2 joins lines with no
 * separator. HiloEjecutor repeats the exchange on its own thread.
 */
package es.seltedor.cofag.cliente;

import es.seltedor.cofag.api.util.Util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

public class Cliente3 {

	/**
	 * A missing args[0] or an unreadable file ends up in the generic catch and is only printed;
	 * the separator lines are printed either way.
	 */
	public static void main(String[] args) {

		System.out.println("___________________________________________");
		try {
			// readFile
			String xml = readFile(args[0]);

			// doIt
			doIt(xml);
		} catch (Exception e) {
			System.out.print("Error en main " + e);
		}
		System.out.println("___________________________________________");

	}

	/**
	 * Connection errors are only logged, so the method returns normally without sending anything.
	 */
	public static void doIt(String xml) {

		System.out.println("DO IT" );
		Socket socket = null;
		DataOutputStream os = null;
		DataInputStream is = null;

		// Cogemos los datos del host:puerto
		String puerto = System.getProperty("ereceita.server.port", "4444");
		String host = System.getProperty("ereceita.server.host", "localhost");

		try {
			// A non-numeric port property throws NumberFormatException, which is not caught here
			// and reaches the caller.
			socket = new Socket(host, Integer.parseInt(puerto));
			os = new DataOutputStream(socket.getOutputStream());
			is = new DataInputStream(socket.getInputStream());

		} catch (UnknownHostException e) {
			System.err.println("Cliente.main(). Nada se sabe del host:" + host);
		} catch (IOException e) {
			System.err.println("Cliente.main(). Error de conexion contra el host " + host
					+ ", puerto 4444");
		}

		// All three are non-null only when the socket and both stream constructors succeeded.
		if (socket != null && os != null && is != null) {
			try {
				System.out.println("Cliente.main(). a enviar:\n" + xml);
				// Envio del mensaje por el stream de salida
				os.writeBytes(xml);
				StringBuffer strb = new StringBuffer();
				String responseLine;
				// Recepcion del mensaje
				while ((responseLine = is.readLine()) != null) {
					strb.append(responseLine);
				}
				System.out.println("Cliente.main(). Respuesta:\n" + Util.prettyPrint(strb.toString()));

			} catch (UnknownHostException e) {
				System.err.println("Cliente.main(). Intento de conexion contra servidor desconocido: " + e);
			} catch (IOException e) {
				System.err.println(e);
			} catch (Exception e) {
				System.err.println(e);
			} finally {
				try {
					os.close();
					is.close();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * A newline is appended after every line, including the last, so "a\r\nb" becomes "a\nb\n";
	 * I/O errors propagate after the reader is closed.
	 */
	public static String readFile(String fileName) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();

			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = br.readLine();
			}
			return sb.toString();
		} finally {
			br.close();
		}
	}

	/**
	 * Reads character by character so the original line endings stay intact; any failure prints
	 * the stack trace and yields null.
	 */
	static String obtenerMensaje(String fichero) {
		try {
			FileReader input = new FileReader(fichero);
			try {
				int nextCharacter;
				StringBuffer buffer = new StringBuffer();
				while ((nextCharacter = input.read()) != -1) {
					buffer.append((char) nextCharacter);
				}
				return buffer.toString();
			} finally {
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A missing file yields the empty string while any other failure yields null; line breaks are
	 * dropped, so "a\nb" becomes "ab".
	 */
	static String obtenerMensaje2(String fichero) {
		try {

			String vacio = "";

			FileInputStream stream = null;

			BufferedReader bufRead;
			try {
				stream = new FileInputStream(fichero);
			} catch (FileNotFoundException e) {
				return vacio;
			}

			bufRead = new BufferedReader(new InputStreamReader(stream));
			StringBuffer strb = new StringBuffer();
			String line;

			while ((line = bufRead.readLine()) != null)
				strb.append(line);

			bufRead.close();

			return strb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * As a non-static inner class it can be created only through a Cliente3 instance.
	 */
	class HiloEjecutor extends Thread {

		/**
		 * Handed to Cliente.obtenerMensaje, whose result is what gets sent.
		 */
		String xml = null;

		public HiloEjecutor(String xml) {
			this.xml = xml;
		}

		public void run() {
			doIt();
		}

		public void doIt() {
			Socket socket = null;
			DataOutputStream os = null;
			DataInputStream is = null;

			// Cogemos los datos del host:puerto
			String puerto = System.getProperty("ereceita.server.port", "4444");
			String host = System.getProperty("ereceita.server.host", "localhost");

			try {
				socket = new Socket(host, Integer.parseInt(puerto));
				os = new DataOutputStream(socket.getOutputStream());
				is = new DataInputStream(socket.getInputStream());

			} catch (UnknownHostException e) {
				System.err.println("Cliente.main(). Nada se sabe del host:" + host);
			} catch (IOException e) {
				System.err.println("Cliente.main(). Error de conexion contra el host " + host
						+ ", puerto 4444");
			}

			if (socket != null && os != null && is != null) {
				try {

					// The reply is printed raw, without the pretty-printing used by the static
					// doIt.
					String mensaje = Cliente.obtenerMensaje(xml);
					os.writeBytes(mensaje);
					StringBuffer strb = new StringBuffer();
					String responseLine;
					while ((responseLine = is.readLine()) != null) {
						strb.append(responseLine);
					}
					System.out.println("Cliente.main(). Server:\n" + strb.toString());

				} catch (UnknownHostException e) {
					System.err.println("Cliente.main(). Intento de conexion contra servidor desconocido: " + e);
				} catch (IOException e) {
					System.err.println(e);
				} catch (Exception e) {
					System.err.println(e);
				} finally {
					try {
						os.close();
						is.close();
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

	}
}
