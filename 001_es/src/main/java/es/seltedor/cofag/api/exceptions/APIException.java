/*
 * Checked exception carrying an error code, a system name, short and long descriptions, an
 * optional nested throwable and an optional ready-made XML body. It renders these as an XML error
 * response with a RespuestaOperacion block stamped with the time the method is called. Any null
 * field appears as "No disponible". When setCodigo is used, the short description is looked up in
 * configuration from the system and the code. A preset XML body takes priority over the generated
 * one in both getXmlError overloads.
 */
package es.seltedor.cofag.api.exceptions;

import es.seltedor.cofag.api.util.Conf;
import es.seltedor.cofag.api.util.Util;

public class APIException extends Exception {
       /**
        * Fixed serialization id; a change makes previously serialized instances unreadable.
        */
       static final long serialVersionUID = 3;
       /**
        * Held apart from the Throwable cause, which the constructors never set, so getCause stays
        * null.
        */
       private Throwable nested = null;
       private String descripcion = null;
       private String descripcionCorta = null;
       private String codigo = null;
       private String sistema = null;
       /**
        * Once set, this text is returned as is by both getXmlError overloads, but
        * getXmlErrorGenerico ignores it.
        */
       private String XmlError = null;
       
       public String getSistema() {
    	   return sistema;
       }
       
       public void setSistema(String sistema) {
    	   this.sistema = sistema;
       }

       public APIException() {
          super();

       }
       
       /**
        * Only the description is set, so the XML shows "No disponible" for the code and the short
        * description.
        */
       public APIException(String descripcion) {         
    	   super(descripcion);
    	   this.descripcion = descripcion;
       }
       
       /**
        * Calls setCodigo, which also fills descripcionCorta from configuration.
        */
       public APIException(String codigo, String descripcion, String sistema) {         
           super(descripcion);
           setCodigo(codigo, sistema);
           setDescripcion(descripcion);
      }
       
       /**
        * Sets the code and the short description directly, with no configuration lookup; sistema
        * stays null.
        */
       public APIException(String codigo, String descripcion, String descripcionCorta, String sistema) {         
           super(descripcion);
           this.codigo = codigo;
           this.descripcionCorta = descripcionCorta;
           setDescripcion(descripcion);           
      }
       
       /**
        * rootElement opens and closes the root tag, and the common namespace is fixed. Code and
        * short description are inserted as plain text, while the description goes inside a CDATA
        * section.
        */
       public String getXmlError(String rootElement, String namespace, String schemaLocation) {
    	   if(this.XmlError != null) {
    		   return this.XmlError;
    	   } else {
    		   return   "<?xml version=\"1.0\"?>   "+
    				   "<tns:" + rootElement + 
    		           "     xmlns:tns=\"" + namespace + "\""+
    		           "     xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\""+
    		           "     xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
    		           "     xsi:schemaLocation=\"" + schemaLocation + "\">"+
    		           "     <RespuestaOperacion>" + 
    		           "        <FechaHora>" + Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss") + "</FechaHora>" +
    		           "        <CodigoRespuesta>" + (codigo != null?codigo:"No disponible") + "</CodigoRespuesta>" +
    		           "        <DescripcionCorta>" + (descripcionCorta != null ?descripcionCorta:"No disponible") + "</DescripcionCorta>" +
    		           "        <Descripcion><![CDATA[" + (descripcion != null?descripcion:"No disponible") + "]]></Descripcion>" +
    		           "      </RespuestaOperacion>" +
    		           "  </tns:" + rootElement + "> ";
    	   }
       }
       /**
        * Uses a fixed root element, namespaces and schema location regardless of the caller, and
        * never returns the preset XmlError.
        */
       public String getXmlErrorGenerico() {
    	   	return   "<?xml version=\"1.0\"?>"+
				    "<tns:tipoRespuestaApiError" + 
			           " xmlns:tns=\"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaApiError/v1_0\""+
			           " xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\""+
			           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
			           " xsi:schemaLocation=\"RespuestaApiError_1.0.xsd\">" + 
			           "     <RespuestaOperacion>" + 
			           "        <FechaHora>" + Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss") + "</FechaHora>" +
			           "        <CodigoRespuesta>" + (codigo != null?codigo:"No disponible") + "</CodigoRespuesta>" +
			           "        <DescripcionCorta>" + (descripcionCorta != null ?descripcionCorta:"No disponible") + "</DescripcionCorta>" +
			           "        <Descripcion><![CDATA[" + (descripcion != null?descripcion:"No disponible") + "]]></Descripcion>" +
			           "      </RespuestaOperacion>" +
			           "  </tns:tipoRespuestaApiError>";
	    	   
       }
       
       
       
       /**
        * Same layout as the three-argument overload, but the caller supplies the common namespace
        * bound to the tnsa prefix.
        */
       public String getXmlError(String rootElement , String namespace ,String comunNamespace, String schemaLocation) {
    	   if(this.XmlError != null) {
    		   return this.XmlError;
    	   } else {
    		   return   "<?xml version=\"1.0\"?>   "+
    				   "<tns:" + rootElement + 
    		           "     xmlns:tns=\"" + namespace + "\""+
    		           "     xmlns:tnsa=\"" + comunNamespace + "\""+
    		           "     xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
    		           "     xsi:schemaLocation=\"" + schemaLocation + "\">"+
    		           "     <RespuestaOperacion>" + 
    		           "        <FechaHora>" + Util.getFechaFormatada("yyyy-MM-dd'T'HH:mm:ss") + "</FechaHora>" +
    		           "        <CodigoRespuesta>" + (codigo != null?codigo:"No disponible") + "</CodigoRespuesta>" +
    		           "        <DescripcionCorta>" + (descripcionCorta != null ?descripcionCorta:"No disponible") + "</DescripcionCorta>" +
    		           "        <Descripcion><![CDATA[" + (descripcion != null?descripcion:"No disponible") + "]]></Descripcion>" +
    		           "      </RespuestaOperacion>" +
    		           "  </tns:" + rootElement + "> ";
    	   }
       }
       
       
       public void setXmlError(String xmlError){
    	   this.XmlError = xmlError;
       } 

       /**
        * The message joins the given text with the nested throwable's message; the throwable is
        * kept for getNestedMessage.
        */
       public APIException(String message, Throwable nested_par) {

          super(message + "\n Nested Exception Message: \n" + nested_par.getMessage());
          this.setNested(nested_par);

       }

       public void setNested(Throwable nested_par) {
          this.nested = nested_par;
       }
       
       /**
        * Prefers the nested message, falls back to its toString when that message is null, and
        * returns a fixed Spanish text when nothing is nested.
        */
       public String getNestedMessage() {
    	   if (nested != null) {
    		   if (nested.getMessage() != null) {
    			return nested.getMessage();   
    		   } else {
    			   return nested.toString();
    		   }    	   
    	   }
    	   return "No hay más información relacionada a este error";
       }

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	
	public String getDescripcionCorta() {
		return descripcionCorta;
	}

	public void setDescripcionCorta(String descripcionCorta) {
		this.descripcionCorta = descripcionCorta;
	}

	public String getCodigo() {
		return codigo;
	}

	/**
	 * Overwrites descripcionCorta from the property sistema + ".ERRORCODE." + codigo; for sistema
	 * "X" and codigo "E01", the key is "X.ERRORCODE.E01".
	 */
	public void setCodigo(String codigo, String sistema) {
		this.codigo = codigo;
		this.sistema = sistema;
		descripcionCorta = Conf.getProperty(sistema + ".ERRORCODE." + codigo);
	}    
}
