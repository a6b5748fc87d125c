package it.velrotix.modeler;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nanoxml.XMLElement;

/**
 * Host stand-in: Modeler, the host's workflow editor as a program of its own. The editor is not
 * rebuilt here: bootstrap opens a window showing the project's workflow (the geometry.xml of the
 * .prj) as text, or an empty one without a project.
 */
public final class Modeler
{
	private static final Logger LOGGER = Logger.getLogger(Modeler.class.getName());

	private Modeler()
	{
	}

	/**
	 * Opens the modeler on the project.
	 * @param project the .prj file, or null for a new one
	 * @param userDir the user's working directory
	 * @param rmiServerUrl the main window's RMI server, unused here
	 * @return the window opened, null without a display
	 */
	public static JFrame bootstrap(File project, File userDir, String rmiServerUrl)
	{
		String text = "";
		if (project != null)
		{
			try (ZipFile zip = new ZipFile(project))
			{
				ZipEntry entry = zip.getEntry("geometry.xml");
				if (entry != null)
				{
					XMLElement xml = new XMLElement();
					xml.parseFromReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
					text = xml.toString();
				}
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.WARNING, ex.getMessage(), ex);
			}
		}
		LOGGER.info((project == null ? "" : project.getAbsolutePath()) + " (" + userDir + ")");
		if (GraphicsEnvironment.isHeadless())
		{
			return null;
		}
		JFrame frame = new JFrame(project == null ? "Modeler" : project.getName());
		JTextArea area = new JTextArea(text, 30, 80);
		area.setEditable(false);
		frame.add(new JScrollPane(area));
		frame.pack();
		frame.setVisible(true);
		return frame;
	}
}
