package it.velrotix.textfile.miningrule;

import it.velrotix.textfile.anchor.Anchor;

import java.text.ParseException;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: DefaultStringParsingRule, the token at the anchor as it stands.
 */
public class DefaultStringParsingRule extends ParsingRule<String>
{
	public DefaultStringParsingRule()
	{
		super('.');
	}

	public DefaultStringParsingRule(XMLElement xml)
	{
		super(xml);
	}

	@Override
	public String parse(List<String> lines, Anchor.Position at) throws ParseException
	{
		return token(lines, at.line, at.column, 0);
	}

	@Override
	public javax.management.openmbean.OpenType<?> getType()
	{
		return javax.management.openmbean.SimpleType.STRING;
	}
}
