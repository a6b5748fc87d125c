package com.ptc.pfc.pfcShrinkwrap;

import com.ptc.pfc.pfcModel.Model;

/** Stand-in for Creo's J-Link ShrinkwrapFacetedPartInstructions: a faceted part shrinkwrap, written to its output model. */
public class ShrinkwrapFacetedPartInstructions extends ShrinkwrapModelExportInstructions
{
	ShrinkwrapFacetedPartInstructions()
	{
		super("faceted part");
	}

	public void SetOutputModel(Model model)
	{
		outputModel = model;
	}
}
