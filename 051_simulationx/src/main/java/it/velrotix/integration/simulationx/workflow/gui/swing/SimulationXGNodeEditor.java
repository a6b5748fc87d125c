/*
 * Builds the configuration panel for a SimulationX node: initJHead creates a property table with a
 * general category (name, description, model file) and an advanced category (simulation type,
 * grid, timeout, store, visible, debug, polling time), plus a toolbar of actions. loadData copies
 * the node's values into these properties and saveData writes them back. Those methods,
 * refreshActions and the enable checks all use fields that initJHead creates, so initJHead must
 * run before them. The editor listens to the document property, so choosing a file re-runs
 * refreshActions, and the edit button is enabled only for a readable regular file on Windows. The
 * edit action saves the node and then launches the configured SimulationX executable on the chosen
 * file.
 */
package it.velrotix.integration.simulationx.workflow.gui.swing;

import it.velrotix.integration.simulationx.SimulationXUtils;
import it.velrotix.integration.simulationx.workflow.SimulationXNode;
import it.velrotix.integration.simulationx.workflow.library.SimulationXNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DoublePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * This class is a panel for environment specific properties
 * which are to be edited in an external dialog.
 * 
 */
public class SimulationXGNodeEditor extends IntegrationNodeEditor<SimulationXNode> implements PropertyChangeListener {

    /** name label */
    private static final String NAME_LABEL = SimulationXNodeManager.getString("simulationx.label.name");

    /** document label */
    public static final String DOCUMENT_LABEL = SimulationXNodeManager.getString("simulationx.label.document");

    /** Edit document label */
    private static final String EDIT_DOCUMENT_LABEL = SimulationXNodeManager.getString("simulationx.label.edit.document");

    /** help page */
    private static final String HELP_PAGE = SimulationXNodeManager.getString("simulationx.help");

    /** simulationX label */
    private static final String SIMULATIONX_LABEL = SimulationXNodeManager.getString("simulationx.label.preferences");

    /** timeout label */
    private static final String TIMEOUT_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.timeout");

    /** keep alive label */
    private static final String KEEP_ALIVE_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.keepalive");

    /** store label */
    private static final String STORE_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.store");

    /** isdebug */
    private static final String ISDEBUG_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.isdebug");
    /** polling time */
    private static final String POLLING_TIME_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.polling_time");
    /** isvisible */
    private static final String ISVISIBLE_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.isvisible");

    /** simType label */
    private static final String SIMTYPE_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.simtype");

    /** Advanced category title */
    private static final String TITLE_CATEGORY_ADVANCED = SimulationXNodeManager.getString("simulationx.prefs.adv.label.title");

    /* SimulationType values */

    /** transient SimulationType */
    private static final String SIMTYPE_TRANSIENT_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.transient");
    /** equilibrium SimulationType */
    private static final String SIMTYPE_EQUILIBRIUM_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.equilibrium");
    /** equilibrium transient SimulationType */
    private static final String SIMTYPE_EQUI_TRANSIENT_LABEL = SimulationXNodeManager.getString("simulationx.prefs.adv.label.equi_transient");

    /** test configuration label */
    private static final String TEST_CONFIG = SimulationXNodeManager.getString("simulationx.label.test.config");

    /** title main */
    private static final String TITLE = SimulationXNodeManager.getString("simulationx.label.title");

    /** relative label */
    private static final String RELATIVE_LABEL = SimulationXNodeManager.getString("simulationx.label.document.relative");

    /** error label while starting SimulationX */
    private static final String SW_START_ERROR_LABEL = SimulationXNodeManager.getString("simulationx.error.start");

    /** Missing SimulationX executable */
    private static final String MISSING_EXECUTABLE = SimulationXNodeManager.getString("simulationx.error.missing.executable");

    /** SimulationX */
    public static final String SIMULATIONX = "simulationX";

    /** Edit model icon size 24 */
    public static final Icon ICON_EDIT_MODEL = SimulationXNodeManager.getIcon("simulationx.icon.edit.model.24");
    /** Preferences icon size 24 */
    public static final Icon ICON_PREF = SimulationXNodeManager.getIcon("simulationx.icon.pref.24");
    /** Test icon size 24 */
    public static final Icon ICON_TEST = SimulationXNodeManager.getIcon("simulationx.icon.test.24");

    /** property panel */
    private CategoryTable propertyPanel;

    /** Client Properties */
    //General Properties
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    /**
     * Holds the chosen model file; its File value drives isEditButtonEnabled,
     * isParameterChooserButtonEnabled and the command line built in setEditDocumentArg.
     */
    private NodeFileProperty documentProperty;
    private BooleanPropertyImpl useGridProperty;

