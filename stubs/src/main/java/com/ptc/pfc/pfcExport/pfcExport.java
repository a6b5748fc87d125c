/*
 * Static factories for 3D export settings: the flag creators give new objects with every flag off,
 * and each instructions creator gives an export tagged with its format, keeping the configuration
 * and geometry given.
 */
package com.ptc.pfc.pfcExport;

import com.ptc.pfc.pfcModel.ExportInstructions;

/** Stand-in for Creo's J-Link export functions: the 3D export instructions and their flags. */
public class pfcExport
{
	public static GeometryFlags GeometryFlags_Create()
	{
		return new GeometryFlags();
	}

	public static InclusionFlags InclusionFlags_Create()
	{
		return new InclusionFlags();
	}

	public static ExportInstructions NEUTRALFileExportInstructions_Create()
	{
		return new ExportInstructions("neutral");
	}

	public static Export3DInstructions CATIA3DExportInstructions_Create(AssemblyConfiguration configuration,
			GeometryFlags geometry)
	{
		return new Export3DInstructions("CATIA", configuration, geometry);
	}

	public static Export3DInstructions CatiaPart3DExportInstructions_Create(AssemblyConfiguration configuration,
			GeometryFlags geometry)
	{
		return new Export3DInstructions("CATIA part", configuration, geometry);
	}

	public static Export3DInstructions CatiaProduct3DExportInstructions_Create(AssemblyConfiguration configuration,
			GeometryFlags geometry)
	{
		return new Export3DInstructions("CATIA product", configuration, geometry);
	}

	public static Export3DInstructions IGES3DNewExportInstructions_Create(AssemblyConfiguration configuration,
			GeometryFlags geometry)
	{
		return new Export3DInstructions("IGES", configuration, geometry);
	}

	public static Export3DInstructions SET3DExportInstructions_Create(AssemblyConfiguration configuration,
			GeometryFlags geometry)
	{
		return new Export3DInstructions("SET", configuration, geometry);
	}

	public static Export3DInstructions STEP3DExportInstructions_Create(AssemblyConfiguration configuration,
			GeometryFlags geometry)
	{
		return new Export3DInstructions("STEP", configuration, geometry);
	}

	public static Export3DInstructions VDA3DExportInstructions_Create(AssemblyConfiguration configuration,
			GeometryFlags geometry)
	{
		return new Export3DInstructions("VDA", configuration, geometry);
	}

	public static Export3DInstructions ACIS3DExportInstructions_Create(AssemblyConfiguration configuration,
			GeometryFlags geometry)
	{
		return new Export3DInstructions("ACIS", configuration, geometry);
	}
}
