/*
 * Builds, by string concatenation, the XML request that registers pharmacy dispensations for the
 * 1.1 schema, and formats errors for the matching response. construyeXmlPeticionNCD reads request
 * state held by the parent manager (infoPeticionVO, operation, validarFarmaceutico, farmaceutico,
 * xmlVO, dispensacionesVO), so these must be set before it is called. It Base64-encodes the PDS
 * data and the pharmacist certificate, writes the request header, then one DatosDispensacion block
 * per dispensation. getXMLError turns an APIException into a response in the 1.1 namespace.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.vo.DispensacionVO;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

public class GestorRegistroDispensacion_eReceita1_1 extends GestorRegistroDispensacion_eReceita {


	public GestorRegistroDispensacion_eReceita1_1(){
		super();

		// Assigned after super() so this subclass's value replaces any value the parent
		// constructor may have set.
		FichXsdVersion = "1.1";
	}


		/**
		 * Método que construye el XML de la petición para mandarselo como
		 * parámetro de la API
		 * @param DatosPDS -> Datos PDS que se envían codificados en base64
		 * @param farmCert -> Certificado del farmacéutico
		 * @return String con la declaración del XML de la petición para mandarselo a la API
	 	 * @throws APIException
		 */
		@Override
		public String construyeXmlPeticionNCD(byte[] DatosPDS,X509Certificate farmCert)  throws APIException{

			byte[] certificadoFarmaceutico;

			String xmlDevuelto="";

			try {
				// A certificate that cannot be encoded stops the build and is reported as
				// APIException code 9990301 instead of a partial request.
				certificadoFarmaceutico = farmCert.getEncoded();
			} catch (CertificateEncodingException e) {
				String msg = "GestorRegistroDispensacion_eReceita.construyeXmlPeticionNCD(). Error conviertiendo en un byte[] el certificado del farmaceutico:\n" + e;
				logger.error(msg);
				throw new APIException("9990301", msg, "API");
			}
			// Base64 lets the binary PDS data and certificate sit as plain text inside XML
			// elements; the output is ASCII, so new String below keeps it unchanged.
			byte[] stringbase64 = Base64.encode(DatosPDS);

			byte[] stringbase64cert = Base64.encode(certificadoFarmaceutico);

			xmlDevuelto =
					"<?xml version=\"1.0\"?> "+
					"<tns:PeticionDispensacionNCD " +
						"xmlns:tns=\"http://NCD/eReceita/request/NCD_PeticionDispensacion/v1_2\" " +
						"xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" " +
						"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
						"xsi:schemaLocation=\"NCD_PeticionDispensacion_v1.2.xsd\">";


			xmlDevuelto += "  <infopeticion>"+
								"    <idTransaccion>"+infoPeticionVO.getIdTransaccion()+"</idTransaccion>"+
								"   <datosAGF>" +
									"       <nombre>"+infoPeticionVO.getNombreAGF()+"</nombre>" +
									"       <version>"+infoPeticionVO.getVersionAGF()+"</version>" +
									"       <esquemaAGF>"+
									"        <nombre>"+infoPeticionVO.getEsquemaAGF()+"</nombre>";

			// The schema version element is optional and is left out entirely when null.
			if (infoPeticionVO.getVersionEsquemaAGF()!=null){
				xmlDevuelto += " <version>"+infoPeticionVO.getVersionEsquemaAGF()+"</version>";
			}

			xmlDevuelto +=	" </esquemaAGF>"+
							"   </datosAGF>"+
							"   <versionAPI>"+infoPeticionVO.getVersionAPI()+"</versionAPI>"+
								" </infopeticion>";

			xmlDevuelto += "<operation>"+operation+"</operation> "+
						((validarFarmaceutico!=null) ? "<validarFarmaceutico>"+validarFarmaceutico+"</validarFarmaceutico> " : "")+
						"<MensajePDS>"+new String (stringbase64)+"</MensajePDS>" +
						" <CertificadoFarmaceutico>"+new String (stringbase64cert)+"</CertificadoFarmaceutico> " ;

			xmlDevuelto += "<ListaDispensaciones>";
			xmlDevuelto += "<FarmaceuticoFirmador>"+farmaceutico.getNumeroColegiado()+"</FarmaceuticoFirmador>";

			// Read once from the patient XML, outside the loop, so every dispensation gets the
			// same SindromeToxico value; "T" or "t" gives true, any other value gives false.
			String tipoFarmacia = UtilXML.recuperaDatoXPath(xmlVO.getXml(), "//IdentificacionPaciente/InformacionTIS/TipoFarmacia", false);
			boolean esSindromeToxico = tipoFarmacia.equalsIgnoreCase("T");

			// Dispensations are written in array order; an empty array yields a
			// ListaDispensaciones holding only FarmaceuticoFirmador.
			for (int cont=0;cont<dispensacionesVO.length;cont++){
				DispensacionVO auxDispensacionVO = dispensacionesVO[cont];
				xmlDevuelto+="<DatosDispensacion>";

				   // IdPrescripcion is omitted when it is null or empty.
				   if (auxDispensacionVO.getIdPrescripcion()!=null &&
						!auxDispensacionVO.getIdPrescripcion().equals(""))
					xmlDevuelto+="<IdPrescripcion>"+auxDispensacionVO.getIdPrescripcion()+"</IdPrescripcion> ";


				// These values are concatenated as-is; a null getter result appears as the text
				// "null".
				xmlDevuelto+=		"<IdReceta>"+auxDispensacionVO.getIdReceta()+"</IdReceta>"+
								"<FechaDispensacion>"+auxDispensacionVO.getFechaDispensacion()+"</FechaDispensacion>"+
								"<TipoReceta>"+auxDispensacionVO.getTipoReceta()+"</TipoReceta>" +
								"<CampanaSanitaria>"+auxDispensacionVO.getCampanaSanitaria()+"</CampanaSanitaria>" +
								"<Producto>"+auxDispensacionVO.getProducto()+"</Producto>" +
								"<NombreProducto>"+auxDispensacionVO.getNombreProducto()+"</NombreProducto>"+
								"<NumeroEnvases>"+auxDispensacionVO.getNumeroEnvases()+"</NumeroEnvases>"+
								"<PVP>"+auxDispensacionVO.getPVP()+"</PVP>"+
								"<PVPNomenclator>"+auxDispensacionVO.getPVPNomenclator()+"</PVPNomenclator>"+
								"<Aportacion>"+auxDispensacionVO.getAportacion()+"</Aportacion>"+
								"<Firmada>"+auxDispensacionVO.getFirmada()+"</Firmada>"+
								"<ClaseReceta>"+auxDispensacionVO.getClaseReceta()+"</ClaseReceta>";

				if (auxDispensacionVO.getDiligencia()!=null){
					xmlDevuelto+="<Diligencia>"+
									"<TipoDiligencia>"+auxDispensacionVO.getDiligencia().getTipoDiligencia()+"</TipoDiligencia>"+
									"<Motivo>"+auxDispensacionVO.getDiligencia().getMotivo()+"</Motivo>";

					// Descripcion is the only value here passed through escapaXml, and it is
					// written only when non-empty.
					if (auxDispensacionVO.getDiligencia().getDescripcion()!=null &&
							!auxDispensacionVO.getDiligencia().getDescripcion().equals(""))
						xmlDevuelto+="<Descripcion>"+escapaXml(auxDispensacionVO.getDiligencia().getDescripcion())+"</Descripcion>";

					// DetalleMotivo is likewise skipped when null or empty.
					if (auxDispensacionVO.getDiligencia().getDetalleMotivo()!=null &&
							!auxDispensacionVO.getDiligencia().getDetalleMotivo().equals(""))
						xmlDevuelto+="<DetalleMotivo>"+auxDispensacionVO.getDiligencia().getDetalleMotivo()+"</DetalleMotivo>";

					xmlDevuelto+="</Diligencia>";
				}

				// Indica si el producto dispensado es resultado de una homologación
				if (auxDispensacionVO.getFirmaHomologador()!=null && !auxDispensacionVO.getFirmaHomologador().equals("")){
					xmlDevuelto+="<HomologacionRealizada>true</HomologacionRealizada>";
				}else{
					xmlDevuelto+="<HomologacionRealizada>false</HomologacionRealizada>";
				}

				xmlDevuelto+="<SindromeToxico>"+esSindromeToxico+"</SindromeToxico>";

				xmlDevuelto+="</DatosDispensacion>";

			}

			xmlDevuelto +=	"</ListaDispensaciones>";

			xmlDevuelto += "</tns:PeticionDispensacionNCD>";

			// The full request, including both Base64 blocks, is written to the debug log.
			logger.debug("GestorRegistroDispensacion_eReceita.construyeXmlPeticionNCD() :xml= \n "+xmlDevuelto);
			logger.debug("GestorRegistroDispensacion_eReceita.construyeXmlPeticionNCD() :FIN");

			return xmlDevuelto;
		}



		/**
		 * Escapes &, < and > for element text; & is replaced first so the & added by &lt; and &gt;
		 * is not escaped again, e.g. "a<b&c" becomes "a&lt;b&amp;c". Null input returns null.
		 */
		private static String escapaXml(Object valor){
			if (valor==null) return null;
			return String.valueOf(valor).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
		}

		/**
		 * Builds the error response with the 1.1 response type, namespace and schema file, so
		 * errors match the version this class builds requests for.
		 */
		@Override
		public String getXMLError(APIException e){
			return e.getXmlError("tipoRespuestaRegistroDispensacion_eReceita",
							"http://NCD/eReceita/request/peticionesyrespuestas/RespuestaRegistroDispensacion_eReceita/v1_1",
							getSchemaLocationDeRespuesta("RespuestaRegistroDispensacion_eReceita_1.1.xsd"));
		}

	}
