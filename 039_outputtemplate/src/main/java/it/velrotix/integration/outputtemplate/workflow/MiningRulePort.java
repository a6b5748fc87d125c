package it.velrotix.integration.outputtemplate.workflow;

import it.velrotix.textfile.miningrule.MiningRule;
import it.velrotix.workflow.NamePort;

import nanoxml.XMLElement;

/**
 * Port class used to define the workflow arcs representing the links
 * between the node acting as data sink and the output producer node (a sub
 * workflow or an app node)
 */
public class MiningRulePort extends NamePort  {
  private MiningRule<?> miningRule;

  @SuppressWarnings({"unchecked"})
  public MiningRulePort(Class dataClass, MiningRule miningRule) {
     // The port name is taken from the rule, and getName reads it from the rule again, so the two
     // always match.
     super(dataClass, miningRule.getName());
     this.miningRule = miningRule;
  }

  public MiningRulePort(XMLElement portXML) throws Exception {
    super(portXML);
    // Expects the MININGRULE child that toXMLElement appends after the base port XML.
    XMLElement ruleXML = portXML.getChildByTagName("MININGRULE");
    miningRule = MiningRule.getMiningRule(ruleXML);
  }

  @Override
  public XMLElement toXMLElement() {
    XMLElement xml = super.toXMLElement();
    xml.addChild(miningRule.toXMLElement());
    return xml;
  }

  public MiningRule getMiningRule() {
    return miningRule;
  }

  public String getLabel() {
    return null;
  }

  public String getName() {
    return miningRule.getName();
  }

}
