/*
 * Supplies the workflow node library with what it needs to create, load, import, draw and run
 * GTSuiteNode instances: resource strings and icons, a shared editor, preferences, a pool handler,
 * an integration helper and an introspector. The static block loads the resource bundle once, when
 * the class initializes, and derives the tooltip, help set name, custom-driver label and the gtm
 * file format from it. Files that canImportFile accepts become new nodes through importFile,
 * placed at the drop point and pointed at the file. GTSuiteDecorator reads its strings and icons
 * through the static getString and getIcon.
 */
package it.velrotix.integration.gtsuite.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.gtsuite.GTSuiteUtils;
import it.velrotix.integration.gtsuite.job.GTSuiteIntegration;
import it.velrotix.integration.gtsuite.job.GTSuiteIntegrationHelper;
import it.velrotix.integration.gtsuite.job.GTSuitePoolHandler;
import it.velrotix.integration.gtsuite.workflow.GTSuiteNode;
import it.velrotix.integration.gtsuite.workflow.swing.GTSuiteGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.PoolHandler;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class GTSuiteNodeManager extends JobAgentIntegrationNodeManager {
	/**
	 * Icons and the help set are resolved through this loader, so their paths are looked up
	 * relative to the classpath that loaded this class.
	 */
	public static final ClassLoader CLASS_LOADER = GTSuiteNodeManager.class.getClassLoader();
	private static final ResourceBundle RESOURCES;
	private static final String TOOLTIP;
	private static final String LICENSE_KEY;
	private static final String HELPSET;

	public static final String USING_CUSTOM_DRIVER_LABEL;
	
	/**
	 * Single instance returned by both getPreferences and getNodePreferences, whereas
	 * getRemotePreferences builds a fresh GTSuiteUtils for each call.
	 */
	private static final GTSuiteUtils preferences;
    
    public static final FileFormat GTSUITE_FILE_FORMAT;
	
	/**
	 * Created on the first call to getNodeConfigurationEditor and then shared by every manager
	 * instance, because the field is static.
	 */
	private static NodeConfigurationEditor EDITOR;
	
	static {
		// RESOURCES must be assigned before the other fields because getString reads it; a missing
		// key throws MissingResourceException, which makes class initialization fail.
		RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.gtsuite.resources.gtsuite");
		TOOLTIP = getString("gtsuite.tooltip");
		LICENSE_KEY = "gtsuite";
		USING_CUSTOM_DRIVER_LABEL = getString("gtsuite.job.warning.driver.custom");
		HELPSET = getString("gtsuite.helpset");
		preferences = new GTSuiteUtils();
        // The extension "gtm" given here is the suffix that canImportFile tests.
        GTSUITE_FILE_FORMAT = new FileFormat(getString("gtsuite.file.filter.gtm"), "gtm", null, false);
	}
	
	public static String getString(String key) {
		return RESOURCES.getString(key);
	}
	
	public static ImageIcon getIcon(String key) {
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}
	
	public HelpSet getHelpSet() throws HelpSetException {
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}
	
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		if(EDITOR == null) {
			EDITOR = new GTSuiteGNodeEditor();
		}
		return EDITOR;
	}
	
	public Class<GTSuiteNode> getNodeClass() {
		return GTSuiteNode.class;
	}

	public Class<? extends PoolHandler> getPoolHandlerClass() {
		return GTSuitePoolHandler.class;
	}
	
	public String getDescriptorName() {
		return TOOLTIP;
	}

	public String getGroupID() {
		return NodeLibrary.GROUP_CAE;
	}

	public String getLicenseKey() {
		return LICENSE_KEY;
	}
	
	public boolean addToToolBar() {
		return true;
	}

	public IntegrationUtils getPreferences() {
		return preferences;
	}

	public static GTSuiteUtils getNodePreferences() {
		return preferences;
	}

	/**
	 * Every OS family is accepted.
	 */
	public boolean isOSValid(OSUtils.OSFamily os) {
		return true;
	}

	public Icon getToolBarNormalIcon() {
		return GTSuiteNode.ICON24;
	}

	public Icon getToolBarSmallIcon() {
		return GTSuiteNode.ICON16;
	}
	
	public Node readNode(XMLGeometry xmlGeometry,
						 WorkflowGeometry workflowGeometry, XMLElement nodeXML)
                         throws Exception {
        return new GTSuiteNode(workflowGeometry, nodeXML);
    }

	public Node importFile(WorkflowCanvas workflow, Point point, File file)
			throws WorkflowModelVetoException {
        // The node is created in the canvas's current subsystem at the drop coordinates; if
        // addNode throws WorkflowModelVetoException, setModel is never reached and the node keeps
        // no model.
        final GTSuiteNode gtsuiteNode = new GTSuiteNode(workflow.getWorkflowModel().getWorkflowGeometry(), workflow.getSubsystemId().intValue(), point.x, point.y);
        workflow.getWorkflowModel().addNode(gtsuiteNode);
        gtsuiteNode.setModel(file.toURI());
        return gtsuiteNode;
	}
	
	public boolean supportsGrid() {
		return true;
	}

	public boolean canImportFile(File file) {
		// Case-sensitive suffix test against ".gtm": "engine.gtm" passes, while "engine.GTM" and
		// "engine.gtmx" fail.
		return file.getName().endsWith('.' + GTSUITE_FILE_FORMAT.getExtension());
	}
    public Color getGridColor() {
        // Light gray, with red, green and blue all set to 225.
        return new Color(225, 225, 225);
    }

    public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
        return new GTSuiteUtils(os, x64);
    }

	public Class<GTSuiteIntegration> getIntegrationClass() {
		return GTSuiteIntegration.class;
	}

	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode)
    {
		// The node must be a GTSuiteNode, otherwise the cast throws ClassCastException.
		return new GTSuiteIntegrationHelper((GTSuiteNode) applicationNode);
	}

	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception
	{
        final GTSuiteNode testNode = (GTSuiteNode) node;
        
		return new Introspector<GTSuiteNode>(testNode)
        {
            public String computeSignature() {
                // Adds "nosub" when sub-assembly introspection is off, so the two settings give
                // different signatures: a base signature X stays X when it is on and becomes
                // "Xnosub" when it is off.
                return super.computeSignature() + (getNode().isIntroSubAssemblies() ? "" : "nosub");
            }
        };
	}
}
