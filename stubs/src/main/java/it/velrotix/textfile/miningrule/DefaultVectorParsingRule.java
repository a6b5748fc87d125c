package it.velrotix.textfile.miningrule;

import it.velrotix.textfile.anchor.Anchor;

import java.text.ParseException;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: DefaultVectorParsingRule, size numbers from the token at the anchor: along its line
 * (attribute byrow true), or down its column, one a line (byrow false).
 */
public class DefaultVectorParsingRule extends ParsingRule<double[]>
{
	private final int size;
	private final boolean byRow;

	public DefaultVectorParsingRule(char decimalSeparator, int size, boolean byRow)
	{
		super(decimalSeparator);
		this.size = size;
		this.byRow = byRow;
	}

	public DefaultVectorParsingRule(XMLElement xml)
	{
		super(xml);
		size = xml.getIntAttribute("size", 1);
		byRow = xml.getBooleanAttribute("byrow", true);
	}

	@Override
	protected void writeAttributes(XMLElement xml)
	{
		xml.setIntAttribute("size", size);
		xml.setBooleanAttribute("byrow", byRow);
	}

	@Override
	public double[] parse(List<String> lines, Anchor.Position at) throws ParseException
	{
		double[] values = new double[size];
		int index = at.line < lines.size() ? Anchor.tokenIndex(lines.get(at.line), at.column) : 0;
		for (int i = 0; i < size; i++)
		{
			values[i] = toDouble(byRow ? token(lines, at.line, at.column, i) : token(lines, at.line + i, 0, index));
		}
		return values;
	}

	@Override
	public javax.management.openmbean.OpenType<?> getType()
	{
		return javax.management.openmbean.ArrayType.getPrimitiveArrayType(double[].class);
	}
}
