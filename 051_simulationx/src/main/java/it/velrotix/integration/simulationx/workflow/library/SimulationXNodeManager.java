package it.velrotix.integration.simulationx.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.simulationx.SimulationXUtils;
import it.velrotix.integration.simulationx.job.SimulationXIntegrationHelper;
import it.velrotix.integration.simulationx.remote.SimulationXIntegration;
import it.velrotix.integration.simulationx.workflow.SimulationXNode;
import it.velrotix.integration.simulationx.workflow.gui.swing.SimulationXGNodeEditor;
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

/**
 * Node manager that registers SimulationX nodes in the CAE group. It imports .ism, .isx and .mo
 * files and runs only on Windows hosts.
 */
public class SimulationXNodeManager extends JobAgentIntegrationNodeManager {

    /** Key identifying this integration in the license */
    private final static String LICENSE_KEY = "simulationx";

    public final static String SIGNATURE_ATTR = "Signature";

    /** Common classloader */
    public static final ClassLoader CLASS_LOADER =
        SimulationXNodeManager.class.getClassLoader();

    /** Locale specific resources bundle */
    private static final ResourceBundle RESOURCES =
        ResourceBundle.getBundle("it.velrotix.integration.simulationx.resources.simulationx");

    /**
     * This single shared instance holds the local host data. Remote hosts get their own instances
     * from getRemotePreferences.
     */
    private static final SimulationXUtils preferences = new SimulationXUtils();

    /**
     * Gets a string for the given key from this resource bundle.
     *
     * @param key
     *            the key for the desired string
     * @return the string for the given key
     */
    public static String getString(final String key) {
        // ResourceBundle throws MissingResourceException for an absent key. Since the static
        // fields call this during class initialisation, a missing key makes the whole class fail
        // to load.
        return RESOURCES.getString(key);
    }

    /**
     * Load an image
     * @param key Locale/OS-specific key to lookup icon resource
     * @return The icon read from the provided key
     */
    public static ImageIcon getIcon(final String key) {
            // The bundle value is trimmed before lookup, so trailing blanks in the properties file
            // are tolerated. The trimmed value must name a resource visible to CLASS_LOADER.
            return new ImageIcon(CLASS_LOADER.getResource(getString(key).trim()));
    }

    /**
     * Static fields initialise in source order, so RESOURCES must stay declared above this line
     * and the fields below it. Otherwise getString would run against a null bundle during class
     * initialisation.
     */
    private static final String TOOLTIP = getString("simulationx.tooltip");
    private static final String HELPSET = getString("simulationx.helpset");

    /** Incorrect data class error message */
    public static final String MESSAGE_MISMATCH_DATA_CLASS =
            getString("simulationx.error.dataclass");

    /**
     * These extensions, prefixed with a dot, are what canImportFile tests against.
     */
    public static final FileFormat SIMULATIONX_FILE_FORMAT =
            new FileFormat(getString("simulationx.file.filter.ism"), "ism", null, false);
    public static final FileFormat SIMULATIONX_ISX_FILE_FORMAT =
            new FileFormat(getString("simulationx.file.filter.isx"), "isx", null, false);
    public static final FileFormat SIMULATIONX_MO_FILE_FORMAT =
            new FileFormat(getString("simulationx.file.filter.mo"), "mo", null, false);

    /** Help set support for this client node manager. */
    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    @Override
    public Class<SimulationXNode> getNodeClass() {
        return SimulationXNode.class;
    }

    @Override
    public String getLocalizedProviderName() {
        // The same tooltip text also serves as the descriptor name.
        return TOOLTIP;
    }

    /** @return the localized category name */
    @Override
    public String getLocalizedGroupName() {
        return NodeLibrary.GROUP_CAE;
    }

    /** @return The identification key of this node in the license file */
    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    /** @return Normally return true, return false to exclude this integration from the library */
    public boolean addToToolBar() {
        return true;
    }

