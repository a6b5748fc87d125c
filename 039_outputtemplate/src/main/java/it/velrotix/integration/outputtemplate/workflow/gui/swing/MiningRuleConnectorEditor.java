/*
 * Supplies the accessory shown for each outgoing connection: a data-node target gets a read-only
 * text row saying whether a mining rule is set on its port, and any other target gets the base
 * editor's accessory.
 */
package it.velrotix.integration.outputtemplate.workflow.gui.swing;

import it.velrotix.integration.outputtemplate.workflow.MiningRulePort;
import it.velrotix.integration.outputtemplate.workflow.library.OutputTemplateNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.workflow.Node;

public class MiningRuleConnectorEditor extends DataOutputConnectorEditor {
	
	private static final String VARIABLE_LABEL = Resources.shared.getString("workflow.editors.label.variable");
	private static final String RULES_NOT_DEFINED = OutputTemplateNodeManager.getString("outputtemplate.label.rule.not.defined");
	private static final String RULES_DEFINED = OutputTemplateNodeManager.getString("outputtemplate.label.rule.defined");

	/**
	 * Does nothing, so no value from the accessory row is stored back on the target node.
	 */
	protected void saveAccessory(Property accessory, Node toNode) {
	}

	@Override
	protected Property createAccessory(Node toNode) {
		Property accessory = null;
		if (toNode instanceof DataNode) {
			StringPropertyImpl prop = new StringPropertyImpl( toNode.getName(), VARIABLE_LABEL);
			MiningRulePort miningRulePort = (MiningRulePort) this.getNode().getPort(3, toNode.getIdObj());
			// A missing port is treated the same as a port with no rule, so both show the
			// not-defined message.
			if (miningRulePort == null || miningRulePort.getMiningRule() == null) {
				prop.setValue(RULES_NOT_DEFINED);
			} else {
				prop.setValue(RULES_DEFINED);
			}
			// Read-only because the value is only a status message, not the rule itself.
			prop.setEditable(false);
			accessory = prop;
		} else {
			accessory = super.createAccessory(toNode);
		}
		return accessory;
	}

}
