package it.velrotix.util.props;

import java.io.File;

/** Host stand-in: FileProperty of the workflow platform, a property holding a file (FilePropertyImpl is the one kind). */
public interface FileProperty extends Property
{
	File getValue();

	void setFileSelectionMode(int mode);
}
