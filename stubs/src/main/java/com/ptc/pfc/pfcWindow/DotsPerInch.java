package com.ptc.pfc.pfcWindow;

/** Stand-in for Creo's J-Link enumeration DotsPerInch: the resolution of a raster image (100 dots per inch times one more than its value). */
public enum DotsPerInch
{
	RASTERDPI_100, RASTERDPI_200, RASTERDPI_300, RASTERDPI_400;

	/** @return the constant of that value (its position) */
	public static DotsPerInch FromInt(int value)
	{
		return values()[value];
	}

	/** @return the constant's value (its position) */
	public int getValue()
	{
		return ordinal();
	}
}
