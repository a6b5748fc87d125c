package com.ptc.pfc.pfcShrinkwrap;

/** Stand-in for Creo's J-Link ShrinkwrapSTLInstructions: a STL shrinkwrap, written to its output file. */
public class ShrinkwrapSTLInstructions extends ShrinkwrapModelExportInstructions
{
	ShrinkwrapSTLInstructions()
	{
		super("STL");
		extension = ".stl";
	}

	public void SetOutputFile(String file)
	{
		outputFile = file;
	}
}
