/*
 * Provides the Swing editor panel for a GT-SUITE workflow node. initJHead builds two property
 * categories, general settings and license checking, in a CategoryTable and adds the toolbar
 * actions; loadData then copies the node's fields into those properties and saveData writes them
 * back, so initJHead must run before either of them. The editor listens to the model, application
 * and license-check properties, and propertyChange uses them to enable or disable dependent
 * properties and the edit-model action, and to reread the version from the model file. The toolbar
 * actions save the data first, then either launch the external editor on the model file or open a
 * dialog on the node's driver script. A custom renderer and cell editor show the version with a
 * refresh button that rereads it from the model file.
 */
package it.velrotix.integration.gtsuite.workflow.swing;

import it.velrotix.grid.GridTool;
import it.velrotix.integration.gtsuite.GTSuiteUtils;
import it.velrotix.integration.gtsuite.parser.GTSuiteXMLParser;
import it.velrotix.integration.gtsuite.workflow.GTSuiteNode;
import it.velrotix.integration.gtsuite.workflow.library.GTSuiteNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;
import it.velrotix.util.swing.AutoSelectJTextField;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;

/**
 * Editor for GTSuiteNode that also acts as the PropertyChangeListener of its own properties, so
 * that one handler keeps dependent state consistent.
 */
public class GTSuiteGNodeEditor extends IntegrationNodeEditor<GTSuiteNode> implements PropertyChangeListener {

    /**
     * Labels, messages and the help page key are read from GTSuiteNodeManager's resource strings
     * once, when the class is loaded.
     */
    private static final String HELP_PAGE = GTSuiteNodeManager.getString("gtsuite.help");
    private static final String NAME_LABEL = GTSuiteNodeManager.getString("gtsuite.label.name");
    public static final String MODEL_LABEL = GTSuiteNodeManager.getString("gtsuite.label.model");
    private static final String TIMEOUT_LABEL = GTSuiteNodeManager.getString("gtsuite.label.timeout");
    private static final String GTSUITE_LABEL = GTSuiteNodeManager.getString("gtsuite.label.preferences");
    private static final String EDIT_MODEL_LABEL=GTSuiteNodeManager.getString("gtsuite.label.edit.model");
    private static final String EDIT_DRIVER_LABEL = GTSuiteNodeManager.getString("gtsuite.label.edit.driver");
    private static final String INTRO_SUB_ASSEMBLIES_LABEL = GTSuiteNodeManager.getString("gtsuite.label.instrospect.subassemblies");
    private static final String DRIVER_EDITOR_TITLE = GTSuiteNodeManager.getString("gtsuite.label.driver.editor.title");
    private static final String ERROR_DIALOG_TITLE = GTSuiteNodeManager.getString("gtsuite.label.error.dialog.title");
    private static final String CATEGORY_TITLE = GTSuiteNodeManager.getString("gtsuite.label.title");
    private static final String CATEGORY_LICENSE_TITLE = GTSuiteNodeManager.getString("gtsuite.label.category.license");
    private static final String USE_LICENSE_CHECK_LABEL = GTSuiteNodeManager.getString("gtsuite.label.category.license.use");
    private static final String RETRIES_LICENSE_CHECK_LABEL = GTSuiteNodeManager.getString("gtsuite.label.category.license.retries");
    private static final String INTERVAL_LICENSE_CHECK_LABEL = GTSuiteNodeManager.getString("gtsuite.label.category.license.interval");
    private static final String INTERVAL_CYCLES_CHECK_LABEL = GTSuiteNodeManager.getString("gtsuite.label.category.license.maxcycles");
    private static final String BUILD_WF_LABEL = GTSuiteNodeManager.getString("gtsuite.label.workflow.build");
    private static final String BUILD_WF_ERROR_LABEL = GTSuiteNodeManager.getString("gtsuite.error.workflow.build");
    private static final String GTSUITE_START_ERROR_LABEL = GTSuiteNodeManager.getString("gtsuite.error.start");
    
