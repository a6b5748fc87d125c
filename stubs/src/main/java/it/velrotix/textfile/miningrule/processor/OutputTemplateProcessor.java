package it.velrotix.textfile.miningrule.processor;

import it.velrotix.textfile.miningrule.MiningRuleInterpreter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: OutputTemplateProcessor, which reads the values of variables from a text file, each by its
 * mining rule.
 */
@SuppressWarnings("rawtypes")
public class OutputTemplateProcessor
{
	private final String charset;
	private final Map<String, ? extends MiningRuleInterpreter> variables;
	private final Map<String, String> errors = new LinkedHashMap<String, String>();

	/** @param variables the interpreter of each variable's rule, by the variable's name */
	public OutputTemplateProcessor(String charset, Map<String, ? extends MiningRuleInterpreter> variables)
	{
		this.charset = charset;
		this.variables = variables;
	}

	/**
	 * @return the lines of a file in a charset; its last tail lines only where tail is above 0
	 */
	public static List<String> readLines(File file, Charset charset, int tail) throws IOException
	{
		List<String> lines = Files.readAllLines(file.toPath(), charset);
		return tail > 0 && tail < lines.size() ? lines.subList(lines.size() - tail, lines.size()) : lines;
	}

	/**
	 * @return each variable's value, by name
	 * @throws IOException where the file cannot be read, or a variable's value is not found (see
	 *         {@link #getErrors()})
	 */
	public HashMap<String, Object> process(File file, int tail) throws IOException
	{
		errors.clear();
		List<String> lines = readLines(file, Charset.forName(charset), tail);
		HashMap<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<String, ? extends MiningRuleInterpreter> variable : variables.entrySet())
		{
			try
			{
				values.put(variable.getKey(), variable.getValue().interpret(lines));
			}
			catch (ParseException ex)
			{
				errors.put(variable.getKey(), ex.getMessage());
			}
		}
		if (!errors.isEmpty())
		{
			throw new IOException("Values not found in " + file + ": " + errors.keySet());
		}
		return values;
	}

	/** @return the error of each variable whose value the last process did not find, by name */
	public Map<String, String> getErrors()
	{
		return errors;
	}
}
