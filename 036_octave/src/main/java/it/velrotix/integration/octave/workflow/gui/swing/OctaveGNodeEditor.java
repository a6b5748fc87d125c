/*
 * Provides the Swing property editor for an Octave workflow node. It lays out the node's settings
 * as a categorized property table, copies them from the node in loadData and back to it in
 * saveData, and offers toolbar actions to edit the script, open preferences and test the
 * configuration. Changes to the script property reach propertyChange, which calls refreshActions
 * so the edit action is enabled only for a readable local script file. Editing first saves the
 * node, then either sends commands to an already running Octave process or starts a new one on a
 * worker thread behind a progress window. The octaveProcess field is shared between these paths:
 * the worker thread writes it and the calling thread reads and clears it.
 */
package it.velrotix.integration.octave.workflow.gui.swing;

import it.velrotix.integration.octave.job.Octave;
import it.velrotix.integration.octave.workflow.OctaveNode;
import it.velrotix.integration.octave.workflow.library.OctaveNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class OctaveGNodeEditor extends IntegrationNodeEditor<OctaveNode> implements PropertyChangeListener {

    /**
     * Labels, messages and icons are looked up once, at class initialization, through
     * OctaveNodeManager's resource accessors.
     */
    private static final String HELP_PAGE = OctaveNodeManager.getString("octave.help");
    private static final String NAME = OctaveNodeManager.getString("octave.label.name");
    private static final String CATEGORY = OctaveNodeManager.getString("octave.label.props");
    private static final String CATEGORY_ADVANCED = OctaveNodeManager.getString("octave.label.advanced.props");
    private static final String CATEGORY_WS_PROPS = OctaveNodeManager.getString("octave.label.ws.props");
    public static final String SCRIPT = OctaveNodeManager.getString("octave.label.script.file");
    private static final String INIT_COMMAND = OctaveNodeManager.getString("octave.label.init.command");
    private static final String DEBUG = OctaveNodeManager.getString("octave.label.verbose");
    private static final String SET_ID = OctaveNodeManager.getString("octave.label.set.id");
    private static final String SET_USER = OctaveNodeManager.getString("octave.label.set.user");
    private static final String SET_PRJ = OctaveNodeManager.getString("octave.label.set.prj");
    private static final String TIMEOUT = OctaveNodeManager.getString("octave.label.timeout");
    private static final String OCTAVE_PREFERENCES_LABEL = OctaveNodeManager.getString("octave.prefs.label.octave.preferences");
    private static final String EDIT_SCRIPT_LABEL = OctaveNodeManager.getString("octave.label.edit.script");
    private static final String STARTING_OCTAVE_TITLE = OctaveNodeManager.getString("octave.label.starting.octave");
    private static final String COULD_NOT_START_OCTAVE_MESSAGE = OctaveNodeManager.getString("octave.label.not.start.octave");
    private static final String SET_VISIBLE_MESSAGE = OctaveNodeManager.getString("octave.label.set.visible");
    private static final String EDITING_SCRIPT_MESSAGE = OctaveNodeManager.getString("octave.label.editing.script");
    private static final String TEST_CONFIG = OctaveNodeManager.getString("octave.label.test.config");
    private static final String ERROR_MISSING_PARAMS = OctaveNodeManager.getString("octave.error.missing.parameters");
    private static final String ERROR_PATH_NOT_FOUND = OctaveNodeManager.getString("octave.error.missing.path");
    private static final Icon ICON_TEST = OctaveNodeManager.getIcon("octave.icon.test.24");
    private static final Icon ICON_EDIT24 = OctaveNodeManager.getIcon("octave.icon.edit.24");
    private static final Icon ICON_PREFS24 = OctaveNodeManager.getIcon("octave.icon.pref.24");
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty scriptURIProperty;
    private StringPropertyImpl initCommandProperty;
    private BooleanPropertyImpl debugModeProperty;
    private StringPropertyImpl idVarProperty;
    private StringPropertyImpl userVarProperty;
    private StringPropertyImpl prjVarProperty;
    private IntPropertyImpl timeoutProperty;
    private BooleanPropertyImpl useGridProperty;
    private Action editScriptAction;
    private Action preferencesAction;
    private Action testAction;
    /**
     * Octave process reused across edit requests; null when none has been started or after a
     * failure has disposed it.
     */
    private Octave octaveProcess;
    /**
     * Kept as a field because saveData must end any cell edit still in progress before reading
     * values.
     */
    private CategoryTable propertyPanel;

    @Override
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return new ScriptDataInputConnectorEditor();
    }

    @Override
    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        return new ScriptDataOutputConnectorEditor();
    }

    @Override
    public ParameterChooserDecorator getDecorator() {
        // No parameter chooser decorator is offered for this node type.
        return null;
    }

    public OctaveGNodeEditor() {
        super(HELP_PAGE);
        initActions();
    }

    @Override
    public String getTitle() {
        // The title is the label of the main property category.
        return CATEGORY;
    }

    protected void initActions() {
        editScriptAction = new EditScriptAction();
        // Starts disabled; refreshActions enables it once a usable script file is set.
        editScriptAction.setEnabled(false);
        preferencesAction = new PreferencesAction(this, OCTAVE_PREFERENCES_LABEL,
                OctaveNodeManager.OCTAVE_LABEL, ICON_PREFS24);
        preferencesAction.setEnabled(true);
        testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
        testAction.setEnabled(true);
    }

    @Override
    protected void initJHead() {
        super.initJHead();
        // All three categories share this one path and differ only in their labels.
        String[] path = {"octaveNode"};
        Category category = new Category(path, CATEGORY);
        Category advancedCategory = new Category(path, CATEGORY_ADVANCED);
        Category workspaceCategory = new Category(path, CATEGORY_WS_PROPS);
        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        scriptURIProperty = new NodeFileProperty(this, "mfile", SCRIPT);
        // Registered so changes to the script file reach propertyChange and update whether editing
        // is possible.
        scriptURIProperty.addPropertyChangeListener(this);
        initCommandProperty = new StringPropertyImpl("initcmd", INIT_COMMAND);
        debugModeProperty = new BooleanPropertyImpl("debug", DEBUG);
        idVarProperty = new StringPropertyImpl("idvar", SET_ID);
        userVarProperty = new StringPropertyImpl("uservar", SET_USER);
        prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);
        timeoutProperty = new IntPropertyImpl("timeout", 0, 0,
                                              Integer.MAX_VALUE, TIMEOUT);
        useGridProperty = new BooleanPropertyImpl("usegrid", true,
                                                  USE_GRID_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        // Limits the file chooser to the Octave script format.
        scriptURIProperty.setAcceptedFormats(new FileFormat[]{OctaveNodeManager.OCTAVE_FILE_FORMAT});
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(scriptURIProperty);
        advancedCategory.addProperty(initCommandProperty);
        advancedCategory.addProperty(debugModeProperty);
        advancedCategory.addProperty(timeoutProperty);
        advancedCategory.addProperty(useGridProperty);
        workspaceCategory.addProperty(idVarProperty);
        workspaceCategory.addProperty(userVarProperty);
        workspaceCategory.addProperty(prjVarProperty);
        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(advancedCategory);
        propertyPanel.addCategory(workspaceCategory);
        // The table expands every category by default, so the advanced and workspace groups are
        // collapsed by label, leaving only the main group open.
        propertyPanel.collapseCategory(CATEGORY_ADVANCED);
        propertyPanel.collapseCategory(CATEGORY_WS_PROPS);
        // Puts the table in the head panel, set to fill both directions.
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);
        addActionToToolbar(editScriptAction);
        addActionToToolbar(preferencesAction);
        addActionToToolbar(testAction);
    }

    @Override
    protected void loadData() {
        super.loadData();
        OctaveNode node = this.getNode();
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        // The script is loaded as a URI; the property exposes it both as that URI (getURI) and as
        // a File (getValue), which the edit logic relies on.
        scriptURIProperty.setValueFromURI(node.getMFile());
        initCommandProperty.setValue(node.getInitCommand());
        debugModeProperty.setValue(node.isDebugMode());
        idVarProperty.setValue(node.getIdVar());
        userVarProperty.setValue(node.getUserVar());
        prjVarProperty.setValue(node.getPrjVar());
        timeoutProperty.setValue(node.getTimeout());
        useGridProperty.setValue(node.useGrid());
        // Recomputes action states so the edit action matches the script just loaded.
        refreshActions();
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();
        OctaveNode node = this.getNode();
        // Commits a value still being typed in a table cell; without this the last edit would be
        // lost on save.
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // Saved as the property's URI rather than its File, so the node keeps the stored form of
        // the location.
        node.setMFile(scriptURIProperty.getURI());
        node.setInitCommand(initCommandProperty.getValue());
        node.setDebugMode(debugModeProperty.getValue());
        node.setIdVar(idVarProperty.getValue());
        node.setUserVar(userVarProperty.getValue());
        node.setPrjVar(prjVarProperty.getValue());
        node.setTimeout(timeoutProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
    }

    @Override
    public void refreshAfterIntrospection() {
    }

    // Doubles single quotes so the text stays inside an Octave single-quoted string.
    private static String quoteForOctave(String text) {
        // Example: a path segment it's becomes it''s, which Octave reads back as a single quote
        // inside a quoted string; null stays null.
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Opens the script in Octave's editor, reusing a live process or starting a new one.
     */
    private void editScript(final Component parent) {
        // Reuse path. For a script /data/models/run.m this sends addpath ('/data/models') and then
        // edit 'run.m'.
        if (octaveProcess != null && octaveProcess.isAlive()) {
            try {
                StringBuffer addPath = new StringBuffer();
                addPath.append("addpath ('");
                addPath.append(quoteForOctave(scriptURIProperty.getValue().getParent()));
                addPath.append("')");
                StringBuffer editCommand = new StringBuffer();
                editCommand.append("edit '");
                editCommand.append(quoteForOctave(scriptURIProperty.getValue().getName()));
                editCommand.append('\'');
                // addpath must run before edit so Octave can find the script by its bare file
                // name.
                octaveProcess.execute(addPath.toString().trim());
                octaveProcess.execute(editCommand.toString().trim());
            } catch (Exception ex) {
                // Any failure while sending commands drops the process, so the next request starts
                // a fresh one.
                disposeOctaveProcess();
            }
        } else {
            // The old process is either absent or no longer alive, so its reference is dropped
            // before starting again.
            octaveProcess = null;
            final ATWindow atw = new ATWindow(parent, STARTING_OCTAVE_TITLE,
                    OctaveNode.ICON24);
            // Starting Octave cannot be cancelled from the progress window.
            atw.setAbortEnabled(false);
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    atw.startEvent();
                    atw.getStatusProgressBar().setIndeterminate(true);
                    try {
                        // Assigned before any command runs so that, if a later step fails, the
                        // check after atw.show() can still dispose the partly started process.
                        octaveProcess = new Octave();
                        // Throws NullPointerException when no script file is set, which the catch
                        // reports as missing parameters.
                        String scriptPath = scriptURIProperty.getValue().getCanonicalPath();
                        atw.getHandler().publish(new LogRecord(Level.INFO,
                                String.format(EDITING_SCRIPT_MESSAGE, scriptPath)));
                        StringBuffer addPath = new StringBuffer();
                        addPath.append("addpath ('");
                        addPath.append(quoteForOctave(scriptURIProperty.getValue().getParent()));
                        addPath.append("')");
                        StringBuffer editCommand = new StringBuffer();
                        editCommand.append("edit '");
                        editCommand.append(quoteForOctave(scriptURIProperty.getValue().getName()));
                        editCommand.append('\'');
                        octaveProcess.execute(addPath.toString().trim());
                        octaveProcess.execute(editCommand.toString().trim());
                        atw.getHandler().publish(new LogRecord(Level.INFO, SET_VISIBLE_MESSAGE));
                    } catch (Throwable ex) {
                        atw.setException(ex);
                        // Exact class comparisons: subclasses of NullPointerException or
                        // IOException do not match here and fall through to the generic message,
                        // which includes the exception text.
                        if (ex.getClass().equals(NullPointerException.class)) {
                            atw.getHandler().publish(new LogRecord(Level.SEVERE,
                                    ERROR_MISSING_PARAMS));
                            // Returning from catch still runs the finally block, so the progress
                            // window always leaves its busy state.
                            return;
                        } else if (ex.getClass().equals(IOException.class)) {
                            atw.getHandler().publish(new LogRecord(Level.SEVERE,
                                    ERROR_PATH_NOT_FOUND));
                            return;
                        } else {
                            atw.getHandler().publish(new LogRecord(Level.SEVERE,
                                    String.format(COULD_NOT_START_OCTAVE_MESSAGE, ex.toString())));
                            return;
                        }
                    } finally {
                        // Runs on success and on every failure path, stopping the indeterminate
                        // bar and ending the window's event.
                        atw.getStatusProgressBar().setIndeterminate(false);
                        atw.endEvent();
                    }
                }
            });
            thread.start();
            // The worker thread records any failure on the window through setException; that
            // recorded value drives the cleanup below.
            atw.show();
            // After show returns, a recorded failure with a created process leads to disposal, so
            // a broken process is not reused on the next edit.
            if (atw.getException() != null && octaveProcess != null) {
                disposeOctaveProcess();
            }
        }
    }

    private void disposeOctaveProcess() {
        try {
            // A failure to dispose is only logged; finally clears the field either way, so the
            // next edit starts a new process.
            octaveProcess.dispose();
        } catch (Exception ex2) {
            Logger.getLogger(this.getClass().getPackage().getName()).severe(
                    "Cannot dispose octave process");
        } finally {
            octaveProcess = null;
        }
    }

    /**
     * Editing needs an existing, readable regular file whose stored URI is not relative; any other
     * case disables the action.
     */
    private boolean isEditScriptEnabled() {
        File file = scriptURIProperty.getValue();
        URI uri = scriptURIProperty.getURI();
        return file != null
                && file.exists()
                && file.isFile()
                && file.canRead()
                && !RelativeFileURIResolver.isRelativeURI(uri);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only to events from the script property, and only to changes of its value or file
        // status.
        if (evt.getSource() == scriptURIProperty) {
            if (evt.getPropertyName().equals("value")
                    || evt.getPropertyName().equals("filestatus")) {
                refreshActions();
            }
        }
    }

    @Override
    protected void refreshActions() {
        super.refreshActions();
        // Applied after the base refresh so the base class cannot override the edit action's
        // enablement.
        editScriptAction.setEnabled(isEditScriptEnabled());
    }

    /**
     * Toolbar action that saves the editor's values and then opens the script in Octave.
     */
    private class EditScriptAction extends AbstractAction {

        public EditScriptAction() {
            super(EDIT_SCRIPT_LABEL, ICON_EDIT24);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                // Saving first writes the current script choice to the node; if saveData throws,
                // including a WorkflowModelVetoException, editScript is skipped and the error is
                // only logged.
                saveData();
                // The component that fired the event becomes the parent of the progress window.
                editScript(SwingUtils.actionEventInvoker(evt));
            } catch (Throwable ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                                                           "Error editing octave script",
                                                           ex);
            }
        }
    }
}
