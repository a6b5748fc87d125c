/*
 * Supplies the node library's description of WBNode: the node class, palette group, license key,
 * icons, help set, editor, preferences and the helpers used to run the node on the grid. Almost
 * all answers are constants or values read from one resource bundle at class load. The
 * configuration editor is built on first request and then shared. Dropping a matching project file
 * on the canvas creates a node at that point, adds it to the model, and then points it at the
 * file.
 */
package it.velrotix.integration.wb.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.integration.wb.WBUtils;
import it.velrotix.integration.wb.job.WBIntegrationHelper;
import it.velrotix.integration.wb.remote.WBIntegration;
import it.velrotix.integration.wb.workflow.WBNode;
import it.velrotix.integration.wb.workflow.gui.swing.WBGNodeEditor;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class WBNodeManager extends JobAgentIntegrationNodeManager
{
    private static final ClassLoader CLASS_LOADER = WBNodeManager.class.getClassLoader();
    /**
     * Must stay above the fields that call getString, because static initializers run in textual
     * order and those calls read RESOURCES.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.wb.resources.wb");
    private static final String HELPSET = getString("wb.helpset");
    private static final String TOOLTIP = getString("wb.tooltip");
    public static final FileFormat WB_PROJECT_FORMAT = new FileFormat(getString("wb.file.filter.wbpj"), "wbpj", null, false);
    public static final FileFormat PYTHON_FORMAT = new FileFormat(getString("wb.file.filter.py"), "py", null, false);
    private static NodeConfigurationEditor EDITOR;
    private static final String LICENSE_KEY = "workbench";
    /**
     * One instance is returned by both getPreferences and getNodePreferences, so both see the same
     * state.
     */
    private static final WBUtils preferences = new WBUtils();

    public static String getString(String key)
    {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(String key)
    {
        // The bundle value for key is a resource path, resolved through this class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor()
    {
        // The first call creates the editor; every later call returns that same instance.
        if (EDITOR == null)
        {
            EDITOR = new WBGNodeEditor();
        }
        return EDITOR;
    }

    public Class<WBNode> getNodeClass()
    {
        return WBNode.class;
    }

    public String getDescriptorName()
    {
        return TOOLTIP;
    }

    public String getGroupID()
    {
        return NodeLibrary.GROUP_CAE;
    }

    public String getLicenseKey()
    {
        return LICENSE_KEY;
    }

    public boolean addToToolBar()
    {
        return true;
    }

    public Icon getToolBarNormalIcon()
    {
        return WBNode.ICON24;
    }

    public Icon getToolBarSmallIcon()
    {
        return WBNode.ICON16;
    }

    public HelpSet getHelpSet() throws HelpSetException
    {
        // The help set name comes from the bundle and is looked up on this class's loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public IntegrationUtils getPreferences()
    {
        return preferences;
    }

    public static WBUtils getNodePreferences()
    {
        return preferences;
    }

    public Node importFile(WorkflowCanvas workflow, Point point, File file) throws WorkflowModelVetoException
    {
        // The node gets the canvas geometry, its subsystem id and the drop coordinates.
        WBNode workbenchNode = new WBNode(workflow.getWorkflowModel().getWorkflowGeometry(),
                workflow.getSubsystemId().intValue(), point.x, point.y);
        // The node is added before its project is set, so if the model vetoes the add, the
        // exception propagates and setProject is never reached.
        workflow.getWorkflowModel().addNode(workbenchNode);
        workbenchNode.setProject(file.toURI());
        return workbenchNode;
    }

    public boolean canImportFile(File file)
    {
        // The match is case-sensitive on the whole path: "/tmp/a.wbpj" is accepted but
        // "/tmp/a.WBPJ" is not.
        return file.getAbsolutePath().endsWith('.' + WB_PROJECT_FORMAT.getExtension());
    }

    public boolean supportsGrid()
    {
        return true;
    }

    public Color getGridColor()
    {
        // Pure yellow (red 255, green 255, blue 0).
        return new Color(255, 255, 0);
    }

    @Override
    public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64)
    {
        // Builds a new WBUtils for the given OS family and word size on every call, unlike the
        // shared local preferences.
        return new WBUtils(os, x64);
    }

	public boolean isOSValid(OSUtils.OSFamily os)
    {
        return true;
    }

    public Class<WBIntegration> getIntegrationClass()
    {
        return WBIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode)
    {
        // A node that is not a WBNode makes this cast throw ClassCastException.
        return new WBIntegrationHelper((WBNode) applicationNode);
    }

    public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception
    {
        // Same cast as above, so other node types fail here too.
        WBNode wbNode = (WBNode) node;
        return new Introspector(wbNode);
    }
}