    private static final String CANNOT_FIND_DRIVER_LABEL = GTSuiteNodeManager.getString("gtsuite.error.driver.file");
    private static final String DRIVER_NOT_VALID_LABEL = GTSuiteNodeManager.getString("gtsuite.error.driver.valid");
    private static final String APPLICATION_LABEL = GTSuiteNodeManager.getString("gtsuite.label.application");
    private static final String APPLICATION_VERSION_LABEL = GTSuiteNodeManager.getString("gtsuite.label.version");

    /**
     * Toolbar icons are public so that other GT-SUITE classes can reuse them.
     */
    public static final Icon ICON_EDIT_MODEL = GTSuiteNodeManager.getIcon("gtsuite.icon.edit.model.24");
    public static final Icon ICON_EDIT_DRIVER = GTSuiteNodeManager.getIcon("gtsuite.icon.edit.driver.24");
    public static final Icon ICON_BUILD_WF = GTSuiteNodeManager.getIcon("gtsuite.icon.build.wf.24");
    public static final Icon ICON_PREF = GTSuiteNodeManager.getIcon("gtsuite.icon.pref.24");

    /**
     * These property fields stay null until initJHead creates them; loadData, saveData and the
     * actions all depend on them.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty modelProperty;
    private StringPropertyImpl applicationProperty;
    private IntPropertyImpl timeoutProperty;
    private BooleanPropertyImpl introSubAssembliesProperty;
    private CategoryTable categoriesPanel;

    private Action editModelAction;
    private Action editDriverAction;
    private Action prefAction;

    /**
     * The retries and interval properties are enabled only while useLicenseCheckProperty is true;
     * propertyChange keeps them in step.
     */
    private BooleanPropertyImpl useLicenseCheckProperty;
    private IntPropertyImpl retriesLicenseCheckProperty;
    private IntPropertyImpl maxCyclesProperty;
    private IntPropertyImpl intervalLicenseCheckProperty;
    /**
     * initJHead replaces this instance with one whose default is true, and that later instance is
     * the one added to the table.
     */
    private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl("usegrid", IntegrationNodeEditor.USE_GRID_LABEL);
    private StringPropertyImpl versionProperty;
    
    /**
     * Passes the help page key to the superclass, which owns the help link.
     */
    public GTSuiteGNodeEditor() {
        super(HELP_PAGE);
    }

    public String getTitle() {
        return CATEGORY_TITLE;
    }

    /**
     * Called from initJHead before the actions are put on the toolbar. Edit-model starts disabled
     * until propertyChange finds a readable model file; the driver and preferences actions are
     * always enabled.
     */
    protected void initActions() {

        editModelAction = new EditGTSuiteAction();
        editModelAction.setEnabled(false);
        editDriverAction = new EditDriverAction();
        editDriverAction.setEnabled(true);
        prefAction = new PreferencesAction();
        prefAction.setEnabled(true);

    }

    /**
     * True only for a non-null, readable file that is not a directory; a model path that points to
     * a folder gives false.
     */
    private boolean isEditButtonEnabled() {
        File file = modelProperty.getValue();
        return file != null && !file.isDirectory() && file.canRead();
    }

    /**
     * When the grid is enabled globally and this node uses it, the grid must be running and must
     * have integration enabled for this node's manager. Otherwise, or once both checks pass, the
     * result falls back to the model-file check.
     */
    private boolean isIntrospectionEnabled() {
        GridTool gridTool = GridTool.getInstance();

        if (gridTool.isGridEnabled() && getNode().useGrid()) {
            if (!gridTool.isGridRunning()) {
                return false;
            }

            if (!gridTool.isIntegrationEnabled(getNode().getNodeManager())) {
                return false;
            }

        }
        return isEditButtonEnabled();
    }

