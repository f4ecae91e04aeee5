/*
 * Checks that Validator reports PeticionPrueba_1.0.xsd as the schema of a PeticionPrueba request,
 * and that validaXml applies the schema only while the named switch in Conf is "true". With it
 * "false", a document that breaks the schema passes with no error. Conf is global, so the switch
 * keeps its last value after the test.
 */
package es.seltedor.cofag.api.model.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.util.Conf;

public class ValidatorTest {
	private static final String PETICION = "<?xml version=\"1.0\"?><tns:PeticionPrueba xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/PeticionPrueba/v1_0\"";

	@Test
	public void validaSoloConElInterruptorActivo() throws Exception {
		String valida = PETICION + "><CIP>GALI123456</CIP></tns:PeticionPrueba>";
		String invalida = PETICION + "><Otro>1</Otro></tns:PeticionPrueba>";
		assertEquals("PeticionPrueba_1.0.xsd", new Validator(valida).getXsd());

		Conf.setProperty("validacion.agf.api", "false");
		new Validator(invalida).validaXml("validacion.agf.api");

		Conf.setProperty("validacion.agf.api", "true");
		new Validator(valida).validaXml("validacion.agf.api");
		try {
			// With the switch on, a root holding Otro instead of CIP must throw APIException with
			// code 9990102.
			new Validator(invalida).validaXml("validacion.agf.api");
			fail("un xml que no cumple su esquema debe rechazarse");
		} catch (APIException e) {
			assertEquals("9990102", e.getCodigo());
		}
	}
}
