package nanoxml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Host stand-in: the host's extended NanoXML element. A name, attributes kept in insertion order,
 * child elements and text content; parses XML text and writes it back with toString().
 */
public class XMLElement
{
	private String name;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private final ArrayList<XMLElement> children = new ArrayList<XMLElement>();
	private String content;

	public XMLElement()
	{
	}

	/** An element with that tag name. */
	public XMLElement(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** @return the text of an element without children, or null */
	public String getContent()
	{
		return content;
	}

	/** Sets the text of the element; null for none. */
	public void setContent(String content)
	{
		this.content = content;
	}

	/** @return a copy of the child list, so children may be removed while iterating it */
	public Vector<XMLElement> getChildren()
	{
		return new Vector<XMLElement>(children);
	}

	/** @return the number of child elements */
	public int countChildren()
	{
		return children.size();
	}

	/** @return the children with the given tag name, in document order */
	public ArrayList<XMLElement> getChildrenByTagName(String tag)
	{
		ArrayList<XMLElement> result = new ArrayList<XMLElement>();
		for (XMLElement child : children)
		{
			if (tag.equals(child.name))
			{
				result.add(child);
			}
		}
		return result;
	}

	/** @return the elements below this one (children, their children...) with the given tag name, in document order */
	public ArrayList<XMLElement> getAllChildrenByTagName(String tag)
	{
		ArrayList<XMLElement> result = new ArrayList<XMLElement>();
		for (XMLElement child : children)
		{
			if (tag.equals(child.name))
			{
				result.add(child);
			}
			result.addAll(child.getAllChildrenByTagName(tag));
		}
		return result;
	}

	/** @return the first child with the given tag name, or null */
	public XMLElement getChildByTagName(String tag)
	{
		ArrayList<XMLElement> found = getChildrenByTagName(tag);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the first child whose attribute has the given value, or null */
	public XMLElement getChildbyAttributeValue(String attribute, String value)
	{
		for (XMLElement child : getChildren())
		{
			if (value != null && value.equals(child.getStringAttribute(attribute)))
			{
				return child;
			}
		}
		return null;
	}

	/** @return the first child of that tag whose attribute has the given value, or null */
	public XMLElement getChildbyAttributeValue(String tag, String attribute, String value)
	{
		for (XMLElement child : getChildrenByTagName(tag))
		{
			if (value != null && value.equals(child.getStringAttribute(attribute)))
			{
				return child;
			}
		}
		return null;
	}

	/** @return the children with the given tag name, in document order */
	public Enumeration<XMLElement> enumerateChildrenByTagName(String tag)
	{
		return Collections.enumeration(getChildrenByTagName(tag));
	}

	/** @return the children in document order */
	public Enumeration<XMLElement> enumerateChildren()
	{
		return Collections.enumeration(getChildren());
	}

	public void addChild(XMLElement child)
	{
		children.add(child);
	}

	public void removeChild(XMLElement child)
	{
		children.remove(child);
	}

	/** Takes out every child element. */
	public void removeChildren()
	{
		children.clear();
	}

	/** Removes every element below this one with the given tag name from its parent. */
	public void removeChildrenFromParent(String tag)
	{
		children.removeIf(child -> tag.equals(child.name));
		for (XMLElement child : children)
		{
			child.removeChildrenFromParent(tag);
		}
	}

	public Enumeration<String> enumerateAttributeNames()
	{
		return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
	}

	public Object getAttribute(String attr)
	{
		return attributes.get(attr);
	}

	/** @return the attribute's value, or the default when it is absent */
	public Object getAttribute(String attr, Object defaultValue)
	{
		return attributes.getOrDefault(attr, defaultValue);
	}

	/** Stores the value; a null value removes the attribute. */
	public void setAttribute(String attr, Object value)
	{
		if (value == null)
		{
			attributes.remove(attr);
		}
		else
		{
			attributes.put(attr, value);
		}
	}

	public void removeAttribute(String attr)
	{
		attributes.remove(attr);
	}

	public String getStringAttribute(String attr)
	{
		return getStringAttribute(attr, null);
	}

	public String getStringAttribute(String attr, String defaultValue)
	{
		Object value = attributes.get(attr);
		return value == null ? defaultValue : value.toString();
	}

	public void setStringAttribute(String attr, String value)
	{
		setAttribute(attr, value);
	}

	/** Writes the strings as the element's children, one &lt;V v="text"/&gt; each, in order. */
	public void setVector(String[] values)
	{
		for (String value : values)
		{
			XMLElement item = new XMLElement("V");
			item.setStringAttribute("v", value);
			addChild(item);
		}
	}

	/** Writes the numbers as {@link #setVector(String[])} writes strings. */
	public void setVector(double[] values)
	{
		String[] texts = new String[values.length];
		for (int i = 0; i < values.length; i++)
		{
			texts[i] = Double.toString(values[i]);
		}
		setVector(texts);
	}

	/** @return the strings that {@link #setVector(String[])} wrote, or defaultValue when there are none */
	public String[] getStringVector(String[] defaultValue)
	{
		ArrayList<XMLElement> items = getChildrenByTagName("V");
		if (items.isEmpty())
		{
			return defaultValue;
		}
		String[] values = new String[items.size()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = items.get(i).getStringAttribute("v");
		}
		return values;
	}

	/** @return the numbers that {@link #setVector(double[])} wrote, or defaultValue when there are none */
	public double[] getVector(double[] defaultValue)
	{
		String[] texts = getStringVector(null);
		if (texts == null)
		{
			return defaultValue;
		}
		double[] values = new double[texts.length];
		for (int i = 0; i < texts.length; i++)
		{
			values[i] = Double.parseDouble(texts[i]);
		}
		return values;
	}

	/** @return the attribute as an integer, 0 when it is missing */
	public int getIntAttribute(String attr)
	{
		return getIntAttribute(attr, 0);
	}

	/** @throws XMLParseException if the attribute is not an integer */
	public int getIntAttribute(String attr, int defaultValue)
	{
		String value = getStringAttribute(attr);
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException ex)
		{
			throw new XMLParseException("Attribute " + attr + " of " + name + " is not an integer: " + value);
		}
	}

	public void setIntAttribute(String attr, int value)
	{
		setAttribute(attr, Integer.toString(value));
	}

	/** @throws XMLParseException if the attribute is not a number */
	public double getDoubleAttribute(String attr, double defaultValue)
	{
		String value = getStringAttribute(attr);
		try
		{
			return value == null ? defaultValue : Double.parseDouble(value.trim());
		}
		catch (NumberFormatException ex)
		{
			throw new XMLParseException("Attribute " + attr + " of " + name + " is not a number: " + value);
		}
	}

	public void setDoubleAttribute(String attr, double value)
	{
		setAttribute(attr, Double.toString(value));
	}

	/** @throws XMLParseException if the attribute is not a long */
	public long getLongAttribute(String attr, long defaultValue)
	{
		String value = getStringAttribute(attr);
		try
		{
			return value == null ? defaultValue : Long.parseLong(value.trim());
		}
		catch (NumberFormatException ex)
		{
			throw new XMLParseException("Attribute " + attr + " of " + name + " is not a long: " + value);
		}
	}

	/** @throws XMLParseException if the attribute is missing or not a long */
	public long getLongAttribute(String attr)
	{
		if (getStringAttribute(attr) == null)
		{
			throw new XMLParseException("Attribute " + attr + " of " + name + " is missing");
		}
		return getLongAttribute(attr, 0L);
	}

	/** @return the attribute as an Integer, the default when it is absent */
	public Integer getIntegerAttribute(String attr, Integer defaultValue)
	{
		return getStringAttribute(attr) == null ? defaultValue : Integer.valueOf((int) getLongAttribute(attr, 0L));
	}

	public void setLongAttribute(String attr, long value)
	{
		setAttribute(attr, Long.toString(value));
	}

	/** @throws XMLParseException if the attribute is neither true nor false */
	public boolean getBooleanAttribute(String attr, boolean defaultValue)
	{
		String value = getStringAttribute(attr);
		if (value == null)
		{
			return defaultValue;
		}
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
		{
			return Boolean.parseBoolean(value);
		}
		throw new XMLParseException("Attribute " + attr + " of " + name + " is not a boolean: " + value);
	}

	/**
	 * @return true when the attribute is the true value, false when it is the false value, the default when absent
	 * @throws XMLParseException when it is neither
	 */
	public boolean getBooleanAttribute(String attr, String trueValue, String falseValue, boolean defaultValue)
	{
		String value = getStringAttribute(attr);
		if (value == null)
		{
			return defaultValue;
		}
		if (value.equals(trueValue) || value.equals(falseValue))
		{
			return value.equals(trueValue);
		}
		throw new XMLParseException("Attribute " + attr + " of " + name + " is not " + trueValue + " or " + falseValue + ": " + value);
	}

	public void setBooleanAttribute(String attr, boolean value)
	{
		setAttribute(attr, Boolean.toString(value));
	}

	/** @throws XMLParseException if the attribute is not a constant name of the enum */
	public <E extends Enum<E>> E getEnumAttribute(Class<E> type, String attr, E defaultValue)
	{
		String value = getStringAttribute(attr);
		try
		{
			return value == null ? defaultValue : Enum.valueOf(type, value);
		}
		catch (IllegalArgumentException ex)
		{
			throw new XMLParseException("Attribute " + attr + " of " + name + " is not a " + type.getSimpleName() + ": " + value);
		}
	}

	/** @return the constant the attribute names, or null when there is no such attribute */
	public <E extends Enum<E>> E getEnumAttribute(Class<E> type, String attr)
	{
		return getEnumAttribute(type, attr, null);
	}

	/** Stores the constant's name. */
	public void setEnumAttribute(String attr, Enum<?> value)
	{
		setAttribute(attr, value == null ? null : value.name());
	}

	/** Reads the whole text from the reader and parses it into this element. */
	public void parseFromReader(Reader reader) throws IOException
	{
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[8192];
		for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer))
		{
			text.append(buffer, 0, n);
		}
		parseString(text.toString());
	}

	/** Parses the XML text (prolog, comments and doctype are skipped) into this element. */
	public void parseString(String xml)
	{
		Parser parser = new Parser(xml);
		parser.skipMisc();
		parser.element(this);
	}

	/** @return the element written as XML text, as toString writes it (one child a line, indented) */
	public String toTreeString()
	{
		return toString();
	}

	/** @return the element as XML text, children indented with tabs */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		write(sb, "");
		return sb.toString();
	}

	/** Writes the element as toString does. */
	public void write(java.io.Writer writer) throws java.io.IOException
	{
		writer.write(toString());
	}

	private void write(StringBuilder sb, String indent)
	{
		sb.append(indent).append('<').append(name);
		for (Map.Entry<String, Object> attr : attributes.entrySet())
		{
			sb.append(' ').append(attr.getKey()).append("=\"").append(encode(attr.getValue().toString(), true)).append('"');
		}
		if (children.isEmpty() && content == null)
		{
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (content != null && children.isEmpty())
		{
			sb.append(encode(content, false));
		}
		for (XMLElement child : children)
		{
			sb.append('\n');
			child.write(sb, indent + '\t');
		}
		if (!children.isEmpty())
		{
			sb.append('\n').append(indent);
		}
		sb.append("</").append(name).append('>');
	}

	private static String encode(String text, boolean attribute)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append(attribute ? "&quot;" : "\""); break;
				case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
				case '\r': sb.append("&#13;"); break;
				case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A cursor over XML text. */
	private static final class Parser
	{
		private final String s;
		private int p;

		Parser(String s)
		{
			this.s = s;
		}

		void skipMisc()
		{
			while (true)
			{
				skipBlanks();
				if (s.startsWith("<?", p))
				{
					p = end("?>");
				}
				else if (s.startsWith("<!--", p))
				{
					p = end("-->");
				}
				else if (s.startsWith("<!DOCTYPE", p))
				{
					p = end(">");
				}
				else
				{
					return;
				}
			}
		}

		void element(XMLElement e)
		{
			expect('<');
			e.name = name();
			while (true)
			{
				skipBlanks();
				if (s.startsWith("/>", p))
				{
					p += 2;
					return;
				}
				if (s.startsWith(">", p))
				{
					p++;
					break;
				}
				String attr = name();
				skipBlanks();
				expect('=');
				skipBlanks();
				char quote = p < s.length() ? s.charAt(p++) : 0;
				int close = s.indexOf(quote, p);
				if ((quote != '"' && quote != '\'') || close < 0)
				{
					throw new XMLParseException("Bad value of attribute " + attr + " at " + p);
				}
				e.attributes.put(attr, decode(s.substring(p, close)));
				p = close + 1;
			}
			StringBuilder text = new StringBuilder();
			while (!s.startsWith("</", p))
			{
				if (p >= s.length())
				{
					throw new XMLParseException("Unclosed element " + e.name);
				}
				if (s.startsWith("<!--", p))
				{
					p = end("-->");
				}
				else if (s.startsWith("<![CDATA[", p))
				{
					int start = p + 9;
					p = end("]]>");
					text.append(s, start, p - 3);
				}
				else if (s.charAt(p) == '<')
				{
					XMLElement child = new XMLElement();
					element(child);
					e.children.add(child);
				}
				else
				{
					int next = s.indexOf('<', p);
					next = next < 0 ? s.length() : next;
					text.append(decode(s.substring(p, next)));
					p = next;
				}
			}
			p += 2;
			if (!name().equals(e.name))
			{
				throw new XMLParseException("Element " + e.name + " closed by another tag at " + p);
			}
			skipBlanks();
			expect('>');
			if (e.children.isEmpty() && text.toString().trim().length() > 0)
			{
				e.content = text.toString();
			}
		}

		private String name()
		{
			int start = p;
			while (p < s.length() && !Character.isWhitespace(s.charAt(p)) && "=/>".indexOf(s.charAt(p)) < 0)
			{
				p++;
			}
			if (start == p)
			{
				throw new XMLParseException("Name expected at " + p);
			}
			return s.substring(start, p);
		}

		private void skipBlanks()
		{
			while (p < s.length() && Character.isWhitespace(s.charAt(p)))
			{
				p++;
			}
		}

		private void expect(char c)
		{
			if (p >= s.length() || s.charAt(p) != c)
			{
				throw new XMLParseException("'" + c + "' expected at " + p);
			}
			p++;
		}

		private int end(String token)
		{
			int i = s.indexOf(token, p);
			if (i < 0)
			{
				throw new XMLParseException("Missing " + token + " after " + p);
			}
			return i + token.length();
		}

		private static String decode(String text)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < text.length(); i++)
			{
				int semi = text.indexOf(';', i);
				if (text.charAt(i) != '&' || semi < 0)
				{
					sb.append(text.charAt(i));
					continue;
				}
				String entity = text.substring(i + 1, semi);
				switch (entity)
				{
					case "lt": sb.append('<'); break;
					case "gt": sb.append('>'); break;
					case "amp": sb.append('&'); break;
					case "quot": sb.append('"'); break;
					case "apos": sb.append('\''); break;
					default:
						if (!entity.startsWith("#"))
						{
							throw new XMLParseException("Unknown entity &" + entity + ";");
						}
						sb.appendCodePoint(entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16)
							: Integer.parseInt(entity.substring(1)));
				}
				i = semi;
			}
			return sb.toString();
		}
	}
}
