package it.velrotix.procint.workflow;

import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.OutputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterOutputInterface;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Host stand-in: OutputNode, a data node an application node writes its value into through the main input connector
 * (0); its main output connector (2) hands the value on to data nodes computed from it.
 */
public class OutputNode extends DataNode implements ParameterOutputInterface, OutputInterface
{
	/** The output node's 16-pixel icon (blank here). */
	public static final ImageIcon ICON_16 = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	public OutputNode(WorkflowGeometry geometry, int type, int x, int y)
	{
		super(geometry, PREFIX, x, y, 0, 2);
	}

	public OutputNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 0, 2);
	}
}
