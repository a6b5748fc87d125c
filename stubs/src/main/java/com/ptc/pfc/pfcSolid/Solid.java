package com.ptc.pfc.pfcSolid;

import com.ptc.pfc.pfcExceptions.XToolkitGeneralError;
import com.ptc.pfc.pfcModel.Model;
import com.ptc.pfc.pfcSession.Session;

import java.io.File;

/** Stand-in for Creo's J-Link Solid: a part or an assembly, regenerated and shrinkwrapped. */
public class Solid extends Model
{
	protected Solid(Session session, File file, int relationId)
	{
		super(session, file, relationId);
	}

	/** Computes the analysis features of every model in session, this one last. */
	public void Regenerate(RegenInstructions instructions) throws XToolkitGeneralError
	{
		for (Model model : session.ListModels())
			if (model != this && model instanceof Solid)
				((Solid) model).regenerate();
		regenerate();
	}

	/**
	 * Writes the shrinkwrap: into its output file (with the extension of its kind) or as its output model's file,
	 * holding this model's values, in the session's folder.
	 */
	public void ExportShrinkwrap(ShrinkwrapExportInstructions instructions) throws XToolkitGeneralError
	{
		if (instructions.outputFile != null)
			write(session.resolve(instructions.outputFile + instructions.extension),
					"# stand-in Creo shrinkwrap\n" + instructions.describe() + values());
		else if (instructions.outputModel != null)
		{
			for (String line : text().split("\n"))
				instructions.outputModel.apply(line);
			instructions.outputModel.Backup(instructions.outputModel.GetDescr());
		}
		else
			throw new XToolkitGeneralError("The shrinkwrap has no output");
	}
}
