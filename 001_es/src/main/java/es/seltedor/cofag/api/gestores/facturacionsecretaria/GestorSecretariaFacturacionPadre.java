/*
 * Common base for the secretaria and billing handlers. exec, preProcessXml and confirmacionAlNodo
 * return null, postProcessXml returns its argument, and getName gives a default name. getXMLError
 * is not defined here.
 */
package es.seltedor.cofag.api.gestores.facturacionsecretaria;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;

/**
 * Gestor padre para los gestores de secretaria y facturacion.
 */
public abstract class GestorSecretariaFacturacionPadre extends Gestor {

	@Override
	public Object exec() throws APIException {
		return null;
	}

	@Override
	public Object confirmacionAlNodo(Object xmlCompleto) throws APIException {
		return null;
	}

	@Override
	public String getName() {
		return "GestorSecretariaFacturacionPadre";
	}

	@Override
	public Object preProcessXml() throws APIException {
		return null;
	}

	@Override
	public Object postProcessXml(Object aux) throws APIException {
		// GestorFacturacion returns its response through this pass-through.
		return aux;
	}

}
