package it.velrotix.procint.workflow.specialbehaviour.designspace;

/** Host stand-in: DesignSpaceConfigurableNode, a node whose model may be taken from the project's design space. */
public interface DesignSpaceConfigurableNode
{
	DesignSpaceInterface getDesignSpaceInterface();

	void setDesignSpaceInterface(DesignSpaceInterface designSpaceInterface);
}
