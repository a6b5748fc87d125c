/*
 * A Swing editor for a MetaPost workflow node. It builds a property table for name, description,
 * session file, response file, timeout and grid flag, and adds toolbar actions for preferences,
 * driver editing, response editing and parameter choosing. loadData copies node values into the
 * properties, and saveData writes them back. The editor listens to both file properties and turns
 * the response and parameter-chooser actions on or off from the response file's state. Both edit
 * actions call saveData first, so they work on a node that matches the panel; one then opens the
 * driver script in a text dialog, and the other launches the MetaPost executable on the response
 * file.
 */
package it.velrotix.integration.metapost.workflow.gui.swing;

import it.velrotix.integration.metapost.MetaPostUtils;
import it.velrotix.integration.metapost.workflow.MetaPostNode;
import it.velrotix.integration.metapost.workflow.library.MetaPostNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class MetaPostGNodeEditor extends IntegrationNodeEditor<MetaPostNode>
        implements PropertyChangeListener {

    /**
     * Icons and labels are resolved once, when the class loads, from resource keys held by the
     * node manager.
     */
    public static final Icon ICON_PREF = MetaPostNodeManager.getIcon("metapost.icon.pref.24");

    public static final Icon ICON_EDIT_RESPONSE = MetaPostNodeManager.getIcon("metapost.icon.edit.response.24");

    public static final Icon ICON_EDIT_DRIVER = MetaPostNodeManager.getIcon("metapost.icon.edit.driver.24");

    private static final String HELP_PAGE = MetaPostNodeManager.getString("metapost.help");

    private static final String NAME_LABEL = MetaPostNodeManager.getString("metapost.label.name");

    private static final String SESSION_FILE_LABEL = MetaPostNodeManager.getString("metapost.label.session.file");

    private static final String RESPONSE_FILE_LABEL = MetaPostNodeManager.getString("metapost.label.response.name");

    private static final String EDIT_DRIVER_LABEL = MetaPostNodeManager.getString("metapost.label.edit.driver");

    private static final String PREFERENCES_LABEL = MetaPostNodeManager.getString("metapost.label.preferences");

    private static final String RELATIVE_LABEL = MetaPostNodeManager.getString("metapost.label.result.file.relative");

    private static final String TIMEOUT_LABEL = MetaPostNodeManager.getString("metapost.label.timeout");

    private static final String CATEGORY_TITLE = MetaPostNodeManager.getString("metapost.label.title");

    private static final String DRIVER_EDITOR_TITLE = MetaPostNodeManager.getString("metapost.label.driver.editor.title");

    private static final String ERROR_DIALOG_TITLE = MetaPostNodeManager.getString("metapost.label.error.dialog.title");

    private static final String EDIT_RESPONSE_LABEL = MetaPostNodeManager.getString("metapost.label.edit.response");

    private static final String CANNOT_FIND_DRIVER_LABEL = MetaPostNodeManager.getString("metapost.error.driver.file");

    private static final String DRIVER_NOT_VALID_LABEL = MetaPostNodeManager.getString("metapost.error.driver.valid");

    private static final String CANNOT_FIND_META_LABEL = MetaPostNodeManager.getString("metapost.warning.path.meta");

    private static final String META_START_ERROR_LABEL = MetaPostNodeManager.getString("metapost.error.start");

    private static final String CATEGORY_ADVANCED = MetaPostNodeManager.getString("metapost.label.advanced");

    private static final String STDOUT_FILENAME = MetaPostNodeManager.getString("metapost.logout.name");

    private static final String STDERR_FILENAME = MetaPostNodeManager.getString("metapost.logerr.name");

    private static final String METAPOST_ERROR_RUN = MetaPostNodeManager.getString("metapost.error.run");

    /**
     * Used to join an error message to a file path and to join the words of the MetaPost command
     * argument.
     */
    private static final String WHITE_SPACE = " ";

    private static final String QUOTE_CHAR = "\"";

    private StringPropertyImpl nameProperty;

    private StringPropertyImpl descriptionProperty;

    private NodeFileProperty responseFileProperty;

    private NodeFileProperty sessionFileProperty;

    private IntPropertyImpl timeoutProperty;

    /**
     * Unlike the other properties, this one is created with the editor instance rather than in
     * initJHead.
     */
    private BooleanProperty useGridProperty = new BooleanPropertyImpl("usegrid", IntegrationNodeEditor.USE_GRID_LABEL);

    private CategoryTable propertyPanel;

    private Action preferencesAction;

    private Action editDriverAction;

    private Action editResponseAction;

    /**
     * Created lazily by getDecorator and reused after that.
     */
    private MetaPostParameterChooser parChoDecorator;

    public MetaPostGNodeEditor() {
        super(HELP_PAGE);
    }

    public String getTitle() {
        return CATEGORY_TITLE;
    }

    /**
     * Preferences and driver editing are enabled from the start. Response editing starts disabled
     * until propertyChange finds a readable response file.
     */
    protected void initActions() {
        preferencesAction = new PreferencesAction(this, PREFERENCES_LABEL, MetaPostUtils.METAPOST_LABEL, ICON_PREF);
        preferencesAction.setEnabled(true);

        editDriverAction = new EditDriverAction();
        editDriverAction.setEnabled(true);

        editResponseAction = new EditResponseAction();
        editResponseAction.setEnabled(false);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Runs on a change to either file property. Both actions depend only on the response file,
        // so a session-file change only re-checks the same condition.
        editResponseAction.setEnabled(isEditResponseEnabled());
        getParameterChooserAction().setEnabled(isParameterChooserButtonEnabled());
    }

    /**
     * True only when a session file is set, is not a directory and can be read.
     */
    private boolean isEditButtonEnabled() {
        File file = sessionFileProperty.getValue();
        return file != null && !file.isDirectory() && file.canRead();
    }

    /**
     * For example, a null value or a selected directory gives false, and a readable regular file
     * gives true.
     */
    private boolean isEditResponseEnabled() {
        File file = responseFileProperty.getValue();
        return file != null && !file.isDirectory() && file.canRead();
    }

    private boolean isResponseFileSelected() {
        File file = responseFileProperty.getValue();
        return file != null && !file.isDirectory() && file.canRead();
    }

    /**
     * The body is empty, so refreshing after introspection leaves the panel unchanged.
     */
    public void refreshAfterIntrospection() {
    }

    @Override
    protected void initJHead() {
        super.initJHead();

        // The head gets a GridBagLayout here so that the UIComponent.constrain call below can
        // place the property table.
        getHead().setLayout(new GridBagLayout());

        // This must run before the file properties register this editor as a listener, because
        // propertyChange uses editResponseAction and the parameter chooser action.
        initActions();

        // Property panel.
        Category category = new Category(CATEGORY_TITLE);

        nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        sessionFileProperty = new NodeFileProperty(this, "session", SESSION_FILE_LABEL, false);
        // Session and response changes both go to propertyChange, which recomputes the action
        // states.
        sessionFileProperty.addPropertyChangeListener(this);
        responseFileProperty = new NodeFileProperty(this, "response", RESPONSE_FILE_LABEL, true);
        responseFileProperty.addPropertyChangeListener(this);

        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // The session chooser offers the session format plus a catch-all format. The response
        // chooser below offers each supported solver result format plus the same catch-all.
        sessionFileProperty.setAcceptedFormats(new FileFormat[]{
                    MetaPostNodeManager.METAPOST_SESSION_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_ALL_FILE_FORMAT});

        responseFileProperty.setAcceptedFormats(new FileFormat[]{
                    MetaPostNodeManager.METAPOST_METADB_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_ANIMATOR_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_PATRAN_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_UNIVERSAL_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_LSDYNA_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_ABAQUS_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_ANSYS_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_MADYMO_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_MEDINA_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_NASTRAN_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_PAMCRASH_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_RAIDOSS_FILE_FORMAT,
                    MetaPostNodeManager.METAPOST_ALL_FILE_FORMAT});

        // Advanced category
        Category advancedCategory = new Category(CATEGORY_ADVANCED);

        // The timeout is limited to the range 0 to Integer.MAX_VALUE and starts at 0 until
        // loadData copies the node's value.
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
        timeoutProperty.setValue(0);
        advancedCategory.addProperty(timeoutProperty);
        advancedCategory.addProperty(useGridProperty);

        // Add properties to the main category.
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(sessionFileProperty);
        category.addProperty(responseFileProperty);

        // Add categories to property panel.
        propertyPanel = new CategoryTable();
        // Both categories are shown expanded.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);

        propertyPanel.addCategory(category);
        propertyPanel.addCategory(advancedCategory);
        // The table sits in column 0, row 1, spans one cell and grows in both directions with the
        // head panel.
        UIComponent.constrain(getHead(), propertyPanel, 0, // Grid x
                1, // Grid y
                1, // Num columns
                1, // Num rows
                1, // Weight x
                1, // Weight y
                GridBagConstraints.BOTH, // Fill
                GridBagConstraints.CENTER, // Anchor
                8);
        // Add buttons to tool bar.
        addActionToToolbar(editDriverAction);
        addActionToToolbar(editResponseAction);
        // Toolbar order is driver, response, parameter chooser, then preferences.
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(preferencesAction);
    }

    @Override
    protected void loadData() {
        // The node is a MetaPostNode: this editor only handles MetaPostNode instances.
        super.loadData();

        MetaPostNode node = getNode();
        // File properties are filled from the node's URIs through setValueFromURI, and the other
        // properties take values directly.
        nameProperty.setValue(node.getName());
        sessionFileProperty.setValueFromURI(node.getSessionFile());
        responseFileProperty.setValueFromURI(node.getResponseFile());
        descriptionProperty.setValue(node.getDescription());
        timeoutProperty.setValue(node.getTimeout());
        useGridProperty.setValue(node.useGrid());
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();

        MetaPostNode node = getNode();
        // Commits any table cell still being edited, so the values read below include the user's
        // last keystrokes.
        propertyPanel.stopEditing();
        /*
         * Set name.
         */
        node.setName(nameProperty.getValue());
        /*
         * Set description.
         */
        node.setDescription(descriptionProperty.getValue());
        // File properties are stored back as URIs, the same form loadData reads them in.
        node.setSessionFile((sessionFileProperty.getURI()));
        node.setResponseFile(responseFileProperty.getURI());
        node.setTimeout(timeoutProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
    }

    /**
     * Checks if the driverFile exists; if not, it retrieves it from the package
     * using the resourceLabel.
     *
     * @param driverFile
     * @param resourceLabel
     * @throws java.io.IOException In case of problems, exceptions are thrown.
     */
    private synchronized void getDriver(File driverFile, String resourceLabel) throws IOException {
        // If the driver file is missing, the classpath resource is written to it as ASCII text. An
        // existing file is left untouched, so earlier edits survive.
        try {
            if (!driverFile.exists()) {
                // Get driver and write
                IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(resourceLabel),
                        driverFile);
            }
        } catch (IOException ex) {
            // Write failures are rewrapped with the driver-not-found message plus the file's
            // absolute path, and the cause is kept.
            throw new IOException(CANNOT_FIND_DRIVER_LABEL + WHITE_SPACE + driverFile.getAbsolutePath(), ex);
        }

        // Error: don't exists
        if (driverFile == null || !driverFile.canRead()) {
            throw new IOException(CANNOT_FIND_DRIVER_LABEL);
        }
    }

    /**
     * Gets the node editor's actions relative to the passed GNode.
     *
     * @param workflowEditor WorkflowEditor instance.
     * @param gnode          GNode instance.
     * @return               An array of actions.
     */
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        // Binds this editor to the given workflow editor and graphical node before handing out the
        // actions. The array holds three actions and does not include the parameter chooser.
        configureEditor(workflowEditor, gnode);
        return new Action[]{
                    preferencesAction, editDriverAction, editResponseAction
                };
    }

    public ParameterChooserDecorator getDecorator() {
        // Lazy creation: the first call creates the chooser and later calls return the same
        // instance.
        if (parChoDecorator == null) {
            parChoDecorator = new MetaPostParameterChooser();
        }
        return parChoDecorator;
    }

    public boolean isParameterChooserButtonEnabled() {
        return isEditResponseEnabled();
    }

    /**
     * Performs action editing the driver file.
     */
    private class EditDriverAction extends AbstractAction {

        public EditDriverAction() {
            super(EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER);
        }

        /**
         * Performs action editing the driver file.
         * @param evt ActionEvent object.
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            // Saving first puts the panel's current values, such as the name used in the dialog
            // title, into the node.
            try {
                // Force model save.
                saveData();
                editDriver(SwingUtils.actionEventInvoker(evt));
            } catch (OutOfMemoryError ex) {
                // OutOfMemoryError is caught before Throwable, so it gets its own message showing
                // its text. Every other failure is logged and reported with the generic
                // invalid-driver message.
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                        ex.toString(),
                        ERROR_DIALOG_TITLE,
                        JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing driver", ex);
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                        DRIVER_NOT_VALID_LABEL,
                        ERROR_DIALOG_TITLE,
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Edit the driver.
         * @param parent
         * @throws java.lang.OutOfMemoryError
         * @throws java.lang.Throwable
         */
        protected void editDriver(Component parent)
                throws OutOfMemoryError, Throwable {
            MetaPostNode node = getNode();
            // The dialog starts with the node's stored charset and line termination, and saving
            // updates both from the dialog.
            DriverPadDialog driverPadDialog = new DriverPadDialog(
                    DRIVER_EDITOR_TITLE + node.getName(),
                    node.getCharset(),
                    node.getTermination());

            // Select driver resource
            String resourceLabel;
            // The bundled driver template depends on the operating system: one resource for
            // Windows, another for all other systems.
            if (ShellEnvironment.isWindowsSystem()) {
                resourceLabel = MetaPostNode.DRIVER_RESOURCE_WIN;
            } else {
                resourceLabel = MetaPostNode.DRIVER_RESOURCE_UNIX;
            }

            // Check if exists and if it can be read.
            boolean existsCustom = node.getCustomDriverFile() != null
                    && node.getCustomDriverFile().canRead();

            // Copy resource to target directory
            getDriver(node.getCustomDriverFile(), resourceLabel);

            // Open node data file.
            driverPadDialog.openFile(parent,
                    node.getCustomDriverFile(),
                    Charset.forName(node.getCharset()));

            // Result 1 saves the file and stores the chosen charset name and line separator on the
            // node. Result 2 deletes the file only if getDriver created it during this edit.
            // Result 3 deletes any existing file, so the next edit regenerates it from the
            // resource.
            int result = driverPadDialog.showDialog(parent);
            // Save.
            if (result == 1) {
                driverPadDialog.saveFile(parent,
                        node.getCustomDriverFile(),
                        driverPadDialog.getCharset(),
                        driverPadDialog.getLineSeparator());
                // Set charset name.
                node.setCharset(driverPadDialog.getCharset().displayName());
                // Store the line separator chosen in the dialog.
                node.setTermination(driverPadDialog.getLineSeparator());
            }
            // If the user does not save the changed file but it was newly presented
            // as generated by the system.
            if (result == 2 && !existsCustom) {
                node.getCustomDriverFile().delete();
            }
            // Event Restore.
            if (result == 3) {
                if (node.getCustomDriverFile().exists()) {
                    node.getCustomDriverFile().delete();
                }
            }
        }
    }

    /**
     * Saves the node and opens the response file in MetaPost, running it in a
     * temporary directory.
     */
    private class EditResponseAction extends AbstractAction {

        public EditResponseAction() {
            super(EDIT_RESPONSE_LABEL, ICON_EDIT_RESPONSE);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            MetaPostNodeManager.getNodePreferences();

            File exeFile = MetaPostUtils.getMetaPostExeFile();
            // A missing or non-executable MetaPost binary shows a warning and returns before
            // anything is saved.
            if (exeFile == null || !exeFile.canExecute()) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(e),
                        CANNOT_FIND_META_LABEL,
                        META_START_ERROR_LABEL,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            try {
                // Force model save.
                saveData();
                // Edit response started.
                editResponse(exeFile);
            } catch (WorkflowModelVetoException ex) {
                JOptionPane.showMessageDialog(MetaPostGNodeEditor.this,
                        ex.toString(),
                        META_START_ERROR_LABEL,
                        JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                // Any other failure during saving or launching shows only the generic run-error
                // message.
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(e),
                        METAPOST_ERROR_RUN,
                        META_START_ERROR_LABEL,
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        private void editResponse(File exeFile) throws Exception {
            ProcessBuilder pb = new ProcessBuilder();

            // Set directory
            File tmpDir = IOUtils.createTempDir(getNode().getTempDir(),
                    "edit",
                    true);
            // Set working directory.
            pb.directory(tmpDir);

            // The command is the canonical executable path, then "-exec", then one argument. For a
            // response file /data/model.op2, that argument is "read geom auto /data/model.op2".
            pb.command().add(exeFile.getCanonicalPath());
            pb.command().add("-exec");

            StringBuffer buffer = new StringBuffer();

            // Read response file.
            buffer.append("read geom auto");
            buffer.append(WHITE_SPACE);
            // The path is read from the property, not from the node. The action is enabled only
            // while this value is a readable file.
            buffer.append(responseFileProperty.getValue().getCanonicalPath());

            pb.command().add(buffer.toString());
            // Redirect stdout and stderr to files.
            pb.redirectOutput(new File(tmpDir, STDOUT_FILENAME));
            pb.redirectError(new File(tmpDir, STDERR_FILENAME));

            new NativeProcess(pb, null, null);
        }
    }
}
