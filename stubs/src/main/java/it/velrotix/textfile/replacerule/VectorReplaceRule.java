package it.velrotix.textfile.replacerule;

import it.velrotix.textfile.anchor.Anchor;

import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: VectorReplaceRule, the elements of a vector written in place of tokens from the rule's place
 * (see {@link ReplaceRule}): along the line (RowVectorReplaceRule) or one a line, down the lines below
 * (ColumnVectorReplaceRule).
 */
public abstract class VectorReplaceRule extends ReplaceRule
{
	protected VectorReplaceRule(String name, Anchor anchor, int row, int column, String format)
	{
		super(name, anchor, row, column, format);
	}

	protected VectorReplaceRule(XMLElement xml) throws Exception
	{
		super(xml);
	}

	/** @return where element i goes: {line offset, token offset} */
	protected abstract int[] offset(int i);

	@Override
	public List<Replacement> replacements(int line, Object value)
	{
		double[] vector = (double[]) value;
		List<Replacement> replacements = new ArrayList<Replacement>();
		for (int i = 0; i < vector.length; i++)
		{
			replacements.add(new Replacement(line + offset(i)[0], offset(i)[1], format(vector[i])));
		}
		return replacements;
	}

	/** The elements along the line. */
	public static class RowVectorReplaceRule extends VectorReplaceRule
	{
		public RowVectorReplaceRule(String name, Anchor anchor, int row, int column, String format)
		{
			super(name, anchor, row, column, format);
		}

		public RowVectorReplaceRule(XMLElement xml) throws Exception
		{
			super(xml);
		}

		@Override
		protected int[] offset(int i)
		{
			return new int[] { 0, i };
		}
	}

	/** The elements one a line. */
	public static class ColumnVectorReplaceRule extends VectorReplaceRule
	{
		public ColumnVectorReplaceRule(String name, Anchor anchor, int row, int column, String format)
		{
			super(name, anchor, row, column, format);
		}

		public ColumnVectorReplaceRule(XMLElement xml) throws Exception
		{
			super(xml);
		}

		@Override
		protected int[] offset(int i)
		{
			return new int[] { i, 0 };
		}
	}
}
