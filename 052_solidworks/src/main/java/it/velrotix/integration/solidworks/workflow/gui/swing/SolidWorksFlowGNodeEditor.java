/*
 * Swing editor that shows a SolidWorks flow node's settings as a categorized property table and
 * copies them between the table and the node. initJHead builds every property, category and
 * toolbar action, so it must run before loadData, saveData or propertyChange touch those fields.
 * loadData fills the properties from the node and saveData writes them back, and the edit and test
 * actions call saveData before they act. A listener on the document property turns export and
 * capture options on or off from the document's file extension. The edit action extracts a driver
 * script into the node's temp directory and starts it with environment variables that name the
 * document and the SolidWorks executable.
 */
package it.velrotix.integration.solidworks.workflow.gui.swing;

import it.velrotix.integration.solidworks.SolidWorksFlowUtils;
import it.velrotix.integration.solidworks.workflow.SolidWorksFlowNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksFlowNodeManager;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.JobDispatcherTester;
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
import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class SolidWorksFlowGNodeEditor extends IntegrationNodeEditor<SolidWorksFlowNode> implements PropertyChangeListener {

	/**
	 * Icons and labels are looked up once, when the class loads, from the SolidWorksNodeManager
	 * resources, and every editor instance shares them.
	 */
	private static final Icon ICON_EDIT_MODEL = SolidWorksNodeManager.getIcon("solidworksflow.icon.edit.model.24");

	private static final Icon ICON_PREF = SolidWorksNodeManager.getIcon("solidworksflow.icon.pref.24");
	
	private static final String NAME_LABEL = SolidWorksNodeManager.getString("solidworks.label.name");

	private static final String DOCUMENT_LABEL = SolidWorksNodeManager.getString("solidworks.label.document");

	private static final String SCRIPT_LABEL = SolidWorksNodeManager.getString("solidworks.label.scriptfile");

	private static final String EDIT_DOCUMENT_LABEL = SolidWorksNodeManager.getString("solidworksflow.label.edit.document");
	
	private static final String HELP_PAGE = SolidWorksNodeManager.getString("solidworksflow.help");
	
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
	
	/**
	 * These category titles are also the keys that initJHead passes to collapseCategory, so a
	 * title and its collapse call must use the same string.
	 */
	private static final String CATEGORY_EXPORT_LABEL = SolidWorksNodeManager.getString("solidworks.label.export.title");
	
	private static final String CATEGORY_CAPTURE_LABEL = SolidWorksNodeManager.getString("solidworks.label.screen.capture.title");
	
	private static final String CATEGORY_SIMULATION_LABEL = SolidWorksNodeManager.getString("solidworks.label.category.simulation");
	
	private static final String TIMEOUT_LABEL = SolidWorksNodeManager.getString("solidworks.label.timeout");
	
	private static final String SW_START_ERROR_LABEL = SolidWorksNodeManager.getString("solidworks.error.start");

	private static final String SW_LABEL = SolidWorksNodeManager.getString("solidworks.label.preferences");
	
	private static final String TITLE = SolidWorksNodeManager.getString("solidworksflow.label.title");

	private static final String CATEGORY_ADVANCED = SolidWorksNodeManager.getString("solidworksflow.label.advanced.title");
	
	private static final String CATEGORY_WORK_SPACE = SolidWorksNodeManager.getString("solidworksflow.label.work.space.title");
	
	private static final String SET_CWD = SolidWorksNodeManager.getString("solidworks.label.set.cwd");
	
	private static final String SET_ID = SolidWorksNodeManager.getString("solidworks.label.set.id");
	
	private static final String SET_USER = SolidWorksNodeManager.getString("solidworks.label.set.user");
	
	private static final String SET_PRJ = SolidWorksNodeManager.getString("solidworks.label.set.prj");
	
	private static final String TEST_CONFIG = SolidWorksNodeManager.getString("solidworksflow.label.test.config");
	
	private static final Icon ICON_TEST = SolidWorksNodeManager.getIcon("solidworks.icon.test.24");
	
	/**
	 * Created with the instance, unlike the other properties, which initJHead creates;
	 * isParameterChooserButtonEnabled reads its value to ask the node whether the grid system is
	 * in use.
	 */
	private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl("usegrid",
			USE_GRID_LABEL);

	/**
	 * Null until initJHead runs; loadData, saveData and propertyChange all dereference these
	 * fields without checks.
	 */
	private StringPropertyImpl nameProperty;

	private StringPropertyImpl descriptionProperty;

	/**
	 * The only property this editor listens to: its changes drive the enabling of the edit action
	 * and of the export and capture flags, and setEnv reads its file.
	 */
	private NodeFileProperty documentProperty;

	private NodeFileProperty macroProperty;
	
	private IntPropertyImpl timeoutProperty;
	
	private StringPropertyImpl cwdVarProperty;
	private StringPropertyImpl idVarProperty;
	private StringPropertyImpl userVarProperty;
	private StringPropertyImpl prjVarProperty;
	
	
	/**
	 * One flag per export or capture format; propertyChange enables each one by document type, and
	 * saveData copies each one to its matching node setter.
	 */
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

	private Action testAction;
	
	/**
	 * Created lazily by getDecorator, then reused for the life of the editor.
	 */
	private SolidWorksFlowParameterChooser parChoDecorator;
	

	/**
	 * Creates a new editor for SolidWorks flow nodes.
	 */
	public SolidWorksFlowGNodeEditor() {
		super(HELP_PAGE);
	}

	/**
	 * Returns getNode() under the node type this editor is declared for; every load, save and
	 * process call goes through it.
	 */
	private SolidWorksFlowNode getSolidWorksFlowNode() {
		return getNode();
	}

	public String getTitle() {
		return TITLE;
	}

	/**
	 * Edit starts disabled because no document has been checked yet; refreshActions enables it
	 * once isEditPartButtonEnabled holds. Test and preferences start enabled.
	 */
	protected void initActions() {
		editDocumentAction = new EditDocumentAction();
		editDocumentAction.setEnabled(false);
		preferencesAction = new PreferencesAction();
		preferencesAction.setEnabled(true);
		testAction = new TestAction(TEST_CONFIG, ICON_TEST);
		testAction.setEnabled(true);
	}

	/**
	 * The grid check comes first, so a grid node enables the chooser on any OS. Otherwise the host
	 * must be Windows and the document must be a readable file, the same test that enables the
	 * edit action.
	 */
	public boolean isParameterChooserButtonEnabled() {
		if (getNode().useGridSystem(useGridProperty.getValue()))
			return true;
		if (!ShellEnvironment.isWindowsSystem())
			return false;
		return isEditPartButtonEnabled();
	}

	@Override
	protected void refreshActions() {
		super.refreshActions();
		editDocumentAction.setEnabled(isEditPartButtonEnabled());
	}

	

	/**
	 * True only for an existing, readable, non-directory file; a null or missing path disables
	 * editing, and then setEnv is never reached through the edit action.
	 */
	private boolean isEditPartButtonEnabled() {
		File file = documentProperty.getValue();
		return ((file != null) && file.exists() && !file.isDirectory() && file.canRead());
	}
	
	protected class TestAction extends AbstractAction {

		public TestAction(String label, Icon icon) {
			super(label, icon);
		}

		/**
		 * The form is saved first so the tester dispatches the node with the values currently
		 * shown. Failures are only logged; no dialog is shown.
		 */
		@Override
		public void actionPerformed(final ActionEvent e) {
			try {
				saveData();
				// The invoking component is taken from the event and passed to the tester together
				// with the node that saveData has just updated.
				final JobDispatcherTester tester = new JobDispatcherTester(SwingUtils.actionEventInvoker(e), getNode());
				tester.startTesterThread();
			} catch (Exception ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getMessage(), ex);
			} 
		}
		
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Actions are refreshed on every event before any flag changes, so the edit button follows
		// the document even when the checks below leave the flags alone.
		refreshActions();
		// The flags react only to changes of this property's "value"; other property names from
		// the same source just refresh the actions.
		if (evt.getSource() == documentProperty && evt.getPropertyName().equals("value")) {
			if (isEditPartButtonEnabled()) {
				// Example: "Bracket.SLDPRT" lowercases to end in ".sldprt", so isPart is true and
				// isAssembly false; swpart is disabled while VDAFS and Pro/E are enabled.
				// "Frame.sldasm" gives the reverse: swpart is enabled and the part-only pair is
				// disabled.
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
			} else {
				// With no readable document, every export and capture flag is disabled, but its
				// stored value is kept.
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

		// VDAFS and Pro/E part exports only apply to part documents
		if (!isPart()) {
			exportVDAFSProperty.setValue(false);
			exportVDAFSProperty.setEnabled(false);
			exportProePartProperty.setEnabled(false);
			exportProePartProperty.setValue(false);
		} 
	}

	@Override
	protected void initJHead() {
		super.initJHead();
		// The head is switched to GridBagLayout before the property panel is added through
		// UIComponent.constrain below.
		getHead().setLayout(new GridBagLayout());
		// Actions must exist before the toolbar calls below add them.
		initActions();

		// All five categories share this single-element path and differ only by title.
		String[] path = { "SolidWorksFlowNode" };
		Category category = new Category(path, TITLE);
		
		Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
		Category categoryWorkSpace = new Category(path, CATEGORY_WORK_SPACE);
		Category categoryExport = new Category(path, CATEGORY_EXPORT_LABEL);
		Category categoryCapture = new Category(path, CATEGORY_CAPTURE_LABEL);

		nameProperty = new StringPropertyImpl("name", NAME_LABEL);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		documentProperty = new NodeFileProperty(this, "document", DOCUMENT_LABEL, true);
		// Registering the listener here ties the flag enabling to every later change of the
		// document, including ones made by loadData.
		documentProperty.addPropertyChangeListener(this);
		macroProperty = new NodeFileProperty(this, "macro", SCRIPT_LABEL, true);
		timeoutProperty = new IntPropertyImpl("timeout", 0,0,Integer.MAX_VALUE, TIMEOUT_LABEL);
		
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
		// The document chooser accepts only the assembly and part formats, which match the two
		// extensions that isPart and isAssembly test for.
		documentProperty.setAcceptedFormats(new FileFormat[] { SolidWorksFlowNodeManager.SW_ASSEMBLY_FORMAT, SolidWorksFlowNodeManager.SW_PART_FORMAT });
		macroProperty.setAcceptedFormats(new FileFormat[] {SolidWorksFlowNodeManager.SW_MACRO_SCRIPT});

		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(documentProperty);
		category.addProperty(macroProperty);
		
		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(useGridProperty);
		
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
		
		categoryCapture.addProperty(captureJPEGProperty);
		categoryCapture.addProperty(captureHCGProperty);
		categoryCapture.addProperty(captureHOOPSHSFProperty);
		categoryCapture.addProperty(captureTIFProperty);
		
		propertyPanel = new CategoryTable();
		// Every category is expanded first, and the calls that follow collapse them by title, so
		// only the main category stays open.
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		propertyPanel.addCategory(categoryWorkSpace);
		propertyPanel.addCategory(categoryExport);
		propertyPanel.addCategory(categoryCapture);
		propertyPanel.collapseCategory(CATEGORY_ADVANCED);
		propertyPanel.collapseCategory(CATEGORY_SIMULATION_LABEL);
		propertyPanel.collapseCategory(CATEGORY_EXPORT_LABEL);
		propertyPanel.collapseCategory(CATEGORY_CAPTURE_LABEL);
		propertyPanel.collapseCategory(CATEGORY_WORK_SPACE);
		
		// The panel fills the head in both directions, with GridBagConstraints.BOTH and CENTER.
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

		// Toolbar order is edit, parameter chooser, test, and then preferences on Windows only;
		// getActions returns all four on any OS.
		addActionToToolbar(editDocumentAction);

		addActionToToolbar(getParameterChooserAction());
		addActionToToolbar(testAction);

		if (ShellEnvironment.isWindowsSystem()) {
			addActionToToolbar(preferencesAction);
		}
	}

	@Override
	protected void cancelData() throws WorkflowModelVetoException, IllegalArgumentException {
		// Only delegates; this editor keeps no state of its own that needs resetting on cancel.
		super.cancelData();
	}

	@Override
	protected void loadData() {
		// The base class loads first, then each property is set from the node, in the same order
		// of fields that saveData writes back.
		super.loadData();
		nameProperty.setValue(getSolidWorksFlowNode().getName());
		// File properties are set from the node's stored URIs, and saveData reads them back with
		// getURI.
		documentProperty.setValueFromURI(getSolidWorksFlowNode().getDocumentFile());
		descriptionProperty.setValue(getSolidWorksFlowNode().getDescription());
		macroProperty.setValueFromURI(getSolidWorksFlowNode().getMacro());
		timeoutProperty.setValue(getSolidWorksFlowNode().getTimeout());
		// Reads the node's own flag; isParameterChooserButtonEnabled uses useGridSystem on the
		// value of this property instead.
		useGridProperty.setValue(getSolidWorksFlowNode().useGrid());
		
		cwdVarProperty.setValue(getSolidWorksFlowNode().getCwdVar());
		idVarProperty.setValue(getSolidWorksFlowNode().getIdVar());
		userVarProperty.setValue(getSolidWorksFlowNode().getUserVar());
		prjVarProperty.setValue(getSolidWorksFlowNode().getPrjVar());
		
		// Flags are set here whatever their enabled state, so a disabled flag still shows the
		// node's saved value until propertyChange clears a part-only flag.
		swpartProperty.setValue(getSolidWorksFlowNode().isExportSwPart());
		exportIGSProperty.setValue(getSolidWorksFlowNode().isExportIGS());		
		exportParTemplateProperty.setValue(getSolidWorksFlowNode().isExportPartTemplate());
		exportSTLProperty.setValue(getSolidWorksFlowNode().isExportSTL());
		exportParasolidProperty.setValue(getSolidWorksFlowNode().isExportParasolid());
		exportParasolidBinaryProperty.setValue(getSolidWorksFlowNode().isExportParasolidBinary());
		exportVRMLProperty.setValue(getSolidWorksFlowNode().isExportVRML());
		exportSTEPProperty.setValue(getSolidWorksFlowNode().isExportStep());
		exportACISProperty.setValue(getSolidWorksFlowNode().isExportAcis());
		exportVDAFSProperty.setValue(getSolidWorksFlowNode().isExportVDAFS());
		exportEDrawingsProperty.setValue(getSolidWorksFlowNode().isExportEDrawings());
		exportCatiaGraphicsProperty.setValue(getSolidWorksFlowNode().isExportCatiaGraphics());
		exportProePartProperty.setValue(getSolidWorksFlowNode().isExportProePart());

		captureTIFProperty.setValue(getSolidWorksFlowNode().isCaptureTIF());
		captureHCGProperty.setValue(getSolidWorksFlowNode().isCaptureHCG());
		captureHOOPSHSFProperty.setValue(getSolidWorksFlowNode().isCaptureHOOPSHS());
		captureJPEGProperty.setValue(getSolidWorksFlowNode().isCaptureJPEG());
	}

	private boolean isPart() {
		// The match is on the lowercased path text, so "A.SLDPRT" and "a.sldprt" both count as
		// parts. A null or empty path also returns true, and so does isAssembly, so both kinds of
		// options stay open before a document is chosen.
		String text = documentProperty.getValueAsText();
		return (text == null || text.length() == 0 || text.toLowerCase().endsWith(".sldprt"));
	}

	private boolean isAssembly() {
		String text = documentProperty.getValueAsText();
		return (text == null || text.length() == 0 || text.toLowerCase().endsWith(".sldasm"));
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException {
		// Commits any cell still being edited in the table, so a value being typed is included
		// before the properties are read.
		propertyPanel.stopEditing();
		// The base save runs before the node fields are set; if it throws
		// WorkflowModelVetoException, none of the setters below run.
		super.saveData();
		getSolidWorksFlowNode().setName(nameProperty.getValue());
		getSolidWorksFlowNode().setDescription(descriptionProperty.getValue());
		// Files are stored as URIs taken from the properties, the mirror of setValueFromURI in
		// loadData.
		getSolidWorksFlowNode().setDocument(documentProperty.getURI());
		getSolidWorksFlowNode().setMacro(macroProperty.getURI());
		
		getSolidWorksFlowNode().setCwdVar(cwdVarProperty.getValue());
		getSolidWorksFlowNode().setIdVar(idVarProperty.getValue());
		getSolidWorksFlowNode().setUserVar(userVarProperty.getValue());
		getSolidWorksFlowNode().setPrjVar(prjVarProperty.getValue());
		
		// The timeout and grid flag are read without a range check here; the bounds come from the
		// property built in initJHead.
		getSolidWorksFlowNode().setTimeout(timeoutProperty.getValue());
		getSolidWorksFlowNode().setUseGrid(useGridProperty.getValue());
		getSolidWorksFlowNode().setExportSwPart(swpartProperty.getValue());
		getSolidWorksFlowNode().setExportIGS(exportIGSProperty.getValue());
		getSolidWorksFlowNode().setExportPartTemplate(exportParTemplateProperty.getValue());
		getSolidWorksFlowNode().setExportSTL(exportSTLProperty.getValue());
		getSolidWorksFlowNode().setExportParasolid(exportParasolidProperty.getValue());
		getSolidWorksFlowNode().setExportParasolidBinary(exportParasolidBinaryProperty.getValue());
		getSolidWorksFlowNode().setExportVRML(exportVRMLProperty.getValue());
		getSolidWorksFlowNode().setExportStep(exportSTEPProperty.getValue());
		getSolidWorksFlowNode().setExportAcis(exportACISProperty.getValue());
		getSolidWorksFlowNode().setExportVDAFS(exportVDAFSProperty.getValue());
		getSolidWorksFlowNode().setExportEDrawings(exportEDrawingsProperty.getValue());
		getSolidWorksFlowNode().setExportCatiaGraphics(exportCatiaGraphicsProperty.getValue());
		getSolidWorksFlowNode().setExportProePart(exportProePartProperty.getValue());
		
		getSolidWorksFlowNode().setCaptureTIF(captureTIFProperty.getValue());
		getSolidWorksFlowNode().setCaptureHCG(captureHCGProperty.getValue());
		getSolidWorksFlowNode().setCaptureHOOPSHS(captureHOOPSHSFProperty.getValue());
		getSolidWorksFlowNode().setCaptureJPEG(captureJPEGProperty.getValue());
	}

	private class EditDocumentAction extends AbstractAction {

		public EditDocumentAction() {
			super(EDIT_DOCUMENT_LABEL, ICON_EDIT_MODEL);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				// Saving first makes the node's temp directory and settings current before the
				// process is built; any failure in either step ends in the error dialog below.
				saveData();
				editDocument();
			} catch (Exception ex) {
				// The logger is named after the package of the action class, not the action class
				// itself.
				Logger.getLogger(getClass().getPackage().getName()).log(Level.SEVERE, "error starting solid worls flow", ex);
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), SW_START_ERROR_LABEL,
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void editDocument() throws Exception {
		final ProcessBuilder pb = new ProcessBuilder();
		// Each edit gets a new working directory created under the node's temp directory with the
		// "edit" prefix.
		pb.directory(IOUtils.createTempDir(getSolidWorksFlowNode().getTempDir(), "edit", true));
		// The command is added before the environment is filled; both only configure the builder,
		// and nothing runs until NativeProcess receives it.
		setArgs(pb);
		setEnv(pb);
		// No output or error handlers are passed; the driver's log names come from APPL_STDOUT and
		// APPL_STDERR in setEnv.
		new NativeProcess(pb, null, null);
	}

	/**
	 * Extracts the editing driver script and adds it as the command to run.
	 */
	private void setArgs(ProcessBuilder pb) throws IOException {
		final String driverName =  "sw.bat";
		// The driver lives directly in the node's temp directory, not in the per-edit working
		// directory, so all edits of a node reuse one copy.
		final File driver = new File(getSolidWorksFlowNode().getTempDir(), driverName);
		getDriver(driver, SolidWorksFlowNode.DRIVER_WITH_MODEL_EDIT_LABEL);
		// The executable bit is set on every call, including when getDriver kept a file that
		// already existed.
		driver.setExecutable(true);
		// The canonical path is added, so the command does not depend on the working directory set
		// in editDocument.
		pb.command().add(driver.getCanonicalPath());
	}

	/**
	 * Sets the environment variables read by the driver script.
	 */
	private void setEnv(ProcessBuilder pb) throws IOException {
		final Map<String, String> env = pb.environment();
		// Read from the editor property rather than the node; saveData has already copied the same
		// value to the node.
		final File modelFile = documentProperty.getValue();
		File sldexe = SolidWorksFlowNodeManager.getNodePreferences().getExecutableFile();
		
		
		env.put("SW_DOCUMENT_PATH", modelFile.getCanonicalPath());
		env.put("SW_EXE", sldexe.getCanonicalPath());
		// The log names are given as bare file names, so anything reading these variables resolves
		// them against the working directory set in editDocument.
		env.put("APPL_STDOUT", "out.log");
		env.put("APPL_STDERR", "err.log");
	}
	
	/**
	 * The driver is extracted from the classpath only when the file is absent, so an existing file
	 * is never overwritten. synchronized keeps two calls on this editor from writing it at the
	 * same time. Read errors are rethrown wrapped in a new IOException, and a file that cannot be
	 * read afterwards fails with an IOException that has no message.
	 */
	private synchronized void getDriver(File driverFile, String resourceLabel) throws IOException {
		try {
			if (!driverFile.exists()) {
				InputStream input = getClass().getClassLoader().getResourceAsStream(resourceLabel);				
				IOUtils.asciiFileFromInputStream(input, driverFile);
			}
		} catch (IOException ex) {
			throw new IOException(ex);
		}
		if (!driverFile.canRead())
			throw new IOException();
	}


	public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
		// Binds this editor to the given workflow editor and node before returning the action
		// instances created in initActions.
		configureEditor(workflowEditor, gnode);
		return new Action[] {editDocumentAction, getParameterChooserAction(), testAction, preferencesAction};
	}

	public void refreshAfterIntrospection() {
		// Re-runs refreshActions, so the edit and base actions reflect the document after the node
		// has been introspected.
		refreshActions();
	}


	public ParameterChooserDecorator getDecorator() {
		if (parChoDecorator == null) {
			parChoDecorator = new SolidWorksFlowParameterChooser();
		}
		return parChoDecorator;
	}
	
	private class PreferencesAction extends AbstractAction {

		public PreferencesAction() {
			super(SW_LABEL, ICON_PREF);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Does nothing when there is no workflow editor or it has no preferences dialog.
			// Otherwise it opens that dialog on page 3, selects the SolidWorks entry and positions
			// it relative to the invoking component.
			WorkflowEditor wfEditor = getWorkflowEditor();
			if (wfEditor != null && wfEditor.getPreferencesDialog() != null) {
				OptionsPropertiesDialog dialog = wfEditor.getPreferencesDialog();
				dialog.selectPage(3, SolidWorksFlowUtils.SOLIDWORKS_LABEL, SwingUtils.actionEventInvoker(e));
			}
		}

	}

}
