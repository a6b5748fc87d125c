package com.ptc.pfc.pfcModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Creo's J-Link ExportInstructions: the kind of an export and its settings, which the stand-in
 * export writes into its file.
 */
public class ExportInstructions
{
	private final String kind;
	private final Map<String, Object> settings = new LinkedHashMap<String, Object>();
	/** the folder that a VRML export writes into, else null */
	String directory;

	public ExportInstructions(String kind)
	{
		this.kind = kind;
	}

	/** Keeps a setting, written into the export. */
	public void set(String name, Object value)
	{
		settings.put(name, value);
	}

	/** @return the kind and settings, one a line */
	public String describe()
	{
		StringBuilder text = new StringBuilder("export " + kind + "\n");
		for (Map.Entry<String, Object> setting : settings.entrySet())
			text.append(setting.getKey()).append(" = ").append(setting.getValue()).append('\n');
		return text.toString();
	}
}
