/*
 * Prepares a run around a prescription-dispensing request. main first registers the Bouncy Castle
 * security provider, then configures log4j from the properties that Conf.getLog4jProperties()
 * returns, then loads and instantiates a handler class chosen by its fully qualified name through
 * reflection. Last, it assembles a sample XML registration request as one string. All of the work
 * happens inside main in that order, so the provider and the logging setup are in place before the
 * handler class is loaded and initialized.
 */
package es.seltedor.cofag.cliente;

import es.seltedor.cofag.api.util.Conf;

import java.security.Security;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds only a static logger and a static entry point, so every step runs through main.
 */
public class Benchmarc {

    /**
     * Bound to this class, so its output falls under the category named by the fully qualified
     * name of Benchmarc in the log4j configuration.
     */
    private static Logger logger = Logger.getLogger(Benchmarc.class);

    /**
     * args is never read, so each run is driven only by the hard-coded class name and XML below.
     */
    public static void main(String args[]) {
        // Starts as null and stays null if any reflective step fails, because each catch block
        // only prints the stack trace and execution carries on.
        Object obj = null;
        // Security.addProvider appends the provider at the lowest preference position. If a
        // provider with the same name is already installed, it returns -1 and does not add a
        // second copy.
        Security.addProvider(new BouncyCastleProvider()); // Carga proveedor criptográfico.
        // Must run before the first logging call. Otherwise log4j has no appenders configured for
        // the debug message below.
        PropertyConfigurator.configure(Conf.getLog4jProperties());
        // Emitted at debug level, so it appears only when the configuration just loaded enables
        // DEBUG for this logger's category or one of its ancestors.
        logger.debug("Server.main(). Sistema de trazas LOG4J activado.");

        try {
            // Class.forName loads and initializes the class, and newInstance calls its public
            // no-argument constructor. Any exception the constructor throws, checked or not,
            // propagates out of newInstance without being declared, so the three catch blocks
            // below do not intercept it.
            obj = Class.forName("es.seltedor.cofag.api.gestores.farmacia.GestorRegistroDispensacion_eReceita1_1").newInstance();
        } catch (InstantiationException e) {
            // Raised when the named class is abstract, is an interface, or lacks a no-argument
            // constructor.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            // Raised when the class or its no-argument constructor is not accessible from this
            // package.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            // Raised when the name cannot be found on the classpath. In this case, as in the two
            // above, obj remains null and main goes on to build the XML.
            e.printStackTrace();
        }
        // The request is built by plain concatenation. It holds a header with the software maker,
        // version and language, then a Firmar flag, the patient identification, and one dispensing
        // record. That record carries the product, the package count, how the prescription was
        // issued, a forced-dispensing note, the prescription and recipe identifiers, and two long
        // encoded text fields taken verbatim. The leading and trailing spaces in each fragment
        // land between tags, so they form whitespace-only text nodes rather than element values.
        // InformacionTIS holds only a space, while PIN, IdentificadorPeriodoRecetado and
        // FirmaHomologador are empty.
        String xml = "<?xml version=\"1.0\"?>" +
                "  <tns:tipoPeticionRegistroDispensacion_eReceita xmlns:tns=\"http://NCD/eReceita/request/PeticionRegistroDispensacion_eReceita/v1_3\" xmlns:tnsa=\"http://NCD/eReceita/request/API_Comun\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"PeticionRegistroDispensacion_eReceita_1.3.xsd\">" +
                "  <Cabecera> " +
                " <Software>" +
                "  <FabricanteProducto>marca informática</FabricanteProducto> " +
                " <Version>1.0</Version> " +
                " </Software> " +
                " <Idioma>ES</Idioma> " +
                " </Cabecera> " +
                " <Firmar>true</Firmar> " +
                " <IdentificacionPaciente>" +
                "  <CIP>730520SEAS0017</CIP> " +
                " <InformacionTIS> " +
                " </InformacionTIS> " +
                " <PIN></PIN> " +
                " <FuenteDatos>manual</FuenteDatos> " +
                " </IdentificacionPaciente> " +
                " <RegistroDispensacion> " +
                " <DatosDispensacion> " +
                " <IdentificadorPeriodoRecetado></IdentificadorPeriodoRecetado>" +
                " <Documento><NumDocumento>H1111111</NumDocumento><TipoDocumento>DNI</TipoDocumento></Documento>" +
                " <ProductoDispensado> " +
                " <CodigoNacional>656757</CodigoNacional> " +
                " <Prezomenor>1</Prezomenor> " +
                " <NombreProducto>CLORURO MORFICO 1% INYECTABLE 10 AMPOLLAS 1ML</NombreProducto> " +
                " <TipoProducto>medicamento</TipoProducto> " +
                " <EsPsicotropo>false</EsPsicotropo> " +
                " <EsEstupefaciente>false</EsEstupefaciente> " +
                " <DispensableEn>A</DispensableEn> " +
                " <PVPNomenclator>1</PVPNomenclator> " +
                " <PVPReal>1</PVPReal> " +
                " <AportacionPaciente>1</AportacionPaciente> " +
                " </ProductoDispensado> " +
                " <NumeroEnvasesDispensados>1</NumeroEnvasesDispensados> " +
                " <ExpedicionReceta> " +
                " <Es_eReceita>true</Es_eReceita> " +
                " <EsImpresa>true</EsImpresa> " +
                " </ExpedicionReceta> " +
                " <Diligencia><TipoDiligencia>dispensacion_forzada</TipoDiligencia><Motivo>otros</Motivo><DetalleMotivo>atribuible_laboratorio</DetalleMotivo><Descripcion>QQQ</Descripcion></Diligencia><DispensacionForzada>true</DispensacionForzada> " +
                " </DatosDispensacion> " +
                " <IdPrescripcion>430540</IdPrescripcion> " +
                " <IdReceta>306536</IdReceta> " +
                " <TipoReceta>V_activo_verde</TipoReceta> " +
                " <CampanaSanitaria>false</CampanaSanitaria>" +
                " <DocFirmaReceta>PABEAGEAdABvAHMARgBpAHIAbQBhAGQAbwBzAD4APABQAGEAYwBpAGUAbgB0AGUAPgA8AEMASQBQAD4ANwAzADAANQAyADAAUwBFAEEAUwAwADAAMQA3ADwALwBDAEkAUAA+ADwATgBvAG0AYgByAGUAPgBNAEEAUgBUAEEAPAAvAE4AbwBtAGIAcgBlAD4APABBAHAAZQBsAGwAaQBkAG8AMQA+AFMAQQBOAEQARQA8AC8AQQBwAGUAbABsAGkAZABvADEAPgA8AEEAcABlAGwAbABpAGQAbwAyAD4ARQBTAEwAQQBWAEEAPAAvAEEAcABlAGwAbABpAGQAbwAyAD4APABGAGUAYwBoAGEATgBhAGMAaQBtAGkAZQBuAHQAbwA+ADEAOQA3ADMALQAwADUALQAyADAAPAAvAEYAZQBjAGgAYQBOAGEAYwBpAG0AaQBlAG4AdABvAD4APAAvAFAAYQBjAGkAZQBuAHQAZQA+ADwAUAByAGUAcwBjAHIAaQBwAGMAaQBvAG4APgA8AEkAZABQAHIAZQBzAGMAcgBpAHAAYwBpAG8AbgA+ADQAMwAwADUANAAwADwALwBJAGQAUAByAGUAcwBjAHIAaQBwAGMAaQBvAG4APgA8AE8AYgBqAGUAdABvAFAAcgBlAHMAYwByAGkAdABvAD4APABFAHMAcABlAGMAaQBhAGwAaQBkAGEAZAA+ADwASQBkAEUAcwBwAGUAYwBpAGEAbABpAGQAYQBkAD4ANgA1ADYANwA1ADcAPAAvAEkAZABFAHMAcABlAGMAaQBhAGwAaQBkAGEAZAA+ADwARABlAHMAYwByAGkAcABFAHMAcABlAGMAaQBhAGwAaQBkAGEAZAA+AEMATABPAFIAVQBSAE8AIABNAE8AUgBGAEkAQwBPACAAMQAlACAASQBOAFkARQBDAFQAQQBCAEwARQAgADEAMAAgAEEATQBQAE8ATABMAEEAUwAgADEATQBMADwALwBEAGUAcwBjAHIAaQBwAEUAcwBwAGUAYwBpAGEAbABpAGQAYQBkAD4APAAvAEUAcwBwAGUAYwBpAGEAbABpAGQAYQBkAD4APAAvAE8AYgBqAGUAdABvAFAAcgBlAHMAYwByAGkAdABvAD4APABTAGUAbABsAG8AQwBhAG0AcABTAGEAbgBpAHQAPgAwADwALwBTAGUAbABsAG8AQwBhAG0AcABTAGEAbgBpAHQAPgA8AFAAZQByAGkAbwBkAG8AUgBlAGMAZQB0AGEAZABvAD4APABSAGUAYwBlAHQAYQA+ADwASQBkAFIAZQBjAGUAdABhAD4AMwAwADYANQAzADYAPAAvAEkAZABSAGUAYwBlAHQAYQA+ADwARABlAHMAYwByAGkAcABUAGkAcABvAFIAZQBjAGUAdABhAD4AQQBDAFQASQBWAE8APAAvAEQAZQBzAGMAcgBpAHAAVABpAHAAbwBSAGUAYwBlAHQAYQA+ADwAUABvAHMAbwBsAG8AZwBpAGEAPgA8AFAAbwBzAG8AbABvAGcAaQBhAEcAZQBuAGUAcgBhAGwAPgA8AEQAbwBzAGkAcwA+ADEAPAAvAEQAbwBzAGkAcwA+ADwAVQBuAGkAZABhAGQAZQBzAD4AQQBNAFAATwBMAEwAQQAvAFYASQBBAEwAPAAvAFUAbgBpAGQAYQBkAGUAcwA+ADwAQwBhAGQAYQA+ADEAMgA8AC8AQwBhAGQAYQA+ADwAQwBvAGQAVQBkAHMAQwBhAGQAYQA+AEgAPAAvAEMAbwBkAFUAZABzAEMAYQBkAGEAPgA8AC8AUABvAHMAbwBsAG8AZwBpAGEARwBlAG4AZQByAGEAbAA+ADwALwBQAG8AcwBvAGwAbwBnAGkAYQA+ADwATgB1AG0ARQBuAHYAYQBzAGUAcwA+ADIAPAAvAE4AdQBtAEUAbgB2AGEAcwBlAHMAPgA8AEkAbgBzAHQAcgB1AGMAYwBpAG8AbgBlAHMAUABhAGMAaQBlAG4AdABlAD4APAAvAEkAbgBzAHQAcgB1AGMAYwBpAG8AbgBlAHMAUABhAGMAaQBlAG4AdABlAD4APABBAGQAdgBlAHIAdABlAG4AYwBpAGEAcwA+ADwALwBBAGQAdgBlAHIAdABlAG4AYwBpAGEAcwA+ADwARgBlAGMAaABhAEQAaQBzAHAAZQBuAHMAYQBjAGkAbwBuAFAAcgBlAHYAaQBzAHQAYQA+ADIAMAAwADkALQAwADYALQAxADgAPAAvAEYAZQBjAGgAYQBEAGkAcwBwAGUAbgBzAGEAYwBpAG8AbgBQAHIAZQB2AGkAcwB0AGEAPgA8AFIAZQBxAHUAaQBlAHIAZQBIAG8AbQBvAGwAbwBnAGEAYwBpAG8AbgA+AGYAYQBsAHMAZQA8AC8AUgBlAHEAdQBpAGUAcgBlAEgAbwBtAG8AbABvAGcAYQBjAGkAbwBuAD4APABGAGEAYwB1AGwAdABhAHQAaQB2AG8APgA8AEMATgBQAD4AOQA2ADIAMQAxADEAPAAvAEMATgBQAD4APABOAG8AbQBiAHIAZQA+AE0AQQBSAFQAQQA8AC8ATgBvAG0AYgByAGUAPgA8AEEAcABlAGwAbABpAGQAbwAxAD4AUwBBAE4ARABFADwALwBBAHAAZQBsAGwAaQBkAG8AMQA+ADwAQQBwAGUAbABsAGkAZABvADIAPgBFAFMATABBAFYAQQA8AC8AQQBwAGUAbABsAGkAZABvADIAPgA8AEQAZQBzAGMAcgBpAHAAQwBlAG4AdAByAG8APgA8AC8ARABlAHMAYwByAGkAcABDAGUAbgB0AHIAbwA+ADwALwBGAGEAYwB1AGwAdABhAHQAaQB2AG8APgA8AEYAZQBjAGgAYQBDAHIAZQBhAGMAaQBvAG4APgAyADAAMAA5AC0AMAA0AC0AMgA5AFQAMAAwADoAMAAwADoAMAAwADwALwBGAGUAYwBoAGEAQwByAGUAYQBjAGkAbwBuAD4APAAvAFIAZQBjAGUAdABhAD4APAAvAFAAZQByAGkAbwBkAG8AUgBlAGMAZQB0AGEAZABvAD4APABEAGUAcwBjAHIAaQBwAFYAaQBhAD4ASQBOAFQAUgBBAFYARQBOAE8AUwBBADwALwBEAGUAcwBjAHIAaQBwAFYAaQBhAD4APABEAHUAcgBhAGMAaQBvAG4AVAByAGEAdABhAG0AaQBlAG4AdABvAD4APAAvAEQAdQByAGEAYwBpAG8AbgBUAHIAYQB0AGEAbQBpAGUAbgB0AG8APgA8AFUAbgBpAGQAYQBkAEQAdQByAGEAYwBpAG8AbgBUAHIAYQB0AGEAbQBpAGUAbgB0AG8APgA8AC8AVQBuAGkAZABhAGQARAB1AHIAYQBjAGkAbwBuAFQAcgBhAHQAYQBtAGkAZQBuAHQAbwA+ADwALwBQAHIAZQBzAGMAcgBpAHAAYwBpAG8AbgA+ADwALwBEAGEAdABvAHMARgBpAHIAbQBhAGQAbwBzAD4A" +
                "</DocFirmaReceta>" +
                "  <FirmaFacultativoEmisor>MIIGuAYJKoZIhvcNAQcCoIIGqTCCBqUCAQExCzAJBgUrDgMCGgUAMAsGCSqGSIb3DQEHAaCCBT0wggU5MIIEoqADAgECAgQ8i189MA0GCSqGSIb3DQEBBQUAMDYxCzAJBgNVBAYTAkVTMQ0wCwYDVQQKEwRGTk1UMRgwFgYDVQQLEw9GTk1UIENsYXNlIDIgQ0EwHhcNMDYxMDExMTU0MzE1WhcNMDkxMDExMTU0MzE1WjB+MQswCQYDVQQGEwJFUzENMAsGA1UEChMERk5NVDEYMBYGA1UECxMPRk5NVCBDbGFzZSAyIENBMRIwEAYDVQQLEwk1MDEwOTAwMTIxMjAwBgNVBAMTKU5PTUJSRSBTQU5ERSBFU0xBVkEgTUFSVEEgLSBOSUYgMzI4MTc5MDhKMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+eF2bzWhGET0AgxQ3Ybo6XzPxzQn026PqeWfb1PK9iz9WyfCHEasjixgyicK7wHKtUdzpiwAQCl8fI2GaIikQhgLujOHAW7HBwo7cq12PzrjUvkEXfvicLSmPVFXLAu3lu7/nF9ImbBKZ89sNbv9J4hwaD0/SPCtJ3zISbA6l1wIDAQABo4IDCjCCAwYwgYkGA1UdEQSBgTB/gRxNQVJUQS5TQU5ERS5FU0xBVkFAU0VSR0FTLkVTpF8wXTEYMBYGCSsGAQQBrGYBBBMJMzI4MTc5MDhKMRUwEwYJKwYBBAGsZgEDEwZFU0xBVkExFDASBgkrBgEEAaxmAQITBVNBTkRFMRQwEgYJKwYBBAGsZgEBEwVNQVJUQTAJBgNVHRMEAjAAMCsGA1UdEAQkMCKADzIwMDYxMDExMTU0MzE1WoEPMjAwOTEwMTExNTQzMTVaMAsGA1UdDwQEAwIFoDARBglghkgBhvhCAQEEBAMCBaAwHQYDVR0OBBYEFIdN1CaWaQHLQsgCjxWJpncjhN13MB8GA1UdIwQYMBaAFECadkSXdAfErBTLHo1POkV8MNdhMIIBMQYDVR0gBIIBKDCCASQwggEgBgkrBgEEAaxmAwUwggERMDQGCCsGAQUFBwIBFihodHRwOi8vd3d3LmNlcnQuZm5tdC5lcy9jb252ZW5pby9kcGMucGRmMIHYBggrBgEFBQcCAjCByxqByENlcnRpZmljYWRvIFJlY29ub2NpZG8gZXhwZWRpZG8gc2Vn+m4gbGVnaXNsYWNp824gdmlnZW50ZS5Vc28gbGltaXRhZG8gYSBsYSBDb211bmlkYWQgRWxlY3Ry825pY2EgcG9yIHZhbG9yIG3heGltbyBkZSAxMDAgZSBzYWx2byBleGNlcGNpb25lcyBlbiBEUEMuQ29udGFjdG8gRk5NVDpDL0pvcmdlIEp1YW4gMTA2LTI4MDA5LU1hZHJpZC1Fc3Bh8WEuMB0GCSsGAQQBrGYBIQQQFg5QRVJTT05BIEZJU0lDQTAvBggrBgEFBQcBAwQjMCEwCAYGBACORgEBMBUGBgQAjkYBAjALEwNFVVICAWQCAQAwWwYDVR0fBFQwUjBQoE6gTKRKMEgxCzAJBgNVBAYTAkVTMQ0wCwYDVQQKEwRGTk1UMRgwFgYDVQQLEw9GTk1UIENsYXNlIDIgQ0ExEDAOBgNVBAMTB0NSTDI3OTgwDQYJKoZIhvcNAQEFBQADgYEAEoUc0JNHxj/W0qrxgsD8QJ8nQc8aLdj4oFcAjoJZNs3NH85Nzpx9DkR+nIero4TZ2IkITFQeUmNL5hfiqsc+sDDZIrJQcggYJ5HcV/yjAqmhQSdDTHR5FBBKaJXQOJ5JPizHP/mm2uSsNljYgWSR+fnWKbui9rfrBGI0frtWPuIxggFDMIIBPwIBATA+MDYxCzAJBgNVBAYTAkVTMQ0wCwYDVQQKEwRGTk1UMRgwFgYDVQQLEw9GTk1UIENsYXNlIDIgQ0ECBDyLXz0wCQYFKw4DAhoFAKBdMBgGCSqGSIb3DQEJAzELBgkqhkiG9w0BBwEwHAYJKoZIhvcNAQkFMQ8XDTA5MDQyOTIxMzg1MFowIwYJKoZIhvcNAQkEMRYEFO0YEQYifgi087+6aw80qIJRfALVMA0GCSqGSIb3DQEBAQUABIGARec8HilX3SjFtDLFlsXBcabe2g/bcPe7yacW0BdpQj/9vofTiNcZJaMV42plALpUpznSOhOfOkyO+mCHI4PUnAezROzkbp1yuB96ZRnx08qda/NrHNfUK8njSbqcvcDo6E/Bibp4OwhEs+xuFgJqIikOxVYLnuTCLONIu0uRGMk=" +
                "</FirmaFacultativoEmisor>" +
                "  <FirmaHomologador></FirmaHomologador>" +
                "  </RegistroDispensacion>" +
                "  </tns:tipoPeticionRegistroDispensacion_eReceita>";
    }
}
