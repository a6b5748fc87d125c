/*
 * Writes a curve file and reads it back through CSTParser, calling open, parse and close in that
 * order. The test then checks the header fields and the x and y values.
 */
package it.velrotix.integration.cst.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ASCII curve files: ten header lines, then x and y values written with a dot, a comma or an exponent. */
class CSTParserTest
{
	@TempDir
	Path dir;

	@Test
	void readsTheHeaderAndValuesInEitherDecimalSeparator() throws Exception
	{
		File file = dir.resolve("s11.mfr").toFile();
		// The blank line and two Filler lines make up the ten header lines; the empty Ylabel must
		// read as "". Values: "1,5" is 1.5, "-2,25E-1" is -0.225 and "1.5E+3" is 1500.
		Files.writeString(file.toPath(), "Title = S 11\nXlabel = Frequency / GHz\nYlabel = \nCurvelabel = S11\nNpoints = 3\n\n"
			+ "Type = 1D\nSubtype = S-Parameter\nImpedance = 50\nFiller = a\nFiller = b\n1.5\t-2.5\n1,5\t-2,25E-1\n1.5E+3\t4\n");
		CSTParser parser = new CSTParser(file);
		parser.open();
		parser.parse();
		parser.close();
		assertEquals("S 11", parser.getTitle());
		assertEquals("Frequency / GHz", parser.getXLabel());
		assertEquals("", parser.getYLabel());
		assertEquals("50", parser.getImpedance());
		assertArrayEquals(new double[] { 1.5, 1.5, 1500 }, parser.getXValues(), 1e-12);
		assertArrayEquals(new double[] { -2.5, -0.225, 4 }, parser.getYValues(), 1e-12);
	}
}
