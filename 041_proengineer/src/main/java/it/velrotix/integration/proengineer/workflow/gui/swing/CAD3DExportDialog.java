/*
 * Edits one 3D export configuration in a modal Swing dialog and keeps it as attributes of a
 * nanoxml element: an assembly file-structure choice, a coordinate-system choice, three geometry
 * flags and three inclusion flags. showDialog first reads the model's introspection through
 * ProEngineerIntrospectorCoord and turns the names under COORD_SYSTEMS into coordinate-system
 * options. It then fills every property from the passed element or, when that is null, from the
 * default element. OK builds a fresh element from the properties, readable afterwards through
 * getXMLValue, while Cancel leaves the stored element as it was. setModel and setNode must both be
 * called before showDialog for the introspection step to run.
 */
package it.velrotix.integration.proengineer.workflow.gui.swing;

import it.velrotix.integration.proengineer.ProEngineerIntrospectorCoord;
import it.velrotix.integration.proengineer.workflow.ProEngineerNode;
import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SelectProperty;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.DetailsDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.library.IntrospectorInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nanoxml.XMLElement;

/**
 * 
 * Class provides the configuration panel for the ProEngineer Nodes.
 * 
 */

public class CAD3DExportDialog implements WindowListener,
		DetailsDialog, ActionListener, PropertyChangeListener {
	/**
	 * Category path given to every category built in initProperties.
	 */
	protected static String path[] = { "cad3dExportDetails" };
	// --------- LABEL -----------
	private static final String TITLE_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.title");
	private static final String ASSEMBLY_CONFIG_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.assemblyconfig");
	private static final String FILESTRUCTURE_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.filestructure");
	private static final String ASM_FLAT_FILE_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.assemblyflat");
	private static final String ASM_SINGLE_FILE_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.assemblysingle");
	private static final String ASM_MULTI_FILE_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.assemblymulti");
	private static final String ASM_ASSEMBLY_PARTS_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.assemblyparts");

	private static final String GEOMETRY_FLAGS_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.geometryflags");
	private static final String WIREFRAME_FLAG_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.wireframeflag");
	private static final String SOLIDS_FLAG_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.solidsflag");
	private static final String SURFACES_FLAG_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.surfacesflag");
	private static final String INCLUSION_FLAGS_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.inclusionflags");
	private static final String INCLUDE_DATUMS_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.includedatum");
	private static final String INCLUDE_BLANKED_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.includeblanked");
	private static final String INCLUDE_FACETED_LABEL = ProEngineerNodeManager
			.getString("proe.cad3dexport.label.includefaceted");

	private static final String REFRESH_INTROSPECTION_LABEL = ProEngineerNodeManager
			.getString("proe.intro.label.refresh");

	// =======================================================
	// XML details
	public static final String PROENGINEER_TAG = "proengineer";

	private static final String XML_INPUT_INTRO_TAG = "inputintro";
	/**
	 * Child of the introspection XML whose own children each carry a name attribute that becomes
	 * one coordinate-system option.
	 */
	private static final String COORD_TAG = "COORD_SYSTEMS";

	// =======================================================
	// XML attributes
	public static final String ASSEMBLY_CONFIG_ATTR = "assemblyconfig";
	/**
	 * Holds the position of the chosen coordinate system in the label array, while SYSTEM_NAME
	 * holds its label; saveXMLDetails writes both or neither.
	 */
	public static final String SYSTEM_ATTR = "systemCoord";

	public static final String SYSTEM_NAME = "systemName";
	public static final String SYSTEM_VALUE = "value";
	public static final String WIREFRAME_ATTR = "wireframe";
	public static final String SOLIDS_ATTR = "solids";
	public static final String SURFACES_ATTR = "surfaces";
	public static final String INCLUDE_DATUMS_ATTR = "includedatums";
	public static final String INCLUDE_BLANKED_ATTR = "includeblanked";
	public static final String INCLUDE_FACETED_ATTR = "includefaceted";

	// =======================================================
	// Default values
	public static final int ASSEMBLY_CONFIG_DEFAULT = 0; // flat file
	/**
	 * Selects the first coordinate-system option when the element has no systemCoord attribute.
	 */
	public static final int SYS_DEFAULT = 0; 

	private static final boolean WIREFRAME_DEFAULT = false;
	private static final boolean SURFACES_DEFAULT = false;
	/**
	 * Solids is the only geometry flag on by default, so a configuration built purely from
	 * defaults already meets the at-least-one-flag rule kept by propertyChange.
	 */
	private static final boolean SOLIDS_DEFAULT = true;
	private static final boolean INCLUDE_DATUMS_DEFAULT = false;
	private static final boolean INCLUDE_BLANKED_DEFAULT = false;
	private static final boolean INCLUDE_FACETED_DEFAULT = false;

	/**
	 * Fixed width in pixels; the height comes from pack in createDialog.
	 */
	private static final int DIALOG_WIDTH = 350;
	
	// =======================================================
	// GUI components
	private JDialog dialog;
	/**
	 * Built before the main dialog because it is handed to the ProEngineerIntrospectorCoord
	 * constructor.
	 */
	private JDialog logSysDialog;
	/**
	 * Holds the property table and the buttons; built once in initComponents and placed into a
	 * dialog by createDialog.
	 */
	private JPanel panel;
	//
	private int result; // OK, Cancel, ecc.

	private JButton okButton, cancelButton;
	/**
	 * Read only when createDialog runs, and the dialog is built once, so setDialogTitle must be
	 * called before the first showDialog to take effect.
	 */
	private String dialogTitle = TITLE_LABEL;

	/**
	 * Becomes the tag name of both the saved and the default element; the no-argument constructor
	 * leaves it null.
	 */
	private String exportType;

	private SelectProperty fileStructureProperty;
	/**
	 * Options are the coordinate-system labels keyed by their position; replaced by updateTree
	 * each time introspection is read.
	 */
	private SelectProperty systemProperty;
	private BooleanProperty wireframeProperty;
	private BooleanProperty solidsProperty;
	private BooleanProperty surfacesProperty;
	private BooleanProperty includeDatumsProperty;
	private BooleanProperty includeBlankedProperty;
	private BooleanProperty includeFacetedProperty;

	protected Category categoryAssembly;
	protected Category categoryGeometry;
	protected Category categoryInclusionFlags;
	protected Category systemCategory;

	protected CategoryTable categoryPanel;

	/**
	 * Element passed to showDialog, replaced by a new one on OK.
	 */
	protected XMLElement xml;

	/**
	 * Fallback read by loadXMLDetails when no element was passed.
	 */
	protected XMLElement xmlDefault;

	/**
	 * Whichever of xml and xmlDefault the last loadXMLDetails read from.
	 */
	protected XMLElement loadedXML;

	private ProEngineerIntrospectorCoord introspectorCoord;
	private File model;
	private File introspectionSys;
	private File tmpDir;
	/**
	 * Supplies the introspection file path in showDialog; must be set whenever model is.
	 */
	private ProEngineerNode node;
	private XMLElement xmlIntro;

	/**
	 * Parallel to labelSystemCoord: the key at position i selects the label at position i, and
	 * saveXMLDetails looks labels up by key, so each key must equal its own position. Starts as
	 * one empty option so the select property can be built before any introspection.
	 */
	private Object[] keysSystemCoord = new Object[] { new Integer(0) };
	private Object[] labelSystemCoord = new Object[] { "" };

	private JButton refreshIntrospectionButton;
	
	/**
	 * Supplies the node whose introspector the refresh button reruns.
	 */
	private ProEngineerGNodeEditor proEngineerGNodeEditor;
	
	private static final String HELP_PAGE = ProEngineerNodeManager.getString("proe.help");

	public CAD3DExportDialog() {
		initComponents();
		// Runs after initComponents because it reads the current selections of the select
		// properties, which must already exist.
		setXMLDefaultValue(null);
	}
	
	public CAD3DExportDialog(String exportType, ProEngineerGNodeEditor proEngineerGNodeEditor) {
		// exportType is set before the default element is built so the default carries it as tag
		// name.
		this.exportType = exportType;
		initComponents();
		setXMLDefaultValue(null);
		this.proEngineerGNodeEditor = proEngineerGNodeEditor;
	}

	/**
	 * Builds the main modal dialog around panel. Closing it by the window frame leaves result at
	 * the 1 that showDialog preset.
	 */
	private JDialog createDialog(Component parent) {
		Window window = SwingUtilities.getWindowAncestor(parent);
		JDialog dialog = new JDialog(window);

		dialog.setModal(true); // don't close until somebody decides to
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Container contentPane = dialog.getContentPane();

		contentPane.setLayout(new BorderLayout());
		// A Swing component has one parent, so adding panel here moves it out of the intro dialog,
		// which showDialog always builds first.
		contentPane.add(panel, BorderLayout.CENTER);

		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		// A null title falls back to the DIALOG_TITLE constant.
		if (dialogTitle != null)
			dialog.setTitle(dialogTitle);
		else
			dialog.setTitle(DIALOG_TITLE);
		return dialog;
	}

	/**
	 * Display the dialog
	 * 
	 * @param parent
	 *            Parent component of this dialog
	 * @param xml
	 *            Export configuration XML
	 * @return 0 if confirmed with OK, 1 otherwise
	 */
	public int showDialog(Component parent, XMLElement xml) {
		this.xml = xml;
		// Preset to 1 so any way of closing other than OK reports not confirmed.
		result = 1;
		// Created lazily and kept across calls; it must exist before introspectorCoord, which
		// receives it.
		if (logSysDialog==null)
		    logSysDialog = createIntroDialog(parent);
		
		// Introspection is skipped entirely without a model; the coordinate options then stay as
		// last set, starting with the single empty one.
		if (model!=null){
			if (introspectorCoord==null)
				introspectorCoord = new ProEngineerIntrospectorCoord(logSysDialog);
		
			try 
			{
				// node must be non-null here, since its intro file path is read. A failure is
				// printed and the method goes on to read whatever introspection XML the helper
				// holds.
				introspectorCoord.loadIntroFile(model, node.getIntroFile());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
			// Get intro file in XML
			xmlIntro = introspectorCoord.getXmlIntrospection();
            
			//Update System coordinate directory tree
		    updateTree();
		}

		// Created on the first call and reused afterwards; only its width is forced, the packed
		// height is kept.
		if (dialog == null) {
			dialog = createDialog(parent);
			dialog.setSize(new Dimension(DIALOG_WIDTH, dialog.getHeight()));
		}

		// Refills the properties on every opening, so edits left by a cancelled earlier opening
		// are discarded.
		loadXMLDetails();
		// Blocks here, the dialog being modal, until okAction or cancelAction disposes it; result
		// is read afterwards.
		dialog.setVisible(true);
		return result;
	}
	
	/**
	 * Rebuilds the coordinate-system options from the children of COORD_SYSTEMS: one option per
	 * non-null child, keyed 0, 1, 2 in visiting order and labelled by its name attribute. Only
	 * called when model is set, which the extension checks below rely on.
	 */
	private void updateTree()
	{
		// Get the element with list of points (System coordinates)
		XMLElement xml = null;
		if (xmlIntro!=null)
			xml = xmlIntro.getChildByTagName(COORD_TAG);
		// Support strutures to set values in systems option 
		ArrayList<Integer> tmpkey = new ArrayList<Integer>();
		ArrayList<String> tmplabel = new ArrayList<String >();
		
		// Start int index
		int i = 0;
		
		// Visit all sets of points
		if (xml != null)
		for (Enumeration children = xml.enumerateChildren();
					children.hasMoreElements();) {
			// Get all points
			XMLElement child = (XMLElement) children.nextElement();
			if (child != null) {
				
				tmpkey.add(new Integer(i));
				//get the label
				tmplabel.add((String)child.getAttribute("name"));
		
				i++;
			}
		}
		// When the model path contains .asm (or else .prt) and its default system name is missing,
		// that name is added. Example: children A and B give keys [0, 1] and labels [A, B]; for an
		// .asm model key 2 is appended and ASM_DEF_CSYS goes in at position 1, giving [A,
		// ASM_DEF_CSYS, B], so B now sits at key 2.
		if (!tmplabel.contains("ASM_DEF_CSYS") && model.getAbsolutePath().toLowerCase().contains(".asm"))
		{
			// The default name goes in just before the last collected entry, or first when there
			// is none. Keys stay equal to label positions, the new key being the list size taken
			// before the insert.
			tmpkey.add(new Integer(tmpkey.size()));
			tmplabel.add(Math.max(tmplabel.size()-1, 0), "ASM_DEF_CSYS");
		}
		else if (!tmplabel.contains("PRT_CSYS_DEF") && model.getAbsolutePath().toLowerCase().contains(".prt"))
		{
			tmpkey.add(new Integer(tmpkey.size()));
			tmplabel.add(Math.max(tmplabel.size()-1, 0), "PRT_CSYS_DEF");
		}
			
		//set the parameters for Selectable property
		Object[] labelArray = (Object[])tmplabel.toArray();
		setKeysSystemCoord((Object[])tmpkey.toArray());
		setLabelSystemCoord(labelArray);
		// With no labels the property is only disabled and keeps its previous options; this arises
		// only when there are no children and the path contains neither extension.
		if (labelArray.length > 0){
			systemProperty.setEnabled(true);
			systemProperty.setOptions(getKeysSystemCoord(), getLabelSystemCoord());
		}
		else
			systemProperty.setEnabled(false);
		
	}
	
	
	private void updateTreeN()
	{
		// Get the element with list of points (System coordinates)
		XMLElement xml = null;
		if (xmlIntro!=null)
			xml = xmlIntro.getChildByTagName(COORD_TAG);
		// Support strutures to set values in systems option 
		ArrayList<Integer> tmpkey = new ArrayList<Integer>();
		ArrayList<String> tmplabel = new ArrayList<String >();
		
		tmpkey.add(new Integer(0));
    	//get the label
    	tmplabel.add("");
		
		// Start int index
		int i = 0;
		
		// Visit all sets of points
		for (Enumeration children = xml.enumerateChildren();
					children.hasMoreElements();) {
			// Get all points
			XMLElement child = (XMLElement) children.nextElement();
			if (child != null) {
				
				tmpkey.add(new Integer(i));
				//get the label
				tmplabel.add((String)child.getAttribute("name"));
		
				i++;
			}
		}
		if (!tmplabel.contains("ASM_DEF_CSYS") && model.getAbsolutePath().toLowerCase().contains(".asm"))
		{
			tmpkey.add(tmpkey.size()-1, new Integer(tmpkey.size()-1));
			tmplabel.add(tmplabel.size()-1, "ASM_DEF_CSYS");
		}
		else if (!tmplabel.contains("PRT_CSYS_DEF") && model.getAbsolutePath().toLowerCase().contains(".prt"))
		{
			tmpkey.add(tmpkey.size()-1, new Integer(tmpkey.size()-1));
			tmplabel.add(tmplabel.size()-1, "PRT_CSYS_DEF");
		}
			
		//set the parameters for Selectable property
		Object[] labelArray = (Object[])tmplabel.toArray();
		setKeysSystemCoord((Object[])tmpkey.toArray());
		setLabelSystemCoord(labelArray);
		if (labelArray.length > 0){
			systemProperty.setEnabled(true);
			systemProperty.setOptions(getKeysSystemCoord(), getLabelSystemCoord());
		}
		else
			systemProperty.setEnabled(false);
		
	}
	
	/**
	 * Builds a second modal dialog around the same panel, with no title or close policy;
	 * showDialog hands it to ProEngineerIntrospectorCoord.
	 */
	private JDialog createIntroDialog(Component parent) {
		
		Window window = SwingUtilities.getWindowAncestor(parent);
		JDialog dialog = new JDialog(window);

		dialog.setModal(true); // don't close until somebody decides to
		Container contentPane = dialog.getContentPane();

		contentPane.setLayout(new BorderLayout());
		contentPane.add(panel, BorderLayout.CENTER);
			
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
				
		return dialog;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	/**
	 * Handle buttons
	 * 
	 * @param evt
	 */
	public void actionPerformed(ActionEvent evt) {
		// Buttons are told apart by identity, since this object listens to all three.
		if (evt.getSource() == okButton)
			okAction();
		else if (evt.getSource() == cancelButton)
			cancelAction();
		else if (evt.getSource() == refreshIntrospectionButton)
		{
			// The node comes from the editor here, not from the node field used by showDialog.
			ProEngineerNode node = proEngineerGNodeEditor.getNode();
			try {
				IntrospectorInterface introspector = node.getNodeManager().getIntrospector(node);
				// Reloads and reruns the node's introspection, passing the main dialog to the
				// thread start.
				introspector.loadIntroFile();
				introspector.startIntrospectionThread(dialog);
				 
				if (model!=null){
					// Relies on introspectorCoord having been created by showDialog, which happens
					// when model was already set at that time.
					introspectorCoord.loadIntroFile(model, node.getIntroFile());
					// Get intro file in XML
					xmlIntro = introspectorCoord.getXmlIntrospection();
					
					//Update System coordinate directory tree
				    updateTree();
				}
				// Resets every property from the stored element, so unsaved edits in the open
				// dialog are replaced by the stored values.
				loadXMLDetails();
				dialog.setVisible(true);
			} catch (Exception e) {
				// Any failure is logged at SEVERE; steps already done before it are not undone.
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,
						e.getMessage(), e);				}
		}
	}

	/**
	 * Ok button has been pressed
	 */
	private void okAction() {
		// Set before dispose so that showDialog, resuming after setVisible, returns 0.
		result = 0;
		// Replaces xml with a new element, so the element passed to showDialog is not modified.
		saveXMLDetails();
		dialog.dispose();
	}

	/**
	 * Close dialog
	 */
	private void cancelAction() {
		// xml is left as it was, so getXMLValue still returns the last element given or saved.
		result = 1;
		dialog.dispose();
	}

	private void initComponents() {
		panel = new JPanel(new BorderLayout());

		// With the row count fixed at one, GridLayout derives the columns from the component
		// count, so the single property table fills the whole row.
		JPanel mainPanel = new JPanel(new GridLayout(1, 4, 10, 10));
		mainPanel
				.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));

		initSysCoord();
		
		initProperties();
		categoryPanel.expandAll();
		mainPanel.add(categoryPanel);
				
		// Zero columns lets the grid add one equal-width cell per button.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
		buttonPanel
				.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));

		okButton = new JButton(SwingUtils.OK_LABEL);
		okButton.addActionListener(this);

		cancelButton = new JButton(SwingUtils.CANCEL_LABEL);
		cancelButton.addActionListener(this);
		
		refreshIntrospectionButton = new JButton(REFRESH_INTROSPECTION_LABEL);
		refreshIntrospectionButton.addActionListener(this);
		
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(refreshIntrospectionButton);
		
		// Buttons sit along the bottom, the table takes the rest.
		panel.add(buttonPanel, BorderLayout.SOUTH);
		panel.add(mainPanel, BorderLayout.CENTER);
		
	}

	private void initSysCoord() {
		
	}

	protected void initProperties() {
		
		// Both categories use the shared path; the coordinate-system category is built here but
		// added to the table last.
		categoryAssembly = new Category(path, ASSEMBLY_CONFIG_LABEL);
		systemCategory = new Category(path, "System coord.");

		// SELECT CONFIGURATION
		Integer[] keysAssembly = { new Integer(0), new Integer(1),
				new Integer(2), new Integer(3) };
		// Label i goes with key i, and the stored assemblyconfig attribute is that key.
		String[] labelAssembly = { ASM_FLAT_FILE_LABEL, ASM_SINGLE_FILE_LABEL,
				ASM_MULTI_FILE_LABEL, ASM_ASSEMBLY_PARTS_LABEL };
		fileStructureProperty = new SelectPropertyImpl(ASSEMBLY_CONFIG_ATTR,
				keysAssembly, labelAssembly, FILESTRUCTURE_LABEL);		
		
		// Built with the current key and label arrays, at this point the single empty option;
		// updateTree later swaps them through setOptions.
		systemProperty = new SelectPropertyImpl("System coord.",
				getKeysSystemCoord(), getLabelSystemCoord(), "System name");
		
		
		categoryAssembly.addProperty(fileStructureProperty);

		// CATEGORY - Geometry Flags
		categoryGeometry = new Category(path, GEOMETRY_FLAGS_LABEL);

		// WIREFRAME PROPERTY
		wireframeProperty = new BooleanPropertyImpl(WIREFRAME_ATTR,
				WIREFRAME_FLAG_LABEL);
		// Only the three geometry flags get this listener, so only they are held by the rule in
		// propertyChange; the inclusion flags can all be off.
		wireframeProperty.addPropertyChangeListener(this);

		// SOLIDS PROPERTY
		solidsProperty = new BooleanPropertyImpl(SOLIDS_ATTR, SOLIDS_FLAG_LABEL);
		solidsProperty.addPropertyChangeListener(this);

		// SURFACES PROPERTY
		surfacesProperty = new BooleanPropertyImpl(SURFACES_ATTR,
				SURFACES_FLAG_LABEL);
		surfacesProperty.addPropertyChangeListener(this);

		categoryGeometry.addProperty(wireframeProperty);
		categoryGeometry.addProperty(solidsProperty);
		categoryGeometry.addProperty(surfacesProperty);

		//System coordinates
		systemCategory.addProperty(systemProperty);
		
		// CATEGORY - Inclusion Flags
		categoryInclusionFlags = new Category(path, INCLUSION_FLAGS_LABEL);

		// INCLUDE_DATUMS PROPERTY
		includeDatumsProperty = new BooleanPropertyImpl(
				INCLUDE_DATUMS_ATTR, INCLUDE_DATUMS_DEFAULT,
				INCLUDE_DATUMS_LABEL);

		// INCLUDE_BLANKED PROPERTY
		includeBlankedProperty = new BooleanPropertyImpl(
				INCLUDE_BLANKED_ATTR, INCLUDE_BLANKED_DEFAULT,
				INCLUDE_BLANKED_LABEL);

		// INCLUDE_FACETED PROPERTY
		includeFacetedProperty = new BooleanPropertyImpl(
				INCLUDE_FACETED_ATTR, INCLUDE_FACETED_DEFAULT,
				INCLUDE_FACETED_LABEL);

		categoryInclusionFlags.addProperty(includeDatumsProperty);
		categoryInclusionFlags.addProperty(includeBlankedProperty);
		categoryInclusionFlags.addProperty(includeFacetedProperty);

		// Categories appear in the order they are added: assembly, geometry, inclusion flags,
		// coordinate system.
		categoryPanel = new CategoryTable();
		categoryPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		categoryPanel.addCategory(categoryAssembly);
		categoryPanel.addCategory(categoryGeometry);
		categoryPanel.addCategory(categoryInclusionFlags);
		categoryPanel.addCategory(systemCategory);
	}

	/**
	 * Fills every property from the passed element, or from the default one when none was passed;
	 * attributes it lacks fall back to the constants. It needs xmlDefault to be set, which both
	 * constructors do.
	 */
	protected void loadXMLDetails() {
		if (xml != null) {
			loadedXML = xml;
		} else {
			loadedXML = xmlDefault;
		}
		fileStructureProperty.setSelectedKey(new Integer(loadedXML.getIntAttribute(
				ASSEMBLY_CONFIG_ATTR, ASSEMBLY_CONFIG_DEFAULT)));
		// The stored position picks the option at that index in the current list, so it names the
		// same system only if the list is built in the same order as when it was saved.
		systemProperty.setSelectedKey(new Integer(loadedXML.getIntAttribute(
				SYSTEM_ATTR, SYS_DEFAULT)));
		wireframeProperty.setValue(loadedXML.getBooleanAttribute(
				WIREFRAME_ATTR,	WIREFRAME_DEFAULT));
		solidsProperty.setValue(loadedXML.getBooleanAttribute(
				SOLIDS_ATTR, SOLIDS_DEFAULT));
		surfacesProperty.setValue(loadedXML.getBooleanAttribute(
				SURFACES_ATTR, SURFACES_DEFAULT));
		includeDatumsProperty.setValue(loadedXML.getBooleanAttribute(
				INCLUDE_DATUMS_ATTR, INCLUDE_DATUMS_DEFAULT));
		includeBlankedProperty.setValue(loadedXML.getBooleanAttribute(
				INCLUDE_BLANKED_ATTR, INCLUDE_BLANKED_DEFAULT));
		includeFacetedProperty.setValue(loadedXML.getBooleanAttribute(
				INCLUDE_FACETED_ATTR, INCLUDE_FACETED_DEFAULT));

	}

	/**
	 * Writes a new element named after exportType. The coordinate system is stored only when a
	 * non-empty label sits at the selected key's position; otherwise both its attributes are left
	 * out, and loadXMLDetails then selects key 0.
	 */
	protected void saveXMLDetails() {
		xml = new XMLElement();

		xml.setName(exportType);
		xml.setIntAttribute(ASSEMBLY_CONFIG_ATTR,
				(Integer) fileStructureProperty.getSelectedKey());
		if (getLabelSystemCoord().length > 0){
			int keyValue = ((Integer) systemProperty.getSelectedKey()).intValue();
			// The key doubles as an index into the labels, which holds because updateTree keys
			// each label by its position.
			String systemName = (String) getLabelSystemCoord()[keyValue];
			if (systemName!=null && !systemName.equals("")){
				xml.setIntAttribute(SYSTEM_ATTR, keyValue);
				xml.setStringAttribute(SYSTEM_NAME, systemName);
			}
		}
		
		xml.setBooleanAttribute(WIREFRAME_ATTR, wireframeProperty.getValue());
		xml.setBooleanAttribute( SOLIDS_ATTR, solidsProperty.getValue());
		xml.setBooleanAttribute( SURFACES_ATTR, surfacesProperty.getValue());
		xml.setBooleanAttribute( INCLUDE_DATUMS_ATTR, includeDatumsProperty
				.getValue());
		xml.setBooleanAttribute( INCLUDE_BLANKED_ATTR, includeBlankedProperty
				.getValue());
		xml.setBooleanAttribute( INCLUDE_FACETED_ATTR, includeFacetedProperty
				.getValue());
	}

	/**
	 * Keeps at least one geometry flag on: if a change to one of them leaves all three off, the
	 * flag just changed is turned back on. Example: with only solids on, unchecking solids gives
	 * false for all three, so solids is set true again.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		Property src = (Property) evt.getSource();

		// At least one geometry flag must stay selected
		if ((src.equals(wireframeProperty) || src.equals(solidsProperty) || src
				.equals(surfacesProperty))) {
			// If setting the flag back fires this listener again, the check now finds a flag on
			// and goes no further.
			if (!(wireframeProperty.getValue() || solidsProperty.getValue() || surfacesProperty.getValue()))
				((BooleanProperty) src).setValue(true);
		}
	}

	/**
	 * Returns the element saved by the last OK, or the one last passed to showDialog when OK was
	 * not pressed since.
	 */
	public XMLElement getXMLValue() {
		return xml;
	}

	public XMLElement getXMLDefaultValue() {
		return xmlDefault;
	}

	/**
	 * Set default values if not specified
	 */
	public void setXMLDefaultValue(XMLElement xmlCustom) {
		// A non-null argument is used as is. With null, the default is built from the current
		// selections of the two select properties plus the flag constants, so it must run after
		// initProperties.
		if (xmlCustom != null) {
			xmlDefault = xmlCustom;
		} else {
			
			int keyValue = ((Integer) systemProperty.getSelectedKey()).intValue();
			// Uses the selected key as an index into the labels, so the key must be a valid
			// position in the current array.
			String systemName = (String) getLabelSystemCoord()[keyValue];
			xmlDefault = new XMLElement();
			xmlDefault.setName(exportType);
			xmlDefault.setIntAttribute(ASSEMBLY_CONFIG_ATTR,
					(Integer) fileStructureProperty.getSelectedKey());
			xmlDefault.setIntAttribute(SYSTEM_ATTR,
					(Integer) systemProperty.getSelectedKey());
			// An empty label is still stored as the name here, whereas saveXMLDetails drops it.
			if (systemName!=null)
				xmlDefault.setStringAttribute(SYSTEM_NAME,	 systemName);
			xmlDefault.setBooleanAttribute(WIREFRAME_ATTR,
					WIREFRAME_DEFAULT);
			xmlDefault.setBooleanAttribute( SOLIDS_ATTR, SOLIDS_DEFAULT);
			xmlDefault.setBooleanAttribute( SURFACES_ATTR, SURFACES_DEFAULT);
			xmlDefault.setBooleanAttribute( INCLUDE_DATUMS_ATTR,
					INCLUDE_DATUMS_DEFAULT);
			xmlDefault.setBooleanAttribute( INCLUDE_BLANKED_ATTR,
					INCLUDE_BLANKED_DEFAULT);
			xmlDefault.setBooleanAttribute( INCLUDE_FACETED_ATTR,
					INCLUDE_FACETED_DEFAULT);
		}
	}

	public void windowActivated(WindowEvent e) {
		
	}

	public void windowClosed(WindowEvent e) {
		
	}

	/**
	 * Disposes the dialog built by createIntroDialog when a window this object listens to starts
	 * closing.
	 */
	public void windowClosing(WindowEvent e) {
		logSysDialog.dispose();
		
	}

	public void windowDeactivated(WindowEvent e) {
		
	}

	public void windowDeiconified(WindowEvent e) {
		
	}

	public void windowIconified(WindowEvent e) {
		
	}

	public void windowOpened(WindowEvent e) {
		
	}

	/**
	 * @return node
	 */
	public ProEngineerNode getNode() {
		return node;
	}

	/**
	 * @param node
	 */
	public void setNode(ProEngineerNode node) {
		this.node = node;
	}

	public Object[] getKeysSystemCoord() {
		return keysSystemCoord;
	}

	public void setKeysSystemCoord(Object[] keysSystemCoord) {
		// Must be replaced together with setLabelSystemCoord so both arrays keep the same length
		// and order.
		this.keysSystemCoord = keysSystemCoord;
	}

	public Object[] getLabelSystemCoord() {
		return labelSystemCoord;
	}

	public void setLabelSystemCoord(Object[] labelSystemCoord) {
		this.labelSystemCoord = labelSystemCoord;
	}

	public File getModel() {
		return model;
	}

	public void setModel(File model) {
		// Read by showDialog; null skips introspection and the default-name checks in updateTree.
		this.model = model;
	}

	public XMLElement getXmlIntro() {
		return xmlIntro;
	}

	public void setXmlIntro(XMLElement xmlIntro) {
		this.xmlIntro = xmlIntro;
	}

}
