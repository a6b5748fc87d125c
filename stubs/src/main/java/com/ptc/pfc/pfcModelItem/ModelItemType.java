package com.ptc.pfc.pfcModelItem;

/** Stand-in for Creo's J-Link enumeration ModelItemType: the kinds of model item listed (coordinate systems only). */
public enum ModelItemType
{
	ITEM_COORD_SYS;

	/** @return the constant of that value (its position) */
	public static ModelItemType FromInt(int value)
	{
		return values()[value];
	}

	/** @return the constant's value (its position) */
	public int getValue()
	{
		return ordinal();
	}
}
