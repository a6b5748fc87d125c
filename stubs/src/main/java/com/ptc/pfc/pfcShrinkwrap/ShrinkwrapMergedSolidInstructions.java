package com.ptc.pfc.pfcShrinkwrap;

import com.ptc.pfc.pfcModel.Model;

/** Stand-in for Creo's J-Link ShrinkwrapMergedSolidInstructions: a merged solid shrinkwrap, written to its output model. */
public class ShrinkwrapMergedSolidInstructions extends ShrinkwrapModelExportInstructions
{
	ShrinkwrapMergedSolidInstructions()
	{
		super("merged solid");
	}

	public void SetOutputModel(Model model)
	{
		outputModel = model;
	}
}
