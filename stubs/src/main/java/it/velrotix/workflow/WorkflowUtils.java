package it.velrotix.workflow;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/** Host stand-in: WorkflowUtils, the workflow editor's messages and icons (bundle it.velrotix.workflow.resources.workflow). */
public class WorkflowUtils
{
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.workflow.resources.workflow");

	public static String getString(String key)
	{
		return RESOURCES.getString(key);
	}

	/** @return the image whose class-path resource the bundle names under the key */
	public static ImageIcon getImageIcon(String key)
	{
		return new ImageIcon(WorkflowUtils.class.getClassLoader().getResource(getString(key)));
	}
}
