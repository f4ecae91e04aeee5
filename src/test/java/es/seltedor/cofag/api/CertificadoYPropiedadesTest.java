/*
 * Both tests build the server through api(nodo): a JKS keystore holding only the equipo key,
 * automatic certificate recovery switched on, and the SOAP address pointed at the given port. Each
 * test then reads what the server left on disk after startup. One test runs the stub node in this
 * JVM. The other uses a port where nothing listens.
 */
package es.seltedor.cofag.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import org.junit.Test;

/**
 * Con recuperacion.automat.certificado=true el servidor pide al nodo al arrancar
 * (GestorPedirCertYProps) su certificado, que guarda en el keystore, y las propiedades por defecto,
 * que incorpora a config.xml; con el nodo caido no cambia nada.
 */
public class CertificadoYPropiedadesTest {
	/**
	 * The failing-node test asserts this exact entry is absent, so the copied config.xml must not
	 * already contain it.
	 */
	static final String PROPIEDAD = "<entry key=\"consulta.etickets.tiempo.espera\">900000</entry>";

	static ServidorApi api(int nodo) throws Exception {
		// Only the equipo alias is created here, with password administrador. A sergas alias found
		// later must therefore have been written by the server.
		ServidorApi api = new ServidorApi(r -> ServidorApi.almacen(ServidorApi.almacenApi(r), "administrador", "equipo"),
				Map.of("recuperacion.automat.certificado", "true", "AGF.soap.address", "http://127.0.0.1:" + nodo + "/FacadeAGF.asmx"));
		api.envia("<diagnosis>"); // atiende cuando ha terminado el arranque
		return api;
	}

	/**
	 * Loads the whole file with the given store type and password. It reads both the node's PKCS12
	 * file and the server's JKS keystore.
	 */
	static KeyStore almacen(Path f, String tipo, String clave) throws Exception {
		KeyStore ks = KeyStore.getInstance(tipo);
		ks.load(new FileInputStream(f.toFile()), clave.toCharArray());
		return ks;
	}

	@Test
	public void guardaCertificadoYPropiedades() throws Exception {
		Path dir = Files.createTempDirectory("nodo");
		try (ServidorApi api = api(ServidorApi.nodo(dir))) {
			// Equal certificates under alias sergas mean the server stored exactly the node's
			// certificate, not some other one.
			assertEquals(almacen(dir.resolve("sergas.p12"), "PKCS12", "sergas").getCertificate("sergas"),
					almacen(ServidorApi.almacenApi(api.raiz), "JKS", "administrador").getCertificate("sergas"));
			assertTrue(Files.readString(api.raiz.resolve("conf/config.xml")).contains(PROPIEDAD));
		}
	}

	@Test
	public void conElNodoCaidoNoCambiaNada() throws Exception {
		// puertoLibre returns a port that was free when probed and is then released, so the
		// server's calls to the node fail to connect.
		try (ServidorApi api = api(ServidorApi.puertoLibre())) {
			assertTrue(api.salida(), api.salida().contains("error al invocar el metodo exec de gestorPedirCertificado: \n9990200"));
			assertFalse(almacen(ServidorApi.almacenApi(api.raiz), "JKS", "administrador").containsAlias("sergas"));
			assertFalse(Files.readString(api.raiz.resolve("conf/config.xml")).contains(PROPIEDAD));
		}
	}
}
