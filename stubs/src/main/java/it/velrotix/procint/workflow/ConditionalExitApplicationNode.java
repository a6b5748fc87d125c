package it.velrotix.procint.workflow;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.StringPort;
import it.velrotix.workflow.WorkflowGeometry;

import java.util.LinkedHashMap;
import java.util.Map;

import nanoxml.XMLElement;

/**
 * Host stand-in: ConditionalExitApplicationNode, an application node whose failure may end the workflow and whose
 * process outputs (connector 2) each have an exit condition: a number that the job's result must equal for the flow to
 * go on to that node. Conditions are written as &lt;EXIT_CONDITION nodeid="target id" condition="1"/&gt; children.
 */
public abstract class ConditionalExitApplicationNode extends GridApplicationNode implements ConditionalExitApplicationNodeInterface
{
	private final Map<Object, String> exitConditions = new LinkedHashMap<Object, String>();

	protected ConditionalExitApplicationNode(WorkflowGeometry geometry, String prefix, int type, int x, int y)
	{
		super(geometry, prefix, type, x, y);
	}

	protected ConditionalExitApplicationNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml);
		for (XMLElement condition : xml.getChildrenByTagName("EXIT_CONDITION"))
		{
			exitConditions.put(condition.getIntAttribute("nodeid", 0), condition.getStringAttribute("condition"));
		}
	}

	@Override
	public XMLElement toXMLElement()
	{
		XMLElement xml = super.toXMLElement();
		for (Map.Entry<Object, String> condition : exitConditions.entrySet())
		{
			XMLElement child = new XMLElement();
			child.setName("EXIT_CONDITION");
			child.setAttribute("nodeid", condition.getKey());
			child.setStringAttribute("condition", condition.getValue());
			xml.addChild(child);
		}
		return xml;
	}

	@Override
	public String getExitCondition(Node targetNode)
	{
		return exitConditions.get(targetNode.getIdObj());
	}

	@Override
	public void setExitCondition(Node targetNode, String condition)
	{
		exitConditions.put(targetNode.getIdObj(), condition);
	}

	/**
	 * @return the exit port (named after the target node) of the first process output whose condition is a number
	 *         equal to the value; {@link Port#EXCEPTION_PORT} when none is
	 */
	public Port getMatchingPort(double value)
	{
		for (Node target : getOutNodes(getMainOutputConnector()))
		{
			String condition = getExitCondition(target);
			try
			{
				if (condition != null && Double.parseDouble(condition.trim()) == value)
				{
					return new StringPort(target.getName());
				}
			}
			catch (NumberFormatException ex)
			{
				// not a number: never matches
			}
		}
		return Port.EXCEPTION_PORT;
	}
}