    //advanced Properties
    private BooleanPropertyImpl storeProperty;
    private BooleanPropertyImpl isDebugProperty;
    private BooleanPropertyImpl isVisibleProperty;
    /**
     * Accepts values from 0 to Integer.MAX_VALUE, as set in initJHead.
     */
    private IntPropertyImpl timeoutProperty;
    /**
     * Keys are the node's SIMTYPE constants 0, 1 and 2, in that order. loadData and saveData
     * therefore pass the selected index straight through as the simulation type; for example,
     * index 1 maps to SIMTYPE_EQUILIBRIUM.
     */
    private SelectPropertyImpl<Integer, String> simtypeProperty;
    private DoublePropertyImpl pollingTimeProperty;

    /** Edit Document action */
    private Action editDocumentAction;
    /** Test config action */
    private Action testAction;
    /** Preferences action */
    private Action preferencesAction;

    /**
     * Created on the first call to getDecorator and then reused.
     */
    private SimulationXParameterChooser parChoDecorator;

    /**
     * Create a new SimulationX editor panel which is used by
     * the node configuration dialog.
     */
    public SimulationXGNodeEditor() {
        super(HELP_PAGE);
        // Created here, before initJHead runs, without a default value; initJHead replaces it with
        // an instance that defaults to true. Any code that reads it earlier sees this first
        // instance.
        this.useGridProperty = new BooleanPropertyImpl("usegrid", IntegrationNodeEditor.USE_GRID_LABEL);
    }

    /**
     * Returns the SimulationX node.
     */
    private SimulationXNode getSimulationXNode() {
        return getNode();
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return TITLE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        // Configures the editor for the given workflow editor and node first, then returns the
        // actions in the order edit, test, preferences. The parameter chooser action appears only
        // in the toolbar built by initJHead.
        configureEditor(workflowEditor, gnode);
        return new Action[] { editDocumentAction, testAction, preferencesAction };
    }

    /**
     * {@inheritDoc}
     */
    protected void initActions() {
        editDocumentAction = new EditDocumentAction();
        // Starts disabled; refreshActions enables it once a readable model file is chosen.
        editDocumentAction.setEnabled(false);

        testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);

