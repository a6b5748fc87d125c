package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link enumeration CGMScaleType: the scale of a CGM file. */
public enum CGMScaleType
{
	EXPORT_CGM_ABSTRACT, EXPORT_CGM_METRIC;

	/** @return the constant of that value (its position) */
	public static CGMScaleType FromInt(int value)
	{
		return values()[value];
	}

	/** @return the constant's value (its position) */
	public int getValue()
	{
		return ordinal();
	}
}
