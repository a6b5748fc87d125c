package it.velrotix.util.props;

/**
 * Host stand-in: FileSizePropertyImpl of the workflow platform, a file size as an Integer[] {value, unit}, the unit
 * being its size in bytes (1, 1024, 1024^2 or 1024^3); written as "value B", "value KB", "value MB" or "value GB".
 */
public class FileSizePropertyImpl extends UnitAmountPropertyImpl
{
	public FileSizePropertyImpl(String id, String label)
	{
		super(id, label, new int[] { 1, 1024, 1024 * 1024, 1024 * 1024 * 1024 }, new String[] { "B", "KB", "MB", "GB" });
	}
}
