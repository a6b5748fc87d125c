package it.velrotix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Host stand-in: XMLUtils of the workflow platform, helpers over W3C DOM documents and elements. */
public class XMLUtils
{
	/** Parses an XML file. */
	public static Document read(File file) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/** Parses XML text from the reader (its own encoding, whatever the XML declaration says); closes it. */
	public static Document read(java.io.Reader in) throws Exception
	{
		try (java.io.Reader reader = in)
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(reader));
		}
	}

	/** Parses an XML stream; closes it. */
	public static Document read(java.io.InputStream in) throws Exception
	{
		try (java.io.InputStream stream = in)
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
		}
	}

	/** Writes the document to a writer (which encodes the characters), indented; closes it. */
	public static void write(Document document, java.io.Writer writer) throws Exception
	{
		try (java.io.Writer out = writer)
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			if (out instanceof java.io.OutputStreamWriter)
			{
				// the declaration names the encoding the writer uses
				transformer.setOutputProperty(OutputKeys.ENCODING, ((java.io.OutputStreamWriter) out).getEncoding());
			}
			transformer.transform(new DOMSource(document), new StreamResult(out));
		}
	}

	/** Writes the document to the file, indented. */
	public static void write(Document document, File file) throws TransformerException
	{
		write(document.getDocumentElement(), file);
	}

	/** @return a new empty document */
	public static Document safeNewDocument()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** @return the node as XML text */
	public static String toString(Node node) throws TransformerException
	{
		return write(node, false);
	}

	/** @return the element tree as indented XML text, or its tag name when it cannot be written */
	public static String safeToTreeString(Element element)
	{
		try
		{
			return write(element, true);
		}
		catch (TransformerException e)
		{
			return element.getTagName();
		}
	}

	private static String write(Node node, boolean indent) throws TransformerException
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(w));
		return w.toString();
	}

	/** @return the child elements, in document order */
	public static List<Element> getChildElements(Element element)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i) instanceof Element)
			{
				list.add((Element) children.item(i));
			}
		}
		return list;
	}

	/** @return the child elements with the tag name */
	public static ArrayList<Element> getChildElementsByTagName(Element element, String tagName)
	{
		ArrayList<Element> list = new ArrayList<Element>();
		for (Element child : getChildElements(element))
		{
			if (child.getTagName().equals(tagName))
			{
				list.add(child);
			}
		}
		return list;
	}

	/** @return the first element reached from the element by the tag names in turn, null when none */
	public static Element getChildElementByTagPath(Element element, String[] path)
	{
		List<Element> list = getChildElementsByTagPath(element, path);
		return list.isEmpty() ? null : list.get(0);
	}

	/** @return the elements reached from the element by the tag names in turn, each step over all children */
	public static List<Element> getChildElementsByTagPath(Element element, String[] path)
	{
		List<Element> list = new ArrayList<Element>();
		list.add(element);
		for (String tagName : path)
		{
			List<Element> next = new ArrayList<Element>();
			for (Element e : list)
			{
				next.addAll(getChildElementsByTagName(e, tagName));
			}
			list = next;
		}
		return list;
	}

	/** Writes the element (the root of its document or not) to the file, indented. */
	public static void write(Element element, File file) throws TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// the element itself: one made in a document but not added to it is written too
		transformer.transform(new DOMSource(element), new StreamResult(file));
	}

	/** Writes the element (the root of its document or not) to a writer, indented; closes it. */
	public static void write(Element element, java.io.Writer writer) throws Exception
	{
		try (java.io.Writer out = writer)
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			if (out instanceof java.io.OutputStreamWriter)
			{
				transformer.setOutputProperty(OutputKeys.ENCODING, ((java.io.OutputStreamWriter) out).getEncoding());
			}
			transformer.transform(new DOMSource(element), new StreamResult(out));
		}
	}

	/** @return the first child element with the tag name, or null */
	public static Element getChildElementByTagName(Element element, String tagName)
	{
		List<Element> list = getChildElementsByTagName(element, tagName);
		return list.isEmpty() ? null : list.get(0);
	}

	/** @return the first child element with the tag name whose attribute has that value, or null */
	public static Element getChildElementByAttributeValue(Element element, String attribute, String value)
	{
		for (Element child : getChildElements(element))
			if (value.equals(child.getAttribute(attribute)))
				return child;
		return null;
	}

	/** @return the nanoxml element as a DOM element of a new document */
	public static Element xmlElementToDomElement(nanoxml.XMLElement element) throws java.io.IOException, org.xml.sax.SAXException
	{
		try
		{
			return read(new java.io.ByteArrayInputStream(element.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8))).getDocumentElement();
		}
		catch (java.io.IOException | org.xml.sax.SAXException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new org.xml.sax.SAXException(e);
		}
	}

	public static Element getChildElementByAttributeValue(Element element, String tagName, String attribute, String value)
	{
		for (Element child : getChildElementsByTagName(element, tagName))
			if (value.equals(child.getAttribute(attribute)))
				return child;
		return null;
	}

	/** @return the first child element with the tag name whose attributes have those values (name, value, name, value...), or null */
	public static Element getChildElementByAttributeValue(Element element, String tagName, String... attributeValues)
	{
		search: for (Element child : getChildElementsByTagName(element, tagName))
		{
			for (int i = 0; i + 1 < attributeValues.length; i += 2)
				if (!attributeValues[i + 1].equals(child.getAttribute(attributeValues[i])))
					continue search;
			return child;
		}
		return null;
	}

	/** @return the descendant elements with the tag name, in document order (the element itself left out) */
	public static List<Element> getElementsByTagNameRecursively(Element element, String tagName)
	{
		List<Element> list = new ArrayList<Element>();
		for (Element child : getChildElements(element))
		{
			if (child.getTagName().equals(tagName))
			{
				list.add(child);
			}
			list.addAll(getElementsByTagNameRecursively(child, tagName));
		}
		return list;
	}

	/** @return the number of child elements */
	public static int countChildElements(Element element)
	{
		return getChildElements(element).size();
	}

	/** @return the names of the element's attributes */
	public static List<String> getAttributeNames(Element element)
	{
		List<String> names = new ArrayList<String>();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			names.add(attrs.item(i).getNodeName());
		}
		return names;
	}

	/** @return the attribute value, or null when absent */
	/** @return whether the element has the attribute */
	public static boolean hasAttribute(Element element, String name)
	{
		return element.hasAttribute(name);
	}

	public static String getStringAttribute(Element element, String name)
	{
		return getStringAttribute(element, name, null);
	}

	/** @return the attribute value, or def when absent */
	public static String getStringAttribute(Element element, String name, String def)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : def;
	}

	public static void setStringAttribute(Element element, String name, String value)
	{
		element.setAttribute(name, value);
	}

	/** @return the attribute read as a boolean, false when absent */
	public static boolean getBooleanAttribute(Element element, String name)
	{
		return getBooleanAttribute(element, name, false);
	}

	/** @return the attribute read as a boolean, or def when absent */
	public static boolean getBooleanAttribute(Element element, String name, boolean def)
	{
		return element.hasAttribute(name) ? Boolean.parseBoolean(element.getAttribute(name)) : def;
	}

	public static void setBooleanAttribute(Element element, String name, boolean value)
	{
		element.setAttribute(name, String.valueOf(value));
	}

	/** @return the attribute read as an int, 0 when absent */
	public static int getIntAttribute(Element element, String name)
	{
		return getIntAttribute(element, name, 0);
	}

	/** @return the attribute read as an int, or def when absent */
	public static int getIntAttribute(Element element, String name, int def)
	{
		return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name).trim()) : def;
	}

	public static void setIntAttribute(Element element, String name, int value)
	{
		element.setAttribute(name, String.valueOf(value));
	}

	/** @return the attribute read as a double, or def when absent */
	public static double getDoubleAttribute(Element element, String name, double def)
	{
		return element.hasAttribute(name) ? Double.parseDouble(element.getAttribute(name).trim()) : def;
	}

	public static void setDoubleAttribute(Element element, String name, double value)
	{
		element.setAttribute(name, String.valueOf(value));
	}

	/** Stores the constant's name (not its toString, which may be a translated label). */
	public static void setEnumAttribute(Element element, String name, Enum<?> value)
	{
		element.setAttribute(name, value.name());
	}

	/** @return the element's text read as Base64 of GZIP-compressed UTF-8 text, uncompressed */
	public static String getCompressedBinaryContent(Element element) throws Exception
	{
		byte[] data = Base64.getMimeDecoder().decode(element.getTextContent().trim());
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data)))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** @return the child elements with the tag name whose attribute has that value */
	public static List<Element> getChildElementsByAttributeValue(Element element, String tagName, String attribute, String value)
	{
		List<Element> list = new ArrayList<Element>();
		for (Element child : getChildElementsByTagName(element, tagName))
			if (value.equals(child.getAttribute(attribute)))
				list.add(child);
		return list;
	}

	/** @return the child element at that position among the child elements, or null */
	public static Element getChildElementAt(Element element, int index)
	{
		List<Element> list = getChildElements(element);
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	/** @return the descendant elements with the tag name, in document order */
	public static List<Element> getDeepChildElementsByTagName(Element element, String tagName)
	{
		return getElementsByTagNameRecursively(element, tagName);
	}

	/** @return the first descendant element with the tag name whose attribute has that value, or null */
	public static Element getDeepChildElementByAttributeValue(Element element, String tagName, String attribute, String value)
	{
		for (Element e : getElementsByTagNameRecursively(element, tagName))
			if (value.equals(e.getAttribute(attribute)))
				return e;
		return null;
	}

	/** @return the parsed file, or null when it cannot be read (logged) */
	public static Document safeRead(File file)
	{
		try
		{
			return read(file);
		}
		catch (Exception e)
		{
			java.util.logging.Logger.getLogger(XMLUtils.class.getName()).log(java.util.logging.Level.SEVERE, e.getLocalizedMessage(), e);
			return null;
		}
	}

	/** Sorts the child elements of the element, and of each descendant, by the comparator (other children go first). */
	public static Element sortTree(Element element, java.util.Comparator<Element> comparator)
	{
		List<Element> children = getChildElements(element);
		children.sort(comparator);
		for (Element child : children)
		{
			element.appendChild(child);
			sortTree(child, comparator);
		}
		return element;
	}
}
