/*
 * Registers the SpaceClaim node type with the workflow node library. It supplies labels, icons,
 * help, the configuration editor and grid colours, and it creates nodes either from saved XML or
 * by importing a model file onto the canvas. Every label and icon goes through one static resource
 * bundle, and icons and the helpset are found through this class's class loader. Local and remote
 * preferences are returned only for the Windows family, and null elsewhere. Grid runs get the
 * integration class, helper and introspector from here; the helper and introspector factories cast
 * the given node to SpaceClaimNode.
 */
package it.velrotix.integration.spaceclaim.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.spaceclaim.SpaceClaimUtils;
import it.velrotix.integration.spaceclaim.job.SpaceClaimIntegrationHelper;
import it.velrotix.integration.spaceclaim.remote.SpaceClaimIntegration;
import it.velrotix.integration.spaceclaim.workflow.SpaceClaimNode;
import it.velrotix.integration.spaceclaim.workflow.gui.swing.SpaceClaimGNodeEditor;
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

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Represents SpaceClaim Node Manager.
 */


public class SpaceClaimNodeManager extends JobAgentIntegrationNodeManager {

    /**
     * Icon image paths and the helpset are both resolved through this loader, so they must sit on
     * the same classpath as this class.
     */
    private static final ClassLoader CLASS_LOADER = SpaceClaimNodeManager.class
            .getClassLoader();

    /**
     * The SpaceClaim's resource bundle.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle
            .getBundle("it.velrotix.integration.spaceclaim.resources.spaceclaim");

    /**
     * The tooltip.
     */
    private static final String TOOLTIP = getString("spaceclaim.tooltip");

    /**
     * The license feature used by SpaceClaim.
     */
    private static final String LICENSE_KEY = "spaceclaim";

    /**
     * The helpset.
     */
    private static final String HELPSET = getString("spaceclaim.helpset");

    /**
     * The SpaceClaim's preferences.
     */
    private static final SpaceClaimUtils preferences = new SpaceClaimUtils();

    /**
     * The SpaceClaim file format.
     */
    public static final FileFormat SPACECLAIM_FILE_FORMAT = new FileFormat(
            getString("spaceclaim.file.filter.scdoc"), "scdoc", null, false);

    /**
     * Static, so a single editor is shared by every manager instance once created.
     */
    private static NodeConfigurationEditor EDITOR;

    /**
     * Returns the requested resource.
     *
     * @param key the requested resource key.
     * @return the requested resource.
     */
    public static String getString(final String key) {
        // TOOLTIP, HELPSET and SPACECLAIM_FILE_FORMAT call this during static initialisation, so
        // RESOURCES must stay declared above them; moving it below would leave it null at that
        // point. A missing key makes ResourceBundle throw MissingResourceException.
        return RESOURCES.getString(key);
    }

    /**
     * Returns the requested icon.
     *
     * @param key the requested icon key.
     * @return the requested icon.
     */
    public static ImageIcon getIcon(final String key) {
        // Two-step lookup: the bundle maps the key to a resource path, and that path is then
        // loaded from the classpath through CLASS_LOADER.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        // The helpset name comes from the bundle, and both finding and loading it use this class's
        // loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER,
                HELPSET));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Built on the first request and reused on every later call.
        if (EDITOR == null) {
            EDITOR = new SpaceClaimGNodeEditor();
        }
        return EDITOR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<SpaceClaimNode> getNodeClass() {
        return SpaceClaimNode.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_CADS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addToToolBar() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IntegrationUtils getPreferences() {
        // The shared preferences object is exposed only when the current OS passes isOSValid,
        // which means Windows; otherwise callers get null.
        return this.isCurrentOSValid() ? preferences : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOSValid(final OSUtils.OSFamily os) {
        // Only the Windows family is accepted; every other OS family makes the node unusable for
        // local and remote preferences.
        return os.equals(OSUtils.OSFamily.WIN);
    }

    /**
     * Returns the SpaceClaim's preferences.
     *
     * @return the SpaceClaim's preferences.
     */
    public static SpaceClaimUtils getNodePreferences() {
        return preferences;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getToolBarNormalIcon() {

        return SpaceClaimNode.ICON24;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getToolBarSmallIcon() {

        return SpaceClaimNode.ICON16;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node readNode(final XMLGeometry xmlGeometry,
                         final WorkflowGeometry workflowGeometry, final XMLElement nodeXML)
            throws Exception {
        return new SpaceClaimNode(workflowGeometry, nodeXML);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Node importFile(final WorkflowCanvas workflow, final Point point,
                           final File file) throws WorkflowModelVetoException {
        // The new node is placed at the drop point inside the canvas's current subsystem.
        final SpaceClaimNode spaceclaimNode = new SpaceClaimNode(workflow
                .getWorkflowModel().getWorkflowGeometry(), workflow
                .getSubsystemId(), point.x, point.y);
        // If the model vetoes the node, the exception propagates, so the model URI is never set
        // and no node is returned.
        workflow.getWorkflowModel().addNode(spaceclaimNode);
        // The imported file is stored as a URI, not a path.
        spaceclaimNode.setModel(file.toURI());
        return spaceclaimNode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsGrid() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canImportFile(final File file) {
        // String.endsWith is case-sensitive, so only the exact-case extension with its leading dot
        // matches.
        return file.getName().endsWith(
                '.' + SPACECLAIM_FILE_FORMAT.getExtension());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Color getGridColor() {
        // Fixed RGB colour (14, 108, 166) used when the node is drawn for grid execution.
        return new Color(14, 108, 166);
    }

    @Override
    public IntegrationUtils getRemotePreferences(final OSUtils.OSFamily os, final boolean x64) {
        // These preferences are built for the target machine's OS and bitness rather than the
        // local one; a non-Windows target yields null.
        if (isOSValid(os)) {
            return new SpaceClaimUtils(os, x64);
        }
        return null;
    }

    @Override
    public Class<SpaceClaimIntegration> getIntegrationClass() {
        return SpaceClaimIntegration.class;
    }

    @Override
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode gn) {
        // The cast throws ClassCastException if the grid node is not a SpaceClaimNode.
        return new SpaceClaimIntegrationHelper((SpaceClaimNode) gn);
    }

    @Override
    public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
        // Same cast requirement applies: only SpaceClaim nodes can be introspected here.
        SpaceClaimNode spaceClaimNode = (SpaceClaimNode) node;

        return new Introspector(spaceClaimNode);
    }
}
