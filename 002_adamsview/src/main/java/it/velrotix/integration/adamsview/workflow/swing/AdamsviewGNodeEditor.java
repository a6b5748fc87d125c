/*
 * Swing editor for an Adamsview workflow node. initJHead builds two property categories in a
 * CategoryTable: general (name, description, model file) and simulation (grid use, timeout, script
 * file, time, step, type, equilibrium). It also places the driver, parameter chooser and
 * preferences actions on the toolbar. loadData copies node values into these properties and
 * saveData writes them back, so both rely on initJHead having created the property fields first.
 * The editor listens to its two file properties: a readable model file enables the parameter
 * chooser, and a non-empty script file disables the time, step, type and equilibrium settings. The
 * driver action saves the GUI, makes sure a custom driver file exists by copying a bundled
 * resource, and edits it in a DriverPadDialog.
 */
package it.velrotix.integration.adamsview.workflow.swing;

import it.velrotix.integration.adamsview.AdamsviewUtils;
import it.velrotix.integration.adamsview.workflow.AdamsviewNode;
import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.ComplexPropertyImpl;
import it.velrotix.util.props.DoublePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Adamsview Node graphic editor. 
 */
public class AdamsviewGNodeEditor extends IntegrationNodeEditor<AdamsviewNode>
        implements PropertyChangeListener {

    /**
     * Every label and icon constant below is looked up once, at class load, through
     * AdamsviewNodeManager resource keys; HELP_PAGE is handed to the superclass constructor.
     */
    private static final String HELP_PAGE = AdamsviewNodeManager
            .getString("adamsview.help"); //$NON-NLS-1$

    private static final String NAME_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.name"); //$NON-NLS-1$

    private static final String MODEL_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.model"); //$NON-NLS-1$

    private static final String EDIT_MODEL_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.edit.model"); //$NON-NLS-1$

    private static final String EDIT_DRIVER_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.edit.driver"); //$NON-NLS-1$

    private static final String PREFERENCES_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.preferences"); //$NON-NLS-1$

    private static final String RELATIVE_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.model.file.relative"); //$NON-NLS-1$

    private static final String CATEGORY_TITLE = AdamsviewNodeManager
            .getString("adamsview.label.title"); //$NON-NLS-1$

    private static final String CATEGORY_SIMULATION_TITLE = AdamsviewNodeManager
            .getString("adamsview.label.simulation"); //$NON-NLS-1$

    private static final String DRIVER_EDITOR_TITLE = AdamsviewNodeManager
            .getString("adamsview.label.driver.editor.title"); //$NON-NLS-1$

    private static final String ERROR_DIALOG_TITLE = AdamsviewNodeManager
            .getString("adamsview.label.error.dialog.title"); //$NON-NLS-1$

    private static final String TEST_CONFIG = AdamsviewNodeManager
            .getString("adamsview.label.test.config"); //$NON-NLS-1$

    private static final String SIM_SCRIPTFILE_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.scriptfile"); //$NON-NLS-1$

    private static final String SIM_TIME_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.time"); //$NON-NLS-1$

    private static final String SIM_STEP_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.step"); //$NON-NLS-1$

    private static final String SIM_TYPE_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.type"); //$NON-NLS-1$

    private static final String SIM_EQUILIBRIUM_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.equilibrium"); //$NON-NLS-1$

    private static final String SIM_TYPE_DEFAULT_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.type.default"); //$NON-NLS-1$

    private static final String SIM_TYPE_DYNAMIC_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.type.dynamic"); //$NON-NLS-1$

    private static final String SIM_TYPE_KINEMATIC_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.type.kinematic"); //$NON-NLS-1$

    private static final String SIM_TYPE_STATIC_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.type.static"); //$NON-NLS-1$

    private static final String SIM_TIME_DURATION_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.time.duration"); //$NON-NLS-1$

    private static final String SIM_TIME_ENDTIME_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.time.endtime"); //$NON-NLS-1$

    private static final String SIM_STEP_NUMBER_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.step.number"); //$NON-NLS-1$

    private static final String SIM_STEP_SIZE_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.step.size"); //$NON-NLS-1$

    private static final String SIM_STEPTYPE_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.steptype"); //$NON-NLS-1$

    private static final String SIM_TIMETYPE_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.timetype"); //$NON-NLS-1$

    private static final String SIM_TIMEVALUE_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.timevalue"); //$NON-NLS-1$

    private static final String SIM_STEPVALUE_LABEL = AdamsviewNodeManager
            .getString("adamsview.label.sim.stepvalue"); //$NON-NLS-1$

	private static final String BUILD_WF_LABEL = AdamsviewNodeManager
			.getString("adamsview.label.workflow.build"); //$NON-NLS-1$

	private static final String BUILD_WF_ERROR_LABEL = AdamsviewNodeManager
			.getString("adamsview.error.workflow.build"); //$NON-NLS-1$
    
    private static final String CANNOT_FIND_ADAMSVIEW_LABEL = AdamsviewNodeManager
            .getString("adamsview.warning.path.adamsview"); //$NON-NLS-1$

    private static final String ADAMSVIEW_START_ERROR_LABEL = AdamsviewNodeManager
            .getString("adamsview.error.start"); //$NON-NLS-1$

    private static final String CANNOT_FIND_DRIVER_LABEL = AdamsviewNodeManager
            .getString("adamsview.error.driver.file"); //$NON-NLS-1$

    private static final String DRIVER_NOT_VALID_LABEL = AdamsviewNodeManager
            .getString("adamsview.error.driver.valid"); //$NON-NLS-1$
    
    /**
     * Toolbar and menu icons, resolved from the same resource bundle as the labels.
     */
    private static final Icon ICON_EDIT_MODEL = 
        AdamsviewNodeManager.getIcon("adamsview.icon.edit.model.24"); //$NON-NLS-1$

    private static final Icon ICON_EDIT_DRIVER = 
        AdamsviewNodeManager.getIcon("adamsview.icon.edit.driver.24"); //$NON-NLS-1$

	private static final Icon ICON_BUILD_WF = 
		AdamsviewNodeManager.getIcon("adamsview.icon.build.wf.24"); //$NON-NLS-1$     
	
    private static final Icon ICON_TEST = 
        AdamsviewNodeManager.getIcon("adamsview.icon.test.24"); //$NON-NLS-1$
    
    private static final Icon ICON_PREF = 
        AdamsviewNodeManager.getIcon("adamsview.icon.pref.24"); //$NON-NLS-1$
    
	/**
	 * The property fields stay null until initJHead creates them, so loadData, saveData and
	 * propertyChange must not run before it.
	 */
	private StringPropertyImpl nameProperty;

	private StringPropertyImpl descriptionProperty;

	private NodeFileProperty modelProperty;

	private NodeFileProperty simScriptProperty;

	private SelectPropertyImpl<String, String> simTypeProperty;

    private BooleanPropertyImpl simEquilibriumProperty;

	private ComplexPropertyImpl simTimeProperty;

	private SelectPropertyImpl<String, String> simTimeTypeProperty;

	private DoublePropertyImpl simTimeValueProperty;

	private ComplexPropertyImpl simStepProperty;

	private SelectPropertyImpl<String, String> simStepTypeProperty;

	private DoublePropertyImpl simStepValueProperty;

	private IntPropertyImpl timeoutProperty;

    /**
     * This instance is only a placeholder: initJHead replaces it with one whose default is true
     * before the property is added to any category.
     */
    private BooleanProperty useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);	
    
	private CategoryTable categoriesPanel;

	/**
	 * Created lazily by getDecorator and then reused for the life of the editor.
	 */
	private AdamsviewParameterChooser parameterChooserDecorator;

    private Action editDriverAction;

    private Action editPrefsAction;	
	
    /**
     * Constructor
     */
    public AdamsviewGNodeEditor() {
        super(HELP_PAGE);
    }

    /*
     * @see GNodeEditor#getTitle()
     */
    public String getTitle() {
        return CATEGORY_TITLE;
    }

    /**
     * Initializes the actions
     */
    protected void initActions() {
        // EditDriverAction reads the node through getNode each time it fires, so one instance
        // serves whichever node is currently loaded.
        this.editDriverAction = new EditDriverAction();
        this.editDriverAction.setEnabled(true);

        // Built with this editor as its first argument, plus the preferences label, the Adamsview
        // label and the preferences icon.
        this.editPrefsAction = 
            new PreferencesAction(
                this, 
                PREFERENCES_LABEL, 
                AdamsviewUtils.ADAMSVIEW_LABEL,
                ICON_PREF);
        this.editPrefsAction.setEnabled(true);
    }
    
    /**
     * Return a value if the MODEL property is set properly to be 
     * used by the parameter chooser button 
     * 
     * @return true if the model file is a readable file
     */
	private boolean isEditButtonEnabled() {
    	// An unset model (null), a directory or an unreadable file all give false; for example, a
    	// model path pointing at a folder keeps the parameter chooser disabled.
    	File file = this.modelProperty.getValue();
        return (file != null && !file.isDirectory() && file.canRead()); 
	}    
	
	/**
	 * Called when a property changes
	 */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // The exact class is compared, so events from subclasses of NodeFileProperty and from any
        // other property type are ignored; the keys are then matched case-insensitively.
        if (evt.getSource().getClass().equals(NodeFileProperty.class)) {
            if (((NodeFileProperty) evt.getSource()).getKey()
                    .equalsIgnoreCase(this.modelProperty.getKey())) {
                // The parameter chooser needs a readable model file, so its enabled state follows
                // every change of the model property.
                this.getParameterChooserAction()
                        .setEnabled(isEditButtonEnabled());
            } else if (((NodeFileProperty) evt.getSource()).getKey()
                    .equalsIgnoreCase(this.simScriptProperty.getKey())) {
                // Set template activation as exclusive from Adamsview Script
                boolean isEmpty = ((NodeFileProperty) evt.getSource())
                        .getValueAsText().isEmpty();
                // The script file and these settings exclude each other: a non-empty script
                // disables all four, and clearing it enables them again.
                this.simTimeProperty.setEnabled(isEmpty);
                this.simStepProperty.setEnabled(isEmpty);
                this.simTypeProperty.setEnabled(isEmpty);
                this.simEquilibriumProperty.setEnabled(isEmpty);
            }
        }
    }	
	
	   
	/*
     * Initializes the Jhead
     */
    @Override
    protected void initJHead() {

        // The superclass head is set up first; the GridBagLayout set next is what the constraints
        // in UIComponent.constrain below rely on.
        super.initJHead();

        // Set the layout
        this.getHead().setLayout(new GridBagLayout());

        // Initialize actions
        this.initActions();

        // Build categories
        Category category = new Category(CATEGORY_TITLE);
        // Two categories: general node data and simulation settings, shown in the table in the
        // order they are added.
        Category simulationCategory = new Category(CATEGORY_SIMULATION_TITLE);

        
        this.nameProperty = new StringPropertyImpl("name", NAME_LABEL);

        this.descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);

        // Registering this editor as listener is what drives the parameter chooser enabling in
        // propertyChange.
        this.modelProperty = new NodeFileProperty(this, "model", MODEL_LABEL);
        this.modelProperty.addPropertyChangeListener(this);

        // Configure the description editor and the accepted model formats
        this.descriptionProperty.setEditor(new TextPropertyEditor());
        this.descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // Only the Adamsview binary and command file formats are offered for the model.
        this.modelProperty.setAcceptedFormats(
            new FileFormat[] { 
                AdamsviewNodeManager.ADAMSVIEW_BIN_FILE_FORMAT,
                AdamsviewNodeManager.ADAMSVIEW_CMD_FILE_FORMAT });

        category.addProperty(this.nameProperty);
        category.addProperty(this.descriptionProperty);
        category.addProperty(this.modelProperty);

        // Choices for Adamsview
        String[] simTypeKey = new String[] { 
                "auto_select", 
                "dynamic",
                "kinematic", 
                "static" };
        // The key and label arrays are parallel: index i of the keys pairs with index i of the
        // labels, so "dynamic" appears as SIM_TYPE_DYNAMIC_LABEL. Both arrays must keep the same
        // order and length.
        String[] simTypeLabel = new String[] { 
                SIM_TYPE_DEFAULT_LABEL, 
                SIM_TYPE_DYNAMIC_LABEL,
                SIM_TYPE_KINEMATIC_LABEL, 
                SIM_TYPE_STATIC_LABEL };
        
        String[] simTimeKey = new String[] { 
                "end_time", 
                "duration" };
        String[] simTimeLabel = new String[] { 
                SIM_TIME_ENDTIME_LABEL, 
                SIM_TIME_DURATION_LABEL };
       
        String[] simStepKey = new String[] { 
                "number_of_steps", 
                "step_size" };
        String[] simStepLabel = new String[] { 
                SIM_STEP_NUMBER_LABEL, 
                SIM_STEP_SIZE_LABEL };

        this.simScriptProperty = new NodeFileProperty(this,
                "sim_scriptfile", 
                SIM_SCRIPTFILE_LABEL);
        this.simScriptProperty.addPropertyChangeListener(this);
        
        // The time selector pairs "end_time" and "duration" with their labels; unlike the step
        // selector, it also receives the end-time label as an extra argument.
        this.simTimeTypeProperty =  new SelectPropertyImpl<String, String> (
                "sim_timetype", 
                SIM_TIME_ENDTIME_LABEL, 
                simTimeKey, 
                simTimeLabel,
                SIM_TIMETYPE_LABEL);
        // Accepts values from 0.0 up to Double.MAX_VALUE.
        this.simTimeValueProperty = 
            new DoublePropertyImpl(
                "sim_timevalue", 
                0.0, 
                Double.MAX_VALUE,
                SIM_TIMEVALUE_LABEL);
        // The complex property pairs the type selector (left) with the numeric value (right);
        // saveData reads them back through getValueLeft and getValueRight.
        this.simTimeProperty = new ComplexPropertyImpl(
                "sim_time", 
                SIM_TIME_LABEL,
                this.simTimeTypeProperty, 
                this.simTimeValueProperty);
        // Set a new preferred renderer dimension from default in order to
        // allow text concatenation
        this.simTimeProperty.setPreferredDimensions(120, 10);
        // Starts at 5.0 until loadData overwrites it with the node's stored type and value.
        this.simTimeProperty.setValue(SIM_TIME_ENDTIME_LABEL, new Double(5.0));

        this.simStepTypeProperty =  new SelectPropertyImpl<String, String> (
                "sim_steptype", 
                simStepKey, 
                simStepLabel,
                SIM_STEPTYPE_LABEL);
        // Same 0.0 to Double.MAX_VALUE range as the time value.
        this.simStepValueProperty = 
            new DoublePropertyImpl(
                "sim_stepvalue", 
                0.0, 
                Double.MAX_VALUE,
                SIM_STEPVALUE_LABEL);
        this.simStepProperty = new ComplexPropertyImpl(
                "sim_step", 
                SIM_STEP_LABEL,
                this.simStepTypeProperty, 
                this.simStepValueProperty);
        this.simStepProperty.setPreferredDimensions(120, 10);
        // The step setting defaults to 50 steps before loadData runs.
        this.simStepProperty.setValue(SIM_STEP_NUMBER_LABEL, new Double(50.0));
        
        this.simTypeProperty =
            new SelectPropertyImpl<String, String>(
                    "sim_type", 
                    simTypeKey, 
                    simTypeLabel,
                    SIM_TYPE_LABEL);
        // Equilibrium is off by default.
        this.simEquilibriumProperty = 
            new BooleanPropertyImpl(
                "sim_equilibrium",
                false,
                SIM_EQUILIBRIUM_LABEL);
        
        // Replaces the field-initializer instance, so the grid default shown in the table is true.
        this.useGridProperty = 
            new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
	
		// The integer timeout is built with two zero arguments and Integer.MAX_VALUE as its upper
		// limit.
		this.timeoutProperty = 
		    new IntPropertyImpl(
		        "timeout", 
		        0, 
		        0, 
		        Integer.MAX_VALUE, 
		        TIMEOUT_LABEL);
			        
        // Assign properties
        simulationCategory.addProperty(this.useGridProperty);
		// The order of these addProperty calls sets the row order of the simulation category.
		simulationCategory.addProperty(this.timeoutProperty);           
		simulationCategory.addProperty(this.simScriptProperty);
        simulationCategory.addProperty(this.simTimeProperty);
        simulationCategory.addProperty(this.simStepProperty);
        simulationCategory.addProperty(this.simTypeProperty);
        simulationCategory.addProperty(this.simEquilibriumProperty);

        // Initialize category table
        this.categoriesPanel = new CategoryTable();
        // Both categories start expanded.
        this.categoriesPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        this.categoriesPanel.addCategory(category);
        this.categoriesPanel.addCategory(simulationCategory);

        UIComponent.constrain(this.getHead(), this.categoriesPanel, 0, 1, 1,
                1, 1, 1, 1, 10, 8);

        // Configure Toolbar
        this.addActionToToolbar(this.editDriverAction);
		// The parameter chooser action comes from the superclass; its enabled state is driven by
		// isEditButtonEnabled via propertyChange.
		this.addActionToToolbar(this.getParameterChooserAction());
        this.addActionToToolbar(this.editPrefsAction);
    }




	/**
     * Loads the node data into the GUI.
     */
    @Override
	protected void loadData() {

		// The superclass loads its share of the node first; the Adamsview-specific fields follow.
		super.loadData();

		AdamsviewNode node = this.getNode();

		this.nameProperty.setValue(node.getName());
		// The node stores files as URIs, so the file properties are filled through setValueFromURI
		// and read back with getURI in saveData.
		this.modelProperty.setValueFromURI(node.getModelFile());
		this.descriptionProperty.setValue(node.getDescription());
		this.timeoutProperty.setValue(this.getNode()
				.getTimeout());
        this.useGridProperty.setValue(this.getNode()
                .useGrid());        
		this.simScriptProperty.setValueFromURI(node.getSimScriptFile()); 
		
		// Type and value are set together as the left and right parts of each complex property.
		this.simTimeProperty.setValue(node.getSimTimeType(),node.getSimTimeValue()); 
		this.simStepProperty.setValue(node.getSimStepType(),node.getSimStepValue()); 
		// The sim type is chosen by key, so the node is expected to hold one of the four
		// simTypeKey entries.
		this.simTypeProperty.setSelectedKey(node.getSimType());
        this.simEquilibriumProperty.setValue(node.getSimEquilibrium());
    }    

	/**
	 * Saves the content of the GUI on the node
	 * 
	 * @throws WorkflowModelVetoException
	 */
	@Override
    protected void saveData() throws WorkflowModelVetoException {
		super.saveData();

        AdamsviewNode node = this.getNode();

        // Any table edit still in progress is ended before the values are read, so a value typed
        // but not yet committed is included in the save.
        this.categoriesPanel.stopEditing();

        node.setName(this.nameProperty.getValue());
        node.setDescription(this.descriptionProperty.getValue());
        node.setModel(this.modelProperty.getURI());
        node.setTimeout(this.timeoutProperty.getValue());
        node.setUseGrid(this.useGridProperty.getValue());        
        // The casts assume the left part is a String and the right part a Double; a value of
        // another type would raise ClassCastException here.
        node.setSimulationOption(
                this.simScriptProperty.getURI(), 
                (String) this.simTimeProperty.getValueLeft(),
                (Double) this.simTimeProperty.getValueRight(), 
                (String) this.simStepProperty.getValueLeft(),
                (Double) this.simStepProperty.getValueRight(), 
                this.simTypeProperty.getSelectedKey(),
                this.simEquilibriumProperty.getValue());        
    }
	
	/**
	 * Manages the driver to attach on the node
	 * 
	 * @param driverFile the driver file, created from the resource if missing
	 * @param resourceLabel the resource holding the default driver
	 * @throws IOException
	 */
    private synchronized void getDriver(File driverFile, String resourceLabel) throws IOException {

        // If the driver file is missing, the default driver is copied from the classpath resource
        // named by resourceLabel; an existing file is left untouched.
        try {
            if (!driverFile.exists()) {
                // Copy the default driver from the resources
                IOUtils.asciiFileFromInputStream(
                    this.getClass().getClassLoader()
                    .getResourceAsStream(resourceLabel),
                    driverFile);
            }
        } catch (IOException ex) {
            // The I/O failure is rethrown with the driver's absolute path in the message and the
            // original exception kept as the cause.
            throw new IOException(
                CANNOT_FIND_DRIVER_LABEL
                + ": " + driverFile.getAbsolutePath(), ex);  //$NON-NLS-1$
        }

        // The readability check also runs when the file already existed, so an existing but
        // unreadable driver is rejected too.
        if (driverFile == null || !driverFile.canRead()) {
            throw new IOException(CANNOT_FIND_DRIVER_LABEL);
        }
    }	
	
	/**
	 * Action for testing the configuration
	 * 
	 */
	private class TestAction extends AbstractAction {
		/**
		 * Constructor
		 */
		public TestAction() {
			// Uses the test configuration label and icon.
			super(TEST_CONFIG, ICON_TEST);
		}

		/**
		 * Does nothing.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
        }
	}	

    /**
     * Returns an array of actions for the editor popup menu.
     * 
     * @param workflowEditor the workbench associated with this node
     * @param gnode the node for which the editor was invoked
     * @see it.velrotix.workflow.gui.swing.GNodeEditor#getActions(it.velrotix.workflow.gui.swing.WorkflowEditor,
     *      it.velrotix.workflow.gui.swing.GNode)
     */
	public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
		// Configure the popup menu
		this.configureEditor(workflowEditor, gnode);
		// Configure popup menu with actions
		return new Action[] { 
		    this.editDriverAction, 
		    this.editPrefsAction};
	}

	/**
	 * Edits the node driver in a driver pad dialog
	 * 
	 */	
    private class EditDriverAction extends AbstractAction {

        /**
         * Uses the driver edit label and icon.
         */
        public EditDriverAction() {
            super(EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // saveData runs first so the node holds the current GUI values before the driver is
            // edited; a veto from saveData lands in the Throwable handler.
            try {
                saveData();
                editDriver(SwingUtils.actionEventInvoker(evt));
            } catch (OutOfMemoryError ex) {
                // An OutOfMemoryError shows its own text; every other failure shows the generic
                // invalid-driver message. The OutOfMemoryError catch has to come first, because
                // the Throwable catch would otherwise take it.
                JOptionPane.showMessageDialog(
                    SwingUtils.actionEventInvoker(evt),
                    ex.toString(), 
                    ERROR_DIALOG_TITLE, 
                    JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                JOptionPane.showMessageDialog(
                    SwingUtils.actionEventInvoker(evt),
                    DRIVER_NOT_VALID_LABEL, 
                    ERROR_DIALOG_TITLE, 
                    JOptionPane.ERROR_MESSAGE);
            }
        }

        protected void editDriver(Component parent) throws Throwable {

            AdamsviewNode node = getNode();

            // The title is the editor title followed by the node name; the dialog starts from the
            // charset and line termination stored on the node.
            DriverPadDialog driverPadDialog = new DriverPadDialog(
                    DRIVER_EDITOR_TITLE + node.getName(), 
                    node.getCharset(),
                    node.getTermination());
            
            // Picks the Windows or Unix default driver resource according to the running platform.
            String resourceLabel = ShellEnvironment.isWindowsSystem() 
                    ? AdamsviewNode.DRIVER_WIN 
                    : AdamsviewNode.DRIVER_UNIX;        

            // Whether a custom driver already existed is recorded before getDriver, because
            // getDriver may create the file from the default.
            boolean existsCustom = node.getCustomDriverFile() != null && 
                node.getCustomDriverFile().canRead();

            getDriver(node.getCustomDriverFile(), resourceLabel);

            // Charset.forName throws for a charset name it does not recognize; that exception ends
            // in the generic error dialog.
            driverPadDialog.openFile(
                    parent, 
                    node.getCustomDriverFile(),
                    Charset.forName(node.getCharset()));

            int result = driverPadDialog.showDialog(parent);

            // 1: save, 2: discard, 3: restore the default driver
            if (result == 1) {
                // After saving, the node keeps the charset and line separator chosen in the
                // dialog, so the next edit reopens the file with them.
                driverPadDialog.saveFile(parent, 
                        node.getCustomDriverFile(), 
                        driverPadDialog.getCharset(), 
                        driverPadDialog.getLineSeparator());
                node.setCharset(driverPadDialog.getCharset().displayName());
                node.setTermination(driverPadDialog.getLineSeparator());
            }
            // On discard, a driver that was only just copied from the default is deleted again,
            // while a custom driver that existed before is kept.
            if (result == 2 && !existsCustom) {
                node.getCustomDriverFile().delete();
            }
            // On restore, the custom file is deleted, so the next edit copies the default driver
            // again through getDriver.
            if (result == 3) {
                if (node.getCustomDriverFile().exists()) {  
                    node.getCustomDriverFile().delete();
                }
            }
        }
    }

	/**
	 * Refreshes the inherited actions, for example the parameter chooser, after introspection.
	 */
	public void refreshAfterIntrospection() {
		super.refreshActions();
	}

    /*
     * @see
     * it.velrotix.integration.utils.IntegrationNodeEditor#getDecorator()
     */
    public ParameterChooserDecorator getDecorator() {
        // Created on first call; later calls return the same instance.
        if (this.parameterChooserDecorator == null) {
            this.parameterChooserDecorator = new AdamsviewParameterChooser();
        }
        return this.parameterChooserDecorator;
    }

    /*
     * @see
     * it.velrotix.integration.utils.IntegrationNodeEditor#isParameterChooserButtonEnabled
     * ()
     */
    public boolean isParameterChooserButtonEnabled() {
        // The parameter chooser button follows the same rule as the edit button: the model must be
        // a readable, non-directory file.
        return this.isEditButtonEnabled();
    }


}