    /**
     * Runs for events from the model, application and license-check properties alike, so the
     * edit-model action is recomputed on every one of them.
     */
    public void propertyChange(PropertyChangeEvent evt) {

        editModelAction.setEnabled(isEditButtonEnabled());
        
        // The version is reread only when the model property itself changed and its file is
        // readable, so toggling the license flag never overwrites a version the user typed.
        if(evt.getSource()==modelProperty && modelProperty.getValue()!=null && modelProperty.getValue().canRead()){
            versionProperty.setValue(GTSuiteXMLParser.readVersion(modelProperty.getValue()));
        }

        // The application row is enabled only when its label maps to a real key. An empty label
        // makes getApplicationKey return DEFAULT_KEY, which leaves the row disabled.
        if (applicationProperty != null && applicationProperty.getValue() != null) {
            applicationProperty.setEnabled(!getApplicationKey(applicationProperty.getValue()).equals(GTSuiteNode.DEFAULT_KEY));
        }
        // The null check covers events that arrive before initJHead has created the license
        // properties.
        if (useLicenseCheckProperty != null) {
            retriesLicenseCheckProperty.setEnabled(useLicenseCheckProperty.getValue());
            intervalLicenseCheckProperty.setEnabled(useLicenseCheckProperty.getValue());
        }
    }

