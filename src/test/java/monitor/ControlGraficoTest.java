package monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.seltedor.cofag.api.ServidorApi;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** La comprobacion que el monitor hace cada segundo, y su orden de parada. */
public class ControlGraficoTest {

	@Test
	public void veLaApiActivaLaDetieneYLaVeDetenida() throws Exception {
		try (ServidorApi api = new ServidorApi(Map.of())) {
			ControlGrafico monitor = new ControlGrafico() {
				@Override
				public int getAPIPort() {
					return api.puerto;
				}
			};
			assertTrue(monitor.diagnosisAPI());
			monitor.privatePile();
			assertTrue(api.proceso.waitFor(20, TimeUnit.SECONDS));
			assertFalse(monitor.diagnosisAPI());
		}
	}
}
