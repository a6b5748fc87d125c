package it.velrotix.workflow.library.datanodes.interfaces;

import it.velrotix.procint.design.DesignInputVariable;

/** Host stand-in: ScalarInputInterface, a numeric design input with bounds. */
public interface ScalarInputInterface
{
	void setDefaultValue(double value);

	void setLowerBound(double bound);

	void setUpperBound(double bound);

	void setBase(int base);

	void setKind(DesignInputVariable.Kind kind);
}
