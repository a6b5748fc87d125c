/*
 * Shows and edits the settings of a CST workflow node in a collapsible property table, and adds
 * toolbar actions that open the project in the external CST program or edit the node's driver
 * file. initJHead must run before loadData or saveData, because it creates every property those
 * two methods read and write. loadData copies node fields into the properties, and saveData copies
 * them back. Both actions call saveData before they act. Choosing a project file enables the edit
 * actions and picks the application from the file's extension. Choosing an application replaces
 * the list of solvers offered.
 */
package it.velrotix.integration.cst.workflow.gui.swing;

import it.velrotix.integration.cst.CSTUtils;
import it.velrotix.integration.cst.workflow.CSTNode;
import it.velrotix.integration.cst.workflow.library.CSTNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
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

/**
 * Graphic editor for a CST node
 */
public class CSTGNodeEditor extends IntegrationNodeEditor<CSTNode> implements PropertyChangeListener {

    /**
     * Every label and icon below is looked up once, when the class loads, through CSTNodeManager's
     * resource lookup. The category titles also serve as the keys that collapseCategory uses to
     * find a category.
     */
    private static final String CATEGORY = CSTNodeManager.getString("cst.label.prop.title");
    private static final String CATEGORY_ADVANCED = CSTNodeManager.getString("cst.label.adv.title");
    private static final String CATEGORY_WORK_SPACE = CSTNodeManager.getString("cst.label.work.space.title");
    private static final String CATEGORY_EXPORT = CSTNodeManager.getString("cst.label.export");

    private static final String NAME_LABEL = CSTNodeManager.getString("cst.label.name");
    private static final String DESCRIPTION_LABEL = CSTNodeManager.getString("cst.label.description");
    private static final String PROJECT_LABEL = CSTNodeManager.getString("cst.label.project");
    private static final String MACRO_BEFORE_LABEL = CSTNodeManager.getString("cst.label.macrobefore");
    private static final String MACRO_AFTER_LABEL = CSTNodeManager.getString("cst.label.macroafter");
    private static final String APPLICATION_LABEL = CSTNodeManager.getString("cst.label.application");
    private static final String SOLVER_LABEL = CSTNodeManager.getString("cst.label.solver");
    private static final String TIME_OUT_LABEL = CSTNodeManager.getString("cst.label.timeout");
    private static final String EDIT_LABEL = CSTNodeManager.getString("cst.label.project.edit");
    private static final String PREFERENCES_LABEL = CSTNodeManager.getString("cst.label.preferences");
    private static final String EDIT_DRIVER_LABEL = CSTNodeManager.getString("cst.label.edit.driver");
    private static final String ERROR_DIALOG_TITLE = CSTNodeManager.getString("cst.label.dialog.error.title");
    private static final String DRIVER_EDITOR_TITLE = CSTNodeManager.getString("cst.label.editor.driver.title");
    private static final String EXPORT_IGES_LABEL = CSTNodeManager.getString("cst.label.export.iges");
    private static final String EXPORT_STL_LABEL = CSTNodeManager.getString("cst.label.export.stl");
    private static final String EXPORT_SAT_LABEL = CSTNodeManager.getString("cst.label.export.sat");
    private static final String EXPORT_DXF_LABEL = CSTNodeManager.getString("cst.label.export.dxf");
    private static final String SET_CWD = CSTNodeManager.getString("cst.label.set.cwd");
    private static final String SET_ID = CSTNodeManager.getString("cst.label.set.id");
    private static final String SET_USER = CSTNodeManager.getString("cst.label.set.user");
    private static final String SET_PRJ = CSTNodeManager.getString("cst.label.set.prj");
    private static final String HELP_PAGE = CSTNodeManager.getString("cst.help");
    private static final String START_ERROR_LABEL = CSTNodeManager.getString("cst.error.start");
    private static final String CANNOT_FIND_DRIVER_LABEL = CSTNodeManager.getString("cst.error.driver.file");
    private static final String DRIVER_NOT_VALID_LABEL = CSTNodeManager.getString("cst.error.driver.valid");
    private static final String CANNOT_FIND_PROGRAM_LABEL = CSTNodeManager.getString("cst.error.program.find");
    private static final String PROGRAM_START_ERROR_LABEL = CSTNodeManager.getString("cst.error.program.start");
    private static final String NONE_LABEL = CSTNodeManager.getString("cst.label.solver.none");
    private static final String TRANSIENT_LABEL = CSTNodeManager.getString("cst.label.solver.transient");
    private static final String FREQUENCY_DOMAIN_LABEL = CSTNodeManager.getString("cst.label.solver.fd");
    private static final String EIGENMODE_AKS_LABEL = CSTNodeManager.getString("cst.label.solver.aks");
    private static final String EIGENMODE_JDM_LABEL = CSTNodeManager.getString("cst.label.solver.jdm");
    private static final String INTEGRAL_EQUATIONS_LABEL = CSTNodeManager.getString("cst.label.solver.integral");
    private static final String E_STATIC_LABEL = CSTNodeManager.getString("cst.label.solver.estatic");
    private static final String M_STATIC_LABEL = CSTNodeManager.getString("cst.label.solver.mstatic");
    private static final String STATIONARY_CURRENT_LABEL = CSTNodeManager.getString("cst.label.solver.stationary");
    private static final String LF_LABEL = CSTNodeManager.getString("cst.label.solver.lf");
    private static final String THERMAL_LABEL = CSTNodeManager.getString("cst.label.solver.thermal");
    private static final String WAKEFIELD_LABEL = CSTNodeManager.getString("cst.label.solver.wakefield");
    private static final String PARTICLE_TRACKING_LABEL = CSTNodeManager.getString("cst.label.solver.particle");
    private static final String PIC_LABEL = CSTNodeManager.getString("cst.label.solver.pic");
    private static final String UPDATE_LABEL = CSTNodeManager.getString("cst.label.solver.update");

