package com.ptc.pfc.pfcSolid;

import com.ptc.pfc.pfcModel.ExportInstructions;
import com.ptc.pfc.pfcModel.Model;

/** Stand-in for Creo's J-Link ShrinkwrapExportInstructions: a shrinkwrap's output (a file or a model) and settings. */
public class ShrinkwrapExportInstructions extends ExportInstructions
{
	protected String outputFile;
	protected String extension = "";
	protected Model outputModel;

	protected ShrinkwrapExportInstructions(String kind)
	{
		super(kind);
	}
}
