package com.ptc.pfc.pfcWindow;

/** Stand-in for Creo's J-Link enumeration RasterDepth: the colour depth of a raster image (8 bits: grey). */
public enum RasterDepth
{
	RASTERDEPTH_8, RASTERDEPTH_24;

	/** @return the constant of that value (its position) */
	public static RasterDepth FromInt(int value)
	{
		return values()[value];
	}

	/** @return the constant's value (its position) */
	public int getValue()
	{
		return ordinal();
	}
}
