package it.velrotix.util.swing.filestreetable;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** Host stand-in: FileSizeCellRenderer of the workflow platform, shows a size in bytes in the largest unit that keeps it at 1 or more. */
public class FileSizeCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB" };

	public FileSizeCellRenderer()
	{
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value)
	{
		setText(value instanceof Number ? formatFileSize(((Number) value).longValue()) : "");
	}

	/** @return the size as "512 bytes", "1.5 KB", "2.0 MB"... (units of 1024) */
	public static String formatFileSize(long size)
	{
		if (size < 1024)
			return size + " " + UNITS[0];
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, UNITS[unit]);
	}
}
