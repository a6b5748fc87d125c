/*
 * Edits a WB workflow node through a property table. Name, description and project go in the main
 * category; timeout, grid use, before and after Python macros and project storage go in a
 * collapsed advanced category. loadData copies node values into these properties and saveData
 * writes them back. The toolbar holds four actions: editing the project in an external launcher,
 * the parameter chooser, a test action and preferences. The edit and parameter chooser buttons are
 * enabled only while the project property points to a readable regular file. Everything is built
 * in initJHead, which must run before loadData, saveData or propertyChange use the fields.
 */
package it.velrotix.integration.wb.workflow.gui.swing;

import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.wb.WBUtils;
import it.velrotix.integration.wb.workflow.WBNode;
import it.velrotix.integration.wb.workflow.library.WBNodeManager;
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
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * 
 * Node editor for WB node
 *
 */
public class WBGNodeEditor extends IntegrationNodeEditor<WBNode> implements PropertyChangeListener {

    private static final String HELP_PAGE =  
        WBNodeManager.getString("wb.help"); //$NON-NLS-1$

    private static final String CATEGORY =  
        WBNodeManager.getString("wb.label.title"); //$NON-NLS-1$
    
    private static final String NAME_LABEL =  
        WBNodeManager.getString("wb.label.name"); //$NON-NLS-1$

    private static final String PROJECT_LABEL =  
        WBNodeManager.getString("wb.label.project"); //$NON-NLS-1$

    private static final String CATEGORY_ADVANCED =  
        WBNodeManager.getString("wb.label.title.advanced"); //$NON-NLS-1$
    
    private static final String CATEGORY_WORK_SPACE =
        WBNodeManager.getString("wb.label.work.space.title"); //$NON-NLS-1$
    
    private static final String RELATIVE_LABEL =  
        WBNodeManager.getString("wb.label.project.relative"); //$NON-NLS-1$
    
    private static final String STORE_PROJECT_LABEL =  
        WBNodeManager.getString("wb.label.project.save"); //$NON-NLS-1$
    
    private static final String TIMEOUT_LABEL =  
        WBNodeManager.getString("wb.label.timeout"); //$NON-NLS-1$
    
    private static final String MACRO_BEFORE_LABEL =  
        WBNodeManager.getString("wb.label.macro.before"); //$NON-NLS-1$
    
    private static final String MACRO_AFTER_LABEL =  
        WBNodeManager.getString("wb.label.macro.after"); //$NON-NLS-1$
    
    private static final String EDIT_LABEL =  
        WBNodeManager.getString("wb.label.project.edit"); //$NON-NLS-1$
    
    private static final String WORKBENCH_PREFERENCES_LABEL =  
        WBNodeManager.getString("wb.label.preferences"); //$NON-NLS-1$

    private static final String WORKBENCH_START_ERROR_LABEL =  
        WBNodeManager.getString("wb.error.start"); //$NON-NLS-1$
    
    private static final String CHECK_WORKBENCH_VERSION_LABEL =
        WBNode.CHECK_WORKBENCH_VERSION_LABEL;
    
    public static final Icon ICON_EDIT =
        WBNodeManager.getIcon("wb.icon.edit.24");
    
    public static final Icon ICON_PREF =
        WBNodeManager.getIcon("wb.icon.pref.24");
    
    private static final String TEST_CONFIG =
        WBNodeManager.getString("wb.label.test.config");
    
    private static final Icon ICON_TEST = WBNodeManager
            .getIcon("wb.icon.test.24");

    /**
     * String property field for model name
     */
    // bean properties
    private StringPropertyImpl nameProperty;

    private StringPropertyImpl descriptionProperty;

    private NodeFileProperty projectProperty;
    
    private BooleanPropertyImpl storeProjectProperty;
    
    private IntPropertyImpl timeoutProperty;
    
    private NodeFileProperty macroBeforeProperty;
    
    private NodeFileProperty macroAfterProperty;
    
    // table property Editor
    private CategoryTable propertyPanel;
    
    private Action editPrjAction;

    private Action testAction;

    private Action preferencesAction;
    
