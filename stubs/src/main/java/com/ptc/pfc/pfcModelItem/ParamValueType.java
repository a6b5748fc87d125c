package com.ptc.pfc.pfcModelItem;

/** Stand-in for Creo's J-Link enumeration ParamValueType: the type of a parameter's value (the stand-in has no integers). */
public enum ParamValueType
{
	PARAM_STRING, PARAM_INTEGER, PARAM_BOOLEAN, PARAM_DOUBLE;

	/** @return the constant of that value (its position) */
	public static ParamValueType FromInt(int value)
	{
		return values()[value];
	}

	/** @return the constant's value (its position) */
	public int getValue()
	{
		return ordinal();
	}
}
