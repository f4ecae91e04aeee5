package es.seltedor.cofag.api;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Pruebas por el socket de un servidor con la tarjeta y su nodo de sustitucion, uno por clase; una
 * clase que necesite otras claves declara su propio arranca().
 */
public abstract class ConNodo {
	protected static ApiConNodo api;

	@BeforeClass
	public static void arranca() throws Exception {
		api = new ApiConNodo(Map.of());
	}

	@AfterClass
	public static void para() {
		api.close();
	}
}
