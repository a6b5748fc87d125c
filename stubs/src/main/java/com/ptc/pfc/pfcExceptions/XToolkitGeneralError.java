package com.ptc.pfc.pfcExceptions;

/** Stand-in for Creo's J-Link XToolkitGeneralError: a call the stand-in session refuses. */
public class XToolkitGeneralError extends XToolkitError
{
	private static final long serialVersionUID = 1L;

	public XToolkitGeneralError(String message)
	{
		super(message);
	}
}
