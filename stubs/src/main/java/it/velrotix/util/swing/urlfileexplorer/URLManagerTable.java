package it.velrotix.util.swing.urlfileexplorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Host stand-in: the table of a URLFileExplorer, listing the files of one directory of its view (directories with a
 * trailing "/"); the explorer's choice is the selected file.
 */
public class URLManagerTable extends JTable
{
	private static final long serialVersionUID = 1L;

	/** The directory last shown by a sharing table. */
	private static URLFile lastDirectory;

	private final List<URLFile> files = new ArrayList<URLFile>();
	private URLFile directory;
	private boolean shareLastDirectory;
	private boolean dirSelectionEnabled;

	public URLManagerTable()
	{
		setModel(new AbstractTableModel()
		{
			private static final long serialVersionUID = 1L;

			public int getRowCount()
			{
				return files.size();
			}

			public int getColumnCount()
			{
				return 1;
			}

			@Override
			public String getColumnName(int column)
			{
				return "Name";
			}

			public Object getValueAt(int row, int column)
			{
				URLFile file = files.get(row);
				return file.getName() + (file.isDir() ? "/" : "");
			}
		});
	}

	/** Whether the table starts in, and records, the directory shared by the sharing tables. */
	public void setShareLastDirectory(boolean share)
	{
		shareLastDirectory = share;
	}

	/** @return the directory shared by the sharing tables, if this one shares it */
	public URLFile getSharedDirectory()
	{
		return shareLastDirectory ? lastDirectory : null;
	}

	/** Whether a directory may be chosen, and not only a file. */
	public void setDirSelectionEnabled(boolean enabled)
	{
		dirSelectionEnabled = enabled;
	}

	/** Lists the directory's files, as the view gives them. */
	public void setDirectory(URLSystemView view, URLFile dir) throws Exception
	{
		URLFile[] listed = view.getFiles(dir, true);
		files.clear();
		if (listed != null)
			files.addAll(Arrays.asList(listed));
		directory = dir;
		if (shareLastDirectory)
			lastDirectory = dir;
		((AbstractTableModel) getModel()).fireTableDataChanged();
	}

	public URLFile getDirectory()
	{
		return directory;
	}

	/** @return the file in the row */
	public URLFile getFile(int row)
	{
		return files.get(row);
	}

	/** Single selection, or several rows at once. */
	public void setMultiSelectionEnabled(boolean enabled)
	{
		setSelectionMode(enabled ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
	}

	/** @return the selected file; without a selection, the directory shown if directories may be chosen, else null */
	public URLFile getSelectedFile()
	{
		int row = getSelectedRow();
		if (row >= 0 && (dirSelectionEnabled || !files.get(row).isDir()))
			return files.get(row);
		return row < 0 && dirSelectionEnabled ? directory : null;
	}
}
