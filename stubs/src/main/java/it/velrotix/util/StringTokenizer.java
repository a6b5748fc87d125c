package it.velrotix.util;

/** Host stand-in: StringTokenizer of the workflow platform, the JDK's tokenizer (white space between tokens by default). */
public class StringTokenizer extends java.util.StringTokenizer
{
	public StringTokenizer(String text)
	{
		super(text);
	}

	public StringTokenizer(String text, String delimiters)
	{
		super(text, delimiters);
	}
}
