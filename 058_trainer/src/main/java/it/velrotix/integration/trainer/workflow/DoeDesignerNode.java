/*
 * A workflow node for a design-of-experiments step that accepts the same five data types on both
 * input and output, and picks its icon by pixel size. It adds one validation rule on top of
 * PluginNode: a warning when the stored design database already declares output variables.
 */
package it.velrotix.integration.trainer.workflow;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.trainer.workflow.library.DoeDesignerNodeManager;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.util.HashMap;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class DoeDesignerNode extends PluginNode {

  private static final String PREFIX = "DoeDesigner";
  public static final ImageIcon SMALL_ICON = DoeDesignerNodeManager.getImageIcon("doedesigner.icon.16");
  public static final ImageIcon MEDIUM_ICON = DoeDesignerNodeManager.getImageIcon("doedesigner.icon.24");
  public static final ImageIcon LARGE_ICON = DoeDesignerNodeManager.getImageIcon("doedesigner.icon.36");
  public static final ImageIcon XL_ICON = DoeDesignerNodeManager.getImageIcon("doedesigner.icon.48");
  /**
   * Filled by the instance initializer of an anonymous HashMap subclass, which relies on static
   * initialization order to set the icon constants above first.
   */
  private static final HashMap<Integer, ImageIcon> iconList = new HashMap<Integer, ImageIcon>() {
		{
			put(16, SMALL_ICON);
			put(24, MEDIUM_ICON);
			put(36, LARGE_ICON);
			put(48, XL_ICON);
		}
	};

  public DoeDesignerNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
    super(workflowGeometry, PREFIX, subsystem, x, y);
  }
  
  public DoeDesignerNode(WorkflowGeometry workflowGeometry, XMLElement nodeXML){
		super(workflowGeometry, nodeXML);
	}

  /**
   * Overrides the base rule rather than extending it, with the same input types.
   */
  @Override
  public boolean acceptInputData(Class<?> dataType) {
  	return dataType.equals(FrontierDesignDB.class) || 
  			 dataType.equals(String.class) ||
  			 dataType.equals(Double.class) ||
  			 dataType.equals(Double[].class) || 
  			 dataType.equals(double[].class);
  }
  
  /**
   * The base class lets only String out, but here every input type may also leave the node:
   * FrontierDesignDB, String, Double, Double[] and primitive double[].
   */
  @Override
  public boolean acceptOutputData(Class<?> dataType) {
  	return dataType.equals(FrontierDesignDB.class) ||
  			 dataType.equals(String.class) ||
  			 dataType.equals(Double.class) ||
  			 dataType.equals(Double[].class) ||
  			 dataType.equals(double[].class);
  }
	
	public ImageIcon getIcon(int size) {
		return iconList.get(size);
	}
	
	/**
	 * The base checks run first. Then getFrontierDesignDb re-reads the cached database file, so
	 * when a readable file exists the warning reflects what is on disk.
	 */
	@Override
	public void validate(LogicValidator validator) {
		super.validate(validator);
		if (getFrontierDesignDb().getGoals().getOutputVarsCount() > 0) {
			validator.addLogicWarning(WARNING_OUTPUT_DEFINED, this);
		}
	}
}
