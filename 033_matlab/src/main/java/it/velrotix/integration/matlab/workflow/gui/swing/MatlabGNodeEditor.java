/*
 * Swing editor for a MatlabNode. The constructor creates the toolbar actions, and initJHead lays
 * out the property table in three categories and adds those actions to the toolbar. loadData
 * copies node values into the properties, and saveData writes them back through the node's
 * setters. The share-workspace property exists only when the resource flag is true; initJHead,
 * loadData and saveData all test that flag because the field is null otherwise. The edit-script
 * action is refreshed on load and on script-property changes, and it saves and then starts MATLAB
 * with an edit command for the chosen script.
 */
package it.velrotix.integration.matlab.workflow.gui.swing;

import it.velrotix.integration.matlab.MatlabUtils;
import it.velrotix.integration.matlab.workflow.MatlabNode;
import it.velrotix.integration.matlab.workflow.library.MatlabNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.export.ExportConstants;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.rmi.registry.Registry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class MatlabGNodeEditor extends IntegrationNodeEditor<MatlabNode>
		implements PropertyChangeListener {

	private static final String HELP_PAGE = MatlabNodeManager
			.getString("matlab.help");
	private static final String NAME = MatlabNodeManager
			.getString("matlab.label.name");
	private static final String CATEGORY = MatlabNodeManager
			.getString("matlab.label.props");
	private static final String CATEGORY_ADVANCED = MatlabNodeManager
	.getString("matlab.label.advanced.props");
	private static final String CATEGORY_WS_PROPS = MatlabNodeManager
			.getString("matlab.label.ws.props");
	public static final String SCRIPT = MatlabNodeManager
			.getString("matlab.label.script.file");
	private static final String INIT_COMMAND = MatlabNodeManager
			.getString("matlab.label.init.command");
	private static final String DEBUG = MatlabNodeManager
			.getString("matlab.label.verbose");
	private static final String SET_ID = MatlabNodeManager
			.getString("matlab.label.set.id");
	private static final String SET_USER = MatlabNodeManager
			.getString("matlab.label.set.user");
	private static final String SET_PRJ = MatlabNodeManager
			.getString("matlab.label.set.prj");
	private static final String GET_EXIT = MatlabNodeManager
			.getString("matlab.label.get.exit");
	private static final String TIMEOUT = MatlabNodeManager
	.getString("matlab.label.timeout");

	private static final String MATLAB_PREFERENCES_LABEL = MatlabNodeManager
			.getString("matlab.prefs.label.matlab.preferences");
	private static final String EDIT_SCRIPT_LABEL = MatlabNodeManager
			.getString("matlab.label.edit.script");

	private static final String SHARE_WORKSPACE_LABEL = MatlabNodeManager
			.getString("matlab.share.workspace.label");
	/**
	 * Same resource string that MatlabNode parses, so the editor shows the sharing option exactly
	 * when the node does not warn about it.
	 */
	private static final Boolean SHARE_WORKSPACE_PROPERTY = Boolean
			.parseBoolean(MatlabNodeManager
					.getString("matlab.share.workspace"));

	private static final String TEST_CONFIG = MatlabNodeManager
			.getString("matlab.label.test.config");

	public static final Icon ICON_TEST = MatlabNodeManager
			.getIcon("matlab.icon.test.24");
	private static final Icon ICON_EDIT24 = MatlabNodeManager
			.getIcon("matlab.icon.edit.24");
	private static final Icon ICON_PREFS24 = MatlabNodeManager
			.getIcon("matlab.icon.pref.24");

	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private NodeFileProperty scriptURIProperty;
	private StringPropertyImpl initCommandProperty;
	private BooleanPropertyImpl debugModeProperty;
	private StringPropertyImpl idVarProperty;
	private StringPropertyImpl userVarProperty;
	private StringPropertyImpl prjVarProperty;
	private StringPropertyImpl exitVarProperty;
	private IntPropertyImpl timeoutProperty;
	private BooleanPropertyImpl useGridProperty;

	private Action editScriptAction;
	private Action preferencesAction;
	private Action testAction;

	private CategoryTable propertyPanel;
	protected Registry registry;
	private BooleanPropertyImpl shareWorkspaceProperty;

	/**
	 * Script-specific connector editors replace the base class defaults for the data connectors.
	 */
	@Override
	protected DataInputConnectorEditor createDataInputConnectorEditor() {
		return new ScriptDataInputConnectorEditor();
	}

	@Override
	protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
		return new ScriptDataOutputConnectorEditor();
	}

	public MatlabGNodeEditor() {
		super(HELP_PAGE);
		initActions();
	}

	public String getTitle() {
		return CATEGORY;
	}

	/**
	 * The edit action starts disabled and is only switched on by refreshActions once a usable
	 * script is chosen.
	 */
	protected void initActions() {
		editScriptAction = new EditScriptAction();
		editScriptAction.setEnabled(false);
		preferencesAction = new PreferencesAction(MATLAB_PREFERENCES_LABEL,
				MatlabUtils.MATLAB_LABEL, ICON_PREFS24);
		testAction = new TestAction(TEST_CONFIG, ICON_TEST);
	}

	protected void initJHead() {
		super.initJHead();
		String[] path;
		path = new String[] { "matlabNode" };
		// All three categories share the path "matlabNode"; categories are later told apart by
		// their labels when collapsing.
		Category categoryMainProps = new Category(path, CATEGORY);
		Category categoryAdvancedProps = new Category(path,
				CATEGORY_ADVANCED);
		Category categoryWsProps = new Category(path, CATEGORY_WS_PROPS);

		nameProperty = new StringPropertyImpl(
				"name", NAME);
		descriptionProperty = new StringPropertyImpl("description",
				DESCRIPTION_LABEL);
		scriptURIProperty = new NodeFileProperty(this,
				MatlabNode.MFILE_ATTR, SCRIPT);
		// Registering this editor lets propertyChange re-evaluate the edit action whenever the
		// chosen script changes.
		scriptURIProperty.addPropertyChangeListener(this);
		initCommandProperty = new StringPropertyImpl(
				MatlabNode.INIT_ATTR, INIT_COMMAND);
		debugModeProperty = new BooleanPropertyImpl(
				MatlabNode.DEBUG_ATTR, DEBUG);
		idVarProperty = new StringPropertyImpl(
				MatlabNode.ID_VAR_ATTR, SET_ID);
		userVarProperty = new StringPropertyImpl(
				MatlabNode.USER_VAR_ATTR, SET_USER);
		prjVarProperty = new StringPropertyImpl(
				MatlabNode.PRJ_VAR_ATTR, SET_PRJ);
		exitVarProperty = new StringPropertyImpl(
				MatlabNode.EXIT_VAR_ATTR, GET_EXIT);
		// Timeout defaults to 0 and is limited to the range 0 to Integer.MAX_VALUE.
		timeoutProperty = new IntPropertyImpl(
				"timeout", 0, 0,Integer.MAX_VALUE, TIMEOUT);
		// Grid use defaults to true, matching the grid setting of a newly created node.
		useGridProperty = new BooleanPropertyImpl(
				"usegrid", true,USE_GRID_LABEL);

		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		// Limits the script chooser to the MATLAB file format.
		scriptURIProperty
				.setAcceptedFormats(new FileFormat[] { ExportConstants.MATLAB_FORMAT });

		categoryMainProps.addProperty(nameProperty);
		categoryMainProps.addProperty(descriptionProperty);
		categoryMainProps.addProperty(scriptURIProperty);
		
		// The sharing checkbox is created only when the flag is on. When the flag is off the field
		// stays null, and the node's own sharing value is neither shown nor changed by this
		// editor.
		if (SHARE_WORKSPACE_PROPERTY) {
			shareWorkspaceProperty = new BooleanPropertyImpl(
					"matlab.share.workspace", false,
					SHARE_WORKSPACE_LABEL);
			categoryAdvancedProps.addProperty(shareWorkspaceProperty);
		}
		
		categoryAdvancedProps.addProperty(initCommandProperty);
		categoryAdvancedProps.addProperty(debugModeProperty);
		categoryAdvancedProps.addProperty(timeoutProperty);
		categoryAdvancedProps.addProperty(useGridProperty);
		
		categoryWsProps.addProperty(idVarProperty);
		categoryWsProps.addProperty(userVarProperty);
		categoryWsProps.addProperty(prjVarProperty);
		categoryWsProps.addProperty(exitVarProperty);

		propertyPanel = new CategoryTable();
		// The table first expands every category, then collapses the advanced and variable-name
		// ones, so only the main category starts open.
		propertyPanel
				.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(categoryMainProps);
		propertyPanel.addCategory(categoryAdvancedProps);
		propertyPanel.addCategory(categoryWsProps);
		propertyPanel.collapseCategory(CATEGORY_ADVANCED);
		propertyPanel.collapseCategory(CATEGORY_WS_PROPS);
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);

		addActionToToolbar(editScriptAction);
		addActionToToolbar(preferencesAction);
		addActionToToolbar(testAction);
	}

	protected void loadData() {
		super.loadData();
		MatlabNode node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		scriptURIProperty.setValueFromURI(node.getMFile());
		initCommandProperty.setValue(node.getInitCommand());
		debugModeProperty.setValue(node.isDebugMode());
		idVarProperty.setValue(node.getIdVar());
		userVarProperty.setValue(node.getUserVar());
		prjVarProperty.setValue(node.getPrjVar());
		exitVarProperty.setValue(node.getExitVar());
		timeoutProperty.setValue(node.getTimeout());
		useGridProperty.setValue(node.useGrid());

		if (SHARE_WORKSPACE_PROPERTY) {
			shareWorkspaceProperty.setValue(node.isShareWorkspace());
		}
		// Runs after the script property has been filled, so the edit action reflects the loaded
		// script.
		refreshActions();
	}

	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		MatlabNode node = getNode();
		// Table editing is stopped before any property value is read below.
		propertyPanel.stopEditing();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setMFile(scriptURIProperty.getURI());
		node.setInitCommand(initCommandProperty.getValue());
		node.setDebugMode(debugModeProperty.getValue());
		node.setIdVar(idVarProperty.getValue());
		node.setUserVar(userVarProperty.getValue());
		node.setPrjVar(prjVarProperty.getValue());
		node.setExitVar(exitVarProperty.getValue());
		node.setTimeout(timeoutProperty.getValue());
		node.setUseGrid(useGridProperty.getValue());

		// Guarded as in loadData; with the flag off, shareWorkspaceProperty is null and the node's
		// sharing value is left as it was.
		if (SHARE_WORKSPACE_PROPERTY) {
			node.setShareWorkspace(shareWorkspaceProperty.getValue());
		}
	}

	/**
	 * Requires an existing, readable regular file and a URI that RelativeFileURIResolver does not
	 * treat as relative. A readable script chosen through a relative URI still leaves the action
	 * disabled.
	 */
	private boolean isEditScriptEnabled() {
		File file = scriptURIProperty.getValue();
		URI fileuri = scriptURIProperty.getURI();
		return file != null && file.exists() && file.isFile() && file.canRead()
				&& !RelativeFileURIResolver.isRelativeURI(fileuri);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Only "value" and "filestatus" events from the script property trigger a refresh; events
		// from other sources or with other names are ignored.
		if (evt.getSource() == scriptURIProperty
				&& (evt.getPropertyName().equals("value") || evt
						.getPropertyName().equals("filestatus"))) {
			refreshActions();
		}
	}

	protected void refreshActions() {
		super.refreshActions();
		editScriptAction.setEnabled(isEditScriptEnabled());
	}

	private class EditScriptAction extends AbstractAction {

		public EditScriptAction() {
			super(EDIT_SCRIPT_LABEL, ICON_EDIT24);
		}

		/**
		 * Saves first so the node holds the editor's current values before MATLAB starts. Any
		 * exception, including a veto from saveData or an I/O error while resolving paths, is
		 * logged as a warning instead of propagating.
		 */
		public void actionPerformed(ActionEvent ae) {
			try {
				saveData();

				ProcessBuilder pb = new ProcessBuilder();

				// With no executable preference the command is the bare name "matlab", which the
				// system has to find.
				File executable = MatlabNodeManager.getNodePreferences()
						.getMatlabExecutableFile();
				pb
						.command()
						.add(
								executable != null ? executable
										.getCanonicalPath() : "matlab");

				// single quotes are doubled to stay inside the MATLAB string literal
				String scriptPath = scriptURIProperty.getValue()
						.getCanonicalPath().replace("'", "''");
				// On Unix the -desktop switch is added and the -r argument is passed as is;
				// elsewhere the -r argument is wrapped in double quotes. Example: a script at
				// /home/u/it's.m gives the arguments -desktop, -r, edit('/home/u/it''s.m') on
				// Unix.
				if (ShellEnvironment.isUnixSystem()) {
					pb.command().add("-desktop");
					pb.command().add("-r");
					pb.command().add(
							"edit('"
									+ scriptPath + "')");
				} else {
					pb.command().add("-r");
					pb.command().add(
							"\"edit('"
									+ scriptPath + "')\"");
				}

				new NativeProcess(pb, null, null);
			} catch (Exception ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
						ex.getMessage(), ex);
			}
		}
	}

	public void refreshAfterIntrospection() {
	}

	public ParameterChooserDecorator getDecorator() {
		return null;
	}

}
