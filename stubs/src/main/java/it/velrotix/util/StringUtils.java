package it.velrotix.util;

import java.awt.Color;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Host stand-in: StringUtils of the workflow platform, string conversions. */
public class StringUtils
{
	/** @return the colour a text such as "#A0C8F0" or "0xA0C8F0" gives (an RGB number) */
	public static Color getColor(String text)
	{
		return Color.decode(text.trim());
	}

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
			// commas inside an inner [..] (the rows of a matrix) do not split
			String[] items = body.isEmpty() ? new String[0] : body.split(",(?![^\\[]*\\])");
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

	/** @return the text with each single quote doubled, as a single-quoted Matlab/Octave string literal needs */
	public static String escapeString(String text)
	{
		return text.replace("'", "''");
	}

	/** @return the text with the characters HTML gives a meaning (&amp; &lt; &gt; &quot;) written as entities */
	public static String toHTML(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** @return the text padded on the right with blanks to length characters (a longer text as it is) */
	public static String fillWhiteSpaces(String text, int length)
	{
		StringBuilder filled = new StringBuilder(text);
		while (filled.length() < length)
		{
			filled.append(' ');
		}
		return filled.toString();
	}

	/** @return the vector as text: its values between brackets, parted by spaces ("[1.0 2.0]") */
	public static String serializeVector(double[] vector)
	{
		StringBuilder text = new StringBuilder("[");
		for (int i = 0; i < vector.length; i++)
		{
			text.append(i == 0 ? "" : " ").append(vector[i]);
		}
		return text.append(']').toString();
	}

	/** @return the matrix as text: its rows as vectors between brackets ("[[1.0 2.0][3.0 4.0]]") */
	public static String serializeMatrix(double[][] matrix)
	{
		StringBuilder text = new StringBuilder("[");
		for (double[] row : matrix)
		{
			text.append(serializeVector(row));
		}
		return text.append(']').toString();
	}

	/** @return the current date and time in the SimpleDateFormat pattern */
	public static String getDate(String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** @return the milliseconds as hours, minutes, seconds and milliseconds: HH:mm:ss.SSS */
	public static String getTime(long millis)
	{
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}
}
