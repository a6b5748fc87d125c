package com.ptc.cipjava;

/** Stand-in for Creo's J-Link base exception: what every call of the stand-in API may throw. */
public class jxthrowable extends Exception
{
	private static final long serialVersionUID = 1L;

	public jxthrowable(String message)
	{
		super(message);
	}
}
