package it.velrotix.procint.workflow;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.license.LicenseTreeNode;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.WorkflowGeometry;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nanoxml.XMLElement;

/**
 * Host stand-in: SubEngineNode, an application node that runs a workflow project of its own (a
 * .prj: a zip holding {@code geometry.xml} and the files of its nodes below {@code workflow/nodes/}).
 */
public abstract class SubEngineNode extends GridApplicationNode
{
	/** The signatures of the workflows being visited while the licences are checked, this one's included. */
	protected final ArrayList<String> workflowGeometryNestedMap = new ArrayList<String>();

	protected SubEngineNode(WorkflowGeometry geometry, String prefix, int type, int x, int y)
	{
		super(geometry, prefix, type, x, y);
	}

	protected SubEngineNode(WorkflowGeometry geometry, XMLElement xml)
	{
		super(geometry, xml);
	}

	/** @return the licences the inner workflow's nodes need, a child per node; null when the workflow is already being visited */
	public abstract LicenseTreeNode recursivelyVerifyLicense(Object batchLog, ArrayList<String> fatherGeometriesSignatures, int level,
		boolean myNodeToolPresent) throws Exception;

	/** @return the file the node's URI names */
	public File resolve(URI uri)
	{
		return getUriHandler().resolve(uri);
	}

	/** @return the XML of the zip's entry, an empty element when it has none */
	public XMLElement getXMLfromFile(ZipFile zip, String entryName) throws IOException
	{
		XMLElement xml = new XMLElement();
		ZipEntry entry = zip.getEntry(entryName);
		if (entry != null)
		{
			xml.parseFromReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
		}
		return xml;
	}

	/** Extracts the project's node files (below workflow/nodes/) into the directory, where the inner workflow's nodes find them. */
	protected void extractNodesDirs(File project, File dir, WorkflowGeometry geometry) throws IOException
	{
		String base = dir.getCanonicalPath() + File.separator;
		try (ZipFile zip = new ZipFile(project))
		{
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				File file = new File(dir, entry.getName());
				if (entry.getName().startsWith("workflow/nodes/") && !entry.isDirectory() && file.getCanonicalPath().startsWith(base))
				{
					IOUtils.binFileFromInputStream(zip.getInputStream(entry), file);
				}
			}
		}
	}
}
