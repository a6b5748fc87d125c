package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: VectorOutputInterface, a vector design output. */
public interface VectorOutputInterface
{
	/** Prefix of the default names of such nodes. */
	String PREFIX = "VectorOutput";

	void setSize(int size);
}
