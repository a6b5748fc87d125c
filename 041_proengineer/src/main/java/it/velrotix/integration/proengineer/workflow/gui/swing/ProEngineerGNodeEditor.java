/*
 * Edits a ProEngineerNode through a category table of properties. initJHead builds the properties,
 * categories and actions once; loadData copies the node's values into the properties and saveData
 * copies them back, so both must cover the same properties. Plain flags are kept in their own
 * fields, while every export with a details dialog is an entry in the exports list pairing its
 * property with method references to the node's getter and setter, so load and save handle them in
 * one loop. Dialogs made by cad are also kept in cadDialogs, which receive the node and the
 * introspected model on every load and whenever the model property changes.
 */
package it.velrotix.integration.proengineer.workflow.gui.swing;

import it.velrotix.integration.proengineer.ProEngineerUtils;
import it.velrotix.integration.proengineer.workflow.ProEngineerNode;
import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.BooleanXMLPropertyImpl;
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

import nanoxml.XMLElement;

/**
 * Editor of a ProEngineerNode: the model, the macro, the store and keep-alive flags, and the exports: four plain
 * flags, the others each with its details dialog.
 */
public class ProEngineerGNodeEditor extends IntegrationNodeEditor<ProEngineerNode> implements PropertyChangeListener {

	/**
	 * CATEGORY also serves as the editor's title, and CATEGORY_ADVANCED is used again to collapse
	 * that category by name.
	 */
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

	/** An export with details: its property, the node's getter and setter. */
	private static class Export {
		/**
		 * Its value is the export's XMLElement, since loadData and saveData pass it straight to
		 * and from the node.
		 */
		final BooleanXMLPropertyImpl property;
		final Function<ProEngineerNode, XMLElement> get;
		final BiConsumer<ProEngineerNode, XMLElement> set;

		Export(BooleanXMLPropertyImpl property, Function<ProEngineerNode, XMLElement> get,
				BiConsumer<ProEngineerNode, XMLElement> set) {
			this.property = property;
			this.get = get;
			this.set = set;
		}
	}

