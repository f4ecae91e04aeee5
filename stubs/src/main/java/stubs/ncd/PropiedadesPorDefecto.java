// Stand-in for the regional node (NCD): tipoPeticionDefaultProperties, which the API sends at start-up
// when recuperacion.automat.certificado=true. The answer carries the node's own (sergas) certificate,
// which the API stores in its keystore, and a Java XML properties file it merges into config.xml.
package stubs.ncd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.Properties;

import org.w3c.dom.Element;

final class PropiedadesPorDefecto implements Operaciones.OpNcd {
	private final Pds pds;
	private final String okNcd;

	PropiedadesPorDefecto(Pds pds, String okNcd) {
		this.pds = pds;
		this.okNcd = okNcd;
	}

	/** The properties the node hands out: the waits of the API's periodic checks. */
	static String fichero() {
		Properties p = new Properties();
		p.setProperty("consulta.actualizaciones.tiempo.espera", "1800000");
		p.setProperty("consulta.etickets.tiempo.espera", "900000");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			p.storeToXML(out, "Propiedades por defecto del nodo de sustitucion", "US-ASCII");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	@Override
	public String responder(Element raiz) throws Fallo {
		if (!"true".equals(Xml.text(raiz, "PeticionDefaultProperties")))
			throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: PeticionDefaultProperties");
		byte[] cert;
		try {
			cert = pds.certificado().getEncoded();
		} catch (CertificateEncodingException e) {
			throw Fallo.ncd(Fallo.INTERNO, "Error interno: " + e);
		}
		NodoNcd.log("tipoPeticionDefaultProperties: certificado " + pds.certificado().getSubjectX500Principal() + " y propiedades");
		return new Xml.W().open("RespuestaDefaultProperties").open("RespuestaOperacion")
				.el("FechaHora", Estado.fecha(System.currentTimeMillis())).el("CodigoRespuesta", okNcd)
				.el("DescripcionCorta", "Correcto").el("Descripcion", "Certificado y propiedades por defecto")
				.close("RespuestaOperacion").el("certificadoPDS", Transporte.b64(cert))
				.el("FicheroConfiguracion", Transporte.b64(fichero().getBytes(StandardCharsets.US_ASCII)))
				.close("RespuestaDefaultProperties").toString();
	}
}
