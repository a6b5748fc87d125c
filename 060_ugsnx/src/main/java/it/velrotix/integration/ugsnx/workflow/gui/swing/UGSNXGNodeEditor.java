/*
 * Edits a UGSNX workflow node through a Swing property table and lets the user open its part file
 * in NX. initJHead builds the properties, groups them into five categories and adds toolbar
 * actions. loadData copies node fields into the properties, and saveData copies them back. Because
 * the properties are created in initJHead, it must run before either of those. propertyChange
 * enables or locks dependent properties when the part file, skip-solver or use-grid value changes.
 * The edit action saves first, then starts ugs_router.exe from UGII_ROOT_DIR in a fresh temporary
 * directory.
 */
package it.velrotix.integration.ugsnx.workflow.gui.swing;

import it.velrotix.integration.ugsnx.UGSNXUtils;
import it.velrotix.integration.ugsnx.workflow.UGSNXNode;
import it.velrotix.integration.ugsnx.workflow.library.UGSNXNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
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

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Owns one property object per editable node field and listens to three of them: part, use-grid
 * and skip-solver.
 */
public class UGSNXGNodeEditor extends IntegrationNodeEditor<UGSNXNode> 
        implements PropertyChangeListener {

    
    /**
     * Used both as the editor title returned by getTitle and as the label of the main category.
     */
    private static final String CATEGORY = UGSNXNodeManager.getString("ugsnx.label.prop.title");
    private static final String CATEGORY_WORK_SPACE = UGSNXNodeManager.getString("ugsnx.label.work.space.title");
    private static final String CATEGORY_ADVANCED = UGSNXNodeManager.getString("ugsnx.label.adv.title");
    private static final String CATEGORY_CAD_EXPORTS = UGSNXNodeManager.getString("ugsnx.label.export.cad");
    private static final String CATEGORY_CAE_SIMULATION = UGSNXNodeManager.getString("ugsnx.label.cae.title");
    

    private static final String NAME_LABEL = UGSNXNodeManager.getString("ugsnx.label.name");
    private static final String DESCRIPTION_LABEL = UGSNXNodeManager.getString("ugsnx.label.description");
    private static final String PART_LABEL = UGSNXNodeManager.getString("ugsnx.label.part");
    private static final String STORE_PART_LABEL = UGSNXNodeManager.getString("ugsnx.label.storeindir");
    private static final String TIME_OUT_LABEL = UGSNXNodeManager.getString("ugsnx.label.timeout");
    private static final String EDIT_LABEL = UGSNXNodeManager.getString("ugsnx.label.editpart");
    private static final String PREFERENCES_LABEL = UGSNXNodeManager.getString("ugsnx.label.preferences");
    private static final String EXPORT_IGES_LABEL = UGSNXNodeManager.getString("ugsnx.label.export.iges");
    private static final String EXPORT_STEP203_LABEL = UGSNXNodeManager.getString("ugsnx.label.export.step203");
    private static final String EXPORT_STEP214_LABEL = UGSNXNodeManager.getString("ugsnx.label.export.step214");
    private static final String EXPORT_DXF_LABEL = UGSNXNodeManager.getString("ugsnx.label.export.dxf");
    private static final String EXPORT_DWG_LABEL = UGSNXNodeManager.getString("ugsnx.label.export.dwg");
    private static final String EXPORT_CATIA_LABEL = UGSNXNodeManager.getString("ugsnx.label.export.catia");
    private static final String EXPORT_PARASOLID_LABEL = UGSNXNodeManager.getString("ugsnx.label.export.parasolid");
    
    private static final String HELP_PAGE = UGSNXNodeManager.getString("ugsnx.help");

    private static final String NX_START_ERROR_LABEL = UGSNXNodeManager.getString("ugsnx.error.start");
    private static final String CANNOT_FIND_PROGRAM_LABEL = UGSNXNodeManager.getString("ugsnx.error.program");
    private static final String CANNOT_FIND_UGII_ROOT_DIR_LABEL = UGSNXNodeManager.getString("ugsnx.error.ugii.dir");
    private static final String CHECK_UGII_ROOT_DIR_LABEL = UGSNXNodeManager.getString("ugsnx.error.ugii.check");
    
    private static final String TEST_CONFIG = UGSNXNodeManager.getString("ugsnx.label.test.config");
    public static final Icon ICON_TEST = UGSNXNodeManager.getIcon("ugsnx.icon.test.24");
    public static final Icon ICON_EDIT = UGSNXNodeManager.getIcon("ugsnx.icon.edit.24");
    public static final Icon ICON_PREF = UGSNXNodeManager.getIcon("ugsnx.icon.pref.24");
    
    private static final String SOLVE_ONLY_ACTIVE_SOLUTION_LABEL = UGSNXNodeManager.getString("ugsnx.label.solve.only.active.solution");
    private static final String SKIP_SOLVER_EXECUTION_LABEL = UGSNXNodeManager.getString("ugsnx.label.skip.solver.execution");

    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty partProperty;
    private BooleanPropertyImpl storePartProperty;
    private IntPropertyImpl timeoutProperty;
    private BooleanPropertyImpl exportIGESProperty;
    private BooleanPropertyImpl exportSTEP203Property;
    private BooleanPropertyImpl exportSTEP214Property;
    private BooleanPropertyImpl exportCATIAProperty;
    private BooleanPropertyImpl exportDXFProperty;
    private BooleanPropertyImpl exportDWGProperty;
    private BooleanPropertyImpl exportParasolidProperty;
    
    private CategoryTable propertyPanel;

    private Action editPartAction;
    private Action editPrefsAction;
    
    private Action testAction;
    /**
     * Non-null from construction. initJHead replaces it with an instance whose default is true and
     * which this editor listens to.
     */
    private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl(
            "usegrid", USE_GRID_LABEL);
    
    private BooleanPropertyImpl solveOnlyActiveSolutionProperty;
    private BooleanPropertyImpl skipSolverProperty;
    
    /**
     * Created on first call to getDecorator and then reused for the life of this editor.
     */
    private UGSNXParameterChooser parChoDecorator;


    public UGSNXGNodeEditor() {
        super(HELP_PAGE);
    }

    public String getTitle() {
        return CATEGORY;
    }

    /**
     * The property fields are assigned here, so loadData, saveData and propertyChange depend on
     * this having run.
     */
    protected void initJHead() {
        super.initJHead();
        getHead().setLayout(new GridBagLayout());

        initActions();

        nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        // The part property accepts only part and simulation formats. Its change events drive the
        // simulation-specific enabling in propertyChange.
        partProperty = new NodeFileProperty(this, "part", PART_LABEL, true);
        partProperty.setAcceptedFormats(
                new FileFormat[] 
                                { UGSNXNodeManager.UGSNX_PART_FORMAT,
                  UGSNXNodeManager.UGSNX_SIM_FORMAT});
        partProperty.addPropertyChangeListener(this);
        storePartProperty =  new BooleanPropertyImpl(
                "storepart", STORE_PART_LABEL);
        // Any non-negative int is accepted as the timeout, from 0 up to Integer.MAX_VALUE.
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIME_OUT_LABEL);
        useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
        useGridProperty.addPropertyChangeListener(this);
        exportIGESProperty = new BooleanPropertyImpl("exportiges", EXPORT_IGES_LABEL);
        exportSTEP203Property = new BooleanPropertyImpl("exportstep203", EXPORT_STEP203_LABEL);
        exportSTEP214Property = new BooleanPropertyImpl("exportstep214", EXPORT_STEP214_LABEL);
        exportDXFProperty = new BooleanPropertyImpl("exportdxf", EXPORT_DXF_LABEL);
        exportDWGProperty = new BooleanPropertyImpl("exportdwg", EXPORT_DWG_LABEL);
        exportCATIAProperty = new BooleanPropertyImpl("exportcatia", EXPORT_CATIA_LABEL);
        exportParasolidProperty = new BooleanPropertyImpl("exportparasolid", EXPORT_PARASOLID_LABEL);
        
        solveOnlyActiveSolutionProperty = new BooleanPropertyImpl("onlyActive", SOLVE_ONLY_ACTIVE_SOLUTION_LABEL);
        skipSolverProperty = new BooleanPropertyImpl("skipSolver", SKIP_SOLVER_EXECUTION_LABEL);
        skipSolverProperty.addPropertyChangeListener(this);
                
        // All five categories share this path and differ only by title; collapseCategory below
        // finds them by that title.
        String[] path = new String[] { "ugsnxNode" };
        Category category = new Category(path, CATEGORY);
        Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
        Category categoryWorkSpace = new Category(path, CATEGORY_WORK_SPACE);
        Category categoryCADExports = new Category(path, CATEGORY_CAD_EXPORTS);
        Category categoryCAESimulation = new Category(path, CATEGORY_CAE_SIMULATION);
        
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(partProperty);
        
        categoryAdvanced.addProperty(timeoutProperty);
        categoryAdvanced.addProperty(storePartProperty);
        categoryAdvanced.addProperty(useGridProperty);
        
        categoryCADExports.addProperty(exportIGESProperty);
        categoryCADExports.addProperty(exportSTEP203Property);
        categoryCADExports.addProperty(exportSTEP214Property);
        categoryCADExports.addProperty(exportDXFProperty);
        categoryCADExports.addProperty(exportDWGProperty);
        categoryCADExports.addProperty(exportCATIAProperty);
        categoryCADExports.addProperty(exportParasolidProperty);

        categoryCAESimulation.addProperty(skipSolverProperty);
        categoryCAESimulation.addProperty(solveOnlyActiveSolutionProperty);
        
        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(categoryAdvanced);
        // No properties are added to the work space category here.
        propertyPanel.addCategory(categoryWorkSpace);
        propertyPanel.addCategory(categoryCADExports);
        propertyPanel.addCategory(categoryCAESimulation);

        // After EXPAND_ALL, collapsing these three leaves only the main and CAE simulation
        // categories open.
        propertyPanel.collapseCategory(CATEGORY_ADVANCED);
        propertyPanel.collapseCategory(CATEGORY_WORK_SPACE);
        propertyPanel.collapseCategory(CATEGORY_CAD_EXPORTS);

        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 
                1, 1, 
                1, 1, 
                1, 10, 8);
        
        addActionToToolbar(editPartAction);
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(editPrefsAction);
    }


    /**
     * The fields are copied in the same order saveData writes them back. refreshActions runs last
     * so the edit button reflects the loaded part file.
     */
    protected void loadData() {
        super.loadData();
        UGSNXNode node = getNode();

        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        partProperty.setValueFromURI(node.getPartFile());
        storePartProperty.setValue(node.isStorePart());
        timeoutProperty.setValue(node.getTimeout());
        useGridProperty.setValue(node.useGrid());
        
        exportIGESProperty.setValue(node.isExportIGES());
        exportSTEP203Property.setValue(node.isExportSTEP203());
        exportSTEP214Property.setValue(node.isExportSTEP214());
        exportDXFProperty.setValue(node.isExportDXF());
        exportDWGProperty.setValue(node.isExportDWG());
        exportCATIAProperty.setValue(node.isExportCATIA());
        exportParasolidProperty.setValue(node.isExportParasolid());
        
        solveOnlyActiveSolutionProperty.setValue(node.isSolveOnlyActive());
        skipSolverProperty.setValue(node.isSkipSolver());
        
        refreshActions();
    }


    /**
     * Ends any active cell edit in the table before the property values are read into the node.
     */
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();
        UGSNXNode node = getNode();
        propertyPanel.stopEditing();

        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setPartFile(partProperty.getURI());
        node.setStorePart(storePartProperty.getValue());
        node.setTimeout(timeoutProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
                
        node.setExportIGES(exportIGESProperty.getValue());
        node.setExportSTEP203(exportSTEP203Property.getValue());
        node.setExportSTEP214(exportSTEP214Property.getValue());
        node.setExportDXF(exportDXFProperty.getValue());
        node.setExportDWG(exportDWGProperty.getValue());
        node.setExportCATIA(exportCATIAProperty.getValue());
        node.setExportParasolid(exportParasolidProperty.getValue());
        
        node.setSolveOnlyActive(solveOnlyActiveSolutionProperty.getValue());
        node.setSkipSolver(skipSolverProperty.getValue());
    }


    /**
     * The edit action starts disabled until refreshActions evaluates the part file. Preferences
     * are enabled only on Windows. testAction is not put on the toolbar and is offered only
     * through getActions.
     */
    protected void initActions() {
        editPartAction = new EditPartAction();
        editPartAction.setEnabled(false);
        editPrefsAction = new PreferencesAction(this, PREFERENCES_LABEL,
                UGSNXUtils.UGSNX_LABEL, ICON_PREF);
        if (ShellEnvironment.isWindowsSystem()) {
            editPrefsAction.setEnabled(true);
        } else {
            editPrefsAction.setEnabled(false);
        }
            
        testAction = new TestAction();
    }

    protected void refreshActions() {
        super.refreshActions();
        // Re-evaluated on load, on part changes, on use-grid changes and after introspection.
        editPartAction.setEnabled(isEditButtonEnabled());
    }


    /**
     * Exceptions from temp-directory creation or from setArg propagate to EditPartAction, which
     * reports them in a dialog.
     */
    private void editPart() throws Exception {
        // regenerate temporary directory
        File tempDir = IOUtils.createTempDir(getNode().getTempDir(), "edit", true);
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(tempDir);
        setArg(pb);
        new NativeProcess(pb, null, null);
    }


    /**
     * ProcessBuilder.environment() starts as a copy of the current process environment, so
     * UGII_ROOT_DIR is the inherited variable. For example, with UGII_ROOT_DIR=<root> the command
     * becomes <root>/ugs_router.exe -ug -use_file_dir <canonical part path>.
     */
    private void setArg(ProcessBuilder pb) throws Exception {
        Map<String, String> envVariables = pb.environment();
        String dirName = envVariables.get("UGII_ROOT_DIR");
        // Both the variable and the directory must exist; otherwise the else branch throws with
        // the value appended, which reads "null" when the variable is unset.
        if (dirName != null && new File(dirName).exists()) {
            File programFile = new File(dirName, "ugs_router.exe");
            if (programFile != null && programFile.exists()) {
                // Read from the property rather than the node, so the path used is whatever the
                // table currently holds.
                File partFile = partProperty.getValue();
                pb.command().add(programFile.getCanonicalPath());
                pb.command().add("-ug");
                pb.command().add("-use_file_dir");
                pb.command().add(partFile.getCanonicalPath());
            }else{
                throw new FileNotFoundException(CANNOT_FIND_PROGRAM_LABEL);
            }
        }else{
            throw new FileNotFoundException(CANNOT_FIND_UGII_ROOT_DIR_LABEL + ": " + dirName);
        }
    }


    /**
     * Requires Windows and a part path that is readable and not a directory. A path that does not
     * exist fails canRead and disables the button.
     */
    private boolean isEditButtonEnabled() {
        if (!ShellEnvironment.isWindowsSystem()) return false;
        File file = partProperty.getValue();
        return file != null && !file.isDirectory() && file.canRead();
    }


    /**
     * Only part, skip-solver and use-grid changes are handled; events from other sources fall
     * through with no effect.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getSource()==partProperty){
            refreshActions();
            // A simulation file forces store-part on and locks it. The skip-solver option becomes
            // available, and solve-only-active is offered only while the solver is not skipped.
            if(UGSNXNodeManager.isSimulationFile(partProperty.getValue())){
                storePartProperty.setValue(true);
                storePartProperty.setEnabled(false);
                skipSolverProperty.setEnabled(true);
                solveOnlyActiveSolutionProperty.setEnabled(!skipSolverProperty.getValue());
            } else {
                // For any other file, store-part is editable again and both CAE options are
                // locked. Their values are left as they are.
                storePartProperty.setEnabled(true);
                skipSolverProperty.setEnabled(false);
                solveOnlyActiveSolutionProperty.setEnabled(false);
            }
        } else if(evt.getSource()==skipSolverProperty){
            // Skipping the solver clears and locks solve-only-active. Un-skipping re-enables it
            // only when the current part is a simulation file.
            if(skipSolverProperty.getValue()){
                solveOnlyActiveSolutionProperty.setValue(false);
                solveOnlyActiveSolutionProperty.setEnabled(false);
            } else {
                solveOnlyActiveSolutionProperty.setEnabled(
                        UGSNXNodeManager.isSimulationFile(partProperty.getValue()));
            }
        } else if(evt.getSource()==useGridProperty){
            // useGridProperty is read by isParameterChooserButtonEnabled, so the actions are
            // refreshed to follow it.
            refreshActions();
        }
    }


    /**
     * configureEditor runs before the array is built. The test action is included here, unlike on
     * the toolbar.
     */
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        configureEditor(workflowEditor, gnode);
        return new Action[] { editPartAction, getParameterChooserAction(), editPrefsAction, testAction };
    }


    /**
     * Saving first writes the current table values to the node before NX is launched. Any
     * exception, including a veto from saveData, is shown in an error dialog that also asks the
     * user to check UGII_ROOT_DIR.
     */
    public class EditPartAction extends AbstractAction {

        public EditPartAction() {
            super(EDIT_LABEL, ICON_EDIT);
        }

        public void actionPerformed(ActionEvent evt) {
            try {
                saveData();
                editPart();
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(UGSNXGNodeEditor.this, ex.toString(), NX_START_ERROR_LABEL + "\n" + CHECK_UGII_ROOT_DIR_LABEL, 
                        JOptionPane.ERROR_MESSAGE);

            }
        }

    }

    /**
     * Passes the component that fired the event to the tester, which uses it as the parent of its
     * progress window.
     */
    private class TestAction extends AbstractAction {

        public TestAction() {
            super(TEST_CONFIG, ICON_TEST);
        }

        public void actionPerformed(ActionEvent e) {
            UGSNXTester tester = new UGSNXTester(SwingUtils.actionEventInvoker(e));
            tester.testConnection();
        }

    }

    /**
     * Re-runs the action refresh so enablement reflects the part file and grid setting after
     * introspection.
     */
    public void refreshAfterIntrospection() {
        refreshActions();
    }


    /**
     * Returns false early only when the grid system is not used and the OS is not Windows. For
     * example, on Linux with the grid in use, or on any Windows machine, the result depends on the
     * part file.
     */
    public boolean isParameterChooserButtonEnabled() {
        if(!this.getNode().useGridSystem(useGridProperty.getValue()) 
                && !ShellEnvironment.isWindowsSystem()) return false;
        // an introspectable asset is required
        File file = partProperty.getValue();
        // The same readable, non-directory file check as the edit button.
        return (file != null && !file.isDirectory() && file.canRead());
    }

    /**
     * Not synchronized; the lazy creation assumes calls come from one thread.
     */
    public ParameterChooserDecorator getDecorator() {
        if (parChoDecorator == null) {
            parChoDecorator = new UGSNXParameterChooser();
        }
        return parChoDecorator;
    }

}
