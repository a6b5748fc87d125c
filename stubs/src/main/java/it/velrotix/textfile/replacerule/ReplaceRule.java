package it.velrotix.textfile.replacerule;

import it.velrotix.textfile.anchor.Anchor;
import it.velrotix.textfile.anchor.StartOfFileAnchor;

import java.util.List;
import java.util.Locale;

import nanoxml.XMLElement;

/**
 * Host stand-in: ReplaceRule, where the value of a variable goes in a text template. The rule's place is found
 * from its anchor (the start of the file when it has none) as a RelativeAnchor finds it: row lines below, the
 * column-th (from 0) token at or after the anchor's column on the anchor's line, of the whole line otherwise.
 * The value replaces the token there (a vector or matrix: the tokens from there, as the subclass lays them
 * out), numbers written with the rule's format (a String.format pattern) or as Java writes a double. Tokens are
 * those of {@link Anchor#tokens(String)}. Written as &lt;REPLACERULE ruleclassname="..." name="..." row=""
 * column="" format=""&gt;&lt;ANCHOR .../&gt;&lt;/REPLACERULE&gt;.
 */
public abstract class ReplaceRule
{
	public static final String TAG = "REPLACERULE";
	public static final String CLASS_NAME_ATTR = "ruleclassname";

	private String name;
	private final Anchor anchor;
	private final int row;
	private final int column;
	private final String format;
	private String fileName;

	/** One token to replace: the skip-th (from 0) token at or after column of line (or after the anchor's column). */
	public static class Replacement
	{
		public final int line;
		public final int skip;
		public final String text;

		public Replacement(int line, int skip, String text)
		{
			this.line = line;
			this.skip = skip;
			this.text = text;
		}
	}

	protected ReplaceRule(String name, Anchor anchor, int row, int column, String format)
	{
		this.name = name;
		this.anchor = anchor;
		this.row = row;
		this.column = column;
		this.format = format;
	}

	protected ReplaceRule(XMLElement xml) throws ClassNotFoundException, NoSuchMethodException, java.lang.reflect.InvocationTargetException,
		InstantiationException, IllegalAccessException
	{
		name = xml.getStringAttribute("name", "");
		XMLElement anchorXML = xml.getChildByTagName(Anchor.TAG);
		anchor = anchorXML == null ? null : Anchor.getAnchor(anchorXML);
		row = xml.getIntAttribute("row", 0);
		column = xml.getIntAttribute("column", 0);
		format = xml.getStringAttribute("format", null);
		fileName = xml.getStringAttribute("filename", null);
	}

	/** @return the rule of the class that the ruleclassname attribute names, read by its XMLElement constructor */
	public static ReplaceRule getReplaceRule(XMLElement xml) throws ClassNotFoundException, NoSuchMethodException,
		java.lang.reflect.InvocationTargetException, IllegalAccessException, InstantiationException
	{
		Class<?> type = Class.forName(xml.getStringAttribute(CLASS_NAME_ATTR));
		return (ReplaceRule) type.getConstructor(XMLElement.class).newInstance(xml);
	}

	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName(TAG);
		xml.setStringAttribute(CLASS_NAME_ATTR, getClass().getName());
		xml.setStringAttribute("name", name);
		xml.setIntAttribute("row", row);
		xml.setIntAttribute("column", column);
		if (format != null)
		{
			xml.setStringAttribute("format", format);
		}
		if (fileName != null)
		{
			xml.setStringAttribute("filename", fileName);
		}
		if (anchor != null)
		{
			xml.addChild(anchor.toXMLElement());
		}
		return xml;
	}

	/** @return the name of the template file the rule was set on, null where not set */
	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the place of the rule's first token in the lines: {line, index of the first token at or after the
	 * anchor's column}, null where it is not found
	 */
	public int[] locate(List<String> lines)
	{
		Anchor.Position from = (anchor == null ? new StartOfFileAnchor() : anchor).locate(lines);
		if (from == null || from.line + row >= lines.size())
		{
			return null;
		}
		int line = from.line + row;
		return new int[] { line, (row == 0 ? Anchor.tokenIndex(lines.get(line), from.column) : 0) + column };
	}

	/**
	 * @param line the line of the rule's place
	 * @param value the variable's value
	 * @return the tokens that the value replaces, skips counted from the rule's token on each line
	 */
	public abstract List<Replacement> replacements(int line, Object value);

	/** @return the number or text as the rule writes it */
	protected String format(Object value)
	{
		if (value instanceof Number)
		{
			double number = ((Number) value).doubleValue();
			return format == null ? String.valueOf(number) : String.format(Locale.ROOT, format, number);
		}
		return format == null ? String.valueOf(value) : String.format(Locale.ROOT, format, value);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " " + name + " (" + (anchor == null ? "start of file" : anchor) + ", +" + row
			+ " lines, +" + column + " tokens)";
	}
}
