/*
 * Shows the data inputs of the input file node in a property category bound to connector 0, the
 * same connector whose sources reportMismatches matches against tags. Each connected source
 * appears as a read-only string property. A data node shows the shared variable label, and any
 * other node shows its own name. saveAccessory does nothing, so editing here never changes the
 * node.
 */
package it.velrotix.integration.inputfile.workflow.gui.swing;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.ConnectorEditor;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.Node;

import java.awt.Color;

@SuppressWarnings("serial")
public class InputFileDataInputConnectorEditor extends ConnectorEditor {

  private static final Color DATA_INPUT_BG = SwingUtils.COLOR_INPUT_VARIABLE;
  private static final String VARIABLE_LABEL = Resources.shared.getString("workflow.editors.label.variable");
  
  public void setApplicationNode(Node node) {
    setConnector(node.getConnector(0));
  }

  protected Category createCategory() {
    Category c = new Category(getConnector().getName());
    c.setTitleBackground(DATA_INPUT_BG);
    return c;
  }

  protected void saveAccessory(Property accessory, Node node) {
      // No need for saving this property.
  }

  protected Property createAccessory(Node source) {
    StringPropertyImpl property = null;
    if (source instanceof DataNode) {
      property = new StringPropertyImpl(source.getName(), VARIABLE_LABEL);
      property.setEditable(false);
    } else {
      property = new StringPropertyImpl(source.getName(), source.getName());
      property.setEditable(false);
    }
    return property;
  }

}
