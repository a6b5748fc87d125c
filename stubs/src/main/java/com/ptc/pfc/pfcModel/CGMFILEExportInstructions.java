package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link CGMFILEExportInstructions: a CGM export, its encoding and scale. */
public class CGMFILEExportInstructions extends ExportInstructions
{
	CGMFILEExportInstructions(CGMExportType type, CGMScaleType scale)
	{
		super("CGM");
		set("type", type);
		set("scale", scale);
	}
}
