package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: ScalarOutputInterface, a numeric design output. */
public interface ScalarOutputInterface
{
	/** Prefix of the default names of such nodes. */
	String PREFIX = "Output";
}
