package com.ptc.pfc.pfcShrinkwrap;

import com.ptc.pfc.pfcSolid.ShrinkwrapExportInstructions;

/** Stand-in for Creo's J-Link ShrinkwrapModelExportInstructions: the settings of a shrinkwrap. */
public class ShrinkwrapModelExportInstructions extends ShrinkwrapExportInstructions
{
	ShrinkwrapModelExportInstructions(String kind)
	{
		super(kind);
	}

	public void SetQuality(Integer quality)
	{
		set("quality", quality);
	}

	public void SetAutoHoleFilling(Boolean value)
	{
		set("auto hole filling", value);
	}

	public void SetIgnoreSkeleton(Boolean value)
	{
		set("ignore skeleton", value);
	}

	public void SetIgnoreQuilts(Boolean value)
	{
		set("ignore quilts", value);
	}

	public void SetAssignMassProperties(Boolean value)
	{
		set("assign mass properties", value);
	}

	public void SetIgnoreSmallSurfaces(Boolean value)
	{
		set("ignore small surfaces", value);
	}

	public void SetSmallSurfPercentage(Double value)
	{
		set("small surface percentage", value);
	}
}
