package it.velrotix.workflow.gui.swing.properties.nodefileproperty;

import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.workflow.fileurihandler.resolvers.EmbeddedFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Host stand-in: NodeFileProperty of the workflow platform, a file property of the edited node kept as a URI (a plain
 * file URI, or one the node's URI handler resolves, such as a file embedded in the workflow); its value is the file.
 */
public class NodeFileProperty extends FilePropertyImpl
{
	private final NodeFilePropertyHandler editor;
	private URI uri;
	/** The URI being set by setValueFromURI, kept for the file it resolves to. */
	private URI settingURI;

	public NodeFileProperty(NodeFilePropertyHandler editor, String id, String label)
	{
		super(id, label);
		this.editor = editor;
	}

	/** A property whose file may lie anywhere; the stand-in neither relativizes nor checks the file. */
	public NodeFileProperty(NodeFilePropertyHandler editor, String id, String label, boolean acceptRelative)
	{
		this(editor, id, label);
	}

	public NodeFileProperty(NodeFilePropertyHandler editor, String id, String label, boolean acceptRelative, boolean checkExistence)
	{
		this(editor, id, label);
	}

	/** @return the URI of the file with this name embedded in the workflow for the node attribute */
	public static URI createEmbeddedURI(String attribute, String name)
	{
		return EmbeddedFileURIResolver.createEmbeddedURI(attribute, name);
	}

	/** @return the URI of the file with this name embedded in the workflow for this property */
	public URI createEmbeddedURI(String name)
	{
		return createEmbeddedURI(getId(), name);
	}

	/** @return the URI of a file with this name below the workflow directory */
	public static URI createRelativeURI(String name)
	{
		try
		{
			return new URI(null, name, null);
		}
		catch (URISyntaxException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	private FileFormat[] acceptedFormats = new FileFormat[0];
	private boolean relativizable = true;
	private boolean manageableEmbeddings = true;
	private FileStatus currentStatus = FileStatus.ABSOLUTE;

	/** Whether the user may make the file relative to the workflow. */
	public void setRelativizable(boolean relativizable)
	{
		this.relativizable = relativizable;
	}

	/** Whether the user may embed the file in the workflow or take it out. */
	public void setManageableEmbeddings(boolean manageableEmbeddings)
	{
		this.manageableEmbeddings = manageableEmbeddings;
	}

	/** How the file is to be kept when {@link #saveFileChanges()} runs. */
	public void setCurrentStatus(FileStatus status)
	{
		currentStatus = status;
	}

	/** Turns a status on (it becomes the current one) or off (the current one, if it is that, falls back to ABSOLUTE). */
	public void setCurrentStatus(FileStatus status, boolean on)
	{
		if (on)
		{
			currentStatus = status;
		}
		else if (currentStatus == status)
		{
			currentStatus = FileStatus.ABSOLUTE;
		}
	}

	/**
	 * Keeps the file as its status says: an embedded one is copied into the edited node's data directory and
	 * the value becomes that copy, with its embedded URI.
	 * @throws IllegalStateException where the copy fails
	 */
	public void saveFileChanges()
	{
		File file = getValue();
		if (currentStatus != FileStatus.EMBEDDED || file == null || EmbeddedFileURIResolver.isEmbeddedURI(uri))
		{
			return;
		}
		URI embedded = createEmbeddedURI(file.getName());
		File copy = editor.getNode().getUriHandler().resolve(embedded);
		try
		{
			copy.getParentFile().mkdirs();
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
		setValueFromURI(embedded);
	}

	/** The file types offered when a file is chosen. */
	public void setAcceptedFormats(FileFormat[] formats)
	{
		acceptedFormats = formats;
	}

	public FileFormat[] getAcceptedFormats()
	{
		return acceptedFormats;
	}

	public URI getURI()
	{
		return uri;
	}

	/** @return whether the URI names its file relative to the workflow directory */
	public boolean isRelative()
	{
		return RelativeFileURIResolver.isRelativeURI(uri);
	}

	/** Sets the URI; the value becomes the file the edited node resolves it to. */
	public void setValueFromURI(URI uri)
	{
		settingURI = uri;
		try
		{
			setValue(uri == null ? null : editor.getNode().getUriHandler().resolve(uri));
		}
		finally
		{
			settingURI = null;
		}
	}

	/** A file set otherwise than from a URI gets the file's own URI, unless it is the file the URI held names. */
	@Override
	protected void innerSetValueAsObject(Object value)
	{
		URI held = uri;
		super.innerSetValueAsObject(value);
		uri = settingURI != null ? settingURI : value == null ? null
			: held != null && editor.getNode() != null && value.equals(editor.getNode().getUriHandler().resolve(held)) ? held
			: ((File) value).toURI();
	}

	@Override
	protected void innerSetValueAsText(String text)
	{
		super.innerSetValueAsText(text);
		uri = getValue() == null ? null : getValue().toURI();
	}

	private boolean embeddable;

	/** Sets whether the file may be embedded in the workflow. */
	public void setEmbeddable(boolean embeddable)
	{
		this.embeddable = embeddable;
	}

	public boolean isEmbeddable()
	{
		return embeddable;
	}

	/** Sets whether a directory (rather than a file) is chosen. */
	public void setDirSelectionEnabled(boolean enabled)
	{
		setFileSelectionMode(enabled ? javax.swing.JFileChooser.DIRECTORIES_ONLY : javax.swing.JFileChooser.FILES_ONLY);
	}
}
