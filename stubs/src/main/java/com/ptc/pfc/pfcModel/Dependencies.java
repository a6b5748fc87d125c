package com.ptc.pfc.pfcModel;

/** Stand-in for Creo's J-Link sequence Dependencies: a list of Dependency. */
public class Dependencies extends java.util.ArrayList<Dependency>
{
	private static final long serialVersionUID = 1L;

	/** @return the number of elements */
	public int getarraysize()
	{
		return size();
	}
}
