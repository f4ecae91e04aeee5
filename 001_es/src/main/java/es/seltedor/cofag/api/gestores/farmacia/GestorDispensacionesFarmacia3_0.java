/*
 * Sends a pharmacy's dispensation XML to the node after filling in blank or missing dispensation
 * codes and overwriting the pharmacy code. exec reads the keystore and certificates, then runs
 * modificaNodoConValoreNulos over every DispensacionFarmacia element and replaces CodigoFarmacia.
 * It sends the bytes through SenderNoSergas and turns the reply into a String through
 * postProcessXml. Each step stores its result back into xmlVO, so a failure email carries the XML
 * as modified up to that point. Any error becomes an APIException, is reported by a MailThread,
 * and is rethrown.
 */
package es.seltedor.cofag.api.gestores.farmacia;

import es.seltedor.cofag.api.exceptions.APIException;
import es.seltedor.cofag.api.gestores.Gestor;
import es.seltedor.cofag.api.model.xml.UtilXML;
import es.seltedor.cofag.api.threads.MailThread;
import es.seltedor.cofag.api.transport.SenderNoSergas;
import es.seltedor.cofag.api.util.Util;

import java.io.StringReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Envia las dispensaciones de la farmacia al nodo, completando el
 * CodigoDispensacion que falte y el CodigoFarmacia.
 */
public class GestorDispensacionesFarmacia3_0 extends Gestor {


    static Logger logger = Logger.getLogger(GestorDispensacionesFarmacia3_0.class);

    /**
     * The request is passed back unchanged; no confirmation is built.
     */
    @Override
    public Object confirmacionAlNodo(Object xml) throws APIException {
        return xml;
    }

//******************************************************

    @Override
    public  Object exec() throws APIException {

        byte[] obj = null;
        try {
            logger.debug("GestorDispensacionesFarmacia2_0.exec(). Xml de entrada : "+ xmlVO.getXml());
            // 0- Lee el keystore y los certificados
            leerKeystoreYCerts();

            //1-se coloca en el codigo de la  dispensacion : NCD + '-' + codigo Provincial Farmacia + '-' + IdReceta
           String cod="NCD-"+equipoVO.getCodigoProvincialFarmacia();

            // Prefix plus IdReceta, e.g. pharmacy code 1234 and IdReceta 987 give "NCD-1234-987";
            // codes that already have non-blank text are kept.
            String res =modificaNodoConValoreNulos("//DispensacionFarmacia", "CodigoDispensacion", xmlVO.getXml(),cod);
            // Stored back before the next step so the pharmacy code is injected into the XML that
            // already carries the filled codes.
            xmlVO.setXml(res);

            //se inyectan los datos de la farmacia
            xmlVO.setXml(UtilXML.modificaNodo("//CodigoFarmacia", xmlVO.getXml(),equipoVO.getCodigoProvincialFarmacia()));


            logger.debug("GestorDispensacionesFarmacia3_0.exec(). Xml de envio : "+ xmlVO.getXml());

            // getBytes() with no charset encodes with the platform default charset.
            obj= new SenderNoSergas().send(xmlVO.getXml().getBytes(),false);

            logger.debug("GestorDispensacionesFarmacia2_0.exec(). Respuesta del nodo = \n " +new String(obj));

            // postProcessXml decodes the reply bytes with the platform default charset.
            return postProcessXml(obj);
        } catch (Exception ex) {
            APIException apie=null;
            // Unexpected exceptions are wrapped with code 9990000 and the full stack trace. An
            // APIException is rethrown as it is, keeping its own code.
            if (!(ex instanceof APIException)) {
                String msg="GestorDispensacionesFarmacia3_0.exec(). Error no esperado:\n"+Util.stack2string(ex);
                logger.error(msg);
                apie= new APIException("9990000", msg,"API");
            } else {
                apie=(APIException)ex;
            }
            //Antes de salir lanzo el envio del mail
            mt=new MailThread(equipoVO.getProvincia(), equipoVO.getCodigoProvincialFarmacia(),xmlVO.getXml(),
                    "-","-","-","",apie.getCodigo(),apie.getDescripcionCorta(),apie.getDescripcion(),1);
            // The mail runs on its own thread, started before the rethrow, so the caller does not
            // wait for it to be sent.
            mt.start();

            throw(apie);
        }
    }

    /**
     * Parses the XML and visits each node selected by path, which must be an Element with an
     * IdReceta child. A missing CodigoDispensacion is created and a blank one is filled with
     * newValue + "-" + the IdReceta text. Returns the whole document serialized; any parse or
     * processing failure becomes an APIException.
     */
    public static String  modificaNodoConValoreNulos( String path, String variable, String xml,String newValue) throws APIException
    {
        Document document = null;

        try {

            SAXReader reader = new SAXReader();
            // External entities and external DTDs are switched off, so parsing never loads outside
            // resources.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = reader.read(new InputSource(new StringReader(xml)));
            document.getRootElement();

            List lista=document.selectNodes(path);
            for(int i=0;i<lista.size();i++){
                Element ele=(Element)lista.get(i);

                Node nd=ele.selectSingleNode( "CodigoDispensacion");
                Node idreceta=ele.selectSingleNode( "IdReceta");

                if(nd==null) {
                    //añadir nodo
                    Node newElement=  DocumentHelper.createElement("CodigoDispensacion");
                    newElement.setText(newValue+"-"+idreceta.getText());
                    List list=ele.content();
                    // The new code goes right after the second child element, ignoring whitespace
                    // text; with fewer than two child elements it is appended.
                    List hijos=ele.elements();
                    // Example: content [ws, A, ws, B, ws] with elements [A, B] gives indexOf(B)=3,
                    // so the new code goes at 4, right after B.
                    int pos=hijos.size()<2 ? list.size() : list.indexOf(hijos.get(1))+1;
                    list.add(pos,newElement);

                }else if(nd.getText()==null || nd.getText().trim().equals("")){
                    //modificar
                    nd.setText(newValue+"-"+idreceta.getText());
                }
            }
        } catch(Exception e) {
            String msg="UtilXML.eliminaNodo():\n"+Util.stack2string(e);
            logger.error(msg);
            throw new APIException(msg);
        }

        return document.asXML();
    }

    @Override
    public String getXMLError(APIException e) {
        return e.getXmlError("RespuestaAccion", "http://NCD/eReceita/request/RespuestaAccion/v1_0",
                getSchemaLocationDeRespuesta("RespuestaAccion_1.0.xsd"));
    }

    @Override
    public String getName() {
        return "GestorDispensacionesFarmacia3_0";
    }

    @Override
    public Object postProcessXml(Object xml) throws APIException {
        return new String((byte[])xml);
    }

    @Override
    public Object preProcessXml() throws APIException {
        return xmlVO.getXml();
    }
}
