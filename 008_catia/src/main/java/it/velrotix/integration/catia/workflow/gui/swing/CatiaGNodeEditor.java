/*
 * Provides the Swing property editor for a Catia workflow node. initJHead builds the properties,
 * groups them into five categories in a CategoryTable, creates the actions and puts them on the
 * toolbar; it must run before loadData, saveData or propertyChange, which all use those fields.
 * loadData copies the node's settings into the properties and saveData writes them back. Changing
 * the document property triggers propertyChange, which enables or clears the export and capture
 * options by file extension. Two actions start external work: one opens the document in Catia
 * through a native process, the other edits the node's driver file in a DriverPadDialog, first
 * extracting a default driver from the classpath if the file is missing.
 */
package it.velrotix.integration.catia.workflow.gui.swing;

import it.velrotix.integration.catia.CatiaUtils;
import it.velrotix.integration.catia.workflow.CatiaNode;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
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
 * The Catia node editor.
 */
public class CatiaGNodeEditor extends IntegrationNodeEditor<CatiaNode> implements
		PropertyChangeListener {

    // internationalization labels
    private static final String NAME_LABEL = CatiaNodeManager
	    .getString("catia.label.name"); //$NON-NLS-1$
    private static final String DOCUMENT_LABEL = CatiaNodeManager
	    .getString("catia.label.document"); //$NON-NLS-1$
    private static final String SCRIPT_LABEL = CatiaNodeManager
	    .getString("catia.label.scriptfile"); //$NON-NLS-1$
    private static final String EDIT_DOCUMENT_LABEL = CatiaNodeManager
	    .getString("catia.label.edit.document"); //$NON-NLS-1$
    private static final String HELP_PAGE = CatiaNodeManager
	    .getString("catia.help"); //$NON-NLS-1$
    private static final String EXPORT_3DMAP_LABEL = CatiaNodeManager
	    .getString("catia.label.export.3dmap"); //$NON-NLS-1$
    private static final String EXPORT_CGR_LABEL = CatiaNodeManager
	    .getString("catia.label.export.cgr"); //$NON-NLS-1$
    private static final String EXPORT_IGS_LABEL = CatiaNodeManager
	    .getString("catia.label.export.igs"); //$NON-NLS-1$
    private static final String EXPORT_MODEL_LABEL = CatiaNodeManager
	    .getString("catia.label.export.model"); //$NON-NLS-1$
    private static final String EXPORT_SESSION_LABEL = CatiaNodeManager
	    .getString("catia.label.export.session"); //$NON-NLS-1$
    private static final String EXPORT_STL_LABEL = CatiaNodeManager
	    .getString("catia.label.export.stl"); //$NON-NLS-1$
    private static final String EXPORT_STP_LABEL = CatiaNodeManager
	    .getString("catia.label.export.stp"); //$NON-NLS-1$
    private static final String EXPORT_TXT_LABEL = CatiaNodeManager
	    .getString("catia.label.export.txt"); //$NON-NLS-1$
    private static final String EXPORT_VPSO_LABEL = CatiaNodeManager
	    .getString("catia.label.export.vps0"); //$NON-NLS-1$
    private static final String EXPORT_WRL_LABEL = CatiaNodeManager
	    .getString("catia.label.export.wrl"); //$NON-NLS-1$
    private static final String CAPTURE_CGM_LABEL = CatiaNodeManager
	    .getString("catia.label.capture.cgm"); //$NON-NLS-1$
    private static final String CAPTURE_EMF_LABEL = CatiaNodeManager
	    .getString("catia.label.capture.emf"); //$NON-NLS-1$
    private static final String CAPTURE_TIFF_LABEL = CatiaNodeManager
	    .getString("catia.label.capture.tiff"); //$NON-NLS-1$
    private static final String CAPTURE_TIFF_GS_LABEL = CatiaNodeManager
	    .getString("catia.label.capture.tiffgs"); //$NON-NLS-1$
    private static final String CAPTURE_BMP_LABEL = CatiaNodeManager
	    .getString("catia.label.capture.bmp"); //$NON-NLS-1$
    private static final String CAPTURE_JPEG_LABEL = CatiaNodeManager
	    .getString("catia.label.capture.jpeg"); //$NON-NLS-1$
    private static final String ANALYSIS_SEQUENTIAL_LABEL = CatiaNodeManager
	    .getString("catia.label.analysis.sequential"); //$NON-NLS-1$
    private static final String CATEGORY_EXPORT_LABEL = CatiaNodeManager
	    .getString("catia.label.export.title"); //$NON-NLS-1$
    private static final String CATEGORY_CAPTURE_LABEL = CatiaNodeManager
	    .getString("catia.label.screen.capture.title"); //$NON-NLS-1$
    private static final String VERBOSE_LABEL = CatiaNodeManager
	    .getString("catia.label.verbose"); //$NON-NLS-1$
    private static final String STORE_IN_DIR = CatiaNodeManager
	    .getString("catia.label.store.in.working.dir"); //$NON-NLS-1$
    private static final String TIMEOUT_LABEL = CatiaNodeManager
	    .getString("catia.label.timeout"); //$NON-NLS-1$
    private static final String CATIA_START_ERROR_LABEL = CatiaNodeManager
	    .getString("catia.error.start"); //$NON-NLS-1$
    private static final String EDIT_DRIVER_LABEL = CatiaNodeManager
	    .getString("catia.label.edit.driver"); //$NON-NLS-1$
    private static final String DRIVER_EDITOR_LABEL = CatiaNodeManager
	    .getString("catia.label.driver.editor.title"); //$NON-NLS-1$
    private static final String DRIVER_NOT_VALID_LABEL = CatiaNodeManager
	    .getString("catia.error.catia.driver.notvalid"); //$NON-NLS-1$
    private static final String CANNOT_CREATE_DRIVER_LABEL = CatiaNodeManager
	    .getString("catia.error.create.driver"); //$NON-NLS-1$
    private static final String CATIA_LABEL = CatiaNodeManager
	    .getString("catia.label.preferences"); //$NON-NLS-1$

    private static final String ERROR_DIALOG_TITLE = CatiaNodeManager
	    .getString("catia.label.error.dialog"); //$NON-NLS-1$
    private static final String TITLE = CatiaNodeManager
	    .getString("catia.label.title"); //$NON-NLS-1$
    private static final String CATEGORY_ADVANCED = CatiaNodeManager
	    .getString("catia.label.advanced.document.title"); //$NON-NLS-1$
    private static final String CATEGORY_WORK_SPACE = CatiaNodeManager
	    .getString("catia.label.work.space.title"); //$NON-NLS-1$
    private static final String CATEGORY_WINDOWS = CatiaNodeManager
	    .getString("catia.label.windows.only.title"); //$NON-NLS-1$
    /**
     * These three labels are joined into the confirmation shown before the document is opened: the
     * first two are separated by a newline in the message, and the third is the dialog title.
     */
    private static final String SEVERAL_MINUTES_LABEL = CatiaNodeManager
	    .getString("catia.label.several.minutes"); //$NON-NLS-1$
    private static final String CONTINUE_LABEL = CatiaNodeManager
	    .getString("catia.label.continue"); //$NON-NLS-1$
    private static final String WARNING_LABEL = CatiaNodeManager
	    .getString("catia.label.warning"); //$NON-NLS-1$
    private static final String STRUCTUREANALYSIS_LABEL = CatiaNodeManager
	    .getString("catia.label.document.structure"); //$NON-NLS-1$

    private static final String SET_CWD = CatiaNodeManager
	    .getString("catia.label.set.cwd"); //$NON-NLS-1$
    private static final String SET_ID = CatiaNodeManager
	    .getString("catia.label.set.id"); //$NON-NLS-1$
    private static final String SET_USER = CatiaNodeManager
	    .getString("catia.label.set.user"); //$NON-NLS-1$
    private static final String SET_PRJ = CatiaNodeManager
	    .getString("catia.label.set.prj"); //$NON-NLS-1$
    /**
     * Fetched like the other labels, but setEditDocumentArg uses it as a classpath resource name
     * and copies that resource into the Unix launch script.
     */
    private static final String OPEN_DOC_DRIVER_UNIX = CatiaNodeManager
	    .getString("cnext.unix.driver"); // $NON-NLS-1$

    public static final String CATIA = "CatiaFile";

    /**
     * Toolbar icons: the edit-model icon goes to EditDocumentAction, the edit-driver icon to
     * EditDriverAction and the preferences icon to the PreferencesAction built in initActions.
     */
    public static final Icon ICON_EDIT_MODEL = CatiaNodeManager
	    .getIcon("catia.icon.edit.model.24"); //$NON-NLS-1$
    public static final Icon ICON_EDIT_DRIVER = CatiaNodeManager
	    .getIcon("catia.icon.edit.driver.24"); //$NON-NLS-1$
    public static final Icon ICON_PREF = CatiaNodeManager
	    .getIcon("catia.icon.pref.24"); //$NON-NLS-1$

    /**
     * TEST_CONFIG and ICON_TEST are the label and icon given to the TestAction created in
     * initActions.
     */
    private static final String TEST_CONFIG = CatiaNodeManager
	    .getString("catia.label.test.config"); //$NON-NLS-1$
    private static final Icon ICON_TEST = CatiaNodeManager.getIcon("catia.icon.test.24"); //$NON-NLS-1$

    /**
     * This and the other property fields are null until initJHead creates them, so loadData,
     * saveData and propertyChange must not run before it.
     */
    private StringPropertyImpl nameProperty;

    private StringPropertyImpl descriptionProperty;

    /**
     * The only property this editor listens to. Its text decides which export options are enabled,
     * and its file decides whether the edit-document action and introspection are available.
     */
    private NodeFileProperty documentProperty;

    private NodeFileProperty macroProperty;

    private BooleanPropertyImpl debugModeProperty;

    private BooleanPropertyImpl storeDocumentProperty;

    /**
     * Stored inverted against the node: loadData sets it to !isStructureAnalysis() and saveData
     * writes !value back. A node with structure analysis true therefore shows this box unchecked,
     * and an unedited save restores true.
     */
    private BooleanPropertyImpl structureProperty;

    /**
     * Created in initJHead with default 0 and range 0 to Integer.MAX_VALUE, so negative timeouts
     * cannot be entered here.
     */
    private IntPropertyImpl timeoutProperty;

    private StringPropertyImpl cwdVarProperty;

    private StringPropertyImpl idVarProperty;

    private StringPropertyImpl userVarProperty;

    private StringPropertyImpl prjVarProperty;

    /**
     * The export and capture flags are enabled or disabled by propertyChange according to the
     * document type; disabling some of them also forces them to false.
     */
    private BooleanProperty export3DMAPProperty;

    private BooleanProperty exportCGRProperty;

    private BooleanProperty exportIGSProperty;

    private BooleanProperty exportModelProperty;

    private BooleanProperty exportSessionProperty;

    private BooleanProperty exportSTLProperty;

    private BooleanProperty exportSTPProperty;

    private BooleanProperty exportTXTProperty;

    private BooleanProperty exportVPS0Property;

    private BooleanProperty exportWRLProperty;

    private BooleanProperty captureCGMProperty;

    private BooleanProperty captureEMFProperty;

    private BooleanProperty captureTIFFProperty;

    private BooleanProperty captureTIFFGSProperty;

    private BooleanProperty captureBMPProperty;

    private BooleanProperty captureJPEGProperty;

    private BooleanProperty isAnalysisSequentialProperty;

    /**
     * saveData calls stopEditing on this table before it reads any property.
     */
    private CategoryTable propertyPanel;

    private Action editDocumentAction;

    private Action testAction;

    private Action preferencesAction;

    private Action editDriverAction;

    /**
     * Created on the first EditDriverAction and reused after that, so its title keeps the node
     * name from that first use.
     */
    private DriverPadDialog driverPadDialog;

    /**
     * The initializer makes the field non-null from construction, which isIntrospectionEnabled
     * relies on. initJHead then replaces it with an instance that defaults to true, and only that
     * second instance is added to the table.
     */
    private BooleanProperty useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);

    /**
     * Created on the first call to getDecorator and returned on every later call.
     */
    private CatiaParameterChooser parChoDecorator;

    public CatiaGNodeEditor() {
	// The help page key goes to the superclass. The UI itself is built later, in initJHead.
	super(HELP_PAGE);
    }

    public String getTitle() {
	return TITLE;
    }

    /**
     * Runs from initJHead before any action goes on the toolbar. Edit-document starts disabled
     * until refreshActions finds a readable document, while the driver and preferences actions are
     * always enabled.
     */
    protected void initActions() {
	this.editDocumentAction = new EditDocumentAction();
	this.editDocumentAction.setEnabled(false);
	this.testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
	this.editDriverAction = new EditDriverAction();
	this.editDriverAction.setEnabled(true);
	this.preferencesAction = new PreferencesAction(this, CATIA_LABEL, CatiaUtils.CATIA_LABEL, ICON_PREF);
	this.preferencesAction.setEnabled(true);
    }

    /**
     * Recomputes action state after the superclass step. Edit-document follows the current
     * document file; edit-driver is re-enabled every time.
     */
    @Override
    protected void refreshActions() {
	super.refreshActions();
	this.editDocumentAction.setEnabled(isEditPartButtonEnabled());
	this.editDriverAction.setEnabled(true);
    }

    /**
     * True only for a non-null, existing, readable file that is not a directory. An unset document
     * therefore keeps the edit-document action disabled.
     */
    private boolean isEditPartButtonEnabled() {
	final File f = this.documentProperty.getValue();
	return null != f && f.exists() && !f.isDirectory() && f.canRead();
    }

    /**
     * Binds the editor to the workflow editor and node before handing back the actions, in the
     * order edit document, test, preferences, edit driver.
     */
    public Action[] getActions(final WorkflowEditor editor, final GNode inode) {
	configureEditor(editor, inode);
	return new Action[]{this.editDocumentAction, this.testAction, this.preferencesAction, editDriverAction};
    }

    /**
     * The parameter chooser button follows the same condition as introspection.
     */
    public boolean isParameterChooserButtonEnabled() {
    	return isIntrospectionEnabled();
    }

	/**
	 * The grid check is given the box's current, unsaved value rather than the node's stored one,
	 * so toggling the box changes the result at once. The document test repeats
	 * isEditPartButtonEnabled.
	 */
	private boolean isIntrospectionEnabled() {
		// only on windows or through the grid, and only with a readable document
		if (ShellEnvironment.isWindowsSystem() || getNode().useGridSystem(this.useGridProperty.getValue())) {
			File documentFile = this.documentProperty.getValue();
			return documentFile != null && documentFile.exists() && !documentFile.isDirectory()
					&& documentFile.canRead();
		}
		return false;
	}

    /**
     * Refreshes actions for every event received, and then updates the export and capture flags
     * only when the document's value changed. In the code shown, this editor registers only on
     * documentProperty.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
	refreshActions();
	if (evt.getSource() == this.documentProperty) {
	    if ("value" == evt.getPropertyName()) { //$NON-NLS-1$
		// CGR export and all capture formats apply to every document type. Enabling them here
		// leaves their current values unchanged.
		this.exportCGRProperty.setEnabled(true);
		this.captureBMPProperty.setEnabled(true);
		this.captureCGMProperty.setEnabled(true);
		this.captureEMFProperty.setEnabled(true);
		this.captureJPEGProperty.setEnabled(true);
		this.captureTIFFGSProperty.setEnabled(true);
		this.captureTIFFProperty.setEnabled(true);

		// IGS, STP and WRL are offered for parts and products. For any other file, for example
		// "a.CATAnalysis" where both isPart and isProduct are false, they are disabled and set to
		// false so a hidden true is never saved. With an empty path both checks are true, so all
		// of them stay enabled.
		this.exportIGSProperty.setEnabled(isPart() || isProduct());
		this.exportSTPProperty.setEnabled(isPart() || isProduct());
		this.exportWRLProperty.setEnabled(isPart() || isProduct());
		if (!isPart() && !isProduct()) {
		    this.exportIGSProperty.setValue(false);
		    this.exportSTPProperty.setValue(false);
		    this.exportWRLProperty.setValue(false);
		}
		// These options, including storing the document in the working directory, apply only to
		// parts. For a product or analysis they are disabled and cleared.
		this.storeDocumentProperty.setEnabled(isPart());
		this.export3DMAPProperty.setEnabled(isPart());
		this.exportModelProperty.setEnabled(isPart());
		this.exportSTLProperty.setEnabled(isPart());
		this.exportVPS0Property.setEnabled(isPart());
		if (!isPart()) {
		    this.storeDocumentProperty.setValue(false);
		    this.export3DMAPProperty.setValue(false);
		    this.exportModelProperty.setValue(false);
		    this.exportSTLProperty.setValue(false);
		    this.exportVPS0Property.setValue(false);
		}

		// Session and TXT export apply only to products. They are cleared for any other extension.
		this.exportSessionProperty.setEnabled(isProduct());
		this.exportTXTProperty.setEnabled(isProduct());
		if (!isProduct()) {
		    this.exportSessionProperty.setValue(false);
		    this.exportTXTProperty.setValue(false);
		}
	    }
	}
    }

    /**
     * Builds the whole editor UI. initActions must run first, because the toolbar code at the end
     * of this method adds the action instances it creates.
     */
    @Override
    protected void initJHead() {
	super.initJHead();
	getHead().setLayout(new GridBagLayout());
	initActions();

	// All five categories share this one path and differ only by title. The titles are later used
	// to collapse categories by name.
	final String[] path = new String[]{"catiaNode"}; //$NON-NLS-1$
	final Category category = new Category(path, TITLE);
	final Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
	final Category categoryWorkSpace = new Category(path, CATEGORY_WORK_SPACE);
	final Category categoryExport = new Category(path, CATEGORY_EXPORT_LABEL);
	final Category categoryCapture = new Category(path, CATEGORY_CAPTURE_LABEL);

	this.nameProperty = new StringPropertyImpl("name", NAME_LABEL); //$NON-NLS-1$
	this.descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL); //$NON-NLS-1$
	// Registering here is what makes propertyChange react when the user picks another document.
	this.documentProperty = new NodeFileProperty(this, "document", DOCUMENT_LABEL); //$NON-NLS-1$
	this.documentProperty.addPropertyChangeListener(this);
	this.macroProperty = new NodeFileProperty(this, "macro", SCRIPT_LABEL, true); //$NON-NLS-1$
	this.structureProperty = new BooleanPropertyImpl("structure", STRUCTUREANALYSIS_LABEL);
	this.debugModeProperty = new BooleanPropertyImpl("debugMode", VERBOSE_LABEL);
	this.storeDocumentProperty = new BooleanPropertyImpl("storeDocument", STORE_IN_DIR);
	this.timeoutProperty = new IntPropertyImpl("timeout", 0, 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
	// Replaces the instance created in the field initializer, now defaulting to true.
	this.useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);

	this.export3DMAPProperty = new BooleanPropertyImpl("export3DMAP", EXPORT_3DMAP_LABEL);
	this.exportCGRProperty = new BooleanPropertyImpl("exportCGR", EXPORT_CGR_LABEL);
	this.exportIGSProperty = new BooleanPropertyImpl("exportIGS", EXPORT_IGS_LABEL);
	this.exportModelProperty = new BooleanPropertyImpl("exportModel", EXPORT_MODEL_LABEL);
	this.exportSessionProperty = new BooleanPropertyImpl("exportSession", EXPORT_SESSION_LABEL);
	this.exportSTLProperty = new BooleanPropertyImpl("exportSTL", EXPORT_STL_LABEL);
	this.exportSTPProperty = new BooleanPropertyImpl("exportSTP", EXPORT_STP_LABEL);
	this.exportTXTProperty = new BooleanPropertyImpl("exportTXT", EXPORT_TXT_LABEL);
	this.exportVPS0Property = new BooleanPropertyImpl("exportVPS0", EXPORT_VPSO_LABEL);
	this.exportWRLProperty = new BooleanPropertyImpl("exportWRL", EXPORT_WRL_LABEL);

	this.captureCGMProperty = new BooleanPropertyImpl("captureCGM", CAPTURE_CGM_LABEL);
	this.captureEMFProperty = new BooleanPropertyImpl("captureEMF", CAPTURE_EMF_LABEL);
	this.captureTIFFProperty = new BooleanPropertyImpl("captureTIFF", CAPTURE_TIFF_LABEL);
	this.captureTIFFGSProperty = new BooleanPropertyImpl("captureTIFFGS", CAPTURE_TIFF_GS_LABEL);
	this.captureBMPProperty = new BooleanPropertyImpl("captureBMP", CAPTURE_BMP_LABEL);
	this.captureJPEGProperty = new BooleanPropertyImpl("captureJPEG", CAPTURE_JPEG_LABEL);

	this.isAnalysisSequentialProperty = new BooleanPropertyImpl("isAnalysisSequential", ANALYSIS_SEQUENTIAL_LABEL);

	this.descriptionProperty.setEditor(new TextPropertyEditor());
	this.descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
	// The document chooser accepts product, analysis and part files, which are the three
	// extensions tested by isProduct, isAnalysis and isPart.
	this.documentProperty.setAcceptedFormats(new FileFormat[]{CatiaNodeManager.CATPRODUCT_FORMAT,
		CatiaNodeManager.CATANALYSIS_FORMAT, CatiaNodeManager.CATPART_FORMAT});
	this.macroProperty.setAcceptedFormats(new FileFormat[]{CatiaNodeManager.CATMACRO_VBS_SCRIPT,
		CatiaNodeManager.CATMACRO_SCRIPT});

	category.addProperty(this.nameProperty);
	category.addProperty(this.descriptionProperty);
	category.addProperty(this.documentProperty);
	category.addProperty(this.macroProperty);
	category.addProperty(this.structureProperty);

	categoryAdvanced.addProperty(this.debugModeProperty);
	categoryAdvanced.addProperty(this.storeDocumentProperty);
	categoryAdvanced.addProperty(this.timeoutProperty);
	categoryAdvanced.addProperty(this.useGridProperty);
	categoryAdvanced.addProperty(this.isAnalysisSequentialProperty);
	this.cwdVarProperty = new StringPropertyImpl("cwdVar", SET_CWD);
	this.idVarProperty = new StringPropertyImpl("idVar", SET_ID);
	this.userVarProperty = new StringPropertyImpl("userVar", SET_USER);
	this.prjVarProperty = new StringPropertyImpl("prjVar", SET_PRJ);
	categoryWorkSpace.addProperty(this.cwdVarProperty);
	categoryWorkSpace.addProperty(this.idVarProperty);
	categoryWorkSpace.addProperty(this.userVarProperty);
	categoryWorkSpace.addProperty(this.prjVarProperty);

	categoryExport.addProperty(this.export3DMAPProperty);
	categoryExport.addProperty(this.exportCGRProperty);
	categoryExport.addProperty(this.exportIGSProperty);
	categoryExport.addProperty(this.exportModelProperty);
	categoryExport.addProperty(this.exportSessionProperty);
	categoryExport.addProperty(this.exportSTLProperty);
	categoryExport.addProperty(this.exportSTPProperty);
	categoryExport.addProperty(this.exportTXTProperty);
	categoryExport.addProperty(this.exportVPS0Property);
	categoryExport.addProperty(this.exportWRLProperty);

	categoryCapture.addProperty(this.captureCGMProperty);
	categoryCapture.addProperty(this.captureEMFProperty);
	categoryCapture.addProperty(this.captureTIFFProperty);
	categoryCapture.addProperty(this.captureTIFFGSProperty);
	categoryCapture.addProperty(this.captureBMPProperty);
	categoryCapture.addProperty(this.captureJPEGProperty);

	// Every category is expanded first, and then all categories except the main one are collapsed
	// by title, so a new editor shows only name, description, document, macro and structure.
	this.propertyPanel = new CategoryTable();
	this.propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
	this.propertyPanel.addCategory(category);
	this.propertyPanel.addCategory(categoryAdvanced);
	this.propertyPanel.addCategory(categoryWorkSpace);
	this.propertyPanel.addCategory(categoryExport);
	this.propertyPanel.addCategory(categoryCapture);
	this.propertyPanel.collapseCategory(CATEGORY_ADVANCED);
	this.propertyPanel.collapseCategory(CATEGORY_EXPORT_LABEL);
	this.propertyPanel.collapseCategory(CATEGORY_CAPTURE_LABEL);
	this.propertyPanel.collapseCategory(CATEGORY_WORK_SPACE);
	this.propertyPanel.collapseCategory(CATEGORY_WINDOWS);

	UIComponent.constrain(getHead(), this.propertyPanel, 0, 1, 1, 1, 1, 1,
		1, 10, 8);

	// Toolbar order: edit document, edit driver, parameter chooser, test, preferences.
	addActionToToolbar(this.editDocumentAction);
	addActionToToolbar(this.editDriverAction);
	addActionToToolbar(getParameterChooserAction());
	addActionToToolbar(this.testAction);
	addActionToToolbar(this.preferencesAction);
    }

    /**
     * Copies every node setting into its property after the superclass load, then refreshes
     * actions so edit-document matches the loaded document file.
     */
    @Override
    protected void loadData() {
	super.loadData();
	this.nameProperty.setValue(getNode().getName());
	this.documentProperty.setValueFromURI(getNode().getDocumentFile());
	this.descriptionProperty.setValue(getNode().getDescription());
	this.macroProperty.setValueFromURI(getNode().getMacro());
	// Inverted to match saveData. See the note on structureProperty.
	this.structureProperty.setValue(!getNode().isStructureAnalysis());
	this.debugModeProperty.setValue(getNode().isDebugMode());
	this.storeDocumentProperty.setValue(getNode().isStoreInDir());
	this.timeoutProperty.setValue(getNode().getTimeout());
	// Loads the node's stored grid flag into the box that isIntrospectionEnabled reads.
	this.useGridProperty.setValue(getNode().useGrid());
	this.cwdVarProperty.setValue(getNode().getCwdVar());
	this.idVarProperty.setValue(getNode().getIdVar());
	this.userVarProperty.setValue(getNode().getUserVar());
	this.prjVarProperty.setValue(getNode().getPrjVar());

	this.export3DMAPProperty.setValue(getNode().isExport3DMAP());
	this.exportCGRProperty.setValue(getNode().isExportCGR());
	this.exportIGSProperty.setValue(getNode().isExportIGS());
	this.exportModelProperty.setValue(getNode().isExportModel());
	this.exportSessionProperty.setValue(getNode().isExportSession());
	this.exportSTLProperty.setValue(getNode().isExportSTL());
	this.exportSTPProperty.setValue(getNode().isExportSTP());
	this.exportTXTProperty.setValue(getNode().isExportTXT());
	this.exportVPS0Property.setValue(getNode().isExportVPS0());
	this.exportWRLProperty.setValue(getNode().isExportWRL());

	this.captureCGMProperty.setValue(getNode().isCaptureCGM());
	this.captureEMFProperty.setValue(getNode().isCaptureEMF());
	this.captureTIFFProperty.setValue(getNode().isCaptureTIFF());
	this.captureTIFFGSProperty.setValue(getNode().isCaptureTIFFGS());
	this.captureBMPProperty.setValue(getNode().isCaptureBMP());
	this.captureJPEGProperty.setValue(getNode().isCaptureJPEG());

	this.isAnalysisSequentialProperty.setValue(getNode().isAnalysisSequential());
	refreshActions();
    }

    /**
     * Case-insensitive suffix test on the path text: "Model.CATProduct" lowercases to end in
     * ".catproduct" and returns true. A null or empty path also returns true, so with no document
     * chosen isProduct, isPart and isAnalysis all report true.
     */
    private boolean isProduct() {
	final String s = this.documentProperty.getValueAsText();
	return null == s || s.length() == 0 || s.toLowerCase().endsWith(".catproduct"); //$NON-NLS-1$
    }

    private boolean isPart() {
	final String s = this.documentProperty.getValueAsText();
	return null == s || s.length() == 0 || s.toLowerCase().endsWith(".catpart"); //$NON-NLS-1$
    }

    private boolean isAnalysis() {
	final String s = this.documentProperty.getValueAsText();
	return null == s || s.length() == 0 || s.toLowerCase().endsWith(".catanalysis"); //$NON-NLS-1$
    }

    /**
     * Ends table editing before reading the properties, then writes every property back to the
     * node. A WorkflowModelVetoException from the superclass stops the save before any value is
     * copied.
     */
    @Override
    protected void saveData() throws WorkflowModelVetoException {
	super.saveData();
	this.propertyPanel.stopEditing();
	getNode().setName(this.nameProperty.getValue());
	getNode().setDescription(this.descriptionProperty.getValue());
	getNode().setDocument(this.documentProperty.getURI());
	getNode().setMacro(this.macroProperty.getURI());
	// Reverses the inversion done in loadData.
	getNode().setComputeStructureAnalysis(!this.structureProperty.getValue());
	getNode().setDebugMode(this.debugModeProperty.getValue());
	getNode().setStoreInDir(this.storeDocumentProperty.getValue());
	getNode().setCwdVar(this.cwdVarProperty.getValue());
	getNode().setIdVar(this.idVarProperty.getValue());
	getNode().setUserVar(this.userVarProperty.getValue());
	getNode().setPrjVar(this.prjVarProperty.getValue());
	getNode().setTimeout(this.timeoutProperty.getValue());
	getNode().setUseGrid(this.useGridProperty.getValue());

	getNode().setExport3DMAP(this.export3DMAPProperty.getValue());
	getNode().setExportCGR(this.exportCGRProperty.getValue());
	getNode().setExportIGS(this.exportIGSProperty.getValue());
	getNode().setExportModel(this.exportModelProperty.getValue());
	getNode().setExportSession(this.exportSessionProperty.getValue());
	getNode().setExportSTL(this.exportSTLProperty.getValue());
	getNode().setExportSTP(this.exportSTPProperty.getValue());
	getNode().setExportTXT(this.exportTXTProperty.getValue());
	getNode().setExportVPS0(this.exportVPS0Property.getValue());
	getNode().setExportWRL(this.exportWRLProperty.getValue());

	getNode().setCaptureCGM(this.captureCGMProperty.getValue());
	getNode().setCaptureEMF(this.captureEMFProperty.getValue());
	getNode().setCaptureTIFF(this.captureTIFFProperty.getValue());
	getNode().setCaptureTIFFGS(this.captureTIFFGSProperty.getValue());
	getNode().setCaptureBMP(this.captureBMPProperty.getValue());
	getNode().setCaptureJPEG(this.captureJPEGProperty.getValue());

	getNode().setAnalysisSequential(this.isAnalysisSequentialProperty.getValue());
    }

    /**
     * Fills the process builder with the command that opens the document in Catia.
     */
    private void setEditDocumentArg(final ProcessBuilder pb) throws Exception {
	// The caller must ensure a document is set, since its absolute path is used in both branches.
	// On Unix a temp dir is created under the node's temp dir; the driver script is extracted
	// there only if it is not already readable, and if it still does not exist afterwards an
	// Exception carrying the create-driver message is thrown. Any non-Unix system gets cnext.exe
	// followed by the document's absolute path as its argument.
	final File documentFile = this.documentProperty.getValue();
	if (ShellEnvironment.isUnixSystem()) {
	    final File tempDir = IOUtils.createTempDir(getNode().getTempDir(), "edit", true);
	    File catiafile = new File(tempDir, "catiadriver.sh");
	    if (!catiafile.canRead()) {
		IOUtils.asciiFileFromInputStream(this.getClass().getClassLoader()
			.getResourceAsStream(OPEN_DOC_DRIVER_UNIX), catiafile);
	    }
	    if (!catiafile.exists()) {
		throw new Exception(CANNOT_CREATE_DRIVER_LABEL);
	    }
	    pb.directory(tempDir);
	    // The script is run directly as the command, so it is marked executable before its path is
	    // added.
	    catiafile.setExecutable(true);
	    pb.command().add(catiafile.getAbsolutePath());
	    // On Unix the document reaches the script through the DOCUMENT_NAME environment variable
	    // instead of as an argument.
	    pb.environment().put("DOCUMENT_NAME", documentFile.getAbsolutePath());
	} else {
	    pb.command().add("cnext.exe");
	    pb.command().add(documentFile.getAbsolutePath());
	}
    }

    /**
     * Saves the editor first, so a veto or any later failure lands in the catch and is shown as a
     * Catia start error. Catia is launched only when the user answers Yes to the warning.
     */
    private class EditDocumentAction extends AbstractAction {

	public EditDocumentAction() {
	    super(EDIT_DOCUMENT_LABEL, ICON_EDIT_MODEL);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
	    try {
		saveData();
		final int ret = JOptionPane.showConfirmDialog(SwingUtils.actionEventInvoker(e), SEVERAL_MINUTES_LABEL + "\n"
			+ CONTINUE_LABEL, WARNING_LABEL, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (ret == JOptionPane.YES_OPTION) {
		    editDocument();
		}

	    } catch (final Exception e1) {
		JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(e), e1.toString(),
			CATIA_START_ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
	    }
	}

	/**
	 * Builds the command with setEditDocumentArg and starts it through NativeProcess. No reference
	 * to the process is kept.
	 */
	private void editDocument() throws Exception, IOException {
	    final ProcessBuilder pb = new ProcessBuilder();
	    setEditDocumentArg(pb);
	    new NativeProcess(pb, null, null);
	}

    }

    /**
     * Saves the editor, creates the driver dialog on first use and edits the node's driver file.
     * OutOfMemoryError is reported without logging; every other Throwable is logged at SEVERE and
     * then reported.
     */
    private class EditDriverAction extends AbstractAction {

	public EditDriverAction() {
	    super(EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER);

	}

	@Override
	public void actionPerformed(final ActionEvent e) {
	    try {
		saveData();
		// Title, charset and line termination come from the node at first use only. Later clicks
		// reuse the same dialog.
		if (CatiaGNodeEditor.this.driverPadDialog == null) {
		    final CatiaNode inode = getNode();
		    CatiaGNodeEditor.this.driverPadDialog = new DriverPadDialog(DRIVER_EDITOR_LABEL + inode.getName(),
			    inode.getCharset(), inode.getTermination());
		}
		editDriver(SwingUtils.actionEventInvoker(e));
	    } catch (final OutOfMemoryError thr) {
		JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(e), thr.toString(), ERROR_DIALOG_TITLE,
			JOptionPane.ERROR_MESSAGE);
	    } catch (final Throwable thr) {
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing driver", thr);
		JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(e), thr.toString(), ERROR_DIALOG_TITLE,
			JOptionPane.ERROR_MESSAGE);
	    }
	}

	/**
	 * exsists records whether the driver was readable before anything is extracted, which decides
	 * the return-code-2 cleanup at the end. A missing driver is copied from the classpath: the
	 * Unix resource on Unix systems, the Windows resource otherwise. An IOException, or a file
	 * that still does not exist, shows an error and returns without opening the dialog.
	 */
	protected void editDriver(final Component component) throws OutOfMemoryError, Throwable {
	    final boolean exsists = getNode().getDriverFile().canRead();
	    if (!getNode().getDriverFile().exists()) {
		try {
		    String resource = null;
		    if (ShellEnvironment.isUnixSystem()) {
			resource = CatiaNode.DRIVER_UNIX_LABEL;
		    } else {
			resource = CatiaNode.DRIVER_WIN_RESOURCE;
		    }
		    IOUtils.binFileFromInputStream(CatiaNodeManager.CLASS_LOADER.getResourceAsStream(resource), getNode()
			    .getDriverFile());

		} catch (final IOException e) {
		    JOptionPane.showMessageDialog(component, DRIVER_NOT_VALID_LABEL, ERROR_DIALOG_TITLE,
			    JOptionPane.ERROR_MESSAGE);
		    return;
		}
		if (!getNode().getDriverFile().exists()) {
		    JOptionPane.showMessageDialog(component, DRIVER_NOT_VALID_LABEL, ERROR_DIALOG_TITLE,
			    JOptionPane.ERROR_MESSAGE);
		    return;
		}
	    }

	    // Only the open step is guarded. showDialog below dereferences the dialog unconditionally,
	    // which relies on actionPerformed creating it before calling this method.
	    if (CatiaGNodeEditor.this.driverPadDialog != null) {
		CatiaGNodeEditor.this.driverPadDialog.openFile(component, getNode().getDriverFile(),
			Charset.forName(getNode().getCharset()));
	    }
	    final int retCode = CatiaGNodeEditor.this.driverPadDialog.showDialog(component);
	    // Return code 1 saves the text with the charset and separator chosen in the dialog, then
	    // stores them on the node so the next openFile reads the file the same way.
	    if (retCode == 1) {
		CatiaGNodeEditor.this.driverPadDialog.saveFile(component, getNode().getDriverFile(),
			CatiaGNodeEditor.this.driverPadDialog.getCharset(),
			CatiaGNodeEditor.this.driverPadDialog.getLineSeparator());

		// Stored as a display name and parsed back with Charset.forName when the driver is next
		// opened.
		getNode().setCharset(CatiaGNodeEditor.this.driverPadDialog.getCharset().displayName());
		getNode().setTermination(CatiaGNodeEditor.this.driverPadDialog.getLineSeparator());
	    }
	    // delete driver
	    if (retCode == 3 && getNode().getDriverFile().canRead()) {
		getNode().getDriverFile().delete();
	    }

	    // drop a driver file that was only created for this edit
	    if (retCode == 2 && !exsists && getNode().getDriverFile().canRead()) {
		getNode().getDriverFile().delete();
	    }
	}
    }

    /**
     * Re-evaluates action state after introspection, including the edit-document enablement done
     * by this class's refreshActions.
     */
    public void refreshAfterIntrospection() {
    	super.refreshActions();
    	refreshActions();
    }
    
    /**
     * Created on the first call and reused after, so every caller shares one chooser per editor.
     */
    public ParameterChooserDecorator getDecorator() {
    	if (parChoDecorator == null) {
    		parChoDecorator = new CatiaParameterChooser();
    	}
    	return parChoDecorator;
    }

}
