/*
 * Swing editor for an input-file workflow node. It builds a property table (name, description and
 * file name, plus read-only charset and line-separator statistics), a toolbar holding a single
 * edit action, and a split center panel with the input and output connector editors. loadData
 * copies node values into the properties and connector editors, and saveData writes them back. The
 * edit action saves first, then opens the node's input file or lets the user pick one, resolves a
 * charset, runs the template editor dialog, copies its results onto the node and reloads the view.
 * The properties are created in initJHead, so loadData and saveData depend on it having run.
 */
package it.velrotix.integration.inputfile.workflow.gui.swing;

import it.velrotix.integration.inputfile.workflow.InputFileNode;
import it.velrotix.integration.inputfile.workflow.library.InputFileNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class InputFileNodeConfigurationEditor extends DefaultNodeConfigurationEditor<InputFileNode> {

	// GUI LABELS
	private static final String NAME = InputFileNodeManager.getString("inputfile.label.name");
	private static final String OPEN = InputFileNodeManager.getString("inputfile.label.edit.input.file");
	private static final String HELP_PAGE = InputFileNodeManager.getString("inputfile.help");
	private static final String STATISTICS_LABEL = InputFileNodeManager.getString("inputfile.label.label.statistics");
	private static final String CHARSET_LABEL = InputFileNodeManager.getString("inputfile.label.charset");	
	private static final String LINE_SEPARATOR_LABEL = InputFileNodeManager.getString("inputfile.label.line.separator");	
	private static final String DOS_SEPARATOR_LABEL = InputFileNodeManager.getString("inputfile.line.separator.dos");
	private static final String UNIX_SEPARATOR_LABEL = InputFileNodeManager.getString("inputfile.line.separator.unix");
	private static final String MAC_SEPARATOR_LABEL = InputFileNodeManager.getString("inputfile.line.separator.mac");
	private static final String PLATFORM_SEPARATOR_LABEL = InputFileNodeManager.getString("inputfile.label.platform.dependent");	
	private static final String FILE_NAME_LABEL = InputFileNodeManager.getString("inputfile.label.input.file.name"); //$NON-NLS-1$
	private static final String UNSUPPORTED_CHARSET_LABEL = InputFileNodeManager.getString("inputfile.label.unsupported.charset"); //$NON-NLS-1$
	private static final String COULD_NOT_OPEN_TEMPLATE = InputFileNodeManager.getString("inputfile.error.could.not.open");	
	private static final String CATEGORY = InputFileNodeManager.getString("inputfile.label.input.file.properties");	
	/**
	 * Parallel to LINE_SEPARATOR_LABELS: the key at index i is shown with the label at index i, so
	 * DOS at index 0 displays DOS_SEPARATOR_LABEL. Both arrays must keep the same order and
	 * length.
	 */
	private static final LineSeparator[] LINE_SEPARATOR_KEYS = { 
		LineSeparator.DOS,
		LineSeparator.UNIX,
		LineSeparator.MAC,
		LineSeparator.PLATFORM_DEPENDENT
	};
	
	private static final String[] LINE_SEPARATOR_LABELS = { 
		DOS_SEPARATOR_LABEL,
		UNIX_SEPARATOR_LABEL,
		MAC_SEPARATOR_LABEL,
		PLATFORM_SEPARATOR_LABEL
	};
	
	// GUI COMPONENTS
	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private StringPropertyImpl fileNameProperty;
	private StringPropertyImpl charsetProperty;
	private SelectPropertyImpl<LineSeparator,String> lineSeparatorProperty;

	private CategoryTable propertyPanel;

	/**
	 * Created once in the constructor and placed in the center by initJPanelCenter. loadData hands
	 * them the node, and saveData asks them to push their state into it.
	 */
	private final InputFileDataInputConnectorEditor dataInputConnectorEditor;
	private final InputFileDataOutputConnectorEditor dataOutputConnectorEditor;
	
	// ACTIONS
	public static final Icon ICON_EDIT = InputFileNodeManager.getIcon("inputfile.icon.edit.24");
	private final Action editTemplateAction;

	/**
	 * Holds only editTemplateAction; getActions returns this same array on every call.
	 */
	private final Action[] actions;

	// TEMPLATE EDITING DIALOG
	private InputTemplateEditor templateEditor;

	
	
	/**
	 * The action and the connector editors are final and set here; initJHead and initJPanelCenter
	 * use them when building the panels.
	 */
	public InputFileNodeConfigurationEditor() {
		super(HELP_PAGE);
		// init actions
		editTemplateAction = new InputFileEditorAction(OPEN, ICON_EDIT);
		actions = new Action[] {editTemplateAction};
		
		// embedded editors
		this.dataInputConnectorEditor = new InputFileDataInputConnectorEditor();
		this.dataOutputConnectorEditor = new InputFileDataOutputConnectorEditor();
	}

	public String getTitle() {
		return CATEGORY;
	}

	@Override
	protected void initJHead() {
		super.initJHead();
		Category mainProperties = new Category(CATEGORY);
		
		nameProperty = new StringPropertyImpl("name", NAME);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		fileNameProperty = new StringPropertyImpl("fileName", FILE_NAME_LABEL);
		charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
		// The charset is not typed in; it is filled from the node, the file chooser or the
		// template editor.
		charsetProperty.setEditable(false);
		lineSeparatorProperty = 
			new SelectPropertyImpl<LineSeparator,String>("lineTermination", LINE_SEPARATOR_KEYS, LINE_SEPARATOR_LABELS, LINE_SEPARATOR_LABEL);		
		lineSeparatorProperty.setEditable(false);
		// Paired with setEditable(false) above, so the selected separator is shown as plain text
		// rather than as a selector.
		lineSeparatorProperty.setRenderer(lineSeparatorProperty.getPlainRenderer());
		
		mainProperties.addProperty(nameProperty);
		mainProperties.addProperty(descriptionProperty);
		mainProperties.addProperty(fileNameProperty);

		Category fileStatistics = new Category(STATISTICS_LABEL);
		fileStatistics.addProperty(charsetProperty);
		fileStatistics.addProperty(lineSeparatorProperty);
		
		propertyPanel = new CategoryTable();

		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);

		propertyPanel.addCategory(mainProperties);
		propertyPanel.addCategory(fileStatistics);
		
		// init head editor
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

		JButton editButton = new JButton(editTemplateAction);

		JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));

		// A one-pixel bottom line in the control-shadow colour separates the toolbar from the
		// content below.
		toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR));

		toolbar.add(editButton);

		add(toolbar, BorderLayout.NORTH);
	}

	@Override
	protected void initJPanelCenter() {
		super.initJPanelCenter();

		JPanel leftPanel = new JPanel(new GridBagLayout());

		UIComponent.constrain(leftPanel, dataInputConnectorEditor, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
		// Glue in row 2 has vertical weight 1 and takes the spare height, keeping the connector
		// editor pinned to the top.
		UIComponent.constrain(leftPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 0);

		JPanel rightPanel = new JPanel(new GridBagLayout());

		UIComponent.constrain(rightPanel, dataOutputConnectorEditor, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
		UIComponent.constrain(rightPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 0);
		
		// Create a scroll pane so that the center panel can be scrolled
		JScrollPane left = new JScrollPane(leftPanel);
		JScrollPane right= new JScrollPane(rightPanel);

		left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));
		right.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 8));
		
		JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		centerSplit.setDividerLocation(0.5);
		// A resize weight of 0.5 shares any extra width equally, so both sides grow together when
		// the window widens.
		centerSplit.setResizeWeight(0.5);
		
		getCenter().add(centerSplit);
	}

	protected void loadData() {
		InputFileNode node = getNode();

		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		fileNameProperty.setValue(node.getFileName());
		charsetProperty.setValue(node.getCharset());
		lineSeparatorProperty.setSelectedKey(node.getTermination());
		
		dataInputConnectorEditor.setApplicationNode(node);
		dataOutputConnectorEditor.setApplicationNode(node);
	}

	protected void saveData() throws WorkflowModelVetoException {
		InputFileNode node = getNode();		
		// Commits a cell that is still being edited; without this, a value typed but not yet
		// confirmed would not reach the property getters below.
		propertyPanel.stopEditing();

		String name = nameProperty.getValue();
		String description = descriptionProperty.getValue();
		String fileName = fileNameProperty.getValue();
		// Because the property is read-only, this returns whatever loadData or browseEditAction
		// last put there.
		String charset = charsetProperty.getValue();
		LineSeparator termination = lineSeparatorProperty.getSelectedKey();

		node.setName(name);
		node.setDescription(description);
		node.setFileName(fileName);
		node.setCharset(charset);
		node.setTermination(termination);
		dataInputConnectorEditor.updateModel();
		dataOutputConnectorEditor.updateModel();
	}

	private VelrotixFileChooser getFileChooser() {
		// A new chooser is built on each call; setShareLastDirectory lets it start in the
		// directory used last time.
		VelrotixFileChooser fileChooser = new VelrotixFileChooser(true);
		fileChooser.setShareLastDirectory(true);
		fileChooser.setMultiSelectionEnabled(false);
		return fileChooser;
	}

	private void browseEditAction(Component parent) {
		InputFileNode node = getNode();
		File file = node.getInputFile();

		// If the node's input file exists, it goes straight to the editor. Otherwise the user
		// picks a file, and a cancelled or empty selection leaves file null, so nothing opens.
		if (!file.exists()) {
			VelrotixFileChooser fileChooser = getFileChooser();
			fileChooser.setCharset(node.getCharset());

			int returnVal = fileChooser.showOpenDialog(parent);

			if (returnVal == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
				file = fileChooser.getSelectedFile();
				charsetProperty.setValue(fileChooser.getCharset().displayName());
				// The chosen charset is also written to the node, because editAction reads the
				// charset from the node, not from the property.
				node.setCharset(charsetProperty.getValue());
			} else {
				file = null;
			}
		}

		if (file != null) {
			editAction(parent, file);
		}
	}

	private void editAction(Component parent, File file) {
		// The dialog is created lazily, then reused and cleared after each use.
		if (templateEditor == null) {
			templateEditor = new InputTemplateEditor();
		}

		try {
			InputFileNode node = getNode();

			// A supported charset name, e.g. "UTF-8", is used directly. A null or unsupported name
			// makes the user choose one, and a null choice skips editing entirely.
			Charset charset = isCharsetSupported(node.getCharset()) ? 
				Charset.forName(node.getCharset()) :
				SwingUtils.selectCharset(parent, UNSUPPORTED_CHARSET_LABEL + ": " + node.getCharset());

			if (charset != null) {
				templateEditor.loadData(parent, node, file, charset);

				templateEditor.showEditor(parent);				
								
				// Charset and termination are copied back whatever the dialog's result.
				node.setCharset(templateEditor.getCharset());
				node.setTermination(templateEditor.getTermination());

				// The file name changes only on approval and only if a different file was opened;
				// just getName(), the final path component, is stored.
				if ((templateEditor.getResult() == InputTemplateEditor.APPROVE_OPTION) && (!templateEditor.getOpenedFile().equals(node.getInputFile()))) {
					node.setFileName(templateEditor.getOpenedFile().getName());
				}
				
				templateEditor.clear();
				
				// Reloads the properties so the table shows the node's new charset, separator and
				// file name.
				loadData();
			}
		} catch (OutOfMemoryError ex) {
			// OutOfMemoryError and IOException are shown to the user; any other Throwable falls
			// through to the last clause and is only logged.
			JOptionPane.showMessageDialog(parent, ex.toString(), COULD_NOT_OPEN_TEMPLATE, JOptionPane.ERROR_MESSAGE);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(parent, ex.toString(), COULD_NOT_OPEN_TEMPLATE, JOptionPane.ERROR_MESSAGE);
		} catch (Throwable ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing input file", ex);
		}
	}

	
	/**
	 * A null name returns false without calling Charset. An illegal name such as one containing
	 * spaces throws IllegalCharsetNameException, a subclass of IllegalArgumentException, and also
	 * yields false.
	 */
	private static boolean isCharsetSupported(String name) {
		try {
			return name != null && Charset.isSupported(name);
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
		// Binds this editor to the given workflow editor and node before the actions are handed
		// out, so getNode works when an action fires.
		configureEditor(workflowEditor, gnode);
		return actions;
	}

	/**
	 * Inner, non-static class, so it can compare against editTemplateAction and call the outer
	 * editor's methods.
	 */
	public class InputFileEditorAction extends AbstractAction {

		public InputFileEditorAction(String name, Icon smallIcon) {
			super(name, smallIcon);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Only the instance stored as editTemplateAction does anything; any other instance
			// ignores the event.
			if (this == editTemplateAction) {
				Window window = SwingUtils.windowForActionEvent(evt);

				try {
					// Saving first means table edits, such as a new file name, reach the node
					// before browseEditAction reads node.getInputFile(). A veto shows its message
					// and skips browsing.
					saveData();					
					browseEditAction(window);
				} catch (WorkflowModelVetoException ex) {
					JOptionPane.showMessageDialog(window, ex.getMessage(), COULD_NOT_OPEN_TEMPLATE, JOptionPane.ERROR_MESSAGE);
				} catch (OutOfMemoryError ex) {
					JOptionPane.showMessageDialog(window, ex.toString(), COULD_NOT_OPEN_TEMPLATE, JOptionPane.ERROR_MESSAGE);
				} catch (Throwable ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing input file", ex);
				}
			}
		}
	}
}
