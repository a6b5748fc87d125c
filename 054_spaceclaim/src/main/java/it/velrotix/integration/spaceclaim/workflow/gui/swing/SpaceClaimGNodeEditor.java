/*
 * Builds the Swing property editor for a SpaceClaim workflow node and moves the node's settings in
 * and out of it. initJHead creates the actions and all properties, groups them into a general, an
 * export and a screen-capture category inside one table, and puts the edit, parameter-chooser and
 * preferences actions on the toolbar. loadData copies the node's values into those properties and
 * saveData writes them back, so initJHead must have run before either is called. A change to the
 * model file property arrives through propertyChange, which re-evaluates which actions are
 * enabled. The edit action saves the editor, then starts a helper executable that opens the model
 * in SpaceClaim.
 */
package it.velrotix.integration.spaceclaim.workflow.gui.swing;

import it.velrotix.integration.spaceclaim.SpaceClaimUtils;
import it.velrotix.integration.spaceclaim.remote.SpaceClaimIntegration;
import it.velrotix.integration.spaceclaim.workflow.SpaceClaimNode;
import it.velrotix.integration.spaceclaim.workflow.library.SpaceClaimNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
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
 * SpaceClaim GUI editor.
 */
public class SpaceClaimGNodeEditor extends IntegrationNodeEditor<SpaceClaimNode>
        implements PropertyChangeListener {

    // Labels

    private static final String HELP_PAGE =
            SpaceClaimNodeManager.getString("spaceclaim.help");

    /**
     * Each label, like the help page above, is looked up once from the node manager's resources
     * when the class loads, so a missing key shows up in every editor instance alike.
     */
    private static final String NAME_LABEL =
            SpaceClaimNodeManager.getString("spaceclaim.label.name");

    private static final String MODEL_LABEL =
            SpaceClaimNodeManager.getString("spaceclaim.label.model");

    private static final String TIMEOUT_LABEL =
            SpaceClaimNodeManager.getString("spaceclaim.label.timeout");

    private static final String SPACECLAIM_LABEL =
            SpaceClaimNodeManager.getString("spaceclaim.label.preferences");

    private static final String EDIT_MODEL_LABEL =
            SpaceClaimNodeManager.getString("spaceclaim.label.edit.model");

    private static final String RELATIVE_LABEL =
            SpaceClaimNodeManager.getString(
                    "spaceclaim.label.model.file.relative");

    private static final String ERROR_DIALOG_TITLE =
            SpaceClaimNodeManager.getString(
                    "spaceclaim.label.error.dialog.title");

    private static final String CATEGORY_TITLE =
            SpaceClaimNodeManager.getString("spaceclaim.label.title");

    private static final String CATEGORY_LICENSE_TITLE =
            SpaceClaimNodeManager.getString("spaceclaim.label.category.license");
    
    private static final String CATEGORY_EXPORT_TITLE =
    		SpaceClaimNodeManager.getString("spaceclaim.label.category.export");

    private static final String CATEGORY_SCREENCAPTURE_TITLE =
    		SpaceClaimNodeManager.getString("spaceclaim.label.category.screencapture");

    private static final String USE_LICENSE_CHECK_LABEL = 
            SpaceClaimNodeManager.getString(
                    "spaceclaim.label.category.license.use");

    private static final String RETRIES_LICENSE_CHECK_LABEL = 
            SpaceClaimNodeManager.getString(
                    "spaceclaim.label.category.license.retries");

    private static final String INTERVAL_LICENSE_CHECK_LABEL = 
            SpaceClaimNodeManager.getString(
                    "spaceclaim.label.category.license.interval");
    private static final String BUILD_WF_LABEL =
            SpaceClaimNodeManager.getString(
                    "spaceclaim.label.workflow.build");

    private static final String BUILD_WF_ERROR_LABEL =
            SpaceClaimNodeManager.getString(
                    "spaceclaim.error.workflow.build");

    private static final String SPACECLAIM_START_ERROR_LABEL =
            SpaceClaimNodeManager.getString(
                    "spaceclaim.error.start");

    private static final String KEEP_ALIVE_LABEL =
            SpaceClaimNodeManager.getString(
                    "spaceclaim.label.keep.alive");

    // Icons

    public static final Icon ICON_EDIT_MODEL = SpaceClaimNodeManager.
            getIcon("spaceclaim.icon.edit.model.24");

    public static final Icon ICON_BUILD_WF = SpaceClaimNodeManager.
            getIcon("spaceclaim.icon.build.wf.24");

    public static final Icon ICON_PREF = SpaceClaimNodeManager.
            getIcon("spaceclaim.icon.pref.24");

    // Properties

    private StringPropertyImpl nameProperty;
    /**
     * The property fields below stay null until initJHead creates them; loadData, saveData and the
     * enablement checks all dereference them and so depend on that order.
     */
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty modelProperty;
    private IntPropertyImpl timeoutProperty;

    // Preferred unit
    private SelectPropertyImpl<String, String> preferredUnitProperty;

    // Export properties
    private static final String SPACECLAIM_EXPORT_SPACECLAIMDOC = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.scdoc");
    private static final String SPACECLAIM_EXPORT_CATPART = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.catpart");
    private static final String SPACECLAIM_EXPORT_CATPROD = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.catproduct");
    private static final String SPACECLAIM_EXPORT_CGR = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.cgr");
    private static final String SPACECLAIM_EXPORT_IGS = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.igs");
    private static final String SPACECLAIM_EXPORT_STP = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.stp");
    private static final String SPACECLAIM_EXPORT_VDA = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.vda");
    private static final String SPACECLAIM_EXPORT_JT = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.jt");
    private static final String SPACECLAIM_EXPORT_X_T = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.x_t");
    private static final String SPACECLAIM_EXPORT_X_B = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.x_b");
    private static final String SPACECLAIM_EXPORT_SAT = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.sat");
    private static final String SPACECLAIM_EXPORT_SAB = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.sab");
    private static final String SPACECLAIM_EXPORT_3DM = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.3dm");
    private static final String SPACECLAIM_EXPORT_PDF = SpaceClaimNodeManager
    		.getString("spaceclaim.export.label.pdf");
	/**
	 * One checkbox per export format; each is copied to and from the node's export flag of the
	 * same format in loadData and saveData.
	 */
	private BooleanPropertyImpl exportSpaceClaimDocProperty;
	private BooleanPropertyImpl exportCatpartProperty;
	private BooleanPropertyImpl exportCatproductProperty;
	private BooleanPropertyImpl exportCgrProperty;
	private BooleanPropertyImpl exportIgsProperty;
	private BooleanPropertyImpl exportStpProperty;
	private BooleanPropertyImpl exportVdaProperty;
	private BooleanPropertyImpl exportJtProperty;
	private BooleanPropertyImpl exportX_tProperty;
	private BooleanPropertyImpl exportX_bProperty;
	private BooleanPropertyImpl exportSatProperty;
	private BooleanPropertyImpl exportSabProperty;
	private BooleanPropertyImpl export3dmProperty;
	private BooleanPropertyImpl exportPdfProperty;

	// Screencapture properties

    private static final String SPACECLAIM_SCREENCAPTURE_DWG = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.dwg");
    private static final String SPACECLAIM_SCREENCAPTURE_DXF = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.dxf");
    private static final String SPACECLAIM_SCREENCAPTURE_WRL = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.wrl");
    private static final String SPACECLAIM_SCREENCAPTURE_XAML = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.xaml");
    private static final String SPACECLAIM_SCREENCAPTURE_STL = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.stl");
    private static final String SPACECLAIM_SCREENCAPTURE_BMP = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.bmp");
    private static final String SPACECLAIM_SCREENCAPTURE_JPG = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.jpg");
    private static final String SPACECLAIM_SCREENCAPTURE_PNG = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.png");
    private static final String SPACECLAIM_SCREENCAPTURE_OBJ = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.obj");
    private static final String SPACECLAIM_SCREENCAPTURE_TIF = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.tif");
    private static final String SPACECLAIM_SCREENCAPTURE_GIF = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.gif");
    private static final String SPACECLAIM_SCREENCAPTURE_BIP = SpaceClaimNodeManager
    		.getString("spaceclaim.screencapture.label.bip");

	// Preferred unit
    private static final String SPACECLAIM_PREFERREDUNIT = SpaceClaimNodeManager
    		.getString("spaceclaim.label.preferredunit");
    private static final String SPACECLAIM_PREFERREDUNIT_M = SpaceClaimNodeManager
    		.getString("spaceclaim.label.preferredunit.m");
    private static final String SPACECLAIM_PREFERREDUNIT_MM = SpaceClaimNodeManager
    		.getString("spaceclaim.label.preferredunit.mm");

    /**
     * Parallel to preferredUnitOpts: the key at an index is paired with the label at the same
     * index, so index 0 stores UNIT_METERS and shows the metre label, index 1 stores
     * UNIT_MILLIMETERS and shows the millimetre label. Adding a unit means adding to both arrays
     * in the same position.
     */
    private static String[] preferredUnitKeys = { SpaceClaimNode.UNIT_METERS,
            SpaceClaimNode.UNIT_MILLIMETERS };
    private static String[] preferredUnitOpts = { SPACECLAIM_PREFERREDUNIT_M,
            SPACECLAIM_PREFERREDUNIT_MM };
    
    
    /**
     * One checkbox per screen-capture format, copied to and from the node's matching capture flag
     * in loadData and saveData.
     */
    private BooleanPropertyImpl screencaptureDwgProperty;
    private BooleanPropertyImpl screencaptureDxfProperty;
    private BooleanPropertyImpl screencaptureWrlProperty;
    private BooleanPropertyImpl screencaptureXamlProperty;
    private BooleanPropertyImpl screencaptureStlProperty;
    private BooleanPropertyImpl screencaptureBmpProperty;
    private BooleanPropertyImpl screencaptureJpgProperty;
    private BooleanPropertyImpl screencapturePngProperty;
    private BooleanPropertyImpl screencaptureObjProperty;
    private BooleanPropertyImpl screencaptureTifProperty;
    private BooleanPropertyImpl screencaptureGifProperty;
    private BooleanPropertyImpl screencaptureBipProperty;

    /**
     * This field value is replaced in initJHead by a property that defaults to true; the instance
     * created here is only what isParameterChooserButtonEnabled would read if called before
     * initJHead.
     */
    private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl(
            "usegrid", USE_GRID_LABEL);

    /**
     * Single table holding all three categories; saveData calls stopEditing on it before reading
     * any property.
     */
    private CategoryTable categoriesPanel;

    private Action editModelAction;
    private Action prefAction;
    /**
     * Created lazily by getDecorator and then reused, so each editor owns at most one chooser
     * decorator.
     */
    private SpaceClaimParameterChooser parChoDecorator;

    /**
     * Default constructor. Passes the help page to the base editor.
     */
    public SpaceClaimGNodeEditor() {
        super(HELP_PAGE);
    }

    public String getTitle() {
        return CATEGORY_TITLE;
    }

    public void refreshAfterIntrospection() {
    }


    /**
     * Returns the same decorator on every call after the first, creating it only when the field is
     * still null.
     */
    public ParameterChooserDecorator getDecorator() {
        if (parChoDecorator == null) {
            parChoDecorator = new SpaceClaimParameterChooser();
        }
        return parChoDecorator;
    }

    /**
     * Both branches build the same preferences action; only its enabled state differs, so on any
     * system other than Windows the button is visible but disabled. The edit action always starts
     * disabled and is switched on later by refreshActions once a readable model is set.
     */
    protected void initActions() {
        editModelAction = new EditSpaceClaimAction();
        editModelAction.setEnabled(false);
        if (ShellEnvironment.isWindowsSystem()) {
            prefAction = new IntegrationNodeEditor.PreferencesAction(this,
                    SPACECLAIM_LABEL, SpaceClaimUtils.SPACECLAIM_LABEL,
                    ICON_PREF);
            prefAction.setEnabled(true);
        } else {
            prefAction = new IntegrationNodeEditor.PreferencesAction(this,
                    SPACECLAIM_LABEL, SpaceClaimUtils.SPACECLAIM_LABEL,
                    ICON_PREF);
            prefAction.setEnabled(false);
        }
    }


    /**
     * A model counts as set only when the property holds a file that is not a directory and can be
     * read; a null value, a directory or a missing or unreadable file all give false.
     */
    private boolean isModelSet() {
        File file = modelProperty.getValue();
        return (file != null && !file.isDirectory() && file.canRead());
    }

    /**
     * Editing launches a Windows process, so outside Windows the edit button stays disabled even
     * when a valid model is selected.
     */
    private boolean isEditButtonEnabled() {

        if (!ShellEnvironment.isWindowsSystem()) {
            return false;
        }


        return isModelSet();
    }

    /**
     * @return true if the parameter chooser button should be enabled, false
     *         otherwise.
     */
    public boolean isParameterChooserButtonEnabled() {

        // When the node reports that it runs on the grid for the current checkbox value, only a
        // readable model is required; otherwise the same Windows check as the edit button also
        // applies, so off Windows and off grid the chooser stays disabled.
        if (getNode().useGridSystem(useGridProperty.getValue())) {
            return isModelSet();
        }

        return (isEditButtonEnabled());
    }

    /**
     * Runs the base editor's refresh first, then recomputes the edit action from the current model
     * file and operating system.
     */
    @Override
    protected void refreshActions() {
        super.refreshActions();
        editModelAction.setEnabled(isEditButtonEnabled());
    }


    /**
     * Registered only on the model property in initJHead, so any change of the model file,
     * including one made through the file chooser, re-evaluates the action buttons.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        refreshActions();
    }

    @Override
    protected void initJHead() {
        super.initJHead();

        // The head panel uses a GridBagLayout so the category table added below can fill both
        // directions.
        getHead().setLayout(new GridBagLayout());

        // Actions are built before the properties and before the toolbar calls at the end, because
        // addActionToToolbar needs the action fields already set.
        initActions();

        Category category = new Category(CATEGORY_TITLE);
        Category categoryExport = new Category(CATEGORY_EXPORT_TITLE);
        Category categoryScreenCapture = new Category(CATEGORY_SCREENCAPTURE_TITLE);
        
        // name
        nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        
        // description
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);

        // model
        modelProperty = new NodeFileProperty(this,
                "model", MODEL_LABEL, true);
        // The editor listens to the model property so that picking, clearing or changing the file
        // immediately updates the edit and chooser buttons.
        modelProperty.addPropertyChangeListener(this);

        // enable text wrapping for description property
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // model file fomats allowed
        modelProperty.setAcceptedFormats(new FileFormat[] {
                SpaceClaimNodeManager.SPACECLAIM_FILE_FORMAT });

        // timeout (0..max integer)
        timeoutProperty = new IntPropertyImpl(
                "timeout", 0, Integer.MAX_VALUE,
                TIMEOUT_LABEL);

        // grid
        useGridProperty = new BooleanPropertyImpl(
                "usegrid", true, USE_GRID_LABEL);

        // preferred unit
        preferredUnitProperty = new SelectPropertyImpl<String, String>(
        		"preferredunit", SpaceClaimNode.UNIT_METERS, preferredUnitKeys,
        		preferredUnitOpts, SPACECLAIM_PREFERREDUNIT);

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(modelProperty);
        category.addProperty(timeoutProperty);
        category.addProperty(useGridProperty);
        category.addProperty(preferredUnitProperty);

        // Defaults before loading: only the native SpaceClaim document export starts checked,
        // every other export starts unchecked; loadData overwrites all of them with the node's
        // values.
        this.exportSpaceClaimDocProperty = new BooleanPropertyImpl("exportscdoc", true, SPACECLAIM_EXPORT_SPACECLAIMDOC);
        this.exportCatpartProperty = new BooleanPropertyImpl("exportCATPart", false, SPACECLAIM_EXPORT_CATPART);
        this.exportCatproductProperty = new BooleanPropertyImpl("exportCATProduct", false, SPACECLAIM_EXPORT_CATPROD);
        this.exportCgrProperty = new BooleanPropertyImpl("exportcgr", false, SPACECLAIM_EXPORT_CGR);
        this.exportIgsProperty = new BooleanPropertyImpl("exportigs", false, SPACECLAIM_EXPORT_IGS);
        this.exportStpProperty = new BooleanPropertyImpl("exportstep", false, SPACECLAIM_EXPORT_STP);
        this.exportVdaProperty = new BooleanPropertyImpl("exportvda", false, SPACECLAIM_EXPORT_VDA);
        this.exportJtProperty = new BooleanPropertyImpl("exportjt", false, SPACECLAIM_EXPORT_JT);
        this.exportX_tProperty = new BooleanPropertyImpl("exportx_t", false, SPACECLAIM_EXPORT_X_T);
        this.exportX_bProperty = new BooleanPropertyImpl("exportx_b", false, SPACECLAIM_EXPORT_X_B);
        this.exportSatProperty = new BooleanPropertyImpl("exportsat", false, SPACECLAIM_EXPORT_SAT);
        this.exportSabProperty = new BooleanPropertyImpl("exportsab", false, SPACECLAIM_EXPORT_SAB);
        this.export3dmProperty = new BooleanPropertyImpl("export3dm", false, SPACECLAIM_EXPORT_3DM);
        this.exportPdfProperty = new BooleanPropertyImpl("exportpdf", false, SPACECLAIM_EXPORT_PDF);

        // All screen-capture formats start unchecked; loadData overwrites them with the node's
        // values.
        this.screencaptureDwgProperty = new BooleanPropertyImpl("capturedwg", false, SPACECLAIM_SCREENCAPTURE_DWG);
        this.screencaptureDxfProperty = new BooleanPropertyImpl("capturedxf", false, SPACECLAIM_SCREENCAPTURE_DXF);
        this.screencaptureWrlProperty = new BooleanPropertyImpl("capturewrl", false, SPACECLAIM_SCREENCAPTURE_WRL);
        this.screencaptureXamlProperty = new BooleanPropertyImpl("capturexaml", false, SPACECLAIM_SCREENCAPTURE_XAML);
        this.screencaptureStlProperty = new BooleanPropertyImpl("capturestl", false, SPACECLAIM_SCREENCAPTURE_STL);
        this.screencaptureBmpProperty = new BooleanPropertyImpl("capturebmp", false, SPACECLAIM_SCREENCAPTURE_BMP);
        this.screencaptureJpgProperty = new BooleanPropertyImpl("capturejpg", false, SPACECLAIM_SCREENCAPTURE_JPG);
        this.screencapturePngProperty = new BooleanPropertyImpl("capturepng", false, SPACECLAIM_SCREENCAPTURE_PNG);
        this.screencaptureObjProperty = new BooleanPropertyImpl("captureobj", false, SPACECLAIM_SCREENCAPTURE_OBJ);
        this.screencaptureTifProperty = new BooleanPropertyImpl("capturetif", false, SPACECLAIM_SCREENCAPTURE_TIF);
        this.screencaptureGifProperty = new BooleanPropertyImpl("capturegif", false, SPACECLAIM_SCREENCAPTURE_GIF);
        this.screencaptureBipProperty = new BooleanPropertyImpl("capturebip", false, SPACECLAIM_SCREENCAPTURE_BIP);

        categoryExport.addProperty(this.exportSpaceClaimDocProperty);
        categoryExport.addProperty(this.exportCatpartProperty);
        categoryExport.addProperty(this.exportCatproductProperty);
        categoryExport.addProperty(this.exportCgrProperty);
        categoryExport.addProperty(this.exportIgsProperty);
        categoryExport.addProperty(this.exportStpProperty);
        categoryExport.addProperty(this.exportVdaProperty);
        categoryExport.addProperty(this.exportJtProperty);
        categoryExport.addProperty(this.exportX_tProperty);
        categoryExport.addProperty(this.exportX_bProperty);
        categoryExport.addProperty(this.exportSatProperty);
        categoryExport.addProperty(this.exportSabProperty);
        categoryExport.addProperty(this.export3dmProperty);
        categoryExport.addProperty(this.exportPdfProperty);

        categoryScreenCapture.addProperty(this.screencaptureDwgProperty);
        categoryScreenCapture.addProperty(this.screencaptureDxfProperty);
        categoryScreenCapture.addProperty(this.screencaptureWrlProperty);
        categoryScreenCapture.addProperty(this.screencaptureXamlProperty);
        categoryScreenCapture.addProperty(this.screencaptureStlProperty);
        categoryScreenCapture.addProperty(this.screencaptureBmpProperty);
        categoryScreenCapture.addProperty(this.screencaptureJpgProperty);
        categoryScreenCapture.addProperty(this.screencapturePngProperty);
        categoryScreenCapture.addProperty(this.screencaptureObjProperty);
        categoryScreenCapture.addProperty(this.screencaptureTifProperty);
        categoryScreenCapture.addProperty(this.screencaptureGifProperty);
        categoryScreenCapture.addProperty(this.screencaptureBipProperty);


        categoriesPanel = new CategoryTable();
        // EXPAND_ALL opens every category first, then the export and screen-capture categories are
        // collapsed by title, so only the general category is open when the editor appears. The
        // collapse calls find categories by the same title strings used to create them.
        categoriesPanel.setExpansionPolicy(
                CategoryTable.ExpansionPolicy.EXPAND_ALL);
        categoriesPanel.addCategory(category);
        categoriesPanel.addCategory(categoryExport);
        categoriesPanel.addCategory(categoryScreenCapture);

        categoriesPanel.collapseCategory(CATEGORY_EXPORT_TITLE);
        categoriesPanel.collapseCategory(CATEGORY_SCREENCAPTURE_TITLE);
        UIComponent.constrain(getHead(), categoriesPanel,
                0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // Toolbar order follows the call order: edit model, then parameter chooser, then
        // preferences.
        addActionToToolbar(this.editModelAction);
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(this.prefAction);
    }

    /**
     * Action to perform when clicking on the edit model button.
     */
    private class EditSpaceClaimAction extends AbstractAction {

        /**
         * Default constructor.
         */
        public EditSpaceClaimAction() {
            super(EDIT_MODEL_LABEL, ICON_EDIT_MODEL);
        }


        /**
         * Runs the helper with the model's parent folder as working directory. The helper lives as
         * dvi.exe in the node's user data directory; when it is missing or not executable it is
         * copied from the classpath resource and made executable for the owner only, so later
         * launches reuse the copy. The command passes the helper path, the open verb, two fixed
         * switches and the model's absolute path joined to -m=. Any failure, including a null
         * model, propagates to actionPerformed.
         */
        private void editDocument() throws Exception {
            // Open the model in SpaceClaim through the dvi helper executable
            ProcessBuilder pb = new ProcessBuilder();

            // Set working directory of the process
            pb.directory(modelProperty.getValue().getParentFile());

            // Set exe path, extracting the helper if missing
            File dvi_file = new File(
                    getNode().getUsrDataDir(), "dvi.exe");
            if (!dvi_file.exists() || !dvi_file.canExecute()) {
                IOUtils.binFileFromInputStream(
                        getClass().getClassLoader().getResourceAsStream(
                        SpaceClaimIntegration.DVI_FILE), dvi_file);
                dvi_file.setExecutable(true, true);
            }

            // Set program command
            pb.command().add(dvi_file.getAbsolutePath());
            pb.command().add("open");
            pb.command().add("-sa");
            pb.command().add("-sss");
            pb.command().add(
                    "-m=" + modelProperty.getValue().getAbsolutePath());

            // Launch process with SpaceClaim
            Win32Process w32process = new Win32Process(pb, null, null);
            w32process.launch();
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            // saveData runs first so the node holds the current model and settings before
            // SpaceClaim is started on that model.
            try {
                // we need to save all data first
                saveData();
                editDocument();
            } catch (Exception ex) {
                // Any exception, whether a veto from saveData or a failure to extract or launch
                // the helper, ends here and is shown to the user as an error dialog placed over
                // the component that fired the action, using the exception's toString as the
                // message.
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(
                        evt), ex.toString(), SPACECLAIM_START_ERROR_LABEL,
                        JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    /**
     * Copies every node setting into its property after the base editor has loaded its own data.
     * Needs initJHead to have created the properties first.
     */
    @Override
    protected void loadData() {
        super.loadData();

        SpaceClaimNode node = getNode();

        // The node stores the model as a URI, which the file property turns back into a file; this
        // may fire a change that reaches propertyChange.
        modelProperty.setValueFromURI(node.getModelFile());
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        timeoutProperty.setValue(node.getTimeout());
        useGridProperty.setValue(node.useGrid());
        // The node's unit key selects the matching entry in preferredUnitKeys, which shows its
        // paired label.
        preferredUnitProperty.setSelectedKey(node.getPreferredUnit());

        exportSpaceClaimDocProperty.setValue(node.isExportSpaceClaimDoc());
        exportCatpartProperty.setValue(node.isExportCatpart());
        exportCatproductProperty.setValue(node.isExportCatproduct());
        exportCgrProperty.setValue(node.isExportCgr());
        exportIgsProperty.setValue(node.isExportIgs());
        exportStpProperty.setValue(node.isExportStp());
        exportVdaProperty.setValue(node.isExportVda());
        exportJtProperty.setValue(node.isExportJt());
        exportX_tProperty.setValue(node.isExportX_t());
        exportX_bProperty.setValue(node.isExportX_b());
        exportSatProperty.setValue(node.isExportSat());
        exportSabProperty.setValue(node.isExportSab());
        export3dmProperty.setValue(node.isExport3dm());
        exportPdfProperty.setValue(node.isExportPdf());

        screencaptureDwgProperty.setValue(node.isScreencaptureDwg());
        screencaptureDxfProperty.setValue(node.isScreencaptureDxf());
        screencaptureWrlProperty.setValue(node.isScreencaptureWrl());
        screencaptureXamlProperty.setValue(node.isScreencaptureXaml());
        screencaptureStlProperty.setValue(node.isScreencaptureStl());
        screencaptureBmpProperty.setValue(node.isScreencaptureBmp());
        screencaptureJpgProperty.setValue(node.isScreencaptureJpg());
        screencapturePngProperty.setValue(node.isScreencapturePng());
        screencaptureObjProperty.setValue(node.isScreencaptureObj());
        screencaptureTifProperty.setValue(node.isScreencaptureTif());
        screencaptureGifProperty.setValue(node.isScreencaptureGif());
        screencaptureBipProperty.setValue(node.isScreencaptureBip());
        
        // Refreshing at the end makes the action buttons reflect the freshly loaded model and grid
        // setting regardless of which property changes fired events on the way.
        refreshActions();
    }

    /**
     * Writes every property back to the node after the base editor has saved its own part. If
     * super.saveData throws a veto, the node's fields set below are left untouched.
     * EditSpaceClaimAction also calls this before launching the helper.
     */
    @Override
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();

        SpaceClaimNode node = getNode();

        // Ends the table's current edit before any property is read, so the values read below come
        // after that edit has finished.
        categoriesPanel.stopEditing();

        // The model is written back as the property's URI, the same form loadData reads from the
        // node.
        node.setModel(modelProperty.getURI());
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setTimeout(timeoutProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
        // Stores the selected key, such as UNIT_METERS, never the displayed label.
        node.setPreferredUnit(preferredUnitProperty.getSelectedKey());

        node.setExportSpaceClaimDoc(exportSpaceClaimDocProperty.getValue());
        node.setExportCatpart(exportCatpartProperty.getValue());
        node.setExportCatproduct(exportCatproductProperty.getValue());
        node.setExportCgr(exportCgrProperty.getValue());
        node.setExportIgs(exportIgsProperty.getValue());
        node.setExportStp(exportStpProperty.getValue());
        node.setExportVda(exportVdaProperty.getValue());
        node.setExportJt(exportJtProperty.getValue());
        node.setExportX_t(exportX_tProperty.getValue());
        node.setExportX_b(exportX_bProperty.getValue());
        node.setExportSat(exportSatProperty.getValue());
        node.setExportSab(exportSabProperty.getValue());
        node.setExport3dm(export3dmProperty.getValue());
        node.setExportPdf(exportPdfProperty.getValue());

        node.setScreencaptureDwg(screencaptureDwgProperty.getValue());
        node.setScreencaptureDxf(screencaptureDxfProperty.getValue());
        node.setScreencaptureWrl(screencaptureWrlProperty.getValue());
        node.setScreencaptureXaml(screencaptureXamlProperty.getValue());
        node.setScreencaptureStl(screencaptureStlProperty.getValue());
        node.setScreencaptureBmp(screencaptureBmpProperty.getValue());
        node.setScreencaptureJpg(screencaptureJpgProperty.getValue());
        node.setScreencapturePng(screencapturePngProperty.getValue());
        node.setScreencaptureObj(screencaptureObjProperty.getValue());
        node.setScreencaptureTif(screencaptureTifProperty.getValue());
        node.setScreencaptureGif(screencaptureGifProperty.getValue());
        node.setScreencaptureBip(screencaptureBipProperty.getValue());
    }
}
