package it.velrotix.textfile.replacerule;

import it.velrotix.textfile.anchor.Anchor;

import java.util.Collections;
import java.util.List;

import nanoxml.XMLElement;

/** Host stand-in: ScalarReplaceRule, a number written in place of the token at the rule's place (see {@link ReplaceRule}). */
public class ScalarReplaceRule extends ReplaceRule
{
	public ScalarReplaceRule(String name, Anchor anchor, int row, int column, String format)
	{
		super(name, anchor, row, column, format);
	}

	public ScalarReplaceRule(XMLElement xml) throws Exception
	{
		super(xml);
	}

	@Override
	public List<Replacement> replacements(int line, Object value)
	{
		return Collections.singletonList(new Replacement(line, 0, format(value)));
	}
}
