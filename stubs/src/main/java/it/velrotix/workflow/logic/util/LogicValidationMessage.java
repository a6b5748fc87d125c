package it.velrotix.workflow.logic.util;

/** Host stand-in: LogicValidationMessage, one message of a saved workflow's validation: the node and the text. */
public class LogicValidationMessage
{
	private final String nodeName;
	private final String message;

	public LogicValidationMessage(String nodeName, String message)
	{
		this.nodeName = nodeName;
		this.message = message;
	}

	public String getNodeName()
	{
		return nodeName;
	}

	public String getMessage()
	{
		return message;
	}
}
