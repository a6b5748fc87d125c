/*
 * Feeds single lines to InputFileMerge.mergeLineString against one fixed table of values: x=1.5,
 * n=NaN, s a string containing "<", and p a two-element array.
 */
package it.velrotix.integration.inputfile.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** The tag rules the run job rests on, one line at a time. */
class InputFileMergeTest
{
	private static String merge(String line) throws Exception
	{
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		values.put("x", 1.5);
		values.put("n", Double.NaN);
		values.put("s", "a<b");
		values.put("p", new double[] { 1, 2 });
		// Only the values table and the UTF-8 charset are given; the other constructor arguments
		// are null, which line merging evidently does not need.
		return new InputFileMerge(null, null, values, "UTF-8", null).mergeLineString(line);
	}

	@Test
	void aTagWithoutFormatWritesTheValueAsJavaPrintsIt() throws Exception
	{
		// Without a format, 1.5 prints as Java prints it, and the separator "," replaces the
		// decimal point, giving 1,5.
		assertEquals("x = 1,5;", merge("x = <VAR name=\"x\" separator=\",\"/>;"));
	}

	@Test
	void aCvarAfterAStrayLessThanSignStillTakesTheCFormat() throws Exception
	{
		assertEquals("if 0 < 1: 1.500", merge("if 0 < 1: <CVAR name=\"x\" format=\"%.3f\"/>"));
	}

	@Test
	void aFormatOfALaterTagIsNotTakenForAnEarlierTagsOwn() throws Exception
	{
		// Traced: the first tag has no format and gives 1.5; only the second takes 0.00 and gives
		// 1.50.
		assertEquals("1.5 1.50", merge("<VAR name=\"x\"/> <VAR name=\"x\" format=\"0.00\"/>"));
	}

	@Test
	void stringsAreWrittenVerbatimAndNaNMissingNamesAndBadIndexesWriteNothing() throws Exception
	{
		// Traced: s is written as a<b even though a format is given; NaN, the unknown name y, the
		// out-of-range index p[5] and the non-numeric index p[z] each write nothing; p[1] gives
		// 2.0.
		assertEquals("[a<b][][][][]2.0", merge("[<VAR name=\"s\" format=\"0\"/>][<VAR name=\"n\" format=\"0\"/>][<VAR name=\"y\"/>]"
				+ "[<VAR name=\"p[5]\"/>][<VAR name=\"p[z]\"/>]<VAR name=\"p[1]\" />"));
	}
}
