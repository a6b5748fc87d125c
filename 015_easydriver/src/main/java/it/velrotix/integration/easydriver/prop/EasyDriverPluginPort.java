/*
 * Turns EasyDriver workflow ports into integration port descriptions. A replace-rule-list port or
 * a mining-rule port is reduced to a PARAMETER element carrying its name and a datatype word, and
 * that element is handed to the IntegrationPort superclass; an existing DOM or nanoxml element can
 * also be wrapped directly. The datatype comes from getDataType, so construction fails with an
 * Exception for any port whose data class it does not recognise.
 */
package it.velrotix.integration.easydriver.prop;

import it.velrotix.integration.easydriver.workflow.EasyDriverMiningRulePort;
import it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.XMLUtils;

import nanoxml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EasyDriverPluginPort extends IntegrationPort {
    public EasyDriverPluginPort(EasyDriverReplaceRuleListPort originalPort) throws
    Exception {
        // The element must be built in a static helper because the call to super has to come first
        // in the constructor.
        super(createXMLElementPort(originalPort));
    }

    public EasyDriverPluginPort(Element     xml) throws
    Exception                                   {
        super(xml);
    }

    public EasyDriverPluginPort(XMLElement xml) throws
    Exception                                  {
        super(xml);
    }

    private static Element createXMLElementPort(EasyDriverReplaceRuleListPort originalPort)
    throws Exception {
        // Each call makes a fresh document; the element is created by it but never appended, so it
        // is returned as a detached node.
        Document document = XMLUtils.safeNewDocument();
        Element portElement = document.createElement("PARAMETER");
        XMLUtils.setStringAttribute(portElement, "name", originalPort.getName());
        XMLUtils.setStringAttribute(portElement, "datatype",
                                    getDataType(originalPort.getDataClass()));
        return portElement;
    }

    /**
     * Matches the exact class, e.g. double[].class gives "vector"; the boxed Double maps to
     * "scalar", while primitive double.class or Integer.class reach the throw, and a null class
     * fails with a NullPointerException on equals.
     */
    private static String getDataType(Class dataClass)
    throws Exception {
        if (dataClass.equals(Double.class)){
            return "scalar";
        }else{
            if (dataClass.equals(double[].class)){
                return "vector";
            }else{
                if (dataClass.equals(double[][].class)){
                    return "matrix";
                }else{
                    if (dataClass.equals(String.class)){
                        return "string";
                    }else{
                        throw new Exception("wrong data class " + dataClass);
                    }
                }
            }
        }
    }

    public EasyDriverPluginPort(EasyDriverMiningRulePort originalPort)
    throws                    Exception {
        super(createXMLElementPort(originalPort));
    }

    private static Element createXMLElementPort(EasyDriverMiningRulePort originalPort)
    throws                                     Exception {
        Document document = XMLUtils.safeNewDocument();
        Element portElement = document.createElement("PARAMETER");
        XMLUtils.setStringAttribute(portElement, "name", originalPort.getName());
        XMLUtils.setStringAttribute(portElement, "datatype",
                                    getDataType(originalPort.getDataClass()));
        return portElement;
    }

}
