package it.velrotix.textfile.miningrule;

import it.velrotix.textfile.anchor.Anchor;

import java.text.ParseException;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: DefaultScalarParsingRule, the number of the token at the anchor.
 */
public class DefaultScalarParsingRule extends ParsingRule<Double>
{
	public DefaultScalarParsingRule(char decimalSeparator)
	{
		super(decimalSeparator);
	}

	public DefaultScalarParsingRule(XMLElement xml)
	{
		super(xml);
	}

	@Override
	public Double parse(List<String> lines, Anchor.Position at) throws ParseException
	{
		return toDouble(token(lines, at.line, at.column, 0));
	}

	@Override
	public javax.management.openmbean.OpenType<?> getType()
	{
		return javax.management.openmbean.SimpleType.DOUBLE;
	}
}
