package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: BufferInterface, a parametric data node that holds a value between nodes. */
public interface BufferInterface extends ParametricNodeInterface
{
	/** Prefix of the default names of such nodes. */
	String PREFIX = "Buffer";
}
