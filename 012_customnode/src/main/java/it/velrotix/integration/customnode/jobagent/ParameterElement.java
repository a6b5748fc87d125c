/*
 * Parses a parameter element's `VALUE` text into a Java value chosen by its "datatype" attribute.
 * Vectors split into scalars on spaces, and matrices split into vectors on newlines.
 */
package it.velrotix.integration.customnode.jobagent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParameterElement
{
	private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
	/**
	 * Empty pattern with US symbols, used as a plain-number fallback.
	 */
	private static final DecimalFormat ENG_FORMAT = new DecimalFormat("", US_DFS);
	/**
	 * Exponent pattern; its quoted '-' negative subpattern lets a leading minus parse, so "-2.5E3"
	 * gives -2500.0.
	 */
	private static final DecimalFormat ENG_FORMAT_NO_SIGN = new DecimalFormat("0.#E0;'-'0.#E0", US_DFS);

	private final Element parameterElement;

	public ParameterElement(final Element parameterElement)
	{
		this.parameterElement = parameterElement;
	}

	/**
	 * @return a Java Object (String, Double, double[] or double[][]) representing the value of the parameter.
	 */
	public Object parseValue() throws Exception
	{
		// The first `VALUE` descendant at any depth is read, so at least one must exist.
		NodeList parameterElements = parameterElement.getElementsByTagName("VALUE");
		Element valueElement = (Element) parameterElements.item(0);
		String valueContent = valueElement.getTextContent();

		// A missing attribute reads as an empty string and so falls through to the exception.
		final String dataType = parameterElement.getAttribute("datatype");

		if ("string".equals(dataType))
		{
			return valueContent;
		}
		if ("scalar".equals(dataType))
		{
			return parseScalarValue(valueContent);
		}
		if ("vector".equals(dataType))
		{
			return parseVectorValue(valueContent);
		}
		if ("matrix".equals(dataType))
		{
			return parseMatrixValue(valueContent);
		}
		throw new IllegalArgumentException("Cannot find data type, check XML file");
	}


	private double parseScalarValue(String scalarString) throws Exception
	{
		// Removes surrounding spaces and + signs
		scalarString = scalarString.trim().replace("+", "");

		Number value;

		try
		{
			//first compatible with PEV, if it fails, uses plain US format
			value = ENG_FORMAT_NO_SIGN.parse(scalarString.toUpperCase());
		}
		catch (ParseException pe)
		{
			value = ENG_FORMAT.parse(scalarString);
		}

		return value.doubleValue();
	}


	private double[] parseVectorValue(String vectorString) throws Exception
	{
		// Takes the text between the first '[' and the first ']'. Without '[', `indexOf` gives -1,
		// so parsing starts at 0; without ']', it runs to the end. For example, "[1 2.5E1  3]"
		// gives {1.0, 25.0, 3.0}.
		int startIndex = vectorString.indexOf('[') + 1;
		int endIndex = vectorString.indexOf(']') == -1 ? vectorString.length() : vectorString.indexOf(']');

		vectorString = vectorString.substring(startIndex, endIndex).trim();

		// Only spaces separate entries; empty text yields one empty token, which the scalar parser
		// must then parse.
		String[] scalarStrings = vectorString.split(" +");
		double[] result = new double[scalarStrings.length];

		for (int i = 0; i < scalarStrings.length; i++)
		{
			result[i] = parseScalarValue(scalarStrings[i]);
		}
		return result;
	}


	private double[][] parseMatrixValue(String matrixString) throws Exception
	{
		// Each newline-separated row is parsed as a vector, so "[1 2\n3 4]" gives {{1,2},{3,4}}.
		// Row lengths are not checked, so the result may be jagged.
		int startIndex = matrixString.indexOf('[') + 1;
		int endIndex = matrixString.indexOf(']') == -1 ? matrixString.length() : matrixString.indexOf(']');

		matrixString = matrixString.substring(startIndex, endIndex).trim();
		String[] vectorStrings = matrixString.split("\n");
		double[][] result = new double[vectorStrings.length][];

		for (int i = 0; i < vectorStrings.length; i++)
		{
			result[i] = parseVectorValue(vectorStrings[i]);
		}

		return result;
	}
}
