package com.ptc.pfc.pfcModelItem;

/** Stand-in for Creo's J-Link ModelItem: a named item of a stand-in model. */
public class ModelItem
{
	private final String name;

	public ModelItem(String name)
	{
		this.name = name;
	}

	/** @return its name */
	public String GetName()
	{
		return name;
	}
}
