package it.velrotix.util.export;

import javax.swing.Icon;

/** Host stand-in: FileFormat of the workflow platform; a file type named by its description and extension. */
public class FileFormat {
	private final String description;
	private final String extension;
	private String[] extensions;

	/** The icon and the directory flag are not used by the stand-in. */
	public FileFormat(String description, String extension, Icon icon, boolean directory) {
		this.description = description;
		this.extension = extension;
		this.extensions = new String[] { extension };
	}

	/** A type of several extensions; getExtension gives the first, getExtensions all. */
	public FileFormat(String description, String[] extensions, Icon icon, boolean directory) {
		this(description, extensions[0], icon, directory);
		this.extensions = extensions.clone();
	}

	public String[] getExtensions() { return extensions; }

	/** @return whether the file's name ends with a dot and one of the extensions (any case) */
	public boolean accept(java.io.File file) {
		for (String ext : extensions)
			if (file.getName().toLowerCase().endsWith("." + ext.toLowerCase()))
				return true;
		return false;
	}

	public String getDescription() { return description; }

	public String getExtension() { return extension; }
}
