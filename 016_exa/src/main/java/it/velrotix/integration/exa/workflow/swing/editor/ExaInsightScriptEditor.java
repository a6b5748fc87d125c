/*
 * Edits a node's PowerInsight script in a dialog and keeps its variables consistent between the
 * editor's table, the node's insight name-to-value map, its insight replace-rule sets and the
 * template model. Opening calls addVariablesToTableModel and then backupVariablesOnOpening, whose
 * snapshot restoreInitialState reinstates when the user cancels. saveNewVariable adds table names
 * to the node's map, while saveVariables rebuilds that map in table order. OK saves the script
 * file before any variable is written, and a failed save keeps the dialog and variables as they
 * are.
 */
package it.velrotix.integration.exa.workflow.swing.editor;

import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.util.OpenTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.openmbean.OpenDataException;
import javax.swing.JOptionPane;

/**
 * GUI class that exposes the UI to edit the scripts of a PowerInsight
 */
public class ExaInsightScriptEditor
		extends ExaScriptEditor {

	private static final String WINDOW_TITLE = ExaNodeManager.getString("exa.title.powerinsight.scripteditor");
	private static final String POWERINSIGHT_NAME = ExaNodeManager.getString("exa.label.tool.powerinsight");
	private static final String RETRIEVE_VARIABLE_TYPE_ERROR = ExaNodeManager.getString("exa.error.retrieve.var.type");
	private static final Logger LOGGER = Logger.getLogger(ExaInsightScriptEditor.class.getName());

	/**
	 * Map shown in the table; saveVariables swaps it for a freshly built map.
	 */
	private LinkedHashMap<String, String> scriptVariables;
	/**
	 * Written only by backupVariablesOnOpening and read only by restoreInitialState.
	 */
	private LinkedHashMap<String, String> backupVariables;
	private List<InputTemplateVariable> backupInputTemplateVariables;

	/**
	 * Constructor
	 *
	 * @param node
	 * @param script
	 * @param userDataDir
	 */
	public ExaInsightScriptEditor(ExaNode node, File script, File userDataDir) {
		super(node, script, WINDOW_TITLE, userDataDir);
	}

	/**
	 * @see ExaScriptEditor#addVariablesToTableModel()
	 */
	@Override
	protected void addVariablesToTableModel() {
		// Keeps the reference returned by getPowerInsightVariables, so in-place edits of the field
		// alter that same object.
		this.scriptVariables = node.getPowerInsightVariables();
		tableModel.setVariables(this.scriptVariables);
	}

	/**
	 * @see ExaScriptEditor#updateRules()
	 */
	@Override
	protected void updateRules() {
		LinkedList<String> names = tableModel.getValuesOfColumn(0);
		HashMap<String, HashSet<ReplaceRule>> originalRules = node.getPowerInsightReplaceRules();
		// HashSet iteration does not follow table order; names lacking a rules entry get null
		// rules.
		Collection<InputTemplateVariable> variables = new HashSet<InputTemplateVariable>();
		try {
			for (String nameVar : names) {
				InputTemplateVariable variable = new InputTemplateVariable(nameVar, OpenTypeUtils.getOpenType(String.class), null, originalRules.get(nameVar));
				variables.add(variable);
			}
		} catch (OpenDataException e) {
			// After an OpenDataException no further names are processed, yet the partial set still
			// goes to setVariables.
			LOGGER.log(Level.SEVERE, RETRIEVE_VARIABLE_TYPE_ERROR, e);
		}
		setVariables(variables);
	}

	/**
	 * @see ExaScriptEditor#backupVariablesOnOpening()
	 */
	@Override
	protected void backupVariablesOnOpening() {
		// Needs scriptVariables already set by addVariablesToTableModel, since putAll(null) throws
		// NullPointerException.
		backupVariables = new LinkedHashMap<String, String>();
		backupVariables.putAll(scriptVariables);
		backupInputTemplateVariables = new ArrayList<InputTemplateVariable>();
		try {
			// Builds a template variable for every name in the node's rule map, whether or not it
			// is in the table.
			for (String name : node.getPowerInsightReplaceRules().keySet()) {
				InputTemplateVariable variable = new InputTemplateVariable(name, OpenTypeUtils.getOpenType(String.class), null, node.getPowerInsightReplaceRules().get(name));
				backupInputTemplateVariables.add(variable);
			}
		} catch (OpenDataException e) {
			LOGGER.log(Level.SEVERE, RETRIEVE_VARIABLE_TYPE_ERROR, e);
		}
	}

	/**
	 * @see ExaScriptEditor#saveNewVariable()
	 */
	@Override
	protected void saveNewVariable() {
		// Values are kept and missing table names are added with an empty string; entries no
		// longer in the table are not removed. Example: map {x=5}, table [x, y] gives {x=5, y=""}.
		LinkedList<String> names = tableModel.getValuesOfColumn(0);
		LinkedHashMap<String, String> clonedScriptVariables = new LinkedHashMap<String, String>();
		for (String name : scriptVariables.keySet())
			clonedScriptVariables.put(name, scriptVariables.get(name));
		for (String name : names) {
			String value = clonedScriptVariables.get(name);
			scriptVariables.put(name, (value == null ? "" : value));
		}
		node.setPowerInsightVariables(scriptVariables);
	}

	/**
	 * @see ExaScriptEditor#updateRulesOnAddingVariable()
	 */
	@Override
	protected void updateRulesOnAddingVariable() {
		// The node's rule map is overwritten with one copied rule set per template variable name;
		// a duplicate name keeps the later variable's rules.
		List<InputTemplateVariable> templateVariables = getTemplateModel().getVariables();
		LinkedHashMap<String, HashSet<ReplaceRule>> variablesAndRules = new LinkedHashMap<String, HashSet<ReplaceRule>>();
		for (InputTemplateVariable variable : templateVariables)
			variablesAndRules.put(variable.getName(), new HashSet<ReplaceRule>(variable.getRules()));
		node.setPowerInsightReplaceRules(variablesAndRules);
		// Then rebuilds the editor's variables from the table names against these new rules.
		updateRules();
	}

	/**
	 * @see ExaScriptEditor#removeVariableAction()
	 */
	@Override
	protected void removeVariableAction() {
		// -1 means no selected row, in which case nothing changes.
		int selectedRow = variablesTable.getSelectedRow();
		if (selectedRow != -1) {
			// get the name of the current selected variable
			String nameOfSelectedVariable = (String) tableModel.getValueAt(selectedRow, 0);
			tableModel.removeRow(selectedRow);
			// update the internal data structure
			scriptVariables.remove(nameOfSelectedVariable);
			// Edits the map returned by getPowerInsightReplaceRules directly, without a setter.
			node.getPowerInsightReplaceRules().remove(nameOfSelectedVariable);
			// Update also input template model
			InputTemplateVariable variable = getTemplateModel().getVariable(nameOfSelectedVariable);
			getTemplateModel().removeVariable(variable);
		}
	}

	/**
	 * @see ExaScriptEditor#okAction()
	 */
	@Override
	protected void okAction() {
		// With no opened script, the file name defaults to POWERINSIGHT_NAME plus "_script.sh".
		// The name is stored on the node after saving. A failed save is logged and reported, and
		// the dialog stays open.
		String fileName = openedScript != null ?
				openedScript.getName() : POWERINSIGHT_NAME + "_script.sh";
		try {
			saveTemplate(new File(userDataDir, fileName));
			node.setPowerInsightScriptName(fileName);
		} catch (Throwable th) {
			LOGGER.log(Level.SEVERE, th.getMessage(), th);
			JOptionPane.showMessageDialog(dialog, th.getMessage(), WINDOW_TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Set only after saveTemplate succeeds; the return in the catch leaves result unchanged.
		result = JOptionPane.OK_OPTION;
		saveVariables();
		dialog.dispose();
	}

	/**
	 * @see ExaScriptEditor#saveVariables()
	 */
	@Override protected void saveVariables() {
		// Builds a new map following table order, dropping names no longer in the table. Example:
		// map {x=5, z=7}, table [y, x] gives {y="", x=5}.
		LinkedList<String> names = tableModel.getValuesOfColumn(0);
		LinkedHashMap<String, String> clonedScriptVariables = new LinkedHashMap<String, String>();
		for (String name : scriptVariables.keySet())
			clonedScriptVariables.put(name, scriptVariables.get(name));
		scriptVariables = new LinkedHashMap<String, String>();
		for (String name : names) {
			String value = clonedScriptVariables.get(name);
			scriptVariables.put(name, (value == null ? "" : value));
		}
		node.setPowerInsightVariables(scriptVariables);
	}

	/**
	 * @see ExaScriptEditor#cancelAction()
	 */
	@Override
	protected void cancelAction() {
		// 1 equals JOptionPane.CANCEL_OPTION, so a caller testing for OK_OPTION treats the dialog
		// as cancelled.
		result = 1;
		// the user has pressed Cancel button, so the editor should not apply any change
		// to the status of the object ExaNode
		restoreInitialState();
		dialog.dispose();
	}

	/**
	 * @see ExaScriptEditor#restoreInitialState()
	 */
	@Override
	protected void restoreInitialState() {
		// Clears and refills the same map object so that every holder of it sees the backed-up
		// entries.
		scriptVariables.clear();
		scriptVariables.putAll(backupVariables);
		// Node rules and template model are rebuilt from the backup, with copied rule sets for the
		// node and the backup objects for the template model; requires backupVariablesOnOpening to
		// have run.
		node.getPowerInsightReplaceRules().clear();
		getTemplateModel().clear();
		for (InputTemplateVariable variable : backupInputTemplateVariables) {
			node.addPowerInsightReplaceRules(variable, new HashSet<ReplaceRule>(variable.getRules()));
			getTemplateModel().addVariable(variable);
		}
	}

	@Override
	public ScriptVariablesTableModel getTableModel() {
		return tableModel;
	}

	@Override
	public LinkedHashMap<String, String> getScriptVariables() {
		// Returns the live map rather than a copy.
		return scriptVariables;
	}

	@Override
	public void setScriptVariables(LinkedHashMap<String, String> scriptVariables) {
		// Only the field changes; table and node are left untouched.
		this.scriptVariables = scriptVariables;
	}

}
