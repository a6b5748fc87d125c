package it.velrotix.util.export;

/** Host stand-in: ExportConstants of the workflow platform, the file types the host knows. */
public class ExportConstants
{
	/** A MATLAB script. */
	public static final FileFormat MATLAB_FORMAT = new FileFormat("MATLAB Script (*.m)", "m", null, false);
	/** A workflow project: a zip with the workflow (geometry.xml), its introspection and its nodes' files. */
	public static final FileFormat PRC_FORMAT = new FileFormat("Workflow project (*.prj)", "prj", null, false);
}
