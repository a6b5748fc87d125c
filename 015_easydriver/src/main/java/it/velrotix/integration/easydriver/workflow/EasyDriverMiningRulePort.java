/*
 * A named workflow port carrying a text-file mining rule and the filename of the template it
 * applies to. It can be built from the rule directly, deriving its data class from the rule's
 * parsing type, or rebuilt from XML. toXMLElement adds the rule as a child element and the
 * filename as an attribute to the NamePort's own XML.
 */
package it.velrotix.integration.easydriver.workflow;

import it.velrotix.textfile.miningrule.MiningRule;
import it.velrotix.util.OpenTypeUtils;
import it.velrotix.workflow.NamePort;

import java.lang.reflect.InvocationTargetException;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

public class EasyDriverMiningRulePort extends NamePort {

    private String     templateFilename;

    private String     varName;

    private MiningRule rule;

    public static final String FILENAME_ATTR = "filename";

    public EasyDriverMiningRulePort(XMLElement element)
            throws ClassNotFoundException, NoSuchMethodException,
            InstantiationException, IllegalAccessException,
            InvocationTargetException, OpenDataException,
            MalformedObjectNameException {

        super(element);
        // NamePort's own attributes are read first via super, then the rule from a child tagged
        // MININGRULE and the filename attribute.
        XMLElement ruleXML = element.getChildByTagName("MININGRULE");
        rule = MiningRule.getMiningRule(ruleXML);
        templateFilename = element.getStringAttribute(FILENAME_ATTR);
    }

    public EasyDriverMiningRulePort(MiningRule rule, String fileName,
            String varName) throws ClassNotFoundException {
    // The port's data class comes from the parsing rule's type; EasyDriverPluginPort later accepts
    // only Double, double[], double[][] or String.
    super(OpenTypeUtils.getClass(rule.getParsingRule().getType()), varName);
    this.rule = rule;
    templateFilename = fileName;
    this.varName = varName;
    }

    public String getLabel() {
        return rule.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.velrotix.workflow.NamePort#toXMLElement()
     */
    public XMLElement toXMLElement() {
        XMLElement xml = super.toXMLElement();
        xml.addChild(rule.toXMLElement());
        xml.setAttribute(FILENAME_ATTR, templateFilename);
        return xml;
    }

    /**
     * @return Returns the templateFilename.
     */
    public String getTemplateFilename() {
        return templateFilename;
    }

    /**
     * @param templateFilename
     *            The templateFilename to set.
     */
    public void setTemplateFilename(String templateFilename) {
        this.templateFilename = templateFilename;
    }

    /**
     * @return Returns the mining rule.
     */
    public MiningRule getMiningRule() {
        return rule;
    }

    public String toString() {
        StringBuffer returnString = new StringBuffer(100);
        // Gives "template - name", e.g. "in.txt - x"; a null filename prints as "null".
        returnString.append(templateFilename);
        returnString.append(" - ");
        returnString.append(getName());
        returnString.trimToSize();
        return returnString.toString();
    }

}
