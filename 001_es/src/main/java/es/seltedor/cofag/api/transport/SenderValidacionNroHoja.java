package es.seltedor.cofag.api.transport;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.util.Conf;

/**
 * Checks the business response code after unwrapping the envelope rather than before.
 */
public class  SenderValidacionNroHoja extends SenderFarmacia
{
    @Override
    protected byte[] trataRespuestaNCD(String stringxmlrecibidoencapsulado) throws APIException
    {
        //Se comprueban siempre los esquemas
        llamaValidator(stringxmlrecibidoencapsulado, "validacion.ncd.api");

        //Llamada al metodo desencapsular que construye el array de bytes con todos los datos necesarios para pintar la salida HTML
        logger.debug("SenderFarmacia.send() :Llamada al metodo desencapsular");
        byte[] arraybytes = desencapsularxml(stringxmlrecibidoencapsulado);
        logger.debug("SenderFarmacia.trataRespuestaNCD() :XML "+new String(arraybytes));
        // The response code is read from the decoded inner XML, not from the envelope.
        String codigo = UtilXML.recuperaDatoXPath(new String(arraybytes), "//CodigoRespuesta");

        String okCode = null;
        try
        {
            // If the NCD.OKCODE lookup throws, "0" is taken as the success code.
            okCode = Conf.getProperty("NCD.OKCODE", true);
        }
        catch (APIException e)
        {
            okCode = "0";   //Si no se define la propiedad NCD.OKCODE, por defecto cero
        }
        // Any code other than the configured one, compared as exact text, raises an APIException
        // carrying that code and the short description under domain "NCD".
        if(!okCode.equals(codigo))
        {
            String desc = "";
            String xpathDesc = "//Descripcion";

            desc = UtilXML.recuperaDatoXPath(new String(arraybytes), "//DescripcionCorta", false);
            String msg = "SenderValidacionNroHoja.verificacionErrorNCDFarmacia() Incidencia detectada. Entorno: NCD";
            logger.error("SenderValidacionNroHoja.verificacionErrorNCDFarmacia() Incidencia detectada. Entorno: NCD:\n\t" +  codigo + "\n\t" + desc);
            throw new APIException(codigo, desc, "NCD");
        }
        return arraybytes;

    }
}
