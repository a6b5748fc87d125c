/*
 * Swing configuration panel for an SFENode inside a workflow editor: the head holds a property
 * table (name, description and four file properties) with a toolbar of four actions, and the
 * center holds the process and data connector editors side by side. loadData copies the node's
 * fields into the properties and connector editors, and saveData copies them back; every toolbar
 * action except preferences calls saveData first, so it works on the values currently on screen.
 * The file properties report changes to propertyChange, which re-derives which actions are enabled
 * from the con and info files. Driver scripts are taken from classpath resources and written into
 * the node's temp directory the first time they are needed, then either launched as an external
 * process or opened in a text editor dialog.
 */
package it.velrotix.integration.sfe.workflow.swing;

import it.velrotix.integration.sfe.SFEUtils;
import it.velrotix.integration.sfe.proprs.SFEDataInputConnectorEditor;
import it.velrotix.integration.sfe.workflow.SFENode;
import it.velrotix.integration.sfe.workflow.SFEWfBuilder;
import it.velrotix.integration.sfe.workflow.library.SFENodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.ProcessInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ProcessOutputConnectorEditor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.MultipleProperty;
import it.velrotix.util.props.StringProperty;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
import it.velrotix.util.swing.AutoSelectJTextField;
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
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

/**
 * Node editor for SFENode that also listens to its own file properties so action enablement
 * follows the selected files.
 */
