/*
 * Registers the scheduling project node type with the workflow node library by supplying its node,
 * job, integration and helper classes, editor, icons, tooltip, help set and license key. Strings,
 * icons and the help set all come from one resource bundle and the class loader of this class. The
 * static fields depend on the bundle being loaded before the fields that call getString. The node
 * library uses this manager both to build new nodes and to decide which saved node elements it can
 * read back.
 */
package it.velrotix.integration.schedulingprj.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.schedulingprj.SchedulingPrjUtils;
import it.velrotix.integration.schedulingprj.job.SchedulingPrjIntegration;
import it.velrotix.integration.schedulingprj.job.SchedulingPrjIntegrationHelper;
import it.velrotix.integration.schedulingprj.job.SchedulingPrjJob;
import it.velrotix.integration.schedulingprj.workflow.SchedulingPrjNode;
import it.velrotix.integration.schedulingprj.workflow.gui.swing.SchedulingPrjGNodeEditor;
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
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class SchedulingPrjNodeManager extends JobAgentIntegrationNodeManager {

	// ================================================================================
	// Fields
	// ================================================================================

	private static final ClassLoader CLASS_LOADER = SchedulingPrjNodeManager.class.getClassLoader();

	/**
	 * Static initializers run in textual order, so this must stay above HELPSET, TOOLTIP and
	 * SUBSCHEDULER_PROJECT_FORMAT, which call getString while the class loads.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.schedulingprj.resources.schedulingprj");

	private static final String HELPSET = getString("schedulingprj.helpset");

	private static final String TOOLTIP = getString("schedulingprj.tooltip");

	/**
	 * Describes project files with the "prj" extension, and its label is read from the bundle.
	 */
	public static final FileFormat SUBSCHEDULER_PROJECT_FORMAT = new FileFormat( //
		getString("schedulingprj.file.filter.prj"), //
		"prj", //
		null, //
		false); //

	/**
	 * One preferences object is shared by every manager instance, and both getPreferences and
	 * getNodePreferences hand out this same object.
	 */
	private static final SchedulingPrjUtils preferences = new SchedulingPrjUtils();

	/**
	 * Type name of another integration's node whose saved elements canReadNode also accepts.
	 */
	private static final String FRONTIER_44x_FB_NODE = "it.velrotix.integration.frontierbatch.workflow.FrontierBatchNode";

	private static final String FRONTIER_44X_NODE_TYPE_ATTR = "type";

	/**
	 * Per-instance cache that getNodeConfigurationEditor fills on first use, unlike the static
	 * fields above.
	 */
	private NodeConfigurationEditor EDITOR;

	private static final String LICENSE_KEY = "schedprj";

	// ================================================================================
	// Public Methods
	// ================================================================================

	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		// Looks up the help set descriptor through the same class loader that serves the icons.
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	/**
	 * ResourceBundle.getString throws MissingResourceException when the key is absent, which
	 * during static initialization would make the class fail to load.
	 */
	public static String getString(String key) {
		return RESOURCES.getString(key);
	}

	@Override
	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	public static ImageIcon getIcon(String key) {
		// The key names a bundle entry whose value is a resource path, which is then resolved on
		// the class path.
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	@Override
	public Icon getToolBarNormalIcon() {
		return SchedulingPrjNode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return SchedulingPrjNode.ICON16;
	}

	@Override
	public Class<SchedulingPrjNode> getNodeClass() {
		return SchedulingPrjNode.class;
	}

	@Override
	public Class<SchedulingPrjJob> getJobClass() {
		return SchedulingPrjJob.class;
	}

	@Override
	public boolean addToToolBar() {
		return true;
	}

	@Override
	public String getDescriptorName() {
		return TOOLTIP;
	}

	@Override
	public String getGroupID() {
		return NodeLibrary.GROUP_LOGIC;
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		// Builds the editor on the first call and returns the same one on every later call for
		// this manager.
		if (EDITOR == null) {
			EDITOR = new SchedulingPrjGNodeEditor();
		}

		return EDITOR;
	}

	@Override
	public Class<? extends SchedulingPrjIntegration> getIntegrationClass() {
		return SchedulingPrjIntegration.class;
	}

	@Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
		// The caller must pass a SchedulingPrjNode, because any other node type makes this cast
		// throw ClassCastException.
		return new SchedulingPrjIntegrationHelper((SchedulingPrjNode) applicationNode);
	}

	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		// this integration works on all the systems
		return true;
	}

    @Override
	public AbstractIntegrationUtils getPreferences() {
        return preferences;
    }
    public static SchedulingPrjUtils getNodePreferences() {
        return preferences;
    }

	@Override
	public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
		// The type-attribute test runs only when the inherited check rejects the element, so
		// elements of the named batch node type are also accepted.
		return super.canReadNode(geometryXML, nodeXML) || //
				nodeXML.getAttribute(FRONTIER_44X_NODE_TYPE_ATTR).equals(FRONTIER_44x_FB_NODE);
	}
	
	@Override
	public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {
		// Elements accepted through either test of canReadNode are read by the inherited logic
		// unchanged.
		return super.readNode(xmlGeometry, workflowGeometry, nodeXML);
	}		

	@Override
	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
		// The same cast rule as in getIntegrationHelper applies here.
		return new Introspector((SchedulingPrjNode) node);
	}
	
}
