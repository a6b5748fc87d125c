/*
 * Writes plot text to a temporary file and reads it back through VLabParser, checking that blank
 * lines are skipped and a one-column row throws ParseException.
 */
package it.velrotix.integration.vlab.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plot files' reader: blank lines give no rows, a line of one column fails. */
class VLabParserTest
{
	@TempDir
	Path dir;

	private double[][] parse(String text) throws Exception
	{
		File file = dir.resolve("plot.out").toFile();
		Files.writeString(file.toPath(), text);
		VLabParser parser = new VLabParser(file);
		try
		{
			parser.open();
			parser.parse();
			return parser.getValues();
		}
		finally
		{
			// close runs even when parse throws, so the failing case also releases the file.
			parser.close();
		}
	}

	@Test
	void blankLinesGiveNoRows() throws Exception
	{
		// The first line names the plot and yields no row.
		assertArrayEquals(new double[][] { { 0, 1 }, { 2, 3.5 } }, parse("M\\C\\P\n0 1\n\n2 3.5\n\n\n"));
	}

	@Test
	void aLineOfOneColumnFails()
	{
		assertThrows(ParseException.class, () -> parse("M\\C\\P\n0 1\n2\n"));
	}
}
