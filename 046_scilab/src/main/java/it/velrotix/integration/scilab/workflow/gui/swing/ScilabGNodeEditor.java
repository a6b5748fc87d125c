/*
 * Swing editor for a Scilab workflow node. initJHead builds a table of node properties in three
 * categories, loadData copies the node's values into those properties, and saveData writes them
 * back. The properties are fields created in initJHead, so loadData and saveData depend on it
 * having run first. Changes to the script file property call refreshActions, which enables the
 * toolbar's edit action only for a readable, non-relative script file. That action starts the
 * Scilab executable from the configured install directory in a fresh temporary directory, with
 * arguments for the platform, to open the script.
 */
package it.velrotix.integration.scilab.workflow.gui.swing;

import it.velrotix.integration.scilab.ScilabUtils;
import it.velrotix.integration.scilab.workflow.ScilabNode;
import it.velrotix.integration.scilab.workflow.library.ScilabNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.IOUtils;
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
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Implements PropertyChangeListener only to watch the script file property, which registers this
 * editor in initJHead.
 */
public class ScilabGNodeEditor extends IntegrationNodeEditor<ScilabNode> implements PropertyChangeListener {
    private static final String HELP_PAGE = ScilabNodeManager
	    .getString("scilab.help");
    private static final String SCRIPT_NAME = ScilabNodeManager
	    .getString("scilab.label.node.name");
    private static final String EDIT_SCRIPT = ScilabNodeManager
	    .getString("scilab.label.edit.script");
    public static final String SCRIPT_FILE = ScilabNodeManager
	    .getString("scilab.label.script.file");
    private static final String TIMEOUT_LABEL = ScilabNodeManager
	    .getString("scilab.label.timeout");
    private static final String SET_ID = ScilabNodeManager
	    .getString("scilab.label.set.id");
    private static final String SET_USER = ScilabNodeManager
	    .getString("scilab.label.set.user");
    private static final String SET_PRJ = ScilabNodeManager
	    .getString("scilab.label.set.prj");

    private static final String DEBUG = ScilabNodeManager
	    .getString("scilab.label.verbose");

    private static final String SCILAB_PREFERENCES_LABEL = ScilabNodeManager
	    .getString("scilab.prefs.label.scilab.preferences");

    private static final String ERROR_EDITING_SCRIPT_LABEL = ScilabNodeManager
	    .getString("scilab.error.editing.script");

    private static final String CATEGORY_TITLE = ScilabNodeManager
	    .getString("scilab.label.properties");
    private static final String CATEGORY_ADVANCED = ScilabNodeManager
	    .getString("scilab.label.advanced.title");
    private static final String CATEGORY_WS_PROPS = ScilabNodeManager
	    .getString("scilab.label.workspace.title");

    private static final String TEST_CONFIG = ScilabNodeManager
	    .getString("scilab.label.test.config");

    public static final Icon ICON_TEST = ScilabNodeManager
	    .getIcon("scilab.icon.test.24");

    public static final Icon ICON_EDIT = ScilabNodeManager
	    .getIcon("scilab.icon.edit.24");
    public static final Icon ICON_PREF = ScilabNodeManager
	    .getIcon("scilab.icon.pref.24");

    /**
     * The property fields and the panel stay null until initJHead creates them.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty scriptURIProperty;
    private IntPropertyImpl timeoutProperty;
    private StringPropertyImpl idVarProperty;
    private StringPropertyImpl userVarProperty;
    private StringPropertyImpl prjVarProperty;
    private BooleanPropertyImpl debugModeProperty;
    private BooleanPropertyImpl useGridProperty;
    private CategoryTable propertyPanel;

    /**
     * The actions are created by initActions in the constructor, so they already exist when
     * initJHead adds them to the toolbar.
     */
    private Action editScriptAction;
    private Action preferencesAction;
    private Action testAction;

