package it.velrotix.procint.workflow.gui.swing.action;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Host stand-in: ImportDbFromDesignSpaceAction, which gives the edited node the design database of
 * its design space (editors offer it only where the node has one).
 */
public class ImportDbFromDesignSpaceAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	private final DefaultNodeConfigurationEditor<?> editor;

	public ImportDbFromDesignSpaceAction(DefaultNodeConfigurationEditor<?> editor)
	{
		super("Import from design space");
		this.editor = editor;
	}

	public void actionPerformed(ActionEvent e)
	{
		ParametricNode node = (ParametricNode) editor.getNode();
		if (node.getDesignSpaceInterface() instanceof FrontierDesignDB)
		{
			node.setFrontierDesignDb((FrontierDesignDB) node.getDesignSpaceInterface());
		}
	}
}