    /**
     * Each key array runs in parallel with the options array of the same prefix: key i is shown as
     * label i. For example, MWS_SOLVER_KEYS[1], FREQUENCY_DOMAIN_KEY, appears as
     * FREQUENCY_DOMAIN_LABEL. Any edit must keep both arrays the same length and in the same
     * order.
     */
    private static final Integer[] MWS_SOLVER_KEYS = {
            CSTNode.TRANSIENT_KEY, CSTNode.FREQUENCY_DOMAIN_KEY, CSTNode.EIGENMODE_AKS_KEY,
            CSTNode.EIGENMODE_JDM_KEY, CSTNode.INTEGRAL_EQUATIONS_KEY, CSTNode.THERMAL_KEY,
            CSTNode.NONE_KEY
    };

    /**
     * Solver keys offered when application key "s" is selected. They parallel EMS_SOLVER_OPTIONS.
     */
    private static final Integer[] EMS_SOLVER_KEYS = {
            CSTNode.E_STATIC_KEY, CSTNode.M_STATIC_KEY, CSTNode.STATIONARY_CURRENT_KEY,
            CSTNode.LF_KEY, CSTNode.THERMAL_KEY,
            CSTNode.NONE_KEY
    };

    /**
     * Solver keys offered when application key "t" is selected. They parallel PS_SOLVER_OPTIONS.
     */
    private static final Integer[] PS_SOLVER_KEYS = {
            CSTNode.E_STATIC_KEY, CSTNode.M_STATIC_KEY, CSTNode.WAKEFIELD_KEY,
            CSTNode.EIGENMODE_AKS_KEY, CSTNode.EIGENMODE_JDM_KEY,
            CSTNode.PARTICLE_TRACKING_KEY, CSTNode.PIC_KEY, CSTNode.THERMAL_KEY,
            CSTNode.NONE_KEY
    };

    /**
     * Solver keys offered when application key "c" is selected. They parallel DS_SOLVER_OPTIONS.
     */
    private static final Integer[] DS_SOLVER_KEYS = {
            CSTNode.UPDATE_KEY,
            CSTNode.NONE_KEY
    };

    /**
     * Display labels for MWS_SOLVER_KEYS, in the same order. THERMAL_LABEL and NONE_LABEL also
     * appear in the other option lists, because those keys are shared.
     */
    private static final String[] MWS_SOLVER_OPTIONS = {
            TRANSIENT_LABEL,
            FREQUENCY_DOMAIN_LABEL,
            EIGENMODE_AKS_LABEL,
            EIGENMODE_JDM_LABEL,
            INTEGRAL_EQUATIONS_LABEL,
            THERMAL_LABEL,
            NONE_LABEL
    };

