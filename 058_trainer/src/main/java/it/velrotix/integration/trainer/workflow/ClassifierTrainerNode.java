/*
 * A workflow plugin node that keeps the design-database behaviour of PluginNode and supplies a
 * classifier icon set looked up by pixel size. Besides the String output of the base class, it can
 * also emit a FrontierDesignDB or a Double.
 */
package it.velrotix.integration.trainer.workflow;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.trainer.workflow.library.ClassifierNodeManager;
import it.velrotix.workflow.WorkflowGeometry;

import java.util.HashMap;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class ClassifierTrainerNode extends PluginNode {

  private static final String PREFIX = "ClassifierTrainer";
  public static final ImageIcon SMALL_ICON = ClassifierNodeManager.getImageIcon("classifier.icon.16");
  public static final ImageIcon MEDIUM_ICON = ClassifierNodeManager.getImageIcon("classifier.icon.24");
  public static final ImageIcon LARGE_ICON = ClassifierNodeManager.getImageIcon("classifier.icon.36");
  public static final ImageIcon XL_ICON = ClassifierNodeManager.getImageIcon("classifier.icon.48");
  /**
   * The four icon constants are declared above this map, so static initialization has already
   * loaded them when the initializer block runs; moving the map above them would store nulls.
   */
  public static final HashMap<Integer, ImageIcon> iconList = new HashMap<Integer, ImageIcon>() {
		{
			put(16, SMALL_ICON);
			put(24, MEDIUM_ICON);
			put(36, LARGE_ICON);
			put(48, XL_ICON);
		}
	};

  public ClassifierTrainerNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
    super(workflowGeometry, PREFIX, subsystem, x, y);
  }
  
  public ClassifierTrainerNode(WorkflowGeometry workflowGeometry, XMLElement nodeXML){
		super(workflowGeometry, nodeXML);
	}

	/**
	 * Only 16, 24, 36 and 48 are keys, so any other size, such as 20, gives null.
	 */
	public ImageIcon getIcon(int size) {
		return iconList.get(size);
	}
	
	@Override
	public boolean acceptInputData(Class<?> dataType) {
		return super.acceptInputData(dataType);
	}
	
	/**
	 * Adds FrontierDesignDB and the scalar Double to the String output accepted by the base class.
	 */
	@Override
	public boolean acceptOutputData(Class<?> dataType) {
		return super.acceptOutputData(dataType) || 
				dataType.equals(FrontierDesignDB.class) || 
				dataType.equals(Double.class);
	}

}
