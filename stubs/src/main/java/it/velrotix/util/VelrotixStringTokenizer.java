package it.velrotix.util;

import java.util.StringTokenizer;

/** Host stand-in: VelrotixStringTokenizer, a StringTokenizer whose tokens may also be split at blanks. */
public class VelrotixStringTokenizer extends StringTokenizer
{
	/**
	 * @param delimiters the characters that separate tokens (never returned as tokens)
	 * @param blanksDelimit whether blanks separate tokens too
	 */
	public VelrotixStringTokenizer(String text, String delimiters, boolean blanksDelimit)
	{
		super(text, blanksDelimit ? delimiters + " \t\n\r\f" : delimiters);
	}
}
