package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link ExportType: the kind of an export, by its number. */
public class ExportType
{
	private final int value;

	private ExportType(int value)
	{
		this.value = value;
	}

	/** @return the export type of that number */
	public static ExportType FromInt(int value)
	{
		return new ExportType(value);
	}

	/** @return its number */
	public int getValue()
	{
		return value;
	}
}
