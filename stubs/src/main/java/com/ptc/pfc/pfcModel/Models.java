package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link sequence Models: a list of Model. */
public class Models extends java.util.ArrayList<Model>
{
	private static final long serialVersionUID = 1L;

	/** @return the number of elements */
	public int getarraysize()
	{
		return size();
	}
}
