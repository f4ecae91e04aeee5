/*
 * Command-line test client that reads a request from a file and sends it over a plain TCP socket,
 * repeating the send a chosen number of times. main checks the arguments and calls doIt once per
 * repetition. doIt opens a socket to the host and port given by system properties and writes the
 * text returned by obtenerMensaje. It then reads the reply until the server closes the stream and
 * prints it through Util.prettyPrint. doIt2 and the inner HiloEjecutor thread follow the same
 * connect, send and read sequence, using other stream types or a plainer output.
 */
package es.seltedor.cofag.cliente;

import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.PropertyConfigurator;

public class Cliente {

	/**
	 * metodo main - se lanza desde la linea de comandos
	 * 
	 * @param args - String fichero con el mensaje a enviar. - Numrto indicando
	 *            el nro de veces que desea que se repita la peticion.
	 */
	public static void main(String[] args) {
		// Configure LOG4J
		PropertyConfigurator.configure(Conf.getLog4jProperties());

		// Only the file path is required; without it the process exits with status 1 before any
		// connection is tried.
		if (args.length < 1) {
			System.err.println("El primer parametro es obligatorio: fichero con el mensaje a enviar");
			System.exit(1);
		}

		// Number of sends used when no count is given.
		int nroveces = 1;

		String strnroveces = "";
		// A second argument that does not parse as an int, such as "tres", prints the usage hint
		// and exits with status 1. A zero or negative count parses, but then the loop below runs
		// no times.
		if (args.length > 1 && args[1] != null) {

			try {
				strnroveces = args[1];
				nroveces = Integer.parseInt(strnroveces);
			} catch (Exception e) {
				System.err
						.println("El segundo parametro es opcional y ademas debe ser un numrto que indique el nro de veces que desea que se repita la peticion");
				System.exit(1);
			}

		}

		// Each pass opens a fresh connection. The banner shows the zero-based pass index, so a
		// count of 3 prints 0, 1 and 2. The 5000 ms sleep follows every pass, including the last,
		// which adds about 15 s of pauses.
		for (int i = 0; i < nroveces; i++) {
			doIt(args[0]);
			System.out.println("___________________________________________");
			System.out.println("____________    " + i + "    ________________");
			System.out.println("___________________________________________");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends the file's contents over one new connection and prints the whole reply. I/O problems
	 * are printed rather than thrown, so main goes on with its next pass.
	 */
	public static void doIt(String xml) {

		Socket socket = null;
		DataOutputStream os = null;
		DataInputStream is = null;

		// Host and port come from system properties, for example -Dereceita.server.port=5000, and
		// fall back to localhost:4444.
		String puerto = System.getProperty("ereceita.server.port", "4444");
		String host = System.getProperty("ereceita.server.host", "localhost");

		try {
			socket = new Socket(host, Integer.parseInt(puerto));
			os = new DataOutputStream(socket.getOutputStream());
			is = new DataInputStream(socket.getInputStream());
		} catch (UnknownHostException e) {
			System.err.println("Cliente.main(). Nada se sabe del host:" + host);
		} catch (java.io.IOException e) {
			System.err.println("Cliente.main(). Error de conexion contra el host " + host + ", puerto 4444");
		}

		// A failed connect leaves some of these null; in that case nothing is sent and the method
		// returns after the printed error.
		if (socket != null && os != null && is != null) {
			try {
				String mensaje = obtenerMensaje(xml);
				System.out.println("Cliente.main(). a enviar:\n" + mensaje);

				// writeBytes sends only the low byte of each char, so the file text goes out as
				// one byte per character with no added terminator.
				os.writeBytes(mensaje);
				StringBuffer strb = new StringBuffer();
				String responseLine;
				// Reads until the server closes its side. Lines are joined with their terminators
				// dropped, so a two-line reply "<a>" and "</a>" becomes "<a></a>" before
				// pretty-printing.
				while ((responseLine = is.readLine()) != null) {
					strb.append(responseLine);
				}
				System.out.println("Cliente.main(). Respuesta:\n" + Util.prettyPrint(strb.toString()));

			} catch (java.net.UnknownHostException e) {
				System.err.println("Cliente.main(). Intento de conexion contra servidor desconocido: " + e);
			} catch (java.io.IOException e) {
				System.err.println(e);
			} catch (Exception e) {
				System.err.println(e);
			} finally {
				// The output stream, input stream and socket are closed here whether or not the
				// exchange succeeded. An IOException on one close skips the closes after it.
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

	/*
	 * Comunicacion directa con canales PrintWriter y BufferedReader
	 */
	public static void doIt2(String xml) {

		// Uses a PrintWriter with auto-flush, so println appends the platform line separator and
		// sends the message at once. Reply lines are echoed as they arrive rather than collected.
		Socket socket = null;
		PrintWriter out = null;
		BufferedReader in = null;

		String puerto = System.getProperty("ereceita.server.port", "4444");
		String host = System.getProperty("ereceita.server.host", "localhost");

		try {
			socket = new Socket(host, Integer.parseInt(puerto));
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		} catch (UnknownHostException e) {
			System.err.println("Cliente.main(). Nada se sabe del host:" + host);
		} catch (java.io.IOException e) {
			System.err.println("Cliente.main(). Error de conexion contra el host " + host + ", puerto 4444");
		}
		if (socket != null && out != null && in != null) {

			try {

				String mensaje = obtenerMensaje(xml);
				System.out.println("Cliente.main(). a enviar:\n" + mensaje);

				System.out.println("CLIENT:\n " + mensaje);
				out.println(mensaje);

				// read the response from application
				String userInput;
				// Prints each reply line, prefixed with "echo: ", as soon as it is read, until the
				// server ends the stream.
				while ((userInput = in.readLine()) != null) {
					System.out.println("echo: " + userInput);

				}

			} catch (java.net.UnknownHostException e) {
				System.err.println("Cliente.main(). Intento de conexion contra servidor desconocido: " + e);
			} catch (java.io.IOException e) {
				System.err.println(e);
			} catch (Exception e) {
				System.err.println(e);
			} finally {
				try {
					out.close();
					in.close();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the whole file one char at a time with the platform default charset, keeping line
	 * breaks. Any failure, such as a missing file, prints the stack trace and returns null;
	 * writeBytes in doIt then throws, and its catch-all prints the error.
	 */
	static String obtenerMensaje(String fichero) {

		java.io.FileReader input = null;
		try {

			input = new java.io.FileReader(fichero);
			int nextCharacter;
			StringBuffer buffer = new StringBuffer();
			while ((nextCharacter = input.read()) != -1) {
				buffer.append((char) nextCharacter);
			}

			return buffer.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// input stays null if the FileReader constructor failed, so the close is guarded.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Joins lines after dropping their terminators. A missing file yields an empty string instead
	 * of null; other errors print the trace and return null.
	 */
	static String obtenerMensaje2(String fichero) {

		try {

			FileInputStream stream = null;
			String vacio = "";

			try {
				stream = new FileInputStream(fichero);
			} catch (FileNotFoundException e) {
				return vacio;
			}

			BufferedReader bufRead = new BufferedReader(new InputStreamReader(stream));
			StringBuffer strb = new StringBuffer();

			String line;
			while ((line = bufRead.readLine()) != null) {
				strb.append(line);
			}
			bufRead.close();

			return strb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Non-static inner thread, so creating one needs an enclosing Cliente instance. run calls this
	 * class's own no-argument doIt, which repeats the exchange for the path given to the
	 * constructor but prints the reply without pretty-printing.
	 */
	class HiloEjecutor extends Thread {
		String xml = null;

		public HiloEjecutor(String xml) {

			this.xml = xml;

		}

		@Override
		public void run() {
			doIt();
		}

		public void doIt() {

			Socket socket = null;
			DataOutputStream os = null;
			DataInputStream is = null;

			String puerto = System.getProperty("ereceita.server.port", "4444");
			String host = System.getProperty("ereceita.server.host", "localhost");

			try {
				socket = new Socket(host, Integer.parseInt(puerto));
				os = new DataOutputStream(socket.getOutputStream());
				is = new DataInputStream(socket.getInputStream());
			} catch (UnknownHostException e) {
				System.err.println("Cliente.main(). Nada se sabe del host:" + host);
			} catch (java.io.IOException e) {
				System.err.println("Cliente.main(). Error de conexion contra el host " + host + ", puerto 4444");
			}

			if (socket != null && os != null && is != null) {
				try {

					String mensaje = obtenerMensaje(xml);

					os.writeBytes(mensaje);
					StringBuffer strb = new StringBuffer();
					String responseLine;
					while ((responseLine = is.readLine()) != null) {
						strb.append(responseLine);
					}
					System.out.println("Cliente.main(). Server:\n" + strb.toString());

				} catch (java.net.UnknownHostException e) {
					System.err.println("Cliente.main(). Intento de conexion contra servidor desconocido: " + e);
				} catch (java.io.IOException e) {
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