    /**
     * Creates every property, registers this editor as listener on three of them, groups them into
     * two categories and lays out the table and the toolbar.
     */
    @Override
    protected void initJHead() {
        super.initJHead();
        getHead().setLayout(new GridBagLayout());

        // Must come before addActionToToolbar below, which needs the action objects.
        initActions();

        Category category = new Category(CATEGORY_TITLE);
        Category categoryLicense = new Category(CATEGORY_LICENSE_TITLE);

        nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        modelProperty = new NodeFileProperty(this, "model", MODEL_LABEL);
        // Like the timeout and license counters, the cycle limit accepts any value from 0 to
        // Integer.MAX_VALUE.
        maxCyclesProperty = new IntPropertyImpl("maxSimulationCycles", 0, Integer.MAX_VALUE, INTERVAL_CYCLES_CHECK_LABEL);

        // Registering here makes the edit-model action and the version follow every change of the
        // chosen model file.
        modelProperty.addPropertyChangeListener(this);
        
        introSubAssembliesProperty = new BooleanPropertyImpl("introSubAssemblies", true, INTRO_SUB_ASSEMBLIES_LABEL);

        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // Restricts the file chooser to the GT-SUITE model format.
        modelProperty.setAcceptedFormats(new FileFormat[] { GTSuiteNodeManager.GTSUITE_FILE_FORMAT });

        applicationProperty = new StringPropertyImpl("application", APPLICATION_LABEL);
        applicationProperty.addPropertyChangeListener(this);
        
        versionProperty= new StringPropertyImpl("version", APPLICATION_VERSION_LABEL);
        // The custom editor and renderer add a refresh button that reads the version from the
        // model file.
        versionProperty.setEditor(new GTSuiteVersionEditor());
        versionProperty.setRenderer(new GTSuiteVersionRenderer());

        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
        useGridProperty = new BooleanPropertyImpl("usegrid", true, IntegrationNodeEditor.USE_GRID_LABEL);
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(modelProperty);
        category.addProperty(applicationProperty);
        category.addProperty(versionProperty);
        category.addProperty(introSubAssembliesProperty);
        category.addProperty(timeoutProperty);
        category.addProperty(useGridProperty);
        category.addProperty(maxCyclesProperty);

        // The application cannot be typed by the user; it is filled from the node as a display
        // label and starts disabled until propertyChange decides otherwise.
        applicationProperty.setEditable(false);
        applicationProperty.setEnabled(false);
        // License checking defaults to off; the listener then keeps retries and interval greyed
        // out until it is switched on.
        useLicenseCheckProperty = new BooleanPropertyImpl("useCheckLicense", false, USE_LICENSE_CHECK_LABEL);
        useLicenseCheckProperty.addPropertyChangeListener(this);
        retriesLicenseCheckProperty = new IntPropertyImpl("retriesCheckLicense", 0, Integer.MAX_VALUE, RETRIES_LICENSE_CHECK_LABEL);
        intervalLicenseCheckProperty = new IntPropertyImpl("intervalCheckLicense", 0, Integer.MAX_VALUE, INTERVAL_LICENSE_CHECK_LABEL);

        categoryLicense.addProperty(useLicenseCheckProperty);
        categoryLicense.addProperty(retriesLicenseCheckProperty);
        categoryLicense.addProperty(intervalLicenseCheckProperty);

        categoriesPanel = new CategoryTable();

        categoriesPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        categoriesPanel.addCategory(category);
        categoriesPanel.addCategory(categoryLicense);

        // Adds the table to the head panel so that it fills the space in both directions.
        UIComponent.constrain(getHead(), categoriesPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        addActionToToolbar(editModelAction);
        addActionToToolbar(editDriverAction);
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(prefAction);

    }

    /**
     * Copies node state into the properties. Some setValue calls here fire propertyChange, which
     * updates the enabled flags to match the loaded values.
     */
    @Override
    protected void loadData() {
        super.loadData();

        GTSuiteNode node = getNode();

        nameProperty.setValue(node.getName());
        // The node stores the model as a URI, which the file property converts back to a File.
        modelProperty.setValueFromURI(node.getModelFile());
        descriptionProperty.setValue(node.getDescription());
        // The node keeps an Integer application key; it is shown as its localized label.
        applicationProperty.setValue(getApplicationLabel(node.getApplication()));
        timeoutProperty.setValue(node.getTimeout());
        useGridProperty.setValue(node.useGrid());
        introSubAssembliesProperty.setValue(node.isIntroSubAssemblies());
        versionProperty.setValue(node.getVersion());
        useLicenseCheckProperty.setValue(node.useLicenseCheck());
        retriesLicenseCheckProperty.setValue(node.getRetriesLicenseCheck());
        intervalLicenseCheckProperty.setValue(node.getIntervalLicenseCheck());
        maxCyclesProperty.setValue(node.getMaxCycles());

    }

    /**
     * Writes every property back to the node after the superclass has saved its own part.
     */
    @Override
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();

        GTSuiteNode node = getNode();
        // Commits any cell that is still being edited, so that a value typed but not yet confirmed
        // is not lost before the values are read.
        categoriesPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setModel(modelProperty.getURI());
        // Converts the label back to a key; a label that matches no application is stored as
        // DEFAULT_KEY.
        node.setApplication(getApplicationKey(applicationProperty.getValue()));
        node.setIntroSubAssemblies(introSubAssembliesProperty.getValue());
        node.setTimeout(timeoutProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
        node.setUseLicenseCheck(useLicenseCheckProperty.getValue());
        node.setRetriesLicenseCheck(retriesLicenseCheckProperty.getValue());
        node.setMaxCycles(maxCyclesProperty.getValue());
        node.setIntervalLicenseCheck(intervalLicenseCheckProperty.getValue());
        node.setVersion(versionProperty.getValue());
    }

    /**
     * Copies the bundled driver resource to driverFile only when that file does not exist yet, so
     * an existing custom driver keeps its edits. A copy failure is rethrown with the target path,
     * and the file must be readable afterwards or an IOException is thrown.
     */
    private synchronized void getDriver(File driverFile, String resourceLabel) throws IOException {

        try {
            if (!driverFile.exists()) {
                IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(resourceLabel), driverFile);
            }
        } catch (IOException ex) {
            throw new IOException(CANNOT_FIND_DRIVER_LABEL + ": " + driverFile.getAbsolutePath(), ex);
        }

        if (driverFile == null || !driverFile.canRead()) {
            throw new IOException(CANNOT_FIND_DRIVER_LABEL);
        }

    }

    /**
     * Opens the workflow editor's preferences dialog on the GT-SUITE page; if there is no workflow
     * editor or no preferences dialog, nothing happens.
     */
    private class PreferencesAction extends AbstractAction {

