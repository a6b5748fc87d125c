package it.velrotix.util;

import nanoxml.XMLElement;

/** Host stand-in: XMLProperties, settings kept as {@code <PROPERTY name=".." value=".."/>} children of an element. */
public final class XMLProperties
{
	private XMLProperties()
	{
	}

	/** @return the value of the property of that name, or the default when the element or the property is missing */
	public static String getStringValueFromElement(XMLElement element, String name, String defaultValue)
	{
		if (element != null)
		{
			for (XMLElement child : element.getChildrenByTagName("PROPERTY"))
			{
				if (name.equals(child.getStringAttribute("name")))
				{
					return child.getStringAttribute("value", defaultValue);
				}
			}
		}
		return defaultValue;
	}

	public static boolean getBooleanValueFromElement(XMLElement element, String name, boolean defaultValue)
	{
		return Boolean.parseBoolean(getStringValueFromElement(element, name, String.valueOf(defaultValue)));
	}

	public static int getIntValueFromElement(XMLElement element, String name, int defaultValue)
	{
		return Integer.parseInt(getStringValueFromElement(element, name, String.valueOf(defaultValue)).trim());
	}
}
