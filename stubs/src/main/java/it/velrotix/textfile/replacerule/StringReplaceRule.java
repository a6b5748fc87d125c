package it.velrotix.textfile.replacerule;

import it.velrotix.textfile.anchor.Anchor;

import java.util.Collections;
import java.util.List;

import nanoxml.XMLElement;

/** Host stand-in: StringReplaceRule, a text written in place of the token at the rule's place (see {@link ReplaceRule}). */
public class StringReplaceRule extends ReplaceRule
{
	public StringReplaceRule(String name, Anchor anchor, int row, int column, String format)
	{
		super(name, anchor, row, column, format);
	}

	public StringReplaceRule(XMLElement xml) throws ClassNotFoundException, NoSuchMethodException, java.lang.reflect.InvocationTargetException,
		InstantiationException, IllegalAccessException
	{
		super(xml);
	}

	@Override
	public List<Replacement> replacements(int line, Object value)
	{
		return Collections.singletonList(new Replacement(line, 0, format(value)));
	}
}
