package it.velrotix.workflow.library.datanodes.interfaces;

import it.velrotix.workflow.WorkflowModelVetoException;

/** Host stand-in: ParametricNodeInterface, a data node whose data class may be chosen. */
public interface ParametricNodeInterface
{
	Class<?> getDataType();

	void setDataType(Class<?> dataType) throws WorkflowModelVetoException;

	/** Sets the length of an array data class. */
	void setDim0Size(int size);
}
