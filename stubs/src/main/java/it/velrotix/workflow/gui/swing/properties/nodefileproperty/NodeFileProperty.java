package it.velrotix.workflow.gui.swing.properties.nodefileproperty;

import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.workflow.fileurihandler.resolvers.EmbeddedFileURIResolver;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.io.File;
import java.net.URI;

/**
 * Host stand-in: NodeFileProperty of the workflow platform, a file property of the edited node kept as a URI (a plain
 * file URI, or one the node's URI handler resolves, such as a file embedded in the workflow); its value is the file.
 */
public class NodeFileProperty extends FilePropertyImpl
{
	private final DefaultNodeConfigurationEditor<?> editor;
	private URI uri;
	/** The URI being set by setValueFromURI, kept for the file it resolves to. */
	private URI settingURI;

	public NodeFileProperty(DefaultNodeConfigurationEditor<?> editor, String id, String label)
	{
		super(id, label);
		this.editor = editor;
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

	private FileFormat[] acceptedFormats = new FileFormat[0];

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

	/** A file set otherwise than from a URI gets the file's own URI. */
	@Override
	protected void innerSetValueAsObject(Object value)
	{
		super.innerSetValueAsObject(value);
		uri = settingURI != null ? settingURI : value == null ? null : ((File) value).toURI();
	}

	@Override
	protected void innerSetValueAsText(String text)
	{
		super.innerSetValueAsText(text);
		uri = getValue() == null ? null : getValue().toURI();
	}
}
