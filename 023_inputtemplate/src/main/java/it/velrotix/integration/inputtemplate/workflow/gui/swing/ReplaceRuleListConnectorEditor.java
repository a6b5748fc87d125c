/*
 * Input connector editor that shows one read-only row per connected data node, named after that
 * node. The row says whether replace rules are defined on the matching port; other source nodes
 * get the default accessory. saveAccessory does nothing, so these rows are display only.
 */
package it.velrotix.integration.inputtemplate.workflow.gui.swing;

import it.velrotix.integration.inputtemplate.workflow.ReplaceRuleListPort;
import it.velrotix.integration.inputtemplate.workflow.library.InputTemplateNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.workflow.Node;

public class ReplaceRuleListConnectorEditor extends DataInputConnectorEditor {

	private static final String VARIABLE_LABEL = Resources.shared.getString("workflow.editors.label.variable");
	private static final String RULES_NOT_DEFINED = InputTemplateNodeManager
			.getString("inputtemplate.label.rules.not.defined");
	private static final String RULES_DEFINED = InputTemplateNodeManager
			.getString("inputtemplate.label.rules.defined");

	/**
	 * Accessory values never flow back to the target node.
	 */
	protected void saveAccessory(Property accessory, Node toNode) {
		// nop
	}

	@Override
	protected Property createAccessory(Node fromNode) {
		StringPropertyImpl accessory = null;
		if (fromNode instanceof DataNode) {
			accessory = new StringPropertyImpl(fromNode.getName(), VARIABLE_LABEL);
			// A missing port, a null rule list or an empty one all produce the not-defined text;
			// one or more rules produce the defined text.
			ReplaceRuleListPort ruleListPort =
					(ReplaceRuleListPort) getNode().getPort(1, fromNode.getIdObj());
			if (ruleListPort != null && ruleListPort.getRuleList() != null
					&& ruleListPort.getRuleList().size() > 0) {
				accessory.setValue(RULES_DEFINED);
			} else {
				accessory.setValue(RULES_NOT_DEFINED);
			}
			accessory.setEditable(false);
		} else {
			return super.createAccessory(fromNode);
		}
		return accessory;
	}

}
