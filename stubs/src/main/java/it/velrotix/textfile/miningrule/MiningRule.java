package it.velrotix.textfile.miningrule;

import it.velrotix.textfile.anchor.Anchor;

import nanoxml.XMLElement;

/**
 * Host stand-in: MiningRule, where the value of one variable is read in a text file: an anchor (the place)
 * and a parsing rule (what is read there). Written as &lt;MININGRULE classname="..." name="..."&gt; with an
 * ANCHOR and a PARSINGRULE child.
 * @param <T> the class of the value read
 */
public class MiningRule<T>
{
	public static final String TAG = "MININGRULE";

	private final String name;
	private final Anchor anchor;
	private final ParsingRule<T> parsingRule;
	private String filename;

	public MiningRule(String name, Anchor anchor, ParsingRule<T> parsingRule)
	{
		this.name = name;
		this.anchor = anchor;
		this.parsingRule = parsingRule;
	}

	@SuppressWarnings("unchecked")
	public MiningRule(XMLElement xml) throws Exception
	{
		this(xml.getStringAttribute("name"), Anchor.getAnchor(xml.getChildByTagName(Anchor.TAG)),
			(ParsingRule<T>) ParsingRule.getParsingRule(xml.getChildByTagName(ParsingRule.TAG)));
		filename = xml.getStringAttribute("filename", null);
	}

	/**
	 * @return the rule of the class that the classname attribute names, read by its XMLElement constructor
	 */
	public static MiningRule<?> getMiningRule(XMLElement xml) throws ClassNotFoundException, NoSuchMethodException,
		java.lang.reflect.InvocationTargetException, IllegalAccessException, InstantiationException
	{
		Class<?> type = Class.forName(xml.getStringAttribute(Anchor.CLASS_NAME_ATTR));
		return (MiningRule<?>) type.getConstructor(XMLElement.class).newInstance(xml);
	}

	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement();
		xml.setName(TAG);
		xml.setStringAttribute(Anchor.CLASS_NAME_ATTR, getClass().getName());
		xml.setStringAttribute("name", name);
		if (filename != null)
		{
			xml.setStringAttribute("filename", filename);
		}
		xml.addChild(anchor.toXMLElement());
		xml.addChild(parsingRule.toXMLElement());
		return xml;
	}

	/** @return the name of the variable the rule fills */
	public String getName()
	{
		return name;
	}

	/** @return the name of the file the rule reads, null where not set */
	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public Anchor getAnchor()
	{
		return anchor;
	}

	public ParsingRule<T> getParsingRule()
	{
		return parsingRule;
	}

	public MiningRuleInterpreter<T> createMiningRuleInterpreter()
	{
		return new MiningRuleInterpreter<T>(this);
	}

	@Override
	public String toString()
	{
		return anchor + " (" + parsingRule.getClass().getSimpleName() + ")";
	}
}
