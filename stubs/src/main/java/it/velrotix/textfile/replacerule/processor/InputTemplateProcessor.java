package it.velrotix.textfile.replacerule.processor;

import it.velrotix.textfile.anchor.Anchor;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.util.LineSeparator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: InputTemplateProcessor, which writes a template with the values of its variables put in by their
 * replace rules. Every place is found in the template as it is read, then the tokens are replaced, so a longer or
 * shorter value does not move the places of the others. The target is written in the charset with the line
 * separator given; it ends with one when the template does. The tab size is that of the template's editor: the
 * token places do not depend on it.
 */
public class InputTemplateProcessor
{
	private final Charset charset;
	private final LineSeparator lineSeparator;

	public InputTemplateProcessor(int tabSize, String charset, LineSeparator lineSeparator)
	{
		this.charset = Charset.forName(charset);
		this.lineSeparator = lineSeparator;
	}

	/**
	 * Writes source into target with each rule's value put in.
	 * @throws IOException when a file cannot be read or written, or a rule's place is not in the template
	 */
	public void process(File source, File target, Map<ReplaceRule, Object> values) throws IOException
	{
		String text = new String(Files.readAllBytes(source.toPath()), charset);
		List<String> lines = new ArrayList<String>(Arrays.asList(text.split("\r\n|\n|\r", -1)));
		boolean endsWithSeparator = lines.size() > 1 && lines.get(lines.size() - 1).isEmpty();
		if (endsWithSeparator)
		{
			lines.remove(lines.size() - 1);
		}
		// {line, start, end, index of the text} of every token to replace, found before any is replaced
		List<int[]> places = new ArrayList<int[]>();
		List<String> texts = new ArrayList<String>();
		for (Map.Entry<ReplaceRule, Object> entry : values.entrySet())
		{
			ReplaceRule rule = entry.getKey();
			int[] place = rule.locate(lines);
			if (place == null)
			{
				throw new IOException("Place of " + rule + " not found in " + source);
			}
			for (ReplaceRule.Replacement replacement : rule.replacements(place[0], entry.getValue()))
			{
				List<int[]> tokens = replacement.line < lines.size() ? Anchor.tokens(lines.get(replacement.line)) : null;
				int index = place[1] + replacement.skip;
				if (tokens == null || index >= tokens.size())
				{
					throw new IOException("Place of " + rule + " not found in " + source + " for " + replacement.text);
				}
				places.add(new int[] { replacement.line, tokens.get(index)[0], tokens.get(index)[1], texts.size() });
				texts.add(replacement.text);
			}
		}
		// from the last token of each line back, so the columns of those before stay as found
		places.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(b[1], a[1]));
		for (int[] place : places)
		{
			String line = lines.get(place[0]);
			lines.set(place[0], line.substring(0, place[1]) + texts.get(place[3]) + line.substring(place[2]));
		}
		String separator = lineSeparator.getSeparator();
		Files.write(target.toPath(), (String.join(separator, lines) + (endsWithSeparator ? separator : "")).getBytes(charset));
	}
}
