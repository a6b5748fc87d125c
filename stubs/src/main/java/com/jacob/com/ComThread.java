package com.jacob.com;

import it.velrotix.activex.ActiveXObjectBuilderFactory;

/** Stand-in for JACOB's ComThread: joins the calling thread to COM, through the host's COM bridge. */
public class ComThread
{
	/** Joins the calling thread to a single-threaded apartment. */
	public static void InitSTA()
	{
		ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
	}
}
