package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: ConversionDelegateNode, a node read from an old version that finishes its conversion once the workflow is read. */
public interface ConversionDelegateNode
{
	/** @return the conversion still to apply, or null */
	NodeConversion getNodeConversion();
}
