package com.ptc.pfc.pfcShrinkwrap;

import com.ptc.pfc.pfcModel.Model;

/** Stand-in for Creo's J-Link shrinkwrap functions: the instructions of each kind, with their output. */
public class pfcShrinkwrap
{
	public static ShrinkwrapSurfaceSubsetInstructions ShrinkwrapSurfaceSubsetInstructions_Create(Model output)
	{
		ShrinkwrapSurfaceSubsetInstructions instructions = new ShrinkwrapSurfaceSubsetInstructions();
		instructions.SetOutputModel(output);
		return instructions;
	}

	public static ShrinkwrapFacetedPartInstructions ShrinkwrapFacetedPartInstructions_Create(Model output,
			boolean lightweight)
	{
		ShrinkwrapFacetedPartInstructions instructions = new ShrinkwrapFacetedPartInstructions();
		instructions.SetOutputModel(output);
		instructions.set("lightweight", lightweight);
		return instructions;
	}

	public static ShrinkwrapSTLInstructions ShrinkwrapSTLInstructions_Create(String output)
	{
		ShrinkwrapSTLInstructions instructions = new ShrinkwrapSTLInstructions();
		instructions.SetOutputFile(output);
		return instructions;
	}

	public static ShrinkwrapVRMLInstructions ShrinkwrapVRMLInstructions_Create(String output)
	{
		ShrinkwrapVRMLInstructions instructions = new ShrinkwrapVRMLInstructions();
		instructions.SetOutputFile(output);
		return instructions;
	}

	public static ShrinkwrapMergedSolidInstructions ShrinkwrapMergedSolidInstructions_Create(Model output)
	{
		ShrinkwrapMergedSolidInstructions instructions = new ShrinkwrapMergedSolidInstructions();
		instructions.SetOutputModel(output);
		return instructions;
	}
}
