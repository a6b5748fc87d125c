/*
 * Swing editor for an output-template workflow node, built around a property table of name,
 * description, template file, charset, tail, timeout and fork. loadData copies node values into
 * the table and saveData copies them back. The toolbar's edit action first saves, then gets a
 * template file, asking the user for one if none exists, and resolves a charset. It then opens
 * OutputTemplateEditor with one variable per data node in the node's rule map. On OK the mined
 * variables and charset are stored on the node and passed on to the output connector editor, which
 * is a MiningRuleConnectorEditor.
 */
package it.velrotix.integration.outputtemplate.workflow.gui.swing;

import it.velrotix.integration.outputtemplate.OutputTemplateUtils;
import it.velrotix.integration.outputtemplate.workflow.OutputTemplateNode;
import it.velrotix.integration.outputtemplate.workflow.library.OutputTemplateNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.textfile.miningrule.MiningRule;
import it.velrotix.textfile.miningrule.OutputTemplateModel;
import it.velrotix.textfile.miningrule.gui.swing.OutputTemplateEditor;
import it.velrotix.util.OpenTypeUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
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
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Listens to its own fork property so that the timeout row can be disabled while fork is on.
 */
public class OutputTemplateGNodeEditor extends IntegrationNodeEditor<OutputTemplateNode> implements PropertyChangeListener {

	private static final String TITLE = OutputTemplateNodeManager.getString("outputtemplate.editor.title");
	private static final String NAME = OutputTemplateNodeManager.getString("outputtemplate.editor.name");
	private static final String OPEN = OutputTemplateNodeManager.getString("outputtemplate.editor.open");
	private static final String CATEGORY = OutputTemplateNodeManager.getString("outputtemplate.editor.properties");
	private static final String CATEGORY_ADVANCED = OutputTemplateNodeManager.getString("outputtemplate.editor.advanced.properties");
	private static final String HELP_PAGE = OutputTemplateNodeManager.getString("outputtemplate.help");
	private static final String CHARSET_LABEL = OutputTemplateNodeManager.getString("outputtemplate.label.charset");
	private static final String TAIL_LABEL = OutputTemplateNodeManager.getString("outputtemplate.label.tail");
	private static final String EDIT_PREFS = OutputTemplateNodeManager.getString("outputtemplate.properties.editprefs");
	private static final String UNSUPPORTED_CHARSET_LABEL = OutputTemplateNodeManager.getString("outputtemplate.label.unsupported.charset");
	private static final String ERROR_EDITING_TEMPLATE_LABEL = OutputTemplateNodeManager.getString("outputtemplate.error.editing.template.label");
	
	public static final String TEMPLATE_FILE_LABEL = OutputTemplateNodeManager.getString("outputtemplate.label.templatefile");

	private static final javax.swing.Icon ICON_EDIT = OutputTemplateNodeManager.getIcon("outputtemplate.icon.edit.24");
	private static final javax.swing.Icon ICON_PREFS = OutputTemplateNodeManager.getIcon("outputtemplate.icon.prefs.24");

	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private NodeFileProperty templateFileProperty;
	private IntPropertyImpl timeoutProperty;
	private BooleanPropertyImpl forkProperty;
	private IntPropertyImpl tailProperty;
	private StringPropertyImpl charsetProperty;

	private CategoryTable propertyPanel;

	private Action editAction;
	private Action editPrefsAction;

