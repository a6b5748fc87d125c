package com.ptc.pfc.pfcShrinkwrap;

import com.ptc.pfc.pfcModel.Model;

/** Stand-in for Creo's J-Link ShrinkwrapSurfaceSubsetInstructions: a surface subset shrinkwrap, written to its output model. */
public class ShrinkwrapSurfaceSubsetInstructions extends ShrinkwrapModelExportInstructions
{
	ShrinkwrapSurfaceSubsetInstructions()
	{
		super("surface subset");
	}

	public void SetOutputModel(Model model)
	{
		outputModel = model;
	}
}
