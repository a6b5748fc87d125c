package it.velrotix.frontier.util;

import java.util.Properties;

/** Host stand-in: Registry, the settings store a plug-in reads its defaults from and saves them to: plain properties. */
public class Registry extends Properties
{
	private static final long serialVersionUID = 1L;
}
