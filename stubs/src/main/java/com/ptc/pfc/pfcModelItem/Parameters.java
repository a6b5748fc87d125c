package com.ptc.pfc.pfcModelItem;

/** Stand-in for Creo's J-Link sequence Parameters: a list of Parameter. */
public class Parameters extends java.util.ArrayList<Parameter>
{
	private static final long serialVersionUID = 1L;

	/** @return the number of elements */
	public int getarraysize()
	{
		return size();
	}
}
