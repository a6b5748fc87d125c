package com.ptc.pfc.pfcModelItem;

import com.ptc.pfc.pfcExceptions.XToolkitGeneralError;

/**
 * Stand-in for Creo's J-Link Parameter: a parameter of a stand-in model or of its analysis feature. An analysis
 * parameter has a formula (JavaScript), which a regeneration computes.
 */
public class Parameter extends ModelItem
{
	private ParamValue value;
	public final String formula;

	public Parameter(String name, Object value, String formula)
	{
		super(name);
		this.value = new ParamValue(value);
		this.formula = formula;
	}

	/** @return a copy of its value */
	public ParamValue GetValue()
	{
		return new ParamValue(value.value);
	}

	/** Sets its value, which must be of its type. */
	public void SetValue(ParamValue newValue) throws XToolkitGeneralError
	{
		if (newValue.Getdiscr() != value.Getdiscr())
			throw new XToolkitGeneralError("Parameter " + GetName() + " takes a value of type " + value.Getdiscr());
		value = new ParamValue(newValue.value);
	}

	/** Sets the value that a regeneration computed from its formula. */
	public void setComputed(double computed)
	{
		value = new ParamValue(computed);
	}
}