	/**
	 * Makes output connections show the mining-rule status rows instead of the default
	 * accessories.
	 */
	protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
		return new MiningRuleConnectorEditor();
	}
	
	protected DataInputConnectorEditor createDataInputConnectorEditor() {
		return new DataInputConnectorEditor();
	}
	
	public OutputTemplateGNodeEditor() {
		super(HELP_PAGE);
		initActions();
	}
	
	public String getTitle() {
		return TITLE;
	}
	
	private void initActions() {
		editAction = new NodeEditorAction(OPEN, ICON_EDIT);
		editPrefsAction = new PreferencesAction(this, EDIT_PREFS, OutputTemplateUtils.OUTPUT_TEMPLATE_LABEL, ICON_PREFS);
	}

	@Override
	protected void initJHead() {
		super.initJHead();
		Category category = new Category(CATEGORY);
		Category categoryAdvanced = new Category(CATEGORY_ADVANCED);
		nameProperty = new StringPropertyImpl("name", NAME);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		templateFileProperty = new NodeFileProperty(this, "templatefile", TEMPLATE_FILE_LABEL);
		// The template path is not relativized, and embedding is not offered from this row;
		// getFile marks a chosen file as embedded itself.
		templateFileProperty.setRelativizable(false);
		templateFileProperty.setManageableEmbeddings(false);
		// Tail and timeout both accept 0 through Integer.MAX_VALUE.
		tailProperty = new IntPropertyImpl("tail", 0, Integer.MAX_VALUE, TAIL_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
		// Not editable by the user; its value comes from the node, the file chooser's encoding or
		// the template editor's result.
		charsetProperty.setEditable(false);
		timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
		forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL);
		// Lets propertyChange enable or disable the timeout row whenever fork changes.
		forkProperty.addPropertyChangeListener(this);
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(templateFileProperty);
		categoryAdvanced.addProperty(charsetProperty);
		categoryAdvanced.addProperty(tailProperty);
		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(forkProperty);
		propertyPanel = new CategoryTable();
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);

		addActionToToolbar(editAction);
		addActionToToolbar(editPrefsAction);
	}

	@Override
	protected void loadData() {
		super.loadData();
		OutputTemplateNode node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		templateFileProperty.setValueFromURI(node.getTemplateFile());
		charsetProperty.setValue(node.getCharset());
		tailProperty.setValue(node.getTail());
		timeoutProperty.setValue(node.getTimeout());
		forkProperty.setValue(node.isFork());
		// Overwrites the charset just loaded with its canonical name, or with the platform default
		// when the stored name is not supported.
		updateFileStatistics();
		refreshActions();
	}

	private void updateFileStatistics() {
		OutputTemplateNode node = getNode();
		// For example, a stored "utf8" is supported and becomes "UTF-8", while an unsupported name
		// is replaced by the default charset's name.
		charsetProperty.setValue(Charset.isSupported(node.getCharset()) ? Charset.forName(node.getCharset()).name() : Charset.defaultCharset().name());
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		// Commits any cell still being edited, so the values read below include it.
		propertyPanel.stopEditing();
		OutputTemplateNode node = getNode();
		node.setName(nameProperty.getValue());
		node.setTemplateFile(templateFileProperty.getURI());
		node.setDescription(descriptionProperty.getValue());
		// Writes back the normalized name from the table, which may differ from the name the node
		// held before loadData.
		node.setCharset(charsetProperty.getValue());
		node.setTail(tailProperty.getValue());
		node.setTimeout(timeoutProperty.getValue());
		node.setFork(forkProperty.getValue());
	}
		
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the fork property is handled; events from other sources are ignored.
		if(evt.getSource().equals(forkProperty)){
			boolean isFork = forkProperty.getValue();
			// Fork on disables timeout editing, and fork off enables it again.
			if(isFork){
				timeoutProperty.setEnabled(false);
			}else{
				timeoutProperty.setEnabled(true);
			}
		}		
	}	

	/**
	 * Returns the current template file if it exists; otherwise it asks the user to pick one. On
	 * cancel it returns the null or missing file unchanged, which editAction then skips.
	 */
	private File getFile(Component parent) {
		OutputTemplateNode node = getNode();
		File file = templateFileProperty.getValue();
		if (file == null || !file.exists()) {
			VelrotixFileChooser fileChooser = new VelrotixFileChooser(true);
			fileChooser.setShareLastDirectory(true);
			fileChooser.setCharset(node.getCharset());
			fileChooser.rescanCurrentDirectory();
			int returnVal = fileChooser.showOpenDialog(parent);
			if (returnVal == VelrotixFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
				file = fileChooser.getSelectedFile();
				// The chosen file is marked embedded and saved through the property, then read
				// back so that file is whatever the property holds after saving.
				templateFileProperty.setCurrentStatus(FileStatus.EMBEDDED);
				templateFileProperty.setValue(file);
				templateFileProperty.saveFileChanges();
				file = templateFileProperty.getValue();
				// The encoding picked in the chooser becomes the node's charset, which editAction
				// then uses to read the template.
				node.setCharset(fileChooser.getCharset().displayName());
			}
		}
		return file;
	}

	private class NodeEditorAction extends AbstractAction {

		public NodeEditorAction(String command, javax.swing.Icon icon) {
			super(command, icon);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				// Pushes the table's values to the node first, so the template editor sees the
				// current tail and charset.
				saveData();
				Component parent = SwingUtils.actionEventInvoker(evt);
				// The dialog parent is the window holding the invoking component, or null when no
				// invoker is found.
				if (parent != null) {
					parent = SwingUtilities.windowForComponent(parent);
				}
				editAction(parent);
			} catch (Throwable ex) {
				// Any Throwable is caught and logged here, so a failed edit does not escape the
				// action handler.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing output template", ex);
			}
		}
	}
	
	/**
	 * Loads the file into an OutputTemplateEditor and gives it one variable per data node key of
	 * the node's rule map. On OK it stores the editor's results on the node. The finally block
	 * clears the editor whether loading fails, an exception is thrown or the dialog is cancelled.
	 */
	private void editTemplate(final Component parent, final OutputTemplateNode node, final File file, final Charset charset) throws IOException, OutOfMemoryError, Throwable {
		OutputTemplateEditor templateEditor = new OutputTemplateEditor();
		try {
			templateEditor.loadTemplate(parent, file, charset, node.getTail());
			Collection<OutputTemplateModel.OutputTemplateVariable> variables = new ArrayList<OutputTemplateModel.OutputTemplateVariable>();
			Map<DataNode,MiningRule> originalRules = node.getRules();
			Iterator<DataNode> dataNodes = originalRules.keySet().iterator();
			while (dataNodes.hasNext()) { 
				DataNode dataNode = dataNodes.next();
				// Stays null for a node with no dimensions; a node with two dimensions of sizes 3
				// and 4 yields {3, 4}.
				Integer[] dimensionSizes = null;
				int nodeDimension = dataNode.getDimensionCount();
				if (nodeDimension > 0) {
					dimensionSizes = new Integer[nodeDimension];
					for (int i=0; i<nodeDimension; i++) {
						dimensionSizes[i] = dataNode.getDimensionSize(i);
					}
				}
				// Each variable carries the rule already mapped to its data node, so the editor
				// starts from the existing rule.
				OutputTemplateModel.OutputTemplateVariable variable = new OutputTemplateModel.OutputTemplateVariable(dataNode.getName(), OpenTypeUtils.getOpenType(dataNode.getDataType()), dataNode.getSmallIcon(), dimensionSizes, originalRules.get(dataNode));
				variables.add(variable);
			}
			templateEditor.setVariables(node.getTail(), variables);
			int result = templateEditor.showEditor(parent);
			if (result == JOptionPane.OK_OPTION) {
				templateFileProperty.setValue(file);
				// save file encoding as node property
				node.setCharset(templateEditor.getCharset().displayName());
				node.setMinedVariables(templateEditor.getVariables());
				// Hands the updated node to the output connector editor after the mined variables
				// are set.
				getDataOutputConnectorEditor().setApplicationNode(node);
				// Re-normalizes the charset row from the name just stored on the node.
				updateFileStatistics();
			}
		} finally {
			templateEditor.clear();
		}		
	}

	/**
	 * Proceeds only when getFile yields an existing file. A stored charset that is not supported
	 * prompts the user to pick one, and a null answer skips the edit.
	 */
	private void editAction(Component parent) {
		File file = getFile(parent);
		if (file != null && file.exists()) {
			OutputTemplateNode node = getNode();
			Charset charset = Charset.isSupported(node.getCharset()) ?  Charset.forName(node.getCharset()) : SwingUtils.selectCharset(this, UNSUPPORTED_CHARSET_LABEL  + ": " + node.getCharset());
			if (charset != null) {
				try {
					editTemplate(parent, node, file, charset);
				} catch (OutOfMemoryError ex) {
					JOptionPane.showMessageDialog(parent, ex.toString(), ERROR_EDITING_TEMPLATE_LABEL, JOptionPane.ERROR_MESSAGE);
				} catch (IOException ex) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error editing: " + file, ex);
					JOptionPane.showMessageDialog(parent, ex.toString());
				} catch (Throwable ex) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error editing: " + file, ex);
					JOptionPane.showMessageDialog(parent, ex.toString());
				}
			}
		}
	}

	public void refreshAfterIntrospection() {
	}

	/**
	 * This editor supplies no parameter chooser decorator.
	 */
	public ParameterChooserDecorator getDecorator() {
		return null;
	}
}
