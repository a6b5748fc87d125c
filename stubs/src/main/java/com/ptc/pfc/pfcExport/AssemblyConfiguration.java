package com.ptc.pfc.pfcExport;

/** Stand-in for Creo's J-Link enumeration AssemblyConfiguration: how an assembly is written by a 3D export. */
public enum AssemblyConfiguration
{
	EXPORT_ASM_FLAT_FILE, EXPORT_ASM_SINGLE_FILE, EXPORT_ASM_MULTI_FILES, EXPORT_ASM_ASSEMBLY_PARTS;

	/** @return the constant of that value (its position) */
	public static AssemblyConfiguration FromInt(int value)
	{
		return values()[value];
	}

	/** @return the constant's value (its position) */
	public int getValue()
	{
		return ordinal();
	}
}
