package it.velrotix.procint.workflow.gui.swing.action;

import it.velrotix.frontier.design.DesignDBSaver;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.DbModelPropertyImpl;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Host stand-in: ExportDbToFileAction, which writes the design database of the edited node (the one its design table
 * property, the event's source, holds) to a file chosen by the user, through the saver of the format its extension names.
 */
public class ExportDbToFileAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	private final DefaultNodeConfigurationEditor<?> editor;
	private final Map<String, DesignDBSaver> savers = new LinkedHashMap<String, DesignDBSaver>();

	public ExportDbToFileAction(DefaultNodeConfigurationEditor<?> editor)
	{
		super("Export to File");
		this.editor = editor;
	}

	/** Offers the format, written by the saver. */
	public void addDesignDbSaver(FileFormat format, DesignDBSaver saver)
	{
		savers.put(format.getExtension(), saver);
	}

	public void actionPerformed(ActionEvent e)
	{
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(editor) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		File file = chooser.getSelectedFile();
		String name = file.getName();
		DesignDBSaver saver = savers.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		try
		{
			if (saver == null)
			{
				throw new IllegalArgumentException("No design database format of extension: " + name);
			}
			saver.setFile(file);
			saver.write(((DbModelPropertyImpl) e.getSource()).getValue());
			saver.close();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(editor, ex.getMessage(), getValue(NAME).toString(), JOptionPane.ERROR_MESSAGE);
		}
	}
}
