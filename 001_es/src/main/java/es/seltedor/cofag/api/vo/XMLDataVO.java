package es.seltedor.cofag.api.vo;

/**
 * Bundles an XML document as text with its version and schema names. The no-argument constructor
 * leaves all three null for the setters to fill, while the other constructor sets them at once.
 */
public class XMLDataVO {
	
	private String xml;
	private String version;
	private String esquema;
	
	public String getXml() {
		return xml;
	}
	public void setXml(String xml) {
		this.xml = xml;
	}
	public String getVersion() {
		return version;
	}
	public XMLDataVO(String xml, String version,String esquema) {
		super();
		this.xml = xml;
		this.version = version;
		this.esquema=esquema;
	}
	public XMLDataVO() {
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getEsquema() {
		return esquema;
	}
	public void setEsquema(String esquema) {
		this.esquema = esquema;
	}
	

}
