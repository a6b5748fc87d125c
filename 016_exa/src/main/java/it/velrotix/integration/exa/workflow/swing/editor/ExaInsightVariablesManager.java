package it.velrotix.integration.exa.workflow.swing.editor;

import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.swing.editor.variablestable.ExaVariablesTable;
import it.velrotix.integration.exa.workflow.swing.editor.variablestable.ExaVariablesTableModel;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Component;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * GUI class that exposes the UI to manage the variables of a PowerInsight
 */
public class ExaInsightVariablesManager
		extends ExaVariablesManager {

	private static final Logger LOGGER = Logger.getLogger(ExaInsightVariablesManager.class.getName());

	/**
	 * Directory against which stored script names are resolved.
	 */
	private final File userDataDir;
	private ExaVariablesTableModel tableModel;
	private ExaInsightScriptEditor scriptEditor;


	/**
	 * Constructor
	 *
	 * @param parent
	 * @param title
	 * @param node
	 * @param userDataDir
	 */
	public ExaInsightVariablesManager(Component parent, String title,
			ExaNode node, File userDataDir) {
		super(parent, title, node);
		this.userDataDir = userDataDir;
	}

	/**
	 * @see it.velrotix.integration.exa.workflow.swing.editor.ExaVariablesManager#createVariablesTable()
	 */
	@Override
	protected void createVariablesTable() {
		tableModel = new ExaVariablesTableModel();
		variablesTablePanel.setOpaque(false);
		variablesTablePanel.setBorder(BorderFactory
				.createEmptyBorder(4, 4, 4, 4));
		// The listener is added before the variables are set, so change events from the initial
		// fill reach this manager.
		tableModel.addTableModelListener(this);
		tableModel.setVariables(node.getPowerInsightVariables());
		table = new ExaVariablesTable(tableModel);
		variablesTablePanel.add(new JScrollPane(table));
	}

	/**
	 * @see ExaVariablesManager#okAction()
	 */
	@Override
	protected void okAction() {
		result = JOptionPane.OK_OPTION;
		node.setPowerInsightVariables(tableModel.getVariables());
		// Old and new values differ, because equal values would suppress the property change
		// event.
		firePropertyChange("", 1, 2);
		dialog.dispose();
	}

	/**
	 * @see ExaVariablesManager#editScriptAction()
	 */
	@Override
	protected void editScriptAction() {
		result = EDIT_SCRIPT_OPTION;
		// get the script of the node
		scriptName = node.getPowerInsightScriptName();
		// Without a stored name the user picks a file. A cancelled choice leaves currentScript
		// null, and the editor then opens without a script.
		if (scriptName == null)
			chooseFile();
		else
			currentScript = new File(userDataDir, scriptName);
		// put temporarily the variables from the table into the node
		node.setPowerInsightVariables(tableModel.getVariables());
		scriptEditor = new ExaInsightScriptEditor(node, currentScript, userDataDir);
		// initialise the script editor with the values stored into the node
		scriptEditor.setTabSize(node.getPowerInsightScriptTabSize());
		// A null, illegal or unsupported stored name leaves the editor's charset as it is, so the
		// prompt in loadScript is reached in that case.
		if (isCharsetSupported(node.getPowerInsightScriptCharset()))
			scriptEditor.setCharset(Charset.forName(node.getPowerInsightScriptCharset()));
		scriptEditor.setLineSeparator(node.getPowerInsightScriptLineSeparator());
		// A stored name is loaded from userDataDir; a chosen file is loaded only if it exists.
		if (scriptName != null)
			loadScript(new File(userDataDir, scriptName));
		else if (currentScript != null && currentScript.exists())
			loadScript(currentScript);
		// A script that exists but failed to load is not shown, so OK cannot overwrite it with
		// empty text.
		int showResult = result == EDIT_SCRIPT_OPTION ? scriptEditor.showEditor(parent) : CANCEL_OPTION;
		// The table is rebuilt from the node afterwards, so it shows what the editor saved or
		// restored.
		saveScript(showResult);
		// Update the table
		tableModel = new ExaVariablesTableModel();
		table.setModel(tableModel);
		tableModel.addTableModelListener(this);
		tableModel.setVariables(node.getPowerInsightVariables());
	}

	/**
	 * @see ExaVariablesManager#chooseFile()
	 */
	@Override
	protected void chooseFile() {
		VelrotixFileChooser fileChooser = new VelrotixFileChooser(true);
		fileChooser.setShareLastDirectory(true);
		fileChooser.setCharset(node.getPowerInsightScriptCharset());
		fileChooser.rescanCurrentDirectory();
		int returnVal = fileChooser.showOpenDialog(parent);
		// Any result other than 0 with a selected file clears currentScript.
		if (returnVal == VelrotixFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
			// the user has chosen a file, so the current script is set
			currentScript = fileChooser.getSelectedFile();
			// Stores the charset picked in the chooser so the editor and loadScript use it.
			node.setPowerInsightScriptCharset(fileChooser.getCharset().toString());
		} else
			currentScript = null;
	}

	/**
	 * @see ExaVariablesManager#loadScript(File)
	 */
	@Override
	protected void loadScript(File file) {
		// A null, illegal or unsupported name makes the user pick a charset.
		Charset charset = isCharsetSupported(node.getPowerInsightScriptCharset()) ?
				Charset.forName(node.getPowerInsightScriptCharset()) : SwingUtils.selectCharset(parent,
				ExaVariablesManager.UNSUPPORTED_CHARSET_LABEL + ": " + node.getPowerInsightScriptCharset());
		try {
			// The tab size passed here is a fixed 1. The stored tab size is applied separately in
			// editScriptAction.
			scriptEditor.loadTemplate(parent, file, 1, charset);
		} catch (Throwable th) {
			LOGGER.log(Level.SEVERE, LOAD_SCRIPT_ERROR, th);
			if (file.exists()) {
				JOptionPane.showMessageDialog(parent, LOAD_SCRIPT_ERROR, null, JOptionPane.ERROR_MESSAGE);
				result = CANCEL_OPTION;
			}
		}
	}

	/**
	 * @see ExaVariablesManager#saveScript(int)
	 */
	@Override
	protected void saveScript(int result) {
		if (result == JOptionPane.OK_OPTION) {
			// Only on OK. The editor's okAction stores the script name once it is saved, so the name
			// is set here.
			File loadedScriptFile = new File(userDataDir, node.getPowerInsightScriptName());
			try {
				// If saving throws, neither the layout settings nor the rules are stored.
				scriptEditor.saveTemplate(loadedScriptFile);
				// save parameters of the layout
				node.setPowerInsightScriptTabSize(scriptEditor.getTabSize());
				// Stored as the display name, which later calls resolve again with Charset.forName
				// or isSupported.
				node.setPowerInsightScriptCharset(scriptEditor.getCharset().displayName());
				node.setPowerInsightScriptLineSeparator(scriptEditor.getLineSeparator());
				Collection<InputTemplateVariable> newVariables = scriptEditor.getVariables();
				for (InputTemplateVariable variable : newVariables) {
					// Every rule is renamed to its variable, and the node gets a new set per
					// variable rather than the editor's own collection.
					if (variable.getRules().size() > 0) {
						for (ReplaceRule replaceRule : variable.getRules())
							replaceRule.setName(variable.getName());
						node.addPowerInsightReplaceRules(variable, new HashSet<ReplaceRule>(variable.getRules()));
					} else
						// register the variable with an empty set of rules
						node.addPowerInsightReplaceRules(variable, new HashSet<ReplaceRule>());
				}
			} catch (Throwable th) {
				LOGGER.log(Level.SEVERE, SAVE_SCRIPT_ERROR, th);
				JOptionPane.showMessageDialog(parent, SAVE_SCRIPT_ERROR, null, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
