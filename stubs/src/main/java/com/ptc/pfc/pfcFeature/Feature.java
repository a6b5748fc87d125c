package com.ptc.pfc.pfcFeature;

import com.ptc.pfc.pfcModelItem.ModelItem;
import com.ptc.pfc.pfcModelItem.Parameters;

/** Stand-in for Creo's J-Link Feature: an analysis feature of a stand-in model, with its parameters. */
public class Feature extends ModelItem
{
	private final Parameters parameters = new Parameters();

	public Feature(String name)
	{
		super(name);
	}

	/** @return its parameters (the list itself) */
	public Parameters ListParams()
	{
		return parameters;
	}
}
