package com.ptc.pfc.pfcFeature;

/** Stand-in for Creo's J-Link enumeration FeatureType: the kinds of feature listed (analysis features only). */
public enum FeatureType
{
	FEATTYPE_ANALYSIS;

	/** @return the constant of that value (its position) */
	public static FeatureType FromInt(int value)
	{
		return values()[value];
	}

	/** @return the constant's value (its position) */
	public int getValue()
	{
		return ordinal();
	}
}
