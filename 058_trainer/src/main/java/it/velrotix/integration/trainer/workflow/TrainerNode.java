/*
 * A trainer workflow node built on PluginNode that adds size-keyed icons and a constructor that
 * takes a caller-supplied name prefix. It also offers a factory for a String port carrying plugin
 * function code, and a validation rule that the stored design database declares at least one
 * output variable.
 */
package it.velrotix.integration.trainer.workflow;

import it.velrotix.integration.trainer.workflow.library.TrainerNodeManager;
import it.velrotix.integration.utils.ExtendedIntegrationPort;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.util.HashMap;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class TrainerNode extends PluginNode {

  private static final String PREFIX = "RSMTrainer";
  public static final ImageIcon SMALL_ICON = TrainerNodeManager.getImageIcon("trainer.icon.16");
  public static final ImageIcon MEDIUM_ICON = TrainerNodeManager.getImageIcon("trainer.icon.24");
  private static final ImageIcon LARGE_ICON = TrainerNodeManager.getImageIcon("trainer.icon.36");
  private static final ImageIcon XL_ICON = TrainerNodeManager.getImageIcon("trainer.icon.48");
  /**
   * The map is public while the two larger icons are private, so callers reach the 36 and 48 pixel
   * icons only through this map or getIcon; the map must stay below the constants it reads.
   */
  public static final HashMap<Integer, ImageIcon> iconList = new HashMap<Integer, ImageIcon>() {
		{
			put(16, SMALL_ICON);
			put(24, MEDIUM_ICON);
			put(36, LARGE_ICON);
			put(48, XL_ICON);
		}
	};

  public TrainerNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
    super(workflowGeometry, PREFIX, subsystem, x, y);
  }

	public TrainerNode(WorkflowGeometry workflowGeometry, XMLElement nodeXML) {
		super(workflowGeometry, nodeXML);
	}

  public TrainerNode(WorkflowGeometry workflowGeometry, String prefix, int subsystem, int x, int y) {
    super(workflowGeometry, prefix, subsystem, x, y);
  }

	public ImageIcon getIcon(int size) {
		return iconList.get(size);
	}
	
	/**
	 * After the base checks, getFrontierDesignDb reloads the database from its file. Goals with
	 * zero output variables are an error here, whereas DoeDesignerNode warns in the opposite case.
	 */
	@Override
	public void validate(LogicValidator validator) {
		super.validate(validator);
		if (getFrontierDesignDb().getGoals().getOutputVarsCount() == 0) {
			validator.addLogicError(ERROR_MISSING_OUTPUT_IN_GOALS, this);
	  }
	}
	
	/**
	 * The port is always named "expression", and its parameter path is PLUGINS, the given plugin
	 * name, expression; for example "foo" gives PLUGINS/foo/expression.
	 */
	public static ExtendedIntegrationPort createFunctionCodePort(String pluginName) {
		ExtendedIntegrationPort extendedIntegrationPort = new ExtendedIntegrationPort(String.class, "expression");
		extendedIntegrationPort.setParameterPath(new String[] { "PLUGINS", pluginName, "expression" });
		extendedIntegrationPort.setDataType("string");
		return extendedIntegrationPort;
	}
		
}
