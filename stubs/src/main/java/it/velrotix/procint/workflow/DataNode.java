package it.velrotix.procint.workflow;

import it.velrotix.workflow.AbstractNode;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.util.Arrays;

import nanoxml.XMLElement;

/**
 * Host stand-in: DataNode, a node holding one value of a data class. Persisted as "datatype" (the
 * class name), "value" (its text, made back into a value by the class's String constructor) and
 * "dim0size" (length of an array datatype, when set), "dim1size" (the second one of an array of arrays); a double[] value is written as its numbers
 * separated by spaces, a double[][] one as its rows so written, separated by semicolons. "format" is the format its value is shown in, when set.
 */
public abstract class DataNode extends AbstractNode
{
	public static final String DATATYPE_ATTR = "datatype";

	private Class<?> dataType = Double.class;
	private Object value;
	private int dim0Size;
	private int dim1Size;
	private String format;

	protected DataNode(WorkflowGeometry geometry, String prefix, int x, int y, int... connectorIndexes)
	{
		super(geometry, prefix, x, y, connectorIndexes);
	}

	/** @throws IllegalArgumentException if the datatype is unknown or the value does not fit it */
	protected DataNode(WorkflowGeometry geometry, XMLElement xml, int... connectorIndexes)
	{
		super(geometry, xml, connectorIndexes);
		try
		{
			dataType = Class.forName(xml.getStringAttribute(DATATYPE_ATTR, Double.class.getName()));
			dim0Size = xml.getIntAttribute("dim0size", 0);
			dim1Size = xml.getIntAttribute("dim1size", 0);
			String text = xml.getStringAttribute("value");
			value = text == null ? null : dataType == double[].class ? parseVector(text)
				: dataType == double[][].class ? parseMatrix(text)
				: dataType.getConstructor(String.class).newInstance(text);
			format = xml.getStringAttribute("format");
		}
		catch (ReflectiveOperationException ex)
		{
			throw new IllegalArgumentException("Bad datatype or value of data node " + getName(), ex);
		}
	}

	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = super.toXMLElement();
		xml.setStringAttribute(DATATYPE_ATTR, dataType.getName());
		xml.setAttribute("value", value instanceof double[] ? Arrays.toString((double[]) value).replaceAll("[\\[\\],]", "") : value);
		if (value instanceof double[][])
		{
			xml.setStringAttribute("value", Arrays.deepToString((double[][]) value).replaceAll("\\], \\[", "; ").replaceAll("[\\[\\],]", ""));
		}
		if (format != null)
		{
			xml.setStringAttribute("format", format);
		}
		if (dim0Size != 0)
		{
			xml.setIntAttribute("dim0size", dim0Size);
		}
		if (dim1Size != 0)
		{
			xml.setIntAttribute("dim1size", dim1Size);
		}
		return xml;
	}

	public Class<?> getDataType()
	{
		return dataType;
	}

	/** @throws WorkflowModelVetoException where the workflow refuses the change; this stand-in refuses none */
	public void setDataType(Class<?> dataType) throws WorkflowModelVetoException
	{
		this.dataType = dataType;
	}

	/** @return the size of the first dimension, as set */
	public int getDim0Size()
	{
		return dim0Size;
	}

	public void setDim0Size(int size)
	{
		dim0Size = size;
	}

	/** @return the value of the node, or null */
	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	/** @throws NumberFormatException if a number is not one */
	private static double[] parseVector(String text)
	{
		String[] items = text.trim().isEmpty() ? new String[0] : text.trim().split("[\\s,]+");
		double[] vector = new double[items.length];
		for (int i = 0; i < items.length; i++)
		{
			vector[i] = Double.parseDouble(items[i]);
		}
		return vector;
	}

	/** @return the rows of the text, separated by semicolons, each read as a vector */
	private static double[][] parseMatrix(String text)
	{
		String[] rows = text.trim().isEmpty() ? new String[0] : text.split(";");
		double[][] matrix = new double[rows.length][];
		for (int i = 0; i < rows.length; i++)
		{
			matrix[i] = parseVector(rows[i]);
		}
		return matrix;
	}

	/** @return the number of dimensions of the data: 2 for an array of arrays, 1 for an array, 0 for a scalar */
	public int getDimensionCount()
	{
		return dataType.isArray() ? dataType.getComponentType().isArray() ? 2 : 1 : 0;
	}

	/** @return the size of that dimension, or null when it is not set */
	public Integer getDimensionSize(int dimension)
	{
		int size = dimension == 0 ? dim0Size : dimension == 1 ? dim1Size : 0;
		return size > 0 ? Integer.valueOf(size) : null;
	}

	/** @return the name of element index of an array: name[index] */
	public String getName(int index)
	{
		return getName() + "[" + index + "]";
	}

	/** @return the description of element index of an array: the node's */
	public String getDescription(int index)
	{
		return getDescription();
	}

	/** @return the format the value is shown in, or null */
	public String getFormat()
	{
		return format;
	}

	/** Sets the format the value is shown in. */
	public void setFormat(String format)
	{
		this.format = format;
	}

	/** @return the format element index of an array is shown in: the node's */
	public String getFormat(int index)
	{
		return format;
	}
}
