/*
 * Registers a workflow node type with the node library, supplying its node and job classes,
 * tooltip, icons, help set and configuration editor, and building nodes from dropped analysis
 * files. All labels, icon paths and file-filter names are read from a single resource bundle when
 * the class initialises. Preferences are offered only when isCurrentOSValid reports true.
 */
package it.velrotix.integration.vlab.workflow.library;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.integration.vlab.VLabUtils;
import it.velrotix.integration.vlab.job.VLabJob;
import it.velrotix.integration.vlab.workflow.VLabNode;
import it.velrotix.integration.vlab.workflow.swing.VLabGNodeEditor;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Point;
import java.io.File;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class VLabNodeManager extends IntegrationNodeManager
{
    private static final String LICENSE_KEY = "vlab";

    /**
     * Icons and the help set are loaded through this loader, so their resources must sit on the
     * same classpath as this class.
     */
    public static final ClassLoader CLASS_LOADER = VLabNodeManager.class.getClassLoader();

    // i18n stuffs
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.vlab.resources.vlab");

    /**
     * ResourceBundle.getString throws MissingResourceException for an absent key, so a missing key
     * used by a static field below makes class initialisation fail.
     */
    public static String getString(final String key)
    {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(final String key)
    {
        // The bundle value is a resource path, not the icon itself; it is resolved through
        // CLASS_LOADER.
        return (new ImageIcon(CLASS_LOADER.getResource(getString(key))));
    }

    // tool tip
    private static final String TOOLTIP = getString("vlab.tooltip");

    // help
    private static final String HELPSET = getString("vlab.helpset");

    public static final FileFormat CATANALYSIS_FORMAT = new FileFormat(getString("vlab.file.filter.catanalysis"), "CATAnalysis", null, false);

    public static final FileFormat CATMACRO_SCRIPT = new FileFormat(getString("vlab.file.filter.catscript"), "CATScript", null, false);

    public static final FileFormat CATMACRO_VBS_SCRIPT = new FileFormat(getString("vlab.file.filter.catvbs"), "catvbs", null, false);

    private NodeConfigurationEditor EDITOR = null;

    public NodeConfigurationEditor getNodeConfigurationEditor()
    {
        // The editor is created on the first call and the same instance is returned afterwards.
        if (EDITOR == null)
        {
            EDITOR = new VLabGNodeEditor();
        }
        return EDITOR;
    }

    public HelpSet getHelpSet() throws HelpSetException
    {
        // A new HelpSet is built on every call, located by the bundle's helpset name.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public Class<VLabNode> getNodeClass()
    {
        return VLabNode.class;
    }

    public Class<VLabJob> getJobClass()
    {
        return VLabJob.class;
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
        return VLabNode.ICON24;
    }

    public Icon getToolBarSmallIcon()
    {
        return VLabNode.ICON16;
    }

    @Override
    public IntegrationUtils getPreferences()
    {
        // Callers receive null on an operating system that isCurrentOSValid rejects.
        return isCurrentOSValid() ? VLabUtils.getInstance() : null;
    }

    public Node importFile(final WorkflowCanvas workflow, final Point point, final File file) throws WorkflowModelVetoException
    {
        final VLabNode vlabNode = new VLabNode(
                workflow.getWorkflowModel().getWorkflowGeometry(),
                workflow.getSubsystemId().intValue(),
                point.x, point.y);
        // If the model vetoes the node, the exception propagates before the analysis file is set.
        workflow.getWorkflowModel().addNode(vlabNode);
        vlabNode.setAnalysisFile(file);
        return vlabNode;
    }

    public boolean canImportFile(final File file)
    {
        // The match is case-sensitive and needs the leading dot, so a path differing from the
        // extension only in letter case is refused.
        if (file.getAbsolutePath().endsWith('.' + CATANALYSIS_FORMAT.getExtension()))
        {
            return true;
        }
        return false;
    }

    public boolean isOSValid(final OSUtils.OSFamily os)
    {
        // Only the Windows family is accepted.
        return os.equals(OSUtils.OSFamily.WIN);
    }
}