        preferencesAction = new PreferencesAction();
        // Enabled only on Windows. This is fixed at creation, because this class's refreshActions
        // never changes it.
        if (ShellEnvironment.isWindowsSystem()) {
            preferencesAction.setEnabled(true);
        } else {
            preferencesAction.setEnabled(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void refreshActions() {
        super.refreshActions();
        // Recomputed after the superclass refresh, from the file currently in the document
        // property rather than the one saved on the node.
        editDocumentAction.setEnabled(isEditButtonEnabled());

    }

    public boolean isParameterChooserButtonEnabled() {
        // Three cases. Grid use gives true whatever the OS or file. Otherwise a non-Windows system
        // gives false. Otherwise the result needs an existing, readable, non-directory file. The
        // grid check passes the editor's unsaved checkbox value to the node, so toggling the
        // property changes the answer before saving. For example, on Linux with grid unchecked the
        // result is false even for a valid file.
        if (getSimulationXNode().useGridSystem(useGridProperty.getValue())) {
            return true;
        } else if (!ShellEnvironment.isWindowsSystem()) {
            return false;
        } else {
            File file = this.documentProperty.getValue();
            return (file != null) && file.exists() && !file.isDirectory() && file.canRead();
        }
    }

    /**
     * Checks if the edit button must be enabled.
     * 
     * @return 
     *      true if the button has to be enabled, false otherwise
     */
    private boolean isEditButtonEnabled() {
        // Same file test as the parameter chooser check, but with no grid case. A null file, a
        // missing path or a directory all give false.
        if (!ShellEnvironment.isWindowsSystem()) {
            return false;
        } else {
            File file = this.documentProperty.getValue();
            return (file != null) && file.exists() && !file.isDirectory() && file.canRead();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Only documentProperty registers this listener, so any change to the document
        // re-evaluates which actions are enabled.
        refreshActions();
    }

    /**
     * {@inheritDoc}
     */
    protected void initJHead() {
        super.initJHead();

        // organize the body with a grid bag layout
        getHead().setLayout(new GridBagLayout());

        // init actions
        initActions();

        //General properties subsystem labels
        String[] path = { "simulationxNode" };

        // the category of the client
        Category category = new Category(path, TITLE);
        // Both categories share the same path and differ only in title.
        Category categoryAdvanced = new Category(path, TITLE_CATEGORY_ADVANCED);

        // init the properties
        this.nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        this.descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        // Uses the node's XML attribute name as the property key, keeping the editor and the
        // node's serialized form aligned.
        this.documentProperty = new NodeFileProperty(this, SimulationXNode.DOCUMENT_ATTR, DOCUMENT_LABEL, true);
        // Without this listener, picking a file would leave the edit button in its old state until
        // the next load.
        this.documentProperty.addPropertyChangeListener(this);

        // configure editor and renderers
        this.descriptionProperty.setEditor(new TextPropertyEditor());
        this.descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // Restricts the file chooser to the three SimulationX formats registered by the node
        // manager.
        this.documentProperty.setAcceptedFormats(new FileFormat[] { SimulationXNodeManager.SIMULATIONX_ISX_FILE_FORMAT,
                        SimulationXNodeManager.SIMULATIONX_MO_FILE_FORMAT, SimulationXNodeManager.SIMULATIONX_FILE_FORMAT });

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(documentProperty);

        // Replaces the instance from the constructor with one that defaults to true, matching the
        // node constructor, which turns grid use on.
        this.useGridProperty = new BooleanPropertyImpl("usegrid", true, IntegrationNodeEditor.USE_GRID_LABEL);
        this.timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);

        // The key order must match simtypeLabels and the node constants, because index and key are
        // used interchangeably.
        Integer[] simtypeKeys = new Integer[] { new Integer(SimulationXNode.SIMTYPE_TRANSIENT),
                new Integer(SimulationXNode.SIMTYPE_EQUILIBRIUM), new Integer(SimulationXNode.SIMTYPE_EQUI_TRANSIENT) };

        String[] simtypeLabels = new String[] { SIMTYPE_TRANSIENT_LABEL, SIMTYPE_EQUILIBRIUM_LABEL, SIMTYPE_EQUI_TRANSIENT_LABEL };

        this.simtypeProperty = new SelectPropertyImpl<Integer, String>("simtype", simtypeKeys, simtypeLabels, SIMTYPE_LABEL);
        this.storeProperty = new BooleanPropertyImpl("store", STORE_LABEL);
        this.isDebugProperty = new BooleanPropertyImpl("isdebug", ISDEBUG_LABEL);
        this.isVisibleProperty = new BooleanPropertyImpl("visible", ISVISIBLE_LABEL);
        // Polling time may be any non-negative double; the node itself defaults to 2.0 when the
        // attribute is absent.
        this.pollingTimeProperty = new DoublePropertyImpl("polling", 0.0, Double.MAX_VALUE, POLLING_TIME_LABEL);

        // The order of addProperty calls sets the row order in the advanced section of the table.
        categoryAdvanced.addProperty(simtypeProperty);
        categoryAdvanced.addProperty(useGridProperty);
        categoryAdvanced.addProperty(timeoutProperty);
        categoryAdvanced.addProperty(storeProperty);
        categoryAdvanced.addProperty(isVisibleProperty);
        categoryAdvanced.addProperty(isDebugProperty);
        categoryAdvanced.addProperty(pollingTimeProperty);

        this.propertyPanel = new CategoryTable();
        // Both categories are shown expanded from the start.
        this.propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        this.propertyPanel.addCategory(category);
        this.propertyPanel.addCategory(categoryAdvanced);

        // add the panel to the body
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // add the actions to the toolbar
        addActionToToolbar(editDocumentAction);
        // The parameter chooser action comes from the superclass and sits between edit and test in
        // the toolbar.
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(testAction);
        addActionToToolbar(preferencesAction);

    }

    /**
     * {@inheritDoc}
     */
    protected void loadData() {
        super.loadData();

        //loading properties
        this.nameProperty.setValue(getSimulationXNode().getName());
        // Filled from the node's URI, which stays null when the node was created without a
        // document attribute.
        this.documentProperty.setValueFromURI(getSimulationXNode().getModelFile());

        this.descriptionProperty.setValue(getSimulationXNode().getDescription());

        // Works only because each simulation type constant equals its index in simtypeKeys.
        this.simtypeProperty.setSelectedIndex(getSimulationXNode().getSimulationType());

        this.timeoutProperty.setValue(getSimulationXNode().getTimeout());

        this.storeProperty.setValue(getSimulationXNode().isStore());

        this.isDebugProperty.setValue(getSimulationXNode().isDebug());
        this.isVisibleProperty.setValue(getSimulationXNode().isVisible());
        this.useGridProperty.setValue(getSimulationXNode().useGrid());

        this.pollingTimeProperty.setValue(getSimulationXNode().getPollingTime());

        // Run last so the edit button reflects the file that was just loaded.
        refreshActions();
    }

    /**
     * {@inheritDoc}
     */
    protected void saveData() throws WorkflowModelVetoException {
        // The superclass saves first; the property table then leaves its edit state so any value
        // being typed is committed before it is read.
        super.saveData();

        // make sure the property panel is not in an edit state
        this.propertyPanel.stopEditing();

        // save the node name
        getSimulationXNode().setName(this.nameProperty.getValue());

        // save the node description
        getSimulationXNode().setDescription(this.descriptionProperty.getValue());

        // save the document
        getSimulationXNode().setModel(this.documentProperty.getURI());

        // save the simtype
        getSimulationXNode().setSimulationType(this.simtypeProperty.getSelectedIndex());

        // save the timeout
        getSimulationXNode().setTimeout(this.timeoutProperty.getValue());

        // save the store
        getSimulationXNode().setStore(this.storeProperty.getValue());

        // save the isdebug
        getSimulationXNode().setDebug(this.isDebugProperty.getValue());

        // save the isVisible
        getSimulationXNode().setVisible(this.isVisibleProperty.getValue());
        getSimulationXNode().setUseGrid(this.useGridProperty.getValue());
        // setModel, called earlier, invalidates the node. The remaining setters only store their
        // values.
        getSimulationXNode().setPollingTime(this.pollingTimeProperty.getValue());
    }

    /**
     * Set right parameters to open SimulationX document,
     * assuming user want to edit it.
     * @param pb the ProcessBuilder to receive accurately arguments
     * 
     * @throws Exception
     *          if the SimulationX executable does not exist.
     */
    private void setEditDocumentArg(ProcessBuilder pb) throws Exception {

        File documentFile = this.documentProperty.getValue();
        // The executable comes from the node manager's shared preferences, not from this node, so
        // every SimulationX node launches the same program.
        File executable = SimulationXNodeManager.getNodePreferences().getExecutableFile();

        // A null or nonexistent executable aborts before any command is built. The message reaches
        // the user through the error dialog in EditDocumentAction.
        if ((executable == null) || !executable.exists()) {
            throw new Exception(MISSING_EXECUTABLE);
        }

        // The command becomes the executable's absolute path followed by the document's absolute
        // path, for example the executable then the model file.
        pb.command().add(executable.getAbsolutePath());

        // add the document
        pb.command().add(documentFile.getAbsolutePath());
    }

    /**
     * Opens the SimulationX document.
     * 
     * @throws Exception
     *          if the SimulationX executable does not exist
     */
    private void editDocument() throws Exception {

        // Starts with an empty command list, which setEditDocumentArg fills before NativeProcess
        // runs it.
        ProcessBuilder pb = new ProcessBuilder();
        setEditDocumentArg(pb);
        // start the process
        new NativeProcess(pb, null, null);
    }

    /**
     * This action is responsible to save changes and open the SimulationX model edition.
     */
    @SuppressWarnings("serial")
    private class EditDocumentAction extends AbstractAction {

        /**
         * Creates a new action.
         */
        public EditDocumentAction() {
            super(EDIT_DOCUMENT_LABEL, ICON_EDIT_MODEL);
        }

        public void actionPerformed(ActionEvent evt) {
            try {
                // Saves first so the node holds the editor's current values before the external
                // program opens the file. A veto from saveData stops the launch and lands in the
                // catch below.
                saveData();
                editDocument();
            } catch (Exception ex) {

                // Every failure, whether a save veto, a missing executable or a start error, is
                // shown as its toString text under the start-error title, with the invoking
                // component as parent.
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), SW_START_ERROR_LABEL,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * This action is responsible to open the SimulationX preferences page.
     *
     */
    @SuppressWarnings("serial")
    private class PreferencesAction extends AbstractAction {

        /**
         * Creates a new action.
         */
        public PreferencesAction() {
            super(SIMULATIONX_LABEL, ICON_PREF);
        }

        public void actionPerformed(ActionEvent e) {

            WorkflowEditor wfEditor = getWorkflowEditor();

            // Does nothing unless the editor and its preferences dialog both exist.
            if ((wfEditor != null) && (wfEditor.getPreferencesDialog() != null)) {
                OptionsPropertiesDialog dialog = wfEditor.getPreferencesDialog();

                // Opens page 3 of the preferences dialog at the SimulationX entry, anchored to the
                // component that fired the event.
                dialog.selectPage(3, SimulationXUtils.SIMULATIONX_LABEL, SwingUtils.actionEventInvoker(e));
            }

            // Runs whether or not the dialog was shown.
            refreshActions();

        }
    }

    public void refreshAfterIntrospection() {
    }

    public ParameterChooserDecorator getDecorator() {
        // Lazy creation: one decorator per editor, built on first request.
        if (parChoDecorator == null) {
            parChoDecorator = new SimulationXParameterChooser();
        }
        return parChoDecorator;
    }

}
