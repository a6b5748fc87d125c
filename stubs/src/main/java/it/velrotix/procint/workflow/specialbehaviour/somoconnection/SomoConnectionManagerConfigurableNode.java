package it.velrotix.procint.workflow.specialbehaviour.somoconnection;

/** Host stand-in: SomoConnectionManagerConfigurableNode, a node the host hands its {@link SomoConnectionManager} to when it is placed in a workflow. */
public interface SomoConnectionManagerConfigurableNode
{
	void setSomoConnectionManager(SomoConnectionManager somoConnectionManager);

	SomoConnectionManager getSomoConnectionManager();
}
