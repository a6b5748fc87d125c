/*
 * Swing editor for an input-template workflow node, built on IntegrationNodeEditor. initJHead
 * builds a CategoryTable with editable node settings and read-only file statistics, and adds two
 * toolbar actions. loadData copies node values into the properties, and saveData copies the
 * editable ones back. The edit action first saves, then picks a charset and template file, then
 * runs an InputTemplateEditor whose variables come from the node's replace rules; on OK the rules
 * and file statistics are written back to the node. The editor listens to its own template-file
 * and fork properties to keep the edit action and the timeout field in step.
 */
package it.velrotix.integration.inputtemplate.workflow.gui.swing;

import it.velrotix.integration.inputtemplate.InputTemplateUtils;
import it.velrotix.integration.inputtemplate.workflow.InputTemplateNode;
import it.velrotix.integration.inputtemplate.workflow.library.InputTemplateNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.gui.swing.InputTemplateEditor;
import it.velrotix.util.OpenTypeUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DatePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.FileStatus;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

public class InputTemplateGNodeEditor extends IntegrationNodeEditor<InputTemplateNode> implements PropertyChangeListener {

	public static final String TEMPLATE_FILE_LABEL =
			InputTemplateNodeManager.getString("inputtemplate.label.templatefile"); //$NON-NLS-1$
	private static final String NAME_LABEL = InputTemplateNodeManager.getString("inputtemplate.label.name"); //$NON-NLS-1$
	private static final String HELP_PAGE = InputTemplateNodeManager.getString("inputtemplate.help"); //$NON-NLS-1$
	private static final String STATISTICS_LABEL =
			InputTemplateNodeManager.getString("inputtemplate.label.label.statistics");
	private static final String TAB_SIZE_LABEL = InputTemplateNodeManager.getString("inputtemplate.label.tab.size");
	private static final String CHARSET_LABEL = InputTemplateNodeManager.getString("inputtemplate.label.charset");
	private static final String LINE_SEPARATOR_LABEL =
			InputTemplateNodeManager.getString("inputtemplate.label.line.separator");
	private static final String EDIT_TEMPLATE_LABEL =
			InputTemplateNodeManager.getString("inputtemplate.label.edit.template");
	private static final String ERROR_OPENING_LABEL =
			InputTemplateNodeManager.getString("inputtemplate.error.opening");
	private static final String EDIT_PREFS = InputTemplateNodeManager.getString("inputtemplate.properties.editprefs");
	private static final String UNSUPPORTED_CHARSET_LABEL =
			InputTemplateNodeManager.getString("inputtemplate.label.unsupported.charset");
	private static final String LENGTH_LABEL = InputTemplateNodeManager.getString("inputtemplate.label.length");
	private static final String LAST_MODIFIED_LABEL =
			InputTemplateNodeManager.getString("inputtemplate.label.last.modified");
	private static final String CATEGORY =
			InputTemplateNodeManager.getString("inputtemplate.label.input.template.properties");
	private static final String CATEGORY_ADVANCED =
			InputTemplateNodeManager.getString("inputtemplate.editor.advanced.properties");
	private static final Icon ICON_EDIT = InputTemplateNodeManager.getIcon("inputtemplate.icon.edit.24");
	private static final Icon ICON_PREFS = InputTemplateNodeManager.getIcon("inputtemplate.icon.prefs.24");
	/**
	 * Editable properties, filled from the node in loadData and written back in saveData.
	 */
	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private NodeFileProperty templateFileProperty;
	private IntPropertyImpl timeoutProperty;
	private BooleanPropertyImpl forkProperty;
	/**
	 * Read-only file statistics; only updateFileStatistics fills them, and saveData never reads
	 * them.
	 */
	private IntPropertyImpl tabSizeProperty;
	private StringPropertyImpl charsetProperty;
	private StringPropertyImpl lineSeparatorProperty;
	private IntPropertyImpl lengthProperty;
	private DatePropertyImpl lastModified;
	private CategoryTable propertyPanel;
	/**
	 * Its enabled state is kept by refreshActions from the template file property.
	 */
	private Action editTemplateAction;
	private Action editPrefsAction;

