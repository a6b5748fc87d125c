package it.velrotix.procint.workflow.specialbehaviour.designspace;

/** Host stand-in: DesignSpaceInterface, the link of a node to the project's design space; this stand-in host has none. */
public interface DesignSpaceInterface
{
}
