package com.ptc.pfc.pfcExport;

/** Stand-in for Creo's J-Link InclusionFlags: which entities a 3D export includes. */
public class InclusionFlags
{
	private boolean datums, blanked, faceted;

	public void SetIncludeDatums(boolean value)
	{
		datums = value;
	}

	public void SetIncludeBlanked(boolean value)
	{
		blanked = value;
	}

	public void SetIncludeFaceted(boolean value)
	{
		faceted = value;
	}

	@Override
	public String toString()
	{
		return (datums ? "datums " : "") + (blanked ? "blanked " : "") + (faceted ? "faceted" : "");
	}
}
