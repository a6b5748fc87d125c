package it.velrotix.integration.proengineer.workflow.gui.swing;

import it.velrotix.integration.proengineer.ProEngineerUtils;
import it.velrotix.integration.proengineer.workflow.ProEngineerNode;
import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.DetailsDialog;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nanoxml.XMLElement;

/**
 * Editor of a ProEngineerNode: the model, the macro, the store and keep-alive flags, and the exports. Turning on
 * an export that has details opens its details dialog (OK keeps them, Cancel turns the export off again).
 */
public class ProEngineerGNodeEditor extends IntegrationNodeEditor<ProEngineerNode> implements PropertyChangeListener {

	private static final String CATEGORY = ProEngineerNodeManager.getString("proe.label.prop.title");
	private static final String CATEGORY_ADVANCED = ProEngineerNodeManager.getString("proe.label.adv.title");
	private static final String CATEGORY_EXPORTS = ProEngineerNodeManager.getString("proe.label.export.title");
	private static final String CATEGORY_SHRINKWRAP = ProEngineerNodeManager.getString("proe.label.shrinkwrap.title");

	private static final String NAME_LABEL = ProEngineerNodeManager.getString("proe.label.name");
	private static final String DESCRIPTION_LABEL = ProEngineerNodeManager.getString("proe.label.description");
	private static final String MODEL_LABEL = ProEngineerNodeManager.getString("proe.label.model");
	private static final String MACRO_LABEL = ProEngineerNodeManager.getString("proe.label.macro");
	private static final String STORE_MODEL_LABEL = ProEngineerNodeManager.getString("proe.label.storemodel");
	private static final String KEEP_ALIVE_LABEL = ProEngineerNodeManager.getString("proe.label.keepalive");
	private static final String EDIT_LABEL = ProEngineerNodeManager.getString("proe.label.editmodel");
	private static final String EDIT_ERROR_LABEL = ProEngineerNodeManager.getString("proe.error.editmodel");
	private static final String PREFERENCES_LABEL = ProEngineerNodeManager.getString("proe.label.preferences");
	private static final String TEST_LABEL = ProEngineerNodeManager.getString("proe.label.test");
	private static final String HELP_PAGE = ProEngineerNodeManager.getString("proe.help");

	public static final Icon ICON_EDIT = ProEngineerNodeManager.getIcon("proe.icon.edit.24");
	public static final Icon ICON_PREF = ProEngineerNodeManager.getIcon("proe.icon.prefs.24");
	public static final Icon ICON_TEST = ProEngineerNodeManager.getIcon("proe.icon.test.24");

	/** An export turned on and off by a flag, with its details (null: a plain flag). */
	private class Export {
		final BooleanPropertyImpl flag;
		final DetailsDialog dialog;
		final Function<ProEngineerNode, XMLElement> get;
		final BiConsumer<ProEngineerNode, XMLElement> set;
		XMLElement details;

		Export(Category category, String tag, DetailsDialog dialog, Function<ProEngineerNode, XMLElement> get,
				BiConsumer<ProEngineerNode, XMLElement> set) {
			flag = new BooleanPropertyImpl(tag, ProEngineerNodeManager.getString("proe.label." + tag));
			flag.addPropertyChangeListener(ProEngineerGNodeEditor.this);
			category.addProperty(flag);
			this.dialog = dialog;
			this.get = get;
			this.set = set;
			exports.add(this);
		}
	}

