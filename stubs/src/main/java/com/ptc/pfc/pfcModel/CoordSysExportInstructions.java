package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link CoordSysExportInstructions: a faceted export (STL, Inventor, render, CATIA facets). */
public class CoordSysExportInstructions extends ExportInstructions
{
	public CoordSysExportInstructions(String kind)
	{
		super(kind);
	}

	public void SetQuality(Integer quality)
	{
		set("quality", quality);
	}

	public void SetMaxChordHeight(Double height)
	{
		set("max chord height", height);
	}

	public void SetAngleControl(Double angle)
	{
		set("angle control", angle);
	}
}
