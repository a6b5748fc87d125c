package it.velrotix.frontier.browser;

import it.velrotix.util.Resources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: Frontier, the host application's entry points: its bundles and globals (nothing to set up
 * here), and {@link #bootstrap}, which opens a project in a new application VM: here the program of the label
 * {@code frontier} (stubs/bin/frontier).
 */
public final class Frontier
{
	private Frontier()
	{
	}

	public static void setBundles()
	{
	}

	public static void setGlobals()
	{
	}

	/** Opens the project in a new application VM, in that directory, with those arguments. */
	public static <T> T bootstrap(File project, boolean wait, File dir, String rmiServerURL) throws IOException
	{
		return bootstrap(project, wait, dir, new ArrayList<String>(), rmiServerURL);
	}

	/**
	 * Opens the project in a new application VM, in that directory, with those arguments.
	 * @return the VM's process, as the integration library's VMProcess (the type the caller names)
	 */
	@SuppressWarnings("unchecked")
	public static <T> T bootstrap(File project, boolean wait, File dir, ArrayList<String> args, String rmiServerURL) throws IOException
	{
		File program = Resources.getGlobalFile("frontier");
		if (program == null)
		{
			throw new IOException("frontier");
		}
		List<String> command = new ArrayList<String>();
		command.add(program.getAbsolutePath());
		command.add(project.getAbsolutePath());
		command.addAll(args);
		Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
		try
		{
			if (wait)
			{
				process.waitFor();
			}
			return (T) Class.forName("it.velrotix.integration.utils.VMProcess").getConstructor(Process.class).newInstance(process);
		}
		catch (ReflectiveOperationException | InterruptedException ex)
		{
			throw new IOException(ex);
		}
	}
}
