package es.seltedor.cofag.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.seltedor.cofag.api.ServidorApi;
import es.seltedor.cofag.api.util.Conf;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.junit.Test;

/** Lo que hacen los hilos del diagnostico (DiagnosticoGrafico). */
public class DiagnosticoTest {

	/** La comprobacion API con el servidor en marcha, y despues parado: falla y lo dice. */
	@Test
	public void compruebaLaApiEnMarchaYParada() throws Exception {
		try (ServidorApi api = new ServidorApi(Map.of())) {
			Conf.setProperty("server.port", "" + api.puerto);
			assertEquals("OK-Servicio eReceita operativo", comprueba("API"));
			api.envia("<chokeyourselfprivatepile>");
			assertTrue(api.proceso.waitFor(20, TimeUnit.SECONDS));
			assertEquals("KO-Servicio eReceita no activo", comprueba("API"));
		}
	}

	/** Las estadisticas del dia, de las lineas que escribe el registro de tiempos del servidor. */
	@Test
	public void estadisticasDeTiempos() throws Exception {
		Conf.getLog4jProperties();
		Logger tiempos = Logger.getLogger("tiemposLogger");
		String tipo = "PeticionPrueba" + System.currentTimeMillis();
		for (String linea : new String[] { "COMIENZO DEL EVENTO.", "Peticion: " + tipo + "_1.0.xsd", "Nro bytes ida: 900",
				"Tiempo Comunicaciones: 0.25 sg", "Tiempo Total: 0.75 sg", "FIN DEL EVENTO" })
			tiempos.info(linea);
		StatsThread stats = new StatsThread();
		stats.start();
		stats.join();
		assertTrue(stats.getDataDia(), stats.getDataDia().contains(tipo + "\n--------------\nNro peticiones = 1\nTiempo Total Medio = 0.75 sg"));
	}

	private static String comprueba(String accion) throws Exception {
		DoTheRealStuffThread hilo = new DoTheRealStuffThread(accion);
		hilo.start();
		hilo.join();
		return hilo.getData();
	}
}
