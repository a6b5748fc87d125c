package it.velrotix.util;

import java.lang.reflect.Array;

/** Host stand-in: StringUtils of the workflow platform, string conversions. */
public class StringUtils
{
	/**
	 * Converts a JavaScript literal to a Java value of the given type: an array literal such as
	 * "[1, 2.5]" to an array of the type's component type, a single literal to an int (for int types) or a double.
	 */
	public static Object jscriptStringToJavaObject(String text, Class<?> type)
	{
		String s = text.trim();
		if (type.isArray())
		{
			String body = s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1).trim() : s;
			String[] items = body.isEmpty() ? new String[0] : body.split(",");
			Object array = Array.newInstance(type.getComponentType(), items.length);
			for (int i = 0; i < items.length; i++)
			{
				Array.set(array, i, jscriptStringToJavaObject(items[i], type.getComponentType()));
			}
			return array;
		}
		double d = Double.parseDouble(s);
		if (type == int.class || type == Integer.class)
		{
			return (int) d;
		}
		return d;
	}
}
