/*
 * Registers the SolidWorks node type with the workflow node library and owns the SolidWorks
 * resource bundle from which this manager, SolidWorksFlowNodeManager and the parameter choosers
 * read texts and icon paths. The framework asks it for the node, editor, integration and helper
 * classes, the display names, icons, help set and license key, and whether a dropped file can
 * become a node. canImportFile accepts part and assembly extensions, and importFile then creates
 * the node at the drop point, adds it to the model and points it at the file. The node is offered
 * only for the Windows OS family.
 */
package it.velrotix.integration.solidworks.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.solidworks.SolidWorksUtils;
import it.velrotix.integration.solidworks.job.SolidWorksIntegration;
import it.velrotix.integration.solidworks.job.SolidWorksIntegrationHelper;
import it.velrotix.integration.solidworks.workflow.SolidWorksNode;
import it.velrotix.integration.solidworks.workflow.gui.swing.SolidWorksGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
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

public class SolidWorksNodeManager extends JobAgentIntegrationNodeManager {
    private static final String V3_SOLIDWORKS_CLASSNAME =
	    "it.velrotix.procint.workflow.SolidWorks";

    public static final String LICENSE_KEY = "solidworks";

    public static final String GRID_TASK_KEY = "solidworks";

    public static final String SIGNATURE_ATTR = "Signature";

    public static final ClassLoader CLASS_LOADER =
            SolidWorksNodeManager.class.getClassLoader();

    /**
     * Must stay declared above TOOLTIP, HELPSET, GROUP_CAD and the file formats, because static
     * initializers run in text order and those fields call getString during class initialization.
     */
    private final static ResourceBundle RESOURCES =
            ResourceBundle.getBundle("it.velrotix.integration.solidworks"
                    + ".resources.solidworks");

    private static NodeConfigurationEditor EDITOR;

    private static final String V3_INPUT_TAG = "input";

    private static final String V3_OUTPUT_TAG = "output";

    private static final String V3_NAME_ATTR = "parameter";

    private static final String V3_VAR_ATTR = "varid";

    /**
     * ResourceBundle.getString throws MissingResourceException for an unknown key instead of
     * returning null, so a bad key fails at the call site.
     */
    public static String getString(final String key) {
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(final String key) {
        // The bundle value is a resource path, trimmed of surrounding whitespace before the class
        // loader resolves it; a new ImageIcon is built on every call.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key).trim()));
    }

    private static final String TOOLTIP =
            getString("solidworks.tooltip"); //$NON-NLS-1$

    private static final String HELPSET =
            getString("solidworks.helpset"); //$NON-NLS-1$

    private static final String GROUP_CAD =
            getString("solidworks.node.group.name"); //$NON-NLS-1$

    public static final FileFormat SW_ASSEMBLY_FORMAT =
	    new FileFormat(
		    getString("solidworks.file.filter.swassembly"), //$NON-NLS-1$
		    "sldasm", null, false); //$NON-NLS-1$

    public static final FileFormat SW_PART_FORMAT =
	    new FileFormat(
		    getString("solidworks.file.filter.swpart"), "sldprt", //$NON-NLS-1$ //$NON-NLS$
		    null, false);

    public static final FileFormat SW_MACRO_SCRIPT =
	    new FileFormat(
		    getString("solidworks.file.filter.swmacro"), //$NON-NLS-1$
		    "swp", null, false); //$NON-NLS-1$

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // The help set name comes from the bundle key solidworks.helpset and is resolved through
        // CLASS_LOADER.
        return new HelpSet(CLASS_LOADER,
                        HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public Class<SolidWorksNode> getNodeClass() {
        return SolidWorksNode.class;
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
        return SolidWorksNode.ICON24;
    }

    @Override
    public Icon getSmallIcon() {
        return SolidWorksNode.ICON16;
    }

    @Override
    public IntegrationUtils getPreferences() {
        // Local preferences are the SolidWorksUtils singleton, or null when isCurrentOSValid
        // reports false.
        return isCurrentOSValid() ? SolidWorksUtils
                .getInstance() : null;
    }

    @Override
    public boolean isOSValid(final OSUtils.OSFamily os) {
        /* solidworks only on windows */
        return os.equals(OSUtils.OSFamily.WIN);
    }

    @Override
    public SolidWorksNode importFile(
            final WorkflowCanvas workflow, final Point point,
            final File file) throws WorkflowModelVetoException {

        // The node is laid out with the model's geometry, the canvas's subsystem id and the drop
        // point's x and y coordinates.
        final SolidWorksNode solidWorksNode = new SolidWorksNode(
            workflow.getWorkflowModel().getWorkflowGeometry(),
            workflow.getSubsystemId().intValue(), point.x, point.y);

        // The node is added before the document is set; if the model vetoes it,
        // WorkflowModelVetoException propagates and setDocument is never reached.
        workflow.getWorkflowModel().addNode(solidWorksNode);

        // The file is stored as its absolute file URI.
        solidWorksNode.setDocument(file.toURI());
        return solidWorksNode;
    }

    @Override
    public boolean canImportFile(final File file) {
        // endsWith compares case-sensitively against a dot plus each FileFormat's extension, so
        // the file's suffix must match the extension's case exactly.
        final String path = file.getAbsolutePath();
        if (path.endsWith('.' + SW_PART_FORMAT.getExtension())) {
            return true;
        }
        if (path.endsWith('.' + SW_ASSEMBLY_FORMAT.getExtension())) {
            return true;
        }
        if (path.endsWith('.' + SW_ASSEMBLY_FORMAT.getExtension())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canEdit(final Node node) {
        // Exact class match, so subclasses of SolidWorksNode are not editable here.
        if (node.getClass() == SolidWorksNode.class) {
            return true;
        }
        return false;
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Built on first request and then reused by all instances of this manager.
        if (EDITOR == null) {
            EDITOR = new SolidWorksGNodeEditor();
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
        return SolidWorksNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return SolidWorksNode.ICON16;
    }

    @Override
    public Class<SolidWorksIntegration> getIntegrationClass() {
        return SolidWorksIntegration.class;
    }

    @Override
    public IntegrationHelper<? extends GridApplicationNode>
            getIntegrationHelper(final GridApplicationNode applicationNode) {
        // Throws ClassCastException for any node that is not a SolidWorksNode.
        return new SolidWorksIntegrationHelper((SolidWorksNode) applicationNode);
    }

    @Override
    public AbstractIntegrationUtils getRemotePreferences(
            final OSUtils.OSFamily os, final boolean x64) {
        // A fresh object on each call for the requested OS family and bitness, unlike the
        // singleton returned by getPreferences.
        return new SolidWorksUtils(os, x64);
    }

    @Override
    public Color getGridColor() {
        // A new Color object on each call, always with the same RGB components.
        return new Color(90, 93, 150);
    }

    @Override
    public boolean supportsGrid() {
        return true;
    }

    @Override
    public IntrospectorInterface getIntrospector(
        final ApplicationNode node) throws Exception {
        // Same cast rule as getIntegrationHelper.
        SolidWorksNode solidworksNode = (SolidWorksNode) node;
        return new Introspector(solidworksNode);
    }
}
