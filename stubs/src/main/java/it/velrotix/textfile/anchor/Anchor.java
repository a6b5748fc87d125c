package it.velrotix.textfile.anchor;

import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;

/**
 * Host stand-in: Anchor, a place in the lines of a text file that a template rule starts from. An anchor
 * but the start of the file is found from its parent anchor (written as its ANCHOR child), so anchors
 * chain. A place is a line (0-based) and a character column (0-based) in it. Tokens are the runs of
 * characters between blanks and the delimiters {@value #DELIMITERS}. Written as
 * &lt;ANCHOR classname="..." ...&gt;&lt;ANCHOR .../&gt;&lt;/ANCHOR&gt;.
 */
public abstract class Anchor
{
	public static final String TAG = "ANCHOR";
	public static final String CLASS_NAME_ATTR = "classname";
	public static final String DELIMITERS = "=;|()[]{}<>\"'";

	private final Anchor parent;

	/** A place in the lines of a file. */
	public static class Position
	{
		public final int line;
		public final int column;

		public Position(int line, int column)
		{
			this.line = line;
			this.column = column;
		}

		@Override
		public String toString()
		{
			return (line + 1) + ":" + (column + 1);
		}
	}

	protected Anchor(Anchor parent)
	{
		this.parent = parent;
	}

	/** Reads the parent from the ANCHOR child, if any. */
	protected Anchor(XMLElement xml) throws Exception
	{
		XMLElement parentXML = xml.getChildByTagName(TAG);
		parent = parentXML == null ? null : getAnchor(parentXML);
	}

	/**
	 * @return the anchor of the class that the classname attribute names, read by its XMLElement constructor
	 */
	public static Anchor getAnchor(XMLElement xml) throws ClassNotFoundException, NoSuchMethodException, java.lang.reflect.InvocationTargetException,
		InstantiationException, IllegalAccessException
	{
		Class<?> type = Class.forName(xml.getStringAttribute(CLASS_NAME_ATTR));
		return (Anchor) type.getConstructor(XMLElement.class).newInstance(xml);
	}

	public Anchor getParent()
	{
		return parent;
	}

	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName(TAG);
		xml.setStringAttribute(CLASS_NAME_ATTR, getClass().getName());
		writeAttributes(xml);
		if (parent != null)
		{
			xml.addChild(parent.toXMLElement());
		}
		return xml;
	}

	/** Writes the anchor's own attributes. */
	protected void writeAttributes(XMLElement xml)
	{
	}

	/**
	 * @return the place of the anchor in lines, null where it is not found
	 */
	public Position locate(List<String> lines)
	{
		Position from = parent == null ? new Position(0, 0) : parent.locate(lines);
		return from == null ? null : locate(lines, from);
	}

	/**
	 * @return the place of the anchor found from the place of its parent, null where it is not found
	 */
	protected abstract Position locate(List<String> lines, Position from);

	/**
	 * @return the tokens of a line as {start, end} column pairs, in order
	 */
	public static List<int[]> tokens(String line)
	{
		List<int[]> tokens = new ArrayList<int[]>();
		int start = -1;
		for (int i = 0; i <= line.length(); i++)
		{
			boolean separator = i == line.length() || Character.isWhitespace(line.charAt(i))
				|| DELIMITERS.indexOf(line.charAt(i)) >= 0;
			if (separator && start >= 0)
			{
				tokens.add(new int[] { start, i });
				start = -1;
			}
			else if (!separator && start < 0)
			{
				start = i;
			}
		}
		return tokens;
	}

	/**
	 * @return the index of the first token of a line that ends after column, the count of tokens if none
	 */
	public static int tokenIndex(String line, int column)
	{
		List<int[]> tokens = tokens(line);
		int index = 0;
		while (index < tokens.size() && tokens.get(index)[1] <= column)
		{
			index++;
		}
		return index;
	}
}
