package com.ptc.pfc.pfcExport;

import com.ptc.pfc.pfcModel.ExportInstructions;
import com.ptc.pfc.pfcSelect.Selection;

/** Stand-in for Creo's J-Link Export3DInstructions: a 3D export (IGES, STEP, SET, VDA, CATIA, ACIS). */
public class Export3DInstructions extends ExportInstructions
{
	private final AssemblyConfiguration configuration;
	private final GeometryFlags geometry;

	Export3DInstructions(String kind, AssemblyConfiguration configuration, GeometryFlags geometry)
	{
		super(kind);
		this.configuration = configuration;
		this.geometry = geometry;
		set("configuration", configuration);
		set("geometry", geometry);
	}

	public AssemblyConfiguration GetConfiguration()
	{
		return configuration;
	}

	public GeometryFlags GetGeometry()
	{
		return geometry;
	}

	public void SetIncludedEntities(InclusionFlags flags)
	{
		set("included", flags);
	}

	/** Sets the coordinate system the geometry is written in (null: the model's default). */
	public void SetReferenceSystem(Selection system)
	{
		set("coordinate system", system == null ? "default" : system);
	}

	/** The stand-in has no layers: only null (no layer options) is taken. */
	public void SetLayerOptions(Object options)
	{
		if (options != null)
			throw new IllegalArgumentException("no layers here");
	}
}
