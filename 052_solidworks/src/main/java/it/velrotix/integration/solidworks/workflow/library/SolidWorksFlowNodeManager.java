/*
 * Registers the SolidWorks flow node type with the workflow node library, reporting the node,
 * editor, integration and helper classes the framework instantiates, plus the names, icons, group,
 * license key and help set shown for it. Its labels and file filters are read from the bundle
 * owned by SolidWorksNodeManager, so initializing this class first initializes that one. Local
 * preferences come from one shared SolidWorksFlowUtils instance, while remote preferences are
 * built per call for a target OS and bitness. The node is offered only for the Windows OS family
 * and cannot be created from an imported file.
 */
package it.velrotix.integration.solidworks.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.solidworks.SolidWorksFlowUtils;
import it.velrotix.integration.solidworks.job.SolidWorksFlowIntegration;
import it.velrotix.integration.solidworks.job.SolidWorksFlowIntegrationHelper;
import it.velrotix.integration.solidworks.workflow.SolidWorksFlowNode;
import it.velrotix.integration.solidworks.workflow.gui.swing.SolidWorksFlowGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.io.File;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;

public class SolidWorksFlowNodeManager extends JobAgentIntegrationNodeManager {
    private static final String V3_SOLIDWORKS_CLASSNAME = "it.velrotix.procint.workflow.SolidWorks";

    public static final String LICENSE_KEY = "solidworks";

    public static final String GRID_TASK_KEY = "solidworks";

    public static final String SIGNATURE_ATTR = "Signature";

    /**
     * Used to locate the help set, so the lookup searches the classpath that loaded this
     * integration.
     */
    public static final ClassLoader CLASS_LOADER =
	    SolidWorksFlowNodeManager.class.getClassLoader();

    /**
     * Created lazily by getNodeConfigurationEditor and then shared by every instance of this
     * manager.
     */
    private static NodeConfigurationEditor EDITOR;

    /**
     * Single preferences object; getPreferences hands it out only on a valid OS,
     * getNodePreferences unconditionally.
     */
    private static final SolidWorksFlowUtils preferences =
	    new SolidWorksFlowUtils();

    /**
     * Also served as the descriptor name; the lookup runs during class initialization, so a
     * missing key makes loading this class fail.
     */
    private static final String TOOLTIP =
	    SolidWorksNodeManager.getString("solidworksflow.tooltip"); //$NON-NLS-1$

    private static final String HELPSET =
	    SolidWorksNodeManager.getString("solidworksflow.helpset"); //$NON-NLS-1$

    private static final String GROUP_CAD =
	    SolidWorksNodeManager.getString("solidworks.node.group.name"); //$NON-NLS-1$

    public static final FileFormat SW_ASSEMBLY_FORMAT =
	    new FileFormat(SolidWorksNodeManager
		    .getString("solidworks.file.filter.swassembly"), //$NON-NLS-1$
		    "sldasm", null, false); //$NON-NLS-1$

    public static final FileFormat SW_PART_FORMAT =
	    new FileFormat(SolidWorksNodeManager
		    .getString("solidworks.file.filter.swpart"), "sldprt", //$NON-NLS-1$ //$NON-NLS$
		    null, false);

    public static final FileFormat SW_MACRO_SCRIPT =
	    new FileFormat(SolidWorksNodeManager
		    .getString("solidworks.file.filter.swmacro"), //$NON-NLS-1$
		    "swp", null, false); //$NON-NLS-1$

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // findHelpSet resolves the bundle-supplied help set name to a URL through CLASS_LOADER,
        // and the HelpSet constructor loads it or throws HelpSetException.
        return new HelpSet(CLASS_LOADER,
                HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public Class<SolidWorksFlowNode> getNodeClass() {
        return SolidWorksFlowNode.class;
    }

    @Override
    public String getLocalizedProviderName() {
        return TOOLTIP;
    }

    @Override
    public String getLocalizedGroupName() {
        return GROUP_CAD;
    }

    @Override
    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    @Override
    public boolean addToToolBar() {
        return true;
    }

    @Override
    public Icon getNormalIcon() {
        return SolidWorksFlowNode.ICON24;
    }

    @Override
    public Icon getSmallIcon() {
        return SolidWorksFlowNode.ICON16;
    }

    @Override
    public IntegrationUtils getPreferences() {
        // Yields null when isCurrentOSValid reports false, so callers must expect no local
        // preferences outside Windows.
        return isCurrentOSValid() ? preferences : null;
    }

    /**
     * @return SolidWorks preferences
     */
    public static SolidWorksFlowUtils getNodePreferences() {
        return preferences;
    }

    @Override
    public boolean isOSValid(final OSUtils.OSFamily os) {
        /* solidworks only on windows */
        return os.equals(OSUtils.OSFamily.WIN);
    }

    @Override
    public boolean canImportFile(final File file) {
        // Flow nodes are never created from a dropped or imported file; SolidWorksNodeManager
        // handles part and assembly files.
        return false;
    }

    @Override
    public boolean canEdit(final Node node) {
        // Exact class match, so a subclass of SolidWorksFlowNode is not editable through this
        // manager.
        if (node.getClass() == SolidWorksFlowNode.class) {
            return true;
        }
        return false;
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new SolidWorksFlowGNodeEditor();
        }
        return EDITOR;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_CADS;
    }

    @Override
    public Icon getToolBarNormalIcon() {
        return SolidWorksFlowNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return SolidWorksFlowNode.ICON16;
    }

    @Override
    public Class<SolidWorksFlowIntegration> getIntegrationClass() {
        return SolidWorksFlowIntegration.class;
    }

    @Override
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
            final GridApplicationNode applicationNode) {
        // The cast throws ClassCastException for any node that is not a SolidWorksFlowNode.
        return new SolidWorksFlowIntegrationHelper(
                (SolidWorksFlowNode) applicationNode);
    }

    @Override
    public AbstractIntegrationUtils getRemotePreferences(
            final OSUtils.OSFamily os, final boolean x64) {
        // A new object on each call, configured for the given OS family and 64-bit flag, unlike
        // the shared local preferences.
        return new SolidWorksFlowUtils(os, x64);
    }

    @Override
    public Color getGridColor() {
        return new Color(90, 93, 150);
    }

    @Override
    public boolean supportsGrid() {
        return true;
    }

    @Override
    public IntrospectorInterface getIntrospector(
        ApplicationNode node) throws Exception {
        // Same cast rule as getIntegrationHelper; the returned Introspector is built over the flow
        // node.
        SolidWorksFlowNode solidworksNode = (SolidWorksFlowNode) node;
        return new Introspector(solidworksNode);
    }
}
