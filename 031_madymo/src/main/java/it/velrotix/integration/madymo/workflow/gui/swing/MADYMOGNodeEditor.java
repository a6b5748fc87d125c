/*
 * Builds the Swing configuration panel for a MADYMO workflow node: a property table for name,
 * description, input deck, relative flag, timeout and iterations, a toolbar with three actions,
 * and a split centre holding the process and data connector editors. loadData copies the node's
 * values into the properties and hands the node to the four connector editors; saveData commits
 * any open table edit, writes the values back and then asks each connector editor to update the
 * model. The input deck and driver actions both call saveData before acting, so they work on what
 * the panel shows. A change to the input deck property re-enables or disables the deck action and
 * the data connector accessories. MADYMOParameterEditor is a table cell that picks a port through
 * a chooser dialog fed with the current input deck and iteration count.
 */
package it.velrotix.integration.madymo.workflow.gui.swing;

import it.velrotix.integration.madymo.MADYMOUtils;
import it.velrotix.integration.madymo.props.MADYMOParameterProperty;
import it.velrotix.integration.madymo.props.MADYMOParameterPropertyImpl;
import it.velrotix.integration.madymo.props.MADYMOPort;
import it.velrotix.integration.madymo.workflow.MADYMONode;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.ProcessInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ProcessOutputConnectorEditor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.ExportConstants;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * MADYMO modelEditor panel.
 */
public class MADYMOGNodeEditor extends DefaultNodeConfigurationEditor<MADYMONode> implements PropertyChangeListener {

	/**
	 * MADYMO help page.
	 */
	private static final String HELP_PAGE = MADYMONodeManager.getString("madymo.help");

	/**
	 * Title.
	 */
	private static final String TITLE = MADYMONodeManager.getString("madymo.label.title");

	/**
	 * Category title.
	 */
	private static final String CATEGORY_ADVANCED = MADYMONodeManager.getString("madymo.label.title.advanced");

	/**
	 * Name label.
	 */
	private static final String NAME_LABEL = MADYMONodeManager.getString("madymo.label.name");

	/**
	 * Input deck label.
	 */
	private static final String INPUT_DECK_LABEL = MADYMONodeManager.getString("madymo.label.inputdeck");

	/**
	 * Relative label.
	 */
	private static final String RELATIVE_LABEL = MADYMONodeManager.getString("madymo.label.model.file.relative");

	/**
	 * Timeout label.
	 */
	private static final String TIMEOUT_LABEL = MADYMONodeManager.getString("madymo.label.timeout");

	/**
	 * Iterations label.
	 */
	private static final String ITERATIONS_LABEL = MADYMONodeManager.getString("madymo.label.iterations");

	/**
	 * Edit input deck label
	 */
	private static final String EDIT_INPUT_DECK_LABEL = MADYMONodeManager.getString("madymo.label.edit.inputdeck");

	/**
	 * Edit driver label
	 */
	private static final String EDIT_DRIVER_LABEL = MADYMONodeManager.getString("madymo.label.edit.driver");

	/**
	 * Error dialog title
	 */
	private static final String ERROR_DIALOG_TITLE = MADYMONodeManager.getString("madymo.label.dialog.error.title");

	/**
	 * Editor of the driver script start-up title
	 */
	private static final String DRIVER_EDITOR_TITLE = MADYMONodeManager.getString("madymo.label.editor.driver.title");

	/**
	 * MADYMO preference label
	 */
	private static final String MADYMO_PREFERENCES_LABEL = MADYMONodeManager
			.getString("madymo.label.preferences");

	/**
	 * Error message when the xmadgic file is null
	 */
	private static final String CANNOT_FIND_XMADGIC_LABEL = MADYMONodeManager
			.getString("madymo.error.xmadgic.file");

	/**
	 * Error message when the driver script file cannot be found
	 */
	private static final String CANNOT_FIND_DRIVER_LABEL = MADYMONodeManager
			.getString("madymo.error.driver.file");

