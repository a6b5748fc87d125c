package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: ParameterOutputInterface, a parametric data node that receives a value. */
public interface ParameterOutputInterface extends ParametricNodeInterface
{
	/** Prefix of the default names of such nodes. */
	String PREFIX = "Output";
}
