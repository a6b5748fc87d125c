/*
 * Writes a listing of five objects, parses it with an error log, and checks what the parser keeps:
 * the integer and real variables with their values, range and delta, the measure range by name,
 * and no requests. close is in a finally so the parser is released even when parse throws.
 */
package it.velrotix.integration.adamsview.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The "list entity brief" listing read into variables, measures and requests. */
class AdamsviewParserTest
{
	@TempDir
	Path dir;

	@Test
	void keepsTheUsableParametersIgnoresTheOthersAndReadsTheLastLine() throws Exception
	{
		// The last object ends without a newline, so its Real Value(s) line is the final line of
		// the file.
		Path listing = Files.writeString(dir.resolve("model_M.txt"), "Object Name : .M.count\nObject Type : Variable\n"
			+ "Integer Value(s) : 3, 4\n\nRange : 1.0, 9.0\nDelta Type : Percent_Relative\n"
			+ "Object Name : .M.part\nObject Type : Variable\nEntity Value(s) : .M.PART_1\n\n"
			+ "Object Name : .M.force\nObject Type : Request\nActive : OFF\nOutput Type : Force\n"
			+ "Object Name : .M.reach\nObject Type : Measure_Range\n"
			+ "Object Name : .M.gap\nObject Type : Variable\nReal Value(s) : 2.5");
		AdamsviewParser parser = new AdamsviewParser(listing.toFile());
		parser.setErrorLogFile(dir.resolve("parser.log").toFile());
		try
		{
			parser.parse();
		}
		finally
		{
			parser.close();
		}
		// the entity variable and the inactive request are ignored; the last line gives gap its value
		assertEquals(List.of(".M.count [3, 4] 1.0 9.0 Percent_Relative", ".M.gap [2.5]"), parser.getVariables().stream()
			.map(v -> (v.getName() + " " + v.getValues() + " " + v.getMinRange() + " " + v.getMaxRange() + " " + v.getDelta()).trim())
			.collect(Collectors.toList()));
		// Only the Measure_Range object is kept as a measure.
		assertEquals(List.of(".M.reach"), parser.getMeasures().stream().map(AdamsviewParam::getName).collect(Collectors.toList()));
		assertEquals(List.of(), parser.getRequests());
	}
}
