package it.velrotix.textfile.replacerule;

import it.velrotix.textfile.anchor.Anchor;

import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: MatrixReplaceRule, the elements of a matrix written in place of tokens from the rule's place
 * (see {@link ReplaceRule}): a row of the matrix a line (RowMatrixReplaceRule) or a column of it a line
 * (ColumnMatrixReplaceRule).
 */
public abstract class MatrixReplaceRule extends ReplaceRule
{
	protected MatrixReplaceRule(String name, Anchor anchor, int row, int column, String format)
	{
		super(name, anchor, row, column, format);
	}

	protected MatrixReplaceRule(XMLElement xml) throws Exception
	{
		super(xml);
	}

	/** @return whether a column of the matrix goes on a line */
	protected abstract boolean byColumn();

	@Override
	public List<Replacement> replacements(int line, Object value)
	{
		double[][] matrix = (double[][]) value;
		List<Replacement> replacements = new ArrayList<Replacement>();
		for (int i = 0; i < matrix.length; i++)
		{
			for (int j = 0; j < matrix[i].length; j++)
			{
				replacements.add(byColumn() ? new Replacement(line + j, i, format(matrix[i][j]))
					: new Replacement(line + i, j, format(matrix[i][j])));
			}
		}
		return replacements;
	}

	/** A row of the matrix a line. */
	public static class RowMatrixReplaceRule extends MatrixReplaceRule
	{
		public RowMatrixReplaceRule(String name, Anchor anchor, int row, int column, String format)
		{
			super(name, anchor, row, column, format);
		}

		public RowMatrixReplaceRule(XMLElement xml) throws Exception
		{
			super(xml);
		}

		@Override
		protected boolean byColumn()
		{
			return false;
		}
	}

	/** A column of the matrix a line. */
	public static class ColumnMatrixReplaceRule extends MatrixReplaceRule
	{
		public ColumnMatrixReplaceRule(String name, Anchor anchor, int row, int column, String format)
		{
			super(name, anchor, row, column, format);
		}

		public ColumnMatrixReplaceRule(XMLElement xml) throws Exception
		{
			super(xml);
		}

		@Override
		protected boolean byColumn()
		{
			return true;
		}
	}
}
