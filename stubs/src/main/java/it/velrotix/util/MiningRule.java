package it.velrotix.util;

import nanoxml.XMLElement;

/**
 * Host stand-in: MiningRule, where one number of a text file is found (see {@link OutputFileExtract}). The
 * rule belongs to a variable (the data node id and name, and the element index of an array, -1 for a
 * scalar) and is one of three kinds:
 * <ul>
 * <li>absolute: the number is token col (1-based) of line row (1-based);</li>
 * <li>relative: the number lies row lines below the ocr-th whole-token occurrence of an anchor string and
 * col tokens from it (from its last token on the anchor's own line, from its first token on a later line);</li>
 * <li>block: as relative, the anchor being the tagOcr-th occurrence of tag after the ocr-th occurrence of a
 * block string.</li>
 * </ul>
 * Written as &lt;RULE id="" name="" index="" type="absolute|relative|block" row="" col="" string="" ocr=""
 * tag="" tagocr=""/&gt;.
 */
public class MiningRule
{
	private static final String ABSOLUTE = "absolute";
	private static final String RELATIVE = "relative";
	private static final String BLOCK = "block";

	private final int id;
	private String varName;
	private final int varIndex;
	private final String type;
	final String string;
	final int ocr;
	private String tag;
	int tagOcr;
	private int row;
	private int col;

	private MiningRule(int id, String varName, int varIndex, String type, String string, int ocr, String tag, int tagOcr,
		int row, int col)
	{
		this.id = id;
		this.varName = varName;
		this.varIndex = varIndex;
		this.type = type;
		this.string = string;
		this.ocr = ocr;
		this.tag = tag;
		this.tagOcr = tagOcr;
		this.row = row;
		this.col = col;
	}

	/** An absolute rule of a scalar. */
	public MiningRule(int id, String varName, int row, int col)
	{
		this(id, varName, -1, row, col);
	}

	/** An absolute rule of an array element. */
	public MiningRule(int id, String varName, int varIndex, int row, int col)
	{
		this(id, varName, varIndex, ABSOLUTE, null, 0, null, 0, row, col);
	}

	/** A relative rule of a scalar. */
	public MiningRule(int id, String varName, String string, int ocr, int row, int col)
	{
		this(id, varName, -1, string, ocr, row, col);
	}

	/** A relative rule of an array element. */
	public MiningRule(int id, String varName, int varIndex, String string, int ocr, int row, int col)
	{
		this(id, varName, varIndex, RELATIVE, string, ocr, null, 0, row, col);
	}

	/** A block rule of a scalar. */
	public MiningRule(int id, String varName, String block, int blockOcr, String tag, int tagOcr, int row, int col)
	{
		this(id, varName, -1, block, blockOcr, tag, tagOcr, row, col);
	}

	/** A block rule of an array element. */
	public MiningRule(int id, String varName, int varIndex, String block, int blockOcr, String tag, int tagOcr, int row,
		int col)
	{
		this(id, varName, varIndex, BLOCK, block, blockOcr, tag, tagOcr, row, col);
	}

	/**
	 * Reads what {@link #toXMLElement()} writes.
	 * @throws IllegalArgumentException if the type is none of the three kinds
	 */
	public MiningRule(XMLElement xml) throws IllegalArgumentException
	{
		this(xml.getIntAttribute("id", -1), xml.getStringAttribute("name"), xml.getIntAttribute("index", -1),
			xml.getStringAttribute("type"), xml.getStringAttribute("string"), xml.getIntAttribute("ocr", 0),
			xml.getStringAttribute("tag"), xml.getIntAttribute("tagocr", 0), xml.getIntAttribute("row", 0),
			xml.getIntAttribute("col", 0));
		if (!ABSOLUTE.equals(type) && !RELATIVE.equals(type) && !BLOCK.equals(type))
		{
			throw new IllegalArgumentException("Unknown mining rule type: " + type);
		}
	}

	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName("RULE");
		xml.setIntAttribute("id", id);
		xml.setStringAttribute("name", varName);
		xml.setIntAttribute("index", varIndex);
		xml.setStringAttribute("type", type);
		xml.setIntAttribute("row", row);
		xml.setIntAttribute("col", col);
		if (!ABSOLUTE.equals(type))
		{
			xml.setStringAttribute("string", string);
			xml.setIntAttribute("ocr", ocr);
		}
		if (BLOCK.equals(type))
		{
			xml.setStringAttribute("tag", tag);
			xml.setIntAttribute("tagocr", tagOcr);
		}
		return xml;
	}

	/** @return the id of the data node the rule fills */
	public int getID()
	{
		return id;
	}

	public String getVarName()
	{
		return varName;
	}

	public void setVarName(String varName)
	{
		this.varName = varName;
	}

	/** @return the element index, -1 for a scalar */
	public int getVarIndex()
	{
		return varIndex;
	}

	/** @return the name, with "[index]" for an array element: the key of the value extracted */
	public String getExtendedVarName()
	{
		return varIndex < 0 ? varName : varName + "[" + varIndex + "]";
	}

	public boolean isRelative()
	{
		return RELATIVE.equals(type);
	}

	public boolean isBlock()
	{
		return BLOCK.equals(type);
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public int getCol()
	{
		return col;
	}

	public void setCol(int col)
	{
		this.col = col;
	}

	/** @return the tag of a block rule, null until chosen */
	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public void setTagOcr(int tagOcr)
	{
		this.tagOcr = tagOcr;
	}

	/**
	 * @return whether the rule is complete: a variable name; an absolute rule has row and col from 1; a
	 *         relative or block rule has its strings and occurrences (from 1), a row from 0 and an offset
	 *         (row and col not both 0)
	 */
	public boolean isLegal()
	{
		if (varName == null)
		{
			return false;
		}
		if (ABSOLUTE.equals(type))
		{
			return row >= 1 && col >= 1;
		}
		boolean anchor = string != null && !string.isEmpty() && ocr >= 1
			&& (RELATIVE.equals(type) || tag != null && !tag.isEmpty() && tagOcr >= 1);
		return anchor && row >= 0 && (row != 0 || col != 0);
	}

	@Override
	public String toString()
	{
		if (ABSOLUTE.equals(type))
		{
			return "line " + row + ", column " + col;
		}
		String anchor = "\"" + string + "\" #" + ocr + (BLOCK.equals(type) ? " / \"" + tag + "\" #" + tagOcr : "");
		return anchor + ", +" + row + " lines, " + col + " columns";
	}
}
