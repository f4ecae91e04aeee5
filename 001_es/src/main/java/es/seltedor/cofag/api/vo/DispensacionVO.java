/*
 * Carries one dispensing record as text fields, plus an optional diligencia note and an
 * AportacionVO. Values come in through the long constructor or the setters and are read back
 * unchanged; no field is parsed, validated or given a default other than null. Each setDiligencia
 * overload builds a fresh inner DiligenciaVO bound to this record and replaces whatever note was
 * there. A later call with fewer arguments therefore leaves the omitted note fields null rather
 * than keeping earlier values.
 */
package es.seltedor.cofag.api.vo;

public class DispensacionVO {
	private String IdPrescripcion=null;
	private String IdReceta=null;
	private String FechaDispensacion=null;
	private String TipoReceta=null;
	private String CampanaSanitaria=null;
	private String Producto=null;
	private String NombreProducto=null;
	private String NumeroEnvases=null;
	private String PVP=null;
	private String PVPNomenclator=null;
	private String Aportacion=null;
	private String Firmada=null;
	private String ClaseReceta=null;
	private String firmaHomologador=null;
	/**
	 * Stays null until the constructor or a setDiligencia overload supplies one, so readers of
	 * getDiligencia must handle null.
	 */
	private DiligenciaVO Diligencia=null;
	/**
	 * The long constructor does not fill this field; only setAportacionvo sets it, apart from the
	 * Aportacion string field.
	 */
	private AportacionVO aportacionvo=null;
	/**
	 * The constructor does not take this value either, so a record built with it keeps null here
	 * until the setter runs.
	 */
	private String homologacionRealizada=null;
	
	public String getHomologacionRealizada() {
		return homologacionRealizada;
	}

	public void setHomologacionRealizada(String homologacionRealizada) {
		this.homologacionRealizada = homologacionRealizada;
	}
	
	public AportacionVO getAportacionvo() {
		return aportacionvo;
	}

	public void setAportacionvo(AportacionVO aportacionvo) {
		this.aportacionvo = aportacionvo;
	}

	/**
	 * Leaves every field null, for callers that fill the record through setters.
	 */
	public DispensacionVO(){
		
	}

	/**
	 * Most arguments map onto the fields of the same name in field order, but diligencia comes
	 * before firmaHomologador here, the reverse of the field order. Neither aportacionvo nor
	 * homologacionRealizada is taken.
	 */
	public DispensacionVO(String idPrescripcion, String idReceta,
			String fechaDispensacion, String tipoReceta,
			String campanaSanitaria, String producto, String nombreProducto,
			String numeroEnvases, String pvp, String nomenclator,
			String aportacion, String firmada, String claseReceta,
			DiligenciaVO diligencia,String firmaHomologador) {
		super();
		IdPrescripcion = idPrescripcion;
		IdReceta = idReceta;
		FechaDispensacion = fechaDispensacion;
		TipoReceta = tipoReceta;
		CampanaSanitaria = campanaSanitaria;
		Producto = producto;
		NombreProducto = nombreProducto;
		NumeroEnvases = numeroEnvases;
		PVP = pvp;
		PVPNomenclator = nomenclator;
		Aportacion = aportacion;
		Firmada = firmada;
		ClaseReceta = claseReceta;
		Diligencia = diligencia;
		this.firmaHomologador=firmaHomologador;
	}

	public String getIdPrescripcion() {
		return IdPrescripcion;
	}

	public void setIdPrescripcion(String idPrescripcion) {
		IdPrescripcion = idPrescripcion;
	}

	public String getIdReceta() {
		return IdReceta;
	}

	public void setIdReceta(String idReceta) {
		IdReceta = idReceta;
	}

	public String getFechaDispensacion() {
		return FechaDispensacion;
	}

	public void setFechaDispensacion(String fechaDispensacion) {
		FechaDispensacion = fechaDispensacion;
	}

	public String getTipoReceta() {
		return TipoReceta;
	}

	public void setTipoReceta(String tipoReceta) {
		TipoReceta = tipoReceta;
	}

	public String getCampanaSanitaria() {
		return CampanaSanitaria;
	}

	public void setCampanaSanitaria(String campanaSanitaria) {
		CampanaSanitaria = campanaSanitaria;
	}

	public String getProducto() {
		return Producto;
	}

	public void setProducto(String producto) {
		Producto = producto;
	}

	public String getNombreProducto() {
		return NombreProducto;
	}

	public void setNombreProducto(String nombreProducto) {
		NombreProducto = nombreProducto;
	}

	public String getNumeroEnvases() {
		return NumeroEnvases;
	}

	public void setNumeroEnvases(String numeroEnvases) {
		NumeroEnvases = numeroEnvases;
	}

	public String getPVP() {
		return PVP;
	}

	public void setPVP(String pvp) {
		PVP = pvp;
	}

	public String getPVPNomenclator() {
		return PVPNomenclator;
	}

	public void setPVPNomenclator(String nomenclator) {
		PVPNomenclator = nomenclator;
	}

	public String getAportacion() {
		return Aportacion;
	}

	public void setAportacion(String aportacion) {
		Aportacion = aportacion;
	}

	public String getFirmada() {
		return Firmada;
	}

	public void setFirmada(String firmada) {
		Firmada = firmada;
	}

	public String getClaseReceta() {
		return ClaseReceta;
	}

	public void setClaseReceta(String claseReceta) {
		ClaseReceta = claseReceta;
	}

	public DiligenciaVO getDiligencia() {
		return Diligencia;
	}

	public void setDiligencia(DiligenciaVO diligencia) {
		Diligencia = diligencia;
	}
	/**
	 * Replaces any existing note with a new one that holds only type and reason; the new note's
	 * descripcion and detalleMotivo are null.
	 */
	public void setDiligencia(String tipoDiligencia, String motivo) {
		Diligencia = new DiligenciaVO();
		Diligencia.setTipoDiligencia(tipoDiligencia);
		Diligencia.setMotivo(motivo);
	}

	/**
	 * Same replacement with the description added; detalleMotivo stays null.
	 */
	public void setDiligencia(String tipoDiligencia, String motivo,
			String descripcion) {
		Diligencia = new DiligenciaVO();
		Diligencia.setTipoDiligencia(tipoDiligencia);
		Diligencia.setMotivo(motivo);
		Diligencia.setDescripcion(descripcion);
	}

	/**
	 * Fullest overload: all four note fields are set on a new object.
	 */
	public void setDiligencia(String tipoDiligencia, String motivo,
			String descripcion, String detalleMotivo) {
		Diligencia = new DiligenciaVO();
		Diligencia.setTipoDiligencia(tipoDiligencia);
		Diligencia.setMotivo(motivo);
		Diligencia.setDescripcion(descripcion);
		Diligencia.setDetalleMotivo(detalleMotivo);
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing DispensacionVO and outside code
	 * must create it as record.new DiligenciaVO(). It is a different type from the same-named
	 * class in SNSDispensacionVO.
	 */
	public class DiligenciaVO{

		private String TipoDiligencia=null;
		private String Motivo=null;
		private String Descripcion=null;
		private String DetalleMotivo=null;

		/**
		 * Leaves all four fields null; the setDiligencia overloads then fill them one by one.
		 */
		public DiligenciaVO() {
			super();
		}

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

	public String getFirmaHomologador() {
		return firmaHomologador;
	}

	public void setFirmaHomologador(String firmaHomologador) {
		this.firmaHomologador = firmaHomologador;
	}

}
