package it.velrotix.procint.workflow.gui.swing;

/** Host stand-in: ProcessOutputConnectorEditor of the workflow platform, the nodes on the process output connector (2). */
public class ProcessOutputConnectorEditor extends ConnectorEditor
{
	private static final long serialVersionUID = 1L;

	public ProcessOutputConnectorEditor()
	{
		super("Process outputs", 2, false);
	}
}
