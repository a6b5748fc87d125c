package it.velrotix.util.props;

import java.io.File;

/** Host stand-in: FileProperty of the workflow platform, a property holding a file (FilePropertyImpl is the one kind). */
public interface FileProperty extends Property
{
	File getValue();

	void setValue(File value);

	/** Only files of these formats are legal values. */
	void setAcceptedFormats(it.velrotix.util.export.FileFormat[] formats);

	void setFileSelectionMode(int mode);
}
