package it.velrotix.procint.workflow;

import it.velrotix.workflow.AbstractNode;
import it.velrotix.workflow.WorkflowGeometry;

import nanoxml.XMLElement;

/**
 * Host stand-in: DataNode, a node holding one value of a data class. Persisted as "datatype" (the
 * class name), "value" (its text, made back into a value by the class's String constructor) and
 * "dim0size" (length of an array datatype, when set).
 */
public abstract class DataNode extends AbstractNode
{
	public static final String DATATYPE_ATTR = "datatype";

	private Class<?> dataType = Double.class;
	private Object value;
	private int dim0Size;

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
			String text = xml.getStringAttribute("value");
			value = text == null ? null : dataType.getConstructor(String.class).newInstance(text);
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
		xml.setAttribute("value", value);
		if (dim0Size != 0)
		{
			xml.setIntAttribute("dim0size", dim0Size);
		}
		return xml;
	}

	public Class<?> getDataType()
	{
		return dataType;
	}

	public void setDataType(Class<?> dataType)
	{
		this.dataType = dataType;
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
}
