package com.ptc.pfc.pfcExceptions;

import com.ptc.cipjava.jxthrowable;

/** Stand-in for Creo's J-Link toolkit error: a failed call of the stand-in session, with its message. */
public class XToolkitError extends jxthrowable
{
	private static final long serialVersionUID = 1L;

	public XToolkitError(String message)
	{
		super(message);
	}

	/** @return the message */
	public String GetMessage()
	{
		return getMessage();
	}
}