    /**
     * Get the application data to write in the preferences
     * @return the preferences with the application data
     */
    @Override
    public IntegrationUtils getPreferences() {
        // Local preferences exist only when the running OS passes isOSValid, which means Windows
        // only; elsewhere this returns null.
        return isCurrentOSValid() ?  preferences : null;
    }

    /**
     * Check if an OS is valid
     * @param os OS
     * @return True if os is valid
     */
    @Override
    public boolean isOSValid(final OSUtils.OSFamily os) {
        // Only the Windows family is accepted, for both the local host and remote hosts.
        return os.equals(OSUtils.OSFamily.WIN);
    }


    public static SimulationXUtils getNodePreferences() {
        return preferences;
    }

    /**
     * Imports a file from outside the editing application.
     *
     * @param workflow
     *            where this file is being imported
     * @param location
     *            node initial location position
     * @param file
     *            file to be imported
     * @return a new node instance from the specified file
     * @throws WorkflowModelVetoException
     *             if the node cant be added to this model, typically because
     *             addNode throws this exception
     */
    @Override
    public Node importFile(final WorkflowCanvas workflow,
            final Point location, final File file) throws WorkflowModelVetoException {
        final SimulationXNode node = new SimulationXNode(
                workflow.getWorkflowModel().getWorkflowGeometry(),
                workflow.getSubsystemId(), location.x, location.y);
        // If addNode vetoes, the exception propagates before setModel, and no node is returned.
        workflow.getWorkflowModel().addNode(node);
        node.setModel(file.toURI());
        return node;
    }

    /**
     * Whether this node manager can import a given file.
     * @param file the file to check
     * @return Whether the file has a supported extension
     */
    @Override
    public boolean canImportFile(final File file) {
        final String path = file.getAbsolutePath();
        // The match is case-sensitive and needs the leading dot. "C:\m\drive.mo" is accepted,
        // while "DRIVE.MO" and a bare name ending in "xmo" are not.
        if (path.endsWith('.' + SIMULATIONX_FILE_FORMAT.getExtension()) ||
                path.endsWith('.' + SIMULATIONX_ISX_FILE_FORMAT.getExtension()) ||
                path.endsWith('.' + SIMULATIONX_MO_FILE_FORMAT.getExtension())) {
            return true;
        }
        return false;
    }

    /**
     * Gets a node editor preferences dialog specific to the node currently
     * installed and managed by this node manager.
     *
     * @return the node specific preferences dialog
     */
    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        return new SimulationXGNodeEditor();
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }

    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_CAE;
    }

    @Override
    public Icon getToolBarNormalIcon() {
        return SimulationXNode.ICON24;
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return SimulationXNode.ICON16;
    }

    /** @return Whether this node has grid mode */
    @Override
    public boolean supportsGrid() {
        return true;
    }

    /** @return the color used for this node in grid mode */
    @Override
    public Color getGridColor() {
        return new Color(0xFF, 0x00, 0x00);
    }

    /**
     * Get the application data to write in the preferences for a remote host
     * @param os operative system
     * @param  x64  architecture
     * @return the preferences with the application data
     */
    @Override
    public IntegrationUtils getRemotePreferences(final OSUtils.OSFamily os, final boolean x64) {
        if (isOSValid(os)) {
            // A fresh instance is built per call, so remote settings never alter the shared local
            // preferences.
            return new SimulationXUtils(os, x64);
        }
        return null;
    }

    /**
     * Get the integration class
     * @return the integration class
     */
    @Override
    public Class<SimulationXIntegration> getIntegrationClass() {
        return SimulationXIntegration.class;
    }

    @Override
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
            final GridApplicationNode applicationNode) {
        // Callers must pass a SimulationXNode; any other node type fails the cast with
        // ClassCastException.
        return new SimulationXIntegrationHelper((SimulationXNode) applicationNode);
    }

    @Override
    public IntrospectorInterface getIntrospector(final ApplicationNode node) throws Exception {
        // The same cast rule applies here: a node of another type throws ClassCastException.
        final SimulationXNode simulationXNode = (SimulationXNode) node;
        return new Introspector(simulationXNode);
    }


}
