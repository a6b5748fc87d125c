package it.velrotix.util.props;

/**
 * Host stand-in: FileSizePropertyImpl of the workflow platform, a file size as an Integer[] {value, unit}, the unit
 * being its size in bytes (1, 1024, 1024^2 or 1024^3); written as "value B", "value KB", "value MB" or "value GB".
 */
public class FileSizePropertyImpl extends UnitAmountPropertyImpl
{
	/** The unit of a size in kilobytes. */
	public static final int KB_UNIT = 1024;

	public FileSizePropertyImpl(String id, String label)
	{
		super(id, label, new int[] { 1, 1024, 1024 * 1024, 1024 * 1024 * 1024 }, new String[] { "B", "KB", "MB", "GB" });
	}

	/**
	 * A size that starts at {value, unit}; the other figures (bounds and steps of the host's spinner) have no use in
	 * this stand-in's text editor.
	 */
	public FileSizePropertyImpl(String id, String label, int value, int unit, int min, int max, int step, int limit)
	{
		this(id, label);
		setValue(new Integer[] { value, unit });
	}
}
