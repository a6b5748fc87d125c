package com.sun.awt;

import java.awt.Window;

/** Stand-in: AWTUtilities of the old JDKs (gone from Java 17), the window translucency, here through Window.setOpacity. */
public class AWTUtilities
{
	private AWTUtilities()
	{
	}

	/** Sets how opaque the window is, from 0 (invisible) to 1 (opaque). */
	public static void setWindowOpacity(Window window, float opacity)
	{
		window.setOpacity(opacity);
	}
}
