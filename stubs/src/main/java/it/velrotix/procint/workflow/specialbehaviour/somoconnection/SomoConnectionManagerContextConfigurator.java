package it.velrotix.procint.workflow.specialbehaviour.somoconnection;

import it.velrotix.procint.workflow.specialbehaviour.WorkflowContextConfigurator;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;

/** Host stand-in: SomoConnectionManagerContextConfigurator, which hands a SOMO sign-in to every node of an inner workflow that takes one. */
public class SomoConnectionManagerContextConfigurator extends WorkflowContextConfigurator
{
	private final SomoConnectionManager manager;

	public SomoConnectionManagerContextConfigurator(SomoConnectionManager manager)
	{
		super(null);
		this.manager = manager;
	}

	@Override
	public void setupGeometry(WorkflowGeometry geometry)
	{
		for (Node node : geometry.getNodes())
		{
			if (node instanceof SomoConnectionManagerConfigurableNode)
			{
				((SomoConnectionManagerConfigurableNode) node).setSomoConnectionManager(manager);
			}
		}
	}
}
