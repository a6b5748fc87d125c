package it.velrotix.util.props;

import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import java.io.File;

import javax.swing.table.TableCellRenderer;

/** Host stand-in: FilePropertyImpl of the workflow platform, a file path property. */
public class FilePropertyImpl extends AbstractProperty implements FileProperty
{
	private it.velrotix.util.export.FileFormat[] formats;
	private File value;
	private int fileSelectionMode = javax.swing.JFileChooser.FILES_ONLY;
	private boolean open = true;

	public FilePropertyImpl(String id, String label)
	{
		super(id, null, label);
	}

	/** @param open true for a file to open (the chooser's open dialog), false for one to save */
	public FilePropertyImpl(String id, boolean open, String label)
	{
		this(id, label);
		this.open = open;
	}

	public FilePropertyImpl(String id, Storage storage, String label)
	{
		super(id, storage, label);
		load(false);
	}

	private javax.swing.JFileChooser fileChooser;

	/** @return the chooser that picks the file (made on first use), in the property's selection mode */
	public javax.swing.JFileChooser getFileChooser()
	{
		if (fileChooser == null)
		{
			fileChooser = new javax.swing.JFileChooser();
		}
		fileChooser.setFileSelectionMode(fileSelectionMode);
		fileChooser.setDialogType(open ? javax.swing.JFileChooser.OPEN_DIALOG : javax.swing.JFileChooser.SAVE_DIALOG);
		return fileChooser;
	}

	/** A JFileChooser mode: files only, directories only, or both. */
	public void setFileSelectionMode(int mode)
	{
		this.fileSelectionMode = mode;
	}

	public int getFileSelectionMode()
	{
		return fileSelectionMode;
	}

	public File getValue()
	{
		return value;
	}

	public void setValue(File value)
	{
		setValueAsObject(value);
	}

	public Object getValueAsObject()
	{
		return value;
	}

	public String getValueAsText()
	{
		return value == null ? "" : value.getPath();
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (File) value;
	}

	/** An empty text is no file. */
	protected void innerSetValueAsText(String text)
	{
		this.value = text.trim().isEmpty() ? null : new File(text.trim());
	}

	/** Only files of these formats are legal values (any file where none is set). */
	public void setAcceptedFormats(it.velrotix.util.export.FileFormat[] formats)
	{
		this.formats = formats;
	}

	public boolean isLegalObject(Object value)
	{
		if (value != null && formats != null)
		{
			for (it.velrotix.util.export.FileFormat format : formats)
				if (format.accept((File) value))
					return true;
			return false;
		}
		return value == null || value instanceof File;
	}

	public boolean isLegalText(String text)
	{
		return true;
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
