/*
 * Carries one dispensing record as text fields for the date, identifiers, product data, prices,
 * package count and patient contribution, plus an AportacionVO and an optional diligencia note.
 * Every value except those two objects is an unchecked string that is stored and returned as is.
 * The class declares its own inner DiligenciaVO, so its notes are not interchangeable with those
 * of DispensacionVO.
 */
package es.seltedor.cofag.api.vo;

public class SNSDispensacionVO {
	private String FechaDispensacion=null;
	private String CAPrescripcion=null;
	private String IdentificadorRepositorioRecetas=null;
	private String IdentificadorOrdenDispensacion=null;
	private String CodigoProducto=null;
	private String DescripcionProducto=null;
	private String estupefaciente=null;
	private String psicotropo=null;
	private String PVPNomenclator=null;
	private String PVPReal=null;
	private String NumeroEnvases=null;
	/**
	 * Kept apart from aportacionvo; setting one does not touch the other.
	 */
	private String AportacionPaciente=null;
	private AportacionVO aportacionvo=null;
	private String Firmada=null;
	/**
	 * Written only by setDiligencia and null until then.
	 */
	private DiligenciaVO Diligencia=null;
	
	
	/**
	 * Builds a new note with all four fields and replaces any earlier one. Unlike DispensacionVO,
	 * this class has no shorter overloads, so callers pass null for the parts they lack.
	 */
	public void setDiligencia(String tipoDiligencia, String motivo, String descripcion, String detalleMotivo) {
		Diligencia = new DiligenciaVO();
		Diligencia.setTipoDiligencia(tipoDiligencia);
		Diligencia.setMotivo(motivo);
		Diligencia.setDescripcion(descripcion);
		Diligencia.setDetalleMotivo(detalleMotivo);
	}
	public String getFechaDispensacion() {
		return FechaDispensacion;
	}
	public void setFechaDispensacion(String fechaDispensacion) {
		FechaDispensacion = fechaDispensacion;
	}
	public String getCAPrescripcion() {
		return CAPrescripcion;
	}
	public void setCAPrescripcion(String cAPrescripcion) {
		CAPrescripcion = cAPrescripcion;
	}
	public String getIdentificadorRepositorioRecetas() {
		return IdentificadorRepositorioRecetas;
	}
	public void setIdentificadorRepositorioRecetas(
			String identificadorRepositorioRecetas) {
		IdentificadorRepositorioRecetas = identificadorRepositorioRecetas;
	}
	public String getIdentificadorOrdenDispensacion() {
		return IdentificadorOrdenDispensacion;
	}
	public void setIdentificadorOrdenDispensacion(
			String identificadorOrdenDispensacion) {
		IdentificadorOrdenDispensacion = identificadorOrdenDispensacion;
	}
	public String getCodigoProducto() {
		return CodigoProducto;
	}
	public void setCodigoProducto(String codigoProducto) {
		CodigoProducto = codigoProducto;
	}
	public String getDescripcionProducto() {
		return DescripcionProducto;
	}
	public void setDescripcionProducto(String descripcionProducto) {
		DescripcionProducto = descripcionProducto;
	}
	/**
	 * Returns the stored string as is despite the is prefix, so callers compare its text; null
	 * means it was never set.
	 */
	public String isEstupefaciente() {
		return estupefaciente;
	}
	public void setEstupefaciente(String estupefaciente) {
		this.estupefaciente = estupefaciente;
	}
	/**
	 * Like isEstupefaciente, returns a string rather than a boolean.
	 */
	public String isPsicotropo() {
		return psicotropo;
	}
	public void setPsicotropo(String psicotropo) {
		this.psicotropo = psicotropo;
	}
	public String getPVPNomenclator() {
		return PVPNomenclator;
	}
	public void setPVPNomenclator(String pVPNomenclator) {
		PVPNomenclator = pVPNomenclator;
	}
	public String getPVPReal() {
		return PVPReal;
	}
	public void setPVPReal(String pVPReal) {
		PVPReal = pVPReal;
	}
	public String getNumeroEnvases() {
		return NumeroEnvases;
	}
	public void setNumeroEnvases(String numeroEnvases) {
		NumeroEnvases = numeroEnvases;
	}
	public String getAportacionPaciente() {
		return AportacionPaciente;
	}
	public void setAportacionPaciente(String aportacionPaciente) {
		AportacionPaciente = aportacionPaciente;
	}
	public AportacionVO getAportacionvo() {
		return aportacionvo;
	}
	public void setAportacionvo(AportacionVO aportacionvo) {
		this.aportacionvo = aportacionvo;
	}
	public String getFirmada() {
		return Firmada;
	}
	public void setFirmada(String firmada) {
		Firmada = firmada;
	}



		/**
		 * Non-static inner class, so each note is tied to an enclosing SNSDispensacionVO. It is a
		 * different type from DispensacionVO.DiligenciaVO even though the members match, so
		 * converting between them means copying field by field.
		 */
		public class DiligenciaVO{

			private String TipoDiligencia=null;
			private String Motivo=null;
			private String Descripcion=null;
			private String DetalleMotivo=null;
			
			/**
			 * All fields start null; setDiligencia then fills them through the setters.
			 */
			public DiligenciaVO() {
				super();
			}
			/**
			 * Sets all four fields at once, in the same order as the arguments of setDiligencia.
			 */
			public DiligenciaVO(String tipoDiligencia, String motivo,
					String descripcion, String detalleMotivo) {
				super();
				TipoDiligencia = tipoDiligencia;
				Motivo = motivo;
				Descripcion = descripcion;
				DetalleMotivo = detalleMotivo;
			}

			public String getTipoDiligencia() {
				return TipoDiligencia;
			}
			public void setTipoDiligencia(String tipoDiligencia) {
				TipoDiligencia = tipoDiligencia;
			}
			public String getMotivo() {
				return Motivo;
			}
			public void setMotivo(String motivo) {
				Motivo = motivo;
			}
			public String getDescripcion() {
				return Descripcion;
			}
			public void setDescripcion(String descripcion) {
				Descripcion = descripcion;
			}
			public String getDetalleMotivo() {
				return DetalleMotivo;
			}
			public void setDetalleMotivo(String detalleMotivo) {
				DetalleMotivo = detalleMotivo;
			}
			
		}
}