	/**
	 * Error message when the driver script file is not valid
	 */
	private static final String DRIVER_NOT_VALID_LABEL = MADYMONodeManager
			.getString("madymo.error.driver.valid");

	/**
	 * Error message when the xmadgic could not start
	 */
	private static final String XMADGIC_START_ERROR_LABEL = MADYMONodeManager
			.getString("madymo.error.xmadgic.start");

	/**
	 * Log file names
	 */
	private static final String STDOUT = "madout.log";
	/**
	 * Together with STDOUT, passed as an environment variable to the process launched by the edit
	 * input deck action.
	 */
	private static final String STDERR = "maderr.log";

	/**
	 * Name property.
	 */
	private StringPropertyImpl nameProperty;

	/**
	 * Description property.
	 */
	private StringPropertyImpl descriptionProperty;

	/**
	 * Input deck property.
	 */
	private FilePropertyImpl inputDeckProperty;

	/**
	 * Relative property.
	 */
	private BooleanPropertyImpl relativeProperty;

	/**
	 * Timeout property.
	 */
	private IntPropertyImpl timeoutProperty;

	/**
	 * Iterations property.
	 */
	private IntPropertyImpl iterationsProperty;

	/**
	 * Main panel.
	 */
	private CategoryTable propertyPanel;

	// ----------------------------------------------------------------
	//  GUI components
	// ----------------------------------------------------------------
	/**
	 * Edit input deck icon
	 */
	private static final Icon ICON_EDIT = MADYMONodeManager.getIcon("madymo.icon.edit.24");

	/**
	 * Edit driver icon
	 */
	private static final Icon ICON_DRIVER = MADYMONodeManager.getIcon("madymo.icon.driver.24");

	/**
	 * Preferences icon
	 */
	private static final Icon ICON_PREF = MADYMONodeManager.getIcon("madymo.icon.pref.24");

	/**
	 * Edit input deck action
	 */
	private Action editInputDeckAction;

	/**
	 * Edit driver script action
	 */
	private Action editDriverAction;

	/**
	 * Preferences action
	 */
	private Action preferencesAction;

	// ----------------------------------------------------------------
	// Data connector editors
	// ----------------------------------------------------------------
	private TableCellEditor inputParameterEditor = new MADYMOParameterEditor(true);

	/**
	 * Two separate cell editor instances: true for the input connector editor, false for the
	 * output one; the flag reaches the chooser through showSelectDialog. They are inner instances
	 * and read this panel's background while being built.
	 */
	private TableCellEditor outputParameterEditor = new MADYMOParameterEditor(false);

	/**
	 * Field initializers run in declaration order, so each data connector editor receives a cell
	 * editor that has already been created.
	 */
	private MADYMODataInputConnectorEditor dataInputConnectorEditor = new MADYMODataInputConnectorEditor(
			inputParameterEditor);

	private MADYMODataOutputConnectorEditor dataOutputConnectorEditor = new MADYMODataOutputConnectorEditor(
			outputParameterEditor);

	// Process connector editors
	private ProcessInputConnectorEditor processInputConnectorEditor = new ProcessInputConnectorEditor();

	private ProcessOutputConnectorEditor processOutputConnectorEditor = new ProcessOutputConnectorEditor();

