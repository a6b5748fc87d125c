package com.ptc.pfc.pfcModelItem;

/** Stand-in for Creo's J-Link sequence ModelItems: a list of ModelItem. */
public class ModelItems extends java.util.ArrayList<ModelItem>
{
	private static final long serialVersionUID = 1L;

	/** @return the number of elements */
	public int getarraysize()
	{
		return size();
	}
}
