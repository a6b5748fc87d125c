package it.velrotix.procint.vectorinput.workflow;

import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.library.datanodes.interfaces.VectorInputInterface;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Host stand-in: VectorInputNode, a design input of several items (a double[]) that feeds an
 * application node through its main output connector (2). Each item's value is its constant.
 */
public class VectorInputNode extends DataNode
{
	/** The vector input node's 16-pixel icon (blank here). */
	public static final ImageIcon ICON_X_16 = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	private double[][] bounds = new double[0][];

	public VectorInputNode(WorkflowGeometry geometry, int type, int x, int y) throws WorkflowModelVetoException
	{
		super(geometry, VectorInputInterface.PREFIX, x, y, 2);
		setDataType(double[].class);
		setValue(new double[0]);
	}

	public VectorInputNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 2);
	}

	/** @return the number of items */
	public int getSize()
	{
		return getValue() == null ? 0 : ((double[]) getValue()).length;
	}

	/** Makes the vector that long, keeping the items it had; new items are 0. */
	public void setSize(int size)
	{
		setValue(Arrays.copyOf(getValue() == null ? new double[0] : (double[]) getValue(), size));
		setDim0Size(size);
	}

	/** @return the constant value of the item */
	public double getConstant(int index)
	{
		return ((double[]) getValue())[index];
	}

	public void setConstant(int index, double value)
	{
		((double[]) getValue())[index] = value;
	}

	/** Sets the range of the item: its lower and upper bound. */
	public void setBounds(int index, double lower, double upper)
	{
		if (bounds.length <= index)
			bounds = Arrays.copyOf(bounds, index + 1);
		bounds[index] = new double[] { lower, upper };
	}
}