	/**
	 * {@inheritDoc}
	 */
	public MADYMOGNodeEditor() {
		// Hands the help page key to the superclass; the panel itself is built through the init
		// and load callbacks below.
		super(HELP_PAGE);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle() {
		return TITLE;
	}

	/**
	 * Initializes actions.
	 */
	@SuppressWarnings("serial")
	protected void initActions() {
		editInputDeckAction = new EditInputDeckAction();
		// Starts disabled; only propertyChange turns it on, once the input deck property holds a
		// readable, non-directory file.
		editInputDeckAction.setEnabled(false);

		editDriverAction = new EditDriverAction();
		// Driver and preferences actions do not depend on the input deck, so they stay enabled.
		editDriverAction.setEnabled(true);

		preferencesAction = new PreferencesAction();
		preferencesAction.setEnabled(true);
	}

	/**
	 * @return true if the input deck property has a valid file
	 */
	private boolean isEditButtonEnabled() {
		File file = inputDeckProperty.getValue();
		// Null, a directory or an unreadable path all give false; for example, a deck deleted
		// after it was chosen disables editing.
		return file != null && !file.isDirectory() && file.canRead();
	}

	/**
	 * {@inheritDoc}
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the input deck property registers this listener, so any event means the deck
		// changed; the same check drives both the toolbar action and the data connector
		// accessories.
		editInputDeckAction.setEnabled(isEditButtonEnabled());
		dataInputConnectorEditor.setAccessoriesEnabled(isEditButtonEnabled());
		dataOutputConnectorEditor.setAccessoriesEnabled(isEditButtonEnabled());
	}

	/**
	 * Initializes head.
	 */
	protected void initJHead() {
		// The superclass head is set up first; its layout is then replaced by a grid bag for the
		// property table.
		super.initJHead();

		getHead().setLayout(new GridBagLayout());

		// Actions must exist before the toolbar buttons are built from them and before the deck
		// listener can call setEnabled on them.
		initActions();

		// property panel
		String[] path = new String[] { "MADYMONode" };
		// Both categories share one path and differ only by title; the advanced title is used
		// again below to collapse it.
		Category category = new Category(path, TITLE);
		Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);

		nameProperty = new StringPropertyImpl("name", NAME_LABEL);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		inputDeckProperty = new FilePropertyImpl("inputdeck", INPUT_DECK_LABEL);
		relativeProperty = new BooleanPropertyImpl("relative", RELATIVE_LABEL);

		// description
		descriptionProperty.setEditor(new TextPropertyEditor());
		// The description gets a text editor and renderer in place of the default string ones.
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

		// set the property input
		inputDeckProperty.setAcceptedFormats(new FileFormat[] { ExportConstants.XML_FORMAT });

		// add a property change listener to read changes
		inputDeckProperty.addPropertyChangeListener(this);

		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(inputDeckProperty);
		category.addProperty(relativeProperty);

		// Timeout accepts zero and up; iterations starts at 1, so a node always requests at least
		// one iteration.
		timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
		iterationsProperty = new IntPropertyImpl("iterations", 1, Integer.MAX_VALUE, ITERATIONS_LABEL);

		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(iterationsProperty);

		// add categories
		propertyPanel = new CategoryTable();
		// Everything is expanded first, then the advanced category is collapsed, so only the main
		// category is open by default.
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		propertyPanel.collapseCategory(CATEGORY_ADVANCED);

		// The property table fills the head's grid bag in both directions with an 8 pixel margin;
		// the toolbar is added separately to the editor's north edge.
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH,
				GridBagConstraints.CENTER, 8);

		// The buttons share the Action objects, so enabling or disabling an action also greys out
		// its button and the matching entry returned by getActions.
		JButton editPartButton = new JButton(editInputDeckAction);
		JButton editDriverButton = new JButton(editDriverAction);
		JButton editPrefsButton = new JButton(preferencesAction);

		// toolbar
		JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
		// A one pixel bottom border in the look and feel shadow colour separates the toolbar from
		// the content.
		toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
		toolbar.add(editPartButton);
		toolbar.add(editDriverButton);
		toolbar.add(editPrefsButton);

