package it.velrotix.procint.workflow.specialbehaviour;

import it.velrotix.workflow.WorkflowGeometry;

/**
 * Host stand-in: WorkflowContextConfigurator, which the host hands to a node that runs a workflow of
 * its own (when the node joins a workflow), to give that inner workflow what it takes from the
 * outer one. The only shared context here, the project's design tables
 * ({@code FrontierDesignDB.dbHash}), is the same for every workflow of the run, so there is nothing
 * to copy.
 */
public class WorkflowContextConfigurator
{
	private final WorkflowGeometry context;
	private final java.util.List<WorkflowContextConfigurator> customConfigurators = new java.util.ArrayList<WorkflowContextConfigurator>();

	/** A configurator of no outer workflow (a batch job's), which only hands on what its custom configurators give. */
	public WorkflowContextConfigurator()
	{
		this(null);
	}

	/** @param context the workflow the node is in */
	public WorkflowContextConfigurator(WorkflowGeometry context)
	{
		this.context = context;
	}

	/** @return the workflow the node is in */
	public WorkflowGeometry getContext()
	{
		return context;
	}

	/** Sets up the inner workflow with the outer one's context: the design tables it reads are already the project's. */
	public void setupGeometry(WorkflowGeometry geometry)
	{
		for (WorkflowContextConfigurator configurator : customConfigurators)
		{
			configurator.setupGeometry(geometry);
		}
	}

	/** Adds a configurator that also sets up the inner workflow. */
	public void addCustomConfigurator(WorkflowContextConfigurator configurator)
	{
		customConfigurators.add(configurator);
	}
}
