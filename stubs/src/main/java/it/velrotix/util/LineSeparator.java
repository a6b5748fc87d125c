package it.velrotix.util;

/** Host stand-in: LineSeparator of the workflow platform, the line terminations a text file may use. */
public enum LineSeparator
{
	DOS("\r\n", "DOS (CR LF)"), UNIX("\n", "UNIX (LF)"), MAC("\r", "Mac (CR)"), PLATFORM_DEPENDENT(System.lineSeparator(), "Platform dependent");

	private final String separator;
	private final String label;

	LineSeparator(String separator, String label)
	{
		this.separator = separator;
		this.label = label;
	}

	/** @return the name shown to the user */
	public String getLabel()
	{
		return label;
	}

	/** @return the characters that end a line */
	public String getSeparator()
	{
		return separator;
	}

	/** @return the separator of this platform */
	public static LineSeparator getDefaultLineSeparator()
	{
		return getLineSeparator(System.lineSeparator());
	}

	/** @return the separator of that label, PLATFORM_DEPENDENT for an unknown one */
	public static LineSeparator getSeparatorByLabel(String label)
	{
		for (LineSeparator ls : values())
		{
			if (ls.label.equals(label))
			{
				return ls;
			}
		}
		return PLATFORM_DEPENDENT;
	}

	/** @return DOS, UNIX or MAC when the separator is theirs, PLATFORM_DEPENDENT otherwise */
	public static LineSeparator getLineSeparator(String separator)
	{
		for (LineSeparator ls : new LineSeparator[] { DOS, UNIX, MAC })
		{
			if (ls.separator.equals(separator))
			{
				return ls;
			}
		}
		return PLATFORM_DEPENDENT;
	}
}
