/*
 * Edits a LabView workflow node in a Swing property table holding its name, description, project
 * or VI file, intro and running VI, timeout, visibility and grid use. initJHead builds the
 * properties, the table and the toolbar. loadData copies node values into the properties and
 * saveData writes them back. propertyChange keeps the intro and running VI fields in step with the
 * chosen file and with each other. The toolbar actions launch the configured executable on the
 * file, run a test or open preferences, while VIPropertyEditor opens a VIChooser whose choice is
 * written into the matching VI property.
 */
package it.velrotix.integration.labview.workflow.gui.swing;

import it.velrotix.grid.GridTool;
import it.velrotix.integration.labview.LabViewUtils;
import it.velrotix.integration.labview.props.VIProperty;
import it.velrotix.integration.labview.props.VIPropertyImpl;
import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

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

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * The LabView Node Editor.
 */
public class LabViewGNodeEditor extends IntegrationNodeEditor<LabViewNode>
		implements PropertyChangeListener {

	/**
	 * Every label, help key and icon below is looked up through LabViewNodeManager once, when the
	 * class is loaded.
	 */
	private static final String NAME_LABEL = LabViewNodeManager
			.getString("labview.label.name");

	private static final String EDIT_DOCUMENT_LABEL = LabViewNodeManager
			.getString("labview.label.edit.document");

	private static final String HELP_PAGE = LabViewNodeManager
			.getString("labview.help");

	private static final String LABVIEW_LABEL = LabViewNodeManager
			.getString("labview.label.preferences");

	private static final String VISIBLE_LABEL = LabViewNodeManager
			.getString("labview.prefs.adv.label.visible");

	private static final String TIMEOUT_LABEL = LabViewNodeManager
			.getString("labview.prefs.adv.label.timeout");

	private static final String TITLE_CATEGORY_ADVANCED = LabViewNodeManager
			.getString("labview.prefs.adv.label.title");

	public static final String PROJECTVI_LABEL = LabViewNodeManager
			.getString("labview.prefs.label.projectvi");

	private static final String INTRO_VI_LABEL = LabViewNodeManager
			.getString("labview.prefs.label.introvi");

	private static final String RUNNING_VI_LABEL = LabViewNodeManager
			.getString("labview.prefs.label.runningvi");

	private static final String TITLE = LabViewNodeManager
			.getString("labview.label.title");

	private static final String RELATIVE_LABEL = LabViewNodeManager
			.getString("labview.label.document.relative");

	private static final String SW_START_ERROR_LABEL = LabViewNodeManager
			.getString("labview.error.start");

	private static final String TEST_CONFIG = LabViewNodeManager
			.getString("labview.label.test.config");

	public static final Icon ICON_EDIT_MODEL = LabViewNodeManager.getIcon(
			"labview.icon.edit.model.24");

	public static final Icon ICON_PREF = LabViewNodeManager.getIcon(
			"labview.icon.pref.24");

	private static final Icon ICON_TEST = LabViewNodeManager.getIcon(
			"labview.icon.test.24");

	private StringPropertyImpl nameProperty;

	private StringPropertyImpl descriptionProperty;

	/**
	 * Holds the chosen project or VI file; its value decides whether the intro and running VI
	 * fields are enabled and whether the edit and parameter chooser buttons are enabled.
	 */
	private NodeFileProperty projectVIProperty;

	private BooleanPropertyImpl visibleProperty;

	private IntPropertyImpl timeoutProperty;

	/**
	 * Holds a VI name as a string, picked through a VIPropertyEditor; propertyChange copies it
	 * into introVIproperty when that one is blank.
	 */
	private VIPropertyImpl runningVIproperty;

	/**
	 * Mirror of runningVIproperty: when this is set and the running VI is blank, the running VI
	 * takes the same value.
	 */
	private VIPropertyImpl introVIproperty;

	private CategoryTable propertyPanel;

	private Action editDocumentAction;

	private Action testAction;

	private Action preferencesAction;

	/**
	 * Created in the constructor and created again in initJHead with the key "useGrid" and a
	 * default of true; only the second instance is placed in the table.
	 */
	private BooleanPropertyImpl useGridProperty;

	/**
	 * Constructor.
	 */
	public LabViewGNodeEditor() {
		// Passes the help page key to IntegrationNodeEditor.
		super(HELP_PAGE);

		// Gives the field a value before initJHead runs, so grid checks made earlier do not meet a
		// null field.
		useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);
	}

	private LabViewNode getLabViewNode() {
		return getNode();
	}

	/*
	 * (non-Javadoc)
	 * @see it.velrotix.workflow.gui.swing.GNodeEditor#getTitle()
	 */
	public String getTitle() {
		return TITLE;
	}

	/*
	 * (non-Javadoc)
	 * @see it.velrotix.integration.utils.IntegrationNodeEditor#initActions()
	 */
	protected void initActions() {
		editDocumentAction = new EditDocumentAction();
		// The test and preferences actions receive this editor, so they can reach its node and
		// properties.
		testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
		preferencesAction = new PreferencesAction(this, LABVIEW_LABEL, LabViewUtils.LABVIEW_LABEL, ICON_PREF);
		// Preferences are enabled only on Windows; initJHead also adds that button to the toolbar
		// only there.
		if (ShellEnvironment.isWindowsSystem()) {
			preferencesAction.setEnabled(true);
		} else {
			preferencesAction.setEnabled(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * it.velrotix.integration.utils.IntegrationNodeEditor#refreshActions()
	 */
	protected void refreshActions() {
		super.refreshActions();
		// Re-evaluated after a change to the project file and after introspection, because both
		// the executable and the model file must exist.
		editDocumentAction.setEnabled(isEditButtonEnabled());
	}

	public boolean isParameterChooserButtonEnabled() {
		// Refuses the chooser when the grid is enabled and running and this node should use it,
		// but the grid has no integration for this node manager.
		if (GridTool.getInstance().isGridEnabled() &&
				GridTool.getInstance().isGridRunning() &&
				useGridProperty.getValue() &&
				!GridTool.getInstance().
					isIntegrationEnabled(getLabViewNode().getNodeManager())) {
			return false;
		}

		// Refuses the chooser when the node will not run through the grid and the host is not
		// Windows. For example, on Linux with useGrid false, this returns false before the file is
		// checked.
		if(!getLabViewNode().useGridSystem(useGridProperty.getValue()) &&
				!ShellEnvironment.isWindowsSystem()) {
			return false;
		}

		// After the platform checks, the chooser is enabled only for a non-null file that can be
		// read.
		File projectVIFile = projectVIProperty.getValue();
		if (projectVIFile != null && projectVIFile.canRead()) {
			return true;
		}
		return false;
	}

	private boolean isEditButtonEnabled() {
		// The executable path comes from the node preferences; a null path or a missing file
		// disables editing.
		boolean existExe = LabViewNodeManager.getNodePreferences().
			getExecutableFile() != null && LabViewNodeManager.
			getNodePreferences().getExecutableFile().exists();

		boolean existmodel = projectVIProperty.getValue() != null
				&& projectVIProperty.getValue().exists();

		return existExe && existmodel;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * it.velrotix.integration.utils.IntegrationNodeEditor#getActions(it.velrotix
	 * .workflow.gui.swing.WorkflowEditor, it.velrotix.workflow.gui.swing.GNode)
	 */
	public Action[] getActions(final WorkflowEditor workflowEditor,
		final GNode gnode) {

		// Binds the editor to the given workflow editor and node before returning the actions;
		// they are returned in the order edit, test, preferences.
		configureEditor(workflowEditor, gnode);

		return new Action[] {
			editDocumentAction, testAction, preferencesAction,
		};
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
	 * )
	 */
	public void propertyChange(final PropertyChangeEvent evt) {

		// For a project file, the intro and running fields are enabled and cleared so the user
		// picks VIs from it. For a plain VI, both are disabled and set to its file name, so
		// choosing Main.vi sets both to "Main.vi".
		if (evt.getSource().equals(projectVIProperty)) {
			introVIproperty.setEnabled(LabViewNode
					.isProject(projectVIProperty.getValue()));

			runningVIproperty.setEnabled(LabViewNode
					.isProject(projectVIProperty.getValue()));

			if (!LabViewNode.isProject(projectVIProperty.getValue())) {
				runningVIproperty.setValue(projectVIProperty.getValue() != null
						? projectVIProperty.getValue().getName() : null);
				introVIproperty.setValue(projectVIProperty.getValue() != null
						? projectVIProperty.getValue().getName() : null);
			} else {
				runningVIproperty.setValue(null);
				introVIproperty.setValue(null);
			}

			// Re-evaluates the edit button, since it depends on the file existing.
			refreshActions();
		} else if (evt.getSource().equals(runningVIproperty)) {
			// A new running VI fills the intro VI only when the intro VI is null or empty. The
			// listener is detached around the setValue so the write does not run the intro branch
			// and bounce back.
			String runningVI = runningVIproperty.getValue();
			String introVI = introVIproperty.getValue();
			if (!"".equals(runningVI)
					&& (introVI == null || "".equals(introVI))) {
				introVIproperty.removePropertyChangeListener(this);
				introVIproperty.setValue(runningVI);
				introVIproperty.addPropertyChangeListener(this);
			}
		} else if (evt.getSource().equals(introVIproperty)) {
			// The same rule in the other direction: a new intro VI fills an empty running VI, with
			// the listener detached during the write.
			String introVI = introVIproperty.getValue();
			String runningVI = runningVIproperty.getValue();
			if (!"".equals(introVI)
					&& (runningVI == null || "".equals(runningVI))) {
				runningVIproperty.removePropertyChangeListener(this);
				runningVIproperty.setValue(introVI);
				runningVIproperty.addPropertyChangeListener(this);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see it.velrotix.integration.utils.IntegrationNodeEditor#initJHead()
	 */
	protected void initJHead() {
		// The superclass head is set up first, then its layout is replaced with a GridBagLayout
		// before components are constrained into it.
		super.initJHead();

		// Create a grid bagLayout
		getHead().setLayout(new GridBagLayout());

		// Actions are created here, before the toolbar code below uses them; refreshActions
		// depends on editDocumentAction existing by then.
		initActions();

		// Both categories share the path "labviewNode" and differ only in title.
		String[] path = { "labviewNode" };
		Category category = new Category(path, TITLE);
		Category categoryAdvanced = new Category(path, TITLE_CATEGORY_ADVANCED);

		// Create the properties of LabView

		// Name
		nameProperty = new StringPropertyImpl("name", NAME_LABEL);

		// Description
		descriptionProperty = new StringPropertyImpl("description",
				DESCRIPTION_LABEL);

		// VI project file
		projectVIProperty = new NodeFileProperty(this,
				"projectvi", PROJECTVI_LABEL);
		// From here on, any change to the file value, including the one made in loadData, runs
		// propertyChange.
		projectVIProperty.addPropertyChangeListener(this);

		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

		// The file chooser accepts only LabView project and VI formats.
		projectVIProperty.setAcceptedFormats(
			new FileFormat[] {
				LabViewNodeManager.LABVIEW_PROJECT_FORMAT,
				LabViewNodeManager.LABVIEW_VI_FORMAT });

		// Intro and running each get their own editor instance, so the selectedVI state of one
		// editor does not leak into the other.
		introVIproperty = new VIPropertyImpl("introVI", INTRO_VI_LABEL);
		VIPropertyEditor introVIEditor = new VIPropertyEditor();
		introVIproperty.setEditor(introVIEditor);
		introVIproperty.addPropertyChangeListener(this);

		runningVIproperty = new VIPropertyImpl("runningVI", RUNNING_VI_LABEL);
		VIPropertyEditor runningVIEditor = new VIPropertyEditor();
		runningVIproperty.setEditor(runningVIEditor);
		runningVIproperty.addPropertyChangeListener(this);

		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(projectVIProperty);
		category.addProperty(introVIproperty);
		category.addProperty(runningVIproperty);

		// Timeout
		timeoutProperty = new IntPropertyImpl("timeout", 0,
				Integer.MAX_VALUE, TIMEOUT_LABEL);

		// Visible
		visibleProperty = new BooleanPropertyImpl("visible", VISIBLE_LABEL);

		// Replaces the constructor's instance; this one, which defaults to true, is the one shown
		// and saved.
		useGridProperty = new BooleanPropertyImpl("useGrid", true, USE_GRID_LABEL);

		categoryAdvanced.addProperty(visibleProperty);
		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(useGridProperty);

		// create the property panel and add the category.
		propertyPanel = new CategoryTable();
		// Both categories start expanded.
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);

		// Put property panel in the head.
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1,
				1, 10, 8);

		// Create toolbar
		JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
		toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
			LookAndFeelUtils.CONTROL_SHADOW_COLOR));

		addActionToToolbar(editDocumentAction);
		addActionToToolbar(testAction);
		// The preferences button is shown only on Windows, matching its enabled state in
		// initActions.
		if (ShellEnvironment.isWindowsSystem()) {
			addActionToToolbar(preferencesAction);
		}
		// The parameter chooser action comes from the superclass; its enabled state is decided by
		// isParameterChooserButtonEnabled.
		addActionToToolbar(getParameterChooserAction());
	}

	/*
	 * (non-Javadoc)
	 * @see it.velrotix.integration.utils.IntegrationNodeEditor#loadData()
	 */
	protected void loadData() {
		// The project file must be loaded before the intro and running VIs. Setting it runs
		// propertyChange, which overwrites both VI fields, and the next two lines restore the
		// stored values.
		super.loadData();
		nameProperty.setValue(getLabViewNode().getName());
		projectVIProperty.setValueFromURI(getLabViewNode().getProjectVI());
		introVIproperty.setValue(getLabViewNode().getIntroVI());
		runningVIproperty.setValue(getLabViewNode().getRunningVI());
		descriptionProperty.setValue(getLabViewNode().getDescription());
		timeoutProperty.setValue(getLabViewNode().getTimeout());
		visibleProperty.setValue(getLabViewNode().isVisible());
		useGridProperty.setValue(getLabViewNode().useGrid());
	}

	/*
	 * (non-Javadoc)
	 * @see it.velrotix.integration.utils.IntegrationNodeEditor#saveData()
	 */
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		// Commits any cell still being edited so the values read below include it.
		propertyPanel.stopEditing();
		getLabViewNode().setName(nameProperty.getValue());
		getLabViewNode().setDescription(descriptionProperty.getValue());
		// The file is stored as a URI, matching setValueFromURI in loadData.
		getLabViewNode().setProjectVI(projectVIProperty.getURI());
		getLabViewNode().setIntroVI(introVIproperty.getValue());
		getLabViewNode().setRunningVI(runningVIproperty.getValue());
		getLabViewNode().setTimeout(timeoutProperty.getValue());
		getLabViewNode().setVisible(visibleProperty.getValue());
		getLabViewNode().setUseGrid(useGridProperty.getValue());
	}

	/**
	 * Set the parameters to edit the document.
	 * 
	 * @param pb the ProcessBuilder used to run a system process
	 */
	private void setEditDocumentArg(final ProcessBuilder pb) throws Exception {

		// With no executable configured, the command stays empty.
		if (LabViewNodeManager.getNodePreferences().getExecutableFile()
			!= null) {

			// The command becomes the executable's absolute path followed by the project or VI
			// file's absolute path.
			File absoluteModelFile = projectVIProperty.getValue();

			pb.command().add(LabViewNodeManager.getNodePreferences()
				.getExecutableFile().getAbsolutePath());

			pb.command().add(absoluteModelFile.getAbsolutePath());
		}
	}

	/**
	 * Edit the LabView document.
	 */
	private void editDocument() throws Exception {

		ProcessBuilder pb = new ProcessBuilder();

		setEditDocumentArg(pb);

		// The command built above is started through NativeProcess; any exception reaches the
		// caller.
		new NativeProcess(pb, null, null);

	}

	/**
	 * This Action edit the LabView document.
	 */
	private class EditDocumentAction extends AbstractAction {

		public EditDocumentAction() {
			super(EDIT_DOCUMENT_LABEL, ICON_EDIT_MODEL);
		}

		/*
		 * (non - Javadoc)
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
		 * )
		 */
		public void actionPerformed(final ActionEvent evt) {
			try {
				// Saves first so the node holds the current table values before the document
				// opens. Any failure in saving or launching is shown in a dialog titled with the
				// start error label.
				saveData();

				editDocument();

			} catch (Exception ex) {
				JOptionPane.showMessageDialog(SwingUtils
					.actionEventInvoker(evt), ex.toString(),
					SW_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * A table cell editor for the intro and running VI properties: a read-only text field showing
	 * the VI name, next to a button that opens a VIChooser.
	 */
	public class VIPropertyEditor extends AbstractCellEditor implements
		ActionListener, TableCellEditor {
	
		private JPanel component;
	
		private JTextField textField = new JTextField();
	
		private JButton button;
	
		private VIPropertyImpl viProperty;
	
		/**
		 * The VI shown in the cell, returned by getCellEditorValue and updated when the chooser
		 * returns OK.
		 */
		private String selectedVI;
	
		public VIPropertyEditor() {
			// Not editable, so the value can change only through the button.
			textField.setEditable(false);
			textField.setBorder(BorderFactory.createEmptyBorder());
			textField.setBackground(getBackground());
			
			button = new JButton(LabViewNode.ICON16);
			button.addActionListener(this);
			button.setFocusable(false);
			button.setBorder(BorderFactory.createEmptyBorder());
			button.setContentAreaFilled(false);
			button.setOpaque(false);
	
			// Repaints after every validate, so the panel redraws after
			// getTableCellEditorComponent invalidates it.
			component = new JPanel() {
	
				@Override
				public void validate() {
					super.validate();
					repaint();
				}
	
			};
			component.setBackground(getBackground());
			component.setLayout(new GridBagLayout());
			component.add(textField, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0,
					0, 0, 0), 0, 0));
			component.add(button, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
				new Insets(0, 0, 0, 0), 2, 0));
		}
	
		/**
		 * Saves the node, picks an intro mode by comparing the edited property against
		 * introVIproperty, and opens a VIChooser. Any Throwable is printed and shown in an error
		 * dialog.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				saveData();
	
				LabViewParameterChooserDecorator decorator = getDecorator();
				String title;
				int introMode;
	
				// An identity comparison: any property other than introVIproperty is treated as
				// the running VI.
				if (viProperty == introVIproperty) {
					introMode = LabViewParameterChooserDecorator.
						INTROSPECTION_VI_INTRO_MODE;
					title = INTRO_VI_LABEL + ": " + viProperty.getValue();
				} else {
					introMode = LabViewParameterChooserDecorator.
						RUNNING_VI_INTRO_MODE;
					title = RUNNING_VI_LABEL + ": " + viProperty.getValue();
				}
	
				decorator.setIntroMode(introMode);
				// With a mode other than normal, the decorator overlays a check icon on tree nodes
				// whose parentpath equals this VI.
				decorator.setSelectedVI(selectedVI);
	
				VIChooser parameterChooser = new VIChooser(decorator,
					getLabViewNode(), getWorkflowEditor(),
					title, viProperty.getValue(), introMode);
				parameterChooser.showSelectDialog();
	
				// Cancel leaves the property unchanged; OK stores the choice, which runs
				// propertyChange and may fill the other VI field.
				if (parameterChooser.getResult() == VIChooser.OK_RESULT) {
					selectedVI = parameterChooser.getSelectedVI();
					viProperty.setValue(selectedVI);
				}
	
				refreshAfterIntrospection();
	
			} catch (Throwable th) {
				th.printStackTrace();
				JOptionPane.showMessageDialog(SwingUtils
					.actionEventInvoker(e), th.toString(),
					TITLE, JOptionPane.ERROR_MESSAGE);
			}
	
		}
	
		public Object getCellEditorValue() {
			return selectedVI;
		}
	
		public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected,
			int row, int column) {
	
			// Only VIProperty values are accepted; anything else throws
			// UnsupportedOperationException.
			if (value instanceof VIProperty) {
				viProperty = (VIPropertyImpl) value;
			} else {
				throw new UnsupportedOperationException();
			}
	
			// A null value is shown as empty text with an empty tooltip.
			selectedVI = viProperty.getValue();
	
			if (selectedVI != null) {
				textField.setText(selectedVI);
				textField.setToolTipText(selectedVI);
			} else {
				textField.setText("");
				textField.setToolTipText("");
			}
	
			component.invalidate();
			return component;
		}
	
	}
	
	/**
	 * After introspection, only the action enabled states are re-evaluated.
	 */
	public void refreshAfterIntrospection() {
		refreshActions();
	}
	
	/**
	 * Returns a new decorator on each call, so the mode and selected VI of one chooser do not
	 * carry over to the next.
	 */
	public LabViewParameterChooserDecorator getDecorator() {
		return new LabViewParameterChooserDecorator();
	}
	
	/**
	 * Opens the general parameter chooser with the decorator left in its normal intro mode,
	 * passing the intro VI as the selected VI.
	 */
	protected void openParameterChooser() {
	
		LabViewParameterChooserDecorator decorator = getDecorator();
	
		decorator.setSelectedVI(introVIproperty.getValue());
	
		DefaultParameterChooser parameterChooser = new DefaultParameterChooser(
			decorator,
			getNode(),
			getWorkflowEditor());
		parameterChooser.showSelectDialog();
	
		refreshAfterIntrospection();
	}

}
