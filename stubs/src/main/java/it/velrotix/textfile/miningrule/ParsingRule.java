package it.velrotix.textfile.miningrule;

import it.velrotix.textfile.anchor.Anchor;

import java.text.ParseException;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: ParsingRule, how a value is read at the place of a mining rule's anchor. Numbers are read
 * with a decimal separator (attribute decimalseparator, the character's code). Written as
 * &lt;PARSINGRULE classname="..." decimalseparator="46" .../&gt;.
 * @param <T> the class of the value read
 */
public abstract class ParsingRule<T>
{
	public static final String TAG = "PARSINGRULE";

	private final char decimalSeparator;

	protected ParsingRule(char decimalSeparator)
	{
		this.decimalSeparator = decimalSeparator;
	}

	protected ParsingRule(XMLElement xml)
	{
		this((char) xml.getIntAttribute("decimalseparator", '.'));
	}

	/**
	 * @return the rule of the class that the classname attribute names, read by its XMLElement constructor
	 */
	public static ParsingRule<?> getParsingRule(XMLElement xml) throws Exception
	{
		Class<?> type = Class.forName(xml.getStringAttribute(Anchor.CLASS_NAME_ATTR));
		return (ParsingRule<?>) type.getConstructor(XMLElement.class).newInstance(xml);
	}

	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName(TAG);
		xml.setStringAttribute(Anchor.CLASS_NAME_ATTR, getClass().getName());
		xml.setIntAttribute("decimalseparator", decimalSeparator);
		writeAttributes(xml);
		return xml;
	}

	/** @return the open type of the values the rule reads */
	public abstract javax.management.openmbean.OpenType<?> getType();

	/** Writes the rule's own attributes. */
	protected void writeAttributes(XMLElement xml)
	{
	}

	/**
	 * @return the value read at a place of lines
	 * @throws ParseException where the tokens are missing or are no numbers
	 */
	public abstract T parse(List<String> lines, Anchor.Position at) throws ParseException;

	/**
	 * @return the index-th token (from 0) of a line, counted from the token at or after column
	 * @throws ParseException where the line or the token is missing
	 */
	protected static String token(List<String> lines, int line, int column, int index) throws ParseException
	{
		if (line >= lines.size())
		{
			throw new ParseException("No line " + (line + 1), 0);
		}
		String text = lines.get(line);
		List<int[]> tokens = Anchor.tokens(text);
		int i = Anchor.tokenIndex(text, column) + index;
		if (i >= tokens.size())
		{
			throw new ParseException("No token " + (i + 1) + " on line " + (line + 1), column);
		}
		return text.substring(tokens.get(i)[0], tokens.get(i)[1]);
	}

	/**
	 * @return the number a token writes with the rule's decimal separator (Fortran's D exponents too)
	 * @throws ParseException where it is no number
	 */
	protected double toDouble(String token) throws ParseException
	{
		try
		{
			return Double.parseDouble(token.replace(decimalSeparator, '.').replace('D', 'E').replace('d', 'e'));
		}
		catch (NumberFormatException ex)
		{
			throw new ParseException("Not a number: " + token, 0);
		}
	}
}