    private static final String[] EMS_SOLVER_OPTIONS = {
            E_STATIC_LABEL,
            M_STATIC_LABEL,
            STATIONARY_CURRENT_LABEL,
            LF_LABEL,
            THERMAL_LABEL,
            NONE_LABEL
    };

    private static final String[] PS_SOLVER_OPTIONS = {
            E_STATIC_LABEL,
            M_STATIC_LABEL,
            WAKEFIELD_LABEL,
            EIGENMODE_AKS_LABEL,
            EIGENMODE_JDM_LABEL,
            PARTICLE_TRACKING_LABEL,
            PIC_LABEL,
            THERMAL_LABEL,
            NONE_LABEL
    };

    private static final String[] DS_SOLVER_OPTIONS = {
            UPDATE_LABEL,
            NONE_LABEL
    };
    /**
     * Display labels for application keys "m", "s", "t" and "c", in that order, as paired in
     * initJHead.
     */
    private static final String MICROWAVE_STUDIO_LABEL =
            CSTNodeManager.getString("cst.label.application.microwave");
    private static final String EM_STUDIO_LABEL =
            CSTNodeManager.getString("cst.label.application.em");
    private static final String PARTICLE_STUDIO_LABEL =
            CSTNodeManager.getString("cst.label.application.particle");
    private static final String DESIGN_STUDIO_LABEL =
            CSTNodeManager.getString("cst.label.application.design");
    private static final Icon ICON_EDIT = CSTNodeManager.getIcon("cst.icon.edit.24");
    private static final Icon ICON_PREF = CSTNodeManager.getIcon("cst.icon.pref.24");
    private static final Icon ICON_DRIVER = CSTNodeManager.getIcon("cst.icon.driver.24");
    /**
     * Every property below except useGridProperty is null until initJHead creates it.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty projectProperty;
    private SelectPropertyImpl<String, String> applicationProperty;
    private SelectPropertyImpl<Integer, String> solverProperty;
    private NodeFileProperty macroBeforeProperty;
    private NodeFileProperty macroAfterProperty;
    private IntPropertyImpl timeoutProperty;
    private StringPropertyImpl cwdVarProperty;
    private StringPropertyImpl idVarProperty;
    private StringPropertyImpl userVarProperty;
    private StringPropertyImpl prjVarProperty;
    private BooleanPropertyImpl exportIGESProperty;
    private BooleanPropertyImpl exportSTLProperty;
    private BooleanPropertyImpl exportSATProperty;
    private BooleanPropertyImpl exportDXFProperty;
    /**
     * initJHead replaces this instance with one that defaults to true.
     */
    private BooleanProperty useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);
    private CategoryTable propertyPanel;
    private Action editDriverAction;
    private Action editPartAction;
    private Action editPrefsAction;
    /**
     * Created lazily by getDecorator and then reused.
     */
    private CSTParameterChooser parChoDecorator;

    /**
     * The help page key is passed to the superclass, which owns the help handling.
     */
    public CSTGNodeEditor() {
        super(HELP_PAGE);
    }

    /**
     * The editor's title is the same text as the main property category's title.
     */
    public String getTitle() {
        return CATEGORY;
    }

    /**
     * Builds the property table and the toolbar. The superclass head is set up first, and then the
     * actions are created, so the toolbar calls at the end have non-null actions to add.
     */
    protected void initJHead() {
        super.initJHead();
        getHead().setLayout(new GridBagLayout());
        initActions();

        // Name and description are plain strings. The description gets a multi-line text editor
        // and renderer.
        nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // Only the five CST project formats listed below can be chosen. Each change is reported to
        // propertyChange.
        projectProperty = new NodeFileProperty(this, "project", PROJECT_LABEL);
        projectProperty.setAcceptedFormats(new FileFormat[]{
                CSTNodeManager.CST_MOD_FORMAT,
                CSTNodeManager.CST_EMS_FORMAT,
                CSTNodeManager.CST_PSF_FORMAT,
                CSTNodeManager.CST_DESIGN_FORMAT,
                CSTNodeManager.CST_STUDIO_FORMAT
        });
        projectProperty.addPropertyChangeListener(this);

        // These one-letter keys are what the node stores as its application. setArg also passes
        // the selected key to the CST executable as "-" plus the key, so "t" becomes "-t".
        String[] appKey = {"m", "s", "t", "c"};
        String[] appOpt = {
                MICROWAVE_STUDIO_LABEL,
                EM_STUDIO_LABEL,
                PARTICLE_STUDIO_LABEL,
                DESIGN_STUDIO_LABEL
        };
        // The application is listened to so that propertyChange can swap the solver list to match.
        applicationProperty = new SelectPropertyImpl<String, String>("application", appKey, appOpt,
                APPLICATION_LABEL);
        applicationProperty.addPropertyChangeListener(this);

        // The solver list starts with the microwave set, which matches the first application key,
        // "m". The solver is not listened to.
        solverProperty = new SelectPropertyImpl<Integer, String>("solver", MWS_SOLVER_KEYS,
                MWS_SOLVER_OPTIONS,
                SOLVER_LABEL);

        // Grid use defaults to on. The timeout accepts any value from 0 up to Integer.MAX_VALUE.
        useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIME_OUT_LABEL);
        macroBeforeProperty = new NodeFileProperty(this, "macrobefore", MACRO_BEFORE_LABEL, true);
        macroAfterProperty = new NodeFileProperty(this, "macroafter", MACRO_AFTER_LABEL, true);
        // Each export flag maps one to one onto a CAD export setting on the node.
        exportIGESProperty = new BooleanPropertyImpl("exportiges", EXPORT_IGES_LABEL);
        exportSTLProperty = new BooleanPropertyImpl("exportstl", EXPORT_STL_LABEL);
        exportSATProperty = new BooleanPropertyImpl("exportsat", EXPORT_SAT_LABEL);
        exportDXFProperty = new BooleanPropertyImpl("exportdxf", EXPORT_DXF_LABEL);

        // Four string settings shown in the work-space category, each copied to and from the node
        // field of the matching name.
        cwdVarProperty = new StringPropertyImpl("cwdVar", SET_CWD);
        idVarProperty = new StringPropertyImpl("idVar", SET_ID);
        userVarProperty = new StringPropertyImpl("userVar", SET_USER);
        prjVarProperty = new StringPropertyImpl("prjVar", SET_PRJ);

        // All four categories share the same path and differ only in their titles.
        String[] path = {"cstNode"};
        Category category = new Category(path, CATEGORY);
        Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
        Category categoryCADExports = new Category(path, CATEGORY_EXPORT);
        Category categoryWorkSpace = new Category(path, CATEGORY_WORK_SPACE);

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(projectProperty);
        category.addProperty(applicationProperty);
        category.addProperty(solverProperty);
        categoryAdvanced.addProperty(useGridProperty);
        categoryAdvanced.addProperty(macroBeforeProperty);
        categoryAdvanced.addProperty(macroAfterProperty);
        categoryAdvanced.addProperty(timeoutProperty);
        categoryCADExports.addProperty(exportIGESProperty);
        categoryCADExports.addProperty(exportSTLProperty);
        categoryCADExports.addProperty(exportSATProperty);
        categoryCADExports.addProperty(exportDXFProperty);
        categoryWorkSpace.addProperty(cwdVarProperty);
        categoryWorkSpace.addProperty(idVarProperty);
        categoryWorkSpace.addProperty(userVarProperty);
        categoryWorkSpace.addProperty(prjVarProperty);

        // Every category is expanded first, and then three are collapsed, so only the main
        // properties show when the editor opens.
        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(categoryAdvanced);
        propertyPanel.addCategory(categoryCADExports);
        propertyPanel.addCategory(categoryWorkSpace);
        propertyPanel.collapseCategory(CATEGORY_WORK_SPACE);
        propertyPanel.collapseCategory(CATEGORY_ADVANCED);
        propertyPanel.collapseCategory(CATEGORY_EXPORT);
        // The table fills the head in both directions.
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // Toolbar order: edit project, edit driver, parameter chooser, preferences.
        addActionToToolbar(editPartAction);
        addActionToToolbar(editDriverAction);
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(editPrefsAction);
    }

    /**
     * Runs the superclass load and then copies each node field into its property.
     */
    protected void loadData() {
        super.loadData();
        CSTNode node = getNode();
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        projectProperty.setValueFromURI(node.getProjectFile());
        // The application is set before the solver. If that change reaches propertyChange, the
        // solver list is swapped to the application's set before the stored solver key is selected
        // from it.
        applicationProperty.setSelectedKey(node.getApplication());
        solverProperty.setSelectedKey(node.getSolver());
        timeoutProperty.setValue(node.getTimeout());
        macroBeforeProperty.setValueFromURI(node.getMacroBefore());
        macroAfterProperty.setValueFromURI(node.getMacroAfter());
        // Boolean and string settings follow, copied without conversion.
        useGridProperty.setValue(getNode().useGrid());
        exportIGESProperty.setValue(node.isExportIGES());
        exportSTLProperty.setValue(node.isExportSTL());
        exportSATProperty.setValue(node.isExportSAT());
        exportDXFProperty.setValue(node.isExportDXF());
        cwdVarProperty.setValue(node.getCwdVar());
        idVarProperty.setValue(node.getIdVar());
        userVarProperty.setValue(node.getUserVar());
        prjVarProperty.setValue(node.getPrjVar());
    }

    /**
     * Writes each property back onto the node. Both toolbar actions call this first, so the node
     * matches the panel before a driver is edited or a project is opened.
     */
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();
        CSTNode node = getNode();
        // Editing in the table is stopped before any property is read.
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // File properties are stored on the node as URIs.
        node.setProjectFile(projectProperty.getURI());
        node.setTimeout(timeoutProperty.getValue());
        node.setMacroBefore(macroBeforeProperty.getURI());
        node.setMacroAfter(macroAfterProperty.getURI());
        node.setApplication(applicationProperty.getSelectedKey());
        node.setSolver(solverProperty.getSelectedKey());
        node.setUseGrid(useGridProperty.getValue());
        node.setExportIGES(exportIGESProperty.getValue());
        node.setExportSTL(exportSTLProperty.getValue());
        node.setExportSAT(exportSATProperty.getValue());
        node.setExportDXF(exportDXFProperty.getValue());
        node.setCwdVar(cwdVarProperty.getValue());
        node.setIdVar(idVarProperty.getValue());
        node.setUserVar(userVarProperty.getValue());
        node.setPrjVar(prjVarProperty.getValue());
    }

    /**
     * The edit-project action always starts disabled. propertyChange enables it only when
     * isEditButtonEnabled allows. The preferences and driver actions are enabled only on Windows.
     */
    protected void initActions() {
        editPartAction = new EditProjectAction();
        editPrefsAction = new PreferencesAction(this, PREFERENCES_LABEL, CSTUtils.CST_LABEL, ICON_PREF);
        editDriverAction = new EditDriverAction();
        editPartAction.setEnabled(false);
        if (ShellEnvironment.isWindowsSystem()) {
            editPrefsAction.setEnabled(true);
            editDriverAction.setEnabled(true);
        } else {
            editDriverAction.setEnabled(false);
            editPrefsAction.setEnabled(false);
        }
    }

    /**
     * Returns false on any system other than Windows. On Windows it returns true only when the
     * chosen project path exists as a readable file, so a directory, a missing path or no
     * selection all give false. isParameterChooserButtonEnabled uses the same rule.
     */
    private boolean isEditButtonEnabled() {
        if (!ShellEnvironment.isWindowsSystem()) return false;
        File file = projectProperty.getValue();
        return (file != null && !file.isDirectory() && file.canRead());
    }

    /**
     * Picks the application from the project file name's ending. For example, a name ending in the
     * CST_MOD_FORMAT extension selects "m". A name ending in none of these four extensions, such
     * as one in CST_STUDIO_FORMAT, leaves the application unchanged. It is only called after
     * isEditButtonEnabled returned true, so the project value is not null here.
     */
    private void refreshApplication() {
        if (projectProperty.getValue().getName().endsWith(CSTNodeManager.CST_MOD_FORMAT.getExtension()))
            applicationProperty.setSelectedKey("m");
        else if (projectProperty.getValue().getName().endsWith(CSTNodeManager.CST_EMS_FORMAT.getExtension()))
            applicationProperty.setSelectedKey("s");
        else if (projectProperty.getValue().getName().endsWith(CSTNodeManager.CST_PSF_FORMAT.getExtension()))
            applicationProperty.setSelectedKey("t");
        else if (projectProperty.getValue().getName().endsWith(CSTNodeManager.CST_DESIGN_FORMAT.getExtension()))
            applicationProperty.setSelectedKey("c");

    }

    /**
     * Handles changes from the two properties this editor listens to, and tells them apart by
     * event source.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource().equals(projectProperty)) {
            // Each project change re-evaluates both file-dependent toolbar buttons. The
            // application is only inferred when the file is readable.
            boolean isEnabled = isEditButtonEnabled();
            editPartAction.setEnabled(isEnabled);
            getParameterChooserAction().setEnabled(isParameterChooserButtonEnabled());
            if (isEnabled) refreshApplication();
        } else if (evt.getSource().equals(applicationProperty)) {
            // Replaces the solver keys and labels with the set for the selected application. An
            // application key other than these four leaves the current solver list unchanged.
            String selectedApp = applicationProperty.getSelectedKey();
            if (selectedApp.equals("m"))
                solverProperty.setOptions(MWS_SOLVER_KEYS, MWS_SOLVER_OPTIONS);
            else if (selectedApp.equals("s"))
                solverProperty.setOptions(EMS_SOLVER_KEYS, EMS_SOLVER_OPTIONS);
            else if (selectedApp.equals("t"))
                solverProperty.setOptions(PS_SOLVER_KEYS, PS_SOLVER_OPTIONS);
            else if (selectedApp.equals("c"))
                solverProperty.setOptions(DS_SOLVER_KEYS, DS_SOLVER_OPTIONS);
        }
    }

    /**
     * Ensures the driver file exists, copying the classpath resource named resourceLabel into it
     * as ASCII when it is missing. Any failure in that step, including a null file, is rethrown as
     * an IOException that carries the file. If the file still cannot be read afterwards, an
     * IOException is thrown. Finally the file is marked executable.
     */
    private synchronized void getDriver(File driverFile, String resourceLabel) throws IOException {
        try {
            if (!driverFile.exists())
                IOUtils.asciiFileFromInputStream(this.getClass().getClassLoader().getResourceAsStream(
                        resourceLabel),
                        driverFile);
        } catch (Exception ex) {
            throw new IOException(CANNOT_FIND_DRIVER_LABEL + ": " + driverFile, ex);
        }
        if (driverFile == null || !driverFile.canRead())
            throw new IOException(CANNOT_FIND_DRIVER_LABEL);
        driverFile.setExecutable(true);
    }

    /**
     * Configures this editor for the given workflow editor and node. It returns only the
     * edit-project and preferences actions: the same instances as on the toolbar, so they share
     * its enabled state.
     */
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        configureEditor(workflowEditor, gnode);
        return new Action[]{editPartAction, editPrefsAction};
    }

    /**
     * Opens the node's custom driver file in a text dialog. The file is created from the bundled
     * driver resource when it is not readable yet.
     */
    private class EditDriverAction extends AbstractAction {
        public EditDriverAction() {
            super(EDIT_DRIVER_LABEL, ICON_DRIVER);
        }

        /**
         * saveData runs first, so the dialog title and the charset come from the current panel
         * values. Running out of memory is shown to the user; any other Throwable is logged and
         * shown too.
         */
        public void actionPerformed(ActionEvent evt) {
            DriverPadDialog driverPadDialog;
            try {
                // The title is DRIVER_EDITOR_TITLE joined directly to the node name. The charset
                // and line termination come from values already stored on the node.
                saveData();
                CSTNode node = getNode();
                driverPadDialog = new DriverPadDialog(DRIVER_EDITOR_TITLE + node.getName(),
                        node.getCharset(), node.getTermination());
                editDriver(SwingUtils.actionEventInvoker(evt), driverPadDialog);
            } catch (OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                        "Error editing driver", ex);
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            }
        }

        protected void editDriver(Component parent, DriverPadDialog driverPadDialog) throws
                OutOfMemoryError, Throwable {
            // existsCustom records whether a readable custom driver file existed before this call.
            // The cleanup after the dialog relies on it.
            CSTNode node = getNode();
            boolean existsCustom = ((node.getCustomDriverFile() != null) && (node.getCustomDriverFile().canRead()));
            // When the custom file is unreadable, the bundled DRIVER_FILE is copied into it. If
            // the file still does not exist, an error is shown, but the method goes on to open it.
            if (!node.getCustomDriverFile().canRead()) {
                getDriver(node.getCustomDriverFile(), CSTNode.DRIVER_FILE);
                if (!node.getCustomDriverFile().exists())
                    JOptionPane.showMessageDialog(
                            parent,
                            DRIVER_NOT_VALID_LABEL,
                            ERROR_DIALOG_TITLE,
                            JOptionPane.ERROR_MESSAGE);

            }
            // The file is opened using the node's stored charset name.
            driverPadDialog.openFile(
                    parent,
                    node.getCustomDriverFile(),
                    Charset.forName(node.getCharset()));
            int result = driverPadDialog.showDialog(parent);
            // On result 1, the file is saved with the charset and line separator chosen in the
            // dialog. Those choices are then stored on the node, so the next open uses them.
            if (result == 1) {
                driverPadDialog.saveFile(
                        parent,
                        node.getCustomDriverFile(),
                        driverPadDialog.getCharset(),
                        driverPadDialog.getLineSeparator());
                node.setCharset(driverPadDialog.getCharset().displayName());
                node.setTermination(driverPadDialog.getLineSeparator());
            }
            // On result 2, the file is deleted only if this call created it, so a copy of the
            // bundled driver is not left behind.
            if (result == 2 && !existsCustom) {
                node.getCustomDriverFile().delete();
            }
            // On result 3, the custom file is deleted whenever it exists, whether or not it
            // existed before. The next edit then starts again from the bundled driver.
            if (result == 3) {
                if (node.getCustomDriverFile().exists())
                    node.getCustomDriverFile().delete();
            }
        }
    }

    /**
     * Opens the selected project in the external CST program.
     */
    public class EditProjectAction extends AbstractAction {

        public EditProjectAction() {
            super(EDIT_LABEL, ICON_EDIT);
        }

        public void actionPerformed(ActionEvent evt) {
            // If no CST executable is found, or it cannot be executed, an error is shown and
            // nothing is saved or started.
            if (CSTUtils.getCSTEXEFile() == null
                    || !CSTUtils.getCSTEXEFile().canExecute()) {
                JOptionPane.showMessageDialog(
                        SwingUtils.actionEventInvoker(evt),
                        CANNOT_FIND_PROGRAM_LABEL,
                        PROGRAM_START_ERROR_LABEL,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            try {
                // The node is saved first. Any exception from saving or launching is printed and
                // shown in a dialog parented to this editor.
                saveData();

                editProject();
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(
                        CSTGNodeEditor.this,
                        ex.toString(),
                        START_ERROR_LABEL,
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Runs the CST program with a new temporary directory, made under the node's temp
         * directory with the prefix "edit", as its working directory. The NativeProcess that is
         * created is not kept.
         */
        private void editProject() throws Exception {
            File tempDir = IOUtils.createTempDir(getNode().getTempDir(), "edit", true);

            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(tempDir);
            setArg(pb);
            new NativeProcess(pb, null, null);
        }

        /**
         * Builds the command in three parts: the executable's canonical path, "-" plus the
         * application key, and the project's canonical path. For example, key "m" with project
         * file p gives [exe, "-m", p]. The project file cannot be null here, because this action
         * is only enabled when isEditButtonEnabled holds.
         */
        private void setArg(ProcessBuilder pb) throws Exception {
            File projectFile = projectProperty.getValue();
            pb.command().add(CSTUtils.getCSTEXEFile().getCanonicalPath());
            pb.command().add("-" + applicationProperty.getSelectedKey());
            pb.command().add(projectFile.getCanonicalPath());
        }
    }

    /**
     * Nothing in this editor is refreshed after introspection.
     */
    public void refreshAfterIntrospection() {
    }

    /**
     * Returns one CSTParameterChooser per editor, created on first use.
     */
    public ParameterChooserDecorator getDecorator() {
        if (parChoDecorator == null)
            parChoDecorator = new CSTParameterChooser();
        return parChoDecorator;
    }

    /**
     * The parameter chooser follows the same rule as the edit-project button: Windows, and a
     * readable project file.
     */
    public boolean isParameterChooserButtonEnabled() {
        return isEditButtonEnabled();
    }
}
