package it.velrotix.procint.workflow;

import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterInputInterface;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Host stand-in: InputNode, a data node whose value feeds an application node through its main
 * output connector (2). Its value is its default value; optional bounds "lowerbound"/"upperbound".
 */
public class InputNode extends DataNode implements ParameterInputInterface
{
	/** The input node's 24-pixel icon (blank here). */
	public static final ImageIcon ICON_X_24 = new ImageIcon(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB));
	/** The input node's 16-pixel icon (blank here). */
	public static final ImageIcon ICON_X_16 = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	private double lowerBound = Double.NaN;
	private double upperBound = Double.NaN;
	private int base;
	private double step = Double.NaN;

	public InputNode(WorkflowGeometry geometry, int type, int x, int y)
	{
		super(geometry, PREFIX, x, y, 2);
	}

	public InputNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 2);
		lowerBound = Double.parseDouble(xml.getStringAttribute("lowerbound", "NaN"));
		upperBound = Double.parseDouble(xml.getStringAttribute("upperbound", "NaN"));
		base = xml.getIntAttribute("base", 0);
		step = Double.parseDouble(xml.getStringAttribute("step", "NaN"));
	}

	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = super.toXMLElement();
		if (!Double.isNaN(lowerBound))
		{
			xml.setStringAttribute("lowerbound", Double.toString(lowerBound));
		}
		if (!Double.isNaN(upperBound))
		{
			xml.setStringAttribute("upperbound", Double.toString(upperBound));
		}
		if (base > 0)
		{
			xml.setIntAttribute("base", base);
		}
		if (!Double.isNaN(step))
		{
			xml.setStringAttribute("step", Double.toString(step));
		}
		return xml;
	}

	/** @return the step between values, NaN when unset */
	public double getStep()
	{
		return step;
	}

	public void setStep(double step)
	{
		this.step = step;
	}

	/** @return the lower bound, NaN when unset */
	public double getLowerBound()
	{
		return lowerBound;
	}

	/** @return the upper bound, NaN when unset */
	public double getUpperBound()
	{
		return upperBound;
	}

	public void setLowerBound(double lowerBound)
	{
		this.lowerBound = lowerBound;
	}

	public void setUpperBound(double upperBound)
	{
		this.upperBound = upperBound;
	}

	/** Sets the base (the count of levels) of a discrete input; kept as "base". */
	public void setBase(int base)
	{
		this.base = base;
	}

	/** Sets the value from its text, through the data class's String constructor. */
	@Override
	public void setDefaultValueAsString(String text)
	{
		try
		{
			setValue(getDataType().getConstructor(String.class).newInstance(text));
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalArgumentException("Not a " + getDataType().getSimpleName() + ": " + text, ex);
		}
	}
}
