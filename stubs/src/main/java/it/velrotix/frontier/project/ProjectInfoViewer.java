package it.velrotix.frontier.project;

import it.velrotix.workflow.logic.util.LogicValidationReader;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Host stand-in: ProjectInfoViewer, the panel that shows a project file: here the names of its entries, in a
 * first tab, and the project's logic validation.
 */
public class ProjectInfoViewer extends MouseAdapter
{
	private final JPanel panel = new JPanel(new BorderLayout());
	private final JTabbedPane tabs = new JTabbedPane();
	private final JTextArea entries = new JTextArea(8, 30);
	private LogicValidationReader logicValidation = new LogicValidationReader();

	public ProjectInfoViewer()
	{
		entries.setEditable(false);
		tabs.addTab("Project", new JScrollPane(entries));
		panel.add(tabs, BorderLayout.CENTER);
	}

	/** Shows the project of that file. */
	public void configure(File project)
	{
		clear();
		logicValidation = new LogicValidationReader();
		try (ZipFile zip = new ZipFile(project))
		{
			zip.stream().forEach(entry -> entries.append(entry.getName() + "\n"));
			logicValidation.importFromZip(project);
		}
		catch (Exception ex)
		{
			Logger.getLogger(ProjectInfoViewer.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
		}
	}

	public LogicValidationReader getLogicValidation()
	{
		return logicValidation;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void addTabPane(String title, JComponent component)
	{
		tabs.addTab(title, component);
	}

	public void clear()
	{
		entries.setText("");
	}
}
