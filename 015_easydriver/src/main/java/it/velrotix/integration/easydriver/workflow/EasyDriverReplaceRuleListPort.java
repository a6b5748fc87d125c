package it.velrotix.integration.easydriver.workflow;

import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.workflow.NamePort;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import nanoxml.XMLElement;

/**
 * The class to hold the rules
 */
public class EasyDriverReplaceRuleListPort extends NamePort {

    /**
     * A LinkedHashSet, so rules equal under ReplaceRule's equals and hashCode collapse to one, and
     * the order they were read or added in is kept.
     */
    private HashSet<ReplaceRule> ruleList = new LinkedHashSet<ReplaceRule>();

    /**
     * Constructor
     * 
     * @param xml the xml representation of the port and its rules
     */
    public EasyDriverReplaceRuleListPort(final XMLElement xml)
            throws ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException, IllegalAccessException,
            InstantiationException {

        super(xml);

        // One rule is made per REPLACERULE child; a port with none gets an empty set.
        for (XMLElement ruleXML : xml.getChildrenByTagName("REPLACERULE")) {
            ruleList.add(ReplaceRule.getReplaceRule(ruleXML));
        }

    }

    /**
     * @param type
     * @param name
     * @param ruleList
     */
    public EasyDriverReplaceRuleListPort(Class<?> type, final String name,
            final List<ReplaceRule> ruleList) {
        super(type, name);
        // A null list throws NullPointerException from addAll.
        this.ruleList.addAll(ruleList);

    }

    @Override
    public String toString() {
        final StringBuffer label = new StringBuffer(100);
        label.append(getName());
        label.trimToSize();
        return label.toString();
    }

    /**
     * @return the ruleList
     */
    public HashSet<ReplaceRule> getRuleList() {
        // This returns the live set, so changes show up in the next toXMLElement.
        return ruleList;
    }

    public void setRuleList(HashSet<ReplaceRule> ruleList) {
        this.ruleList = ruleList;
    }

    /**
     * @see it.velrotix.workflow.NamePort#toXMLElement()
     */
    @Override
    public XMLElement toXMLElement() {
        XMLElement xml = super.toXMLElement();

        // Children are written in the set's iteration order, which is the order they were
        // read or added.
        for (ReplaceRule rule : ruleList) {
            xml.addChild(rule.toXMLElement());
        }

        return xml;
    }

}
