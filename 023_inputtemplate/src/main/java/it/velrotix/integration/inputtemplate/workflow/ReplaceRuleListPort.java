package it.velrotix.integration.inputtemplate.workflow;

import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.workflow.NamePort;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Port that carries one variable's set of replace rules. Its name is the rule list string built by
 * InputTemplateNode.
 */
public class ReplaceRuleListPort extends NamePort {
	
    /// PRIVATE FINAL FIELDS ///

	private final HashSet<ReplaceRule> ruleList = new LinkedHashSet<ReplaceRule>();
	
	/// CONSTRUCTORS ///
	
	public ReplaceRuleListPort(Class dataClass, List<ReplaceRule> ruleList, String ruleListName) {
		super(dataClass, ruleListName);
		// Rules are copied into a set, so rules that are equal collapse into one; their order is kept.
		this.ruleList.addAll(ruleList);
	}

	public ReplaceRuleListPort(XMLElement xml) throws Exception {
		super(xml);
		
		// Rebuilds the rules from the REPLACERULE children written by toXMLElement.
		for (XMLElement ruleXML : xml.getChildrenByTagName("REPLACERULE")) {
			ruleList.add(ReplaceRule.getReplaceRule(ruleXML));
		}
	}
	
	@Override
	public XMLElement toXMLElement() {
		XMLElement xml = super.toXMLElement();
		
		for (ReplaceRule rule : ruleList) {
			xml.addChild(rule.toXMLElement());
		}
		
		return xml;
	}

    /// PUBLIC METHODS ///
	
	public HashSet<ReplaceRule> getRuleList() {
		// Returns the port's own set, so changes made by callers affect the port.
		return ruleList;
	}

	public String getLabel() {
		return null;
	}

}
