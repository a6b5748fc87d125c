package it.velrotix.textfile.miningrule;

import it.velrotix.textfile.anchor.Anchor;

import java.text.ParseException;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: DefaultMatrixParsingRule, a block of rows x columns numbers: row i is line i below the
 * anchor's, from the token in the anchor's column on.
 */
public class DefaultMatrixParsingRule extends ParsingRule<double[][]>
{
	private final int rows;
	private final int columns;

	public DefaultMatrixParsingRule(char decimalSeparator, int rows, int columns)
	{
		super(decimalSeparator);
		this.rows = rows;
		this.columns = columns;
	}

	public DefaultMatrixParsingRule(XMLElement xml)
	{
		super(xml);
		rows = xml.getIntAttribute("rows", 1);
		columns = xml.getIntAttribute("columns", 1);
	}

	@Override
	protected void writeAttributes(XMLElement xml)
	{
		xml.setIntAttribute("rows", rows);
		xml.setIntAttribute("columns", columns);
	}

	@Override
	public double[][] parse(List<String> lines, Anchor.Position at) throws ParseException
	{
		double[][] values = new double[rows][columns];
		int index = at.line < lines.size() ? Anchor.tokenIndex(lines.get(at.line), at.column) : 0;
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				values[i][j] = toDouble(token(lines, at.line + i, 0, index + j));
			}
		}
		return values;
	}

	@Override
	public javax.management.openmbean.OpenType<?> getType()
	{
		return javax.management.openmbean.ArrayType.getPrimitiveArrayType(double[][].class);
	}
}
