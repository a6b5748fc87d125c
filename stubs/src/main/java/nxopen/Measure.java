package nxopen;

import nxopen.features.Feature;

/** Stand-in for NX Open's Measure: the owner of an expression line marked {@code feature=MEASURE}. */
public class Measure extends Feature
{
	public Measure(String type)
	{
		super(type);
	}
}
