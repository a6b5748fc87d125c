package it.velrotix.procint.workflow.specialbehaviour;

/** Host stand-in: WorkflowContextConfiguratorNode, a node the host hands a {@link WorkflowContextConfigurator} to when it is placed in a workflow. */
public interface WorkflowContextConfiguratorNode
{
	void setWorkflowContextConfigurator(WorkflowContextConfigurator configurator);

	WorkflowContextConfigurator getWorkflowContextConfigurator();
}