        public PreferencesAction() {
            super(GTSUITE_LABEL, ICON_PREF);
        }

        public void actionPerformed(ActionEvent e) {
            
            WorkflowEditor wfEditor = getWorkflowEditor();
            
            if(wfEditor !=null && wfEditor.getPreferencesDialog()!=null){
                OptionsPropertiesDialog dialog = wfEditor.getPreferencesDialog();
                dialog.selectPage(3, GTSuiteUtils.GTSUITE_LABEL, SwingUtils.actionEventInvoker(e));
            }
        }
    }

    /**
     * Launches the external GT-SUITE editor on the current model file.
     */
    private class EditGTSuiteAction extends AbstractAction {

        public EditGTSuiteAction() {
            super(EDIT_MODEL_LABEL, ICON_EDIT_MODEL);
        }

        private void editDocument() throws Exception {

             // The command is EDIT_GTSUITE_COMMAND followed by the model's absolute path, and it
             // is started through NativeProcess.
             ProcessBuilder pb = new ProcessBuilder();
                
                File documentFile = modelProperty.getValue();
                pb.command().add(GTSuiteNode.EDIT_GTSUITE_COMMAND);
                
                pb.command().add(documentFile.getAbsolutePath());
                new NativeProcess(pb,null,null);

        }

        public void actionPerformed(ActionEvent evt) {
            try {
                // Saves first so the node matches the editor before the external program starts.
                // Any exception, including a save veto, is shown through its toString in an error
                // dialog.
                saveData();
                editDocument();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), GTSUITE_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Lets the user edit the node's driver script in a DriverPadDialog, starting from the bundled
     * template when no custom file exists.
     */
    private class EditDriverAction extends AbstractAction {

        public EditDriverAction() {
            super(EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER);
        }

        public void actionPerformed(ActionEvent evt) {
            try {
                saveData();
                editDriver(SwingUtils.actionEventInvoker(evt));

            } catch (OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), DRIVER_NOT_VALID_LABEL, ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * The dialog is titled with the node name and opened in the node's stored charset and line
         * termination.
         */
        protected void editDriver(Component parent) throws Throwable {
            GTSuiteNode node = getNode();
            DriverPadDialog driverPadDialog = new DriverPadDialog(DRIVER_EDITOR_TITLE + node.getName(), node.getCharset(), node.getTermination());

            // Picks the Windows or Unix template resource according to the running system.
            String resourceLabel = ShellEnvironment.isWindowsSystem() ? GTSuiteNode.DRIVER_RESOURCE_WIN : GTSuiteNode.DRIVER_RESOURCE_UNIX;

            // Recorded before getDriver may create the file, so the result-2 branch can delete
            // only a file that this call created.
            boolean existsCustom = node.getCustomDriverFile() != null && node.getCustomDriverFile().canRead();
            getDriver(node.getCustomDriverFile(), resourceLabel);

            driverPadDialog.openFile(parent, node.getCustomDriverFile(), Charset.forName(node.getCharset()));

            // The returned code decides what happens to the file. Code 1 saves, code 2 drops a
            // newly created file, and code 3 deletes the custom file.
            int result = driverPadDialog.showDialog(parent);

            // The charset and line separator chosen in the dialog are written with the file and
            // also stored on the node, so the next edit reopens the file the same way.
            if (result == 1) {
                driverPadDialog.saveFile(parent, node.getCustomDriverFile(), driverPadDialog.getCharset(), driverPadDialog.getLineSeparator());
                node.setCharset(driverPadDialog.getCharset().displayName());
                node.setTermination(driverPadDialog.getLineSeparator());
            }
            // A file that existed before is kept here; only a copy made from the template during
            // this call is removed.
            if (result == 2 && !existsCustom) {
                node.getCustomDriverFile().delete();
            }

            // Deleting the custom file means the next edit starts again from the bundled template,
            // because getDriver copies it when the file is missing.
            if (result == 3 && node.getCustomDriverFile().exists()) {
                node.getCustomDriverFile().delete();
            }

        }
    }

    /**
     * Maps an application key to its localized label. DEFAULT_KEY and any key not listed give an
     * empty string.
     */
    public String getApplicationLabel(Integer applicationKey) {
        if (GTSuiteNode.GTCOOL_KEY.equals(applicationKey)) {
            return GTSuiteNodeManager.getString("gtsuite.label.application.gtcool");
        } else if (GTSuiteNode.GTPOWER_KEY.equals(applicationKey)) {
            return GTSuiteNodeManager.getString("gtsuite.label.application.gtpower");
        } else if (GTSuiteNode.GTVTRAIN_KEY.equals(applicationKey)) {
            return GTSuiteNodeManager.getString("gtsuite.label.application.gtvtrain");
        } else if (GTSuiteNode.GTFUEL_KEY.equals(applicationKey)) {
            return GTSuiteNodeManager.getString("gtsuite.label.application.gtfuel");
        } else if (GTSuiteNode.GTCRANK_KEY.equals(applicationKey)) {
            return GTSuiteNodeManager.getString("gtsuite.label.application.gtcrank");
        } else if (GTSuiteNode.GTDRIVE_KEY.equals(applicationKey)) {
            return GTSuiteNodeManager.getString("gtsuite.label.application.gtdrive");
        } else if (GTSuiteNode.DEFAULT_KEY.equals(applicationKey)) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * Inverse of getApplicationLabel, comparing the argument with each localized label. Text that
     * matches none, including the empty label of DEFAULT_KEY, gives DEFAULT_KEY, so each of the
     * six keys survives a label round trip.
     */
    public Integer getApplicationKey(String applicationString) {

        if (GTSuiteNodeManager.getString("gtsuite.label.application.gtcool").equals(applicationString)) {
            return GTSuiteNode.GTCOOL_KEY;
        } else if (GTSuiteNodeManager.getString("gtsuite.label.application.gtvtrain").equals(applicationString)) {
            return GTSuiteNode.GTVTRAIN_KEY;
        } else if (GTSuiteNodeManager.getString("gtsuite.label.application.gtfuel").equals(applicationString)) {
            return GTSuiteNode.GTFUEL_KEY;
        } else if (GTSuiteNodeManager.getString("gtsuite.label.application.gtcrank").equals(applicationString)) {
            return GTSuiteNode.GTCRANK_KEY;
        } else if (GTSuiteNodeManager.getString("gtsuite.label.application.gtpower").equals(applicationString)) {
            return GTSuiteNode.GTPOWER_KEY;
        } else if (GTSuiteNodeManager.getString("gtsuite.label.application.gtdrive").equals(applicationString)) {
            return GTSuiteNode.GTDRIVE_KEY;
        } else {
            return GTSuiteNode.DEFAULT_KEY;
        }
    }

    public void refreshAfterIntrospection() {
    }

    /**
     * Returns a new decorator on each call.
     */
    public ParameterChooserDecorator getDecorator() {
        return new GTSuiteDecorator();
    }

    /**
     * Renders the version cell as the default label plus a refresh icon on its right, both inside
     * one panel.
     */
    private class GTSuiteVersionRenderer extends DefaultPropertyRenderer {

        protected JPanel comp = new JPanel();
        private final JLabel iconLabel;

        private GTSuiteVersionRenderer() {
            this.comp.setLayout(new GridBagLayout());
            // The renderer label itself takes the weighted left cell, so the text uses the spare
            // width and the icon keeps its natural size.
            this.comp.add(this, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            this.iconLabel = new JLabel();

            comp.add(iconLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass sets text and colours on this label. The border is then moved from
            // the label to the panel, so the focus highlight surrounds both the text and the icon.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Property property = (Property) value;
            setBorder(BorderFactory.createEmptyBorder());

            if (hasFocus) {
                comp.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            } else {
                comp.setBorder(DefaultPropertyRenderer.NO_FOCUS_BORDER);
            }
            
            StringPropertyImpl prop=(StringPropertyImpl)value;

            // Falls back to empty text when the value cannot be formatted.
            try {
                setText(prop.getValueAsText());
            } catch (Exception ex) {
                setText("");
            }
            // The refresh icon looks active only when the property is both editable and enabled;
            // otherwise its disabled variant is shown.
            this.iconLabel.setIcon(prop.isEditable() && prop.isEnabled() ? SwingUtils.ICON_REFRESH_SMALL : SwingUtils.getDisabledIcon(SwingUtils.ICON_REFRESH_SMALL));

            // Copying the label's background makes the selection colour cover the whole cell, icon
            // included.
            comp.setBackground(getBackground());
            // The tooltip reads as "<label>: <text>", for example the version label followed by
            // the shown version.
            comp.setToolTipText(property.getLabel() + ": " + getText());

            return comp;
        }
    }

    /**
     * Cell editor for the version: a text field plus a refresh button that refills the field from
     * the model file. Enter or a button click both try to finish editing.
     */
    private class GTSuiteVersionEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {
    private final JPanel component;
    protected AutoSelectJTextField textField;
    protected JButton button;
    private StringPropertyImpl prop;

    private GTSuiteVersionEditor() {
        // Key events that reach the panel are forwarded to the text field as if it had focus, so
        // the keystroke that starts editing in the table goes into the field.
        this.component = new JPanel() {
            @Override
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                return textField.processKeyBinding(ks, e, JComponent.WHEN_FOCUSED, pressed);
            }

            @Override
            public void validate() {
                super.validate();
                repaint();
            }
        };

        this.textField = new AutoSelectJTextField();
        textField.setBorder(BorderFactory.createEmptyBorder());
        // Pressing Enter in the field fires actionPerformed, which tries to stop editing.
        textField.addActionListener(this);

        this.button = new JButton(SwingUtils.ICON_REFRESH_SMALL);
        this.button.addActionListener(this);
        // Not focusable, so clicking the button leaves keyboard focus in the text field.
        this.button.setFocusable(false);
        this.button.setBorder(BorderFactory.createEmptyBorder());
        this.button.setContentAreaFilled(false);
        this.button.setOpaque(false);
        this.component.setBackground(textField.getBackground());
        this.component.setLayout(new GridBagLayout());
        this.component.add(this.textField, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.component.add(this.button, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Remembers the edited property, shows its value fully selected on an orange background, and
     * enables refresh only when the model file is readable.
     */
    public Component getTableCellEditorComponent(JTable jtable, Object value, boolean selected, int row, int column) {
        this.prop=(StringPropertyImpl)value;
        this.textField.setText(prop.getValue());
        this.textField.setBackground(Color.ORANGE);
        this.textField.selectAll();
        this.button.setEnabled(modelProperty.getValue()!=null && modelProperty.getValue().canRead());
        this.component.invalidate();
        return this.component;
    }

    public Object getCellEditorValue() {
        return this.textField.getText();
    }

    @Override
    public boolean stopCellEditing() {
        // Returning false keeps the editor open, so an empty version cannot be confirmed.
        String text = this.getCellEditorValue().toString();

        if (text == null || text.isEmpty()) {
            return false;
        }

        // Versions made of two or three dot-separated parts must be non-negative integers
        String[] split = text.split("\\.");
        if (split.length == 2 || split.length == 3) {

            for (String s : split) {

                try {
                    if (!(Integer.parseInt(s) >= 0)) {
                        return false;
                    }
                } catch (Exception e) {

                    return false;
                }

            }
        }

        // Only valid text reaches the superclass, which notifies the table that editing has ended.
        return super.stopCellEditing();
    }

    /**
     * The button first replaces the text with the version read from the model file; then both the
     * button and Enter try to stop editing, which can still fail the checks above.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == button) {
            this.textField.setText(GTSuiteXMLParser.readVersion(modelProperty.getValue()));
            
        }

        this.stopCellEditing();
    }
}


}
