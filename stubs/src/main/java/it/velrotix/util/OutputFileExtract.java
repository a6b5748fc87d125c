package it.velrotix.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;

/**
 * Host stand-in: OutputFileExtract, which reads the numbers that mining rules point at in a text file.
 * Tokens are the runs of characters between delimiters (blanks and {@value #DELIMITERS}); lines and
 * columns are counted as the rule editor counts them.
 */
public class OutputFileExtract
{
	private static final String DELIMITERS = "<>\t\n\r,;:/[]{}()~`@#%^&*=|?!\"'\\";
	private static final String BLANKS = " \t\n\r\f";

	private final File file;
	private final String charset;
	private final Map<String, MiningRule> rules;

	/** @param rules the rules by the name the value extracted gets */
	public OutputFileExtract(File file, String charset, Hashtable<String, MiningRule> rules)
	{
		this.file = file;
		this.charset = charset;
		this.rules = rules;
	}

	/**
	 * @return for each rule whose tokens are found, its name and the Double read there (NaN when the token
	 *         is not a number); a rule not found gives no entry
	 * @throws IOException if the file cannot be read in the charset
	 */
	public Hashtable<String, Object> extractFile() throws IOException
	{
		String text = new String(Files.readAllBytes(file.toPath()), charset).replace("\r\n", "\n").replace('\r', '\n');
		PlainDocument document = new PlainDocument();
		try
		{
			document.insertString(0, text, null);
		}
		catch (BadLocationException ex)
		{
			throw new IOException(ex);
		}
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		for (Map.Entry<String, MiningRule> rule : rules.entrySet())
		{
			int[] spans = findTokens(text, document.getDefaultRootElement(), rule.getValue());
			if (spans != null)
			{
				String token = text.substring(spans[spans.length - 2], spans[spans.length - 1]);
				try
				{
					values.put(rule.getKey(), Double.valueOf(token));
				}
				catch (NumberFormatException ex)
				{
					values.put(rule.getKey(), Double.NaN);
				}
			}
		}
		return values;
	}

	/** @return whether the character separates tokens */
	public static boolean isDelimiter(char ch)
	{
		return DELIMITERS.indexOf(ch) >= 0 || BLANKS.indexOf(ch) >= 0;
	}

	/**
	 * Finds the spans (start and end offsets) a rule points at in a text whose lines are the elements of
	 * root: the value only (absolute rule); anchor and value (relative); block, tag and value (block).
	 * @return the spans, or null when the rule's strings, line or token are not in the text
	 */
	public static int[] findTokens(String text, Element root, MiningRule rule)
	{
		if (!rule.isRelative() && !rule.isBlock())
		{
			int line = rule.getRow() - 1;
			if (line < 0 || line >= root.getElementCount())
			{
				return null;
			}
			Element element = root.getElement(line);
			return token(text, element.getStartOffset(), Math.min(element.getEndOffset(), text.length()), rule.getCol() - 1);
		}
		int[] anchor = occurrence(text, 0, rule.string, rule.ocr);
		if (anchor == null)
		{
			return null;
		}
		int[] block = null;
		if (rule.isBlock())
		{
			block = anchor;
			anchor = rule.getTag() == null ? null : occurrence(text, block[0], rule.getTag(), rule.tagOcr);
			if (anchor == null)
			{
				return null;
			}
		}
		int anchorLine = root.getElementIndex(anchor[0]);
		int line = anchorLine + rule.getRow();
		if (rule.getRow() < 0 || line >= root.getElementCount())
		{
			return null;
		}
		// the value's column counts from the anchor's first token, or from its last one when it follows it on its line
		int before = countTokens(text.substring(root.getElement(anchorLine).getStartOffset(), anchor[0]));
		int anchorTokens = countTokens(text.substring(anchor[0], anchor[1]));
		int index = before + rule.getCol() + (rule.getRow() == 0 && rule.getCol() > 0 ? anchorTokens - 1 : 0);
		Element element = root.getElement(line);
		int[] value = token(text, element.getStartOffset(), Math.min(element.getEndOffset(), text.length()), index);
		if (value == null)
		{
			return null;
		}
		return block == null ? new int[] { anchor[0], anchor[1], value[0], value[1] }
			: new int[] { block[0], block[1], anchor[0], anchor[1], value[0], value[1] };
	}

	private static int countTokens(String text)
	{
		return new VelrotixStringTokenizer(text, DELIMITERS, true).countTokens();
	}

	/** @return the span of the token with that 0-based index between from and to, or null */
	private static int[] token(String text, int from, int to, int index)
	{
		int i = from;
		for (int k = 0; i < to && index >= 0; k++)
		{
			while (i < to && isDelimiter(text.charAt(i)))
			{
				i++;
			}
			int start = i;
			while (i < to && !isDelimiter(text.charAt(i)))
			{
				i++;
			}
			if (start == i)
			{
				break;
			}
			if (k == index)
			{
				return new int[] { start, i };
			}
		}
		return null;
	}

	/**
	 * @return the span of the ocr-th (1-based) occurrence of string from offset from on that stands as whole
	 *         tokens (a delimiter or the text's bounds on each side), or null
	 */
	private static int[] occurrence(String text, int from, String string, int ocr)
	{
		if (string == null || string.isEmpty())
		{
			return null;
		}
		int count = 0;
		for (int i = text.indexOf(string, from); i >= 0; i = text.indexOf(string, i + 1))
		{
			int end = i + string.length();
			if ((i == from || isDelimiter(text.charAt(i - 1))) && (end >= text.length() || isDelimiter(text.charAt(end)))
				&& ++count == ocr)
			{
				return new int[] { i, end };
			}
		}
		return null;
	}
}
