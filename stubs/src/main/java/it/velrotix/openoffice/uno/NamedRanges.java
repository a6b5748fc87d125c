package it.velrotix.openoffice.uno;

import com.sun.star.sheet.XNamedRange;
import com.sun.star.sheet.XNamedRanges;
import com.sun.star.uno.UnoRuntime;

/** Host stand-in: NamedRanges of the host's OpenOffice wrapper, the named ranges of a document. */
public class NamedRanges
{
	private final XNamedRanges ranges;

	public NamedRanges(XNamedRanges ranges)
	{
		this.ranges = ranges;
	}

	public String[] getElementNames()
	{
		return ranges.getElementNames();
	}

	/** @throws com.sun.star.container.NoSuchElementException when no range has that name */
	public NamedRange getByName(String name) throws Exception
	{
		return new NamedRange(UnoRuntime.queryInterface(XNamedRange.class, ranges.getByName(name)));
	}
}
