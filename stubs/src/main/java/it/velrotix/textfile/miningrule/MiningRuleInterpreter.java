package it.velrotix.textfile.miningrule;

import it.velrotix.textfile.anchor.Anchor;

import java.text.ParseException;
import java.util.List;

/**
 * Host stand-in: MiningRuleInterpreter, which applies one mining rule to the lines of a file.
 * @param <T> the class of the value read
 */
public class MiningRuleInterpreter<T>
{
	private final MiningRule<T> rule;

	public MiningRuleInterpreter(MiningRule<T> rule)
	{
		this.rule = rule;
	}

	/**
	 * @return the value read where the rule's anchor is found
	 * @throws ParseException where the anchor is not found or the value cannot be read
	 */
	public T interpret(List<String> lines) throws ParseException
	{
		Anchor.Position at = rule.getAnchor().locate(lines);
		if (at == null)
		{
			throw new ParseException("Anchor not found: " + rule.getAnchor(), 0);
		}
		return rule.getParsingRule().parse(lines, at);
	}
}
