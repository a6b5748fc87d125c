package it.velrotix.procint.workflow.gui.swing;

/** Host stand-in: ProcessInputConnectorEditor of the workflow platform, the nodes on the process input connector (0). */
public class ProcessInputConnectorEditor extends ConnectorEditor
{
	private static final long serialVersionUID = 1L;

	public ProcessInputConnectorEditor()
	{
		super("Process inputs", 0, true);
	}
}