	/**
	 * initJHead adds both actions to the toolbar, so they must exist before it runs.
	 */
	public InputTemplateGNodeEditor() {
		super(HELP_PAGE);
		initActions();
	}

	protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
		return new DataOutputConnectorEditor();
	}

	/**
	 * Input connectors get a read-only accessory that tells whether replace rules are defined for
	 * each source data node.
	 */
	protected DataInputConnectorEditor createDataInputConnectorEditor() {
		return new ReplaceRuleListConnectorEditor();
	}

	private void initActions() {
		editTemplateAction = new InputTemplateGNodeEditorAction(EDIT_TEMPLATE_LABEL, ICON_EDIT);
		// The superclass's nested preferences action, given this editor as its owner.
		editPrefsAction =
				new it.velrotix.integration.utils.IntegrationNodeEditor.PreferencesAction(this, EDIT_PREFS,
						InputTemplateUtils.INPUT_TEMPLATE_LABEL, ICON_PREFS);
	}

	public String getTitle() {
		return CATEGORY;
	}

	/**
	 * Builds three categories: name, description and template file; timeout and fork as advanced;
	 * and file statistics. All are shown expanded in one table.
	 */
	@Override
	protected void initJHead() {
		super.initJHead();
		Category category = new Category(CATEGORY);
		Category categoryAdvanced = new Category(CATEGORY_ADVANCED);
		nameProperty = new StringPropertyImpl("name", NAME_LABEL); //$NON-NLS-1$
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL); //$NON-NLS-1$
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		// The template file is neither relativizable nor embedding-managed here, and this editor
		// listens to it so that refreshActions runs whenever it changes.
		templateFileProperty = new NodeFileProperty(this, "templatefile", TEMPLATE_FILE_LABEL);
		templateFileProperty.setRelativizable(false);
		templateFileProperty.setManageableEmbeddings(false);
		templateFileProperty.addPropertyChangeListener(this);
		// Timeout accepts 0 up to Integer.MAX_VALUE; the fork listener disables it while fork is
		// on.
		timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
		forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL); //$NON-NLS-1$
		forkProperty.addPropertyChangeListener(this);
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(templateFileProperty);
		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(forkProperty);
		Category fileStatistics = new Category(STATISTICS_LABEL);
		// Tab size has a minimum of 1, unlike the other integer properties, which start at 0.
		tabSizeProperty = new IntPropertyImpl("tabsize", 1, Integer.MAX_VALUE, TAB_SIZE_LABEL);
		tabSizeProperty.setEditable(false);
		charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
		charsetProperty.setEditable(false);
		lineSeparatorProperty = new StringPropertyImpl("lineseparator", LINE_SEPARATOR_LABEL);
		lineSeparatorProperty.setEditable(false);
		lengthProperty = new IntPropertyImpl("length", 0, Integer.MAX_VALUE, LENGTH_LABEL);
		lengthProperty.setEditable(false);
		lastModified = new DatePropertyImpl("lastmodified", LAST_MODIFIED_LABEL);
		lastModified.setEditable(false);
		fileStatistics.addProperty(tabSizeProperty);
		fileStatistics.addProperty(charsetProperty);
		fileStatistics.addProperty(lineSeparatorProperty);
		fileStatistics.addProperty(lengthProperty);
		fileStatistics.addProperty(lastModified);
		propertyPanel = new CategoryTable();
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		propertyPanel.addCategory(fileStatistics);

		// Places the table in the head panel, stretching in both directions.
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);
		addActionToToolbar(editTemplateAction);
		addActionToToolbar(editPrefsAction);
	}

	/**
	 * Statistics and action state come last because both read templateFileProperty, which is set a
	 * few lines earlier.
	 */
	@Override
	protected void loadData() {
		super.loadData();
		InputTemplateNode node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		templateFileProperty.setValueFromURI(node.getTemplateFile());
		timeoutProperty.setValue(node.getTimeout());
		forkProperty.setValue(node.isFork());
		updateFileStatistics();
		refreshActions();
	}

	/**
	 * The charset shows the canonical name when the node's charset is supported, otherwise the
	 * platform default. For example, the alias "utf8" is shown as "UTF-8". Length is 0 when no
	 * file is set or it is missing on disk.
	 */
	private void updateFileStatistics() {
		InputTemplateNode node = getNode();
		charsetProperty.setValue(Charset.isSupported(node.getCharset()) ? Charset.forName(node.getCharset()).name()
				: Charset.defaultCharset().name());
		lineSeparatorProperty.setValue(node.getLineSeparator().getLabel());
		File templateFile = templateFileProperty.getValue();
		tabSizeProperty.setValue(node.getTabSize());
		lengthProperty.setValue(templateFile != null && templateFile.exists() ? (int) templateFile.length() : 0);
		// The node keeps the time as epoch milliseconds, so a stored 0 shows as the epoch itself.
		lastModified.setValue(new Date(node.getLastModified()));
	}

	/**
	 * stopEditing commits any cell still being edited, so its typed value is included in what is
	 * read back.
	 */
	@Override
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		InputTemplateNode node = getNode();
		propertyPanel.stopEditing();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setTemplateFile(templateFileProperty.getURI());
		node.setTimeout(timeoutProperty.getValue());
		node.setFork(forkProperty.getValue());

	}

	/**
	 * Enabled when no file is set, so a file can be chosen through the action. Also enabled when
	 * the file exists, and disabled only for a set file that is missing.
	 */
	protected void refreshActions() {
		if (templateFileProperty.getValue() == null) {
			editTemplateAction.setEnabled(true);
		} else {
			editTemplateAction.setEnabled(templateFileProperty.getValue().exists());
		}
	}

	/**
	 * Builds one variable per data node that has rules on the node: name, open type, icon and that
	 * node's rule set. On OK it saves the text to the same file and stores every variable's rules,
	 * using an empty list when it has none. It then refreshes the input connectors, copies tab
	 * size, charset, line separator and file time into the node, and updates the statistics.
	 */
	private void editTemplate(Component parent, InputTemplateNode node, File file, int tabSize, Charset charset)
			throws BadLocationException, IOException, OutOfMemoryError, Throwable {
		InputTemplateEditor templateEditor = new InputTemplateEditor();
		try {
			templateEditor.loadTemplate(parent, file, tabSize, charset);
			HashMap<DataNode, HashSet<ReplaceRule>> originalRules = node.getReplaceRules();
			Collection<InputTemplateVariable> variables = new HashSet<InputTemplateVariable>();
			for (DataNode dataNode : originalRules.keySet()) {
				InputTemplateVariable variable =
						new InputTemplateVariable(dataNode.getName(), OpenTypeUtils.getOpenType(
								dataNode.getDataType()), dataNode.getSmallIcon(), originalRules.get(dataNode));
				variables.add(variable);
			}
			templateEditor.setVariables(variables);
			int result = templateEditor.showEditor(parent);
			if (result == JOptionPane.OK_OPTION) {
				File outputFile = file;
				templateEditor.saveTemplate(outputFile);
				Collection<InputTemplateVariable> newVariables = templateEditor.getVariables();
				for (InputTemplateVariable variable : newVariables) {
					if (variable.getRules().size() > 0) {
						// Each rule takes its variable's name so it stays tied to the variable it
						// was defined under.
						for (ReplaceRule replaceRule : variable.getRules()) {
							replaceRule.setName(variable.getName());
						}
						node.addReplaceRules(variable, variable.getRules());
					} else {
						node.addReplaceRules(variable, new ArrayList<ReplaceRule>());
					}
				}
				getDataInputConnectorEditor().setApplicationNode(node);

				node.setTabSize(templateEditor.getTabSize());
				// The charset is stored by display name; later lookups run it back through
				// Charset.isSupported and Charset.forName.
				node.setCharset(templateEditor.getCharset().displayName());
				node.setLineSeparator(templateEditor.getLineSeparator());
				node.setLastModified(outputFile.lastModified());
				updateFileStatistics();
			}
		} finally {
			templateEditor.getTextPane().removeScannerListener();
			templateEditor.clear();
			templateEditor.getTextPane().nullify();
			templateEditor = null;
		}
	}

	/**
	 * Resolves a charset first: the node's own if supported, otherwise one the user picks; a null
	 * result from that choice ends the action. With no file or a missing file, a chooser opens. A
	 * cancelled chooser clears file and charset, so nothing is edited. Node.invalidate runs after
	 * any edit attempt, including failed ones.
	 */
	private void editTemplateAction(final Component parent) {
		InputTemplateNode node = getNode();
		File file = templateFileProperty.getValue();
		Charset charset =
				Charset.isSupported(node.getCharset()) ? Charset.forName(node.getCharset()) : SwingUtils
						.selectCharset(this, InputTemplateGNodeEditor.UNSUPPORTED_CHARSET_LABEL + ": " + node.getCharset());
		int tabSize = node.getTabSize();
		if (charset != null) {
			if (file == null || !file.exists()) {
				VelrotixFileChooser fileChooser = new VelrotixFileChooser(true);
				fileChooser.setShareLastDirectory(true);
				fileChooser.setCharset(charset);
				fileChooser.rescanCurrentDirectory();
				int returnVal = fileChooser.showOpenDialog(parent);
				if (returnVal == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
					file = fileChooser.getSelectedFile();
					charset = fileChooser.getCharset();
					// The chosen file is marked embedded and saved through the property. The file
					// is then read back from the property rather than kept from the chooser, so
					// editing uses whatever file the property now holds.
					templateFileProperty.setCurrentStatus(FileStatus.EMBEDDED);
					templateFileProperty.setValue(file);
					templateFileProperty.saveFileChanges();
					file = templateFileProperty.getValue();
				} else {
					file = null;
					charset = null;
				}
			}
			if (file != null && file.exists()) {
				try {
					editTemplate(parent, node, file, tabSize, charset);
				} catch (IOException ex) {
					// Errors split three ways: I/O errors are logged and shown, out-of-memory is
					// shown with the file name, and anything else is only logged.
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing input template", ex);
					JOptionPane.showMessageDialog(this, ex.toString());
				} catch (OutOfMemoryError ex) {
					JOptionPane.showMessageDialog(parent, ex.toString(), ERROR_OPENING_LABEL + ": " + file.getName(),
							JOptionPane.ERROR_MESSAGE);
				} catch (Throwable ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing input template", ex);
				} finally {
					node.invalidate();
				}
			}
		}
	}

	/**
	 * Events come from the two properties this editor registered on; fork on disables timeout,
	 * fork off enables it again.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource().equals(templateFileProperty)) {
			refreshActions();
		} else if (evt.getSource().equals(forkProperty)) {
			boolean isFork = forkProperty.getValue();
			if (isFork) {
				timeoutProperty.setEnabled(false);
			} else {
				timeoutProperty.setEnabled(true);
			}
		}
	}

	public void refreshAfterIntrospection() {
		// do nothing here
	}

	public ParameterChooserDecorator getDecorator() {
		return null;
	}

	/**
	 * Toolbar action that runs the template edit, shared by the edit button.
	 */
	public class InputTemplateGNodeEditorAction extends AbstractAction {

		public InputTemplateGNodeEditorAction(String name, Icon smallIcon) {
			super(name, smallIcon);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Data is saved before editing so the node holds current property values. The dialog
			// parent is the invoking window: null stays null, a Window is used as is, and any
			// other component is replaced by its enclosing window. Any throwable, including a veto
			// from saveData, is logged and shown.
			if (evt.getSource() instanceof Component) {
				try {
					saveData();
					Component invoker = SwingUtils.actionEventInvoker(evt);
					Window window =
							invoker == null || invoker instanceof Window ? (Window) invoker : SwingUtilities
									.windowForComponent(invoker);
					editTemplateAction(window);
				} catch (Throwable ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE,
							"Error editing input template", ex);
					JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), EDIT_TEMPLATE_LABEL,
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}

	}

}
