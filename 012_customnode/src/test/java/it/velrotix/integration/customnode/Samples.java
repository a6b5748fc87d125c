package it.velrotix.integration.customnode;

import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;
import it.velrotix.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The sample plug-in and workflows of the start (start/workflows/customnode*), installed in a test's preferences folder. */
public final class Samples
{
	public static final File WORKFLOWS = new File("../start/workflows");
	public static final File PLUGIN = new File(WORKFLOWS, "customnode-prefs/plugins/customnodes/scale");
	public static final URL DESCRIPTOR = CustomNodeManager.class.getResource("/it/velrotix/integration/customnode/nodemanagers.list");

	private Samples()
	{
	}

	/** Makes the folder the product's preferences folder, with the sample plug-in installed. @return its custom nodes folder */
	public static File install(File prefs) throws IOException
	{
		System.setProperty("velrotix.prefs", prefs.getPath());
		File customNodes = new File(prefs, "plugins/customnodes");
		IOUtils.copyDirectory(PLUGIN, new File(customNodes, "scale"));
		return customNodes;
	}

	/** @return the text of a sample workflow */
	public static String workflow(String name) throws IOException
	{
		return Files.readString(new File(WORKFLOWS, name).toPath());
	}

	/** @return a myNODE file NAME.myn of the sample plug-in, its entries in the folder NAME */
	public static File myn(File dir, String name) throws IOException
	{
		File myn = new File(dir, name + ".myn");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(myn)))
		{
			for (File file : PLUGIN.listFiles())
			{
				zip.putNextEntry(new ZipEntry(name + "/" + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
		return myn;
	}
}
