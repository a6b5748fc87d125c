package it.velrotix.frontier.project;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Host stand-in: FrontierProjectChooser, the host's file chooser of project files (.prj). */
public class FrontierProjectChooser extends JFileChooser
{
	private static final long serialVersionUID = 1L;

	public FrontierProjectChooser()
	{
		setFileFilter(new FileNameExtensionFilter("*.prj", "prj"));
	}
}