		// add to editor
		add(toolbar, BorderLayout.NORTH);
	}

	/**
	 * Initializes center.
	 */
	protected void initJPanelCenter() {
		// Each column stacks a process editor above a data editor; the glue in row 2 takes the
		// spare vertical space and keeps the editors at the top.
		super.initJPanelCenter();

		// connector editors
		JPanel leftPanel = new JPanel(new GridBagLayout());
		UIComponent.constrain(leftPanel, processInputConnectorEditor, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH, 0);
		UIComponent.constrain(leftPanel, dataInputConnectorEditor, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH, 0);
		UIComponent.constrain(leftPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH,
				GridBagConstraints.NORTH, 0);

		JPanel rightPanel = new JPanel(new GridBagLayout());
		UIComponent.constrain(rightPanel, processOutputConnectorEditor, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH, 0);
		UIComponent.constrain(rightPanel, dataOutputConnectorEditor, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTH, 0);
		UIComponent.constrain(rightPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH,
				GridBagConstraints.NORTH, 0);

		JScrollPane left = new JScrollPane(leftPanel);
		JScrollPane right = new JScrollPane(rightPanel);

		// Inner edges get only 2 pixels, so the two columns sit close to the divider while the
		// outer edges keep 8.
		left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));
		right.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 8));

		JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		centerSplit.setDividerLocation(0.5);
		// A resize weight of 0.5 shares extra width equally between the input and output sides.
		centerSplit.setResizeWeight(0.5);
		getCenter().add(centerSplit);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void loadData() {
		// The connector editors get the node before the properties are filled, so both read the
		// same node.
		MADYMONode node = getNode();

		dataInputConnectorEditor.setApplicationNode(node);
		dataOutputConnectorEditor.setApplicationNode(node);
		processInputConnectorEditor.setApplicationNode(node);
		processOutputConnectorEditor.setApplicationNode(node);

		// read model file property
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		inputDeckProperty.setValue(node.getInputDeck());
		inputDeckProperty.setValue(node.getInputDeck());
		// Relative, timeout and iterations are copied unchanged from the node; the property ranges
		// set in initJHead apply to user edits.
		relativeProperty.setValue(node.isRelative());
		timeoutProperty.setValue(node.getTimeout());
		iterationsProperty.setValue(node.getIterations());

		// The accessories are refreshed directly from the loaded deck in addition to the listener
		// path.
		dataInputConnectorEditor.setAccessoriesEnabled(isEditButtonEnabled());
		dataOutputConnectorEditor.setAccessoriesEnabled(isEditButtonEnabled());
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	protected void saveData() throws WorkflowModelVetoException {
		MADYMONode node = getNode();

		// Commits a cell still being edited, so the getValue calls below return the typed value
		// and not the previous one.
		propertyPanel.stopEditing();

		// A WorkflowModelVetoException from here propagates to the caller; both edit actions catch
		// it and show it in a dialog.
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setInputDeck(inputDeckProperty.getValue());
		node.setRelative(relativeProperty.getValue());
		node.setTimeout(timeoutProperty.getValue());
		node.setIterations(iterationsProperty.getValue());

		// Connector models are updated after the node fields, in the same order as in loadData.
		dataInputConnectorEditor.updateModel();
		dataOutputConnectorEditor.updateModel();
		processInputConnectorEditor.updateModel();
		processOutputConnectorEditor.updateModel();
	}

	/**
	 * Copies the default driver script from the given resource if the file does not exist yet,
	 * then makes it executable.
	 * @param driverFile
	 * @param resourceLabel
	 */
	synchronized private void getDriver(final File driverFile, final String resourceLabel) throws IOException {
		// The default script is copied only when the file is missing, so an existing customised
		// script is never overwritten; any exception during the copy becomes an IOException naming
		// the file.
		try {
			if (!driverFile.exists()) {
				// copy file
				IOUtils.asciiFileFromInputStream(this.getClass().getClassLoader().getResourceAsStream(resourceLabel), driverFile);
			}
		} catch (Exception ex) {
			throw new IOException(CANNOT_FIND_DRIVER_LABEL + ": " + driverFile, ex);
		}
		// After the copy the file must be readable; it is then marked executable, otherwise an
		// IOException without the path is thrown.
		if (driverFile != null && driverFile.canRead()) {
			driverFile.setExecutable(true);
		} else {
			throw new IOException(CANNOT_FIND_DRIVER_LABEL);
		}
	}

	/**
	 * Preferences action.
	 *
	 */
	@SuppressWarnings("serial")
	private class PreferencesAction extends AbstractAction {
		/**
		 * {@inheritDoc}
		 */
		public PreferencesAction() {
			// Label and icon come from the resource bundle, as for the other two actions.
			super(MADYMO_PREFERENCES_LABEL, ICON_PREF);
		}
		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(ActionEvent e) {
			// Does nothing when there is no workflow editor or it has no preferences dialog;
			// otherwise it opens the MADYMO page with the event's invoker as parent.
			WorkflowEditor wfEditor = getWorkflowEditor();
			if(wfEditor != null && wfEditor.getPreferencesDialog() != null) {
				OptionsPropertiesDialog dialog = wfEditor.getPreferencesDialog();
				dialog.selectPage(3, MADYMOUtils.MADYMO_LABEL, SwingUtils.actionEventInvoker(e));
			}
		}

	}

	/**
	 * Edit input deck action.
	 *
	 */
	@SuppressWarnings("serial")
	private class EditInputDeckAction extends AbstractAction {

		/**
		 * {@inheritDoc}
		 */
		public EditInputDeckAction() {
			super(EDIT_INPUT_DECK_LABEL, ICON_EDIT);
		}
		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(final ActionEvent evt) {
			// check xmadgic executable file
			if (MADYMOUtils.getXMADgicEXEFile() == null || !MADYMOUtils.getXMADgicEXEFile().canExecute()) {
				// A missing or non-executable XMADgic file stops the action here with an error
				// dialog, and no process is started.
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), CANNOT_FIND_XMADGIC_LABEL,
						XMADGIC_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
			} else {
				// open the input deck
				try {
					// saveData runs first so the node and deck match the panel; a veto or launch
					// failure prints its stack trace and is shown in a dialog.
					saveData();
					editInputDeck();
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(MADYMOGNodeEditor.this, ex.toString(), XMADGIC_START_ERROR_LABEL,
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		/**
		 * The command is the canonical XMADgic path followed by the canonical input deck path; the
		 * action is enabled only when the deck is a readable file.
		 */
		private void setOpenMADYMOArg(final ProcessBuilder pb) throws IOException {
			// XMADgic executable
			File driverFile = MADYMOUtils.getXMADgicEXEFile();
			pb.command().add(driverFile.getCanonicalPath());
			pb.command().add(inputDeckProperty.getValue().getCanonicalPath());
		}

		private void setOpenMADYMOEnv(final ProcessBuilder pb) throws IOException {
			// ProcessBuilder.environment starts as a copy of this process's environment; four
			// variables are added for the launched program: executable, deck path and the two log
			// file names.
			Map<String, String> env = pb.environment();
			File project = inputDeckProperty.getValue();
			env.put("MADYMO_EXE", MADYMOUtils.getXMADgicEXEFile().getCanonicalPath());
			env.put("INPUT_DECK_PATH", project.getCanonicalPath());
			env.put("OUT_LOG_FILENAME", STDOUT);
			env.put("ERR_LOG_FILENAME", STDERR);
		}

		/**
		 * Edits the input deck
		 */
		private void editInputDeck() throws IOException {
			// the process builder that opens the input deck in XMADgic
			ProcessBuilder pb = new ProcessBuilder();
			// Each launch runs in a fresh temporary directory named with the "edit" prefix under
			// the node's temp directory.
			pb.directory(IOUtils.createTempDir(getNode().getTempDir(),
					"edit", true));

			setOpenMADYMOArg(pb);
			setOpenMADYMOEnv(pb);
			// Arguments and environment must be complete before the builder is handed to
			// NativeProcess.
			new NativeProcess(pb, null, null);
		}
	}

	/**
	 * The editor is configured for the given workflow editor and node first, so the returned
	 * actions, which are the same instances used by the toolbar, act on that node.
	 */
	public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
		configureEditor(workflowEditor, gnode);
		return new Action[]{editInputDeckAction, editDriverAction, preferencesAction};
	}

	/**
	 * Edit driver script
	 */
	@SuppressWarnings("serial")
	private class EditDriverAction extends AbstractAction {
		/**
		 * {@inheritDoc}
		 */
		public EditDriverAction() {
			// Label and icon come from the resource bundle.
			super(EDIT_DRIVER_LABEL, ICON_DRIVER);
		}

		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(final ActionEvent evt) {
			try {
				// saveData runs first so the dialog title uses the current name; IOException and
				// OutOfMemoryError are only shown, while any other Throwable is also logged.
				saveData();
				MADYMONode node = getNode();

				// opens editor
				DriverPadDialog driverPadDialog = new DriverPadDialog(
						DRIVER_EDITOR_TITLE + node.getName(), node.getCharset(), node.getTermination());

				editDriver(SwingUtils.actionEventInvoker(evt), driverPadDialog);
			} catch (OutOfMemoryError ex) {
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), ERROR_DIALOG_TITLE,
						JOptionPane.ERROR_MESSAGE);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), ERROR_DIALOG_TITLE,
						JOptionPane.ERROR_MESSAGE);
			} catch (Throwable ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error editing driver", ex);
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), ERROR_DIALOG_TITLE,
						JOptionPane.ERROR_MESSAGE);
			}
		}

		/**
		 * Opens the driver script to edit
		 * @param parent
		 * @param driverPadDialog
		 */
		protected void editDriver(Component parent, DriverPadDialog driverPadDialog) throws OutOfMemoryError,
				Throwable {

			MADYMONode node = getNode();
			// Records whether a readable custom script existed before this call; choice 2 below
			// uses it to remove only a file this call copied.
			boolean existsCustom = (node.getCustomDriverFile() != null && node.getCustomDriverFile().canRead());

			// open the current/default script
			if (!node.getCustomDriverFile().canRead()) {

				// Chooses the Windows or Unix default script resource according to the running
				// system.
				String resourceLabel = ShellEnvironment.isWindowsSystem() ? MADYMONode.MADYMO_DRIVER_WIN
						: MADYMONode.MADYMO_DRIVER_UNIX;

				// Copies the default script into the node's custom driver file only if that file
				// is missing, then makes it executable.
				getDriver(node.getCustomDriverFile(), resourceLabel);

				// A file that is still missing after the copy is reported, but the method goes on
				// to try opening it.
				if (!node.getCustomDriverFile().exists()) {
					JOptionPane.showMessageDialog(parent, DRIVER_NOT_VALID_LABEL, ERROR_DIALOG_TITLE,
							JOptionPane.ERROR_MESSAGE);
				}
			}

			// Charset.forName throws for an unknown stored charset name; that lands in the
			// Throwable branch of actionPerformed, which logs it and shows an error.
			driverPadDialog.openFile(parent, node.getCustomDriverFile(), Charset.forName(node.getCharset()));
			// Example: with no custom script, the default is copied; choosing 2 then deletes the
			// copy, since existsCustom is false, while 3 deletes the file whenever it exists,
			// whether it was new or older.
			int result = driverPadDialog.showDialog(parent); // opens the editor
			// 1: save the edited script, 2: keep the default script, 3: undo customization
			if (result == 1) {
				// The script is saved with the charset and line separator chosen in the dialog,
				// and both are stored on the node so the next opening uses them.
				driverPadDialog.saveFile(parent, node.getCustomDriverFile(), driverPadDialog.getCharset(),
						driverPadDialog.getLineSeparator());
				node.setCharset(driverPadDialog.getCharset().displayName());
				node.setTermination(driverPadDialog.getLineSeparator());
			}
			if (result == 2 && !existsCustom) {
				node.getCustomDriverFile().delete();
			}
			if (result == 3 && node.getCustomDriverFile().exists()) {
				node.getCustomDriverFile().delete();
			}
		}

	}

	// ------------------------------------------------------------
	// Input/Output parameters
	// ------------------------------------------------------------
	/**
	 * Parameter editor.
	 */
	public class MADYMOParameterEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {

		// true for input ports, false for output ports
		private boolean isInput;

		// the gui
		private JPanel component;

		/**
		 * A read-only, borderless text field that shows the selected parameter name inside the
		 * cell.
		 */
		private JTextField label;

		/**
		 * Small search button that opens the parameter chooser; it is not focusable, so it does
		 * not take focus from the table.
		 */
		private JButton button;

		// the model
		private MADYMOParameterPropertyImpl property;

		private MADYMOPort madParameter;

		private MADYMOParameterChooser introspectionDialog;

		/**
		 * The text field stretches to fill the cell and the button keeps its natural width, plus 2
		 * pixels of internal padding.
		 */
		public MADYMOParameterEditor(boolean isInput) {
			this.isInput = isInput;

			label = new JTextField();
			label.setEditable(false);
			label.setBorder(BorderFactory.createEmptyBorder());
			label.setBackground(getBackground());

			button = new JButton(SwingUtils.ICON_SEARCH_SMALL);
			button.addActionListener(this);
			button.setFocusable(false);
			button.setBorder(BorderFactory.createEmptyBorder());
			button.setContentAreaFilled(false);
			button.setOpaque(false);

			// Repaints after every validate, so a new label text becomes visible as soon as the
			// layout is redone.
			component = new JPanel() {
				public void validate() {
					super.validate();
					repaint();
				}
			};
			component.setBackground(getBackground());
			component.setLayout(new GridBagLayout());
			component.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			component.add(button, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 2, 0));
		}

		/**
		 * Returns the parameter chooser dialog, creating it on first use.
		 */
		private MADYMOParameterChooser getIntrospectionDialog(Component parent) {
			// Created once on first use; the parent passed to that first call is kept for all
			// later calls.
			if (introspectionDialog == null) {
				introspectionDialog = new MADYMOParameterChooser(parent);
			}
			return introspectionDialog;
		}

		/**
		 * {@inheritDoc}
		 */
		public void actionPerformed(ActionEvent e) {
			// Ends any edit in the property table before the chooser opens.
			propertyPanel.stopEditing();

			if (e.getSource() == button) {
				MADYMOParameterChooser dialog = getIntrospectionDialog(SwingUtils.actionEventInvoker(e));

				// set the selected item
				madParameter = property.getValue();
				// The chooser opens with the cell's current port selected.
				dialog.setSelectedParameter(madParameter);

				// show the dialog
				int result = dialog.showSelectDialog(inputDeckProperty.getValue(), iterationsProperty.getValue(),
						getNode().getUsrDataDir(), getNode().getTempDir(), isInput);

				// read the new item
				if (result == MADYMOParameterChooser.APPROVE_OPTION) {
					// Only an approved choice replaces the port; on cancel the previous value
					// stays, and editing stops in both cases so the table reads
					// getCellEditorValue.
					madParameter = dialog.getSelectedParameter();
				}

				fireEditingStopped();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getCellEditorValue() {
			// Returns the port itself, not the property that wraps it.
			return madParameter;
		}

		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("static-access")
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

			// Any other value type is rejected; a MADYMOParameterProperty that is not the Impl
			// class would fail on the cast below.
			if (!(value instanceof MADYMOParameterProperty)) {
				throw new UnsupportedOperationException();
			}

			property = (MADYMOParameterPropertyImpl) value;
			madParameter = property.getValue();

			// A property with no port shows an empty label.
			if (madParameter != null) {
				label.setText(madParameter.getParamName());
			} else {
				label.setText("");
			}

			// Invalidates the panel so the next validate lays out the new text and, through the
			// override, repaints it.
			component.invalidate();
			return component;
		}
	}
}
