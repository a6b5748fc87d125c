package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link enumeration ModelType: the kinds of model (a .asm, a .prt). */
public enum ModelType
{
	MDL_ASSEMBLY, MDL_PART;

	/** @return the constant of that value (its position) */
	public static ModelType FromInt(int value)
	{
		return values()[value];
	}

	/** @return the constant's value (its position) */
	public int getValue()
	{
		return ordinal();
	}
}
