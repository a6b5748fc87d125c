/*
 * Static factories giving new descriptors and export instructions tagged with their kind.
 */
package com.ptc.pfc.pfcModel;

import com.ptc.pfc.pfcGeometry.CoordSystem;

/** Stand-in for Creo's J-Link model functions: descriptors and export instructions. */
public class pfcModel
{
	public static ModelDescriptor ModelDescriptor_CreateFromFileName(String fileName)
	{
		return new ModelDescriptor(fileName, null);
	}

	/**
	 * This stub ignores the coordinate system, unlike J-Link, which exports relative to it.
	 */
	public static CoordSysExportInstructions CATIAFacetsExportInstructions_Create(CoordSystem csys)
	{
		return new CoordSysExportInstructions("CATIA facets");
	}

	public static CoordSysExportInstructions InventorExportInstructions_Create(CoordSystem csys)
	{
		return new CoordSysExportInstructions("Inventor");
	}

	public static CoordSysExportInstructions RenderExportInstructions_Create(CoordSystem csys)
	{
		return new CoordSysExportInstructions("render");
	}

	public static CoordSysExportInstructions STLASCIIExportInstructions_Create(CoordSystem csys)
	{
		return new CoordSysExportInstructions("STL ASCII");
	}

	public static CoordSysExportInstructions STLBinaryExportInstructions_Create(CoordSystem csys)
	{
		return new CoordSysExportInstructions("STL binary");
	}

	public static ExportInstructions ModelInfoExportInstructions_Create()
	{
		return new ExportInstructions("model info");
	}

	public static ExportInstructions RelationExportInstructions_Create()
	{
		return new ExportInstructions("relations");
	}

	/** @return a VRML export into that folder */
	public static ExportInstructions VRMLModelExportInstructions_Create(String directory)
	{
		ExportInstructions instructions = new ExportInstructions("VRML");
		instructions.directory = directory;
		return instructions;
	}

	public static CGMFILEExportInstructions CGMFILEExportInstructions_Create(CGMExportType type, CGMScaleType scale)
	{
		return new CGMFILEExportInstructions(type, scale);
	}
}
