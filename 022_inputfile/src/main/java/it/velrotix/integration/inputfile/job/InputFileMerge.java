/*
 * Fills a text template by replacing `<VAR …/>` and `<CVAR …/>` tags with values taken from a
 * name-keyed table. `mergeFile` streams the template line by line through `mergeLineString`. That
 * method finds each tag in turn, splits it into name, format and separator, and passes them to
 * `getValueAsString`. `getValueAsString` looks up the value and renders it. Double values go
 * through `formatNumber`, String values are copied unchanged, and any other value becomes empty
 * text.
 */
package it.velrotix.integration.inputfile.job;

import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputFileMerge
{
	// Messages
	public static final String TAG_MISSING_END = Utils.getString("error.tag.missingend");

	// Global variables
	private File fileTemplate;
	private File fileInput;
	/**
	 * Values by variable name; `getValue` reads `Double`, `String` and `double[]` entries from it.
	 */
	private Hashtable<String, Object> hashVar;
	private String charset;
	private LineSeparator lineSeparator;

	public static final String COMMA_SEPARATOR = ",";
	public static final String DOT_SEPARATOR = ".";
	
	private static final char DOT_CHAR = '.';
	private static final char COMMA_CHAR = ',';
	private static final String EMPTY_STRING = "";

	private static final String TAG_START_RULE = "<";
	public static final String TAG_START = "<VAR ";
	public static final String TAG_CSTART = "<CVAR ";
	public static final String TAG_NAME = "name=\"";
	public static final String TAG_FORMAT = "\" format=\"";
	public static final String TAG_SEPARATOR = "\" separator=\"";
	/**
	 * Two accepted spellings of the tag closing, with and without a space before the slash.
	 */
	public static final String TAG_END30 = "\"/>";
	public static final String TAG_END25 = "\" />";

	private static final String TAG_START_NAME = TAG_START + TAG_NAME;
	private static final String TAG_CSTART_NAME = TAG_CSTART + TAG_NAME;

	public InputFileMerge(File templateFile, File inputFile, Hashtable<String, Object> hashVar, String charset, LineSeparator lineSeparator)
	{
		this.fileTemplate = templateFile;
		this.fileInput = inputFile;
		this.hashVar = hashVar;
		this.charset = charset;
		this.lineSeparator = lineSeparator;
	}
		
	public void mergeFile() throws IOException
	{
		// Both the template and the generated file use the same charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileTemplate), this.charset));
		try
		{
			PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileInput), this.charset)));
			
			try
			{
				String lineString;

				while((lineString = in.readLine()) != null)
				{
					String newLineString = mergeLineString(lineString);
					out.print(newLineString);
					// The separator is written after every line, the last included, so the output
					// line ending does not depend on the template's.
					out.print(lineSeparator.getSeparator());
				} //while...
				// `PrintWriter` swallows write errors, so a failed write shows up only here, as an
				// `IOException` carrying the target path.
				if(out.checkError())
				{
					throw new IOException(fileInput.getAbsolutePath());
				}
			}
			finally
			{
				IOUtils.safeClose(out);
			} // finally...
		}
		finally
		{
			IOUtils.safeClose(in);
		} // finally...
	}

	/**
	 * Resolves "name" or "name[i]"; the indexed form reads only `double[]` values. A missing `]`,
	 * a non-numeric index, an out-of-range index or a non-array value all yield the empty string.
	 * A plain name that is absent yields null.
	 */
	protected Object getValue(String extendedName)
	{
		Object value = EMPTY_STRING;
		
		int openBracketIndex = extendedName.indexOf('[');
		if(openBracketIndex != -1)
		{
			String name = extendedName.substring(0, openBracketIndex);
			int closeBracketIndex = extendedName.indexOf(']', openBracketIndex);
			if (closeBracketIndex != -1)
			{
				try
				{
					int index = Integer.parseInt(extendedName.substring(openBracketIndex + 1, closeBracketIndex));
					Object object = this.hashVar.get(name);
					if(object instanceof double[])
					{
						double[] array = (double[]) object;
						try
						{
							// The `double` element is boxed to `Double`, so `getValueAsString`
							// formats it like a scalar.
							value = array[index];
						}
						catch(IndexOutOfBoundsException ex)
						{
							Logger.getLogger(getClass().getName()).log(Level.FINE, ex.getMessage(), ex);
						}
					}
				}
				catch(NumberFormatException ex)
				{
					Logger.getLogger(getClass().getName()).log(Level.FINE, ex.getMessage(), ex);
				}
			}
		}
		else
		{
			value = this.hashVar.get(extendedName);
		}

		return value;
	}
	
	private String getValueAsString(String name, String format, boolean cFormat, Boolean commaSeparator)
	{
		String valueString = EMPTY_STRING;
		Object obj = getValue(name);
		// NaN becomes empty text; null or any type other than `Double` or `String` also ends as
		// empty text.
		if(obj instanceof Double)
		{
			Double val = (Double) obj;
			if(val!= null && !val.isNaN())
			{
				valueString = formatNumber(val, cFormat, format, commaSeparator);
			}
			else
			{
				valueString = EMPTY_STRING;
			}
		}
		else if(obj instanceof String)
		{
			valueString = (String) obj;
		}
		return valueString;
	}

	/**
	 * Example: `x=<VAR name="a" format="0.00"/>;` with a=1.5. The text before the first "<" ("x=")
	 * is copied and the tag body is parsed into name "a" and format "0.00". `formatNumber` then
	 * gives "1.50", and the rest ";" is appended, giving `x=1.50;`.
	 */
	protected String mergeLineString(String oldString) throws IOException
	{
		// 'name' is the name of variable
		// 'format' is the format of variable

		/*
		  Search tag:
		  <VAR name="xxxx"/>
		  <VAR name="aaa" format="vvv" separator="ff"/>
		  <CVAR name="bbb" format="%.3f"/>
		  <CVAR name="ccc" format="%.5e" separator="ff"/>
		  replace with value.
		  A tag without a closing "/>" raises an IOException.
		*/
		
		StringBuilder newString = new StringBuilder();
		boolean cFormat;
		int index = 0;
		int iStartName = 0;
		int iStartTag;
		// Each pass consumes one tag and cuts the line after it, so the loop ends when no tag
		// start with a name remains.
		while(iStartName > -1 && (oldString.contains(TAG_START_NAME) || oldString.contains(TAG_CSTART_NAME)))
		{
			// Copies the text before the first "<" and moves `index` there.
			index = initializeIndex(oldString, newString, index);

			iStartName = oldString.indexOf(TAG_NAME, index);
			if(iStartName > -1)
			{
				iStartName += TAG_NAME.length();
				// Text between the first "<" and the real tag start is copied unchanged on the
				// next line.
				iStartTag = calculateIndexTagStart(oldString);
				
				if(iStartName > 0)
				{
					newString.append(oldString.substring(index, iStartTag));
				}

				// True when the tag found is a CVAR tag, whatever text precedes it.
				cFormat = TAG_CSTART_NAME.equals(oldString.substring(iStartTag, iStartName));

				// locate format, separator and end of the tag
				int iTagFormat = oldString.indexOf(TAG_FORMAT, iStartName);
				int iTagSeparator = oldString.indexOf(TAG_SEPARATOR, iStartName);
				// The separator and the end of the tag are searched from its name, and a format or
				// separator found past the end belongs to a later tag on the line, so it is dropped
				// below.
				int iEndTag30 = oldString.indexOf(TAG_END30, iStartName);
				int iEndTag25 = oldString.indexOf(TAG_END25, iStartName);
				
				int iEndTag = -1;
				int endTagLength = 0;
				
				// A tag that opens but never closes fails the whole merge instead of being left in
				// the output.
				if((iEndTag25 < 0) && (iEndTag30 < 0))
				{
					throw new IOException(TAG_MISSING_END);
				}

				// Uses whichever closing comes first after the name, with its own length for
				// skipping past it.
				if((iEndTag25 < 0) && (iEndTag30 >= 0))
				{
					iEndTag = iEndTag30;
					endTagLength = TAG_END30.length();
				}
				else if((iEndTag25 >= 0) && (iEndTag30 < 0))
				{
					iEndTag = iEndTag25;
					endTagLength = TAG_END25.length();
				}
				else if(iEndTag30 < iEndTag25)
				{
					iEndTag = iEndTag30;
					endTagLength = TAG_END30.length();
				}
				else if(iEndTag25 < iEndTag30)
				{
					iEndTag = iEndTag25;
					endTagLength = TAG_END25.length();
				}
				
				if(iTagFormat > iEndTag)
				{
					iTagFormat = -1;
				}
				if(iTagSeparator > iEndTag)
				{
					iTagSeparator = -1;
				}
				String valueString = extractValue(oldString, iStartName, cFormat, iTagFormat, iTagSeparator, iEndTag);

				// merge
				newString.append(valueString);
				// The line is cut after this tag and `index` reset, so every later search restarts
				// from position 0 of the remainder.
				index = iEndTag + endTagLength;
				oldString = oldString.substring(index);
				index = 0;
			} // if...
		} // while...
		// Whatever follows the last tag, or the whole line if it held no tag, is copied as is.
		newString.append(oldString.substring(index, oldString.length()));
		
		return newString.toString();
	}

	/**
	 * Returns the earlier of "<VAR " and "<CVAR ", or -1 when neither occurs.
	 */
	private int calculateIndexTagStart(String oldString)
	{
		int iTagStart = oldString.indexOf(TAG_START);
		int iCTagStart = oldString.indexOf(TAG_CSTART);
		if(iTagStart<0)
		{
			return iCTagStart;
		}
		if(iCTagStart<0)
		{
			return iTagStart;
		}
		if(iTagStart < iCTagStart)
		{
			return iTagStart;
		}
		return iCTagStart;
	}

	private String extractValue(String oldString, int iStartName, boolean cFormat, int iTagFormat, int iTagSeparator, int iEndTag)
	{
		String format = null;
		int iEndName;
		// Without a separator, the format runs to the tag end. With one, the format runs to the
		// separator, but only when it is written before it. Otherwise the name ends at the
		// separator and no format is read.
		if(iTagSeparator == -1)
		{
			if(iTagFormat > 0 && iTagFormat < iEndTag)
			{
				iEndName = iTagFormat;
				format = oldString.substring(iTagFormat + TAG_FORMAT.length(), iEndTag);
			}
			else
			{
				iEndName = iEndTag;
			}
		}
		else
		{
			if(iTagFormat > 0 && iTagFormat < iTagSeparator)
			{
				iEndName = iTagFormat;
				format = oldString.substring(iTagFormat + TAG_FORMAT.length(), iTagSeparator);
			}
			else
			{
				iEndName = iTagSeparator;
			}
		}
		Boolean commaSeparator = calculateSeparator(oldString, iTagSeparator, iEndTag);

		String name = oldString.substring(iStartName, iEndName);

		// read value
		return getValueAsString(name, format, cFormat, commaSeparator);
	}

	/**
	 * Returns null when the tag has no separator attribute. Otherwise it returns true only when
	 * the attribute is exactly ",", so any other text means a dot.
	 */
	private Boolean calculateSeparator(String oldString, int iTagSeparator, int iEndTag)
	{
		if(iTagSeparator != -1)
		{
			String separator = null;
			if(iTagSeparator > 0 && iTagSeparator < iEndTag)
			{
				separator = oldString.substring(iTagSeparator + TAG_SEPARATOR.length(), iEndTag);
			}
			return COMMA_SEPARATOR.equals(separator);
		}
		return null;
	}

	private int initializeIndex(String oldString, StringBuilder newString, int index)
	{
		int iStartRule = oldString.indexOf(TAG_START_RULE);			
		newString.append(oldString.substring(index, iStartRule));
		return iStartRule;
	}

	/**
	 * `Locale.US` keeps the output the same whatever the default locale is. Example: "%.3f" with
	 * 2.5 and separator "," gives "2.500" and then "2,500".
	 */
	protected String formatNumber(double value, boolean cFormat, String format, Boolean commaSeparator)
	{
		String valueString;
		if(format == null)
		{
			// A tag without format, such as <VAR name="x"/>, writes the value as Java prints a
			// double, with the separator it asks for.
			valueString = Double.toString(value);
			// With no format, every dot of `Double.toString` is replaced; e.g. 0.25 becomes
			// "0,25".
			if(commaSeparator != null && commaSeparator)
			{
				valueString = valueString.replace(DOT_CHAR, COMMA_CHAR);
			}
		}
		else if(cFormat)
		{
			valueString = String.format(Locale.US, format, value);
			if(commaSeparator != null && commaSeparator )
			{
				valueString = valueString.replace(DOT_CHAR, COMMA_CHAR);
			}
		}
		else
		{
			// Only the decimal separator is changed; the grouping symbol stays that of
			// `Locale.US`.
			DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
			if(commaSeparator != null && commaSeparator)
			{
				decimalFormatSymbols.setDecimalSeparator(COMMA_CHAR);
			}
			else
			{
				decimalFormatSymbols.setDecimalSeparator(DOT_CHAR);
			}
			DecimalFormat formatter = new DecimalFormat(format, decimalFormatSymbols);
			valueString = formatter.format(value);
		}
		return valueString;
	}
}
