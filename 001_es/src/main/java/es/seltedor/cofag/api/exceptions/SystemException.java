/*
 * Checked exception that carries only a message passed to Exception.
 */
package es.seltedor.cofag.api.exceptions;

public class SystemException extends Exception {     
	private static final long serialVersionUID = 1L;
	  public SystemException(String systemErr) {

	    super(systemErr);
	  }
}
