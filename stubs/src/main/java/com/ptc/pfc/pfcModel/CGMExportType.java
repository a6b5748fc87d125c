package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link enumeration CGMExportType: the encoding of a CGM file. */
public enum CGMExportType
{
	EXPORT_CGM_CLEAR_TEXT, EXPORT_CGM_BINARY;

	/** @return the constant of that value (its position) */
	public static CGMExportType FromInt(int value)
	{
		return values()[value];
	}

	/** @return the constant's value (its position) */
	public int getValue()
	{
		return ordinal();
	}
}
