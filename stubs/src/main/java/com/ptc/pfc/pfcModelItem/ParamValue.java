package com.ptc.pfc.pfcModelItem;

import com.ptc.pfc.pfcExceptions.XToolkitGeneralError;

/** Stand-in for Creo's J-Link ParamValue: a parameter's value, a Double, a String or a Boolean. */
public class ParamValue
{
	Object value;

	public ParamValue(Object value)
	{
		this.value = value;
	}

	/** @return the type of the value */
	public ParamValueType Getdiscr()
	{
		return value instanceof Double ? ParamValueType.PARAM_DOUBLE
				: value instanceof Boolean ? ParamValueType.PARAM_BOOLEAN : ParamValueType.PARAM_STRING;
	}

	/** @return the value, a real number */
	public double GetDoubleValue() throws XToolkitGeneralError
	{
		if (!(value instanceof Double))
			throw new XToolkitGeneralError("Not a real value: " + value);
		return (Double) value;
	}

	/** Makes the value a real number. */
	public void SetDoubleValue(double value)
	{
		this.value = value;
	}

	/** @return the value itself */
	public Object value()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
	}
}