    /**
     * Uses the script variants of the connector editors for the node's data inputs and outputs.
     */
    @Override
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
	return new ScriptDataInputConnectorEditor();
    }

    @Override
    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
	return new ScriptDataOutputConnectorEditor();
    }

    public ScilabGNodeEditor() {
	super(HELP_PAGE);
	initActions();
    }

    public String getTitle() {
	return CATEGORY_TITLE;
    }

    protected void initActions() {
	editScriptAction = new EditScriptAction();
	// Starts disabled, and stays so until refreshActions finds a usable script file.
	editScriptAction.setEnabled(false);
	preferencesAction = new PreferencesAction(this,
		SCILAB_PREFERENCES_LABEL, ScilabUtils.SCILAB_LABEL, ICON_PREF);
	testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);

    }

    @Override
    protected void initJHead() {
	super.initJHead();

	String path[] = new String[] { "ScilabNode" };

	Category category = new Category(path, CATEGORY_TITLE);
	Category advancedCategory = new Category(path, CATEGORY_ADVANCED);
	Category wprops = new Category(path, CATEGORY_WS_PROPS);

	nameProperty = new StringPropertyImpl("name", SCRIPT_NAME);
	descriptionProperty = new StringPropertyImpl("description",
		DESCRIPTION_LABEL);
	// The timeout is limited to the range 0 to Integer.MAX_VALUE, so negative values are outside
	// it.
	timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE,
		TIMEOUT_LABEL);
	// The file property receives this editor as its owner and is kept as a URI, read through
	// getURI and set through setValueFromURI.
	scriptURIProperty = new NodeFileProperty(this, "script", SCRIPT_FILE);
	idVarProperty = new StringPropertyImpl("idvar", SET_ID);
	userVarProperty = new StringPropertyImpl("uservar", SET_USER);
	prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);
	debugModeProperty = new BooleanPropertyImpl("debug", DEBUG);
	// usegrid starts as true, while debug has no default given here.
	useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);

	// Limits the script chooser to the .sce format defined by ScilabNodeManager.
	scriptURIProperty.setAcceptedFormats(new FileFormat[] { ScilabNodeManager.SCE_FORMAT });
	// Lets propertyChange re-check the edit action whenever the script value or its file status
	// changes.
	scriptURIProperty.addPropertyChangeListener(this);

	descriptionProperty.setEditor(new TextPropertyEditor());
	descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

	category.addProperty(nameProperty);
	category.addProperty(descriptionProperty);
	category.addProperty(scriptURIProperty);
	advancedCategory.addProperty(debugModeProperty);
	advancedCategory.addProperty(timeoutProperty);
	advancedCategory.addProperty(useGridProperty);

	wprops.addProperty(idVarProperty);
	wprops.addProperty(userVarProperty);
	wprops.addProperty(prjVarProperty);

	propertyPanel = new CategoryTable();
	// All categories are expanded first, then the advanced and workspace ones are collapsed by
	// title, so the titles passed here must match the Category titles used above.
	propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
	propertyPanel.addCategory(category);
	propertyPanel.addCategory(advancedCategory);
	propertyPanel.addCategory(wprops);

	propertyPanel.collapseCategory(CATEGORY_ADVANCED);
	propertyPanel.collapseCategory(CATEGORY_WS_PROPS);

	// Places the table in the head panel's grid layout, filling its cell in both directions.
	UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH,
		GridBagConstraints.CENTER, 8);

	// Toolbar buttons appear in the order edit, preferences, test.
	addActionToToolbar(editScriptAction);
	addActionToToolbar(preferencesAction);
	addActionToToolbar(testAction);

    }

    @Override
    protected void loadData() {
	super.loadData();
	ScilabNode node = getNode();

	nameProperty.setValue(node.getName());
	descriptionProperty.setValue(node.getDescription());
	// The node keeps its script as a URI, which the file property turns into a file.
	scriptURIProperty.setValueFromURI(node.getScript());
	timeoutProperty.setValue(node.getTimeout());
	useGridProperty.setValue(node.useGrid());
	debugModeProperty.setValue(node.isDebugMode());
	idVarProperty.setValue(node.getIdVar());
	userVarProperty.setValue(node.getUserVar());
	prjVarProperty.setValue(node.getPrjVar());

	// Updates the edit action for the script just loaded, along with whatever actions the
	// superclass refreshes.
	refreshActions();
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
	super.saveData();
	ScilabNode node = getNode();

	// Ends any cell edit still open in the table before the getters below read the property
	// values.
	propertyPanel.stopEditing();
	node.setName(nameProperty.getValue());
	node.setDescription(descriptionProperty.getValue());
	node.setTimeout(timeoutProperty.getValue());
	node.setIdVar(idVarProperty.getValue());
	node.setUserVar(userVarProperty.getValue());
	node.setDebugMode(debugModeProperty.getValue());
	node.setPrjVar(prjVarProperty.getValue());
	// The script is written back as the property's URI, not as its file value.
	node.setScript(scriptURIProperty.getURI());
	node.setUseGrid(useGridProperty.getValue());
    }

    /**
     * Reads the enclosing editor's script property and node, so it only makes sense once a node is
     * loaded.
     */
    private class EditScriptAction extends AbstractAction {
	public EditScriptAction() {
	    super(EDIT_SCRIPT, ICON_EDIT);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
	    // Any failure, including a failure to start the process, is printed and shown in an error
	    // dialog over the component that fired the event.
	    try {
		editScript();
	    } catch (final Exception ex) {
		ex.printStackTrace();
		JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(e),
			ex.toString(), ERROR_EDITING_SCRIPT_LABEL,
			JOptionPane.ERROR_MESSAGE);
	    }
	}

	/**
	 * Adds the executable from the install directory's bin folder, then the script path. On
	 * Windows this gives WScilex.exe -o followed by the path. Elsewhere the path is placed inside
	 * a Scilab edit command: a script at /work/a.sce gives scilab -e edit("/work/a.sce").
	 */
	private void setArgs(final ProcessBuilder pb) {
	    final File scilabExecDir = new File(
		    ScilabNodeManager.getNodePreferences().getScilabInstallDir(),
		    "bin");
	    if (ShellEnvironment.isWindowsSystem()) {
		final File scilabExecFile = new File(scilabExecDir,
			"WScilex.exe");
		pb.command().add(scilabExecFile.getAbsolutePath());
		pb.command().add("-o");
		pb.command().add(
			"" + ScilabGNodeEditor.this.scriptURIProperty
				.getValue().getAbsolutePath() + "");
	    } else {
		final File scilabExecFile = new File(scilabExecDir, "scilab");
		pb.command().add(scilabExecFile.getAbsolutePath());
		pb.command().add("-e");
		pb.command().add(
			"edit(\""
				+ ScilabGNodeEditor.this.scriptURIProperty
					.getValue().getAbsolutePath() + "\")");
	    }
	}

	private void setEnv(final ProcessBuilder pb) throws Exception {
	}

	/**
	 * Creates a working directory named with the prefix edit under the node's temp directory, then
	 * builds the command and hands it to NativeProcess.
	 */
	private void editScript() throws Exception {
	    final File tempDir = IOUtils.createTempDir(
		    getNode().getTempDir(), "edit", true);
	    final ProcessBuilder pb = new ProcessBuilder();
	    pb.directory(tempDir);
	    setEnv(pb);
	    setArgs(pb);

	    new NativeProcess(pb, null, null);
	}
    }

    /**
     * All five checks must pass. A script given by a relative URI stays non-editable even when its
     * file exists.
     */
    private boolean isEditScriptEnabled() {
	final File file = scriptURIProperty.getValue();
	final URI uri = scriptURIProperty.getURI();

	return file != null && file.exists() && file.isFile()
		&& file.canRead() && !RelativeFileURIResolver.isRelativeURI(uri);
    }

    /**
     * Ignores events from any other source and any property name other than value or filestatus.
     */
    public void propertyChange(final PropertyChangeEvent evt) {
	if (evt.getSource() == scriptURIProperty
		&& (evt.getPropertyName().equals("value") || evt
			.getPropertyName().equals("filestatus"))) {
	    refreshActions();
	}
    }

    @Override
    protected void refreshActions() {
	// The superclass refreshes its own actions first; only the edit action's state is set here.
	super.refreshActions();
	editScriptAction.setEnabled(isEditScriptEnabled());
    }

    @Override
    public void refreshAfterIntrospection() {
	// no introspection, no refresh
    }

    /**
     * Returns null, so no parameter chooser decorator is supplied for Scilab nodes.
     */
    @Override
    public ParameterChooserDecorator getDecorator() {
	return null;
    }

}
