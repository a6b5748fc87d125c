package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: TransferVarInterface, marks a data node that passes a value between workflows. */
public interface TransferVarInterface
{
}
