package it.velrotix.workflow.library.datanodes.interfaces;

import it.velrotix.procint.design.DesignInputVariable;

/** Host stand-in: VectorInputInterface, a vector design input, each item with bounds or a constant. */
public interface VectorInputInterface
{
	/** Prefix of the default names of such nodes. */
	String PREFIX = "VectorInput";

	/** @throws WorkflowModelVetoException where the workflow refuses the change */
	void setSize(int size) throws it.velrotix.workflow.WorkflowModelVetoException;

	void setBounds(int index, double lowerBound, double upperBound);

	void setConstant(int index, double value);

	void setType(DesignInputVariable.Kind kind);

	void setType(int index, DesignInputVariable.Kind kind);
}
