/*
 * Builds a modal editor dialog for a shell script with a side table of script variables, on top of
 * the template editor it extends. The constructor wires a two-column model (name, rule) to this
 * editor as its listener. It then asks the subclass to fill the model, refresh rules and back up
 * the starting variables, in that order. createDialog docks the string-rule table and the
 * variables panel around the text pane and restores their layout from preferences. Adding a
 * variable, opening a script and in-table renames flow back into the subclass's variable map
 * through the abstract hooks.
 */
package it.velrotix.integration.exa.workflow.swing.editor;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;

import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.textfile.replacerule.gui.swing.InputTemplateEditor;
import it.velrotix.util.PrefUtils;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Listens to its own variables model and table selection; subclasses supply storage of variables
 * and rules through the abstract hooks.
 */
public abstract class ExaScriptEditor extends InputTemplateEditor implements
		TableModelListener, ListSelectionListener {

	protected final static String VARIABLES_RULES = ExaNodeManager
			.getString("exa.label.scripteditor.variablesrules"); //$NON-NLS-1$

	protected static final String RULE_LABEL = ExaNodeManager
			.getString("exa.label.scripteditor.rule.column"); //$NON-NLS-1$
	protected static final String NEW_VARIABLE_PREFIX = ExaNodeManager
			.getString("exa.string.scripteditor.variable.name"); //$NON-NLS-1$

	protected final static String DEFAULT_SCRIPT_NAME_SUFFIX = "_script.sh"; //$NON-NLS-1$

	private final JButton variableAddButton = new JButton(SwingUtils.ADD_LABEL,
			SwingUtils.ICON_ADD_ENTITY_SMALL);
	private final JButton variableRemoveButton = new JButton(
			SwingUtils.REMOVE_LABEL, SwingUtils.ICON_REMOVE_ENTITY_SMALL);

	private final String title;

	protected ScriptVariablesTableModel tableModel;

	protected JTable variablesTable;

	protected File openedScript;

	protected File userDataDir;

	protected ExaNode node;

	/**
	 * Next numeric suffix tried for a generated variable name; it only grows, so suffixes are not
	 * reused within one editor.
	 */
	private int newVariableCounter;

	public ExaScriptEditor(ExaNode node, File script, String title,
			File userDataDir) {
		super();
		this.node = node;
		this.title = title;
		this.userDataDir = userDataDir;
		openedScript = script;
		// The listener is attached before the subclass fills the model, but tableChanged reacts
		// only to UPDATE events, so rows inserted here do not reach it.
		tableModel = new ScriptVariablesTableModel();
		tableModel.addTableModelListener(this);
		addVariablesToTableModel();
		variablesTable = new JTable(this.tableModel);
		variablesTable.setShowGrid(true);
		variablesTable.setTableHeader(null);
		variablesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		variablesTable.getSelectionModel().addListSelectionListener(this);
		// Only the view column is removed; the rule stays in the model and is still reachable
		// through RULE_COLUMN, so only names are shown.
		variablesTable.removeColumn(variablesTable.getColumnModel().getColumn(
				ScriptVariablesTableModel.RULE_COLUMN));
		updateRules();
		backupVariablesOnOpening();
		newVariableCounter = 0;
	}

	protected void addReplaceRulesActions() {

	}

	protected abstract void addVariablesToTableModel();

	protected abstract void updateRules();

	protected abstract void backupVariablesOnOpening();

	@Override
	protected DockableHolderPanel createDialog(Component parent) {

		// Builds the docked frames before the dialog exists; both are fixed in place (not
		// floatable, maximizable or hidable), so the user can only resize them.
		final DockableFrame stringRuleTableFrame = SwingUtils
				.createDockableFrame("stringTable", stringRuleTable, //$NON-NLS-1$
						STRING_DATA_TYPE_ICON, STRING_RULE_TABLE_LABEL,
						STRING_RULE_TABLE_LABEL, 4, 2, 1);
		stringRuleTableFrame.setFloatable(false);
		stringRuleTableFrame.setMaximizable(false);
		stringRuleTableFrame.setHidable(false);
		stringRuleTableFrame.setBorder(BorderFactory
				.createLineBorder(LookAndFeelUtils.CONTROL_SHADOW_COLOR));

		final DockableFrame propertiesFrame = SwingUtils.createDockableFrame(
				"properties", //$NON-NLS-1$
				createVariablesTable(), SwingUtils.ICON_PROPERTIES_SMALL,
				VARIABLES_RULES, VARIABLES_RULES, 4, 8, 2);
		propertiesFrame.setFloatable(false);
		propertiesFrame.setMaximizable(false);
		propertiesFrame.setHidable(false);

		Window window = parent instanceof Window ? (Window) parent
				: SwingUtilities.getWindowAncestor(parent);

		// Modal, so showing the dialog blocks the caller until okAction or cancelAction disposes
		// it and result is set.
		dialog = new JDialog(window, title);
		dialog.setModal(true);

		// The close button does nothing by itself; window events go to this editor, which is
		// registered as the dialog's window listener.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(this);

		dockableHolder = new DockableHolderPanel(dialog);
		dockingManager = dockableHolder.getDockingManager();
		dockingManager.setVersion((short) 1);
		dockingManager.setUsePref(true);
		// The profile key comes from the preferences node of the concrete class, so each subclass
		// keeps its own saved layout.
		dockingManager.setProfileKey(PrefUtils.getUserNode(this.getClass())
				.absolutePath());
		dockingManager.setUseFrameBounds(false);
		dockingManager.setUseFrameState(false);
		dockingManager.setShowDividerGripper(true);
		dockingManager.setHideNewlyAddedFrames(false);

		dockingManager.getWorkspace().add(textPane);

		dockingManager
				.setTabbedPaneCustomizer(new UIComponent.VelrotixDockingManagerTabbedPaneCustomizer());

		// Load layout from preferences
		dockingManager.beginLoadLayoutData();
		// Frames must be added between beginLoadLayoutData and loadLayoutDataFrom so the stored
		// layout can place them.
		dockingManager.addFrame(stringRuleTableFrame);
		dockingManager.addFrame(propertiesFrame);
		dockingManager.loadLayoutDataFrom(this.getClass().getName());

		dialog.setJMenuBar(createJMenuBar(dockingManager));

		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(toolBar, BorderLayout.NORTH);
		contentPane.add(dockableHolder, BorderLayout.CENTER);
		contentPane.add(buttonsPanel, BorderLayout.SOUTH);

		Dimension screenSize = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getBounds().getSize();
		// Caps each side at 80% of the screen and at most 800 pixels; for a 1024x768 screen this
		// gives 800x614, and for 1920x1080 it gives 800x800.
		screenSize.width = Math.min((int) (screenSize.width * 0.8), 800);
		screenSize.height = Math.min((int) (screenSize.height * 0.8), 800);

		// size and position the dialog
		dialog.setSize(screenSize);
		dialog.setLocationRelativeTo(parent);

		return dockableHolder;
	}

	/**
	 * Lays out the variables table over an add/remove button row; the buttons forward to the add
	 * and remove actions.
	 */
	private JPanel createVariablesTable() {

		final JPanel panelChooser = new JPanel(new GridBagLayout());

		final JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
		buttonPanel.add(variableAddButton);
		buttonPanel.add(variableRemoveButton);
		variableAddButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addVariableAction();
			}
		});
		variableRemoveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeVariableAction();
			}
		});

		final JScrollPane scrollTable = new JScrollPane(variablesTable);
		scrollTable.setColumnHeader(null);
		scrollTable.setBackground(Color.WHITE);
		scrollTable.getViewport().setBackground(Color.WHITE);

		// Weight y 1 lets the table take all extra height, while the button row below, with weight
		// y 0, keeps its preferred height.
		panelChooser.add(scrollTable, new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(0, 0, 2, 0), 0, 0));

		panelChooser.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(2, 0, 4, 0), 0, 0));

		return panelChooser;
	}

	/**
	 * Adds a row with an empty rule, then lets the subclass persist the new variable and update
	 * rules for it.
	 */
	protected void addVariableAction() {
		final String newVariableName = getNewVariableName();
		tableModel.setVariable(newVariableName, ""); //$NON-NLS-1$
		saveNewVariable();
		updateRulesOnAddingVariable();
	}

	/**
	 * Starting from the current counter, steps the suffix until the name is not already in the
	 * name column. The loop runs at most once per row; with n rows, n+1 candidates are tried and
	 * at most n can be taken, so the result is always unused. Example: rows named PREFIX0 and
	 * PREFIX1 with counter 0 try PREFIX0, then PREFIX1, and return PREFIX2. The counter is left at
	 * the returned suffix, so the next call first tries that name and steps past it once it is in
	 * the table.
	 */
	protected String getNewVariableName() {
		String newVariableName = NEW_VARIABLE_PREFIX + newVariableCounter;
		final LinkedList<String> oldVariablesNames = tableModel
				.getValuesOfColumn(ScriptVariablesTableModel.NAME_COLUMN);
		int i = 0;
		while (i < tableModel.getRowCount()
				&& oldVariablesNames.contains(newVariableName)) {
			newVariableCounter++;
			newVariableName = NEW_VARIABLE_PREFIX + newVariableCounter;
			i++;
		}
		return newVariableName;
	};

	protected abstract void saveNewVariable();

	protected abstract void updateRulesOnAddingVariable();

	protected abstract void removeVariableAction();

	protected void openAction() {

		final VelrotixFileChooser fileChooser = getOpenFileChooser();
		final int openDialogResult = fileChooser.showOpenDialog(textPane);

		// Cancelling the chooser, or approving with no file, leaves the editor untouched.
		if (openDialogResult == VelrotixFileChooser.APPROVE_OPTION
				&& fileChooser.getSelectedFile() != null) {

			final File file = fileChooser.getSelectedFile();

			// open template
			try {

				loadTemplate(textPane, file, textPane.getTabSize(),
						fileChooser.getCharset());

				// Reached only when loading succeeds, so a failed load keeps the previous script
				// as the opened one.
				openedScript = file;

				// try to recover OutOfMemoryError

			} catch (OutOfMemoryError ex) {

				// An out-of-memory failure is only shown to the user and not logged; every other
				// throwable is logged at SEVERE and then shown.
				JOptionPane.showMessageDialog(textPane, ex.toString(),
						ERROR_OPENING_MSG + ": " + file.getName(), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE);
			} catch (Throwable ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
						"Error loading template: " + file, ex); //$NON-NLS-1$
				JOptionPane.showMessageDialog(textPane, ex.toString(),
						ERROR_OPENING_MSG + ": " + file.getName(), //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	@Override
	protected void okAction() {

		// Sets the result and closes the dialog; saving variables is left to the subclass's
		// saveVariables.
		result = JOptionPane.OK_OPTION;

		dialog.dispose();
	}

	protected abstract void saveVariables();

	@Override
	protected void cancelAction() {
		// The result is JOptionPane.CANCEL_OPTION.
		result = JOptionPane.CANCEL_OPTION;
		dialog.dispose();
	}

	protected abstract void restoreInitialState();

	public abstract ScriptVariablesTableModel getTableModel();

	public abstract LinkedHashMap<String, String> getScriptVariables();

	public abstract void setScriptVariables(
			LinkedHashMap<String, String> scriptVariables);

	/**
	 * Keeps the subclass's variable map in step with a rename in the name column. Keys no longer
	 * present among the table names are taken as the old name: their value is kept and they are
	 * removed. Then the row's current name is put with that value. Example: map {a=x, b=y} and row
	 * b renamed to c gives table names [a, c], so b is dropped and c=y is added at the end of the
	 * map. When no key is missing, the row's name is put with an empty value.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {

		if (e.getType() == TableModelEvent.UPDATE) {

			final String renamedRowValue = (String) tableModel.getValueAt(
					e.getFirstRow(),
					ScriptVariablesTableModel.NAME_COLUMN);

			final LinkedHashMap<String, String> scriptVariables = getScriptVariables();

			final LinkedList<String> tableNames = tableModel
					.getValuesOfColumn(ScriptVariablesTableModel.NAME_COLUMN);

			// Iterates over a copy of the keys so that removing from the map inside the loop does
			// not disturb the iteration.
			final LinkedList<String> variablesNames = new LinkedList<String>(
					scriptVariables.keySet());

			String keptValue = ""; //$NON-NLS-1$
			for (String variableName : variablesNames) {
				if (!tableNames.contains(variableName)) {
					keptValue = scriptVariables.get(variableName);
					scriptVariables.remove(variableName);
				}
			}

			scriptVariables.put(renamedRowValue, keptValue);

			setScriptVariables(scriptVariables);

			updateRulesOnAddingVariable();
		}

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
	}

	/**
	 * Rows are held in insertion order; names are meant to be unique because both setValueAt and
	 * setVariable check variableExists first.
	 */
	protected class ScriptVariablesTableModel extends AbstractTableModel {

		private static final int NAME_COLUMN = 0;
		private static final int RULE_COLUMN = 1;

		private static final int INDEX_OUT_OF_RANGE = -1;

		private static final int NUMBER_OF_COLUMNS = 2;

		private LinkedList<VariablesTableRowBean> rows;

		public ScriptVariablesTableModel() {

			super();
			rows = new LinkedList<VariablesTableRowBean>();

		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return NUMBER_OF_COLUMNS;
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case NAME_COLUMN:
				return SwingUtils.NAME_LABEL;
			case RULE_COLUMN:
				return RULE_LABEL;
			}
			return "";
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			// A row index at or past the row count gives null, as does a column other than name or
			// rule.
			if (rowIndex < getRowCount()) {
				switch (columnIndex) {
				case NAME_COLUMN:
					return rows.get(rowIndex).getName();
				case RULE_COLUMN:
					return rows.get(rowIndex).getRule();
				}
			}

			return null;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			final VariablesTableRowBean rowBean = rows.get(rowIndex);
			switch (columnIndex) {
			case NAME_COLUMN:
				// A name already used by any row, including this row's own current name, is
				// ignored and no event is fired, so tableChanged sees only real renames.
				if (!variableExists((String) aValue)) {
					rowBean.setName((String) aValue);
					fireTableCellUpdated(rowIndex, columnIndex);
				}
				break;
			case RULE_COLUMN:
				// An unchanged rule fires no event, which avoids a needless rules refresh in
				// tableChanged.
				if (!rowBean.getRule().equals(aValue)) {
					rowBean.setRule((String) aValue);
					;
					fireTableCellUpdated(rowIndex, columnIndex);
				}
				break;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only names can be edited in the table; rules change only through setValueAt calls
			// from code or setVariable.
			return columnIndex == NAME_COLUMN;
		}

		/**
		 * Returns the index of the first row with that exact name, or -1 when there is none.
		 */
		public int getVariableIndex(String name) {
			for (VariablesTableRowBean rowBean : rows) {
				if (rowBean.getName().equals(name)) {
					return rows.indexOf(rowBean);
				}
			}
			return INDEX_OUT_OF_RANGE;
		}

		public boolean variableExists(String name) {
			return getVariableIndex(name) != INDEX_OUT_OF_RANGE;
		}

		/**
		 * Updates the rule of an existing name in place, or appends a new row; either way the
		 * matching row event is fired.
		 */
		public void setVariable(String varName, Object rule) {
			if (variableExists(varName)) {
				final int variableIndex = getVariableIndex(varName);
				final VariablesTableRowBean rowBean = rows.get(variableIndex);
				rowBean.setRule((String) rule);
				fireTableRowsUpdated(variableIndex, variableIndex);
			} else {
				rows.add(new VariablesTableRowBean(varName, (String) rule));
				fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
			}
		}

		/**
		 * Every key is set with an empty rule, so names already present get their rule reset to
		 * empty; the map's values are not used.
		 */
		public void setVariables(LinkedHashMap<String, String> variables) {
			for (String name : variables.keySet()) {
				setVariable(name, "");
			}
		}

		/**
		 * Returns names for column 0 and rules for column 1 in row order; any higher column index
		 * gives null.
		 */
		public LinkedList<String> getValuesOfColumn(int columnIndex) {
			if (columnIndex < getColumnCount()) {
				final LinkedList<String> values = new LinkedList<String>();
				for (VariablesTableRowBean rowBean : rows) {
					final String value = columnIndex == NAME_COLUMN ? rowBean
							.getName() : rowBean.getRule();
					values.add(value);
				}
				return values;
			}
			return null;
		}

		/**
		 * The index must be a valid row; listeners get a delete event for that single row.
		 */
		public void removeRow(int rowIndex) {
			rows.remove(rowIndex);
			fireTableRowsDeleted(rowIndex, rowIndex);
		}

		private class VariablesTableRowBean {

			private String name = "", rule = "";

			VariablesTableRowBean(String name, String rule) {
				super();
				this.name = name;
				this.rule = rule;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getRule() {
				return rule;
			}

			public void setRule(String rule) {
				this.rule = rule;
			}

		}

	}

}