	/**
	 * Filled by the export calls in initJHead in their order; loadData and saveData walk it, so an
	 * export added there is loaded and saved with no other change.
	 */
	private final List<Export> exports = new ArrayList<Export>();
	/**
	 * Holds only dialogs made by cad; the coordinate-system, image, CGM and shrinkwrap dialogs are
	 * not told the node or the model.
	 */
	private final List<CAD3DExportDialog> cadDialogs = new ArrayList<CAD3DExportDialog>();

	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private NodeFileProperty modelProperty;
	private NodeFileProperty macroProperty;
	private BooleanPropertyImpl storeModelProperty;
	private BooleanPropertyImpl keepAliveProperty;
	/**
	 * Replaced in initJHead by a property built with an extra true argument.
	 */
	private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);
	private BooleanPropertyImpl modelInfoProperty;
	private BooleanPropertyImpl relationsProperty;
	private BooleanPropertyImpl neutralProperty;
	private BooleanPropertyImpl vrmlProperty;
	private CategoryTable propertyPanel;

	private Action editModelAction;
	private Action editPrefsAction;
	private Action testAction;

	/**
	 * Created on the first call to getDecorator and reused after that.
	 */
	private ProEngineerParameterChooser parChoDecorator;

	public ProEngineerGNodeEditor() {
		super(HELP_PAGE);
	}

	public String getTitle() {
		return CATEGORY;
	}

	protected void initJHead() {
		// The base head is set up first; its layout is then replaced by a grid bag for the table
		// placed below.
		super.initJHead();
		getHead().setLayout(new GridBagLayout());

		editModelAction = new EditModelAction();
		editPrefsAction = new PreferencesAction(this, PREFERENCES_LABEL, ProEngineerUtils.PROENGINEER_LABEL, ICON_PREF);
		// Preferences are enabled only on Windows; this is set once here and refreshActions leaves
		// it alone.
		editPrefsAction.setEnabled(ShellEnvironment.isWindowsSystem());
		testAction = new TestAction(this, TEST_LABEL, ICON_TEST);

		nameProperty = new StringPropertyImpl("name", NAME_LABEL);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		// Only the model property notifies this editor, so only a model change reaches
		// propertyChange.
		modelProperty = new NodeFileProperty(this, ProEngineerNode.MODEL_ATTR, MODEL_LABEL, true);
		modelProperty.setAcceptedFormats(new it.velrotix.util.export.FileFormat[] { ProEngineerNodeManager.PROE_MODEL_FILE_FORMAT });
		modelProperty.addPropertyChangeListener(this);
		macroProperty = new NodeFileProperty(this, "macro", MACRO_LABEL, true);
		macroProperty.setAcceptedFormats(new it.velrotix.util.export.FileFormat[] { ProEngineerNodeManager.PROE_MACRO_FILE_FORMAT });
		storeModelProperty = new BooleanPropertyImpl("storemodel", STORE_MODEL_LABEL);
		keepAliveProperty = new BooleanPropertyImpl("keepalive", KEEP_ALIVE_LABEL);
		useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);

		// All four categories share one path.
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

		// Plain flags: their labels come from proe.label plus the tag, and their values are copied
		// by the matching fields in loadData and saveData.
		modelInfoProperty = flag(categoryExports, ProEngineerNode.EXPORT_MODEL_INFO_TAG);
		relationsProperty = flag(categoryExports, ProEngineerNode.EXPORT_RELATIONS_TAG);
		neutralProperty = flag(categoryExports, ProEngineerNode.EXPORT_NEUTRAL_TAG);
		vrmlProperty = flag(categoryExports, ProEngineerNode.EXPORT_VRML_TAG);
		// These nine 3D exports use dialogs made by cad, so they are the ones that receive the
		// node and the introspected model.
		export(categoryExports, ProEngineerNode.EXPORT_IGES_TAG, cad(ProEngineerNode.EXPORT_IGES_TAG),
				ProEngineerNode::getExportIGES, ProEngineerNode::setExportIGES);
		export(categoryExports, ProEngineerNode.EXPORT_SET_TAG, cad(ProEngineerNode.EXPORT_SET_TAG),
				ProEngineerNode::getExportSET, ProEngineerNode::setExportSET);
		export(categoryExports, ProEngineerNode.EXPORT_VDA_TAG, cad(ProEngineerNode.EXPORT_VDA_TAG),
				ProEngineerNode::getExportVDA, ProEngineerNode::setExportVDA);
		export(categoryExports, ProEngineerNode.EXPORT_STEP_TAG, cad(ProEngineerNode.EXPORT_STEP_TAG),
				ProEngineerNode::getExportSTEP, ProEngineerNode::setExportSTEP);
		export(categoryExports, ProEngineerNode.EXPORT_CATIA_TAG, cad(ProEngineerNode.EXPORT_CATIA_TAG),
				ProEngineerNode::getExportCATIA, ProEngineerNode::setExportCATIA);
		export(categoryExports, ProEngineerNode.EXPORT_CATIAPART_TAG, cad(ProEngineerNode.EXPORT_CATIAPART_TAG),
				ProEngineerNode::getExportCATIAPart, ProEngineerNode::setExportCATIAPart);
		export(categoryExports, ProEngineerNode.EXPORT_CATIAPRODUCT_TAG, cad(ProEngineerNode.EXPORT_CATIAPRODUCT_TAG),
				ProEngineerNode::getExportCATIAProduct, ProEngineerNode::setExportCATIAProduct);
		export(categoryExports, ProEngineerNode.EXPORT_CATIA4MODEL_TAG, cad(ProEngineerNode.EXPORT_CATIA4MODEL_TAG),
				ProEngineerNode::getExportCATIA4MODEL, ProEngineerNode::setExportCATIA4MODEL);
		export(categoryExports, ProEngineerNode.EXPORT_ACIS_TAG, cad(ProEngineerNode.EXPORT_ACIS_TAG),
				ProEngineerNode::getExportACIS, ProEngineerNode::setExportACIS);
		// The coordinate-system, image and CGM exports below get their own dialogs, which are not
		// added to cadDialogs.
		export(categoryExports, ProEngineerNode.EXPORT_CATIA_FACET_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_CATIA_FACET_TAG),
				ProEngineerNode::getExportCATIAFACET, ProEngineerNode::setExportCATIAFACET);
		export(categoryExports, ProEngineerNode.EXPORT_STLASCII_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_STLASCII_TAG),
				ProEngineerNode::getExportSTLASCII, ProEngineerNode::setExportSTLASCII);
		export(categoryExports, ProEngineerNode.EXPORT_STLBINARY_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_STLBINARY_TAG),
				ProEngineerNode::getExportSTLBinary, ProEngineerNode::setExportSTLBinary);
		export(categoryExports, ProEngineerNode.EXPORT_INVENTOR_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_INVENTOR_TAG),
				ProEngineerNode::getExportINVENTOR, ProEngineerNode::setExportINVENTOR);
		export(categoryExports, ProEngineerNode.EXPORT_RENDER_TAG, new CADCoordSysExportDialog(ProEngineerNode.EXPORT_RENDER_TAG),
				ProEngineerNode::getExportRENDER, ProEngineerNode::setExportRENDER);
		export(categoryExports, ProEngineerNode.EXPORT_JPEG_TAG, new ImageExportDialog(ProEngineerNode.EXPORT_JPEG_TAG),
				ProEngineerNode::getExportJPEG, ProEngineerNode::setExportJPEG);
		export(categoryExports, ProEngineerNode.EXPORT_TIFF_TAG, new ImageExportDialog(ProEngineerNode.EXPORT_TIFF_TAG),
				ProEngineerNode::getExportTIFF, ProEngineerNode::setExportTIFF);
		export(categoryExports, ProEngineerNode.EXPORT_BITMAP_TAG, new ImageExportDialog(ProEngineerNode.EXPORT_BITMAP_TAG),
				ProEngineerNode::getExportBITMAP, ProEngineerNode::setExportBITMAP);
		export(categoryExports, ProEngineerNode.EXPORT_EPS_TAG, new ImageExportDialog(ProEngineerNode.EXPORT_EPS_TAG),
				ProEngineerNode::getExportEPS, ProEngineerNode::setExportEPS);
		export(categoryExports, ProEngineerNode.EXPORT_CGM_TAG, new CGMExportDialog(ProEngineerNode.EXPORT_CGM_TAG),
				ProEngineerNode::getExportCGM, ProEngineerNode::setExportCGM);
		// Shrinkwrap exports sit in their own category but share the exports list with the ones
		// above.
		export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_SURFACES_TAG, new ShrinkwrapExportDialog(ProEngineerNode.SHRINKWRAP_SURFACES_TAG),
				ProEngineerNode::getShrinkwrapSurfaces, ProEngineerNode::setShrinkwrapSurfaces);
		export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_PART_TAG, new ShrinkwrapPartExportDialog(ProEngineerNode.SHRINKWRAP_PART_TAG),
				ProEngineerNode::getShrinkwrapPart, ProEngineerNode::setShrinkwrapPart);
		export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_STL_TAG, new ShrinkwrapExportDialog(ProEngineerNode.SHRINKWRAP_STL_TAG),
				ProEngineerNode::getShrinkwrapSTL, ProEngineerNode::setShrinkwrapSTL);
		export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_VRML_TAG, new ShrinkwrapExportDialog(ProEngineerNode.SHRINKWRAP_VRML_TAG),
				ProEngineerNode::getShrinkwrapVRML, ProEngineerNode::setShrinkwrapVRML);
		export(categoryShrinkwrap, ProEngineerNode.SHRINKWRAP_MERGED_TAG, new ShrinkwrapExportDialog(ProEngineerNode.SHRINKWRAP_MERGED_TAG),
				ProEngineerNode::getShrinkwrapMerged, ProEngineerNode::setShrinkwrapMerged);

		propertyPanel = new CategoryTable();
		// Every category opens expanded, then the advanced one is collapsed by its title.
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		propertyPanel.addCategory(categoryExports);
		propertyPanel.addCategory(categoryShrinkwrap);
		propertyPanel.collapseCategory(CATEGORY_ADVANCED);
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);

		// The test action is left off the toolbar; getActions offers it along with the others.
		addActionToToolbar(editModelAction);
		addActionToToolbar(getParameterChooserAction());
		addActionToToolbar(editPrefsAction);
	}

	/** @return the details dialog of a 3D export, which lists the model's coordinate systems */
	private CAD3DExportDialog cad(String tag) {
		// Registered so that loadData and propertyChange can update it later.
		CAD3DExportDialog dialog = new CAD3DExportDialog(tag, this);
		cadDialogs.add(dialog);
		return dialog;
	}

	private BooleanPropertyImpl flag(Category category, String tag) {
		// The property is named after the tag, and its label key is proe.label followed by the
		// tag.
		BooleanPropertyImpl property = new BooleanPropertyImpl(tag, ProEngineerNodeManager.getString("proe.label." + tag));
		category.addProperty(property);
		return property;
	}

	private void export(Category category, String tag, DetailsDialog dialog, Function<ProEngineerNode, XMLElement> get,
			BiConsumer<ProEngineerNode, XMLElement> set) {
		// Same naming rule as flag; the details dialog is attached to the property, and the node
		// accessors are kept in the Export entry for load and save.
		BooleanXMLPropertyImpl property = new BooleanXMLPropertyImpl(tag, ProEngineerNodeManager.getString("proe.label." + tag), dialog);
		category.addProperty(property);
		exports.add(new Export(property, get, set));
	}

	protected void loadData() {
		super.loadData();
		ProEngineerNode node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		// The node's URIs fill the file properties; saveData reads them back with getURI.
		modelProperty.setValueFromURI(node.getModelFile());
		macroProperty.setValueFromURI(node.getMacroFile());
		storeModelProperty.setValue(node.isStoreModel());
		keepAliveProperty.setValue(node.isKeepAlive());
		useGridProperty.setValue(node.useGrid());
		modelInfoProperty.setValue(node.isExportModelInfo());
		relationsProperty.setValue(node.isExportRelations());
		neutralProperty.setValue(node.isExportNEUTRAL());
		vrmlProperty.setValue(node.isExportVRML());
		// Each export's XMLElement is fetched through its getter reference.
		for (Export export : exports)
			export.property.setValue(export.get.apply(node));
		for (CAD3DExportDialog dialog : cadDialogs) {
			// Dialogs learn the node on every load and get the model only when the introspection
			// file is readable, else null.
			dialog.setNode(node);
			dialog.setModel(introspectedModel());
		}
		// Called after the model property is filled so the edit action reflects the loaded model.
		refreshActions();
	}

	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		ProEngineerNode node = getNode();
		// Ends any edit in progress so a value still in a table cell is committed before the
		// properties are read.
		propertyPanel.stopEditing();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setModelFile(modelProperty.getURI());
		node.setMacroFile(macroProperty.getURI());
		node.setStoreModel(storeModelProperty.getValue());
		node.setKeepAlive(keepAliveProperty.getValue());
		// Saves the property's value, which isParameterChooserButtonEnabled reads even before it
		// is saved.
		node.setUseGrid(useGridProperty.getValue());
		node.setExportModelInfo(modelInfoProperty.getValue());
		node.setExportRelations(relationsProperty.getValue());
		node.setExportNEUTRAL(neutralProperty.getValue());
		node.setExportVRML(vrmlProperty.getValue());
		for (Export export : exports)
			export.set.accept(node, export.property.getValue());
	}

	protected void refreshActions() {
		super.refreshActions();
		// The edit action needs both a readable model file and Windows; on any other system it
		// stays off.
		editModelAction.setEnabled(isModelReadable() && ShellEnvironment.isWindowsSystem());
	}

	private boolean isModelReadable() {
		File file = modelProperty.getValue();
		// False for no model, a path that is not a regular file, or a file that cannot be read.
		return file != null && file.isFile() && file.canRead();
	}

	/**
	 * @return the model, when the node's introspection (which lists its coordinate systems) is there, else null
	 */
	private File introspectedModel() {
		// Uses the model in the property, which may not be saved yet, while the introspection file
		// comes from the node.
		return getNode().getIntroFile().canRead() ? modelProperty.getValue() : null;
	}

	/**
	 * A new model refreshes the actions and the model whose coordinate systems the 3D exports offer.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// The model may have become readable or not, so the actions are recomputed, and the 3D
		// dialogs get the new model or null.
		refreshActions();
		for (CAD3DExportDialog dialog : cadDialogs)
			dialog.setModel(introspectedModel());
	}

	public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
		// Configures the editor for this workflow editor and node before handing out the actions;
		// the test action is offered only here.
		configureEditor(workflowEditor, gnode);
		return new Action[] { editModelAction, getParameterChooserAction(), editPrefsAction, testAction };
	}

	public void refreshAfterIntrospection() {
		// Actions are recomputed once an introspection ends.
		refreshActions();
	}

	/**
	 * Windows (or the grid) and a readable model are needed for the introspection.
	 */
	public boolean isParameterChooserButtonEnabled() {
		// With the grid in use, judged from the unsaved use-grid value, Windows is not needed;
		// otherwise a non-Windows system disables the chooser.
		if (!getNode().useGridSystem(useGridProperty.getValue()) && !ShellEnvironment.isWindowsSystem())
			return false;
		// Either way a readable model is needed.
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
				// Saves first so the node holds the editor's current values; a veto lands in the
				// catch below and is shown like any other error.
				saveData();
				// Without the Windows Script Host executable the action shows the missing-host
				// message instead of starting anything.
				if (ProEngineerUtils.CSCRIPT == null)
					throw new Exception(ProEngineerUtils.PROE_MISSING_CSCRIPT);
				// The script goes into an edit folder under the node's temp folder, which is also
				// the process's working directory.
				File tempDir = IOUtils.createTempDir(getNode().getTempDir(), "edit", true);
				File script = new File(tempDir, "editscript.js");
				// The node preferences write the launch script, given the model's canonical path.
				ProEngineerNodeManager.getNodePreferences().createProEngineerEditScriptFile(script,
						modelProperty.getValue().getCanonicalFile());
				// //B runs the script in batch mode, without prompts.
				ProcessBuilder pb = new ProcessBuilder(ProEngineerUtils.CSCRIPT.getPath(), "//B", script.getPath());
				pb.directory(tempDir);
				// The created process object is not kept.
				new NativeProcess(pb, null, null);
			} catch (Exception ex) {
				// Any failure shows its message under the edit error title and is not rethrown.
				JOptionPane.showMessageDialog(ProEngineerGNodeEditor.this, ex.getMessage(), EDIT_ERROR_LABEL,
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
