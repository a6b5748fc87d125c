package com.ptc.pfc.pfcExceptions;

/** Stand-in for Creo's J-Link XToolkitNoLicense: no licence for the session (the stand-in never gives one out: it is never thrown by a successful start). */
public class XToolkitNoLicense extends XToolkitError
{
	private static final long serialVersionUID = 1L;

	public XToolkitNoLicense(String message)
	{
		super(message);
	}
}
