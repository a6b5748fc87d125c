/*
 * Provides the Swing property editor for an ExaNode in a workflow. initJHead builds the property
 * table and toolbar, loadData copies the node's settings into the properties, and saveData writes
 * them back. Changes to the model folder, flow, insight and grid properties re-evaluate which
 * toolbar actions are enabled. The edit-model action saves first and then offers three tool
 * buttons. Each button resolves a platform-specific launcher, picks a model file inside the chosen
 * folder and starts a driver script in a fresh temporary directory, passing both paths through
 * environment variables.
 */
package it.velrotix.integration.exa.workflow.swing;

import it.velrotix.integration.exa.ExaUtils;
import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.integration.exa.workflow.swing.editor.ExaFlowVariablesManager;
import it.velrotix.integration.exa.workflow.swing.editor.ExaInsightVariablesManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.processbuilder.DefaultProcessBuilderFactory;
import it.velrotix.integration.utils.processbuilder.IProcessBuilder;
import it.velrotix.integration.utils.processbuilder.ProcessBuilderFactory;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.BooleanXMLPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DoublePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Registers itself as listener on selected properties, so every change to them reruns
 * propertyChange and recomputes the enabled state of the edit, parameter chooser and script
 * actions.
 */
public class ExaGNodeEditor extends IntegrationNodeEditor<ExaNode> implements
        PropertyChangeListener {

    private static final Icon ICON_EDIT = ExaNodeManager.getIcon("exa.icon.edit.24");
    private static final Icon ICON_PREF = ExaNodeManager.getIcon("exa.icon.pref.24");
    private static final Icon ICON_DELTA = ExaNodeManager.getIcon("exa.icon.delta.36");
    private static final Icon ICON_FLOW = ExaNodeManager.getIcon("exa.icon.36");
    private static final Icon ICON_INSIGHT = ExaNodeManager.getIcon("exa.icon.insight.36");
    private static final Icon ICON_EDIT_POWERFLOW_SCRIPT = ExaNodeManager.getIcon("exa.icon.24");
    private static final Icon ICON_EDIT_POWERINSIGHT_SCRIPT =
            ExaNodeManager.getIcon("exa.icon.insight.24");
    private static final String CHANGE_ACCESS_PERMISSIONS_ERROR =
            ExaNodeManager.getString("exa.error.change.permissions");

    private static final String SELECT_EXA_TOOL_MESSAGE = 
        ExaNodeManager.getString("exa.label.model.editor.message");

    private static final String CATEGORY =  ExaNodeManager.getString("exa.label.prop.title");
    private static final String CATEGORY_ENABLE_TOOLS =
            ExaNodeManager.getString("exa.label.prop.enable.title");
    private static final String CATEGORY_ADVANCED =  ExaNodeManager.getString("exa.label.adv.title");
    private static final String CATEGORY_WORK_SPACE = ExaNodeManager.getString("exa.label.work.space.title");
    private static final String NAME_LABEL =   ExaNodeManager.getString("exa.label.name");
    private static final String DESCRIPTION_LABEL =   ExaNodeManager.getString("exa.label.description");
    private static final String TIME_OUT_LABEL =   ExaNodeManager.getString("exa.label.timeout");
    private static final String EDIT_LABEL =   ExaNodeManager.getString("exa.label.edit.model.exa");
    private static final String EDIT_POWERFLOW_SCRIPT_LABEL =
            ExaNodeManager.getString("exa.label.edit.powerflow.script");
    private static final String EDIT_POWERINSIGHT_SCRIPT_LABEL =
            ExaNodeManager.getString("exa.label.edit.powerinsight.script");
    private static final String MODEL_EXA_LABEL =   ExaNodeManager.getString("exa.label.model.exa");
    private static final String ENABLE_DELTA_LABEL = ExaNodeManager.getString("exa.label.enable.delta");
    private static final String ENABLE_CASE_TOOL = ExaNodeManager.getString("exa.label.enable.case");
    private static final String ENABLE_FLOW_TOOL = ExaNodeManager.getString("exa.label.enable.flow");
    private static final String ENABLE_INSIGHT_TOOL =
            ExaNodeManager.getString("exa.label.enable.insight");
    private static final String DELTA_TOLERANCE_LABEL =
            ExaNodeManager.getString("exa.label.delta.tolerance");
    private static final String PREFERENCES_LABEL =
            ExaNodeManager.getString("exa.label.preferences");

    private static final String HELP_PAGE =  ExaNodeManager.getString("exa.help");
    private static final String EXA_START_ERROR_LABEL =
            ExaNodeManager.getString("exa.error.start");

    private static final String SELECT_EXA_TOOL_LABEL = 
        ExaNodeManager.getString("exa.label.model.editor");

    private static final String EDIT_POWERFLOW_TITLE =
            ExaNodeManager.getString("exa.title.powerflow.script.varmanager");
    private static final String EDIT_POWERINSIGHT_TITLE =
            ExaNodeManager.getString("exa.title.powerinsight.script.varmanager");
    private static final String POWERDELTA_BUTTON_LABEL =
            ExaNodeManager.getString("exa.label.tool.powerdelta");
    private static final String POWERCASE_BUTTON_LABEL =
            ExaNodeManager.getString("exa.label.tool.powercase");
    private static final String POWERINSIGHT_BUTTON_LABEL =
            ExaNodeManager.getString("exa.label.tool.powerinsight");

    private static final String POWERFLOW_SSH_LABEL =
            ExaNodeManager.getString("exa.label.powerflow.ssh");

    /**
     * Launcher names come from resources; on Windows the EXE name is used, on other systems the SH
     * name, as chosen in the tool button listeners.
     */
    private static final String POWERDELTA_EXE = ExaNodeManager.getString("exa.delta.exe.name");
    private static final String POWERDELTA_SH = ExaNodeManager.getString("exa.delta.sh.name");
    private static final String POWERCASE_EXE = ExaNodeManager.getString("exa.case.exe.name");
    private static final String POWERCASE_SH = ExaNodeManager.getString("exa.case.sh.name");
    private static final String POWERINSIGHT_EXE = ExaNodeManager.getString("exa.insight.exe.name");
    private static final String POWERINSIGHT_SH = ExaNodeManager.getString("exa.insight.sh.name");
    /**
     * Extensions findModelFile matches to choose the model file for the delta, case and insight
     * tools respectively.
     */
    private static final String DELTA_MODEL_FILE_EXTENSION = ".frm";
    private static final String CASE_MODEL_FILE_EXTENSION = ".case";
    private static final String INSIGHT_MODEL_FILE_EXTENSION = ".pins";
    
    /**
     * Each property mirrors one ExaNode setting; loadData fills them from the node and saveData
     * copies them back in the same grouping.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty modelProperty;
    private IntPropertyImpl timeoutProperty;
    private DoublePropertyImpl deltaToleranceProperty;
    private BooleanPropertyImpl enableDeltaProperty;
    private BooleanPropertyImpl enableCaseProperty;
    private BooleanPropertyImpl enableFlowProperty;
    private BooleanPropertyImpl enableInsightProperty;
    private BooleanXMLPropertyImpl powerFlowSshProperty;
    private CategoryTable propertyPanel;
    /**
     * Created in initActions; propertyChange updates their enabled state, so they must exist
     * before any registered property can fire.
     */
    private Action editModelAction;
    private Action editPrefsAction;
    private Action editPowerFlowScriptAction;
    private Action editPowerInsightScriptAction;
    /**
     * This default instance is replaced in initJHead by one that starts true and has this editor
     * as listener.
     */
    private BooleanPropertyImpl useGridProperty =
            new BooleanPropertyImpl("usegrid", IntegrationNodeEditor.USE_GRID_LABEL);
    /**
     * Created on first use by getDecorator and reused afterwards.
     */
    private ExaParameterChooser parameterChooserDecorator;
    
    private static final Logger LOGGER = Logger.getLogger(ExaGNodeEditor.class.getName());

    public ExaGNodeEditor() {
        super(HELP_PAGE);
    }

    @Override
    public String getTitle() {
        return CATEGORY;
    }

    /**
     * Builds the head panel. Actions are created first because propertyChange, reached through the
     * listeners added below, dereferences the action fields.
     */
    @Override
    protected void initJHead() {
        super.initJHead();
        getHead().setLayout(new GridBagLayout());

        initActions();

        // The SSH options editor backs the powerFlowSsh XML property and is keyed by this
        // identifier.
        final ExaSshOptionsEditor exaSshEditor = new ExaSshOptionsEditor("POWERFLOW_SSH");

        nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // The model is a folder, not a file: directory-only selection, and neither embedded in nor
        // made relative to the workflow; isEditButtonEnabled tests it with isDirectory.
        modelProperty = new NodeFileProperty(this, "modelexa", MODEL_EXA_LABEL, true);
        modelProperty.setEmbeddable(false);
        modelProperty.setRelativizable(false);
        modelProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        modelProperty.addPropertyChangeListener(this);

        enableDeltaProperty =
                new BooleanPropertyImpl("enabledelta", true, ENABLE_DELTA_LABEL);
        enableCaseProperty =
                new BooleanPropertyImpl("enablecase", true, ENABLE_CASE_TOOL);
        enableFlowProperty =
                new BooleanPropertyImpl("enableflow", true, ENABLE_FLOW_TOOL);
        enableInsightProperty =
                new BooleanPropertyImpl("enableinsight", true, ENABLE_INSIGHT_TOOL);

        // Only flow and insight get listeners among the tool switches, since only they drive the
        // enabled state of the two script actions.
        enableFlowProperty.addPropertyChangeListener(this);
        enableInsightProperty.addPropertyChangeListener(this);

        // All four tool switches start enabled; loadData later overwrites them with the node's
        // values.
        enableDeltaProperty.setValue(true);
        enableCaseProperty.setValue(true);
        enableFlowProperty.setValue(true);
        enableInsightProperty.setValue(true);

        // Timeout accepts any non-negative int, from 0 up to Integer.MAX_VALUE.
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE,
                TIME_OUT_LABEL);

        useGridProperty = new BooleanPropertyImpl("usegrid", true,
                IntegrationNodeEditor.USE_GRID_LABEL);
        useGridProperty.addPropertyChangeListener(this);

        // Delta tolerance accepts any non-negative double up to Double.MAX_VALUE.
        deltaToleranceProperty = new DoublePropertyImpl("deltatolerance", 0d,
                Double.MAX_VALUE, DELTA_TOLERANCE_LABEL);
        powerFlowSshProperty = new BooleanXMLPropertyImpl("powerflowssh", POWERFLOW_SSH_LABEL, exaSshEditor);

        // All three categories share this path, so they are grouped under the same node type in
        // the property table.
        final String[] path = { "ExaNode" };

        final Category category = new Category(path, CATEGORY);
        final Category categoryEnableTools = new Category(path, CATEGORY_ENABLE_TOOLS);
        final Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(modelProperty);

        categoryEnableTools.addProperty(enableDeltaProperty);
        categoryEnableTools.addProperty(enableCaseProperty);
        categoryEnableTools.addProperty(enableFlowProperty);
        categoryEnableTools.addProperty(enableInsightProperty);
        
        categoryAdvanced.addProperty(timeoutProperty);
        categoryAdvanced.addProperty(useGridProperty);
        categoryAdvanced.addProperty(deltaToleranceProperty);
        categoryAdvanced.addProperty(powerFlowSshProperty);

        propertyPanel = new CategoryTable();
        // EXPAND_ALL opens every category; the collapse calls that follow then close only the
        // named ones, leaving the general and tool categories open.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(categoryEnableTools);
        propertyPanel.addCategory(categoryAdvanced);

        propertyPanel.collapseCategory(CATEGORY_ADVANCED);
        propertyPanel.collapseCategory(CATEGORY_WORK_SPACE);

        // The property table fills the head panel in both directions (fill BOTH, centred).
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // Toolbar order is edit model, parameter chooser, PowerFlow script, PowerInsight script,
        // then preferences.
        addActionToToolbar(editModelAction);
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(editPowerFlowScriptAction);
        addActionToToolbar(editPowerInsightScriptAction);
        addActionToToolbar(editPrefsAction);

    }

    /**
     * Copies node values into the properties after the base class has loaded its own data; the
     * model folder is set from the node's stored URI.
     */
    @Override
    protected void loadData() {
        super.loadData();
        final ExaNode node = getNode();

        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node
                .getDescription());
        modelProperty.setValueFromURI(node
                .getModelFolderPath());

        enableDeltaProperty.setValue(node.isDeltaEnabled());
        enableCaseProperty.setValue(node.isCaseEnabled());
        enableFlowProperty.setValue(node.isFlowEnabled());
        enableInsightProperty.setValue(node.isInsightEnabled());

        timeoutProperty.setValue(node
                .getTimeout());
        useGridProperty.setValue(node.useGrid());
        deltaToleranceProperty.setValue(node.getDeltaTolerance());

        powerFlowSshProperty.setValue(node.getPowerFlowSshOptions());
    }

    /**
     * Pushes property values into the node after the base class saves its part. A veto from
     * super.saveData stops the method before any Exa setting is written.
     */
    @Override
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();
        final ExaNode node = getNode();
        // Commits any cell still being edited in the table, so the values read below include the
        // user's latest input.
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setModelFolderPath(modelProperty.getURI());

        node.setDeltaEnabled(enableDeltaProperty.getValue());
        node.setCaseEnabled(enableCaseProperty.getValue());
        node.setFlowEnabled(enableFlowProperty.getValue());
        node.setInsightEnabled(enableInsightProperty.getValue());

        node.setTimeout(timeoutProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
        node.setDeltaTolerance(deltaToleranceProperty.getValue());

        node.setPowerFlowSshOptions(powerFlowSshProperty.getValue());
    }

    /**
     * Script actions start enabled according to the node's current flow and insight flags, so
     * getNode must already return a node when initJHead runs. The edit action starts disabled
     * until a valid model folder is seen.
     */
    protected void initActions() {
        editModelAction = new EditModelExaAction();
        editModelAction.setEnabled(false);
        editPrefsAction = new PreferencesAction(this, PREFERENCES_LABEL, ExaUtils.EXA_LABEL, ICON_PREF);

        editPowerFlowScriptAction = new EditPowerFlowScriptAction();
        editPowerFlowScriptAction.setEnabled(getNode().isFlowEnabled());
        editPowerInsightScriptAction = new EditPowerInsightScriptAction();
        editPowerInsightScriptAction.setEnabled(getNode().isInsightEnabled());
    }

    /**
     * Recomputes every dependent action from current property values instead of inspecting which
     * property fired, so the result is the same whatever the event source.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        editModelAction.setEnabled(isEditButtonEnabled());
        getParameterChooserAction().setEnabled(isParameterChooserButtonEnabled());
        editPowerFlowScriptAction.setEnabled(enableFlowProperty.getValue());
        editPowerInsightScriptAction.setEnabled(enableInsightProperty.getValue());
    }

    /**
     * True only when a model folder is chosen and exists as a directory on disk; a missing path or
     * a plain file gives false.
     */
    private boolean isEditButtonEnabled() {
        File file = modelProperty.getValue();
        return (file != null && file.isDirectory());
    }

    /**
     * Binds the editor to the given workflow editor and graph node before returning actions, so
     * the returned actions act on that node. Only three actions are offered here, without the
     * script actions.
     */
    @Override
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        configureEditor(workflowEditor, gnode);
        return new Action[] { editModelAction, getParameterChooserAction(),
                editPrefsAction};
    }

    /**
     * Uses the same test as isEditButtonEnabled: the parameter chooser needs an existing model
     * directory.
     */
    @Override
    public boolean isParameterChooserButtonEnabled() {
        File file = modelProperty.getValue();
        return (file != null && file.isDirectory());
    }

    @Override
    public void refreshAfterIntrospection() {
        refreshActions();
    }

    /**
     * Lazily creates a single decorator per editor; later calls return the same instance.
     */
    @Override
    public ParameterChooserDecorator getDecorator() {
        if( parameterChooserDecorator == null ) {
            parameterChooserDecorator = new ExaParameterChooser();
        }
        return parameterChooserDecorator;
    }

    /**
     * exeAppPath and modelPath are shared by the three button listeners of one dialog. Each click
     * resets both before use, so an earlier click never leaks into a later one.
     */
    private class EditModelExaAction extends AbstractAction {
        private String exeAppPath;
        private String modelPath;
        public EditModelExaAction() {
            super(EDIT_LABEL, ICON_EDIT);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                // Saves first so the node reflects the current edits before any tool is launched;
                // a veto lands in the outer catch and no dialog appears.
                saveData();

                JPanel panel=new JPanel();
                // One row of three equal cells, one for each tool button.
                panel.setLayout(new GridLayout(1, 3));

                JButton deltaButton =
                        new JButton(POWERDELTA_BUTTON_LABEL, ICON_DELTA);
                JButton caseButton =
                        new JButton(POWERCASE_BUTTON_LABEL, ICON_FLOW);
                JButton insightButton =
                        new JButton(POWERINSIGHT_BUTTON_LABEL, ICON_INSIGHT);

                // Each listener catches its own failures, so a launch error shows a warning dialog
                // without closing the tool chooser.
                deltaButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // On Windows the EXE lives in the parent of the path ExaUtils returns;
                            // on other systems the script is placed directly under that path.
                            if (ShellEnvironment.isWindowsSystem()) {
                                exeAppPath = ExaUtils.getPowerDelta().getParent()
                                        + File.separator + POWERDELTA_EXE;
                            } else {
                                exeAppPath = ExaUtils.getPowerDelta()
                                        + File.separator + POWERDELTA_SH;
                            }

                            // Restarts from the folder text each time, because findModelFile
                            // appends a file name to modelPath.
                            modelPath = modelProperty.getValueAsText();
                            findModelFile(DELTA_MODEL_FILE_EXTENSION);
                            editModel(exeAppPath, modelPath); 
                        } catch (Exception ex) {
                            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
                            JOptionPane.showMessageDialog(
                                    SwingUtils.actionEventInvoker(e), ex.toString(),
                                    EXA_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });

                // Same flow as the delta button, with the case launcher and the case model
                // extension.
                caseButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            if (ShellEnvironment.isWindowsSystem()) {
                                exeAppPath = ExaUtils.getPowerCase().getParent()
                                        + File.separator + POWERCASE_EXE;
                            } else {
                                exeAppPath =  ExaUtils.getPowerCase()
                                        + File.separator + POWERCASE_SH;
                            }

                            modelPath = modelProperty.getValueAsText();
                            findModelFile(CASE_MODEL_FILE_EXTENSION);
                            editModel(exeAppPath, modelPath); 
                        } catch (Exception ex) {
                            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
                            JOptionPane.showMessageDialog(
                                    SwingUtils.actionEventInvoker(e), ex.toString(),
                                    EXA_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });

                // Same flow as the delta button, with the insight launcher and the insight model
                // extension.
                insightButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            if (ShellEnvironment.isWindowsSystem()) {
                                exeAppPath = ExaUtils.getPowerInsight().getParent()
                                        + File.separator + POWERINSIGHT_EXE;
                            } else {
                                exeAppPath = ExaUtils.getPowerInsight()
                                        + File.separator + POWERINSIGHT_SH;
                            }

                            modelPath = modelProperty.getValueAsText();
                            findModelFile(INSIGHT_MODEL_FILE_EXTENSION);
                            editModel(exeAppPath, modelPath);
                        } catch (Exception ex) {
                            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
                            JOptionPane.showMessageDialog(
                                    SwingUtils.actionEventInvoker(e), ex.toString(),
                                    EXA_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
                // The custom buttons serve as the dialog's options; each tool is launched by its
                // own listener, and the value returned by the dialog is not used.
                Object button[] = {deltaButton, caseButton, insightButton};

                // An empty ImageIcon has no size, so it takes the place of the default information
                // icon.
                JOptionPane.showOptionDialog(
                        SwingUtils.actionEventInvoker(evt),
                        SELECT_EXA_TOOL_MESSAGE,
                        SELECT_EXA_TOOL_LABEL,
                        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                        new ImageIcon(), button, null);

            } catch (Exception ex) {
                // Reached by failures outside the button listeners, such as a veto from saveData;
                // it is logged as SEVERE and shown with the exception text.
                LOGGER.log(Level.SEVERE, EXA_START_ERROR_LABEL, ex);

                JOptionPane.showMessageDialog(
                        SwingUtils.actionEventInvoker(evt), ex.toString(),
                        EXA_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Changes modelPath from the folder to a file inside it whose name ends with the given
         * extension. For example, folder "/m" holding "a.frm" gives "/m/a.frm" for ".frm". If
         * nothing matches, modelPath stays the folder path. If the path is not a readable
         * directory, list() returns null and the loop throws. The button listener catches this,
         * logs it and shows an error dialog.
         */
        private void findModelFile(String modelFileExtension) {
            File modelDirectory = new File(modelPath);
            String[] children = modelDirectory.list();
            // The first matching name wins; File.list gives no order guarantee, so with several
            // matching files the chosen one is not fixed.
            for (String child : children) {
                if (child.endsWith(modelFileExtension)){
                    modelPath = modelPath + File.separator + child;
                    break;
                }
            }
        }

        /**
         * Each launch gets its own temp directory under the node's temp dir, named with the prefix
         * "edit", which becomes the process working directory. The modelPath parameter shadows the
         * field of the same name.
         */
        private void editModel(String exeAppPath, String modelPath) throws Exception {
            File tempDir = IOUtils.createTempDir(getNode().getTempDir(), "edit", true);

            // The driver script is rewritten before every launch, so it always matches the bundled
            // resource.
            File driver = createEditDriver();
            ProcessBuilderFactory factory = new DefaultProcessBuilderFactory();
            IProcessBuilder pb = factory.newProcessBuilder();
            pb.directory(tempDir);
            setEditDocumentArg(pb, driver, exeAppPath, modelPath);
            pb.startExt(null, null);
        }

        /**
         * Copies the platform's driver resource into the node's driver file, overwriting it, then
         * marks it executable. Passing false as ownerOnly grants execute permission to all users,
         * not only the owner.
         */
        public File createEditDriver() throws Exception {
            File driverFile = getNode().getDriverFile();
            if (ShellEnvironment.isWindowsSystem()) {
                IOUtils.binFileFromInputStream(ExaNodeManager.CLASS_LOADER
                        .getResourceAsStream(ExaNode.EDIT_WIN_EXA), driverFile);
            } else {
                IOUtils.binFileFromInputStream(ExaNodeManager.CLASS_LOADER
                        .getResourceAsStream(ExaNode.EDIT_UNIX_EXA), driverFile);
            }
            boolean result = driverFile.setExecutable(true, false);
            // setExecutable returns false when permissions cannot be changed; this becomes an
            // IOException naming the file, shown by the caller's error dialog.
            if (!result) {
                throw new IOException(CHANGE_ACCESS_PERMISSIONS_ERROR + ": " +
                        driverFile.getAbsolutePath());
            }
            return driverFile;
        }

        /**
         * The launcher and model paths reach the driver only through the APP_EXE and APP_MODEL
         * environment variables; the command line holds just the driver's canonical path.
         */
        private void setEditDocumentArg(IProcessBuilder pb, File driver, String exeAppPath,
                String modelPath) throws Exception {
            pb.environment().put("APP_EXE", exeAppPath);
            pb.environment().put("APP_MODEL", modelPath);
            pb.command().add(driver.getCanonicalPath());
        }
    }

    /**
     * Opens the PowerFlow variables dialog for the current node, backed by the node's user data
     * directory; a new manager is built on every click and replaces the stored one.
     */
    private class EditPowerFlowScriptAction extends AbstractAction {
        ExaFlowVariablesManager scriptEditor;
        public EditPowerFlowScriptAction() {
            super(EDIT_POWERFLOW_SCRIPT_LABEL, ICON_EDIT_POWERFLOW_SCRIPT);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // The component that fired the event is both the dialog's owner and its position
            // reference.
            final Component parent = SwingUtils.actionEventInvoker(evt);
            scriptEditor = new ExaFlowVariablesManager(parent, EDIT_POWERFLOW_TITLE, getNode(),
                    getNode().getUsrDataDir());
            scriptEditor.showDialog(parent);
        }
    }

    /**
     * Same as the PowerFlow action, but for PowerInsight variables; enabled only while the insight
     * tool is switched on.
     */
    private class EditPowerInsightScriptAction extends AbstractAction {
        ExaInsightVariablesManager scriptEditor;
        public EditPowerInsightScriptAction() {
            super(EDIT_POWERINSIGHT_SCRIPT_LABEL, ICON_EDIT_POWERINSIGHT_SCRIPT);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            final Component parent = SwingUtils.actionEventInvoker(evt);
            scriptEditor = new ExaInsightVariablesManager(parent, EDIT_POWERINSIGHT_TITLE, getNode(),
                    getNode().getUsrDataDir());
            scriptEditor.showDialog(parent);
        }
    }

}
