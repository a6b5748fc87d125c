package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: ExpressionBufferInterface, a data node whose value is an expression computed from other nodes. */
public interface ExpressionBufferInterface
{
}
