package com.ptc.pfc.pfcExceptions;

/** Stand-in for Creo's J-Link XToolkitRegenerateAgain: a regeneration to run again. */
public class XToolkitRegenerateAgain extends XToolkitError
{
	private static final long serialVersionUID = 1L;

	public XToolkitRegenerateAgain(String message)
	{
		super(message);
	}
}
