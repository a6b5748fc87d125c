/*
 * Base for a small modal dialog that shows a node's variables in an ExaVariablesTable with OK,
 * Cancel and Edit script buttons. The constructor builds the dialog and the table, and registers
 * this action as the listener of all three buttons. showDialog adds the table and buttons to the
 * content pane and blocks until the dialog is disposed. actionPerformed routes each click by its
 * source to okAction, cancelAction or the subclass's editScriptAction. Choosing, loading and
 * saving scripts are left to subclasses, and result carries the outcome read by getResult.
 */
package it.velrotix.integration.exa.workflow.swing.editor;

import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.integration.exa.workflow.swing.editor.variablestable.ExaVariablesTable;
import it.velrotix.integration.exa.workflow.swing.editor.variablestable.ExaVariablesTableModel;
import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public abstract class ExaVariablesManager extends AbstractAction implements TableModelListener {

	protected final static String LOAD_SCRIPT_ERROR = ExaNodeManager.getString("exa.error.load.script"); //$NON-NLS-1$
	protected final static String SAVE_SCRIPT_ERROR = ExaNodeManager.getString("exa.error.save.script"); //$NON-NLS-1$
	protected final static String UNSUPPORTED_CHARSET_LABEL = ExaNodeManager.getString("exa.label.unsupported.charset"); //$NON-NLS-1$
	
	/**
	 * Result codes: OK is 0, CANCEL is 1, EDIT_SCRIPT is 2.
	 */
	protected final static int OK_OPTION = 0;;
	protected final static int CANCEL_OPTION = OK_OPTION + 1;
	protected final static int EDIT_SCRIPT_OPTION = CANCEL_OPTION + 1;
	
	private final static String EDIT_SCRIPT_LABEL = ExaNodeManager.getString("exa.label.edit.script"); //$NON-NLS-1$
	
	private final JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 30, 10));
	private final JButton okButton = new JButton(SwingUtils.OK_LABEL);
	private final JButton cancelButton = new JButton(SwingUtils.CANCEL_LABEL);
	private final JButton editScriptButton = new JButton(EDIT_SCRIPT_LABEL);
	
	protected final JPanel variablesTablePanel = new JPanel(new BorderLayout());
	
	protected final ExaNode node;
	protected final JDialog dialog;
	
	protected ExaVariablesTable table;
	
	protected Component parent;
	
	protected int result;
	
	protected File currentScript;
	protected String scriptName;
	
	public ExaVariablesManager(Component parent, String title, ExaNode node) {
		super();
		this.parent = parent;
		this.node = node;
		
		// The dialog's owner is the parent itself when it is a window, otherwise the window that
		// contains it.
		Window window = parent instanceof Window ? (Window)parent :
			SwingUtilities.getWindowAncestor(parent);
			
		dialog = new JDialog(window, title);
		createVariablesTable();
		
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		editScriptButton.addActionListener(this);
	}
	
	protected void createVariablesTable() {
		
		final ExaVariablesTableModel tableModel = new ExaVariablesTableModel();
		
		variablesTablePanel.setOpaque(false);
		variablesTablePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		tableModel.addTableModelListener(this);
		table = new ExaVariablesTable(tableModel);
		variablesTablePanel.add(new JScrollPane(table));
	}

	/**
	 * The parent given here replaces the one from the constructor and is used to centre the
	 * dialog. Being modal, setVisible blocks until the dialog is disposed.
	 */
	public void showDialog(Component parent) {
		
		this.parent = parent;
		
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		buttonsPanel.add(editScriptButton);
		
		Container pane = dialog.getContentPane();
		pane.add(variablesTablePanel, BorderLayout.CENTER);
		pane.add(buttonsPanel, BorderLayout.SOUTH);
		
		dialog.setModal(true);
		dialog.setSize(new Dimension(480,300));
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		
		final Object source = event.getSource();
		
		// Dispatch compares the event source with the three buttons; any other source is ignored.
		if(source.equals(okButton))
			okAction();
		else if(source.equals(cancelButton))
			cancelAction();
		else if(source.equals(editScriptButton))
			editScriptAction();
		
	}
	
	/**
	 * Only records the OK result; closing the dialog is left to subclasses.
	 */
	protected void okAction() {
		result = OK_OPTION;
	}
	
	protected void cancelAction() {
		result = CANCEL_OPTION;
		// Listeners of this action receive a change with an empty property name, old value 1 and
		// new value 2.
		firePropertyChange("", CANCEL_OPTION, EDIT_SCRIPT_OPTION);
		dialog.dispose();
	}
	
	protected abstract void editScriptAction();
	
	protected abstract void chooseFile();
	protected abstract void loadScript(File file);
	protected abstract void saveScript(int result);
	
	
	/**
	 * Unlike Charset.isSupported, a null or illegal name gives false.
	 */
	protected static boolean isCharsetSupported(String name) {
		try {
			return Charset.isSupported(name);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public int getResult() {
		return result;
	}
	
	/**
	 * Returns the stored script name, not currentScript.
	 */
	public String getScript() {
		return scriptName;
	}
	
	public void setScript(String script) {
		this.scriptName = script;
	}
	
	/**
	 * Table model events are received but ignored here; subclasses may override.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {}
}
