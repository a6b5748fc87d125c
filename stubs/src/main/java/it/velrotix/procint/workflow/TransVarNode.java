package it.velrotix.procint.workflow;

import it.velrotix.workflow.WorkflowGeometry;

import nanoxml.XMLElement;

/**
 * Host stand-in: TransVarNode, a transfer variable, a data node whose value is an expression of the
 * nodes wired into its input connector (0), handed on from its output connector (2). Persisted as
 * "expression".
 */
public class TransVarNode extends DataNode
{
	private String expression;

	public TransVarNode(WorkflowGeometry geometry, int type, int x, int y)
	{
		super(geometry, "TransferVariable", x, y, 0, 2);
	}

	public TransVarNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml, 0, 2);
		expression = xml.getStringAttribute("expression");
	}

	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = super.toXMLElement();
		if (expression != null)
		{
			xml.setStringAttribute("expression", expression);
		}
		return xml;
	}

	/** @return the expression giving the value */
	public String getExpression()
	{
		return expression;
	}

	public void setExpression(String expression)
	{
		this.expression = expression;
	}
}