    /**
     * Replaced in initJHead by an instance built with an extra true argument, so this one is only
     * used before the head is initialized.
     */
    private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);
    

    /**
     * The help page key is resolved once from WBNodeManager and handed to the base editor.
     */
    public WBGNodeEditor() {   
        super(HELP_PAGE);
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return CATEGORY;
    }

    /**
     * Initialize the actions
     */
    protected void initActions() {
        // The edit action starts disabled; refreshActions and propertyChange enable it once the
        // project property names a readable file.
        editPrjAction = new EditPrjAction();
        editPrjAction.setEnabled(false);
        
        testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
        preferencesAction = new PreferencesAction(this,
                WORKBENCH_PREFERENCES_LABEL, WBUtils.WORKBENCH_LABEL,
                ICON_PREF);
        preferencesAction.setEnabled(true);
    }
    
    /**
     * Registered only on the project property, so it runs whenever the chosen project file
     * changes. It relies on editPrjAction already existing.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        refreshActions();
        editPrjAction.setEnabled(isEditButtonEnabled());
    }
    
    /**
     * {@inheritDoc}
     */
    protected void initJHead() {
        super.initJHead();
        getHead().setLayout(new GridBagLayout());

        // Actions must exist before the project property gets this editor as listener, because a
        // change event calls propertyChange, which uses editPrjAction.
        initActions();
        
        // Both categories share the same path and are told apart by their titles.
        final String[] path = { "wbNode" }; //$NON-NLS-1$
        final Category category = new Category(path, CATEGORY);
        final Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
        
        this.nameProperty = 
            new StringPropertyImpl("name", NAME_LABEL); //$NON-NLS-1$
        this.descriptionProperty =
            new StringPropertyImpl("description", DESCRIPTION_LABEL); //$NON-NLS-1$
        this.projectProperty = new NodeFileProperty(this, "project", PROJECT_LABEL);
        this.projectProperty.addPropertyChangeListener(this);
        // Timeout accepts any value from 0 up to Integer.MAX_VALUE.
        this.timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
        this.useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
        this.macroBeforeProperty = new NodeFileProperty(this, "macrobefore", MACRO_BEFORE_LABEL, true, true);
        this.macroAfterProperty = new NodeFileProperty(this, "macroafter", MACRO_AFTER_LABEL, true, true);
        this.storeProjectProperty = new BooleanPropertyImpl("storeindir", STORE_PROJECT_LABEL);
        
        this.descriptionProperty.setEditor(new TextPropertyEditor());
        this.descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        
        // The project only accepts the WB project format, while both macro properties only accept
        // Python files.
        this.projectProperty.setAcceptedFormats(new FileFormat[] { WBNodeManager.WB_PROJECT_FORMAT });
        macroBeforeProperty.setAcceptedFormats(new FileFormat[] { WBNodeManager.PYTHON_FORMAT });
        macroAfterProperty.setAcceptedFormats(new FileFormat[] { WBNodeManager.PYTHON_FORMAT });
        

        category.addProperty(this.nameProperty);
        category.addProperty(this.descriptionProperty);
        category.addProperty(this.projectProperty);
        
        categoryAdvanced.addProperty(this.timeoutProperty);
        categoryAdvanced.addProperty(this.useGridProperty);
        categoryAdvanced.addProperty(this.macroBeforeProperty);
        categoryAdvanced.addProperty(this.macroAfterProperty);
        categoryAdvanced.addProperty(this.storeProjectProperty);
        
        this.propertyPanel = new CategoryTable();
        this.propertyPanel
                .setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        this.propertyPanel.addCategory(category);
        this.propertyPanel.addCategory(categoryAdvanced);
        // The advanced category is collapsed by its title, so the main category is the only one
        // shown open at first.
        this.propertyPanel.collapseCategory(CATEGORY_ADVANCED);
        this.propertyPanel.collapseCategory(CATEGORY_WORK_SPACE);
        
        UIComponent.constrain(getHead(), this.propertyPanel, 0, 1, 1, 1, 1,
                1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);
        
        // Toolbar order is edit, parameter chooser, test, preferences.
        addActionToToolbar(editPrjAction);
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(testAction);
        addActionToToolbar(preferencesAction);
    }

    /**
     * Binds this editor to the given workflow editor and node first, then returns the same action
     * instances the toolbar uses, so their enabled state stays shared.
     */
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        configureEditor(workflowEditor, gnode);
        return new Action[] {editPrjAction, testAction, preferencesAction};
    }

    /**
     * Load the value of the attribute in the UI component
     */
    protected void loadData() {
        super.loadData();
        final WBNode node = getNode();

        // Project and macro files are kept on the node as URIs and converted back to files by
        // setValueFromURI.
        this.nameProperty.setValue(node.getName());
        this.projectProperty.setValueFromURI(node.getProjectFile());
        this.descriptionProperty.setValue(node.getDescription());
        this.storeProjectProperty.setValue(node.isStoreProject());
        this.timeoutProperty.setValue(node.getTimeout());
        this.useGridProperty.setValue(node.useGrid());
        this.macroBeforeProperty.setValueFromURI(node.getMacroBefore());
        this.macroAfterProperty.setValueFromURI(node.getMacroAfter());
        
        // Recomputes the edit button's state for the project that was just loaded.
        refreshActions();
    }

    /**
     * {@inheritDoc}
     */
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();
        WBNode node = getNode();
        
        // Ends any cell edit still in progress so a value being typed is committed before the
        // properties are read; otherwise that value would not be saved.
        this.propertyPanel.stopEditing();

        node.setName(this.nameProperty.getValue());
        node.setDescription(this.descriptionProperty.getValue());
        // File properties are written back as URIs, matching what loadData reads with
        // setValueFromURI.
        node.setProject(this.projectProperty.getURI());
        node.setStoreProject(this.storeProjectProperty.getValue());
        node.setTimeout(this.timeoutProperty.getValue());
        node.setMacroBefore(macroBeforeProperty.getURI());
        node.setMacroAfter(macroAfterProperty.getURI());
        node.setUseGrid(useGridProperty.getValue());
    }
    
    /**
     * A null value, meaning no project chosen, a missing file, a directory or an unreadable file
     * all disable editing.
     */
    private boolean isEditButtonEnabled() {
        File file = projectProperty.getValue();
        return (file != null && file.exists() && !file.isDirectory() && file.canRead());
    }

    /**
     * The parameter chooser uses the same rule, since it also needs a readable project file.
     */
    public boolean isParameterChooserButtonEnabled() {
        return isEditButtonEnabled();
    }
    
    private class EditPrjAction extends AbstractAction {
        
        /**
         * Constructor.
         */
        public EditPrjAction() {
            super(EDIT_LABEL, ICON_EDIT);
        }

        /**
         * Saving first stores the current form values on the node before the launcher starts. Any
         * Throwable, including I/O errors from path resolution, is shown in an error dialog
         * together with the workbench version hint.
         */
        public void actionPerformed(ActionEvent evt) {
            try {
                saveData();
                editPrj();
            } catch (Throwable ex) {
                JOptionPane.showMessageDialog(
                        SwingUtils.actionEventInvoker(evt),
                        ex.toString() + "\n" + CHECK_WORKBENCH_VERSION_LABEL,
                        WORKBENCH_START_ERROR_LABEL,
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * A new temporary directory under the node's temp dir becomes the launcher's working
         * directory. The project path comes from the form property rather than the node. The
         * process is started through NativeProcess with null for its last two arguments.
         */
        private void editPrj() throws Exception {
            WBNode node = getNode();
            File conf = IOUtils
                    .createTempDir(node.getTempDir(), "edit", true); //$NON-NLS-1$
            
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(conf);
            pb.command(getCommands(WBGNodeEditor.this.projectProperty.getValue()));
            
            new NativeProcess(pb, null, null);
        }
        
        /**
         * Builds the command from the installation directory in the node preferences. For an
         * install dir of C:\WB on Windows the result is C:\WB\Framework\bin\win64\runwb2.bat -F
         * followed by the project path. On other systems the script is runwb2 under Linux64.
         */
        private List<String> getCommands(File projectFile) throws Exception {
            File executableDir = new File(WBNodeManager.getNodePreferences().getInstallDir(), "Framework" + File.separator + "bin");
            
            File executableFile = null;
            if (ShellEnvironment.isWindowsSystem()) {
                executableDir = new File(executableDir, "win64");
                
                // If the 64-bit folder is missing, its sibling win32 is used instead.
                if ( !executableDir.exists() ) {
                    executableDir = new File(executableDir.getParentFile(), "win32");
                }
                
                executableFile = new File(executableDir, "runwb2.bat");
            }
            else {                
                executableDir = new File(executableDir, "Linux64");

                if ( !executableDir.exists() ) {
                    // The same fallback on non-Windows systems, from Linux64 to Linux32.
                    executableDir = new File(executableDir.getParentFile(), "Linux32");
                }
                
                executableFile = new File(executableDir, "runwb2");
            }

            List<String> commandList = new ArrayList<String>();
            // Canonical paths can throw an IOException, which propagates to actionPerformed and
            // ends up in the error dialog.
            commandList.add(executableFile.getCanonicalPath());
            commandList.add("-F");
            commandList.add(projectFile.getCanonicalPath());
            
            return commandList;
        }
    }
    
    /**
     * Adds the edit button's enabled check to the base refresh, so loadData and property changes
     * both update it.
     */
    @Override
    protected void refreshActions() {
        super.refreshActions();
        editPrjAction.setEnabled(isEditButtonEnabled());
    }

    public void refreshAfterIntrospection() {
    }
    
    private WBParameterChooser parChoDecorator;

    /**
     * Created lazily on first request and reused afterwards, so every caller gets the same
     * decorator.
     */
    public ParameterChooserDecorator getDecorator() {
        if (parChoDecorator == null) {
            parChoDecorator = new WBParameterChooser();
        }
        return parChoDecorator;
    }
}
