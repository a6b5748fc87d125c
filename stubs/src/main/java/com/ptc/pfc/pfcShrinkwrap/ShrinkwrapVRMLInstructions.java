package com.ptc.pfc.pfcShrinkwrap;

/** Stand-in for Creo's J-Link ShrinkwrapVRMLInstructions: a VRML shrinkwrap, written to its output file. */
public class ShrinkwrapVRMLInstructions extends ShrinkwrapModelExportInstructions
{
	ShrinkwrapVRMLInstructions()
	{
		super("VRML");
		extension = ".wrl";
	}

	public void SetOutputFile(String file)
	{
		outputFile = file;
	}
}
