/*
 * Builds a one-parameter XML element for each datatype and checks what ParameterElement.parseValue
 * returns for its VALUE text: a string as written, a scalar as a Double, a vector as a double
 * array, a matrix as a two-dimensional double array, and an IllegalArgumentException for a
 * datatype it does not know.
 */
package it.velrotix.integration.customnode.jobagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/** How a run script's output values are read, by their datatype. */
class ParameterElementTest
{
	private static Object parse(String datatype, String value) throws Exception
	{
		// The value is put into the XML as it is, so a test value must not hold markup characters
		// such as < or &.
		String xml = "<PARAMETER name=\"p\" datatype=\"" + datatype + "\"><VALUE>" + value + "</VALUE></PARAMETER>";
		return new ParameterElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()).parseValue();
	}

	@Test
	void valuesAreReadByTheirDatatype() throws Exception
	{
		assertEquals(" a b ", parse("string", " a b "));
		// Spaces around the number are dropped and the exponent is read, so " -2.5e-1 " gives
		// -0.25; the next line shows that a leading plus is accepted too.
		assertEquals(-0.25, parse("scalar", " -2.5e-1 "));
		assertEquals(3.0, parse("scalar", "+3"));
		// The brackets are dropped and the double space counts as one separator, so the result is
		// 1, 25 (from 2.5E1) and 3.
		assertArrayEquals(new double[] { 1, 25, 3 }, (double[]) parse("vector", "[1 2.5E1  3]"));
		// The newline ends a row, so "[1 2\n3 4]" gives the rows {1, 2} and {3, 4}.
		assertArrayEquals(new double[][] { { 1, 2 }, { 3, 4 } }, (double[][]) parse("matrix", "[1 2\n3 4]"));
		assertThrows(IllegalArgumentException.class, () -> parse("complex", "1"));
	}
}
