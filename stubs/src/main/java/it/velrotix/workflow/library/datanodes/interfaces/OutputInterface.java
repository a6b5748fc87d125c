package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: OutputInterface, a data node whose value an application node writes. */
public interface OutputInterface
{
}