	private final List<Export> exports = new ArrayList<Export>();
	private boolean loading;

	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private NodeFileProperty modelProperty;
	private NodeFileProperty macroProperty;
	private BooleanPropertyImpl storeModelProperty;
	private BooleanPropertyImpl keepAliveProperty;
	private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);
	private CategoryTable propertyPanel;

	private Action editModelAction;
	private Action editPrefsAction;
	private Action testAction;

	private ProEngineerParameterChooser parChoDecorator;

	public ProEngineerGNodeEditor() {
		super(HELP_PAGE);
	}

	public String getTitle() {
		return CATEGORY;
	}

	protected void initJHead() {
		super.initJHead();
		getHead().setLayout(new GridBagLayout());

		editModelAction = new EditModelAction();
		editPrefsAction = new PreferencesAction(this, PREFERENCES_LABEL, ProEngineerUtils.PROENGINEER_LABEL, ICON_PREF);
		editPrefsAction.setEnabled(ShellEnvironment.isWindowsSystem());
		testAction = new TestAction(this, TEST_LABEL, ICON_TEST);

		nameProperty = new StringPropertyImpl("name", NAME_LABEL);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		modelProperty = new NodeFileProperty(this, ProEngineerNode.MODEL_ATTR, MODEL_LABEL, true);
		modelProperty.setAcceptedFormats(new it.velrotix.util.export.FileFormat[] { ProEngineerNodeManager.PROE_MODEL_FILE_FORMAT });
		modelProperty.addPropertyChangeListener(this);
		macroProperty = new NodeFileProperty(this, "macro", MACRO_LABEL, true);
		macroProperty.setAcceptedFormats(new it.velrotix.util.export.FileFormat[] { ProEngineerNodeManager.PROE_MACRO_FILE_FORMAT });
		storeModelProperty = new BooleanPropertyImpl("storemodel", STORE_MODEL_LABEL);
		keepAliveProperty = new BooleanPropertyImpl("keepalive", KEEP_ALIVE_LABEL);
		useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);

		String[] path = new String[] { "proengineerNode" };
		Category category = new Category(path, CATEGORY);
		Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
		Category categoryExports = new Category(path, CATEGORY_EXPORTS);
		Category categoryShrinkwrap = new Category(path, CATEGORY_SHRINKWRAP);
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(modelProperty);
		category.addProperty(macroProperty);
		categoryAdvanced.addProperty(storeModelProperty);
		categoryAdvanced.addProperty(keepAliveProperty);
		categoryAdvanced.addProperty(useGridProperty);

		new Export(categoryExports, ProEngineerNode.EXPORT_MODEL_INFO_TAG, null,
				n -> n.isExportModelInfo() ? new XMLElement() : null, (n, x) -> n.setExportModelInfo(x != null));
		new Export(categoryExports, ProEngineerNode.EXPORT_RELATIONS_TAG, null,
				n -> n.isExportRelations() ? new XMLElement() : null, (n, x) -> n.setExportRelations(x != null));
		new Export(categoryExports, ProEngineerNode.EXPORT_NEUTRAL_TAG, null,
				n -> n.isExportNEUTRAL() ? new XMLElement() : null, (n, x) -> n.setExportNEUTRAL(x != null));
		new Export(categoryExports, ProEngineerNode.EXPORT_VRML_TAG, null,
				n -> n.isExportVRML() ? new XMLElement() : null, (n, x) -> n.setExportVRML(x != null));
		new Export(categoryExports, ProEngineerNode.EXPORT_IGES_TAG, cad(ProEngineerNode.EXPORT_IGES_TAG),
				ProEngineerNode::getExportIGES, ProEngineerNode::setExportIGES);
		new Export(categoryExports, ProEngineerNode.EXPORT_SET_TAG, cad(ProEngineerNode.EXPORT_SET_TAG),
				ProEngineerNode::getExportSET, ProEngineerNode::setExportSET);
		new Export(categoryExports, ProEngineerNode.EXPORT_VDA_TAG, cad(ProEngineerNode.EXPORT_VDA_TAG),
				ProEngineerNode::getExportVDA, ProEngineerNode::setExportVDA);
		new Export(categoryExports, ProEngineerNode.EXPORT_STEP_TAG, cad(ProEngineerNode.EXPORT_STEP_TAG),
				ProEngineerNode::getExportSTEP, ProEngineerNode::setExportSTEP);
		new Export(categoryExports, ProEngineerNode.EXPORT_CATIA_TAG, cad(ProEngineerNode.EXPORT_CATIA_TAG),
				ProEngineerNode::getExportCATIA, ProEngineerNode::setExportCATIA);
		new Export(categoryExports, ProEngineerNode.EXPORT_CATIAPART_TAG, cad(ProEngineerNode.EXPORT_CATIAPART_TAG),
				ProEngineerNode::getExportCATIAPart, ProEngineerNode::setExportCATIAPart);
		new Export(categoryExports, ProEngineerNode.EXPORT_CATIAPRODUCT_TAG, cad(ProEngineerNode.EXPORT_CATIAPRODUCT_TAG),
				ProEngineerNode::getExportCATIAProduct, ProEngineerNode::setExportCATIAProduct);
		new Export(categoryExports, ProEngineerNode.EXPORT_CATIA4MODEL_TAG, cad(ProEngineerNode.EXPORT_CATIA4MODEL_TAG),
				ProEngineerNode::getExportCATIA4MODEL, ProEngineerNode::setExportCATIA4MODEL);
		new Export(categoryExports, ProEngineerNode.EXPORT_ACIS_TAG, cad(ProEngineerNode.EXPORT_ACIS_TAG),
				ProEngineerNode::getExportACIS, ProEngineerNode::setExportACIS);
		new Export(categoryExports, ProEngineerNode.EXPORT_CATIA_FACET_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_CATIA_FACET_TAG),
				ProEngineerNode::getExportCATIAFACET, ProEngineerNode::setExportCATIAFACET);
		new Export(categoryExports, ProEngineerNode.EXPORT_STLASCII_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_STLASCII_TAG),
				ProEngineerNode::getExportSTLASCII, ProEngineerNode::setExportSTLASCII);
		new Export(categoryExports, ProEngineerNode.EXPORT_STLBINARY_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_STLBINARY_TAG),
				ProEngineerNode::getExportSTLBinary, ProEngineerNode::setExportSTLBinary);
		new Export(categoryExports, ProEngineerNode.EXPORT_INVENTOR_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_INVENTOR_TAG),
				ProEngineerNode::getExportINVENTOR, ProEngineerNode::setExportINVENTOR);
		new Export(categoryExports, ProEngineerNode.EXPORT_RENDER_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_RENDER_TAG),
				ProEngineerNode::getExportRENDER, ProEngineerNode::setExportRENDER);
		new Export(categoryExports, ProEngineerNode.EXPORT_JPEG_TAG, new ImageExportDialog(ProEngineerNode.EXPORT_JPEG_TAG),
				ProEngineerNode::getExportJPEG, ProEngineerNode::setExportJPEG);
		new Export(categoryExports, ProEngineerNode.EXPORT_TIFF_TAG, new ImageExportDialog(ProEngineerNode.EXPORT_TIFF_TAG),
				ProEngineerNode::getExportTIFF, ProEngineerNode::setExportTIFF);
		new Export(categoryExports, ProEngineerNode.EXPORT_BITMAP_TAG, new ImageExportDialog(ProEngineerNode.EXPORT_BITMAP_TAG),
				ProEngineerNode::getExportBITMAP, ProEngineerNode::setExportBITMAP);
		new Export(categoryExports, ProEngineerNode.EXPORT_EPS_TAG, new ImageExportDialog(ProEngineerNode.EXPORT_EPS_TAG),
				ProEngineerNode::getExportEPS, ProEngineerNode::setExportEPS);
		new Export(categoryExports, ProEngineerNode.EXPORT_CGM_TAG, new CGMExportDialog(ProEngineerNode.EXPORT_CGM_TAG),
				ProEngineerNode::getExportCGM, ProEngineerNode::setExportCGM);
		new Export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_SURFACES_TAG, new ShrinkwrapExportDialog(ProEngineerNode.SHRINKWRAP_SURFACES_TAG),
				ProEngineerNode::getShrinkwrapSurfaces, ProEngineerNode::setShrinkwrapSurfaces);
		new Export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_PART_TAG, new ShrinkwrapPartExportDialog(ProEngineerNode.SHRINKWRAP_PART_TAG),
				ProEngineerNode::getShrinkwrapPart, ProEngineerNode::setShrinkwrapPart);
		new Export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_STL_TAG, new ShrinkwrapExportDialog(ProEngineerNode.SHRINKWRAP_STL_TAG),
				ProEngineerNode::getShrinkwrapSTL, ProEngineerNode::setShrinkwrapSTL);
		new Export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_VRML_TAG, new ShrinkwrapExportDialog(ProEngineerNode.SHRINKWRAP_VRML_TAG),
				ProEngineerNode::getShrinkwrapVRML, ProEngineerNode::setShrinkwrapVRML);
		new Export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_MERGED_TAG, new ShrinkwrapExportDialog(ProEngineerNode.SHRINKWRAP_MERGED_TAG),
				ProEngineerNode::getShrinkwrapMerged, ProEngineerNode::setShrinkwrapMerged);

		propertyPanel = new CategoryTable();
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		propertyPanel.addCategory(categoryExports);
		propertyPanel.addCategory(categoryShrinkwrap);
		propertyPanel.collapseCategory(CATEGORY_ADVANCED);
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);

		addActionToToolbar(editModelAction);
		addActionToToolbar(getParameterChooserAction());
		addActionToToolbar(editPrefsAction);
	}

	/** @return the details dialog of a 3D export, which lists the model's coordinate systems */
	private CAD3DExportDialog cad(String tag) {
		return new CAD3DExportDialog(tag, this);
	}

	protected void loadData() {
		super.loadData();
		ProEngineerNode node = getNode();
		loading = true;
		try {
			nameProperty.setValue(node.getName());
			descriptionProperty.setValue(node.getDescription());
			modelProperty.setValueFromURI(node.getModelFile());
			macroProperty.setValueFromURI(node.getMacroFile());
			storeModelProperty.setValue(node.isStoreModel());
			keepAliveProperty.setValue(node.isKeepAlive());
			useGridProperty.setValue(node.useGrid());
			for (Export export : exports) {
				export.details = export.get.apply(node);
				export.flag.setValue(export.details != null);
			}
		} finally {
			loading = false;
		}
		refreshActions();
	}

	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		ProEngineerNode node = getNode();
		propertyPanel.stopEditing();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setModelFile(modelProperty.getURI());
		node.setMacroFile(macroProperty.getURI());
		node.setStoreModel(storeModelProperty.getValue());
		node.setKeepAlive(keepAliveProperty.getValue());
		node.setUseGrid(useGridProperty.getValue());
		for (Export export : exports) {
			XMLElement details = export.details;
			if (details == null && export.dialog != null)
				details = export.dialog.getXMLDefaultValue();
			export.set.accept(node, export.flag.getValue() ? (details == null ? new XMLElement() : details) : null);
		}
	}

	protected void refreshActions() {
		super.refreshActions();
		editModelAction.setEnabled(isModelReadable() && ShellEnvironment.isWindowsSystem());
	}

	private boolean isModelReadable() {
		File file = modelProperty.getValue();
		return file != null && file.isFile() && file.canRead();
	}

	/**
	 * The model change refreshes the actions; an export turned on with details opens its dialog, after the
	 * table's edit ends.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() == modelProperty) {
			refreshActions();
			return;
		}
		for (final Export export : exports) {
			if (evt.getSource() != export.flag || loading)
				continue;
			if (!export.flag.getValue()) {
				export.details = null;
			} else if (export.dialog != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showDetails(export);
					}
				});
			}
		}
	}

	private void showDetails(Export export) {
		if (export.dialog instanceof CAD3DExportDialog) {
			((CAD3DExportDialog) export.dialog).setNode(getNode());
			((CAD3DExportDialog) export.dialog).setModel(modelProperty.getValue());
		}
		if (export.dialog.showDialog(this, export.details) == 0) {
			export.details = export.dialog.getXMLValue();
		} else if (export.details == null) {
			export.flag.setValue(false);
			propertyPanel.repaint();
		}
	}

	public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
		configureEditor(workflowEditor, gnode);
		return new Action[] { editModelAction, getParameterChooserAction(), editPrefsAction, testAction };
	}

	public void refreshAfterIntrospection() {
		refreshActions();
	}

	/**
	 * Windows (or the grid) and a readable model are needed for the introspection.
	 */
	public boolean isParameterChooserButtonEnabled() {
		if (!getNode().useGridSystem(useGridProperty.getValue()) && !ShellEnvironment.isWindowsSystem())
			return false;
		return isModelReadable();
	}

	public ParameterChooserDecorator getDecorator() {
		if (parChoDecorator == null)
			parChoDecorator = new ProEngineerParameterChooser();
		return parChoDecorator;
	}

	/**
	 * Opens the model in Creo: the launch script that the preferences write, run by the Windows Script Host
	 * in an "edit" folder of the node's temp folder.
	 */
	public class EditModelAction extends AbstractAction {

		public EditModelAction() {
			super(EDIT_LABEL, ICON_EDIT);
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				saveData();
				if (ProEngineerUtils.CSCRIPT == null)
					throw new Exception(ProEngineerUtils.PROE_MISSING_CSCRIPT);
				File tempDir = IOUtils.createTempDir(getNode().getTempDir(), "edit", true);
				File script = new File(tempDir, "editscript.js");
				ProEngineerNodeManager.getNodePreferences().createProEngineerEditScriptFile(script,
						modelProperty.getValue().getCanonicalFile());
				ProcessBuilder pb = new ProcessBuilder(ProEngineerUtils.CSCRIPT.getPath(), "//B", script.getPath());
				pb.directory(tempDir);
				new NativeProcess(pb, null, null);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(ProEngineerGNodeEditor.this, ex.getMessage(), EDIT_ERROR_LABEL,
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