public class SFEGNodeEditor extends DefaultNodeConfigurationEditor<SFENode>
        implements PropertyChangeListener {

    /**
     * All labels, titles and messages are looked up once, when the class loads, through
     * SFENodeManager.getString.
     */
    private static final String HELP_PAGE = SFENodeManager.getString("sfe.help");
    private static final String NAME_LABEL = SFENodeManager.getString("sfe.label.name");
    private static final String MODEL_FILE_LABEL = SFENodeManager.getString("sfe.label.model.file");
    private static final String CON_FILE_LABEL = SFENodeManager.getString("sfe.label.con.file");
    private static final String INFO_FILE_LABEL = SFENodeManager.getString("sfe.label.info.file");
    private static final String MAC_VARS_FILE_LABEL = SFENodeManager.getString("sfe.label.mac.file");
    private static final String EDIT_CON_LABEL = SFENodeManager.getString("sfe.label.edit.con");
    private static final String EDIT_DRIVER_LABEL = SFENodeManager.getString("sfe.label.edit.driver");
    private static final String PREFERENCES_LABEL =  SFENodeManager.getString("sfe.label.preferences");

    private static final String TIMEOUT_LABEL = SFENodeManager.getString("sfe.label.timeout");

    private static final String CATEGORY_TITLE = SFENodeManager.getString("sfe.label.title");
    private static final String DRIVER_EDITOR_TITLE = SFENodeManager.getString("sfe.label.driver.editor.title");
    private static final String ERROR_DIALOG_TITLE = SFENodeManager.getString("sfe.label.error.dialog.title");

    private static final String CANNOT_FIND_SFE_LABEL = SFENodeManager.getString("sfe.warning.path.sfe");
    private static final String SFE_START_ERROR_LABEL = SFENodeManager.getString("sfe.error.start");

    private static final String CANNOT_FIND_DRIVER_LABEL = SFENodeManager.getString("sfe.error.driver.file");
    private static final String DRIVER_NOT_VALID_LABEL = SFENodeManager.getString("sfe.error.driver.valid");

    /**
     * Icons are public so other classes can reuse the same toolbar images.
     */
    public static final Icon ICON_PREF =  SFENodeManager.getIcon("sfe.icon.pref.24");
    public static final Icon ICON_EDIT_CON = SFENodeManager.getIcon("sfe.icon.edit.con.24");
    public static final Icon ICON_EDIT_DRIVER = SFENodeManager.getIcon("sfe.icon.edit.driver.24");
    public static final Icon ICON_BUILD_WF = SFENodeManager.getIcon("sfe.icon.build.wf.24");

    private static final String BUILD_WF_LABEL = SFENodeManager.getString("sfe.label.workflow.build");
    private static final String BUILD_WF_ERROR_LABEL = SFENodeManager.getString("sfe.error.workflow.build");

    /**
     * Created in initJHead; they stay null until the head has been built, and loadData and
     * saveData rely on them.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private FilePropertyImpl modelProperty;
    private FilePropertyImpl conFileProperty;
    private FilePropertyImpl infoFileProperty;
    private FilePropertyImpl macFileProperty;
    private IntPropertyImpl timeoutProperty;

    /**
     * Holds the property table; saveData and the parameter cell editor call stopEditing on it so
     * that a pending cell edit is committed before values are read.
     */
    private CategoryTable propertyPanel;

    /**
     * Inner-class cell editor shared with the data input connector editor; built during field
     * initialisation, so it takes this panel's background at construction time.
     */
    private TableCellEditor inputParameterEditor = new SFEParameterEditor();
    private SFEDataInputConnectorEditor dataInputConnectorEditor =
            new SFEDataInputConnectorEditor(inputParameterEditor);
    private ProcessInputConnectorEditor processInputConnectorEditor = new ProcessInputConnectorEditor();
    private ProcessOutputConnectorEditor processOutputConnectorEditor = new ProcessOutputConnectorEditor();

    private Action preferencesAction;
    private Action editConAction;
    private Action editDriverAction;
    private BuildWfAction buildWfAction;

    public SFEGNodeEditor() {
        super(HELP_PAGE);
    }

    public String getTitle() {
        return CATEGORY_TITLE;
    }

    /**
     * Edit-con and build-workflow start disabled and are switched on only by propertyChange once
     * readable files are chosen; preferences and edit-driver are always enabled.
     */
    protected void initActions() {
        preferencesAction = new PreferencesAction();
        preferencesAction.setEnabled(true);
        editConAction = new EditConAction();
        editConAction.setEnabled(false);
        editDriverAction = new EditDriverAction();
        editDriverAction.setEnabled(true);
         buildWfAction = new BuildWfAction();
        buildWfAction.setEnabled(false);
    }

    /**
     * True only for a con file that is set, is not a directory and is readable; a folder or a
     * missing path yields false.
     */
    private boolean isEditButtonEnabled() {
        File file = conFileProperty.getValue();
        return (file != null && !file.isDirectory() && file.canRead());
    }

    /**
     * Same test as isEditButtonEnabled, applied to the info file.
     */
    private boolean isINFOFileSelected() {
        File file = infoFileProperty.getValue();
        return (file != null && !file.isDirectory() && file.canRead());
    }

    /**
     * Recomputes all three states from the current values, whatever property fired, so events from
     * the model and mac file properties change nothing here. The connector accessories need both
     * con and info files readable, while building a workflow needs only the info file.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        editConAction.setEnabled(isEditButtonEnabled());
        dataInputConnectorEditor.setAccessoriesEnabled(isEditButtonEnabled() && isINFOFileSelected());
        buildWfAction.setEnabled(isINFOFileSelected());
    }

    @Override
    protected void initJPanelCenter() {
        super.initJPanelCenter();

        // Each column stacks its editors at weighty 0 and ends with a glue cell at weighty 1,
        // which takes the spare height and keeps the editors pinned to the top.
        JPanel leftPanel = new JPanel(new GridBagLayout());
        UIComponent.constrain(leftPanel, processInputConnectorEditor,
                0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.FIRST_LINE_START, 0);
        UIComponent.constrain(leftPanel, dataInputConnectorEditor,
                0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.FIRST_LINE_START, 0);
        UIComponent.constrain(leftPanel, Box.createGlue(),
                0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.FIRST_LINE_START, 0);

        JPanel rightPanel = new JPanel(new GridBagLayout());
        UIComponent.constrain(rightPanel, processOutputConnectorEditor,
                0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.FIRST_LINE_START, 0);
        UIComponent.constrain(rightPanel, Box.createGlue(),
                0, 1, 1, 2, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.FIRST_LINE_START, 0);

        JScrollPane left = new JScrollPane(leftPanel);
        JScrollPane right = new JScrollPane(rightPanel);
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));
        right.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 8));
        // Divider at half the width and a resize weight of 0.5 split any extra width evenly
        // between input and output sides.
        JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        centerSplit.setDividerLocation(0.5);
        centerSplit.setResizeWeight(0.5);
        getCenter().add(centerSplit);
    }

    @Override
    /**
     * inizializza l'head del pannello.
     */
    protected void initJHead() {
        super.initJHead();
        getHead().setLayout(new GridBagLayout());

        // Must run before the listeners below are added: any change event from a file property
        // calls propertyChange, which dereferences editConAction and buildWfAction.
        initActions();

        // Name, description section.
        Category category = new Category(CATEGORY_TITLE);
        nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        modelProperty = new FilePropertyImpl("model", true, MODEL_FILE_LABEL);
        modelProperty.addPropertyChangeListener(this);
        conFileProperty = new FilePropertyImpl("con", true, CON_FILE_LABEL);
        conFileProperty.addPropertyChangeListener(this);
        infoFileProperty = new FilePropertyImpl("infofile", true, INFO_FILE_LABEL);
        infoFileProperty.addPropertyChangeListener(this);
        macFileProperty = new FilePropertyImpl("macfile", true, MAC_VARS_FILE_LABEL);

        macFileProperty.addPropertyChangeListener(this);
        // Range 0 to Integer.MAX_VALUE; the property gets no row in the category, so the value
        // saved is whatever was set here or by loadData.
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);

        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        modelProperty.setAcceptedFormats(new FileFormat[]{SFENodeManager.SFE_MODEL_FILE_FORMAT});
        conFileProperty.setAcceptedFormats(new FileFormat[]{SFENodeManager.SFE_CON_FILE_FORMAT});
        infoFileProperty.setAcceptedFormats(new FileFormat[]{SFENodeManager.SFE_INFO_FILE_FORMAT});
        macFileProperty.setAcceptedFormats(new FileFormat[]{SFENodeManager.SFE_MAC_FILE_FORMAT});

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(modelProperty);
        category.addProperty(conFileProperty);
       category.addProperty(infoFileProperty);
        category.addProperty(macFileProperty);
        timeoutProperty.setValue(0);//timeout fisso a 0

        propertyPanel = new CategoryTable();
        // EXPAND_ALL shows the single category opened, so all six rows are visible at once.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);

        UIComponent.constrain(getHead(), propertyPanel,
                0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        JButton preferencesButton = new JButton(preferencesAction);
        JButton editConButton = new JButton(editConAction);
        JButton editDriverButton = new JButton(editDriverAction);
        JButton createWfButton = new JButton(buildWfAction);
        // The toolbar goes in the editor's NORTH area, above the head, with a one-pixel bottom
        // line separating it from the content.
        JPanel  toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
        toolbar.add(editConButton);
        toolbar.add(editDriverButton);
        toolbar.add(preferencesButton);
        toolbar.add(createWfButton);
        add(toolbar, BorderLayout.NORTH);
    }

    /**
     * Fills the properties from the node before handing the node to the connector editors; the
     * last line recomputes the accessory state so the data input editor matches the loaded con and
     * info files.
     */
    protected void loadData() {
        SFENode node = getNode();
        nameProperty.setValue(node.getName());
        modelProperty.setValue(node.getModelFile());
        conFileProperty.setValue(node.getConFile());
        infoFileProperty.setValue(node.getInfoFile());
        macFileProperty.setValue(node.getMacFile());
        descriptionProperty.setValue(node.getDescription());
        timeoutProperty.setValue(node.getTimeout());
        dataInputConnectorEditor.setApplicationNode(node);
        processInputConnectorEditor.setApplicationNode(node);
        processOutputConnectorEditor.setApplicationNode(node);
        dataInputConnectorEditor.setAccessoriesEnabled(isEditButtonEnabled() && isINFOFileSelected());
    }

    /**
     * stopEditing comes first so a value still being typed into a table cell reaches its property
     * before being read. Connector editors push their own changes through updateModel. A
     * WorkflowModelVetoException from a node setter is left to the calling action to report.
     */
    protected void saveData() throws WorkflowModelVetoException {
        SFENode node = getNode();
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setModelFile(modelProperty.getValue());
        node.setConFile(conFileProperty.getValue());
        node.setInfoFile(infoFileProperty.getValue());
        node.setMacFile(macFileProperty.getValue());
        node.setTimeout(timeoutProperty.getValue());
        dataInputConnectorEditor.updateModel();
        processInputConnectorEditor.updateModel();
        processOutputConnectorEditor.updateModel();
    }


    /**
     * Writes the classpath resource named by resourceLabel into driverFile only when that file
     * does not yet exist, so an existing or edited driver is left untouched. A write failure is
     * rethrown with the target path; afterwards the file must be readable or a plain IOException
     * is raised.
     */
    private synchronized void getDriver(File driverFile, String resourceLabel) throws IOException {
        System.out.println("label : " + resourceLabel);
        System.out.println("driver : " + driverFile.getAbsolutePath());
        try {
            if (!driverFile.exists()) {
                InputStream input = this.getClass().getClassLoader().getResourceAsStream(resourceLabel);
                IOUtils.asciiFileFromInputStream(input, driverFile);
            }
        } catch (IOException ex) {
            throw new IOException(CANNOT_FIND_DRIVER_LABEL + ": " + driverFile.getAbsolutePath(), ex);
        }
        if (driverFile == null || !driverFile.canRead()) {
            throw new IOException(CANNOT_FIND_DRIVER_LABEL);
        }
    }

    /**
     * Opens the preferences dialog on the SFE page; it does nothing when there is no workflow
     * editor or it has no preferences dialog.
     */
    private class PreferencesAction extends AbstractAction {

        public PreferencesAction() {
            super(PREFERENCES_LABEL, ICON_PREF);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            WorkflowEditor wfEditor = getWorkflowEditor();
            if (wfEditor != null && wfEditor.getPreferencesDialog() != null) {
                OptionsPropertiesDialog dialog = wfEditor.getPreferencesDialog();
                dialog.selectPage(3, SFEUtils.SFE_LABEL, SwingUtils.actionEventInvoker(e));
            }
        }
    }

    /**
     * Saves the node, then hands the model file and this editor to SFEWfBuilder.
     */
    private class BuildWfAction extends AbstractAction {

        public BuildWfAction() {
            super(BUILD_WF_LABEL, ICON_BUILD_WF);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                saveData();
                new SFEWfBuilder(new Object[]{modelProperty.getValue()}, SFEGNodeEditor.this);
            } catch (Exception e) {
                e.printStackTrace();
                // Prefers the cause's message, so a wrapped exception shows the underlying reason
                // rather than the wrapper text.
                String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), message,
                        BUILD_WF_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private class EditConAction extends AbstractAction {

        public EditConAction() {
            super(EDIT_CON_LABEL, ICON_EDIT_CON);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // The SFE executable is checked before saving, so a missing or non-executable program
            // only shows a warning and leaves the node unchanged.
            File executableFile = SFEUtils.getSFEEXEFile();
            if (executableFile == null || !executableFile.canExecute()) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                        CANNOT_FIND_SFE_LABEL,
                        SFE_START_ERROR_LABEL, JOptionPane.WARNING_MESSAGE);
            } else {
                try {
                    saveData();
                    editCon();
                } catch (WorkflowModelVetoException ex) {
                    JOptionPane.showMessageDialog(SFEGNodeEditor.this, ex.toString(),
                            SFE_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                            SFE_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Each run gets its own fresh working directory under the node's temp dir; the command is
         * the driver script set by setArgs, with the variables added by setEnv.
         */
        private void editCon() throws Exception {
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(IOUtils.createTempDir(getNode().getTempDir(), "edit", true));
            setArgs(pb);
            setEnv(pb);
            new NativeProcess(pb, null, null);
        }

        /**
         * Picks the script name and classpath resource by operating system. The script lives
         * directly in the node's temp dir, not in the run's working directory, so it is extracted
         * once and reused; it is made executable and added by canonical path as the only command
         * element.
         */
        private void setArgs(ProcessBuilder pb) throws IOException {
            String resourceLabel = "";
            String driverName = "";
            if (ShellEnvironment.isWindowsSystem()) {
                resourceLabel = SFENode.DRIVER_EDIT_WIN_LABEL;
                driverName = "sfeeditdriver.bat";
            } else {
                resourceLabel = SFENode.DRIVER_EDIT_UNIX_LABEL;
                driverName = "sfeeditdriver.sh";
            }
            File driver = new File(getNode().getTempDir(), driverName);

            getDriver(driver, resourceLabel);
            driver.setExecutable(true);
            pb.command().add(driver.getCanonicalPath());
        }

        /**
         * Adds to the inherited environment the canonical model and SFE executable paths plus
         * relative names for the output and error logs; modelFile comes from the property, which
         * saveData has just copied into the node.
         */
        private void setEnv(ProcessBuilder pb) throws IOException {
            Map<String, String> env = pb.environment();
            File modelFile =  modelProperty.getValue();

            env.put("SFE_MODEL_PATH", modelFile.getCanonicalPath());
            env.put("SFE_CONCEPT_EXE", SFEUtils.getSFEEXEFile().getCanonicalPath());

            env.put("APPL_STDOUT", "out.log");
            env.put("APPL_STDERR", "err.log");
        }
    }

    /**
     * Configures this editor for the given workflow editor and node, then returns the four toolbar
     * actions in toolbar order.
     */
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        configureEditor(workflowEditor, gnode);
        return new Action[]{ preferencesAction, editConAction, editDriverAction, buildWfAction};
    }

    private class EditDriverAction extends AbstractAction {

        public EditDriverAction() {
            super(EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER);
        }

        /**
         * An OutOfMemoryError is shown with its own text; any other throwable is logged at SEVERE
         * and reported with the generic invalid-driver message.
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                saveData();
                editDriver(SwingUtils.actionEventInvoker(evt));
            } catch (OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing driver", ex);
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                        DRIVER_NOT_VALID_LABEL,
                        ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Opens the node's custom driver in a text dialog, extracting the default script first
         * when the file is missing. existsCustom is read before getDriver because getDriver may
         * create the file: with result 2 a file that did not exist before is deleted again, so
         * opening and leaving without a custom driver leaves none behind. Result 1 writes the text
         * back and stores the chosen charset and line separator on the node for the next opening;
         * result 3 deletes the file whenever it exists.
         */
        protected void editDriver(Component parent) throws OutOfMemoryError, Throwable {
            SFENode node = getNode();
            DriverPadDialog driverPadDialog = new DriverPadDialog(DRIVER_EDITOR_TITLE + node.getName(),
                                                                  node.getCharset(), node.getTermination());

            String resourceLabel = ShellEnvironment.isWindowsSystem() ? SFENode.DRIVER_WIN_LABEL : SFENode.DRIVER_UNIX_LABEL;

            boolean existsCustom = node.getCustomDriverFile() != null && node.getCustomDriverFile().canRead();
            getDriver(node.getCustomDriverFile(), resourceLabel);

            // The node's charset name goes through Charset.forName, so an unknown name throws and
            // ends up in the invalid-driver message.
            driverPadDialog.openFile(parent, node.getCustomDriverFile(), Charset.forName(node.getCharset()));

            int result = driverPadDialog.showDialog(parent);
            /*
            * premendo Ok, salviamo il contenuto nel file Driver del nodo
            */
            if (result == 1) {
                driverPadDialog.saveFile(parent, node.getCustomDriverFile(), driverPadDialog.getCharset(),
                                         driverPadDialog.getLineSeparator());

                node.setCharset(driverPadDialog.getCharset().displayName());
                node.setTermination(driverPadDialog.getLineSeparator());
            }
            if (result == 2 && !existsCustom) {
                node.getCustomDriverFile().delete();
            }
            if (result == 3) {
                if (node.getCustomDriverFile().exists()) {
                    node.getCustomDriverFile().delete();
                }
            }
        }
    }

    /**
     * Table cell editor for input parameters: a borderless text field plus a search button that
     * opens a parameter chooser seeded with the current value.
     */
    private class SFEParameterEditor extends AbstractCellEditor
            implements ActionListener, TableCellEditor {

        private JPanel component;
        private AutoSelectJTextField textField = new AutoSelectJTextField();
        private JButton button;
        private StringProperty prop;
        private SFEParameterChooser introspectionDialog;

        public SFEParameterEditor() {
            super();
            textField.setBorder(BorderFactory.createEmptyBorder());
            textField.addActionListener(this);
            textField.setBackground(SFEGNodeEditor.this.getBackground());
            button = new JButton(SwingUtils.ICON_SEARCH_SMALL);
            button.addActionListener(this);
            button.setFocusable(false);
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setContentAreaFilled(false);
            button.setOpaque(false);
            // The panel is the editor component the table sees, so its key bindings forward each
            // keystroke to the text field as if it had focus; that lets typing in a cell that was
            // not clicked go into the field.
            component = new JPanel() {

                @Override
                protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                    return textField.processKeyBinding(ks, e, WHEN_FOCUSED, pressed);
                }

                @Override
                public void validate() {
                    super.validate();
                    repaint();
                }
            };
            component.setBackground(SFEGNodeEditor.this.getBackground());
            component.setLayout(new GridBagLayout());
            // The text field takes all the horizontal weight; the button keeps its natural width
            // plus two pixels of internal padding.
            component.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            component.add(button, new GridBagConstraints(1, 0, 1, 1, 0, 1,
                    GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 2, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Commits any edit pending in the head property table, which is a different table from
            // the one this editor serves.
            propertyPanel.stopEditing();
            // Pressing Enter in the field ends editing with the typed text.
            if (e.getSource() == textField) {
                fireEditingStopped();
            } else if (e.getSource() == button) {
                // The chooser gets the node's user data directory and the current con, info and
                // mac files, so it lists parameters for the files shown on screen, even ones not
                // yet saved.
                SFEParameterChooser dialog = getIntrospectionDialog(SFEGNodeEditor.this);
                dialog.setSelectedParameter(prop.getValue());
                int result = dialog.showSelectDialog(getNode().getUsrDataDir(),
                                                     conFileProperty.getValue(), infoFileProperty.getValue(),
                                                     macFileProperty.getValue());
                // Only APPROVE_OPTION replaces the text. Any other result keeps the current text,
                // but editing is still stopped and that text becomes the cell value.
                if (result == SFEParameterChooser.APPROVE_OPTION) {
                    textField.setText(dialog.getSelectedParameter());
                }
                fireEditingStopped();
            }
        }

        @Override
        public Object getCellEditorValue() {
            return textField.getText();
        }

        /**
         * Created on first use and reused afterwards, so its parent stays the component passed on
         * that first call.
         */
        private SFEParameterChooser getIntrospectionDialog(Component parent) {
            if (introspectionDialog == null) {
                introspectionDialog = new SFEParameterChooser(parent);
            }
            return introspectionDialog;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // A MultipleProperty cell is edited through its first property only; prop is kept for
            // the chooser to read the current value.
            if (value instanceof MultipleProperty) {
                MultipleProperty multipleProp = (MultipleProperty) value;
                prop = (StringProperty) multipleProp.getProperty(0);
            } else {
                prop = (StringProperty) value;
            }
            // A null value shows as empty text, and selectAll means the first keystroke replaces
            // the whole value.
            if (prop.getValue() != null) {
                textField.setText(prop.getValue());
            } else {
                textField.setText("");
            }
            textField.selectAll();
            // Invalidating makes the next validate relayout and, through the overridden validate,
            // repaint the reused panel for the new cell.
            component.invalidate();
            return component;
        }
    }
}
