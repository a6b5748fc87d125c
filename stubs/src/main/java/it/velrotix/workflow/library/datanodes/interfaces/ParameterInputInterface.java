package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: ParameterInputInterface, a parametric data node that feeds a value in. */
public interface ParameterInputInterface extends ParametricNodeInterface
{
	/** Prefix of the default names of such nodes. */
	String PREFIX = "Input";

	void setDefaultValueAsString(String text);
}
