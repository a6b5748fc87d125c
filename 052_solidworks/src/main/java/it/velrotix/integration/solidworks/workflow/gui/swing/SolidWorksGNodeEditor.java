/*
 * Swing editor for a SolidWorks workflow node: it builds a categorized property table, copies the
 * node's settings into the properties in loadData, and writes them back in saveData. As a property
 * change listener it switches export and capture options on or off from the chosen document's
 * extension. When the unit system changes while designs exist, it offers to clear the design
 * database. On Windows it can also start SolidWorks on the document, by extracting a VBS launcher
 * into a temp directory and running it through cscript. initJHead must create the properties
 * before loadData or saveData run, and the unit listener is attached only in loadData and detached
 * in saveData and cancelData.
 */
package it.velrotix.integration.solidworks.workflow.gui.swing;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.solidworks.SolidWorksUtils;
import it.velrotix.integration.solidworks.workflow.SolidWorksNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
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
import it.velrotix.workflow.design.DesignDB;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Editor for SolidWorks node properties.
 */
public class SolidWorksGNodeEditor extends IntegrationNodeEditor<SolidWorksNode> implements PropertyChangeListener {

	/**
	 * Unlike the other properties, this one is created with the object rather than in initJHead,
	 * so isParameterChooserButtonEnabled can read it at any time; it is placed in the advanced
	 * category and is loaded and saved with the node.
	 */
	private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);

	/**
	 * Every label is resolved once, when the class loads, through SolidWorksNodeManager's string
	 * lookup; collapseCategory later finds categories by these same title strings.
	 */
	private static final String NAME_LABEL = SolidWorksNodeManager.getString("solidworks.label.name");
	public static final String DOCUMENT_LABEL = SolidWorksNodeManager.getString("solidworks.label.document");
	public static final String MACRO_BEFORE_LABEL = SolidWorksNodeManager.getString("solidworks.label.macro.before");
	public static final String MACRO_AFTER_LABEL = SolidWorksNodeManager.getString("solidworks.label.macro.after");
	private static final String EDIT_DOCUMENT_LABEL = SolidWorksNodeManager.getString("solidworks.label.edit.document");
	private static final String HELP_PAGE = SolidWorksNodeManager.getString("solidworks.help");
	private static final String EXPORT_SW_PART_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.swpart");
	private static final String EXPORT_IGS_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.igs");
	private static final String EXPORT_PART_TEMPLATES_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.part.templates");
	private static final String EXPORT_STL_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.stl");
	private static final String EXPORT_PARASOLID_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.parasolid");
	private static final String EXPORT_PARASOLID_BINARY_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.parasolid.binary");
	private static final String EXPORT_WRL_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.wrl");
	private static final String EXPORT_PROE_PART_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.proe.part");
	private static final String EXPORT_E_DRAWINGS_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.e.drawings");
	private static final String EXPORT_CATIA_GRAPHICS_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.catia.graphics");
	private static final String EXPORT_STEP_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.step");
	private static final String EXPORT_ACIS_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.acis");
	private static final String EXPORT_VDAFS_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.vdafs");

	private static final String CAPTURE_TIF_LABEL = SolidWorksNodeManager.getString("solidworks.label.capture.tiff");
	private static final String CAPTURE_HOOPS_HSF_LABEL = SolidWorksNodeManager.getString("solidworks.label.capture.hoops.hsf");
	private static final String CAPTURE_HCG_LABEL = SolidWorksNodeManager.getString("solidworks.label.capture.hcg");
	private static final String CAPTURE_JPEG_LABEL = SolidWorksNodeManager.getString("solidworks.label.capture.jpeg");
	private static final String CATEGORY_EXPORT_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.title");
	private static final String CATEGORY_CAPTURE_LABEL = SolidWorksNodeManager.getString("solidworks.label.screen.capture.title");
	private static final String CATEGORY_SIMULATION_LABEL = SolidWorksNodeManager.getString("solidworks.label.category.simulation");
	private static final String VERBOSE_LABEL = SolidWorksNodeManager.getString("solidworks.label.verbose");
	private static final String STORE_IN_DIR = SolidWorksNodeManager.getString("solidworks.label.store.in.working.dir");
	private static final String SAVE_SIMULATION_RESULT = SolidWorksNodeManager.getString("solidworks.label.save_simulation_result");
	private static final String TIMEOUT_LABEL = SolidWorksNodeManager.getString("solidworks.label.timeout");
	private static final String SW_START_ERROR_LABEL = SolidWorksNodeManager.getString("solidworks.error.start");
	private static final String UNIT_SYSTEM_LABEL = SolidWorksNodeManager.getString("solidworks.label.unit");
	private static final String SW_LABEL = SolidWorksNodeManager.getString("solidworks.label.preferences");
	private static final String TITLE = SolidWorksNodeManager.getString("solidworks.label.title");
	private static final String CATEGORY_ADVANCED = SolidWorksNodeManager.getString("solidworks.label.advanced.title");

	private static final String CATEGORY_WORK_SPACE = SolidWorksNodeManager.getString("solidworks.label.work.space.title");
	private static final String SET_CWD = SolidWorksNodeManager.getString("solidworks.label.set.cwd");
	private static final String SET_ID = SolidWorksNodeManager.getString("solidworks.label.set.id");
	private static final String SET_USER = SolidWorksNodeManager.getString("solidworks.label.set.user");
	private static final String SET_PRJ = SolidWorksNodeManager.getString("solidworks.label.set.prj");
	private static final String CANNOT_FIND_CSCRIPT_LABEL = SolidWorksNodeManager.getString("solidworks.edit.cscript");
	private static final String CANNOT_FIND_SW_EDITOR = SolidWorksNodeManager.getString("solidworks.edit.launcher");
	private static final String INCONSISTENT_ACTION = SolidWorksNodeManager.getString("solidworks.vetoer.inconsistent.action");
	private static final String DELETE_ACTION = SolidWorksNodeManager.getString("solidworks.vetoer.delete.action");
	private static final String CONFIRM_TITLE = SolidWorksNodeManager.getString("solidworks.veteor.confirm.title");

	public static final Icon ICON_EDIT_MODEL = SolidWorksNodeManager.getIcon("solidworks.icon.edit.model.24");
	public static final Icon ICON_PREF = SolidWorksNodeManager.getIcon("solidworks.icon.pref.24");

	private static final String UNIT_LABEL_SI = SolidWorksNodeManager.getString("solidworks.label.units.si");

	private static final String UNIT_LABEL_IPS = SolidWorksNodeManager.getString("solidworks.label.units.ips");

	private static final String UNIT_LABEL_METRIC = SolidWorksNodeManager.getString("solidworks.label.units.metric");

	/**
	 * Looked up through Resources.getGlobalFile in setEditDocumentArg; the launch fails with
	 * CANNOT_FIND_CSCRIPT_LABEL when the lookup gives nothing readable.
	 */
	public static final String CSCRIPT_EXE = "cscript.exe";
	/**
	 * Names of files created in the edit temp directory; their full paths become the last two
	 * launcher arguments.
	 */
	private static final String EDIT_MODEL_STD_OUT = "std.out";
	private static final String EDIT_MODEL_STD_ERR = "std.err";
	/**
	 * These indices are both the keys of the unit select property and the positions in unitLabels;
	 * SI, index 0, is selected by default in initJHead.
	 */
	private static final int UNIT_SI_INDEX = 0;
	private static final int UNIT_IPS_INDEX = 1;
	private static final int UNIT_METRIC_INDEX = 2;

	private static final Logger LOGGER = Logger.getLogger(SolidWorksGNodeEditor.class.getName());

	/**
	 * unitOptions and unitLabels are parallel arrays: the key at position i is shown with the
	 * label at position i, so key 1 appears with the IPS label and key 2 with the metric label.
	 */
	public static final Integer unitOptions[] = { UNIT_SI_INDEX, UNIT_IPS_INDEX, UNIT_METRIC_INDEX };
	public static final String unitLabels[] = { UNIT_LABEL_SI, UNIT_LABEL_IPS, UNIT_LABEL_METRIC };

	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private NodeFileProperty documentProperty;
	private NodeFileProperty macroBeforeProperty;
	private NodeFileProperty macroAfterProperty;
	private BooleanPropertyImpl debugModeProperty;
	private BooleanPropertyImpl storeDocumentProperty;
	private BooleanPropertyImpl saveSimulationResultProperty;
	private IntPropertyImpl timeoutProperty;
	private SelectPropertyImpl<Integer, String> unitSystemProperty;

	private StringPropertyImpl cwdVarProperty;
	private StringPropertyImpl idVarProperty;
	private StringPropertyImpl userVarProperty;
	private StringPropertyImpl prjVarProperty;

	private BooleanProperty swpartProperty;
	private BooleanProperty exportIGSProperty;
	private BooleanProperty exportSTEPProperty;
	private BooleanProperty exportACISProperty;
	private BooleanProperty exportVDAFSProperty;
	private BooleanProperty exportEDrawingsProperty;
	private BooleanProperty exportCatiaGraphicsProperty;
	private BooleanProperty exportProePartProperty;
	private BooleanProperty exportParTemplateProperty;
	private BooleanProperty exportSTLProperty;
	private BooleanProperty exportParasolidProperty;
	private BooleanProperty exportParasolidBinaryProperty;
	private BooleanProperty exportVRMLProperty;
	private BooleanProperty captureTIFProperty;
	private BooleanProperty captureHCGProperty;
	private BooleanProperty captureHOOPSHSFProperty;
	private BooleanProperty captureJPEGProperty;

	private CategoryTable propertyPanel;
	private Action editDocumentAction;
	private Action preferencesAction;
	private SolidWorksParameterChooser parChoDecorator;

	/**
	 * The node's unit system as text, taken in loadData and again in saveData; propertyChange
	 * compares it with the new selection as text, for example "0" against "2", to tell whether the
	 * unit really changed.
	 */
	private String currentSystemValue;

	/**
	 * Set by createEditDriverFile and read by setEditDocumentArg, so a launch must create the
	 * driver file before it builds the command line.
	 */
	private File launcherFile;
	private File tempDir;

	/**
	 * The help page key goes to the integration editor base class.
	 */
	public SolidWorksGNodeEditor() {
		super(HELP_PAGE);
	}

	/**
	 * getNode is already typed as SolidWorksNode by the generic parameter, so no cast is needed.
	 */
	private SolidWorksNode getSolidWorksNode() {
		return getNode();
	}

	public String getTitle() {
		return TITLE;

	}

	/**
	 * Initializes actions.
	 */
	protected void initActions() {

		// Starts disabled; refreshActions enables it once the document property points at a
		// readable file.
		editDocumentAction = new EditDocumentAction();
		editDocumentAction.setEnabled(false);

		this.preferencesAction = new PreferencesAction();
		this.preferencesAction.setEnabled(true);
	}

	/**
	 * If the node reports a grid system in use for the current grid flag, the button is enabled on
	 * any platform. Otherwise it is enabled only on Windows and only when a readable document is
	 * chosen.
	 */
	public boolean isParameterChooserButtonEnabled() {
		if (getNode().useGridSystem(this.useGridProperty.getValue())) {
			return true;
		}
		else {
			if (!ShellEnvironment.isWindowsSystem()) {
				return false;
			}

			return isEditPartButtonEnabled();
		}
	}

	/**
	 * Refreshes editor actions.
	 */
	@Override
	protected void refreshActions() {
		// The base class refreshes its own actions first; then the edit action follows the
		// document's readability.
		super.refreshActions();
		editDocumentAction.setEnabled(isEditPartButtonEnabled());
	}

	/**
	 * Returns true if the 'Edit Part with SolidWorks' button is enabled.
	 *
	 * @return true if the button is enabled.
	 */
	private boolean isEditPartButtonEnabled() {
		// documentProperty is created in initJHead, so this method must not run before the head is
		// built.
		File file = documentProperty.getValue();

		// The value is null while no document is chosen; a missing path, a directory or an
		// unreadable file also disables editing.
		return ((file != null) && file.exists() && !file.isDirectory() && file.canRead());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Runs for every event from both the document and the unit system properties, so the
		// toolbar state always tracks the latest values.
		refreshActions();
		if (evt.getSource() == documentProperty) {
			if (evt.getPropertyName().equals("value")) {
				// With a readable document each option is enabled by extension: VDAFS and Pro/E
				// part export only for parts, SolidWorks part export only for assemblies, and the
				// rest for either kind.
				if (isEditPartButtonEnabled()) {
					storeDocumentProperty.setEnabled(isPart() || isAssembly());
					swpartProperty.setEnabled(isAssembly());
					exportIGSProperty.setEnabled(isPart() || isAssembly());
					exportParTemplateProperty.setEnabled(isPart() || isAssembly());
					exportSTLProperty.setEnabled(isPart() || isAssembly());
					exportParasolidProperty.setEnabled(isPart() || isAssembly());
					exportParasolidBinaryProperty.setEnabled(isPart() || isAssembly());
					exportVRMLProperty.setEnabled(isPart() || isAssembly());
					exportSTEPProperty.setEnabled(isPart() || isAssembly());
					exportACISProperty.setEnabled(isPart() || isAssembly());
					exportVDAFSProperty.setEnabled(isPart());
					exportEDrawingsProperty.setEnabled(isPart() || isAssembly());
					exportCatiaGraphicsProperty.setEnabled(isPart() || isAssembly());
					exportProePartProperty.setEnabled(isPart());
					captureJPEGProperty.setEnabled(isPart() || isAssembly());
					captureHCGProperty.setEnabled(isPart() || isAssembly());
					captureHOOPSHSFProperty.setEnabled(isPart() || isAssembly());
					captureTIFProperty.setEnabled(isPart() || isAssembly());
				}
				else {
					storeDocumentProperty.setEnabled(false);
					swpartProperty.setEnabled(false);
					exportIGSProperty.setEnabled(false);
					exportParTemplateProperty.setEnabled(false);
					exportSTLProperty.setEnabled(false);
					exportParasolidProperty.setEnabled(false);
					exportParasolidBinaryProperty.setEnabled(false);
					exportVRMLProperty.setEnabled(false);
					exportSTEPProperty.setEnabled(false);
					exportACISProperty.setEnabled(false);
					exportVDAFSProperty.setEnabled(false);
					exportEDrawingsProperty.setEnabled(false);
					exportCatiaGraphicsProperty.setEnabled(false);
					exportProePartProperty.setEnabled(false);
					captureJPEGProperty.setEnabled(false);
					captureHCGProperty.setEnabled(false);
					captureHOOPSHSFProperty.setEnabled(false);
					captureTIFProperty.setEnabled(false);
				}

			}
		}

		if (evt.getSource() == unitSystemProperty) {
			if (evt.getPropertyName().equals("value")) {

				// Example: the node was loaded with unit "0" and the user picks key 2; "2" differs
				// from "0", so if the design database holds at least one design the user is asked
				// whether to clear it. With no designs there is no prompt.
				if (FrontierDesignDB.designDB.getDesignsCount() > 0 && (!currentSystemValue.equalsIgnoreCase(evt.getNewValue() + ""))) {

					// A failure while asking or clearing is only logged, and the unit selection
					// stays changed.
					try {
						enquireDatabaseDeletionForRename(evt, FrontierDesignDB.designDB);
					}
					catch (Exception e) {
						Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
					}

				}
			}
		}
		// Runs for every event whatever its source. When the document is neither empty nor a part,
		// VDAFS and Pro/E export are unchecked and disabled, which overrides any enabling done
		// above.
		if (!isPart()) {
			this.exportVDAFSProperty.setValue(false);
			this.exportVDAFSProperty.setEnabled(false);
			this.exportProePartProperty.setEnabled(false);
			this.exportProePartProperty.setValue(false);
		}
	}

	/**
	 * Creates editor's desktop components, panels and layouts.
	 */
	@Override
	protected void initJHead() {
		// The base head must exist before getHead() gets its layout and content.
		super.initJHead();

		getHead().setLayout(new GridBagLayout());

		// The actions must exist before they are added to the toolbar at the end of this method.
		initActions();

		// All six categories share one path and differ only by their titles.
		String[] path = new String[] { "solidworksNode" };
		Category category = new Category(path, TITLE);
		Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
		Category categoryWorkSpace = new Category(path, CATEGORY_WORK_SPACE);
		Category categoryExport = new Category(path, CATEGORY_EXPORT_LABEL);
		Category categoryCapture = new Category(path, CATEGORY_CAPTURE_LABEL);
		Category categorySimulation = new Category(path, CATEGORY_SIMULATION_LABEL);

		nameProperty = new StringPropertyImpl("name", NAME_LABEL);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		// The document listener is registered once here and stays for the editor's life; the unit
		// listener is handled separately in loadData.
		documentProperty = new NodeFileProperty(this, "document", DOCUMENT_LABEL, true);
		documentProperty.addPropertyChangeListener(this);
		macroBeforeProperty = new NodeFileProperty(this, "macro", MACRO_BEFORE_LABEL, true);
		macroAfterProperty = new NodeFileProperty(this, "macroAfter", MACRO_AFTER_LABEL, true);
		debugModeProperty = new BooleanPropertyImpl("debugMode", VERBOSE_LABEL);
		storeDocumentProperty = new BooleanPropertyImpl("storeDocument", STORE_IN_DIR);
		// Default 0, accepted range 0 to Integer.MAX_VALUE.
		timeoutProperty = new IntPropertyImpl("timeout", 0, 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
		saveSimulationResultProperty = new BooleanPropertyImpl("saveResult", SAVE_SIMULATION_RESULT);
		unitSystemProperty = new SelectPropertyImpl<Integer, String>("unitSets", unitOptions, unitLabels, UNIT_SYSTEM_LABEL);
		// SI is only the initial selection; loadData replaces it with the node's stored unit
		// system.
		this.unitSystemProperty.setSelectedIndex(UNIT_SI_INDEX);

		swpartProperty = new BooleanPropertyImpl("swpart", EXPORT_SW_PART_LABEL);
		exportParTemplateProperty = new BooleanPropertyImpl("exportPartTemplate", EXPORT_PART_TEMPLATES_LABEL);
		exportParasolidProperty = new BooleanPropertyImpl("exportParasolid", EXPORT_PARASOLID_LABEL);
		exportParasolidBinaryProperty = new BooleanPropertyImpl("exportParasolidLibrary", EXPORT_PARASOLID_BINARY_LABEL);
		exportIGSProperty = new BooleanPropertyImpl("exportIGS", EXPORT_IGS_LABEL);
		exportSTEPProperty = new BooleanPropertyImpl("exportSTEP", EXPORT_STEP_LABEL);
		exportACISProperty = new BooleanPropertyImpl("exportACIS", EXPORT_ACIS_LABEL);
		exportVDAFSProperty = new BooleanPropertyImpl("exportVDAFS", EXPORT_VDAFS_LABEL);
		exportSTLProperty = new BooleanPropertyImpl("exportSTL", EXPORT_STL_LABEL);
		exportEDrawingsProperty = new BooleanPropertyImpl("exportEDrawings", EXPORT_E_DRAWINGS_LABEL);
		exportCatiaGraphicsProperty = new BooleanPropertyImpl("exportCatiaGraphics", EXPORT_CATIA_GRAPHICS_LABEL);
		exportProePartProperty = new BooleanPropertyImpl("exportProePart", EXPORT_PROE_PART_LABEL);
		exportVRMLProperty = new BooleanPropertyImpl("exportVRML", EXPORT_WRL_LABEL);
		captureJPEGProperty = new BooleanPropertyImpl("captureJPEG", CAPTURE_JPEG_LABEL);
		captureHCGProperty = new BooleanPropertyImpl("captureHCG", CAPTURE_HCG_LABEL);
		captureHOOPSHSFProperty = new BooleanPropertyImpl("captureHOOPSHSF", CAPTURE_HOOPS_HSF_LABEL);
		captureTIFProperty = new BooleanPropertyImpl("captureTIF", CAPTURE_TIF_LABEL);

		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		// The document accepts SolidWorks assembly and part formats, and both macro properties
		// accept the macro script format.
		documentProperty.setAcceptedFormats(new FileFormat[] { SolidWorksNodeManager.SW_ASSEMBLY_FORMAT, SolidWorksNodeManager.SW_PART_FORMAT });
		macroBeforeProperty.setAcceptedFormats(new FileFormat[] { SolidWorksNodeManager.SW_MACRO_SCRIPT });
		macroAfterProperty.setAcceptedFormats(new FileFormat[] { SolidWorksNodeManager.SW_MACRO_SCRIPT });

		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(documentProperty);
		category.addProperty(macroBeforeProperty);
		category.addProperty(macroAfterProperty);

		categoryAdvanced.addProperty(debugModeProperty);
		categoryAdvanced.addProperty(storeDocumentProperty);
		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(useGridProperty);

		categorySimulation.addProperty(unitSystemProperty);

		// Four name properties for the work-space category, saved to the node's cwd, id, user and
		// project variables.
		cwdVarProperty = new StringPropertyImpl("cwdVar", SET_CWD);
		idVarProperty = new StringPropertyImpl("idVar", SET_ID);
		userVarProperty = new StringPropertyImpl("userVar", SET_USER);
		prjVarProperty = new StringPropertyImpl("prjVar", SET_PRJ);

		categoryWorkSpace.addProperty(cwdVarProperty);
		categoryWorkSpace.addProperty(idVarProperty);
		categoryWorkSpace.addProperty(userVarProperty);
		categoryWorkSpace.addProperty(prjVarProperty);
		categoryExport.addProperty(swpartProperty);
		categoryExport.addProperty(exportParTemplateProperty);
		categoryExport.addProperty(exportParasolidProperty);
		categoryExport.addProperty(exportParasolidBinaryProperty);
		categoryExport.addProperty(exportIGSProperty);
		categoryExport.addProperty(exportSTEPProperty);
		categoryExport.addProperty(exportACISProperty);
		categoryExport.addProperty(exportVDAFSProperty);
		categoryExport.addProperty(exportVRMLProperty);
		categoryExport.addProperty(exportSTLProperty);
		categoryExport.addProperty(exportEDrawingsProperty);
		categoryExport.addProperty(exportCatiaGraphicsProperty);
		categoryExport.addProperty(exportProePartProperty);
		categoryExport.addProperty(saveSimulationResultProperty);
		categoryCapture.addProperty(captureJPEGProperty);
		categoryCapture.addProperty(captureHCGProperty);
		categoryCapture.addProperty(captureHOOPSHSFProperty);
		categoryCapture.addProperty(captureTIFProperty);

		// All categories start expanded, then every one except the main category is collapsed by
		// its title string, so each title here must match the one given to its Category.
		propertyPanel = new CategoryTable();
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		propertyPanel.addCategory(categorySimulation);
		propertyPanel.addCategory(categoryWorkSpace);
		propertyPanel.addCategory(categoryExport);
		propertyPanel.addCategory(categoryCapture);
		propertyPanel.collapseCategory(CATEGORY_ADVANCED);
		propertyPanel.collapseCategory(CATEGORY_SIMULATION_LABEL);
		propertyPanel.collapseCategory(CATEGORY_EXPORT_LABEL);
		propertyPanel.collapseCategory(CATEGORY_CAPTURE_LABEL);
		propertyPanel.collapseCategory(CATEGORY_WORK_SPACE);

		// The table goes in grid cell column 0, row 1, filling both directions with weight 1 and
		// an inset of 8.
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

		addActionToToolbar(editDocumentAction);
		addActionToToolbar(getParameterChooserAction());
		// The toolbar gets the preferences button only on Windows, but getActions returns it on
		// any platform.
		if (ShellEnvironment.isWindowsSystem()) {
			addActionToToolbar(preferencesAction);
		}
	}

	@Override
	protected void cancelData() throws WorkflowModelVetoException, IllegalArgumentException {
		// Detaching the unit listener means that edits after a cancel no longer trigger the
		// database prompt until loadData attaches it again.
		super.cancelData();

		this.unitSystemProperty.removePropertyChangeListener(this);
	}

	/**
	 * Loads editor's data.
	 */
	@Override
	protected void loadData() {
		// Every property is filled before the unit listener is attached, so setting the stored
		// unit here cannot open the deletion prompt.
		super.loadData();
		nameProperty.setValue(getSolidWorksNode().getName());
		documentProperty.setValueFromURI(getSolidWorksNode().getDocumentFile());
		descriptionProperty.setValue(getSolidWorksNode().getDescription());
		macroBeforeProperty.setValueFromURI(getSolidWorksNode().getMacroBefore());
		macroAfterProperty.setValueFromURI(getSolidWorksNode().getMacroAfter());
		debugModeProperty.setValue(getSolidWorksNode().isDebugMode());
		storeDocumentProperty.setValue(getSolidWorksNode().isStoreInDir());
		timeoutProperty.setValue(getSolidWorksNode().getTimeout());
		useGridProperty.setValue(getSolidWorksNode().useGrid());
		unitSystemProperty.setSelectedKey(getSolidWorksNode().getUnitSystem());
		saveSimulationResultProperty.setValue(getSolidWorksNode().isSaveSimulationResultToFile());

		cwdVarProperty.setValue(getSolidWorksNode().getCwdVar());
		idVarProperty.setValue(getSolidWorksNode().getIdVar());
		userVarProperty.setValue(getSolidWorksNode().getUserVar());
		prjVarProperty.setValue(getSolidWorksNode().getPrjVar());

		swpartProperty.setValue(getSolidWorksNode().isExportSwPart());
		exportIGSProperty.setValue(getSolidWorksNode().isExportIGS());
		exportParTemplateProperty.setValue(getSolidWorksNode().isExportPartTemplate());
		exportSTLProperty.setValue(getSolidWorksNode().isExportSTL());
		exportParasolidProperty.setValue(getSolidWorksNode().isExportParasolid());
		exportParasolidBinaryProperty.setValue(getSolidWorksNode().isExportParasolidBinary());
		exportVRMLProperty.setValue(getSolidWorksNode().isExportVRML());
		exportSTEPProperty.setValue(getSolidWorksNode().isExportStep());
		exportACISProperty.setValue(getSolidWorksNode().isExportAcis());
		exportVDAFSProperty.setValue(getSolidWorksNode().isExportVDAFS());
		exportEDrawingsProperty.setValue(getSolidWorksNode().isExportEDrawings());
		exportCatiaGraphicsProperty.setValue(getSolidWorksNode().isExportCatiaGraphics());
		exportProePartProperty.setValue(getSolidWorksNode().isExportProePart());
		captureTIFProperty.setValue(getSolidWorksNode().isCaptureTIF());
		captureHCGProperty.setValue(getSolidWorksNode().isCaptureHCG());
		captureHOOPSHSFProperty.setValue(getSolidWorksNode().isCaptureHOOPSHS());
		captureJPEGProperty.setValue(getSolidWorksNode().isCaptureJPEG());

		// Attached only after setSelectedKey, so only later user changes reach propertyChange for
		// the unit property.
		this.unitSystemProperty.addPropertyChangeListener(this);

		// Baseline for the change test in propertyChange, for example "1" for a node stored with
		// IPS units.
		currentSystemValue = this.getSolidWorksNode().getUnitSystem() + "";

	}

	/**
	 * True for a null or empty document text or for a name ending in .sldprt in any case, such as
	 * "Bracket.SLDPRT"; empty text counts as both a part and an assembly.
	 */
	private boolean isPart() {
		String text = documentProperty.getValueAsText();

		return ((text == null) || (text.length() == 0) || text.toLowerCase().endsWith(".sldprt"));
	}

	/**
	 * Same rule as isPart with the .sldasm extension, so an empty document also counts as an
	 * assembly.
	 */
	private boolean isAssembly() {
		String text = documentProperty.getValueAsText();

		return ((text == null) || (text.length() == 0) || text.toLowerCase().endsWith(".sldasm"));
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException {
		// Commits any table cell still being edited so the values read below include it.
		propertyPanel.stopEditing();
		// The base class saves its shared data before the SolidWorks-specific fields are copied.
		super.saveData();

		getSolidWorksNode().setName(nameProperty.getValue());
		getSolidWorksNode().setDescription(descriptionProperty.getValue());
		getSolidWorksNode().setDocument(documentProperty.getURI());
		getSolidWorksNode().setMacroBefore(macroBeforeProperty.getURI());
		getSolidWorksNode().setMacroAfter(macroAfterProperty.getURI());
		getSolidWorksNode().setDebugMode(debugModeProperty.getValue());
		getSolidWorksNode().setStoreInDir(storeDocumentProperty.getValue());
		getSolidWorksNode().setSaveSimulationResultToFile(saveSimulationResultProperty.getValue());

		getSolidWorksNode().setCwdVar(cwdVarProperty.getValue());
		getSolidWorksNode().setIdVar(idVarProperty.getValue());
		getSolidWorksNode().setUserVar(userVarProperty.getValue());
		getSolidWorksNode().setPrjVar(prjVarProperty.getValue());
		getSolidWorksNode().setTimeout(timeoutProperty.getValue());
		getSolidWorksNode().setUseGrid(useGridProperty.getValue());
		// Stores the selected Integer key, for example 2 for metric, not its label.
		getSolidWorksNode().setUnitSystem(unitSystemProperty.getSelectedKey());

		getSolidWorksNode().setExportSwPart(swpartProperty.getValue());
		getSolidWorksNode().setExportIGS(exportIGSProperty.getValue());
		getSolidWorksNode().setExportPartTemplate(exportParTemplateProperty.getValue());
		getSolidWorksNode().setExportSTL(exportSTLProperty.getValue());
		getSolidWorksNode().setExportParasolid(exportParasolidProperty.getValue());
		getSolidWorksNode().setExportParasolidBinary(exportParasolidBinaryProperty.getValue());
		getSolidWorksNode().setExportVRML(exportVRMLProperty.getValue());
		getSolidWorksNode().setExportStep(exportSTEPProperty.getValue());
		getSolidWorksNode().setExportAcis(exportACISProperty.getValue());
		getSolidWorksNode().setExportVDAFS(exportVDAFSProperty.getValue());
		getSolidWorksNode().setExportEDrawings(exportEDrawingsProperty.getValue());
		getSolidWorksNode().setExportCatiaGraphics(exportCatiaGraphicsProperty.getValue());
		getSolidWorksNode().setExportProePart(exportProePartProperty.getValue());
		getSolidWorksNode().setCaptureTIF(captureTIFProperty.getValue());
		getSolidWorksNode().setCaptureHCG(captureHCGProperty.getValue());
		getSolidWorksNode().setCaptureHOOPSHS(captureHOOPSHSFProperty.getValue());
		getSolidWorksNode().setCaptureJPEG(captureJPEGProperty.getValue());

		// The new baseline is the saved unit. With the listener detached, unit changes are not
		// handled again until loadData runs.
		currentSystemValue = this.getSolidWorksNode().getUnitSystem() + "";
		this.unitSystemProperty.removePropertyChangeListener(this);

	}

	/**
	 * Starts SolidWorks showing the selected part document.
	 *
	 * @throws Exception
	 */
	private void editDocument() throws Exception {
		// Creates tempDir and launcherFile, which setEditDocumentArg then reads.
		createEditDriverFile();

		ProcessBuilder pb = new ProcessBuilder();
		setEditDocumentArg(pb);

		// The command line assembled above is run through NativeProcess.
		new NativeProcess(pb, null, null);
	}

	/**
	 * Adds the command line for editing the document to the given process builder.
	 *
	 * @param pb
	 *            The process builder with an empty command line.
	 * @throws Exception
	 */
	private void setEditDocumentArg(ProcessBuilder pb) throws Exception {
		// The action saves the node just before this call, so the document read here matches what
		// the node holds.
		File documentFile = documentProperty.getValue();

		File sldWorksExe = SolidWorksUtils.getSolidWorksExe();

		// The launcher runs inside the fresh edit temp directory, beside its std.out and std.err
		// files.
		pb.directory(this.tempDir);
		this.launcherFile.setExecutable(true);
		// The arguments are built only on Windows: cscript path, //Nologo, the launcher script,
		// the SolidWorks executable, the document, and the std.out and std.err paths, all
		// canonical.
		if (ShellEnvironment.isWindowsSystem()) {
			// A FileNotFoundException carrying the localized message ends the launch, and
			// EditDocumentAction shows it in an error dialog.
			if ((Resources.getGlobalFile(CSCRIPT_EXE) == null) || !Resources.getGlobalFile(CSCRIPT_EXE).canRead()) {
				throw new FileNotFoundException(CANNOT_FIND_CSCRIPT_LABEL);
			}

			pb.command().add(Resources.getGlobalFile(CSCRIPT_EXE).getCanonicalPath());
			pb.command().add("//Nologo");
			pb.command().add(this.launcherFile.getCanonicalPath());
			pb.command().add(sldWorksExe.getCanonicalPath());
			pb.command().add(documentFile.getCanonicalPath());

			pb.command().add(new File(this.tempDir, EDIT_MODEL_STD_OUT).getCanonicalPath());
			pb.command().add(new File(this.tempDir, EDIT_MODEL_STD_ERR).getCanonicalPath());

		}
	}

	/**
	 * Copies a classpath resource into driverFile and marks it executable. On any failure it logs
	 * the error and deletes the file without rethrowing, so createEditDriverFile detects the
	 * failure through its readability check.
	 */
	private void createDriver(File driverFile, String resourceString) {

		try {
			InputStream source = this.getClass().getClassLoader().getResourceAsStream(resourceString);
			IOUtils.binFileFromInputStream(source, driverFile);
			driverFile.setExecutable(true);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			driverFile.delete();
		}
	}

	/**
	 * Creates the temporary startup driver file for editing the SolidWorks document.
	 *
	 * @throws Exception
	 */
	public void createEditDriverFile() throws Exception {
		// Each call makes a new temp directory with the prefix "edit" under the node's temp
		// directory, so repeated edits do not share files.
		this.tempDir = IOUtils.createTempDir(getSolidWorksNode().getTempDir(), "edit", true);
		if (ShellEnvironment.isWindowsSystem()) {
			// createTempFile gives a unique name with a .vbs suffix inside the new directory.
			this.launcherFile = File.createTempFile("solidWorksEditLauncher", ".vbs", this.tempDir);
			createDriver(this.launcherFile, SolidWorksNode.EDIT_LAUNCHER_FILE_WIN);
		}

		// Covers both a failed extraction, where createDriver deleted the file, and a first call
		// outside Windows, where no launcher was ever created.
		if ((this.launcherFile == null) || !this.launcherFile.canRead()) {
			throw new FileNotFoundException(CANNOT_FIND_SW_EDITOR);
		}
		// Owner-only execute permission; deleteOnExit removes the launcher when the JVM exits.
		this.launcherFile.setExecutable(true, true);
		this.launcherFile.deleteOnExit();
	}

	/**
	 * Action to start SolidWorks to edit the document.
	 */
	private class EditDocumentAction extends AbstractAction {

		public EditDocumentAction() {
			// Toolbar label and 24-pixel edit icon.
			super(EDIT_DOCUMENT_LABEL, ICON_EDIT_MODEL);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				// Saving first makes the node hold the current document and settings before
				// SolidWorks starts; any exception, including a save veto, is shown by its
				// toString in an error dialog.
				SolidWorksGNodeEditor.this.saveData();
				editDocument();
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), SW_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private class PreferencesAction extends AbstractAction {

		public PreferencesAction() {
			super(SW_LABEL, ICON_PREF);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void actionPerformed(ActionEvent e) {
			// Opens the workflow editor's preferences dialog at the SolidWorks page; when no
			// editor or dialog is available the click does nothing.
			WorkflowEditor wfEditor = getWorkflowEditor();
			if (wfEditor != null && wfEditor.getPreferencesDialog() != null) {
				OptionsPropertiesDialog dialog = wfEditor.getPreferencesDialog();
				dialog.selectPage(3, SolidWorksUtils.SOLIDWORKS_LABEL, SwingUtils.actionEventInvoker(e));
			}
		}

	}

	public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
		// The editor is bound to the given workflow editor and node first, so the returned actions
		// act on that node.
		configureEditor(workflowEditor, gnode);

		return new Action[] { editDocumentAction, getParameterChooserAction(), this.preferencesAction };
	}

	public void refreshAfterIntrospection() {
		// Re-checks the document so the action states follow any change that introspection made.
		refreshActions();
	}

	public ParameterChooserDecorator getDecorator() {
		// Created on first request and reused afterwards for this editor.
		if (this.parChoDecorator == null) {
			this.parChoDecorator = new SolidWorksParameterChooser();
		}
		return this.parChoDecorator;
	}

	private void enquireDatabaseDeletionForRename(PropertyChangeEvent evt, DesignDB designDB) throws Exception {

		// Only the first two entries are filled, with the warning and the deletion question, and
		// the array is passed to the dialog as the message.
		String[] messages = new String[3];

		messages[0] = INCONSISTENT_ACTION;
		messages[1] = DELETE_ACTION;

		// Modal yes/no warning parented to this editor. Yes clears the whole design database, No
		// keeps the designs, and the new unit selection stays either way.
		int result = JOptionPane.showConfirmDialog(this, messages, CONFIRM_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (result == JOptionPane.YES_OPTION) {
			designDB.clear();
		}

	}

}
