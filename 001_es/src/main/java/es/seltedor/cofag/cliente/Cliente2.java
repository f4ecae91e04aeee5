/*
 * Test client that sends one fixed XML request, held in the code, to the server over TCP and
 * prints the formatted reply. main surrounds a single call to doIt with separator lines. doIt
 * connects to the host and port taken from system properties and writes the literal. It then reads
 * until the server closes the stream and passes the joined lines to Util.prettyPrint. The file
 * readers and the inner HiloEjecutor thread provide the same file-driven exchange as Cliente, with
 * the thread reading its file through Cliente.obtenerMensaje.
 */
package es.seltedor.cofag.cliente;

import es.seltedor.cofag.api.util.Util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Cliente de prueba que envia un mensaje fijo al servidor.
 */
public class Cliente2 {

	/**
	 * Runs exactly one exchange; args are not read.
	 */
	public static void main(String[] args) {

		System.out.println("___________________________________________");
		doIt();
		System.out.println("___________________________________________");
			
				
	}

	
	/**
	 * Connects to localhost:4444 unless the ereceita.server.host or ereceita.server.port property
	 * is set, for example -Dereceita.server.port=5000.
	 */
	public static void doIt() {

		System.out.println("DO IT");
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

		// If the connect failed, some streams are still null and the request is skipped, so only
		// the error printed above appears.
		if (socket != null && os != null && is != null) {
			try {
				// The request is one string whose only line break is the trailing newline, so the
				// whole document travels as a single line.
				String mensaje = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
						"<tns:PeticionRegistrarLibroContabilidad xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionRegistrarLibroContabilidad/v1_0\" xmlns:tnsa=\"http://NCD/eReceita/request/API_ComunEstupefacientes\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionRegistrarLibroContabilidad_1.0.xsd\">  " +
						"<Cabecera>    <Idioma>GA</Idioma><Cliente>      <Software>ClienteDemo</Software>      <Version>1</Version>" +
						"    </Cliente>    <CodigoNacionalFarmacia>AG9980</CodigoNacionalFarmacia>  </Cabecera>  <Libro>    " +
						"<TitularesFarmacia>      <Titular>        <NumeroColegiado>4444444G</NumeroColegiado>        " +
						"<Nombre>Juan</Nombre>        <Apellido1>Perez</Apellido1>        <Apellido2>Lopez</Apellido2>" +
						"      </Titular>    </TitularesFarmacia>    <InicioPeriodo>2015-01-01T00:00:00</InicioPeriodo>  " +
						"  <FinPeriodo>2015-12-31T00:00:00</FinPeriodo>    <Movimientos>      <Movimiento>  " +
						"      <IdentificadorMovimiento>string</IdentificadorMovimiento>  " +
						"      <FechaMovimiento>2014-02-01T00:00:00</FechaMovimiento>  " +
						"      <Producto>          <Tipo>sustancia</Tipo>          <Codigo>960526</Codigo>  " +
						"        <Nombre>OMEPRAZOL DAVUR EFG 20 MG 28 CAPSULAS GASTRORRES</Nombre>" +
						"        </Producto>        <Uso>humano</Uso>        <Cantidad>" +
						"          <Unidad>gramos</Unidad>          <Valor>10</Valor>" +
						"        </Cantidad>        <TipoMovimiento>" +
						"          <EsCorreccion>false</EsCorreccion>          <Movimiento>Ordinario</Movimiento>  " +
						"        <Tipo>Entrada</Tipo>        </TipoMovimiento>        <IdentificadorAgenteOrigen>          " +
						"<Farmacia>true</Farmacia>        </IdentificadorAgenteOrigen>      </Movimiento>    " +
						"</Movimientos>  </Libro></tns:PeticionRegistrarLibroContabilidad>\n";
				
				System.out.println("Cliente.main(). a enviar:\n" + mensaje);
				// writeBytes keeps only the low byte of each char, which leaves this ASCII-only
				// text unchanged.
				os.writeBytes(mensaje);
				StringBuffer strb = new StringBuffer();
				String responseLine;
				// Collects reply lines until end of stream and drops their terminators before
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
				// Once connected, the streams and socket are closed in this order on every path;
				// an IOException on one close stops the later ones.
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
	 * Reads the file one char at a time in the platform default charset. The reader is closed
	 * after the read loop ends, and any exception prints its trace and returns null.
	 */
	static String obtenerMensaje(String fichero) {

		try {

			java.io.FileReader input = new java.io.FileReader(fichero);
			int nextCharacter;
			StringBuffer buffer = new StringBuffer();
			while ((nextCharacter = input.read()) != -1) {
				buffer.append((char) nextCharacter);
			}
			input.close();

			return buffer.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Joins lines without their terminators. Returns an empty string when the file is missing and
	 * null on other read errors.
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
	 * Inner thread class that needs an enclosing Cliente2 instance. run calls this class's own
	 * doIt rather than the static one, so it sends the file named by xml instead of the fixed
	 * request.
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

					// The file is read through Cliente's version, which closes its reader in a
					// finally block. A null result makes writeBytes throw, and the catch-all below
					// prints the error.
					String mensaje = Cliente.obtenerMensaje(xml);

					os.writeBytes(mensaje);
					StringBuffer strb = new StringBuffer();
					String responseLine;
					while ((responseLine = is.readLine()) != null) {
						strb.append(responseLine);
					}
					// Prints the joined reply as received, without Util.prettyPrint.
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
