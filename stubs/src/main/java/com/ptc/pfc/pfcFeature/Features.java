package com.ptc.pfc.pfcFeature;

/** Stand-in for Creo's J-Link sequence Features: a list of Feature. */
public class Features extends java.util.ArrayList<Feature>
{
	private static final long serialVersionUID = 1L;

	/** @return the number of elements */
	public int getarraysize()
	{
		return size();
	}
}
