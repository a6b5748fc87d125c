/*
 * Describes one CAD workflow node type to the host, the node runs only on the Windows family. It
 * reads labels and icon paths from a resource bundle and supplies help, toolbar icons and
 * file-chooser formats. It also hands out a lazily built editor and the preferences. Factory
 * methods turn a node's XML into a node, and a node into its integration helper or introspector.
 * Three pieces of static state are shared by every instance: the bundle, one preferences object
 * and the editor.
 */
package it.velrotix.integration.proengineer.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.proengineer.ProEngineerUtils;
import it.velrotix.integration.proengineer.job.ProEngineerIntrospectionHelper;
import it.velrotix.integration.proengineer.remote.ProEngineerIntegration;
import it.velrotix.integration.proengineer.workflow.ProEngineerNode;
import it.velrotix.integration.proengineer.workflow.gui.swing.ProEngineerGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Node manager of the Creo (Pro/ENGINEER) node: its bundle, icons, preferences, editor, job and introspection.
 * The node runs on Windows only.
 */
public class ProEngineerNodeManager extends JobAgentIntegrationNodeManager {

	/**
	 * The same class loader resolves both the icon paths and the help set, so both look on this
	 * module's classpath.
	 */
	private static final ClassLoader CLASS_LOADER = ProEngineerNodeManager.class.getClassLoader();

	/**
	 * Static fields are initialised in textual order, so this bundle must stay above every field that calls
	 * getString.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle
			.getBundle("it.velrotix.integration.proengineer.resources.proengineer");

	/**
	 * A key absent from the bundle makes ResourceBundle.getString throw MissingResourceException
	 * rather than return null.
	 */
	public static String getString(String key) {
		return RESOURCES.getString(key);
	}

	/**
	 * The bundle value for the key, not the key itself, is the classpath path that the class
	 * loader resolves to a URL.
	 */
	public static ImageIcon getIcon(String key) {
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	/**
	 * Read once during class initialisation; a missing key here fails the loading of the whole
	 * class.
	 */
	private static final String HELPSET = getString("proe.helpset");
	private static final String TOOLTIP = getString("proe.tooltip");
	/**
	 * A plain literal, not a bundle key, returned unchanged by getLicenseKey.
	 */
	private static final String LICENSE_KEY = "proengineer";

	/**
	 * Each format pairs a localised description from the bundle with the file extension it
	 * accepts.
	 */
	public static final FileFormat PROE_EXE_FILE_FORMAT = new FileFormat(getString("proe.file.filter.exe"), "exe", null, false);
	public static final FileFormat PROE_PSFILE_FILE_FORMAT = new FileFormat(getString("proe.file.filter.psf"), "psf", null, false);
	public static final FileFormat PROE_JAR_FILE_FORMAT = new FileFormat(getString("proe.file.filter.jar"), "jar", null, false);
	public static final FileFormat PROE_DLL_FILE_FORMAT = new FileFormat(getString("proe.file.filter.dll"), "dll", null, false);
	/**
	 * Accepts the same extension as the executable format and differs from it only in its
	 * description.
	 */
	public static final FileFormat PROE_PROCOMM_FILE_FORMAT = new FileFormat(getString("proe.file.filter.procomm"), "exe", null, false);
	/**
	 * The one format that takes two extensions, so either part or assembly models can be chosen.
	 */
	public static final FileFormat PROE_MODEL_FILE_FORMAT = new FileFormat(getString("proe.file.filter.model"),
			new String[] { "prt", "asm" }, null, false);
	public static final FileFormat PROE_MACRO_FILE_FORMAT = new FileFormat(getString("proe.file.filter.macro"), "txt", null, false);

	// ------------- preferences -----------------------
	private static final ProEngineerUtils preferences = new ProEngineerUtils();

	/**
	 * Static, so the editor built by the first call to getNodeConfigurationEditor is returned to
	 * every later caller.
	 */
	private static NodeConfigurationEditor EDITOR;

	/**
	 * Each call looks up the named help set through the class loader and builds a new HelpSet from
	 * the URL it finds.
	 */
	public HelpSet getHelpSet() throws HelpSetException {
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	public Class<ProEngineerNode> getNodeClass() {
		return ProEngineerNode.class;
	}

	public String getDescriptorName() {
		return TOOLTIP;
	}

	public String getGroupID() {
		return NodeLibrary.GROUP_CADS;
	}

	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	public boolean addToToolBar() {
		return true;
	}

	public Icon getToolBarNormalIcon() {
		return ProEngineerNode.ICON24;
	}

	public Icon getToolBarSmallIcon() {
		return ProEngineerNode.ICON16;
	}

	/**
	 * One editor is created on first use and shared by every instance of this manager.
	 */
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		if (EDITOR == null)
			EDITOR = new ProEngineerGNodeEditor();
		return EDITOR;
	}

	/**
	 * The preferences exist only where the node runs (Windows); elsewhere null.
	 */
	@Override
	public IntegrationUtils getPreferences() {
		// The same static instance is handed out each time, so changes made through it are also
		// seen through getNodePreferences.
		return isCurrentOSValid() ? preferences : null;
	}

	/**
	 * Unlike getPreferences, each call builds a new object for the requested family and bitness,
	 * and returns null for any non-Windows family.
	 */
	@Override
	public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
		return isOSValid(os) ? new ProEngineerUtils(os, x64) : null;
	}

	/**
	 * Only WIN is accepted; equals is called on the argument, so a null family throws
	 * NullPointerException.
	 */
	public boolean isOSValid(OSUtils.OSFamily os) {
		return os.equals(OSUtils.OSFamily.WIN);
	}

	/**
	 * Returns the shared preferences whatever the current OS, so callers can set properties where
	 * getPreferences would return null.
	 */
	public static ProEngineerUtils getNodePreferences() {
		return preferences;
	}

	/**
	 * Each call builds a new node from its XML element within the given workflow geometry.
	 */
	public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML)
			throws Exception {
		return new ProEngineerNode(workflowGeometry, nodeXML);
	}

	public Class<ProEngineerIntegration> getIntegrationClass() {
		return ProEngineerIntegration.class;
	}

	/**
	 * The argument must be a ProEngineerNode; any other GridApplicationNode fails the cast with
	 * ClassCastException.
	 */
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
		return new ProEngineerIntrospectionHelper((ProEngineerNode) applicationNode);
	}

	public boolean supportsGrid() {
		return true;
	}

	/**
	 * Same cast rule as getIntegrationHelper; each call wraps the node in a new typed
	 * Introspector.
	 */
	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
		return new Introspector<ProEngineerNode>((ProEngineerNode) node);
	}
}
