package com.ptc.pfc.pfcExport;

/** Stand-in for Creo's J-Link GeometryFlags: which geometry a 3D export writes. */
public class GeometryFlags
{
	boolean wireframe, solids, surfaces;

	public void SetAsWireframe(boolean value)
	{
		wireframe = value;
	}

	public void SetAsSolids(boolean value)
	{
		solids = value;
	}

	public void SetAsSurfaces(boolean value)
	{
		surfaces = value;
	}

	/** @return whether any geometry is asked for */
	public boolean any()
	{
		return wireframe || solids || surfaces;
	}

	@Override
	public String toString()
	{
		return (wireframe ? "wireframe " : "") + (solids ? "solids " : "") + (surfaces ? "surfaces" : "");
	}
}
