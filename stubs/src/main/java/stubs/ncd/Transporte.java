// Stand-in for the regional node (NCD): its transport envelope. Opens the API's
// Base64(ComunicacionAPI_NCD{comprimido, xmlAdjunto=Base64([gzip] inner XML)}) and writes the
// answer envelope the API reads (//CodigoRespuesta, //Descripcion, //comprimido, //xmlAdjunto).
package stubs.ncd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;

final class Transporte {
	private Transporte() {
	}

	static final class Sobre {
		final boolean comprimido;
		final String interior;

		Sobre(boolean comprimido, String interior) {
			this.comprimido = comprimido;
			this.interior = interior;
		}
	}

	/** Lenient Base64 (the API's encoder writes no line breaks, but accept them). */
	static byte[] b64(String s) throws Fallo {
		try {
			return Base64.getMimeDecoder().decode(s.trim());
		} catch (RuntimeException e) {
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: Base64 no valido");
		}
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/** Bytes written by the sender in its platform charset: UTF-8 when they decode as such, else Windows-1252. */
	static String texto(byte[] b) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, Charset.forName("windows-1252"));
		}
	}

	static Sobre abrir(String peticion) throws Fallo {
		Element raiz;
		try {
			raiz = Xml.parse(texto(b64(peticion)));
		} catch (Fallo f) {
			throw f;
		} catch (Exception e) {
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: el sobre no es XML");
		}
		Element adj = Xml.any(raiz, "xmlAdjunto");
		if (adj == null || Xml.text(adj).isEmpty())
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: falta xmlAdjunto");
		boolean comprimido = "true".equalsIgnoreCase(Xml.anyText(raiz, "comprimido"));
		byte[] datos = b64(Xml.text(adj));
		if (!comprimido) return new Sobre(false, texto(datos));
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(datos))) {
			// The API gzips one byte per char (low 8 bits): ISO-8859-1 gives the chars back; or, when
			// the envelope names a charsetDecompresion (GestorEstadillos, GestorMutuaPrivada, GestorVales), in it.
			String cs = Xml.anyText(raiz, "charsetDecompresion");
			return new Sobre(true, new String(in.readAllBytes(), cs.isEmpty() ? StandardCharsets.ISO_8859_1 : Charset.forName(cs)));
		} catch (Exception e) {
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: xmlAdjunto no es gzip");
		}
	}

	/** The answer envelope, Base64 encoded. interior may be null (error answers carry none). */
	static String cerrar(String codigo, String descripcion, String interior, boolean comprimido) {
		Xml.W w = new Xml.W().raw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.open("ComunicacionNCD_API", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance",
						"xsi:noNamespaceSchemaLocation", "NCD_ComunicacionNCD_API_1.0.xsd")
				.el("CodigoRespuesta", codigo).el("Descripcion", descripcion);
		if (interior != null) {
			byte[] b = interior.getBytes(StandardCharsets.ISO_8859_1); // interior is ASCII
			if (comprimido) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
					gz.write(b);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				b = out.toByteArray();
			}
			w.el("comprimido", comprimido).el("xmlAdjunto", b64(b)).el("monitorizacion", Monitorizacion.tomar());
		}
		w.close("ComunicacionNCD_API");
		return b64(w.toString().getBytes(StandardCharsets.UTF_8));
	}
}
