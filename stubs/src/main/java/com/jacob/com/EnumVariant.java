package com.jacob.com;

import java.util.Iterator;

/**
 * Stand-in for JACOB's EnumVariant: the enumeration of a COM collection, whose stand-in object answers _NewEnum with
 * a java.util.Iterator of its items.
 */
public class EnumVariant
{
	private final Iterator<?> items;

	public EnumVariant(Dispatch collection)
	{
		items = (Iterator<?>) collection.call("_NewEnum", new Object[0]).toJavaObject();
	}

	public boolean hasMoreElements()
	{
		return items.hasNext();
	}

	public Variant nextElement()
	{
		return new Variant(items.next());
	}
}
